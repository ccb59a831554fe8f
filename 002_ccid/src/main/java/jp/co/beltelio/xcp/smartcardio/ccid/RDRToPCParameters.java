/*
 * Parses a CCID RDR_to_PC_Parameters reply, taking the protocol number from header byte 9 and the
 * protocol data from the bytes after the header.
 */
package jp.co.beltelio.xcp.smartcardio.ccid;

import jp.co.beltelio.xcp.java.util.Arrays;

public class RDRToPCParameters extends BulkInMessage {

    private byte protocolNum;
    private byte[] abProtocolData;

    public RDRToPCParameters(byte[] msg) {
        super(msg);

        if (type != RDR_TO_PC_PARAMETERS) {
            Utility.notImplementedThrowException();
        }
        protocolNum = msg[9];
        // The data runs to the end of msg rather than to the dwLength count, and a header-only
        // message gives an empty array.
        abProtocolData = msg.length == MESSAGE_HEADER_SIZE ? new byte[0] : Arrays.copyOfRange(msg, MESSAGE_HEADER_SIZE, msg.length);
    }

    @Override
    protected int getDataSize() {
        return abProtocolData.length;
    }

    @Override
    protected byte[] getMessageDataBytes() {
        return abProtocolData;
    }

    @Override
    protected byte[] getMessageUniqueHeaderBytes() {
        return new byte[]{protocolNum};
    }
}
