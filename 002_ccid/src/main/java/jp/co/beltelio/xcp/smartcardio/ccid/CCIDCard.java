/*
 * Connects to the card in one reader slot: the constructor powers the card on, analyses the
 * returned ATR, picks and configures a protocol, may negotiate it with the card, and sends the
 * parameters to the reader. The protocol object is then shared with the single basic channel that
 * carries all APDUs. Disconnecting resets or powers off the card and clears it from the owning
 * terminal.
 */
package jp.co.beltelio.xcp.smartcardio.ccid;

import java.util.ArrayList;

import jp.co.beltelio.xcp.smartcardio.ATR;
import jp.co.beltelio.xcp.smartcardio.Card;
import jp.co.beltelio.xcp.smartcardio.CardChannel;
import jp.co.beltelio.xcp.smartcardio.CardException;

public class CCIDCard extends Card {

    private static final int BASIC_SLOT_CHANNEL = 0;
    private final CCIDCardTerminal terminal;
    private final CCID ccid;
    private final ATR atr;
    private final SmartCardProtocol protocol;
    private final CCIDCardChannel basicChannel;

    public CCIDCard(CCIDCardTerminal terminal, CCID ccid, String protocol, SmartCardDescriptor scd) throws CardException {
        this.terminal = terminal;
        this.ccid = ccid;
        try{
            this.atr = new ATR(ccid.powerOn());
            ATRAnalyzer analyzer = new ATRAnalyzer(this.atr);
            this.protocol = SmartCardProtocolFactory.create(protocol, analyzer);
            this.protocol.setTransmissionRate(analyzer.getClockRate(), analyzer.getBitRate());
            
            System.out.println("SmartcardDescriptor = " + scd);
            this.protocol.setSmartCardDescriptor(scd);
            
            ConnectionBytes.TA ta = null;
            ArrayList list = analyzer.getConnectionCharacters();
            // TA is looked up only in the second connection-bytes group; with fewer groups ta
            // stays null.
            if(list.size() > 1){
                ConnectionBytes cb = (ConnectionBytes) list.get(1);
                ta = cb.getTA();
            }
            // A PPS is built only when bit 0x80 of dwFeatures is clear and no TA was found. It is
            // sent only when its low nibble differs from the ATR's default protocol or bit 0x10 of
            // pps0 is set.
            if(((scd.getDwFeatures() & 0x80) == 0) && (ta == null)){
                PPS pps = analyzer.createPPS(scd);
                if(((pps.pps0 & 0x0F) != analyzer.getDefaultProtocol()) || ((pps.pps0 & 0x10) == 0x10))
                    pps.claim(ccid);
            }
            // Parameters go to the reader after the optional PPS; for T=1 an IFS claim follows
            // unless dwFeatures has bit 0x0400 set.
            ccid.setParameters(this.protocol);
            if(this.protocol.getType() == SmartCardProtocolT1.TYPE){
                if((scd.getDwFeatures() & 0x0400) == 0){
                    ccid.claimIFS(scd);
                }
            }
        }catch(CCIDException e){
            throw new CardException(e);
        }
        // Created after the try, so the channel exists only once every reader step above has
        // succeeded.
        this.basicChannel = new CCIDCardChannel(this, this.ccid, BASIC_SLOT_CHANNEL, this.protocol);
    }

    public void beginExclusive() throws CardException {
        Utility.notImplemented();
    }

    public void disconnect(boolean reset) throws CardException {
        Utility.trace();
        try{
            if(reset){
                ccid.reset();
            }else{
                ccid.powerOff();
            }
        }catch(CCIDException e){
            throw new CardException(e);
        }finally{
            terminal.onDisconnect();
            Utility.notice("The connection with the card was disconnected.");
        }
    }

    public void endExclusive() throws CardException {
        Utility.notImplemented();
    }

    public ATR getATR() {
        return this.atr;
    }

    public CardChannel getBasicChannel() {
        return this.basicChannel;
    }

    public String getProtocol() {
        return this.protocol.getName();
    }

    public CardChannel openLogicalChannel() throws CardException {
        Utility.notImplemented();
        return null;
    }

    public byte[] transmitControlCommand(int controlCode, byte[] command) throws CardException {
        Utility.notImplemented();
        return new byte[0];
    }

    public String toString() {
        Utility.notImplemented();
        return "";
    }

}
