package jp.co.beltelio.xcp.smartcardservice;

/**
 * A service a card offers, as handed out by a SmartCardServiceFactory.
 */
public interface SmartCardService {

    String getName() throws SmartCardException;

    CardServiceAttributes getAttributes() throws SmartCardException;

    String getUniqueId() throws SmartCardException;
}
