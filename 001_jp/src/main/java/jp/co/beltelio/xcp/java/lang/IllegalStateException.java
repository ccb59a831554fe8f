/*
 * A java.lang.IllegalStateException built from a cause alone.
 */
package jp.co.beltelio.xcp.java.lang;

/**
 * IllegalStateException class.
 */
public class IllegalStateException extends java.lang.IllegalStateException {

    public IllegalStateException(Throwable cause) {
        super(cause);
    }
}
