/*
 * Finds a USB interface that can serve as a smart card reader and turns it into terminals, one per
 * slot. The no-argument constructor scans every bus and device and stops at the first device that
 * initializes; the other constructor tries only the given device. Initialization opens, resets and
 * configures the device, claims the interface, builds the CCID link and the slot-status notifier,
 * then creates terminals for slot indices 0 through bMaxSlotIndex. Terminals call back into this
 * object for names, presence, the descriptor and closing, and waitForChange watches the notifier's
 * ICC state.
 */
package jp.co.beltelio.xcp.smartcardio.ccid;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import jp.co.beltelio.xcp.java.util.Arrays;
import jp.co.beltelio.xcp.jniusb.JNIUSBException;
import jp.co.beltelio.xcp.jniusb.USBBusInfo;
import jp.co.beltelio.xcp.jniusb.USBConfigDescriptor;
import jp.co.beltelio.xcp.jniusb.USBCore;
import jp.co.beltelio.xcp.jniusb.USBDevice;
import jp.co.beltelio.xcp.jniusb.USBDeviceInfo;
import jp.co.beltelio.xcp.jniusb.USBInterface;
import jp.co.beltelio.xcp.jniusb.USBInterfaceDescriptor;
import jp.co.beltelio.xcp.jniusb.USBInterfaceInfo;
import jp.co.beltelio.xcp.smartcardio.CardException;
import jp.co.beltelio.xcp.smartcardio.CardTerminals;

public class CCIDCardTerminals extends CardTerminals {

    /**
     * Passed as the port reset time when the optional port-control class is present.
     */
    private static final int USB_PORT_CRASH_TIME = 500;
    private static final int SMART_CARD_CLASS = 11;
    /**
     * Interfaces of this class are accepted alongside class 11.
     */
    private static final int VENDOR_SPECIFIC_CLASS = 0xFF;
    private static final String DELIMITER = ":";
    private USBDevice device;
    private USBInterface usbif;
    private SmartCardDescriptor scDescriptor;
    private CCID ccid;
    private SlotStatusNotifier notifier;
    /**
     * Raw list of CCIDCardTerminal, indexed by slot number; filled only by initialize.
     */
    private ArrayList slots;
    /**
     * Becomes true only at the end of a successful initialize; until then list returns an empty
     * list.
     */
    private boolean initialized = false;
    
    public CCIDCardTerminals(){
        Utility.trace();
        final Iterator itrBus = USBCore.getBusses().iterator(); 
        while(itrBus.hasNext()){
            final USBBusInfo bus = (USBBusInfo)itrBus.next();
            final Iterator itrInfo = bus.getDevices().iterator();
            while(itrInfo.hasNext()){
                final USBDeviceInfo device = (USBDeviceInfo)itrInfo.next();
                Utility.puts("USBDevice: FileName - " + device.getFilename());
                try{
                    USBInterfaceDescriptor altsetting = getSmartCardInterface(device);
                    if(altsetting == null)
                        continue;
                    // A device that fails to initialize is logged and the scan moves on to the
                    // next device. If none succeeds, the object stays uninitialized and lists no
                    // terminals.
                    initialize(altsetting);
                    this.notifier.monitorSlotStatus();
                    return;
                }catch(CCIDException e){
                    Utility.warning("Construct terminal instance is failed...");
                    e.printStackTrace();
                }
            }
        }
    }

    public CCIDCardTerminals(final USBDeviceInfo device){
        Utility.trace();
        try{
            USBInterfaceDescriptor altsetting = getSmartCardInterface(device);
            // A null from getSmartCardInterface reaches initialize, which turns it into a
            // CCIDException that is logged here like any other failure.
            initialize(altsetting);
            this.notifier.monitorSlotStatus();
        }catch(CCIDException e){
            Utility.warning("Construct terminal instance is failed...");
            e.printStackTrace();
        }
    }
    
    /**
     * Returns the first alternate setting, across all configurations and interfaces, whose class
     * is smart card or vendor specific; null when there is none.
     */
    private USBInterfaceDescriptor getSmartCardInterface(final USBDeviceInfo device){
        Utility.trace();
        final Iterator itrConfig = device.getConfigurations().iterator();
        while(itrConfig.hasNext()){
            final USBConfigDescriptor config = (USBConfigDescriptor)itrConfig.next();
            final Iterator itrIf = config.getInterfaces().iterator();
            while(itrIf.hasNext()){
                final USBInterfaceInfo usbif = (USBInterfaceInfo)itrIf.next();
                final Iterator itrSet = usbif.getAltsettings().iterator();
                while(itrSet.hasNext()){
                    final USBInterfaceDescriptor altsetting = (USBInterfaceDescriptor)itrSet.next();
                    if(altsetting.getBInterfaceClass() == SMART_CARD_CLASS || altsetting.getBInterfaceClass() == VENDOR_SPECIFIC_CLASS){
                        return altsetting;
                    }
                }
            }
        }
        return null;
    }
    
    private void initialize(final USBInterfaceDescriptor altsetting) throws CCIDException{
        Utility.trace();
        if(altsetting == null)
            throw new CCIDException("Invalid Interface class: altsetting = null");
        // The device is opened from the device info behind the chosen setting, and the interface
        // handle is taken from that device for the same setting.
        this.device = new USBDevice(altsetting.getUsbInterface().getConfig().getDevice());
        this.usbif = device.getInterface(altsetting);
        this.scDescriptor = new SmartCardDescriptor(altsetting);
        Utility.puts(scDescriptor.toString());
        
        setupDevice(altsetting);
        setupUSBPortControl(USB_PORT_CRASH_TIME);
        this.ccid = new CCID(this.usbif);
        // Slot count is bMaxSlotIndex + 1, because the descriptor gives the highest index; for
        // example, bMaxSlotIndex 1 yields terminals for slots 0 and 1.
        this.notifier = new SlotStatusNotifier(this, ccid, scDescriptor.getBMaxSlotIndex() + 1);
        this.slots = new ArrayList();
        for(byte i = 0; i < scDescriptor.getBMaxSlotIndex() + 1; i++){
            this.slots.add(new CCIDCardTerminal(this, ccid, i));
        }
        initialized = true;
    }

    /**
     * Port control is looked up by reflection, so it is optional. A missing class is ignored
     * silently, and any other failure is only logged and never stops initialization.
     */
    private void setupUSBPortControl(int resetTime){
        try{
            final Class usbPortControlClass = Class.forName("jp.co.beltelio.xcp.jniusb.USBPortControl");
            final Object usbPortControl = usbPortControlClass.newInstance();
            final Method setPortReset = usbPortControl.getClass().getMethod("setPortResetTime", new Class[]{int.class});
            setPortReset.invoke(usbPortControl, new Object[]{new Integer(resetTime)});
        }catch(ClassNotFoundException e){
            // just ignore
        }catch(Exception e){
            Utility.puts("Error: " + e.getClass().getName() + ":" + e.getMessage());
        }
    }

    private void setupDevice(final USBInterfaceDescriptor altsetting) throws CCIDException{
        Utility.trace();
        try {
        	Utility.debug("Trying to open USB device");
            // Each step is followed by a 50 ms pause. An interrupt during a pause becomes a
            // CCIDException without the reset-and-close cleanup.
            device.open(); Thread.sleep(50);
            Utility.debug("Trying to Reset USB device");
            device.reset(); Thread.sleep(50);
            Utility.debug("Trying to Get Configuration from USB device");
            final USBConfigDescriptor config = (USBConfigDescriptor)device.getConfigurations().get(0);Thread.sleep(50);
            Utility.debug("Trying to Get Interface from USB device");
            final ArrayList interfacesList = config.getInterfaces();
            // The configuration is set only when the first configuration has exactly one
            // interface; otherwise the current one is kept.
            if(interfacesList.size() == 1){
                Utility.debug("Trying to Set Configuration into USB device");
                device.setConfiguration(altsetting.getUsbInterface().getConfig());Thread.sleep(50);
            }
            Utility.debug("Trying to Claim Interface about USB device");
            usbif.claimInterface(); 
            Utility.debug("Done");
        }catch(JNIUSBException e){
            // After a USB failure the device is reset and closed on a best-effort basis. Reset
            // and close errors are logged, and the original failure is what gets rethrown.
            try {
                device.reset();
            }catch (IllegalArgumentException e1) {
                Utility.warning(e1.toString());
            }catch (JNIUSBException e2){
                Utility.warning(e2.toString());
            }
            try {
                device.close();
            }catch (JNIUSBException e3){
                Utility.warning(e3.toString());
            }
            throw new CCIDException(e);
        }catch(InterruptedException e){
            Utility.err("Unexpected InterruptException: " + e.getMessage());
            throw new CCIDException(e);
        }
    }

    /**
     * Returns all slots' terminals in slot order, wrapped as unmodifiable; the list is empty when
     * initialization did not complete.
     */
    public List list(State state) throws CardException {
        Utility.trace();
        final ArrayList ret = new ArrayList();
        if(hasInitialized()){
            final Iterator itr = slots.iterator();
            while(itr.hasNext()){
                final CCIDCardTerminal terminal = (CCIDCardTerminal)itr.next();
                ret.add(terminal);
            }
        }
        return Collections.unmodifiableList(ret);
    }

    private boolean hasInitialized(){
        return this.initialized;
    }
    
    public synchronized boolean waitForChange(long timeout) throws CardException {
        Utility.trace();
        long start = Utility.now();
        long wt = timeout;
        // The loop ends when the notifier's ICC state differs from the snapshot taken on entry or
        // when the deadline passes. The result is true only if it ended before timeout elapsed.
        for(byte[] before = notifier.getICCState(); 
                Arrays.equals(before, notifier.getICCState()) && start + timeout > Utility.now();){
            try{
                this.wait(wt);
            }catch(final InterruptedException ignore){
                // An interrupt does not end the wait.
            }
            // After any wake-up only the remaining time is waited, keeping the overall deadline.
            wt = timeout - (Utility.now() - start);
        }
        long end = Utility.now();
        return (timeout > (end - start));
    }

    public boolean isCardPresent(final byte slot) throws CardException{
        return this.notifier.isCardPresent(slot);
    }
    
    public SmartCardDescriptor getSmartCardDescriptor(){
        return this.scDescriptor;
    }

    /**
     * The name is the bus directory, the device file name and the slot in hex, joined by ':'.
     */
    public String getName(final byte slot){
        final USBDeviceInfo dev = this.device.getInfo();
        return dev.getBusInfo().getDirname()  + DELIMITER + dev.getFilename() + DELIMITER + Utility.toHexString(slot);
    }
    
    
    public String toString() {
        Utility.notImplemented();
        return "";
    }
    
    /**
     * Release and close are tried separately, so a failed release still lets the device close.
     * Every slot's terminal closes the same device, so only the first call does anything.
     */
    public void closeDevice(){
        if(this.device == null)
            return;
        try {
            this.usbif.releaseInterface();
        }catch (JNIUSBException e) {
            e.printStackTrace();
        }

        try {
            this.device.close();
        }catch(JNIUSBException e){
            e.printStackTrace();
        }
        this.device = null;

    }

}
