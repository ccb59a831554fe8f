package jp.co.beltelio.xcp.iccgrsc;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.co.beltelio.xcp.message.DefaultTopic;
import jp.co.beltelio.xcp.message.Message;
import jp.co.beltelio.xcp.message.MessageSubscriber;
import jp.co.beltelio.xcp.message.Topic;

/**
 * The device's ICCG view mode (one per VM), and the listeners registered for it. Subscriber on
 * "iccgviewmode": a body of "true" or "false" sets the mode and tells every listener.
 */
public class ICCGViewMode implements MessageSubscriber {

    private static final Topic TOPIC = new DefaultTopic("iccgviewmode");

    private static final ICCGViewMode instance = new ICCGViewMode();

    /** true while the device is in ICCG view mode. */
    public boolean isIccgViewMode = false;

    private final List listeners = new ArrayList();

    public static ICCGViewMode getInstance() {
        return instance;
    }

    public void addEventListener(ICCGViewModeListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public Topic getTopic() {
        return TOPIC;
    }

    public void onMessage(final Message message) {
        List list;
        synchronized (listeners) {
            isIccgViewMode = Boolean.valueOf(message.getBody()).booleanValue();
            list = new ArrayList(listeners);
        }
        for (Iterator it = list.iterator(); it.hasNext();) {
            ((ICCGViewModeListener) it.next()).fireEvent(this);
        }
    }
}
