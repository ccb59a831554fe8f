package jp.co.beltelio.xcp.concurrent;

/**
 * A task that returns a result and may throw an exception.
 */
public interface Callable {

    /**
     * Runs the task.
     *
     * @return the result
     * @throws Exception when the task fails
     */
    Object call() throws Exception;
}
