package jp.co.beltelio.xcp.jniusb.sim;

import java.io.File;
import java.io.IOException;
import java.security.interfaces.RSAPrivateKey;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Stand-in for a CAC card (DoD Common Access Card), new (type=cac) or old (type=old-cac), made
 * from the card properties file:
 * <pre>
 * type=cac | old-cac
 * atr=3B 88 80 01 43 41 43 2D 53 49 4D 31 03   (the default)
 * pin=12345678            PIN (up to 8 bytes, padded with FF)
 * tries=3                 wrong PINs before it blocks
 * keystore=card.p12       PKCS#12 key store (storetype= for others), storepass=...
 * key.0100=alias          the key store entry of each object 0100, 0101, 0102: its private key
 *                         and certificate
 * compressed=0101         objects whose certificate is stored as 01 + zlib (else plain DER)
 * </pre>
 * New CAC: the CCC applet A0 00 00 01 16 DB 00 with EF DB00 and the CAC applet
 * A0 00 00 00 79 01 00 with one EF per object; the EFs are read with READ BUFFER (V-buffer:
 * 2-byte little-endian length, then the certificate); the key operation (80 42, P1 80 while more
 * parts follow) uses the key of the selected EF. Old CAC: one applet A0 00 00 00 79 01 0X per
 * object 010X (0100 always), its EF read with GET CERTIFICATE (80 36; 63xx while more remains);
 * the key operation uses the key of the selected applet. Both: VERIFY with P2 00; the key
 * operation needs the PIN and is raw RSA with the private key.
 */
public class SimulatedCACCard extends SimulatedCard {

    private static final byte[] DEFAULT_ATR = hex("3B 88 80 01 43 41 43 2D 53 49 4D 31 03");
    private static final byte[] AID_CCC = hex("A0 00 00 01 16 DB 00");
    private static final byte[] AID_CAC = hex("A0 00 00 00 79 01 00");
    private static final int EF_CCC = 0xDB00;
    private static final String[] OBJECTS = {"0100", "0101", "0102"};

    private final boolean old;
    /** EF contents by file id (Integer). */
    private final Map files = new HashMap();
    /** Private keys by file id (Integer). */
    private final Map keys = new HashMap();

    private boolean verified;
    /** Selected applet: the object id of its AID (old CAC), 0xDB00 for the CCC applet. */
    private int applet = -1;
    private int ef = -1;
    private int readPointer;
    private byte[] chain = new byte[0];

    SimulatedCACCard(Properties p, File dir, boolean old) throws IOException {
        super(p, DEFAULT_ATR);
        this.old = old;
        files.put(new Integer(EF_CCC), hex("F1 01 21 F2 01 21"));
        String compressed = p.getProperty("compressed", "");
        Map byName = new HashMap();
        Map certificates = new HashMap();
        loadKeys(p, dir, OBJECTS, byName, certificates);
        for (int i = 0; i < OBJECTS.length; i++) {
            byte[] content = (byte[]) certificates.get(OBJECTS[i]);
            if (content == null) {
                continue;
            }
            if (compressed.indexOf(OBJECTS[i]) >= 0) {
                content = concat(new byte[] {1}, zlib(content));
            }
            Integer id = Integer.valueOf(OBJECTS[i], 16);
            keys.put(id, byName.get(OBJECTS[i]));
            files.put(id, content);
        }
    }

    public void reset() {
        verified = false;
        applet = -1;
        ef = -1;
        readPointer = 0;
        chain = new byte[0];
    }

    byte[] command(int cla, int ins, int p1, int p2, byte[] data, int le) {
        switch (cla << 8 | ins) {
        case 0x00A4:
            return select(p1, data);
        case 0x0020:
            return verify(p2, data);
        case 0x8052:
            return old ? sw(0x6D00) : readBuffer(p1 << 8 | p2, data);
        case 0x8036:
            return old ? getCertificate(le) : sw(0x6D00);
        case 0x8042:
            return securityOperation(p1, data);
        default:
            return sw(0x6D00);
        }
    }

    private byte[] select(int p1, byte[] data) {
        readPointer = 0;
        if (p1 == 0x04) {
            int found = -1;
            if (!old && java.util.Arrays.equals(data, AID_CCC)) {
                found = EF_CCC;
            } else if (!old && java.util.Arrays.equals(data, AID_CAC)) {
                found = 0x0100;
            } else if (old && data.length == AID_CAC.length
                    && startsWith(data, AID_CAC, AID_CAC.length - 1)) {
                int id = 0x0100 | data[data.length - 1] & 0xFF;
                if (id == 0x0100 || files.containsKey(new Integer(id))) {
                    found = id;
                }
            }
            if (found < 0) {
                return sw(0x6A82);
            }
            applet = found;
            ef = -1;
            return sw(0x9000);
        }
        if (p1 == 0x02 && data.length == 2 && applet >= 0) {
            int id = (data[0] & 0xFF) << 8 | data[1] & 0xFF;
            boolean inApplet = old ? id == applet
                    : applet == EF_CCC ? id == EF_CCC : id != EF_CCC;
            if (inApplet && files.containsKey(new Integer(id))) {
                ef = id;
                return sw(0x9000);
            }
        }
        return sw(0x6A82);
    }

    private byte[] verify(int p2, byte[] data) {
        if (p2 != 0x00) {
            return sw(0x6A88);
        }
        int status = checkPin(data);
        verified = status == 0x9000;
        return sw(status);
    }

    /** READ BUFFER of the V-buffer: 2-byte little-endian length, then the EF's content. */
    private byte[] readBuffer(int offset, byte[] data) {
        if (ef < 0) {
            return sw(0x6986);
        }
        if (data.length != 2 || data[0] != 0x02) {
            return sw(0x6A80);
        }
        byte[] content = (byte[]) files.get(new Integer(ef));
        byte[] buffer = concat(new byte[] {(byte) content.length, (byte) (content.length >> 8)},
                content);
        if (offset >= buffer.length) {
            return sw(0x6B00);
        }
        int n = Math.min(data[1] & 0xFF, buffer.length - offset);
        byte[] part = new byte[n];
        System.arraycopy(buffer, offset, part, 0, n);
        return concat(part, sw(0x9000));
    }

    /** The next bytes of the selected EF; 63xx tells how many remain. */
    private byte[] getCertificate(int le) {
        if (ef < 0) {
            return sw(0x6986);
        }
        byte[] content = (byte[]) files.get(new Integer(ef));
        int n = Math.min(le < 0 ? 256 : le, content.length - readPointer);
        byte[] part = new byte[n];
        System.arraycopy(content, readPointer, part, 0, n);
        readPointer += n;
        int rest = content.length - readPointer;
        return concat(part, rest == 0 ? sw(0x9000) : sw(0x6300 | Math.min(rest, 0xFF)));
    }

    private byte[] securityOperation(int p1, byte[] data) {
        if (p1 == 0x80 && !old) {
            chain = concat(chain, data);
            return sw(0x9000);
        }
        if (p1 != 0x00) {
            chain = new byte[0];
            return sw(0x6A86);
        }
        data = concat(chain, data);
        chain = new byte[0];
        RSAPrivateKey key = (RSAPrivateKey) keys.get(new Integer(old ? applet : ef));
        if (key == null) {
            return sw(0x6A86);
        }
        if (!verified) {
            return sw(0x6982);
        }
        byte[] result = data.length == (key.getModulus().bitLength() + 7) / 8 ? rsa(key, data)
                : null;
        return result == null ? sw(0x6A80) : concat(result, sw(0x9000));
    }
}
