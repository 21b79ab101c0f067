/*
 * A test plugin that appends "serviceName event" to the shared calls list for each lifecycle,
 * intent, configuration, page, SSL and console callback. The static URL sets let a test refuse
 * requests, navigation or bridge access for chosen pages. All state is static and outlives each
 * test, so tests call reset before starting an activity. syncExecute reads a setting by name, and
 * asyncExecute keeps its callback context in held so a test can answer later.
 */
package fox.ninetales;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.webkit.ConsoleMessage;

import fox.ninetales.engine.FXSslError;
import fox.ninetales.engine.FXSslErrorHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A plugin that records what reaches it, as "ServiceName call".
 */
public class RecordingPlugin extends FXPlugin {
    /**
     * Synchronized so that records made from any thread and reads made by the test share one list.
     */
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    /** URLs refused for navigation and bridge access. */
    public static final Set<String> denied = Collections.synchronizedSet(new HashSet<>());
    /** URLs refused for bridge access alone. */
    public static final Set<String> bridgeDenied = Collections.synchronizedSet(new HashSet<>());
    /** URLs refused for requests. */
    public static final Set<String> blocked = Collections.synchronizedSet(new HashSet<>());
    /** The context of the last async call, kept as a plugin keeps one to answer later. */
    public static FXCallbackContext held;

    /**
     * Called before TestApp.start so entries and refusals from an earlier test cannot leak into
     * the next.
     */
    public static void reset() {
        calls.clear();
        denied.clear();
        bridgeDenied.clear();
        blocked.clear();
        held = null;
    }

    private void record(String call) {
        calls.add(getServiceName() + " " + call);
    }

    @Override
    public void onStart() {
        record("start");
    }

    @Override
    public void onResume(boolean multitasking) {
        record("resume " + multitasking);
    }

    @Override
    public void onPause(boolean multitasking) {
        record("pause " + multitasking);
    }

    @Override
    public void onStop() {
        record("stop");
    }

    @Override
    public void onDestroy() {
        record("destroy");
    }

    @Override
    public void onNewIntent(Intent intent) {
        record("newIntent " + intent.getAction());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        record("configuration " + newConfig.orientation);
    }

    @Override
    public Bundle onSaveInstanceState() {
        Bundle state = new Bundle();
        // PageTest finds this under ActivityHandler.PLUGIN_STATE, keyed by the service name.
        state.putString("saved", getServiceName());
        return state;
    }

    /** Answers only messages addressed to its own name. */
    @Override
    public Object onMessage(String id, Object data) {
        return id.equals(getServiceName()) ? getServiceName() + " got " + data : null;
    }

    @Override
    public void onPageStarted(String url) {
        record("pageStarted " + url);
    }

    @Override
    public void onPageFinished(String url) {
        record("pageFinished " + url);
    }

    @Override
    public Boolean shouldAllowRequest(String url) {
        // null leaves the decision to others; false refuses only the listed URLs.
        // shouldAllowNavigation below follows the same rule.
        return blocked.contains(url) ? false : null;
    }

    @Override
    public Boolean shouldAllowNavigation(String url) {
        return denied.contains(url) ? false : null;
    }

    @Override
    public Boolean shouldAllowBridgeAccess(String url) {
        // Unlike the other two checks, an unlisted URL gets the superclass's answer rather than
        // null.
        return bridgeDenied.contains(url) ? Boolean.FALSE : super.shouldAllowBridgeAccess(url);
    }

    @Override
    public boolean onReceivedSslError(FXSslErrorHandler handler, FXSslError error) {
        // Records the primary error code, cancels the load and reports the error as handled.
        record("ssl " + error.getPrimaryError());
        handler.cancel();
        return true;
    }

    @Override
    public void onConsoleMessage(ConsoleMessage consoleMessage) {
        record("console " + consoleMessage.message());
    }

    /** The setting named by the first argument. */
    @Override
    public Object syncExecute(String action, FXArgs args) {
        // The action is ignored, so any action name returns the setting named by the first
        // argument.
        return preferences.get(args.optString(0));
    }

    /** Reports the first argument as progress and keeps the context. */
    @Override
    public boolean asyncExecute(String action, FXArgs args, FXCallbackContext callbackContext) {
        // Keeps the context for the test to finish the call later, reports the first argument as
        // progress, and returns true for every action.
        held = callbackContext;
        callbackContext.process(args.optString(0));
        return true;
    }
}
