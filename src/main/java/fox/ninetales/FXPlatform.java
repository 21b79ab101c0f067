package fox.ninetales;

import android.content.Context;

/**
 * Process-wide access to the running app's FXInterface; FXActivity initialises it while booting.
 */
public class FXPlatform {
    private static FXPlatform instance = new FXPlatform();

    public static FXPlatform getInstance() {
        return instance;
    }

    private FXInterface fxInterface;

    private FXPlatform() {
    }

    public void privateInitialize(FXInterface intf) {
        this.fxInterface = intf;
    }

    public Context getContext() {
        return fxInterface.getContext();
    }
}
