package jp.co.beltelio.xcp.jniusb;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import jp.co.beltelio.xcp.jniusb.sim.SimulatedCCIDReader;
import jp.co.beltelio.xcp.jniusb.sim.SimulatedHIDReader;

/**
 * Stand-in for the USB bus (no USB device is on these machines): bus "001", whose devices are the
 * lines of the file named by the system property xcp.usb.bus:
 * <pre>
 * # filename kind [key=value ...]
 * 002 ccid mode=t1 card=card.properties
 * </pre>
 * kind is "ccid" (SimulatedCCIDReader) or "hid" (SimulatedHIDReader). The file is read again
 * whenever it changes (a change counts once it has lasted 50 ms), also while a program runs: a
 * new line plugs a device in, a removed line unplugs it, a changed line hands the device its new
 * settings (e.g. card= added or removed inserts or removes the reader's card).
 */
public class SimulatedBus {

    public static final String PROPERTY = "xcp.usb.bus";

    private static final USBBusInfo BUS = new USBBusInfo("001");
    private static final Map lines = new HashMap();
    private static String text = "";
    private static String lastName;
    private static long lastRead;
    private static String changed;
    private static long changedAt;

    static List getBusses() {
        refresh();
        List busses = new ArrayList();
        busses.add(BUS);
        return busses;
    }

    /** Reads the bus file again if it changed (at most every 50 ms, unless renamed). */
    public static synchronized void refresh() {
        long now = System.currentTimeMillis();
        String name = System.getProperty(PROPERTY);
        if (now - lastRead < 50 && now >= lastRead
                && (name == null ? lastName == null : name.equals(lastName))) {
            return;
        }
        lastRead = now;
        boolean renamed = name == null ? lastName != null : !name.equals(lastName);
        lastName = name;
        File file = name == null ? null : new File(name);
        String content = read(file);
        if (content.equals(text)) {
            changed = null;
            return;
        }
        // a change is taken once it has stayed 50 ms, so a file caught half-written is not
        if (!renamed && !content.equals(changed)) {
            changed = content;
            changedAt = now;
            return;
        }
        if (!renamed && now - changedAt < 50) {
            return;
        }
        changed = null;
        text = content;
        Map seen = new HashMap();
        File dir = file == null ? null : file.getAbsoluteFile().getParentFile();
        String[] rows = content.split("\n");
        for (int i = 0; i < rows.length; i++) {
            String row = rows[i].trim();
            if (row.length() == 0 || row.startsWith("#")) {
                continue;
            }
            String[] words = row.split("\\s+");
            if (words.length < 2) {
                System.err.println("[usb] bad bus line: " + row);
                continue;
            }
            seen.put(words[0], row);
            Properties settings = new Properties();
            for (int w = 2; w < words.length; w++) {
                int eq = words[w].indexOf('=');
                if (eq > 0) {
                    settings.setProperty(words[w].substring(0, eq), words[w].substring(eq + 1));
                }
            }
            USBDeviceInfo info = find(words[0]);
            String old = (String) lines.get(words[0]);
            if (info != null && old.split("\\s+")[1].equals(words[1])) {
                if (!old.equals(row)) {
                    info.getSimulatedDevice().update(settings, dir);
                }
            } else {
                if (info != null) {
                    unplug(info);
                }
                SimulatedDevice device = create(words[1]);
                if (device != null) {
                    device.update(settings, dir);
                    BUS.devices.add(new USBDeviceInfo(BUS, words[0], device));
                }
            }
            lines.put(words[0], row);
        }
        for (Iterator i = new ArrayList(BUS.devices).iterator(); i.hasNext();) {
            USBDeviceInfo info = (USBDeviceInfo) i.next();
            if (!seen.containsKey(info.getFilename())) {
                unplug(info);
                lines.remove(info.getFilename());
            }
        }
    }

    private static USBDeviceInfo find(String filename) {
        for (Iterator i = BUS.devices.iterator(); i.hasNext();) {
            USBDeviceInfo info = (USBDeviceInfo) i.next();
            if (info.getFilename().equals(filename)) {
                return info;
            }
        }
        return null;
    }

    private static void unplug(USBDeviceInfo info) {
        BUS.devices.remove(info);
        info.getSimulatedDevice().unplug();
    }

    private static SimulatedDevice create(String kind) {
        if (kind.equals("ccid")) {
            return new SimulatedCCIDReader();
        } else if (kind.equals("hid")) {
            return new SimulatedHIDReader();
        }
        System.err.println("[usb] unknown device kind " + kind);
        return null;
    }

    private static String read(File file) {
        if (file == null || !file.isFile()) {
            return "";
        }
        StringBuffer sb = new StringBuffer();
        try {
            BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(file),
                    "UTF-8"));
            try {
                for (String l = r.readLine(); l != null; l = r.readLine()) {
                    sb.append(l).append('\n');
                }
            } finally {
                r.close();
            }
        } catch (IOException e) {
            System.err.println("[usb] cannot read " + file + ": " + e);
        }
        return sb.toString();
    }
}
