package jp.co.beltelio.xcp.smartcardservice;

import java.security.Key;

/**
 * A key on the card.
 */
public interface KeyHandle extends ObjectHandle {

    Key getKey() throws SmartCardException;
}
