/*
 * Registers the reader provider with the USB driver repository and with Security, then adds the
 * smart-card service provider. The terminal provider is skipped when Security already holds one
 * with its name. A registration exception is only printed, and the provider is still added to
 * Security.
 */
package jp.co.beltelio.xcp.smartcardio.iccropt.twn3.hid;

import java.security.Security;

import jp.co.beltelio.xcp.hotplugd.driverinfo.USBDriverInfoException;
import jp.co.beltelio.xcp.hotplugd.driverinfo.USBDriverInfoRepository;
import jp.co.beltelio.xcp.hotplugd.driverinfo.USBRegistrationException;
import jp.co.beltelio.xcp.smartcardservice.iccropt.twn3.hid.HIDSmartCardServiceProvider;

/**
 * 	TERMINAL_PROVIDER の個別情報を取得し、所定の TERMINAL_FACTORY に addProvider します。<br>
 *
 */
public class HIDInit {
	/**
	 * TERMINAL_PROVIDER の個別情報を取得し、TERMINAL_FACTORY に addProvider します。<br>
	 */
	public static void addProvider() {
		System.out.println( "HIDInit.addProvider" );
		HIDTerminalProvider provider = new HIDTerminalProvider();
		if( Security.getProvider( provider.getName() ) == null ) {
			USBDriverInfoRepository usbDriverInfoRepository = USBDriverInfoRepository.getInstance();
			try {
				usbDriverInfoRepository.register( provider );
			} catch( USBRegistrationException e ) {
				e.printStackTrace();
			} catch( USBDriverInfoException e ) {
				e.printStackTrace();
			}
			System.out.println( "HIDInit.addProvider: HIDCardTerminal" );
			Security.addProvider( provider );
		}

		// Checked by the fixed name "HIDSmartCardService" rather than by the new provider's
		// getName().
		if( Security.getProvider( "HIDSmartCardService" ) == null ) {
			System.out.println( "HIDinit.addProvider: HIDSmartCardService" );
			Security.addProvider( new
HIDSmartCardServiceProvider() );
		}
	}
}
