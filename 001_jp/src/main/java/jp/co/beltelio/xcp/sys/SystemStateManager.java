/*
 * Singleton subscriber for the "systemstate" topic whose only action is to log each message body
 * at INFO. It keeps no state and throws nothing of its own.
 */
package jp.co.beltelio.xcp.sys;

import java.util.logging.Logger;

import jp.co.beltelio.xcp.message.DefaultTopic;
import jp.co.beltelio.xcp.message.Message;
import jp.co.beltelio.xcp.message.MessageSubscriber;
import jp.co.beltelio.xcp.message.Topic;

/**
 * Subscriber on "systemstate": logs the device's state.
 */
public class SystemStateManager implements MessageSubscriber {

    private static final Topic TOPIC = new DefaultTopic("systemstate");

    private static final SystemStateManager instance = new SystemStateManager();

    /**
     * Read when the instance is built: if the framework logger-name property is set, these lines
     * go to that shared logger.
     */
    private String loggerName = System.getProperty("jp.co.beltelio.xcp.framework.loggername",
            SystemStateManager.class.getName());

    private Logger logger = Logger.getLogger(loggerName);

    public static SystemStateManager getInstance() {
        return instance;
    }

    public Topic getTopic() {
        return TOPIC;
    }

    public void onMessage(final Message message) {
        logger.info("system state:" + message.getBody());
    }
}
