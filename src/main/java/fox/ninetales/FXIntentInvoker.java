package fox.ninetales;

import android.content.Intent;

/**
 * Interface for an Activity that can call intents.
 */
public interface FXIntentInvoker {

    int getRequestCode();

    void invoke(Intent action);

    /**
     * A variant that takes a caller-chosen request code and a listener for the result.
     */
    void invoke(int requestCode , Intent action, FXIntentListener actionListener);

    void requestPermissions(String[] permissions, int requestCode , FXPermissionListener permissionListener);
}
