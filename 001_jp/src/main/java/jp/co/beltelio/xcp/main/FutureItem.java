/*
 * One-shot result holder. The running thread calls set or setException, and get blocks until one
 * of them has run.
 */
package jp.co.beltelio.xcp.main;

import jp.co.beltelio.xcp.concurrent.Future;

/**
 * The Future that MonoThreadExecutor hands out: holds the task's result or exception.
 */
public class FutureItem implements Future
{
    private boolean done = false;
    private Object result = null;
    private Throwable exception = null;

    public synchronized void set( final Object result )
    {
        this.result = result;
        done = true;
        notifyAll();
    }

    public synchronized void setException( final Throwable t )
    {
        exception = t;
        done = true;
        notifyAll();
    }

    public synchronized Object get() throws Exception
    {
        while( !done )
        {
            // The loop re-checks done after each wakeup. wait releases the lock so that set can
            // run.
            wait();
        }
        // An Error is rethrown as it is; any other stored throwable is rethrown as an Exception.
        if( exception instanceof Error )
        {
            throw (Error)exception;
        }
        if( exception != null )
        {
            throw (Exception)exception;
        }
        return result;
    }
}
