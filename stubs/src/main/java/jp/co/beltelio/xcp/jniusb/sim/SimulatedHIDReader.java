package jp.co.beltelio.xcp.jniusb.sim;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import jp.co.beltelio.xcp.jniusb.JNIUSBException;
import jp.co.beltelio.xcp.jniusb.SimulatedDevice;
import jp.co.beltelio.xcp.jniusb.USBConfigDescriptor;
import jp.co.beltelio.xcp.jniusb.USBDeviceDescriptor;
import jp.co.beltelio.xcp.jniusb.USBDeviceInfo;
import jp.co.beltelio.xcp.jniusb.USBInterfaceDescriptor;
import jp.co.beltelio.xcp.jniusb.USBInterfaceInfo;

/**
 * Stand-in for the Elatec TWN3 HID proximity reader (no reader is on these machines): a USB
 * boot keyboard (vendor 09d8, product 0310, interface class 3 / subclass 1 / protocol 1,
 * interrupt-IN endpoint 0x81) that types its frames as keyboard reports. Settings (its line in
 * the bus file):
 * <ul>
 * <li>card=&lt;card number in hex&gt; (at most 32 digits, all the platform's parser takes): the presented card; adding it, or
 * changing it, types the card's frame; removing it types the removal frame;</li>
 * <li>bits=&lt;bit length&gt; of the card (default: 4 per digit).</li>
 * </ul>
 * When plugged in it types its version frame. Each frame is Enter, 41 characters (U or V, the
 * bit length and 36 data characters in hex, the checksum) and Enter; each character is a report
 * with its key code at byte 2 followed by a release report.
 */
public class SimulatedHIDReader extends SimulatedDevice {

    private static final int EP_INTERRUPT_IN = 0x81;
    private static final String VERSION = "TWN3 HID 1.00";
    private static final byte ENTER = 0x28;

    private final LinkedList reports = new LinkedList();
    private boolean versionSent;
    private String card;
    private int bits;

    public USBDeviceDescriptor getDeviceDescriptor() {
        return new USBDeviceDescriptor(0, 0, 0, 0x09d8, 0x0310);
    }

    protected void buildConfigurations(USBDeviceInfo info, List configs) {
        USBConfigDescriptor config = new USBConfigDescriptor(info);
        USBInterfaceDescriptor setting = new USBInterfaceDescriptor(new USBInterfaceInfo(config),
                0, 0x03, 0x01, 0x01, null);
        setting.addEndpoint(EP_INTERRUPT_IN, 3);
        configs.add(config);
    }

    protected synchronized void update(Properties settings, File dir) {
        if (!versionSent) {
            versionSent = true;
            byte[] version = VERSION.getBytes();
            type('V', version.length * 8, hex(version));
        }
        String newCard = settings.getProperty("card");
        int newBits = newCard == null ? 0
                : Integer.parseInt(settings.getProperty("bits", "" + newCard.length() * 4));
        if (newCard != null && newCard.length() > 32) {
            System.err.println("[usb] HID card " + newCard + " has more than 32 digits");
            newCard = null;
        }
        if (newCard == null ? card == null : newCard.equalsIgnoreCase(card) && newBits == bits) {
            return;
        }
        card = newCard;
        bits = newBits;
        type('U', bits, card == null ? "" : card.toUpperCase());
        notifyAll();
    }

    /** Queues the reports of one frame: Enter, the frame, its checksum, Enter. */
    private void type(char command, int bitLength, String data) {
        StringBuffer frame = new StringBuffer();
        frame.append(command).append(hex(new byte[] {(byte) bitLength}));
        frame.append(data);
        while (frame.length() < 39) {
            frame.append('0');
        }
        int sum = command;
        for (int i = 1; i < 39; i += 2) {
            sum += Integer.parseInt(frame.substring(i, i + 2), 16);
        }
        frame.append(hex(new byte[] {(byte) sum}));
        key(ENTER);
        for (int i = 0; i < frame.length(); i++) {
            key(usage(frame.charAt(i)));
        }
        key(ENTER);
    }

    /** A key press and its release. */
    private void key(byte usage) {
        reports.add(new byte[] {0, 0, usage, 0, 0, 0, 0, 0});
        reports.add(new byte[8]);
    }

    /** The keyboard usage ID of a frame character. */
    private static byte usage(char c) {
        if (c >= '1' && c <= '9') {
            return (byte) (0x1E + c - '1');
        } else if (c == '0') {
            return 0x27;
        } else if (c >= 'A' && c <= 'F') {
            return (byte) (0x04 + c - 'A');
        } else if (c == 'U') {
            return 0x18;
        } else if (c == 'V') {
            return 0x19;
        }
        throw new IllegalArgumentException("no key for " + c);
    }

    private static String hex(byte[] b) {
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < b.length; i++) {
            s.append(Character.toUpperCase(Character.forDigit((b[i] >> 4) & 0xF, 16)));
            s.append(Character.toUpperCase(Character.forDigit(b[i] & 0xF, 16)));
        }
        return s.toString();
    }

    protected void write(int endpoint, byte[] data) throws JNIUSBException {
        throw new JNIUSBException("no OUT endpoint " + endpoint, -32);
    }

    protected byte[] read(int endpoint) {
        return null;
    }

    protected byte[] readInterrupt(int endpoint) {
        return endpoint == EP_INTERRUPT_IN && !reports.isEmpty()
                ? (byte[]) reports.removeFirst() : null;
    }
}
