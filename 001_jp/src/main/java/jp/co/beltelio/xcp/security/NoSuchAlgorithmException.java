/*
 * Checked exception from the provider lookups of ActionFactory, AuthzPolicy and
 * ConfigurationFactory, which convert the JDK's java.security.NoSuchAlgorithmException into it.
 */
package jp.co.beltelio.xcp.security;

import java.security.GeneralSecurityException;

/**
 * 要求された種別の認証・認可・アクションのプロバイダが見つからないことを示す例外。
 */
public class NoSuchAlgorithmException extends GeneralSecurityException {

    private static final long serialVersionUID = 1L;

    public NoSuchAlgorithmException() {
        super();
    }

    public NoSuchAlgorithmException(String message) {
        super(message);
    }
}
