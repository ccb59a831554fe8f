package jp.co.beltelio.xcp.smartcardio.ccid;

/**
 * UnknownMessageException
 */
public class UnknownMessageException extends Exception {

}
