/*
 * Subscribers added with addSubscriber receive published messages whose topic equals their own.
 * The lock is held only while the list is copied, so subscribers run outside it.
 */
package jp.co.beltelio.xcp.message;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Hands a message to each subscriber whose topic equals the message's. A subscriber's exception
 * is logged and the others still get the message.
 */
public class DefaultMessagePublisher implements MessagePublisher {

    /**
     * The logger name comes from this system property, or defaults to this class's name.
     */
    private String loggerName = System.getProperty("jp.co.beltelio.xcp.framework.loggername",
            DefaultMessagePublisher.class.getName());

    private Logger logger = Logger.getLogger(loggerName);

    private final List subscribers = new ArrayList();

    public synchronized void addSubscriber(final MessageSubscriber subscriber) {
        subscribers.add(subscriber);
    }

    public void publish(final Message message) {
        List list;
        synchronized (this) {
            // Because delivery walks a snapshot, subscribers added during delivery first receive
            // the next message.
            list = new ArrayList(subscribers);
        }
        for (Iterator it = list.iterator(); it.hasNext();) {
            MessageSubscriber subscriber = (MessageSubscriber) it.next();
            // Topics are compared with equals, so two DefaultTopic instances with the same name
            // match.
            if (!subscriber.getTopic().equals(message.getTopic())) {
                continue;
            }
            try {
                subscriber.onMessage(message);
            } catch (Exception e) {
                logger.log(Level.WARNING, message.getTopic() + ":" + message.getBody(), e);
            }
        }
    }
}
