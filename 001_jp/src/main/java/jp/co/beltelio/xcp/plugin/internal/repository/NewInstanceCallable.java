/*
 * Creates an object by reflection when call runs. The class is loaded by name through the stored
 * class loader, its public constructor matching the stored parameter types is found, and that
 * constructor is invoked with the stored arguments. An exception thrown inside the constructor is
 * unwrapped from InvocationTargetException, so callers see that exception itself.
 */
package jp.co.beltelio.xcp.plugin.internal.repository;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import jp.co.beltelio.xcp.concurrent.Callable;

public class NewInstanceCallable implements Callable {

    private ClassLoader cl = null;

    private String name = null;

    private Class[] parameterTypes = null;

    private Object[] initargs = null;

    /**
     * コンストラクタ.
     *
     * @param cl クラスローダ
     * @param name クラス名
     * @param parameterTypes 引数 Type
     * @param initargs 引数
     */
    public NewInstanceCallable(ClassLoader cl, String name, Class[] parameterTypes,
            Object[] initargs) {
        // All four inputs must be non-null; the arrays are kept by reference and read on every
        // call.
        if (cl == null || name == null || parameterTypes == null || initargs == null) {
            throw new NullPointerException();
        }
        this.cl = cl;
        this.name = name;
        this.parameterTypes = parameterTypes;
        this.initargs = initargs;
    }

    /**
     * コールバックメソッド.
     *
     * @throws Exception 例外
     */
    public Object call() throws Exception {
        return newInstance();
    }

    /**
     * newInstance を実行します.
     * @return インスタンス
     *
     * @throws Exception 例外
     */
    private Object newInstance() throws Exception {
        Class clazz = cl.loadClass(name);
        Constructor constructor = clazz.getConstructor(parameterTypes);
        try {
            return constructor.newInstance(initargs);
        } catch (InvocationTargetException e) {
            try {
                // Throwing the cause lets the catch below route it by type; a null cause turns
                // into a NullPointerException here.
                throw e.getCause();
            } catch (Throwable t) {
                handleThrowable(t);
            }
        }

        return null;
    }

    /**
     * 例外処理を行います.
     *
     * @param t Throwable
     * @throws Exception 例外
     */
    private static void handleThrowable(Throwable t) throws Exception {
        if (t instanceof Error) {
            throw (Error) t;
        }
        if (t instanceof RuntimeException) {
            throw (RuntimeException) t;
        }

        // Only exceptions that are neither Errors nor RuntimeExceptions reach this point, so only
        // they are printed before being rethrown.
        t.printStackTrace();

        throw (Exception) t;
    }
}
