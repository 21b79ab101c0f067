package fox.ninetales.extension;

import android.content.Context;

import fox.base.IExtension;
import fox.base.IExtensionPoint;
import fox.ninetales.extension.loader.ExtensionLoader;
import fox.ninetales.extension.loader.PropertyLoader;

import java.util.HashMap;
import java.util.Map;

/**
 * The global preferences, &lt;preference name=".." value=".."/&gt; elements of the prefs extension
 * point; a later one with the same name replaces the earlier one.
 */
public class PrefsExtension {

	private static String PREFS_POINT = "fox.extension.prefs";
	private Map<String, Object> register = new HashMap<String, Object>();

	public PrefsExtension(Context context) throws Exception {
		ExtensionLoader extensionLoader = ExtensionLoader.getInstance(context);
		IExtensionPoint extensionPoint = extensionLoader.getExtensionPoint(PREFS_POINT);
		if(extensionPoint == null) {
			return;
		}
		IExtension[] extensions = extensionPoint.getExtensions();
		for (int i = 0; i < extensions.length; i++) {
			PropertyLoader.load(extensions[i].getConfigElements(), "preference", this.register);
		}
	}

	public Map<String, Object> getAll() {
		return this.register;
	}
}
