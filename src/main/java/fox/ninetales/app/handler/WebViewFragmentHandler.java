package fox.ninetales.app.handler;

import fox.ninetales.app.view.FXProgressView;
import fox.ninetales.engine.FXWebView;

/**
 * Told when a page's web view and its progress bar have been created.
 */
public interface WebViewFragmentHandler {

    void onCreatedWebView(FXWebView webView, FXProgressView progressView);

}
