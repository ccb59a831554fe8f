/*
 * Singleton subscriber for the "keystore" topic. Each message body is trimmed and parsed as a
 * decimal purpose number. That number becomes a single KeyStoreEvent handed to every registered
 * listener, in registration order. Adding a listener and snapshotting the list both lock the
 * instance.
 */
package jp.co.beltelio.xcp.sys;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.co.beltelio.xcp.message.DefaultTopic;
import jp.co.beltelio.xcp.message.Message;
import jp.co.beltelio.xcp.message.MessageException;
import jp.co.beltelio.xcp.message.MessageSubscriber;
import jp.co.beltelio.xcp.message.Topic;

/**
 * Subscriber on "keystore": hands a KeyStoreEvent of the body's purpose number to every listener.
 */
public class KeyStoreEventManager implements MessageSubscriber {

    private static final Topic TOPIC = new DefaultTopic("keystore");

    private static final KeyStoreEventManager instance = new KeyStoreEventManager();

    private final List listeners = new ArrayList();

    public static KeyStoreEventManager getInstance() {
        return instance;
    }

    public synchronized void addKeyStoreEventListener(final KeyStoreEventListener listener) {
        listeners.add(listener);
    }

    public Topic getTopic() {
        return TOPIC;
    }

    public void onMessage(final Message message) throws MessageException {
        KeyStoreEvent event;
        try {
            event = new KeyStoreEvent(Integer.parseInt(message.getBody().trim()));
        } catch (NumberFormatException e) {
            // Example: a body of " 3 " gives purpose 3, while "abc" ends here and no listener is
            // called.
            throw new MessageException("not a purpose: " + message.getBody());
        }
        List list;
        synchronized (this) {
            // Copying under the lock lets listeners run without holding it. A listener added
            // during delivery does not disturb the current loop and is first called on the next
            // message.
            list = new ArrayList(listeners);
        }
        for (Iterator it = list.iterator(); it.hasNext();) {
            ((KeyStoreEventListener) it.next()).onKeyStoreChanged(event);
        }
    }
}
