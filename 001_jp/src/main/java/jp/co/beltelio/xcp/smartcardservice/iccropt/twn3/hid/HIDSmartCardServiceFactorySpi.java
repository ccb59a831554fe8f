package jp.co.beltelio.xcp.smartcardservice.iccropt.twn3.hid;

import jp.co.beltelio.xcp.smartcardio.iccropt.twn3.hid.HIDCard;
import jp.co.beltelio.xcp.smartcardservice.SmartCardException;
import jp.co.beltelio.xcp.smartcardservice.SmartCardService;
import jp.co.beltelio.xcp.smartcardservice.SmartCardServiceFactorySpi;

/**
 * Factory that supplies a single HID Prox service for the card it was built with.
 */
public class HIDSmartCardServiceFactorySpi extends SmartCardServiceFactorySpi {

    private final HIDCard card;

    /**
     * Constructs an HIDSmartCard service factory for specified card.
     * 
     * @param card
     *            an object of card.
     */
    public HIDSmartCardServiceFactorySpi(Object card) {
        // A non-HIDCard argument throws ClassCastException here. A null passes and only fails once
        // a service is constructed.
        this.card = (HIDCard) card;
    }

    /**
     * Obtains the smart card service Supported by the card reader device.
     * 
     * @return an array of supported smart card services.
     * @throws SmartCardException
     *             throws if Supported smart card services cannot be obtained.
     * @see jp.co.beltelio.xcp.smartcardservice.SmartCardServiceFactorySpi#getSmartCardServices()
     */
    public SmartCardService[] getSmartCardServices() throws SmartCardException {
        // Each call builds a new service, which works out the CE flag for this card.
        return new SmartCardService[] { new HIDSmartCardService(this.card) };
    }

    /**
     * No termination operation is needed for this card.
     * 
     * @see jp.co.beltelio.xcp.smartcardservice.SmartCardServiceFactorySpi#disconnect(boolean)
     */
    public void disconnect(boolean reset) throws SmartCardException {
    }
}
