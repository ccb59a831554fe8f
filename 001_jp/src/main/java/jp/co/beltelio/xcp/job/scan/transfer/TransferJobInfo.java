/*
 * Keeps a job's XML path and total page count alongside the job ID held by JobInfo, and forwards
 * property reads, property writes and description updates to native methods keyed by the PROPERTY_
 * constants. Reads of PROPERTY_TOTALPAGE are answered from the Java field instead of the native
 * side. A per-instance dbgOut flag, toggled by enableDebugOut and disableDebugOut, gates the info
 * logging in each call.
 */
package jp.co.beltelio.xcp.job.scan.transfer;

import java.util.logging.Logger;

import jp.co.beltelio.xcp.job.JobInfo;

/** 
 *  JNI経由でSS(SDH)にアクセスする事を目的としたクラスです。
 *  本クラスをextendsして独自にsetPropertyDescriptionを呼び、SS(SDH)側からアイテム名に基づいて
 *  プロパティを取得出来るようにします。
 */

public class TransferJobInfo extends JobInfo {
    /**
     * Only stored and returned by getXmlPath; nothing in this class opens the file.
     */
    private String  xmlPath;
    /**
     * Returned as text by getProperty for PROPERTY_TOTALPAGE instead of asking the native side.
     */
    private int     totalPageNum;

    private boolean dbgOut = false;
    /**
     * Read once at class load; setting the system property gives this class and TransferRecordInfo
     * the same logger, otherwise each uses its own class name.
     */
    private final static String loggerName =
        System.getProperty("jp.co.beltelio.xcp.framework.loggername",
                           TransferJobInfo.class.getName());
    private final static Logger logger = Logger.getLogger(loggerName);

    /**
     * Keys are passed to the native calls unchanged; getProperty alone intercepts
     * PROPERTY_TOTALPAGE.
     */
    public static final int PROPERTY_DESTINATION = 0;
    public static final int PROPERTY_HOSTADDRESS = 1; /**<: SMTPサーバーのホスト名*/
    public static final int PROPERTY_RECIPIENTS  = 2; /**<: 宛先のメールアドレス*/
    public static final int PROPERTY_TOTALPAGE   = 3; /**<: プロパティとしてはJNIでなくJava側で値をセットしている*/
    public static final int PROPERTY_SMIME_SIGN    = 4;     /**<: S/MIME電子署名*/
    public static final int PROPERTY_SMIME_ENCRYPT = 5;     /**<: S/MIME暗号化*/
    public static final int PROPERTY_SOURCEADDRESS = 6;     /**<: 送信元のメールアドレス*/

    /* native Method */
    private native void setProperty_c(int jobId, int key, String value)
    throws TransferJobInfoException;
    private native void setPropertyDescription_c(int jobId, String description)
    throws TransferJobInfoException;
    private native String getProperty_c(int jobId, int key)
    throws TransferJobInfoException;


    /**
     * コンストラクタ
     *
     * @param jobId ジョブID
     * @param xmlPath XMLデータ保存場所
     * @param totalPageNum 総ページ数
     *
     */
    TransferJobInfo(int jobId, String xmlPath, int totalPageNum) {
        super(jobId);
        this.xmlPath      = xmlPath;
        this.totalPageNum = totalPageNum;
        if (dbgOut) logger.info("construct: jobId=" + jobId + " ,xmlPath=" + xmlPath + " ,totalPageNum=" + totalPageNum);
    }

    public String getXmlPath(){
        return xmlPath;
    }

    /** 
     * SSリスト型でないプロパティをSS(SDH)にセットします。
     * @param key 使用可能な定数:PROPERTY_DESTINATION, PROPERTY_HOSTADDRESS, PROPERTY_SMIME_*
     * @param value セットするプロパティの文字列値
     */
    public void setProperty(int key, String value) throws TransferJobInfoException{
        // A null value is logged as "(null)" but is still passed to the native call as null.
        if (dbgOut) logger.info("setProperty(" + key + ", " + ((value == null) ? "(null)" : value) + ")");
        setProperty_c(getJobId(), key, value);
    }

    /** 
     * SS(SDH)側の値を取得します。
     * @param key 使用可能な定数は以下の通り。
     *    PROPERTY_DESTINATION, PROPERTY_HOSTADDRESS, PROPERTY_TOTALPAGE, PROPERTY_SMIME_*
     */
    public String getProperty(int key) throws TransferJobInfoException{
        if (dbgOut) logger.info("getProperty(" + key + ")");

        // PROPERTY_TOTALPAGEの場合はSS(SDH)から値を取得出来ない。
        if (key == PROPERTY_TOTALPAGE) {
            // For example, a job built with totalPageNum 12 gets "12" here with no native call.
            return String.valueOf(totalPageNum);
        } else {
          return getProperty_c(getJobId(), key);
        }
    }

    /** 
     * SSリスト型のプロパティ値取得要求時に返却する、コンテンツ情報を設定します。
     */
    protected void setPropertyDescription(String description) {
        if (dbgOut) logger.info("setPropertyDescription(" + description + ")");
        // Failures, including any Throwable, are logged and swallowed, so callers get no signal
        // that the description was not set.
        try {
            setPropertyDescription_c(getJobId(), description);
        } catch (TransferJobInfoException e) {
            logger.severe("throw TransferJobInfoException: " + e.getMessage());
            e.printStackTrace();
        } catch (Throwable t) {
            logger.severe("throw: " + t.getMessage());
            t.printStackTrace();
        }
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
