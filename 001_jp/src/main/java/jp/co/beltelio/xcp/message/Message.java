/*
 * Holds a topic and a body, both fixed at construction and possibly null, as the unit a
 * MessagePublisher hands to MessageSubscriber.onMessage.
 */
package jp.co.beltelio.xcp.message;

/**
 * A system message: its topic and body.
 */
public class Message {

    private final Topic topic;

    private final String body;

    public Message(final Topic topic, final String body) {
        this.topic = topic;
        this.body = body;
    }

    public Topic getTopic() {
        return topic;
    }

    public String getBody() {
        return body;
    }
}
