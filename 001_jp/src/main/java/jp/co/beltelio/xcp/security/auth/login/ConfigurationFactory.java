package jp.co.beltelio.xcp.security.auth.login;

import java.security.Provider;

import javax.security.auth.login.Configuration;

import jp.co.beltelio.xcp.security.NoSuchAlgorithmException;

/**
 * 登録済みのプロバイダから JAAS Configuration を取得する。
 */
public class ConfigurationFactory {

    /**
     * 認証プロバイダ識別子の JAAS Configuration を取得する。
     *
     * @param type 認証プロバイダ識別子 ("Configuration.&lt;type&gt;" の type)。
     * @param provider 探すプロバイダ。null のときは登録済みのすべてのプロバイダから探す。
     * @return 提供したプロバイダを返す {@link ConfigurationProxy}。
     * @throws NoSuchAlgorithmException 見つからないとき。
     */
    public static Configuration getConfiguration(String type, Provider provider) throws NoSuchAlgorithmException {
        try {
            Configuration conf = (provider == null)
                    ? Configuration.getInstance(type, null)
                    : Configuration.getInstance(type, null, provider);
            return new ConfigurationProxy(conf, conf.getProvider());
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new NoSuchAlgorithmException(e.getMessage());
        }
    }
}
