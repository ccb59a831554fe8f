package jp.co.beltelio.xcp.sys;

/**
 * Stand-in for the device's syslog levels.
 */
public class Level {

    public static final Level DEBUG1 = new Level("DEBUG1");
    public static final Level DEBUG2 = new Level("DEBUG2");
    public static final Level INFO = new Level("INFO");
    public static final Level WARNING = new Level("WARNING");
    public static final Level ERROR = new Level("ERROR");

    private final String name;

    private Level(final String name) {
        this.name = name;
    }

    public String toString() {
        return name;
    }
}
