package jp.co.beltelio.xcp.smartcardio;

import java.util.List;

/**
 * The card terminals of a TerminalFactory.
 */
public abstract class CardTerminals {

    /**
     * Which terminals list(State) returns.
     */
    public static final class State {

        public static final State ALL = new State("ALL");

        private final String name;

        private State(String name) {
            this.name = name;
        }

        public String toString() {
            return name;
        }
    }

    protected CardTerminals() {
    }

    /** All terminals: list(State.ALL). */
    public List list() throws CardException {
        return list(State.ALL);
    }

    /** Returns a List of CardTerminal. */
    public abstract List list(State state) throws CardException;

    /** Returns false when the time (ms, 0 = no limit) runs out first. */
    public abstract boolean waitForChange(long timeout) throws CardException;
}
