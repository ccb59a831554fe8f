/*
 * Configuration that forwards entry lookups to the wrapped Configuration but reports the provider
 * given at construction; ConfigurationFactory passes the wrapped Configuration's own provider.
 */
package jp.co.beltelio.xcp.security.auth.login;

import java.security.Provider;

import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;

/**
 * JAAS Configuration に委譲し、それを提供したプロバイダを返す Configuration。
 */
public class ConfigurationProxy extends Configuration {

    private final Configuration delegate;

    private final Provider provider;

    public ConfigurationProxy(Configuration delegate, Provider provider) {
        this.delegate = delegate;
        this.provider = provider;
    }

    public Provider getProvider() {
        return provider;
    }

    public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
        return delegate.getAppConfigurationEntry(name);
    }
}
