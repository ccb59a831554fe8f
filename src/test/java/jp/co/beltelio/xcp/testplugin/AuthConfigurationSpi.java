/*
 * Answers JAAS login-configuration lookups: only the application name xcptest gets an entry, a
 * single REQUIRED AuthLoginModule with no options. Any other name gets null, which means no
 * configuration.
 */
package jp.co.beltelio.xcp.testplugin;

import java.util.Collections;

import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.ConfigurationSpi;

/** JAAS configuration of the test auth plugin: application "xcptest" uses AuthLoginModule. */
public class AuthConfigurationSpi extends ConfigurationSpi {

    /**
     * Configuration.getInstance creates a ConfigurationSpi through a constructor taking
     * Configuration.Parameters; the parameters themselves are unused.
     */
    public AuthConfigurationSpi(Configuration.Parameters params) {
    }

    protected AppConfigurationEntry[] engineGetAppConfigurationEntry(String name) {
        if (!"xcptest".equals(name)) {
            return null;
        }
        return new AppConfigurationEntry[] {new AppConfigurationEntry(AuthLoginModule.class.getName(),
                AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, Collections.<String, Object>emptyMap())};
    }
}
