package jp.co.beltelio.xcp.message;

/**
 * Thrown when a subscriber cannot handle a message.
 */
public class MessageException extends Exception {

    public MessageException(final String message) {
        super(message);
    }
}
