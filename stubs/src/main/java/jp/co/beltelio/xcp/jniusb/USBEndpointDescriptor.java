package jp.co.beltelio.xcp.jniusb;

/**
 * Stand-in for the device's USB library: an endpoint descriptor (bmAttributes 2 bulk,
 * 3 interrupt; address bit 0x80 = IN).
 */
public class USBEndpointDescriptor {

    private final int bEndpointAddress;
    private final int bmAttributes;

    USBEndpointDescriptor(int bEndpointAddress, int bmAttributes) {
        this.bEndpointAddress = bEndpointAddress;
        this.bmAttributes = bmAttributes;
    }

    public int getBEndpointAddress() {
        return bEndpointAddress;
    }

    public int getBmAttributes() {
        return bmAttributes;
    }
}
