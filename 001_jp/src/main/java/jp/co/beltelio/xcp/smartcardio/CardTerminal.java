package jp.co.beltelio.xcp.smartcardio;

/**
 * A card reader slot.
 */
public abstract class CardTerminal {

    protected CardTerminal() {
    }

    public abstract String getName();

    /**
     * @param protocol "*", "T=0" or "T=1"
     */
    public abstract Card connect(String protocol) throws CardException;

    public abstract boolean isCardPresent() throws CardException;

    /** Returns false when the time (ms, 0 = no limit) runs out first. */
    public abstract boolean waitForCardPresent(long timeout) throws CardException;

    /** Returns false when the time (ms, 0 = no limit) runs out first. */
    public abstract boolean waitForCardAbsent(long timeout) throws CardException;
}
