/*
 * Checks how a driver repository filled from provider-style properties resolves USB devices to the
 * service name "S". Each numbered suffix groups keys into one row, and each row matches a device
 * by its own kind of fields: vendor, product and interface class; device class alone; or vendor
 * and product alone. A second test checks that a vendor ID that is not a number makes load throw
 * USBDriverInfoException.
 */
package jp.co.beltelio.xcp.hotplugd.driverinfo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Properties;

import org.junit.jupiter.api.Test;

import jp.co.beltelio.xcp.hotplugd.usbdata.UsbDeviceDescriptor;

/**
 * The driver rows a provider lists, and the devices they match.
 */
class USBDriverInfoTest {

    @Test
    void rowsMatchByKind() throws Exception {
        Properties p = new Properties();
        p.setProperty("TerminalFactory.S.FriendlyName.0", "by interface");
        p.setProperty("TerminalFactory.S.InterfaceClass.0", "0x0b");
        p.setProperty("TerminalFactory.S.VendorID.0", "0x04da");
        p.setProperty("TerminalFactory.S.ProductID.0", "0x117a");
        p.setProperty("TerminalFactory.S.DeviceClass.1", "0x000b");
        p.setProperty("TerminalFactory.S.VendorID.2", "0x09d8");
        p.setProperty("TerminalFactory.S.ProductID.2", "0x0310");
        USBDriverInfoRepository repository =
                new USBDriverInfoRepository(new MockUSBDriverRegistry());
        repository.register(p);

        // Row 0 matches because vendor 0x04da, product 0x117a and the one interface of class 0x0b
        // all agree with it.
        assertEquals("S", repository.getService(device(0x04da, 0x117a, 0, 0x0b)));
        // The vendor and product are unchanged, but interface class 0x03 fails row 0, so a row
        // with an interface class needs that class as well as the IDs.
        assertNull(repository.getService(device(0x04da, 0x117a, 0, 0x03)));
        // No row lists vendor 0x1111, so only row 1 can match, on device class alone; "0x000b"
        // equals 0x0b here, so the values are compared as numbers, not as text.
        assertEquals("S", repository.getService(device(0x1111, 0x2222, 0x0b, -1)));
        // Row 2 names no interface class, so the IDs alone match, even with interface class 0x03.
        assertEquals("S", repository.getService(device(0x09d8, 0x0310, 0, 0x03)));
        // A product ID one higher than row 2's matches nothing and gives null.
        assertNull(repository.getService(device(0x09d8, 0x0311, 0, 0x03)));
    }

    @Test
    void badValueIsRefused() {
        Properties p = new Properties();
        p.setProperty("TerminalFactory.S.FriendlyName.0", "bad");
        p.setProperty("TerminalFactory.S.VendorID.0", "vendor");
        p.setProperty("TerminalFactory.S.ProductID.0", "0x0001");

        // Parsing "vendor" as a number fails, and load reports that as USBDriverInfoException.
        assertThrows(USBDriverInfoException.class,
                () -> new USBDriverInfoRepository(new MockUSBDriverRegistry()).load(p));
    }

    /** A device with the given device class and one interface (none if interfaceClass < 0). */
    private static UsbDeviceDescriptor device(final int vid, final int pid, final int deviceClass,
            final int interfaceClass) {
        // Subclass and protocol are fixed at 0, and getInterfaceClass ignores its index because
        // the device has at most one interface.
        return new UsbDeviceDescriptor() {
            public int getIdVendor() {
                return vid;
            }

            public int getIdProduct() {
                return pid;
            }

            public int getDeviceClass() {
                return deviceClass;
            }

            public int getDeviceSubClass() {
                return 0;
            }

            public int getDeviceProtocol() {
                return 0;
            }

            public int getNumInterfaces() {
                return interfaceClass < 0 ? 0 : 1;
            }

            public int getInterfaceClass(int index) {
                return interfaceClass;
            }

            public int getInterfaceSubClass(int index) {
                return 0;
            }

            public int getInterfaceProtocol(int index) {
                return 0;
            }
        };
    }
}
