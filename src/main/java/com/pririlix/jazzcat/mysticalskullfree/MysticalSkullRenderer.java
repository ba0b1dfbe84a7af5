/*
 * Ties a MysticalSkullRendererDelegate to the engine. The constructor builds the delegate around
 * this renderer, and setAnimated turns an animated scene into a render request on the engine.
 */
package com.pririlix.jazzcat.mysticalskullfree;

import android.content.Context;

import com.pririlix.graphics.WallpaperRenderer;

/** The wallpaper's renderer: draws the mystical skull scene of its delegate on the engine's surface. */
final class MysticalSkullRenderer extends WallpaperRenderer {
   private final MysticalSkullWallpaperEngine engine;

   MysticalSkullRenderer(Context context, MysticalSkullWallpaperEngine engine) {
      this.engine = engine;
      // engine is set before the delegate is built, so calls from the delegate's constructor back
      // into this renderer can already reach it.
      this.delegate = new MysticalSkullRendererDelegate(context, this);
   }

   /** Called from the delegate's constructor: no surface yet. */
   final void init() {
      this.width = 0;
      this.height = 0;
   }

   /** An animated scene asks the engine for a frame. */
   @Override
   public final void setAnimated(boolean animated) {
      // A scene that is not animated asks for no further frame here.
      if (animated) {
         this.engine.requestRender();
      }
   }
}
