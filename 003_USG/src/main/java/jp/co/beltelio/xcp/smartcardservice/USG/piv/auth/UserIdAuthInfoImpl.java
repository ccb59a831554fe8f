/*
 * Carries a user identifier, here the card's GUID supplied by AuthInfoFactory, labelled with type
 * "UserID".
 */
package jp.co.beltelio.xcp.smartcardservice.USG.piv.auth;

import jp.co.beltelio.xcp.smartcardservice.UserIdAuthInfo;

public class UserIdAuthInfoImpl implements UserIdAuthInfo {
    private final String userName;
    public UserIdAuthInfoImpl(final String name) {
        userName = name;
    }
    public String getName() {
        return userName;
    }
    public String getType() {
        return "UserID";
    }
}
