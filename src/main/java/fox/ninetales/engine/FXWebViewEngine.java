/*
 * Operations that a web view implementation exposes through FXWebView: settings, client hooks,
 * navigation, JavaScript bridging, debugging and teardown. Callers can drive whichever engine the
 * registry supplies without knowing its class.
 */
package fox.ninetales.engine;

import android.webkit.ValueCallback;

import java.util.Map;

public interface FXWebViewEngine {
	FXWebSettings getSettings();
	
	void setWebUIClient(FXWebUIClient client);

	void setWebClient(FXWebClient client);

	void destroy();

	String getUrl();

	String getOriginalUrl();

	void loadUrl(String url, Map<String, String> param);

	void loadUrl(String url);

	void addJavascriptInterface(FXJsInterface object, String name);
	
	void removeJavascriptInterface(String name);

	void evaluateJavascript(String script, ValueCallback<String> resultCallback);
	
	void setWebContentsDebuggingEnabled(boolean enabled);
	
}
