/*
 * Prints the config server's settings, its context map and its key store contents to standard
 * output, and writes the key store's certificates to DER files. debugAll runs the three reports in
 * order. showKeyStoreCertificate loads the key store named by ConfigServerKeyStore with its
 * password, then hands the loaded KeyStore first to the private printer and then to writeVkcmData.
 * writeVkcmData walks the aliases and passes each chosen certificate's encoded bytes to
 * debugFileWrite, which picks a directory by OS name and a file name by type and per-type index.
 */
package jp.co.beltelio.xcp.webserver;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.Enumeration;
import java.util.Map;
import java.util.Set;

/**
 * debug用クラス
 */
public class ConfigServerDebug {
    public ConfigServerDebug() {
    }
    
    /**
     * showContext and showKeyStoreCertificate catch and print their own exceptions, so they do not
     * stop each other, but an exception thrown from showRsc ends the whole run.
     */
    public void debugAll() {
        showRsc();
        showContext();
        showKeyStoreCertificate();
    }
    
    /**
     * RSCリソースの内容を出力
     */
    public void showRsc() {
        // Each getter is evaluated at print time, so on Linux these lines show the fixed values
        // rather than resource values.
        ConfigServerRsc rsc = ConfigServerRsc.getInstance();
        System.out.println("############## showRsc start ################");
        System.out.println("SslMode: " + rsc.isSslMode());
        System.out.println("XcpMode: " + rsc.isXcpMode());
        System.out.println("ConfigServerMode: " + rsc.isConfigServerMode());
        System.out.println("ConfigServerPort: " + rsc.getConfigServerPort());
        System.out.println("ConfigServerSslPort: " + rsc.getConfigServerSslPort());
        System.out.println("ConfigServerSessionTimeout: " + rsc.getConfigServerSessionTimeout());
        System.out.println("ServerSessionMaxConnect: " + rsc.getConfigServerSessionMaxConnect());
        System.out.println("############## showRsc end  ################");
    }
    
    /**
     * コンテキストの内容を出力
     */
    public void showContext() {
        System.out.println("########### showContext start #######");
        
        try {
            // A fresh context is built on each call; any exception from building it or reading its
            // map skips the listing, prints the stack trace and still prints the end banner.
            ConfigServerContext context = new ConfigServerContext();
            Map map = context.getContextMap();
            Set keys = map.keySet();
            // The raw key set is cast so keys print as Strings; each key is followed by the value
            // it maps to, labelled warFile.
            for (String key : (Set<String>)keys) {
                System.out.println("context: " + key);
                System.out.println("warFile: " + map.get(key));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        System.out.println("########### showContext end  #######");
    }
    
    /**
     * キーストアの内容を出力
     */
    public void showKeyStoreCertificate() {
        System.out.println("########### showKeyStoreCertificate start #######");
        ConfigServerKeyStore keyStore = new ConfigServerKeyStore();
        try {
            KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
            // The key store type is the JVM default, and the file and password come from
            // ConfigServerKeyStore; a missing file or wrong password throws here, so neither the
            // printout nor the file dump runs.
            ks.load(new FileInputStream(keyStore.getKeyStoreFile()), keyStore.getPassword().toCharArray());
            // 証明書を出力
            showKeyStoreCertificate(keyStore, ks);
            // VKCM RSCに書き込むデータを作成
            writeVkcmData(keyStore, ks);
        } catch (Exception e) {
            e.printStackTrace();
        }
        System.out.println("########### showKeyStoreCertificate end #########");
    }

    /**
     * Walks every alias: trusted-certificate entries print their certificate, and key entries
     * print their certificate plus the key's algorithm and format, recovering the key with the key
     * store password, so a key under a different password throws UnrecoverableKeyException to the
     * caller.
     */
    private void showKeyStoreCertificate(
            ConfigServerKeyStore keyStore, 
            KeyStore ks) 
    throws UnrecoverableKeyException, KeyStoreException, NoSuchAlgorithmException {
        String key = null;
        Key rootKey = null;
        for (Enumeration e = ks.aliases(); e.hasMoreElements(); ) {
            key = (String)e.nextElement();
            System.out.println("key=" + key);
            if (ks.isCertificateEntry(key)) {
                System.out.println("########### Trust Certificate ###########");
                System.out.println(ks.getCertificate(key));
            }
            if (ks.isKeyEntry(key)) {
                System.out.println("########### Certificate ###########");
                System.out.println(ks.getCertificate(key));
                System.out.println("########### Key ###########");
                rootKey = ks.getKey(key, keyStore.getPassword().toCharArray());
                System.out.println("getAlgorithm=" + rootKey.getAlgorithm());
                System.out.println("getFormat=" + rootKey.getFormat());
            }
        }
    }
    
    /**
     * VKCMのRsdデータを出力
     */
    public void writeVkcmData(ConfigServerKeyStore keyStore, KeyStore ks) {
        // Trusted-certificate entries are written as type 0, and key entries only when their alias
        // equals a lowercased name, as type 1 or 2. Any exception ends the walk, so aliases after
        // it are not written, and the stack trace is printed.
        System.out.println("########### writeVkcmData start #########");
        try {
            String key = null;
            int rootCount = 0;
            int serverCount = 0;
            int clientCount = 0;
            // Each counter starts at 0 and rises only after a write, so two trusted certificates
            // give rootCA-cert-debug0.der and rootCA-cert-debug1.der.
            for (Enumeration e = ks.aliases(); e.hasMoreElements(); ) {
                key = (String)e.nextElement();
                if (ks.isCertificateEntry(key)) {
                    // ROOT証明書をファイルに書き出す
                    debugFileWrite(0, rootCount, ks.getCertificate(key).getEncoded());
                    ++rootCount;
                }
                if (ks.isKeyEntry(key)) {
                    // 個別証明書をファイルに書き出す
                    if ("SslServerCerts".toLowerCase().equals(key)) {
                        debugFileWrite(1, serverCount, ks.getCertificate(key).getEncoded());
                        ++serverCount;
                    }
                    if ("SslClientCerts".toLowerCase().equals(key)) {
                        debugFileWrite(2, clientCount, ks.getCertificate(key).getEncoded());
                        ++clientCount;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        System.out.println("########### writeVkcmData end  #########");
    }
    
    // dataをファイルに書き出す
    // データタイプ type
    //　0: ROOT証明書
    //　1: Server証明書
    //　2: Client証明書
    //　3: Server秘密鍵
    //　4: Client秘密鍵
    private void debugFileWrite(int type, int index, byte[] data) {
        // Builds the path from an OS-chosen directory plus a type-specific name. Types 0 to 2 put
        // the index before .der, while types 3 and 4 use one fixed name each and ignore the index.
        // Writing replaces any file of that name, and a failure is printed rather than thrown.
        FileOutputStream fos = null;
        String file = null;
        String str = null;
        // Linux writes under /tmp/; every other OS name uses one fixed directory.
        if (System.getProperty("os.name").equals("Linux")) {
            str = "/tmp/";
        } else {
            str = "/ide0h/java/";
        }
        
        switch (type) {
        case 0: // ROOT証明書
            file = str + "rootCA-cert-debug" + index + ".der";
            break;
        case 1: // Server証明書
            file = str + "server-cert-debug" + index + ".der";
            break;
        case 2: // Client証明書
            file = str + "client-cert-debug" + index + ".der";
            break;
        case 3: // Server秘密鍵
            file = str + "server-p8-debug.pkey";
            break;
        case 4: // Client秘密鍵
            file = str + "client-p8-debug.pkey";
            break;
        default:
            break;
        }
        
        // For example, type 1 with index 0 on Linux writes /tmp/server-cert-debug0.der.
        try {
            fos = new FileOutputStream(file);
            fos.write(data);
            fos.flush();
            fos.close();
            System.out.println("########### write file: " + file);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
