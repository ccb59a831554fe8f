package jp.co.beltelio.xcp.jniusb.sim;

import java.io.File;
import java.io.IOException;
import java.security.interfaces.RSAPrivateKey;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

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
    /** The key references and the objects holding their certificates. */
    private static final String[] SLOTS = {"9A", "9C", "9D", "9E"};
    private static final String[] CERTIFICATES = {"5FC105", "5FC10A", "5FC10B", "5FC101"};
    /** Objects read only after VERIFY: fingerprints, facial image, printed information. */
    private static final String PIN_OBJECTS = "5FC103 5FC108 5FC109";

    private final Map objects = new HashMap();
    private final Map keys = new HashMap();

    private boolean verified;
    private boolean pinFresh;
    private byte[] pending;
    private byte[] chain = new byte[0];

    SimulatedPIVCard(Properties p, File dir) throws IOException {
        super(p, DEFAULT_ATR);
        for (Iterator i = p.keySet().iterator(); i.hasNext();) {
            String key = (String) i.next();
            if (key.startsWith("object.")) {
                objects.put(key.substring(7).toUpperCase(), hex(p.getProperty(key)));
            }
        }
        Map certificates = new HashMap();
        loadKeys(p, dir, SLOTS, keys, certificates);
        for (int i = 0; i < SLOTS.length; i++) {
            byte[] cert = (byte[]) certificates.get(SLOTS[i]);
            if (cert != null) {
                // CertInfo 80: the certificate is stored compressed (zlib, "old GZIP")
                objects.put(CERTIFICATES[i], concat(concat(tlv(0x70, zlib(cert)),
                        hex("71 01 80")), hex("FE 00")));
            }
        }
    }

    public void reset() {
        verified = false;
        pinFresh = false;
        pending = null;
        chain = new byte[0];
    }

    byte[] command(int cla, int ins, int p1, int p2, byte[] data, int le) {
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
                || !startsWith(PIV_AID, aid, aid.length)) {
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
        if (data.length == 0 && tries > 0) {
            return verified ? sw(0x9000) : sw(0x63C0 | tries);
        }
        int status = checkPin(data);
        verified = status == 0x9000;
        pinFresh = verified;
        return sw(status);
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
        byte[] result = rsa(key, challenge);
        return result == null ? sw(0x6A80) : answer(tlv(0x7C, tlv(0x82, result)), le);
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
}
