/*
 * Adapts the system android.webkit.WebView to the FXWebView contract. The view holds a single
 * inner WebView that fills it, and it forwards every call to that WebView. Platform callbacks are
 * rewrapped into the FX client interfaces, with FXSystemWebView.this passed as the view so that
 * clients only ever see the engine wrapper. The SSL, HTTP auth, JS dialog and settings objects
 * reach clients through small adapters that forward each call to the platform object they wrap.
 * The inner WebView keeps one web client and one chrome client, so a later setWebClient or
 * setWebUIClient call replaces the earlier one.
 */
package fox.ninetales.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.view.ViewGroup;
import android.webkit.ClientCertRequest;
import android.webkit.ConsoleMessage;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Map;

/**
 * The default engine: the system's android.webkit.WebView, filling this view.
 */
public class FXSystemWebView extends FXWebView {

	/**
	 * Created once in the constructor and never replaced; every forwarding method below relies on
	 * it being non-null.
	 */
	private WebView webView;

	public FXSystemWebView(Context context) {
		super(context);
		webView = new WebView(context);
		// MATCH_PARENT on both axes lets the inner WebView take this view's full size, so the page
		// fills the engine's area.
		addView(webView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	@Override
	public FXWebSettings getSettings() {
		// A new adapter is made on each call, but every adapter wraps the same WebSettings, so a
		// change made through any of them reaches this WebView.
		return new Settings(webView.getSettings());
	}

	@Override
	public void setWebClient(FXWebClient client) {
		// A WebView keeps one WebViewClient, so calling this again replaces the adapter and stops
		// callbacks to the previous client.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// Passes the wrapper instead of the inner view, so the client can compare it with
				// the FXWebView it created.
				client.onPageStarted(FXSystemWebView.this, url);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				client.onPageFinished(FXSystemWebView.this, url);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// As with WebViewClient, returning true tells the WebView the client handled the
				// URL and the WebView does not load it.
				return client.shouldOverrideUrlLoading(FXSystemWebView.this, url);
			}

			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
				// A null response from the client lets the WebView fetch the resource itself; a
				// non-null one is served in its place.
				return client.shouldInterceptRequest(FXSystemWebView.this, request);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				client.onReceivedError(FXSystemWebView.this, errorCode, description, failingUrl);
			}

			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				// The platform handler must get proceed or cancel; these adapters forward both, so
				// the client's choice decides whether the load goes on.
				client.onReceivedSslError(FXSystemWebView.this, new FXSslErrorHandler() {
					@Override
					public void proceed() {
						handler.proceed();
					}

					@Override
					public void cancel() {
						handler.cancel();
					}
				}, new FXSslError() {
					@Override
					public SslCertificate getCertificate() {
						return error.getCertificate();
					}

					@Override
					public boolean addError(int e) {
						return error.addError(e);
					}

					@Override
					public boolean hasError(int e) {
						return error.hasError(e);
					}

					@Override
					public int getPrimaryError() {
						return error.getPrimaryError();
					}
				});
			}

			@Override
			public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
				// The platform request is passed unwrapped; the client answers it directly with
				// proceed, cancel or ignore.
				client.onReceivedClientCertRequest(FXSystemWebView.this, request);
			}

			@Override
			public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
				client.onReceivedHttpAuthRequest(FXSystemWebView.this, new FXHttpAuthHandler() {
					@Override
					public void cancel() {
						handler.cancel();
					}

					@Override
					public void proceed(String username, String password) {
						handler.proceed(username, password);
					}

					@Override
					public boolean useHttpAuthUsernamePassword() {
						return handler.useHttpAuthUsernamePassword();
					}

					@Override
					public boolean suppressDialog() {
						// the system WebView gives no such hint: the app's client may ask the user
						return false;
					}
				}, host, realm);
			}
		});
	}

	@Override
	public void setWebUIClient(FXWebUIClient client) {
		// Also a single slot on the WebView: a second call drops the first UI client.
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
				// Returning true means the client shows the dialog itself and must later call
				// confirm or cancel on the wrapper to unblock the page's script.
				return client.onJsAlert(FXSystemWebView.this, url, message, new JsResultWrapper(result));
			}

			@Override
			public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
				return client.onJsConfirm(FXSystemWebView.this, url, message, new JsResultWrapper(result));
			}

			@Override
			public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
				return client.onJsPrompt(FXSystemWebView.this, url, message, defaultValue, new JsResultWrapper(result));
			}

			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				client.onProgressChanged(FXSystemWebView.this, newProgress);
			}

			@Override
			public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
				// The callback goes through unwrapped; a client that returns true must call
				// onReceiveValue on it, with null for a cancelled choice.
				return client.onShowFileChooser(FXSystemWebView.this, filePathCallback, fileChooserParams);
			}

			@Override
			public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
				// The platform callback carries no view, so the client is not told which engine
				// logged the message.
				return client.onConsoleMessage(consoleMessage);
			}
		});
	}

	@Override
	public void destroy() {
		// After this call the inner WebView must not be used again, so any method on this wrapper
		// that forwards to it is invalid from then on.
		webView.destroy();
	}

	@Override
	public String getUrl() {
		return webView.getUrl();
	}

	@Override
	public String getOriginalUrl() {
		return webView.getOriginalUrl();
	}

	@Override
	public void loadUrl(String url, Map<String, String> param) {
		webView.loadUrl(url, param);
	}

	@Override
	public void loadUrl(String url) {
		webView.loadUrl(url);
	}

	@Override
	public void addJavascriptInterface(FXJsInterface object, String name) {
		// Android lets the page call only the methods marked @JavascriptInterface
		webView.addJavascriptInterface(new Object() {
			@JavascriptInterface
			public String exec(String serviceName, String action, String rawArgs, String callbackId) {
				// The WebView calls this on its own background thread, not the UI thread, so the
				// FXJsInterface implementation must not touch views directly; the returned string
				// is what the page's exec call receives.
				return object.exec(serviceName, action, rawArgs, callbackId);
			}
		}, name);
	}

	@Override
	public void removeJavascriptInterface(String name) {
		webView.removeJavascriptInterface(name);
	}

	@Override
	public void evaluateJavascript(String script, ValueCallback<String> resultCallback) {
		webView.evaluateJavascript(script, resultCallback);
	}

	@Override
	public void setWebContentsDebuggingEnabled(boolean enabled) {
		// This is a static setting of WebView, so it switches debugging for every WebView in the
		// process, not only this one.
		WebView.setWebContentsDebuggingEnabled(enabled);
	}

	@Override
	public void setHorizontalScrollBarEnabled(boolean enabled) {
		// Set on both this container and the inner WebView, so that the two views agree on whether
		// a scroll bar is shown.
		super.setHorizontalScrollBarEnabled(enabled);
		webView.setHorizontalScrollBarEnabled(enabled);
	}

	@Override
	public void setVerticalScrollBarEnabled(boolean enabled) {
		super.setVerticalScrollBarEnabled(enabled);
		webView.setVerticalScrollBarEnabled(enabled);
	}

	/** The page's alert, confirm and prompt answer; only a prompt takes a result text. */
	private static class JsResultWrapper implements FXJsResult {
		private JsResult result;

		JsResultWrapper(JsResult result) {
			this.result = result;
		}

		@Override
		public void cancel() {
			result.cancel();
		}

		@Override
		public void confirm() {
			result.confirm();
		}

		@Override
		public void confirmWithResult(String text) {
			// Only a prompt accepts text: for example, confirmWithResult("x") on an alert's or a
			// confirm's result becomes a plain confirm, and "x" is dropped.
			if (result instanceof JsPromptResult) {
				((JsPromptResult) result).confirm(text);
			} else {
				result.confirm();
			}
		}
	}

	/**
	 * Holds no copies of its own; each getter reads the live WebSettings, so it reflects changes
	 * made through any other adapter.
	 */
	private static class Settings implements FXWebSettings {
		private WebSettings settings;

		Settings(WebSettings settings) {
			this.settings = settings;
		}

		@Override
		public void setJavaScriptEnabled(boolean flag) {
			settings.setJavaScriptEnabled(flag);
		}

		@Override
		public boolean getJavaScriptEnabled() {
			return settings.getJavaScriptEnabled();
		}

		@Override
		public void setDomStorageEnabled(boolean flag) {
			settings.setDomStorageEnabled(flag);
		}

		@Override
		public boolean getDomStorageEnabled() {
			return settings.getDomStorageEnabled();
		}

		@Override
		public void setDatabaseEnabled(boolean flag) {
			settings.setDatabaseEnabled(flag);
		}

		@Override
		public boolean getDatabaseEnabled() {
			return settings.getDatabaseEnabled();
		}

		@Override
		public void setCacheMode(int mode) {
			settings.setCacheMode(mode);
		}

		@Override
		public int getCacheMode() {
			return settings.getCacheMode();
		}

		@Override
		public void setAllowFileAccess(boolean enabled) {
			settings.setAllowFileAccess(enabled);
		}

		@Override
		public boolean getAllowFileAccess() {
			return settings.getAllowFileAccess();
		}

		@Override
		public void setAllowFileAccessFromFileURLs(boolean flag) {
			settings.setAllowFileAccessFromFileURLs(flag);
		}

		@Override
		public boolean getAllowFileAccessFromFileURLs() {
			return settings.getAllowFileAccessFromFileURLs();
		}

		@Override
		public void setAllowUniversalAccessFromFileURLs(boolean flag) {
			settings.setAllowUniversalAccessFromFileURLs(flag);
		}

		@Override
		public boolean getAllowUniversalAccessFromFileURLs() {
			return settings.getAllowUniversalAccessFromFileURLs();
		}

		@Override
		public void setUserAgentString(String userAgent) {
			settings.setUserAgentString(userAgent);
		}

		@Override
		public String getUserAgentString() {
			return settings.getUserAgentString();
		}

		@Override
		public void setTextZoom(int textZoom) {
			settings.setTextZoom(textZoom);
		}

		@Override
		public void setUseWideViewPort(boolean use) {
			settings.setUseWideViewPort(use);
		}

		@Override
		public void setLoadWithOverviewMode(boolean mode) {
			settings.setLoadWithOverviewMode(mode);
		}

		@Override
		public void setMediaPlaybackRequiresUserGesture(boolean require) {
			settings.setMediaPlaybackRequiresUserGesture(require);
		}
	}
}
