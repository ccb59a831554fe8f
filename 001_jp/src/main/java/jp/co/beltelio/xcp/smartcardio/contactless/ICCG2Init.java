package jp.co.beltelio.xcp.smartcardio.contactless;

import java.security.Security;

import jp.co.beltelio.xcp.hotplugd.driverinfo.USBDriverInfoException;
import jp.co.beltelio.xcp.hotplugd.driverinfo.USBDriverInfoRepository;
import jp.co.beltelio.xcp.hotplugd.driverinfo.USBRegistrationException;
import jp.co.beltelio.xcp.smartcardio.ccid.CCIDContactlessProvider;

/**
 * Start task of the ICCG2 (contactless CCID) reader: registers the reader rows of
 * CCIDContactlessProvider with USBDriverInfoRepository and adds the provider to Security, as
 * HIDInit does for the HID reader.
 */
public class ICCG2Init {

    public static void addProvider() {
        System.out.println("ICCG2Init.addProvider");
        CCIDContactlessProvider provider = new CCIDContactlessProvider();
        if (Security.getProvider(provider.getName()) == null) {
            try {
                USBDriverInfoRepository.getInstance().register(provider);
            } catch (USBRegistrationException e) {
                e.printStackTrace();
            } catch (USBDriverInfoException e) {
                e.printStackTrace();
            }
            System.out.println("ICCG2Init.addProvider: " + CCIDContactlessProvider.TYPE);
            Security.addProvider(provider);
        }
    }
}
