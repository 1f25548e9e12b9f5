// Stand-in for Confluence's PluginAccessor: a plug-in is enabled when the host says so.
package com.atlassian.plugin;

import java.util.Set;

public class PluginAccessor {
    private final Set<String> enabledPluginKeys;

    public PluginAccessor(Set<String> enabledPluginKeys) {
        this.enabledPluginKeys = enabledPluginKeys;
    }

    public boolean isPluginEnabled(String pluginKey) {
        return enabledPluginKeys.contains(pluginKey);
    }
}
