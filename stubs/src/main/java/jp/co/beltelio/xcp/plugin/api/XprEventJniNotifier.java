package jp.co.beltelio.xcp.plugin.api;

/**
 * Stand-in for the device's JNI notifier of platform events (used only when os.name starts with
 * "WindRiver"): logs the event on standard output instead of passing it to the native layer.
 */
public class XprEventJniNotifier {

    public void fireEvent(XprEvent event) {
        System.out.println("[XprEventJniNotifier] " + event);
    }
}
