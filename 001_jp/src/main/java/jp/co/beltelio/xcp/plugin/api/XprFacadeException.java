/*
 * Checked exception that carries an integer status code. The constants are the facade's own codes,
 * and engine codes and -100 are passed through unchanged.
 */
package jp.co.beltelio.xcp.plugin.api;

/**
 * Facadeから投げられる例外をラップするクラス
 */
public class XprFacadeException extends Exception {

	private static final long serialVersionUID = -1962296460932464308L;

	/** 無事終了 */
	public static final int SUCCESS = 0;

	/** 内部エラー */
	public static final int INTERNAL_ERROR = -1;

	/** 初期化に失敗した */
	public static final int FAILED_INIT = -2;

	/** 不適切な引数 */
	public static final int INVALID_ARGUMENT = -3;

	private final int result;

	public XprFacadeException(int result){
		this.result = result;
	}

	public XprFacadeException(int result, String message){
		super(message);
		this.result = result;
	}



	/**
	 * 状態コードを取得
	 * @return
	 * 	状態コード
	 */
	public int getStatusCode(){
		return result;
	}

}
