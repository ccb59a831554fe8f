/*
 * Security provider that maps "TerminalFactory.HID" to HIDCardTerminalFactorySpi and publishes the
 * reader's friendly name, type, IDs, interface class and subclass as attributes of that key with
 * suffix .0. VENDER_ID and PRODUCT_ID are kept as bare hex text; HIDCardTerminals parses them, and
 * the attributes add a "0x" prefix.
 */
package jp.co.beltelio.xcp.smartcardio.iccropt.twn3.hid;

import java.security.Provider;

/**
 * カードリーダーが接続された時、 ハードウェア(USB)情報 が一致するかどうか?判定を行う<br>
 *
 */
public class HIDTerminalProvider extends Provider {
	private static final long serialVersionUID = 3873451644435436358L;
	private static final double VERSION = 0.1;
	/**
	 * HIDInit looks this name up in Security before adding the provider.
	 */
	private static final String NAME = "jp.co.beltelio.xcp.smartcardio.hid.HIDTerminalProvider";
	private static final String INFO = "Elatec TWN3 Reader Version HIDPROX plugin";
	private static final String KEY = "TerminalFactory.HID";

	/**
	 * Deviceコード
	 */
	protected static final String VENDER_ID     = "09d8";
	protected static final String PRODUCT_ID    = "0310";

	/**
	 * コンストラクタ<br>
	 * TERMINAL_FACTORYクラスをロードする
	 */
	public HIDTerminalProvider() {
		super(NAME, VERSION, INFO);
		this.put(KEY, HIDCardTerminalFactorySpi.class.getName());
		this.put(KEY + ".FriendlyName.0", "Elatec TWN3 HIDPROX");
		this.put(KEY + ".Type.0", "Contactless");
		this.put(KEY + ".VendorID.0", "0x" + VENDER_ID);
		this.put(KEY + ".ProductID.0", "0x" + PRODUCT_ID);
		this.put(KEY + ".InterfaceClass.0", "0x03");
		this.put(KEY + ".InterfaceSubClass.0", "0x01");
	}
}
