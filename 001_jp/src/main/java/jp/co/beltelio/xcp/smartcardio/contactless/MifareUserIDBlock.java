package jp.co.beltelio.xcp.smartcardio.contactless;

/**
 * Mifareカードのユーザーブロックからデータ読み取り指定時に使用する読み取り情報クラス<br>
 */
public class MifareUserIDBlock {
	public static final String Param_SectorNo = "セクタ番号";
	public static final String Param_BlockNo = "ブロック番号";
	public static final String Param_StartAddress = "開始アドレス";
	public static final String Param_EndAddress = "終了アドレス";
	public static final String Param_KeyType = "キータイプ";
	public static final String Param_AuthenticationKey = "認証キー";

	/**
	 * Unused fields hold -1, false or null. Which fields apply is fixed by the constructor used,
	 * and every field is final.
	 */
	public final boolean useUID;		// UIDを使用する場合は true
	public final int useUIDType;		// UIDタイプ
	public final int sectorNo;			// セクタ番号 (UIDを使用しない場合のみ有効)
	public final int blockNo;			// ブロック番号
	public final int readStart;			// 開始位置
	public final int readEnd;			// 終了位置
	public final boolean authentication;// 認証が必要な場合は true
	public final int keyType;			// キータイプ (認証が必要な場合のみ有効)
	public final byte[] authenticationKey;// 認証に使用するキー (認証が必要な場合のみ有効)

	/**
	 * UID指定時のコンストラクタ<br>
	 * @param useUIDType UIDタイプ
	 */
	public MifareUserIDBlock( int useUIDType ) {
		// UID mode sets no sector, block, range or key, and authentication is always off.
		useUID = true;
		this.useUIDType = useUIDType;

		sectorNo = -1;
		blockNo = -1;
		readStart = -1;
		readEnd = -1;
		authentication = false;// UIDを使用する場合は認証不要
		keyType = -1;
		authenticationKey = null;
	}

	/**
	 * UIDを使用しない場合のコストラクタ<br>
	 * @param sectorNo セクタ番号
	 * @param blockNo ブロック番号
	 * @param readStart 開始位置
	 * @param readEnd 終了位置
	 * @param keyType	キータイプ
	 * @param authenticationKey 認証キー
	 */
	public MifareUserIDBlock( int sectorNo, int blockNo, int readStart, int readEnd, int keyType, byte[] authenticationKey ) {
		useUID = false;
		useUIDType = -1;	// 無効は-1
		this.sectorNo = sectorNo;
		this.blockNo = blockNo;
		this.readStart = readStart;
		this.readEnd = readEnd;
		// This form always requires authentication. The key array is kept by reference, so later
		// changes by the caller show through.
		this.authentication = true;
		this.keyType = keyType;
		this.authenticationKey = authenticationKey;
	}
	
	/**
	 * UIDを使用せず、そのまま読み取り情報だけを使用したい場合のコンストラクタ<br>
	 * (認証無し)
	 * @param blockNo ブロック番号
	 * @param readStart 開始位置
	 * @param readEnd 終了位置
	 */
	public MifareUserIDBlock( int blockNo, int readStart, int readEnd ) {
		useUID = false;
		useUIDType = -1;
		// With no sector and no authentication, only the block and the read range are meaningful.
		this.sectorNo = -1;
		this.blockNo = blockNo;
		this.readStart = readStart;
		this.readEnd = readEnd;
		this.authentication = false;
		this.keyType = -1;
		this.authenticationKey = null;
	}

}
