package jp.co.beltelio.xcp.jniusb.sim;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.zip.DeflaterOutputStream;

/**
 * Stand-in for a smart card in the simulated reader (no card is on these machines): its ATR and
 * its answers to command APDUs. A card is a properties file the tester writes; its key "type"
 * (default piv) picks the kind of card. Every kind takes atr= (hex), pin= (up to 8 bytes,
 * padded with FF), tries= (wrong PINs before it blocks, default 3) and its keys from the key
 * store keystore= (PKCS#12, or storetype=; password storepass=), key.&lt;slot&gt;=&lt;alias&gt;.
 */
public abstract class SimulatedCard {

    private final byte[] atr;
    private final byte[] pin = new byte[8];
    private final int maxTries;
    /** Wrong PINs left before the card blocks. */
    int tries;

    SimulatedCard(Properties p, byte[] defaultAtr) throws IOException {
        atr = p.containsKey("atr") ? hex(p.getProperty("atr")) : defaultAtr;
        Arrays.fill(pin, (byte) 0xFF);
        byte[] given = p.getProperty("pin", "").getBytes("US-ASCII");
        System.arraycopy(given, 0, pin, 0, Math.min(8, given.length));
        maxTries = Integer.parseInt(p.getProperty("tries", "3"));
        tries = maxTries;
    }

    /** Reads a card properties file. */
    public static SimulatedCard load(File file) throws IOException {
        Properties p = new Properties();
        InputStream in = new FileInputStream(file);
        try {
            p.load(in);
        } finally {
            in.close();
        }
        String type = p.getProperty("type", "piv");
        if (type.equals("piv")) {
            return new SimulatedPIVCard(p, file.getAbsoluteFile().getParentFile());
        }
        if (type.equals("cac") || type.equals("old-cac")) {
            return new SimulatedCACCard(p, file.getAbsoluteFile().getParentFile(),
                    type.equals("old-cac"));
        }
        throw new IOException("unknown card type " + type);
    }

    public byte[] getATR() {
        return (byte[]) atr.clone();
    }

    /** Power-on: the card's volatile state (PIN status, pending answers) is cleared. */
    public abstract void reset();

    /** Answers one command APDU with a response APDU (data + SW1 SW2). */
    public byte[] transmit(byte[] apdu) {
        if (apdu.length < 4) {
            return sw(0x6700);
        }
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
        return command(apdu[0] & 0xFF, apdu[1] & 0xFF, apdu[2] & 0xFF, apdu[3] & 0xFF, data, le);
    }

    /** Answers one command; le is -1 when the command has none. */
    abstract byte[] command(int cla, int ins, int p1, int p2, byte[] data, int le);

    /** Checks a VERIFY's PIN: 9000, 63Cx (x wrong PINs left) or 6983 (blocked). */
    int checkPin(byte[] data) {
        if (tries == 0) {
            return 0x6983;
        }
        if (data.length == 8 && Arrays.equals(data, pin)) {
            tries = maxTries;
            return 0x9000;
        }
        tries--;
        return tries == 0 ? 0x6983 : 0x63C0 | tries;
    }

    /**
     * Puts the private key and the certificate (DER) of each slot that has a key.&lt;slot&gt;
     * entry into keys and certificates, by slot name; nothing without keystore=.
     */
    static void loadKeys(Properties p, File dir, String[] slots, Map keys, Map certificates)
            throws IOException {
        if (!p.containsKey("keystore")) {
            return;
        }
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
            for (int i = 0; i < slots.length; i++) {
                String alias = p.getProperty("key." + slots[i]);
                if (alias == null) {
                    continue;
                }
                PrivateKey key = (PrivateKey) ks.getKey(alias, pass);
                Certificate cert = ks.getCertificate(alias);
                if (key == null || cert == null) {
                    throw new IOException("no key entry " + alias);
                }
                keys.put(slots[i], key);
                certificates.put(slots[i], cert.getEncoded());
            }
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("key store " + f + ": " + e);
        }
    }

    /** Raw RSA with the private key, on the key's length; null when data is not below the modulus. */
    static byte[] rsa(RSAPrivateKey key, byte[] data) {
        int size = (key.getModulus().bitLength() + 7) / 8;
        BigInteger m = new BigInteger(1, data);
        if (m.compareTo(key.getModulus()) >= 0) {
            return null;
        }
        byte[] raw = m.modPow(key.getPrivateExponent(), key.getModulus()).toByteArray();
        byte[] result = new byte[size];
        int n = Math.min(raw.length, size);
        System.arraycopy(raw, raw.length - n, result, size - n, n);
        return result;
    }

    /** Parses hex digits, ignoring white space. */
    public static byte[] hex(String s) {
        String h = s.replaceAll("\\s+", "");
        byte[] b = new byte[h.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(h.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    static byte[] zlib(byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DeflaterOutputStream z = new DeflaterOutputStream(out);
        z.write(data);
        z.close();
        return out.toByteArray();
    }

    /** Whether the first n bytes of a and prefix are the same. */
    static boolean startsWith(byte[] a, byte[] prefix, int n) {
        for (int i = 0; i < n; i++) {
            if (a[i] != prefix[i]) {
                return false;
            }
        }
        return true;
    }

    static byte[] sw(int sw) {
        return new byte[] {(byte) (sw >> 8), (byte) sw};
    }

    static byte[] concat(byte[] a, byte[] b) {
        byte[] c = new byte[a.length + b.length];
        System.arraycopy(a, 0, c, 0, a.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }
}
