package fox.ninetales.extension;

import fox.ninetales.engine.FXAppType;

import java.util.Map;

/**
 * One plugin as read from config: its name, text, class, properties, the app types that may call
 * it, and whether it is created at start.
 */
public class PluginEntry {
	private String name;
	private String text;
	private String clazz;
	private Map<String, Object> properties;
	private FXAppType[] scopes;
	private boolean onload;

	public PluginEntry(String name, String text, String clazz, Map<String, Object> properties, FXAppType[] scopes, boolean onload) {
		this.name = name;
		this.text = text;
		this.clazz = clazz;
		this.properties = properties;
		this.scopes = scopes;
		this.onload = onload;
	}
	public String getName() {
		return name;
	}
	public String getClazz() {
		return clazz;
	}
	public Map<String, Object> getProperties() {
		return properties;
	}
	public FXAppType[] getScopes() {
		return scopes;
	}
	public boolean isOnload() {
		return onload;
	}
}
