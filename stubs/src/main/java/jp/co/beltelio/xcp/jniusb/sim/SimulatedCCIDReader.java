package jp.co.beltelio.xcp.jniusb.sim;

import java.io.File;
import java.io.IOException;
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
 * Stand-in for a USB CCID smart-card reader with one slot (no reader is on these machines).
 * Settings (its line in the bus file):
 * <ul>
 * <li>mode=apdu (default): APDU-level exchange; mode=extended: the same, as a reader of short and
 * extended APDUs; mode=t1: T=1 block level (TPDU), so the driver's PPS, IFS request and block
 * chaining run;</li>
 * <li>ifsc=&lt;n&gt; (t1): the card asks for this IFSC with an S(IFS request) before its first
 * answer after power-on;</li>
 * <li>card=&lt;card properties file&gt;: the inserted card (see SimulatedCard); no card= means
 * an empty slot; adding or removing it while running inserts or removes the card;</li>
 * <li>interrupt=no: no interrupt-IN endpoint (the driver then polls the slot);</li>
 * <li>vid=, pid= (hex; default 04da / 117a).</li>
 * </ul>
 * Only card= is taken from a changed line; the rest stays as it was at plugging.
 * Answers each CCID message with one bulk-IN message and reports insertion and removal with
 * RDR_to_PC_NotifySlotChange.
 */
public class SimulatedCCIDReader extends SimulatedDevice {

    private static final int EP_BULK_OUT = 0x01;
    private static final int EP_BULK_IN = 0x82;
    private static final int EP_INTERRUPT_IN = 0x83;
    private static final int MAX_MESSAGE = 271;
    private static final int FEATURES_APDU = 0x00020480;
    private static final int FEATURES_TPDU = 0x00010000;
    private static final int FEATURES_EXTENDED = 0x00040480;

    private boolean t1;
    private boolean extended;
    private int ifsc;
    private boolean interrupt = true;
    private int vid = 0x04da;
    private int pid = 0x117a;
    private boolean plugged;
    private String cardFile;
    private SimulatedCard card;
    private boolean powered;
    private final LinkedList answers = new LinkedList();
    private final LinkedList notifications = new LinkedList();

    /** The card's T=1 layer: the answer's blocks still to send, the next N(S), IFSD. */
    private final LinkedList blocks = new LinkedList();
    private byte[] lastBlock;
    private byte[] chained = new byte[0];
    private int cardSeq;
    private int ifsd = 32;
    private boolean ifsAsked;

    public USBDeviceDescriptor getDeviceDescriptor() {
        return new USBDeviceDescriptor(0, 0, 0, vid, pid);
    }

    protected void buildConfigurations(USBDeviceInfo info, List configs) {
        USBConfigDescriptor config = new USBConfigDescriptor(info);
        USBInterfaceDescriptor setting = new USBInterfaceDescriptor(new USBInterfaceInfo(config),
                0, 0x0B, 0, 0, ccidDescriptor());
        setting.addEndpoint(EP_BULK_OUT, 2);
        setting.addEndpoint(EP_BULK_IN, 2);
        if (interrupt) {
            setting.addEndpoint(EP_INTERRUPT_IN, 3);
        }
        configs.add(config);
    }

    /** The 54-byte CCID class descriptor. */
    private byte[] ccidDescriptor() {
        byte[] d = new byte[54];
        d[0] = 54;
        d[1] = 0x21;
        put(d, 2, 0x0110, 2);              // bcdCCID
        d[4] = 0;                          // bMaxSlotIndex
        d[5] = 7;                          // bVoltageSupport
        put(d, 6, 3, 4);                   // dwProtocols T=0, T=1
        put(d, 10, 4000, 4);               // dwDefaultClock
        put(d, 14, 4000, 4);               // dwMaximumClock
        put(d, 19, 9600, 4);               // dwDataRate
        put(d, 23, 625000, 4);             // dwMaxDataRate
        put(d, 28, 254, 4);                // dwMaxIFSD
        put(d, 40, t1 ? FEATURES_TPDU : extended ? FEATURES_EXTENDED : FEATURES_APDU, 4);
        put(d, 44, MAX_MESSAGE, 4);        // dwMaxCCIDMsgLength
        d[48] = (byte) 0xFF;               // bClassGetResponse
        d[49] = (byte) 0xFF;               // bClassEnvelope
        d[53] = 1;                         // bMaxCCIDBusySlots
        return d;
    }

    private static void put(byte[] b, int off, int value, int n) {
        for (int i = 0; i < n; i++) {
            b[off + i] = (byte) (value >> (8 * i));
        }
    }

    protected synchronized void update(Properties settings, File dir) {
        if (!plugged) {
            // the descriptors are fixed from plugging on
            plugged = true;
            t1 = "t1".equalsIgnoreCase(settings.getProperty("mode"));
            extended = "extended".equalsIgnoreCase(settings.getProperty("mode"));
            ifsc = Integer.parseInt(settings.getProperty("ifsc", "0"));
            interrupt = !"no".equalsIgnoreCase(settings.getProperty("interrupt"));
            vid = Integer.parseInt(settings.getProperty("vid", "04da"), 16);
            pid = Integer.parseInt(settings.getProperty("pid", "117a"), 16);
        }
        String name = settings.getProperty("card");
        if (name == null ? cardFile == null : name.equals(cardFile)) {
            return;
        }
        cardFile = name;
        card = null;
        powered = false;
        if (name != null) {
            File f = new File(name);
            try {
                card = SimulatedCard.load(f.isAbsolute() ? f : new File(dir, name));
            } catch (IOException e) {
                System.err.println("[usb] card " + name + " not inserted: " + e);
            }
        }
        // RDR_to_PC_NotifySlotChange: bit 0 present, bit 1 changed
        notifications.add(new byte[] {0x50, (byte) (card != null ? 3 : 2)});
        notifyAll();
    }

    protected byte[] read(int endpoint) {
        return endpoint == EP_BULK_IN && !answers.isEmpty() ? (byte[]) answers.removeFirst() : null;
    }

    protected byte[] readInterrupt(int endpoint) {
        return notifications.isEmpty() ? null : (byte[]) notifications.removeFirst();
    }

    protected void write(int endpoint, byte[] m) throws JNIUSBException {
        if (endpoint != EP_BULK_OUT || m.length < 10) {
            throw new JNIUSBException("bad transfer to endpoint " + endpoint, -32);
        }
        int length = (m[1] & 0xFF) | (m[2] & 0xFF) << 8 | (m[3] & 0xFF) << 16 | (m[4] & 0xFF) << 24;
        byte[] data = new byte[Math.max(0, Math.min(length, m.length - 10))];
        System.arraycopy(m, 10, data, 0, data.length);
        byte type = m[0];
        if (m[5] != 0) {
            answer(m, 0x81, 0x40 | 2, 5, 0, null);        // bad slot
        } else if (type == 0x65) {                         // GetSlotStatus
            answer(m, 0x81, iccStatus(), 0, 0, null);
        } else if (type == 0x62) {                         // IccPowerOn
            if (card == null) {
                answer(m, 0x80, 0x40 | 2, 0xFE, 0, null);
            } else {
                card.reset();
                powered = true;
                blocks.clear();
                lastBlock = null;
                chained = new byte[0];
                cardSeq = 0;
                ifsd = 32;
                ifsAsked = false;
                answer(m, 0x80, 0, 0, 0, card.getATR());
            }
        } else if (type == 0x63) {                         // IccPowerOff
            powered = false;
            answer(m, 0x81, iccStatus(), 0, 0, null);
        } else if (type == 0x61) {                         // SetParameters
            answer(m, 0x82, iccStatus(), 0, m[7], data);
        } else if (type == 0x6F) {                         // XfrBlock
            if (!powered) {
                answer(m, 0x80, 0x40 | iccStatus(), 0xFE, 0, null);
            } else {
                answer(m, 0x80, 0, 0, 0, t1 ? block(data) : card.transmit(data));
            }
        } else {
            answer(m, 0x81, 0x40 | iccStatus(), 0, 0, null); // command not supported
        }
    }

    /** bmICCStatus: 0 active, 1 present and inactive, 2 absent. */
    private int iccStatus() {
        return card == null ? 2 : powered ? 0 : 1;
    }

    private void answer(byte[] req, int type, int status, int error, int specific, byte[] data) {
        int n = data == null ? 0 : data.length;
        byte[] a = new byte[10 + n];
        a[0] = (byte) type;
        put(a, 1, n, 4);
        a[5] = req[5];
        a[6] = req[6];
        a[7] = (byte) status;
        a[8] = (byte) error;
        a[9] = (byte) specific;
        if (n > 0) {
            System.arraycopy(data, 0, a, 10, n);
        }
        answers.add(a);
    }

    /** The card's T=1 layer: takes one block (or a PPS request) and gives the card's block. */
    private byte[] block(byte[] b) {
        if ((b[0] & 0xFF) == 0xFF) {
            return b;                                      // PPS accepted: echoed
        }
        int pcb = b[1] & 0xFF;
        byte[] inf = new byte[b[2] & 0xFF];
        System.arraycopy(b, 3, inf, 0, inf.length);
        if ((pcb & 0x80) == 0) {                           // I-block
            chained = SimulatedCard.concat(chained, inf);
            if ((pcb & 0x20) != 0) {
                return lastBlock = frame(0x80 | (((pcb >> 6) & 1) ^ 1) << 4, new byte[0]);
            }
            byte[] apdu = chained;
            chained = new byte[0];
            byte[] response = card.transmit(apdu);
            blocks.clear();
            for (int off = 0; off < response.length; off += ifsd) {
                int n = Math.min(ifsd, response.length - off);
                byte[] part = new byte[n];
                System.arraycopy(response, off, part, 0, n);
                int more = off + n < response.length ? 0x20 : 0;
                blocks.add(frame((cardSeq << 6) | more, part));
                cardSeq ^= 1;
            }
            if (ifsc > 0 && !ifsAsked) {
                ifsAsked = true;
                return lastBlock = frame(0xC1, new byte[] {(byte) ifsc});
            }
        } else if ((pcb & 0xC0) == 0x80) {                 // R-block: next part or again
            if (blocks.isEmpty()) {
                return lastBlock;
            }
        } else if ((pcb & 0x20) == 0) {                    // S-block request: answered
            if ((pcb & 0x3F) == 0x01) {
                ifsd = inf[0] & 0xFF;
            }
            return frame(pcb | 0x20, inf);
        } else if (pcb != 0xE1 || inf.length != 1 || (inf[0] & 0xFF) != ifsc) {
            return frame(0x82, new byte[0]);               // a wrong S(IFS response): R-block error
        }                                                  // S(IFS response): the answer goes on
        return lastBlock = (byte[]) blocks.removeFirst();
    }

    private static byte[] frame(int pcb, byte[] inf) {
        byte[] f = new byte[4 + inf.length];
        f[1] = (byte) pcb;
        f[2] = (byte) inf.length;
        System.arraycopy(inf, 0, f, 3, inf.length);
        byte lrc = 0;
        for (int i = 0; i < f.length - 1; i++) {
            lrc ^= f[i];
        }
        f[f.length - 1] = lrc;
        return f;
    }
}
