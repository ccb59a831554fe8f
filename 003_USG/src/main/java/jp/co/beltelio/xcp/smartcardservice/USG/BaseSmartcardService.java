/*
 * Subclasses supply the card-specific steps through the abstract hooks; this class does the rest.
 * It builds the entry lists by walking the fixed slot table and testing each slot's certificate.
 * crypto and decrypto, and the signer contexts, all meet in privateKeyOperation, with PKCS#1
 * padding done on the host around the card's raw RSA step. Certificate bytes can be cached per
 * service in a map keyed by object id and tag, which handles reach through getCached and
 * registCaching.
 */
package jp.co.beltelio.xcp.smartcardservice.USG;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAKey;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.beltelio.xcp.java.util.Arrays;
import jp.co.beltelio.xcp.smartcardio.CardChannel;
import jp.co.beltelio.xcp.smartcardio.CardException;
import jp.co.beltelio.xcp.smartcardio.CommandAPDU;
import jp.co.beltelio.xcp.smartcardio.ResponseAPDU;
import jp.co.beltelio.xcp.smartcardservice.CertificateHandle;
import jp.co.beltelio.xcp.smartcardservice.CryptoCardService;
import jp.co.beltelio.xcp.smartcardservice.KeyPairEntry;
import jp.co.beltelio.xcp.smartcardservice.KeyStoreCardService;
import jp.co.beltelio.xcp.smartcardservice.ObjectHandle;
import jp.co.beltelio.xcp.smartcardservice.Pin;
import jp.co.beltelio.xcp.smartcardservice.PrivateKeyHandle;
import jp.co.beltelio.xcp.smartcardservice.SecureCardService;
import jp.co.beltelio.xcp.smartcardservice.SignatureCardService;
import jp.co.beltelio.xcp.smartcardservice.SignatureCardServiceSignerContext;
import jp.co.beltelio.xcp.smartcardservice.SmartCardException;

/**
 * Common part of the PIV and CAC card services: card transmit, the key table and the lists of
 * entries, PIN verification, the private-key operations (PKCS#1 padding on the host, the raw RSA
 * operation on the card) and signing through a DigestInfo.
 *
 * The key table holds the three RSA key slots the USG cards have in common: object id
 * 0101 / 0100 / 0102 (CAC EF and applet, PIV container id), certificate tag 5FC105 / 5FC10A /
 * 5FC10B and key reference 9A / 9C / 9D (PIV). A slot is listed when hasOptionalDataObject finds
 * its certificate; the key length comes from the certificate's modulus.
 */
public abstract class BaseSmartcardService implements KeyStoreCardService, CryptoCardService,
        SecureCardService, SignatureCardService
{
    /** Algorithm name of the card's RSA keys (see BasePrivateKeyHandle.getType). */
    protected static final String ALGORITHM_RSA = "JSCA-RSA";

    /**
     * Parallel arrays indexed by slot: entry i of each array describes the same slot. All five
     * must keep the same length and order.
     */
    private static final int[] SLOT_IDS = {0x0101, 0x0100, 0x0102};

    private static final int[] SLOT_CERTIFICATE_TAGS = {0x5FC105, 0x5FC10A, 0x5FC10B};

    private static final int[] SLOT_KEY_TAGS = {0x9A, 0x9C, 0x9D};

    private static final String[] SLOT_CERTIFICATE_NAMES = {
            "X.509 Certificate for PIV Authentication",
            "X.509 Certificate for Digital Signature",
            "X.509 Certificate for Key Management"};

    private static final String[] SLOT_KEY_NAMES = {
            "PIV Authentication Key", "Digital Signature Key", "Key Management Key"};

    /**
     * Every APDU of this service goes through this channel via transmit.
     */
    private final CardChannel channel;

    private final BaseCommandAPDUFactory commandAPDUFactory;

    /** DER certificates read so far, by object id and tag. */
    private final Map certificateCache = new HashMap();

    protected BaseSmartcardService(CardChannel channel, BaseCommandAPDUFactory commandAPDUFactory)
    {
        this.channel = channel;
        this.commandAPDUFactory = commandAPDUFactory;
    }

    protected BaseCommandAPDUFactory getCommandAPDUFactory()
    {
        return commandAPDUFactory;
    }

    /**
     * The one place that sends APDUs. It turns the card layer's CardException into a
     * TransmitException that names the command.
     */
    protected ResponseAPDU transmit(CommandAPDU command) throws TransmitException
    {
        try
        {
            return channel.transmit(command);
        }
        catch (CardException e)
        {
            // The response is null because none arrived.
            throw new TransmitException(command, null, e);
        }
    }

    // ---- what each card kind does its own way

    protected abstract byte[] getCardObject(int id, int tag) throws SmartCardException;

    protected abstract byte[] getDERCertificate(BaseCertificateHandle handle)
            throws SmartCardException;

    protected abstract boolean hasOptionalDataObject(int id, int tag) throws SmartCardException;

    /**
     * Receives the whole padded block; its output is what executeSecurityOperation sends.
     */
    protected abstract byte[] createSecurityOperationData(byte[] data, int offset, int length);

    protected abstract ResponseAPDU executeSecurityOperation(BasePrivateKeyHandle key,
            byte[] data) throws SmartCardException;

    /**
     * privateKeyOperation passes a null command to this and to
     * getRawDataFromSecurityOperationResult, so implementations must accept that.
     */
    protected abstract void checkSecurityOperationResponse(CommandAPDU command,
            ResponseAPDU response) throws TransmitException;

    protected abstract byte[] getRawDataFromSecurityOperationResult(CommandAPDU command,
            ResponseAPDU response) throws TransmitException;

    // ---- certificates

    protected X509Certificate getCertificate(BaseCertificateHandle handle)
            throws SmartCardException
    {
        try
        {
            // The DER bytes come from the handle's getBytes. A parse failure surfaces as
            // SmartCardException with the CertificateException as cause.
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            return (X509Certificate) cf.generateCertificate(
                    new ByteArrayInputStream(handle.getBytes()));
        }
        catch (CertificateException e)
        {
            throw new SmartCardException(e);
        }
    }

    byte[] getCached(BaseCertificateHandle handle)
    {
        // Null when nothing has been registered for this object id and tag.
        return (byte[]) certificateCache.get(cacheKey(handle));
    }

    void registCaching(BaseCertificateHandle handle, byte[] derEncoded)
    {
        // A later registration for the same key replaces the earlier bytes.
        certificateCache.put(cacheKey(handle), derEncoded);
    }

    private String cacheKey(BaseCertificateHandle handle)
    {
        // The tag is written in lowercase hex, so tag 0x5FC105 gives a key ending in "/5fc105".
        return handle.getObjectId() + "/" + Integer.toHexString(handle.getTag());
    }

    /**
     * The key stays on the card: the returned key has no encoding and is usable only through
     * this service.
     */
    PrivateKey getPrivateKey(BasePrivateKeyHandle handle)
    {
        // Only the handle's name is kept; no key material is read from the card.
        return new CardPrivateKey(handle.getName());
    }

    private static class CardPrivateKey implements PrivateKey
    {
        private static final long serialVersionUID = 1L;

        private final String name;

        CardPrivateKey(String name)
        {
            this.name = name;
        }

        public String getAlgorithm()
        {
            return "RSA";
        }

        public String getFormat()
        {
            return null;
        }

        public byte[] getEncoded()
        {
            return null;
        }

        public String toString()
        {
            return "RSA private key on the card: " + name;
        }
    }

    // ---- list builders

    protected void addObjectHandle(List result, int id, int tag, String name)
            throws SmartCardException
    {
        result.add(new BaseObjectHandle(this, id, tag, name));
    }

    protected void addOptionalObjectHandle(List result, int id, int tag, String name)
            throws SmartCardException
    {
        // An absent object adds nothing rather than failing.
        if (hasOptionalDataObject(id, tag)) addObjectHandle(result, id, tag, name);
    }

    protected void addCertificateHandle(List result, int id, int tag, String name)
            throws SmartCardException
    {
        result.add(new BaseCertificateHandle(this, id, tag, name));
    }

    protected void addOptionalCertificateHandle(List result, int id, int tag, String name)
            throws SmartCardException
    {
        if (hasOptionalDataObject(id, tag)) addCertificateHandle(result, id, tag, name);
    }

    /**
     * A keyLength of 0 takes the length from the modulus of the certificate under certificateTag.
     */
    protected void addPrivateKeyHandle(List result, int id, int certificateTag,
            int privateKeyTag, String name, String algorithm, int keyLength)
            throws SmartCardException
    {
        // This reads and parses the certificate, so an unreadable certificate makes the key handle
        // fail too.
        if (keyLength == 0) keyLength = getKeyLength(id, certificateTag);
        result.add(new BasePrivateKeyHandle(this, id, privateKeyTag, name, algorithm, keyLength));
    }

    protected void addOptionalKeyPairEntry(List result, int id, int certificateTag,
            String certificateName, int privateKeyTag, String privateKeyName,
            String algorithmName, int keyLength) throws SmartCardException
    {
        // Without a certificate there is no entry at all, so the private key alone is never listed
        // here.
        if (!hasOptionalDataObject(id, certificateTag)) return;
        List keys = new ArrayList();
        // A temporary list reuses addPrivateKeyHandle's length lookup; its single element is taken
        // below.
        addPrivateKeyHandle(keys, id, certificateTag, privateKeyTag, privateKeyName,
                algorithmName, keyLength);
        BaseCertificateHandle certificate =
                new BaseCertificateHandle(this, id, certificateTag, certificateName);
        // The public-key handle comes from the certificate handle, so the entry's public key is
        // the certificate's own.
        result.add(new KeyPairEntry((PrivateKeyHandle) keys.get(0),
                certificate.getPublicKeyHandle(), certificate));
    }

    private int getKeyLength(int id, int certificateTag) throws SmartCardException
    {
        // A throwaway handle with an empty name, used only to read the modulus. A 2048-bit modulus
        // gives keyLength 2048. The cast assumes the certificate holds an RSA key.
        BaseCertificateHandle certificate = new BaseCertificateHandle(this, id, certificateTag, "");
        return ((RSAKey) certificate.getCertificate().getPublicKey()).getModulus().bitLength();
    }

    // ---- entries

    public KeyPairEntry[] getKeyPairEntries() throws SmartCardException
    {
        List result = new ArrayList();
        // Slots are walked in table order (9A, 9C, 9D), so results keep that order and skip absent
        // slots.
        for (int i = 0; i < SLOT_IDS.length; i++)
        {
            addOptionalKeyPairEntry(result, SLOT_IDS[i], SLOT_CERTIFICATE_TAGS[i],
                    SLOT_CERTIFICATE_NAMES[i], SLOT_KEY_TAGS[i], SLOT_KEY_NAMES[i],
                    ALGORITHM_RSA, 0);
        }
        // An empty array, not null, when no slot has a certificate.
        return (KeyPairEntry[]) result.toArray(new KeyPairEntry[result.size()]);
    }

    public PrivateKeyHandle[] getPrivateKeyEntries() throws SmartCardException
    {
        List result = new ArrayList();
        for (int i = 0; i < SLOT_IDS.length; i++)
        {
            // Same presence test as getKeyPairEntries, so a key is listed only when its
            // certificate exists.
            if (hasOptionalDataObject(SLOT_IDS[i], SLOT_CERTIFICATE_TAGS[i]))
                addPrivateKeyHandle(result, SLOT_IDS[i], SLOT_CERTIFICATE_TAGS[i],
                        SLOT_KEY_TAGS[i], SLOT_KEY_NAMES[i], ALGORITHM_RSA, 0);
        }
        return (PrivateKeyHandle[]) result.toArray(new PrivateKeyHandle[result.size()]);
    }

    public CertificateHandle[] getCertificateEntries() throws SmartCardException
    {
        List result = new ArrayList();
        for (int i = 0; i < SLOT_IDS.length; i++)
        {
            addOptionalCertificateHandle(result, SLOT_IDS[i], SLOT_CERTIFICATE_TAGS[i],
                    SLOT_CERTIFICATE_NAMES[i]);
        }
        return (CertificateHandle[]) result.toArray(new CertificateHandle[result.size()]);
    }

    /**
     * Objects other than keys and certificates; none by default.
     */
    public ObjectHandle[] getOtherEntries() throws SmartCardException
    {
        return new ObjectHandle[0];
    }

    public ObjectHandle[] getEntries() throws SmartCardException
    {
        List result = new ArrayList();
        // The combined order is private keys, then certificates, then other objects. Each list
        // call repeats its own presence tests.
        result.addAll(Arrays.asList(getPrivateKeyEntries()));
        result.addAll(Arrays.asList(getCertificateEntries()));
        result.addAll(Arrays.asList(getOtherEntries()));
        return (ObjectHandle[]) result.toArray(new ObjectHandle[result.size()]);
    }

    // ---- PIN

    public boolean setActivatePin(Pin pin) throws SmartCardException
    {
        // Whether the PIN was accepted is decided only from the status words of the verify
        // response.
        CommandAPDU command = commandAPDUFactory.createVerifyCommand(pin);
        return checkVerifyResponse(command, transmit(command));
    }

    /**
     * 9000: accepted; 63xx: wrong PIN; 6983: PIN blocked (security flag); else an error.
     */
    protected boolean checkVerifyResponse(CommandAPDU command, ResponseAPDU response)
            throws SmartCardException
    {
        if (response.getSW() == 0x9000) return true;
        // Any 63xx counts as a wrong PIN, e.g. 63C2; the low byte is not examined. This test comes
        // before 6983, but the two cannot overlap.
        if (response.getSW1() == 0x63) return false;
        if (response.getSW() == 0x6983)
            throw new TransmitException(command, response, "PIN blocked.", true);
        // Every other status, e.g. 6A82, throws without the security flag.
        throw new TransmitException(command, response, "unrecognized SW received.");
    }

    // ---- private-key operations

    public byte[] crypto(PrivateKeyHandle key, byte[] data, int offset, int length)
            throws SmartCardException
    {
        BasePrivateKeyHandle handle = toBaseHandle(key);
        byte[] block;
        try
        {
            // The block is sized from the handle's key length. Data too long for that size is
            // reported as IllegalBlockSizeException and rethrown as SmartCardException.
            block = new RSACipherWithPKCS1().createPKCS1Block(handle.getPrivateKeyLength(), data,
                    offset, length);
        }
        catch (javax.crypto.IllegalBlockSizeException e)
        {
            throw new SmartCardException(e);
        }
        return privateKeyOperation(handle, block);
    }

    public byte[] decrypto(PrivateKeyHandle key, byte[] data, int offset, int length)
            throws SmartCardException
    {
        BasePrivateKeyHandle handle = toBaseHandle(key);
        // Only data[offset, offset + length) goes to the card. Padding is checked and removed
        // after the raw operation, and a bad padding becomes SmartCardException.
        byte[] block = privateKeyOperation(handle, Arrays.copyOfRange(data, offset, offset + length));
        try
        {
            return new RSACipherWithPKCS1().parsePKCS1Block(handle.getPrivateKeyLength(), block);
        }
        catch (java.security.GeneralSecurityException e)
        {
            throw new SmartCardException(e);
        }
    }

    private BasePrivateKeyHandle toBaseHandle(PrivateKeyHandle key) throws SmartCardException
    {
        // Handles of other classes are refused, because the card operation needs
        // BasePrivateKeyHandle.
        if (!(key instanceof BasePrivateKeyHandle))
            throw new SmartCardException("invalid keyHandle");
        return (BasePrivateKeyHandle) key;
    }

    /**
     * The card's raw RSA operation on one block. The response check gets no command: the
     * operation may have taken several.
     */
    private byte[] privateKeyOperation(BasePrivateKeyHandle key, byte[] block)
            throws SmartCardException
    {
        // The hooks always run in this order: wrap the block, send it, check the response, extract
        // the result.
        byte[] data = createSecurityOperationData(block, 0, block.length);
        ResponseAPDU response = executeSecurityOperation(key, data);
        checkSecurityOperationResponse(null, response);
        return getRawDataFromSecurityOperationResult(null, response);
    }

    // ---- signatures

    public SignatureCardServiceSignerContext createSignerContext(PrivateKeyHandle key,
            String hashAlgorithm) throws SmartCardException, NoSuchAlgorithmException
    {
        String oid;
        // The name is matched ignoring case, and the same name is then passed to
        // MessageDigest.getInstance. The OID becomes part of the DigestInfo.
        if ("MD5".equalsIgnoreCase(hashAlgorithm)) oid = "1.2.840.113549.2.5";
        else if ("SHA1".equalsIgnoreCase(hashAlgorithm)) oid = "1.3.14.3.2.26";
        else throw new NoSuchAlgorithmException("unsupported hash algorithm: " + hashAlgorithm);
        // Each context gets its own MessageDigest, so contexts do not share digest state.
        return new SignerContext(toBaseHandle(key), MessageDigest.getInstance(hashAlgorithm),
                new RSASignature().getObjectIdentifier(oid));
    }

    /**
     * Digests the data, then has the card sign the DigestInfo
     * SEQUENCE { SEQUENCE { OID, NULL }, OCTET STRING digest }.
     */
    private class SignerContext implements SignatureCardServiceSignerContext
    {
        private final BasePrivateKeyHandle key;

        private final MessageDigest digest;

        private final byte[] oid;

        SignerContext(BasePrivateKeyHandle key, MessageDigest digest, byte[] oid)
        {
            this.key = key;
            this.digest = digest;
            this.oid = oid;
        }

        public void update(byte[] data, int offset, int length)
        {
            digest.update(data, offset, length);
        }

        public byte[] finish() throws SmartCardException
        {
            // AlgorithmIdentifier content: the OID TLV followed by a DER NULL (05 00).
            byte[] algorithm = concat(new BERTLV(0x06, oid).toBytes(), new byte[] {0x05, 0x00});
            // digest.digest() also resets the digest. Calling finish again without update signs
            // the digest of empty input.
            byte[] digestInfo = new BERTLV(0x30, concat(new BERTLV(0x30, algorithm).toBytes(),
                    new BERTLV(0x04, digest.digest()).toBytes())).toBytes();
            // Signing takes the crypto path, so a DigestInfo too long for the key fails there as
            // SmartCardException.
            return crypto(key, digestInfo, 0, digestInfo.length);
        }

        public void close()
        {
            // Drops any data fed so far; the context can be used again afterwards.
            digest.reset();
        }
    }

    private static byte[] concat(byte[] a, byte[] b)
    {
        byte[] result = new byte[a.length + b.length];
        System.arraycopy(a, 0, result, 0, a.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }
}
