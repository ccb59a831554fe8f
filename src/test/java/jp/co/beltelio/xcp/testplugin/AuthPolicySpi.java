/*
 * Grants permissions by principal: a principal collection containing a SystemAdmin gets one
 * PropertyPermission, and any other gets an empty set. implies checks the requested permission
 * against that set.
 */
package jp.co.beltelio.xcp.testplugin;

import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.util.Collection;
import java.util.PropertyPermission;

import jp.co.beltelio.xcp.security.authz.AuthzPolicySpi;
import jp.co.beltelio.xcp.security.principal.SystemAdmin;

/** A system admin may read the properties xcp.test.*. */
public class AuthPolicySpi extends AuthzPolicySpi {

    public static final Permission ADMIN = new PropertyPermission("xcp.test.*", "read");

    protected boolean implies(Collection entryPrincipals, Permission permission) {
        return getPermissions(entryPrincipals).implies(permission);
    }

    protected PermissionCollection getPermissions(Collection principals) {
        Permissions p = new Permissions();
        // contains compares with a fresh SystemAdmin, so the match depends on equals rather than
        // identity. For example, an admin reading xcp.test.foo is implied; writing it, or reading
        // another property, is not.
        if (principals.contains(new SystemAdmin())) {
            p.add(ADMIN);
        }
        return p;
    }
}
