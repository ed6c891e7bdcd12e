package com.zalravio.pink;

import android.app.Activity;
import android.util.Log;
import android.view.ViewGroup;

import net.telratro.sdk.ModuleVersionResolver;
import net.telratro.sdk.UpdateController;

/** The start: the host framework calls attach on the game's activity once it has loaded the module. */
public final class PinkEntry {
    /** The module APK that the host loaded; the login hashes its signature. */
    static String moduleApkPath;

    private PinkEntry() {
    }

    public static void attach(Activity activity, String cloudConfig, String moduleApkPath) {
        PinkEntry.moduleApkPath = moduleApkPath;
        ConfigStore.configure(activity);
        EglView view = new EglView(activity);
        activity.addContentView(view, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        TouchRouter.install(activity.getWindow(), view);
        try {
            new UpdateController(cloudConfig, () -> ModuleVersionResolver.getModuleVersion(
                    activity, BuildConfig.APPLICATION_ID, moduleApkPath, PinkEntry.class))
                    .handleResumed(activity);
        } catch (Exception error) {
            Log.w("CloudXpUpdates", "CONFIG_INVALID " + error.getClass().getSimpleName());
        }
    }
}
