/*
 * Process entry point: it loads the native library, builds the startup tasks and binds the
 * executor to the main thread. It then starts a message publisher on its own thread, submits the
 * tasks and hands the main thread to the executor loop. A static singleton also holds a
 * synchronized counter.
 */
package jp.co.beltelio.xcp.main;

import jp.co.beltelio.xcp.concurrent.ExecutorService;
import jp.co.beltelio.xcp.iccgrsc.ICCGViewMode;
import jp.co.beltelio.xcp.message.DefaultMessagePublisher;
import jp.co.beltelio.xcp.message.MessagePublisher;
import jp.co.beltelio.xcp.sys.KeyStoreEventManager;
import jp.co.beltelio.xcp.sys.ProxyConfigManager;
import jp.co.beltelio.xcp.sys.SystemStateManager;
import jp.co.beltelio.xcp.sys.TimeZoneHandler;

public class Main
{
	int value = 0;
	static Main application = null;
	/**
	 * Set in main; getService returns null before that.
	 */
	private static MonoThreadExecutor executorService = null;
    private static void activateJNI() {
        // The platform's own native library (job properties and history, string conversion).
        System.loadLibrary("xcp");
    }

    /**
     * ThreadDeath and VirtualMachineError are rethrown so they keep propagating; any other
     * throwable is only printed.
     */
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
        t.printStackTrace();
        System.err.println( "[VM]" + t.getMessage() );
    }

    public static ExecutorService getService() 
    {
        return executorService;
    }

    public static void main( String[] args ) 
    {
        activateJNI();
        final Task[] tasks = InitTaskFactory.getTasks();
        // The executor is bound to this thread, so the submit calls below, made from the same
        // thread, each run their task at once and in array order instead of queueing it.
        executorService = new MonoThreadExecutor(Thread.currentThread()); 

        MessagePublisher publisher = new DefaultMessagePublisher();
        // All five subscribers are registered before the thread that runs the publisher starts.
        publisher.addSubscriber( SystemStateManager.getInstance() );
        publisher.addSubscriber( KeyStoreEventManager.getInstance() );
        publisher.addSubscriber( ProxyConfigManager.getInstance() );
        publisher.addSubscriber( new TimeZoneHandler() );
        publisher.addSubscriber( ICCGViewMode.getInstance() );
        new Thread( new PublisherThread(publisher) ).start();

        for( int i = 0; i < tasks.length; i++ )
        {
            System.out.println( "[Main]" + tasks[i].toString() );
            executorService.submit( tasks[i].getCallable() );
        }
        try
        {
            // run has no normal exit: it keeps serving work that other threads submit, and control
            // passes beyond it only when it throws.
            executorService.run();
        }
        catch( Throwable t )
        {
            t.printStackTrace();
            handleError(t);
        }
        // Reached only when handleError does not rethrow, for example after the RuntimeException
        // that run throws for a callable with no future.
        System.err.println( "[VM]Terminate" );
    }

    public static Main getApplication()
    {
    	return( application );
    }
    
    public void inc()
    {
    	synchronized( this )
		{
	    	// The check comes before the increment, so the first call prints a dot, and so does
	    	// every thousandth after it (value 0, 1000, 2000).
	    	if( value % 1000 == 0 )
	    		System.out.print(".");
	    	
	    	value++;
		}
    }
    
    public void release()
    {
    	System.out.println( "********** release was called **********" );
    	synchronized( this )
		{
    		notifyAll();
    		System.out.println( "value = " + value );
		}
    	
    }
    
    static 
    {
    	application = new Main();
    }
}
