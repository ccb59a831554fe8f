package jp.co.beltelio.xcp.action.api;

import java.util.Map;

import jp.co.beltelio.xcp.action.ActionException;
import jp.co.beltelio.xcp.action.CancelledException;

/**
 * ActionContextインターフェース.
 */
public interface ActionContext {

    /**
     * 指定されたパラメータでアクションを実行する.<br>
     * ActionFactory.getAction() でプラグインIDに対応したActionの取得を行う.<br>
     * そのActionに対し、指定されたパラメータでexecuteを行う.<br>
     * アクション実行結果を戻り値として返す.
     * 
     * @param actionId アクションID
     * @param args 引数(マップ).<br>
     *            actionIdでnullが指定された場合は、JSONで指定されたactionIdのアクションからJSONで指定された引数がargs として渡されて動作する.
     * @return アクション実行結果を格納したマップ
     * @throws ActionException Actionの例外クラスのラッパー例外
     * @throws CancelledException キャンセル例外
     * @throws IllegalStateException
     */
    Map execute(String actionId, Map args) throws ActionException, CancelledException;

    /**
     * キャンセルさせる.
     * 
     * @return true:キャンセル処理が行われた場合 <br>
     *         false:キャンセル処理が行われなかった場合
     * @throws UnsupportedOperationException Actionがキャンセル不可の場合
     */
    boolean cancel();

    /**
     * プラグインIDを返す.
     * 
     * @return プラグインのID
     */
    String getPluginId();

    /**
     * アクションIDを返す.
     * 
     * @return アクションID
     */
    String getActionId();

    /**
     * In the shown implementations, this is true only once an Action is held and that Action
     * implements Cancellable.
     */
    boolean isCancellable();

    /**
     * このコンテキストについての注記.
     * 
     * @return the note
     */
    String getNote();

}
