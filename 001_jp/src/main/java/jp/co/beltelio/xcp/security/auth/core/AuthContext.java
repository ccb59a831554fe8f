package jp.co.beltelio.xcp.security.auth.core;

import javax.security.auth.login.LoginException;

/**
 * 認証コンテキスト。1回のログインからログアウトまでを表す。
 */
public interface AuthContext {

    /**
     * ログインする。
     *
     * @return ログインしたユーザのハンドル。
     * @throws LoginException 認証に失敗したとき。
     */
    public UserHandle login() throws LoginException;

    /**
     * ログアウトする。
     *
     * @throws LoginException ログアウトに失敗したとき。
     */
    public void logout() throws LoginException;
}
