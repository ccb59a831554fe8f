/*
 * Carries APDUs between callers and a connected card over one channel, passing the command bytes
 * and the card's protocol to the reader and wrapping the reply. Both transmit forms turn reader
 * errors into CardException; the ByteBuffer form validates its buffers first and copies the raw
 * reply into the response buffer.
 */
package jp.co.beltelio.xcp.smartcardio.ccid;

import java.nio.ByteBuffer;
import java.nio.ReadOnlyBufferException;

import jp.co.beltelio.xcp.smartcardio.Card;
import jp.co.beltelio.xcp.smartcardio.CardChannel;
import jp.co.beltelio.xcp.smartcardio.CardException;
import jp.co.beltelio.xcp.smartcardio.CommandAPDU;
import jp.co.beltelio.xcp.smartcardio.ResponseAPDU;

public class CCIDCardChannel extends CardChannel {

    /**
     * Smallest remaining() the response buffer must offer before a ByteBuffer transmit is
     * attempted.
     */
    public static final int SUFFICIENT_RESPONSE_BUFFER_SIZE = 258;
    private final CCIDCard card;
    private final CCID ccid;
    private final int channelNumber;
    private final SmartCardProtocol protocol;

    public CCIDCardChannel(CCIDCard card, CCID ccid, int channelNumber, SmartCardProtocol protocol) {
        this.card = card;
        this.ccid = ccid;
        this.channelNumber = channelNumber;
        this.protocol = protocol;
    }

    public void close() throws CardException {
        Utility.notImplemented();
    }

    public Card getCard() {
        return card;
    }

    public int getChannelNumber() {
        return channelNumber;
    }

    public SmartCardProtocol getProtocol() {
        return protocol;
    }

    public ResponseAPDU transmit(CommandAPDU cmdAPDU) throws CardException {
        Utility.trace();
        if(cmdAPDU == null){
            throw new NullPointerException();
        }
        
        try{
            return new ResponseAPDU(ccid.transmitToICC(this.protocol, cmdAPDU.getBytes()));
        }catch(CCIDException e){
            throw new CardException(e);
        }
    }

    public int transmit(ByteBuffer command, ByteBuffer response) throws CardException {
        Utility.trace();
        if((command == null) || (response == null)){
            throw new NullPointerException();
        }
        if(response.isReadOnly()){
            throw new ReadOnlyBufferException();
        }
        if(command == response){
            throw new IllegalArgumentException("command and response must not be the same object");
        }
        // The check uses remaining(), so a buffer with room for a short reply is still rejected
        // when it has fewer than 258 bytes left.
        if(response.remaining() < SUFFICIENT_RESPONSE_BUFFER_SIZE){
            throw new IllegalArgumentException("Insufficient space in response buffer");
        }

        // The whole remaining command is consumed, moving command's position to its limit. On
        // success the response position advances by the reply length, which is also the return
        // value.
        byte [] cmd = new byte[command.remaining()];
        command.get(cmd);
        try{
            byte [] res = ccid.transmitToICC(this.protocol, cmd);
            response.put(res);
            return res.length;
        }catch(CCIDException e){
            throw new CardException(e);
        }
    }

    public String toString() {
        Utility.notImplemented();
        return "";
    }

}
