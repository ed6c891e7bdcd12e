package com.zalravio.pink;

import android.app.Activity;
import android.os.Build;
import android.view.AttachedSurfaceControl;
import android.view.SurfaceControl;
import android.view.SurfaceView;

import java.lang.reflect.Method;

final class AntiRecord {
    private static final int SKIP_SCREENSHOT = 1 << 6;
    private static boolean prepared;
    private static SurfaceControl parent;
    private static Method builderFlags;
    private static Method transactionFlags;
    private static int reported = -1;
    private boolean applied;
    private int tick;

    void poll(Activity activity, SurfaceView surface) {
        boolean wanted = NativeBridge.nativeAntiRecord();
        if (wanted == applied && (!wanted || ++tick % 4 != 0)) return;
        boolean ok = apply(activity, surface, wanted);
        applied = wanted;
        if ((wanted ? 1 : 0) != reported) {
            reported = wanted ? 1 : 0;
            NativeBridge.nativeAntiRecordApplied(wanted, ok);
        }
    }

    void refresh(Activity activity, SurfaceView surface) {
        if (applied) apply(activity, surface, true);
    }

    private static boolean apply(Activity activity, SurfaceView surface, boolean enabled) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return false;
        prepare();
        try {
            SurfaceControl control = surface.getSurfaceControl();
            if (control == null || !control.isValid()) return false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && activity.getWindow() != null) {
                AttachedSurfaceControl root = activity.getWindow().getRootSurfaceControl();
                if (root != null && (enabled ? underParent(root, control) : underRoot(root, control))) return true;
            }
            if (transactionFlags == null) return false;
            SurfaceControl.Transaction transaction = new SurfaceControl.Transaction();
            transactionFlags.invoke(transaction, control, enabled ? SKIP_SCREENSHOT : 0, SKIP_SCREENSHOT);
            transaction.apply();
            transaction.close();
            return true;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return false;
        }
    }

    private static boolean underParent(AttachedSurfaceControl root, SurfaceControl control)
            throws ReflectiveOperationException {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || builderFlags == null) return false;
        if (parent == null || !parent.isValid()) {
            SurfaceControl.Builder builder = new SurfaceControl.Builder().setName("pink-secure");
            builderFlags.invoke(builder, SKIP_SCREENSHOT);
            parent = builder.setHidden(false).build();
        }
        SurfaceControl.Transaction transaction = root.buildReparentTransaction(parent);
        if (transaction == null) return false;
        transaction.reparent(control, parent).setLayer(parent, Integer.MAX_VALUE / 2).setVisibility(parent, true);
        transaction.apply();
        transaction.close();
        return true;
    }

    private static boolean underRoot(AttachedSurfaceControl root, SurfaceControl control) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return false;
        SurfaceControl.Transaction transaction = root.buildReparentTransaction(control);
        if (transaction == null) return false;
        transaction.apply();
        transaction.close();
        return true;
    }

    private static void prepare() {
        if (prepared) return;
        prepared = true;
        NativeBridge.nativeAllowHiddenApi();
        try {
            builderFlags = SurfaceControl.Builder.class.getMethod("setFlags", int.class);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
        }
        try {
            transactionFlags = SurfaceControl.Transaction.class.getMethod(
                    "setFlags", SurfaceControl.class, int.class, int.class);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
        }
    }
}
