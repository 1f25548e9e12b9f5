/*
 * Supplies a web panel boolean using the same licence test as LicensePrecondition. An absent
 * licence maps to false through orElse and an invalid one through isValid, so only a present,
 * valid licence gives true, and nothing is thrown.
 */
package net.ixlaria.confluence.blueprintcreator.webpanel;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.upm.api.license.PluginLicense;
import com.atlassian.upm.api.license.PluginLicenseManager;

import javax.inject.Inject;
import javax.inject.Named;

/**
 * Whether the app has a valid licence.
 */
@Named
public class ValidLicenseProvider {
    @ComponentImport
    private final PluginLicenseManager pluginLicenseManager;

    @Inject
    public ValidLicenseProvider(PluginLicenseManager pluginLicenseManager) {
        this.pluginLicenseManager = pluginLicenseManager;
    }

    public boolean getItemValue() {
        return pluginLicenseManager.getLicense().map(PluginLicense::isValid).orElse(false);
    }
}
