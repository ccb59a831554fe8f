package jp.co.beltelio.xcp.smartcardio;

/**
 * A terminal that reports information about its reader by key.
 */
public interface CardTerminalInformation {

    String getInformation(String key) throws CardException;
}
