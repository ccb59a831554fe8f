package jp.co.beltelio.xcp.smartcardservice;

/**
 * A card service guarded by a PIN.
 */
public interface SecureCardService extends SmartCardService {

    /**
     * Presents the PIN to the card.
     *
     * @return true if the card accepted it, false for a wrong PIN
     */
    boolean setActivatePin(Pin pin) throws SmartCardException;
}
