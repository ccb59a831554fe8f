/*
 * Holds the key store and trust store file paths and passwords for SSL. They are read from the
 * standard javax.net.ssl system properties at construction, with defaults under the working
 * directory. Callers read them through the getters, as the debug report does to load the key
 * store, and may change them with the setters before use. createKeyStore passes the current key
 * store path and password to CertificateFacade, which builds the key store file.
 */
package jp.co.beltelio.xcp.webserver;

import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;

import jp.co.beltelio.xcp.sys.cert.CertificateFacade;
import jp.co.beltelio.xcp.sys.cert.CertificateFacadeException;

/**
 * ＳＳＬ通信の設定を行なう<br>
 */
public class ConfigServerKeyStore {
    
    /**
     * The base is the JVM working directory from user.dir, with a fixed fallback; both default
     * files resolve to cacerts in it, so the key store and trust store share one file unless the
     * properties say otherwise.
     */
    private static final String BASE_PATH = System.getProperty("user.dir", "/ide0h/java");
    private static final String DEFAULT_KEY_FILE = BASE_PATH + "/cacerts";   //default key store file
    private static final String DEFAULT_PASSWORD = "changeit"; // default key store database password
    private static final String DEFAULT_TRUST_FILE = BASE_PATH + "/cacerts"; //default trust store file
    private static final String DEFAULT_TRUST_PASSWORD = "changeit"; // default trust store database password
    
    private String keyStoreFile = null;
    private String password = null;
    private String trustStoreFile = null;
    private String trustPassword = null;
    
    /**
     * ConfigServerKeyStore構築時にシステムプロパティから以下の情報を設定する<br>
     * javax.net.ssl.keyStore<br>
     * javax.net.ssl.keyStorePassword<br>
     * javax.net.ssl.trustStore<br>
     * javax.net.ssl.trustStorePassword<br>
     */
    public ConfigServerKeyStore() {
        // The properties are read once here; changing them later does not affect this instance,
        // but the setters do.
        keyStoreFile = System.getProperty("javax.net.ssl.keyStore", DEFAULT_KEY_FILE);
        password = System.getProperty("javax.net.ssl.keyStorePassword", DEFAULT_PASSWORD);
        trustStoreFile = System.getProperty("javax.net.ssl.trustStore", DEFAULT_TRUST_FILE);
        trustPassword = System.getProperty("javax.net.ssl.trustStorePassword", DEFAULT_TRUST_PASSWORD);
    }
    
    /**
     * 証明書データをFacadeクラスからコピーしてＫＳを作成する<br>
     * @throws CertificateFacadeException 
     * @throws InvalidKeySpecException 
     * @throws javax.security.cert.CertificateException 
     * @throws IOException 
     * @throws CertificateException 
     * @throws NoSuchAlgorithmException 
     * @throws KeyStoreException 
     */
    public void createKeyStore() throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException, javax.security.cert.CertificateException, InvalidKeySpecException, CertificateFacadeException {
        CertificateFacade certificateFacade = new CertificateFacade();
        // Only the key store path and password are passed, with the other four arguments null, so
        // the result depends on keyStoreFile and password as they stand at call time; the trust
        // store fields play no part.
        certificateFacade.createKeyStore(
                null,
                null,
                keyStoreFile, 
                password, 
                null,
                null
                );
    }
    
    public String getKeyStoreFile() {
        return keyStoreFile;
    }
    public void setKeyStoreFile(String keyStoreFile) {
        this.keyStoreFile = keyStoreFile;
    }
    public String getTrustStoreFile() {
        return trustStoreFile;
    }
    public void setTrustStoreFile(String trustStoreFile) {
        this.trustStoreFile = trustStoreFile;
    }
    public String getPassword() {
        return password;
    }
    public void setPassword(String password) {
        this.password = password;
    }
    public String getTrustPassword() {
        return trustPassword;
    }
    public void setTrustPassword(String trustPassword) {
        this.trustPassword = trustPassword;
    }

}
