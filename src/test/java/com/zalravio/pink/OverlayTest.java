/*
 * Checks what PinkEntry.attach adds to a game activity: an EglView overlay in the content view, a
 * proxied window callback that routes touches, a surface lifecycle that decides hitTest, and
 * AntiRecord state picked up by the overlay's poll. Game records a copy of every MotionEvent that
 * reaches it, so the tests can see which pointers the router forwards and which it keeps.
 * attached() attaches with a CloudStandIn client config and closes that server as soon as attach
 * returns. dispatch builds multi-pointer events and sends them through the decor view, just as
 * real input arrives.
 */
package com.zalravio.pink;

import static com.zalravio.pink.PinkExample.MODULE_APK;
import static com.zalravio.pink.PinkExample.dialogWith;
import static com.zalravio.pink.PinkExample.showSurface;
import static com.zalravio.pink.PinkExample.startGame;
import static com.zalravio.pink.PinkExample.tap;
import static com.zalravio.pink.PinkExample.tick;
import static com.zalravio.pink.PinkExample.views;
import static com.zalravio.pink.PinkExample.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import cloud.CloudStandIn;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class OverlayTest {
    /** The game: records every touch that reaches it. */
    public static class Game extends Activity {
        /**
         * Copies of the events that passed the router, in arrival order; tests clear it between
         * phases.
         */
        final List<MotionEvent> touches = new ArrayList<>();

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            // Stored as a copy so the recorded fields do not depend on the dispatcher's event
            // object after this call returns.
            touches.add(MotionEvent.obtain(event));
            // Reporting the event as consumed keeps the framework from trying other handlers.
            return true;
        }
    }

    private Game attached() throws Exception {
        Game game = startGame(Game.class);
        // The server is closed right after attach returns, so these tests depend on nothing it
        // answers later.
        try (CloudStandIn cloud = CloudStandIn.start()) {
            PinkEntry.attach(game, cloud.clientConfig(), MODULE_APK);
        }
        return game;
    }

    @Test
    public void attachStartsOverlayTouchRouterAndUpdateSession() throws Exception {
        Game game = attached();
        ViewGroup content = game.findViewById(android.R.id.content);
        EglView overlay = views(content, EglView.class).get(0);
        assertTrue(overlay.isAttachedToWindow());
        // attach replaces the window callback with a java.lang.reflect.Proxy, which is how touches
        // reach the router before the game.
        assertTrue(Proxy.isProxyClass(game.getWindow().getCallback().getClass()));
        assertTrue(ShadowLog.getLogsForTag("CloudXpUpdates").stream().anyMatch(log -> log.msg.startsWith("SESSION_START")));
        waitFor(() -> dialogWith("卡密登录") != null);
    }

    @Test
    public void menuPointerDrivesOverlayWhileOtherPointersReachTheGame() throws Exception {
        Game game = attached();
        EglView overlay = showSurface(game);
        int[] origin = new int[2];
        overlay.getLocationInWindow(origin);
        // Menu point: 20 px in and 6 × 40 + 20 = 260 px down from the overlay's top-left, the
        // middle of row 6; the away point lies outside the menu.
        float[] menu = {origin[0] + 20, origin[1] + 6 * 40 + 20};
        float[] away = {origin[0] + 300, origin[1] + 380};
        dispatch(game, MotionEvent.ACTION_DOWN, menu);
        // Or-ing in 1 << 8 puts pointer index 1 into the action's pointer-index bits, so this is
        // the second finger going down.
        dispatch(game, MotionEvent.ACTION_POINTER_DOWN | 1 << 8, menu, away);
        dispatch(game, MotionEvent.ACTION_MOVE, menu, away);
        dispatch(game, MotionEvent.ACTION_POINTER_UP | 1 << 8, menu, away);
        dispatch(game, MotionEvent.ACTION_UP, menu);
        // Only the away pointer reaches the game, as three single-pointer events: its pointer-down
        // arrives as DOWN, then MOVE, and its pointer-up arrives as UP; the menu pointer's DOWN
        // and UP are all kept by the overlay.
        assertEquals(3, game.touches.size());
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int index = 0; index < 3; index++) {
            MotionEvent forwarded = game.touches.get(index);
            assertEquals(actions[index], forwarded.getAction());
            assertEquals(1, forwarded.getPointerCount());
            assertEquals(1, forwarded.getPointerId(0));
            assertEquals(away[0], forwarded.getX(), 0.01f);
        }
        // The menu pointer's press and release on row 6 asked for a skybox face.
        assertTrue(NativeBridge.nativeTakeSkyboxPick() >= 0);
        // A pick is handed out once: the second take finds none and returns -1.
        assertEquals(-1, NativeBridge.nativeTakeSkyboxPick());

        game.touches.clear();
        // With no finger on the menu, a plain tap away from it passes through whole and asks for
        // no skybox face.
        dispatch(game, MotionEvent.ACTION_DOWN, away);
        dispatch(game, MotionEvent.ACTION_UP, away);
        assertEquals(2, game.touches.size());
        assertEquals(-1, NativeBridge.nativeTakeSkyboxPick());
    }

    /**
     * Each point becomes one pointer whose id equals its index; down time and event time are both
     * now, and the meta, button, device, edge, source and flag values are all zero.
     */
    private static void dispatch(Activity game, int action, float[]... points) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[points.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[points.length];
        for (int index = 0; index < points.length; index++) {
            properties[index] = new MotionEvent.PointerProperties();
            properties[index].id = index;
            coords[index] = new MotionEvent.PointerCoords();
            coords[index].x = points[index][0];
            coords[index].y = points[index][1];
        }
        long now = SystemClock.uptimeMillis();
        game.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now, action,
                points.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    public void surfaceReachesNativeSideWithCurrentGenerationUntilReleased() throws Exception {
        Game game = attached();
        EglView overlay = showSurface(game);
        // (20, 20) lies inside the menu area and (300, 20) lies outside it, once a sized surface
        // has been shown.
        assertTrue(overlay.hitTest(20, 20));
        assertFalse(overlay.hitTest(300, 20));
        // Destroying the surface turns hit testing off until a sized surface arrives again.
        overlay.surfaceDestroyed(overlay.getHolder());
        assertFalse(overlay.hitTest(20, 20));
        // A surface with no size is not handed on, so the new generation is unknown natively.
        overlay.surfaceCreated(overlay.getHolder());
        overlay.surfaceChanged(overlay.getHolder(), 0, 0, 0);
        assertFalse(overlay.hitTest(20, 20));
        // Feeding a surface with the overlay's real size brings hit testing back.
        showSurface(game);
        assertTrue(overlay.hitTest(20, 20));
        // release is final: a surface fed after it leaves hitTest false.
        overlay.release();
        assertFalse(overlay.hitTest(20, 20));
        showSurface(game);
        assertFalse(overlay.hitTest(20, 20));
    }

    @Test
    public void antiRecordWishIsPolledAndReportedOncePerChange() throws Exception {
        Game game = attached();
        EglView overlay = showSurface(game);
        // Reads private state by reflection: antiRecord on the overlay, applied on that instance,
        // and reported read with a null target, so it is a static field.
        Field recordField = EglView.class.getDeclaredField("antiRecord");
        recordField.setAccessible(true);
        AntiRecord record = (AntiRecord) recordField.get(overlay);
        Field applied = AntiRecord.class.getDeclaredField("applied");
        Field reported = AntiRecord.class.getDeclaredField("reported");
        applied.setAccessible(true);
        reported.setAccessible(true);
        // Each tap on row 7 flips the wish; tick moves the looper clock 250 ms so the overlay's
        // poll applies it and reports the change, 1 when on and 0 when off.
        tap(game, overlay, 7);
        tick();
        assertTrue(applied.getBoolean(record));
        assertEquals(1, reported.getInt(null));
        tap(game, overlay, 7);
        tick();
        assertFalse(applied.getBoolean(record));
        assertEquals(0, reported.getInt(null));
    }
}
