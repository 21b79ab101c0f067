/*
 * A registry of bridges keyed by the hash code of their web view, shared through a static
 * instance. init stores the interface and plugin manager weakly and empties the registry. It must
 * come before install, which passes that plugin manager to each new bridge. Lookups by app name
 * copy the map first and scan the copy; FXBridge uses this to route events between apps.
 */
package fox.ninetales.engine;

import fox.ninetales.FXInterface;
import fox.ninetales.FXPluginManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FXBridgeSet {

    //单例
    private static FXBridgeSet instance = new FXBridgeSet();

    public static FXBridgeSet getInstance() {
        return instance;
    }

    private Map<Integer, FXBridge> bridges;
    private WeakReference<FXInterface> weakFxInterface;
    private WeakReference<FXPluginManager> weakPluginManager;

    /**
     * Public, so other sets can exist besides the shared instance, each with its own registry.
     */
    public FXBridgeSet() {
        this.bridges = new ConcurrentHashMap<>();
    }

    /**
     * 初始化
     */
    public void init(FXInterface fxInterface, FXPluginManager fxPluginManager) {
        this.weakFxInterface = new WeakReference<>(fxInterface);
        this.weakPluginManager = new WeakReference<>(fxPluginManager);
        // Because the registry is cleared here, bridges from before a re-init are forgotten, and
        // events sent by name no longer reach them.
        this.bridges.clear();
    }

    private FXInterface getInterface() {
        return this.weakFxInterface.get();
    }

    private FXPluginManager getPluginManager() {
        return this.weakPluginManager.get();
    }

    public boolean install(String appName, FXAppType appScope, FXWebView webView, String url) {
        return install(appName, appScope, webView, url, null);
    }

    /**
     * Reuses the bridge already registered for this view, keeping its original name and type even
     * if different ones are passed now. A null listener leaves any earlier listener in place. The
     * URL is always loaded and true is always returned.
     */
    public boolean install(String appName, FXAppType appScope, FXWebView webView, String url, FXWebStateListener webStateListener) {
        FXBridge bridge;
        if (this.has(webView)) {
            bridge = this.get(webView);
        } else {
            bridge = new FXBridge(appName, appScope, webView, this.getPluginManager(), this);
            int code = webView.hashCode();
            this.bridges.put(code, bridge);
        }
        if (webStateListener != null) {
            bridge.setWebStateListener(webStateListener);
        }
        bridge.loadURL(url);
        return true;
    }

    public FXBridge get(FXWebView webView) {
        int code = webView.hashCode();
        return this.bridges.get(code);
    }

    /**
     * The copy taken under the map's lock is filtered by exact, case-sensitive name. The order
     * follows HashMap iteration, not install order.
     */
    public List<FXBridge> getByName(String appName) {
        Map<Integer, FXBridge> map = new HashMap<>();
        synchronized (this.bridges) {
            map.putAll(bridges);
        }
        List<FXBridge> list = new ArrayList<>();
        for (Map.Entry<Integer, FXBridge> entry : map.entrySet()) {
            FXBridge bridge = entry.getValue();
            if (appName.equals(bridge.getAppName())) {
                list.add(bridge);
            }
        }
        return list;
    }

    public List<FXBridge> getAll() {
        Map<Integer, FXBridge> map = new HashMap<>();
        synchronized (this.bridges) {
            map.putAll(bridges);
        }
        List<FXBridge> list = new ArrayList<>();
        for (Map.Entry<Integer, FXBridge> entry : map.entrySet()) {
            FXBridge bridge = entry.getValue();
            list.add(bridge);
        }
        return list;
    }

    public boolean has(FXWebView webView) {
        int code = webView.hashCode();
        return this.bridges.containsKey(code);
    }

    /**
     * Only drops the registry entry. The bridge's JavaScript interface and clients stay on the
     * view.
     */
    public void unInstall(FXWebView webView) {
        int code = webView.hashCode();
        this.bridges.remove(code);
    }


}
