package jp.co.beltelio.xcp.smartcardservice;

import java.security.SignatureException;

/**
 * One signature in progress: the data goes in through update, finish has the card sign it.
 */
public interface SignatureCardServiceSignerContext {

    void update(byte[] data, int offset, int length) throws SignatureException;

    byte[] finish() throws SignatureException, SmartCardException;

    void close();
}
