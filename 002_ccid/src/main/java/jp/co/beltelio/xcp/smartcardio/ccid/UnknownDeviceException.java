package jp.co.beltelio.xcp.smartcardio.ccid;

/**
 * UnknownDeviceException
 */
public class UnknownDeviceException extends Exception {

}
