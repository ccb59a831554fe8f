/*
 * Maps an authentication-provider type to an authorization policy that tells which permissions a
 * set of principals holds. getAuthzPolicy searches the given provider, or every installed provider
 * in preference order, for an "AuthzPolicy.<type>" service. It instantiates that service as an
 * AuthzPolicySpi and wraps it in an AuthzPolicyProxy.
 */
package jp.co.beltelio.xcp.security.authz;

import java.security.PermissionCollection;
import java.security.Provider;
import java.security.Security;
import java.util.Collection;

import jp.co.beltelio.xcp.security.NoSuchAlgorithmException;

/**
 * 認証プロバイダの認可ポリシー。
 */
public abstract class AuthzPolicy {

    /**
     * 認証プロバイダ識別子の認可ポリシーを取得する。
     *
     * @param type 認証プロバイダ識別子。
     * @param provider 探すプロバイダ。null のときは登録済みのすべてのプロバイダから探す。
     * @return 認可ポリシー。
     * @throws NoSuchAlgorithmException 見つからないとき。
     */
    public static AuthzPolicy getAuthzPolicy(String type, Provider provider) throws NoSuchAlgorithmException {
        Provider[] providers = (provider == null) ? Security.getProviders() : new Provider[] {provider};
        for (int i = 0; i < providers.length; i++) {
            // The first provider that registers the service wins. If instantiating it fails, the
            // exception is converted and thrown without trying later providers, and a class that
            // is not an AuthzPolicySpi throws ClassCastException.
            Provider.Service service = providers[i].getService("AuthzPolicy", type);
            if (service != null) {
                try {
                    return new AuthzPolicyProxy((AuthzPolicySpi) service.newInstance(null), providers[i], type);
                } catch (java.security.NoSuchAlgorithmException e) {
                    throw new NoSuchAlgorithmException(e.getMessage());
                }
            }
        }
        throw new NoSuchAlgorithmException("AuthzPolicy." + type + " is not found");
    }

    /**
     * @param principals ユーザのプリンシパル。
     * @return ユーザに与えられるパーミッション。
     */
    public abstract PermissionCollection getPermissions(Collection principals);
}
