package jp.co.beltelio.xcp.smartcardio.ccid;

import java.util.Calendar;

import jp.co.beltelio.xcp.java.util.Arrays;

public class Utility {
  /**
   * Off by default; read on every gated call, so toggling it affects all threads.
   */
  static boolean debug = false;
  public static final String EOL = System.getProperty("line.separator");

  static void enableDebugMode() {
    setDebugMode(true);
  }
  static void disableDebugMode() {
    setDebugMode(false);
  }
  private static void setDebugMode(boolean p) {
    debug = p;
  }

  static void puts() {
    System.out.println();
  }
  static void puts(Object p) {
    System.out.println("[ Java: " +
          Thread.currentThread().getName() +
          " ] " + p);
  }
  static void puts(int p) {
    puts(new Integer(p));
  }

  static void trace() {
    if (!debug) { return; }
    // Depth 1 names the method that called trace.
    puts("TRACE: " + getTraceString(1));
  }

  static void debug(String p1) {
    if (!debug) { return; }
    puts("DEBUG: " + p1);
  }

  static void debug(String p1, String p2) {
    if (!debug) { return; }
    StringBuffer buf = new StringBuffer();
    // p1 repeated ten times frames p2 on both sides, e.g. "=" gives "==========".
    for ( int i=0; i<10; i++ ) {
      buf.append(p1);
    }
    puts("DEBUG: " + buf.toString() + " " + p2 + " " + buf.toString());
  }

  static void notice(String p1) {
    puts("NOTICE: " + p1);
  }

  static void warning(String p1) {
    puts("WARNING: " + p1);
  }

  static void err(String p1) {
    puts("ERROR: " + p1);
  }

  static void todo(String p1) {
    todo(p1, 2);
  }
  private static void todo(String p1, int p2) {
    if (!debug) { return; }
    puts("TODO: " + getTraceString(p2) + " " + p1);
  }

  static void notImplemented() {
    todo("is not implemented.", 2);
  }

  static void notImplementedThrowException() {
    throw new RuntimeException(getTraceString(1) + " is not implemented.");
  }

  // Describes the caller p levels above the method that called this one
  private static String getTraceString(int p) {
    // Index 0 is this method itself; a depth beyond the stack throws
    // ArrayIndexOutOfBoundsException.
    StackTraceElement st = (new Exception()).getStackTrace()[p+1];
    return (
      st.getFileName() +
      "::" +
      st.getMethodName() +
      " [" +
      st.getLineNumber() +
      "]"
   );
  }

  static String tosHeader(Object p) {
    Class c = p.getClass();
    return c.getName() +
      " (Fields - " +
      (c.getDeclaredFields()).length +
      "): ";
  }

  static String btos(byte[] p) {
    if (p == null) { return "null"; }

    StringBuffer ret = new StringBuffer();

    for ( int i=0; i<p.length; i++ ) {
      ret.append(toHexString(p[i])).append(" ");
    }

    return ret.toString();
  }

  static byte[] stob(String p) {
    if ( p == null ) { return new byte[0]; }

    // Splits on runs of colons, commas or whitespace, e.g. "0A:ff 1" gives 0x0A, 0xFF, 0x01; a
    // leading delimiter yields an empty first token that parseInt rejects.
    String delimiter = "(:|,|\\s)+";
    String[] tmp = p.split(delimiter);
    byte[] ret = new byte[tmp.length];

    for ( int i=0; i<tmp.length; i++ ) {
      ret[i] = (byte)( Integer.parseInt(tmp[i], 16) & 0xFF );
    }

    return ret;
  }

  static String toHexString(byte p) {
    // Masking stops sign extension: byte -1 gives "ff", not "ffffffff", and 5 is padded to "05".
    String ret = Integer.toHexString( p & 0xFF );
    return ( (ret.length() < 2) ? "0"+ret : ret );
  }

  static void sleep(int p) {
    try {
      Thread.sleep(p);
    } catch ( java.lang.InterruptedException ignore ) {
      // An interrupt ends the sleep early and is only printed.
      ignore.printStackTrace();
    }
  }

  static long now() {
    return Calendar.getInstance().getTimeInMillis();
  }

  static byte[] concat(byte[] p1, byte[] p2, int p2_length) {
    if ( p1==null || p1.length==0 ) {
      // With no p1, p2 itself is returned when its length already equals p2_length; otherwise a
      // copy of that length is made.
      return ( (p2.length != p2_length) ?
                Arrays.copyOf(p2,p2_length) :
                p2
               );
    }

    byte[] ret = new byte[p1.length+p2_length];
    System.arraycopy(p1, 0, ret, 0, p1.length);
    // Takes exactly p2_length bytes of p2, which must hold at least that many.
    System.arraycopy(p2, 0, ret, p1.length, p2_length);

    return ret;
  }
}
