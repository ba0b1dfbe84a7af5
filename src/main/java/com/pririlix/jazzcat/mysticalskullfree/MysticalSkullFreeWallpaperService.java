/*
 * Makes a new MysticalSkullWallpaperEngine on each onCreateEngine, passing the service itself as
 * both arguments.
 */
package com.pririlix.jazzcat.mysticalskullfree;

import net.rbgrn.android.glwallpaperservice.GLWallpaperService;

/** The live wallpaper service that Android starts. */
public final class MysticalSkullFreeWallpaperService extends GLWallpaperService {
   @Override
   public final Engine onCreateEngine() {
      return new MysticalSkullWallpaperEngine(this, this);
   }
}
