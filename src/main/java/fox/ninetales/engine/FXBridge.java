/*
 * Connects one web view to the plugin manager. It configures the view's settings and clients,
 * registers a JavaScript interface whose exec calls are sent to plugins, and pushes plugin results
 * and events back into the page as generated script. Outgoing data is written into
 * window.fxBridge.resultRegister under a rotating id; then the page's callback or trigger function
 * is called with a small JSON descriptor naming that id. The web view, plugin manager and bridge
 * set are held weakly, and all script evaluation is posted through FXThreadExecutor.runOnUIThread.
 * Events addressed to another app name are forwarded through FXBridgeSet to the bridges registered
 * under that name.
 */
package fox.ninetales.engine;

import android.net.Uri;
import android.util.Log;
import android.webkit.ClientCertRequest;
import android.webkit.ConsoleMessage;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import fox.ninetales.FXCallbackContext;
import fox.ninetales.FXPluginManager;
import fox.ninetales.FXPluginResult;
import fox.ninetales.FXThreadExecutor;

import java.lang.ref.WeakReference;
import java.util.List;

import org.json.JSONObject;

public class FXBridge {

    private String appName;
    private FXAppType appType;

    /**
     * Weak references mean the bridge does not keep these objects alive. getWebView can therefore
     * return null, and each posted runnable checks for that.
     */
    private WeakReference<FXWebView> weakWebView;
    private WeakReference<FXPluginManager> weakPluginManager;
    private WeakReference<FXBridgeSet> weakBridgeSet;
    /**
     * Optional. While it is null, page events go only to the plugin manager.
     */
    private FXWebStateListener webStateListener;

    //数组名称
    private static final String ResultName = "window.fxBridge.resultRegister";
    /**
     * The generated scripts call these page globals, so they only work once the page has defined
     * window.fxBridge with these members.
     */
    private static final String CallbackName = "window.fxBridge.callbackFromNative";
    private static final String TriggerName = "window.fxBridge.triggerEventFromNative";
    /**
     * The name under which JSBridgeProxy is exposed to page script by addJavascriptInterface.
     */
    private static final String BridgeProxyName = "_FOX_SYS_BRIDGE";

    //生成结果ID
    private long seed = 0L;
    /**
     * Guards seed, so concurrent callers each get their own increment.
     */
    private volatile Object mutex = new Object();

    /**
     * Ids cycle through 0 to 4999: the first call yields "1", the 5000th yields "0" and the 5001st
     * yields "1" again. A resultRegister slot is therefore reused after 5000 stored values.
     */
    private String getResultId() {
        synchronized (mutex) {
            seed += 1L;
            return String.valueOf(seed % 5000);
        }
    }

    /**
     * Package-private; FXBridgeSet.install creates bridges. The settings, clients and interface
     * are applied at once through init.
     */
    FXBridge(String appName, FXAppType appType, FXWebView webView, FXPluginManager pluginManager, FXBridgeSet bridgeSet) {
        this.appName = appName;
        this.appType = appType;
        this.weakWebView = new WeakReference<>(webView);
        this.weakPluginManager = new WeakReference<>(pluginManager);
        this.weakBridgeSet = new WeakReference<>(bridgeSet);
        this.init(webView, pluginManager);
    }

    /**
     * OTHER apps get only JavaScript, plus the page and UI clients, with no JavaScript interface,
     * so their pages cannot reach plugins through exec. Every other type also gets the full
     * settings and the _FOX_SYS_BRIDGE interface.
     */
    private void init(FXWebView webView, FXPluginManager pluginManager) {

        if (appType == FXAppType.OTHER) {
            // --启动Web系统
            {
                //设置Web环境
                FXWebSettings settings = webView.getSettings();
                initSimpleWebSetting(settings);
                //初始化
                FXWebClient webClient = initWebClient(pluginManager);
                webView.setWebClient(webClient);
                FXWebUIClient webUIClient = initWebUIClient(webView, pluginManager);
                webView.setWebUIClient(webUIClient);
            }
            // ---
            return;
        }

        // --启动Web系统
        {
            //设置Web环境
            FXWebSettings settings = webView.getSettings();
            initWebSetting(settings);
            //初始化
            FXWebClient webClient = initWebClient(pluginManager);
            webView.setWebClient(webClient);
            FXWebUIClient webUIClient = initWebUIClient(webView, pluginManager);
            webView.setWebUIClient(webUIClient);

            // --添加桥接标签
            webView.addJavascriptInterface(new JSBridgeProxy(), BridgeProxyName);
            // ---
        }
        // ---
    }

    /**
     * The full profile for bridged apps: no cache, file URLs may read local files and reach other
     * origins, DOM and database storage are on, text zoom is fixed at 100 and the wide viewport is
     * on.
     */
    private void initWebSetting(FXWebSettings settings) {
        settings.setJavaScriptEnabled(true);    // 设置可以运行JS脚本
        settings.setCacheMode(FXWebSettings.LOAD_NO_CACHE);     //不使用缓存
        settings.setAllowFileAccess(true);      // 设置可以访问本地文件
        settings.setAllowFileAccessFromFileURLs(true);
        settings.setAllowUniversalAccessFromFileURLs(true);
        settings.setDomStorageEnabled(true);     // 开启 DOM storage API 功能
        settings.setDatabaseEnabled(true);     //开启 database storage API 功能
        settings.setTextZoom(100);
        settings.setUseWideViewPort(true);
    }

    private void initSimpleWebSetting(FXWebSettings settings) {
        settings.setJavaScriptEnabled(true);    // 设置可以运行JS脚本
    }

    /**
     * Each page callback goes first to the optional state listener and then to the plugin manager.
     * The listener's exceptions are logged and swallowed, so the plugin manager is still notified.
     */
    private FXWebClient initWebClient(FXPluginManager pluginManager) {
        return new FXWebClient() {

            @Override
            public void onPageStarted(FXWebView view, String url) {
                //开始加载
                if (webStateListener != null) {
                    try {
                        webStateListener.onPageStarted(view, url);
                    } catch (Exception ex) {
                        Log.e("fox", ex.getMessage(), ex);
                    }
                }
                //回调给插件
                pluginManager.onPageStarted(view, url);
            }

            @Override
            public void onPageFinished(FXWebView view, String url) {
                //加载结束
                if (webStateListener != null) {
                    try {
                        webStateListener.onPageFinished(view, url);
                    } catch (Exception ex) {
                        Log.e("fox", ex.getMessage(), ex);
                    }
                }
                //回调给插件
                pluginManager.onPageFinished(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(FXWebView view, String url) {
                // The plugin manager decides. An allowed URL is loaded in this same view by an
                // explicit loadUrl.
                boolean res = pluginManager.shouldAllowNavigation(view, url);
                if (res) {
                    view.loadUrl(url);
                }
                // the client has dealt with the URL either way: a denied one is not loaded, the web view stays where it is
                return true;
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(FXWebView view, WebResourceRequest request) {
                //拦截请求
                return pluginManager.shouldInterceptRequest(view, request);
            }

            // Load errors are ignored here; neither the listener nor the plugins hear about them.
            @Override
            public void onReceivedError(FXWebView view, int errorCode, String description, String failingUrl) {
            }

            // The plugin manager receives the handler, through which it can proceed with or cancel
            // the load.
            @Override
            public void onReceivedSslError(FXWebView view, FXSslErrorHandler handler, FXSslError error) {
                //Ssl错误
                pluginManager.onReceivedSslError(view, handler, error);
            }

            @Override
            public void onReceivedClientCertRequest(FXWebView view, ClientCertRequest request) {
                //证书请求
                pluginManager.onReceivedClientCertRequest(view, request);
            }

            // Also left empty, so the auth handler is neither proceeded nor cancelled by this
            // client.
            @Override
            public void onReceivedHttpAuthRequest(FXWebView view, FXHttpAuthHandler handler, String host, String realm) {

            }
        };
    }

    private FXWebUIClient initWebUIClient(FXWebView webView, FXPluginManager pluginManager) {
        return new FXWebUIClient() {

            // Progress goes only to the state listener, using the web view captured at setup
            // rather than the view argument; plugins are not told.
            @Override
            public void onProgressChanged(FXWebView view, int newProgress) {
                //设置进度
                if (webStateListener != null) {
                    try {
                        webStateListener.onProgressChanged(webView, newProgress);
                    } catch (Exception ex) {
                        Log.e("fox", ex.getMessage(), ex);
                    }
                }
            }

            // The message is handed to the plugin manager, and true is returned whatever the
            // plugin manager does.
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                //获取H5页面文字输出
                pluginManager.onConsoleMessage(webView, consoleMessage);
                return true;
            }

            // The three JS dialog hooks all return false and never touch the FXJsResult.
            @Override
            public boolean onJsAlert(FXWebView view, String url, String message, FXJsResult result) {
                return false;
            }

            @Override
            public boolean onJsConfirm(FXWebView view, String url, String message, FXJsResult result) {
                return false;
            }

            @Override
            public boolean onJsPrompt(FXWebView view, String url, String message, String defaultValue, FXJsResult result) {

                return false;
            }

            // Whatever the plugin manager returns is passed back as this hook's answer.
            @Override
            public boolean onShowFileChooser(FXWebView view, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
                return pluginManager.onShowFileChooser(webView, filePathCallback, fileChooserParams);
            }
        };
    }

    public String getAppName() {
        return appName;
    }

    public FXAppType getAppType() {
        return appType;
    }

    /**
     * Returns null once the view has been garbage collected.
     */
    public FXWebView getWebView() {
        return weakWebView.get();
    }

    /**
     * Replaces any earlier listener; passing null turns listener callbacks off.
     */
    public void setWebStateListener(FXWebStateListener webStateListener) {
        this.webStateListener = webStateListener;
    }

    /**
     * Posted through runOnUIThread. If the view has been collected by the time the runnable runs,
     * the load is dropped without notice.
     */
    public void loadURL(final String url) {
        FXThreadExecutor executor = FXThreadExecutor.getInstance();
        executor.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                FXWebView webView = getWebView();
                if (webView != null) {
                    webView.loadUrl(url);
                }
            }
        });
    }

    /**
     * The script is built on the calling thread, and the result id is taken at that moment.
     * Evaluation happens later in the posted runnable. The value callback is null, so no reply
     * from the page is awaited.
     */
    public void callback(FXPluginResult result) {
        final String js = generateCallbackJS(result);
        FXThreadExecutor executor = FXThreadExecutor.getInstance();
        executor.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                FXWebView webView = getWebView();
                if (webView != null) {
                    webView.evaluateJavascript(js, null);
                }
            }
        });
    }

    /**
     * 通知H5事件，如果不是本应用，交给同名应用的bridge处理
     */
    public void fireEvent(final String eventType, final String eventData, String appName) {

        // When the name matches, the event is injected into this page. Otherwise, each bridge
        // registered under that name gets the call again; its own name matches, so it takes this
        // first branch. With no such bridge, only a warning is logged.
        if (this.appName.equals(appName)) {
            //ok，找到我
            final String js = generateTriggerJS(eventType, eventData);
            FXThreadExecutor executor = FXThreadExecutor.getInstance();
            executor.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    FXWebView webView = getWebView();
                    if (webView != null) {
                        webView.evaluateJavascript(js, null);
                    }
                }
            });
        } else {
            //查找对应名称的bridge
            FXBridgeSet bridgeSet = weakBridgeSet.get();
            // getByName returns a snapshot, so bridges installed while the loop runs are not
            // reached.
            List<FXBridge> bridges = bridgeSet.getByName(appName);
            int size = bridges.size();
            if (size > 0) {
                for (int i = 0; i < size; i++) {
                    FXBridge bridge = bridges.get(i);
                    bridge.fireEvent(eventType, eventData, appName);
                }
            } else {
                String errorMsg = String.format("can not find the bridge[%s]", appName);
                Log.w("fox", errorMsg);
            }
            // ---
        }

    }

    /**
     * 发送事件到自身，不经过其他应用
     */
    public void fireEvent(final String eventType, final String eventData) {
        this.fireEvent(eventType, eventData, this.appName);
    }

    /**
     * Fires with empty data. generateTriggerJS turns that into a trigger call carrying only the
     * event type, with no stored value.
     */
    public void fireEvent(final String eventType) {
        this.fireEvent(eventType, "");
    }


    /**
     * Worked case: keepCallback false, callback id c1, status value S, data type T and next id 7
     * give resultRegister[7]=<data>;
     * callbackFromNative(false,"c1","S","{\"type\":\"T\",\"id\":\"7\"}"). The descriptor's quotes
     * are backslash-escaped because the whole descriptor is itself a JS string literal.
     */
    private String generateCallbackJS(FXPluginResult result) {
        FXPluginResult.Status status = result.getStatus();
        String dataType = result.getDataType();
        // NO_RESULT writes nothing to resultRegister and takes no id. The page is told SUCCESS
        // with only the data type.
        if (FXPluginResult.Status.NO_RESULT.equals(status)) {
            String args = String.format("{\\\"type\\\":\\\"%s\\\"}", dataType);
            StringBuilder sb = new StringBuilder();
            sb.append(CallbackName);
            sb.append("(");
            sb.append(result.isKeepCallback());
            sb.append(",");
            sb.append("\"");
            sb.append(result.getCallbackId());
            sb.append("\"");
            sb.append(",");
            sb.append("\"");
            sb.append(FXPluginResult.Status.SUCCESS.value());
            sb.append("\"");
            sb.append(",");
            sb.append("\"");
            sb.append(args);
            sb.append("\"");
            sb.append(")");
            return sb.toString();
        }

        // An id is taken only when data is stored. The same id goes into the register slot and the
        // descriptor, so the page can find the value.
        String id = getResultId();
        String args = String.format("{\\\"type\\\":\\\"%s\\\",\\\"id\\\":\\\"%s\\\"}", dataType, id);
        String encodeData = result.getEncodeData();
        // Text goes into the script as a string literal; numbers, booleans and JSON stand as they are
        if (FXPluginResult.DataType.StringType.value().equals(dataType) || FXPluginResult.DataType.OtherType.value().equals(dataType)) {
            encodeData = JSONObject.quote(encodeData);
        }

        //如果没有数据，我们使用空字符串占位
        if (encodeData.length() == 0) {
            // Quoted text is never empty, since an empty string quotes to two characters. This
            // case therefore only catches other types with no encoded data, and keeps the
            // assignment valid script.
            encodeData = "\"\"";
        }

        // The value is assigned before the callback within the same script, so the page callback
        // can read resultRegister[id] straight away.
        StringBuilder sb = new StringBuilder();
        sb.append(ResultName);
        sb.append("[");
        sb.append(id);
        sb.append("]");
        sb.append("=");
        sb.append(encodeData);
        sb.append("; ");
        sb.append(CallbackName);
        sb.append("(");
        sb.append(result.isKeepCallback());
        sb.append(",");
        sb.append("\"");
        sb.append(result.getCallbackId());
        sb.append("\"");
        sb.append(",");
        sb.append("\"");
        sb.append(result.getStatus().value());
        sb.append("\"");
        sb.append(",");
        sb.append("\"");
        sb.append(args);
        sb.append("\"");
        sb.append(")");
        return sb.toString();
    }

    /**
     * Null or empty data produce triggerEventFromNative("type") on its own. Otherwise the data is
     * always quoted as a JSON string and stored under a fresh id, and the descriptor names the
     * string data type, so the page receives event data as text.
     */
    private String generateTriggerJS(String eventType, String eventData) {
        //如果没有数据
        if (null == eventData || 0 == eventData.length()) {
            StringBuilder sb = new StringBuilder();
            sb.append(TriggerName);
            sb.append("(");
            sb.append("\"");
            sb.append(eventType);
            sb.append("\"");
            sb.append(")");
            return sb.toString();
        }

        //如果有数据
        String id = getResultId();
        String args = String.format("{\\\"type\\\":\\\"%s\\\",\\\"id\\\":\\\"%s\\\"}", FXPluginResult.DataType.StringType.value(), id);
        //如果没有数据，我们使用空字符串占位
        if (eventData.length() == 0) {
            eventData = "\"\"";
        }

        // As with callbacks, the value is stored first and the trigger call follows in the same
        // script.
        StringBuilder sb = new StringBuilder();
        sb.append(ResultName);
        sb.append("[");
        sb.append(id);
        sb.append("]");
        sb.append("=");
        sb.append(JSONObject.quote(eventData));
        sb.append("; ");
        sb.append(TriggerName);
        sb.append("(");
        sb.append("\"");
        sb.append(eventType);
        sb.append("\"");
        sb.append(",");
        sb.append("\"");
        sb.append(args);
        sb.append("\"");
        sb.append(")");
        return sb.toString();
    }

    /**
     * Picks one of two FXCallbackContext constructors: with no usable callback id, the context
     * gets only this bridge; otherwise it also gets true and the id. In both cases the plugin
     * manager's return value goes straight back to exec.
     */
    private Object onExecute(String serviceName, String action, String rawArgs, String callbackId) {
        FXWebView fromWebView = this.getWebView();
        FXPluginManager pluginManager = this.weakPluginManager.get();

        // --检测
        if (this.isNull(callbackId)) {
            //表示不需要回调数据通信
            FXCallbackContext callbackContext = new FXCallbackContext(this);
            return pluginManager.execute(serviceName, action, rawArgs, callbackContext, fromWebView, appType);
        }
        // ---

        // --需要回调的通信
        {
            FXCallbackContext callbackContext = new FXCallbackContext(this, true, callbackId);
            return pluginManager.execute(serviceName, action, rawArgs, callbackContext, fromWebView, appType);
        }
        // ---
    }

    /**
     * Treats null, "", "_blank" and "undefined" in any letter case as no callback id. "UNDEFINED"
     * matches, but "_BLANK" does not, because that comparison is case-sensitive.
     */
    private boolean isNull(String value) {
        if (null == value) {
            return true;
        } else if (0 == value.length()) {
            return true;
        } else if ("_blank".equals(value)) {
            return true;
        } else if ("undefined".equalsIgnoreCase(value)) {
            return true;
        }
        return false;
    }

    //JS代理类
    private class JSBridgeProxy implements FXJsInterface {

        /**
         * Page script reaches this as _FOX_SYS_BRIDGE.exec. The plugin's return value is turned
         * into a string by FXPluginResult.wrapDataAsString before it goes back to the page.
         */
        @Override
        public String exec(String serviceName, String action, String rawArgs, String callbackId) {
            Object retResult = onExecute(serviceName, action, rawArgs, callbackId);
            return FXPluginResult.wrapDataAsString(retResult);
        }
    }

}
