/*
 * Receives load progress, page start and page finish from FXBridge's clients.
 */
package fox.ninetales.engine;

public interface FXWebStateListener {

    void onProgressChanged(FXWebView view, int newProgress);

    void onPageStarted(FXWebView view, String url);

    void onPageFinished(FXWebView view, String url);

}
