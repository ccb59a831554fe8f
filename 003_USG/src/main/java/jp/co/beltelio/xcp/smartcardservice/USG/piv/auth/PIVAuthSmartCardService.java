/*
 * Adds the authentication role to the PIV card service. It keeps the parent's channel and
 * application-template handling, and answers auth-info requests by passing itself to
 * AuthInfoFactory, which reads the cardholder identifier.
 */
package jp.co.beltelio.xcp.smartcardservice.USG.piv.auth;

import jp.co.beltelio.xcp.smartcardio.CardChannel;
import jp.co.beltelio.xcp.smartcardservice.AuthCardService;
import jp.co.beltelio.xcp.smartcardservice.AuthInfo;
import jp.co.beltelio.xcp.smartcardservice.SmartCardException;
import jp.co.beltelio.xcp.smartcardservice.USG.piv.ApplicationPropertyTemplate;
import jp.co.beltelio.xcp.smartcardservice.USG.piv.PIVSmartcardService;

public class PIVAuthSmartCardService extends PIVSmartcardService implements AuthCardService {

    /**
     * Package-private, so instances are created by the factory in this package.
     */
    PIVAuthSmartCardService(CardChannel cardChannel,
            ApplicationPropertyTemplate apt) throws SmartCardException {
        super(cardChannel, apt);
    }

    public AuthInfo[] getAuthInfos() throws SmartCardException {
        return AuthInfoFactory.createAuthInfos(this);
    }
}
