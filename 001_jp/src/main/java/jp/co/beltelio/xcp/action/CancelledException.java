package jp.co.beltelio.xcp.action;

/**
 * キャンセル例外クラス.
 * 
 */
public class CancelledException extends Exception {
    /**
     * コンストラクタ.
     * @param string エラーメッセージ
     */
    public CancelledException(String string) {
        // ActionFacade wraps this exception so that its status becomes CANCELLED.
        super(string);
    }
}
