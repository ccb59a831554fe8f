/*
 * Drives Initializer and the HID and contactless providers through a bus file named by the
 * xcp.usb.bus property: each writeBus replaces the file's device lines, and the tests then poll
 * until JscaEntrance reports terminals for a device or stops reporting them. start must run first:
 * the property points at the empty file before Initializer launches, then providers are added and
 * polling begins; stop undoes this and removes only providers that were not registered before. The
 * static connected field remembers the device last seen connected, so unplugAll can wait for its
 * detachment after every test.
 */
package jp.co.beltelio.xcp.hotplugd;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.Security;
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import jp.co.beltelio.xcp.iccgrsc.ICCGViewMode;
import jp.co.beltelio.xcp.jniusb.USBBusInfo;
import jp.co.beltelio.xcp.jniusb.USBCore;
import jp.co.beltelio.xcp.jniusb.USBDeviceInfo;
import jp.co.beltelio.xcp.jscapi.JscaEntrance;
import jp.co.beltelio.xcp.message.DefaultTopic;
import jp.co.beltelio.xcp.message.Message;
import jp.co.beltelio.xcp.smartcardio.Card;
import jp.co.beltelio.xcp.smartcardio.CardTerminal;
import jp.co.beltelio.xcp.smartcardio.CardTerminals;
import jp.co.beltelio.xcp.smartcardio.CommandAPDU;
import jp.co.beltelio.xcp.smartcardio.ccid.CCIDContactlessProvider;
import jp.co.beltelio.xcp.smartcardio.contactless.ICCG2Init;
import jp.co.beltelio.xcp.smartcardio.iccropt.twn3.hid.HIDCard;
import jp.co.beltelio.xcp.smartcardio.iccropt.twn3.hid.HIDCardTerminal;
import jp.co.beltelio.xcp.smartcardio.iccropt.twn3.hid.HIDInit;
import jp.co.beltelio.xcp.smartcardio.iccropt.twn3.hid.HIDTerminalProvider;
import jp.co.beltelio.xcp.smartcardservice.AuthCardService;
import jp.co.beltelio.xcp.smartcardservice.CeCardService;
import jp.co.beltelio.xcp.smartcardservice.SmartCardService;
import jp.co.beltelio.xcp.smartcardservice.SmartCardServiceFactory;
import jp.co.beltelio.xcp.smartcardservice.SmartCardServiceProvider;
import jp.co.beltelio.xcp.smartcardservice.UserIdAuthInfo;
import jp.co.beltelio.xcp.smartcardservice.iccropt.twn3.hid.HIDContactlessCardInfo;
import jp.co.beltelio.xcp.smartcardservice.iccropt.twn3.hid.HIDUserIdAuthInfo;

/**
 * Main's hot-plug route with the HID reader and the contactless CCID reader (tasks 50 HIDInit and
 * ICCG2Init, tasks 1 and 100 Initializer) over the simulated bus: attach and detach through
 * Initializer's polling, the HID reader's frames read through the terminal API and the HID card
 * service (in and out of ICCG view mode), and APDUs through the contactless reader.
 */
class HotPlugTest {

    /**
     * Time limit in milliseconds for each polling loop; past it the loop's assertion fails the
     * test.
     */
    private static final long WAIT = 10000;

    private static File dir;
    private static File bus;
    private static String oldBus;
    private static String terminalProvider;
    private static boolean hadTerminalProvider;
    private static boolean hadServiceProvider;
    private static String contactlessProvider;
    private static boolean hadContactlessProvider;

    @BeforeAll
    static void start() throws Exception {
        // Creating a temp file, deleting it and making a directory of that name gives a unique
        // directory.
        dir = File.createTempFile("hotplug", "");
        dir.delete();
        dir.mkdir();
        bus = new File(dir, "bus.txt");
        // The file is emptied before the property is set, so Initializer starts with no devices.
        writeBus("");
        oldBus = System.getProperty("xcp.usb.bus");
        System.setProperty("xcp.usb.bus", bus.getPath());
        terminalProvider = new HIDTerminalProvider().getName();
        // Records which providers were already registered, so stop removes only those this class
        // added.
        hadTerminalProvider = Security.getProvider(terminalProvider) != null;
        hadServiceProvider = Security.getProvider("HIDSmartCardService") != null;
        contactlessProvider = new CCIDContactlessProvider().getName();
        hadContactlessProvider = Security.getProvider(contactlessProvider) != null;

        Initializer.launch();
        ICCG2Init.addProvider();
        HIDInit.addProvider();
        Initializer.startPolling();
    }

    @AfterEach
    void unplugAll() throws Exception {
        // Emptying the bus detaches every device; the loop waits until the last connected one
        // loses its terminals, so the next test starts from a clean bus.
        writeBus("");
        long end = System.currentTimeMillis() + WAIT;
        // connected is null when a test never connected a device, skipping the wait.
        while (connected != null && JscaEntrance.getCardTerminals(connected) != null) {
            assertTrue(System.currentTimeMillis() < end, "not detached");
            Thread.sleep(50);
        }
        connected = null;
    }

    @AfterAll
    static void stop() throws Exception {
        Initializer.stopPolling();
        if (!hadTerminalProvider) {
            Security.removeProvider(terminalProvider);
        }
        if (!hadServiceProvider) {
            Security.removeProvider("HIDSmartCardService");
        }
        if (!hadContactlessProvider) {
            Security.removeProvider(contactlessProvider);
        }
        if (oldBus == null) {
            System.clearProperty("xcp.usb.bus");
        } else {
            System.setProperty("xcp.usb.bus", oldBus);
        }
        bus.delete();
        new File(dir, "card.properties").delete();
        dir.delete();
    }

    /**
     * Set by waitForConnection, cleared by unplugAll.
     */
    private static USBDeviceInfo connected;

    @Test
    void attachConnectsKnownDevicesAndDetachDisconnects() throws Exception {
        // The ccid device line is listed before the HID reader; only 003 is waited for.
        writeBus("002 ccid vid=0bad pid=0001\n003 hid\n");
        USBDeviceInfo hid = waitForConnection("003");
        List terminals = JscaEntrance.getCardTerminals(hid).list();
        assertEquals(1, terminals.size());
        HIDCardTerminal terminal = (HIDCardTerminal) terminals.get(0);
        assertEquals("ElatecTWN3HIDPROX0", terminal.getName());
        assertEquals("TWN3 HID 1.00", terminal.getInformation("version"));
        // the unknown device, attached before the reader, was ignored
        assertNull(JscaEntrance.getCardTerminals(device("002")));

        // Dropping the 003 line detaches the reader while 002 stays listed; the loop waits for its
        // terminals to disappear.
        writeBus("002 ccid vid=0bad pid=0001\n");
        long end = System.currentTimeMillis() + WAIT;
        while (JscaEntrance.getCardTerminals(hid) != null) {
            assertTrue(System.currentTimeMillis() < end, "not disconnected");
            Thread.sleep(50);
        }
    }

    @Test
    void presentedCardsAreReadAsCardDataAndUserIds() throws Exception {
        writeBus("003 hid\n");
        USBDeviceInfo hid = waitForConnection("003");
        HIDCardTerminal terminal =
                (HIDCardTerminal) JscaEntrance.getCardTerminals(hid).list().get(0);
        SmartCardServiceProvider provider =
                (SmartCardServiceProvider) Security.getProvider("HIDSmartCardService");

        // card= and bits= on the reader's line present a card, read back as card data and bit
        // length.
        writeBus("003 hid card=0123ABC bits=26\n");
        HIDCard card = present(terminal, true);
        assertEquals("0123ABC", card.getCardData());
        assertEquals(26, card.getBitLength());
        SmartCardService service = SmartCardServiceFactory.getInstance(card, provider)
                .getSmartCardServices()[0];
        // For this card the auth info is a UserIdAuthInfo named by the raw card data, of type
        // UserID, and the service reports no CE capability.
        UserIdAuthInfo info = (UserIdAuthInfo) ((AuthCardService) service).getAuthInfos()[0];
        assertEquals("0123ABC", info.getName());
        assertEquals("UserID", info.getType());
        assertFalse(((CeCardService) service).hasCeCapability());

        // Waiting for absence before the next card makes the next connect see the new card rather
        // than the old one.
        writeBus("003 hid\n");
        present(terminal, false);

        // 35-bit Corporate 1000 card, facility code 2823, card number 917504: a CE card
        writeBus("003 hid card=2C1F80000 bits=35\n");
        card = present(terminal, true);
        assertEquals("2C1F80000", card.getCardData());
        SmartCardService first = service;
        service = SmartCardServiceFactory.getInstance(card, provider).getSmartCardServices()[0];
        info = (UserIdAuthInfo) ((AuthCardService) service).getAuthInfos()[0];
        // For this card the user id is "0", not the raw card data.
        assertEquals("0", info.getName());
        assertTrue(((CeCardService) service).hasCeCapability());
        // the first card's service, still in use, keeps its own card's answers
        assertFalse(((CeCardService) first).hasCeCapability());
        assertEquals("0123ABC", ((UserIdAuthInfo) ((AuthCardService) first).getAuthInfos()[0]).getName());

        // the device's ICCG view mode, as Main's publisher hands it on
        ICCGViewMode.getInstance().onMessage(new Message(new DefaultTopic("iccgviewmode"), "true"));
        HIDContactlessCardInfo contactless =
                (HIDContactlessCardInfo) ((AuthCardService) service).getAuthInfos()[0];
        assertEquals("0", contactless.getName());
        ICCGViewMode.getInstance().onMessage(new Message(new DefaultTopic("iccgviewmode"), "false"));
        assertTrue(((AuthCardService) service).getAuthInfos()[0] instanceof HIDUserIdAuthInfo);
    }

    @Test
    void closedTerminalReleasesTheReader() throws Exception {
        writeBus("003 hid\n");
        USBDeviceInfo hid = waitForConnection("003");
        HIDCardTerminal terminal =
                (HIDCardTerminal) JscaEntrance.getCardTerminals(hid).list().get(0);

        // closed while the reader stays plugged: a new terminal can claim it and alone reads it
        terminal.close();
        writeBus("003 hid card=0123ABC bits=26\n");
        HIDCardTerminal again = new HIDCardTerminal(hid, 1);    // takes that frame as its version
        try {
            // A terminal built by hand does not poll until startPolling is called.
            again.startPolling();
            writeBus("003 hid card=0456DEF bits=26\n");
            // A frame written after the new terminal's start reaches it, so the closed terminal no
            // longer holds the reader.
            assertEquals("0456DEF", present(again, true).getCardData());
        } finally {
            again.close();
        }
    }

    @Test
    void contactlessReaderCarriesTheCardsApdus() throws Exception {
        // The device line's card= names this file in the temp directory, so it exists before the
        // line is written; stop deletes it.
        new File(dir, "card.properties").createNewFile();
        writeBus("002 ccid vid=04e6 pid=511a card=card.properties\n");
        USBDeviceInfo reader = waitForConnection("002");
        CardTerminal terminal =
                (CardTerminal) JscaEntrance.getCardTerminals(reader).list().get(0);

        Card card = terminal.connect("*");
        assertArrayEquals(hex("3BDB960081B1FE451F0380F9A0000003080000100018"),
                card.getATR().getBytes());
        // 0x9000 is the ISO 7816 status word for success.
        assertEquals(0x9000, card.getBasicChannel().transmit(
                new CommandAPDU(0x00, 0xA4, 0x04, 0x00, hex("A00000030800001000"))).getSW());
        card.disconnect(false);
    }

    /**
     * Turns each pair of hex digits into a byte; length/2 truncates, so an odd trailing digit is
     * dropped.
     */
    private static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    /** Waits until the terminal sees a card (present) or none, and connects to it. */
    private static HIDCard present(HIDCardTerminal terminal, boolean present) throws Exception {
        long end = System.currentTimeMillis() + WAIT;
        while (terminal.isCardPresent() != present) {
            assertTrue(System.currentTimeMillis() < end, "card not " + (present ? "in" : "out"));
            Thread.sleep(20);
        }
        // With present false it returns null; callers then use it only to wait for removal.
        return present ? (HIDCard) terminal.connect("*") : null;
    }

    /**
     * Needs both that the device is listed on the bus and that JscaEntrance has terminals for it;
     * records the device in connected so unplugAll waits for its detachment.
     */
    private static USBDeviceInfo waitForConnection(String filename) throws Exception {
        long end = System.currentTimeMillis() + WAIT;
        for (;;) {
            USBDeviceInfo info = device(filename);
            CardTerminals terminals = info == null ? null : JscaEntrance.getCardTerminals(info);
            if (terminals != null) {
                connected = info;
                return info;
            }
            assertTrue(System.currentTimeMillis() < end, filename + " not connected");
            Thread.sleep(50);
        }
    }

    private static USBDeviceInfo device(String filename) {
        // Scans every bus USBCore reports and returns the first device with this filename, or null
        // if none.
        for (Iterator b = USBCore.getBusses().iterator(); b.hasNext();) {
            for (Iterator d = ((USBBusInfo) b.next()).getDevices().iterator(); d.hasNext();) {
                USBDeviceInfo info = (USBDeviceInfo) d.next();
                if (info.getFilename().equals(filename)) {
                    return info;
                }
            }
        }
        return null;
    }

    private static void writeBus(String text) throws IOException {
        // FileOutputStream truncates the file, so each call replaces the whole bus description
        // rather than appending.
        FileOutputStream out = new FileOutputStream(bus);
        try {
            out.write(text.getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }
}
