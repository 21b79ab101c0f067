/*
 * Boot hook whose start reports SUCCESS at once and whose stop does nothing.
 */
package fox.ninetales;

public class FXBoot {
    public FXBoot() {
    }

    public void start(FXInterface intf, FXProgressContext context) {
        context.done(FXProgressStatus.SUCCESS);
    }

    public void stop(FXInterface comp) {
    }
}
