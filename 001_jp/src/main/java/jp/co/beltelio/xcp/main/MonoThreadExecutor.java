/*
 * Runs Callables on one thread. Other threads submit a callable, which is queued along with a
 * FutureItem kept in a map keyed by that callable. The loop in run takes callables in FIFO order,
 * stores each result or exception in its item and notifies the item. Submissions from the bound
 * thread skip the queue and run inline. The queue and the map are guarded by this object's
 * monitor, and queued work completes only while run is executing.
 */
package jp.co.beltelio.xcp.main;

import ceej.lang.VMSupport;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

import jp.co.beltelio.xcp.concurrent.Callable;
import jp.co.beltelio.xcp.concurrent.ExecutorService;
import jp.co.beltelio.xcp.concurrent.Future;

public class MonoThreadExecutor implements ExecutorService,Runnable
{
    private Queue queue = new LinkedList();
    private Map futures = new HashMap();

    /**
     * Idle wait in milliseconds.
     */
    private static final int TIMEOUT = 3000;

    private Thread self;
    /**
     * With no bound thread, every submission goes through the queue.
     */
    public MonoThreadExecutor()
    {
        this(null);
    }
    public MonoThreadExecutor(final Thread thread)
    {
        self = thread;
    }
    public Future submit(final Callable c)
    {
        // Calls from the executor's own thread run immediately
        if(self != null && Thread.currentThread().equals(self))
        {
            FutureItem item = new FutureItem();
            try
            {
                // This runs synchronously, so the returned item already holds the outcome;
                // ThreadDeath and VirtualMachineError escape to the caller through handleError.
                item.set(c.call());
            }
            catch(Throwable t)
            {
                handleError(t);
                item.setException(t);
            }
            return item;
        }
        else
        {
            FutureItem item = new FutureItem();
            synchronized( this )
            {
                // The item is stored before the callable is queued, under the same monitor, so run
                // finds it; notify wakes run if it is idle.
                futures.put( c, item );
                queue.add( c );
                notify();
            }
            return item;
        }
    }
    public void run()
    {
        while(true)
        {
            Callable c = null;
            FutureItem item = null;
            synchronized( this )
            {
                if( queue.isEmpty() )
                {
                    try
                    {
                        // wait releases this monitor while idle. The monitor is held only while the
                        // queue and the map are read, not while a task runs.
                        wait( TIMEOUT );
                        // Runs after every idle wake-up, whether from the timeout or from notify.
                        VMSupport.gc();
                    }
                    catch( InterruptedException e )
                    {
                        Thread.interrupted();
                    }
                }
                else
                {
                    c = (Callable)queue.poll();
                    // The lookup depends on the callable's equals and hashCode.
                    item = (FutureItem)futures.get(c);
                }
            }
            if( c != null )
            {
                if( item == null )
                {
                    // This exception leaves run and ends the loop.
                    throw new RuntimeException( "unbound callable" + c );
                }
                try
                {
                    item.set( c.call() );
                }
                catch( Throwable t )
                {
                    handleError(t);
                    item.setException(t);
                }
                synchronized( item )
                {
                    // The outcome is set before this notify, so a thread waiting on the item's
                    // monitor sees it once woken.
                    item.notify();
                }
            }
        }
    }
    private static void handleError( final Throwable t )
    {
        if( t instanceof ThreadDeath )
        {
            System.err.println( "[VM]ThreadDeath was thrown." );
            throw (ThreadDeath)t;
        }
        if( t instanceof VirtualMachineError )
        {
            System.err.println( "[VM]VirtualMachineError was thrown." );
            throw (VirtualMachineError)t;
        }
        System.err.println( "[VM]" + t.getMessage() );
        t.printStackTrace();
    }
}
