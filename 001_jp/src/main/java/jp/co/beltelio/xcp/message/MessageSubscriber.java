package jp.co.beltelio.xcp.message;

/**
 * Receives the messages of its topic.
 */
public interface MessageSubscriber {

    /**
     * 受け取るトピックを返します。
     */
    Topic getTopic();

    /**
     * メッセージを処理します。
     */
    void onMessage(Message message) throws MessageException;
}
