package jp.co.beltelio.xcp.sys;

/**
 * Stand-in for the device's syslog manager: writes each entry as one line on standard error,
 * with the manager's name, the level, the tag and the message.
 */
public class Logmgr {

    private final String name;

    private final int id;

    public Logmgr(final String name, final int id) {
        this.name = name;
        this.id = id;
    }

    public void put(final Level level, final Out[] outs, final Prefix[] prefix, final String tag,
            final String message) {
        System.err.println("[syslog " + name + "(" + id + ")] " + level + " " + tag + ": " + message);
    }
}
