/*
 * Reads every META-INF/services file for one service interface that a single class loader can see,
 * queues the listed class names in the order found, and creates instances one at a time as names
 * are taken from the queue. The queue is built lazily on the first iterator() call and refilled by
 * reload(). All iterators share it, so each name is instantiated once, by whichever iterator takes
 * it.
 */
package jp.co.beltelio.xcp.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.Queue;

import jp.co.beltelio.xcp.java.util.ServiceConfigurationError;
import jp.co.beltelio.xcp.java.util.ServiceLoader;

/**
 * シングルクラスローダ用ServiceLoader.
 * クラスパス上のリソースからサービスインスタンスを解決する<br/>
 */
public class DefaultServiceLoader implements ServiceLoader {

    /**
     * 設定クラス名のヘッダ.
     */
    private static final String HEADER = "META-INF/services/";
    private Class service;
    private ClassLoader classLoader;
    /**
     * Null until the first iterator() or reload() call; from then on it is a queue, possibly
     * empty.
     */
    private Queue serviceNames = null;

    /**
     * コンストラクタ.
     * @param serviceNames プラグイン提供するインタフェースIDs
     */
    DefaultServiceLoader(Class serviceNames) {
        // Package-private; the loader used is the context class loader of the constructing thread.
        this(serviceNames, Thread.currentThread().getContextClassLoader());
    }

    /**
     * コンストラクタ.
     * @param serviceNames プラグイン提供するインタフェースIDs
     * @param classLoader クラスローダ
     */
    DefaultServiceLoader(Class serviceNames, ClassLoader classLoader) {
        this.service = serviceNames;
        this.classLoader = classLoader;
    }

    /**
     * {@inheritDoc}
     * @return イテレータ
     */
    public Iterator iterator() {
        try {
            // Once the queue exists, later calls skip setup even if an IOException left it partly
            // filled, so reload() is the way to read the files again.
            if ( serviceNames == null ) {
                serviceNames = new LinkedList();
                setup();
            }

            return new InnerIterator();

        } catch (IOException e) {
            throw new ServiceConfigurationError(e.getMessage());
        }
    }

    /**
     * {@inheritDoc}
     */
    public void reload() {
        try {
            // Refills the same queue object, so iterators obtained earlier see the new names.
            if ( serviceNames != null ) {
                serviceNames.clear();
            } else {
                serviceNames = new LinkedList();
            }
            setup();

        } catch (IOException e) {
            throw new ServiceConfigurationError(e.getMessage());
        }
    }

    /**
     * 初期化.
     * @throws IOException 設定ファイルの読み取りに失敗
     */
    private void setup() throws IOException {
        // Each returned URL is read in turn, and every class name it lists is queued, including
        // names that repeat.
        Enumeration e = classLoader.getResources(HEADER + service.getName());
        while( e.hasMoreElements() ) {
            URL url = (URL)e.nextElement();
            InputStream in = null;
            InputStreamReader reader = null;
            BufferedReader bufReader = null;
            try {
                in = url.openStream();
                reader = new InputStreamReader(in);
                bufReader = new BufferedReader(reader);

                String line = null;
                while ( ( line = bufReader.readLine() ) != null ) { // 1行ずつ
                    String cname = line;
                    // Text from the first '#' on is dropped and the rest trimmed; for "x.Impl # c"
                    // the name is "x.Impl", and empty results are skipped.
                    if ( line.indexOf('#') != -1 ) {
                        cname = line.substring(0, line.indexOf('#')).trim();
                    } else {
                        cname = line.trim();
                    }
                    if ( cname.length() == 0 ) continue; // 入力なし
                    serviceNames.add(cname);
                }
            } finally {
                // Each close is attempted separately and a failure is only printed, so the later
                // closes still run and a read error from the try block is not replaced.
                if ( in != null ) {
                    try {
                        in.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
                if ( reader != null ) {
                    try {
                        reader.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
                if ( bufReader != null ) {
                    try {
                        bufReader.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * サービスのイテレータ.
     */
    private class InnerIterator implements Iterator {
        /**
         * {@inheritDoc}
         */
        public boolean hasNext() {
            // True while names remain in the shared queue; another iterator from the same loader
            // drains the same names.
            return !serviceNames.isEmpty();
        }

        /**
         * {@inheritDoc}
         */
        public Object next() {
            if ( serviceNames.isEmpty() ) throw new NoSuchElementException();
            // The name is removed before loading, so a class that fails to load or instantiate is
            // not tried again by the next call.
            String className = (String) serviceNames.poll();

            try {
                // Instances come from the loader given at construction; a class that is not found
                // or cannot be instantiated becomes a ServiceConfigurationError carrying the
                // cause's message.
                return classLoader.loadClass(className).newInstance();
            } catch (InstantiationException e) {
                throw new ServiceConfigurationError(e.getMessage());
            } catch (ClassNotFoundException e) {
                throw new ServiceConfigurationError(e.getMessage());
            } catch (IllegalAccessException e) {
                throw new ServiceConfigurationError(e.getMessage());
            }
        }

        /**
         * {@inheritDoc}
         */
        public void remove() {
            throw new UnsupportedOperationException("remove is not supported");
        }
    }
}
