/*
 * Holds the CCID slot-change bitmap, with two bits per slot and four slots per byte: the low bit
 * means a card is present, and the high bit means presence changed. The bitmap is either parsed
 * from an interrupt message or, in emulate, built by sending GetSlotStatus for each slot through a
 * CCIDMessageSender every 3000 ms until the presence bits differ from the first poll.
 * updateICCState then sets the change bits and stores the result, which getICCState and the
 * message bytes expose, and the static helpers read it by slot number.
 */
package jp.co.beltelio.xcp.smartcardio.ccid;

import jp.co.beltelio.xcp.java.util.Arrays;

public class RDRToPCNotifySlotChange extends InterruptInMessage {

    public static final int SLOT_SIZE_IN_BYTE = 4;
    private static final int STATUS_BIT_SIZE = 2;
    private static final byte BASE_SLOT_STATUS_MASK = 1;
    private static final byte BASE_SLOT_CHANGED_MASK = 2;
    private static final byte ICC_NO_PRESENT = 0;
    private static final byte ICC_PRESENT = 1;
    private static final byte ICC_NO_CHANGE = 0;
    private static final byte ICC_CHANGE = 1;
    private static final int POLLING_INTERVAL = 3000;
    private int numberOfSlot;
    private byte[] iccState;

    public static byte
    getChangedBitMask(byte slot) {
        // Slot 5 sits in byte 5 / 4 = 1 with shift (5 % 4) * 2 = 2, so its mask is 2 << 2 = 0x08;
        // for slot 3 the mask 0x80 is negative as a byte, but both sides of the & in hasChanged
        // sign-extend alike, so the test holds.
        return (byte) (BASE_SLOT_CHANGED_MASK << ((slot % SLOT_SIZE_IN_BYTE) * STATUS_BIT_SIZE));
    }

    public static boolean
    hasChanged(byte[] iccState, byte slot) {
        return (iccState[slot / SLOT_SIZE_IN_BYTE] & getChangedBitMask(slot)) != 0;
    }

    public static boolean
    isCardPresent(byte[] iccState, byte slot) {
        // The bit just below the change bit; slot 5 tests 0x04 in byte 1.
        int stateBitMask = BASE_SLOT_STATUS_MASK << ((slot % SLOT_SIZE_IN_BYTE) * STATUS_BIT_SIZE);
        return (iccState[slot / SLOT_SIZE_IN_BYTE] & stateBitMask) != 0;
    }

    public RDRToPCNotifySlotChange(int numberOfSlot) {
        super(RDR_TO_PC_NOTIFYSLOTCHANGE);

        this.numberOfSlot = numberOfSlot;
        iccState = createICCState(numberOfSlot);
    }

    private byte[]
    createICCState(int numberOfSlot) {
        // Rounds up: 5 slots need (5 + 3) / 4 = 2 bytes, and 0 slots give an empty array.
        return new byte[(numberOfSlot + (SLOT_SIZE_IN_BYTE - 1)) / SLOT_SIZE_IN_BYTE];
    }

    public RDRToPCNotifySlotChange(byte[] msg) {
        super(msg);

        if (type != RDR_TO_PC_NOTIFYSLOTCHANGE) {
            Utility.notImplementedThrowException();
        }

        // Every byte after the first one is the bitmap; numberOfSlot is not set on this path.
        iccState = msg.length == 1 ? new byte[0] : Arrays.copyOfRange(msg, 1, msg.length);
    }

    public synchronized byte[]
    getICCState() {
        return iccState;
    }

    @Override
    public int getMessageSize() {
        return MESSAGE_HEADER_SIZE + iccState.length;
    }

    @Override
    protected byte[]
    getMessageUniqueBytes() {
        return iccState;
    }

    @Override
    public InterruptInMessage
    emulate(CCIDMessageSender sender) throws CCIDException {
        Utility.trace();
        Utility.notice("############# Emulate Mode ###############");
        byte[] base = getCurrentICCState(sender);
        byte[] current;
        do {
            // Blocks until a presence bit changes, with no timeout; each round sends one
            // GetSlotStatus per slot.
            Utility.sleep(POLLING_INTERVAL);
            current = getCurrentICCState(sender);
        } while (Arrays.equals(base, current));

        // The change bits are marked in current and stored, and this object, now holding the new
        // state, is returned.
        updateICCState(base, current);

        return this;
    }

    public byte[]
    getCurrentICCState(CCIDMessageSender sender) throws CCIDException {
        Utility.trace();
        byte[] currentState = createICCState(numberOfSlot);

        for (int slot = 0; slot < numberOfSlot; ++slot) {
            byte status = getStatus(slot, sender);
            int stateIndex = slot / SLOT_SIZE_IN_BYTE;
            // Status 0 or 1 lands on the slot's present bit, and change bits stay clear, so the
            // bitmaps compare on presence alone; a card in slot 2 gives 1 << 4 = 0x10 in byte 0.
            currentState[stateIndex] |= status << ((slot % SLOT_SIZE_IN_BYTE) * STATUS_BIT_SIZE);
        }

        return currentState;
    }

    /**
     * A send failure or a mute ICC (0xFE) counts as no card instead of failing the poll. Other
     * errors go to notImplementedThrowException.
     */
    private byte
    getStatus(int slot, CCIDMessageSender sender) throws CCIDException {
        Utility.trace();
        BulkOutMessage req = new PCToRDRGetSlotStatusMessage((byte) slot);
        BulkInMessage res = null;
        try {
            res = sender.send(req);
        } catch (CCIDException e) {
            Utility.warning("## RDRToPCNotifySlotChange::getStatus --> CCIDException");
            return ICC_NO_PRESENT;
        }
        // A failed reply means the reader reported an error for this slot.
        if (!res.hasSucceeded()) {
            switch (res.getError()) {
                case (byte) BulkInMessageError.ERR_ICC_MUTE: // ICC mute
                    return ICC_NO_PRESENT;
                default:
                    Utility.notImplementedThrowException();
                    return ICC_NO_PRESENT;
            }
        }
        return res.getStatus().isPresent() ? ICC_PRESENT : ICC_NO_PRESENT;
    }

    private void
    updateICCState(byte[] base, byte[] current) {
        Utility.trace();
        // In emulate both arrays come from createICCState with the same slot count, so their
        // lengths match.
        if (base == null || current == null || base.length != current.length) {
            Utility.notImplementedThrowException();
        }

        for (int i = 0; i < base.length; ++i) {
            // j steps through 0, 2, 4 and 6, the present-bit position of each slot in the byte;
            // base 0x01 and current 0x00 for slot 0 set 0x02, meaning changed and now absent.
            for (int j = 0; j < SLOT_SIZE_IN_BYTE * STATUS_BIT_SIZE; j += STATUS_BIT_SIZE) {
                if ((base[i] & (BASE_SLOT_STATUS_MASK << j)) !=
                        (current[i] & (BASE_SLOT_STATUS_MASK << j))) {
                    current[i] |= (BASE_SLOT_CHANGED_MASK << j);
                }
            }
        }
        // A copy is stored, so later writes to the caller's current array do not reach iccState.
        iccState = Arrays.copyOf(current, current.length);
    }
}
