package jp.co.beltelio.xcp.security.action;

import java.security.Provider;
import java.security.Security;
import java.util.Map;

import jp.co.beltelio.xcp.security.NoSuchAlgorithmException;

/**
 * 認証プロバイダのアクションのファクトリ。
 * プロバイダは "ActionFactory.&lt;認証プロバイダ識別子&gt;" に、このクラスを継承し
 * 引数なしの public コンストラクタを持つクラスを登録する。
 */
public abstract class ActionFactory {

    /**
     * 認証プロバイダ識別子のアクションファクトリを取得する。
     *
     * @param type 認証プロバイダ識別子。
     * @param provider 探すプロバイダ。null のときは登録済みのすべてのプロバイダから探す。
     * @return アクションファクトリ。
     * @throws NoSuchAlgorithmException 見つからないとき。
     */
    public static ActionFactory getInstance(String type, Provider provider) throws NoSuchAlgorithmException {
        Provider[] providers = (provider == null) ? Security.getProviders() : new Provider[] {provider};
        for (int i = 0; i < providers.length; i++) {
            Provider.Service service = providers[i].getService("ActionFactory", type);
            if (service != null) {
                try {
                    return (ActionFactory) service.newInstance(null);
                } catch (java.security.NoSuchAlgorithmException e) {
                    throw new NoSuchAlgorithmException(e.getMessage());
                }
            }
        }
        throw new NoSuchAlgorithmException("ActionFactory." + type + " is not found");
    }

    /**
     * アクションを取得する。
     *
     * @param actionName アクション名。
     * @param params アクションの引数。
     * @return アクション。
     */
    public abstract Action getAction(String actionName, Map params);
}
