/*
 * Turns every listed plugin that has a WAR file into a Jetty WebAppContext, keyed by a context
 * path derived from the plugin ID. The contexts are handed to the server as one handler
 * collection. The constructor runs initialize once, and createHandlerCollection can then be called
 * on each server start, wrapping the same context objects each time. A path that is already
 * present keeps its first context.
 */
package jp.co.beltelio.xcp.webserver;

import java.io.File;
import java.io.FilePermission;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Logger;

import jp.co.beltelio.xcp.plugin.api.XprFacade;
import jp.co.beltelio.xcp.plugin.api.XprFacadeException;
import jp.co.beltelio.xcp.plugin.repository.PluginDescriptor;

import org.mortbay.jetty.handler.HandlerCollection;
import org.mortbay.jetty.webapp.WebAppContext;

/**
 * 設定サーバコンテキスト設定
 * <p>
 * (1)プラグインIDの"."を"_"に変換したものをcontextPathとして設定<br>
 * (2)Webアプリケーションのファイル展開<br>
 * (3)webアプリケーションのコンテキスト情報の生成<br>
 * (4)webアプリケーションのコンテキストマップを保持<br>
 */
public class ConfigServerContext {
    private static String loggerName = System.getProperty("jp.co.beltelio.xcp.framework.loggername", ConfigServerContext.class.getName());
    private static Logger logger = Logger.getLogger(loggerName);

    // コンテキストマップ
    private Map contextMap = new HashMap();

    /**
     * マスタ：　各webアプリケーションコンテキスト、ハンドラの設定<br>
     *
     * @throws XprFacadeException
     * @throws MalformedURLException
     */
    public ConfigServerContext() throws XprFacadeException, MalformedURLException {
        this.initialize();
    }

    /**
     * ハンドラコレクション取得<br>
     *
     * @return ハンドラコレクション
     */
    public HandlerCollection createHandlerCollection() {
        final HandlerCollection handlerCollection = new HandlerCollection();
        // Iteration follows HashMap order, so the order of handlers in the collection does not
        // follow the plugin listing order.
        final Iterator iter = contextMap.keySet().iterator();

        // ハンドラコレクションに各webアプリケーションコンテキストを設定する
        while (iter.hasNext()) {
            handlerCollection.addHandler((WebAppContext)contextMap.get(iter.next()));
        }

        return handlerCollection;
    }

    /**
     * マスタに従った各アプリケーションのコンテキストの設定: <br>
     * warファイルを持つプラグインのみコンテキストを設定する。<br>
     *
     * @throws XprFacadeException
     * @throws MalformedURLException
     */
    public void initialize() throws XprFacadeException, MalformedURLException {
        // PluginDescriptor取得
        final PluginDescriptor[] pluginDescriptors = XprFacade.listPlugin();

        for (int i = 0; i < pluginDescriptors.length; i++) {
            final String pluginId = pluginDescriptors[i].getId();

            // contextPathにIDのフーマットを変換する
            final String contextPath = toContextPath(pluginId);
            final WebAppFileInfo fileInfo = new WebAppFileInfo(pluginId);

            // toContextPath always returns a string starting with a slash, so in practice the WAR
            // check alone decides whether a plugin gets a context.
            if (contextPath != null && fileInfo.getWarFile() != null) {
                logger.fine("ConfigServerContext: context= " + contextPath);
                logger.fine("ConfigServerContext: war= " + fileInfo.getWarFile());
                // contextとwar情報を保持
                this.addContext(contextPath, fileInfo);
            }
        }
    }

    /**
     * プラグインIDからcontextPathの変換
     *
     * @param pluginId プラグインID
     * @return context ここでは単純にプラグインIDに対してドットを"_"に変換する
     * @throws XprFacadeException
     */
    private String toContextPath(final String pluginId)
            throws XprFacadeException {
        // Each literal dot is replaced, so aaa.bbb becomes /aaa_bbb. IDs such as a.b and a_b map
        // to the same path, and addContext keeps whichever plugin was listed first.
        final String context = pluginId.replaceAll("\\.", "_");

        // コンテキストパスへ変換する
        return "/" + context;
    }

    /**
     * コンテキスト、warの情報からコンテキストを保持する
     *
     * @param contextPath contextPath
     * @param fileInfo Webアプリケーションファイル情報
     * @throws MalformedURLException
     * @throws XprFacadeException
     */
    private void addContext(final String contextPath,
            final WebAppFileInfo fileInfo)
            throws MalformedURLException, XprFacadeException {
        if (contextPath == null || fileInfo == null) {
            throw new IllegalArgumentException(
                "contextPath or fileCollection : null");
        }
        // コンテキストが存在するか存在する場合は追加しない
        if (contextMap.containsKey(contextPath)) {
            return;
        }

        final WebAppContext ctx = new WebAppContext();

        // extractWAR戦略: "true"では、すでに存在するかどうか、同じ日付がWARファイルより新しいかどうかはチェックされない。"false"では、ディレクトリが存在しない場合にのみ、WARファイルから展開が行われます。デフォルトでは、ソースがWARファイルではない場合、無視される
        ctx.setExtractWAR(true);

        // temp/<contextPath>ディレクトリ(全webアプリ共通)設定
        ctx.setTempDirectory(fileInfo.getTempDirectory());

        // コンテキストパス取得(1 webアプリの場合はコンテキストは1つ
        ctx.setContextPath(contextPath);

        // warファイルから直接設定
        ctx.setWar(fileInfo.getWarFile().toString());

        // 実行時のクラスパスを追加クラスパスとして設定
        ctx.setExtraClasspath(
            System.getProperty("java.class.path"));

        // コンテキストマネージャ設定
        ctx.getSessionHandler().getSessionManager()
            .setMaxInactiveInterval(
                ConfigServerRsc.getInstance().getConfigServerSessionTimeout());

        // war展開先ディレクトリ以下へのファイル権限設定
        ctx.setPermissions(createPermissionCollection(fileInfo));
        // The context is stored only after all settings are applied. Later changes to the session
        // timeout in ConfigServerRsc do not reach a context that already exists.
        contextMap.put(contextPath, ctx);
    }

    /**
     * コンテキストからコンテキストの情報を除去する<br>
     *
     * @param contextPath コンテキストパス
     */
    private void removeContext(final String contextPath) {
        // A null path is rejected here as in addContext, while an unknown path is ignored without
        // error.
        if (contextPath == null) {
            throw new IllegalArgumentException("contextPath : null");
        }

        // コンテキストパスが存在しない場合は終了
        if (!contextMap.containsKey(contextPath)) {
            return;
        }

        contextMap.remove(contextPath);
    }

    /**
     * 権限コレクションの設定<br>
     *
     * @param fileInfo Webアプリケーションファイル情報
     * @return permissions 各webアプリに対するpermissions
     * @throws MalformedURLException
     */
    private PermissionCollection createPermissionCollection(
            final WebAppFileInfo fileInfo)
            throws MalformedURLException {
        // The permission covers the parent directory of the permission path and everything beneath
        // it. With a permission path of /work/temp/app/x, the target is /work/temp/app/-, where
        // the trailing dash means all files below that directory.
        final URL parentURL = convertURL(fileInfo.getPermissionPath());
        final PermissionCollection permissions = new Permissions();

        FilePermission perm =
            new FilePermission(
                new File(parentURL.getPath()).getParent() + "/-",
                "read,write,execute,delete");

        permissions.add(perm);

        return permissions;
    }

    /**
     * File→URL変換<br>
     *
     * @param file ファイル
     * @return ファイルの絶対パスのURL
     * @throws MalformedURLException
     */
    private URL convertURL(final File file) throws MalformedURLException {
        // The file is made absolute first, so a relative permission path resolves against the
        // working directory.
        return (file.getAbsoluteFile().toURI().toURL());
    }

    /**
     * Webアプリケーションコンテキストマップ
     *
     * @return webアプリケーションコンテキストマップ
     */
    public Map getContextMap() {
        // Returns the live map rather than a copy, so changes made through it alter what later
        // createHandlerCollection calls include.
        return contextMap;
    }
}
