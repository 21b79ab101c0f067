package fox.ninetales.app.handler;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import fox.ninetales.FXPluginManager;

/**
 * Passes the activity's lifecycle on to the plugin manager, and so to every created plugin.
 */
public class ActivityHandler {

    /** The key under which the plugins' saved states go into the activity's state. */
    public static final String PLUGIN_STATE = "fox.ninetales.plugins";

    private FXPluginManager pluginManager;

    public ActivityHandler(FXPluginManager pluginManager) {
        this.pluginManager = pluginManager;
    }

    public void handleStart() {
        pluginManager.onStart();
    }

    public void handleResume(boolean multitasking) {
        pluginManager.onResume(multitasking);
    }

    public void handlePause(boolean multitasking) {
        pluginManager.onPause(multitasking);
    }

    public void handleStop() {
        pluginManager.onStop();
    }

    public void handleDestroy() {
        pluginManager.onDestroy();
    }

    public void handleNewIntent(Intent intent) {
        pluginManager.onNewIntent(intent);
    }

    public void handleSaveInstanceState(Bundle outState) {
        outState.putBundle(PLUGIN_STATE, pluginManager.onSaveInstanceState());
    }

    public void handleConfigurationChanged(Configuration newConfig) {
        pluginManager.onConfigurationChanged(newConfig);
    }
}
