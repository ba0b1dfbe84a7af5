/*
 * Adapts GLSurfaceView.Renderer callbacks onto a RendererDelegate that subclasses must assign
 * before the first callback, since every method uses it. onSurfaceCreated does nothing, so all GL
 * setup waits for the size change. The size recorded there is passed to every later frame.
 */
package com.pririlix.graphics;

import android.content.SharedPreferences;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/** GL renderer of a wallpaper engine: keeps the surface size and hands all work to its delegate. */
public abstract class WallpaperRenderer implements GLSurfaceView.Renderer {
   protected RendererDelegate delegate;
   protected int width;
   protected int height;

   @Override
   public void onSurfaceCreated(GL10 gl, EGLConfig config) {
   }

   @Override
   public void onSurfaceChanged(GL10 gl, int width, int height) {
      this.width = width;
      this.height = height;
      // The size is stored first, so frames after setup draw with the new size.
      this.delegate.setupGL(width, height, gl);
   }

   @Override
   public void onDrawFrame(GL10 gl) {
      this.delegate.drawFrame(gl, this.width, this.height);
   }

   public void release() {
      this.delegate.releaseLayers();
   }

   public void applySettings(SharedPreferences sp, String key) {
      this.delegate.applySettings(sp, key);
   }

   public void handleTouch(MotionEvent event) {
      this.delegate.handleTouch(event);
   }

   /** Called by the delegate with whether its scene animates. */
   public abstract void setAnimated(boolean animated);
}
