/*
 * Connects a GL wallpaper engine to MysticalSkullRenderer. It installs the renderer, subscribes to
 * the private preference file and applies it once at startup. It then forwards touches and
 * preference changes, and releases the renderer when the surface goes away and on destroy.
 */
package com.pririlix.jazzcat.mysticalskullfree;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import net.rbgrn.android.glwallpaperservice.GLWallpaperService;

final class MysticalSkullWallpaperEngine extends GLWallpaperService.GLEngine implements SharedPreferences.OnSharedPreferenceChangeListener {
   private MysticalSkullRenderer renderer;
   final MysticalSkullFreeWallpaperService service;

   public MysticalSkullWallpaperEngine(MysticalSkullFreeWallpaperService service, Context context) {
      // GLEngine is an inner class of GLWallpaperService, so its constructor is invoked on the
      // outer service instance.
      service.super();
      this.service = service;
      
      renderer = new MysticalSkullRenderer(context, this);
      this.setRenderer(renderer);
      this.requestRender();
      
      SharedPreferences sharedPreferences = service.getSharedPreferences("mysticalskullfreepreferences", Context.MODE_PRIVATE);
      sharedPreferences.registerOnSharedPreferenceChangeListener(this);
      // The null key makes the delegate's applySettings read every setting.
      this.onSharedPreferenceChanged(sharedPreferences, null);
   }

   @Override
   public final void onDestroy() {
      super.onDestroy();
      this.service.getSharedPreferences("mysticalskullfreepreferences", Context.MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(this);
      this.renderer.release();
   }

   @Override
   public final void onSharedPreferenceChanged(SharedPreferences sp, String key) {
      this.renderer.applySettings(sp, key);
   }

   @Override
   public final void onSurfaceDestroyed(SurfaceHolder surfaceHolder) {
      this.renderer.release();
      // The renderer is released before the superclass tears the surface down.
      super.onSurfaceDestroyed(surfaceHolder);
   }

   @Override
   public final void onTouchEvent(MotionEvent motionEvent) {
      super.onTouchEvent(motionEvent);
      this.renderer.handleTouch(motionEvent);
   }
}
