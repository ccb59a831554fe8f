/*
 * Looks up protocol handlers by name or type number and chooses the one to use for a card. The
 * registry holds one T=0 and one T=1 instance created at class load, so every lookup returns one
 * of those same objects and calls init on it each time. create takes the ATR's default protocol,
 * then selectProtocol accepts "*" for that default, or a named protocol whose type must equal it.
 */
package jp.co.beltelio.xcp.smartcardio.ccid;

import java.util.ArrayList;
import java.util.Iterator;

import jp.co.beltelio.xcp.smartcardio.CardException;

public class SmartCardProtocolFactory {
    private SmartCardProtocolFactory() {
    }

    /**
     * Shared instances: either valueOf returns the same object on each call, not a new one.
     */
    private static ArrayList protocols = new ArrayList();

    static {
        protocols.add(new SmartCardProtocolT0());
        protocols.add(new SmartCardProtocolT1());
    }

    /**
     * The name match ignores case, so "t=0" finds T=0. An unknown name returns null, and a null
     * argument throws NullPointerException at equalsIgnoreCase.
     */
    public static SmartCardProtocol valueOf(String protocol) {
        for (Iterator it = protocols.iterator(); it.hasNext();) {
            SmartCardProtocol scp = (SmartCardProtocol) it.next();
            if (protocol.equalsIgnoreCase(scp.getName())) {
                scp.init();
                return scp;
            }
        }
        return null;
    }

    /**
     * The byte type is widened to int for the comparison, so 0 finds T=0. An unmatched number
     * returns null.
     */
    public static SmartCardProtocol valueOf(int protocol) {
        for (Iterator it = protocols.iterator(); it.hasNext();) {
            SmartCardProtocol scp = (SmartCardProtocol) it.next();
            if (scp.getType() == protocol) {
                scp.init();
                return scp;
            }
        }
        return null;
    }

    public static SmartCardProtocol create(String protocol, ATRAnalyzer analyzer)
        throws CardException {
        Utility.trace();

        // A null here means the ATR's default type is not in the registry, so the call fails
        // before any requested name is considered.
        final SmartCardProtocol defaultProtocol = valueOf(analyzer.getDefaultProtocol());
        if (defaultProtocol == null) { throw new CardException(
                "DefaultProtocol must be not NULL. analyzed protocol type: "
                        + analyzer.getDefaultProtocol()); }

        return selectProtocol(protocol, defaultProtocol);
    }

    private static SmartCardProtocol selectProtocol(String protocol,
                                                    SmartCardProtocol defaultProtocol)
        throws CardException {
        Utility.trace();

        // "*" skips all validation and returns the default, which create has already checked is
        // not null.
        if (protocol.equals("*")) { return defaultProtocol; }

        final SmartCardProtocol assignedProtocol = valueOf(protocol);
        if (assignedProtocol == null) { throw new CardException(
                "Unknown protocol is assigned. protocol: " + protocol); }

        // Only an exact type match passes. With default T=0, a request for "T=0" succeeds and any
        // other known name throws CardException.
        if (!isSupportableProtocol(defaultProtocol, assignedProtocol)) {
            throw new CardException("protocol is not supported." + " default: "
                                    + defaultProtocol.getName() + " assiged: " + protocol);
        }

        return assignedProtocol;
    }

    private static boolean isSupportableProtocol(SmartCardProtocol defaultProtocol,
                                                 SmartCardProtocol assignedProtocol) {
        return defaultProtocol.getType() == assignedProtocol.getType();
    }
}
