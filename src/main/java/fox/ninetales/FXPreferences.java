package fox.ninetales;

import java.util.Map;

/**
 * A plugin's settings: its entry's own properties over the global preferences.
 */
public class FXPreferences {
    private Map<String, Object> properties;
    private Map<String, Object> preferences;

    public FXPreferences(Map<String, Object> properties, Map<String, Object> preferences) {
        this.properties = properties;
        this.preferences = preferences;
    }

    /**
     * The plugin's own property of that name, else the global preference, else null.
     */
    public Object get(String name) {
        if (properties.containsKey(name)) {
            return properties.get(name);
        }
        return preferences.get(name);
    }
}
