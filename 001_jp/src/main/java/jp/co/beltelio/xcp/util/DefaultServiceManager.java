/*
 * Finds and caches service instances per plugin. For a plugin the repository accessor reports as
 * active, it builds a service loader over that plugin's class loader and instantiates every listed
 * implementation once. The resulting array is kept, keyed by plugin ID and service class.
 * getAllServices joins these arrays over the plugin ID list. A system property read at class load
 * selects test mode, which swaps in the mock accessor and mock loader, and both public lookups are
 * synchronized on the instance.
 */
package jp.co.beltelio.xcp.util;

import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jp.co.beltelio.xcp.java.util.ServiceLoader;
import jp.co.beltelio.xcp.plugin.internal.repository.PluginClassLoader;
import jp.co.beltelio.xcp.util.mock.MockPluginRepositoryAccessor;
import jp.co.beltelio.xcp.util.mock.MockXcpServiceLoader;

/**
 * ServiceManagerのデフォルト実装クラス。
 * @see ServiceManager
 */
public class DefaultServiceManager extends ServiceManager {
    /**
     * 動作モードを定義するシステムプロパティのキー.
     */
    private static final String CONFIG_PROP_KEY = "xcp.action.mode";
    /**
     * テストモード.
     */
    private static final String MODE_TEST = "test";
    /**
     * 稼動モード.
     */
    private static final String MODE_PRODUCTION = "production";
    /**
     * テストモードフラグ.
     */
    private static boolean isTestMode = false;

    /**
     * プラグインIDをキーにキャッシュするマップ.
     */
    private Map pluginServiceCache;
    /**
     * サービスクラスごとに生成したServiceLoaderの一覧.
     */
    private Map serviceLoaders = new HashMap();
    /**
     * Chosen once in the constructor, according to the test-mode flag.
     */
    private PluginRepositoryAccessor pluginManager;

    /**
     * クラス初期化.
     */
    static {
        // Read once at class initialization; only the exact value "test" enables test mode, and a
        // missing property means production mode.
        String mode = System.getProperty(CONFIG_PROP_KEY, MODE_PRODUCTION);
        testInitialize(MODE_TEST.equals(mode));
    }

    /**
     * テスト実行時にテストモードを示すフラグを立てる.
     * @param testMode テスト実行モード
     * @return テスト実行時はtrue
     */
    private static boolean testInitialize( boolean testMode ) {
        isTestMode = testMode;
        return testMode;
    }

    /**
     * コンストラクタ.
     */
    public DefaultServiceManager() {
        pluginServiceCache = new HashMap();
        // The mock accessor is used whenever the flag was set at class load; changing the property
        // afterwards has no effect.
        pluginManager = (isTestMode) ? (PluginRepositoryAccessor) new MockPluginRepositoryAccessor() : new XcpPluginRepositoryAccessor();
    }

    /**
     * サービスローダーを取得する.
     * @param serviceClazz インタフェースクラス
     * @param pluginId プラグインID
     * @return XcpServiceLoaderインスタンス
     */
    private ServiceLoader loadService( Class serviceClazz, String pluginId ) {
        ClassLoader loader;
        // Returns null both for an inactive plugin and for one whose class loader could not be
        // obtained; getServices treats either case as a plugin with no services.
        if(pluginManager.isPluginActive(pluginId) == true){
        	loader = pluginManager.getPluginClassLoader(pluginId);
            if(loader == null){
            	//プラグインクラスローダの生成失敗した場合の補正
            	return null;
            }
        } else {
        	return null;
        }

        // The cast must match the mode: in test mode the plugin loader has to be a URLClassLoader,
        // otherwise a PluginClassLoader, or a ClassCastException is thrown.
        return (isTestMode) ? (ServiceLoader) new MockXcpServiceLoader(serviceClazz, (URLClassLoader) loader) : new XcpServiceLoader( serviceClazz, (PluginClassLoader)loader );
    }

    /**
     * {@inheritDoc }
     */
    public synchronized Object[] getAllServices( Class serviceClazz ) {
        String[] pluginIds = pluginManager.getPluginIdList();
        List svcList = new ArrayList();

        // Services are appended plugin by plugin in the order of the ID list, and within a plugin
        // in the order of its cached array.
        for ( int i = 0 ; i < pluginIds.length ; i++ ) {
            Object[] svcs = getServices( serviceClazz, pluginIds[i] );
            for ( int j = 0 ; j < svcs.length ; j++ ) {
                svcList.add( svcs[j] );
            }
        }

        return svcList.toArray( new Object[0] );
    }

    /**
     * {@inheritDoc }
     */
    public synchronized Object[] getServices( Class serviceClazz, String pluginId ) {

        if ( serviceClazz == null || pluginId == null ) throw new NullPointerException();

        // Two-level cache: plugin ID maps to a map from service class to the array of instances.
        Map pluginCache = (Map) pluginServiceCache.get( pluginId );
        if ( pluginCache == null ) {
            pluginCache = new HashMap();
            pluginServiceCache.put( pluginId, pluginCache );
        }

        if ( pluginCache.containsKey( serviceClazz ) == false ) {
	    ServiceLoader loader;
            if((loader = loadService( serviceClazz, pluginId )) == null){
                // This empty result is not cached, so an inactive plugin is checked again on every
                // call, and its services are loaded once it becomes active.
                return new Object[0];
	    }
            // Iterating creates all instances now; if one fails, the error propagates and nothing
            // is cached for this plugin and class, so the next call tries again with a new loader.
            Iterator ite = loader.iterator();
            List result = new ArrayList();
            while ( ite.hasNext() ) {
                result.add( ite.next() );
            }
            // The same array object is returned to every later caller for this plugin and class.
            pluginCache.put( serviceClazz, result.toArray( new Object[0] ) );
            // Loaders are kept per service class, one added for each plugin whose services were
            // loaded.
            if ( serviceLoaders.containsKey( serviceClazz ) == false ) {
                serviceLoaders.put( serviceClazz, new ArrayList() );
            }
            ( (List) serviceLoaders.get( serviceClazz ) ).add( loader );
        }

        return (Object[]) pluginCache.get( serviceClazz );
    }
}
