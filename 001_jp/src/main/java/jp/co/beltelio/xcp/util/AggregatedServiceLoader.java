/*
 * Finds service implementations across several class loaders. It reads the META-INF/services file
 * for the service interface from each loader, skips any resource URL already read through an
 * earlier loader, and queues each listed class name together with the loader that found it. The
 * queue is filled on the first iterator() call or by reload(), and every iterator drains that same
 * queue. Each entry it takes is turned into one instance through its recorded loader.
 */
package jp.co.beltelio.xcp.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Queue;
import java.util.Set;

import jp.co.beltelio.xcp.java.util.ServiceConfigurationError;
import jp.co.beltelio.xcp.java.util.ServiceLoader;

/**
 * 通常のServiceLoaderのように設定ファイルを探しに行く処理を各層ごとに
 * イテレータで繰り返すのはコストが大きい。
 * AggregatedServiceLoaderは、クラスローダから設定ファイル一覧を取り出
 * して重複するものを除いたうえで一括で処理を行う。
 * -----
 * サービスクラスローダ.
 * 登録された複数のクラスローダを参照する.
 */
public class AggregatedServiceLoader implements ServiceLoader {

    /**
     * 設定クラス名のヘッダ.
     */
    private static final String HEADER = "META-INF/services/";
    /**
     * Because this is a HashSet, adding the same loader twice keeps one copy, and the search order
     * across loaders, which sets the order of the found services, is unspecified.
     */
    private Set loaders = new HashSet();
    private Class service;
    /**
     * Holds single-entry maps from class name to the loader that listed it; it stays null until
     * the first iterator() or reload() call.
     */
    private Queue serviceLoaderCache;

    /**
     * 単独のクラスローダを参照するサービスクラスローダを構成する
     * @param serviceNames プラグイン提供するインタフェースIDs
     */
    public AggregatedServiceLoader(Class serviceNames) {
        // Uses the context class loader of the thread that constructs the object, not of the
        // thread that later iterates.
        this(serviceNames, Thread.currentThread().getContextClassLoader());
    }

    /**
     * コンストラクタ.
     * 単独のクラスローダを参照するサービスクラスローダを構成する
     * @param service プラグイン提供するインタフェースID
     * @param classLoader クラスローダ
     */
    public AggregatedServiceLoader(Class service, ClassLoader classLoader) {
        this.service = service;
        loaders.add(classLoader);
    }

    /**
     * 参照クラスローダ一覧に追加.
     * @param classLoader クラスローダ
     * @return 追加に成功した場合はtrue
     */
    public boolean addClassLoader(ClassLoader classLoader) {
        // Returns false when the loader is already registered; a loader added after the queue has
        // been filled is not searched until reload() runs.
        return loaders.add(classLoader);
    }

    /**
     * {@inheritDoc}
     */
    public Iterator iterator() {
        // The cache is built on the first call only. Later iterators reuse it and keep draining
        // the same queue. A failed setup drops the cache, so the next call reads again.
        if ( serviceLoaderCache == null ) {
            serviceLoaderCache = new LinkedList();
            try {
                setup();
            } catch (IOException e) {
                throw new ServiceConfigurationError(e.getMessage());
            } catch (ServiceConfigurationError e) {
                serviceLoaderCache = null;
                throw e;
            }
        }
        return new InnerIterator();
    }

    /**
     * {@inheritDoc}
     */
    public void reload() {
        // Clears and refills the existing queue, so iterators handed out earlier see the new
        // entries; if setup fails here, the partly filled queue is kept, unlike in iterator().
        if ( serviceLoaderCache == null ) {
            serviceLoaderCache = new LinkedList();
        } else {
            serviceLoaderCache.clear();
        }

        try {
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
        // openedURLs spans all loaders: when loaders share a parent, getResources returns the same
        // file through each one, and only the first loader to report it gets its entries. For
        // example, if loaders A and B both see one jar's services file, its classes are queued
        // once, paired with whichever of A or B is searched first.
        Iterator i = loaders.iterator();
        List openedURLs = new ArrayList();
        while( i.hasNext() ) {
            ClassLoader loader = (ClassLoader)i.next();
            try {
                // The resource name is the fixed prefix plus the binary name of the service, e.g.
                // META-INF/services/a.b.Service for interface a.b.Service.
                Enumeration e = loader.getResources(HEADER + service.getName());
                while( e.hasMoreElements() ) {
                    URL url = (URL)e.nextElement();
                    if ( openedURLs.contains( url ) ) continue; // 既読のURL

                    InputStream in = null;
                    InputStreamReader reader = null;
                    BufferedReader bufReader = null;
                    try {
                        bufReader = new BufferedReader(new InputStreamReader(url.openStream()));

                        String line = null;
                        while ( ( line = bufReader.readLine() ) != null ) { // 1行ずつ
                            String cname = line;
                            // Everything from the first '#' on is a comment, and the rest is
                            // trimmed: "  a.b.Impl  # note" gives "a.b.Impl", while "# note" or a
                            // blank line gives an empty name that is skipped. A name listed twice
                            // is queued twice.
                            if ( line.indexOf('#') != -1 ) {
                                cname = line.substring(0, line.indexOf('#')).trim();
                            } else {
                                cname = line.trim();
                            }
                            if ( cname.length() == 0 ) continue; // 入力なし
                            serviceLoaderCache.add(Collections.singletonMap(cname, loader));
                        }
                    } finally {
                        // Closing the BufferedReader also closes the InputStreamReader and URL
                        // stream it wraps; a close failure is only printed, so it does not replace
                        // an exception already thrown by the read.
                        if ( bufReader != null) {
                            try {
                                bufReader.close();
                            } catch (IOException e1) {
                                e1.printStackTrace();
                            }
                        }
                        if ( reader != null) {
                            try {
                                reader.close();
                            } catch (IOException e1) {
                                e1.printStackTrace();
                            }
                        }
                        if ( in != null) {
                            try {
                                in.close();
                            } catch (IOException e1) {
                                e1.printStackTrace();
                            }
                        }
                    }
                    // The URL is marked as read only after its file was read without error; a read
                    // error leaves this method before this line.
                    openedURLs.add( url );
                }
            } catch (IOException e) {
                // An IOException from any loader aborts setup. Entries already added stay in the
                // cache, unless iterator() drops it.
                throw new ServiceConfigurationError(e.getMessage());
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
            // True while the shared queue has entries; because next() polls the same queue, two
            // iterators from one loader split its entries between them.
            return serviceLoaderCache.size() == 0 ? false : true;
        }

        /**
         * {@inheritDoc}
         */
        public Object next() {
            if ( serviceLoaderCache.isEmpty() ) throw new NoSuchElementException();
            // poll removes the entry before its class is loaded, so an entry that fails to
            // instantiate is gone and the next call moves on to the following one.
            Map service = (Map) serviceLoaderCache.poll();
            Map.Entry entry = (Map.Entry) service.entrySet().iterator().next();

            String className = (String)entry.getKey();
            ClassLoader loader = (ClassLoader)entry.getValue();
            try {
                // newInstance needs an accessible no-argument constructor; a missing class, an
                // abstract class or an inaccessible constructor becomes a
                // ServiceConfigurationError with no message.
                return loader.loadClass( className ).newInstance();
            } catch (ClassNotFoundException e) {
                throw new ServiceConfigurationError();
            } catch (IllegalAccessException e) {
                throw new ServiceConfigurationError();
            } catch (InstantiationException e) {
                throw new ServiceConfigurationError();
            }
        }

        /**
         * {@inheritDoc}
         */
        public void remove() {
            throw new UnsupportedOperationException();
        }
    }
}
