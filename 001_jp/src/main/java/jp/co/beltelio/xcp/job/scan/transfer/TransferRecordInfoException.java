/*
 * Carries an integer status code from the native record call, read via getCode, with no message.
 * The same number can mean different things: -101 here is INVALID_VALUE, but INVALID_PROPERTY in
 * TransferJobInfoException.
 */
package jp.co.beltelio.xcp.job.scan.transfer;

/** 
 *  このクラスはSS(SDH)のステータスコードを受け取るためにのみ使用され、java層のエラー処理自体は行いません。
 * 各stateに対応するコードを定義します。
 */

public class TransferRecordInfoException extends Exception {
    private int code;

    public static final int ERROR_OTHER        = -100;
    public static final int INVALID_VALUE      = -101;
    public static final int MAX_RECORD         = -102;
    public static final int DISK_FULL_ERROR    = -103;
    public static final int DISK_ERROR         = -104;

    /*package*/ TransferRecordInfoException(int code){
        this.code = code;
    }

    public int getCode(){
        return code;
    }

}
