/*
 * Context bound to one plugin's ActionFactory that looks up the action only when execute is called
 * and then keeps it. The action field is set once under lock and never cleared, so a context runs
 * a single action. cancel and isCancellable read that same field and report false before any
 * execute.
 */
package jp.co.beltelio.xcp.action.api;

import java.util.Map;

import jp.co.beltelio.xcp.action.Action;
import jp.co.beltelio.xcp.action.ActionException;
import jp.co.beltelio.xcp.action.ActionFactory;
import jp.co.beltelio.xcp.action.Cancellable;
import jp.co.beltelio.xcp.action.CancelledException;

/**
 * プラグインIDを内部に持ち、Actionをフライにインスタンス化させる ように動作する.
 * 
 *
 */
public class ActionContextImpl implements ActionContext {

    /**
     * コンストラクタ,
     * 
     * @param service サービス
     * @param pluginId プラグインID
     */
    public ActionContextImpl(ActionFactory service, String pluginId) {
        this.service = service;
        this.pluginId = pluginId;
    }

    /**
     * キャンセルさせる.
     * 
     * @return true:キャンセル処理が行われた場合 <br>
     *         false:キャンセル処理が行われなかった場合
     * @throws UnsupportedOperationException Actionがキャンセル不可の場合
     */
    public boolean cancel() {
        if (action != null) {
            if (action instanceof Cancellable)
                return ((Cancellable) action).cancel();
            throw new UnsupportedOperationException("Cancel not supported");
        }
        return false;
    }

    /**
     * アクションを実行する.<br>
     * 指定されたアクションID・パラメータでactionを実行する。
     * 
     * @param actionId アクションID
     * @param args 引数(マップ)
     * @return アクション実行結果を格納したマップ
     * @throws ActionException Actionの例外クラスのラッパー例外
     * @throws CancelledException キャンセル例外
     * @throws IllegalStateException 
     */
    public Map execute(String actionId, Map args) throws ActionException, CancelledException, IllegalStateException {
        // If the factory returns null for actionId, this call throws NullPointerException. The
        // field also stays null, so a later execute looks the action up again.
        return getAction(actionId).execute(args);
    }

    private Action getAction(String actionId) throws IllegalStateException {
        // The lock makes the check and the assignment atomic, so of two concurrent executes only
        // one gets the action. The other, and any later call, gets IllegalStateException, which
        // ActionFacade maps to BUSY.
        synchronized (lock) {
            if (action != null)
                throw new IllegalStateException("already executes " + actionId + ":"
                    + Thread.currentThread().getName());
            action = service.getAction(actionId);
            return action;
        }
    }

    /**
     * プラグインIDを取得する.
     * 
     * @return プラグイン
     */
    public String getPluginId() {
        return pluginId;
    }

    /**
     * アクションIDを取得する.
     * 
     * @return アクションID
     */
    public String getActionId() {
        // Always returns the empty string; the ID passed to execute is not stored.
        return "";
    }

    /**
     * 処理がキャンセルできるかを返す.
     * 
     * @return true:キャンセルできる, false:キャンセルできない
     */
    public boolean isCancellable() {
        if (action != null)
            return action instanceof Cancellable;
        return false;
    }

    /**
     * このコンテキストについての注記を取得する.
     * 
     * @return 注記
     */
    public String getNote() {
        return "";
    }

    private ActionFactory service;

    private String pluginId;

    /**
     * volatile so that cancel and isCancellable, called from other threads, see the action set by
     * execute.
     */
    private volatile Action action = null;

    private Object lock = new Object();

    private String actionId = null;

    private String note = null;
    
}
