package jp.co.beltelio.xcp.jscapi;

import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jp.co.beltelio.xcp.jniusb.USBDeviceInfo;
import jp.co.beltelio.xcp.smartcardio.CardException;
import jp.co.beltelio.xcp.smartcardio.CardTerminal;
import jp.co.beltelio.xcp.smartcardio.CardTerminals;
import jp.co.beltelio.xcp.smartcardio.ClosableCardTerminal;
import jp.co.beltelio.xcp.smartcardio.TerminalFactory;

/**
 * Entrance of the smart-card API (JSCA) for USB readers: hot-plug connects an attached reader
 * here through the TerminalFactory of its type, and disconnects it when it is detached. The
 * connected readers' terminals are kept per device.
 */
public class JscaEntrance {

    /** USBDeviceInfo to the CardTerminals opened for it. */
    private static final Map connected = new HashMap();

    /**
     * Opens the terminals of the device through the TerminalFactory of the given type (the
     * installed provider's SPI gets the device as its parameter) and keeps them for the device.
     * @param info the attached device
     * @param type the TerminalFactory type, e.g. "CCID" or "HID"
     * @throws JscAPIException if no provider offers the type or the device has no terminal
     */
    public static void connectUSBDevice(USBDeviceInfo info, String type)
            throws JscAPIException {
        CardTerminals terminals;
        List list;
        try {
            terminals = TerminalFactory.getInstance(type, info).terminals();
            list = terminals.list();
        } catch (NoSuchAlgorithmException e) {
            throw new JscAPIException("no TerminalFactory of type " + type, e);
        } catch (CardException e) {
            throw new JscAPIException("cannot list the terminals of " + info, e);
        }
        if (list.isEmpty()) {
            throw new JscAPIException("no " + type + " terminal on " + info);
        }
        synchronized (connected) {
            connected.put(info, terminals);
        }
        StringBuffer names = new StringBuffer();
        for (Iterator i = list.iterator(); i.hasNext();) {
            names.append(' ').append(((CardTerminal) i.next()).getName());
        }
        System.out.println("[JSCA] connected " + type + " " + info + ":" + names);
    }

    /**
     * Closes the terminals kept for the device and forgets them; nothing happens for a device
     * that was never connected.
     * @param info the detached device
     * @throws JscAPIException if the terminals cannot be listed
     */
    public static void disconnectUSBDevice(USBDeviceInfo info) throws JscAPIException {
        CardTerminals terminals;
        synchronized (connected) {
            terminals = (CardTerminals) connected.remove(info);
        }
        if (terminals == null) {
            return;
        }
        try {
            for (Iterator i = terminals.list().iterator(); i.hasNext();) {
                Object terminal = i.next();
                if (terminal instanceof ClosableCardTerminal) {
                    ((ClosableCardTerminal) terminal).close();
                }
            }
        } catch (CardException e) {
            throw new JscAPIException("cannot list the terminals of " + info, e);
        }
        System.out.println("[JSCA] disconnected " + info);
    }

    /**
     * @return the terminals connected for the device, or null if it is not connected
     */
    public static CardTerminals getCardTerminals(USBDeviceInfo info) {
        synchronized (connected) {
            return (CardTerminals) connected.get(info);
        }
    }
}
