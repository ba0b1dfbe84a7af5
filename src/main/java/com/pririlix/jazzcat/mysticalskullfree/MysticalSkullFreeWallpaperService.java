package com.pririlix.jazzcat.mysticalskullfree;

import android.service.wallpaper.WallpaperService;

/** The live wallpaper service that Android starts. */
public final class MysticalSkullFreeWallpaperService extends WallpaperService {
   @Override
   public final Engine onCreateEngine() {
      return new MysticalSkullWallpaperEngine(this, this);
   }
}
