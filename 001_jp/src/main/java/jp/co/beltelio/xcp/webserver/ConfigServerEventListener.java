/*
 * Restarts the config server when the key store changes, so a running server picks up new
 * certificates. Only events with purpose 0 are acted on, and only while ConfigServer reports it
 * has started. A failure during launch is logged as a warning rather than passed back to the event
 * source.
 */
package jp.co.beltelio.xcp.webserver;

import java.util.logging.Logger;

import jp.co.beltelio.xcp.sys.KeyStoreEvent;
import jp.co.beltelio.xcp.sys.KeyStoreEventListener;

/**
 * KeyStoreEventを受け取るListenerクラス<br>
 * KeyStoreの更新が発生した場合、起動中のConfigServerを再起動する<br>
 */
public class ConfigServerEventListener implements KeyStoreEventListener {
    private static String loggerName = System.getProperty("jp.co.beltelio.xcp.framework.loggername", ConfigServerEventListener.class.getName());
    private static Logger logger = Logger.getLogger(loggerName);
    
    public void onKeyStoreChanged(KeyStoreEvent keyStoreEvent) {
        try {
            if (keyStoreEvent.getPurpose() != 0) {
                return;
            }
            
            if (ConfigServer.getInstance().isStarted()) {
                logger.info("ConfigServer restert");
                ConfigServer.launch();
            }
        } catch (Exception e) {
            logger.warning("ConfigServer launch error : " + e.getMessage());
        }
    }
}
