/*
 * Owns one GL texture and the sprites and animations cut from it. loadTexture must run first,
 * because prepareSprite divides by the atlas size it records. prepareSprite writes the screen
 * rectangle into public fields and points GL at this layer's texture coordinates. drawQuad or
 * drawAnimation then emits the quad, and all of this happens between bind and endDraw. The vertex
 * buffer is static and shared by every layer, so each drawQuad overwrites it.
 */
package com.pririlix.graphics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

/**
 * Sprites and frame animations over one texture atlas. prepareSprite works out where a sprite
 * goes on screen (spriteX, spriteY, spriteWidth, spriteHeight, in pixels, y down) and sets its
 * texture coordinates; drawQuad then draws that rectangle between bind and endDraw.
 */
public final class SpriteLayer {
   /**
    * Eight floats, one x,y pair for each of the four corners. Shared by all layers and by
    * MotionEffect, and rewritten by each drawQuad just before glDrawArrays reads it.
    */
   private static final FloatBuffer VERTICES = floatBuffer();

   private final List<Sprite> sprites;
   private final List<FrameAnimation> animations = new ArrayList<FrameAnimation>();
   /**
    * One buffer per layer. It must stay untouched between prepareSprite and the draw, because GL
    * reads it through the pointer set there.
    */
   private final FloatBuffer texCoords = floatBuffer();
   /**
    * Kept so reloadTexture can decode the same drawable again.
    */
   private int resourceId;
   private int textureId;
   private int atlasWidth;
   private int atlasHeight;
   /**
    * True from a successful loadTexture until release.
    */
   public boolean loaded;
   public float spriteX;
   public float spriteY;
   public float spriteWidth;
   public float spriteHeight;
   // the atlas height of the last prepared sprite's region
   public float baseHeight;

   /**
    * capacity only presizes the list; more sprites can still be added.
    */
   public SpriteLayer(int capacity) {
      this.sprites = new ArrayList<Sprite>(capacity);
   }

   /**
    * Sprites are indexed in the order they are added; prepareSprite and FrameAnimation frames
    * refer to them by that index.
    */
   public void addSprite(Sprite sprite) {
      this.sprites.add(sprite);
   }

   public void addAnimation(FrameAnimation animation) {
      this.animations.add(animation);
   }

   /** Decodes the drawable unscaled into a new GL texture of this layer. */
   public void loadTexture(GL10 gl, Context ctx, int resId) throws TextureLoadException {
      this.resourceId = resId;
      BitmapFactory.Options options = new BitmapFactory.Options();
      // Unscaled decoding keeps the bitmap at its pixel size, so the atlas coordinates in Sprite
      // match the texture.
      options.inScaled = false;
      Bitmap bitmap = BitmapFactory.decodeResource(ctx.getResources(), resId, options);
      // Checked before any GL call, so a failed decode generates no texture, though resourceId is
      // already updated.
      if (bitmap == null) {
         throw new TextureLoadException("cannot decode drawable " + resId);
      }
      int[] ids = new int[1];
      // Each load gets a new texture name, so a reload does not reuse the old textureId.
      gl.glGenTextures(1, ids, 0);
      this.textureId = ids[0];
      gl.glBindTexture(GL10.GL_TEXTURE_2D, this.textureId);
      // Linear filtering both ways, since sprites are scaled to the screen size.
      gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
      gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
      GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
      this.atlasWidth = bitmap.getWidth();
      this.atlasHeight = bitmap.getHeight();
      // Recycled only after texImage2D has uploaded the pixels and the size has been read.
      bitmap.recycle();
      this.loaded = true;
   }

   /**
    * Decodes the resource last given to loadTexture into a fresh texture.
    */
   public void reloadTexture(GL10 gl, Context ctx) throws TextureLoadException {
      loadTexture(gl, ctx, this.resourceId);
   }

   /** The texture went with the surface. */
   public void release() {
      this.loaded = false;
   }

   /** Back to the state right after loading: the last prepared geometry is cleared. */
   public void restore() {
      this.spriteX = 0.0F;
      this.spriteY = 0.0F;
      this.spriteWidth = 0.0F;
      this.spriteHeight = 0.0F;
      this.baseHeight = 0.0F;
   }

   /**
    * Enables both client arrays that prepareSprite and drawQuad point at; endDraw disables them
    * again.
    */
   public void bind(GL10 gl) {
      gl.glBindTexture(GL10.GL_TEXTURE_2D, this.textureId);
      gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
      gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
   }

   public void prepareSprite(GL10 gl, int index, int width, int height) {
      // A scale of 1 leaves only the sprite's own scaleX and scaleY in effect.
      prepareSprite(gl, index, width, height, 1.0F);
   }

   public void prepareSprite(GL10 gl, int index, int width, int height, float scale) {
      Sprite sprite = this.sprites.get(index);
      // Absolute values, so a mirrored region still has a positive screen size; the sign only
      // reverses the texture coordinates below.
      float regionWidth = Math.abs(sprite.texWidth);
      float regionHeight = Math.abs(sprite.texHeight);
      float w = regionWidth;
      float h = regionHeight;
      // The box applies only if at least one mode is set, and a side with a null mode uses the
      // region's own side. For example, a 100x50 region with MATCH_WIDTH and MATCH_HEIGHT on a
      // 400x800 screen gets a 400x800 box.
      if (sprite.widthMode != null || sprite.heightMode != null) {
         float boxWidth = boxSide(sprite.widthMode, regionWidth, width, height);
         float boxHeight = boxSide(sprite.heightMode, regionHeight, width, height);
         if (sprite.keepAspectRatio) {
            // A uniform fit inside the box: 400/100=4 and 800/50=16, so the smaller factor 4 turns
            // 100x50 into 400x200.
            float fit = Math.min(boxWidth / regionWidth, boxHeight / regionHeight);
            w = regionWidth * fit;
            h = regionHeight * fit;
         } else {
            w = boxWidth;
            h = boxHeight;
         }
      }
      // Both scales apply after fitting. A 200x100 region at its own size, with scaleX 0.5 and
      // scale 2, becomes 200x200.
      this.spriteWidth = w * sprite.scaleX * scale;
      this.spriteHeight = h * sprite.scaleY * scale;
      // Placed with the scaled size, so a scaled CENTER sprite stays centred and a BOTTOM sprite
      // stays flush with the bottom.
      this.spriteX = place(sprite.horizontalAlign, width, this.spriteWidth);
      this.spriteY = place(sprite.verticalAlign, height, this.spriteHeight);
      // The unscaled region height, whatever the box or the scales did.
      this.baseHeight = regionHeight;

      // Texture coordinates as fractions of the atlas. With texX 300 and texWidth -200 on a
      // 1024-wide atlas, u0 is 300/1024 and u1 is 100/1024, so u runs backwards and the quad
      // appears mirrored.
      float u0 = (float)sprite.texX / this.atlasWidth;
      float u1 = (float)(sprite.texX + sprite.texWidth) / this.atlasWidth;
      float v0 = (float)sprite.texY / this.atlasHeight;
      float v1 = (float)(sprite.texY + sprite.texHeight) / this.atlasHeight;
      // The corner order matches drawQuad's vertices (top-left, top-right, bottom-left,
      // bottom-right) for the triangle strip. position(0) rewinds after the put so GL reads from
      // the start.
      this.texCoords.put(new float[]{u0, v0, u1, v0, u0, v1, u1, v1}).position(0);
      gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, this.texCoords);
   }

   /**
    * MATCH_HALF_WIDTH falls to the default branch, which gives width / 2.
    */
   private static float boxSide(SizeMode mode, float regionSide, int width, int height) {
      if (mode == null) {
         return regionSide;
      }
      switch (mode) {
      case MATCH_WIDTH:
         return width;
      case MATCH_HEIGHT:
         return height;
      default:
         return width / 2.0F;
      }
   }

   /**
    * The near-edge offset along one screen side. For example, BOTTOM on an 800 side with a
    * 200-high sprite gives 600, and RIGHT_EDGE_TO_CENTER on a 400 side with a 200-wide sprite
    * gives 0.
    */
   private static float place(Alignment alignment, int screenSide, float size) {
      if (alignment == null) {
         return 0.0F;
      }
      switch (alignment) {
      case CENTER:
         return (screenSide - size) / 2.0F;
      case RIGHT_EDGE_TO_CENTER:
         return screenSide / 2.0F - size;
      case BOTTOM:
         return screenSide - size;
      default:
         return 0.0F;
      }
   }

   /** Draws the frame of animation anim shown at now - start, offset by dx, dy. */
   public void drawAnimation(int anim, GL10 gl, long start, long now, float dx, float dy, int width, int height, float scale) {
      // Prepares the frame's sprite on every call, so afterwards the public rectangle describes
      // this frame. dx and dy shift only the drawn quad, not the stored fields.
      prepareSprite(gl, this.animations.get(anim).spriteAt(now - start), width, height, scale);
      drawQuad(gl, this.spriteX + dx, this.spriteY + dy, this.spriteWidth, this.spriteHeight);
   }

   public static void drawQuad(GL10 gl, float x, float y, float w, float h) {
      // Rebuilt on each call because VERTICES is shared; the vertex order pairs each corner with
      // its texture coordinate.
      VERTICES.put(new float[]{x, y, x + w, y, x, y + h, x + w, y + h}).position(0);
      gl.glVertexPointer(2, GL10.GL_FLOAT, 0, VERTICES);
      gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
   }

   public static void endDraw(GL10 gl) {
      gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
      gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
   }

   private static FloatBuffer floatBuffer() {
      // A direct buffer in native byte order, as GL client arrays need; eight floats hold four 2D
      // corners exactly.
      return ByteBuffer.allocateDirect(8 * Float.BYTES).order(ByteOrder.nativeOrder()).asFloatBuffer();
   }
}
