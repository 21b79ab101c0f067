/*
 * Base class for plugins, in which every hook has a no-op or neutral default that subclasses
 * override. FXPluginManager creates each plugin, sets its web views, then calls privateInitialize
 * once for that instance. After that it calls execute for bridge calls and fans lifecycle, page
 * and request events out to all loaded plugins. For the Boolean and response hooks a null return
 * means no opinion, which lets the manager ask the next plugin or fall back to its own default.
 */
package fox.ninetales;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.ClientCertRequest;
import android.webkit.ConsoleMessage;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import fox.ninetales.engine.FXSslError;
import fox.ninetales.engine.FXSslErrorHandler;
import fox.ninetales.engine.FXWebView;

import org.json.JSONArray;
import org.json.JSONException;

public class FXPlugin {

    protected FXWebView rootWebView;
    protected FXWebView webView;
    protected FXInterface fxInterface;
    protected FXPreferences preferences;
    private String serviceName;

    public FXPlugin() {}

    /**
     * This is final so subclasses cannot skip it; the fields are assigned before initialize and
     * pluginInitialize run, so both hooks can already read fxInterface and preferences.
     */
    public  final void privateInitialize(String serviceName , FXInterface intf , FXPreferences preferences) {
        this.serviceName = serviceName;
        this.fxInterface = intf;
        this.preferences = preferences;
        initialize(intf);
        pluginInitialize();
    }

    public void initialize(FXInterface intf) {}

    protected void pluginInitialize() {}

    public void mSetRootWebView(FXWebView rootWebView) {
        this.rootWebView = rootWebView;
    }

    public FXWebView getRootWebView() {
        return rootWebView;
    }

    public void mSetWebView(FXWebView webView) {
        this.webView = webView;
    }

    public FXWebView getWebView() {
        return webView;
    }

    public String getServiceName() {
        return serviceName;
    }

    /**
     * Parses rawArgs as a JSON array, so a malformed string throws JSONException before any action
     * code runs; for example "[1,\"a\"]" becomes a two-element FXArgs.
     */
    public Object execute(String action, String rawArgs, FXCallbackContext callbackContext) throws JSONException {
        JSONArray args = new JSONArray(rawArgs);
        return execute(action , args , callbackContext);
    }

    public Object execute(String action, JSONArray args, FXCallbackContext callbackContext) {
        FXArgs fxArgs = new FXArgs(args);
        return execute(action , fxArgs , callbackContext);
    }

    /**
     * Routes by the context's async flag: async calls get asyncExecute with the context for later
     * replies, and sync calls get syncExecute, whose return value is handed back directly.
     */
    public Object execute(String action, FXArgs args, FXCallbackContext callbackContext) {
        if (callbackContext.isAsync()) {
            return asyncExecute(action , args , callbackContext);
        }
        return syncExecute(action , args);
    }

    public Object syncExecute(String action, FXArgs args) {
        return true;
    }

    public boolean asyncExecute(String action, FXArgs args, FXCallbackContext callbackContext) {
        return true;
    }

    public void onStart() {}

    public void onResume(boolean multitasking) {}

    public void onPause(boolean multitasking) {}

    public void onStop() {}

    public void onNewIntent(Intent intent) {}

    public void onDestroy() {}

    /**
     * A null Bundle keeps this plugin out of the state that FXPluginManager.onSaveInstanceState
     * gathers.
     */
    public Bundle onSaveInstanceState() {
        return null;
    }

    public void onConfigurationChanged(Configuration newConfig) {}

    public Object onMessage(String id, Object data) {
        return null;
    }

    public void onPageStarted(String url) {}

    public void onPageFinished(String url) {}

    public Boolean shouldAllowRequest(String url) {
        return null;
    }

    public WebResourceResponse shouldInterceptRequest(WebResourceRequest request) {
        return null;
    }

    public Boolean shouldAllowNavigation(String url) {
        return null;
    }

    /**
     * Defaults to the navigation verdict, so a plugin that overrides only shouldAllowNavigation
     * also decides bridge access.
     */
    public Boolean shouldAllowBridgeAccess(String url) {
        return shouldAllowNavigation(url);
    }

    public boolean onReceivedSslError(FXSslErrorHandler handler, FXSslError error) {
        return false;
    }

    public boolean onReceivedClientCertRequest(ClientCertRequest request) {
        return false;
    }

    public void onConsoleMessage(ConsoleMessage consoleMessage) {}

    public boolean onShowFileChooser(FXWebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        return false;
    }
}
