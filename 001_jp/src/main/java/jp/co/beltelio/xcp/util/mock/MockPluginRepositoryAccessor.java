/*
 * Stands in for the plugin repository outside the XCP runtime. It reads plugin IDs and jar paths
 * from config.properties in the directory named by the xcp.action.config system property. The
 * constructor loads that file into a static map from ID to URLClassLoader, and every query method
 * reads that same map, so all instances share one set of loaders. isPluginActive ignores the map
 * and reports every ID as active.
 */
package jp.co.beltelio.xcp.util.mock;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import jp.co.beltelio.xcp.util.PluginRepositoryAccessor;

/**
 * PluginRepositoryAccessorのモック実装。
 * <p>
 * XCP環境とは独立したモックとして使用するため、
 * 以下のようにxcp.action.configドライブ下に
 * config.propertiesを作成して、プラグインのクラスローダを
 * 管理している。
 * FIXME スタンドアロン環境でロード出来たプラグインのみ対象とすること
 * <p>
 * 参照するconfig.propertiesのフォーマットは、以下のように
 * <プラグインID=jarファイルへのフルパス>で指定すること。
 * ex) aaa.bbb=D:/xxx/yyy/action/deploy/aaabbb.jar
 */
public class MockPluginRepositoryAccessor implements PluginRepositoryAccessor {
    /**
     * Because the map is static, each new instance re-reads the config file and replaces the
     * loader stored under every ID the file lists. IDs absent from the file keep the loaders that
     * earlier instances registered.
     */
    private static Map pluginClassLoaderMap = new HashMap();

    private final static String CONFIG_FILE = "config.properties";
    private final static String CONFIG_PROP_KEY = "xcp.action.config";

    public MockPluginRepositoryAccessor() {
        try {
            initializeClassLoader();
        } catch (IOException e) {
            // The checked IOException is rethrown as a RuntimeException carrying the cause's text,
            // so a config file that exists but cannot be read makes construction fail.
            throw new RuntimeException("Setup Failed:" + e);
        }
    }

    private void initializeClassLoader() throws IOException{
        // If the property is unset, string concatenation yields a path that starts with the text
        // null. When no file exists at the resulting path, the map is left as it is and no error
        // is raised.
        final File file =
            new File(System.getProperty(CONFIG_PROP_KEY) + File.separatorChar + CONFIG_FILE);

        if (file.exists()) {
            final Properties props = new Properties();
            final FileInputStream in = new FileInputStream(file);
            try {
                props.load(in);
            } finally {
                in.close();
            }

            final Set set = props.entrySet();
            final Iterator iter = set.iterator();
            while (iter.hasNext()) {
                final Map.Entry entry = (Map.Entry) iter.next();
                this.addEntry((String)entry.getKey(), (String)entry.getValue());
            }
        }
    }

    private static URL toURL(String s) throws MalformedURLException {
        return new File(s).toURI().toURL();
    }

    private ClassLoader addEntry(String classLoaderName, String value) {
        try {
            final URLClassLoader classLoader =
                new URLClassLoader(new URL[] { toURL(value) });
            // put returns the loader previously registered under this ID, or null for a new ID.
            return (ClassLoader) pluginClassLoaderMap.put(classLoaderName, classLoader);

        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    /**
     * 指定したプラグインIDのクラスローダを取得する。
     *
     * @param pluginId プラグインID
     */
    public ClassLoader getPluginClassLoader(String pluginId) {
        return (ClassLoader) pluginClassLoaderMap.get(pluginId);
    }

    /**
     * プラグインのクラスローダを取得する。
     * <p>
     * リポジトリに登録されているすべてのクラスローダを取得する。
     *
     * @return クラスローダ
     */
    public ClassLoader[] getPluginClassLoaders() {
        return (ClassLoader[]) pluginClassLoaderMap.values().toArray(new
            ClassLoader[0]);
    }

    /**
     * 全てのプラグイン ID の配列を取得します。
     *
     * @return プラグイン ID の配列
     */
    public String[] getPluginIdList() {
        return (String[]) pluginClassLoaderMap.keySet().toArray(new
            String[0]);
    }

    /**
     * プラグインの稼働状態を判定します。
     * <p>
     * モックのため常にtrueをかえす
     *
     * @param pluginId プラグインID
     * @return true:稼働中の場合
     */
    public boolean isPluginActive(String pluginId) {
        return true;
    }
}
