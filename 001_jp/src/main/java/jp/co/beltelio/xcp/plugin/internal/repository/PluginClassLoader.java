package jp.co.beltelio.xcp.plugin.internal.repository;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilePermission;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.security.AccessController;
import java.security.CodeSource;
import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.security.Policy;
import java.security.PrivilegedAction;
import java.security.ProtectionDomain;
import java.security.cert.Certificate;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarInputStream;

import jp.co.beltelio.xcp.plugin.repository.PluginPermission;
import jp.co.beltelio.xcp.plugin.util.LoggerUtil;

/**
 * <p>Title: PluginClassLoader</p>
 * <p>Description: Plugin のクラスローダ</p>
 */
public class PluginClassLoader extends ClassLoader {
    /** File Object. */
    private File file;
    /** JarFile Object. */
    private JarFile jarFile;
    /** URL Object. */
    private URL url;

    /** 署名されたプラグインか、されていないプラグインか. */
    private boolean isTrusted;

    /**
     * Class File バッファ.
     */
    private static final int CLASSFILE_BUFSIZE = 4096;

    /**
     * URL から File オブジェクトを取得します.
     *
     * @param url jar ファイル URL
     * @return File オブジェクト
     * @throws URISyntaxException 例外
     */
    private static File toFile(URL url) throws URISyntaxException {
        // Reparsing as a URI decodes percent-escapes in the path, e.g. "%20" becomes a space,
        // before the File is built.
        URI uri = new URI(url.toString());

        String filename = uri.getPath();

        return new File(filename);
    }

    /**
     * jar ファイルを扱います.
     *
     * @return jar ファイルオブジェクト.
     */
    public File getFile() {
        return file;
    }

    /**
     * noFile
     * unsignedプラグインを作成する.
     *
     * @param url URL
     */
    public PluginClassLoader(URL url) {
        // Defaults to untrusted, so the extra notifyCeCard permission is not granted.
        this(url, false);
    }

    /**
     * noFile
     *
     *
     * @param urls URL
     */
    public PluginClassLoader(URL[] urls) {
        // Only the first URL is used; the array must not be empty.
        this(urls[0]);
    }

    /**
     * noFile
     *
     *
     * @param url URL
     * @param isTrusted trusted され
     */
    public PluginClassLoader(URL url, boolean isTrusted) {
        this.isTrusted = isTrusted;
        this.url = url;
        // Failures are only logged; file and jarFile then stay null, and findClass reports every
        // class as not found.
        try {
            file = toFile(url);
            jarFile = new JarFile(file);
        } catch (URISyntaxException urie) {
            LoggerUtil.info(urie.getMessage());
        } catch (IOException ioe) {
            LoggerUtil.info(ioe.getMessage());
        }
    }

    /* (非 Javadoc)
     * @see java.lang.ClassLoader#findResource(java.lang.String)
     */
    protected URL findResource(String name) {
        // Returns null when the entry is absent or cannot be read.
        InputStream in = null;
        JarInputStream jarIn = null;
        InputStream fileIn = null;
        BufferedInputStream buffer = null;

        try {
            // jarFile is null when the constructor could not open the jar.
            JarEntry jarEntry = jarFile == null ? null : jarFile.getJarEntry(name);

            if (jarEntry == null) {
                return null;
            }

            fileIn = jarFile.getInputStream(jarEntry);
            buffer = new BufferedInputStream(fileIn);

            ByteArrayOutputStream out = new ByteArrayOutputStream(CLASSFILE_BUFSIZE);
            int ch;
            byte[] bytes = new byte[CLASSFILE_BUFSIZE];

            while ((ch = buffer.read(bytes)) != -1) {
                out.write(bytes, 0, ch);
            }

            // The whole entry is held in memory, so the returned URL does not need the jar file to
            // stay open.
            byte[] jarEntryBytes = out.toByteArray();

            // The "jar" URL carries its own handler, which serves the bytes read above instead of
            // reopening the archive.
            return new URL("jar", null, 0,
                    jarEntry.getName(),
                    new JarURLStreamHandler(jarEntryBytes));
        } catch (IOException ioe) {
            LoggerUtil.info(ioe.getMessage());
            return null;
        } finally {
            /*
             * Cleanup in reverse order.
             */
            if (buffer != null) {
                try {
                    buffer.close();
                } catch (IOException ioe) {
                    LoggerUtil.info(ioe.getMessage());
                }
            }

            if (jarIn != null) {
                try {
                    jarIn.close();
                } catch (IOException ioe) {
                    LoggerUtil.info(ioe.getMessage());
                }
            }

            if (in != null) {
                try {
                    in.close();
                } catch (IOException ioe) {
                    LoggerUtil.info(ioe.getMessage());
                }
            }
        }
    }

    /**
     * クラス名からクラスファイル名を取得します.
     *
     * @param name クラス名
     * @return クラスファイル名
     */
    private static String computeResourceName(String name) {
        // Example: "a.b.C" becomes "a/b/C.class"; a nested class keeps its "$" in the name.
        return new StringBuffer().append(name.replace('.', '/')).append(".class").toString();
    }

    /* (非 Javadoc)
     * @see java.lang.ClassLoader#findClass(java.lang.String)
     */
    protected Class findClass(String className) throws ClassNotFoundException {
        /*
         * Allocate locals.
         */
        BufferedInputStream buffer = null;
        ByteArrayOutputStream out = null;

        String resourceName = computeResourceName(className);
        try {
            byte[] classBytes = new byte[CLASSFILE_BUFSIZE];
            JarEntry jarEntry = jarFile.getJarEntry(resourceName);

            if (jarEntry == null) {
                throw new ClassNotFoundException(
                        new StringBuffer().append(resourceName).append(" not found.").toString());
            }

            InputStream fileIn = jarFile.getInputStream(jarEntry);
            buffer = new BufferedInputStream(fileIn);
            out = new ByteArrayOutputStream(CLASSFILE_BUFSIZE);
            int ch;

            // The entry must be read to its end before getCertificates, which returns signer
            // certificates only after full verification.
            while ((ch = buffer.read(classBytes)) != -1) {
                out.write(classBytes, 0, ch);
            }

            classBytes = out.toByteArray();

            // Unsigned entries give null certificates, which CodeSource accepts.
            Certificate[] certArray = jarEntry.getCertificates();
            CodeSource codeSource = new CodeSource(url, certArray);
            Permissions permissions = new Permissions();
            // Grants full file access to everything below the jar's parent directory ("/-" is
            // recursive) and to the jar file itself. The folder comes from the decoded file, not from
            // the URL, whose path keeps escapes such as "%20".
            String permissionPath = file.getParent();
            permissions.add(new FilePermission(permissionPath + "/-",
                    "read,write,execute,delete"));
            permissions.add(new FilePermission(
                    file.getAbsolutePath(),
                    "read,write,execute,delete"));
            // Permissions granted by the installed Policy for this code source are added on top of
            // the file permissions.
            addDefaultPermissions(codeSource, permissions);

            // All classes from one jar share the same code source URL but get their own protection
            // domain.
            return defineClass(className, classBytes, 0, classBytes.length,
                    new ProtectionDomain(codeSource, permissions));
        } catch (Exception e) {
            // Every failure, including a missing entry, reaches the caller as
            // ClassNotFoundException naming the resource.
            throw new ClassNotFoundException(resourceName, e);
        } finally {
            /*
             * Cleanup in reverse order.
             */
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ioe) {
                    LoggerUtil.info(ioe.getMessage());
                }
            }
            if (buffer != null) {
                try {
                    buffer.close();
                } catch (IOException ioe) {
                    LoggerUtil.info(ioe.getMessage());
                }
            }
        }
    }

    /**
     * Permission をディフォルトで追加します.
     *
     * @param codeSource コードソース
     * @param permissions Permissions
     */
    private void addDefaultPermissions(final CodeSource codeSource,
            PermissionCollection permissions) {
        /*
         * Get the permission set for the source and add everything to this
         * class loaders permission set.
         */
        PermissionCollection sourcePermissions = (PermissionCollection)
                AccessController.doPrivileged(new PrivilegedAction() {
                    // Runs privileged so the policy lookup succeeds even if calling code lacks
                    // permission to read the Policy.
                    public Object run() {
                        return Policy.getPolicy().getPermissions(codeSource);
                    }
                });

        Enumeration elements = sourcePermissions.elements();

        while (elements.hasMoreElements()) {
            permissions.add((Permission) elements.nextElement());
        }

        // Only loaders created as trusted grant notifyCeCard.
        if (isTrusted) {
            permissions.add(new PluginPermission("notifyCeCard"));
        }
    }

    /**
     * プライベートクラス.
     *
     * <p>Title: JarURLStreamHandler</p>
     * <p>Description: </p>
     */
    private static final class JarURLStreamHandler extends URLStreamHandler {
        /** Entry bytes. */
        private byte[] bytes;

        /**
         * コンストラクタ.
         * @param bytes entry bytes
         */
        public JarURLStreamHandler(byte[] bytes) {
            this.bytes = bytes;
        }

        /* (非 Javadoc)
         * @see java.net.URLStreamHandler#openConnection(java.net.URL)
         */
        protected URLConnection openConnection(URL url) throws IOException {
            return new URLConnection(url) {
                // Nothing to connect to, because the data is already in memory.
                public void connect() throws IOException {
                    // empty
                }

                public InputStream getInputStream() throws IOException {
                    // A new stream each time, so the URL can be opened more than once.
                    return new ByteArrayInputStream(bytes);
                }
            };
        }
    }
}
