/*
 * A plain mutable record read by SpriteLayer.prepareSprite. scaleX and scaleY multiply the size
 * after fitting, and keepAspectRatio chooses a uniform fit over stretching to the box.
 */
package com.pririlix.graphics;

/**
 * A region of a layer's texture atlas, in atlas pixels, and how it is sized and placed on screen.
 * A negative texWidth or texHeight runs back from texX or texY, which mirrors or flips the region.
 */
public final class Sprite {
   public int texX;
   public int texY;
   public int texWidth;
   public int texHeight;
   // null keeps the region's own size
   public SizeMode widthMode;
   public SizeMode heightMode;
   public Alignment horizontalAlign;
   public Alignment verticalAlign;
   public float scaleX = 1.0F;
   public float scaleY = 1.0F;
   public boolean keepAspectRatio = true;
}
