package jp.co.beltelio.xcp.smartcardservice;

/**
 * A card service that tells who holds the card.
 */
public interface AuthCardService extends SmartCardService {

    AuthInfo[] getAuthInfos() throws SmartCardException;
}
