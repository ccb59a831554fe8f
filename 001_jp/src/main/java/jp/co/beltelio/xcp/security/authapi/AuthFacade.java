/*
 * Provides static entry points for authentication: callers create an AuthContext, log in to get a
 * UserHandle, query that handle, and log out. Context creation goes through the AuthContextFactory
 * singleton. Incoming parameter maps are wrapped in CaseInsensitiveMap so keys match regardless of
 * case. Each call on a context or user handle synchronizes on that object, which serializes
 * threads that share it. Checked LoginException, NoSuchAlgorithmException, ActionException and
 * CertificateEncodingException are rethrown wrapped in AuthFacadeException.
 */
package jp.co.beltelio.xcp.security.authapi;

import java.security.Permission;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import javax.security.auth.login.LoginException;

import jp.co.beltelio.xcp.security.NoSuchAlgorithmException;
import jp.co.beltelio.xcp.action.ActionException;
import jp.co.beltelio.xcp.security.action.ActionFactory;
import jp.co.beltelio.xcp.security.auth.callback.MapCallbackHandler;
import jp.co.beltelio.xcp.security.auth.core.ActionSupport;
import jp.co.beltelio.xcp.security.auth.core.AuthContext;
import jp.co.beltelio.xcp.security.auth.core.AuthContextFactory;
import jp.co.beltelio.xcp.security.auth.core.CaseInsensitiveMap;
import jp.co.beltelio.xcp.security.auth.core.UserHandle;
import jp.co.beltelio.xcp.security.principal.Role;

/**
 * 
 * JAAS、operation system、callback handler のラップ。
 *  */
public final class AuthFacade {

    /**
     * 認証のAPI。
     *
     * @param type 認証プロバイダ識別子。空文字を指定するとデフォルトの認証プロバイダを使う。
     * @param applicationName JAAS設定のエントリ名。
     * @param callbackHandlerName {@link javax.security.auth.callback.CallbackHandler}のクラス名。
     * 通常は<br>
     * <code>jp.co.beltelio.xcp.security.auth.callback.MapCallbackHandler</code><br>
     * を 引数に入れる。<br>
     * AuthFacadeのcreateContext(String applicationName, Map parameters)
     * を使えば、MapCallbackHandlerの指定を省略できる。
     * @param parameters 認証情報を持つMap。キーは大文字小文字を区別せずに扱われる。
     * @return {@link AuthContext}。
     *
     * @throws AuthFacadeException 
     */
    
	public static AuthContext createContext(
            String type,
            String applicationName,
            String callbackHandlerName,
            Map parameters
	) throws AuthFacadeException{
        try {
        	// The wrapper is what reaches the callback handler, so lookups of authentication keys
        	// ignore the caller's capitalization.
        	Map caseinsensitive = new CaseInsensitiveMap(parameters);
    		return AuthContextFactory.getInstance().createAuthContext(type, applicationName, callbackHandlerName, caseinsensitive);
		} catch (NoSuchAlgorithmException e) {
			throw new AuthFacadeException(e);
		} catch (LoginException e) {
			throw new AuthFacadeException(e);
		}
	}

    /**
     * 認証のAPI 2。
     *
     * callbackHandlerName には MapCallbackHandlerを指定する。
     *
     * @param applicationName JAAS設定のエントリ名。
     * @param parameters 認証情報を持つMap。登録内容は、AuthFacade#createContext(String, String, String, Map)のparametersと同様。
     * @return {@link AuthContext}。
     * @throws AuthFacadeException 
     */

	public static AuthContext createContext(
            String applicationName,
            Map parameters
	) throws AuthFacadeException{
		// The empty type makes the factory pick the default provider type, and this handler name
		// is the only one the factory accepts.
		return createContext("", applicationName, MapCallbackHandler.class.getName(), parameters);
	}

    /**
     * AuthContextの破棄のAPI。現在は何も行わない。
     *
     * @param context 削除するContext。
     * @throws AuthFacadeException 
     */
	public static void deleteContext(AuthContext context) throws AuthFacadeException {
	}
	
    /**
     * ログインのAPI。
     *
     * @param context ログイン対象。
     * @return ログインに成功した場合の{@link UserHandle}。
     * 個別のユーザに対する認証、固別のユーザに関する権限情報、などをもつハンドル。
     * ログインに失敗した場合は例外を上げる。
     * @throws AuthFacadeException 
     */
	public static UserHandle login(AuthContext context) throws AuthFacadeException {
		try {
			UserHandle login;
			// Locks the context so that two threads cannot run login and logout on it at the same
			// time.
			synchronized (context) {
				login = context.login();
			}
			return login;
		} catch (LoginException e) {
			throw new AuthFacadeException(e);
		} catch (Throwable e) {
			e.printStackTrace();
			throw new AuthFacadeException(e);
		}

	}
	
	/**
	* ログアウトのAPI。
	*
	* @param context ログアウト対象。
	* @throws AuthFacadeException 
	*/
	public static void logout(AuthContext context) throws AuthFacadeException {
		try{
			synchronized (context) {
				// Unlike login, only LoginException is wrapped here; runtime exceptions from
				// logout propagate unchanged.
				context.logout();
			}
		} catch (LoginException e) {
			throw new AuthFacadeException(e);
		}
	}

    /**
     * ユーザを一意に識別する情報を返す。
     *
     * @param userId ログイン済みユーザ。
     * @return ユーザを一意に識別する情報。
     * ログインに成功していないユーザに対しては呼び出してはいけない。
     * @throws AuthFacadeException 
     */
	public static String getUniqueId(UserHandle userId) throws AuthFacadeException {
		synchronized (userId) {
			return userId.getUniqueID();
		}
	}

    /**
     * ユーザに関する属性一式をMapとして取得する。
     *
     * @param userId ログイン済みユーザ。
     * @return ユーザに関する属性一式。
     * ログインに成功していないユーザに対しては呼び出してはいけない。
     * @throws AuthFacadeException 
     */
	public static Map getUserAttribute(UserHandle userId) throws AuthFacadeException {
		synchronized (userId) {
			// The handle's attribute map is wrapped in a new CaseInsensitiveMap on each call.
			return new CaseInsensitiveMap(userId.getAttributes());
		}
	}
	
    /**
     * 認証コンテキストのアクションを実行する。
     * アクションをサポートしないコンテキストでは例外を上げる。
     */
    public static Map doAction(AuthContext context, String actionName, Map parameters) throws AuthFacadeException {
    	// A context that does not implement ActionSupport is rejected with a wrapped
    	// NoSuchAlgorithmException that carries no message.
    	if (! (context instanceof ActionSupport)) throw new AuthFacadeException(new NoSuchAlgorithmException());
    	synchronized (context) {
			try {
				ActionSupport caller = (ActionSupport) context;
				// The parameters are wrapped case-insensitively, and the action runs while the
				// context lock is held.
				return caller.execute(actionName, new CaseInsensitiveMap(parameters));
			} catch (ActionException e) {
				throw new AuthFacadeException(e);
			} catch (NoSuchAlgorithmException e) {
				throw new AuthFacadeException(e);
			}
    	}
	}
    
    public static Map doActionWithoutAuthContext(String actionName, Map parameters) throws AuthFacadeException {
    	try {
			// Uses the default provider type, as createContext does with an empty type. It passes
			// parameters without the case-insensitive wrapping that doAction applies.
			return ActionFactory.getInstance(AuthContextFactory.getDefaultAuthProviderType(), null).getAction(actionName, parameters).execute();
    	} catch (NoSuchAlgorithmException e) {
			throw new AuthFacadeException(e);
		} catch (ActionException e) {
			throw new AuthFacadeException(e);
		}
	}
    
    /**
     * ユーザのパーミッションを取得する。
     *
     * @param userId ログイン済みユーザ。
     * @return ユーザのパーミッション一式。
     * ログインに成功していないユーザに対しては呼び出してはいけない。
     * @throws AuthFacadeException 
     */
	public static Permission[] getPermissions(UserHandle userId) throws AuthFacadeException {
		synchronized (userId) {
			// The enumeration is drained into a list and copied into a new array, so the caller
			// gets a snapshot of the permissions at call time.
			Enumeration elem = userId.getPermissions().elements();
			List list = Collections.list(elem);
			return (Permission[]) list.toArray(new Permission[0]);
		}
	}

    /**
     * ユーザのロールを取得する。
     *
     * @param userId ログイン済みユーザ。
     * @return ユーザのロール一式。
     * ログインに成功していないユーザに対しては呼び出してはいけない。
     * @throws AuthFacadeException 
     */
	public static Role[] getRoles(UserHandle userId) throws AuthFacadeException {
		synchronized (userId) {
			return userId.getRoles();
		}
	}

    /**
     * ユーザの認証された証明書を取得する。，
     *
     * @param userId ログイン済みユーザ。
     * @return ユーザのログイン情報に含まれる証明書。生データ。
     * 証明書がないときは、length 0 の配列。
     * null ではないことに注意。
     * ログインに成功していないユーザに対しては呼び出してはいけない。
     *
     * @throws AuthFacadeException 証明書のエンコードに失敗したとき。
     */
	public static byte[] getCertificate(UserHandle userId) throws AuthFacadeException {
		synchronized (userId) {
			X509Certificate cert = userId.getCertificate();
            try {
                // With no certificate the result is an empty array, never null; otherwise it is
                // the DER encoding from getEncoded.
                return cert == null ? new byte[0] : cert.getEncoded();
            } catch (CertificateEncodingException e) {
                throw new AuthFacadeException(e);
            }
		}
    }

    /**
     * アクセス権情報を取得する。
     *
     * @param userId ログイン済みユーザ。
     * @return ユーザのログイン情報に含まれるアクセス権情報。
     * ログインに成功していないユーザに対しては呼び出してはいけない。
     *
     * @throws AuthFacadeException 
     */
	public static AccessControl getAccessControl(UserHandle userId) throws AuthFacadeException {
		synchronized (userId) {
			// Built from the attribute map without the CaseInsensitiveMap wrapping used by
			// getUserAttribute. Any pathway, service or cui key absent from the map counts as
			// allowed.
			return AccessControl.create(userId.getAttributes());
		}
	}
	
	/**
	 * Smallest free-memory figure seen so far across calls. Starting at Long.MAX_VALUE makes the
	 * first call always record and report an update.
	 */
	private static long worst = Long.MAX_VALUE;
	public static void showMemoryDetails(){
		System.out.println();
		
		Calendar c = Calendar.getInstance();
		System.out.println(DateFormat.getInstance().format(c.getTime()));
		
		Runtime r = Runtime.getRuntime();
		long free = r.freeMemory();
		System.out.println("Memory (total "+r.totalMemory()+", max "+r.maxMemory()+", free "+free+")");
		
		// For example, free values of 5000000 and then 6000000 report an update on the first call
		// and keep 5000000 on the second.
		if (worst > free){
			worst = free;
			System.out.println("worst free: "+worst+" , update!");
		} else {
			System.out.println("worst free: "+worst);
		}
	}
	
}
