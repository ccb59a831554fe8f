package jp.co.beltelio.xcp.jniusb.sim;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.zip.DeflaterOutputStream;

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
    private static final int[] OBJECTS = {0x0100, 0x0101, 0x0102};

    private final boolean old;
    private final byte[] atr;
    private final byte[] pin = new byte[8];
    private final int maxTries;
    private int tries;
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
        this.old = old;
        atr = p.containsKey("atr") ? hex(p.getProperty("atr")) : DEFAULT_ATR;
        java.util.Arrays.fill(pin, (byte) 0xFF);
        byte[] given = p.getProperty("pin", "").getBytes("US-ASCII");
        System.arraycopy(given, 0, pin, 0, Math.min(8, given.length));
        maxTries = Integer.parseInt(p.getProperty("tries", "3"));
        tries = maxTries;
        files.put(new Integer(EF_CCC), hex("F1 01 21 F2 01 21"));
        if (p.containsKey("keystore")) {
            loadKeys(p, dir);
        }
    }

    private void loadKeys(Properties p, File dir) throws IOException {
        File f = new File(p.getProperty("keystore"));
        char[] pass = p.getProperty("storepass", "").toCharArray();
        String compressed = p.getProperty("compressed", "");
        try {
            KeyStore ks = KeyStore.getInstance(p.getProperty("storetype", "PKCS12"));
            InputStream in = new FileInputStream(f.isAbsolute() ? f : new File(dir, f.getPath()));
            try {
                ks.load(in, pass);
            } finally {
                in.close();
            }
            for (int i = 0; i < OBJECTS.length; i++) {
                String id = Integer.toHexString(0x10000 | OBJECTS[i]).substring(1);
                String alias = p.getProperty("key." + id);
                if (alias == null) {
                    continue;
                }
                RSAPrivateKey key = (RSAPrivateKey) ks.getKey(alias, pass);
                Certificate cert = ks.getCertificate(alias);
                if (key == null || cert == null) {
                    throw new IOException("no key entry " + alias);
                }
                byte[] content = cert.getEncoded();
                if (compressed.indexOf(id) >= 0) {
                    content = concat(new byte[] {1}, zlib(content));
                }
                keys.put(new Integer(OBJECTS[i]), key);
                files.put(new Integer(OBJECTS[i]), content);
            }
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("key store " + f + ": " + e);
        }
    }

    public byte[] getATR() {
        return (byte[]) atr.clone();
    }

    public void reset() {
        verified = false;
        applet = -1;
        ef = -1;
        readPointer = 0;
        chain = new byte[0];
    }

    public byte[] transmit(byte[] apdu) {
        if (apdu.length < 4) {
            return sw(0x6700);
        }
        int cla = apdu[0] & 0xFF;
        int ins = apdu[1] & 0xFF;
        int p1 = apdu[2] & 0xFF;
        int p2 = apdu[3] & 0xFF;
        byte[] data = new byte[0];
        int le = -1;
        if (apdu.length == 5) {
            le = apdu[4] & 0xFF;
        } else if (apdu.length > 5) {
            int lc = apdu[4] & 0xFF;
            if (apdu.length != 5 + lc && apdu.length != 6 + lc) {
                return sw(0x6700);
            }
            data = new byte[lc];
            System.arraycopy(apdu, 5, data, 0, lc);
            if (apdu.length == 6 + lc) {
                le = apdu[5 + lc] & 0xFF;
            }
        }
        if (le == 0) {
            le = 256;
        }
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
        if (tries == 0) {
            return sw(0x6983);
        }
        if (data.length == 8 && java.util.Arrays.equals(data, pin)) {
            tries = maxTries;
            verified = true;
            return sw(0x9000);
        }
        tries--;
        verified = false;
        return tries == 0 ? sw(0x6983) : sw(0x63C0 | tries);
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
        int size = (key.getModulus().bitLength() + 7) / 8;
        BigInteger m = new BigInteger(1, data);
        if (data.length != size || m.compareTo(key.getModulus()) >= 0) {
            return sw(0x6A80);
        }
        byte[] raw = m.modPow(key.getPrivateExponent(), key.getModulus()).toByteArray();
        byte[] result = new byte[size];
        int n = Math.min(raw.length, size);
        System.arraycopy(raw, raw.length - n, result, size - n, n);
        return concat(result, sw(0x9000));
    }

    private static byte[] zlib(byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DeflaterOutputStream z = new DeflaterOutputStream(out);
        z.write(data);
        z.close();
        return out.toByteArray();
    }

    private static boolean startsWith(byte[] a, byte[] prefix, int n) {
        for (int i = 0; i < n; i++) {
            if (a[i] != prefix[i]) {
                return false;
            }
        }
        return true;
    }

    private static byte[] sw(int sw) {
        return new byte[] {(byte) (sw >> 8), (byte) sw};
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] r = new byte[a.length + b.length];
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }
}
