/*
 * Checked exception for failures of the native certificate store; it carries a message and an
 * integer error number, which getErrNo returns and toString appends.
 */
package jp.co.beltelio.xcp.sys.cert;

/**
 * 証明書管理ライブラリ(VKCM)アクセスの例外の詳細情報を保持する。<br>
 * ライブラリからのネイティブコードの例外を含んでいる。<br>
 */
public class CertificateFacadeException extends  Exception {

    /**
     * serialVersionUID
     */
    private static final long serialVersionUID = -9090433369609481313L;

    /**
     * エラー番号
     */
    private int errno;

    /**
     * CertificateFacadeExceptionを構築する。
     *
     * @param errmsg エラーメッセージ
     */
    public CertificateFacadeException(String errmsg){
        // String.valueOf turns a null message into the text "null", so getMessage never returns
        // null.
        super(String.valueOf(errmsg));
        // Zero stands for "no error number given".
        this.errno = 0;
    }

    /**
     * CertificateFacadeExceptionを構築する。
     *
     * @param errmsg エラーメッセージ
     * @param errno エラーナンバー
     */
    public CertificateFacadeException(String errmsg, int errno){
        super(String.valueOf(errmsg));
        this.errno = errno;
    }

    /**
     * エラーナンバーの取得。<br>
     * 関数別のエラーナンバー定義と内容に関しては各定義を参照して下さい。
     *
     * @return errno エラーナンバー
     */
    public int getErrNo(){
        return this.errno;
    }

    /**
     * エラーメッセージとエラーナンバーの概要<br>
     *
     * @return Exception詳細情報
     */
    @Override
    public String toString(){
        // Standard Throwable text, then a new line and the number: message x with errno 5 gives
        // the class name, ": x", then a line " Error: 5".
        StringBuffer sb = new StringBuffer();
        sb.append(super.toString());
        sb.append("\n");
        sb.append(" Error: ");
        sb.append(this.errno);
        return sb.toString();
    }
}
