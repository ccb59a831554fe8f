/*
 * Checks two parts of startup. InitTaskFactory.getTasks builds its task list from which
 * xcp.service.* system properties are present, sorted by the number that opens each task's string
 * form. MonoThreadExecutor runs submitted Callables on the thread that runs it, and hands back
 * results and thrown exceptions through the returned Future, even when the submitter is another
 * thread.
 */
package jp.co.beltelio.xcp.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import jp.co.beltelio.xcp.concurrent.Callable;
import jp.co.beltelio.xcp.concurrent.Future;

class MainTest {

    /**
     * Only the presence of these keys matters to the tests, which set them to empty strings.
     */
    private static final String[] PROPERTIES = {
        "xcp.service.cstm", "xcp.service.iccg.denso", "xcp.service.iccg.elatec.twn3.hidprox"};

    @AfterEach
    void clear() {
        for (int i = 0; i < PROPERTIES.length; i++) {
            System.clearProperty(PROPERTIES[i]);
        }
    }

    private static List tasks() {
        // Each task's toString reads "priority:class#method", which makes the order checkable as
        // strings.
        Task[] tasks = InitTaskFactory.getTasks();
        List names = new ArrayList();
        for (int i = 0; i < tasks.length; i++) {
            names.add(tasks[i].toString());
        }
        return names;
    }

    @Test
    void startTasksFollowTheServicePropertiesInPriorityOrder() {
        // With none of the properties set, no startup task is produced.
        assertEquals(0, tasks().size());

        // xcp.service.cstm alone yields four tasks, at priorities 1, 10, 100 and 200.
        System.setProperty("xcp.service.cstm", "");
        assertEquals(java.util.Arrays.asList(new String[] {
            "1:jp.co.beltelio.xcp.hotplugd.Initializer#launch",
            "10:jp.co.beltelio.xcp.plugin.api.XprFacade#launch",
            "100:jp.co.beltelio.xcp.hotplugd.Initializer#startPolling",
            "200:jp.co.beltelio.xcp.webserver.ConfigServer#launch"}), tasks());

        System.setProperty("xcp.service.iccg.denso", "");
        System.setProperty("xcp.service.iccg.elatec.twn3.hidprox", "");
        // The two card-reader properties each add a task at priority 50, placed between 10 and
        // 100.
        assertEquals(java.util.Arrays.asList(new String[] {
            "1:jp.co.beltelio.xcp.hotplugd.Initializer#launch",
            "10:jp.co.beltelio.xcp.plugin.api.XprFacade#launch",
            "50:jp.co.beltelio.xcp.smartcardio.contactless.ICCG2Init#addProvider",
            "50:jp.co.beltelio.xcp.smartcardio.iccropt.twn3.hid.HIDInit#addProvider",
            "100:jp.co.beltelio.xcp.hotplugd.Initializer#startPolling",
            "200:jp.co.beltelio.xcp.webserver.ConfigServer#launch"}), tasks());
    }

    @Test
    void taskSubmittedFromAnotherThreadRunsOnTheExecutorThread() throws Exception {
        // The Thread given to the constructor is never started; the loop thread runs the executor
        // as a Runnable, and the task is expected on loop.
        final MonoThreadExecutor executor = new MonoThreadExecutor(new Thread());
        final Thread[] ran = new Thread[1];
        Thread loop = new Thread(executor);
        // Daemon, so a loop that never returns cannot keep the JVM alive after the tests.
        loop.setDaemon(true);
        loop.start();

        Future ok = executor.submit(new Callable() {
            public Object call() {
                ran[0] = Thread.currentThread();
                return "done";
            }
        });
        // get blocks until the loop thread has run the task.
        assertEquals("done", ok.get());
        assertSame(loop, ran[0]);

        Future failed = executor.submit(new Callable() {
            public Object call() throws Exception {
                throw new java.io.IOException("broken");
            }
        });
        // get rethrows the task's IOException itself, keeping its message, rather than wrapping
        // it.
        assertEquals("broken", assertThrows(java.io.IOException.class, failed::get).getMessage());

        // a running task does not keep other threads from submitting
        Future waiting = executor.submit(new Callable() {
            public Object call() throws Exception {
                // Inside a running task, another thread submits; if submit blocked while a task
                // runs, that thread would still be alive after the wait and the task would return
                // TRUE.
                Thread submitter = new Thread() {
                    public void run() {
                        executor.submit(new Callable() {
                            public Object call() {
                                return null;
                            }
                        });
                    }
                };
                submitter.start();
                // Waits at most 3000 ms, so a blocked submit fails the test instead of hanging it.
                submitter.join(3000);
                return Boolean.valueOf(submitter.isAlive());
            }
        });
        assertEquals(Boolean.FALSE, waiting.get());
    }
}
