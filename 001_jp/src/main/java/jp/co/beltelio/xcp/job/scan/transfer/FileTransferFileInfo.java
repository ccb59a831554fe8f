/*
 * Describes one output file of a scan transfer: its path, its page count, the format, color mode
 * and compression agreed across its pages, and the number of bytes written so far.
 * FileTransferControl creates one per startOfFile through the package-private constructor, feeds
 * it pages with addPage and bytes with addData, and closes it before handing it to the plugin's
 * sendFile, which reads the public getters. Format, color mode and compression stay -1 until the
 * first page is added.
 */
package jp.co.beltelio.xcp.job.scan.transfer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileTransferFileInfo {
    /**
     * ファイルのデータフォーマットを「TIFF」とする定数です。
     */
    public static final int FORMAT_TIFF = 0;

    /**
     * ファイルのデータフォーマットを「JFIF」とする定数です。
     */ 
    public static final int FORMAT_JFIF = 1;

    /**
     * ファイルのデータフォーマットを「PDF」とする定数です。
     */ 
    public static final int FORMAT_PDF = 2;

    /**
     * ファイルのデータフォーマットを「PDF/A」とする定数です。
     */ 
    public static final int FORMAT_PDF_A = 3;

    /**
     * ファイルのデータフォーマットを「XDW」とする定数です。
     */ 
    public static final int FORMAT_XDW = 4;

    /**
     * ファイルのデータフォーマットを「XPS」とする定数です。
     */ 
    public static final int FORMAT_XPS = 5;

    /**
     * ファイルのデータフォーマットを「Word(doc)」とする定数です。
     */ 
    public static final int FORMAT_MSWORD_DOC = 6;

    /**
     * ファイルのデータフォーマットを「Excel(xls)」とする定数です。
     */ 
    public static final int FORMAT_MSEXCEL_XLS = 7;

    /**
     * カラーモードを「BW」するを表す定数です。
     */
    public static final int COLOR_MODE_BW = 0;

    /**
     * カラーモードを「グレースケール」するを表す定数です。
     */
    public static final int COLOR_MODE_GRAYSCALE = 1;

    /**
     * カラーモードを「フルカラー」するを表す定数です。
     */
    public static final int COLOR_MODE_FULLCOLOR = 2;

    /**
     * カラーモードを「ＮColor」するを表す定数です。
     */
    public static final int COLOR_MODE_NCOLOR = 3;

    /**
     * カラーモード「混在(Mixed)」を表す定数です。
     */
    public static final int COLOR_MODE_MIXED = 4;

    /**
     * 「無圧縮」を表す定数です。
     */
    public static final int COMPRESSION_NONE = 0;

    /**
     * 「MH」法を表す定数です。
     */
    public static final int COMPRESSION_MH = 1;

    /**
     * 「MMR」法を表す定数です。
     */
    public static final int COMPRESSION_MMR = 2;

    /**
     * 「JPEG」法を表す定数です。
     */
    public static final int COMPRESSION_JPEG = 3;

    /**
     * 「Flate + JPEG」を表す定数です。
     */
    public static final int COMPRESSION_FLATED_JPEG = 4;

    /**
     * 「JBIG」法を表す定数です。
     */
    public static final int COMPRESSION_JBIG = 5;

    /**
     * 「JBIG2」法を表す定数です。
     */
    public static final int COMPRESSION_JBIG2 = 6;

    /**
     * 「MRC」法を表す定数です。
     */
    public static final int COMPRESSION_MRC = 7;

    /**
     * 圧縮方式混在を表す定数です。
     */
    public static final int COMPRESSION_MIXED = 8;

    /**
     * Nothing is opened or created on disk here; the file at path comes into being with the first
     * addData.
     */
    FileTransferFileInfo(String path) {
        bytes = 0;
        format = -1;
        colorMode = -1;
        compression = -1;
        page = 0;
        os = null;
        this.path = path;
    }

    /**
     * このファイルのデータフォーマットを取得します。
     * <p>
     * データフォーマットはFileTransferFileInfo.FORMAT_で始まる定数のいずれかになります。ページ未追加の場合は-1です。
     * @return データフォーマット
     * @see #FORMAT_TIFF
     * @see #FORMAT_JFIF
     * @see #FORMAT_PDF
     */
    public int getFormat() {
        return format;
    }

    /**
     * このファイルの画像のカラーモードを取得します。
     * <p>
     * カラーモードはFileTransferFileInfo.COLOR_MODE_で始まる定数のいずれかになります。ページごとに異なる場合はFileTransferFileInfo.COLOR_MODE_MIXEDを返します。
     * @return カラーモード
     * @see #COLOR_MODE_BW
     * @see #COLOR_MODE_GRAYSCALE
     * @see #COLOR_MODE_FULLCOLOR
     * @see #COLOR_MODE_MIXED
     */
    public int getColorMode() {
        return colorMode;
    }

    /**
     * このファイルの画像の圧縮方式を取得します。
     * <p>
     * 圧縮方式はFileTransferFileInfo.COMPRESSION_で始まる定数のいずれかになります。ページごとに異なる場合はFileTransferFileInfo.COMPRESSION_MIXEDを返します。
     * @return 画像の圧縮方式
     * @see #COMPRESSION_NONE
     * @see #COMPRESSION_MH
     * @see #COMPRESSION_MMR
     * @see #COMPRESSION_JPEG
     * @see #COMPRESSION_MIXED
     */
    public int getCompression() {
        return compression;
    }

    /**
     * このファイルのページ数を取得します。
     * @return ページ数
     */
    public int getPageNum() {
        return page;
    }

    /**
     * このファイルの転送中に利用する保存先のファイルパス名を返します。
     * <p>
     * 本メソッドの戻り値となるファイルに対しアクセスし、ファイルの持つ内容を更新したり、<br>
     * ファイルの内容をコピーしたりすることが出来ます。
     * @return 保存先ファイルパス名
     */
    public String getFilePath() {
        return path;
    }

    /**
     * このファイルにページを追加します。
     * <p>
     * 最初のページでフォーマット、カラーモード、圧縮方式を決定します。
     * 以降のページでフォーマットが異なる場合は例外となり、カラーモードまたは圧縮方式が異なる場合は混在とします。
     * @param format データフォーマット
     * @param colorMode カラーモード
     * @param compression 圧縮方式
     * @exception IllegalArgumentException フォーマットが先頭ページと異なる場合
     */
    void addPage(int format, int colorMode, int compression) throws IllegalArgumentException {
        // Example: pages (PDF, BW, JPEG) then (PDF, GRAYSCALE, JPEG) leave format PDF, colorMode
        // COLOR_MODE_MIXED and compression JPEG. A third page in TIFF throws before page is
        // incremented, so the count stays 2.
        if (page == 0) {
            this.format = format;
            this.colorMode = colorMode;
            this.compression = compression;
        } else {
            if (this.format != format) {
                throw new IllegalArgumentException("invalid format: this.format=" + this.format + ", format=" + format);
            }

            if (this.colorMode != colorMode) {
                // Once set, MIXED persists: any later page either differs and sets MIXED again, or
                // passes MIXED itself.
                this.colorMode = FileTransferFileInfo.COLOR_MODE_MIXED;
            }

            if (this.compression != compression) {
                this.compression = FileTransferFileInfo.COMPRESSION_MIXED;
            }
        }
        page++;
    }

    /**
     * The stream opens on the first data only. bytes is an int, so totals above Integer.MAX_VALUE
     * wrap negative.
     */
    void addData(byte[] data) throws IOException {
        if(os == null) {
            os = new FileOutputStream(path);
        }

        // bytes is increased before the write, so if write throws, the count already includes that
        // chunk.
        bytes += data.length;
        os.write(data);
    }

    void close() throws IOException {
        // os is not reset to null, so a second close calls close again, which has no effect on a
        // FileOutputStream. addData after close writes to the closed stream and throws
        // IOException.
        if (os != null) {
            os.close();
        }
    }

    void removeFile() {
        // Callers get no result: neither a false return from delete nor any throwable is passed
        // on, and throwables are only printed.
        try {
            File file = new File(path);
            if (file.exists()) {
                file.delete();
            }

        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    int getByte()
    {
        // The total length of all arrays passed to addData for this file, which endOfFile logs
        // before sendFile.
        return bytes;
    }

    private int format;

    private int colorMode;

    private int compression;

    private int page;

    private String path;

    /**
     * Opened by the first addData and closed by close; it stays null while no data has been
     * written.
     */
    private FileOutputStream os;

    private int bytes;
}
