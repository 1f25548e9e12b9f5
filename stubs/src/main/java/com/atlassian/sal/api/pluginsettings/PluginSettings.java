// Stand-in for Confluence's PluginSettings: get, put and remove over the map it is given.
package com.atlassian.sal.api.pluginsettings;

import java.util.Map;

public class PluginSettings {
    private final Map<String, Object> values;

    public PluginSettings(Map<String, Object> values) {
        this.values = values;
    }

    public Object get(String key) {
        return values.get(key);
    }

    public Object put(String key, Object value) {
        // This stub keeps a value of any type, whereas SAL's PluginSettings accepts only String,
        // List, Map or Properties values.
        return values.put(key, value);
    }

    public Object remove(String key) {
        return values.remove(key);
    }
}
