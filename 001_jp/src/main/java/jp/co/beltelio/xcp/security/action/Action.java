package jp.co.beltelio.xcp.security.action;

import java.util.Map;

import jp.co.beltelio.xcp.action.ActionException;

/**
 * 認証プロバイダのアクション。{@link ActionFactory#getAction(String, Map)} が返す。
 */
public interface Action {

    /**
     * アクションを実行する。
     *
     * @return アクションの結果。
     * @throws ActionException アクションが失敗したとき。
     */
    public Map execute() throws ActionException;
}
