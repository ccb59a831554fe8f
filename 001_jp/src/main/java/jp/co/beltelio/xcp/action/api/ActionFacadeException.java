/*
 * Checked exception reported by ActionFacade. It carries a facade status code from the constants
 * below and, for action failures, the action's own code. The ActionException constructor sets
 * ACTION_FAILED, while the Throwable constructor looks up the cause's class in MAPPING and falls
 * back to INTERNAL_ERROR.
 */
package jp.co.beltelio.xcp.action.api;

import java.util.HashMap;
import java.util.Map;

import jp.co.beltelio.xcp.action.ActionException;
import jp.co.beltelio.xcp.action.CancelledException;

/**
 * プラグインの例外クラス.
 */
public class ActionFacadeException extends Exception {

    private static final long serialVersionUID = 8771711428388882509L;

    private int status;

    private int plugin_code;

    /**
     * Looked up by the exact class from getClass. A subclass such as NumberFormatException is
     * therefore not found and ends up as INTERNAL_ERROR (-5).
     */
    private static final Map MAPPING = new HashMap();

    /** 初期化失敗. */
    public static final int FAILED_INIT = -1;

    /** メモリがない場合. */
    public static final int OUT_OF_MEMORY = -2;

    /** 引数が間違っている場合. */
    public static final int INVALID_ARG = -3;

    /** プラグインが見つかっていない場合. */
    public static final int PLUGIN_NOT_FOUND = -4;

    /** 内部エラー. */
    public static final int INTERNAL_ERROR = -5;

    /** 未実装の場合. */
    public static final int NOT_IMPLEMENTED = -6;

    /** 【execute】Actionに関するエラーがActionExceptionによって返される場合. */
    public static final int ACTION_FAILED = -100;

    /** 【cancel】キャンセル非対応の場合. */
    public static final int CANCEL_NOT_SUPPORTED = -101;

    /**【 execute】Actionが実行中の場合. */
    public static final int BUSY = -102;

    /** 【execute】Cancelされた場合. */
    public static final int CANCELLED = -103;

    /**【 other】ほかのエラーの場合. */
    public static final int ACTION_OTHER = -110;

    static {
        // The map keys are these exact classes.
        MAPPING.put(OutOfMemoryError.class, OUT_OF_MEMORY);

        MAPPING.put(IllegalArgumentException.class, PLUGIN_NOT_FOUND);

        MAPPING.put(UnsupportedOperationException.class, CANCEL_NOT_SUPPORTED);

        MAPPING.put(CancelledException.class, CANCELLED);

        MAPPING.put(IllegalStateException.class, BUSY);
        
    }

    /**
     * 
     * @param t 原因となった例外
     */
    public ActionFacadeException(ActionException t) {
        // Only the message is kept; no cause is attached, so getCause returns null.
        super(t.getMessage());
        this.status = ACTION_FAILED;
        this.plugin_code = t.getStatusCode();
    }

    /**
     * 
     * @param t 原因となった例外
     */
    public ActionFacadeException(Throwable t) {
        // plugin_code is not set on this path and stays 0.
        super(t.getMessage());
        // For example, an IllegalStateException maps to BUSY (-102), while a NullPointerException
        // has no entry and becomes INTERNAL_ERROR (-5).
        Integer status = (Integer) MAPPING.get(t.getClass());
        if (status != null) {
            this.status = status.intValue();
        } else {
            this.status = INTERNAL_ERROR;
        }
    }

    /**
     * ステータスコードを取得する.
     * 
     * @return ステータスコード
     */
    public int getStatusCode() {
        return this.status;
    }

    /**
     * プラグインからのステータスコードを取得する.
     * 
     * @return ステータスコード
     */
    public int getPluginStatusCode() {
        return this.plugin_code;
    }
}
