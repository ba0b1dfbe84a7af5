/*
 * Robolectric tests that drive the graphics classes against a RecordingGL. Its gl field serves as
 * the GL10, and its quads list records each drawn quad's position and texture coordinates. The
 * envelope and animation tests work on plain numbers. The sprite and motion tests load real
 * drawables so the layer learns an atlas size, then check the prepared rectangles and the recorded
 * quads.
 */
package com.pririlix.graphics;

import static org.junit.Assert.assertEquals;

import com.pririlix.jazzcat.mysticalskullfree.R;

import net.rbgrn.android.glwallpaperservice.RecordingGL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the scene rests on: envelope timing, frame lookup, sprite geometry and motion. */
@RunWith(RobolectricTestRunner.class)
public class GraphicsRulesTest {
   /**
    * JUnit makes a new instance for each test, so quads starts empty every time.
    */
   private final RecordingGL gl = new RecordingGL();

   private static void assertState(TouchEnvelope envelope, EnvelopeState state, long start, float progress) {
      assertEquals(state, envelope.getState());
      assertEquals(start, envelope.getStateStartTime());
      // Progress is a float quotient, so it is compared within a tolerance.
      assertEquals(progress, envelope.getProgress(), 0.001F);
   }

   @Test
   public void envelopeRunsThroughItsStatesOnTimeAndTouch() {
      // Attack 100 ms, release 1 200 ms, release 2 400 ms.
      TouchEnvelope envelope = new TouchEnvelope(100, 200, 400);
      envelope.setState(EnvelopeState.ATTACK, 0);
      // Half of the 100 ms attack gives progress 0.5.
      envelope.update(50, true);
      assertState(envelope, EnvelopeState.ATTACK, 0, 0.5F);
      envelope.update(120, true);
      // The attack ended at 100 while touching, so hold starts at that end rather than at 120, and
      // reports progress 0.
      assertState(envelope, EnvelopeState.HOLD, 100, 0.0F);
      envelope.update(5000, true);
      assertState(envelope, EnvelopeState.HOLD, 100, 0.0F);
      // The lift starts release 1 at the update that sees it, 5010.
      envelope.update(5010, false);
      assertState(envelope, EnvelopeState.RELEASE_1, 5010, 0.0F);
      envelope.update(5110, false);
      assertState(envelope, EnvelopeState.RELEASE_1, 5010, 0.5F);
      // Release 1 ends at 5010+200=5210, and 100 ms into the 400 ms release 2 gives 0.25.
      envelope.update(5310, false);
      assertState(envelope, EnvelopeState.RELEASE_2, 5210, 0.25F);
      // Release 2 ends exactly at 5610, and now >= end moves the envelope to none with that start.
      envelope.update(5610, false);
      assertState(envelope, EnvelopeState.NONE, 5610, 0.0F);

      // An attack that ends untouched goes to release 1, and a long gap runs on to none.
      envelope.setState(EnvelopeState.ATTACK, 0);
      // Attack 0..100 ends untouched, so release 1 starts at 100.
      envelope.update(100, false);
      assertState(envelope, EnvelopeState.RELEASE_1, 100, 0.0F);
      envelope.setState(EnvelopeState.ATTACK, 0);
      // Attack ends at 100, release 1 at 300 and release 2 at 700, all within one update.
      envelope.update(10000, false);
      assertState(envelope, EnvelopeState.NONE, 700, 0.0F);
   }

   @Test
   public void animationShowsTheFrameTheElapsedTimeFallsInAndHoldsTheLast() {
      FrameAnimation animation = new FrameAnimation(3);
      animation.setFrame(0, 5, 100);
      animation.setFrame(1, 6, 100);
      animation.setFrame(2, 7, 50);
      // build must come before spriteAt, which reads the start times.
      animation.build();
      assertEquals(5, animation.spriteAt(0));
      // 99 is still before frame 1 starts at 100.
      assertEquals(5, animation.spriteAt(99));
      assertEquals(6, animation.spriteAt(100));
      // Frame 2 starts at 200 and ends at 250.
      assertEquals(7, animation.spriteAt(249));
      // Past the total of 250 ms, the last frame is held.
      assertEquals(7, animation.spriteAt(60000));
   }

   /**
    * Leaves the scales at 1 and keepAspectRatio true, Sprite's defaults.
    */
   private static Sprite sprite(int texX, int texY, int texWidth, int texHeight, SizeMode widthMode, SizeMode heightMode, Alignment horizontal, Alignment vertical) {
      Sprite sprite = new Sprite();
      sprite.texX = texX;
      sprite.texY = texY;
      sprite.texWidth = texWidth;
      sprite.texHeight = texHeight;
      sprite.widthMode = widthMode;
      sprite.heightMode = heightMode;
      sprite.horizontalAlign = horizontal;
      sprite.verticalAlign = vertical;
      return sprite;
   }

   private static void assertRect(SpriteLayer layer, float x, float y, float width, float height) {
      assertEquals(x, layer.spriteX, 0.01F);
      assertEquals(y, layer.spriteY, 0.01F);
      assertEquals(width, layer.spriteWidth, 0.01F);
      assertEquals(height, layer.spriteHeight, 0.01F);
   }

   @Test
   public void spriteGeometryFollowsSizeModesScalesAlignmentsAndFlips() throws TextureLoadException {
      SpriteLayer layer = new SpriteLayer(1);
      // fitted evenly into the screen's box, centred
      layer.addSprite(sprite(0, 0, 100, 50, SizeMode.MATCH_WIDTH, SizeMode.MATCH_HEIGHT, Alignment.CENTER, Alignment.CENTER));
      // stretched to half the width and the height, its right edge on the centre line
      Sprite stretched = sprite(0, 0, 100, 50, SizeMode.MATCH_HALF_WIDTH, SizeMode.MATCH_HEIGHT, Alignment.RIGHT_EDGE_TO_CENTER, Alignment.TOP);
      stretched.keepAspectRatio = false;
      layer.addSprite(stretched);
      // its own size, scaled, at the bottom; mirrored and flipped
      Sprite own = sprite(300, 600, -200, -100, null, null, Alignment.LEFT, Alignment.BOTTOM);
      own.scaleX = 0.5F;
      layer.addSprite(own);
      // The texture-coordinate checks below take this atlas to be 1024 pixels on each side.
      layer.loadTexture(this.gl.gl, RuntimeEnvironment.getApplication(), R.drawable.green_skull);

      // A 100x50 region in a 400x800 box: the fit is 4, giving 400x200, centred at
      // y=(800-200)/2=300.
      layer.prepareSprite(this.gl.gl, 0, 400, 800);
      assertRect(layer, 0.0F, 300.0F, 400.0F, 200.0F);
      // Stretched to 200x800 with no aspect kept; its right edge lands at 400/2, so x is 0.
      layer.prepareSprite(this.gl.gl, 1, 400, 800);
      assertRect(layer, 0.0F, 0.0F, 200.0F, 800.0F);
      // The own 200x100 region with scaleX 0.5 and scale 2 gives 200x200, and BOTTOM puts y at
      // 600.
      layer.prepareSprite(this.gl.gl, 2, 400, 800, 2.0F);
      assertRect(layer, 0.0F, 600.0F, 200.0F, 200.0F);
      // baseHeight is the absolute region height, unaffected by the scale of 2.
      assertEquals(100.0F, layer.baseHeight, 0.0F);

      // Records the quad with the texture coordinates set by the last prepare.
      SpriteLayer.drawQuad(this.gl.gl, layer.spriteX, layer.spriteY, layer.spriteWidth, layer.spriteHeight);
      RecordingGL.Quad quad = this.gl.quads.get(0);
      // The negative texWidth makes u run from 300 back to 100, and the negative texHeight makes v
      // run from 600 back to 500.
      assertEquals(300.0F / 1024, quad.u0, 1e-6F);
      assertEquals(100.0F / 1024, quad.u1, 1e-6F);
      assertEquals(600.0F / 1024, quad.v0, 1e-6F);
      assertEquals(500.0F / 1024, quad.v1, 1e-6F);
   }

   @Test
   public void motionSwingsThePreparedSpriteAlongItsDirection() throws TextureLoadException {
      SpriteLayer layer = new SpriteLayer(1);
      layer.addSprite(sprite(0, 0, 100, 100, null, null, Alignment.LEFT, Alignment.TOP));
      // The atlas only gives prepareSprite a size to divide by; the 100x100 sprite sits at 0,0.
      layer.loadTexture(this.gl.gl, RuntimeEnvironment.getApplication(), R.drawable.green_mist);
      layer.prepareSprite(this.gl.gl, 0, 400, 800);
      MotionEffect effect = new MotionEffect();
      effect.setScreenSize(400, 800);

      // Out to the distance at half the interval, half way at a quarter, back at its end.
      effect.withDistance(60.0F).draw(this.gl.gl, layer, Direction.RIGHT, 1000, 2000, 2500);
      // At the first draw the phase is (2500-2000)/1000=0.5 and (1-cos pi)/2=1, so x is 60. Here
      // the phase is 0.25, cos is 0 and x is 30.
      effect.draw(this.gl.gl, layer, Direction.RIGHT, 1000, 2000, 2250);
      // 1000 mod 1000 is 0, so the sprite is back at rest.
      effect.draw(this.gl.gl, layer, Direction.RIGHT, 1000, 2000, 3000);
      // A negative distance swings the other way; the default is a tenth of the longer side.
      effect.withDistance(-60.0F).draw(this.gl.gl, layer, Direction.LEFT, 1000, 2000, 2500);
      // Before this, LEFT negated -60 into +60. Here the longer side 800 times 0.1 gives 80, along
      // y for DOWN.
      effect.withDefaultDistance().draw(this.gl.gl, layer, Direction.DOWN, 1000, 2000, 2500);
      float[][] expected = {{60, 0}, {30, 0}, {0, 0}, {60, 0}, {0, 80}};
      for (int i = 0; i < expected.length; i++) {
         // The sprite was prepared at 0,0, so each quad's x and y are the offset alone.
         assertEquals(expected[i][0], this.gl.quads.get(i).x, 0.01F);
         assertEquals(expected[i][1], this.gl.quads.get(i).y, 0.01F);
      }
   }
}
