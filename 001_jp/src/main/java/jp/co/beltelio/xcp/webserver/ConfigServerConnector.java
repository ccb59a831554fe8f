/*
 * Builds the Jetty connectors for the config server. These are a plain-socket command connector
 * fixed to localhost and a config connector that is either plain or SSL, as chosen by the SSL mode
 * in ConfigServerRsc. The connector objects are fields, so every getConnectors call reconfigures
 * and returns the same instances. The chosen config connector and the command connector share one
 * thread pool sized from the session limit.
 */
package jp.co.beltelio.xcp.webserver;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManagerFactory;

import jp.co.beltelio.xcp.sys.cert.CertificateFacadeException;

import org.mortbay.jetty.Connector;
import org.mortbay.jetty.bio.SocketConnector;
import org.mortbay.jetty.security.SslSocketConnector;
import org.mortbay.thread.QueuedThreadPool;

/**
 * Jettyコネクタ設定
 * <p>
 * (1)Command用サーバ:: Non-SSL <br>
 * (2)Config用サーバ:: Non-SSL/SSL 排他的プロパティ設定<br>
 */
public class ConfigServerConnector {
    // 機密ポート
    private static final int CONFIDENTIAL_PORT = 8443;
    // コネクタ接続タイムアウト(ミリセカンド)
    private static final int MAX_IDLE_TIME = 30000;
    // 接続ゲートウェイアドレス
    private static final String LOCAL_ADDRESS = "localhost";
    // 接続ゲートウェイポート
    private static final int LOCAL_ADDRESS_PORT = 59001;
    // プールスレッドの最大停止待ち時間
    private static final int THREAD_POOL_MAX_STOP_TIME = 200;

    /**
     * This connector is bound to the host name localhost, so the command port is reachable only
     * from the local machine. The config connectors set no host.
     */
    private SocketConnector localConnector = new SocketConnector();
    private SocketConnector connector = new SocketConnector();
    private SslSocketConnector sslConnector = new SslSocketConnector();

    /**
     * Jettyコネクタ定義の取得：
     * 開始ステートによるコネクタ人事割り当て
     *
     * @return Jettyコネクタ定義
     * @throws KeyStoreException
     * @throws NoSuchAlgorithmException
     * @throws CertificateException
     * @throws InvalidKeySpecException
     * @throws IOException
     * @throws javax.security.cert.CertificateException
     * @throws CertificateFacadeException
     */
    public Connector[] getConnectors()
            throws KeyStoreException, NoSuchAlgorithmException,
                CertificateException, InvalidKeySpecException, IOException,
                javax.security.cert.CertificateException,
                CertificateFacadeException {

        return getConnectors(ConfigServerRsc.getInstance().isSslMode());
    }

    /**
     * Jettyコネクタ定義の取得：
     * 開始ステートによるコネクタ人事割り当て
     *
     * @param sslMode sslMode
     * @return Jettyコネクタ定義
     * @throws KeyStoreException
     * @throws NoSuchAlgorithmException
     * @throws CertificateException
     * @throws InvalidKeySpecException
     * @throws IOException
     * @throws javax.security.cert.CertificateException
     * @throws CertificateFacadeException
     */
    public Connector[] getConnectors(boolean sslMode)
            throws KeyStoreException, NoSuchAlgorithmException,
                CertificateException, InvalidKeySpecException, IOException,
                javax.security.cert.CertificateException,
                CertificateFacadeException {
        // Command用サーバ:: Non-SSL
        initializeLocalSocketConnector();

        Connector[] connectors = null;

        // The config connector always comes first and the command connector second, and
        // ConfigServer logs the port of element 0. Only the connector for the current mode is
        // reconfigured. The other one keeps whatever settings an earlier call gave it but is not
        // returned.
        if (sslMode) {
            // SSLモード
            this.initializeSslSocketConnector();

            connectors = new Connector[] {sslConnector, localConnector};
        } else {
            // Config用サーバ:: Non-SSL
            this.initializeSocketConnector();

            connectors = new Connector[] {connector, localConnector};
        }

        return connectors;
    }

    /**
     * Command用サーバ情報設定
     */
    private void initializeLocalSocketConnector() {
        // Every setting here comes from constants, so the address is always localhost:59001
        // whatever ConfigServerRsc holds. The thread pool is attached later by whichever
        // config-connector initializer runs.
        localConnector.setHost(LOCAL_ADDRESS);
        localConnector.setPort(LOCAL_ADDRESS_PORT);
        localConnector.setMaxIdleTime(MAX_IDLE_TIME);
        localConnector.setConfidentialPort(CONFIDENTIAL_PORT);
    }

    /**
     * Config用サーバ:: Non-SSL設定情報設定
     */
    private void initializeSocketConnector() {
        connector.setPort(ConfigServerRsc.getInstance().getConfigServerPort());
        connector.setMaxIdleTime(MAX_IDLE_TIME);
        connector.setConfidentialPort(CONFIDENTIAL_PORT);

        // スレッドプールの設定
        final QueuedThreadPool tp = new QueuedThreadPool();
        // The pool holds the session limit plus one thread per acceptor of each connector. For
        // example, a limit of 10 with one acceptor each gives 12 threads.
        tp.setMaxThreads(ConfigServerRsc.getInstance()
                .getConfigServerSessionMaxConnect() +
                connector.getAcceptors() + localConnector.getAcceptors());
        tp.setMaxStopTimeMs(THREAD_POOL_MAX_STOP_TIME);
        connector.setThreadPool(tp);
        // Giving the command connector the same pool means its requests compete with config
        // sessions for these threads.
        localConnector.setThreadPool(tp);
    }

    /**
     * Config用サーバ:: SSL設定情報設定
     *
     * @throws KeyStoreException
     * @throws NoSuchAlgorithmException
     * @throws CertificateException
     * @throws InvalidKeySpecException
     * @throws IOException
     * @throws javax.security.cert.CertificateException
     * @throws CertificateFacadeException
     */
    private void initializeSslSocketConnector()
            throws KeyStoreException, NoSuchAlgorithmException,
                CertificateException, InvalidKeySpecException, IOException,
                javax.security.cert.CertificateException,
                CertificateFacadeException {
        // キーストアを作成する
        final ConfigServerKeyStore certificate = new ConfigServerKeyStore();
        // The key store is created before any SSL setting is applied, because the file paths and
        // passwords below come from this object.
        certificate.createKeyStore();

        sslConnector.setPort(ConfigServerRsc.getInstance().getConfigServerSslPort());
        sslConnector.setMaxIdleTime(MAX_IDLE_TIME);
        sslConnector.setConfidentialPort(CONFIDENTIAL_PORT);

        // SSL設定情報：　キーストア追加設定
        final String keyStoreType = KeyStore.getDefaultType();
        sslConnector.setKeystoreType(keyStoreType);
        sslConnector.setKeystore(certificate.getKeyStoreFile());
        sslConnector.setPassword(certificate.getPassword());
        // The store password is also used as the key password, so the private key has to be
        // protected by the same password as the key store.
        sslConnector.setKeyPassword(certificate.getPassword());
        sslConnector.setSslKeyManagerFactoryAlgorithm(KeyManagerFactory.getDefaultAlgorithm());

        // SSL設定情報：トラストストア追加設定
        sslConnector.setTruststoreType(keyStoreType);
        sslConnector.setTruststore(certificate.getTrustStoreFile());
        sslConnector.setTrustPassword(certificate.getTrustPassword());
        sslConnector.setSslTrustManagerFactoryAlgorithm(TrustManagerFactory.getDefaultAlgorithm());

        // スレッドプールの設定
        final QueuedThreadPool tp = new QueuedThreadPool();
        // The pool is sized the same way as in the plain case, but it counts the SSL connector's
        // acceptors instead of the plain connector's.
        tp.setMaxThreads(ConfigServerRsc.getInstance()
                .getConfigServerSessionMaxConnect() +
                sslConnector.getAcceptors() + localConnector.getAcceptors());
        tp.setMaxStopTimeMs(THREAD_POOL_MAX_STOP_TIME);
        sslConnector.setThreadPool(tp);
        localConnector.setThreadPool(tp);
    }
}
