/*
 * Static entry points to the accounting plug-in. createContext looks up the single registered
 * AccountingProvider through ServiceManager, has it create an AccountingModule, and initializes
 * that module with the user's credential and extra attributes. Callers then pass the returned
 * module to the query and validation methods and finally to destroyContext. Each query and
 * validation method forwards to the module and rethrows any AccountingException as an
 * AccountingFacadeException with the original as its cause. isEnable applies the same one-provider
 * test as createContext, so it reports whether creation can get past the provider lookup.
 */
package jp.co.beltelio.xcp.accounting.api;

import java.util.Map;

import jp.co.beltelio.xcp.accounting.AccountAttribute;
import jp.co.beltelio.xcp.accounting.AccountingException;
import jp.co.beltelio.xcp.accounting.CurrentImpressionCollection;
import jp.co.beltelio.xcp.accounting.Parameters;
import jp.co.beltelio.xcp.accounting.UpperLimitCollection;
import jp.co.beltelio.xcp.accounting.UserPasswordCredential;
import jp.co.beltelio.xcp.accounting.spi.AccountingModule;
import jp.co.beltelio.xcp.accounting.spi.AccountingProvider;
import jp.co.beltelio.xcp.util.ServiceManager;

/**
 * 課金モジュールを扱うファサード
 */
public class AccountingFacade {
    /**
     * AccountingProviderを取得し、AccountingModuleのインスタンスを生成する.
     * 
     * @param login_name ユーザ名
     * @param password ユーザのパスワード
     * @param addattr 属性値
     * @return AccountingModuleのインスタンス
     * @throws AccountingFacadeException AccountingExceptionのラッパー
     */
    public static AccountingModule createContext(String login_name, String password, Map addattr)
            throws AccountingFacadeException {
        Object[] providers = ServiceManager.getDefault().getAllServices(AccountingProvider.class);

        // Exactly one provider must be registered. Zero providers, or two or more, is a
        // configuration error, and the count goes into the message, so two providers give a
        // message ending in ": 2".
        if (providers.length != 1) {
            throw new AccountingFacadeException(
                "Illegal Configuration: No AccountingProvider or Multiple AccountingProvider is found : "
                    + providers.length);
        }
        AccountingProvider p = (AccountingProvider) providers[0];
        try {
            AccountingModule module = p.createAccountingModule();
            // The module is initialized before it is returned, so the methods below receive an
            // initialized module. If initialize fails, the exception is wrapped and the module is
            // not handed to the caller.
            module.initialize(new UserPasswordCredential(login_name, password), new Parameters(addattr));
            return module;
        } catch (AccountingException e) {
            throw new AccountingFacadeException(e);
        }
    }

    /**
     * 課金モジュールインスタンスの破棄.
     * 
     * @param module AccountingModuleのインスタンス
     */
    public static void destroyContext(AccountingModule module) {
        // Only calls terminate. No AccountingException is declared on this path, so nothing is
        // wrapped here.
        module.terminate();
    }

    /**
     * アカウントIDのリストを取得する.
     * 
     * @param module AccountingModuleのインスタンス
     * @return アカウントIDのリスト
     * @throws AccountingFacadeException AccountingExceptionのラッパー
     */
    public static String[] getAccountIDList(AccountingModule module) throws AccountingFacadeException {
        try {
            return module.getAccountIDList();
        } catch (AccountingException e) {
            throw new AccountingFacadeException(e);
        }
    }

    /**
     * アカウントの使用量の一覧を取得する.
     * 
     * @param module AccountingModuleのインスタンス
     * @return アカウントの使用量の一覧
     * @throws AccountingFacadeException AccountingExceptionのラッパー
     */
    public static CurrentImpressionCollection getCurrentImpressions(AccountingModule module)
            throws AccountingFacadeException {
        try {
            return module.getCurrentImpressions();
        } catch (AccountingException e) {
            throw new AccountingFacadeException(e);
        }
    }

    /**
     * アカウントの使用可能量の上限の一覧を取得する.
     * 
     * @param module AccountingModuleのインスタンス
     * @return アカウントのの使用可能量の上限の一覧
     * @throws AccountingFacadeException AccountingExceptionのラッパー
     */
    public static UpperLimitCollection getUpperLimitCollections(AccountingModule module)
            throws AccountingFacadeException {
        try {
            return module.getUpperLimits();
        } catch (AccountingException e) {
            throw new AccountingFacadeException(e);
        }
    }

    /**
     * 属性値を取得する.
     * 
     * @param module AccountingModuleのインスタンス
     * @return 属性値(マップ)
     * @throws AccountingFacadeException AccountingExceptionのラッパー
     */
    public static Map getAttribute(AccountingModule module) throws AccountingFacadeException {
        try {
            AccountAttribute attr = module.getAttribute();
            // The attribute is returned as a Map view. Reads, remove and clear go straight to the
            // AccountAttribute, while put and putAll throw UnsupportedOperationException.
            return new MapAccountAttributeWrapper(attr);
        } catch (AccountingException e) {
            throw new AccountingFacadeException(e);
        }
    }

    /**
     * アカウントIDの正当性の検証をする.
     * 
     * @param module AccountingModuleのインスタンス
     * @param id 検証対象のアカウントID
     * @throws AccountingFacadeException AccountingExceptionのラッパー
     */
    public static void validateAccountID(AccountingModule module, String id) throws AccountingFacadeException {
        try {
            // validate returns nothing, so a rejected ID can surface only as an
            // AccountingException, which the caller receives as an AccountingFacadeException.
            module.validate(id);
        } catch (AccountingException e) {
            throw new AccountingFacadeException(e);
        }
    }

    /**
     * 課金モジュールが取り付けられているかを検査する.
     * 
     * @return true:取り付けられている, false:取り付けられていない
     */
    public static boolean isEnable() {
        Object[] providers = ServiceManager.getDefault().getAllServices(AccountingProvider.class);
        // True only with exactly one provider, the same condition createContext requires before it
        // creates a module.
        return providers.length == 1;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

}
