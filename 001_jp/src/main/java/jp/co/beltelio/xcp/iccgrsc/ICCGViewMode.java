package jp.co.beltelio.xcp.iccgrsc;

import java.util.ArrayList;
import java.util.List;

/**
 * The device's ICCG view mode (one per VM), and the listeners registered for it.
 */
public class ICCGViewMode {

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
}
