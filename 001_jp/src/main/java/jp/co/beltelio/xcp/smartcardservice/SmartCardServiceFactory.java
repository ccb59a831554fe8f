package jp.co.beltelio.xcp.smartcardservice;

import java.security.NoSuchAlgorithmException;

import jp.co.beltelio.xcp.smartcardio.Card;

/**
 * The card services of one card, from the factory SPI its provider names for it.
 */
public final class SmartCardServiceFactory {

    private final SmartCardServiceFactorySpi spi;
    private final SmartCardServiceProvider provider;

    private SmartCardServiceFactory(SmartCardServiceFactorySpi spi,
            SmartCardServiceProvider provider) {
        this.spi = spi;
        this.provider = provider;
    }

    /**
     * Builds the factory SPI the provider names for the card.
     *
     * @throws SmartCardException if the provider does not serve the card
     */
    public static SmartCardServiceFactory getInstance(Card card, SmartCardServiceProvider provider)
            throws SmartCardException {
        jp.co.beltelio.xcp.java.security.Provider.Service service = provider.getService(card);
        if (service == null) {
            throw new SmartCardException("card not supported by " + provider.getName());
        }
        try {
            return new SmartCardServiceFactory(
                    (SmartCardServiceFactorySpi) service.newInstance(card), provider);
        } catch (NoSuchAlgorithmException e) {
            throw new SmartCardException(e);
        }
    }

    public SmartCardService[] getSmartCardServices() throws SmartCardException {
        return spi.getSmartCardServices();
    }

    public void disconnect(boolean reset) throws SmartCardException {
        spi.disconnect(reset);
    }

    public String toString() {
        return "SmartCardServiceFactory provider = " + provider.getName() + ", spi = "
                + spi.getClass().getName();
    }
}
