package jp.co.beltelio.xcp.util;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.Queue;

import jp.co.beltelio.xcp.java.util.ServiceConfigurationError;
import jp.co.beltelio.xcp.java.util.ServiceLoader;

/**
 * XcpServiceLoader, PluginServiceLoader実装用の抽象クラス.
 */
public abstract class AbstractXcpServiceLoader implements ServiceLoader {
    /**
     * プラグイン設定ファイルのファイル名.
     */
    protected static final String PLUGIN_FILENAME = "META-INF/plugin.properties";

    /**
     * クラス名のキューイング.
     */
    protected Queue serviceNames = null;

    /**
     * プラグイン提供するインタフェース.
     */
    protected Class service = null;

    /**
     * クラスを管理するクラスローダ.
     */
    protected ClassLoader classLoader = null;

    /**
     * 初期化を行う.
     * ファイルI/Oが発生する可能性がある
     * @throws IOException ファイルI/Oで問題が発生した場合
     */
    protected abstract void setup() throws IOException;

    /**
     * コンストラクタ.
     * 現状ではスレッドコンテキストクラスローダは正式にサポートしていない
     * @param serviceNames プラグイン提供するインタフェースIDs
     */
    protected AbstractXcpServiceLoader(Class serviceNames) {
        //  TODO 未実装
        throw new RuntimeException("not implemented");
    }

    /**
     * コンストラクタ.
     * @param service プラグインが提供するサービスインタフェースクラス
     * @param classLoader 使用するクラスローダ
     */
    protected AbstractXcpServiceLoader(Class service,
                                       ClassLoader classLoader) {
        this.service = service;
        this.classLoader = classLoader;
    }

    /**
     * {@inheritDoc}
     * @return プラグインイテレータ
     */
    public Iterator iterator() {
        try {
            // The queue is created before setup() so that setup() can fill it, and only on the
            // first call. If setup() fails with an IOException, the queue is dropped, so the next
            // call runs setup() again.
            if ( serviceNames == null ) {
                serviceNames = new LinkedList();
                setup();
            }

            // All iterators share one queue, and next() removes names from it. Each configured
            // class is therefore instantiated once in total, and after a full pass a new iterator
            // is empty until reload().
            return new InnerIterator();

        } catch (IOException e) {
            serviceNames = null;
            throw new ServiceConfigurationError(e.getMessage());
        }
    }

    /**
     * {@inheritDoc}
     */
    public void reload() {
        try {
            if ( serviceNames != null ) {
                // Clearing first drops names that were not yet consumed, so afterwards the queue
                // holds exactly what setup() finds.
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
     * サービスのイテレータ.
     */
    private class InnerIterator implements Iterator {
        /**
         * {@inheritDoc}
         */
        public boolean hasNext() {
            return !serviceNames.isEmpty();
        }

        /**
         * {@inheritDoc}
         */
        public Object next() {
            if ( serviceNames.isEmpty() ) throw new NoSuchElementException();
            // The name is removed before loading, so a class that fails to load is not retried by
            // a later call.
            String className = (String) serviceNames.poll();

            try {
                // A new instance is made on every call, which needs an accessible no-argument
                // constructor. Failures carry only the message.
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
