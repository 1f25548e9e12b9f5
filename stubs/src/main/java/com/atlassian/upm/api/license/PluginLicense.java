// Stand-in for the app's licence as Confluence's licence manager reports it.
package com.atlassian.upm.api.license;

public interface PluginLicense {
    boolean isValid();
}
