/*
 * Checked exception that waitForSlotChange catches, then waits again.
 */
package jp.co.beltelio.xcp.smartcardio.ccid;

public class RequestTimeoutException extends Exception {
    public RequestTimeoutException() {
        super("TODO");
    }
}
