/*
 * Loads plugins declared by PluginExtension, caches one instance per service name, and routes
 * bridge calls and WebView, lifecycle and request events to them. init must run first: it winds
 * down any earlier plugins, rebuilds the extension readers and eagerly creates the plugins marked
 * onload. All other plugins are created on their first execute or sendMessage. pluginMap is the
 * shared cache and also its own lock, and the broadcast methods work on a copy taken by
 * getClonePluginMap so that plugins run outside the lock. Vote-style methods return the first
 * non-null or true answer, in HashMap iteration order, which is unspecified.
 */
package fox.ninetales;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.ClientCertRequest;
import android.webkit.ConsoleMessage;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import fox.ninetales.engine.FXAppType;
import fox.ninetales.engine.FXSslError;
import fox.ninetales.engine.FXSslErrorHandler;
import fox.ninetales.engine.FXWebView;
import fox.ninetales.extension.PluginEntry;
import fox.ninetales.extension.PluginExtension;
import fox.ninetales.extension.PrefsExtension;
import fox.ninetales.prototype.ObjectFactory;
import fox.ninetales.prototype.Scope;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class FXPluginManager {

    private FXInterface fxInterface;
    private FXWebView rootWebView;
    private PluginExtension pluginExtension;
    private PrefsExtension prefsExtension;
    /**
     * Maps each service name to its live plugin; all reads and writes synchronize on this map
     * itself.
     */
    private Map<String , FXPlugin> pluginMap;

    public FXPluginManager() {
        pluginMap = new HashMap<String , FXPlugin>();
    }

    /**
     * onPause(false) and onDestroy run against the previous plugin set before it is cleared, so a
     * second init closes the old plugins; on the first call the map is empty and both do nothing.
     * fxInterface and the extensions must be set before startupPlugins, because getPlugin reads
     * them.
     */
    public void init(FXInterface intf) throws Exception {
        Log.i("fox", "Fox init()");

        onPause(false);
        onDestroy();

        Context context = intf.getContext();
        fxInterface = intf;
        pluginExtension = new PluginExtension(context);
        prefsExtension = new PrefsExtension(context);
        synchronized (pluginMap) {
            pluginMap.clear();
        }

        startupPlugins();
    }

    public void mSetRootWebView(FXWebView rootview) {
        rootWebView = rootview;
    }

    public FXWebView mGetRootWebView() {
        return rootWebView;
    }

    /**
     * Each onload entry is created with the root web view; a failure is logged per entry, so one
     * bad plugin does not stop the rest from loading.
     */
    private void startupPlugins() {
        Map<String, PluginEntry> pluginEntryMap = pluginExtension.getAll();
        for (String serviceName : pluginEntryMap.keySet()) {
            PluginEntry entry = pluginEntryMap.get(serviceName);
            if (entry.isOnload()) {
                try {
                    getPlugin(serviceName , mGetRootWebView());
                } catch(Exception e) {
                    Log.e("fox" , e.getMessage() , e);
                }
            }
        }
    }

    /**
     * Linear search of the entry's allowed app types; an entry with no scopes matches nothing, and
     * execute refuses it.
     */
    private boolean checkScope(FXAppType scope, PluginEntry pluginEntry) {
        FXAppType[] scopes = pluginEntry.getScopes();
        for (int i=0;i<scopes.length;i++) {
            if (scope.equals(scopes[i])) {
                return true;
            }
        }
        return false;
    }

    private FXPlugin getPlugin(String serviceName , FXWebView webView) throws Exception {
        FXPlugin plugin = null;
        synchronized (pluginMap) {
            // On a cache hit the web views are refreshed on every lookup, so a plugin's webView
            // points at the view of the latest call.
            if (pluginMap.containsKey(serviceName)) {
                plugin = pluginMap.get(serviceName);
                plugin.mSetRootWebView(rootWebView);
                plugin.mSetWebView(webView);
                return plugin;
            }
        }

        // A service name absent from PluginExtension yields null rather than an exception.
        PluginEntry entry = pluginExtension.get(serviceName);
        if (entry == null)
            return null;

        ObjectFactory objectFactory = ObjectFactory.getInstance();
        String className = entry.getClazz();
        // The instance is created through ObjectFactory with prototype scope and cast to FXPlugin,
        // so the class named by the entry must extend FXPlugin, or a ClassCastException
        // propagates.
        plugin = (FXPlugin) objectFactory.get(className, Scope.prototype);

        // Each plugin gets its entry's own properties together with the global preferences from
        // PrefsExtension.
        FXPreferences prefs = new FXPreferences(entry.getProperties(), prefsExtension.getAll());
        // The web views are set before privateInitialize so that the initialize hooks can already
        // use them.
        plugin.mSetRootWebView(rootWebView);
        plugin.mSetWebView(webView);
        plugin.privateInitialize(entry.getName(), fxInterface, prefs);
        // The instance is cached under the requested serviceName, while privateInitialize received
        // entry.getName(); onSaveInstanceState keys state by the latter.
        synchronized (pluginMap) {
            pluginMap.put(serviceName , plugin);
        }

        return plugin;
    }

    /**
     * Copies the map under the lock so callers iterate without holding it, and plugins created
     * during a callback cannot disturb the loop.
     */
    private Map<String, FXPlugin> getClonePluginMap() {
        Map<String, FXPlugin> clonePluginMap = new HashMap<String , FXPlugin>();
        synchronized (pluginMap) {
            clonePluginMap.putAll(pluginMap);
        }
        return clonePluginMap;
    }

    /**
     * The one-element array lets the UI-thread runnable hand back the URL. url[0] is read as soon
     * as runOnUIThread returns with async false, so the value is present only if the runnable has
     * run by then; otherwise null is returned.
     */
    private String getURL(final FXWebView webView) {
        final String[] url = new String[1];
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                url[0] = webView.getUrl();
            }
        };
        fxInterface.runOnUIThread(runnable , false);
        return url[0];
    }

    /**
     * Checks, in this order, that the service is declared, that appType is within its scopes, and
     * that shouldAllowBridgeAccess accepts the caller's current URL; only then is the plugin's
     * execute result returned. Any refusal or exception is logged and reported: sync calls return
     * {"status": ERROR value, "data": message}, while async calls get callbackContext.error. For
     * example, calling an undeclared service "x" synchronously returns data "plugin[x] not exist".
     */
    public Object execute(String serviceName, String action , String rawArgs,
                          FXCallbackContext callbackContext , FXWebView fromWebView , FXAppType appType) {
        try {
            String statusMsg = "";
            PluginEntry pluginEntry = pluginExtension.get(serviceName);
            if (pluginEntry == null) {
                statusMsg = String.format("plugin[%s] not exist", serviceName);
            } else {
                if (!checkScope(appType, pluginEntry)) {
                    statusMsg = String.format("plugin[%s] not within the scope of access", serviceName);
                } else {
                    // The plugin is created or fetched, and its webView set to fromWebView, before
                    // the access check, so it exists even when the call is then intercepted.
                    FXPlugin plugin = getPlugin(serviceName, fromWebView);
                    String url = getURL(fromWebView);
                    if (shouldAllowBridgeAccess(fromWebView, url)) {
                        return plugin.execute(action, rawArgs, callbackContext);
                    } else {
                        statusMsg = String.format("plugin[%s] be intercepted", serviceName);
                    }
                }
            }

            Log.w("fox", statusMsg);
            if (!callbackContext.isAsync()) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("status", FXPluginResult.Status.ERROR.value());
                jsonObject.put("data", statusMsg);
                return jsonObject;
            } else {
                callbackContext.error(statusMsg);
            }
        } catch(Exception e) {
            String errMsg = e.getMessage();
            Log.e("fox" , errMsg, e);
            if (!callbackContext.isAsync()) {
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("status", FXPluginResult.Status.ERROR.value());
                    jsonObject.put("data", errMsg);
                    return jsonObject;
                } catch(Exception ex) {}
            } else {
                callbackContext.error(errMsg);
            }
        }

        // Reached after async refusals or errors, whose reply already went through the callback,
        // and when the sync error object could not be built.
        return true;
    }

    /**
     * Targets one service and creates it if needed, with no web view. For an undeclared service
     * getPlugin returns null, the call on it throws, and after the failure is logged null is
     * returned.
     */
    public Object sendMessage(String serviceName, String id, Object data) {
        try {
            FXPlugin plugin = getPlugin(serviceName , null);
            return plugin.onMessage(id , data);
        } catch(Exception e) {
            Log.e("fox" , e.getMessage() , e);
        }
        return null;
    }

    /**
     * Broadcast: plugins are asked in map order and the first non-null reply ends the loop; a
     * plugin that throws is logged and skipped.
     */
    public Object sendMessage(String id , Object data) {
        Map<String, FXPlugin> clonePluginMap = getClonePluginMap();
        for (FXPlugin plugin : clonePluginMap.values()) {
            if (plugin != null) {
                try {
                    Object result = plugin.onMessage(id, data);
                    if (result != null)
                        return result;
                } catch(Exception e) {
                    Log.e("fox" , e.getMessage() , e);
                }
            }
        }
        return null;
    }

    /**
     * Fans the pause out to every cached plugin; the lifecycle methods below follow the same
     * copy-then-loop pattern and return nothing.
     */
    public void onPause(boolean multitasking) {
        Map<String, FXPlugin> clonePluginMap = getClonePluginMap();
        for (FXPlugin plugin : clonePluginMap.values()) {
            if (plugin != null)
                plugin.onPause(multitasking);
        }
    }

    public void onResume(boolean multitasking) {
        Map<String, FXPlugin> clonePluginMap = getClonePluginMap();
        for (FXPlugin plugin : clonePluginMap.values()) {
            if (plugin != null)
                plugin.onResume(multitasking);
        }
    }

    public void onStart() {
        Map<String, FXPlugin> clonePluginMap = getClonePluginMap();
        for (FXPlugin plugin : clonePluginMap.values()) {
            if (plugin != null)
                plugin.onStart();
        }
    }

    public void onStop() {
        Map<String, FXPlugin> clonePluginMap = getClonePluginMap();
        for (FXPlugin plugin : clonePluginMap.values()) {
            if (plugin != null)
                plugin.onStop();
        }
    }

    public void onDestroy() {
        Map<String, FXPlugin> clonePluginMap = getClonePluginMap();
        for (FXPlugin plugin : clonePluginMap.values()) {
            if (plugin != null)
                plugin.onDestroy();
        }
    }

    public void onNewIntent(Intent intent) {
        Map<String, FXPlugin> clonePluginMap = getClonePluginMap();
        for (FXPlugin plugin : clonePluginMap.values()) {
            if (plugin != null)
                plugin.onNewIntent(intent);
        }
    }

    /**
     * Each plugin's non-null Bundle is nested under its service name; for example, a plugin named
     * "camera" lands at state.getBundle("camera"). An empty Bundle means no plugin saved anything.
     */
    public Bundle onSaveInstanceState() {
        Bundle state = new Bundle();
        Map<String, FXPlugin> clonePluginMap = getClonePluginMap();
        for (FXPlugin plugin : clonePluginMap.values()) {
            if (plugin != null) {
                Bundle pluginState = plugin.onSaveInstanceState();
                if (pluginState != null) {
                    state.putBundle(plugin.getServiceName(), pluginState);
                }
            }
        }
        return state;
    }

    public void onConfigurationChanged(Configuration newConfig) {
        Map<String, FXPlugin> clonePluginMap = getClonePluginMap();
        for (FXPlugin plugin : clonePluginMap.values()) {
            if (plugin != null)
                plugin.onConfigurationChanged(newConfig);
        }
    }

    /**
     * Each plugin's webView is set to the view raising the event before its hook runs, so
     * getWebView inside the hook refers to that view.
     */
    public void onPageStarted(FXWebView webView , String url) {
        Map<String, FXPlugin> clonePluginMap = getClonePluginMap();
        for (FXPlugin plugin : clonePluginMap.values()) {
            if (plugin != null) {
                plugin.mSetWebView(webView);
                plugin.onPageStarted(url);
            }
        }
    }

    public void onPageFinished(FXWebView webView , String url) {
        Map<String, FXPlugin> clonePluginMap = getClonePluginMap();
        for (FXPlugin plugin : clonePluginMap.values()) {
            if (plugin != null) {
                plugin.mSetWebView(webView);
                plugin.onPageFinished(url);
            }
        }
    }

    /**
     * The first plugin returning non-null decides; when no plugin gives an opinion, or there are
     * no plugins at all, the request is allowed.
     */
    public Boolean shouldAllowRequest(FXWebView webView , String url) {
        Map<String, FXPlugin> clonePluginMap = getClonePluginMap();
        for (FXPlugin plugin : clonePluginMap.values()) {
            if (plugin != null) {
                plugin.mSetWebView(webView);
                Boolean result = plugin.shouldAllowRequest(url);
                if (result != null)
                    return result;
            }
        }
        return true;
    }

    /**
     * A denied URL gets a 403 text/html response whose body is "not allow access", and no plugin
     * is asked to intercept it. If building that response throws, the error is logged and the
     * request continues to plugin interception. Otherwise the first plugin returning a response
     * wins, and null means no plugin supplied one.
     */
    public WebResourceResponse shouldInterceptRequest(FXWebView webView , WebResourceRequest request) {
        String url = request.getUrl().toString();
        if (!shouldAllowRequest(webView , url)) {
            try {
                String statusMessage = "not allow access";
                Map<String, String> headers = new HashMap<String, String>();
                byte[] bytes = statusMessage.getBytes("UTF-8");
                ByteArrayInputStream inputStream = new ByteArrayInputStream(bytes);
                return new WebResourceResponse(
                        "text/html", "UTF-8", 403, statusMessage, headers, inputStream);
            } catch (Exception e) {
                Log.e("fox" , e.getMessage(), e);
            }
        }

        Map<String, FXPlugin> clonePluginMap = getClonePluginMap();
        for (FXPlugin plugin : clonePluginMap.values()) {
            if (plugin != null) {
                plugin.mSetWebView(webView);
                WebResourceResponse resp = plugin.shouldInterceptRequest(request);
                if (resp != null)
                    return resp;
            }
        }

        return null;
    }

    /**
     * Uses the same first-non-null vote as shouldAllowRequest and defaults to true.
     */
    public Boolean shouldAllowNavigation(FXWebView webView , String url) {
        Map<String, FXPlugin> clonePluginMap = getClonePluginMap();
        for (FXPlugin plugin : clonePluginMap.values()) {
            if (plugin != null) {
                plugin.mSetWebView(webView);
                Boolean result = plugin.shouldAllowNavigation(url);
                if (result != null)
                    return result;
            }
        }
        return true;
    }

    /**
     * Uses the same vote again; because FXPlugin's default forwards to shouldAllowNavigation, a
     * navigation veto also blocks bridge calls from execute unless a plugin overrides this hook.
     */
    public Boolean shouldAllowBridgeAccess(FXWebView webView , String url) {
        Map<String, FXPlugin> clonePluginMap = getClonePluginMap();
        for (FXPlugin plugin : clonePluginMap.values()) {
            if (plugin != null) {
                plugin.mSetWebView(webView);
                Boolean result = plugin.shouldAllowBridgeAccess(url);
                if (result != null)
                    return result;
            }
        }
        return true;
    }

    /**
     * The first plugin returning true claims the SSL error and stops the loop; false means no
     * plugin handled it.
     */
    public boolean onReceivedSslError(FXWebView webView , FXSslErrorHandler handler, FXSslError error) {
        Map<String, FXPlugin> clonePluginMap = getClonePluginMap();
        for (FXPlugin plugin : clonePluginMap.values()) {
            if (plugin != null) {
                plugin.mSetWebView(webView);
                boolean result = plugin.onReceivedSslError(handler , error);
                if (result)
                    return result;
            }
        }
        return false;
    }

    /**
     * Applies the same claim-by-true rule to client certificate requests.
     */
    public boolean onReceivedClientCertRequest(FXWebView webView , ClientCertRequest request) {
        Map<String, FXPlugin> clonePluginMap = getClonePluginMap();
        for (FXPlugin plugin : clonePluginMap.values()) {
            if (plugin != null) {
                plugin.mSetWebView(webView);
                boolean result = plugin.onReceivedClientCertRequest(request);
                if (result)
                    return result;
            }
        }
        return false;
    }

    /**
     * Every plugin sees every console message; there is no early exit.
     */
    public void onConsoleMessage(FXWebView webView , ConsoleMessage consoleMessage) {
        Map<String, FXPlugin> clonePluginMap = getClonePluginMap();
        for (FXPlugin plugin : clonePluginMap.values()) {
            if (plugin != null) {
                plugin.mSetWebView(webView);
                plugin.onConsoleMessage(consoleMessage);
            }
        }
    }

    /**
     * The first plugin returning true takes over the file chooser, and later plugins are not
     * asked.
     */
    public boolean onShowFileChooser(FXWebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        Map<String, FXPlugin> clonePluginMap = getClonePluginMap();
        for (FXPlugin plugin : clonePluginMap.values()) {
            if (plugin != null) {
                plugin.mSetWebView(webView);

                boolean res = plugin.onShowFileChooser(webView, filePathCallback, fileChooserParams);
                if (res)
                    return res;
            }
        }
        return false;
    }
}
