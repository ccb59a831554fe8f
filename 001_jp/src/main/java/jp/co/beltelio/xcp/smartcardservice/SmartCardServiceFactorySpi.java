package jp.co.beltelio.xcp.smartcardservice;

/**
 * The provider side of a SmartCardServiceFactory. Subclasses have a public constructor taking the
 * card as an Object.
 */
public abstract class SmartCardServiceFactorySpi {

    public abstract SmartCardService[] getSmartCardServices() throws SmartCardException;

    public abstract void disconnect(boolean reset) throws SmartCardException;
}
