package jp.co.beltelio.xcp.jniusb.sim;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.zip.DeflaterOutputStream;

import javax.crypto.Cipher;

/**
 * Stand-in for a PIV card (SP 800-73): the PIV application, with its data objects, PIN and RSA
 * keys taken from the card properties file:
 * <pre>
 * atr=3B DB 96 00 81 B1 FE 45 1F 03 80 F9 A0 00 00 03 08 00 00 10 00 18   (the default)
 * pin=12345678            PIN (up to 8 bytes, padded with FF)
 * tries=3                 wrong PINs before it blocks
 * keystore=card.p12       PKCS#12 key store (storetype= for others), storepass=...
 * key.9A=alias            the key store entry of each key reference (9A, 9C, 9D, 9E); its
 *                         certificate becomes object 5FC105, 5FC10A, 5FC10B or 5FC101
 * object.5FC102=30 19 ... an object's contents (inside tag 53) in hex, e.g. CCC 5FC107,
 *                         CHUID 5FC102, printed information 5FC109
 * </pre>
 * Answers SELECT, GET DATA, VERIFY, GENERAL AUTHENTICATE (raw RSA with the slot's key, command
 * chaining with CLA 10) and GET RESPONSE; longer answers come in parts with 61xx.
 */
public class SimulatedPIVCard extends SimulatedCard {

    private static final byte[] PIV_AID = hex("A0 00 00 03 08 00 00 10 00 01 00");
    private static final byte[] DEFAULT_ATR =
            hex("3B DB 96 00 81 B1 FE 45 1F 03 80 F9 A0 00 00 03 08 00 00 10 00 18");
    private static final String[][] CERTIFICATES = {
        {"9A", "5FC105"}, {"9C", "5FC10A"}, {"9D", "5FC10B"}, {"9E", "5FC101"}};
    /** Objects read only after VERIFY: fingerprints, facial image, printed information. */
    private static final String PIN_OBJECTS = "5FC103 5FC108 5FC109";

    private final byte[] atr;
    private final byte[] pin = new byte[8];
    private final int maxTries;
    private int tries;
    private final Map objects = new HashMap();
    private final Map keys = new HashMap();

    private boolean verified;
    private boolean pinFresh;
    private byte[] pending;
    private byte[] chain = new byte[0];

    SimulatedPIVCard(Properties p, File dir) throws IOException {
        atr = p.containsKey("atr") ? hex(p.getProperty("atr")) : DEFAULT_ATR;
        java.util.Arrays.fill(pin, (byte) 0xFF);
        byte[] given = p.getProperty("pin", "").getBytes("US-ASCII");
        System.arraycopy(given, 0, pin, 0, Math.min(8, given.length));
        maxTries = Integer.parseInt(p.getProperty("tries", "3"));
        tries = maxTries;
        for (Iterator i = p.keySet().iterator(); i.hasNext();) {
            String key = (String) i.next();
            if (key.startsWith("object.")) {
                objects.put(key.substring(7).toUpperCase(), hex(p.getProperty(key)));
            }
        }
        if (p.containsKey("keystore")) {
            loadKeys(p, dir);
        }
    }

    private void loadKeys(Properties p, File dir) throws IOException {
        File f = new File(p.getProperty("keystore"));
        char[] pass = p.getProperty("storepass", "").toCharArray();
        try {
            KeyStore ks = KeyStore.getInstance(p.getProperty("storetype", "PKCS12"));
            InputStream in = new FileInputStream(f.isAbsolute() ? f : new File(dir, f.getPath()));
            try {
                ks.load(in, pass);
            } finally {
                in.close();
            }
            for (int i = 0; i < CERTIFICATES.length; i++) {
                String alias = p.getProperty("key." + CERTIFICATES[i][0]);
                if (alias == null) {
                    continue;
                }
                PrivateKey key = (PrivateKey) ks.getKey(alias, pass);
                Certificate cert = ks.getCertificate(alias);
                if (key == null || cert == null) {
                    throw new IOException("no key entry " + alias);
                }
                keys.put(CERTIFICATES[i][0], key);
                // CertInfo 80: the certificate is stored compressed (zlib, "old GZIP")
                objects.put(CERTIFICATES[i][1], concat(concat(tlv(0x70, compress(cert
                        .getEncoded())), hex("71 01 80")), hex("FE 00")));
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
        pinFresh = false;
        pending = null;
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
        if (ins == 0xC0) {
            return getResponse(le);
        }
        pending = null;
        if ((cla & ~0x10) != 0) {
            return sw(0x6E00);
        }
        if ((cla & 0x10) != 0) {
            chain = concat(chain, data);
            return sw(0x9000);
        }
        data = concat(chain, data);
        chain = new byte[0];
        switch (ins) {
        case 0xA4:
            return select(p1, data, le);
        case 0xCB:
            return getData(p1, p2, data, le);
        case 0x20:
            return verify(p2, data);
        case 0x87:
            return generalAuthenticate(p1, p2, data, le);
        default:
            return sw(0x6D00);
        }
    }

    private byte[] select(int p1, byte[] aid, int le) {
        if (p1 != 0x04 || aid.length < 5 || aid.length > PIV_AID.length
                || !startsWith(PIV_AID, aid)) {
            return sw(0x6A82);
        }
        // application property template: PIX, and the RID as allocation authority
        byte[] pix = new byte[PIV_AID.length - 5];
        System.arraycopy(PIV_AID, 5, pix, 0, pix.length);
        byte[] rid = new byte[5];
        System.arraycopy(PIV_AID, 0, rid, 0, 5);
        return answer(tlv(0x61, concat(tlv(0x4F, pix), tlv(0x79, tlv(0x4F, rid)))), le);
    }

    private byte[] getData(int p1, int p2, byte[] data, int le) {
        if (p1 != 0x3F || p2 != 0xFF || data.length < 2 || data[0] != 0x5C
                || data.length != 2 + (data[1] & 0xFF)) {
            return sw(0x6A80);
        }
        StringBuffer tag = new StringBuffer();
        for (int i = 2; i < data.length; i++) {
            tag.append(Integer.toHexString(0x100 | (data[i] & 0xFF)).substring(1));
        }
        String name = tag.toString().toUpperCase();
        byte[] value = (byte[]) objects.get(name);
        if (value == null) {
            return sw(0x6A82);
        }
        if (PIN_OBJECTS.indexOf(name) >= 0 && !verified) {
            return sw(0x6982);
        }
        return answer(tlv(0x53, value), le);
    }

    private byte[] verify(int p2, byte[] data) {
        if (p2 != 0x80) {
            return sw(0x6A88);
        }
        if (tries == 0) {
            return sw(0x6983);
        }
        if (data.length == 0) {
            return verified ? sw(0x9000) : sw(0x63C0 | tries);
        }
        if (data.length == 8 && java.util.Arrays.equals(data, pin)) {
            tries = maxTries;
            verified = true;
            pinFresh = true;
            return sw(0x9000);
        }
        tries--;
        verified = false;
        pinFresh = false;
        return tries == 0 ? sw(0x6983) : sw(0x63C0 | tries);
    }

    private byte[] generalAuthenticate(int p1, int p2, byte[] data, int le) {
        String ref = Integer.toHexString(0x100 | p2).substring(1).toUpperCase();
        RSAPrivateKey key = (RSAPrivateKey) keys.get(ref);
        int size = p1 == 0x06 ? 128 : p1 == 0x07 ? 256 : 0;
        if (key == null || (key.getModulus().bitLength() + 7) / 8 != size) {
            return sw(0x6A86);
        }
        if (ref.equals("9C") ? !pinFresh : !ref.equals("9E") && !verified) {
            return sw(0x6982);
        }
        Map template = parse(data, 0x7C);
        byte[] challenge = template == null ? null : (byte[]) template.get(new Integer(0x81));
        if (challenge == null || challenge.length > size
                || !template.containsKey(new Integer(0x82))) {
            return sw(0x6A80);
        }
        if (ref.equals("9C")) {
            pinFresh = false;
        }
        try {
            Cipher rsa = Cipher.getInstance("RSA/ECB/NoPadding");
            rsa.init(Cipher.DECRYPT_MODE, key);
            byte[] raw = rsa.doFinal(challenge);
            byte[] result = new byte[size];
            System.arraycopy(raw, 0, result, size - raw.length, raw.length);
            return answer(tlv(0x7C, tlv(0x82, result)), le);
        } catch (Exception e) {
            return sw(0x6A80);
        }
    }

    private byte[] getResponse(int le) {
        if (pending == null) {
            return sw(0x6985);
        }
        byte[] rest = pending;
        pending = null;
        return answer(rest, le);
    }

    /** The data up to le bytes (256 without Le); 61xx tells how much remains. */
    private byte[] answer(byte[] data, int le) {
        int n = Math.min(data.length, le < 0 ? 256 : le);
        byte[] part = new byte[n];
        System.arraycopy(data, 0, part, 0, n);
        if (n == data.length) {
            return concat(part, sw(0x9000));
        }
        pending = new byte[data.length - n];
        System.arraycopy(data, n, pending, 0, pending.length);
        return concat(part, sw(0x6100 | Math.min(pending.length, 256) & 0xFF));
    }

    /** The simple-TLV elements (single-byte tags) inside the given template, by tag. */
    private static Map parse(byte[] data, int template) {
        Map map = new HashMap();
        try {
            int[] pos = {0};
            if ((data[pos[0]++] & 0xFF) != template) {
                return null;
            }
            int end = length(data, pos);
            end += pos[0];
            while (pos[0] < end) {
                int tag = data[pos[0]++] & 0xFF;
                int len = length(data, pos);
                byte[] v = new byte[len];
                System.arraycopy(data, pos[0], v, 0, len);
                pos[0] += len;
                map.put(new Integer(tag), v);
            }
            return map;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static int length(byte[] data, int[] pos) {
        int first = data[pos[0]++] & 0xFF;
        if (first < 0x80) {
            return first;
        }
        int len = 0;
        for (int i = 0; i < (first & 0x7F); i++) {
            len = len << 8 | (data[pos[0]++] & 0xFF);
        }
        return len;
    }

    static byte[] tlv(int tag, byte[] value) {
        int n = value.length;
        byte[] len = n < 0x80 ? new byte[] {(byte) n}
                : n < 0x100 ? new byte[] {(byte) 0x81, (byte) n}
                : new byte[] {(byte) 0x82, (byte) (n >> 8), (byte) n};
        return concat(concat(new byte[] {(byte) tag}, len), value);
    }

    private static byte[] compress(byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DeflaterOutputStream z = new DeflaterOutputStream(out);
        z.write(data);
        z.close();
        return out.toByteArray();
    }

    private static boolean startsWith(byte[] a, byte[] prefix) {
        for (int i = 0; i < prefix.length; i++) {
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
        return SimulatedCCIDReader.concat(a, b);
    }
}
