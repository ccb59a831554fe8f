package jp.co.beltelio.xcp.security.auth.core;

import java.security.PermissionCollection;
import java.security.cert.X509Certificate;
import java.util.Map;

import javax.security.auth.Subject;

import jp.co.beltelio.xcp.security.principal.Role;

/**
 * 認証に成功したユーザに関する様々な情報をもつハンドラ。
 *
 */
public interface UserHandle {
    /**
     * ユーザを一意に識別する情報を返す。
     * @return Returns a unique id.
     */
    public String getUniqueID();

    /**
     * @return Returns a subject that has session data.
     */
    public Subject getSubject();

    /**
     * @return Returns the permissions of the user.
     */
    public PermissionCollection getPermissions();

    /**
     * @return user roles（アクセス権）
     */
    public Role[] getRoles();


    /**
     * ユーザに関する属性一式をMapとして返す。
     *
     * @return map of user attributes.
     */
    public Map getAttributes();

    /**
     * ユーザの電子証明書を返す。
     * @return ユーザの電子証明書。もし取得できないなら<code>null</code>。
     */
    public X509Certificate getCertificate();

}
