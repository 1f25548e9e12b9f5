/*
 * Guards administrative REST calls by checking the given user in two steps: first that there is a
 * user, then administrator rights through PermissionManager. Instead of returning a result, it
 * throws a WebApplicationException carrying the response status, so the caller continues only when
 * the check passes.
 */
package net.ixlaria.confluence.blueprintcreator.pages.permission;

import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import javax.inject.Inject;
import javax.inject.Named;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

/**
 * Lets a REST call go on only for Confluence administrators.
 */
@Named
public class PermissionPrecondition {
    @ComponentImport
    private final PermissionManager permissionManager;

    @Inject
    public PermissionPrecondition(PermissionManager permissionManager) {
        this.permissionManager = permissionManager;
    }

    /**
     * Throws a 401 when nobody is logged in and a 403 when the user is no Confluence administrator.
     */
    public void requireAdministerConfluencePermission(ConfluenceUser user) {
        // The null check comes first, so the permission manager is never asked about an anonymous
        // user and the caller gets 401 rather than 403.
        if (user == null) {
            throw new WebApplicationException(Response.status(Response.Status.UNAUTHORIZED)
                    .entity("You are not logged in.").build());
        }
        if (!permissionManager.isConfluenceAdministrator(user)) {
            throw new WebApplicationException(Response.status(Response.Status.FORBIDDEN)
                    .entity("Only Confluence administrators may do this.").build());
        }
    }
}
