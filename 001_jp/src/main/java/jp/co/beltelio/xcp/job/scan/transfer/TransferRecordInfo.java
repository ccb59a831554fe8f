/*
 * Records one history entry per setRecord call by splitting a Calendar into year, month, date,
 * weekday, yearday and time fields and passing them, with the job ID given at construction, to a
 * native method. The offsets mirror C's struct tm conventions; a null time still fills the fields
 * from the current clock but marks the year as -1.
 */
package jp.co.beltelio.xcp.job.scan.transfer;

import java.util.Calendar;
import java.util.logging.Logger;

/** 
 * JNI経由でSS(SDH)にアクセスする事を目的としたクラスです。
 * SS(SDH)に実行履歴とその詳細を記録します。
 */

public class TransferRecordInfo {

    private int jobId;

    private boolean dbgOut = false;
    private final static String loggerName =
        System.getProperty("jp.co.beltelio.xcp.framework.loggername",
                           TransferRecordInfo.class.getName());
    private final static Logger logger = Logger.getLogger(loggerName);

    //ジョブ実行結果を表す定数
    public static final int RESULT_SUCCESS = 0;
    /**
     * Passed through as the result argument; setRecord does not check it against these constants.
     */
    public static final int RESULT_CANCELED = 1;
    public static final int RESULT_ABORTED = 2;

    /* native Method */
    private native void setRecord_c(int jobId, int result, int pages, int year, int month, int date, int day, int yearday, int hour, int minute, int second, String id, String subid)
    throws TransferRecordInfoException;

    /**
     * コンストラクタ
     *
     * @param jobId ジョブID
     *
     */
    TransferRecordInfo(int jobId) {
        this.jobId = jobId;
    }

    /** 
     * 履歴記録関数
     *
     * @param result  ジョブ実行結果（受付成功・Cancel・Abort)
     * @param pages   実行に際して処理された総ページ数
     * @param time    ジョブの終了時刻（null:Date Not set）
     * @param id      文書管理サーバー移動先ID（履歴詳細IDとして使用）
     * @param subid   文書管理サーバー移動先サブID（履歴詳細サブIDとして使用）
     * @throws TransferRecordInfoException 
     */
    public void setRecord(int result, int pages, Calendar time, String id, String subid) throws TransferRecordInfoException{
        int y,M,d,w,D,h,m,s;
        Calendar cal;
        // The current clock fills the fields so none are left unset; the missing time is signalled
        // only by the year.
        if (time == null) {
            cal = Calendar.getInstance();
        } else {
            cal = time;
        }

        // Calendar year Y becomes Y - 1900; the null case overrides it with -1 just below.
        y = cal.get(Calendar.YEAR) - 1900;
        if (time == null) {
            if (dbgOut) logger.info("time=null. set y=-1.");
            y = -1;
        }
        M = cal.get(Calendar.MONTH);
        d = cal.get(Calendar.DATE);
        // Sunday, which Calendar numbers 1, becomes 0 and Saturday 7 becomes 6; DAY_OF_YEAR 1
        // likewise becomes 0, while MONTH is already zero-based.
        w = cal.get(Calendar.DAY_OF_WEEK)-1;
        D = cal.get(Calendar.DAY_OF_YEAR)-1;
        h = cal.get(Calendar.HOUR_OF_DAY);
        m = cal.get(Calendar.MINUTE);
        s = cal.get(Calendar.SECOND);

        if (dbgOut) {
            logger.info("Year  =" + y);
            logger.info("Month =" + M);
            logger.info("Day   =" + d);
            logger.info("WDay  =" + w);
            logger.info("YDay  =" + D);
            logger.info("Hour  =" + h);
            logger.info("Minute=" + m);
            logger.info("Second=" + s);
        }

        // Declared to throw TransferRecordInfoException, which propagates out of setRecord
        // unhandled.
        setRecord_c(jobId, result, pages, y, M, d, w, D, h, m, s, id, subid);
    }

    /** 
     * debug用出力を有効化します。
     */
    public void enableDebugOut(){
        dbgOut = true;
        logger.info("dbgOut is on");
    }

    /** 
     * debug用出力を無効化します。
     */
    public void disableDebugOut(){
        dbgOut = false;
        logger.info("dbgOut is off");
    }
}
