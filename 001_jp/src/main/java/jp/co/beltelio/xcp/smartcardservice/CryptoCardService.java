package jp.co.beltelio.xcp.smartcardservice;

/**
 * A card service that applies the card's private keys: crypto pads (PKCS#1 type 1) and applies
 * the key, decrypto applies the key and removes the PKCS#1 type 2 padding.
 */
public interface CryptoCardService extends SmartCardService {

    KeyPairEntry[] getKeyPairEntries() throws SmartCardException;

    byte[] crypto(PrivateKeyHandle key, byte[] data, int offset, int length)
            throws SmartCardException;

    byte[] decrypto(PrivateKeyHandle key, byte[] data, int offset, int length)
            throws SmartCardException;
}
