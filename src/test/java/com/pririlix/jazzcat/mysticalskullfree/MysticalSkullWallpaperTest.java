/*
 * Robolectric tests that start the real service, take its engine and call its surface, frame,
 * touch and preference methods directly. They then inspect the engine's RecordingGL: the textures
 * made, the GL calls, and the quads as they read after each frame. Index 3 is read as the centre
 * text, and its first color component is its brightness. Timing checks measure how long
 * requestRender blocks, which the tests treat as the frame budget.
 */
package com.pririlix.jazzcat.mysticalskullfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.ListPreference;
import android.view.MotionEvent;

import net.rbgrn.android.glwallpaperservice.RecordingGL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

/** The wallpaper at work, through the service, engine, renderer and delegate as Android joins them. */
@RunWith(RobolectricTestRunner.class)
public class MysticalSkullWallpaperTest {
   /**
    * The centre text's resting brightness as these tests expect it.
    */
   private static final float DIM = 0.45F;

   private static MysticalSkullWallpaperEngine start(int width, int height) {
      // Built through Robolectric so the service has a context; the cast relies on the engine type
      // onCreateEngine returns.
      MysticalSkullWallpaperEngine engine = (MysticalSkullWallpaperEngine)Robolectric.setupService(MysticalSkullFreeWallpaperService.class).onCreateEngine();
      // Null holders, since the surface callbacks are called directly with the size given here.
      engine.onSurfaceCreated(null);
      engine.onSurfaceChanged(null, 0, width, height);
      return engine;
   }

   /** Draws one frame and gives how long it took, in ms; the budget is whole ms, so 1 ms less is within it. */
   private static double frame(MysticalSkullWallpaperEngine engine) {
      long start = System.nanoTime();
      engine.requestRender();
      // For example, a 100 ms budget measured at 99.6 reads as 100.6 and passes >= 100.
      return (System.nanoTime() - start) / 1e6 + 1.0;
   }

   private static void touch(MysticalSkullWallpaperEngine engine, int action) {
      // Down time, event time and meta state are all 0, at point 100,100.
      engine.onTouchEvent(MotionEvent.obtain(0L, 0L, action, 100.0F, 100.0F, 0));
   }

   private static RecordingGL.Quad centreText(MysticalSkullWallpaperEngine engine) {
      // Index 3 in the draw order that aFrameDrawsTheSceneInOrderAndSleepsItsBudget checks.
      return engine.gl.quads.get(3);
   }

   /** Draws frames until the centre text has the given brightness; gives the last frame's quads. */
   private static List<RecordingGL.Quad> frameUntilCentre(MysticalSkullWallpaperEngine engine, float brightness) {
      // Capped at 200 frames, so a brightness that is never reached fails the assertion below
      // instead of looping forever. The comparison is exact.
      for (int i = 0; i < 200 && centreText(engine).color[0] != brightness; i++) {
         frame(engine);
      }
      assertEquals(brightness, centreText(engine).color[0], 0.0F);
      return engine.gl.quads;
   }

   @Test
   public void startGivesTheEngineWhichAppliesTheStoredFrameRate() {
      // Stored before start so the engine finds it when created.
      RuntimeEnvironment.getApplication().getSharedPreferences("mysticalskullfreepreferences", Context.MODE_PRIVATE)
            .edit().putString("fps_setting", "Most Efficient (10 FPS)").commit();
      MysticalSkullWallpaperEngine engine = start(480, 800);
      // At 10 FPS a frame lasts at least 100 ms.
      assertTrue(frame(engine) >= 100);
      // Eight quads while untouched.
      assertEquals(8, engine.gl.quads.size());
   }

   @Test
   public void setupLoadsTheThreeTexturesAndSetsGlStateForEachOrientation() {
      MysticalSkullWallpaperEngine portrait = start(480, 800);
      assertEquals(3, portrait.gl.texturesMade);
      assertTrue(portrait.gl.calls.contains("glEnable[3553]"));
      assertTrue(portrait.gl.calls.contains("glBlendFunc[770, 771]"));
      // Left 0, right 480, bottom 800, top 0, so y grows downward in pixels, as in SpriteLayer.
      assertTrue(portrait.gl.calls.contains("glOrthof[0.0, 480.0, 800.0, 0.0, -1.0, 1.0]"));
      // Index 6 is the skull, which must fit within the screen.
      RecordingGL.Quad skull = portrait.gl.quads.get(6);
      assertTrue(skull.width <= 480 && skull.height <= 800);

      MysticalSkullWallpaperEngine landscape = start(800, 480);
      skull = landscape.gl.quads.get(6);
      assertTrue(skull.width <= 800 && skull.height <= 480);
      // Centred horizontally in landscape too, at 800/2.
      assertEquals(400.0F, skull.x + skull.width / 2, 0.01F);
      float restingWidth = centreText(landscape).width;
      // The touch stays down until the text reaches full brightness.
      touch(landscape, MotionEvent.ACTION_DOWN);
      frameUntilCentre(landscape, 1.0F);
      // Landscape holds at 1.2 times the resting size where portrait holds at 1.25.
      assertEquals(1.2F, centreText(landscape).width / restingWidth, 0.001F);
   }

   @Test
   public void aFrameDrawsTheSceneInOrderAndSleepsItsBudget() {
      MysticalSkullWallpaperEngine engine = start(480, 800);
      // The 24 FPS default gives about 41.7 ms per frame.
      assertTrue(frame(engine) >= 41);
      List<RecordingGL.Quad> quads = engine.gl.quads;
      int skull = 1, background = 2, mist = 3;
      // The texture name of each quad, as RecordingGL numbers them in the order they are made.
      int[] textures = {background, background, mist, background, background, mist, skull, background};
      assertEquals(textures.length, quads.size());
      for (int i = 0; i < textures.length; i++) {
         assertEquals(textures[i], quads.get(i).texture);
      }
      // The two background halves meet on the centre line, the second mirrored.
      assertEquals(240.0F, quads.get(0).x + quads.get(0).width, 0.01F);
      // The first half's right edge at 480/2=240 meets the second half's x.
      assertEquals(240.0F, quads.get(1).x, 0.01F);
      // Equal u at the seam, with u decreasing across the second half, mirrors the first half.
      assertEquals(quads.get(0).u1, quads.get(1).u0, 0.0F);
      assertTrue(quads.get(1).u1 < quads.get(1).u0);
      // The centre text rests dim; the shadow strip stands on the left and drifts down from the bottom.
      assertEquals(DIM, quads.get(3).color[0], 0.0F);
      assertEquals(0.0F, quads.get(4).x, 0.0F);
      // The bottom edge reaches at least the screen's 800.
      assertTrue(quads.get(4).y + quads.get(4).height >= 800.0F);
      // The skull is centred; the breathing text sits 0.15 skull heights below the centre.
      RecordingGL.Quad head = quads.get(6);
      assertEquals(240.0F, head.x + head.width / 2, 0.01F);
      assertEquals(400.0F, head.y + head.height / 2, 0.01F);
      RecordingGL.Quad text = quads.get(7);
      // Centre at 400 plus 0.15 times the skull's height.
      assertEquals(400.0F + 0.15F * head.height, text.y + text.height / 2, 0.01F);
   }

   @Test
   public void pressAndReleaseDriveTheTeethAndTheCentreText() {
      MysticalSkullWallpaperEngine engine = start(480, 800);
      float restingWidth = centreText(engine).width;

      touch(engine, MotionEvent.ACTION_DOWN);
      // Two frames let the attack begin; the teeth then add two quads to the eight, and index 3 is
      // still read as the centre text.
      frame(engine);
      frame(engine);
      // The teeth appear in two copies and the centre text brightens as the attack runs.
      assertEquals(10, engine.gl.quads.size());
      assertTrue(centreText(engine).color[0] > DIM);
      frameUntilCentre(engine, 1.0F);
      // The full attack holds the text at 1.25 times its resting width in portrait.
      assertEquals(1.25F, centreText(engine).width / restingWidth, 0.001F);

      // A press in release 1 goes back to hold: held past release 1's length, the text stays.
      touch(engine, MotionEvent.ACTION_UP);
      // One frame with no touch moves the envelope from hold into release 1 before the new press.
      frame(engine);
      touch(engine, MotionEvent.ACTION_DOWN);
      // Brightness is checked on every frame throughout, not only at the end.
      long until = System.currentTimeMillis() + 1100;
      while (System.currentTimeMillis() < until) {
         frame(engine);
         assertEquals(1.0F, centreText(engine).color[0], 0.0F);
      }

      // Release 2 dims the text; a press there resumes the attack at the level reached.
      touch(engine, MotionEvent.ACTION_UP);
      // Stops once the text has dimmed below 0.8.
      for (int i = 0; i < 200 && centreText(engine).color[0] > 0.8F; i++) {
         frame(engine);
      }
      float reached = centreText(engine).color[0];
      touch(engine, MotionEvent.ACTION_DOWN);
      frame(engine);
      // The 0.05 allows for the frame's time; the press continues from that level instead of
      // restarting from DIM.
      assertTrue(centreText(engine).color[0] >= reached - 0.05F);

      touch(engine, MotionEvent.ACTION_UP);
      List<RecordingGL.Quad> quads = frameUntilCentre(engine, DIM);
      // Back at rest: the teeth are gone and the width returns.
      assertEquals(8, quads.size());
      assertEquals(restingWidth, centreText(engine).width, 0.001F);
   }

   @Test
   public void theSettingsScreenSetsTheRunningFrameRate() throws Exception {
      MysticalSkullWallpaperEngine engine = start(480, 800);
      MysticalSkullFreeSettings settings = Robolectric.buildActivity(MysticalSkullFreeSettings.class).setup().get();
      ListPreference fps = (ListPreference)settings.findPreference("fps_setting");
      // The default before any change.
      assertEquals("Smooth (24 FPS)", fps.getValue());
      // Writes the shared store that the running engine listens to.
      fps.setValue("Most Efficient (10 FPS)");
      assertTrue(frame(engine) >= 100);

      // An unknown value keeps the rate.
      fps.getSharedPreferences().edit().putString("fps_setting", "Unknown").commit();
      // The unknown value leaves the 100 ms budget in place.
      assertTrue(frame(engine) >= 100);

      // A destroyed engine no longer listens for changes.
      engine.onDestroy();
      // Reflection into the preferences object's private mListeners map, keyed by listener.
      Field listeners = fps.getSharedPreferences().getClass().getDeclaredField("mListeners");
      listeners.setAccessible(true);
      assertFalse(((Map<?, ?>)listeners.get(fps.getSharedPreferences())).containsKey(engine));
   }

   @Test
   public void texturesAreReleasedWithTheSurfaceAndLoadedOnTheNext() {
      MysticalSkullWallpaperEngine engine = start(480, 800);
      engine.onSurfaceDestroyed(null);
      // Destroying the surface drops the engine's GL recorder.
      assertNull(engine.gl);
      engine.onSurfaceCreated(null);
      engine.onSurfaceChanged(null, 0, 480, 800);
      // The new surface loads all three textures again.
      assertEquals(3, engine.gl.texturesMade);
      frame(engine);
      assertEquals(8, engine.gl.quads.size());
   }
}
