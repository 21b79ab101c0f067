package fox.ninetales.engine;

/**
 * What a page calls natively under the name given to FXWebViewEngine.addJavascriptInterface.
 */
public interface FXJsInterface {

    /**
     * @param callbackId empty for a sync call, whose result is returned; otherwise the result
     *                   comes back through the page's callback of that id
     * @return {"type":..,"data":..}
     */
    String exec(String serviceName, String action, String rawArgs, String callbackId);

}
