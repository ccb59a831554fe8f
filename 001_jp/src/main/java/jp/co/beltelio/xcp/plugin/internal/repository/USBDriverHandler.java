/*
 * Registers each given security Provider, in array order, with the repository returned by
 * USBDriverInfoRepository.getInstance(). When one provider fails with a registration or
 * driver-info exception, its stack trace is printed and a warning naming the provider is logged.
 * The loop then moves on, so the remaining providers are still attempted.
 */
package jp.co.beltelio.xcp.plugin.internal.repository;

import java.security.Provider;

import jp.co.beltelio.xcp.hotplugd.driverinfo.USBDriverInfoException;
import jp.co.beltelio.xcp.hotplugd.driverinfo.USBDriverInfoRepository;
import jp.co.beltelio.xcp.hotplugd.driverinfo.USBRegistrationException;
import jp.co.beltelio.xcp.plugin.repository.PluginEngineException;
import jp.co.beltelio.xcp.plugin.util.LoggerUtil;

/**
 * Registers the USB driver rows (TerminalFactory.&lt;service&gt;.*) of an activated plugin's
 * providers, as HIDInit.addProvider does for its provider. A failure is logged, as there.
 */
public class USBDriverHandler {

    public void registerDrivers(Provider[] providers) throws PluginEngineException {
        USBDriverInfoRepository repository = USBDriverInfoRepository.getInstance();
        // A null array throws NullPointerException; an empty one registers nothing.
        for (int i = 0; i < providers.length; i++) {
            try {
                repository.register(providers[i]);
            } catch (USBRegistrationException e) {
                e.printStackTrace();
                LoggerUtil.warning("[XPR]USB driver not registered:" + providers[i].getName()
                        + ":" + e.getMessage());
            } catch (USBDriverInfoException e) {
                e.printStackTrace();
                LoggerUtil.warning("[XPR]USB driver not registered:" + providers[i].getName()
                        + ":" + e.getMessage());
            }
        }
    }
}
