/*
 * Runs the embedded Jetty configuration server as a lazily created singleton. Construction builds
 * the web-app contexts from the plugins listed at that moment, prepares the connector builder and
 * registers a key-store event listener. launch then calls start, which checks the ConfigServerRsc
 * settings, stops a running server, installs handlers and connectors and starts Jetty. Any failure
 * in launch, including one during construction, is logged as severe rather than thrown.
 */
package jp.co.beltelio.xcp.webserver;

import java.util.logging.Logger;

import jp.co.beltelio.xcp.sys.KeyStoreEventManager;

import org.mortbay.jetty.Server;

/**
 * コンテキスト設定起動制御
 */
public class ConfigServer {
    private static String loggerName = System.getProperty("jp.co.beltelio.xcp.framework.loggername", ConfigServer.class.getName());
    private static Logger logger = Logger.getLogger(loggerName);
    private static ConfigServer instance = null;

    private Server server = new Server();
    /**
     * Created once along with the server object, so every restart reuses the contexts found when
     * the singleton was built. Plugins added later appear only if initialize is called on this
     * object.
     */
    private ConfigServerContext configServerContext = new ConfigServerContext();
    private ConfigServerConnector configServerConnector = new ConfigServerConnector();
    private boolean debugMode = false;

    /**
     * 設定サーバを起動する。起動時のエラーはログに出力する。
     */
    public static void launch() {
        try {
            getInstance().start();

        } catch (Throwable e) {
            // FIXME なにを投げる？
            logger.severe("ConfigServer launch error : " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * インスタンスを取得する。未生成の場合は生成する。
     *
     * @return インスタンス
     * @throws Exception
     */
    public static ConfigServer getInstance() throws Exception {
        // The first call also registers the event listener; later calls return the same instance
        // without registering again.
        if (instance == null) {
            instance = new ConfigServer();
        }

        return instance;
    }

    /**
     * 起動チェック
     *
     * @return true：起動 / false:非起動
     */
    public boolean isStarted() {
        return server.isStarted();
    }

    /**
     * コンストラクタ
     */
    private ConfigServer() throws Exception {
        this.addEventListener();
    }

    /**
     * 共通設定ファイル(JDK, Web サーバ[すべて], リモートコンフィグ)の
     * 設定について判定
     *
     * @return true:起動可能 / false:起動不可
     */
    private boolean validateStartConfigServer() {
        boolean startFlg = false;
        ConfigServerRsc rsc = ConfigServerRsc.getInstance();

        // xcpMode - JDKの設定
        if (rsc.isXcpMode()) {
            // Web サーバ[すべて]の設定
            // Configサーバ用設定
            if (rsc.isConfigServerMode()) {
                startFlg = true;
            }
        }
        return startFlg;
    }

    /**
     * 設定サーバ起動：コンテキスト、コネクタ、スレッドを設定起動
     *
     * @throws Exception
     */
    private void start() throws Exception {
        // 共通設定ファイル(JDK, Web サーバ[すべて], リモートコンフィグ)の
        // 設定について判定
        if (!validateStartConfigServer()) {
            logger.fine("ConfigServer start: [disable setting]");

            return;
        }

        // 起動済みの場合は一旦停止する
        this.stop();

        // コンテキスト、コネクタ、スレッドプールの再設定
        server.setHandler(configServerContext.createHandlerCollection());
        // A fresh handler collection and the connector array are installed on every start. Element
        // 0 is the plain or SSL config connector, which is why its port is the one logged.
        server.setConnectors(configServerConnector.getConnectors());

        // 設定サーバ起動
        server.start();
        logger.info("ConfigServer start: [port : "
                    + server.getConnectors()[0].getPort() + "]");

        // debug設定
        if (this.isDebugMode()) {
            (new ConfigServerDebug()).debugAll();
        }
    }

    /**
     * 設定サーバ終了
     *
     * @throws Exception
     */
    private void stop() throws Exception {
        if (server.isStarted()) {
            server.stop();
            logger.info("ConfigServer stop: [port : "
                        + server.getConnectors()[0].getPort() + "]");
        }
    }

    private void addEventListener() {
        // イベントリスナー登録処理
        final KeyStoreEventManager keyStoreEventManager = KeyStoreEventManager.getInstance();
        keyStoreEventManager.addKeyStoreEventListener(new ConfigServerEventListener());
    }

    public boolean isDebugMode() {
        return debugMode;
    }
}
