package jp.co.beltelio.xcp.smartcardservice;

import java.security.PublicKey;

/**
 * A public key read from the card.
 */
public interface PublicKeyHandle extends KeyHandle {

    PublicKey getPublicKey() throws SmartCardException;

    int getType() throws SmartCardException;
}
