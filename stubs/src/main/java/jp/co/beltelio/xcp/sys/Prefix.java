package jp.co.beltelio.xcp.sys;

/**
 * Stand-in for the device's syslog line prefixes.
 */
public class Prefix {

    private Prefix() {
    }
}
