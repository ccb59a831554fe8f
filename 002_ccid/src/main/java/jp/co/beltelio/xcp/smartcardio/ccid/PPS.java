/*
 * Builds an ISO 7816-3 PPS request and sends it through CCID.claimPPS to select the card's
 * protocol. The constructor puts the protocol number in the low nibble of PPS0; setPPS1 and
 * setPPS2 set presence flags and count the extra bytes; claim sends the bytes unless disable ran
 * first.
 */
package jp.co.beltelio.xcp.smartcardio.ccid;

import java.nio.ByteBuffer;

public class PPS {

  private static final byte PPS1_BIT_FLAG = 0x10;
  private static final byte PPS2_BIT_FLAG = 0x20;
  private static final byte PPS3_BIT_FLAG = 0x40;

  private static final byte PPSS = (byte)0xFF;
  byte pps0;
  byte pps1;
  byte pps2;
  byte pps3;
  /**
   * Grows by one for each setter call; construct and getOptionalParameters size their buffers from
   * it.
   */
  int optionalParamSize;
  boolean available;

  public PPS(int protocol) {
    pps0 = (byte)(protocol & 0x0F);
    optionalParamSize = 0;
    available = true;
  }

  public void disable() {
    available = false;
  }

  public synchronized void setPPS1(ConnectionBytes.TA ta1) {
    pps0 |= PPS1_BIT_FLAG;
    pps1 = ta1.toByte();
    ++optionalParamSize;
  }

  public synchronized void setPPS2() {
    pps0 |= PPS2_BIT_FLAG;
    // pps2 is never assigned, so the PPS2 byte goes out as its default zero.
    ++optionalParamSize;
  }

  public void claim(CCID ccid) throws CCIDException {
    if(available) ccid.claimPPS(construct());
    else Utility.puts("Claim PPS is not required.");
  }

  private byte[] construct() {
    ByteBuffer pps = ByteBuffer.allocate(3 + optionalParamSize)
      .put(PPSS).put(pps0).put(getOptionalParameters());
    // The last slot is still zero while the XOR runs, so PCK is the XOR of the bytes before it;
    // protocol 1 alone gives FF 01 and PCK FF ^ 01 = FE.
    return pps.put(calcPCK(pps.array())).array();
  }

  private byte calcPCK(byte[] pckSource) {
    byte pck = 0;
    for(int i = 0;i < pckSource.length;i++) {
      pck ^= pckSource[i];
    }
    return pck;
  }

  private byte[] getOptionalParameters() {
    ByteBuffer bb = ByteBuffer.allocate(optionalParamSize);
    if((pps0 & PPS1_BIT_FLAG) != 0) bb.put(pps1);
    if((pps0 & PPS2_BIT_FLAG) != 0) bb.put(pps2);
    if((pps0 & PPS3_BIT_FLAG) != 0) bb.put(pps3);
    return bb.array();
  }
}
