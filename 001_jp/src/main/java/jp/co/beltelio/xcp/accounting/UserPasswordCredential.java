/*
 * Holds a login name and password exactly as given, with no checks; the getters return the values
 * the constructor received.
 */
package jp.co.beltelio.xcp.accounting;

/**
 * ユーザ名とパスワードの資格情報.
 */
public class UserPasswordCredential implements Credential {

    private final String loginName;

    private final String password;

    public UserPasswordCredential(String loginName, String password) {
        this.loginName = loginName;
        this.password = password;
    }

    public String getLoginName() {
        return loginName;
    }

    public String getPassword() {
        return password;
    }
}
