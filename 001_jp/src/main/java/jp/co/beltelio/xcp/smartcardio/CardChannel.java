package jp.co.beltelio.xcp.smartcardio;

import java.nio.ByteBuffer;

/**
 * A logical channel to a card, which exchanges APDUs.
 */
public abstract class CardChannel {

    protected CardChannel() {
    }

    public abstract Card getCard();

    public abstract int getChannelNumber();

    public abstract ResponseAPDU transmit(CommandAPDU command) throws CardException;

    /** Returns the number of bytes written to the response buffer. */
    public abstract int transmit(ByteBuffer command, ByteBuffer response) throws CardException;

    public abstract void close() throws CardException;
}
