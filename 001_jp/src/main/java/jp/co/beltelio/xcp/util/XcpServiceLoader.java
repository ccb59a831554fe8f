/*
 * Reads the implementation class names for one service type from META-INF/plugin.properties inside
 * the jar that a PluginClassLoader was loaded from. The names are appended to the inherited
 * serviceNames list. setup works on the classLoader and service fields that the
 * AbstractXcpServiceLoader constructors receive.
 */
package jp.co.beltelio.xcp.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import jp.co.beltelio.xcp.plugin.internal.repository.PluginClassLoader;

/**
 * プラグインのjar内のMETA-INF/plugin.propertiesからサービス実装クラス名を読み込むサービスローダ。<br>
 */
public class XcpServiceLoader extends AbstractXcpServiceLoader {
    XcpServiceLoader(Class serviceClass) {
        super(serviceClass);
    }

    XcpServiceLoader(Class serviceClass, PluginClassLoader classLoader) {
        super(serviceClass, classLoader);
    }

    protected void setup() throws IOException {
        InputStream in = null;
        JarFile jar = null;
        try {
            // Only a PluginClassLoader can report the jar file it came from, so any other loader
            // is rejected before a jar is opened.
            if (classLoader instanceof PluginClassLoader == false) {
                throw new RuntimeException("illegal class loader");
            }
            File file = ((PluginClassLoader) classLoader).getFile();
            jar = new JarFile(file);
            JarEntry entry = jar.getJarEntry("META-INF/plugin.properties");
            if (entry == null) {
                throw new RuntimeException("no META-INF/plugin.properties");
            }
            in = jar.getInputStream(entry);

            if (in != null) {
                final Properties props = new Properties();
                props.load(in);
                int i = 0;
                // Keys are the service class name plus a counter starting at 0. The scan stops at
                // the first missing index, so with keys .0, .1 and .3 only the first two are read.
                // An empty value still advances the counter but adds no name.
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
