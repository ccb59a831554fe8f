package jp.co.beltelio.xcp.security.auth.core;

import java.util.Map;

import jp.co.beltelio.xcp.action.ActionException;
import jp.co.beltelio.xcp.security.NoSuchAlgorithmException;

/**
 * 認証プロバイダのアクションを実行できる認証コンテキスト。
 */
public interface ActionSupport {

    /**
     * 認証プロバイダのアクションを実行する。
     *
     * @param actionName アクション名。
     * @param params アクションの引数。
     * @return アクションの結果。
     * @throws ActionException アクションが失敗したとき。
     * @throws NoSuchAlgorithmException 認証プロバイダがアクションを提供しないとき。
     */
    public Map execute(String actionName, Map params) throws ActionException, NoSuchAlgorithmException;
}
