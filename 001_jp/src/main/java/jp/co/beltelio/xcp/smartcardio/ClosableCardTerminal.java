package jp.co.beltelio.xcp.smartcardio;

/**
 * A terminal whose reader can be released.
 */
public interface ClosableCardTerminal {

    void close();
}
