package jp.co.beltelio.xcp.action;

/**
 * プラグインファクトリクラス.<br>
 * actionIdを元にして、インスタンスの生成を行う.
 */
public interface ActionFactory {

    /**
     * actionIdに対応するActionのインスタンスを返す.
     * 
     * @param actionId アクションID
     * @return Actionのインスタンス
     */
    Action getAction(String actionId);
}
