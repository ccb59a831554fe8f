package jp.co.beltelio.xcp.smartcardservice;

/**
 * A card service that tells whether the card has the CE capability.
 */
public interface CeCardService extends SmartCardService {

    boolean hasCeCapability() throws SmartCardException;
}
