/*
 * Builds the power-on request for one slot, with the voltage choice held in powerSelect and sent
 * as the first header byte. A caller can retry with different voltages: after a reply for which
 * isPowerSelectError holds, hasNextVoltage and nextVoltage step powerSelect from automatic through
 * 5.0, 3.0 and 1.8 volts.
 */
package jp.co.beltelio.xcp.smartcardio.ccid;

public final class PCToRDRIccPowerOnMessage extends BulkOutMessage {

    public static final byte VOLTAGE_AUTO = 0x00;
    public static final byte VOLTAGE_5_0 = 0x01;
    public static final byte VOLTAGE_3_0 = 0x02;
    public static final byte VOLTAGE_1_8 = 0x03;

    public static final int POWER_SELECT_ERROR = 0x07;

    /**
     * Starts at automatic, and only nextVoltage changes it, so each instance walks the voltages
     * once.
     */
    private byte powerSelect = VOLTAGE_AUTO;

    public PCToRDRIccPowerOnMessage(byte slot) {
        super(PC_TO_RDR_ICCPOWERON, slot);
    }

    protected byte[] getMessageUniqueHeaderBytes() {
        return new byte[] { powerSelect, (byte) 0, (byte) 0 };
    }

    protected byte[] getMessageDataBytes() {
        return new byte[0];
    }

    public int getResponseMessageType() {
        return BulkInMessage.RDR_TO_PC_DATABLOCK;
    }

    protected int getDataSize() {
        return 0;
    }

    /**
     * True only when the card is present but inactive, the command failed, and the error byte
     * equals 7.
     */
    public boolean isPowerSelectError(BulkInMessage inmsg) {
        return inmsg.getStatus().getIccStatus() == BulkInMessageStatus.ICC_STATUS_PRESENT_AND_INACTIVE
                && inmsg.getStatus().getCommandStatus() == BulkInMessageStatus.CMD_STATUS_FAILED
                && inmsg.getError() == POWER_SELECT_ERROR;
    }

    /**
     * @return True if there is more power select. 
     */
    public boolean hasNextVoltage() {
        // Values run 0 to 3, so this is true for 0, 1 and 2; after three calls to nextVoltage it
        // reaches 1.8 volts and returns false.
        return powerSelect < VOLTAGE_1_8;
    }

    /**
     * Sets next power select.
     */
    public void nextVoltage() {
        // Has no upper bound; call it only after hasNextVoltage returns true, or the header
        // carries a value that getPowerSelectString reports as Unknown.
        powerSelect++;
    }

    public byte getPowerSelect() {
        return powerSelect;
    }
    
    public String getPowerSelectString() {
        switch(getPowerSelect()) {
            case VOLTAGE_AUTO: return "Automatic Voltage";
            case VOLTAGE_5_0: return "5.0 Volts";
            case VOLTAGE_3_0: return "3.0 Volts";
            case VOLTAGE_1_8: return "1.8 Volts";
            default: return "Unknown";
        }
    }
    
    /**
     * Prints the numeric powerSelect, not the text from getPowerSelectString.
     */
    public String toString() {
        return new StringBuffer()
        .append(super.toString())
        .append(new StringBuffer()
                .append("\n")
                .append("Message Specific Parameter: ")
                .append("PCToRDRIccPowerOnMessage.Voltage: ")
                .append(powerSelect)
        ).toString();
    }

}
