/*
 * Abstract base for pluggable web view widgets: a FrameLayout that also exposes the
 * FXWebViewEngine operations. Its static factories pick a concrete implementation class by name
 * from the webview extension registry and instantiate it reflectively.
 */
package fox.ninetales.engine;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import fox.ninetales.extension.WebViewExtension;

import java.lang.reflect.Constructor;

public abstract class FXWebView extends FrameLayout implements FXWebViewEngine {
	
	/**
	 * Synchronized because the lazily built registry is shared static state. The class name comes
	 * from WebViewExtension.get, which falls back to the default entry when impl is null or
	 * unknown. The class must have a public constructor taking a Context, otherwise getConstructor
	 * throws.
	 */
	public static final synchronized FXWebView create(String impl, Context context) throws Exception {
		if (register == null) {
			register = new WebViewExtension(context);
		}
		
		String className = register.get(impl);
		
		ClassLoader classLoader = context.getClassLoader();
		Class<?> clazz = classLoader.loadClass(className);
		Constructor constructor = clazz.getConstructor(Context.class);
		return (FXWebView)constructor.newInstance(context);

	}

	
	/**
	 * Passes a null name, so the registry's default implementation is chosen.
	 */
	public static FXWebView create(Context context) throws Exception {
		return create(null, context);
	}
	
	/**
	 * Built on the first create call from that call's context and kept for the life of the
	 * process.
	 */
	private static WebViewExtension register;
	
	
	public FXWebView(Context context) {
		this(context, null);
	}

	public FXWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
