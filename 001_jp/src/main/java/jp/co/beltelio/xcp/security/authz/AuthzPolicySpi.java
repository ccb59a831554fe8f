package jp.co.beltelio.xcp.security.authz;

import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.util.Collection;

/**
 * 認可ポリシーのSPI。プロバイダは "AuthzPolicy.&lt;認証プロバイダ識別子&gt;" に、
 * このクラスを継承し引数なしの public コンストラクタを持つクラスを登録する。
 */
public abstract class AuthzPolicySpi {

    /**
     * @param entryPrincipals ユーザのプリンシパル。
     * @param permission 判定するパーミッション。
     * @return パーミッションが与えられていれば true。
     */
    protected abstract boolean implies(Collection entryPrincipals, Permission permission);

    /**
     * @param principals ユーザのプリンシパル。
     * @return ユーザに与えられるパーミッション。既定では空。
     */
    protected PermissionCollection getPermissions(Collection principals) {
        return new Permissions();
    }
}
