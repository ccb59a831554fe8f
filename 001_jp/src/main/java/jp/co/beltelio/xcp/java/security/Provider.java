package jp.co.beltelio.xcp.java.security;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.security.NoSuchAlgorithmException;

/**
 * Provider class: a java.security.Provider whose Service builds the class put under
 * "type.algorithm" through its (Object) constructor, also for services not registered with
 * putService (the JDK's Provider.Service refuses those).
 */
public abstract class Provider extends java.security.Provider {

    private static final long serialVersionUID = 1L;

    protected Provider(String name, double version, String info) {
        super(name, version, info);
    }

    /**
     * One type/algorithm of a provider and the class it names.
     */
    public static class Service {

        private final java.security.Provider provider;
        private final String type;
        private final String algorithm;

        private Service(java.security.Provider provider, String type, String algorithm) {
            this.provider = provider;
            this.type = type;
            this.algorithm = algorithm;
        }

        public static Service newInstance(java.security.Provider provider, String type,
                String algorithm) {
            return new Service(provider, type, algorithm);
        }

        /**
         * @return the class name the provider puts under "type.algorithm", or null
         */
        public String getClassName() {
            return provider.getProperty(type + "." + algorithm);
        }

        /**
         * Builds the named class through its public (Object) constructor.
         */
        public Object newInstance(Object parameter) throws NoSuchAlgorithmException {
            String className = getClassName();
            if (className == null) {
                throw new NoSuchAlgorithmException("no " + type + "." + algorithm + " in "
                        + provider.getName());
            }
            try {
                Class clazz = Class.forName(className, true, provider.getClass().getClassLoader());
                Constructor constructor = clazz.getConstructor(new Class[] {Object.class});
                return constructor.newInstance(new Object[] {parameter});
            } catch (InvocationTargetException e) {
                throw (NoSuchAlgorithmException) new NoSuchAlgorithmException("cannot build "
                        + className).initCause(e.getTargetException());
            } catch (Exception e) {
                throw (NoSuchAlgorithmException) new NoSuchAlgorithmException("cannot build "
                        + className).initCause(e);
            }
        }

        public String toString() {
            return provider.getName() + ": " + type + "." + algorithm + " -> " + getClassName();
        }
    }
}
