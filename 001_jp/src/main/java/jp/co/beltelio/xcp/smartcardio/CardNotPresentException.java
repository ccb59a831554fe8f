package jp.co.beltelio.xcp.smartcardio;

/**
 * No card is in the terminal.
 */
public class CardNotPresentException extends CardException {

    private static final long serialVersionUID = 1L;

    public CardNotPresentException(String message) {
        super(message);
    }
}
