package jp.co.beltelio.xcp.smartcardio.ccid;

/**
 * A pooled thread whose task can be replaced; {@link #start()} wakes it up to run the current target.
 */
public class SettableThread extends Thread {

    private Runnable target;
    private boolean requested;

    /**
     * start() is overridden, so this is the only way to launch the underlying thread.
     */
    public synchronized void superStart() {
      super.start();
      Thread.yield();
  }
    public void setRunnable(Runnable r) {
        Utility.trace();
        target = r;
    }

    @Override
    public synchronized void run() {
        Utility.debug("=START=  SettableThread::run ");
        for(;;) {
            // Each start() runs the current target exactly once; other wake-ups wait again.
            while (!requested) {
                try {
                    this.wait();
                }
                catch (Throwable t) {
                    Utility.warning("SettableThread::run .. wait() --> Throwable");
                    t.printStackTrace();
                }
            }
            requested = false;
    
            try {
                target.run();
            }
            catch (Throwable t) {
                Utility.warning("SettableThread::run .. target.run --> Throwable");
                t.printStackTrace();
            }
            finally {
                Utility.notice("SettableThread::run --> ThreadPool.release");
                // The thread goes back to the pool in finally, even when the target throws.
                ThreadPool.release(this);
            }
        }
    }
    
    /**
     * This does not start a new thread. It wakes the wait() in run, so the current target runs
     * once, also when run has not reached its wait() yet.
     */
    public synchronized void start() {
        requested = true;
        this.notify();
        Utility.debug("SettableThread::start --> notify ");
    }
}
