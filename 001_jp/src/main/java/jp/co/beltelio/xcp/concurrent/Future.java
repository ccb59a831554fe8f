package jp.co.beltelio.xcp.concurrent;

/**
 * The result of a task submitted to an ExecutorService.
 */
public interface Future {

    /**
     * Waits for the task and returns its result.
     *
     * @return the task's result
     * @throws Exception the task's exception, when it failed
     */
    Object get() throws Exception;
}
