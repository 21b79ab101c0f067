/*
 * A fragment whose view is an FXWebView with a thin progress bar laid over it, left for subclasses
 * to finish through onCreatedWebView. onCreateView builds the web view and the bar, and
 * onCreatedView then hands both to the subclass, so progressView is the bar created for this view.
 * Back presses run a configurable JavaScript snippet. "sendMessage" commands carry JSON that is
 * forwarded to bridges grouped by an app name.
 */
package fox.ninetales.app;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;

import fox.ninetales.R;
import fox.ninetales.app.view.FXProgressView;
import fox.ninetales.engine.FXBridge;
import fox.ninetales.engine.FXBridgeSet;
import fox.ninetales.engine.FXWebView;

import java.util.List;

import org.json.JSONObject;
import org.json.JSONTokener;

public abstract class FXWebViewFragment extends FXFragment {

    /**
     * JavaScript source run on back press; null or empty means back is not handled here.
     */
    protected String backAction;

    /**
     * Passed to FXWebView.create to choose which web view to build, so it must be set before the
     * view is created.
     */
    protected String webViewType;

    protected FXProgressView progressView;

    public FXWebViewFragment() {
    }

    public void setBackAction(final String backAction) {
        this.backAction = backAction;
    }

    public String getBackAction() {
        return this.backAction;
    }

    public void setWebViewType(String webViewType) {
        this.webViewType = webViewType;
    }

    public String getWebViewType() {
        return webViewType;
    }

    /**
     * Returns true after starting the script, telling the caller the press is consumed. The
     * script's result is ignored.
     */
    @Override
    public boolean onBackPressed() {
        FXWebView webView = getWebView();
        if (webView == null) {
            return false;
        }
        String backAction = getBackAction();
        if (backAction == null || backAction.length() == 0) {
            return false;
        }
        webView.evaluateJavascript(backAction, new ValueCallback<String>() {

            public void onReceiveValue(String value) {
            }
        });
        return true;
    }

    public FXWebView getWebView() {
        return (FXWebView) view;
    }

    /**
     * Any failure while building is logged, and null is returned instead of a view. The bar spans
     * the full width, and its height is a resource integer passed through dp2px.
     */
    public View onCreateView(Context context, ViewGroup container) {
        try {
            FXWebView webView = FXWebView.create(this.webViewType, context);

            Resources res = context.getResources();
            progressView = new FXProgressView(context);
            int height = res.getInteger(R.integer.fox_ninetales_porcess_height);
            progressView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                dp2px(context, height)));
            int processViewColor = res.getColor(R.color.fox_ninetales_porcess_color);
            progressView.setColor(processViewColor);
            progressView.setProgress(0);

            webView.addView(progressView);
            return webView;
        } catch (Exception e) {
            Log.e("fox", e.getMessage(), e);
            return null;
        }
    }

    public abstract void onCreatedWebView(FXWebView webView, FXProgressView process);

    @Override
    public void onCreatedView(View view) {
        FXWebView webView = (FXWebView) view;
        onCreatedWebView(webView, progressView);
    }

    /**
     * <pre>
     * {
     * 	eventType : "xxxx"
     * }
     * </pre>
     * 
     * @param commandName
     *            sendMessage
     * @param data
     *            json string
     */
    public void onCommand(String commandName, Object data) {
        // Only "sendMessage", in any letter case, is handled. data must be a String holding a JSON
        // object, and both fields default to "" when absent. Each bridge registered under appName
        // gets the whole raw JSON string, not only eventType. Any parse, cast or lookup error is
        // logged and dropped.
        if ("sendMessage".equalsIgnoreCase(commandName)) {
            try {
                JSONTokener jt = new JSONTokener((String) data);
                JSONObject json = (JSONObject) jt.nextValue();
                String eventType = json.optString("eventType", "");
                String appName = json.optString("appName", "");
                FXBridgeSet set = FXBridgeSet.getInstance();
                List<FXBridge> bridgeList = set.getByName(appName);
                int size = bridgeList.size();
                for (int i = 0; i < size; i++) {
                    FXBridge bridge = bridgeList.get(i);
                    bridge.fireEvent(eventType, (String) data);
                }
            } catch (Exception e) {
                Log.e("fox", e.getMessage(), e);
            }
        }
    }

    /**
     * Destroys the web view after the base teardown.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (this.view != null && this.view instanceof FXWebView) {
            ((FXWebView) this.view).destroy();
        }
    }
}
