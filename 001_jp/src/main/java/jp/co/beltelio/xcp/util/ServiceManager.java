package jp.co.beltelio.xcp.util;

/**
 * サービスマネージャ。
 * <p>
 * injectionを使用せずにサービスプロバイダが取得できるように、
 * xcpが使用する独自の仕組み。<strong>プラグインからの呼び出しはサポート外です。</strong>
 * <p>
 * サービスの取得と同時に自動的にインスタンスの生成まで行いたい場合はServiceLoaderを使用すること。
 *
 * @see #getServices(Class, String)
 * @see #getAllServices(Class)
 */
public abstract class ServiceManager {

    /**
     * The one shared instance returned by getDefault. It is created when the class is initialized,
     * so every caller gets the same DefaultServiceManager object.
     */
    private static ServiceManager defaultInstance = new DefaultServiceManager();

    /**
     * Protected so that only subclasses can create instances. Other callers go through getDefault.
     */
    protected ServiceManager() {
        // do nothing
    }

    /**
     * 指定したサービスプロバイダが実装するサービスクラスのうち、
     * 指定した名前のサービスクラスをすべて取得します。
     * <p>
     * たとえば、以下のようにplugin.properties、クラス宣言があるとします。
     * <pre>
     * # plugin.properties
     * jp.co.beltelio.hoge.Foo.0 = jp.co.beltelio.hoge.bar.HogeServiceA
     * jp.co.beltelio.hoge.Foo.1 = jp.co.beltelio.hoge.bar.HogeServiceB
     * jp.co.beltelio.hoge.Foo.2 = jp.co.beltelio.hoge.bar.HogeServiceC
     *
     * # jp.co.beltelio.hoge.bar.HogeServiceA
     * public class HogeServiceA implements Foo,Bar {
     *     public String getName() {
     *         return "MyFoo";
     *     }
     * }
     * </pre>
     * 呼び出し側は以下のようなコードでサービスクラスのインスタンスを取得できます。
     * <pre>
     * public void getFoo() {
     *     // Foo の実装クラスのうち "MyFoo" という名前のものを全て取得する
     *     Object[] objects = ServiceManager.getDefault().getServices(Foo.class, "MyFoo");
     *
     *     for (int i=0; i<objects.length; i++) {
     *         Foo foo = (Foo) objects[i];
     *
     *         System.out.println("foo name = " + foo.getName());
     *     }
     * }
     * </pre>
     * こてらの場合は、{@link HogeServiceA}のインスタンスが取得できます。
     *
     * @param service サービスインターフェース
     * @param name サービスクラスの名前
     * @return サービスクラスのインスタンスの配列
     * @see #getAllServices(Class)
     */
    public abstract Object[] getServices(Class service, String name);

    /**
     * 指定したサービスプロバイダが実装するサービスクラスのうち、
     * 指定したタイプのオブジェクトをすべて取得します。
     * <p>
     * たとえば、以下のようにplugin.properties、クラス宣言があるとします。
     * <pre>
     * # plugin.properties
     * jp.co.beltelio.hoge.Foo.0 = jp.co.beltelio.hoge.bar.HogeServiceA
     * jp.co.beltelio.hoge.Foo.1 = jp.co.beltelio.hoge.bar.HogeServiceB
     * jp.co.beltelio.hoge.Foo.2 = jp.co.beltelio.hoge.bar.HogeServiceC
     *
     * # jp.co.beltelio.hoge.bar.HogeServiceA
     * public class HogeServiceA implements Foo,Bar {
     *     public String getName() {
     *         return "MyFoo";
     *     }
     * }
     * # jp.co.beltelio.hoge.bar.HogeServiceB
     * public class HogeServiceB implements Bar {
     *     public String getName() {
     *         return "MyBar";
     *     }
     * }
     * # jp.co.beltelio.hoge.bar.HogeServiceC
     * public class HogeServiceC implements Foo {
     *     public String getName() {
     *         return "MyFoo2";
     *     }
     * }
     * </pre>
     * 呼び出し側は以下のようなコードでサービスクラスのインスタンスを取得できます。
     * <pre>
     * public void getFoo() {
     *     // Foo の全ての実装クラスのインスタンスを取得する
     *     Object[] objectFoo = ServiceManager.getDefault().getAllServices(Foo.class);
     *     for (int i=0; i<objectFoo.length; i++) {
     *         Foo foo = (Foo) objectFoo[i];
     *         System.out.println("foo name = " + foo.getName());
     *     }
     *
     *     // Bar の全ての実装クラスのインスタンスを取得する
     *     Object[] objectBar = ServiceManager.getDefault().getAllServices(Bar.class);
     *     for (int i=0; i<objectBar.length; i++) {
     *         Bar bar = (Bar) objectBar[i];
     *         System.out.println("bar name = " + bar.getName());
     *     }
     * }
     * </pre>
     * この場合は、{@link HogeServiceA} {@link HogeServiceB} {@link HogeServiceC}のインスタンスが取得できます。
     *
     * @param service サービスインターフェース
     * @return サービスクラスのインスタンスの配列
     * @see #getServices(Class,String)
     */
    public abstract Object[] getAllServices(Class service);

    /**
     * Returns the instance built at class initialization. No member of this class replaces it, so
     * the result is never null and never changes.
     */
    public static ServiceManager getDefault() {
        return defaultInstance;
    }
}
