package jp.co.beltelio.xcp.sys;

/**
 * Stand-in for the device's syslog outputs.
 */
public class Out {

    public static final Out SYSLOG = new Out();

    private Out() {
    }
}
