/*
 * Loads USB driver definitions from Properties, records which ones are registered and answers
 * lookups from device descriptors. load gathers service names from keys
 * TerminalFactory.<service>.FriendlyName.0, then reads indexed entries 0, 1, 2 and on for each
 * service, building device, interface or vendor infos. register binds each new info to the
 * USBDriverRegistry and records it in registeredDrivers. getService and getDriver scan that list
 * in order and return the first match.
 */
package jp.co.beltelio.xcp.hotplugd.driverinfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.beltelio.xcp.hotplugd.usbdata.UsbDeviceDescriptor;

public class USBDriverInfoRepository {

    private static final String TYPE = "TerminalFactory.";
    private static final String FRIENDLY_NAME = "FriendlyName.";
    private static final String DEVICE_CLASS = "DeviceClass.";
    private static final String INTERFACE_CLASS = "InterfaceClass.";
    private static final String ID_VENDOR = "VendorID.";
    private static final String ID_PRODUCT = "ProductID.";
    private USBDriverRegistry registry = new MockUSBDriverRegistry();
    /**
     * Besides holding the registered infos, this list is the lock that register, unregister and
     * every lookup synchronize on.
     */
    private List registeredDrivers = new ArrayList();
    private static USBDriverInfoRepository instance;

    /*
     * static block: the real JNI registry on VxWorks, a mock elsewhere
     */
    static {
        if (onVxWorks()) {
            instance = new USBDriverInfoRepository();
        } else {
            instance = new USBDriverInfoRepository(true);
        }
    }

    /** wind-river specific key */
    private static final String VX_KEY = "WindRiver";

    USBDriverRegistry getRegistry() {
        return registry;
    }

    /*
     * true when the os name starts with the wind-river key
     */
    private static boolean onVxWorks() {
    	String osName = System.getProperty("os.name");

        if (osName.startsWith(VX_KEY)) {
            return true;
        } else {
            return false;
        }
    }

    public static USBDriverInfoRepository getInstance() {
        return instance;
    }
    
    public USBDriverInfoRepository() {
    	this(false);
    }

    public USBDriverInfoRepository(boolean isMock) {
        registry = isMock ? new MockUSBDriverRegistry() : new JNIUSBDriverRegistry();
    }

    /**
     * The given registry is stored as is and used by register and getMaxDriverCount.
     */
    public USBDriverInfoRepository( USBDriverRegistry registry ){
        this.registry = registry;
    }

    public USBDriverInfo[] load(Properties p) throws USBDriverInfoException {
        /*
         * read services from properties
         */
        String[] services = loadServices(p);
        List driverList = new ArrayList();
        USBDriverInfo driver = null;

        for (int i = 0; i < services.length; i++) {
            String service = services[i];

            // Reading stops at the first index with no recognised key, so with entries at 0 and 2
            // but none at 1, index 2 is never read; duplicates found by equals are logged and
            // skipped.
            for (int index = 0;(driver = loadDriverInfo(p, service, index)) != null;index++) {
            	if (driverList.contains(driver)) {
            		System.out.println("Already installed."+ driver);
            	} else {
            		driverList.add(driver);
            	}
            }
        }

        // Order follows the properties key-set iteration for services, then index order within
        // each service.
        return (USBDriverInfo[]) driverList.toArray(new USBDriverInfo[0]);
    }

    private boolean isDeviceSpecific( Properties p, String base, int index ){
        return (p.getProperty(base + DEVICE_CLASS + index ) != null);
    }

    private boolean isInterfaceSpecific( Properties p, String base, int index ){
    	return (p.getProperty(base + INTERFACE_CLASS + index ) != null);
    }

	private boolean isVendorSpecific( Properties p, String base, int index )
	{
		return (p.getProperty(base + ID_VENDOR + index) != null && p.getProperty(base + ID_PRODUCT + index) != null);
	}

    USBDriverInfo loadDriverInfo (Properties p, String service, int index)
            throws USBDriverInfoException {
        // Keys are then built as base plus kind plus index, for example
        // TerminalFactory.<service>.DeviceClass.0.
        String base = TYPE + service + "." ;  // TerminalFactory.XXXX.

        // Checks run in priority order, so an index with both DeviceClass and InterfaceClass keys
        // becomes a device-specific info; vendor-specific needs both VendorID and ProductID.
        if ( isDeviceSpecific( p, base, index ) ){
        	return new USBDriverInfoD( p, service, index );

        } else if ( isInterfaceSpecific( p, base, index ) ){
        	return new USBDriverInfoI( p, service, index );

        } else if ( isVendorSpecific( p, base, index ) ){
        	return new USBDriverInfoV( p, service, index );

        } else {
        	return null;

        }
    }

    public String[] loadServices(Properties p) {
        /*
         * collect distinct service names from keys "TerminalFactory.<service>.FriendlyName.0"
         */
        List result = new ArrayList();
        Iterator iter = p.keySet().iterator();
        // Because matches() must cover the whole key, the lazy group grows until the rest fits, so
        // TerminalFactory.A.B.FriendlyName.0 yields service A.B; a service without a
        // FriendlyName.0 key is never found.
        Pattern pattern = Pattern.compile("TerminalFactory.(.+?)\\." + FRIENDLY_NAME + "0");
        while (iter.hasNext()) {
            String key = (String) iter.next();
            Matcher m = pattern.matcher(key);
            if (m.matches() && m.groupCount() == 1) {
                String service = m.group(1);
                if (!result.contains(service)) {
                    result.add(service);
                }
            }
        }
        return (String[]) result.toArray(new String[0]);
    }

    public boolean register(Properties p) throws USBRegistrationException,
        USBDriverInfoException {
        // Loading happens outside the lock, and only the bookkeeping below is synchronized.
        USBDriverInfo[] installing = load(p);
        synchronized (registeredDrivers) {
            for (int i = 0; i < installing.length; i++) {
                if ( !registeredDrivers.contains( installing[i] ) ){
                    // Each info binds itself to the registry before being recorded; if regist
                    // throws, the loop stops, earlier infos stay registered and the failing one is
                    // not added.
                    installing[i].regist(registry);
                    registeredDrivers.add(installing[i]);
                } else {
                    System.out.println("Already installed. : " + installing[i]);
                }
            }
        }
        return true;
    }

    public boolean unregister(Properties p) throws USBDriverInfoException {
        // Only the local list changes here; the registry is not called, so bindings it already
        // holds remain.
        USBDriverInfo[] installed = load(p);
        synchronized (registeredDrivers) {
	        for (int i = 0; i < installed.length; i++) {
	            if (registeredDrivers.contains(installed[i])) {
	                registeredDrivers.remove(installed[i]);
	            }
	        }
        }

        return true;
    }

    public String getService(UsbDeviceDescriptor desc) {
        synchronized (registeredDrivers) {
	        Iterator i = registeredDrivers.iterator();
	        USBDriverInfo drv;
	
	        while (i.hasNext()) {
	            drv = (USBDriverInfo) i.next();
	            // Matching goes in registration order and the first hit wins; null means no match,
	            // which the event source treats as an unknown device.
	            if (drv.match(desc)) {
	                return drv.getService();
	            }
	        }
        }

        return null;
    }

    public USBDriverInfo getDriver(UsbDeviceDescriptor desc) {
        synchronized (registeredDrivers) {
	        Iterator i = registeredDrivers.iterator();
	        USBDriverInfo drv;
	
	        while (i.hasNext()) {
	            drv = (USBDriverInfo) i.next();
	            // Same scan as getService, but it returns the matching info itself.
	            if (drv.match(desc)) {
	            	return drv;
	            }
	        }
        }

        return null;
    }

    public void listRegisteredDrivers(){
        synchronized (registeredDrivers) {
	        Iterator i = registeredDrivers.iterator();
	        while( i.hasNext() ){
	            USBDriverInfo driver = (USBDriverInfo) i.next();
	            System.out.println( driver.toString() );
	        }
        }
    }

    public int getMaxDriverCount(){
        // The capacity comes from the underlying registry, native or in-memory depending on
        // construction.
        return registry.getMaxSize();
    }
}
