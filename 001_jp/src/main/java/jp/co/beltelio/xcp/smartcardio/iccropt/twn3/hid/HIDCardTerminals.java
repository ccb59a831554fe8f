/*
 * Finds the reader by the vendor and product IDs from HIDTerminalProvider and holds at most one
 * HIDCardTerminal. If the device is absent or setup throws JNIUSBException, the list stays empty
 * and only a log entry is written. A found terminal gets index 0 in its name and starts polling at
 * once.
 */
package jp.co.beltelio.xcp.smartcardio.iccropt.twn3.hid;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.co.beltelio.xcp.jniusb.JNIUSBException;
import jp.co.beltelio.xcp.jniusb.USBCore;
import jp.co.beltelio.xcp.jniusb.USBDeviceInfo;
import jp.co.beltelio.xcp.smartcardio.CardException;
import jp.co.beltelio.xcp.smartcardio.CardTerminals;
import jp.co.beltelio.xcp.util.iccropt.twn3.hid.HIDUtility;

public class HIDCardTerminals extends CardTerminals {
	private List cardTerminalList = new ArrayList();

	public HIDCardTerminals() {
		// Both IDs are kept as hex text in HIDTerminalProvider, so they are parsed in base 16.
		int deviceCode = Integer.parseInt(HIDTerminalProvider.VENDER_ID, 16);
		int productCode = Integer.parseInt(
			HIDTerminalProvider.PRODUCT_ID, 16);

		USBDeviceInfo deviceInfo = null;
		String temp;
		try {
			deviceInfo = USBCore.findDevice(deviceCode, productCode);
			if (deviceInfo == null) {
				temp =
					"USBCore.findDevice return null";
				HIDUtility.writeLog(temp);
			} else {
				HIDCardTerminal cardTerminal = null;
				cardTerminal = new HIDCardTerminal( deviceInfo, cardTerminalList.size()  );
				cardTerminalList.add(cardTerminal);
				// Polling starts at once and runs until close().
				cardTerminal.startPolling();
			}
		} catch (JNIUSBException ee) {
			temp = "HIDCardTerminals() catch JNIUSBException";
			HIDUtility.writeLog( new StringBuffer(temp).append(":").append( ee.toString() ).toString());
		}
	}

	/**
	 * 現在認識されてるカードリーダーの一覧を取得する<br>
	 * このメソッドはブロッキングされない<br>
	 * @param state ALLのみ
	 * @return カードリーダーのList ALL以外ではnull返却
	 * @throws CardException
	 */
	public List list(State state) throws CardException {
		if (state == null) {
			throw new NullPointerException();
		}

		// Only ALL is served, as a read-only view of the live list; any other state returns null.
		if (state == State.ALL) {
			return Collections.unmodifiableList(cardTerminalList);
		} else {
			return null;
		}
	}

	/**
	 * カードリーダー状態変化待ち(未対応)<br>
	 * @param timeout　タイムアウトまでの時間(msec単位)
	 * @return　常にfalse
	 * @throws CardException
	 */
	public boolean waitForChange(long timeout) throws CardException {
		// Never waits; returns false at once.
		return false;
	}

}
