package jp.co.beltelio.xcp.action.api;

import java.util.HashMap;
import java.util.Map;

import jp.co.beltelio.xcp.action.ActionException;

/**
 * プラグインの例外クラス.
 */
public class ActionFacadeException extends Exception {

    private static final long serialVersionUID = 8771711428388882509L;

    private int status;

    private int plugin_code;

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
        // Each exception class is resolved once and cached in its static field. The map keys are
        // those exact classes.
        MAPPING.put(ActionFacadeException.OUT_OF_MEMORY_ERROR_CLASS == null ? (OUT_OF_MEMORY_ERROR_CLASS = classForName("java.lang.OutOfMemoryError")) : ActionFacadeException.OUT_OF_MEMORY_ERROR_CLASS, OUT_OF_MEMORY);

        MAPPING.put(ActionFacadeException.ILLEGAL_ARGUMENT_EXCEPTION_CLASS == null ? (ILLEGAL_ARGUMENT_EXCEPTION_CLASS = classForName("java.lang.IllegalArgumentException")) : ActionFacadeException.ILLEGAL_ARGUMENT_EXCEPTION_CLASS, PLUGIN_NOT_FOUND);

        MAPPING.put(ActionFacadeException.UNSUPPORTED_OPERATION_EXCEPTION_CLASS == null ? (UNSUPPORTED_OPERATION_EXCEPTION_CLASS = classForName("java.lang.UnsupportedOperationException")) : ActionFacadeException.UNSUPPORTED_OPERATION_EXCEPTION_CLASS, CANCEL_NOT_SUPPORTED);

        MAPPING.put(ActionFacadeException.CANCELLED_EXCEPTION_CLASS == null ? (CANCELLED_EXCEPTION_CLASS = classForName("jp.co.beltelio.xcp.action.CancelledException")) : ActionFacadeException.CANCELLED_EXCEPTION_CLASS, CANCELLED);

        MAPPING.put(ActionFacadeException.ILLEGAL_STATE_EXCEPTION_CLASS == null ? (ILLEGAL_STATE_EXCEPTION_CLASS = classForName("java.lang.IllegalStateException")) : ActionFacadeException.ILLEGAL_STATE_EXCEPTION_CLASS, BUSY);
        
    }

    /**
     * 
     * @param t 原因となった例外
     */
    public ActionFacadeException(ActionException t) {
        // Only the message is kept. t is not attached as the cause.
        super(t.getMessage());
        this.status = ACTION_FAILED;
        // plugin_code is set only here. For every other cause, getPluginStatusCode returns 0.
        this.plugin_code = t.getStatusCode();
    }

    /**
     * 
     * @param t 原因となった例外
     */
    public ActionFacadeException(Throwable t) {
        super(t.getMessage());
        // Lookup uses the exact runtime class, so a subclass of a mapped exception falls through.
        // For example, IllegalArgumentException gives PLUGIN_NOT_FOUND (-4), but
        // NumberFormatException gives INTERNAL_ERROR (-5).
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

    /**
     * These fields must stay without initializers. The static block above runs first, and an
     * explicit "= null" here would reset its values afterwards.
     */
    static Class OUT_OF_MEMORY_ERROR_CLASS;

    static Class ILLEGAL_ARGUMENT_EXCEPTION_CLASS;

    static Class UNSUPPORTED_OPERATION_EXCEPTION_CLASS;

    static Class CANCELLED_EXCEPTION_CLASS;

    static Class ILLEGAL_STATE_EXCEPTION_CLASS;

    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException ex) {
            // A missing class aborts class initialization with NoClassDefFoundError, keeping the
            // ClassNotFoundException as the cause.
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(ex);
        }      
    }
}
