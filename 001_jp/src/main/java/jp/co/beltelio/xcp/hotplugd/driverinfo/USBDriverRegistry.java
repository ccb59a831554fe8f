/*
 * Driver-binding table with one bind overload per driver-info kind, plus queries for its capacity
 * and current entry count.
 */
package jp.co.beltelio.xcp.hotplugd.driverinfo;

public interface USBDriverRegistry {

    public boolean bind(USBDriverInfoD driver) throws USBRegistrationException;
    public boolean bind(USBDriverInfoI driver) throws USBRegistrationException;
    public boolean bind(USBDriverInfoV driver) throws USBRegistrationException;

    public int getMaxSize();
    public int getCurrentSize();
}
