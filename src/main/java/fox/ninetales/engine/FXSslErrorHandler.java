/*
 * Lets an SSL error handler either continue the load or cancel it.
 */
package fox.ninetales.engine;

public interface FXSslErrorHandler {

    public void proceed();

    public void cancel();

}
