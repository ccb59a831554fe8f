package jp.co.beltelio.xcp.jscapi;

/**
 * Failure of the JSCA entrance to connect or disconnect a USB reader.
 */
public class JscAPIException extends Exception {

    private static final long serialVersionUID = 1L;

    public JscAPIException(String message) {
        super(message);
    }

    public JscAPIException(String message, Throwable cause) {
        super(message, cause);
    }
}
