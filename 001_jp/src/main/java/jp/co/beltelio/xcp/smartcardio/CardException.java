package jp.co.beltelio.xcp.smartcardio;

/**
 * A failure talking to a card or terminal.
 */
public class CardException extends Exception {

    private static final long serialVersionUID = 1L;

    public CardException(String message) {
        super(message);
    }

    public CardException(Throwable cause) {
        super(cause);
    }
}
