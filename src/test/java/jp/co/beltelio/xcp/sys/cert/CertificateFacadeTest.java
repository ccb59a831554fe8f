/*
 * Exercises CertificateFacade's keystore creation and chain validation against fixture
 * certificates and keys in the vkcm resource directory. Each test passes that directory's path
 * through the xcp.vkcm.dir system property and restores the old value afterward. The written
 * stores are reopened with the JDK default KeyStore type and compared entry by entry with the DER
 * fixtures: the trust certificate under ALIAS_TRUST_CERTIFICATE plus an index, and the server and
 * client keys with their chains. Other tests check that an empty directory surfaces as
 * CertificateFacadeException carrying an errno, and check the return codes of validation.
 */
package jp.co.beltelio.xcp.sys.cert;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** CertificateFacade over the libvkcm stand-in, fed from src/test/resources/.../cert/vkcm. */
class CertificateFacadeTest {

    @TempDir
    File tmp;

    private File vkcm;
    private String savedDir;
    private final CertificateFacade facade = new CertificateFacade();

    @BeforeEach
    void pointAtCertificates() throws Exception {
        // getResource must yield a file: URI for new File to accept it, so the test resources have
        // to sit in a directory on disk.
        vkcm = new File(getClass().getResource("vkcm").toURI());
        savedDir = System.getProperty("xcp.vkcm.dir");
        System.setProperty("xcp.vkcm.dir", vkcm.getPath());
    }

    @AfterEach
    void restore() {
        if (savedDir == null) {
            System.clearProperty("xcp.vkcm.dir");
        } else {
            System.setProperty("xcp.vkcm.dir", savedDir);
        }
    }

    /**
     * Parses one X.509 certificate from a DER fixture; the stream is closed in finally even when
     * parsing fails.
     */
    private Certificate cert(File f) throws Exception {
        InputStream in = new FileInputStream(f);
        try {
            return CertificateFactory.getInstance("X.509").generateCertificate(in);
        } finally {
            in.close();
        }
    }

    private Certificate cert(String name) throws Exception {
        return cert(new File(vkcm, name));
    }

    /**
     * Loads a store of the JDK default type; a wrong password makes load throw, so the test fails
     * here before any entry is checked.
     */
    private KeyStore open(File f, String password) throws Exception {
        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        InputStream in = new FileInputStream(f);
        try {
            ks.load(in, password.toCharArray());
        } finally {
            in.close();
        }
        return ks;
    }

    private void assertKeyEntry(KeyStore ks, String alias, String password, String key, String[] chain)
            throws Exception {
        // The private key's encoded form must equal the raw key file byte for byte, so each
        // fixture key file holds exactly the encoding that getEncoded returns.
        assertArrayEquals(Files.readAllBytes(new File(vkcm, key).toPath()),
                ks.getKey(alias, password.toCharArray()).getEncoded());
        // A PKCS12 store that also holds the trust certificate completes the chain with it on load.
        Certificate[] got = ks.getCertificateChain(alias);
        // Only the first chain.length certificates are compared, so a longer stored chain still
        // passes; a shorter one fails with an index out of bounds.
        for (int i = 0; i < chain.length; i++) {
            assertEquals(cert(chain[i]), got[i]);
        }
    }

    @Test
    void createKeyStoreWritesTrustServerAndClientStores() throws Exception {
        File trust = new File(tmp, "trust.p12");
        File server = new File(tmp, "server.p12");
        File client = new File(tmp, "client.p12");
        // One call writes all three stores, each with its own password: tpw for trust, spw for
        // server, cpw for client.
        facade.createKeyStore(trust.getPath(), "tpw", server.getPath(), "spw", client.getPath(), "cpw");

        KeyStore t = open(trust, "tpw");
        // Each store written by createKeyStore holds exactly one entry, unlike the single-store
        // methods below, whose stores also carry the trust certificate and so hold two.
        assertEquals(1, t.size());
        assertEquals(cert("trust0.der"), t.getCertificate(CertificateFacade.ALIAS_TRUST_CERTIFICATE + "0"));
        KeyStore s = open(server, "spw");
        assertEquals(1, s.size());
        assertKeyEntry(s, CertificateFacade.ALIAS_SSL_SERVER_CERTIFICATE, "spw", "server.key",
                new String[] {"server0.der", "server1.der"});
        KeyStore c = open(client, "cpw");
        assertEquals(1, c.size());
        assertKeyEntry(c, CertificateFacade.ALIAS_SSL_CLIENT_CERTIFICATE, "cpw", "client.key",
                new String[] {"client0.der"});
    }

    @Test
    void serverAndClientKeyStoresHoldTrustAndOwnKey() throws Exception {
        File server = new File(tmp, "server.p12");
        File client = new File(tmp, "client.p12");
        // on an OS other than Linux (createKeyStore's case takes the Linux branch)
        String os = System.setProperty("os.name", "Windows 10");
        try {
            facade.createServerKeyStore(server.getPath(), "spw");
            facade.createClientKeyStore(client.getPath(), "cpw");
        } finally {
            System.setProperty("os.name", os);
        }

        KeyStore s = open(server, "spw");
        // Two entries: the trust certificate at index 0 and the server key entry.
        assertEquals(2, s.size());
        assertEquals(cert("trust0.der"), s.getCertificate(CertificateFacade.ALIAS_TRUST_CERTIFICATE + "0"));
        assertKeyEntry(s, CertificateFacade.ALIAS_SSL_SERVER_CERTIFICATE, "spw", "server.key",
                new String[] {"server0.der", "server1.der"});
        KeyStore c = open(client, "cpw");
        assertEquals(2, c.size());
        assertEquals(cert("trust0.der"), c.getCertificate(CertificateFacade.ALIAS_TRUST_CERTIFICATE + "0"));
        assertKeyEntry(c, CertificateFacade.ALIAS_SSL_CLIENT_CERTIFICATE, "cpw", "client.key",
                new String[] {"client0.der"});
    }

    @Test
    void missingCertificateFileGivesException() throws Exception {
        final File store = new File(tmp, "server.p12");
        // Points the facade at the empty temporary directory so no certificate file is found;
        // restore resets the property after the test.
        System.setProperty("xcp.vkcm.dir", tmp.getPath());
        CertificateFacadeException e = assertThrows(CertificateFacadeException.class,
                () -> facade.createServerKeyStore(store.getPath(), "pw"));
        assertEquals(2, e.getErrNo()); // ENOENT
    }

    @Test
    void validationNeedsAChainToATrustCertificate() throws Exception {
        // Zero means the chain server0, server1 validated for host localhost; a certificate taken
        // from outside the fixture directory must give a non-zero result.
        assertEquals(0, facade.validateSslServerCertificate(
                new Certificate[] {cert("server0.der"), cert("server1.der")}, "localhost"));
        assertNotEquals(0, facade.validateSslClientCertificate(
                new Certificate[] {cert(new File(vkcm.getParentFile(), "untrusted.der"))}));
    }
}
