/*
 * Answers permission questions by asking a java.security.Policy about a ProtectionDomain built
 * only from the principals, with no code source or permissions. With a null policy, implies is
 * false and getPermissions returns the base class's empty Permissions.
 */
package jp.co.beltelio.xcp.security.authz;

import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Policy;
import java.security.Principal;
import java.security.ProtectionDomain;
import java.util.Collection;

/**
 * java.security.Policy に問い合わせる認可ポリシーのSPI。Policy が null のときは何も許可しない。
 */
public class DefaultPolicySpi extends AuthzPolicySpi {

    private final Policy policy;

    public DefaultPolicySpi(Policy policy) {
        this.policy = policy;
    }

    protected boolean implies(Collection entryPrincipals, Permission permission) {
        return policy != null && policy.implies(domain(entryPrincipals), permission);
    }

    protected PermissionCollection getPermissions(Collection principals) {
        if (policy == null) {
            return super.getPermissions(principals);
        }
        return policy.getPermissions(domain(principals));
    }

    private static ProtectionDomain domain(Collection principals) {
        // The collection must hold only Principal objects, otherwise toArray throws
        // ArrayStoreException.
        return new ProtectionDomain(null, null, null, (Principal[]) principals.toArray(new Principal[0]));
    }
}
