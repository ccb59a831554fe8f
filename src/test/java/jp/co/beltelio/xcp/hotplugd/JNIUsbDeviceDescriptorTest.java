package jp.co.beltelio.xcp.hotplugd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.junit.jupiter.api.Test;

import jp.co.beltelio.xcp.hotplugd.driverinfo.MockUSBDriverRegistry;
import jp.co.beltelio.xcp.hotplugd.driverinfo.USBDriverInfoRepository;
import jp.co.beltelio.xcp.jniusb.USBBusInfo;
import jp.co.beltelio.xcp.jniusb.USBCore;
import jp.co.beltelio.xcp.jniusb.USBDeviceInfo;
import jp.co.beltelio.xcp.smartcardio.ccid.CCIDContactlessProvider;
import jp.co.beltelio.xcp.smartcardio.iccropt.twn3.hid.HIDTerminalProvider;

/**
 * The driver a device on the bus gets in hot-plug: its descriptor, with the classes of its
 * interfaces, against the rows of the registered providers.
 */
class JNIUsbDeviceDescriptorTest {

    @Test
    void devicesOnTheBusMatchTheRowsOfTheirIdsOrInterfaceClass() throws Exception {
        File bus = File.createTempFile("bus", ".txt");
        String oldBus = System.getProperty("xcp.usb.bus");
        try {
            FileOutputStream out = new FileOutputStream(bus);
            out.write(("002 ccid vid=04e6 pid=511a\n003 hid\n004 ccid vid=1234 pid=5678\n")
                    .getBytes("UTF-8"));
            out.close();
            System.setProperty("xcp.usb.bus", bus.getPath());
            USBDriverInfoRepository repository =
                    new USBDriverInfoRepository(new MockUSBDriverRegistry());
            repository.register(new CCIDContactlessProvider());
            repository.register(new HIDTerminalProvider());

            Map services = new HashMap();
            long end = System.currentTimeMillis() + 5000;
            while (services.size() < 3 && System.currentTimeMillis() < end) {
                // the bus reads its file again at most every 50 ms
                Thread.sleep(20);
                for (Iterator b = USBCore.getBusses().iterator(); b.hasNext();) {
                    Iterator d = ((USBBusInfo) b.next()).getDevices().iterator();
                    while (d.hasNext()) {
                        USBDeviceInfo info = (USBDeviceInfo) d.next();
                        services.put(info.getFilename(), repository.getService(
                                new JNIUsbDeviceDescriptor(info.getDescriptor())));
                    }
                }
            }
            assertEquals(3, services.size());
            // vendor and product row
            assertEquals("CCIDContactless", services.get("002"));
            // interface class 3 (keyboard) row of the HID reader
            assertEquals("HID", services.get("003"));
            // unknown device
            assertNull(services.get("004"));
        } finally {
            if (oldBus == null) {
                System.clearProperty("xcp.usb.bus");
            } else {
                System.setProperty("xcp.usb.bus", oldBus);
            }
            bus.delete();
        }
    }
}
