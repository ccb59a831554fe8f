/*
 * Subclass of SessionWrapper that answers role and Basic-credential checks from fixed constants
 * without calling Session. useVirtualSessionWrapper overwrites the shared instance field, so every
 * later getInstance call returns this class. SessionFilter calls it from its static initializer
 * when running on Linux.
 */
package jp.co.beltelio.xcp.webserver;

import java.util.logging.Logger;

public class VirtualSessionWrapper extends SessionWrapper {
	// 対象ログインユーザ別のSession ID.
    // KO
	public static final String SESSION_ID_KO = "c2040faf4581dfff95212b411355aaa9e366a8c4";
	// CO
	public static final String SESSION_ID_CO = "7ae5d1f860b5ed4da094194fd70dc445ac86adee";
	// SA
	public static final String SESSION_ID_SA = "94fd70dc445ac86adee7ae5d1f860b5ed4da0941";
	// AA
	public static final String SESSION_ID_AA = "45ac86adee7ae5d1f860b5ed4da094194fd70dc4";
	// UNKNWON
	public static final String SESSION_ID_UNKNOWN = "aaaaaaaaaabbbbbbbbbbccccccccccdddddddddd";
	// CE用のBasic認証値
	public static final String AUTH_BASIC_CE = "Y2U6cGFzcw==";
    private static Logger logger = Logger.getLogger(VirtualSessionWrapper.class.getName());
    
    /**
     * 仮想SessionWrapperを設定する。
     */
    public static void useVirtualSessionWrapper() {
    	// Takes effect even after getInstance has already built a plain wrapper, since it replaces
    	// the field unconditionally.
    	instance = new VirtualSessionWrapper();
    }

	/**
     * コンストラクタ。
     */
    protected VirtualSessionWrapper() {
    }

    /**
     * ダミーのロールを返す。
     * @param id String
     */
    public int getRole(String id) {
    	logger.info("SDK getRole()");
    	// Each of the five fixed ids maps to one result; any other id, null included, gets
    	// ROLE_NONE.
    	if(SESSION_ID_KO.equals(id)) {		// KO
    		return Session.ROLE_KO;
    	} else if(SESSION_ID_CO.equals(id)) {	// CO
    		return Session.ROLE_CO;
    	} else if(SESSION_ID_SA.equals(id)) {	// SA
    		return Session.ROLE_SA;
    	} else if(SESSION_ID_AA.equals(id)) {	// AA
    		return Session.ROLE_AA;
    	} else if(SESSION_ID_UNKNOWN.equals(id)) {	// unknown
    		return 100;
    	} else {
    		return Session.ROLE_NONE;
    	}
    }
    
    /**
     * ダミーのBasic認証結果を返す。
     * @param auth String
     */
    public int authenticateBasic(String auth) {
    	logger.info("SDK authenticateBasic()");
    	// Compared with the token that getBasicAuth leaves after stripping the prefix; 1 is the
    	// only value SessionFilter treats as accepted.
    	if(AUTH_BASIC_CE.equals(auth)) {
    		return 1; 
    	} else {
			return 0;
    	}
    }
}
