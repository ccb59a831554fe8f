/*
 * Checked exception carrying only a cause; its message is the cause's toString, or null.
 */
package jp.co.beltelio.xcp.security.authapi;

/**
 * AuthFacade の例外。原因となった例外をラップする。
 */
public class AuthFacadeException extends Exception {

    private static final long serialVersionUID = 1L;

    public AuthFacadeException(Throwable cause) {
        super(cause);
    }
}
