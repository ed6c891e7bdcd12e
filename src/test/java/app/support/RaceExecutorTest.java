package app.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import net.telratro.sdk.ApiClient;
import net.telratro.sdk.CloudConfig2Test;
import net.telratro.sdk.RouteAttempt;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.junit.After;
import org.junit.Test;

public class RaceExecutorTest {
    private final ThreadPoolExecutor executor = new ThreadPoolExecutor(4, 4, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
    private final Map<String, Integer> calls = new ConcurrentHashMap<>();

    @After
    public void stop() {
        executor.shutdownNow();
    }

    private static long in(long millis) {
        return System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(millis);
    }

    /** "slow" answers after 3 s, "fatal" and "failN" fail at once, any other route answers its name. */
    private final RouteProbe probe = (route, deadline) -> {
        calls.merge(route, 1, Integer::sum);
        if (route.equals("slow")) Thread.sleep(3000);
        if (route.equals("fatal")) throw new ApiClient.FatalRequestException(-4, "signature", "响应验签失败");
        if (route.startsWith("fail")) throw new IOException(route);
        return route;
    };

    private Object race(long millis, String... routes) throws Exception {
        return RaceExecutor.invokeAnyWithin(routes, executor, in(millis), probe);
    }

    @Test
    public void firstRouteToAnswerWinsAndDuplicatesAreDropped() throws Exception {
        long start = System.nanoTime();
        assertEquals("fast", race(5000, "slow", "slow", "fast"));
        assertTrue(System.nanoTime() - start < TimeUnit.MILLISECONDS.toNanos(2500));
        assertEquals(Map.of("slow", 1, "fast", 1), calls);
    }

    @Test
    public void fatalAnswerStopsTheRace() throws Exception {
        try {
            race(5000, "fatal", "fast");
            fail("raced past a fatal answer");
        } catch (ApiClient.FatalRequestException expected) {
        }
        assertFalse(calls.containsKey("fast"));
    }

    @Test
    public void failuresTimeoutsAndRejectionsAreReported() throws Exception {
        assertThrows(IOException.class, "fail2", () -> race(5000, "fail1", "fail2"));
        assertThrows(IOException.class, "没有可用内容线路", () -> race(5000));
        assertThrows(SocketTimeoutException.class, "内容请求超时", () -> race(200, "slow"));
        assertThrows(SocketTimeoutException.class, null, () -> RaceExecutor.invokeSequentially(
                new String[]{"slow"}, executor, in(200), probe));
        executor.shutdown();
        assertThrows(RejectedExecutionException.class, null, () -> race(5000, "fast"));
    }

    @Test
    public void sequentialRoutesEachGetTheirSlice() throws Exception {
        assertEquals("fast", RaceExecutor.invokeSequentially(new String[]{"slow", "fast"}, executor, in(4000), probe));
    }

    private interface Call {
        Object run() throws Exception;
    }

    private static void assertThrows(Class<? extends Exception> type, String message, Call call) throws Exception {
        try {
            call.run();
            fail("no failure");
        } catch (Exception error) {
            assertSame(type, error.getClass());
            if (message != null) assertEquals(message, error.getMessage());
        }
    }

    @Test
    public void pendingConnectionIsSelectedOrCancelledNeverBoth() throws Exception {
        ApiClient client = new ApiClient(new String[0], 7, "device", CloudConfig2Test.foreignKey());
        HttpsURLConnection chosen = (HttpsURLConnection) new URL("https://localhost:1/").openConnection();
        HttpsURLConnection dropped = (HttpsURLConnection) new URL("https://localhost:1/").openConnection();
        client.pendingConnections.add(chosen);
        client.pendingConnections.add(dropped);
        RouteAttempt selected = new RouteAttempt(client, chosen);
        assertSame(chosen, selected.select());
        selected.cancel();
        assertFalse(selected.cancelled);
        assertTrue(client.pendingConnections.contains(chosen));

        RouteAttempt cancelled = new RouteAttempt(client, dropped);
        cancelled.cancel();
        assertFalse(client.pendingConnections.contains(dropped));
        try {
            cancelled.select();
            fail("a cancelled connection was selected");
        } catch (SocketTimeoutException expected) {
        }
        assertFalse(cancelled.selected);
        client.shutdown();
    }
}
