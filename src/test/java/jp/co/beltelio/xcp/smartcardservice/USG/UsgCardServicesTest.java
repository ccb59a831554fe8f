/*
 * Tests the USG smart card services on top of the CCID driver. connect writes a new bus file for
 * each card, points xcp.usb.bus at it and connects through TerminalFactory "CCID". Each test then
 * wraps the card in a SmartCardServiceFactory with one of the service providers and checks service
 * selection, key lengths, signing, decryption, PIN rules, identifiers and printed information. The
 * last tests run the PIVSCS tool on a bus file from the resources, and point PIVAuthConnection at
 * a local IdCheckServer or at a local proxy. After each test, unplugReader closes the reader kept
 * in terminal and restores the bus property saved by saveBus.
 */
package jp.co.beltelio.xcp.smartcardservice.USG;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.security.Signature;
import java.util.List;

import javax.crypto.Cipher;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import jp.co.beltelio.xcp.jniusb.USBCore;
import jp.co.beltelio.xcp.smartcardio.Card;
import jp.co.beltelio.xcp.smartcardio.CardTerminal;
import jp.co.beltelio.xcp.smartcardio.ClosableCardTerminal;
import jp.co.beltelio.xcp.smartcardio.TerminalFactory;
import jp.co.beltelio.xcp.smartcardio.ccid.CCIDProvider;
import jp.co.beltelio.xcp.smartcardio.ccid.PIVSCS;
import jp.co.beltelio.xcp.smartcardservice.AuthCardService;
import jp.co.beltelio.xcp.smartcardservice.AuthInfo;
import jp.co.beltelio.xcp.smartcardservice.KeyPairEntry;
import jp.co.beltelio.xcp.smartcardservice.Pin;
import jp.co.beltelio.xcp.smartcardservice.SignatureCardServiceSignerContext;
import jp.co.beltelio.xcp.smartcardservice.SmartCardException;
import jp.co.beltelio.xcp.smartcardservice.SmartCardServiceFactory;
import jp.co.beltelio.xcp.smartcardservice.UserIdAuthInfo;
import jp.co.beltelio.xcp.smartcardservice.USG.piv.PIVCardHolderUniqueIdentifier;
import jp.co.beltelio.xcp.smartcardservice.USG.piv.PIVPrintedInfomation;
import jp.co.beltelio.xcp.smartcardservice.USG.piv.PIVSmartCardServiceProvider;
import jp.co.beltelio.xcp.smartcardservice.USG.piv.PIVSmartcardService;
import jp.co.beltelio.xcp.smartcardservice.USG.piv.auth.IdCheckServer;
import jp.co.beltelio.xcp.smartcardservice.USG.piv.auth.PIVAuthConnection;
import jp.co.beltelio.xcp.smartcardservice.USG.piv.auth.PIVAuthSmartCardServiceProvider;

/**
 * The USG card services over the CCID driver and a simulated reader, plugged in for each test
 * with a fresh card of the kind it needs (the tester's card files in src/test/resources/usg).
 */
class UsgCardServicesTest {

    /**
     * Every card file accepts this PIN: setActivatePin returns true for it. At six bytes it is
     * under the 8-byte limit tested below.
     */
    private static final Pin RIGHT_PIN = new Pin(Pin.TYPE_USER_PIN, "123456".getBytes());
    /**
     * Each use returns false, until the third use in a row, which throws.
     */
    private static final Pin WRONG_PIN = new Pin(Pin.TYPE_USER_PIN, "654321".getBytes());

    @TempDir
    static File dir;

    /**
     * Static counter that gives each connect a new file name (usg0.bus, usg1.bus, ...) in the
     * directory all tests share.
     */
    private static int buses;

    private String savedBus;
    private CardTerminal terminal;

    @BeforeEach
    void saveBus() {
        savedBus = System.getProperty("xcp.usb.bus");
    }

    @AfterEach
    void unplugReader() throws Exception {
        closeTerminal();
        if (savedBus == null) {
            System.clearProperty("xcp.usb.bus");
        } else {
            System.setProperty("xcp.usb.bus", savedBus);
        }
        // Re-reading the buses after the property is restored lets the driver drop the test's
        // reader.
        USBCore.getBusses();
        // lets the slot monitor see the closed device and give its thread back to the pool
        Thread.sleep(300);
    }

    /**
     * Sets the field to null after closing, so neither connect nor unplugReader closes the same
     * terminal twice.
     */
    private void closeTerminal() {
        if (terminal != null) {
            ((ClosableCardTerminal) terminal).close();
            terminal = null;
        }
    }

    /**
     * Turns the resource URL into a file path. This needs the resources on disk, because new
     * File(URI) accepts only file: URIs.
     */
    private static String resource(String name) throws Exception {
        return new File(UsgCardServicesTest.class.getResource("/usg/" + name).toURI()).getPath();
    }

    /**
     * Plugs in a simulated reader holding a fresh card of the given kind (a new bus file, taken at
     * once) and powers the card up through TerminalFactory "CCID".
     */
    private Card connect(String kind) throws Exception {
        // A test that connects twice first closes the previous reader and waits the same 300 ms
        // that unplugReader waits.
        if (terminal != null) {
            closeTerminal();
            Thread.sleep(300);
        }
        File bus = new File(dir, "usg" + (buses++) + ".bus");
        FileWriter w = new FileWriter(bus);
        // One reader, device 002 of class ccid, holding the card described by the resource file
        // for this kind.
        w.write("002 ccid card=" + resource(kind + ".properties") + "\n");
        w.close();
        System.setProperty("xcp.usb.bus", bus.getPath());
        List list = TerminalFactory.getInstance("CCID", null, new CCIDProvider()).terminals().list();
        terminal = (CardTerminal) list.get(0);
        // "*" lets the card choose the protocol.
        return terminal.connect("*");
    }

    /**
     * Returns the first service the factory offers. Every caller expects at least one.
     */
    private static BaseSmartcardService service(SmartCardServiceFactory f) throws Exception {
        return (BaseSmartcardService) f.getSmartCardServices()[0];
    }

    @ParameterizedTest
    @CsvSource({"piv, PIVSmartcardService", "piv-trans, PIVTransSmartcardService",
            "cac, CacSmartcardService", "old-cac, OldCacSmartcardService"})
    void integratedProviderTellsTheCardKindApart(String kind, String serviceClass)
            throws Exception {
        Card card = connect(kind);
        IntegratedSmartcardServiceProvider provider = new IntegratedSmartcardServiceProvider();
        assertTrue(provider.isAccept(card));
        // The factory creates the service, and its simple class name shows which card kind the
        // integrated provider recognised.
        SmartCardServiceFactory f = SmartCardServiceFactory.getInstance(card, provider);
        try {
            assertEquals(serviceClass, service(f).getClass().getSimpleName());
        } finally {
            // true resets the card on disconnect.
            f.disconnect(true);
        }
    }

    /**
     * A wrong PIN is refused and leaves the keys unusable; one key of each length signs (MD5 and
     * SHA1, checked with the certificate's key), decrypts what the certificate's key encrypted,
     * and crypto gives what the certificate's key opens.
     */
    @ParameterizedTest
    @CsvSource({"piv, 2048 1024 1024", "piv-trans, 2048 1024 1024", "cac, 2048 1024 1024",
            "old-cac, 1024 1024 1024"})
    void eachKeyLengthSignsDecryptsAndNeedsThePin(String kind, String lengths) throws Exception {
        SmartCardServiceFactory f = SmartCardServiceFactory.getInstance(connect(kind),
                new IntegratedSmartcardServiceProvider());
        try {
            BaseSmartcardService s = service(f);
            KeyPairEntry[] pairs = s.getKeyPairEntries();
            // Each card kind has three key pairs and three certificates.
            assertEquals(3, pairs.length);
            assertEquals(3, s.getCertificateEntries().length);
            StringBuffer seen = new StringBuffer();
            byte[] data = "PON DE LION FRUIT JELLY 210yen".getBytes("US-ASCII");
            // After a wrong PIN is refused, the first private key refuses crypto.
            assertFalse(s.setActivatePin(WRONG_PIN));
            assertThrows(SmartCardException.class,
                    () -> s.crypto(pairs[0].getPrivate(), data, 0, 10));
            // Records each key's modulus length and skips a length already seen. For "2048 1024
            // 1024", keys 0 and 1 are exercised, and key 2 only adds its length.
            for (int i = 0; i < pairs.length; i++) {
                KeyPairEntry p = pairs[i];
                String bits = String.valueOf(((java.security.interfaces.RSAKey) p
                        .getPublic().getPublicKey()).getModulus().bitLength());
                boolean tried = seen.indexOf(bits) >= 0;
                seen.append(i == 0 ? "" : " ").append(bits);
                if (tried) {
                    continue;
                }
                String[] hashes = {"MD5", "SHA1"};
                for (int h = 0; h < hashes.length; h++) {
                    // The PIN is activated again before each private-key operation in this loop,
                    // so no operation relies on an earlier activation.
                    assertTrue(s.setActivatePin(RIGHT_PIN));
                    SignatureCardServiceSignerContext ctx =
                            s.createSignerContext(p.getPrivate(), hashes[h]);
                    ctx.update(data, 0, data.length);
                    byte[] signature = ctx.finish();
                    ctx.close();
                    // Checks the signature off-card with the certificate's public key using
                    // MD5withRSA or SHA1withRSA, so the card must produce a PKCS#1 v1.5 signature
                    // over the data.
                    Signature v = Signature.getInstance(hashes[h] + "withRSA");
                    v.initVerify(p.getCertificate().getCertificate().getPublicKey());
                    v.update(data);
                    assertTrue(v.verify(signature), kind + " " + hashes[h] + " key " + i);
                }
                // "RSA" gives PKCS#1 v1.5 encryption padding in the standard providers, so
                // decrypto has to remove that padding to return the data.
                Cipher rsa = Cipher.getInstance("RSA");
                rsa.init(Cipher.ENCRYPT_MODE, p.getPublic().getPublicKey());
                byte[] encrypted = rsa.doFinal(data);
                assertTrue(s.setActivatePin(RIGHT_PIN));
                assertArrayEquals(data, s.decrypto(p.getPrivate(), encrypted, 0, encrypted.length));
                assertTrue(s.setActivatePin(RIGHT_PIN));
                // crypto applies the private key, so decrypting its output with the public key
                // must give back the original data.
                byte[] crypted = s.crypto(p.getPrivate(), data, 0, data.length);
                rsa.init(Cipher.DECRYPT_MODE, p.getPublic().getPublicKey());
                assertArrayEquals(data, rsa.doFinal(crypted));
            }
            // The recorded lengths, joined by spaces, must equal the CSV column, for example "1024
            // 1024 1024" for old-cac.
            assertEquals(lengths, seen.toString());
        } finally {
            f.disconnect(true);
        }
    }

    @ParameterizedTest
    @CsvSource({"piv, a3 5f 0c 91 7b 2e 4d 10 8c 6a e4 f2 19 d7 03 b8, TARO YAMADA",
            "piv-trans, 5c 21 9e 07 d3 b4 46 8a 91 0f 6e c2 38 a5 7d e1, HANAKO SATO"})
    void pivReadsChuidAndPrintedInformationOnlyAfterVerify(String kind, String guid, String name)
            throws Exception {
        SmartCardServiceFactory f = SmartCardServiceFactory.getInstance(connect(kind),
                new IntegratedSmartcardServiceProvider());
        try {
            BaseSmartcardService s = service(f);
            // Called through reflection, so the test works with whichever PIV service class the
            // factory returns.
            PIVCardHolderUniqueIdentifier chuid = (PIVCardHolderUniqueIdentifier) s.getClass()
                    .getMethod("getCardHolderUniqueIdentifier").invoke(s);
            assertEquals(guid, chuid.getGUID());
            // The CHUID's GUID string also serves as the service's unique id.
            assertEquals(guid, s.getUniqueId());
            assertEquals("d4 32 10 d8 21 0c 2c 08 6c 10 84 21 08 42 10 84 21 08 42 10 84 35 02 10 43",
                    chuid.getFASCN());
            java.lang.reflect.Method printed = s.getClass().getMethod("getPrintedInfomation");
            // Method.invoke wraps the service's exception, so the TransmitException is its cause.
            // The card answers 6982 because no PIN has been verified yet.
            Exception refused = assertThrows(Exception.class, () -> printed.invoke(s));
            TransmitException te = (TransmitException) refused.getCause();
            assertEquals(0x6982, te.getResponse().getSW());
            assertTrue(s.setActivatePin(RIGHT_PIN));
            PIVPrintedInfomation info = (PIVPrintedInfomation) printed.invoke(s);
            assertEquals(name, info.getName());
            assertEquals("AC-0001", info.getAgencyCardSerialNumber());
            assertEquals(12, s.getEntries().length); // 3 keys, 3 certificates, 6 other objects
        } finally {
            f.disconnect(true);
        }
    }

    @Test
    void cacHasAFixedIdAndNoOtherObjects() throws Exception {
        SmartCardServiceFactory f = SmartCardServiceFactory.getInstance(connect("cac"),
                new IntegratedSmartcardServiceProvider());
        try {
            BaseSmartcardService s = service(f);
            assertEquals("UNSPECIFIED CAC ID", s.getUniqueId());
            // Six entries: three keys and three certificates, with no other objects.
            assertEquals(6, s.getEntries().length);
        } finally {
            f.disconnect(true);
        }
    }

    @Test
    void pivAuthGivesTheHolderIdAndThePivProviderTakesThePivAtr() throws Exception {
        SmartCardServiceFactory f = SmartCardServiceFactory.getInstance(connect("piv"),
                new PIVAuthSmartCardServiceProvider());
        try {
            // The single auth info has type UserID, and its name is the PIV card's GUID string.
            AuthInfo[] infos = ((AuthCardService) f.getSmartCardServices()[0]).getAuthInfos();
            assertEquals(1, infos.length);
            assertEquals("UserID", infos[0].getType());
            assertEquals("a3 5f 0c 91 7b 2e 4d 10 8c 6a e4 f2 19 d7 03 b8",
                    ((UserIdAuthInfo) infos[0]).getName());
        } finally {
            f.disconnect(true);
        }
        // This second connect closes the first reader inside connect. The PIV provider must accept
        // the PIV card and give exactly PIVSmartcardService.
        f = SmartCardServiceFactory.getInstance(connect("piv"), new PIVSmartCardServiceProvider());
        try {
            assertSame(PIVSmartcardService.class, f.getSmartCardServices()[0].getClass());
        } finally {
            f.disconnect(true);
        }
    }

    /** PIVSCS on the README's bus: PIN 123456, six signatures checked, both round trips. */
    @Test
    void pivscsSignsAndRoundTripsWithThePivCard() throws Exception {
        // PIVSCS uses the bus file from the resources directly. unplugReader restores the property
        // afterwards.
        System.setProperty("xcp.usb.bus", resource("piv.bus"));
        PrintStream saved = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            PIVSCS.main(new String[0]);
        } finally {
            System.setOut(saved);
        }
        String s = out.toString("UTF-8");
        String mango = "(15): 56 49 56 41 20 4d 41 4e 47 4f 21 21 21 21 21 \n";
        assertTrue(s.contains("PIN OK!"));
        // Counts matches the same way as above: split with limit -1, minus one.
        assertEquals(6, s.split("verify OK", -1).length - 1);
        assertFalse(s.contains("verify NG"));
        // The decoded and decode lines show the same 15 bytes, so both round trips gave back their
        // input.
        assertTrue(s.contains("decoded" + mango) && s.contains("decode" + mango));
    }

    @Test
    void unknownCardIsRefused() throws Exception {
        Card card = connect("unknown");
        try {
            // Both the integrated provider and the PIV provider make getInstance throw for this
            // card.
            assertFalse(new IntegratedSmartcardServiceProvider().isAccept(card));
            assertThrows(SmartCardException.class, () -> SmartCardServiceFactory.getInstance(card,
                    new IntegratedSmartcardServiceProvider()));
            assertThrows(SmartCardException.class, () -> SmartCardServiceFactory.getInstance(card,
                    new PIVSmartCardServiceProvider()));
        } finally {
            card.disconnect(true);
        }
    }

    @Test
    void keyOfAnotherServiceIsRefused() throws Exception {
        SmartCardServiceFactory f = SmartCardServiceFactory.getInstance(connect("piv"),
                new IntegratedSmartcardServiceProvider());
        try {
            BaseSmartcardService a = service(f);
            // service(f) is called twice. A key taken from a is refused by b with "illegal
            // keyHandle", even though b has the right PIN active.
            BaseSmartcardService b = service(f);
            assertTrue(b.setActivatePin(RIGHT_PIN));
            KeyPairEntry p = a.getKeyPairEntries()[2];
            SmartCardException e = assertThrows(SmartCardException.class,
                    () -> b.crypto(p.getPrivate(), new byte[10], 0, 10));
            assertEquals("illegal keyHandle", e.getMessage());
        } finally {
            f.disconnect(true);
        }
    }

    /**
     * A PIN over 8 bytes never reaches the card; a block that is not PKCS#1 type 2 after the
     * card's key is refused; the third wrong PIN blocks the card.
     */
    @Test
    void pinLengthPaddingAndBlockedPinAreRefused() throws Exception {
        SmartCardServiceFactory f = SmartCardServiceFactory.getInstance(connect("piv"),
                new IntegratedSmartcardServiceProvider());
        try {
            BaseSmartcardService s = service(f);
            // Nine bytes, over the 8-byte limit, so setActivatePin throws instead of returning
            // false.
            assertThrows(SmartCardException.class, () -> s.setActivatePin(
                    new Pin(Pin.TYPE_USER_PIN, "123456789".getBytes())));
            KeyPairEntry p = s.getKeyPairEntries()[2];
            // 128 bytes match key 2's 1024-bit modulus. Byte 0 is 00, byte 1 is 01 and bytes 2 to
            // 99 are FF, a PKCS#1 type 1 layout, which decrypto must refuse because it is not type
            // 2.
            byte[] block = new byte[128];
            block[1] = 0x01;
            java.util.Arrays.fill(block, 2, 100, (byte) 0xFF);
            // NoPadding encrypts the block exactly as built.
            Cipher raw = Cipher.getInstance("RSA/ECB/NoPadding");
            raw.init(Cipher.ENCRYPT_MODE, p.getPublic().getPublicKey());
            byte[] encrypted = raw.doFinal(block);
            assertTrue(s.setActivatePin(RIGHT_PIN));
            assertThrows(SmartCardException.class,
                    () -> s.decrypto(p.getPrivate(), encrypted, 0, encrypted.length));
            // Two wrong tries return false, and the third throws.
            assertFalse(s.setActivatePin(WRONG_PIN));
            assertFalse(s.setActivatePin(WRONG_PIN));
            assertThrows(SmartCardException.class, () -> s.setActivatePin(WRONG_PIN));
        } finally {
            f.disconnect(true);
        }
    }

    @Test
    void idCheckServerAnswersForListedHoldersOnly() throws Exception {
        File keys = new File(resource("idcheck.p12"));
        // Port 0 is passed, and the URL below reads the real port back through getPort.
        IdCheckServer server = new IdCheckServer(0, new File(resource("holders.txt")), keys,
                "changeit".toCharArray());
        String saved = System.getProperty("PIVAuthConnection.AuthServerURL");
        // PIVAuthConnection reads the server URL from this property. The previous value is
        // restored in finally.
        System.setProperty("PIVAuthConnection.AuthServerURL",
                "https://127.0.0.1:" + server.getPort() + "/idchecker.cgi");
        SSLSocketFactory savedTls = HttpsURLConnection.getDefaultSSLSocketFactory();
        TrustManagerFactory tmf =
                TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The server's own PKCS#12 store becomes the trust store, so the client accepts the
        // server's certificate.
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        FileInputStream in = new FileInputStream(keys);
        trusted.load(in, "changeit".toCharArray());
        in.close();
        tmf.init(trusted);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, tmf.getTrustManagers(), null);
        // This default applies to every HttpsURLConnection in the JVM, which is why the saved
        // factory is put back in finally.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        PrintStream savedOut = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true, "UTF-8"));
        SmartCardServiceFactory f = null;
        try {
            PIVAuthConnection c = new PIVAuthConnection();
            String[] kinds = {"piv", "piv-trans"};
            // The PIV card's holder is expected to be accepted by the server and the piv-trans
            // card's holder refused.
            boolean[] expected = {true, false};
            for (int i = 0; i < kinds.length; i++) {
                f = SmartCardServiceFactory.getInstance(connect(kinds[i]),
                        new IntegratedSmartcardServiceProvider());
                Object s = f.getSmartCardServices()[0];
                assertTrue(((BaseSmartcardService) s).setActivatePin(RIGHT_PIN));
                PIVPrintedInfomation info = (PIVPrintedInfomation) s.getClass()
                        .getMethod("getPrintedInfomation").invoke(s);
                // The card is released before check, so the check works only from the printed
                // information. f is cleared so finally does not disconnect it again.
                f.disconnect(true);
                f = null;
                assertEquals(expected[i], c.check(info), kinds[i]);
            }
            assertTrue(c.reset());
            // The request printed to stdout carries the card serial and name form-encoded, with +
            // for a space.
            assertTrue(out.toString("UTF-8").contains("&cardid=AC-0001&name=TARO+YAMADA&"));
        } finally {
            System.setOut(savedOut);
            if (f != null) {
                f.disconnect(true);
            }
            if (saved == null) {
                System.clearProperty("PIVAuthConnection.AuthServerURL");
            } else {
                System.setProperty("PIVAuthConnection.AuthServerURL", saved);
            }
            HttpsURLConnection.setDefaultSSLSocketFactory(savedTls);
            // Stops the server last, after the URL and the TLS default are restored.
            server.stop();
        }
    }
    /**
     * With no server set and the device behind a proxy (ProxyConfigManager's properties), the
     * built-in server is asked through a TLS tunnel: the proxy sees only CONNECT host:443.
     */
    @Test
    void builtInServerIsAskedThroughATlsTunnel() throws Exception {
        // Local proxy on a free port with backlog 5. It records the first line of each request and
        // closes the connection, so no tunnel is ever set up.
        final ServerSocket proxy = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        final List lines = new java.util.Vector();
        Thread t = new Thread(() -> {
            try {
                while (true) {
                    Socket s = proxy.accept();
                    lines.add(new BufferedReader(new InputStreamReader(s.getInputStream(),
                            "US-ASCII")).readLine());
                    s.close();
                }
            } catch (IOException closed) {
            }
        });
        t.start();
        // Both the http and https proxy properties point at the local socket.
        String[] keys = {"http.proxyHost", "http.proxyPort", "https.proxyHost", "https.proxyPort"};
        String port = String.valueOf(proxy.getLocalPort());
        String[] values = {"127.0.0.1", port, "127.0.0.1", port};
        String[] saved = new String[keys.length];
        for (int i = 0; i < keys.length; i++) {
            // setProperty returns the previous value, which is kept for the restore below.
            saved[i] = System.setProperty(keys[i], values[i]);
        }
        try {
            // Because the proxy closes every connection at once, reset fails with an IOException.
            assertThrows(IOException.class, () -> new PIVAuthConnection().reset());
        } finally {
            for (int i = 0; i < keys.length; i++) {
                if (saved[i] == null) {
                    System.clearProperty(keys[i]);
                } else {
                    System.setProperty(keys[i], saved[i]);
                }
            }
            // Closing the server socket makes accept throw, which ends the thread's loop so that
            // join returns.
            proxy.close();
            t.join();
        }
        // An HTTPS request through an HTTP proxy begins with CONNECT, so the proxy saw the tunnel
        // request and never the URL itself.
        assertTrue(((String) lines.get(0)).startsWith("CONNECT "), (String) lines.get(0));
    }
}
