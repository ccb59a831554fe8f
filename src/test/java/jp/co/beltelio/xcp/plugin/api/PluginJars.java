package jp.co.beltelio.xcp.plugin.api;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

import jp.co.beltelio.xcp.plugin.repository.Plugin;

/**
 * Builds plugin jars for the tests in a folder: from plugin sources compiled against the
 * platform's classes, or from the tests' own classes, packed with a META-INF/plugin.properties;
 * and runs the plugin engine on a storage folder of the test's own.
 */
public final class PluginJars {

    private static final String STORAGE = "jp.co.beltelio.jcp.pluginengine.storagedir";

    private final File dir;

    private final File classes;

    private String oldStorage;

    private List<Provider> oldProviders;

    public PluginJars(File dir) {
        this(dir, new File(dir, "classes"));
    }

    private PluginJars(File dir, File classes) {
        this.dir = dir;
        this.classes = classes;
    }

    /**
     * Starts an engine on dir/repository and installs a plugin jar of the given test classes;
     * the instance jars the tests' own classes.
     */
    public static PluginJars install(File dir, Properties props, Class<?>... classes) throws Exception {
        PluginJars jars = new PluginJars(dir, new File(PluginJars.class.getProtectionDomain().getCodeSource()
                .getLocation().toURI()));
        jars.startEngine(new File(dir, "repository"));
        String[] names = new String[classes.length];
        for (int i = 0; i < classes.length; i++) {
            names[i] = classes[i].getName();
        }
        XprFacade.installPlugin(jars.jar("plugin.jar", props, names).getPath());
        return jars;
    }

    /** Launches a new engine on the storage folder. */
    public void startEngine(File storage) throws XprFacadeException {
        oldStorage = System.setProperty(STORAGE, storage.getPath());
        oldProviders = Arrays.asList(Security.getProviders());
        XprFacade.softReset();
    }

    /** Clears the engine, takes out the providers its plugins added, restores the storage property. */
    public void stopEngine() {
        XprFacade.clear();
        for (Provider p : Security.getProviders()) {
            if (!oldProviders.contains(p)) {
                Security.removeProvider(p.getName());
            }
        }
        if (oldStorage == null) {
            System.clearProperty(STORAGE);
        } else {
            System.setProperty(STORAGE, oldStorage);
        }
    }

    /** Compiles the sources (class name to source text) into this folder's classes. */
    public void compile(Map<String, String> sources) throws IOException {
        File src = new File(dir, "src");
        List<String> args = new ArrayList<String>();
        args.add("--release");
        args.add("8");
        args.add("-nowarn");
        args.add("-d");
        args.add(classes.getPath());
        args.add("-cp");
        args.add(new File(Plugin.class.getProtectionDomain().getCodeSource().getLocation()
                .getPath()).getPath());
        for (Map.Entry<String, String> e : sources.entrySet()) {
            File f = new File(src, e.getKey().replace('.', '/') + ".java");
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), e.getValue().getBytes(StandardCharsets.UTF_8));
            args.add(f.getPath());
        }
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        if (javac.run(null, err, err, args.toArray(new String[0])) != 0) {
            throw new IOException("compile failed: " + err);
        }
    }

    /** A jar holding plugin.properties (if props is not null) and the named compiled classes. */
    public File jar(String name, Properties props, String... classNames) throws IOException {
        File jar = new File(dir, name);
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(jar));
        try {
            if (props != null) {
                out.putNextEntry(new ZipEntry("META-INF/plugin.properties"));
                props.store(out, null);
            }
            for (String c : classNames) {
                String entry = c.replace('.', '/') + ".class";
                out.putNextEntry(new ZipEntry(entry));
                out.write(Files.readAllBytes(new File(classes, entry).toPath()));
            }
        } finally {
            out.close();
        }
        return jar;
    }

    /** A zip of the given entries (entry name to file, or to a String content). */
    public File zip(String name, Map<String, Object> entries) throws IOException {
        File zip = new File(dir, name);
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        try {
            for (Map.Entry<String, Object> e : entries.entrySet()) {
                out.putNextEntry(new ZipEntry(e.getKey()));
                Object v = e.getValue();
                out.write(v instanceof File ? Files.readAllBytes(((File) v).toPath())
                        : ((String) v).getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            out.close();
        }
        return zip;
    }

    public static Properties props(String... keyValues) {
        Properties p = new Properties();
        for (int i = 0; i < keyValues.length; i += 2) {
            p.setProperty(keyValues[i], keyValues[i + 1]);
        }
        return p;
    }

    public File classFile(String className) {
        return new File(classes, className.replace('.', '/') + ".class");
    }
}
