package jp.co.beltelio.xcp.plugin.internal.repository;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;

import jp.co.beltelio.xcp.plugin.repository.PluginEngineException;

/**
 * <p>Title: PluginUtil</p>
 * <p>Description: Plugin の内部処理で利用するユーティリティメソッドを持ちます.</p>
 */
public class PluginUtil {

    /**
     * Plugin ClassLoader を生成します.
     * @param jarFile Jar File
     * @return Plugin ClassLoader
     * @throws PluginEngineException ple
     */
    public static ClassLoader createPluginClassLoader(final File jarFile, final boolean trusted)
            throws PluginEngineException {
        try {
            // Made absolute first so the URL does not depend on the working directory; toURI also
            // escapes characters such as spaces.
            final URL url = computeURL(jarFile);

            // Created privileged so callers lacking class-loader creation permission can still
            // obtain a plugin loader.
            return (ClassLoader) AccessController.doPrivileged(new PrivilegedAction() {
                public Object run() {
                    return new PluginClassLoader(url, trusted);
                }
            });
        } catch (MalformedURLException mue) {
            // A file that cannot become a URL maps to code -1.
            throw new PluginEngineException(PluginEngineException.INTERNAL_ERROR);
        }
    }

    /**
     * jar ファイルから URL を生成します.
     * @param file Jar File
     * @return URL
     * @throws MalformedURLException mue
     */
    private static URL computeURL(File file) throws MalformedURLException {

        return file.getAbsoluteFile().toURI().toURL();
    }
}
