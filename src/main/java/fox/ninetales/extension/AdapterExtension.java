/*
 * Builds a lookup from interface name to adapter factory out of the "fox.extension.adapters"
 * extension point. Each "factory" element names a factory class and lists "adapter" children whose
 * "interface" attributes it serves. One factory instance is created per factory element, in
 * prototype scope, and shared by all the interfaces it lists. get is a plain map lookup, returning
 * null for an interface no factory declared.
 */
package fox.ninetales.extension;

import android.content.Context;
import android.util.Log;

import fox.base.IConfigElement;
import fox.base.IExtension;
import fox.base.IExtensionPoint;
import fox.ninetales.adapter.IAdapterFactory;
import fox.ninetales.extension.loader.ExtensionLoader;
import fox.ninetales.prototype.ObjectFactory;
import fox.ninetales.prototype.Scope;

import java.util.HashMap;
import java.util.Map;

public class AdapterExtension {

	private static String ADAPTER_POINT = "fox.extension.adapters";
	/**
	 * The initial empty map is replaced in the constructor by the loaded one.
	 */
	private Map<String, IAdapterFactory> factoryRegister = new HashMap<String, IAdapterFactory>();
	
	public AdapterExtension(Context context) {
		this.factoryRegister = loadAdapterFactories(context);
	}
	
	public IAdapterFactory get(String adapterType) {
		return factoryRegister.get(adapterType);
	}
	
	/**
	 * Any exception during loading is logged and the entries gathered up to that point are
	 * returned. A broken configuration therefore yields a partial or empty registry instead of a
	 * failing constructor.
	 */
	private Map<String, IAdapterFactory> loadAdapterFactories(Context context) {
		Map<String, IAdapterFactory> map = new HashMap<String, IAdapterFactory>();
		try {
			ExtensionLoader extensionLoader = ExtensionLoader.getInstance(context);
			IExtensionPoint extensionPoint = extensionLoader.getExtensionPoint(ADAPTER_POINT);
			IExtension[] extensions = extensionPoint.getExtensions();
			int size = extensions.length;
			for (int i = 0; i < size; i++) {
				IExtension extension = extensions[i];
				IConfigElement[] configElements = extension.getConfigElements();
				int nodesSize = configElements.length;
				for (int j = 0; j < nodesSize; j++) {
					IConfigElement configNode = configElements[j];
					String nodeName = configNode.getName();
					// Elements other than "factory" (name compared case-insensitively) are
					// skipped.
					if("factory".equalsIgnoreCase(nodeName) == false) {
						continue;
					}
					
					String clazz = configNode.getAttribute("class");
					IConfigElement[] nodes = configNode.getChildren("adapter");
					// Factories without adapter children are skipped before instantiation, so
					// their class is never loaded.
					if(nodes == null || nodes.length == 0) {
						continue;
					}
					IAdapterFactory adapterFactory = (IAdapterFactory)ObjectFactory.getInstance().get(clazz, Scope.prototype);
					for(int k = 0; k < nodes.length; k++) {
						IConfigElement node = nodes[k];
						String iname = node.getAttribute("interface");
						// If a later factory lists the same interface, it replaces the earlier
						// one.
						map.put(iname, adapterFactory);
					}
				}
			}			
		} catch(Exception ex) {
			Log.e("fox", ex.getMessage(), ex);
		}
		return map;
	}

}
