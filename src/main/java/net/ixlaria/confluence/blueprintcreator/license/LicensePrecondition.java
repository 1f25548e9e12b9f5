/*
 * Guards REST calls on the app licence. checkValidLicense asks the injected PluginLicenseManager
 * for the licence and throws a WebApplicationException carrying a 403 response unless one is
 * present and valid. A resource calls it before doing its own work, and simply goes on when it
 * returns.
 */
package net.ixlaria.confluence.blueprintcreator.license;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.upm.api.license.PluginLicense;
import com.atlassian.upm.api.license.PluginLicenseManager;

import javax.inject.Inject;
import javax.inject.Named;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

/**
 * Lets a REST call go on only while the app has a valid licence.
 */
@Named
public class LicensePrecondition {
    @ComponentImport
    private final PluginLicenseManager pluginLicenseManager;

    @Inject
    public LicensePrecondition(PluginLicenseManager pluginLicenseManager) {
        this.pluginLicenseManager = pluginLicenseManager;
    }

    /**
     * Throws a 403 unless the licence manager reports a valid licence.
     */
    public void checkValidLicense() {
        // An absent licence maps to false through orElse, so having no licence and having an
        // invalid one both lead to the same 403.
        if (!pluginLicenseManager.getLicense().map(PluginLicense::isValid).orElse(false)) {
            throw new WebApplicationException(Response.status(Response.Status.FORBIDDEN)
                    .entity("Blueprint Creator has no valid license.").build());
        }
    }
}
