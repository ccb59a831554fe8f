/*
 * Runs the CCID terminal driver end to end. Each test writes a bus description file, points the
 * xcp.usb.bus property at it and lists terminals through TerminalFactory "CCID", so the driver
 * sees one reader named 001:002:00 holding the card described in card.properties. Rewriting the
 * bus file while a terminal is open takes the card out or puts it back. tearDown closes the
 * terminal, restores the property and re-reads the buses, then pauses so the slot monitor can
 * release its pooled thread before the temp directory is deleted.
 */
package jp.co.beltelio.xcp.smartcardio.ccid;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.List;

import jp.co.beltelio.xcp.jniusb.USBCore;
import jp.co.beltelio.xcp.smartcardio.Card;
import jp.co.beltelio.xcp.smartcardio.CardChannel;
import jp.co.beltelio.xcp.smartcardio.CardException;
import jp.co.beltelio.xcp.smartcardio.CardTerminal;
import jp.co.beltelio.xcp.smartcardio.CardTerminals;
import jp.co.beltelio.xcp.smartcardio.CommandAPDU;
import jp.co.beltelio.xcp.smartcardio.ResponseAPDU;
import jp.co.beltelio.xcp.smartcardio.TerminalFactory;
import jp.co.beltelio.xcp.smartcardservice.USG.BERTLV;
import jp.co.beltelio.xcp.smartcardservice.USG.piv.CompressDataUtil;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * The CCID driver through TerminalFactory "CCID", against the simulated reader and PIV card of
 * the jniusb stand-in.
 */
class CCIDReaderTest {

    /**
     * Password of the PKCS#12 resource. It is written into card.properties as storepass, and
     * keyStore uses it to open the same file.
     */
    private static final String PASS = "secret1";
    /**
     * Expected answer to reset, compared byte for byte after connect and in SCTool's printed
     * output.
     */
    private static final byte[] ATR = hex("3B DB 96 00 81 B1 FE 45 1F 03 80 F9 A0 00 00 03 08 00 00 10 00 18");
    private static final byte[] PIV_AID = hex("A0 00 00 03 08 00 00 10 00");

    private File dir;
    private File bus;
    private String oldBus;
    /**
     * Set by open and by the wait test, so tearDown can close the reader even after a failed
     * assertion.
     */
    private CardTerminal terminal;

    @BeforeEach
    void setUp() throws Exception {
        dir = Files.createTempDirectory("ccid").toFile();
        // The keystore entries auth, sign and keymgmt are the ones the key.9A, key.9C and key.9D
        // lines map the card's key slots to.
        File p12 = new File(getClass().getResource("/ccid/card.p12").toURI());
        StringBuilder big = new StringBuilder();
        // Builds 700 bytes that count up from 00 and wrap at FF through i & 0xFF. The last byte, i
        // = 699, is 699 - 512 = 187 = 0xBB, which the transmit test checks.
        for (int i = 0; i < 700; i++) {
            big.append(String.format("%02X", i & 0xFF));
        }
        // The keystore path is written with forward slashes on every platform. 5FC109 is a short
        // object and 5FC106 is the 700-byte one.
        write(new File(dir, "card.properties"), "pin=12345678\ntries=3\n"
                + "keystore=" + p12.getAbsolutePath().replace('\\', '/') + "\nstorepass=" + PASS + "\n"
                + "key.9A=auth\nkey.9C=sign\nkey.9D=keymgmt\n"
                + "object.5FC109=01 04 54 45 53 54 FE 00\n"
                + "object.5FC106=" + big + "\n");
        bus = new File(dir, "bus.txt");
        // The previous value is saved so tearDown can put it back, or clear the property if it was
        // unset.
        oldBus = System.getProperty("xcp.usb.bus");
        System.setProperty("xcp.usb.bus", bus.getAbsolutePath());
    }

    @AfterEach
    void tearDown() throws Exception {
        if (terminal != null) {
            ((CCIDCardTerminal) terminal).close();
        }
        if (oldBus == null) {
            System.clearProperty("xcp.usb.bus");
        } else {
            System.setProperty("xcp.usb.bus", oldBus);
        }
        // Re-reading the buses after the property is restored lets the driver notice that the
        // test's reader is gone.
        USBCore.getBusses();
        // lets the slot monitor see the closed device and give its thread back to the pool
        Thread.sleep(300);
        // Deletes the files first, because File.delete removes only an empty directory.
        File[] files = dir.listFiles();
        for (int i = 0; i < files.length; i++) {
            files[i].delete();
        }
        dir.delete();
    }

    private CardTerminal open(String line) throws Exception {
        // The bus line gives device 002, class ccid, then the reader options. The expected
        // terminal name 001:002:00 contains this device number.
        write(bus, "002 ccid " + line + "\n");
        List list = TerminalFactory.getInstance("CCID", null, new CCIDProvider()).terminals().list();
        assertEquals(1, list.size());
        terminal = (CardTerminal) list.get(0);
        assertEquals("001:002:00", terminal.getName());
        return terminal;
    }

    @ParameterizedTest
    @ValueSource(strings = {"apdu", "extended", "t1", "t1 ifsc=32"})
    void connectsAndTransmitsWithChaining(String mode) throws Exception {
        CardTerminal t = open("mode=" + mode + " card=card.properties");
        assertTrue(t.isCardPresent());
        Card card = t.connect("*");
        try {
            assertArrayEquals(ATR, card.getATR().getBytes());
            // In every mode the card reports T=1.
            assertEquals("T=1", card.getProtocol());
            CardChannel ch = card.getBasicChannel();

            // SELECT by AID with Le 256. The answer must begin with tag 0x61.
            ResponseAPDU select = ch.transmit(new CommandAPDU(0, 0xA4, 4, 0, PIV_AID, 256));
            assertEquals(0x9000, select.getSW());
            assertEquals(0x61, select.getData()[0] & 0xFF);

            // the certificate object is longer than one answer: 61xx, GET RESPONSE
            BERTLV object = new BERTLV(getData(ch, 0x05).getData());
            // The certificate sits under tag 70 inside the returned object, compressed. After it
            // is uncompressed it must equal the keystore's auth entry.
            byte[] der = CompressDataUtil.uncompressOldGZIP(
                    BERTLV.findTLVByTag(object.getValue(), 0x70).getValue());
            Certificate cert = CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(der));
            assertEquals(keyStore().getCertificate("auth"), cert);

            // 1400 bytes: answers chained with 61 00 and 61 >= 80
            byte[] big = getData(ch, 0x06).getData();
            assertEquals(4 + 700, big.length);
            assertEquals((byte) 0xBB, big[4 + 699]);
        } finally {
            // true resets the card on disconnect, so the next mode starts from a fresh power-up.
            card.disconnect(true);
        }
    }

    @Test
    void removalAndInsertionAreSeenWhileRunning() throws Exception {
        // No mode is given, so the reader's default transfer mode is used.
        CardTerminal t = open("card=card.properties");
        assertTrue(t.isCardPresent());
        assertTrue(t.waitForCardPresent(0));
        Card card = t.connect("*");
        // Rewriting the line without card= removes the card while the connection is still open.
        write(bus, "002 ccid\n");
        // The second wait returns true at once because the card is already absent.
        assertTrue(t.waitForCardAbsent(5000));
        assertTrue(t.waitForCardAbsent(0));
        assertFalse(t.isCardPresent());
        // the tool prints each refused command and goes on
        TestCCIDProvider.test(card.getBasicChannel());
        // Disconnecting from a removed card must not throw.
        card.disconnect(false);
        // With no card present, connect fails with CardException.
        assertThrows(CardException.class, () -> t.connect("*"));
        // Putting card= back inserts the card again. The same terminal must see it within 5 s and
        // accept a T=1 connect.
        write(bus, "002 ccid card=card.properties\n");
        assertTrue(t.waitForCardPresent(5000));
        t.connect("T=1").disconnect(false);
    }

    /**
     * Wake-ups without a change of the slot state end no wait early and restart none; each slot's
     * terminal closes the same reader.
     */
    @Test
    void waitsEndAtTheirDeadline() throws Exception {
        write(bus, "002 ccid card=card.properties\n");
        final CardTerminals all = TerminalFactory.getInstance("CCID", null, new CCIDProvider()).terminals();
        final CardTerminal t = (CardTerminal) all.list().get(0);
        terminal = t;
        // Each pass wakes the waiters on one of these monitors, first the terminal's and then the
        // terminal list's.
        Object[] monitors = {t, all};
        for (int i = 0; i < 2; i++) {
            final Object m = monitors[i];
            new Thread(() -> {
                Utility.sleep(400);
                synchronized (m) {
                    m.notifyAll();
                }
            }).start();
            long start = System.currentTimeMillis();
            // The wake-up comes at 400 ms, before the 600 ms deadline. The wait must keep going
            // and return false because the slot state did not change.
            assertFalse(i == 0 ? t.waitForCardAbsent(600) : all.waitForChange(600));
            // The 950 ms bound fails a wait that restarted its full timeout after the wake-up,
            // which would end near 400 + 600 = 1000 ms.
            assertTrue(System.currentTimeMillis() - start < 950);
        }
        ((CCIDCardTerminal) t).close();
        ((CCIDCardTerminal) t).close();
    }

    /** A pooled thread runs its target once per start(), even one called before it waits. */
    @Test
    void pooledThreadRunsOncePerStart() throws Exception {
        // A one-element array lets the lambda count runs. It is also the lock for that count.
        final int[] runs = new int[1];
        SettableThread thread = new SettableThread();
        thread.setRunnable(() -> {
            synchronized (runs) {
                runs[0]++;
            }
        });
        // Holding the thread's monitor here keeps superStart and start ordered before the new
        // thread can wait.
        synchronized (thread) {
            // start() comes before the new thread can reach its wait()
            thread.superStart();
            thread.start();
        }
        // After 300 ms the target must have run exactly once for the single start().
        Thread.sleep(300);
        synchronized (runs) {
            assertEquals(1, runs[0]);
        }
        // Interrupting the idle pooled thread must not run the target a second time.
        thread.interrupt();
        Thread.sleep(300);
        synchronized (runs) {
            assertEquals(1, runs[0]);
        }
    }

    @Test
    void readerMessagesSerializeAsReceived() {
        // A data block whose little-endian length field 02 00 00 00 gives a 2-byte payload, 90 00.
        // The message must give back exactly the bytes it was built from.
        byte[] block = hex("80 02 00 00 00 00 05 00 00 00 90 00");
        assertArrayEquals(block, new RDRToPCDataBlockMessage(block).getBytes());
        byte[] change = hex("50 03");
        assertArrayEquals(change, new RDRToPCNotifySlotChange(change).getBytes());
        assertEquals("ICC_MUTE", BulkInMessageError.toString((byte) 0xFE));
    }

    @Test
    void statusWordOfARefusalReachesTheCaller() throws Exception {
        Card card = open("card=card.properties").connect("*");
        try {
            // Without PIN verification the card answers 6982, security status not satisfied in ISO
            // 7816-4. transmit returns that status word instead of throwing.
            assertEquals(0x6982, getData(card.getBasicChannel(), 0x09).getSW());
        } finally {
            card.disconnect(false);
        }
    }

    /**
     * SCTool's run: the certificates 5FC105, 5FC10A and 5FC10B answered each of the fifteen times
     * they are read, then the 9D decryption and the 9C and 9A signatures opened with their keys.
     */
    @Test
    void scToolRunsEveryStep() throws Exception {
        // SCTool finds the reader through the same xcp.usb.bus property that setUp set.
        write(bus, "002 ccid card=card.properties\n");
        PrintStream saved = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Captures stdout with autoflush. The finally block restores it even if SCTool throws.
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            SCTool.main(new String[0]);
        } finally {
            System.setOut(saved);
        }
        String s = out.toString("UTF-8");
        assertTrue(s.contains("Terminal name: 001:002:00\n"));
        assertTrue(s.contains("\nATR: " + SCTool.btos(ATR) + "\n"));
        // split with limit -1 keeps trailing empty pieces, so 15 matches always give 16 pieces,
        // even when the output ends with a match.
        assertEquals(15, s.split("SW=9000, Data=53 82 01", -1).length - 1);
        // The three decrypt lines must appear in this order. [\s\S]* lets the pattern cross
        // newlines without DOTALL.
        assertTrue(java.util.regex.Pattern.compile("\\(decrypt\\) : [^\n]* 8d 8c 8b\n[\\s\\S]*"
                + "\\(decrypt\\) : [^\n]* 00 12 34 56\n[\\s\\S]*"
                + "\\(decrypt\\) : [^\n]* 01 02 03 04 05 06 07 08\n").matcher(s).find());
        assertTrue(s.contains("\nDone. "));
    }

    /**
     * GET DATA, INS CB with P1P2 3FFF, carrying a tag list 5C 03 5F C1 xx. For example,
     * getData(ch, 0x05) asks for object 5FC105. No Le is sent.
     */
    private static ResponseAPDU getData(CardChannel ch, int tag) throws CardException {
        return ch.transmit(new CommandAPDU(0, 0xCB, 0x3F, 0xFF, new byte[] {0x5C, 3, 0x5F, (byte) 0xC1, (byte) tag}));
    }

    private KeyStore keyStore() throws Exception {
        // Loads the same PKCS#12 resource that card.properties points to, so certificates can be
        // compared.
        KeyStore ks = KeyStore.getInstance("PKCS12");
        InputStream in = getClass().getResourceAsStream("/ccid/card.p12");
        try {
            ks.load(in, PASS.toCharArray());
        } finally {
            in.close();
        }
        return ks;
    }

    private static void write(File f, String s) throws IOException {
        FileWriter w = new FileWriter(f);
        try {
            w.write(s);
        } finally {
            w.close();
        }
    }

    /**
     * Parses space-separated hex two digits at a time: "3B DB" gives {0x3B, (byte) 0xDB}. An odd
     * digit count drops the last digit, because the length is halved.
     */
    private static byte[] hex(String s) {
        String h = s.replace(" ", "");
        byte[] b = new byte[h.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(h.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }
}
