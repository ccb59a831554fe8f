/*
 * Reads config server settings from RSC resource entries, each addressed by a chain number and a
 * link number, and applies fallbacks. On Linux each getter returns a fixed value without reading
 * RSC. Elsewhere, mode flags are read as shorts and are true only when the value is 1. Ports,
 * timeout and connection limit are read as ints and replaced by their defaults when the read
 * yields -1. A read yields -1 whenever the entry's type is not the expected one, so a wrongly
 * typed entry turns a flag off and a number to its default.
 */
package jp.co.beltelio.xcp.webserver;

import java.util.logging.Logger;

import jp.co.beltelio.xcp.sys.Rsc;
import jp.co.beltelio.xcp.sys.Rsctype;

/**
 * リソースから DS等の設定に必要な値を取得する<br>
 */
public class ConfigServerRsc {
    /** RSCのチェーン番号 */
    private static final int CHAIN_NO_SYSTEM = 700;
    /** RSCのリンク番号(SSLモード有効無効) */
    private static final int LINK_NO_SSL_MODE = 437;
    /** RSCのリンク番号(XCPモード有効無効) */
    private static final int LINK_NO_XCP_MODE = 495;
    /** RSCのリンク番号(コンフィグサーバモード有効無効) */
    private static final int LINK_NO_CONFIG_SERVER_MODE = 878;
    /** RSCのリンク番号(コンフィグサーバポート番号) */
    private static final int LINK_NO_CONFIG_SERVER_PORT = 882;
    /** RSCのリンク番号(コンフィグサーバＳＳＬポート番号) */
    private static final int LINK_NO_CONFIG_SERVER_SSL_PORT = 879;
    /** RSCのリンク番号(サーバセッションタイムアウト秒) */
    private static final int LINK_NO_CONFIG_SERVER_SESSION_TIMEOUT = 880;
    /** RSCのリンク番号(サーバセッション最大接続数) */
    private static final int LINK_NO_CONFIG_SERVER_SESSION_MAX_CONNECT = 881;
    
    /** コンフィグサーバのデフォルトポート番号 */
    private static final int DEFAULT_CONFIG_SERVER_PORT = 58001;
    /** コンフィグサーバのデフォルトＳＳＬポート番号 */
    private static final int DEFAULT_CONFIG_SERVER_SSL_PORT = 58501;
    
    /** サーバセッションタイムアウト秒のデフォルト値 */
    private static final int DEFAULT_CONFIG_SERVER_SESSION_TIMEOUT = 30;
    
    /** サーバセッション最大接続数のデフォルト値 */
    private static final int DEFAULT_CONFIG_SERVER_SESSION_MAX_CONNECT = 5;

    /** インスタンス */
    private static ConfigServerRsc instance = null;
    
    private static String loggerName = System.getProperty("jp.co.beltelio.xcp.framework.loggername", ConfigServerRsc.class.getName());
    private static Logger logger = Logger.getLogger(loggerName);
    
    protected ConfigServerRsc() {
    }
    
    /**
     * インスタンスの取得<br>
     * @return インスタンス
     */
    public static ConfigServerRsc getInstance() {
        // The instance is created on the first call and then reused; it holds no values, so every
        // getter call reads again.
        if (instance == null) {
            instance = new ConfigServerRsc();
        }
        return instance;
    }
    
    /**
     * SSLモード有効無効の判定<br>
     * RSCからSSLモード有効無効の設定値を取得して論理値に変換<br>
     * Linuxの場合は固定値を使用する<br>
     * @return true: 有効<br>
     *        false: 無効<br>
     */
    public boolean isSslMode() {
        short value = -1;
        if (System.getProperty("os.name").equals("Linux")) {
            // On Linux SSL mode is fixed off, while the XCP and config server modes below are
            // fixed on.
            value = 0;
        } else {
            value = getRscShort(CHAIN_NO_SYSTEM, LINK_NO_SSL_MODE);
        }
        return convertShortToBoolean(value);
    }
    
    /**
     * XCPランチャモード有効無効の判定<br>
     * RSCからXCPランチャモード有効無効の設定値を取得して論理値に変換<br>
     * Linuxの場合は固定値を使用する<br>
     * @return true: 有効<br>
     *        false: 無効<br>
     */
    public boolean isXcpMode() {
        short value = -1;
        if (System.getProperty("os.name").equals("Linux")) {
            value = 1;
        } else {
            value = getRscShort(CHAIN_NO_SYSTEM, LINK_NO_XCP_MODE);
        }
        return convertShortToBoolean(value);
    }
    
    /**
     * コンフィグサーバモード有効無効の判定<br>
     * RSCからコンフィグサーバーモード有効無効の設定値を取得して論理値に変換<br>
     * Linuxの場合は固定値を使用する<br>
     * @return true: 有効<br>
     *        false: 無効<br>
     */
    public boolean isConfigServerMode() {
        short value = -1;
        if (System.getProperty("os.name").equals("Linux")) {
            value = 1;
        } else {
            value = getRscShort(CHAIN_NO_SYSTEM, LINK_NO_CONFIG_SERVER_MODE);
        }
        return convertShortToBoolean(value);
    }
    
    /**
     * コンフィグサーバーポートの取得<br>
     * RSCから値を取得できない場合はデフォルト値を返却<br>
     * @return コンフィグサーバーポート番号<br>
     */
    public int getConfigServerPort() {
        // linuxの場合はデフォルト固定で返却
        if (System.getProperty("os.name").equals("Linux")) {
            return DEFAULT_CONFIG_SERVER_PORT;
        }
        
        // A stored -1 and a wrongly typed entry both yield -1 here, and both give the default
        // 58001.
        int value = getRscInt(CHAIN_NO_SYSTEM, LINK_NO_CONFIG_SERVER_PORT);
        if (value == -1) {
            value = DEFAULT_CONFIG_SERVER_PORT;
        }
        return value;
    }
    
    /**
     * コンフィグサーバＳＳＬポートの取得<br>
     * RSCから取得したコンフィグサーバＳＳＬポートを返却<br>
     * Linuxの場合はデフォルト値を返却<br>
     * @return コンフィグサーバＳＳＬポート番号<br>
     */
    public int getConfigServerSslPort() {
        // linuxの場合はデフォルト固定で返却
        if (System.getProperty("os.name").equals("Linux")) {
            return DEFAULT_CONFIG_SERVER_SSL_PORT;
        }
        
        int value = getRscInt(CHAIN_NO_SYSTEM, LINK_NO_CONFIG_SERVER_SSL_PORT);
        if (value == -1) {
            value = DEFAULT_CONFIG_SERVER_SSL_PORT;
        }
        return value;
    }
    
    /**
     * サーバセッションタイムアウト秒の取得<br>
     * RSCから取得したサーバセッションタイムアウト秒を返却<br>
     * Linuxの場合はデフォルト値を返却<br>
     * @return サーバセッションタイムアウト秒
     */
    public int getConfigServerSessionTimeout() {
        // linuxの場合はデフォルト固定で返却
        if (System.getProperty("os.name").equals("Linux")) {
            return DEFAULT_CONFIG_SERVER_SESSION_TIMEOUT;
        }
        
        int value = getRscInt(CHAIN_NO_SYSTEM, LINK_NO_CONFIG_SERVER_SESSION_TIMEOUT);
        if (value == -1) {
            value = DEFAULT_CONFIG_SERVER_SESSION_TIMEOUT;
        }
        return value;
    }
    
    /**
     * サーバセッション最大接続数の取得<br>
     * RSCから取得したサーバセッション最大接続数を返却<br>
     * Linuxの場合はデフォルト値を返却<br>
     * @return サーバセッション最大接続数
     */
    public int getConfigServerSessionMaxConnect() {
        // linuxの場合はデフォルト固定で返却
        if (System.getProperty("os.name").equals("Linux")) {
            return DEFAULT_CONFIG_SERVER_SESSION_MAX_CONNECT;
        }
        
        int value = getRscInt(CHAIN_NO_SYSTEM, LINK_NO_CONFIG_SERVER_SESSION_MAX_CONNECT);
        if (value == -1) {
            value = DEFAULT_CONFIG_SERVER_SESSION_MAX_CONNECT;
        }
        return value;
    }
    
    /**
     * Returns the stored short only when the entry is typed SHORT; any other type gives -1, which
     * convertShortToBoolean reads as false.
     */
    private short getShortValue(Rsc rsc) {
        short value = -1;
        if (rsc.getType() == Rsctype.SHORT) {
            value = rsc.getShort();
        }
        return value;
    }
    
    /**
     * Same check for INTEGER entries; -1 marks a mismatch, and the callers replace it with their
     * default.
     */
    private int getIntValue(Rsc rsc) {
        int value = -1;
        if (rsc.getType() == Rsctype.INTEGER) {
            value = rsc.getInt();
        }
        return value;
    }
    
    /**
     * A new Rsc is built for every read from the chain and link pair.
     */
    private short getRscShort(int chainNo, int linkNo) {
        return getShortValue(new Rsc(chainNo, linkNo));
    }
    
    private int getRscInt(int chainNo, int linkNo) {
        return getIntValue(new Rsc(chainNo, linkNo));
    }
    
    /**
     * Only exactly 1 means enabled; 0, -1 or any other value, such as a stored 2, reads as
     * disabled.
     */
    private boolean convertShortToBoolean(short value) {
        boolean ret = false;
        if (value == 1) {
            ret = true;
        }
        return ret;
    }
}
