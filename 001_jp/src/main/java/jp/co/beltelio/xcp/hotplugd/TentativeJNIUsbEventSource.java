/*
 * Turns native USB events into attach or detach UsbEvents and connects or disconnects the device
 * to match. poll waits on USBEventMgr.getEvent, and handleEvent dispatches on the event's type
 * byte. An attach first looks up a service name in the shared USBDriverInfoRepository singleton,
 * then hands the device and service to JscaEntrance. A lookup miss, a connection failure, a
 * timeout or an unexpected type byte is each reported as a JNIUSBException. The nested Pointer
 * class wraps a byte array with content-based equality.
 */
package jp.co.beltelio.xcp.hotplugd;

import jp.co.beltelio.xcp.hotplugd.driverinfo.USBDriverInfoRepository;
import jp.co.beltelio.xcp.jniusb.JNIUSBException;
import jp.co.beltelio.xcp.jniusb.USBDeviceDescriptor;
import jp.co.beltelio.xcp.jniusb.USBDeviceInfo;
import jp.co.beltelio.xcp.jniusb.USBEvent;
import jp.co.beltelio.xcp.jniusb.USBEventMgr;
import jp.co.beltelio.xcp.jscapi.JscAPIException;
import jp.co.beltelio.xcp.jscapi.JscaEntrance;

public class TentativeJNIUsbEventSource implements UsbEventSource {

    /**
     * returns a service name corresponding to usb device.
     * @param info usb device information.
     * @return service name, or null if the device is unknown.
     */
    private String getType(USBDeviceInfo info) {
        USBDeviceDescriptor desc = info.getDescriptor();
        // The native descriptor is wrapped so the repository can match it against registered
        // driver infos; the repository returns the service of the first match in registration
        // order.
        JNIUsbDeviceDescriptor descriptor = new JNIUsbDeviceDescriptor(desc);
        USBDriverInfoRepository repos = USBDriverInfoRepository.getInstance();
        String s = repos.getService(descriptor);
        // A null result is only logged here; handleAttach decides what to do with it.
        if (s == null) {
        	System.err.println("[HotPlug]:Unknown device, so ignore.["
                            + desc.getIdVendor()
                            + ":"
                            + desc.getIdProduct());
         }

        return s;
    }


    private UsbEvent handleAttach(USBDeviceInfo info)
        throws JNIUSBException {
        String type;
        type = getType(info);
        // getType has already logged the vendor and product ids, so this only aborts the attach
        // with code 0 and nothing is connected.
        if (type == null) {
            throw new JNIUSBException("Unknown Type", 0);
        }
        try {
            // The service name chosen by the driver table is passed along, so the connection
            // depends on a prior register call having bound a matching driver.
            JscaEntrance.connectUSBDevice(info, type);
        } catch (JscAPIException e) {
            e.printStackTrace();
            // The API exception is flattened to its message so callers only ever handle
            // JNIUSBException.
            throw new JNIUSBException(e.getMessage());
        }

        // 1 = attach
        return new JNIUsbEvent((byte) 1, info);
    }

    private UsbEvent handleDetach(USBDeviceInfo info)
        throws JNIUSBException {
        try {
            // Detach needs no driver lookup; the device info alone identifies what to disconnect.
            JscaEntrance.disconnectUSBDevice(info);
        } catch (JscAPIException e) {
            e.printStackTrace();
            throw new JNIUSBException(e.getMessage());
        }
        // 0 = detach
        return new JNIUsbEvent((byte) 0, info);
    }

    private UsbEvent handleEvent(USBEvent evt)
        throws JNIUSBException {
        byte event = evt.getType();
        USBDeviceInfo info = evt.getUSBDeviceInfo();

        // Type 1 means attach and 0 means detach, the same codes the returned JNIUsbEvent carries.
        if (event == 1) {
            return handleAttach(info);
        } else if (event == 0) {
            return handleDetach(info);
        } else {
            throw new JNIUSBException("Unknown event:" + evt.getType());
        }
    }

    public UsbEvent poll(long timeout)
        throws JNIUSBException {
        // The long timeout is narrowed to int before reaching the native manager, and a null
        // result means no event arrived in time.
        USBEvent event = USBEventMgr.getEvent((int) timeout);
        if (event == null) {
            // A timeout is thrown rather than returned as null, so a polling loop must catch it to
            // keep waiting.
            throw new JNIUSBException("timeout");
        }
        return handleEvent(event);
    }

    private static class Pointer {
        private byte[] address;

        public Pointer(byte[] adr) {
            // Rejecting null here lets equals, hashCode and toString use address without checks.
            if (adr == null) {
                throw new NullPointerException();
            }
            address = adr;
        }

        public boolean equals(Object obj) {
            if (obj instanceof Pointer) {
                Pointer ptr = (Pointer) obj;
                // Arrays of different length are never equal; otherwise every byte is compared in
                // order.
                if (ptr.address.length != address.length) {
                    return false;
                }
                for (int i = 0; i < address.length; i++) {
                    if (address[i] != ptr.address[i]) {
                        return false;
                    }
                }

                return true;
            } else {
                return false;
            }
        }

        public int hashCode() {
            // Equal arrays give equal hex strings, so the hash stays consistent with equals.
            return toString().hashCode();
        }

        public String toString() {
            StringBuilder buf = new StringBuilder();
            for (int i = 0; i < address.length; i++) {
                // Each byte is masked to 0..255 and written without zero padding, so {0x01, 0xab}
                // becomes "1ab".
                buf.append(Integer.toHexString(address[i] & 0xff));
            }
            return buf.toString();
        }

        public byte[] getAddress() {
            return address;
        }
    }
}
