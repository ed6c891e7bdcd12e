package com.zalravio.pink;

import android.view.Surface;

/** JNI entry points of libpink: the renderer, the menu and the licence client behind it. */
final class NativeBridge {
    static {
        System.loadLibrary("pink");
    }

    static native void nativeSetConfigStorage(String[] roots, byte[] snapshot);

    static native byte[] nativeTakeConfigPersist();

    static native boolean nativeAntiRecord();

    static native void nativeAntiRecordApplied(boolean wanted, boolean applied);

    static native void nativeAllowHiddenApi();

    static native boolean nativeLoginAuthorized();

    /** Returns null once the licence service grants the key, else the service's refusal text. */
    static native String nativeLogin(String cardKey, String signatureHash);

    static native int nativeTakeSkyboxPick();

    static native void nativeOnSurfaceChanged(long generation, Surface surface, int width, int height);

    static native void nativeOnSurfaceDestroyed(long generation);

    static native boolean nativeHitTest(long generation, float x, float y);

    static native void nativeOnPointer(long generation, float x, float y, boolean down);

    static native boolean nativeSubmitConfig(String action, byte[] payload);

    static native byte[] nativeTakeConfigRequest();

    static native void nativeSkyboxPickError(String message);

    static native void nativeSetSkyboxFace(int face, String path);
}
