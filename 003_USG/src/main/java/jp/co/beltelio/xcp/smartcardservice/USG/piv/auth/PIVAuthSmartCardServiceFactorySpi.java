/*
 * Creates the authentication-capable PIV service for the card object the provider hands in.
 */
package jp.co.beltelio.xcp.smartcardservice.USG.piv.auth;

import jp.co.beltelio.xcp.smartcardservice.SmartCardException;
import jp.co.beltelio.xcp.smartcardservice.SmartCardService;
import jp.co.beltelio.xcp.smartcardservice.USG.piv.PIVSmartCardServiceFactorySpi;

public class PIVAuthSmartCardServiceFactorySpi extends PIVSmartCardServiceFactorySpi {

    public PIVAuthSmartCardServiceFactorySpi(Object card) {
        super(card);
    }

    @Override
    public SmartCardService[] getSmartCardServices() throws SmartCardException {
        // Offers exactly one service, opened on the card's basic channel with the application
        // property template the parent class fetches.
        return new SmartCardService[] {
            new PIVAuthSmartCardService(card.getBasicChannel(), fetchApplicationPropertyTemplate())
        };
    }
}
