/*
 * Lets a JS dialog handler cancel, or confirm with optional text.
 */
package fox.ninetales.engine;

public interface FXJsResult {

    void cancel();

    void confirm();

    void confirmWithResult(String result);

}
