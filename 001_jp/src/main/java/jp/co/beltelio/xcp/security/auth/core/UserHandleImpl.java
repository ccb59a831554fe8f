/*
 * Holds the Subject produced by a successful login together with its permission collection, and
 * answers user queries by inspecting that Subject. The constructor checks that the Subject carries
 * exactly one UniqueIDPrincipal and keeps it for getUniqueID. Roles, attributes and the
 * certificate are looked up through SubjectUtil on each call, so they reflect the Subject's
 * contents at call time.
 */
package jp.co.beltelio.xcp.security.auth.core;

import java.security.PermissionCollection;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.auth.Subject;

import jp.co.beltelio.xcp.security.auth.login.SubjectUtil;
import jp.co.beltelio.xcp.security.principal.AccountingAdmin;
import jp.co.beltelio.xcp.security.principal.AttributePrincipal;
import jp.co.beltelio.xcp.security.principal.Role;
import jp.co.beltelio.xcp.security.principal.SystemAdmin;
import jp.co.beltelio.xcp.security.principal.UniqueIDPrincipal;

/**
 * 認証に成功したユーザに関する情報をもつハンドラー、の実装クラス。
 *
 */
public class UserHandleImpl implements UserHandle {

    /**
     * Kept as given; later changes to its principal or credential sets show up in roles,
     * attributes and certificate.
     */
    private final Subject subject;
    
    private final PermissionCollection pc;
    
    /**
     * Taken from the Subject at construction, so the unique ID stays fixed even if the Subject's
     * principals change later.
     */
    private final UniqueIDPrincipal up;

    /**
     * コンストラクタ。
     * @param subject ユーザに関する情報をもつSubject。
     * @param pc パーミッションコレクション。
     */
    public UserHandleImpl(Subject subject, PermissionCollection pc) {
        Set uniqueIdPrincipals = SubjectUtil.getPrincipals(subject, UniqueIDPrincipal.class);
        // Rejects zero principals or more than one. A Subject with two UniqueIDPrincipals fails
        // with a message ending in ":2".
        if (uniqueIdPrincipals.isEmpty() || uniqueIdPrincipals.size() != 1) {
            throw new IllegalArgumentException("Subject must be include just one UniqueIDPrincipal:"
                    + uniqueIdPrincipals.size());
        }
        // Because the size was checked to be one, index 0 is the only element.
        up = (UniqueIDPrincipal) uniqueIdPrincipals.toArray(new UniqueIDPrincipal[0])[0];
        
        this.subject = subject;
        this.pc = pc;
    }

    public Subject getSubject() {
        return subject;
    }

    public PermissionCollection getPermissions() {
        return pc;
    }

    /**
     * Returns new role objects rather than the Subject's own principals, with SystemAdmin before
     * AccountingAdmin. With neither present, the array is empty.
     */
    public Role[] getRoles() {
        // principalに持たせているがこのクラスのメソッドになる。
        List roleList = new ArrayList(2);
        if (! SubjectUtil.getPrincipals(subject, SystemAdmin.class).isEmpty()) {
            roleList.add(new SystemAdmin());
        }
        if (! SubjectUtil.getPrincipals(subject, AccountingAdmin.class).isEmpty()) {
            roleList.add(new AccountingAdmin());
        }
        return (Role[]) roleList.toArray(new Role[0]);
    }

    public Map getAttributes() {
        // principalに持たせているがこのクラスのメソッドになる。
        // AttributePrinicipalが重複している場合には、最初に現れた1個のみを返す。
        AttributePrincipal[] attrsList = (AttributePrincipal[]) SubjectUtil.getPrincipals(subject, AttributePrincipal.class).toArray(new AttributePrincipal[0]);
        // Returns whatever the principal's getAttribute gives, without copying it here. With no
        // AttributePrincipal, an empty map is returned instead of null.
        if (attrsList.length > 0) {
            return attrsList[0].getAttribute();
        }
        return new HashMap(0);
    }

    public String getUniqueID() {
        return up.getName();
    }

    public X509Certificate getCertificate() {
        Set certificates = SubjectUtil.getPublicCredentials(subject, X509Certificate.class);
        // With several certificates, this is the one at index 0 of the set's array, which follows
        // the set's iteration order. With none, the method returns null.
        if (certificates.size() >= 1) {
            return (X509Certificate) certificates.toArray(new X509Certificate[0])[0];
        }
        return null;
    }
}
