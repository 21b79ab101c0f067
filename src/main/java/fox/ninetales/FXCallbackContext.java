/*
 * Carries the reply route for one plugin call: a bridge, an async flag and a callback id. The
 * success, error and process helpers pick a FXPluginResult status, wrap the payload with the
 * callback id and hand it to the bridge. The getters and fireEvent forward straight to the same
 * bridge. success and error pass keepCallback false, while process passes true.
 */
package fox.ninetales;

import fox.ninetales.engine.FXAppType;
import fox.ninetales.engine.FXBridge;
import fox.ninetales.engine.FXWebView;

public class FXCallbackContext  {
    private FXBridge bridge;
    private boolean async;
    private String callbackId;

    /**
     * Synchronous form with async false and an empty callback id, so callers such as
     * FXPluginManager.execute return results directly instead of calling back.
     */
    public FXCallbackContext(FXBridge bridge) {
        this(bridge , false , "");
    }

    public FXCallbackContext(FXBridge bridge , boolean async , String callbackId) {
        this.bridge = bridge;
        this.async = async;
        this.callbackId = callbackId;
    }

    public String getAppName() {
        return bridge.getAppName();
    }

    public FXAppType getAppType() {
        return bridge.getAppType();
    }

    public FXWebView getWebView() {
        return bridge.getWebView();
    }

    public boolean isAsync() {
        return this.async;
    }

    public void callback(boolean keepCallback, FXPluginResult.Status status, Object mixed) {
        FXPluginResult pluginResult = new FXPluginResult(keepCallback , callbackId , status , mixed);
        bridge.callback(pluginResult);
    }

    /**
     * A null payload is sent as NO_RESULT instead of SUCCESS; success("x") gives SUCCESS with "x".
     */
    public void success(Object mixed) {
        FXPluginResult.Status status = FXPluginResult.Status.NO_RESULT;
        if (mixed != null) {
            status = FXPluginResult.Status.SUCCESS;
        }
        this.callback(false , status, mixed);
    }

    public void success() {
        this.callback(false , FXPluginResult.Status.NO_RESULT , "");
    }

    public void error(Object mixed) {
        this.callback(false , FXPluginResult.Status.ERROR , mixed);
    }

    public void error() {
        this.callback(false , FXPluginResult.Status.ERROR , "");
    }

    public void process(Object mixed) {
        FXPluginResult.Status status = FXPluginResult.Status.NO_RESULT;
        if (mixed != null) {
            status = FXPluginResult.Status.SUCCESS;
        }
        this.callback(true , status , mixed);
    }

    public void process() {
        this.callback(true , FXPluginResult.Status.NO_RESULT , "");
    }

    public void fireEvent(String eventType, String data) {
        bridge.fireEvent(eventType , data);
    }

    public void fireEvent(String eventType) {
        bridge.fireEvent(eventType);
    }
}
