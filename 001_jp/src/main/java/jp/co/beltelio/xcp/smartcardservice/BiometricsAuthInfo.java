package jp.co.beltelio.xcp.smartcardservice;

/**
 * Biometric data of the card holder, in a named format.
 */
public interface BiometricsAuthInfo extends AuthInfo {

    byte[] getEncoded();

    String getFormat();
}
