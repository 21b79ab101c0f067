/*
 * Keeps a name-keyed registry of PluginEntry records, filled from the "fox.extension.plugin"
 * extension point on construction and extendable at run time through add. Each config element
 * supplies name, class, text, scope and onload attributes plus nested property values. Scope
 * becomes the array of FXAppType values the plugin applies to, and property children are collected
 * into a config map by PropertyLoader. An entry with an existing name overwrites the earlier one,
 * whether it comes from config or from add.
 */
package fox.ninetales.extension;

import android.content.Context;

import fox.base.IConfigElement;
import fox.base.IExtension;
import fox.base.IExtensionPoint;
import fox.ninetales.engine.FXAppType;
import fox.ninetales.extension.loader.ExtensionLoader;
import fox.ninetales.extension.loader.PropertyLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PluginExtension {
	
	private static String PLUGIN_POINT = "fox.extension.plugin";
	
	public PluginExtension(Context context) throws Exception {
		loadFromConfig(context);		
	}
	
	/**
	 * Public, so a second call re-reads the configuration. That re-puts every configured entry,
	 * overwriting same-named ones and leaving entries added under other names.
	 */
	public  void loadFromConfig(Context context) throws Exception {
		ExtensionLoader extensionLoader = ExtensionLoader.getInstance(context);
		IExtensionPoint extensionPoint = extensionLoader.getExtensionPoint(PLUGIN_POINT);
		if(extensionPoint == null) {
			return;
		}
		IExtension[] extensions = extensionPoint.getExtensions();
		int size = extensions.length;
		for (int i = 0; i < size; i++) {
			IExtension extension = extensions[i];
			IConfigElement[] configElements = extension.getConfigElements();
			int nodesSize = configElements.length;
			for (int j = 0; j < nodesSize; j++) {
				IConfigElement configNode = configElements[j];
				
				String pluginName = configNode.getAttribute("name");
				String pluginClazz = configNode.getAttribute("class");
				String pluginDescription = configNode.getAttribute("text");
				String scopeValue = configNode.getAttribute("scope");
				FXAppType[] appTypeList = null;
				// A null, blank or "*" scope means all four default app types.
				if(scopeValue == null || scopeValue.trim().length() == 0 || "*".equalsIgnoreCase(scopeValue)) {
					appTypeList = getDefaultScope();
				}else {
					// Example: "a, b" splits into two items, each trimmed and passed to
					// FXAppType.parse, and the results are added in that order.
					String[] items = scopeValue.split(",");
					List<FXAppType> appTypes = new ArrayList<FXAppType>();
					for(int k = 0; k < items.length; k++) {
						String scope = items[k].trim();
						FXAppType appType = FXAppType.parse(scope);
						appTypes.add(appType);
					}
					appTypeList = appTypes.toArray(new FXAppType[0]);
				}
				boolean isOnLoad = false;
				String isOnLoadStr = configNode.getAttribute("onload");
				// Only the text "true", in any case, enables onload; an absent or other value
				// leaves it false.
				if("true".equalsIgnoreCase(isOnLoadStr)) {
					isOnLoad = true;
				}
				
				Map<String, Object> config = new HashMap<String, Object>();
				PropertyLoader.load(configNode, "property", config);
				
				PluginEntry pluginEntry = new PluginEntry(pluginName, pluginDescription, pluginClazz, config, appTypeList, isOnLoad);
				this.register.put(pluginName, pluginEntry);
			}
		}
	}
	
	private FXAppType[] getDefaultScope() {
		return new FXAppType[]{FXAppType.MAIN_APP, FXAppType.H5_APP, FXAppType.WEB_APP, FXAppType.PAGE};
	}
	
	/**
	 * Initialized before the constructor body runs, so loadFromConfig can fill it even though it
	 * is declared here.
	 */
	private Map<String, PluginEntry> register = new HashMap<String, PluginEntry>();

	public PluginEntry get(String name) {
		return this.register.get(name);
	}

	/**
	 * Returns a fresh map, so callers cannot change the registry's keys. The PluginEntry objects
	 * themselves are shared, not copied.
	 */
	public Map<String, PluginEntry> getAll() {
		Map<String, PluginEntry> map = new HashMap<String, PluginEntry>();
		map.putAll(register);
		return map;
	}
	
	public void add(String name, PluginEntry pluginEntry) {
		this.register.put(name, pluginEntry);
	}
}
