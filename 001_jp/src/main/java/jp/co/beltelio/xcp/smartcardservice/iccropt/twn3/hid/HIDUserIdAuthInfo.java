package jp.co.beltelio.xcp.smartcardservice.iccropt.twn3.hid;

import jp.co.beltelio.xcp.smartcardservice.USG.piv.auth.UserIdAuthInfoImpl;

/**
 * The user ID read from an HID Prox card (type "UserID"), as the PIV card services give it.
 */
public class HIDUserIdAuthInfo extends UserIdAuthInfoImpl {

    public HIDUserIdAuthInfo(String name) {
        super(name);
    }
}
