package jp.co.beltelio.xcp.iccgrsc;

/**
 * Listener of the ICCG view mode: told the mode with the ICCGViewMode itself.
 */
public interface ICCGViewModeListener {

    void fireEvent(ICCGViewMode event);
}
