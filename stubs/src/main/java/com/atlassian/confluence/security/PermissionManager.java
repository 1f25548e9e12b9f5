// Stand-in for Confluence's PermissionManager: a user is a Confluence administrator when the host
// names it one.
package com.atlassian.confluence.security;

import com.atlassian.confluence.user.ConfluenceUser;

import java.util.Set;

public class PermissionManager {
    private final Set<String> administratorNames;

    public PermissionManager(Set<String> administratorNames) {
        this.administratorNames = administratorNames;
    }

    public boolean isConfluenceAdministrator(ConfluenceUser user) {
        return administratorNames.contains(user.getName());
    }
}
