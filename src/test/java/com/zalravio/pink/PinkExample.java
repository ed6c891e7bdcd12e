/*
 * Shared host helpers plus a runnable demo. run() starts a CloudStandIn, trusts its TLS context,
 * registers the module and a parser app, starts a game activity, attaches PINK, feeds the overlay
 * a surface, waits for the update dialogs, logs in with a demo key, taps menu rows 7 and 0, and
 * prints what appears. The other tests reuse the static helpers: package registration through
 * Robolectric's shadow PackageManager, activity startup, surface feeding through a proxy
 * SurfaceHolder, taps, main-looper driving and searching for dialogs and views. waitFor runs the
 * main looper in real time, while tick moves the looper's clock forward.
 */
package com.zalravio.pink;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import cloud.CloudStandIn;

import java.io.File;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import net.telratro.sdk.UpdateDialogs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The host's part: a game activity that the host framework loads PINK into. It starts the cloud
 * stand-in, registers the module APK and a parser tool, starts the game, attaches the module,
 * feeds the overlay surface, taps the menu and prints what the game shows.
 * Run with: mvn -q test -Dtest=PinkExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class PinkExample {
    /**
     * Resolved once, against the working directory, when the class loads; signature and version
     * tests need the built APK at this path.
     */
    public static final String MODULE_APK = new File("target/pink.apk").getAbsolutePath();

    @Test
    public void run() throws Exception {
        try (CloudStandIn cloud = CloudStandIn.start()) {
            // Must come before attach: the default factory applies to HttpsURLConnection objects
            // made afterwards, for the rest of the JVM.
            trust(cloud);
            registerModule();
            // Installed before attach so the parser check finds an installed match to list.
            registerApp("com.parser.tool", "网盘解析助手", "com.parser.tool");
            Activity game = startGame(Activity.class);
            PinkEntry.attach(game, cloud.clientConfig(), MODULE_APK);
            EglView overlay = showSurface(game);
            waitFor(() -> UpdateDialogs.isShowing(game));
            // Prints the joined visible text of every dialog shown so far, in the order they were
            // shown.
            for (Dialog dialog : ShadowDialog.getShownDialogs()) System.out.println("[game] dialog: " + texts(dialog));

            AlertDialog login = (AlertDialog) dialogWith("卡密登录");
            views(login.getWindow().getDecorView(), EditText.class).get(0).setText("PINK-0000-DEMO");
            login.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            TextView status = status(login);
            // Clicking only starts the login; the answer lands in the status line later, so the
            // demo waits for it.
            waitFor(() -> status.getText().length() > 0);
            System.out.println("[game] login answer: " + status.getText());

            tap(game, overlay, 7);
            tick();
            tap(game, overlay, 0);
            tick();
            System.out.println("[game] config dialogs stay behind the login: " + ShadowDialog.getShownDialogs().size() + " dialogs");
        }
    }

    public static void trust(CloudStandIn cloud) {
        HttpsURLConnection.setDefaultSSLSocketFactory(cloud.sslContext().getSocketFactory());
    }

    /** The module as the host installed it: target/pink.apk with one signature. */
    public static void registerModule() {
        // The application id serves as both package name and process name.
        PackageInfo module = registerApp(BuildConfig.APPLICATION_ID, "PINK", BuildConfig.APPLICATION_ID);
        module.applicationInfo.sourceDir = MODULE_APK;
        // One signer only; LoginTest hashes these bytes and expects exactly one signature.
        module.signatures = new Signature[]{new Signature("3082010a0282010100c0ffee")};
        // Installed a second time so the manager holds the sourceDir and signature set on top of
        // registerApp's first install.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(module);
    }

    public static PackageInfo registerApp(String packageName, String label, String processName) {
        // Only package name, process name and label are filled in; these are enough for the
        // package manager to list the app with its label.
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.processName = processName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        return info;
    }

    public static <T extends Activity> T startGame(Class<T> type) {
        // setup runs the activity through creation, start, resume and visibility; window focus is
        // then given explicitly.
        ActivityController<T> controller = Robolectric.buildActivity(type).setup();
        controller.windowFocusChanged(true);
        return controller.get();
    }

    /** Robolectric calls no SurfaceHolder callbacks, so the host does, with a holder that has a Surface. */
    public static EglView showSurface(Activity game) {
        ViewGroup content = game.findViewById(android.R.id.content);
        EglView overlay = views(content, EglView.class).get(0);
        // Runs pending main-looper work before the overlay's width and height are read below.
        idle();
        Surface surface = new Surface(new SurfaceTexture(0));
        // The proxy answers getSurface with the surface above and returns null for every other
        // method, so a holder method with a primitive return type would fail on the null.
        SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(),
                new Class[]{SurfaceHolder.class}, (proxy, method, args) ->
                        method.getName().equals("getSurface") ? surface : null);
        overlay.surfaceCreated(holder);
        // Passes the overlay's real size; OverlayTest shows that a 0 × 0 change is not handed on
        // to the native side.
        overlay.surfaceChanged(holder, PixelFormat.TRANSLUCENT, overlay.getWidth(), overlay.getHeight());
        return overlay;
    }

    /** A press and release on menu row (40 px rows from the overlay's top-left), through the window. */
    public static void tap(Activity game, EglView overlay, int row) {
        int[] origin = new int[2];
        overlay.getLocationInWindow(origin);
        // Middle of the row: 20 px in, and row × 40 + 20 px down, so row 7 is 300 px below the
        // overlay's top.
        float x = origin[0] + 20, y = origin[1] + row * 40 + 20;
        long now = SystemClock.uptimeMillis();
        View decor = game.getWindow().getDecorView();
        // Both events share the same down time and the release comes 50 ms after the press; sent
        // through the decor view, they pass the window callback like real touches.
        decor.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        decor.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    public static void idle() {
        // Runs the tasks due now without moving the looper's clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** One overlay poll: EglView polls every 250 ms. */
    public static void tick() {
        // Moves the looper's clock 250 ms, running every task that comes due along the way.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
    }

    /** Runs the main looper, without moving its clock, until done holds or ten seconds pass. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        // The deadline is wall time from nanoTime; the 20 ms sleeps give background threads time
        // to post, and the next idle runs what they posted.
        for (long end = System.nanoTime() + 10_000_000_000L; System.nanoTime() < end; Thread.sleep(20)) {
            idle();
            if (done.getAsBoolean()) return;
        }
        throw new AssertionError("timed out");
    }

    public static Dialog dialogWith(String text) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Only showing dialogs count, matched by substring of their joined texts; the first
            // match in shown order is returned.
            if (dialog.isShowing() && texts(dialog).contains(text)) return dialog;
        }
        return null;
    }

    /** The login dialog's status line, the one plain TextView in it. */
    public static TextView status(Dialog login) {
        for (TextView view : views(login.getWindow().getDecorView(), TextView.class)) {
            // Exact class match skips EditText, Button and CheckBox, which all extend TextView;
            // the first visible plain TextView in tree order is returned.
            if (view.getClass() == TextView.class && view.isShown()) return view;
        }
        return null;
    }

    public static String texts(Dialog dialog) {
        List<String> texts = new ArrayList<>();
        for (TextView view : views(dialog.getWindow().getDecorView(), TextView.class)) {
            // Visible, non-empty texts only, in depth-first order, joined with " | ".
            if (view.isShown() && view.getText().length() > 0) texts.add(view.getText().toString());
        }
        return String.join(" | ", texts);
    }

    public static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        // Depth-first, in pre-order: the root comes first when it matches, then each child's
        // subtree in index order.
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) root).getChildCount(); index++) {
                found.addAll(views(((ViewGroup) root).getChildAt(index), type));
            }
        }
        return found;
    }
}
