/*
 * Abstract card connection whose implementations supply the ATR, protocol, channels, exclusive
 * access, control commands and disconnect. getBasicChannel declares no exception; the other
 * operations, apart from the getters, may throw CardException.
 */
package jp.co.beltelio.xcp.smartcardio;

/**
 * A card connected through a CardTerminal (the platform's card-terminal API).
 */
public abstract class Card {

    protected Card() {
    }

    public abstract ATR getATR();

    /** "T=0" or "T=1". */
    public abstract String getProtocol();

    public abstract CardChannel getBasicChannel();

    public abstract CardChannel openLogicalChannel() throws CardException;

    public abstract void beginExclusive() throws CardException;

    public abstract void endExclusive() throws CardException;

    public abstract byte[] transmitControlCommand(int controlCode, byte[] command)
            throws CardException;

    public abstract void disconnect(boolean reset) throws CardException;
}
