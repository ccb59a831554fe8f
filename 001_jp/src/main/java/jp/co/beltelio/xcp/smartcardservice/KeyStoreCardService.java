package jp.co.beltelio.xcp.smartcardservice;

/**
 * A card service that lists the keys, certificates and other objects on the card.
 */
public interface KeyStoreCardService extends SmartCardService {

    KeyPairEntry[] getKeyPairEntries() throws SmartCardException;

    CertificateHandle[] getCertificateEntries() throws SmartCardException;

    ObjectHandle[] getEntries() throws SmartCardException;
}
