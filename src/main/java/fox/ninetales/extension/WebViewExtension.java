/*
 * Maps web view implementation names to class names from the "fox.extension.webview" extension
 * point and picks a default, serving FXWebView.create's lookup. The default is the last element
 * marked default="true", otherwise the first element read. get falls back to the default for a
 * null or unknown name.
 */
package fox.ninetales.extension;

import android.content.Context;

import fox.base.IConfigElement;
import fox.base.IExtension;
import fox.base.IExtensionPoint;
import fox.ninetales.extension.loader.ExtensionLoader;

import java.util.HashMap;
import java.util.Map;

public class WebViewExtension {
	
	private static String WEBVIEW_POINT = "fox.extension.webview";
	
	public WebViewExtension(Context context) throws Exception {
		ExtensionLoader extensionLoader = ExtensionLoader.getInstance(context);
		IExtensionPoint extensionPoint = extensionLoader.getExtensionPoint(WEBVIEW_POINT);
		if(extensionPoint == null) {
			return;
		}
		
		String firstName = null;
		
		IExtension[] extensions = extensionPoint.getExtensions();
		int size = extensions.length;
		for (int i = 0; i < size; i++) {
			IExtension extension = extensions[i];
			IConfigElement[] configElements = extension.getConfigElements();
			int nodesSize = configElements.length;
			for (int j = 0; j < nodesSize; j++) {
				IConfigElement configNode = configElements[j];
				
				String name = configNode.getAttribute("name");
				// Remembers the first name read as the fallback default when no element is
				// flagged.
				if(firstName == null) {
					firstName = name;
				}
				String clazz = configNode.getAttribute("class");
				String def = configNode.getAttribute("default");
				// Each flagged element overwrites defaultName, so with several flagged the last
				// one read wins.
				if("true".equalsIgnoreCase(def)) {
					this.defaultName = name;
				}
				
				this.register.put(name, clazz);
			}
		}
		
		// Example: elements "a" and "b" with no default flag give defaultName "a".
		if(this.defaultName == null) {
			this.defaultName = firstName;
		}
	}
	
	public String get(String name) {
		String clazz = null;
		if (name != null) {
			clazz = this.register.get(name);
		}
		// An unknown name falls back to the default. If the extension point is absent, register is
		// empty and defaultName null, so the result is null.
		if (clazz == null) {
			clazz = this.register.get(this.defaultName);
		}
		
		return clazz;
	}
	
	public String get() {
		return get(null);
	}
	
	private Map<String, String> register = new HashMap<String, String>();
	private String defaultName;
}
