package com.zalravio.pink;

import android.view.MotionEvent;
import android.view.Window;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Splits touch input between the editor overlay and the game.
 *
 * The window's Window.Callback is replaced by a proxy. A pointer that goes
 * down on an editor element (EglView.hitTest) belongs to the menu and
 * drives the editor cursor; every other pointer belongs to the game and is
 * forwarded to the original callback as a synthetic MotionEvent carrying
 * only the game pointers. While no pointer has hit the editor, events pass
 * through untouched.
 */
final class TouchRouter implements InvocationHandler {
    /** Bitmask of pointers currently owned by the game. */
    private int game;
    /** downTime for synthetic game events. */
    private long gameDownTime;
    /** Bitmask of pointers currently owned by the menu. */
    private int menu;
    /** true once a pointer of this gesture has hit the editor. */
    private boolean split;
    private final int[] location = new int[2];
    /**
     * Cleared by uninstall, so a proxy still held elsewhere passes every call straight to the
     * original callback.
     */
    private boolean enabled = true;
    /** menu pointer that currently drives the cursor. */
    private int pointer = -1;
    private final Window window;
    private final Window.Callback original;
    private final EglView view;
    private final Window.Callback proxy;

    private TouchRouter(Window window, EglView view) {
        this.window = window;
        original = window.getCallback();
        this.view = view;
        // The dynamic proxy implements every Window.Callback method. All but dispatchTouchEvent
        // take the pass-through path in invoke.
        proxy = (Window.Callback) Proxy.newProxyInstance(Window.Callback.class.getClassLoader(),
                new Class[]{Window.Callback.class}, this);
        window.setCallback(proxy);
    }

    /** Returns null (router not installed) when the window has no callback. */
    static TouchRouter install(Window window, EglView view) {
        // Without an original callback there is nothing to forward to.
        if (window.getCallback() == null) {
            return null;
        }
        return new TouchRouter(window, view);
    }

    void uninstall() {
        enabled = false;
        // Restores only while the proxy is still installed, so a callback set later by other code
        // is not replaced.
        if (window.getCallback() == proxy) {
            window.setCallback(original);
        }
    }

    @Override
    public Object invoke(Object receiver, Method method, Object[] args) throws Throwable {
        // Only the one-argument dispatchTouchEvent is intercepted.
        if (enabled && "dispatchTouchEvent".equals(method.getName()) && args != null && args.length == 1) {
            return dispatch((MotionEvent) args[0]);
        }
        try {
            return method.invoke(original, args);
        } catch (InvocationTargetException e) {
            // Unwraps so callers see the callback's own exception rather than the reflection
            // wrapper.
            throw e.getCause() != null ? e.getCause() : e;
        }
    }

    private boolean dispatch(MotionEvent ev) {
        int action = ev.getActionMasked();
        // ACTION_DOWN starts a new gesture, so ownership from the previous one is dropped.
        if (action == MotionEvent.ACTION_DOWN) {
            game = 0;
            menu = 0;
            pointer = -1;
            split = false;
        }
        // Refreshed on every event because hitTest and the cursor use view-local coordinates.
        view.getLocationInWindow(location);
        int idx = ev.getActionIndex();
        int id = ev.getPointerId(idx);
        boolean down = action == MotionEvent.ACTION_DOWN ||
            action == MotionEvent.ACTION_POINTER_DOWN;
        if (down && view.hitTest(ev.getX(idx) - location[0],
                ev.getY(idx) - location[1])) {
            // A new pointer on the editor takes over the cursor from the
            // previous menu pointer.
            if (pointer >= 0) {
                // The previous cursor pointer is released with (-1, -1, false) before the new one
                // takes over.
                view.pointer(-1.0F, -1.0F, false);
            }
            if (!split) {
                // Game pointers that went down before the split keep the real gesture's downTime
                // in their synthetic events.
                gameDownTime = ev.getDownTime();
            }
            menu |= bit(id);
            pointer = id;
            split = true;
        }
        if (split) {
            feedMenu(ev, action, id);
        }
        boolean menuPointer = (menu & bit(id)) != 0;

        boolean handled;
        if (!split) {
            handled = original.dispatchTouchEvent(ev);
        } else if (action == MotionEvent.ACTION_CANCEL) {
            // While split, CANCEL and MOVE carry only game pointers. With none, the event is
            // consumed.
            handled = game != 0 ? forward(ev, MotionEvent.ACTION_CANCEL, game, -1) : true;
        } else if (action == MotionEvent.ACTION_MOVE) {
            handled = game != 0 ? forward(ev, MotionEvent.ACTION_MOVE, game, -1) : true;
        } else if (!menuPointer) {
            if (down) {
                // First game pointer starts a new synthetic gesture.
                boolean first = game == 0;
                if (first) {
                    gameDownTime = ev.getEventTime();
                }
                // The new pointer is added to the mask here because game is only updated after
                // dispatch.
                handled = forward(ev,
                    first ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_POINTER_DOWN,
                    game | bit(id),
                    id);
            } else if ((bit(id) & game) != 0) {
                // Lifting the last game pointer ends the synthetic gesture with ACTION_UP.
                handled = forward(ev,
                    Integer.bitCount(game) == 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_POINTER_UP,
                    game,
                    id);
            } else {
                // Pointers in neither mask, including ids of 32 and above, are consumed.
                handled = true;
            }
        } else {
            handled = true;
        }

        // Masks change only after forwarding, so forward sees the state before this event.
        if (down && !menuPointer) {
            game |= bit(id);
        }
        if (action == MotionEvent.ACTION_POINTER_UP) {
            game &= ~bit(id);
            menu &= ~bit(id);
        }
        // At the end of a gesture all state is reset for the next ACTION_DOWN.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            game = 0;
            menu = 0;
            pointer = -1;
            split = false;
        }
        return handled;
    }

    /** Feed the cursor-driving menu pointer to the editor view. */
    private void feedMenu(MotionEvent ev, int action, int id) {
        int trackId = pointer;
        if (trackId < 0) {
            return;
        }
        if (action == MotionEvent.ACTION_CANCEL) {
            view.pointer(-1.0F, -1.0F, false);
            pointer = -1;
            return;
        }
        // The cursor pointer may be absent from this event. The cursor is then left unchanged.
        int trackIndex = ev.findPointerIndex(trackId);
        if (trackIndex >= 0) {
            // On release the last position is sent with the flag false, and tracking stops.
            boolean lifted = (action == MotionEvent.ACTION_UP ||
                action == MotionEvent.ACTION_POINTER_UP) &&
                id == pointer;
            view.pointer(ev.getX(trackIndex) - location[0],
                ev.getY(trackIndex) - location[1],
                !lifted);
            if (lifted) {
                pointer = -1;
            }
        }
    }

    /** Build a synthetic event carrying only the pointers in mask and deliver it to the game. */
    private boolean forward(MotionEvent ev, int action, int mask, int rebaseId) {
        int count = Integer.bitCount(mask);
        MotionEvent.PointerProperties[] properties =
            new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        int rebaseIndex = 0;
        int copied = 0;
        // Keeps ev's pointer order. copied < count keeps the copy within the arrays.
        for (int i = 0; i < ev.getPointerCount() && copied < count; i++) {
            int pid = ev.getPointerId(i);
            if ((mask & bit(pid)) == 0) {
                continue;
            }
            properties[copied] = new MotionEvent.PointerProperties();
            ev.getPointerProperties(i, properties[copied]);
            coords[copied] = new MotionEvent.PointerCoords();
            ev.getPointerCoords(i, coords[copied]);
            if (pid == rebaseId) {
                rebaseIndex = copied;
            }
            copied++;
        }
        // No masked pointer is present in ev, so nothing is dispatched.
        if (copied == 0) {
            return true;
        }
        // The index goes in bits 8 and up. Example: POINTER_DOWN (5) with the pointer at index 1
        // becomes 0x105.
        if (action == MotionEvent.ACTION_POINTER_DOWN ||
                action == MotionEvent.ACTION_POINTER_UP) {
            // ACTION_POINTER_DOWN/UP | pointerIndex
            action |= rebaseIndex << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        }
        MotionEvent synthetic = MotionEvent.obtain(gameDownTime,
                ev.getEventTime(),
                action,
                copied,
                properties,
                coords,
                ev.getMetaState(),
                ev.getButtonState(),
                ev.getXPrecision(),
                ev.getYPrecision(),
                ev.getDeviceId(),
                ev.getEdgeFlags(),
                ev.getSource(),
                ev.getFlags());
        // Coordinates are copied unchanged from ev, so the game sees the same window coordinates
        // as before the split.
        return original.dispatchTouchEvent(synthetic);
    }

    private static int bit(int id) {
        // Ids outside 0..31 map to 0, so such pointers are never tracked by either mask.
        return id >= 0 && id < 32 ? (1 << id) : 0;
    }
}
