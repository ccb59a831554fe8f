/*
 * Parses a CCID RDR_to_PC_DataBlock reply, taking the chain parameter from header byte 9 and
 * abData from the bytes after the header. The three overrides give the base class this message's
 * own header byte, its data length and its data.
 */
package jp.co.beltelio.xcp.smartcardio.ccid;

import jp.co.beltelio.xcp.java.util.Arrays;

public class RDRToPCDataBlockMessage extends BulkInMessage {

  /**
   * 0x10000 + 2 = 65538 bytes.
   */
  private static final int MAX_ABDATA_SIZE = 0x10000 + 2;

  private byte chainParameter;
  private byte[] abData;

  public RDRToPCDataBlockMessage(byte[] msg) {
    super(msg);

    if (type != RDR_TO_PC_DATABLOCK) {
      Utility.notImplementedThrowException();
    }

    chainParameter = msg[9];
    initAbData(msg);
  }

  private void initAbData(byte[] msg) {
    // A header-only message gives empty abData; otherwise the dwLength from the header, not
    // msg.length, sets how many bytes are copied.
    if (msg.length == MESSAGE_HEADER_SIZE) {
      abData = new byte[0];
    } else {
      int size = getDwLength();
      if (size > MAX_ABDATA_SIZE) {
        Utility.notImplementedThrowException();
      }
      abData = Arrays.copyOfRange(msg, MESSAGE_HEADER_SIZE, MESSAGE_HEADER_SIZE + size);
    }
  }

  public byte getChainParameter() {
    return chainParameter;
  }

  public byte[] getAbData() {
    return abData;
  }

  @Override
  protected byte[] getMessageUniqueHeaderBytes() {
    return new byte[]{chainParameter};
  }

  @Override
  protected int getDataSize() {
    return abData.length;
  }

  @Override
  protected byte[] getMessageDataBytes() {
    return abData;
  }
}
