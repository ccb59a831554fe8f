/*
 * Static pass-throughs to Subject.getPrincipals(Class) and getPublicCredentials(Class), which
 * return the entries that are instances of the given class.
 */
package jp.co.beltelio.xcp.security.auth.login;

import java.util.Set;

import javax.security.auth.Subject;

/**
 * Subject から型を指定してプリンシパル・公開クレデンシャルを取り出す。
 */
public class SubjectUtil {

    public static Set getPrincipals(Subject subject, Class c) {
        return subject.getPrincipals(c);
    }

    public static Set getPublicCredentials(Subject subject, Class c) {
        return subject.getPublicCredentials(c);
    }
}
