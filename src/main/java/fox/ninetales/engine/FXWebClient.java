/*
 * Page-load and request callbacks that a web view reports to. FXBridge supplies the implementation
 * and forwards most of these calls to the plugin manager and the state listener.
 */
package fox.ninetales.engine;

import android.webkit.ClientCertRequest;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

public interface FXWebClient {

    void onPageStarted(FXWebView view, String url);

    void onPageFinished(FXWebView view, String url);

    /**
     * FXBridge's implementation returns true whether or not it loaded the URL.
     */
    boolean shouldOverrideUrlLoading(FXWebView view, String url);

    WebResourceResponse shouldInterceptRequest(FXWebView view, WebResourceRequest request);

    void onReceivedError(FXWebView view, int errorCode, String description, String failingUrl);

    void onReceivedSslError(FXWebView view, FXSslErrorHandler handler, FXSslError error);

    void onReceivedClientCertRequest(FXWebView view, ClientCertRequest request);

    void onReceivedHttpAuthRequest(FXWebView view, FXHttpAuthHandler handler, String host, String realm);

}
