package jp.co.beltelio.xcp.security.authz;

import java.security.PermissionCollection;
import java.security.Provider;
import java.util.Collection;

/**
 * {@link AuthzPolicySpi} に委譲する認可ポリシー。
 */
public class AuthzPolicyProxy extends AuthzPolicy {

    private final AuthzPolicySpi spi;

    public AuthzPolicyProxy(AuthzPolicySpi spi, Provider provider, String type) {
        // provider and type only name where the spi came from; nothing reads them.
        this.spi = spi;
    }

    public PermissionCollection getPermissions(Collection principals) {
        return spi.getPermissions(principals);
    }
}
