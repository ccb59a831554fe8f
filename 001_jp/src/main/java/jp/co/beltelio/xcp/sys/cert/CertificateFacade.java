/*
 * Bridges a native certificate store, loaded as the vkcm library, to the Java security APIs.
 * Native methods return DER-encoded X.509 certificate chains and unencrypted PKCS#8 private keys.
 * These become Certificate and RSA PrivateKey objects and are written into default-type KeyStore
 * files protected by a caller password. createServerKeyStore and createClientKeyStore build one
 * file holding the trust certificates plus one key entry, while createKeyStore writes up to three
 * separate files. The validate methods go the other way: they encode a caller's chain back to DER
 * rows for the native side to check, and 0 means success. No instance state is kept, so every call
 * reads the native store again.
 */
package jp.co.beltelio.xcp.sys.cert;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.security.cert.CertificateException;

/**
 * 証明書管理ライブラリ(VKCM)アクセスクラス。<br>
 * ロードするライブラリはvkcm.dll(vkcm.so)
 */
public class CertificateFacade {

    /**
     * Keyに格納されているX.509形式にエンコードされたTrust証明書のエイリアス名定義。<br>
     * JavaSE仕様に基づいた内部利用。APPからは参照しないこと。
     */
    public static final String ALIAS_TRUST_CERTIFICATE = "TrustCerts";

    /**
     * Keyに格納されているX.509形式にエンコードされたSSLServer証明書のエイリアス名定義。<br>
     * JavaSE仕様に基づいた内部利用。APPからは参照しないこと。
     */
    public static final String ALIAS_SSL_SERVER_CERTIFICATE = "SslServerCerts";

    /**
     * Keyに格納されているX.509形式にエンコードされたSSLClient証明書のエイリアス名定義。<br>
     * JavaSE仕様に基づいた内部利用。APPからは参照しないこと。
     */
    public static final String ALIAS_SSL_CLIENT_CERTIFICATE = "SslClientCerts";

    static {
        // Loads the native library during class initialization; System.loadLibrary maps the base
        // name to the platform's file name and searches java.library.path, and if it is not found
        // the class fails to initialize with an UnsatisfiedLinkError, so none of the native
        // methods below can be reached.
        System.loadLibrary("vkcm");
    }

    /**
     * ネイティブメソッドを利用して作成したVKCM_CertsをKeyStoreへストアする際に必要となるTrust証明書を取得する。<br>
     * <i>X509証明書情報を含むCertificateクラス形式での戻り値。</i>
     * 
     * @return encodedX509Certificate Trust証明書
     *
     * @throws CertificateFacadeException Trust証明書の取得に失敗した場合
     * @throws CertificateException 証明書データ(DERエンコード)が不正な場合
     * @throws java.security.cert.CertificateException 証明書データ(DERエンコード)が不正な場合
     */
    private Certificate[] getTrustCertificate() throws CertificateFacadeException, CertificateException, java.security.cert.CertificateException {
        // The native call returns one DER row per certificate, and toCertificates parses them in
        // the same order, so each result index matches its row index.
        byte[][] trustCertBin = getVkcmTrustCertificate();
        return toCertificates(trustCertBin);
    }

    /**
     * ネイティブメソッドを利用して作成したVKCM_CertsをKeyStoreへストアする際に必要となるSSLServer証明書を取得する。<br>
     * <i>X509証明書情報を含むCertificateクラス形式での戻り値。</i>
     *
     * @return sslServerCertificate SSLServer証明書
     *
     * @throws CertificateFacadeException SSLServer証明書の取得に失敗した場合
     * @throws CertificateException 証明書データ(DERエンコード)が不正な場合
     * @throws java.security.cert.CertificateException 証明書データ(DERエンコード)が不正な場合
     */
    private Certificate[] getSslServerCertificate() throws CertificateFacadeException, CertificateException, java.security.cert.CertificateException {
        // The row order from the native store becomes the chain order later given to setKeyEntry,
        // where the Java KeyStore API expects the first certificate to be the one matching the
        // private key.
        byte[][] sslSvrCertBin = getVkcmSslServerCertificate();
        return toCertificates(sslSvrCertBin);
    }

    /**
     * ネイティブメソッドを利用して作成したVKCM_CertsのSSLServer秘密鍵(PKCS#8形式でDERエンコーディングされたデータ)を取得する。<br>
     * PKCS#8形式でDERエンコーディングされたPrivateKeyInfoのバイト配列を戻す。<br>
     * <i>各OS共通のSSLServer秘密鍵取得メソッド。</i>
     *
     * @return sslSvrPriKeyEncoded SSLServer秘密鍵(PKCS#8形式でDERエンコーディングされたデータ)
     *
     * @throws CertificateFacadeException SSLServer秘密鍵の取得に失敗した場合
     * @throws NoSuchAlgorithmException SSLServer秘密鍵の取得準備に失敗した場合(<i>アルゴリズム未検出時</i>)
     * @throws InvalidKeySpecException SSLServer秘密鍵の取得準備に失敗した場合(<i>KeySpec不正時</i>)
     */
    private byte[] getSslServerPrivateKeyData() throws CertificateFacadeException, NoSuchAlgorithmException, InvalidKeySpecException {
        // Hands the native bytes back as they are, without parsing; only getSslServerPrivateKey
        // turns them into a key object.
        return getVkcmSslServerPrivateKeyData();
    }

    /**
     * ネイティブメソッドを利用して作成したVKCM_CertsのSSLServer秘密鍵を取得する。<br>
     * <i>各OS共通のSSLServer秘密鍵取得メソッド。Keystore形式用。</i>
     *
     * @return sslSvrPriKeyEncoded SSLServer秘密鍵(<i>サーバで保持する秘密鍵と同一鍵</i>)
     *
     * @throws CertificateFacadeException SSLServer秘密鍵の取得に失敗した場合
     * @throws NoSuchAlgorithmException SSLServer秘密鍵の取得準備に失敗した場合(<i>アルゴリズム未検出時</i>)
     * @throws InvalidKeySpecException SSLServer秘密鍵の取得準備に失敗した場合(<i>KeySpec不正時</i>)
     */
    private PrivateKey getSslServerPrivateKey() throws CertificateFacadeException, NoSuchAlgorithmException, InvalidKeySpecException {
        // The native bytes are an unencrypted PKCS#8 PrivateKeyInfo, which is the form
        // PKCS8EncodedKeySpec takes directly.
        byte[] sslSvrPriKeyEncoded = getVkcmSslServerPrivateKeyData();
        // Only RSA is accepted here: a PKCS#8 blob holding another key type makes generatePrivate
        // fail with InvalidKeySpecException.
        KeyFactory kf = KeyFactory.getInstance("RSA");
        PKCS8EncodedKeySpec keyspec =  new  PKCS8EncodedKeySpec(sslSvrPriKeyEncoded);
        return kf.generatePrivate(keyspec);
    }

    /**
     * ネイティブメソッドを利用して作成したVKCM_CertsのSSLClient証明書を取得する。<br>
     * <i>javax.security.cert.X509CertificateからX509Certificate形式での戻り値。</i>
     *
     * @return sslClientCertificate SSLClient証明書
     *
     * @throws CertificateFacadeException SSLClient証明書の取得に失敗した場合
     * @throws CertificateException 証明書データ(DERエンコード)が不正な場合
     * @throws java.security.cert.CertificateException 証明書データ(DERエンコード)が不正な場合
     */
    private Certificate[] getSslClientCertificate() throws CertificateFacadeException, CertificateException, java.security.cert.CertificateException {
        // Same DER-to-Certificate conversion as the server chain; the native row order is kept as
        // the chain order used by storeClientKeyEntry.
        byte[][] sslClCertBin = getVkcmSslClientCertificate();
        return toCertificates(sslClCertBin);
    }

    /**
     * ネイティブメソッドを利用して作成したVKCM_CertsのSSLClient秘密鍵(PKCS#8形式でDERエンコーディングされたデータ)を取得する。<br>
     * PKCS#8形式でDERエンコーディングされたPrivateKeyInfoのバイト配列を戻す。<br>
     * <i>各OS共通のSSLClient秘密鍵取得メソッド。</i>
     *
     * @return sslClPriKeyEncoded SSLClient秘密鍵(PKCS#8形式でDERエンコーディングされたデータ)
     *
     * @throws CertificateFacadeException SSLClient秘密鍵の取得に失敗した場合
     * @throws NoSuchAlgorithmException SSLClient秘密鍵の取得準備に失敗した場合(<i>アルゴリズム未検出時</i>)
     * @throws InvalidKeySpecException SSLClient秘密鍵の取得準備に失敗した場合(<i>KeySpec不正時</i>)
     */
    private byte[] getSslClientPrivateKeyData() throws CertificateFacadeException, NoSuchAlgorithmException, InvalidKeySpecException {
        // Returns the raw native bytes unchanged; decoding into a key object happens only in
        // getSslClientPrivateKey.
        return getVkcmSslClientPrivateKeyData();
    }

    /**
     * ネイティブメソッドを利用して作成したVKCM_CertsのSSLClient秘密鍵を取得する。<br>
     * <i>各OS共通のSSLClient秘密鍵取得メソッド。Keystore形式用。</i><br>
     * 
     * @return sslClPriKeyEncoded SSLClient秘密鍵(<i>SSLクライアントで保持する秘密鍵と同一鍵</i>)
     *
     * @throws CertificateFacadeException SSLClient秘密鍵の取得に失敗した場合
     * @throws NoSuchAlgorithmException SSLClient秘密鍵の取得準備に失敗した場合(<i>アルゴリズム未検出時</i>)
     * @throws InvalidKeySpecException SSLClient秘密鍵の取得準備に失敗した場合(<i>KeySpec不正時</i>)
     */
    private PrivateKey getSslClientPrivateKey() throws CertificateFacadeException, NoSuchAlgorithmException, InvalidKeySpecException {
        // Same decoding as the server key: raw PKCS#8 bytes from the native store, parsed by an
        // RSA KeyFactory, so a key of another type fails with InvalidKeySpecException.
        byte[] sslClPriKeyEncoded = getVkcmSslClientPrivateKeyData();
        KeyFactory kf = KeyFactory.getInstance("RSA");
        PKCS8EncodedKeySpec keyspec =  new  PKCS8EncodedKeySpec(sslClPriKeyEncoded);
        return kf.generatePrivate(keyspec);
    }

    /**
     * 指定した証明書が正当にTrustCertificateから認証チェーンを構成されるか否かを検証する<br>
     * 戻り値が0以外の場合は、エラーとなるので証明書の入替を行う。
     *
     * @param encodedX509Certificate コードされた X.509 証明書
     * @param serverName サーバ名
     *
     * @return 0(証明書検証正常)/0以外(証明書検証エラー)
     *
     * @throws CertificateFacadeException 証明書の検証に失敗した場合(検証自体に失敗した場合)
     * @throws CertificateEncodingException 証明書(java.security.cert.Certificate)データのエンコード失敗時
     */
    public int validateSslServerCertificate(Certificate[] encodedX509Certificate, String serverName) throws CertificateFacadeException, CertificateEncodingException {
        // Each certificate is re-encoded with getEncoded into one DER row in the caller's order,
        // so the native check sees the chain exactly as passed; serverName is passed through
        // unchanged.
        byte[][] encodedX509Certificates = toByteArray(encodedX509Certificate);
        return validateVkcmSslServerCertificate(encodedX509Certificates, serverName);
    }

    /**
     * クライアントから送信されるクライアント証明書を検証する。<br>
     *
     * @param encodedX509Certificate コードされた X.509 証明書
     *
     * @return 0(証明書検証正常)/0以外(証明書検証エラー)
     *
     * @throws CertificateFacadeException 証明書の検証に失敗した場合(検証自体に失敗した場合)
     * @throws CertificateEncodingException 証明書(java.security.cert.Certificate)データのエンコード失敗時
     */
    public int validateSslClientCertificate(Certificate[] encodedX509Certificate) throws CertificateFacadeException, CertificateEncodingException {
        // Same DER conversion as the server check, but the native call receives only the chain,
        // with no host name.
        byte[][] encodedX509Certificates = toByteArray(encodedX509Certificate);
        return validateVkcmSslClientCertificate(encodedX509Certificates);
    }

    /**
     * <p>
     * 自プロセスをサーバとするTCP/SSL接続が可能なKeyStoreを作成する。作成に必要となる下記の情報を取得し、KeyStoreを作成する。<br>
     * ・VKCM内のTrust証明書<br>
     * ・VKCM内のSSLServer証明書<br>
     * ・VKCM内のSSLServer秘密鍵<br>
     * </p>
     *
     * @param keyStoreName KeyStoreを作成する際に使用するファイル名
     * @param kspassword KeyStore、及び、証明書エントリにより隠蔽化するためのパスワード
     *
     * @throws KeyStoreException KeyStoreのコントロールに関する何らかのエラーが発生した場合
     * @throws NoSuchAlgorithmException KeyStoreの暗号化に使用する暗号アルゴリズムが無い場合
     * @throws java.security.cert.CertificateException 証明書が不正である場合
     * @throws IOException I/O関連処理に失敗した場合
     *
     * @throws CertificateException 証明書データ(DERエンコード)が不正な場合
     * @throws InvalidKeySpecException KeySpec不正な場合、または無効な鍵
     * @throws CertificateFacadeException VKCMから情報取得に失敗した場合
     */
    public void createServerKeyStore(String keyStoreName, String kspassword)
            throws KeyStoreException, NoSuchAlgorithmException,
                   java.security.cert.CertificateException, IOException, 
                   CertificateException, InvalidKeySpecException, CertificateFacadeException
    {
        // Both arguments are required here, unlike createKeyStore, where a null name or password
        // only skips that store.
        if( keyStoreName == null || kspassword == null){
            throw new IllegalArgumentException("createServerKeyStore: parameter null");
        }
        File file = null;
        if (keyStoreName != null) { file = new File(keyStoreName); }
        // Any existing file is deleted first, so the result never keeps entries from an older
        // keystore; the new content comes only from the empty keystore built below.
        if (file!=null && file.exists()) { file.delete(); }

        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        // load(null, null) initializes an empty keystore; without it the later setCertificateEntry
        // and setKeyEntry calls throw KeyStoreException because the keystore is not loaded.
        ks.load(null, null);
        // Both steps use the same KeyStore object and file: the first store() writes only the
        // trust entries, and the second rewrites the file with the trust entries plus the key
        // entry. If fetching the server key or chain fails, the file is left holding only the
        // trust certificates.
        this.storeCertificateEntry(ks, file, kspassword.toCharArray());
        this.storeServerKeyEntry(ks, file, kspassword.toCharArray());
    }

    /**
     * <p>
     * 自プロセスをクライアントとするTCP/SSL接続が可能なKeyStoreを作成する。作成に必要となる下記の情報を取得し、KeyStoreを作成する。<br>
     * ・VKCM内のTrust証明書<br>
     * ・VKCM内のSSLClient証明書<br>
     * ・VKCM内のSSLClient秘密鍵<br>
     * </p>
     *
     * @param keyStoreName KeyStoreを作成する際に使用するファイル名
     * @param kspassword KeyStore、及び、証明書エントリにより隠蔽化するためのパスワード
     *
     * @throws KeyStoreException KeyStoreのコントロールに関する何らかのエラーが発生した場合
     * @throws NoSuchAlgorithmException KeyStoreの暗号化に使用する暗号アルゴリズムが無い場合
     * @throws java.security.cert.CertificateException 証明書が不正である場合
     * @throws IOException I/O関連処理に失敗した場合
     *
     * @throws CertificateException 証明書データ(DERエンコード)が不正な場合
     * @throws InvalidKeySpecException KeySpec不正な場合、または無効な鍵
     * @throws CertificateFacadeException VKCMから情報取得に失敗した場合
     */
    public void createClientKeyStore(String keyStoreName, String kspassword)
            throws KeyStoreException, NoSuchAlgorithmException,
                   java.security.cert.CertificateException, IOException, 
                   CertificateException, InvalidKeySpecException, CertificateFacadeException
    {
        // Both arguments are required; a null name or password fails here before any file is
        // touched.
        if( keyStoreName == null || kspassword == null){
            throw new IllegalArgumentException("createClientKeyStore: parameter null");
        }
        File file = null;
        if (keyStoreName != null) { file = new File(keyStoreName); }
        if (file!=null && file.exists()) { file.delete(); }

        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        ks.load(null, null);
        // Same two-step write as createServerKeyStore: the trust entries are stored first, then
        // the file is rewritten with the client key entry added under the client alias.
        this.storeCertificateEntry(ks, file, kspassword.toCharArray());
        this.storeClientKeyEntry(ks, file, kspassword.toCharArray());
    }

    /**
     * <p>
     * 自プロセスをサーバ&クライアントとするTCP/SSL接続が可能なKeyStoreを作成する。作成に必要となる下記の情報を取得し、KeyStoreを作成する。<br>
     * 尚、null引数により値を指定していない引数に該当するエントリは作成されない<br>
     * ・VKCM内のTrust証明書(trustKeyStoreName,trustKeyStorePasswordのいずれかにnullが指定されている場合は作成しない)<br>
     * ・VKCM内のSSLServer証明書(serverKeyStoreName,serverKeyStorePasswordのいずれかにnullが指定されている場合は作成しない)<br>
     * ・VKCM内のSSLServer秘密鍵(serverKeyStoreName,serverKeyStorePasswordのいずれかにnullが指定されている場合は作成しない)<br>
     * ・VKCM内のSSLClient証明書(clientKeyStoreName,clientKeyStorePasswordのいずれかにnullが指定されている場合は作成しない)<br>
     * ・VKCM内のSSLClient秘密鍵(clientKeyStoreName,clientKeyStorePasswordのいずれかにnullが指定されている場合は作成しない)<br>
     * </p>
     *
     * @param trustKeyStoreName Trust情報を保持するKeyStoreを作成する際に使用するファイル名
     * @param trustKeyStorePassword trust情報を保持するKeyStore、及び、証明書エントリにより隠蔽化するためのパスワード
     * @param serverKeyStoreName SSLServer情報を保持するKeyStoreを作成する際に使用するファイル名
     * @param serverKeyStorePassword SSLServer情報を保持するKeyStore、及び、証明書エントリにより隠蔽化するためのパスワード
     * @param clientKeyStoreName SSLClient情報を保持するKeyStoreを作成する際に使用するファイル名
     * @param clientKeyStorePassword SSLClient情報を保持するKeyStore、及び、証明書エントリにより隠蔽化するためのパスワード
     *
     * @throws KeyStoreException KeyStoreのコントロールに関する何らかのエラーが発生した場合
     * @throws NoSuchAlgorithmException KeyStoreの暗号化に使用する暗号アルゴリズムが無い場合
     * @throws java.security.cert.CertificateException 証明書が不正である場合
     * @throws IOException I/O関連処理に失敗した場合
     *
     * @throws CertificateException 証明書データ(DERエンコード)が不正な場合
     * @throws InvalidKeySpecException KeySpec不正な場合、または無効な鍵
     * @throws CertificateFacadeException VKCMから情報取得に失敗した場合
     */
    public void createKeyStore(
                String trustKeyStoreName, String trustKeyStorePassword,
                String serverKeyStoreName, String serverKeyStorePassword,
                String clientKeyStoreName, String clientKeyStorePassword )
            throws KeyStoreException, NoSuchAlgorithmException, 
                   java.security.cert.CertificateException, IOException,
                   CertificateException, InvalidKeySpecException, CertificateFacadeException
    {
        File fTrust , fServer, fClient;

        fTrust = fServer = fClient = null;

        // A File is made only for a non-null name; a null name leaves it null, and that store is
        // skipped below.
        if (trustKeyStoreName != null) { fTrust = new File(trustKeyStoreName); }
        if (serverKeyStoreName != null) { fServer = new File(serverKeyStoreName); }
        if (clientKeyStoreName != null) { fClient = new File(clientKeyStoreName); }
 
        // Every named file is deleted before any is written, even when its password is null, so a
        // name given with a null password removes the old file without creating a new one.
        deleteKeyStore(fTrust, fServer, fClient);

        // The trust store holds only the trust certificates; no key entry is added to this file.
        if (trustKeyStoreName!=null && trustKeyStorePassword!=null ) {
            // loadKeyStore normally finds no file after the deletion above and starts empty. If
            // two names point to the same path, the later store finds the file written by the
            // earlier one and opens it with its own password, so the passwords must match for that
            // load to succeed.
            KeyStore ktrust = this.loadKeyStore(fTrust, trustKeyStorePassword.toCharArray());
            this.storeCertificateEntry(ktrust, fTrust, trustKeyStorePassword.toCharArray());
        }

        if (serverKeyStoreName!=null && serverKeyStorePassword!=null ) {
            KeyStore kserver = this.loadKeyStore(fServer, serverKeyStorePassword.toCharArray());
            // The server store gets the key entry and its chain, without the separate trust
            // entries unless the file is shared with the trust store.
            this.storeServerKeyEntry(kserver, fServer, serverKeyStorePassword.toCharArray());
        }

        if (clientKeyStoreName!=null && clientKeyStorePassword!=null ) {
            KeyStore kclient = this.loadKeyStore(fClient, clientKeyStorePassword.toCharArray());
            // The client store gets the client key entry and chain, protected by the client
            // password for both the entry and the file.
            this.storeClientKeyEntry(kclient, fClient, clientKeyStorePassword.toCharArray());
        }
        return;
    }

    /**
     * Opens an existing file with passwd, or starts an empty keystore when the file is absent; a
     * wrong password or a corrupt file surfaces as an IOException from load.
     */
    private KeyStore loadKeyStore(File file, char[] passwd) 
            throws KeyStoreException, NoSuchAlgorithmException, 
                   java.security.cert.CertificateException, FileNotFoundException, IOException
    {
        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        if (file.exists()) {
            // try-with-resources closes the input stream even when load throws.
            try (FileInputStream in = new FileInputStream(file)) { ks.load(in, passwd); }
        }
        else { ks.load(null, null); }
        return ks;
    }

    /**
     * Null files are skipped, so callers can pass only the stores they named.
     */
    private void deleteKeyStore(File fTrust, File fServer, File fClient) {

        if (fTrust!=null && fTrust.exists()) { fTrust.delete(); }
        if (fServer!=null && fServer.exists()) { fServer.delete(); }
        if (fClient!=null && fClient.exists()) { fClient.delete(); }

        return;
    }

    /**
     * Adds every trust certificate under a numbered alias, then writes the whole keystore,
     * including any entries already in ks, to file. With three native rows the aliases are
     * TrustCerts0, TrustCerts1 and TrustCerts2; with none, no entry is added but the file is still
     * written.
     */
    private void storeCertificateEntry(KeyStore ks, File file, char[] passwd)
            throws java.security.cert.CertificateException, CertificateFacadeException,
                   CertificateException, KeyStoreException, NoSuchAlgorithmException,
                   FileNotFoundException, IOException
    {
        Certificate[] rootCerts = getTrustCertificate();
        for( int i=0; i<rootCerts.length; i++ ) {
            // Appending the index keeps each alias distinct, so no certificate overwrites another
            // one from the same fetch.
            ks.setCertificateEntry(ALIAS_TRUST_CERTIFICATE+i, rootCerts[i]);
        }
        // FileOutputStream creates or truncates the file, and store() writes the complete keystore
        // protected with passwd.
        try (FileOutputStream out = new FileOutputStream(file)) {
            ks.store(out, passwd);
        }

    }

    /**
     * Adds one key entry under the server alias, pairing the RSA key with the native server chain,
     * then writes the keystore to file. The same passwd protects both the key entry and the file,
     * so a reader needs only one password.
     */
    private void storeServerKeyEntry(KeyStore ks, File file, char[] passwd)
            throws KeyStoreException, NoSuchAlgorithmException, InvalidKeySpecException,
                   java.security.cert.CertificateException, CertificateFacadeException,
                   CertificateException, FileNotFoundException, IOException
    {
        // どのOSでも秘密鍵オブジェクトとパスワードで登録する(VKCMの鍵データは暗号化されていないPKCS#8で、
        // 保護済み鍵を求めるバイト配列版setKeyEntryには渡せない)
        if (System.getProperty("os.name").equals("Linux")) {
            // Java evaluates the arguments left to right, so the key is fetched before the chain;
            // a failure in either leaves ks unchanged and the file is not written by this method.
            ks.setKeyEntry(ALIAS_SSL_SERVER_CERTIFICATE,
                           getSslServerPrivateKey(),
                           passwd,
                           getSslServerCertificate());
        } else {
            // The same entry as on Linux: passwd protects the key entry too. Both branches attach
            // the chain from the native store.
            ks.setKeyEntry(ALIAS_SSL_SERVER_CERTIFICATE, 
                           getSslServerPrivateKey(),
                           passwd,
                           getSslServerCertificate());
        }
        // The write includes any trust entries already added to the same ks, which is how
        // createServerKeyStore ends up with both in one file.
        try (FileOutputStream out = new FileOutputStream(file)) {
            ks.store(out, passwd);
        }

    }

    /**
     * Mirrors storeServerKeyEntry for the client alias, key and chain, with the same single
     * password for the entry and the file.
     */
    private void storeClientKeyEntry(KeyStore ks, File file, char[] passwd)
            throws KeyStoreException, NoSuchAlgorithmException, InvalidKeySpecException,
                   java.security.cert.CertificateException, CertificateFacadeException,
                   CertificateException, FileNotFoundException, IOException
    {
        // どのOSでも秘密鍵オブジェクトとパスワードで登録する(サーバの場合と同じ)
        if (System.getProperty("os.name").equals("Linux")) {
            ks.setKeyEntry(ALIAS_SSL_CLIENT_CERTIFICATE, 
                           getSslClientPrivateKey(),
                           passwd,
                           getSslClientCertificate());
        } else {
            ks.setKeyEntry(ALIAS_SSL_CLIENT_CERTIFICATE, 
                           getSslClientPrivateKey(),
                           passwd,
                           getSslClientCertificate());
        }
        // When ks comes from createClientKeyStore, this rewrite replaces the trust-only file with
        // the trust entries plus the client key.
        try (FileOutputStream out = new FileOutputStream(file)) {
            ks.store(out, passwd);
        }

    }

    /**
     * Converts a javax.security.cert certificate to a java.security.cert one by passing its DER
     * encoding through an X.509 CertificateFactory; the cast holds because a factory of that type
     * yields X509Certificate objects.
     */
    private X509Certificate convertX509Certificate(javax.security.cert.X509Certificate x509Certificate) throws javax.security.cert.CertificateEncodingException, java.security.cert.CertificateException {
        byte[] bytes = x509Certificate.getEncoded();
        ByteArrayInputStream inputStream = new ByteArrayInputStream(bytes);
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        return (X509Certificate) factory.generateCertificate(inputStream);
    }

    private Certificate[] toCertificates(byte[][] certs) throws CertificateException, java.security.cert.CertificateException {
        // The output has the same length and order as the input, and an empty input gives an empty
        // array. Malformed DER in any row fails in the X.509 factory. (The JDK no longer ships the
        // implementation behind javax.security.cert.X509Certificate.getInstance.)
        Certificate[] encodedX509Certificates = new Certificate[certs.length];
        for (int i = 0; i < encodedX509Certificates.length; i++) {
            // Each row is parsed on its own; the first row that fails ends the loop with an
            // exception, so the caller never gets a partly filled array.
            encodedX509Certificates[i] = CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(certs[i]));
        }
        return encodedX509Certificates;
    }

    /**
     * Reverse of toCertificates: one DER row per certificate, with the same length and order as
     * the input, so an empty array gives an empty result that the native validators receive as it
     * is.
     */
    private byte[][] toByteArray(Certificate[] jcertarray) throws CertificateEncodingException {
        byte[][] bytearray = new byte[jcertarray.length][];
        for (int i = 0; i < bytearray.length; i++) {
            // If any certificate cannot be encoded, getEncoded throws CertificateEncodingException
            // and the whole conversion is abandoned.
            bytearray[i] = jcertarray[i].getEncoded();
        }
        return bytearray;
    }

    /**
     * 対応するネイティブメソッド。
     * @return encodedX509Certificate  DERエンコードx509証明書
     * @throws CertificateFacadeException 証明書取得失敗(vkcm内証明書未存在)
     */
    private native byte[][] getVkcmTrustCertificate() throws CertificateFacadeException;

    /**
     * 対応するネイティブメソッド。
     * @return encodedX509Certificate  DERエンコードx509証明書
     * @throws CertificateFacadeException 証明書取得失敗(vkcm内証明書未存在)
     */
    private native byte[][] getVkcmSslServerCertificate() throws CertificateFacadeException;

    /**
     * 対応するネイティブメソッド。
     * @return sslSvrPriKeyEncoded SSLServer秘密鍵(PKCS#8形式でDERエンコーディングされたデータ)
     * @throws CertificateFacadeException SSLServer秘密鍵の取得に失敗した場合
     */
    private native byte[] getVkcmSslServerPrivateKeyData() throws CertificateFacadeException;

    /**
     * 対応するネイティブメソッド。
     * @return encodedX509Certificate  DERエンコードx509証明書
     * @throws CertificateFacadeException 証明書取得失敗(vkcm内証明書未存在)
     */
    private native byte[][] getVkcmSslClientCertificate() throws CertificateFacadeException;

    /**
     * 対応するネイティブメソッド。
     * @return sslClPriKeyEncoded SSLClient秘密鍵(PKCS#8形式でDERエンコーディングされたデータ)
     * @throws CertificateFacadeException SSLClient秘密鍵の取得に失敗した場合
     */
    private native byte[] getVkcmSslClientPrivateKeyData() throws CertificateFacadeException;

    /**
     * 対応するネイティブメソッド。<br>
     * 認証チェーン検証にはVKCM内で保持しているTrust証明書を用いる。<br>
     * @param encodedX509Certificate 検証対象DERエンコードx509証明書
     * @param serverName 証明書検証用サーバ名
     * @return 0(証明書検証正常)/0以外(証明書検証エラー)
     * @throws CertificateFacadeException 証明書で失敗した場合
     */
    private native int validateVkcmSslServerCertificate(byte[][] encodedX509Certificate, String serverName ) throws CertificateFacadeException;

    /**
     * TrustCertificateから認証チェーンを構成ができるかを検証する<br>
     *
     * @param encodedX509Certificate 検証対象DERエンコードx509証明書
     *
     * @return 0(証明書検証正常)/0以外(証明書検証エラー)
     *
     * @throws CertificateFacadeException 証明書で失敗した場合
     */
    private native int validateVkcmSslClientCertificate(byte[][] encodedX509Certificate ) throws CertificateFacadeException;

}
