/*
 * Supplies a boolean for a web panel from the user that AuthenticatedUserThreadLocal binds to the
 * current thread, so the value follows whoever the current request runs as.
 */
package net.ixlaria.confluence.blueprintcreator.pages.webpanel;

import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import javax.inject.Inject;
import javax.inject.Named;

/**
 * Whether the logged-in user is a Confluence administrator; false when nobody is logged in.
 */
@Named
public class UserIsAllowedToCreateSpaceBlueprints {
    @ComponentImport
    private final PermissionManager permissionManager;

    @Inject
    public UserIsAllowedToCreateSpaceBlueprints(PermissionManager permissionManager) {
        this.permissionManager = permissionManager;
    }

    public boolean getItemValue() {
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        // The null check short-circuits, so an anonymous request gives false without calling the
        // permission manager.
        return user != null && permissionManager.isConfluenceAdministrator(user);
    }
}
