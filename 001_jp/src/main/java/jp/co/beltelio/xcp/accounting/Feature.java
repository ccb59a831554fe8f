/*
 * Defines a fixed set of ten Feature constants, each pairing a service with a color mode, in the
 * style of a type-safe enum: private constructors, a values array, and a valueOf lookup by the
 * toString form. The nested Service and ColorMode classes follow the same pattern. Only the listed
 * combinations exist; for example, there is no fax in full color. Since equals is not overridden,
 * instances compare by identity, which suits their use as map keys.
 */
package jp.co.beltelio.xcp.accounting;

public class Feature {
    final public static Feature COPY_FULL_COLOR = new Feature(Feature.Service.COPY, Feature.ColorMode.FULL_COLOR);
    final public static Feature COPY_LIMITED_COLOR = new Feature(Feature.Service.COPY, Feature.ColorMode.LIMITED_COLOR);
    final public static Feature COPY_MONOCHROME = new Feature(Feature.Service.COPY, Feature.ColorMode.MONOCHROME);
    final public static Feature PRINT_FULL_COLOR =
            new Feature(Feature.Service.PRINT, Feature.ColorMode.FULL_COLOR);
    final public static Feature PRINT_LIMITED_COLOR =
            new Feature(Feature.Service.PRINT, Feature.ColorMode.LIMITED_COLOR);
    final public static Feature PRINT_MONOCHROME = new Feature(Feature.Service.PRINT, Feature.ColorMode.MONOCHROME);
    final public static Feature SCAN_FULL_COLOR = new Feature(Feature.Service.SCAN, Feature.ColorMode.FULL_COLOR);
    final public static Feature SCAN_MONOCHROME = new Feature(Feature.Service.SCAN, Feature.ColorMode.MONOCHROME);
    final public static Feature FAX_MONOCHROME = new Feature(Feature.Service.FAX, Feature.ColorMode.MONOCHROME);
    final public static Feature IFAX_MONOCHROME = new Feature(Feature.Service.IFAX, Feature.ColorMode.MONOCHROME);

    /**
     * The order here is the order values() returns. The constants must be declared above this
     * array, because static initializers run in textual order and entries declared later would
     * still be null.
     */
    private static Feature[] ALL = {
            COPY_FULL_COLOR,
            COPY_LIMITED_COLOR,
            COPY_MONOCHROME,
            PRINT_FULL_COLOR,
            PRINT_LIMITED_COLOR,
            PRINT_MONOCHROME,
            SCAN_FULL_COLOR,
            SCAN_MONOCHROME,
            FAX_MONOCHROME,
            IFAX_MONOCHROME};

    /**
     * Returns the shared internal array, not a copy, so writes to it change later values and
     * valueOf results.
     */
    public static Feature[] values() {
        return ALL;
    }

    private Feature(Feature.Service service, Feature.ColorMode colorMode) {
        this.service = service;
        this.colorMode = colorMode;
    }

    /**
     * Matches the toString form; for example, "feature.PRINT.MONOCHROME" returns PRINT_MONOCHROME.
     * Null gives NullPointerException, and any unmatched name gives IllegalArgumentException.
     */
    static public Feature valueOf(String feature) {
        if (feature == null)
            throw new NullPointerException();

        for (int i = 0; i < ALL.length; i++)
            if (feature.equals(ALL[i].toString()))
                return ALL[i];

        throw new IllegalArgumentException(feature);
    }

    public String toString() {
        // Full color is named "FULLCOLOR" without an underscore, so COPY_FULL_COLOR prints as
        // "feature.COPY.FULLCOLOR".
        return "feature" + '.' + service + '.' + colorMode;
    }

    private static class Service {
        public static final Service COPY = new Service("COPY");
        public static final Service PRINT = new Service("PRINT");
        public static final Service SCAN = new Service("SCAN");
        public static final Service FAX = new Service("FAX");
        public static final Service IFAX = new Service("IFAX");

        private static final Service[] ALL = {COPY, PRINT, SCAN, FAX, IFAX};

        private Service(String service) {
            name = service;
        }

        public String toString() {
            return name;
        }

        static public Service[] values() {
            return ALL;
        }

        /**
         * Same linear lookup as Feature.valueOf, over the five service names.
         */
        static public Service valueOf(String service) {
            if (service == null)
                throw new NullPointerException();

            for (int i = 0; i < ALL.length; i++)
                if (service.equals(ALL[i].toString()))
                    return ALL[i];

            throw new IllegalArgumentException(service);
        }

        private String name;
    }

    private static class ColorMode {
        /**
         * toString and valueOf use this string rather than the field name, so
         * ColorMode.valueOf("FULL_COLOR") throws IllegalArgumentException.
         */
        public static final ColorMode FULL_COLOR = new ColorMode("FULLCOLOR");
        public static final ColorMode LIMITED_COLOR = new ColorMode("LIMITED_COLOR");
        public static final ColorMode MONOCHROME = new ColorMode("MONOCHROME");

        private static final ColorMode[] ALL = {FULL_COLOR, LIMITED_COLOR, MONOCHROME};

        private ColorMode(String colorMode) {
            name = colorMode;
        }

        public String toString() {
            return name;
        }

        static public ColorMode[] values() {
            return ALL;
        }

        static public ColorMode valueOf(String colorMode) {
            if (colorMode == null)
                throw new NullPointerException();

            for (int i = 0; i < ALL.length; i++)
                if (colorMode.equals(ALL[i].toString()))
                    return ALL[i];

            throw new IllegalArgumentException(colorMode);
        }

        private String name;
    }

    private Service service;
    private ColorMode colorMode;
}
