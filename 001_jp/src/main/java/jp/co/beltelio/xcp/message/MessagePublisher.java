package jp.co.beltelio.xcp.message;

/**
 * Hands messages to the subscribers of their topic.
 */
public interface MessagePublisher {

    void addSubscriber(MessageSubscriber subscriber);

    void publish(Message message);
}
