/*
 * Builds AuthContext objects for JAAS login. createAuthContext resolves a provider type, falling
 * back to the first Configuration entry found among installed security providers. It installs that
 * type's Configuration as the JVM-wide JAAS configuration, switches the thread's context class
 * loader to the loader of that configuration or its provider, and builds a LoginContext together
 * with an authorization policy. Both global settings are restored in a finally block. The method
 * is synchronized on the singleton, so concurrent callers do not swap the global configuration
 * under one another.
 */
package jp.co.beltelio.xcp.security.auth.core;

import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Provider;
import java.security.Security;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import jp.co.beltelio.xcp.security.NoSuchAlgorithmException;
import jp.co.beltelio.xcp.security.auth.callback.MapCallbackHandler;
import jp.co.beltelio.xcp.security.auth.login.ConfigurationFactory;
import jp.co.beltelio.xcp.security.auth.login.ConfigurationProxy;
import jp.co.beltelio.xcp.security.authz.AuthzPolicy;
import jp.co.beltelio.xcp.security.authz.AuthzPolicyProxy;
import jp.co.beltelio.xcp.security.authz.AuthzPolicySpi;
import jp.co.beltelio.xcp.security.authz.DefaultPolicySpi;

/**
 * 認証コンテキストのファクトリ。
 *
 */
public class AuthContextFactory {

    /** シングルトンインスタンス。 */
    private static AuthContextFactory instance = null;
    
    /**
     * Captured once when the class is loaded and written back after every createAuthContext call.
     * It is null when fetching the default configuration threw, and then null is what gets
     * restored.
     */
    private static Configuration ORIGINAL_CONFIGURATION;
    static {
        try {
            ORIGINAL_CONFIGURATION = Configuration.getConfiguration();
        } catch (Exception e1) {
            ORIGINAL_CONFIGURATION = null;
        }
    }

    /**
     * インスタンスを取得する。
     *
     * @return この認証コンテキストのファクトリ。
     */
    public static synchronized AuthContextFactory getInstance() {
        // Lazy creation; the synchronized modifier keeps two first callers from each creating
        // their own instance.
        if (instance == null) {
            instance = new AuthContextFactory();
        }
        return instance;
    }
    
    /**
     * Scans installed providers in the order Security.getProviders returns them, and each
     * provider's keys in its key set's iteration order. It returns the text after the first dot of
     * the first key starting with "Configuration."; for example "Configuration.Foo" yields "Foo".
     * Keys ending in "JavaLoginConfig" are skipped unless the os.name property starts with a
     * particular prefix.
     */
    public static String getDefaultAuthProviderType() throws NoSuchAlgorithmException {
    	Provider[] p = Security.getProviders();
    	for (int i = 0; i < p.length;i++){
    		Set keySet = p[i].keySet();
    		for (Iterator ii = keySet.iterator();ii.hasNext();){
    			String key = (String) ii.next();
    			if (key.startsWith("Configuration.") && 
    					(System.getProperty("os.name").startsWith("WindRiver") || !key.endsWith("JavaLoginConfig")))
    				return key.substring(key.indexOf(".")+1);
    		}
    	}    	
    	// Reached only when no provider registers an acceptable Configuration key.
    	throw new NoSuchAlgorithmException("Configuration provider is not found");
    }

    /**
     * 認証コンテキストを生成する。
     *
     * @param type 認証プロバイダ識別子。空のときはデフォルトの認証プロバイダを使う。
     * @param parameters 認証のユーザ名・パスワード等のパラメータ。
     * @return 認証コンテキスト。
     * @throws LoginException JAAS Providerで発生したエラー情報。
     * @throws NoSuchAlgorithmException {@code type}が未定義のとき。
     */
    public synchronized AuthContext createAuthContext(
    		String type,
            String applicationName,
            String callbackHandlerName,
            Map parameters
    ) throws LoginException, NoSuchAlgorithmException {

    	// Saved so the finally block can put it back even when the LoginContext cannot be built.
    	ClassLoader ctxloader = Thread.currentThread().getContextClassLoader();
    	
        // A fresh, empty Subject for each context, handed to the LoginContext so that login can
        // fill it.
        Subject subject = new Subject();

        // decide default auth provider
        if (type == null || type.length() == 0 || "".equals(type)) {
        	// A null or empty type is replaced by the default provider type. This may throw
        	// NoSuchAlgorithmException before any global state has changed.
        	type = getDefaultAuthProviderType();
        }
        
        try{

	        // Any name other than MapCallbackHandler's throws IllegalArgumentException. That
	        // exception is not caught below, but it still passes through the finally block.
	        CallbackHandler handler = createCallbackHandler(callbackHandlerName, parameters);
	
	        Configuration customConf = ConfigurationFactory.getConfiguration(type, null);
	        // Set globally because the LoginContext constructor looks up the applicationName entry
	        // in the JVM-wide configuration, so this must happen before the LoginContext is
	        // constructed.
	        Configuration.setConfiguration(customConf);
	        
	        ClassLoader cl = getUserClassLoader(customConf);
	        // A null loader, as returned for classes from the bootstrap loader, leaves the current
	        // context loader in place.
	        if (cl != null)
	        	Thread.currentThread().setContextClassLoader(cl);

	        LoginContext lc = new LoginContext(applicationName, subject, handler);
	        // The policy is looked up by the same type, so the context and its policy belong to
	        // one provider.
	        final AuthzPolicy policy = getPolicy(type);
	        return new AuthContextImpl(lc, policy, type);
	        
        } catch (LoginException e){
        	// Only LoginException is printed here, and it is then rethrown unchanged.
        	e.printStackTrace();
        	throw e;
        } finally {
        	// Both global changes are undone on success and on failure, so other code in the JVM
        	// sees the original class loader and configuration again.
        	Thread.currentThread().setContextClassLoader(ctxloader);
        	Configuration.setConfiguration(ORIGINAL_CONFIGURATION);
        }

    }

    /**
     * JAAS Provider内のスレッド利用時用の、クラスローダー（JAAS Configuration利用後の）の取得。<br>
     * JAAS ConfigurationがProxyのときは、<br>
     * Providerの（delegate先でないほうの）クラスローダーを取得する。
     *
     * @param customConf JAAS Configuration。
     * @return クラスローダー。
     */
    private ClassLoader getUserClassLoader(Configuration customConf) {
    	// For a ConfigurationProxy, the loader of its Provider's class is returned rather than the
    	// proxy's own loader.
    	if (customConf instanceof ConfigurationProxy){
    		ConfigurationProxy p = (ConfigurationProxy) customConf;
    		Provider provider = p.getProvider();
    		return provider.getClass().getClassLoader(); 
    	}
    	return customConf.getClass().getClassLoader(); 
	}

    /**
     * 認証プロバイダの動作指針を取得する。
     *
     * @param type 認証プロバイダ識別子。
     * @return 認証プロバイダの動作指針。
     */
	private AuthzPolicy getPolicy(String type) {
        AuthzPolicy policy;
        try {
            policy = AuthzPolicy.getAuthzPolicy(type, null);
        } catch (NoSuchAlgorithmException nsae) {
            // When no policy is registered for the type, a proxy around DefaultPolicySpi named
            // with the literal string "null" is used, so a missing policy does not fail context
            // creation.
            policy = new AuthzPolicyProxy(new DefaultPolicySpi(null), null, "null");
            
        }
        return policy;
	}

	/* MapCallbackHandler のクラス名のときだけ生成し、それ以外は受け付けない。 */
    private static CallbackHandler createCallbackHandler(String callbackHandlerName,
            Map parameters) {
        // Null and unknown names both raise IllegalArgumentException with no message; only the
        // exact fully qualified MapCallbackHandler name is accepted.
        if (callbackHandlerName == null){
            throw new IllegalArgumentException();
        }
        if (callbackHandlerName.equals(MapCallbackHandler.class.getName())){
            // The parameters map is passed as given, which through AuthFacade is a
            // CaseInsensitiveMap.
            return new MapCallbackHandler(parameters);
        }
        throw new IllegalArgumentException();
    }
    
    // 常にアクセス権なしと判定する動作指針。
    private static class NullPolicySpi extends AuthzPolicySpi {
        protected boolean implies(Collection entryPrincipals, Permission permission) {
            return false;
        }

        protected PermissionCollection getPermissions(Collection principals) {
            return super.getPermissions(principals);
        }
    }
    
    
}
