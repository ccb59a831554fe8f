package jp.co.beltelio.xcp.main;

import java.lang.reflect.InvocationTargetException;

import jp.co.beltelio.xcp.concurrent.Callable;

/**
 * Calls the public static no-argument method of a class named by its name.
 */
public class StaticVoidCallable implements Callable
{
    private final String className;
    private final String methodName;

    public StaticVoidCallable( final String className, final String methodName )
    {
        this.className = className;
        this.methodName = methodName;
    }

    public Object call() throws Exception
    {
        try
        {
            Class.forName( className ).getMethod( methodName, new Class[0] ).invoke( null, new Object[0] );
        }
        catch( InvocationTargetException e )
        {
            // Rethrows the method's own exception rather than the reflective wrapper.
            final Throwable t = e.getCause();
            if( t instanceof Error )
            {
                throw (Error)t;
            }
            throw (Exception)t;
        }
        return null;
    }

    public String toString()
    {
        return className + "#" + methodName;
    }
}
