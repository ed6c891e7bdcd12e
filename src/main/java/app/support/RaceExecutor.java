/*
 * Fetches content over up to four distinct routes and returns the first successful result before a
 * shared deadline, which callers pass as an absolute System.nanoTime value. invokeAnyWithin races
 * the routes on the given executor with at most two running at once. It starts a second route
 * after a 700 ms hedge delay and takes results in finish order from a completion service.
 * invokeSequentially tries one route at a time, each with its own slice of the deadline. Both drop
 * duplicate candidates, rethrow Errors, stop at once on ApiClient.FatalRequestException, and
 * otherwise throw the latest failure once the routes run out.
 */
package app.support;

import net.telratro.sdk.ApiClient;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public abstract class RaceExecutor {
    /**
     * Time after each submission before another route may start alongside one that is still
     * running.
     */
    private static final long HEDGE_DELAY_NANOS = 700_000_000L;

    public static Object invokeAnyWithin(String[] candidates, ThreadPoolExecutor executor, long deadline, RouteProbe probe) throws Exception {
        // LinkedHashSet drops duplicates but keeps first-seen order, so ["a","b","a"] becomes
        // ["a","b"].
        List<String> routes = new ArrayList<String>(new LinkedHashSet<String>(Arrays.asList(candidates)));
        // Only the first four distinct routes are ever tried; an empty list gives zero attempts,
        // so the loop is skipped and the default IOException is thrown.
        int attempts = Math.min(4, routes.size());
        ExecutorCompletionService<Object> completed = new ExecutorCompletionService<Object>(executor);
        List<Future<Object>> futures = new ArrayList<Future<Object>>();
        Exception latest = new IOException("没有可用内容线路");
        long hedgeDeadline = System.nanoTime() + HEDGE_DELAY_NANOS;

        try {
            int inFlight = 0;
            int submitted = 0;
            // Runs until a route succeeds, or every attempt has been submitted and has finished,
            // or the deadline or an interrupt ends it.
            while (inFlight > 0 || submitted < attempts) {
                if (Thread.currentThread().isInterrupted()) {
                    throw new InterruptedException("请求已取消");
                }
                long now = System.nanoTime();
                if (now >= deadline) {
                    throw new SocketTimeoutException("内容请求超时");
                }
                // Start the next route when nothing is running, or hedge with a second one after the delay.
                if (submitted < attempts && (inFlight == 0 || inFlight < 2 && now >= hedgeDeadline)) {
                    // submitted advances even when the executor rejects the task, so a rejected
                    // route is never retried.
                    int index = submitted++;
                    String route = routes.get(index);
                    try {
                        futures.add(completed.submit(() -> probe.fetch(route, deadline)));
                        inFlight++;
                    } catch (RejectedExecutionException rejected) {
                        latest = rejected;
                    }
                    // Resetting the timer spaces out route starts: the first starts at t=0 and the
                    // second no earlier than 0.7 s. A third starts at once if both fail, or 0.7 s
                    // after the second once one of them has failed.
                    hedgeDeadline = System.nanoTime() + HEDGE_DELAY_NANOS;
                    continue;
                }

                // Waits until the deadline, but while another route could still start, no longer
                // than the next hedge point, so the loop wakes in time to submit it; the floor of
                // 1 keeps the poll timeout positive.
                long wait = deadline - now;
                if (submitted < attempts && inFlight < 2) {
                    wait = Math.min(wait, Math.max(1L, hedgeDeadline - now));
                }
                Future<Object> completedFuture = completed.poll(Math.max(1L, wait), TimeUnit.NANOSECONDS);
                // A poll that times out loops back so the interrupt, deadline and hedge checks run
                // again.
                if (completedFuture == null) {
                    continue;
                }

                inFlight--;
                try {
                    // The first success wins; the finally block then cancels every other route.
                    return completedFuture.get();
                } catch (ExecutionException raced) {
                    Throwable cause = raced.getCause();
                    if (cause instanceof Error) {
                        throw (Error) cause;
                    }
                    latest = cause instanceof Exception ? (Exception) cause : new IOException("内容请求失败", cause);
                    // A fatal request error ends the race instead of trying the remaining routes.
                    if (latest instanceof ApiClient.FatalRequestException) {
                        throw latest;
                    }
                }
            }
            // Reached only when every submitted route failed or was rejected.
            throw latest;
        } finally {
            // Cancels with interruption every future, including finished ones, where cancel has no
            // effect.
            for (Future<Object> pending : futures) {
                pending.cancel(true);
            }
        }
    }

    /**
     * Tries the routes one after another, returning the first success and waiting for each route
     * only until its own slice deadline.
     */
    public static Object invokeSequentially(String[] candidates, ThreadPoolExecutor executor, long deadline, RouteProbe probe) throws Exception {
        List<String> routes = new ArrayList<String>(new LinkedHashSet<String>(Arrays.asList(candidates)));
        Exception latest = new IOException("没有可用线路");
        int attempts = Math.min(4, routes.size());
        for (int index = 0; index < attempts; index++) {
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedException("请求已取消");
            }
            long now = System.nanoTime();
            long remaining = deadline - now;
            if (remaining <= 0L) {
                throw new SocketTimeoutException("线路选择超时");
            }
            // The first of several routes gets at most 2.5 s; later ones share the remaining time evenly.
            long attemptDeadline = Math.min(deadline, now + (index == 0 && attempts > 1
                    ? Math.min(remaining, 2_500_000_000L)
                    : remaining / Math.max(1, attempts - index)));
            String route = routes.get(index);
            Future<Object> future = null;
            try {
                future = executor.submit(() -> probe.fetch(route, attemptDeadline));
                // The clock is read again because submission takes time; a timeout leaves the task
                // running until the finally block cancels it.
                return future.get(Math.max(1L, attemptDeadline - System.nanoTime()), TimeUnit.NANOSECONDS);
            } catch (ExecutionException failed) {
                Throwable cause = failed.getCause();
                if (cause instanceof Error) {
                    throw (Error) cause;
                }
                Exception failure = cause instanceof Exception ? (Exception) cause : new IOException("线路请求失败", cause);
                if (failure instanceof ApiClient.FatalRequestException) {
                    throw failure;
                }
                latest = failure;
            } catch (TimeoutException ignored) {
                // A route that misses its slice records a timeout, and the loop moves on to the
                // next route.
                latest = new SocketTimeoutException("线路请求超时");
            } catch (RejectedExecutionException rejected) {
                latest = rejected;
            } finally {
                if (future != null) {
                    // Cancelling after every attempt, even a successful one, interrupts a probe
                    // that outlived its slice before the next route starts.
                    future.cancel(true);
                }
            }
        }
        throw latest;
    }
}
