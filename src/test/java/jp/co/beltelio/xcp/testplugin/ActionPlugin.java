/*
 * Maps three action ids to small Action implementations for tests of the action framework; an
 * unknown id gives null. Sum reads two numeric arguments and Fail always throws ActionException
 * with code 42. Wait blocks on a latch that cancel releases, so a test can run it on one thread
 * and cancel it from another.
 */
package jp.co.beltelio.xcp.testplugin;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import jp.co.beltelio.xcp.action.Action;
import jp.co.beltelio.xcp.action.ActionException;
import jp.co.beltelio.xcp.action.ActionFactory;
import jp.co.beltelio.xcp.action.Cancellable;
import jp.co.beltelio.xcp.action.CancelledException;

/**
 * A test action plugin: "sum" adds the numbers "a" and "b"; "fail" fails with plugin code 42;
 * "wait" runs until it is cancelled.
 */
public class ActionPlugin implements ActionFactory {

    public Action getAction(String actionId) {
        if ("sum".equals(actionId)) {
            return new Sum();
        }
        if ("fail".equals(actionId)) {
            return new Fail();
        }
        if ("wait".equals(actionId)) {
            return new Wait();
        }
        return null;
    }

    public static class Sum implements Action {
        public Map execute(Map args) {
            // Arguments are cast to Number, so any boxed numeric type works; a missing key gives
            // NullPointerException. For example, a=2 and b=3 give {"sum": 5}.
            int sum = ((Number) args.get("a")).intValue() + ((Number) args.get("b")).intValue();
            return Collections.singletonMap("sum", Integer.valueOf(sum));
        }
    }

    public static class Fail implements Action {
        public Map execute(Map args) throws ActionException {
            throw new ActionException("out of paper", 42);
        }
    }

    public static class Wait implements Action, Cancellable {
        /**
         * One-shot latch: cancel counts it down to zero and wakes execute, and a cancel that comes
         * before execute makes await return at once.
         */
        private final CountDownLatch cancelled = new CountDownLatch(1);

        public Map execute(Map args) throws CancelledException {
            try {
                // await returns true when cancel comes within 10 seconds, which throws
                // CancelledException; on timeout it returns false and execute ends normally with
                // an empty map.
                if (cancelled.await(10, TimeUnit.SECONDS)) {
                    throw new CancelledException("cancelled");
                }
            } catch (InterruptedException e) {
                // An interrupt sets the flag again and falls through to the empty result rather
                // than reporting cancellation.
                Thread.currentThread().interrupt();
            }
            return Collections.emptyMap();
        }

        public boolean cancel() {
            cancelled.countDown();
            // Reports true on every call; countDown on a latch already at zero does nothing.
            return true;
        }
    }
}
