/*
 * Root progress context for booting that reports each change straight to a BootHandler instead of
 * a parent. work clamps the running total to 0..100 before reporting. done passes the status as a
 * one-element array with the final total, without filling the total to 100 or guarding against
 * repeat calls.
 */
package fox.ninetales.app;

import fox.ninetales.FXProgressStatus;
import fox.ninetales.app.handler.BootHandler;

public class MainProgressContext extends ProgressContext {

    private BootHandler handler;

    public MainProgressContext(BootHandler handler) {
        super();
        this.handler = handler;
    }

    @Override
    public void setName(String name) {
        if (name != null) {
            this.name = name;
        }
        handler.onBootProcess(this.name, sum);
    }

    @Override
    public void work(String name, double rate) {
        this.name = name;
        sum += rate;
        if (sum < 0) {
            sum = 0;
        } else if (sum > 100) {
            sum = 100;
        }
        handler.onBootProcess(this.name, sum);
    }

    @Override
    public void done(FXProgressStatus status) {
        FXProgressStatus[] result = new FXProgressStatus[] {
            status
        };
        handler.onBootFinished(result, sum);
    }

    @Override
    public void success() {
        done(FXProgressStatus.SUCCESS);
    }

    @Override
    public void cancel() {
        done(FXProgressStatus.FAIL);
    }
}
