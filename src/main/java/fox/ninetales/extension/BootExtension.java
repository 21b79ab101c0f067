/*
 * Reads every element under the "fox.extension.boot" extension point into BootEntry records. It
 * keeps them in a list ordered by ascending priority, which callers walk through get. All parsing
 * happens in the constructor; if the extension point is missing, the list stays empty.
 */
package fox.ninetales.extension;

import android.content.Context;

import fox.base.IConfigElement;
import fox.base.IExtension;
import fox.base.IExtensionPoint;
import fox.ninetales.extension.loader.ExtensionLoader;

import java.util.ArrayList;
import java.util.List;

public class BootExtension {
	/**
	 * Priority used when the attribute is absent or not a valid integer.
	 */
	private static int NORMAL_PRIORITY = 50;
	private static String BOOT_POINT = "fox.extension.boot";
	
	public BootExtension(Context context) throws Exception {
		ExtensionLoader extensionLoader = ExtensionLoader.getInstance(context);
		IExtensionPoint extensionPoint = extensionLoader.getExtensionPoint(BOOT_POINT);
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
				
				String bootName = configNode.getAttribute("name");
				String bootClazz = configNode.getAttribute("class");
				String bootPriority = configNode.getAttribute("priority");
				int priority = NORMAL_PRIORITY;
				if(bootPriority != null) {
					// A non-numeric priority is silently ignored, leaving NORMAL_PRIORITY.
					try {
						priority = Integer.parseInt(bootPriority);				
					}catch(Exception ex) {
						
					}
				}
				
				BootEntry bootEntry = new BootEntry(bootName, bootClazz, priority);
				addList(bootEntry);
			}
		}
	}
	
	// Inserts the entry after the last entry whose priority is not higher, keeping the list sorted
	private void addList(BootEntry entry) {
		// Scans from the end for the first entry with a priority not above the new one, then
		// inserts just after it. Example with priorities [10, 50]: adding 50 appends, so equal
		// priorities keep configuration order. Adding 30 stops at 10 and inserts at index 1.
		// Adding 5 passes every entry, leaving pos at -1.
		int priority = entry.getPriority();
		int size = this.list.size();
		int pos = size - 1;
		for(; pos >=0; pos --) {
			BootEntry curEntry = this.list.get(pos);
			if(priority < curEntry.getPriority()) {
				continue;
			}
			pos = pos + 1;
			if(pos >= size) {
				this.list.add(entry);
			}else {
				this.list.add(pos, entry);
			}
			break;
		}
		// Reached when the list is empty or every entry has a higher priority; pos is only -1
		// then, because a break always leaves pos at least 0.
		if(pos == -1) {
			this.list.add(0, entry);
		}
	}
	
	/**
	 * Initialized before the constructor body runs, despite being declared below it. get hands out
	 * this same list, so callers share it.
	 */
	private List<BootEntry> list = new ArrayList<BootEntry>();
	public List<BootEntry> get() {
		return this.list;
	}
}
