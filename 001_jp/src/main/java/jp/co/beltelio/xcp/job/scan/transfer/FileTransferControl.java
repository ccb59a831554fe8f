/*
 * Drives one scan-to-file transfer job through a FileTransferable plugin looked up by name from
 * ServiceManager. initialize prepares a per-job working directory holding inst.xml, and it creates
 * the job info, the record info and an empty file list. jobStart, endOfFile, jobEnd and jobAbort
 * forward to the plugin, while startOfFile, startOfPage and putData build numbered files in the
 * job directory. The expected order is initialize, jobStart, then for each file startOfFile,
 * startOfPage and putData as needed and endOfFile, and finally jobEnd, which also removes the job
 * directory. Each job step reports failures as a RETVAL_ code, and plugin TransferException codes
 * pass through mapErrorCode.
 */
package jp.co.beltelio.xcp.job.scan.transfer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Logger;

import jp.co.beltelio.xcp.util.ServiceManager;

public class FileTransferControl extends TransferControl {

    /* non-jd:プラグインを取得し、ジョブ用の作業ディレクトリと指示書XMLを準備する */
    public int initialize(String pluginName, int jobId, String instPath, int totalPageNum) {
        
        logger.info("plugin: " + pluginName);
        logger.info("jobId: " + jobId + ", totalPageNum: " + totalPageNum);

        try {
            if (dbgOut) {logger.info("get manager");}
            ServiceManager manager = ServiceManager.getDefault();

            if (dbgOut) {logger.info("get services[]");}

            /* non-jd:プラグインの取得
             * 取得後、プラグインがFileTransferableインターフェースを実装しているか確認する */
            plugin = (FileTransferable)manager.getServices(FileTransferable.class, pluginName)[0];
        } catch (Throwable t) {
            // Reached when the lookup throws, including when getServices returns an empty array
            // (index 0 is out of bounds) or a service that is not a FileTransferable (the cast
            // fails).
            logger.severe("failed in get plugin, " + t.getMessage());
            t.printStackTrace();
            return RETVAL_PLUG_IN_NOT_AVAILABLE_FAIL;
        }

        // The cast above already fails for any other type, so this check only rejects a null entry
        // returned by getServices.
        if ((plugin instanceof FileTransferable) == false) {
            logger.severe(pluginName + "is not inscanceof FileTransferable");
            return RETVAL_INVALID_PLUG_IN_FAIL;
        }

        try {
            // Example: a work directory W and jobId 12 give W/12, which holds tmp.xml (the copy of
            // instPath) and inst.xml (the output of removeJtTag); inst.xml is the path handed to
            // the plugin through TransferJobInfo.
            jobDirPath = getWorkDirPath(pluginName) + "/" + String.valueOf(jobId);
            String xmlPath = jobDirPath + "/inst.xml";
            String tmpPath = jobDirPath + "/tmp.xml";

            if (dbgOut) {
                logger.info("fwDir  : " + getWorkDirPath(pluginName));
                logger.info("jobDir : " + jobDirPath);
                logger.info("xmlPath: " + xmlPath);
            }

            File fwDir = new File(getWorkDirPath(pluginName));
            File jobDir = new File(jobDirPath);

            // mkdir creates only the last path component. An existing directory is reused, but an
            // existing plain file with that name stops the job with RETVAL_FW_OTHER_FAIL.
            if (fwDir.exists() == false) {
                fwDir.mkdir();
            } else {
                if (fwDir.isDirectory()) {
                    if (dbgOut) {logger.info("fwDir: " + getWorkDirPath(pluginName) + " already exists, ignore");}
                } else {
                    logger.severe("fwDir: " + getWorkDirPath(pluginName) + " NOT dir already exists");
                    return RETVAL_FW_OTHER_FAIL;
                }
            }

            // The job directory has to exist before copyFile writes tmp.xml into it.
            jobDir.mkdir();

            if (dbgOut) {logger.info("copyFile(" + instPath + ", " + tmpPath + ")");}

            copyFile(instPath, tmpPath);

            if (dbgOut) {logger.info("removeJtTag(" + tmpPath + ", " + xmlPath + ")");}

            // The plugin is given inst.xml, not tmp.xml; both stay in the job directory until
            // jobEnd passes that directory to delete.
            removeJtTag(tmpPath, xmlPath);

            jinfo = new TransferJobInfo(jobId, xmlPath, totalPageNum);

            // jinfo has its own debug switch, which is set once here; calling enableDebugOut or
            // disableDebugOut afterwards does not reach jinfo.
            if (dbgOut) {jinfo.enableDebugOut();}

            // rinfo is shared by every sendFile call and by the final jobEnd call for this job.
            rinfo = new TransferRecordInfo(jinfo.getJobId());
            // Each startOfFile appends one entry, and the last entry is the file that startOfPage,
            // putData and endOfFile act on.
            finfoList = new ArrayList(0);

            return OK;

        } catch (IOException e) {
            // IOException from the directory, copy or tag-removal steps maps to
            // RETVAL_FW_HDD_FAIL; anything else, such as a runtime exception, falls through to
            // RETVAL_FW_OTHER_FAIL.
            logger.severe("IOException in initialize, " + e.getMessage());
            e.printStackTrace();
            return RETVAL_FW_HDD_FAIL;
        } catch (Throwable t) {
            logger.severe("failed in initialize, " + t.getMessage());
            t.printStackTrace();
            return RETVAL_FW_OTHER_FAIL;
        }
    }

    /* non-jd:ネットワークデバイスプラグイン jobStartメソッド呼び出し処理
     * ネットワークデバイスプラグイン jobStartメソッドを呼び出す。*/
    public int jobStart() {
        try {
            logger.info("call jobStart()");
            // If initialize failed before the plugin was set, plugin is null here and the
            // NullPointerException falls to the Throwable catch, giving RETVAL_PLUG_IN_OTHER_FAIL.
            plugin.jobStart(jinfo);
        }
        /* non-jd:例外：ネットワークデバイスプラグイン 例外TransferExceptionの取得
         * ネットワークデバイスプラグインから例外TransferExceptionを取得した場合、そのメッセージ(TransferException.getMsg)、エラーコード(TransferException.getCode)を
         * ログに出力し、メッセージをジョブ情報の説明に設定し、エラーコードに応じた、転送制御エラーコードを返却する（処理終了）。*/
        catch (TransferException e) {
            logger.severe("throw TransferException, msg: " + e.getMsg() + ", code: " + e.getCode());
            // A null message leaves any earlier description in jinfo as it was; the plugin's code,
            // not the message, decides the return value.
            if (e.getMsg() != null) {
                jinfo.setPropertyDescription(e.getMsg());
            }
            return mapErrorCode(e.getCode());
        }
        /* non-jd:例外：ネットワークデバイスプラグイン OutOfMemoryError
         * ネットワークデバイスプラグインから例外OutOfMemoryErrorを取得した場合、ログ出力し、転送制御エラーコード1を返却する（処理終了）。*/
        catch (OutOfMemoryError e) {
            // OutOfMemoryError is a subclass of VirtualMachineError, so it must be caught first to
            // get its own code; Java rejects the reverse order as an unreachable catch.
            logger.severe("throw OutOfMemoryError: " + e.getMessage());
            e.printStackTrace();
            return RETVAL_OUT_OF_MEMORY_FAIL;
        }
        /* non-jd:例外：ネットワークデバイスプラグイン VirtualMachineError
        * ネットワークデバイスプラグインから例外VirtualMachineErrorを取得した場合、ログ出力し、転送制御エラーコード2を返却する（処理終了）。*/
        catch (VirtualMachineError e) {
            logger.severe("throw VirtualMachineError: " + e.getMessage());
            e.printStackTrace();
            return RETVAL_JVM_INTERNAL_FAIL;
        }
        /* non-jd:例外：ネットワークデバイスプラグイン その他例外
         * ネットワークデバイスプラグインから上記以外の例外を取得した場合、ログ出力し、転送制御エラーコード15を返却する（処理終了）。*/
        catch (Throwable t) {
            logger.severe("throw: " + t.getMessage());
            t.printStackTrace();
            return RETVAL_PLUG_IN_OTHER_FAIL;
        }

        return OK;
    }

    /* non-jd:ファイル開始処理
     * ジョブディレクトリ内に連番の送信ファイルを用意する。*/
    public int startOfFile() {
        try {
            // The check trips once 99999999 files already exist, so the highest file number ever
            // produced is 99999999.
            if (finfoList.size() >= MAX_NUM_FILE) {
                /* non-jd:例外：送信ファイル上限数超過
                 * スキャン転送で送信可能な送信ファイル上限数(99999999)を超えた場合、ログ出力し、転送制御エラーコード17を返却する（処理終了）。
                 * */
                logger.severe("MAX_NUM_FILE " + MAX_NUM_FILE + "over");
                return RETVAL_FW_OTHER_FAIL;
            }

            {
                // Files are numbered from 1 by list position: with two files already present, the
                // new one is jobDirPath/ plus 3 formatted by toDecimalStr to NUM_DIGIT_FILENAME
                // digits. Only the entry is recorded here; the file on disk appears with the first
                // putData.
                String path = jobDirPath + "/" + toDecimalStr(finfoList.size()+ 1, NUM_DIGIT_FILENAME);
                if (dbgOut) {logger.info("create new file : " + path);}
                finfoList.add(new FileTransferFileInfo(path));
            }
        }
        /* non-jd:例外：OutOfMemoryError
         * 例外OutOfMemoryErrorを取得した場合、ログ出力し、転送制御エラーコード1を返却する（処理終了）。*/
        catch (OutOfMemoryError e) {
            logger.severe("throw OutOfMemoryError: " + e.getMessage());
            e.printStackTrace();
            return RETVAL_OUT_OF_MEMORY_FAIL;
        }
        /* non-jd:例外：VirtualMachineError
        * 例外VirtualMachineErrorを取得した場合、ログ出力し、転送制御エラーコード2を返却する（処理終了）。*/
        catch (VirtualMachineError e) {
            logger.severe("throw VirtualMachineError: " + e.getMessage());
            e.printStackTrace();
            return RETVAL_JVM_INTERNAL_FAIL;
        }
        /* non-jd:例外：その他例外
         * 上記以外の例外を取得した場合、ログ出力し、転送制御エラーコード17を返却する（処理終了）。*/
        catch (Throwable t) {
            logger.severe("throw: " + t.getMessage());
            t.printStackTrace();
            return RETVAL_FW_OTHER_FAIL;
        }

        return OK;
    }

    /* non-jd:ページ開始処理　
     * 現在のファイルにページを追加する。*/
    public int startOfPage(int format, int colorMode, int compression) {
        try {
            if (dbgOut) {logger.info("add new page(" + format + ", " + colorMode + ", " + compression + ")");}
            // Requires a prior startOfFile. With an empty list, getLastFinfo reads index -1, and
            // that IndexOutOfBoundsException returns RETVAL_FW_OTHER_FAIL; so does the
            // IllegalArgumentException from a format that differs from the file's first page.
            getLastFinfo().addPage(format, colorMode, compression);
        }
        /* non-jd:例外：OutOfMemoryError
         * 例外OutOfMemoryErrorを取得した場合、ログ出力し、転送制御エラーコード1を返却する（処理終了）。*/
        catch (OutOfMemoryError e) {
            logger.severe("throw OutOfMemoryError: " + e.getMessage());
            e.printStackTrace();
            return RETVAL_OUT_OF_MEMORY_FAIL;
        }
        /* non-jd:例外：VirtualMachineError
        * 例外VirtualMachineErrorを取得した場合、ログ出力し、転送制御エラーコード2を返却する（処理終了）。*/
        catch (VirtualMachineError e) {
            logger.severe("throw VirtualMachineError: " + e.getMessage());
            e.printStackTrace();
            return RETVAL_JVM_INTERNAL_FAIL;
        }
        /* non-jd:例外：その他例外
         * 上記以外の例外を取得した場合、ログ出力し、転送制御エラーコード17を返却する（処理終了）。*/
        catch (Throwable t) {
            logger.severe("throw: " + t.getMessage());
            t.printStackTrace();
            return RETVAL_FW_OTHER_FAIL;
        }

        return OK;
    }

    /* non-jd:データ書き込み処理
     * 受け取ったデータをFileTransferFileInfo addData()に渡す。*/
    public int putData(byte[] data) {
        try {
            // Data goes to the newest file even when startOfPage was never called; an IOException
            // from opening or writing the file maps to RETVAL_FW_HDD_FAIL.
            getLastFinfo().addData(data);
        }
        /* non-jd:例外：OutOfMemoryError
         * 例外OutOfMemoryErrorを取得した場合、ログ出力し、転送制御エラーコード1を返却する（処理終了）。*/
        catch (OutOfMemoryError e) {
            logger.severe("throw OutOfMemoryError: " + e.getMessage());
            e.printStackTrace();
            return RETVAL_OUT_OF_MEMORY_FAIL;
        }
        /* non-jd:例外：VirtualMachineError
        * 例外VirtualMachineErrorを取得した場合、ログ出力し、転送制御エラーコード2を返却する（処理終了）。*/
        catch (VirtualMachineError e) {
            logger.severe("throw VirtualMachineError: " + e.getMessage());
            e.printStackTrace();
            return RETVAL_JVM_INTERNAL_FAIL;
        }
        /* non-jd:例外：IOException
         * 例外IOExceptionを取得した場合、ログ出力し、転送制御エラーコード18を返却する（処理終了）。*/
     
        catch (IOException e) {
            logger.severe("throw IOException: " + e.getMessage());
            e.printStackTrace();
            return RETVAL_FW_HDD_FAIL;
        }
        /* non-jd:例外：その他例外
         * 上記以外の例外を取得した場合、ログ出力し、転送制御エラーコード17を返却する（処理終了）。*/
        catch (Throwable t) {
            logger.severe("throw: " + t.getMessage());
            t.printStackTrace();
            return RETVAL_FW_OTHER_FAIL;
        }

        return OK;
    }

    /* non-jd:ネットワークデバイスプラグインsendFileメソッド呼び出し処理 　
     * 現在のファイルを閉じ、ネットワークデバイスプラグインsendFileメソッドを呼び出す。*/
    public int endOfFile() {

        try {
            // The stream is closed before sendFile, so the file is complete when the plugin
            // receives it; a failure to close returns RETVAL_FW_HDD_FAIL without calling the
            // plugin.
            getLastFinfo().close();
            logger.info("bytes=" + getLastFinfo().getByte() + ", call sendFile()");
            plugin.sendFile(jinfo, rinfo, getLastFinfo());
        }
        /* non-jd:例外：ネットワークデバイスプラグイン 例外TransferExceptionの取得
         * ネットワークデバイスプラグインから例外TransferExceptionを取得した場合、そのメッセージ(TransferException.getMsg)、エラーコード(TransferException.getCode)を
         * ログに出力し、メッセージをジョブ情報の説明に設定し、エラーコードに応じた、転送制御エラーコードを返却する（処理終了）。
         * */
        catch (TransferException e) {
            logger.severe("throw TransferException, msg: " + e.getMsg() + ", code: " + e.getCode());
            if (e.getMsg() != null) {
                jinfo.setPropertyDescription(e.getMsg());
            }
            return mapErrorCode(e.getCode());
        }
        /* non-jd:例外：ネットワークデバイスプラグイン OutOfMemoryError
         * ネットワークデバイスプラグインから例外OutOfMemoryErrorを取得した場合、ログ出力し、転送制御エラーコード1を返却する（処理終了）。*/
        catch (OutOfMemoryError e) {
            logger.severe("throw OutOfMemoryError: " + e.getMessage());
            e.printStackTrace();
            return RETVAL_OUT_OF_MEMORY_FAIL;
        }
        /* non-jd:例外：ネットワークデバイスプラグイン VirtualMachineError
        * ネットワークデバイスプラグインから例外VirtualMachineErrorを取得した場合、ログ出力し、転送制御エラーコード2を返却する（処理終了）。*/
        catch (VirtualMachineError e) {
            logger.severe("throw VirtualMachineError: " + e.getMessage());
            e.printStackTrace();
            return RETVAL_JVM_INTERNAL_FAIL;
        }
        /* non-jd:例外：IOException
         * 例外IOExceptionを取得した場合、ログ出力し、転送制御エラーコード18を返却する（処理終了）。*/
        catch (IOException e) {
            logger.severe("throw IOException: " + e.getMessage());
            e.printStackTrace();
            return RETVAL_FW_HDD_FAIL;
        }
        /* non-jd:例外：ネットワークデバイスプラグイン その他例外
         * ネットワークデバイスプラグインから上記以外の例外を取得した場合、ログ出力し、転送制御エラーコード15を返却する（処理終了）。*/
        catch (Throwable t) {
            logger.severe("throw: " + t.getMessage());
            t.printStackTrace();
            return RETVAL_PLUG_IN_OTHER_FAIL;
        }

        return OK;
    }

    /* non-jd:ネットワークデバイスプラグイン jobEndメソッド呼び出し処理
     * ネットワークデバイスプラグインjobEndメソッドを呼び出し、ジョブディレクトリを削除する。*/
    public int jobEnd() {

        try {
            // plugin is null when initialize could not obtain it; the directory cleanup in the
            // finally block still runs.
            if (plugin != null) {
                logger.info("call jobEnd()");
                plugin.jobEnd(jinfo, rinfo);
            } else {
                logger.info("plugin is null. do not call jobEnd()");
            }
        }
        /* non-jd:例外：ネットワークデバイスプラグイン 例外TransferExceptionの取得
         * 例外TransferExceptionを取得した場合、そのメッセージ(TransferException.getMsg)、エラーコード(TransferException.getCode)を
         * ログに出力し、メッセージをジョブ情報の説明に設定し、エラーコードに応じた、転送制御エラーコードを返却する（処理終了）。*/
        catch (TransferException e) {
            logger.severe("throw TransferException, msg: " + e.getMsg() + ", code: " + e.getCode());
            if (e.getMsg() != null) {
                jinfo.setPropertyDescription(e.getMsg());
            }
            return mapErrorCode(e.getCode());
        }
        /* non-jd:例外：ネットワークデバイスプラグイン OutOfMemoryError
         * ネットワークデバイスプラグインから例外OutOfMemoryErrorを取得した場合、ログ出力し、転送制御エラーコード1を返却する（処理終了）。*/
        catch (OutOfMemoryError e) {
            logger.severe("throw OutOfMemoryError: " + e.getMessage());
            e.printStackTrace();
            return RETVAL_OUT_OF_MEMORY_FAIL;
        }
        /* non-jd:例外：ネットワークデバイスプラグイン VirtualMachineError
        * ネットワークデバイスプラグインから例外VirtualMachineErrorを取得した場合、ログ出力し、転送制御エラーコード2を返却する（処理終了）。*/
        catch (VirtualMachineError e) {
            logger.severe("throw VirtualMachineError: " + e.getMessage());
            e.printStackTrace();
            return RETVAL_JVM_INTERNAL_FAIL;
        }
        /* non-jd:例外：ネットワークデバイスプラグイン その他例外
         * ネットワークデバイスプラグインから上記以外の例外を取得した場合、ログ出力し、転送制御エラーコード15を返却する（処理終了）。*/
        catch (Throwable t) {
            logger.severe("throw: " + t.getMessage());
            t.printStackTrace();
            return RETVAL_PLUG_IN_OTHER_FAIL;
        } finally {
            // This runs on every path, including each catch's return, so the job directory is
            // deleted even when jobEnd fails. The return code from the try or catch is kept.
            // A file still open (putData without endOfFile, e.g. an aborted job) is closed first.
            if (finfoList != null && finfoList.size() > 0) {
                try {
                    // Closing a FileOutputStream that endOfFile already closed has no effect, so
                    // this also runs after a normal endOfFile.
                    getLastFinfo().close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // jobDirPath stays null when initialize stopped before building the path, for example
            // after a failed plugin lookup.
            if (jobDirPath != null) {
                if (dbgOut) {logger.info("delete " + jobDirPath);}
                delete(new File(jobDirPath));
            } else {
                logger.info("jobDirPath is null. do not call delete()");
            }
        }

        return OK;
    }

    /* non-jd:ネットワークデバイスプラグイン jobAbortメソッド呼び出し処理
     * ネットワークデバイスプラグインjobAbortメソッドを呼び出す。*/
    public int jobAbort() {
        try {
            logger.info("call jobAbort()");
            // There is no null check and no cleanup here: a null plugin ends in the Throwable
            // catch with RETVAL_PLUG_IN_OTHER_FAIL, and the job directory is removed only by
            // jobEnd.
            plugin.jobAbort(jinfo);
        }
        /* non-jd:例外：ネットワークデバイスプラグイン 例外TransferExceptionの取得
         * 例外TransferExceptionを取得した場合、そのメッセージ(TransferException.getMsg)、エラーコード(TransferException.getCode)を
         * ログに出力し、メッセージをジョブ情報の説明に設定し、エラーコードに応じた、転送制御エラーコードを返却する（処理終了）。*/
        catch (TransferException e) {
            logger.severe("throw TransferException, msg: " + e.getMsg() + ", code: " + e.getCode());
            if (e.getMsg() != null) {
                jinfo.setPropertyDescription(e.getMsg());
            }
            return mapErrorCode(e.getCode());
        }
        /* non-jd:例外：ネットワークデバイスプラグイン OutOfMemoryError
         * ネットワークデバイスプラグインから例外OutOfMemoryErrorを取得した場合、ログ出力し、転送制御エラーコード1を返却する（処理終了）。*/
        catch (OutOfMemoryError e) {
            logger.severe("throw OutOfMemoryError: " + e.getMessage());
            e.printStackTrace();
            return RETVAL_OUT_OF_MEMORY_FAIL;
        }
        /* non-jd:例外：ネットワークデバイスプラグイン VirtualMachineError
        * ネットワークデバイスプラグインから例外VirtualMachineErrorを取得した場合、ログ出力し、転送制御エラーコード2を返却する（処理終了）。*/
        catch (VirtualMachineError e) {
            logger.severe("throw VirtualMachineError: " + e.getMessage());
            e.printStackTrace();
            return RETVAL_JVM_INTERNAL_FAIL;
        }
        /* non-jd:例外：ネットワークデバイスプラグイン その他例外
         * ネットワークデバイスプラグインから上記以外の例外を取得した場合、ログ出力し、転送制御エラーコード15を返却する（処理終了）。*/
        catch (Throwable t) {
            logger.severe("throw: " + t.getMessage());
            t.printStackTrace();
            return RETVAL_PLUG_IN_OTHER_FAIL;
        }

        return OK;
    }

    /**
     * デバッグ出力を有効にする
     */
    public void enableDebugOut() {
        // The switch covers only this object's later steps; TransferJobInfo picks it up only if it
        // is turned on before initialize.
        dbgOut = true;
        logger.info("dbgOut is on");
    }

    /**
     * デバッグ出力を無効にする
     */
    public void disableDebugOut() {
        dbgOut = false;
    }

    private FileTransferFileInfo getLastFinfo() {
        // Callers need finfoList to be non-null and non-empty; otherwise this throws, and the
        // caller's Throwable catch turns that into a return code.
        return (FileTransferFileInfo)finfoList.get(finfoList.size() - 1);
    }

    /**
     * Matches NUM_DIGIT_FILENAME: 99999999 is the largest number with 8 decimal digits, so every
     * file number fits that width.
     */
    private static final int MAX_NUM_FILE = 99999999;
    private static final int NUM_DIGIT_FILENAME = 8;

    /**
     * FileTransferableを実装するプラグイン
     */
    private FileTransferable plugin = null;

    /**
     * ジョブ情報
     */
    private TransferJobInfo jinfo = null;

    /**
     * ジョブ記録情報
     */
    private TransferRecordInfo rinfo = null;

    /**
     * 転送されるファイルに関する情報のリスト
     */
    private ArrayList finfoList = null;

    /**
     * Set by initialize to the per-job directory; while it is still null, jobEnd skips the delete.
     */
    private String jobDirPath = null;

    /**
     * Controls only the extra info logs; failures are logged with severe whether it is on or off.
     */
    private boolean dbgOut = false;

    private static String loggerName;
    static private Logger logger;

    private static final String LOGGER_NAME_PROP = "jp.co.beltelio.xcp.framework.loggername";

    static {
        // Read once when the class loads, so every instance logs to the logger named by this
        // system property, or by this class's name when the property is unset; changing the
        // property later has no effect.
        loggerName = System.getProperty(LOGGER_NAME_PROP, FileTransferControl.class.getName());
        logger = Logger.getLogger(loggerName);
    }

}
