/*
 * Publishes messages on three topics through a DefaultMessagePublisher with four subscribers and
 * checks that each message reaches only the subscribers of its topic. A timezone message changes
 * the JVM default TimeZone. A keystore message reaches KeyStoreEventManager, which passes it to
 * listeners as an event whose purpose is the text as a number. Proxy messages set or clear the
 * http and https proxy system properties.
 */
package jp.co.beltelio.xcp.message;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

import jp.co.beltelio.xcp.sys.KeyStoreEvent;
import jp.co.beltelio.xcp.sys.KeyStoreEventListener;
import jp.co.beltelio.xcp.sys.KeyStoreEventManager;
import jp.co.beltelio.xcp.sys.ProxyConfigManager;
import jp.co.beltelio.xcp.sys.TimeZoneHandler;

class MessagePublisherTest {

    @Test
    void eachMessageReachesOnlyTheSubscribersOfItsTopic() {
        final List purposes = new ArrayList();
        // The listener records the purpose of each keystore event, so the list size counts
        // keystore deliveries.
        KeyStoreEventManager.getInstance().addKeyStoreEventListener(new KeyStoreEventListener() {
            public void onKeyStoreChanged(KeyStoreEvent event) {
                purposes.add(new Integer(event.getPurpose()));
            }
        });
        MessagePublisher publisher = new DefaultMessagePublisher();
        // A failing subscriber first: the others still get the message.
        publisher.addSubscriber(new MessageSubscriber() {
            public Topic getTopic() {
                return new DefaultTopic("keystore");
            }
            public void onMessage(Message message) throws MessageException {
                // KeyStoreEventManager still receives the message after this subscriber throws, as
                // the later purposes check shows.
                throw new MessageException("refused");
            }
        });
        publisher.addSubscriber(KeyStoreEventManager.getInstance());
        publisher.addSubscriber(ProxyConfigManager.getInstance());
        publisher.addSubscriber(new TimeZoneHandler());
        TimeZone zone = TimeZone.getDefault();
        try {
            publisher.publish(new Message(new DefaultTopic("timezone"), "Asia/Tokyo"));
            assertEquals("Asia/Tokyo", TimeZone.getDefault().getID());
            // The timezone message did not reach the keystore listener.
            assertEquals(0, purposes.size());

            publisher.publish(new Message(new DefaultTopic("keystore"), "0"));
            // Text "0" arrives as purpose 0.
            assertEquals(java.util.Arrays.asList(new Integer[] {new Integer(0)}), purposes);
            // The keystore message left the proxy properties untouched.
            assertNull(System.getProperty("https.proxyHost"));

            publisher.publish(new Message(new DefaultTopic("proxy"), "127.0.0.1:3128"));
            assertEquals("127.0.0.1", System.getProperty("http.proxyHost"));
            assertEquals("3128", System.getProperty("https.proxyPort"));
            // Empty text removes the proxy properties again.
            publisher.publish(new Message(new DefaultTopic("proxy"), ""));
            assertNull(System.getProperty("http.proxyHost"));
            // Neither proxy message reached the keystore listener or changed the time zone.
            assertEquals(1, purposes.size());
            assertEquals("Asia/Tokyo", TimeZone.getDefault().getID());
        } finally {
            // The default TimeZone is JVM-wide, so it is put back even when an assertion fails.
            TimeZone.setDefault(zone);
        }
    }
}
