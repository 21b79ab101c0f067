/*
 * Read-only holder for one boot extension: its name, implementing class name and ordering
 * priority, as parsed by BootExtension.
 */
package fox.ninetales.extension;

public class BootEntry {
	private String name;
	private String clazz;
	private int priority;
	public BootEntry(String name, String clazz, int priority) {
		this.name = name;
		this.clazz = clazz;
		this.priority = priority;
	}
	public String getName() {
		return name;
	}
	public String getClazz() {
		return clazz;
	}
	public int getPriority() {
		return priority;
	}
}
