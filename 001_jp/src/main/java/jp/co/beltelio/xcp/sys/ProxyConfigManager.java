/*
 * Singleton subscriber whose onMessage writes one host and port to both the http and https proxy
 * system properties. The change is global to the JVM and the body is logged afterwards.
 */
package jp.co.beltelio.xcp.sys;

import java.util.logging.Logger;

import jp.co.beltelio.xcp.message.DefaultTopic;
import jp.co.beltelio.xcp.message.Message;
import jp.co.beltelio.xcp.message.MessageException;
import jp.co.beltelio.xcp.message.MessageSubscriber;
import jp.co.beltelio.xcp.message.Topic;

/**
 * Subscriber on "proxy": sets the HTTP and HTTPS proxy system properties from a "host:port"
 * body, and clears them on an empty body.
 */
public class ProxyConfigManager implements MessageSubscriber {

    private static final Topic TOPIC = new DefaultTopic("proxy");

    private static final ProxyConfigManager instance = new ProxyConfigManager();

    private static final String[] SCHEMES = new String[] {"http", "https"};

    /**
     * If the framework-wide logger-name property is set, this logging goes to that shared logger;
     * otherwise it goes to this class's name.
     */
    private String loggerName = System.getProperty("jp.co.beltelio.xcp.framework.loggername",
            ProxyConfigManager.class.getName());

    private Logger logger = Logger.getLogger(loggerName);

    public static ProxyConfigManager getInstance() {
        return instance;
    }

    public Topic getTopic() {
        return TOPIC;
    }

    public void onMessage(final Message message) throws MessageException {
        // A null body is treated like an empty one, so it clears the properties.
        String body = message.getBody() == null ? "" : message.getBody().trim();
        // The last colon splits host from port. For example, "gw:8080" gives host "gw" and port
        // "8080".
        int colon = body.lastIndexOf(':');
        // No colon (-1) or a leading colon (0) means there is no host, and the message is refused
        // before any property changes. A trailing colon passes and sets an empty port.
        if (body.length() > 0 && colon <= 0) {
            throw new MessageException("not host:port: " + body);
        }
        for (int i = 0; i < SCHEMES.length; i++) {
            if (body.length() == 0) {
                System.clearProperty(SCHEMES[i] + ".proxyHost");
                System.clearProperty(SCHEMES[i] + ".proxyPort");
            } else {
                System.setProperty(SCHEMES[i] + ".proxyHost", body.substring(0, colon));
                System.setProperty(SCHEMES[i] + ".proxyPort", body.substring(colon + 1));
            }
        }
        logger.info("proxy:" + body);
    }
}
