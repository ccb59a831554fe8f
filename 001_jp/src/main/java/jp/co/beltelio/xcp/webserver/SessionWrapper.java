/*
 * Gives access to Session's role and Basic-credential checks through one shared instance, which
 * getInstance creates lazily unless a subclass such as VirtualSessionWrapper has already assigned
 * the protected field.
 */
package jp.co.beltelio.xcp.webserver;

/**
 * SDK経由でSessionにアクセスを行うためのクラス。
 * 
 */
public class SessionWrapper {
    protected static SessionWrapper instance;
    
    /**
     * コンストラクタ。
     */
    protected SessionWrapper() {
    }
    
    /**
     * インスタンスを返す。
     */
    public static SessionWrapper getInstance() {
    	if(instance == null) {
    		instance = new SessionWrapper();
    	}
    	return instance;
    }

    /**
     * SDK経由でロールの取得を行う。
     * @param id String
     */
    public int getRole(String id) {
    	return Session.getRole(id);
    }
    
    /**
     * SDK経由でBasic認証の確認を行う。
     * @param auth String
     */
    public int authenticateBasic(String auth) {
    	return Session.authenticateBasic(auth);
    }
}
