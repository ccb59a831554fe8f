package jp.co.beltelio.xcp.smartcardservice;

import java.security.PrivateKey;

/**
 * A private key that stays on the card.
 */
public interface PrivateKeyHandle extends KeyHandle {

    PrivateKey getPrivateKey() throws SmartCardException;
}
