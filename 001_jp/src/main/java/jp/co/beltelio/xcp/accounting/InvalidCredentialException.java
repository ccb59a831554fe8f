/*
 * Narrower AccountingException that callers can catch on its own; its four constructors only
 * forward message and cause to the parent.
 */
package jp.co.beltelio.xcp.accounting;

public class InvalidCredentialException extends AccountingException {

    private static final long serialVersionUID = 4117987049529759400L;

    public InvalidCredentialException() {
        super();
    }

    public InvalidCredentialException(String message) {
        super(message);
    }

    public InvalidCredentialException(Throwable cause) {
        super(cause);
    }

    public InvalidCredentialException(String message, Throwable cause) {
        super(message, cause);
    }

}
