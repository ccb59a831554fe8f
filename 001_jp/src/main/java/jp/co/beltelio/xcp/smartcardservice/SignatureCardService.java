package jp.co.beltelio.xcp.smartcardservice;

import java.security.NoSuchAlgorithmException;

/**
 * A card service that signs with the card's private keys.
 */
public interface SignatureCardService extends SmartCardService {

    KeyPairEntry[] getKeyPairEntries() throws SmartCardException;

    /**
     * @param hashAlgorithm the digest name, e.g. "MD5" or "SHA1"
     */
    SignatureCardServiceSignerContext createSignerContext(PrivateKeyHandle key,
            String hashAlgorithm) throws SmartCardException, NoSuchAlgorithmException;
}
