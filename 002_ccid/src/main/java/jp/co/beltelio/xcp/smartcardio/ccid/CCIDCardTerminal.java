/*
 * Represents one slot of a reader. connect creates the slot's card on first use and reuses it when
 * the requested protocol is "*" or matches. The card calls onDisconnect to clear it, and both
 * methods are synchronized on the terminal. Presence queries and the wait loops defer to the
 * parent reader, which tracks slot status, and close hands off to the parent, which closes the USB
 * device shared by all slots.
 */
package jp.co.beltelio.xcp.smartcardio.ccid;

import jp.co.beltelio.xcp.smartcardio.Card;
import jp.co.beltelio.xcp.smartcardio.CardException;
import jp.co.beltelio.xcp.smartcardio.CardTerminal;
import jp.co.beltelio.xcp.smartcardio.ClosableCardTerminal;

public class CCIDCardTerminal extends CardTerminal implements ClosableCardTerminal {

    private final CCIDCardTerminals parent;
    private final CCID ccid;
    private final byte slot;
    /**
     * Current connection, or null when there is none; set by connect and cleared by onDisconnect,
     * both under this terminal's lock.
     */
    private CCIDCard card;
    
    CCIDCardTerminal(CCIDCardTerminals parent, CCID ccid, byte slot) throws CCIDException{
        Utility.trace();
        this.parent = parent;
        this.ccid = ccid;
        this.slot = slot;
        this.card = null;
    }

    public synchronized Card connect(String protocol) throws CardException {
        Utility.trace();
        Utility.notice("connect");
        if(this.card != null){
            Utility.notice("card is not inserted");
            // Protocol names are compared ignoring case; any other protocol fails instead of
            // reconnecting. A null protocol makes equals throw NullPointerException here.
            if(protocol.equals("*") || protocol.equalsIgnoreCase(card.getProtocol())){
                return this.card;
            }
            throw new CardException("connection already established using " + this.card.getProtocol());
        }
        // The descriptor comes from the parent; a CardException from the card constructor leaves
        // card null, so a later connect can try again.
        this.card = new CCIDCard(this, this.ccid, protocol, this.parent.getSmartCardDescriptor());
        Utility.notice("The new connection with the card was established.");
        return this.card;
    }
    
    public String getName() {
        return this.parent.getName(this.slot);
    }

    public synchronized boolean isCardPresent() throws CardException {
        Utility.trace();
        return this.parent.isCardPresent(this.slot);
    }

    /**
     * Polls slot presence and waits on this terminal's monitor between checks. Returns true as
     * soon as the slot is empty, also when it already is; false once the timeout has elapsed.
     */
    public synchronized boolean waitForCardAbsent(long timeout) throws CardException {
        Utility.trace();
        long start = Utility.now();
        long wt = timeout;
        for(;;){
            if(!this.parent.isCardPresent(this.getSlot()))
                return true;
            // With timeout 0 a present card makes the loop exit after the first check, and false
            // is returned without waiting.
            if(start + timeout <= Utility.now())
                break;
            Utility.notice("Wait for the slot status to absent.");
            try{
                wait(wt);
            }catch(InterruptedException ignore){
                // An interrupt does not end the wait.
            }
            // After any wake-up, the wait shrinks to the time left, keeping the overall deadline.
            wt = timeout - (Utility.now() - start);
        }
        // Reaching here means the deadline has passed, so the elapsed time is at least timeout and
        // the comparison yields false.
        long end = Utility.now();
        return (timeout > (end - start));
    }

    /**
     * This mirrors waitForCardAbsent. It returns true as soon as a card is present.
     */
    public synchronized boolean waitForCardPresent(long timeout) throws CardException {
        Utility.trace();
        long start = Utility.now();
        long wt = timeout;
        for(;;){
            if(this.parent.isCardPresent(this.getSlot()))
                return true;
            if(start + timeout <= Utility.now())
                break;
            Utility.notice("Wait for the slot status to present.");
            try{
                wait(wt);
            }catch(InterruptedException ignore){
            }
            wt = timeout - (Utility.now() - start);
        }
        long end = Utility.now();
        return (timeout > (end - start));
    }

    public String toString() {
        Utility.notImplemented();
        return "";
    }
    
    public synchronized void onDisconnect(){
    	this.card = null;
    }
    
    public byte getSlot(){
    	return this.slot;
    }

    public void close() {
        this.parent.closeDevice();        
    }
}
