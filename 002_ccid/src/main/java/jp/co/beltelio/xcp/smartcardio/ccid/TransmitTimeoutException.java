/*
 * Timeout error whose message names the layer and shows, through btos, the data received before
 * time ran out.
 */
package jp.co.beltelio.xcp.smartcardio.ccid;

/**
 * TransmitTimeoutException
 *
 * タイムアウトが起きた場合
 */
public class TransmitTimeoutException extends CCIDException {

    public TransmitTimeoutException(String layer, byte[] unfinishedData) {
        super(layer + "'s transmission was failed. UnfinishedData: " + Utility.btos(unfinishedData));
    }
}
