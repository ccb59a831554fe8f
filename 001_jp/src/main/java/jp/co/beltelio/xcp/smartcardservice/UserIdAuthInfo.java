package jp.co.beltelio.xcp.smartcardservice;

/**
 * The card holder's user ID.
 */
public interface UserIdAuthInfo extends AuthInfo {

    String getName();
}
