/*
 * Keeps a fixed pool of SettableThread objects that the static initializer creates and starts
 * once. getThread hands out the first idle thread after giving it a Runnable, and release puts a
 * thread back. Both run under a lock on queue, and getThread returns null when every thread is
 * out.
 */
package jp.co.beltelio.xcp.smartcardio.ccid;

import java.util.ArrayList;

/**
 * SettableThreadを使い回すためのスレッドプール
 */
public class ThreadPool {

    private static final int MAX_THREAD_NUM  = 2 ;

    // [util.ArrayList] Collection
    private static ArrayList  queue;
    
    static {
        
       	queue = new ArrayList();

        Utility.trace();
       	// スレッドをここで生成
            for( int i = 0; i < MAX_THREAD_NUM ; i++ ){
        		SettableThread r = new SettableThread() ;
        					
        		r.superStart();					//スレッドを開始しておく
        		queue.add( r );
        	}
        Utility.trace();
    }


	//スレッドの取得
	public static Thread getThread(Runnable r) {


		synchronized (queue)
		{
		  int top = 0 ;
		  if (!queue.isEmpty()) 
		  {
		  	  //setRunnableの実行
	          SettableThread t = (SettableThread) queue.get( top );
	          // setRunnable and the removal both happen under the lock, so no other caller can
	          // take the same thread.
	          t.setRunnable(r);
	          queue.remove( top );
	          Utility.notice("** getThread After --> queue.size: " + queue.size() );
	          return t;
		  }
		  else{
		  	Utility.trace() ;
		  	Utility.warning( "## ThreadPool::getThread --> NULL POINTER !!");
		  	
		  	return null;
		  }
		}			
	}
    
	/**
	 * スレッドの解放
	 */
	public static void release(Thread r) 
	{
		synchronized (queue)
		{
			queue.add(r);
			Utility.trace();
			Utility.notice("** ThreadPool::release --> queue.size: " + queue.size() );
		}	
	}


}
