/*
 * Keeps one shared instance that, when first created, registers its own HIDICCGViewModeListener
 * with the ICCGViewMode singleton. It then answers isIccgViewMode from the last value that
 * listener received.
 */
package jp.co.beltelio.xcp.iccgrsc.iccropt.twn3.hid;

import jp.co.beltelio.xcp.iccgrsc.ICCGViewMode;

public class  HIDICCGViewMode {
    
    /**
     * instance
     */
    private static HIDICCGViewMode mode = null;
    
    /**
     * listener
     */
    private HIDICCGViewModeListener listener = new HIDICCGViewModeListener();
    
    public static HIDICCGViewMode getInstance() {
        if (mode == null) {
            mode = new HIDICCGViewMode();
        }
        
        return mode;
    }
    
    private HIDICCGViewMode() {
        ICCGViewMode     iccgViewMode = ICCGViewMode.getInstance();
        
        // listenerの追加
        iccgViewMode.addEventListener(listener);
    }
    
    public boolean isIccgViewMode() {
        // Returns false until the listener's fireEvent has run at least once.
        return listener.isIccgViewMode();
    }
    
}
