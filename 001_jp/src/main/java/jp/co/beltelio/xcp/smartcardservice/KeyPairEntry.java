/*
 * Immutable holder tying one private-key handle to its certificate handle and that certificate's
 * public-key handle. The constructor stores what it gets, nulls included.
 */
package jp.co.beltelio.xcp.smartcardservice;

/**
 * A private key on the card with its certificate and the certificate's public key.
 */
public class KeyPairEntry {

    private final PrivateKeyHandle privateKey;
    private final PublicKeyHandle publicKey;
    private final CertificateHandle certificate;

    public KeyPairEntry(PrivateKeyHandle privateKey, PublicKeyHandle publicKey,
            CertificateHandle certificate) {
        this.privateKey = privateKey;
        this.publicKey = publicKey;
        this.certificate = certificate;
    }

    public PrivateKeyHandle getPrivate() {
        return privateKey;
    }

    public PublicKeyHandle getPublic() {
        return publicKey;
    }

    public CertificateHandle getCertificate() {
        return certificate;
    }

    /**
     * The public-key handle is left out of the text. Both handles printed rely on their own
     * toString.
     */
    public String toString() {
        return "KeyPairEntry private = " + privateKey + ", certificate = " + certificate;
    }
}
