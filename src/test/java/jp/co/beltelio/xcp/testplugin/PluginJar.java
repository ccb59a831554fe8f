package jp.co.beltelio.xcp.testplugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

/** Writes a plugin jar: the given classes plus META-INF/plugin.properties. */
public final class PluginJar {

    private PluginJar() {
    }

    public static File write(File jar, Properties pluginProperties, Class<?>... classes) throws IOException {
        OutputStream out = new FileOutputStream(jar);
        try {
            JarOutputStream jos = new JarOutputStream(out);
            jos.putNextEntry(new JarEntry("META-INF/plugin.properties"));
            pluginProperties.store(jos, null);
            jos.closeEntry();
            for (Class<?> c : classes) {
                String name = c.getName().replace('.', '/') + ".class";
                jos.putNextEntry(new JarEntry(name));
                jos.write(read(c.getClassLoader().getResourceAsStream(name)));
                jos.closeEntry();
            }
            jos.finish();
        } finally {
            out.close();
        }
        return jar;
    }

    /** Properties from key, value pairs. */
    public static Properties props(String... keyValues) {
        Properties p = new Properties();
        for (int i = 0; i < keyValues.length; i += 2) {
            p.setProperty(keyValues[i], keyValues[i + 1]);
        }
        return p;
    }

    private static byte[] read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            for (int n; (n = in.read(b)) > 0;) {
                buf.write(b, 0, n);
            }
            return buf.toByteArray();
        } finally {
            in.close();
        }
    }
}
