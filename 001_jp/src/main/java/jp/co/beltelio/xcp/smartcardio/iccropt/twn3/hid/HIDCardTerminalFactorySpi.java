/*
 * Service class named by HIDTerminalProvider. Its constructor ignores its argument, calls
 * HIDICCGViewMode.getInstance(), and builds one HIDCardTerminals, which finds the reader and
 * starts polling, so each factory instance sets up the device anew.
 */
package jp.co.beltelio.xcp.smartcardio.iccropt.twn3.hid;

import jp.co.beltelio.xcp.iccgrsc.iccropt.twn3.hid.HIDICCGViewMode;
import jp.co.beltelio.xcp.smartcardio.CardTerminals;
import jp.co.beltelio.xcp.smartcardio.TerminalFactorySpi;
import jp.co.beltelio.xcp.util.iccropt.twn3.hid.HIDUtility;

public class HIDCardTerminalFactorySpi extends TerminalFactorySpi {

	private final CardTerminals terminals;

	/**
	 * constructor<br>
	 * @param obj Object
	 */
	public HIDCardTerminalFactorySpi(Object obj) {
		HIDUtility.writeLog("HIDCardTerminalFactorySpi() called");
		HIDICCGViewMode.getInstance();
		this.terminals = new HIDCardTerminals();
	}

	/**
	 * CardTerminalsを取得する<br>
	 * @return
	 */
	protected CardTerminals engineTerminals() {
		return terminals;
	}

}
