/*
 * Builds the authentication data a PIV card offers. The cardholder unique identifier is read
 * through the card service, and its GUID becomes the single user-ID entry in the returned array.
 */
package jp.co.beltelio.xcp.smartcardservice.USG.piv.auth;

import jp.co.beltelio.xcp.smartcardservice.AuthInfo;
import jp.co.beltelio.xcp.smartcardservice.SmartCardException;
import jp.co.beltelio.xcp.smartcardservice.USG.BERTLVException;
import jp.co.beltelio.xcp.smartcardservice.USG.piv.PIVCardHolderUniqueIdentifier;
import jp.co.beltelio.xcp.smartcardservice.USG.piv.PIVSmartcardService;

public class AuthInfoFactory {

    public static AuthInfo[] createAuthInfos(PIVSmartcardService svc) throws SmartCardException {
        PIVCardHolderUniqueIdentifier ci;
        try {
            ci = svc.getCardHolderUniqueIdentifier();
        } catch (BERTLVException e) {
            throw new SmartCardException(e);
        }
        return new AuthInfo[] { new UserIdAuthInfoImpl(ci.getGUID()) };
    }

}
