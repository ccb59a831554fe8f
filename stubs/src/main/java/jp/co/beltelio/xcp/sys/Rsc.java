package jp.co.beltelio.xcp.sys;

/**
 * Stand-in for the device's resource store: one value of a chain and link. It reads the system
 * property "rsc.&lt;chain&gt;.&lt;link&gt;" when built, as "&lt;type&gt;:&lt;value&gt;" with the type
 * SHORT or INTEGER (any case), e.g. -Drsc.700.212=INTEGER:0. An unset or unreadable link has a
 * type that is neither and the value -1.
 */
public class Rsc {

    private int type = 0;

    private int value = -1;

    public Rsc(final int chainNo, final int linkNo) {
        final String s = System.getProperty("rsc." + chainNo + "." + linkNo);
        final int colon = s == null ? -1 : s.indexOf(':');
        if (colon < 0) {
            return;
        }
        final String name = s.substring(0, colon).trim();
        final int t;
        if (name.equalsIgnoreCase("SHORT")) {
            t = Rsctype.SHORT;
        } else if (name.equalsIgnoreCase("INTEGER")) {
            t = Rsctype.INTEGER;
        } else {
            return;
        }
        try {
            value = Integer.parseInt(s.substring(colon + 1).trim());
            type = t;
        } catch (NumberFormatException e) {
            // stays unset
        }
    }

    public int getType() {
        return type;
    }

    public short getShort() {
        return (short) value;
    }

    public int getInt() {
        return value;
    }
}
