/*
 * Card-side certificate handle exposing the parsed X.509 certificate and its public-key handle.
 */
package jp.co.beltelio.xcp.smartcardservice;

import java.security.cert.X509Certificate;

/**
 * A certificate on the card.
 */
public interface CertificateHandle extends ObjectHandle {

    X509Certificate getCertificate() throws SmartCardException;

    PublicKeyHandle getPublicKeyHandle();
}
