package ceej.lang;

/**
 * Stand-in for the device VM's support class: asks the JVM to collect.
 */
public class VMSupport {

    public static void gc() {
        System.gc();
    }
}
