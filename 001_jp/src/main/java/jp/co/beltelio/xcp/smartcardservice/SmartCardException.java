package jp.co.beltelio.xcp.smartcardservice;

/**
 * A failure of a card service. The securityRelated flag of two constructors marks refusals by
 * the card's security (PIN needed); nothing reads it.
 */
public class SmartCardException extends Exception {

    private static final long serialVersionUID = 1L;

    public SmartCardException() {
        super();
    }

    public SmartCardException(String message) {
        super(message);
    }

    public SmartCardException(Throwable cause) {
        super(cause);
    }

    public SmartCardException(String message, boolean securityRelated) {
        super(message);
    }

    public SmartCardException(Throwable cause, boolean securityRelated) {
        super(cause);
    }
}
