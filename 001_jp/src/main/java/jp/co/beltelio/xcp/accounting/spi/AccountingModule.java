package jp.co.beltelio.xcp.accounting.spi;

import jp.co.beltelio.xcp.accounting.AccountAttribute;
import jp.co.beltelio.xcp.accounting.AccountingException;
import jp.co.beltelio.xcp.accounting.CurrentImpressionCollection;
import jp.co.beltelio.xcp.accounting.Parameters;
import jp.co.beltelio.xcp.accounting.UpperLimitCollection;
import jp.co.beltelio.xcp.accounting.UserPasswordCredential;

/**
 * AccountingModuleのインタフェース.
 */
public interface AccountingModule {

    /**
     * 初期化 セッション開始時に最初に呼ばれる.
     * 
     * @param newCredential 資格情報
     * @param newParameters パラメータ
     * @throws AccountingException  課金に関する例外クラス
     */
    public abstract void initialize(UserPasswordCredential newCredential, Parameters newParameters)
            throws AccountingException;

    /**
     * アカウントIDのチェックを行う.<br>
     * IDの形式(桁数・使える文字) IDの管理対象(存在するか)をｃヘック
     * 
     * @param accountID アカウントID 
     * @throws AccountingException 課金に関する例外クラス
     */
    public abstract void validate(String accountID) throws AccountingException;

    /**
     * アカウントIDの一覧を取得する.
     * 
     * @return アカウントIDのリスト
     * @throws AccountingException 課金に関する例外クラス
     */
    public abstract String[] getAccountIDList() throws AccountingException;

    /**
     * ユーザに対するアカウントID毎ののカウント値のリストを取得する.<br>
     * カウント値が 自ユニット以外の使用量も含まれるように
     * 
     * @return アカウントのカウント値のリスト
     * @throws AccountingException 課金に関する例外クラス
     */
    public abstract CurrentImpressionCollection getCurrentImpressions()
            throws AccountingException;

    /**
     * ユーザに対するアカウントID毎の使用可能量上限のリストを取得する.
     * 
     * @return 上限値のリスト
     * @throws AccountingException 課金に関する例外クラス
     */
    public abstract UpperLimitCollection getUpperLimits()
            throws AccountingException;

    /**
     * 属性情報を取得する.
     * 
     * @return 属性情報を格納しているAccountAttribute
     * @throws AccountingException 課金に関する例外クラス
     */
    public abstract AccountAttribute getAttribute() throws AccountingException;

    /**
     * 終了処理.
     */
    public abstract void terminate();
}
