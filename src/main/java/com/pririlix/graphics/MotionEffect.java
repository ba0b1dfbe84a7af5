/*
 * Moves a layer's last prepared rectangle by a raised-cosine offset and draws it through
 * SpriteLayer.drawQuad. setScreenSize must run before withDefaultDistance, because that method
 * reads the stored size. The offset depends only on how far now is into the interval, so the swing
 * repeats every intervalMs.
 */
package com.pririlix.graphics;

import javax.microedition.khronos.opengles.GL10;

/**
 * Draws a layer's prepared sprite moved along a direction, swinging smoothly out to the distance
 * and back over each interval; a negative distance swings the other way.
 */
public final class MotionEffect {
   private int screenWidth;
   private int screenHeight;
   private float distance;

   public void setScreenSize(int width, int height) {
      this.screenWidth = width;
      this.screenHeight = height;
   }

   public MotionEffect withDistance(float distance) {
      this.distance = distance;
      return this;
   }

   /** A tenth of the screen's longer side. */
   public MotionEffect withDefaultDistance() {
      return withDistance(0.1F * Math.max(this.screenWidth, this.screenHeight));
   }

   public void draw(GL10 gl, SpriteLayer layer, Direction direction, int intervalMs, long start, long now) {
      // floorMod keeps the phase in 0..1 even when now precedes start, and intervalMs must be
      // positive. With an interval of 1000, a start of 2000 and now at 2250, the phase is 0.25.
      double phase = (double)Math.floorMod(now - start, (long)intervalMs) / intervalMs;
      // (1 - cos)/2 rises from 0 to 1 and falls back. A phase of 0.25 gives half the distance, and
      // 0.5 gives the whole of it.
      float offset = this.distance * (float)(1.0 - Math.cos(2.0 * Math.PI * phase)) / 2.0F;
      // LEFT negates the offset, so a negative distance with LEFT moves right. DOWN leaves x
      // alone.
      float dx = direction == Direction.LEFT ? -offset : direction == Direction.RIGHT ? offset : 0.0F;
      float dy = direction == Direction.DOWN ? offset : 0.0F;
      SpriteLayer.drawQuad(gl, layer.spriteX + dx, layer.spriteY + dy, layer.spriteWidth, layer.spriteHeight);
   }
}
