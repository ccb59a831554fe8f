/*
 * Checked exception thrown by AccountingFacade. AccountingFacade builds it either with a message
 * for provider-count errors or with the original AccountingException as its cause, and the
 * constructors pass their arguments to Exception.
 */
package jp.co.beltelio.xcp.accounting.api;

/**
 * 課金に関する例外クラス.
 *
 */
public class AccountingFacadeException extends Exception {
    private static final long serialVersionUID = -7737327939558572058L;

    public AccountingFacadeException() {
        super();
    }

    /**
     * @param message
     */
    public AccountingFacadeException(String message) {
        super(message);
    }

    /**
     * @param cause
     */
    public AccountingFacadeException(Throwable cause) {
        super(cause);
    }

    /**
     * @param message
     * @param cause
     */
    public AccountingFacadeException(String message, Throwable cause) {
        super(message, cause);
    }
}
