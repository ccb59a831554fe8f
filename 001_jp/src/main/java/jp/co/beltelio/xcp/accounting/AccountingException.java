/*
 * Checked exception for accounting failures; its four constructors pass message and cause straight
 * to Exception, and InvalidCredentialException reuses them.
 */
package jp.co.beltelio.xcp.accounting;

public class AccountingException extends Exception {
    private static final long serialVersionUID = 4595673057383534569L;

    public AccountingException() {
        super();
        return;
    }

    public AccountingException(Throwable cause) {
        super(cause);
        return;
    }

    public AccountingException(String message) {
        super(message);
        return;
    }

    public AccountingException(String message, Throwable cause) {
        super(message, cause);
        return;
    }
}
