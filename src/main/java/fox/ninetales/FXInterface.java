/*
 * Gives plugins their host services through one object. It holds the Activity and the fragment
 * manager, forwards intent and permission requests to the FXIntentInvoker, and forwards thread
 * scheduling to the FXThreadExecutor singleton. All three fields are set in the constructor and
 * never replaced.
 */
package fox.ninetales;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import fox.ninetales.app.FXFragmentManager;

public class FXInterface {
    private Activity activity;
    private FXIntentInvoker intentInvoker;
    private FXFragmentManager fragmentManager;

    public FXInterface(Activity activity , FXIntentInvoker intentInvoker , FXFragmentManager fragmentManager) {
        this.activity = activity;
        this.intentInvoker = intentInvoker;
        this.fragmentManager = fragmentManager;
    }

    public Activity getActivity() {
        return this.activity;
    }

    /**
     * The Activity itself serves as the Context, so this and getActivity return the same object.
     */
    public Context getContext() {
        return this.activity;
    }

    public int getRequestCode() {
        return intentInvoker.getRequestCode();
    }

    public void invoke(Intent action) {
        intentInvoker.invoke(action);
    }

    public void invoke(int requestCode , Intent action , FXIntentListener actionListener) {
        intentInvoker.invoke(requestCode , action , actionListener);
    }

    public FXFragmentManager getFragmentManager() {
        return this.fragmentManager;
    }

    public void requestPermissions(String[] permissions, int requestCode , FXPermissionListener permissionListener) {
        intentInvoker.requestPermissions(permissions , requestCode , permissionListener);
    }

    public void runOnThread(Runnable runnable) {
        FXThreadExecutor.getInstance().runOnThread(runnable);
    }

    public void runOnUIThread(Runnable runnable) {
        FXThreadExecutor.getInstance().runOnUIThread(runnable);
    }

    /**
     * The async flag is passed through unchanged; FXPluginManager.getURL calls this with false and
     * reads its result right after.
     */
    public void runOnUIThread(Runnable runnable , boolean async) {
        FXThreadExecutor.getInstance().runOnUIThread(runnable , async);
    }
}
