/*
 * WallpaperRenderer forwards to these methods: setupGL on each surface change, drawFrame for every
 * frame, touches and preference changes as they come, and releaseLayers from its release method.
 */
package com.pririlix.graphics;

import android.content.SharedPreferences;
import android.view.MotionEvent;

import javax.microedition.khronos.opengles.GL10;

/** The scene a {@link WallpaperRenderer} hands its surface, frames, touches and settings to. */
public interface RendererDelegate {
   void setupGL(int width, int height, GL10 gl);

   void drawFrame(GL10 gl, int width, int height);

   void handleTouch(MotionEvent event);

   void applySettings(SharedPreferences sp, String key);

   void releaseLayers();
}
