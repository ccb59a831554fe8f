/*
 * Registers the PIV authentication factory under the "SmartCardServiceFactory.PIVCard" key, giving
 * the factory class by its string name so it is found by name.
 */
package jp.co.beltelio.xcp.smartcardservice.USG.piv.auth;

import jp.co.beltelio.xcp.smartcardservice.USG.piv.PIVSmartCardServiceProvider;

public class PIVAuthSmartCardServiceProvider extends PIVSmartCardServiceProvider {

    private static final long serialVersionUID = -273900135450469721L;

    public PIVAuthSmartCardServiceProvider() {
        super("PIV Smartcard Service",
                VERSION,
                "PIVCard provider for smartcardservice",
                "SmartCardServiceFactory.PIVCard",
                PIVAuthSmartCardServiceFactorySpi.class.getName());
    }
}
