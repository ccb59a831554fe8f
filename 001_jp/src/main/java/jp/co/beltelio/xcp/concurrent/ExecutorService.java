package jp.co.beltelio.xcp.concurrent;

/**
 * Runs submitted tasks.
 */
public interface ExecutorService {

    /**
     * Submits a task.
     *
     * @param c the task
     * @return the Future of its result
     */
    Future submit(Callable c);
}
