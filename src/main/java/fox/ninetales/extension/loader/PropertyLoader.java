package fox.ninetales.extension.loader;

import fox.base.IConfigElement;

import java.util.Map;

/**
 * Reads name/value elements into a map.
 */
public class PropertyLoader {

	/**
	 * Puts each &lt;childName name=".." value=".."/&gt; child of element into map.
	 */
	public static void load(IConfigElement element, String childName, Map<String, Object> map) {
		load(element.getChildren(childName), childName, map);
	}

	/**
	 * Puts each element named childName into map, its name attribute to its value attribute.
	 */
	public static void load(IConfigElement[] elements, String childName, Map<String, Object> map) {
		for (int i = 0; i < elements.length; i++) {
			if (childName.equals(elements[i].getName())) {
				map.put(elements[i].getAttribute("name"), elements[i].getAttribute("value"));
			}
		}
	}
}
