/*
 * Reads service implementation class names from META-INF/plugin.properties inside the jar that a
 * URLClassLoader points at. This lets URLClassLoaders such as those built by
 * MockPluginRepositoryAccessor stand in for XCP plugin class loaders. Entries are read with the
 * same counted keys as the XCP loader and added to the inherited serviceNames list.
 */
package jp.co.beltelio.xcp.util.mock;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import jp.co.beltelio.xcp.util.AbstractXcpServiceLoader;

/**
 * プラグイン/サービスのロードをXCPと同様に行えるようにするためのロードヘルパ。<br>
 * AbstractXcpServiceLoaderを継承した、モック版の実装。<br>
 */
public class MockXcpServiceLoader extends AbstractXcpServiceLoader {
    public MockXcpServiceLoader(Class serviceClass) {
        super(serviceClass);
    }

    public MockXcpServiceLoader(Class serviceClass, URLClassLoader classLoader) {
        super(serviceClass, classLoader);
    }

    private static File getFile(ClassLoader classLoader) {
        final URLClassLoader loader = (URLClassLoader) classLoader;
        // Only the first URL is used. The mock accessor creates each loader with a single jar URL,
        // so that URL is the plugin jar. A loader with no URLs makes this line throw
        // ArrayIndexOutOfBoundsException.
        final URL url = loader.getURLs()[0];
        // Through URI, so escapes such as "%20" are decoded.
        return new File(URI.create(url.toString()));
    }

    protected void setup() throws IOException {
        InputStream in = null;
        JarFile jar = null;
        try {
            if (classLoader instanceof URLClassLoader == false) {
                throw new RuntimeException("URLClassLoader\u306e\u306f\u305a@MockPluginRepositoryAccessor");
            }
            File file = getFile(classLoader);
            jar = new JarFile(file);
            JarEntry entry = jar.getJarEntry("META-INF/plugin.properties");
            // A jar without the properties file is treated as an error, not as an empty result.
            if (entry == null) {
                throw new RuntimeException("no META-INF/plugin.properties");
            }
            in = jar.getInputStream(entry);

            if (in != null) {
                final Properties props = new Properties();
                props.load(in);
                // Keys run as the service class name plus .0, .1 and so on. The loop ends at the
                // first gap, and empty values are skipped without ending it.
                int i = 0;
                while (true) {
                    String serviceName = props.getProperty(service.getName() + "." + i);
                    if (serviceName == null) {
                        break;
                    }
                    i++;
                    if (serviceName != null && serviceName.length() != 0) {
                        serviceNames.add(serviceName);
                    }
                }
            }
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (jar != null) {
                try {
                    jar.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
