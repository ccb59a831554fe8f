package jp.co.beltelio.xcp.accounting.spi;

import jp.co.beltelio.xcp.accounting.AccountingException;

/**
 * 課金モジュールのインタフェース.<br>
 * インスタンスの生成を行う.
 */
public interface AccountingProvider {

    /**
     * AccountingModuleのインスタンスを生成する.
     * 
     * @return AccountingModuleのインスタンス
     * @throws AccountingException 課金モジュールに関する例外クラス
     */
    AccountingModule createAccountingModule() throws AccountingException;
}
