/*
 * Pairs a Callable with an int priority so that start tasks can be sorted, lowest priority first.
 */
package jp.co.beltelio.xcp.main;

import jp.co.beltelio.xcp.concurrent.Callable;

/**
 * A start task: a Callable with its priority. Tasks sort by ascending priority.
 */
public class Task implements Comparable
{
    private final int priority;
    private final Callable callable;

    public Task( final int priority, final Callable callable )
    {
        this.priority = priority;
        this.callable = callable;
    }

    public Callable getCallable()
    {
        return callable;
    }

    public int compareTo( final Object o )
    {
        final int other = ((Task)o).priority;
        // Comparing instead of subtracting avoids overflow: for example, MIN_VALUE against
        // MAX_VALUE still gives -1. Equal priorities give 0.
        return priority < other ? -1 : ( priority == other ? 0 : 1 );
    }

    public String toString()
    {
        return priority + ":" + callable;
    }
}
