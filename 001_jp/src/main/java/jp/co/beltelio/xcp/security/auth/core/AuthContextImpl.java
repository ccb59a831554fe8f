/*
 * Wraps one JAAS LoginContext. login authenticates through it and builds a UserHandleImpl from the
 * resulting Subject and the permissions the AuthzPolicy grants its principals. logout delegates to
 * the context. execute runs a named action from the ActionFactory registered for type.
 */
package jp.co.beltelio.xcp.security.auth.core;

import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import jp.co.beltelio.xcp.action.ActionException;
import jp.co.beltelio.xcp.security.NoSuchAlgorithmException;
import jp.co.beltelio.xcp.security.action.ActionFactory;
import jp.co.beltelio.xcp.security.authz.AuthzPolicy;

/**
 * JAAS の LoginContext による認証コンテキスト。
 */
public class AuthContextImpl implements AuthContext, ActionSupport {

    private final LoginContext lc;

    private final AuthzPolicy policy;

    /** 認証プロバイダ識別子。 */
    private final String type;

    public AuthContextImpl(LoginContext lc, AuthzPolicy policy, String type) {
        this.lc = lc;
        this.policy = policy;
        this.type = type;
    }

    public UserHandle login() throws LoginException {
        lc.login();
        Subject subject = lc.getSubject();
        // The Subject is read only after lc.login() succeeds; a LoginException propagates and no
        // handle is built.
        return new UserHandleImpl(subject, policy.getPermissions(subject.getPrincipals()));
    }

    public void logout() throws LoginException {
        lc.logout();
    }

    public Map execute(String actionName, Map params) throws ActionException, NoSuchAlgorithmException {
        // The factory is looked up again on every call, across all installed providers, and throws
        // NoSuchAlgorithmException when none registers ActionFactory.<type>.
        return ActionFactory.getInstance(type, null).getAction(actionName, params).execute();
    }
}
