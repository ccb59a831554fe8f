package javax.xml.parsers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

/**
 * This class implements the pluggable factory discover pattern for JAXP.
 * <p/>
 * First, it interprets the system property of the JVM, and then the property specified via the
 * <code>jaxp.properties</code> file, and then uses the jar Service Provider Location mechanism
 * specified in JAR File Specification, and finally the fallback class name.
 */
class FactoryFinder {

    /**
     * Static Jaxp Debug Flag.
     */
    private static boolean debug = false;

    static {
        // Under a security manager getProperty can throw SecurityException; debugging then stays
        // off instead of failing class initialisation.
        try {
            debug = System.getProperty("jaxp.debug") != null;
        } catch (Exception e) {
            debug = false;
        }
    }

    /**
     * Print a message to standard error if debugging is enabled.
     */
    private static void debugPrintln(String msg) {
        if (debug) {
            System.err.println("JAXP: " + msg);
        }
    }

    /**
     * This method looks up in the given order:
     * 1. Context class loader, obtained through ClassLoaderFinderConcrete
     * 2. Class loader of this class, if ClassLoaderFinderConcrete cannot be loaded
     * 3. Throws ConfigurationError
     *
     * @return class loader
     */
    private static ClassLoader findClassLoader() throws ConfigurationError {
        // The finder class is looked up by name
        try {
            // The finder is loaded by name so that a LinkageError or missing class falls back to
            // this class's loader. Any other failure becomes a ConfigurationError.
            return ((ClassLoaderFinder) Class.forName(
                    FactoryFinder.class.getName() + "$ClassLoaderFinderConcrete").newInstance()).getContextClassLoader();
        } catch (LinkageError | ClassNotFoundException le) {
            return FactoryFinder.class.getClassLoader();
        } catch (Exception e) {
            throw new ConfigurationError(e.toString(), e);
        }
    }

    /**
     * Create an instance of a class using the specified ClassLoader.
     */
    private static Object newInstance(String className, ClassLoader cl) throws ConfigurationError {

        try {
            Class providerClass;
            // The loader can be null when the thread has no context loader or this class came from
            // the bootstrap loader.
            if (cl == null) {
                // No loader given: Class.forName uses the current ClassLoader.
                providerClass = Class.forName(className);
            } else {
                providerClass = cl.loadClass(className);
            }
            // This needs an accessible no-argument constructor. Any failure is rethrown with the
            // provider class name in the message.
            return providerClass.newInstance();
        } catch (ClassNotFoundException x) {
            throw new ConfigurationError("Provider " + className + " not found", x);
        } catch (Exception x) {
            throw new ConfigurationError("Provider " + className + " could not be instantiated: " + x, x);
        }
    }

    /**
     * Finds the implementation class in the specified order and creates an instance of it.
     * Main entry point.
     *
     * @return instance of the factory, never null
     */
    static Object find(String factoryId, String fallbackClassName) throws ConfigurationError {

        // The order is system property, jaxp.properties, services file, then the fallback. The
        // first class name found is final. ConfigurationError is an Error, so the catch blocks
        // below do not catch it and no later source is tried.
        ClassLoader classLoader = findClassLoader();

        // Use the system property first
        try {
            String systemProp = System.getProperty(factoryId);
            if (systemProp != null) {
                debugPrintln("found system property" + systemProp);
                return newInstance(systemProp, classLoader);
            }
        } catch (SecurityException se) {
            // Fall-through
        }

        // try to read from $java.home/lib/jaxp.properties
        try {
            String javah = System.getProperty("java.home");
            String configFile = javah + File.separator + "lib" + File.separator + "jaxp.properties";
            File f = new File(configFile);
            if (f.exists()) {
                Properties props = new Properties();
                FileInputStream in = new FileInputStream(f);
                try {
                    props.load(in);
                } finally {
                    in.close();
                }
                String factoryClassName = props.getProperty(factoryId);
                if (factoryClassName != null) {
                    debugPrintln("found java.home property " + factoryClassName);
                    return newInstance(factoryClassName, classLoader);
                }
            }
        } catch (Exception ex) {
            // Failures while reading the properties file are ignored and the search moves on. The
            // stack trace is printed only in debug mode.
            if (debug) {
                ex.printStackTrace();
            }
        }

        String serviceId = "META-INF/services/" + factoryId;
        // try to find services in CLASSPATH
        try {
            InputStream is = null;
            // A null loader means bootstrap, so the system resource lookup is used instead.
            if (classLoader == null) {
                is = ClassLoader.getSystemResourceAsStream(serviceId);
            } else {
                is = classLoader.getResourceAsStream(serviceId);
            }

            if (is != null) {
                debugPrintln("found " + serviceId);

                // Read the service provider name in UTF-8 as specified in the jar spec.
                BufferedReader rd = new BufferedReader(new InputStreamReader(is, "UTF-8"));

                // Only the first line is used, exactly as read. An empty or missing first line
                // falls through to the fallback name.
                String factoryClassName = rd.readLine();
                rd.close();

                if (factoryClassName != null && !"".equals(factoryClassName)) {
                    debugPrintln("loaded from services: " + factoryClassName);
                    return newInstance(factoryClassName, classLoader);
                }
            }
        } catch (Exception ex) {
            if (debug) {
                ex.printStackTrace();
            }
        }

        // This is the only path where find ends without an instance and without a class-loading
        // error.
        if (fallbackClassName == null) {
            throw new ConfigurationError("Provider for " + factoryId + " cannot be found", null);
        }

        debugPrintln("loaded from fallback value: " + fallbackClassName);
        return newInstance(fallbackClassName, classLoader);
    }

    /**
     * Obtains the <code>ClassLoader</code> used to look up factories.
     */
    private static abstract class ClassLoaderFinder {

        /**
         * Return a <code>ClassLoader</code>
         */
        abstract ClassLoader getContextClassLoader();
    }

    /**
     * Returns the context <code>ClassLoader</code> of the current thread.
     */
    static class ClassLoaderFinderConcrete extends ClassLoaderFinder {

        /**
         * Create an instance of <code>ClassLoaderFinderConcrete</code>
         */
        ClassLoaderFinderConcrete() {
        }

        /**
         * Return a <code>ClassLoader</code>
         */
        ClassLoader getContextClassLoader() {
            // This may return null. newInstance then uses Class.forName.
            return Thread.currentThread().getContextClassLoader();
        }
    }

    /**
     * This extends Error so that it passes through the catch (Exception) blocks in find.
     */
    static class ConfigurationError extends Error {
        private Exception exception;

        /**
         * Construct a new instance with the specified detail string and
         * exception.
         */
        ConfigurationError(String msg, Exception x) {
            super(msg);
            this.exception = x;
        }

        Exception getException() {
            return exception;
        }
    }
}
