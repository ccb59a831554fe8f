package jp.co.beltelio.xcp.sys;

/**
 * Wrappers over native conversions between UTF-8 and the system encoding.
 */
public class StringUtility {

  /**
   * utf8->システムエンコーディングに変換する。
   * @param inbytes utf8 bytes
   * @return システムエンコーディングbytes
   */
  public static byte[] utf8ToLocal(byte[] inbytes) throws IllegalArgumentException {
    byte[] bytes = jniUtf8ToLocal(inbytes);
    // Every native conversion is followed by freeMemory before the result is returned. New
    // wrappers should keep that pairing.
    freeMemory();
    return bytes;
  }

  /**
   * utf8->システムエンコーディングに変換する。
   * @param inbytes utf8 bytes
   * @return システムエンコーディングbytes
   */
  public static byte[] utf8ToLocal(byte[] inbytes, int flag) throws IllegalArgumentException {
    // flag is passed to the native side unchanged; its meaning is defined there.
    byte[] bytes = jniUtf8ToLocal2(inbytes, flag);
    freeMemory();
    return bytes;
  }

  /**
   * システムエンコーディング->utf8に変換する。
   * @param inbytes システムエンコーディングbytes
   * @return utf8 bytes
   */
  public static byte[] utf8FromLocal(byte[] inbytes) throws IllegalArgumentException {
    byte[] bytes = jniUtf8FromLocal(inbytes);
    freeMemory();
    return bytes;
  }

  /**
   * システムエンコーディング->utf8に変換する。
   * @param inbytes システムエンコーディングbytes
   * @return utf8 bytes
   */
  public static byte[] utf8FromLocal(byte[] inbytes, int flag) throws IllegalArgumentException {
    byte[] bytes = jniUtf8FromLocal2(inbytes, flag);
    freeMemory();
    return bytes;
  }
    
  private static native byte[] jniUtf8ToLocal(byte[] inbyte);
  private static native byte[] jniUtf8ToLocal2(byte[] inbyte, final int flag);

  private static native byte[] jniUtf8FromLocal(byte[] inbyte);
  private static native byte[] jniUtf8FromLocal2(byte[] inbyte, final int flag);

  private static native void freeMemory();
}
