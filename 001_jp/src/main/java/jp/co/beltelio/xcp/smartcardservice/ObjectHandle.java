package jp.co.beltelio.xcp.smartcardservice;

/**
 * An object on the card.
 */
public interface ObjectHandle {

    String getName();

    String getObjectId();

    byte[] getBytes() throws SmartCardException;

    int getType() throws SmartCardException;
}
