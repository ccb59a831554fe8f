package jp.co.beltelio.xcp.job.scan.transfer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.channels.FileChannel;

import jp.co.beltelio.xcp.plugin.api.XprFacade;
import jp.co.beltelio.xcp.plugin.api.XprFacadeException;
import jp.co.beltelio.xcp.plugin.repository.PluginDescriptor;

/**
 * Base for scan transfer jobs. Each hook below does nothing and returns OK until a subclass
 * overrides it. Callers get OK (0) or one of the RETVAL_* codes (1 to 18).
 */
public abstract class TransferControl {

    //------------------------------------
    //Constant
    //------------------------------------

    /**
     *  Return Value: {@value}
     */
    public final static int OK = 0;

    /**
     *  Return Value: {@value}
     */
    public final static int RETVAL_OUT_OF_MEMORY_FAIL = 1;

    /**
     *  Return Value: {@value}
     */
    public final static int RETVAL_JVM_INTERNAL_FAIL = 2;

    /**
     *  Return Value: {@value}
     */
    public final static int RETVAL_SERVICE_NOT_AVAILABLE_FAIL = 3;

    /**
     *  Return Value: {@value}
     */
    public final static int RETVAL_PLUG_IN_NOT_AVAILABLE_FAIL = 4;

    /**
     *  Return Value: {@value}
     */
    public final static int RETVAL_INVALID_PLUG_IN_FAIL = 5;

    /**
     *  Return Value: {@value}
     */
    public final static int RETVAL_PLUG_IN_CONNECTION_FAIL = 6;

    /**
     *  Return Value: {@value}
     */
    public final static int RETVAL_PLUG_IN_AUTHENTICATION_FAIL = 7;

    /**
     *  Return Value: {@value}
     */
    public final static int RETVAL_PLUG_IN_ACCESS_FAIL = 8;

    /**
     *  Return Value: {@value}
     */
    public final static int RETVAL_PLUG_IN_DISK_FULL_FAIL = 9;

    /**
     *  Return Value: {@value}
     */
    public final static int RETVAL_PLUG_IN_DISK_ERROR = 10;

    /**
     *  Return Value: {@value}
     */
    public final static int RETVAL_PLUG_IN_CONNECTION_TIMEOUT_FAIL = 11;

    /**
     *  Return Value: {@value}
     */
    public final static int RETVAL_PLUG_IN_INVALID_DEVICE_PROPERTY_FAIL = 12;

    /**
     *  Return Value: {@value}
     */
    public final static int RETVAL_PLUG_IN_XML_FAIL = 13;

    /**
     *  Return Value: {@value}
     */
    public final static int RETVAL_PLUG_IN_INTERNAL_FAIL = 14;

    /**
     *  Return Value: {@value}
     */
    public final static int RETVAL_PLUG_IN_OTHER_FAIL = 15;

    /**
     *  Return Value: {@value}
     */
    public final static int RETVAL_PLUG_IN_CANCELED = 16;

    /**
     *  Return Value: {@value}
     */
    public final static int RETVAL_FW_OTHER_FAIL = 17;

    /**
     *  Return Value: {@value}
     */
    public final static int RETVAL_FW_HDD_FAIL  = 18;

    /**
     *  Directory Name: {@value}
     */
    protected final static String FW_DIR_NAME = "xcp_transfer_fw";

    /**
     *  Max numbers of file: {@value}
     */
    protected final static int MAX_NUM_FILE = 99999999;

    /**
     *  FileTransferable main class name.
     */
    private static String fileTransferPluginMainClassName = "jp.co.beltelio.xcp.job.transfer.FileTransferable";


    //------------------------------------
    //Public Methods
    //------------------------------------

    /**
     * Initialization of the transfer job.
     * 
     * @param dn document name
     * @param totalPageNum total page number
     * @param propertyFilePath property file path
     */
    public int initialize(String dn, int totalPageNum, String propertyFilePath) { return OK; }

    /**
     * Job start process.
     */
    public int jobStart() { return OK; }

    /**
     * Start of data.
     */
    public int startOfData() { return OK; };

    /**
     * Start of file (document).
     */
    public int startOfFile() { return OK; };

    /**
     * Start of page.
     * 
     * @param numOfPixelsHeightWise pixel number of page height wise.
     * @param numOfPixelsWidthWise pixel number of page width wise.
     * @param resolutionOfData resolution pixel/inch
     */
    public int startOfPage(int numOfPixelsHeightWise, int numOfPixelsWidthWise, int resolutionOfData) { return OK; };

    /**
     * Outputs the data which is represented by the given byte object. 
     * 
     * @param datum page data.
     */
    public int putData(byte[] datum) { return OK; };

    /**
     * End of page.
     */
    public int endOfPage() { return OK; };

    /**
     * End of file (document).
     */
    public int endOfFile() { return OK; };

    /**
     * End of data.
     */
    public int endOfData() { return OK; };

    /**
     * Job end process.
     */
    public int jobEnd() { return OK; }

    /**
     * Job abort process
     */
    public int jobAbort() { return OK; }


    //------------------------------------
    //Protected Methods
    //------------------------------------

    /**
     * 10進数の文字列を取得します。
     * 桁数に満たない場合は左に0が埋め込まれます。
     * 
     * @param val   値
     * @param digit  取得する桁数
     * 
     * @return 桁数で表現された10進数の文字列
     */
    protected String toDecimalStr(int val, int digit) {
        // Builds the string from the lowest digit up, prepending each one. For example, val=123
        // and digit=5 give "00123", and val=123456 and digit=3 give "456": higher digits are
        // dropped, not kept.
        String ret = "";
        for (int i = 0; i < digit; i++) {
            int base = 10;
            for (int j = 0; j < i; j++) {
                base *= 10;
            }
            // With base = 10^(i+1), this picks the i-th decimal digit. For example, 123 % 100 / 10
            // = 2.
            ret = String.valueOf(val % base / (base / 10)) + ret;
        }
        return ret;
    }

    /**
     * FWに残っている作業ファイルを削除します。
     * 
     * @return 実行結果
     *          0 : 正常
     *          -1 : 異常発生
     */
    public static int clean() {
        // Any Throwable, including one from listPlugin, ends in -1 after a stack trace. A delete
        // failure inside the loop does not, because delete catches its own.
        try {
            PluginDescriptor[] pluginArray = XprFacade.listPlugin();
            for (int i = 0; i < pluginArray.length; i++) {
                // FileTransfer Plugin 判定
                if (fileTransferPluginMainClassName.equals(pluginArray[i].getMainClassName())) {
                    // ディレクトリの削除
                    String workDirPath = getWorkDirPath(pluginArray[i]);
                    // Only plugins whose main class is the FileTransferable name have their work
                    // directory removed. A directory that does not exist is skipped quietly.
                    delete(new File(workDirPath));
                }
            }
            return OK;
        } catch (Throwable t) {
            t.printStackTrace();
            return -1;
        }
    }

    /**
     * ファイル／ディレクトリを削除します。（再帰で削除）
     * 
     * @param targetFile 削除対象のファイル／ディレクトリ
     */
    protected static void delete(File targetFile) {
        try {
            // A missing target is not an error, so cleaning twice is harmless.
            if (!targetFile.exists()) return;

            if (targetFile.isFile()) {
                targetFile.delete();
            }

            // Children are removed first because File.delete does not remove a non-empty
            // directory.
            if (targetFile.isDirectory()) {
                File[] childFiles = targetFile.listFiles();
                for (int i = 0; i < childFiles.length; i++) {
                    delete(childFiles[i]);
                }
                targetFile.delete();
            }
        } catch (Throwable t) {
            // Failures are only printed. The caller is not told, and clean() still returns OK.
            t.printStackTrace();
        }

    }

    /**
     * FWの作業ディレクトリパスを取得します。
     * 
     * @param pluginId プラグインID
     * 
     */
    protected static String getWorkDirPath(String pluginId) 
    throws XprFacadeException {
        // Looks up the descriptor by plugin ID. XprFacadeException from the lookup passes to the
        // caller.
        return getWorkDirPath(XprFacade.getPlugin(pluginId));
    }

    /**
     * FWの作業ディレクトリパスを取得します。
     * 
     * @param pluginDescriptor プラグイン定義オブジェクト
     * 
     */
    protected static String getWorkDirPath(PluginDescriptor pluginDescriptor) {
        // 作業ファイル（仮）のパスを取得
        File tempWorkFile = pluginDescriptor.getWorkFile("tmp.txt");
        // The work file name is used only to find the plugin's work directory. If getWorkFile
        // gives ".../work/tmp.txt", this returns ".../work/xcp_transfer_fw".
        return tempWorkFile.getParent() + "/" + FW_DIR_NAME;
    }

    /**
     * ファイルコピー
     * 
     * @param srcPath コピー元のファイルパス
     * @param dstPath コピー先のファイルパス
     * 
     * @exception IOException ファイルコピーエラー
     */
    protected static void copyFile (String srcPath, String dstPath) 
    throws IOException {
        // The destination is created, or truncated if it exists, as soon as this stream opens.
        FileChannel srcChannel = new FileInputStream(srcPath).getChannel();
        FileChannel dstChannel = null;

        try {
            dstChannel = new FileOutputStream(dstPath).getChannel();
            // Copies from position 0 over the source size as read at this moment.
            srcChannel.transferTo( 0, srcChannel.size(), dstChannel );
        } finally {
            srcChannel.close();
            if (dstChannel != null) dstChannel.close();
        }
    }

    /**
     * エラーコードを変換します。
     * 
     * @param retValue エラーコード
     * 
     * @return 変換後のエラーコード
     */
    protected static int mapErrorCode(int retValue) {
        // Turns a TransferException code (negative) into a RETVAL_* return value.
        switch (retValue) {
        case TransferException.CONNECTION_ERROR:
            return RETVAL_PLUG_IN_CONNECTION_FAIL;
        case TransferException.AUTHENTICATION_ERROR:
            return RETVAL_PLUG_IN_AUTHENTICATION_FAIL;
        case TransferException.ACCESS_ERROR:
            return RETVAL_PLUG_IN_ACCESS_FAIL;
        case TransferException.DISK_FULL_ERROR:
            return RETVAL_PLUG_IN_DISK_FULL_FAIL;
        case TransferException.DISK_ERROR:
            return RETVAL_PLUG_IN_DISK_ERROR;
        case TransferException.CONNECTION_TIMEOUT_ERROR:
            return RETVAL_PLUG_IN_CONNECTION_TIMEOUT_FAIL;
        case TransferException.INVALID_DEVICE_PROPERTY_ERROR:
            return RETVAL_PLUG_IN_INVALID_DEVICE_PROPERTY_FAIL;
        case TransferException.XML_ERROR:
            return RETVAL_PLUG_IN_XML_FAIL;
        case TransferException.PLUGIN_INTERNAL_ERROR:
            return RETVAL_PLUG_IN_INTERNAL_FAIL;
        case TransferException.CANCELED:
            return RETVAL_PLUG_IN_CANCELED;
        // PLUGIN_OTHER_ERROR and any code not listed end up as RETVAL_PLUG_IN_OTHER_FAIL (15).
        default:
            return RETVAL_PLUG_IN_OTHER_FAIL;
        }
    }

    /**
     * ＜jt:PluginParameters＞ タグを削除します。
     * 
     * 2つのファイルのエンコードはUTF-8である必要があります。
     * 
     * @param srcXmlPath ＜jt:PluginParameters＞ タグを含むxmlファイルのパス
     * @param dstXmlPath ＜jt:PluginParameters＞ タグを削除したファイルを保存するパス
     * 
     * @throws IOException IOエラーが発生した場合
     */
    protected static void removeJtTag(String srcXmlPath, String dstXmlPath) 
    throws IOException {

        BufferedReader reader = null;
        OutputStreamWriter outputStreamWriter = null;

        // XMLデータから＜jt:PluginParameters＞ タグを抜きだす
        try {
            // The start tag must match exactly, including this namespace declaration and attribute
            // quoting. A tag written any other way is not found.
            String startJtTag = "<jt:PluginParameters xmlns:jt=\"http://www.vendor.example/2003/12/ssm/jobTemplate\">";
            String endJtTag = "</jt:PluginParameters>";

            reader = new BufferedReader(new InputStreamReader((new FileInputStream(srcXmlPath)), "UTF-8"));
            outputStreamWriter = new OutputStreamWriter(new FileOutputStream(dstXmlPath), "UTF-8");


            String xmlText = "";

            // The whole file is read into memory. Every line ending becomes "\n", whatever the
            // source used.
            while (reader.ready()) {
                xmlText += reader.readLine() + "\n";
            }

            // Only the first start tag and the first end tag count. The start tag must come before
            // the end tag.
            int from = xmlText.indexOf(startJtTag);
            int to = xmlText.indexOf(endJtTag);
            // Only the content between the tags is written. The tags themselves are dropped.
            String newXml = xmlText.substring(from + startJtTag.length() , to);

            outputStreamWriter.write(newXml, 0, newXml.length());


        } finally {
            if (reader != null) reader.close();
            if (outputStreamWriter != null) outputStreamWriter.close();
        }
    }

}
