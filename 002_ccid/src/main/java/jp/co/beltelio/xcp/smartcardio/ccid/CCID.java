/*
 * Drives one slot of a CCID reader through a CCIDMessageSender: power on and off, protocol
 * parameters, PPS and IFS negotiation, and APDU exchange. Each command goes out as a bulk-out
 * message, and a reply whose command status is not success raises CCIDException. powerOn checks
 * card presence and power-cycles the slot, while iccPowerOn steps the voltage down on power-select
 * errors. transmitToICC follows 61XX replies with GET RESPONSE, collecting the data until it gets
 * a final status word or the time budget runs out.
 */
package jp.co.beltelio.xcp.smartcardio.ccid;

import jp.co.beltelio.xcp.java.util.Arrays;
import jp.co.beltelio.xcp.jniusb.USBInterface;
import jp.co.beltelio.xcp.smartcardio.CardNotPresentException;
import jp.co.beltelio.xcp.smartcardio.ResponseAPDU;

public class CCID {
    /**
     * Time budget for the GET RESPONSE loop in transmitToICC, compared with differences of
     * Utility.now().
     */
    public static final long TIMEOUT = 30000L;
    // bits of PPS0 compared between a PPS request and its response
    private static byte PPS0_MASK = (byte)0x8f;
    private CCIDMessageSender sender;
    /**
     * Slot number placed in every message this object sends.
     */
    private byte slot;

    public CCID(USBInterface usbif) throws CCIDException {
        this(usbif, (byte)0);
    }

    public CCID(USBInterface usbif, byte slot) throws CCIDException {
        this.sender = new CCIDMessageSender(usbif);
        this.slot = slot;
    }

    public byte[] powerOn() throws CardNotPresentException, CCIDException {
        Utility.trace();
        // getCurrentICCState takes a slot count, so slot + 1 covers slots 0 up to this one.
        if (! RDRToPCNotifySlotChange.isCardPresent(
                    getCurrentICCState(slot + 1), slot)) {
            throw new CardNotPresentException("card is not inserted.");
        }
        // Powering off first makes iccPowerOn always start from an inactive card.
        iccPowerOff();
        return iccPowerOn();
    }

    public byte[] iccPowerOn() throws CCIDException {
        PCToRDRIccPowerOnMessage req = new PCToRDRIccPowerOnMessage(slot);
        BulkInMessage res = sender.send(req);
        // Resends the same request after a failure only while the failure is a power-select error
        // and a lower voltage remains. Any other failure throws.
        for (; ! res.hasSucceeded(); res = sender.send(req)) {
            if (! req.isPowerSelectError(res) || ! req.hasNextVoltage()) {
                // Bulk-In Message error has occured.
                throw new CCIDException(req, res);
            }
            // downgrading voltage
            Utility.notice("This device is not supported " +
                    req.getPowerSelectString() + ". " + 
                    "PowerSelect value is lowered to next voltage.");
            // The slot is powered off before the request moves to the next voltage.
            iccPowerOff();
            req.nextVoltage();
        }

        // The payload of the successful power-on data block is returned to the caller.
        return ((RDRToPCDataBlockMessage)res).getAbData();
    }

    public void setParameters(SmartCardProtocol protocol) throws CCIDException {
        Utility.trace();
        BulkOutMessage req = new PCToRDRSetParameters(
                slot,
                protocol.getType(),
                protocol.getProtocolData());
        BulkInMessage res = sender.send(req);
        if (! res.hasSucceeded()) {
            throw new CCIDException(req, res);
        }
    }

    public void claimPPS(byte[] pps) throws CCIDException {
        Utility.trace();
        // The PPS bytes go to the card as a raw XfrBlock payload, and the card's echo comes back
        // in abData.
        BulkOutMessage req = new PCToRDRXfrBlockMessage(slot, pps);
        BulkInMessage res = sender.send(req);
        if (! res.hasSucceeded()) {
            throw new CCIDException(req, res);
        }
        byte[] abData = ((RDRToPCDataBlockMessage)res).getAbData();
        if (! hasAcceptedPPS(pps, abData)) {
            throw new CCIDException(
                    "ClaimPPS is not accepted. " +
                    "ClaimPPS Response: " + Utility.btos(abData));
        }
    }

    /**
     * Accepts an exact echo, or a reply whose PPSS matches and whose PPS0 agrees under mask 0x8f,
     * which ignores bits 4 to 6. For example, request FF 11 96 78 and reply FF 01 FE pass, because
     * 0x11 & 0x8f and 0x01 & 0x8f are both 0x01.
     */
    private boolean hasAcceptedPPS(byte[] pps, byte[] resPPS) {
        if (pps == null || resPPS == null) {
            return false;
        }
        if (Arrays.equals(pps, resPPS)) {
            return true;
        }
        // pps[0] : PPSS
        // pps[1] : PPS0
        return (pps[0] == resPPS[0] && 
                (pps[1] & PPS0_MASK) == (resPPS[1] & PPS0_MASK));
    }

    public void claimIFS(SmartCardDescriptor scd) throws CCIDException {
        Utility.trace();
        // Proposes the largest IFSD that fits in one reader message. If the reply is not an IFS
        // response echoing that size, a second request uses the size the card sent back, and a
        // second mismatch only logs a warning.
        byte ifs = getOptimumIFS(scd);
        Utility.notice("Claim IFS: Optimum IFSD - " + (ifs & 0xff));

        // IFS exchange request
        SupervisoryBlock sblock = SupervisoryBlock.createIFSBlock(ifs);
        BulkOutMessage req = new PCToRDRXfrBlockMessage(slot,
                sblock.getBytes());
        BulkInMessage res = sender.send(req);

        if (! res.hasSucceeded()) {
            throw new CCIDException(req, res);
        }

        SupervisoryBlock resIFS = new SupervisoryBlock(
                ((RDRToPCDataBlockMessage)res).getAbData());

        if (! hasAcceptedIFS(sblock, resIFS)) {
            Utility.warning("Card was rejected IFSD." +
                    " Request: " + Utility.btos(sblock.getBytes()) +
                    ", Response: " + Utility.btos(resIFS.getBytes()));
            // IFS exchange request with the size proposed by the card
            sblock = SupervisoryBlock.createIFSBlock(resIFS.getIFSINF());
            req = new PCToRDRXfrBlockMessage(slot, sblock);
            res = sender.send(req);
            if (! res.hasSucceeded()) {
                throw new CCIDException(req, res);
            }
            resIFS = new SupervisoryBlock(
                ((RDRToPCDataBlockMessage)res).getAbData());
            if (! hasAcceptedIFS(sblock, resIFS)) {
                Utility.warning("Card was rejected IFSC." +
                        " Request: " + Utility.btos(sblock.getBytes()) +
                        ", Response: " + Utility.btos(resIFS.getBytes()));
            }
        }
    }

    /**
     * Example: dwMaxCCIDMsgLength 271 gives 271 - 10 - 3 - 2 = 256, which a dwMaxIFSD of 254 caps
     * to 254.
     */
    private byte getOptimumIFS(SmartCardDescriptor scd) {
        // CCID message length minus the message header, the T=1 prologue
        // (NAD, PCB, LEN) and 2 more bytes
        int optimumIFSD = scd.getDwMaxCCIDMsgLength() - 
                            BulkInMessage.MESSAGE_HEADER_SIZE - CCIDDataBlock.HEADER_SIZE - CCIDDataBlock.MAX_EDC_SIZE;
        int maxIFSD = scd.getDwMaxIFSD();

        if (optimumIFSD > maxIFSD) {
            optimumIFSD = maxIFSD;
        }

        // A result of zero or less goes to Utility.notImplementedThrowException.
        if (optimumIFSD < 0x01) {
            Utility.notImplementedThrowException();
        }
        // The cap keeps the value within 0x01 to 0xFE, and the cast stores 254 as (byte)0xFE.
        return optimumIFSD > 0xfe ? (byte)0xfe : (byte)optimumIFSD;
    }
    
    private boolean hasAcceptedIFS(SupervisoryBlock reqIFS, 
            SupervisoryBlock resIFS) {
        // The reply must be an IFS response and carry the same INF byte as the request.
        return resIFS.isIFSResponse() && reqIFS.getIFSINF() == resIFS.getIFSINF();
    }

    /**
     * Synchronized on this object, so two callers cannot interleave their GET RESPONSE chains on
     * the slot.
     */
    public synchronized byte[] transmitToICC(SmartCardProtocol protocol,
            byte[] cmdAPDU) throws CCIDException {
        // work on a copy of the command APDU
        byte[] cmd = Arrays.copyOf(cmdAPDU, cmdAPDU.length);
        ResponseAPDU resAPDU;
        byte[] result = new byte[0];
        long startTime = Utility.now();
        while (Utility.now() - startTime < TIMEOUT) {
            resAPDU = new ResponseAPDU(
                    protocol.transmit(cmd, slot, sender));
            // 61XX: more response data is fetched with GET RESPONSE
            if (resAPDU.getSW1() != 0x61) {
                byte[] res = resAPDU.getBytes();
                // The final response, including SW1 and SW2, is appended after any data gathered
                // from earlier 61XX replies.
                result = Utility.concat(result, res, res.length);
                return result;
            }
            Utility.debug("Card request GET RESPONSE with SW2=" +
                    Integer.toHexString(resAPDU.getSW2()));
            byte[] ext = resAPDU.getData();
            if (ext.length > 0) {
                result = Utility.concat(result, ext, ext.length);
            }
            // An SW2 of 0 is treated as a request for 0xFF bytes.
            int sw2 = resAPDU.getSW2() == 0 ? 0xff : resAPDU.getSW2();
            // When SW2 plus the header and 2 bytes exceeds the reader's message limit, Le becomes
            // the limit minus those 12 bytes; otherwise Le is SW2. Example: SW2 0x00 gives 267,
            // which keeps 255 under a limit of 271 but becomes 249 under a limit of 261.
            int rxSize = sw2 + BulkInMessage.MESSAGE_HEADER_SIZE + 2;
            rxSize = rxSize > protocol.getSmartCardDescriptor()
                        .getDwMaxCCIDMsgLength() ? 
                protocol.getSmartCardDescriptor()
                        .getDwMaxCCIDMsgLength() -
                BulkInMessage.MESSAGE_HEADER_SIZE - 2 :
                sw2;
            // Le is cast to a byte, so 255 is sent as 0xFF.
            cmd = CommandAPDUFactory.createGetResponseCommand((byte)0x00,
                    (byte)rxSize).getBytes();
        }
        // On timeout, the data collected so far is carried in the exception.
        throw new TransmitTimeoutException("CCID", result);
    }

    public byte[] getCurrentICCState(int numberOfSlot) throws CCIDException {
        Utility.trace();
        return new RDRToPCNotifySlotChange(numberOfSlot)
                .getCurrentICCState(sender);
    }

    public byte[] receiveNotifyICCState(int numberOfSlot) 
            throws RequestTimeoutException, CCIDException {
        Utility.trace();
        // Waits for an interrupt message from the reader and returns the slot-state bytes it
        // carries.
        RDRToPCNotifySlotChange res = (RDRToPCNotifySlotChange)sender
                .receiveInterruptMessage(numberOfSlot);
        return res.getICCState();
    }

    public void powerOff() throws CCIDException {
        Utility.trace();
        iccPowerOff();
    }

    private void iccPowerOff() throws CCIDException {
        BulkOutMessage req = new PCToRDRIccPowerOffMessage(slot);
        BulkInMessage res = sender.send(req);
        if (! res.hasSucceeded()) {
            throw new CCIDException(req, res);
        }
    }

    /**
     * A missing card is logged and swallowed, so in that case reset returns without powering the
     * slot, while other CCIDExceptions still propagate.
     */
    public void reset() throws CardNotPresentException, CCIDException {
        Utility.trace();
        try {
            powerOn();
        } catch (CardNotPresentException e) {
            Utility.debug("Catch CardNotPresentException");
        }
    }

}
