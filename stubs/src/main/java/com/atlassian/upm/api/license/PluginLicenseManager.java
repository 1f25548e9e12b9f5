// Stand-in for the licence manager that a Confluence app asks for its own licence. It plays a
// licence server that always refuses: there is never a licence.
package com.atlassian.upm.api.license;

import java.util.Optional;

public final class PluginLicenseManager {
    public Optional<PluginLicense> getLicense() {
        return Optional.empty();
    }
}
