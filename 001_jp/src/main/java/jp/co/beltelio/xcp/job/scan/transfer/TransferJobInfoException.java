/*
 * Carries an integer status code from the native property calls, read via getCode; no message is
 * passed to Exception, so getMessage returns null.
 */
package jp.co.beltelio.xcp.job.scan.transfer;

/** 
 *  このクラスはSS(SDH)のステータスコードを受け取るためにのみ使用され、java層のエラー処理自体は行いません。
 */

public class TransferJobInfoException extends Exception {
    private int code;

    public static final int ERROR_OTHER        = -100;
    public static final int INVALID_PROPERTY   = -101;
    public static final int INVALID_VALUE      = -102;

    /*package*/ TransferJobInfoException(int code){
        this.code = code;
    }

    public int getCode(){
        return code;
    }

}
