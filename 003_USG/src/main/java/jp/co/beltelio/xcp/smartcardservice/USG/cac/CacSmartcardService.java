/*
 * Reads certificates and runs private-key operations on a CAC card by sending APDUs built by
 * CacCommandAPDUFactory through the inherited transmit. Certificate retrieval runs selectEF, then
 * readBuffer, then inflates the result when its first byte flags compression, so each read depends
 * on the EF selected just before it on the same channel. Key operations select the key's EF and
 * then stream the input in 128-byte SECURITY OPERATION chunks. The factory and logger fields are
 * set once in the constructor and shared by every method, and subclasses override the select, read
 * and key-operation steps for older cards.
 */
package jp.co.beltelio.xcp.smartcardservice.USG.cac;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import jp.co.beltelio.xcp.smartcardio.CardChannel;
import jp.co.beltelio.xcp.smartcardio.CommandAPDU;
import jp.co.beltelio.xcp.smartcardio.ResponseAPDU;
import jp.co.beltelio.xcp.smartcardservice.CardServiceAttributes;
import jp.co.beltelio.xcp.smartcardservice.SmartCardException;
import jp.co.beltelio.xcp.smartcardservice.USG.BaseCertificateHandle;
import jp.co.beltelio.xcp.smartcardservice.USG.BasePrivateKeyHandle;
import jp.co.beltelio.xcp.smartcardservice.USG.BaseSmartcardService;
import jp.co.beltelio.xcp.smartcardservice.USG.Logger;
import jp.co.beltelio.xcp.smartcardservice.USG.TransmitException;

/**
 * CACカードに対応した{@link jp.co.beltelio.xcp.smartcardservice.SmartCardService}デフォルト実装です。<br/>
 * 代表的なDoDカードの一つであるCACカードに対応した共通ロジックを実装します。
 */
public class CacSmartcardService extends BaseSmartcardService
{
	/** CACアプレットのAID */
	static final byte[] AID_OF_CAC = new byte[] {(byte)0xa0, 0x00, 0x00, 0x00, 0x79, 0x01, 0x00};
	
	/** 1回の読み出し最大サイズ */
	static final int ONE_FETCH_SIZE = 0xff;

	/** V-Bufferの識別子 */
	static final int BUFFER_TYPE_V = 2;
	
	/** APDUコマンドデータを生成するファクトリ */
	protected CacCommandAPDUFactory factory = null;
	
	/** デバッグ用ロガー */
	protected Logger logger = null;

	/**
	 * The factory is created inline for the superclass and then fetched back and cast, so the
	 * superclass and this class use the same instance; setLogger must run before any byte[] SELECT
	 * EF command is built, because that overload writes to the factory's logger.
	 */
	protected CacSmartcardService(CardChannel channel)
	{
		super(channel, new CacCommandAPDUFactory());
		logger = new Logger(Logger.LOG_WARN);
		factory = (CacCommandAPDUFactory) getCommandAPDUFactory();
		factory.setLogger(logger);
	}

	/**
	 * {@inheritDoc}
	 */
	public CardServiceAttributes getAttributes() throws SmartCardException
	{
		return new CardServiceAttributes();
	}
	
	/**
	 * {@inheritDoc}
	 */
	public String getName() throws SmartCardException
	{
		return "CAC card";
	}

	/**
	 * 指定されたターゲットに対応するコンテナから、そのコンテナに格納されているDER形式の証明書データを取得します。<br/>
	 * @param target ターゲット
	 * @return DER形式の証明書データ
	 */
	@Override
	public byte[] getDERCertificate(BaseCertificateHandle target) throws SmartCardException
	{
		int fid = target.getId();
		int pkcs15Id = target.getTag();
		
		selectEF(fid, pkcs15Id);
		// The first byte acts as a compression flag: with value 1 the rest is Deflate data,
		// otherwise the buffer is returned as read, flag byte included; an empty buffer fails on
		// the index check.
		byte[] certificate = readBuffer();
		
		if (certificate[0] == 1) {
			certificate = decompress(certificate);
		}
		
		return certificate;
	}

	/**
	 * 指定されたEFをSELECTします。
	 * @param efId 各EFの識別子
	 * @param optionalDataObjectId EFを識別する変数です。この実装では使用しません。
	 */
	protected void selectEF(int efId, int optionalDataObjectId) throws TransmitException, SmartCardException
	{
		// Only the two low bytes of efId are used, high byte first, as the file identifier of the
		// command.
		ResponseAPDU response = transmit(factory.createSelectEfCommand(efId));
		if (response.getSW() != 0x9000) {
			throw new SmartCardException("Can not SELECT EF(" + Integer.toHexString(efId) + ") of AID(" + toHexString(AID_OF_CAC) + ")");
		}
	}
	
	/**
	 * SELECTされているオブジェクトのVバッファを読み出します。
	 * @return Vバッファの内容
	 */
	protected byte[] readBuffer() throws SmartCardException
	{
		// Inputは最初の2バイトを除いて、READ VBUFFERで読み出す
		ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
		try {
			// The loop counter is the card-side offset, which starts after the 2 bytes the V
			// buffer reserves, and it advances by the bytes actually returned rather than by the
			// requested size. With a size of 600 and full replies, the requests are (offset 2, 255
			// bytes), (257, 255) and (512, 90), and the loop ends at 602.
			int bufferSize = getVBufferSize();
			for (int ioc = 2; ioc < (bufferSize + 2); ) {
				int ioSize = (bufferSize - (ioc - 2));
				if (ioSize > ONE_FETCH_SIZE) {
					ioSize = ONE_FETCH_SIZE;
				}
				// The offset travels in P1 and P2, high byte first, and the requested length is at
				// most 255 (ONE_FETCH_SIZE).
				ResponseAPDU response = transmit(factory.createReadVBufferCommand(BUFFER_TYPE_V, ioc, ioSize));
				
				if (response.getSW() != 0x9000) {
					throw new SmartCardException("Unexpected EOF");
				}
				byte[] fetchedData = response.getData();
				ioc += fetchedData.length;
				dataStream.write(fetchedData);
			}
		} catch (IOException ioe) {
			throw new SmartCardException(ioe);
		}
		
		return dataStream.toByteArray();
	}

	/**
	 * 選択されているEFのVバッファサイズを取得します。
	 * @return Vバッファサイズ
	 */
	private int getVBufferSize() throws SmartCardException
	{
		// まずGET BUFFER SIZEでVバッファサイズを取得
		ResponseAPDU response = transmit(factory.createGetBufferSizeCommand(BUFFER_TYPE_V));

		if (response.getSW() != 0x9000) {
			throw new SmartCardException("Can not fetch buffer size: " + Integer.toHexString(response.getSW()));
		}

		byte[] sizeBuffer = response.getData();
		// The size comes back little-endian in the first two data bytes: data {0x34, 0x12} gives
		// 0x1234 = 4660.
		return ((sizeBuffer[1] & 0xFF) << 8) + ((sizeBuffer[0] &0xFF) << 0);
	}
	
	private byte[] decompress(byte[] certificate) throws SmartCardException
	{
		// CACは証明書を1バイトの圧縮フラグを加えて、さらにDeflate圧縮している。
		// そこで、解凍する必要がある。解凍後のサイズは入力の16倍以内であるという前提をおく。
		Inflater decompresser = new Inflater();
		// Byte 0 is the compression flag, so inflation starts at offset 1.
		decompresser.setInput(certificate, 1, certificate.length - 1);
		// A single inflate call writes into a buffer 16 times the input size: a 100-byte input
		// gets 1600 bytes of room, and output beyond that is not read.
		byte[] result = new byte[certificate.length * 16];

		int resultLength;
		try {
			resultLength = decompresser.inflate(result);
		} catch (DataFormatException dfe) {
			throw new SmartCardException(dfe);
		}
		decompresser.end();

		// The result is trimmed to the bytes inflate reported.
		certificate = new byte[resultLength];
		System.arraycopy(result, 0, certificate, 0, resultLength);

		return certificate;
	}

	protected static String toHexString(byte[] data)
	{
		StringBuffer str = new StringBuffer();
		for (int i = 0; i < data.length; i++) {
			str.append(Integer.toHexString((data[i] >> 4) & 0x0F));
			str.append(Integer.toHexString((data[i] >> 0) & 0x0F));
		}
		return str.toString();
	}
	
	
	/**
	 * {@inheritDoc}
	 * 
	 * 指定されたデータオブジェクトのEFをSELECTし、成功した場合にtrueを返します。
	 */
	@Override
	protected boolean hasOptionalDataObject(int dataObjectId, int optionalDataObjectId) throws SmartCardException, TransmitException
	{
		boolean result = false;
		byte[] rawFid = {
			(byte)((dataObjectId >> 8) & 0xFF),
			(byte)((dataObjectId >> 0) & 0xFF)};
		// optionalDataObjectId is ignored, and when the probe succeeds it leaves that EF selected
		// on the card.
		ResponseAPDU response = transmit(factory.createSelectEfCommand(rawFid));
        
		if (response.getSW() == 0x9000) {
			result = true;
		} else {
			result = false;
		}

		return result;
	}
	
	
	/**
	 * セキュリティ操作に送信するデータを生成します。<br/>
	 * 指定されたデータの指定範囲をそのまま切り出します。
	 * @see BaseSmartcardService#createSecurityOperationData(byte[], int, int)
	 */
	@Override
	protected byte[] createSecurityOperationData(byte[] data, int offset, int length)
	{
		byte[] result = new byte[length];
		// Range errors in offset or length surface as the array-copy exception.
		System.arraycopy(data, offset, result, 0, length);
		
		return result;
	}

	/**
	 * CompuerSignature処理の結果として返されるデータから署名本体を取り出します。<br/>
	 */
	@Override
	protected byte[] getRawDataFromSecurityOperationResult(CommandAPDU commandAPDU, ResponseAPDU responseAPDU) throws TransmitException
	{
		// 多くの場合は、応答データがそのまま署名本体のようだが、Leが小さいとき桁あふれが発生することを考えたら、そのあたりを考慮する必要があるか？
		return responseAPDU.getData();
	}
	
	/**
	 * SEとして発行したAPDUコマンドのレスポンスのステータス情報をチェックします。CompuerSiganture処理
	 */
	@Override
	protected void checkSecurityOperationResponse(CommandAPDU command, ResponseAPDU response) throws TransmitException
	{
		// Any status other than 9000 is reported with both APDUs attached.
		if (response.getSW() != 0x9000) {
			throw new TransmitException(command, response, "illigal response");
		}
	}
	
	/**
	 * Selects the key's EF and then sends the input in 128-byte pieces: every piece except the
	 * last uses P1 0x80 and the last uses P1 0x00. When the length divides evenly, one full piece
	 * is kept back as the last. For 256 bytes this sends one 0x80 piece and one final 128-byte
	 * piece, and for 300 bytes it sends two 0x80 pieces and a final 44-byte piece. Only the final
	 * response is returned.
	 */
	@Override
	protected ResponseAPDU executeSecurityOperation(BasePrivateKeyHandle keyHandle, byte[] cipher) throws SmartCardException
	{
		CommandAPDU command;
		ResponseAPDU response;

		// EFを選択
		command = factory.createSelectEfCommand(keyHandle.getId());
		response = transmit(command);
		
		if (response.getSW() != 0x9000) {
			throw new SmartCardException("Can not select EF: " + keyHandle.getObjectId());
		}

		// コマンドデータは0x80ずつ区切って送信
		final int MTU = 0x80;
		int transactions = cipher.length / MTU;
		int lastChunk = cipher.length % MTU;

		// ちょうど割り切れるときは、最後のMTU分を終端として送信する
		if (lastChunk == 0) {
			transactions--;
			lastChunk = MTU;
		}
		
		// 最後を除いて、128バイトで送信
		byte[] chunk;
		for (int i=0; i < transactions; i++) {
			chunk = new byte[MTU];
			System.arraycopy(cipher, i*MTU, chunk, 0, MTU);
			command = factory.createFragmentedSecurityOperation(chunk);
			response = transmit(command);
			
			if (response.getSW() != 0x9000) {
				throw new SmartCardException("Transfer fail");
			}
		}
		
		// 残りのデータ
		chunk = new byte[lastChunk];
		System.arraycopy(cipher, MTU*transactions, chunk, 0, lastChunk);
		command = factory.createSecurityOperation(chunk);
		response = transmit(command);
		if (response.getSW() != 0x9000) {
			throw new SmartCardException("Transfer fail");
		}
		
		return response;
	}
	
	/**
	 * {@inheritDoc}<br/>
	 * 未対応
	 */
	public String getUniqueId() throws SmartCardException
	{
		return UNSPECIFIED_CAC_ID;
	}
	
	static final String UNSPECIFIED_CAC_ID = "UNSPECIFIED CAC ID";
	
	/**
	 * {@inheritDoc}<br/>
	 * 常に空のデータを返します。
	 */
	@Override
	protected byte[] getCardObject(int aid, int objectId) throws SmartCardException {
		// Returns the same shared zero-length array on every call.
		return NIL;
	}
	static final byte[] NIL = new byte[0];
}
