/*
 * Turns a type name into card terminals. A JCA Provider property names a TerminalFactorySpi class,
 * which is loaded and built by reflection with the caller's parameter. The result is wrapped so
 * that terminals() delegates to the SPI's engineTerminals. The two-argument getInstance only picks
 * the provider; the three-argument form does all loading and building.
 */
package jp.co.beltelio.xcp.smartcardio;

import java.lang.reflect.InvocationTargetException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;

/**
 * Builds the terminals of a type from the provider entry "TerminalFactory.&lt;type&gt;", whose
 * value names a TerminalFactorySpi class with a public (Object) constructor.
 */
public final class TerminalFactory {

    private static final String SERVICE = "TerminalFactory.";

    private final TerminalFactorySpi spi;
    private final Provider provider;
    private final String type;

    private TerminalFactory(TerminalFactorySpi spi, Provider provider, String type) {
        this.spi = spi;
        this.provider = provider;
        this.type = type;
    }

    /**
     * Looks the type up in the installed providers (java.security.Security), in their order.
     */
    public static TerminalFactory getInstance(String type, Object params)
            throws NoSuchAlgorithmException {
        Provider[] providers = Security.getProviders();
        for (int i = 0; i < providers.length; i++) {
            // Only the presence of the property is tested here. The first provider in Security
            // order that has it wins, even if building its class then fails.
            if (providers[i].getProperty(SERVICE + type) != null) {
                return getInstance(type, params, providers[i]);
            }
        }
        // Reached when no installed provider has the entry, including when the provider list is
        // empty.
        throw new NoSuchAlgorithmException(SERVICE + type + " not available");
    }

    public static TerminalFactory getInstance(String type, Object params, Provider provider)
            throws NoSuchAlgorithmException {
        if (type == null || provider == null) {
            throw new NullPointerException();
        }
        String className = provider.getProperty(SERVICE + type);
        if (className == null) {
            throw new NoSuchAlgorithmException(SERVICE + type + " not available in "
                    + provider.getName());
        }
        try {
            // The class is loaded through the provider's own class loader and initialised, so it
            // must be visible to that loader.
            Class c = Class.forName(className, true, provider.getClass().getClassLoader());
            Object spi = c.getConstructor(new Class[] {Object.class})
                    .newInstance(new Object[] {params});
            return new TerminalFactory((TerminalFactorySpi) spi, provider, type);
        } catch (InvocationTargetException e) {
            throw (NoSuchAlgorithmException) new NoSuchAlgorithmException(
                    "cannot build " + className).initCause(e.getTargetException());
        } catch (Exception e) {
            throw (NoSuchAlgorithmException) new NoSuchAlgorithmException(
                    "cannot build " + className).initCause(e);
        }
    }

    public CardTerminals terminals() {
        return spi.engineTerminals();
    }

    public String toString() {
        return "TerminalFactory for type " + type + " from provider " + provider.getName();
    }
}
