// Stand-in for Confluence's PluginSettingsFactory: the global settings are one map shared by all.
package com.atlassian.sal.api.pluginsettings;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PluginSettingsFactory {
    private final Map<String, Object> globalSettings = new ConcurrentHashMap<>();

    public PluginSettings createGlobalSettings() {
        return new PluginSettings(globalSettings);
    }
}
