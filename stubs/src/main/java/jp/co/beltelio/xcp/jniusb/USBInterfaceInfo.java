package jp.co.beltelio.xcp.jniusb;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Stand-in for the device's USB library: an interface with its alternate settings.
 */
public class USBInterfaceInfo {

    private final USBConfigDescriptor config;
    final List altsettings = new ArrayList();

    public USBInterfaceInfo(USBConfigDescriptor config) {
        this.config = config;
        config.interfaces.add(this);
    }

    /** Collection (a List) of USBInterfaceDescriptor. */
    public List getAltsettings() {
        return altsettings;
    }

    public USBConfigDescriptor getConfig() {
        return config;
    }
}
