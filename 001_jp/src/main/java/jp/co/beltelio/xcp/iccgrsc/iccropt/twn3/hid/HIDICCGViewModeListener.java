/*
 * Receives ICCGViewMode events, stores the event's isIccgViewMode field and logs it through
 * HIDUtility; isIccgViewMode returns the stored value, which is false before the first event.
 */
package jp.co.beltelio.xcp.iccgrsc.iccropt.twn3.hid;

import jp.co.beltelio.xcp.iccgrsc.ICCGViewMode;
import jp.co.beltelio.xcp.iccgrsc.ICCGViewModeListener;
import jp.co.beltelio.xcp.util.iccropt.twn3.hid.HIDUtility;

public class HIDICCGViewModeListener implements ICCGViewModeListener{
    
    private boolean bMode = false;
    
    public void fireEvent(ICCGViewMode event_) {
        
        bMode = event_.isIccgViewMode;
        HIDUtility.writeLog("fireEvent ICCGViewMode:["+bMode+"]");
    }
    
    public boolean isIccgViewMode() {
        return bMode;
    }
}
