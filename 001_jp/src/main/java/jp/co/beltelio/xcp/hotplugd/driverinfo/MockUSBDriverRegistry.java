/*
 * Keeps bound driver infos in an in-memory list instead of a native table, refusing any driver
 * already present by equals. The capacity given at construction, 32 by default, is only reported
 * through getMaxSize.
 */
package jp.co.beltelio.xcp.hotplugd.driverinfo;

import java.util.ArrayList;
import java.util.List;

public class MockUSBDriverRegistry implements USBDriverRegistry {

    private static final int DEFAULT_MAXIMUM_SIZE = 32;
    /**
     * A single list holds device, interface and vendor infos together, so the duplicate check
     * compares across all three kinds.
     */
    private List registered = new ArrayList();
    private final int maximumSize;

    public MockUSBDriverRegistry(int size) {
        maximumSize = size;
    }

    public MockUSBDriverRegistry() {
        this(DEFAULT_MAXIMUM_SIZE);
    }

    /**
     * bind device specific driver information.
     * @param driver specific information.
     *
     * @return true if succeed.
     */
    public boolean bind(USBDriverInfoD driver) throws USBRegistrationException {
    	// contains relies on the info's equals, and a duplicate throws instead of returning false.
    	if (registered.contains(driver)) {
    		throw new USBRegistrationException("Already installed." + driver);
    	}
    	registered.add(driver);
    	return true;
    }

    public boolean bind(USBDriverInfoI driver) throws USBRegistrationException {
        if (registered.contains(driver)) {
            throw new USBRegistrationException("Already installed." + driver);
        }
        registered.add(driver);
        return true;
    }
	/**
	 * bind vendor specific driver information.
	 * @param info specific information.
	 * @return true if succeed.
	 */
	public boolean bind(USBDriverInfoV info) throws USBRegistrationException {
		if (registered.contains(info)) {
				throw new USBRegistrationException("Already installed." + info);
		}
		registered.add(info);
		return true;
	}

	/**
	 * The live list is returned, so the caller sees later binds.
	 */
	List getDriverInformations() {
		return registered;
	}

	/*
	 (non-Javadoc)
	 @see jp.co.beltelio.xcp.hotplugd.driverinfo.USBDriverRegistry#getCurrentSize()
	 */
	 public int getCurrentSize() {
		 return registered.size();
	 }

	 /*
	  (non-Javadoc)
	  @see jp.co.beltelio.xcp.hotplugd.driverinfo.USBDriverRegistry#getMaxSize()
	  */
	 public int getMaxSize() {
		 return maximumSize;
	 }


}
