package jp.co.beltelio.xcp.smartcardservice;

import jp.co.beltelio.xcp.smartcardio.Card;

/**
 * A provider of card services. The constructor puts "SmartCardServiceFactory.&lt;TYPE&gt;" to the
 * name of the factory SPI class; getService picks the TYPE for a card, or null for a card the
 * provider does not serve.
 */
public abstract class SmartCardServiceProvider extends jp.co.beltelio.xcp.java.security.Provider {

    private static final long serialVersionUID = 1L;

    protected SmartCardServiceProvider(String name, double version, String info) {
        super(name, version, info);
    }

    public abstract boolean isAccept(Card card);

    public abstract jp.co.beltelio.xcp.java.security.Provider.Service getService(Card card);
}
