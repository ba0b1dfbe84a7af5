/*
 * Drives a wallpaper engine by hand under Robolectric: it gives the engine a surface, then
 * requests frames in a busy loop for six seconds, sending one press at the centre and later its
 * release.
 */
package com.pririlix.jazzcat.mysticalskullfree;

import android.view.MotionEvent;

import net.rbgrn.android.glwallpaperservice.RecordingGL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the wallpaper as Android would, on a 480x800 surface, and prints what some frames drew:
 * two seconds at rest, a press held for a second, then the release. Run: mvn -q test -Dtest=StartWallpaper
 */
@RunWith(RobolectricTestRunner.class)
public class StartWallpaper {
   @Test
   public void run() {
      MysticalSkullWallpaperEngine engine = (MysticalSkullWallpaperEngine)Robolectric.setupService(MysticalSkullFreeWallpaperService.class).onCreateEngine();
      engine.onSurfaceCreated(null);
      // The surface must be created first, because onSurfaceChanged reads the gl set by
      // onSurfaceCreated; it also draws the first frame.
      engine.onSurfaceChanged(null, 0, 480, 800);
      long start = System.currentTimeMillis();
      long shown = -1000;
      String touch = "at rest";
      // t is wall-clock time, so the number of frames in each window depends on how fast rendering
      // runs.
      for (long t = 0; t < 6000; t = System.currentTimeMillis() - start) {
         if (t >= 2000 && touch.equals("at rest")) {
            engine.onTouchEvent(MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_DOWN, 240.0F, 400.0F, 0));
            touch = "pressed";
         } else if (t >= 3000 && touch.equals("pressed")) {
            engine.onTouchEvent(MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_UP, 240.0F, 400.0F, 0));
            touch = "released";
         }
         engine.requestRender();
         // shown starts at -1000 so that the pass at t = 0 prints; after that, a frame prints once
         // 400 ms have passed since the last print.
         if (t - shown >= 400) {
            shown = t;
            System.out.println("frame " + engine.gl.frames + " at " + t + " ms, " + touch + ":");
            for (RecordingGL.Quad quad : engine.gl.quads) {
               System.out.println("  " + quad);
            }
         }
      }
      // Once this runs, gl is null, so any later requestRender draws nothing.
      engine.onSurfaceDestroyed(null);
      engine.onDestroy();
      System.out.println("surface and engine destroyed");
   }
}
