package jp.co.beltelio.xcp.action;

import java.util.Map;

/**
 * Actionインタフェース.
 */
public interface Action {
    /**
     * 指定したactionIdのアクションを実行.
     * 
     * @param args Action要求時に渡された引数
     * @return Action結果
     * @throws ActionException エラー
     * @throws CancelledException キャンセル
     */
    Map execute(Map args) throws ActionException, CancelledException;
}
