/*
 * Reads a plugin's metadata from a Properties object once, in the constructor, and keeps it in
 * fields that are only read afterwards. Plugin-Id is the only required key. Name, versions and
 * class loader type fall back to defaults, and providers are gathered from every key that starts
 * with "Provider.". The restart flag depends on the loader type, and the memory limit is parsed
 * from a size text. A missing ID or an unknown loader type makes the constructor throw a
 * PluginEngineException coded as an invalid property.
 */
package jp.co.beltelio.xcp.plugin.internal.repository;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import jp.co.beltelio.xcp.plugin.repository.PluginEngineException;
import jp.co.beltelio.xcp.plugin.repository.Version;

/**
 * <p>Title: PluginInfo</p>
 * <p>Description: Plugin のメタ情報です.</p>
 */
public final class PluginInfo {
    /** プラグインIDキー. */
    private static final String PLUGIN_ID = "Plugin-Id";

    /** プラグイン名キー. */
    private static final String PLUGIN_NAME = "Plugin-Name";

    /** プラグイン Main Class キー. */
    private static final String PLUGIN_MAIN = "Plugin-Main-Class";

    /** プラグインバージョンキー. */
    private static final String PLUGIN_VERSION = "Plugin-Version";

    /** 再起動するかどうかキー. */
    private static final String NEED_RESTART = "Need-Restart";

    /** プラットフォームバージョンキー. */
    private static final String PLATFORM_VERSION = "Platform-Version";

    /** プロバイダプレフィックスキー. */
    private static final String PROVIDER_PREFIX = "Provider.";

    /** ClassLoader Type キー. */
    private static final String XCP_EX_CLASSLOADER = "XCP-Ex-ClassLoader";

    /**
     * These are the only two values checkClassLoaderType accepts for XCP-Ex-ClassLoader.
     */
    static final String CLASSLOADER_PLUGIN = "plugin";
    static final String CLASSLOADER_SYSTEM = "system";

    private static final String MAX_MEMORY_USAGE = "MaxMemoryUsage";

    /** プラグイン ID. */
    private String id;
    /** プラグイン 名. */
    private String name;
    /** プラグイン バージョン. */
    private Version version;
    /** プラグイン メインクラス. */
    private String mainClassName;
    /** プラグイン 再起動要求フラグ. */
    private boolean isNeedRestart;
    /** プラットフォームバージョン. */
    private Version platformVersion;
    /** プロバイダリスト. */
    private List providers = new ArrayList();
    /** ClassLoader Type. */
    private String classLoaderType;

    /**
     * Limit in bytes; 0 when the key is missing, cannot be parsed or is negative.
     */
    private long maxMemoryUsage;

    /**
     * コンストラクタ.
     *
     * @param properties Properties
     * @throws PluginEngineException ple
     */
    public PluginInfo(Properties properties) throws PluginEngineException {
        if (properties == null) {
            throw new NullPointerException("Properties is null.");
        }
        loadInformation(properties);
    }

    /**
     * local utility.
     * @param classLoaderType type
     * @throws PluginEngineException ple
     */
    private static void checkClassLoaderType(String classLoaderType) throws PluginEngineException {
        // Matching is exact, so a value such as "Plugin" or "SYSTEM" is rejected.
        if (!CLASSLOADER_PLUGIN.equals(classLoaderType)
                && !CLASSLOADER_SYSTEM.equals(classLoaderType)) {
            throw new PluginEngineException(PluginEngineException.INVALID_PLUGIN_PROPERTY);
        }
    }

    /**
     * 情報を読み込みます.
     *
     * @param properties Properties
     */
    private void loadInformation(Properties properties) throws PluginEngineException {

        // The ID is read first because it is mandatory and the name falls back to it.
        id = properties.getProperty(PLUGIN_ID);
        if (id == null) {
            throw new PluginEngineException(PluginEngineException.INVALID_PLUGIN_PROPERTY);
        }

        // Plugin-Name
        name = properties.getProperty(PLUGIN_NAME, id);

        // Plugin-Version
        version = new Version(properties.getProperty(PLUGIN_VERSION, "0.0.0"));

        // XCP-Ex-ClassLoader
        this.classLoaderType = properties.getProperty(XCP_EX_CLASSLOADER, CLASSLOADER_PLUGIN);
        // A bad loader type aborts the constructor here; the default "plugin" always passes.
        checkClassLoaderType(classLoaderType);

        // Platform-Version
        this.platformVersion = new Version(properties.getProperty(PLATFORM_VERSION,
                "1.0.0"));

        // Plugin-Main-Class
        mainClassName = properties.getProperty(PLUGIN_MAIN);

        // Providers
        Set entries = properties.entrySet();
        // A Properties table has no defined entry order, so the provider order need not follow the
        // source; only values are kept, and equal values from different keys appear twice.
        for (Iterator entryIt = entries.iterator(); entryIt.hasNext(); ) {
            Map.Entry e = (Map.Entry) entryIt.next();
            if (((String) e.getKey()).startsWith(PROVIDER_PREFIX)) {
                providers.add((String) e.getValue());
            }
        }

        // Need-Restart
        if (CLASSLOADER_PLUGIN.equals(classLoaderType)) {
            // For the plugin loader the flag is parsed from the text "true" when the key is
            // absent, so restart is requested by default.
            isNeedRestart = jp.co.beltelio.xcp.java.lang.Boolean.parseBoolean(
                    properties.getProperty(NEED_RESTART, "true"));
        } else {
            isNeedRestart = true; // System ClassLoader needs restart.
        }

        // Max Memory Usage
        maxMemoryUsage = getMemoryUsage(properties.getProperty(MAX_MEMORY_USAGE, "0"));
    }

    /**
     * Converts a size with an optional KB or MB suffix to bytes, e.g. "512" gives 512, "4KB" gives
     * 4096 and "2MB" gives 2097152. Suffixes are case-sensitive, so "4kb" fails to parse and gives
     * 0.
     */
    private static long getMemoryUsage(String text) {
        long magnification = 1;
        String l = text;
        long memUsage = 0;

        if (text.endsWith("KB")) {
            magnification = 1024;
            // Only the two suffix characters are cut, so "4 KB" leaves "4 " and the parse fails to
            // 0.
            l = text.substring(0, text.length() - 2);
        } else if (text.endsWith("MB")) {
            magnification = 1024 * 1024;
            l = text.substring(0, text.length() - 2);
        }

        try {
            memUsage = Long.parseLong(l) * magnification;

            // Negative results, e.g. "-1KB" giving -1024, are clamped to 0.
            if (memUsage < 0) {
                memUsage = 0;
            }
        } catch (NumberFormatException nfe) {
            memUsage = 0;
        }

        return memUsage;
    }

    public String getId() {
        return id;
    }

    public boolean isNeedRestart() {
        return isNeedRestart;
    }

    public String getMainClassName() {
        return mainClassName;
    }

    public String getName() {
        return name;
    }

    public Version getPlatformVersion() {
        return platformVersion;
    }

    public List getProviders() {
        // Callers get a read-only view, so trying to add to it throws
        // UnsupportedOperationException.
        return Collections.unmodifiableList(providers);
    }

    public Version getVersion() {
        return version;
    }

    public String getClassLoaderType() {
        return classLoaderType;
    }

    public long getMaxMemoryUsage() {
        return maxMemoryUsage;
    }
}
