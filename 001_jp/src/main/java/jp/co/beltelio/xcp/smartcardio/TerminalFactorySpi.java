package jp.co.beltelio.xcp.smartcardio;

/**
 * What a provider's "TerminalFactory.&lt;type&gt;" class extends; it has a public constructor
 * taking the factory's parameter (Object).
 */
public abstract class TerminalFactorySpi {

    protected TerminalFactorySpi() {
    }

    protected abstract CardTerminals engineTerminals();
}
