/*
 * Supplies a web panel boolean by asking PluginAccessor whether the plugin with the key in
 * COMALA_WORKFLOWS_PLUGIN_KEY is enabled. The check is repeated on every call.
 */
package net.ixlaria.confluence.blueprintcreator.webpanel;

import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import javax.inject.Inject;
import javax.inject.Named;

/**
 * Whether the Comala Workflows app is enabled.
 */
@Named
public class ComalaWorkflowsPluginActiveProvider {
    public static final String COMALA_WORKFLOWS_PLUGIN_KEY = "com.comalatech.workflow";

    @ComponentImport
    private final PluginAccessor pluginAccessor;

    @Inject
    public ComalaWorkflowsPluginActiveProvider(PluginAccessor pluginAccessor) {
        this.pluginAccessor = pluginAccessor;
    }

    public boolean getItemValue() {
        return pluginAccessor.isPluginEnabled(COMALA_WORKFLOWS_PLUGIN_KEY);
    }
}
