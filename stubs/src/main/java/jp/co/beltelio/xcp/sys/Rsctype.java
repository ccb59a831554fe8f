package jp.co.beltelio.xcp.sys;

/**
 * Stand-in for the device's resource-store value types: the types Rsc.getType() answers.
 */
public class Rsctype {

    public static final int SHORT = 1;

    public static final int INTEGER = 2;
}
