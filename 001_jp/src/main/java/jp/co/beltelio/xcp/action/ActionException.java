/*
 * Checked exception an Action throws on failure, carrying a numeric status code. The code is
 * DEFAULT_STATUS_CODE unless the two-argument constructor supplies one, and ActionFacadeException
 * copies it as its plugin status code.
 */
package jp.co.beltelio.xcp.action;

/**
 * Actionの例外クラス.
 */
public class ActionException extends Exception {
    /**
     * コンストラクタ.
     * @param string エラーメッセージ
     */
    public ActionException(String string) {
        super(string);
    }
    
    public ActionException(String string, int code) {
        this(string);
        // Runs after this(string) has already applied the field initializer, so the given code
        // replaces the default.
        this.code = code;
    }
    
    public int getStatusCode() {
        return code;
    }

    private static final long serialVersionUID = 136946228529124571L;
    
    private static final int DEFAULT_STATUS_CODE = 1208;
    private int code = DEFAULT_STATUS_CODE;
}
