package jp.co.beltelio.xcp.smartcardservice;

/**
 * Information about the card holder, of a given type.
 */
public interface AuthInfo {

    String getType();
}
