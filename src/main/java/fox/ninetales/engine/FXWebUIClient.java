/*
 * Callback contract through which an FXWebView reports page UI events to its host: JavaScript
 * alert, confirm and prompt dialogs, load progress, file choosing and console output. The methods
 * mirror the matching android.webkit.WebChromeClient callbacks but take FXWebView and FXJsResult
 * in place of the platform types.
 */
package fox.ninetales.engine;

import android.net.Uri;
import android.webkit.ConsoleMessage;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

public interface FXWebUIClient {

	boolean onJsAlert(FXWebView view, String url,
			String message,
			FXJsResult result);

	boolean onJsConfirm(FXWebView view, String url,
			String message,
			FXJsResult result);
	
	boolean onJsPrompt(FXWebView view, String url,
			String message,
			String defaultValue,
			FXJsResult result);
	
	void onProgressChanged(FXWebView view, int newProgress);
	
	/**
	 * Unlike the other callbacks, this one takes the platform ValueCallback and FileChooserParams
	 * types directly.
	 */
	boolean onShowFileChooser(FXWebView view,
	        ValueCallback<Uri[]> filePathCallback,
	        WebChromeClient.FileChooserParams fileChooserParams);
	
	
	boolean onConsoleMessage(ConsoleMessage consoleMessage);
}
