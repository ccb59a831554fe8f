package jp.co.beltelio.xcp.action;

/**
 * Actionのキャンセルを行う.
 */
public interface Cancellable {
    /**
     * 処理がキャンセルできるかを返す.
     * @return true:キャンセルできる, false:キャンセルできない
     */
    boolean cancel();
}
