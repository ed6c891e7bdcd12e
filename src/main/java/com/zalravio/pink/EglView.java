package com.zalravio.pink;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public final class EglView extends SurfaceView implements SurfaceHolder.Callback {
  private static long nextGeneration;

  private final ConfigUi configUi = new ConfigUi();
  private final LoginUi loginUi = new LoginUi();
  private final AntiRecord antiRecord = new AntiRecord();
  private final Runnable configPoll = new Runnable() {
    @Override public void run() {
      if (released || !isAttachedToWindow()) return;
      ConfigStore.drain();
      if (getContext() instanceof Activity) {
        if (generation != 0) antiRecord.poll((Activity) getContext(), EglView.this);
        loginUi.poll((Activity) getContext());
        if (NativeBridge.nativeLoginAuthorized()) {
          configUi.poll((Activity) getContext());
          int slot = NativeBridge.nativeTakeSkyboxPick();
          if (slot >= 0) SkyboxPicker.pick((Activity) getContext(), slot);
        } else {
          configUi.close();
        }
      }
      if (!released && isAttachedToWindow()) postDelayed(this, 250);
    }
  };
  private boolean released;
  private long generation;

  public EglView(Context context) {
    super(context);
    setZOrderOnTop(true);
    getHolder().setFormat(PixelFormat.TRANSLUCENT);
    getHolder().addCallback(this);
    setFocusable(false);
  }

  @Override protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    if (!released) post(configPoll);
  }

  @Override protected void onDetachedFromWindow() {
    removeCallbacks(configPoll);
    configUi.close();
    loginUi.close();
    super.onDetachedFromWindow();
  }

  @Override public void surfaceCreated(SurfaceHolder holder) {
    if (!released) generation = ++nextGeneration;
  }

  @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    final Surface surface = holder.getSurface();
    if (released || generation == 0 || width <= 0 || height <= 0 || !surface.isValid()) return;
    NativeBridge.nativeOnSurfaceChanged(generation, surface, width, height);
    if (getContext() instanceof Activity) antiRecord.refresh((Activity) getContext(), this);
  }

  @Override public void surfaceDestroyed(SurfaceHolder holder) {
    stopSurface();
  }

  void release() {
    released = true;
    removeCallbacks(configPoll);
    configUi.close();
    loginUi.close();
    stopSurface();
  }

  private void stopSurface() {
    if (generation != 0) {
      NativeBridge.nativeOnSurfaceDestroyed(generation);
      generation = 0;
    }
    ConfigStore.drain();
  }

  /** Asks the native side whether the point lies on one of its widgets. */
  boolean hitTest(float x, float y) {
    if (released || generation == 0) return false;
    return NativeBridge.nativeHitTest(generation, x, y);
  }

  /** Forwards one pointer sample to the native side. */
  void pointer(float x, float y, boolean down) {
    if (released || generation == 0) return;
    NativeBridge.nativeOnPointer(generation, x, y, down);
  }

  /** Never consume touch events. */
  @Override public boolean onTouchEvent(MotionEvent event) {
    return false;
  }
}
