/*
 * Each test feeds fixed inputs to one class and pins the exact result, so the order of the cases
 * shows which rule wins where two could apply.
 */
package net.telratro.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;
import java.util.concurrent.RejectedExecutionException;

import javax.net.ssl.SSLException;

import org.json.JSONException;
import org.junit.Test;

/** SdkException's mapping, TargetMatcher's rules and SessionWindow's window. */
public class SdkRulesTest {
    /**
     * Only the numeric code of the wrapped result is compared.
     */
    private static int code(Throwable error) {
        return SdkException.wrap(error).code;
    }

    @Test
    public void failuresMapToOneCodeByTypeInOrder() {
        // An SSLException is an IOException with "timeout" in its message, yet it must give -17,
        // so the SSL check comes before the timeout-message check that gives -6 below.
        assertEquals(-17, code(new SSLException("handshake timeout")));
        // SocketTimeoutException extends InterruptedIOException but gives -6, not the -14 of the
        // next line, so the timeout type is checked first.
        assertEquals(-6, code(new SocketTimeoutException()));
        assertEquals(-14, code(new InterruptedIOException()));
        assertEquals(-15, code(new RejectedExecutionException()));
        assertEquals(-14, code(new InterruptedException()));
        assertEquals(-19, code(new UnsatisfiedLinkError()));
        assertEquals(-9, code(new JSONException("bad")));
        assertEquals(-1, code(new IllegalArgumentException()));
        // Among plain IOExceptions, the message decides: "timeout" gives -6, no message gives -16.
        assertEquals(-6, code(new IOException("read timeout")));
        assertEquals(-16, code(new IOException()));
        assertEquals(-4, code(new SecurityException()));
        // The code comes from the message, and the first code named, -18, wins over the later -2.
        assertEquals(-18, code(new RuntimeException("CLOUD_NATIVE_ERROR=-18 then CLOUD_EMBEDDED_ERROR=-2")));
        // A RuntimeException with no recognised content falls back to -8.
        assertEquals(-8, code(new RuntimeException()));

        SdkException cancelled = new SdkException(-14);
        // Wrapping an SdkException returns that same instance.
        assertSame(cancelled, SdkException.wrap(cancelled));
        // The message is "CLOUD_ERROR=", the code, a full-width colon, then the text for that
        // code.
        assertEquals("CLOUD_ERROR=-14：请求已取消", cancelled.getMessage());
        assertTrue(cancelled.retryable);
        assertEquals("unknown", cancelled.errorKind);

        // The request error's code, kind, retryable flag and text are all carried over.
        SdkException server = SdkException.wrap(new ApiClient.RequestException(-16, "server", true, "服务端暂时不可用（HTTP 503）"));
        assertEquals("CLOUD_ERROR=-16：服务端暂时不可用（HTTP 503）", server.getMessage());
        assertEquals("server", server.errorKind);
        assertTrue(server.retryable);
        // A code with no text of its own gets the generic message.
        assertEquals("未知 SDK 错误", SdkException.messageFor(0));
    }

    @Test
    public void targetsMatchByFieldAndModeAndSkipBadEntries() {
        String exact = "{\"targets\":[{\"value\":\"com.tool\"}]}";
        assertTrue(TargetMatcher.matches(exact, "com.tool", null));
        // An equal process name does not help when the field defaults to package and the package
        // differs.
        assertFalse(TargetMatcher.matches(exact, "com.tool.x", "com.tool"));
        assertTrue(TargetMatcher.matches("{\"targets\":[{\"value\":\"parse\",\"field\":\"process\",\"match\":\"contains\"}]}", "a", "x:parse.y"));
        // "prefix" is expected not to match even an identical name.
        assertFalse(TargetMatcher.matches("{\"targets\":[{\"value\":\"parse\",\"match\":\"prefix\"}]}", "parse", "parse"));
        assertFalse(TargetMatcher.matches("{\"targets\":[{\"value\":\"a\",\"field\":\"label\"}]}", "a", "a"));
        // The "a*" and empty entries are skipped and the later "a" still matches.
        assertTrue(TargetMatcher.matches("{\"targets\":[{\"value\":\"a*\"},{\"value\":\"\"},{\"value\":\"a\"}]}", "a", null));
        // A 181-character value must not match even an equal name.
        assertFalse(TargetMatcher.matches("{\"targets\":[{\"value\":\"" + "a".repeat(181) + "\"}]}", "a".repeat(181), null));
        // Unlike an empty value, an entry missing "value" makes the whole list fail, so the later
        // "a" is never matched.
        assertFalse(TargetMatcher.matches("{\"targets\":[{\"match\":\"exact\"},{\"value\":\"a\"}]}", "a", null));
        // Input that is not JSON gives false rather than an exception.
        assertFalse(TargetMatcher.matches("not json", "a", null));
    }

    @Test
    public void sessionWindowOpensTwelveSecondsAndOutlivesItOnlyOnceShown() {
        SessionWindow window = new SessionWindow();
        long id = window.beginSession(1000);
        // Opened at 1000, the session is current until 12_999; 13_000 is 12_000 later and already
        // outside.
        assertTrue(window.isCurrent(id, 12_999));
        assertFalse(window.isCurrent(id, 13_000));
        assertFalse(window.markShown(id, 13_000));
        // Marking shown works only inside the window, and once shown the session stays showable
        // well past it, at 60_000, until dismissed.
        assertTrue(window.markShown(id, 5000));
        assertTrue(window.isShowable(id, 60_000));
        window.dismiss();
        assertFalse(window.isShowable(id, 6000));

        window.markPending(10_000);
        window.markPending(20_000);
        // After marks at 10_000 and 20_000, the check at 310_000 (300_000 after the first mark) is
        // stale, while 309_999 after a fresh 10_000 mark is not, and a much later 900_000 is
        // expected not stale.
        assertTrue(window.isStale(310_000));
        assertFalse(window.isStale(900_000));
        window.markPending(10_000);
        assertFalse(window.isStale(309_999));

        long next = window.beginSession(0);
        window.close();
        assertFalse(window.isShowable(next, 1));
        // After close, nothing is showable and no time remains.
        assertEquals(0L, window.getRemainingMs(1));
        // Session ids keep counting up across close; the next one is the previous plus one.
        assertEquals(next + 1, window.beginSession(2));
    }
}
