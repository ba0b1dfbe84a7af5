/*
 * Draws a layered OpenGL ES 1.x (GL10) wallpaper scene: a two-half background, two drifting mist
 * strips, a center text sprite and a skull shadow, a skull with two animated sprite copies, and a
 * pulsing lower text. setupGL builds the three sprite layers (skull, shadow, mist) once, loads
 * their textures and sets up a pixel-aligned 2D projection; later calls only reload or restore
 * textures. drawFrame takes one millisecond timestamp per frame and derives every timed effect
 * from it. Two TouchEnvelope state machines are moved by handleTouch on press and lift, and
 * advanced by drawFrame through update. applySettings sets the frame-rate cap that drawFrame
 * enforces by sleeping.
 */
package com.pririlix.jazzcat.mysticalskullfree;

import android.content.Context;
import android.content.SharedPreferences;
import android.opengl.GLU;
import android.view.MotionEvent;

import com.pririlix.graphics.Alignment;
import com.pririlix.graphics.Direction;
import com.pririlix.graphics.EnvelopeState;
import com.pririlix.graphics.FrameAnimation;
import com.pririlix.graphics.Logger;
import com.pririlix.graphics.MotionEffect;
import com.pririlix.graphics.RendererDelegate;
import com.pririlix.graphics.SizeMode;
import com.pririlix.graphics.Sprite;
import com.pririlix.graphics.SpriteLayer;
import com.pririlix.graphics.TextureLoadException;
import com.pririlix.graphics.TouchEnvelope;
import com.pririlix.graphics.WallpaperRenderer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.opengles.GL10;

/**
 * setupGL must run before drawFrame can draw, because the layer fields stay null and isOpenGLReady
 * stays false until then.
 */
public final class MysticalSkullRendererDelegate implements RendererDelegate {
   /**
    * Scratch values shared by every cyclic effect in drawFrame: the remainder of the elapsed time
    * within one period, and that remainder divided by the period; each effect overwrites both
    * before use.
    */
   private float cycleRemainder;
   /**
    * Holds lastEffectRenderTime minus nowTime, so it is zero or negative; drawFrame's cycle math
    * depends on that sign.
    */
   private float effectTimeElapsed;
   /**
    * False for the whole of setupGL and after releaseLayers; drawFrame draws nothing unless it is
    * true.
    */
   private boolean isOpenGLReady;
   private boolean isLandscape;
   /**
    * When true, releaseLayers also discards the layers so the next setupGL rebuilds them from
    * scratch; releaseLayers resets it to false afterwards.
    */
   private boolean refreshOnRestart;
   private float lightEffectProgress;
   /**
    * Set and cleared by handleTouch, then passed to both envelopes' update calls in drawFrame.
    */
   private boolean touching;
   /**
    * Periods used with the millisecond timestamps: the first three go to MotionEffect.draw for the
    * front mist, the skull shadow and the back mist; breathingInterval is the alpha cycle of the
    * breathing text.
    */
   private int frontMistInterval;
   private int shadowInterval;
   private int backMistInterval;
   private int breathingInterval;
   private String themeName;
   // true while every layer has its texture loaded
   private boolean texturesLoaded;
   /**
    * Drawable ids indexed by layer: [0] for shadow, [1] for skull, [2] for mist.
    */
   private int[] textureIds;
   /**
    * Extra scale the center text gains above its 1.1 base during the right envelope's attack.
    * setupGL keeps 1.1 + pulseFactor equal to holdScale (0.15 with 1.25 in portrait, 0.1 with 1.2
    * in landscape), so the attack ends at exactly the held size.
    */
   private float pulseFactor;
   // skull text scale while the touch is held
   private float holdScale;
   /**
    * Alpha flicker periods in ms: leftVibePeriod drives the front mist, rightVibePeriod the back
    * mist.
    */
   private int leftVibePeriod;
   private int rightVibePeriod;
   /**
    * Holds the left envelope, then the right one, so handleTouch applies each press and lift to
    * both.
    */
   private List<TouchEnvelope> touchStates;
   /**
    * The right envelope drives the center text's brightness and scale; the left one drives the
    * skull's two animated sprite copies and sets the animations' frame timing.
    */
   private TouchEnvelope rightTouchState;
   private TouchEnvelope leftTouchState;
   private MotionEffect effectRenderer;
   private int targetFps;
   /**
    * Equals 1000 / targetFps with integer division, so 24 fps gives 41 ms; drawFrame sleeps so
    * each frame lasts at least this long.
    */
   private long frameIntervalMs;
   /**
    * Created by setupGL, and nulled by releaseLayers only when refreshOnRestart is set.
    */
   private SpriteLayer skull;
   private SpriteLayer shadow;
   private SpriteLayer mist;
   /**
    * An empty list is what makes setupGL build the layers; the list order is the order
    * reloadTextures visits them.
    */
   private ArrayList<SpriteLayer> renderLayers;
   private Direction dirDown;
   private Direction dirLeft;
   private Direction dirRight;
   private WallpaperRenderer renderer;
   /**
    * Phase origin for every cyclic effect and for MotionEffect.draw. The constructor, setupGL and
    * reloadTextures reset it, so each of those calls restarts every cycle.
    */
   private long lastEffectRenderTime;
   /**
    * Single timestamp for the current frame, so all effects drawn in that frame agree on the time.
    */
   private long nowTime;
   private Context ctx;
   /**
    * Effect toggles read in drawFrame; animate gates both touch effects and is also pushed to the
    * renderer by applySettings.
    */
   private boolean animate;
   private boolean animate_RightButton;
   private boolean animate_LeftButton;
   private boolean animate_Pulse;
   private boolean animate_Smoke;
   private boolean animate_FrontSmoke;
   private boolean animate_Shadow;

   private Logger logger;
   private static final int[] GREEN_TEXTURES;

   static {
      // Order matches the textureIds indexing: background, skull, mist.
      GREEN_TEXTURES = new int[]{
                   R.drawable.green_background,
                   R.drawable.green_skull,
                   R.drawable.green_mist
      };
   }

   /**
    * ctx is kept for texture loading; renderer must be a MysticalSkullRenderer, because the cast
    * before init() throws ClassCastException otherwise.
    */
   public MysticalSkullRendererDelegate(Context ctx, WallpaperRenderer renderer) {
      this.renderLayers = new ArrayList<SpriteLayer>();
      // Derived from System.nanoTime, a monotonic clock, so only differences between these values
      // are meaningful, not the value itself.
      this.lastEffectRenderTime = TimeUnit.MILLISECONDS.convert(System.nanoTime(), TimeUnit.NANOSECONDS);
      this.texturesLoaded = false;
      this.touching = false;
      this.leftVibePeriod = 5335;
      this.rightVibePeriod = 3273;
      this.touchStates = new ArrayList<TouchEnvelope>();
      this.rightTouchState = new TouchEnvelope(300, 950, 1700);
      this.leftTouchState = new TouchEnvelope(600, 1200, 940);
      this.effectRenderer = new MotionEffect();
      this.targetFps = 24;
      this.frameIntervalMs = 1000L / this.targetFps;
      this.frontMistInterval = 51368;
      this.shadowInterval = 21000;
      this.backMistInterval = 68448;
      this.breathingInterval = 6357;
      this.themeName = "Green";
      this.refreshOnRestart = false;
      this.textureIds = GREEN_TEXTURES;
      this.animate_Shadow = true;
      this.pulseFactor = 0.15F;
      this.holdScale = 1.25F;
      this.animate_Smoke = true;
      this.animate_FrontSmoke = true;
      this.animate = true;
      this.animate_LeftButton = true;
      this.animate_RightButton = true;
      this.animate_Pulse = true;
      this.dirRight = Direction.RIGHT;
      this.dirLeft = Direction.LEFT;
      this.dirDown = Direction.DOWN;
      this.ctx = ctx;
      this.renderer = renderer;
      this.logger = new Logger("MysticalSkullRendererDelegate");
      ((MysticalSkullRenderer)this.renderer).init();
      // The left envelope is added first and the right one second; handleTouch walks them in this
      // order.
      this.touchStates.add(this.leftTouchState);
      this.touchStates.add(this.rightTouchState);
   }

   /**
    * Marks textures as loaded up front and clears the flag if any layer fails. The remaining
    * layers are still tried, and drawFrame calls this again on every frame until a pass succeeds.
    * Layers whose flag says loaded are restored instead of reloaded.
    */
   private synchronized void reloadTextures(GL10 gl) {
      this.texturesLoaded = true;
      // Restarting the effect phase here makes cycles resume from zero after textures come back.
      this.lastEffectRenderTime = TimeUnit.MILLISECONDS.convert(System.nanoTime(), TimeUnit.NANOSECONDS);

      for (SpriteLayer layer : this.renderLayers) {
         try {
            if (!layer.loaded) {
               layer.reloadTexture(gl, this.ctx);
            } else {
               layer.restore();
            }
         } catch (TextureLoadException e) {
            this.texturesLoaded = false;
            e.printStackTrace();
         }
      }
   }

   @Override
   public final synchronized void releaseLayers() {
      this.texturesLoaded = false;
      this.isOpenGLReady = false;

      for (SpriteLayer layer : this.renderLayers) {
         layer.release();
      }

      if(this.refreshOnRestart) {
         // With the list empty, the next setupGL takes the build branch and creates new layers.
         this.renderLayers.clear();

         // de-refer objects
         this.shadow = null;
         this.mist = null;
         this.skull = null;
         
         this.refreshOnRestart = false;
      }
   }

   @Override
   public final synchronized void setupGL(int width, int height, GL10 gl) {
      this.isOpenGLReady = false;
      this.lastEffectRenderTime = TimeUnit.MILLISECONDS.convert(System.nanoTime(), TimeUnit.NANOSECONDS);
      // For example, 1920 wide by 1080 high is landscape, giving pulseFactor 0.1 and holdScale
      // 1.2; 1080 by 1920 gives 0.15 and 1.25.
      this.isLandscape = width > height;
      this.pulseFactor = this.isLandscape ? 0.1F : 0.15F;
      this.holdScale = this.isLandscape ? 1.2F : 1.25F;
      if(this.refreshOnRestart) {
         // This empties renderLayers while refreshOnRestart is set, which forces the rebuild
         // below.
         this.releaseLayers();
      }

      if(this.renderLayers.size() == 0) {
         // skull init
         // skull static layer
         this.texturesLoaded = true;
         // Sprite 0 is the static skull. Sprites 1 to 9 are the tooth frames, and both animations
         // below refer to them by these sprite numbers.
         this.skull = new SpriteLayer(1);

         try {
            Sprite sprite = new Sprite();
            sprite.texX = 0;
            sprite.texY = 924;
            sprite.texWidth = 889;
            // texHeight is minus texY (here -924), the negative-height form that every sprite
            // region in this method uses.
            sprite.texHeight = -sprite.texY;
            sprite.widthMode = SizeMode.MATCH_HEIGHT;
            sprite.heightMode = SizeMode.MATCH_WIDTH;
            sprite.horizontalAlign = Alignment.CENTER;
            sprite.verticalAlign = Alignment.CENTER;
            sprite.scaleX = 0.9F;
            sprite.scaleY = 0.9F;
            this.skull.addSprite(sprite);
            
            // skull static layer teeth (9 count)
            sprite = new Sprite();
            sprite.texX = 901;
            sprite.texY = 108;
            sprite.texWidth = 122;
            sprite.texHeight = -108;
            sprite.horizontalAlign = Alignment.CENTER;
            sprite.verticalAlign = Alignment.CENTER;
            sprite.scaleX = 1.0F;
            sprite.scaleY = 1.0F;
            this.skull.addSprite(sprite);
            sprite = new Sprite();
            sprite.texX = 901;
            sprite.texY = 216;
            sprite.texWidth = 122;
            sprite.texHeight = -108;
            sprite.horizontalAlign = Alignment.CENTER;
            sprite.verticalAlign = Alignment.CENTER;
            sprite.scaleX = 1.0F;
            sprite.scaleY = 1.0F;
            this.skull.addSprite(sprite);
            sprite = new Sprite();
            sprite.texX = 901;
            sprite.texY = 326;
            sprite.texWidth = 122;
            sprite.texHeight = -108;
            sprite.horizontalAlign = Alignment.CENTER;
            sprite.verticalAlign = Alignment.CENTER;
            sprite.scaleX = 1.0F;
            sprite.scaleY = 1.0F;
            this.skull.addSprite(sprite);
            sprite = new Sprite();
            sprite.texX = 901;
            sprite.texY = 435;
            sprite.texWidth = 122;
            sprite.texHeight = -108;
            sprite.horizontalAlign = Alignment.CENTER;
            sprite.verticalAlign = Alignment.CENTER;
            sprite.scaleX = 1.0F;
            sprite.scaleY = 1.0F;
            this.skull.addSprite(sprite);
            sprite = new Sprite();
            sprite.texX = 901;
            sprite.texY = 544;
            sprite.texWidth = 122;
            sprite.texHeight = -108;
            sprite.horizontalAlign = Alignment.CENTER;
            sprite.verticalAlign = Alignment.CENTER;
            sprite.scaleX = 1.0F;
            sprite.scaleY = 1.0F;
            this.skull.addSprite(sprite);
            sprite = new Sprite();
            sprite.texX = 901;
            sprite.texY = 653;
            sprite.texWidth = 122;
            sprite.texHeight = -108;
            sprite.horizontalAlign = Alignment.CENTER;
            sprite.verticalAlign = Alignment.CENTER;
            sprite.scaleX = 1.0F;
            sprite.scaleY = 1.0F;
            this.skull.addSprite(sprite);
            sprite = new Sprite();
            sprite.texX = 901;
            sprite.texY = 762;
            sprite.texWidth = 122;
            sprite.texHeight = -108;
            sprite.horizontalAlign = Alignment.CENTER;
            sprite.verticalAlign = Alignment.CENTER;
            sprite.scaleX = 1.0F;
            sprite.scaleY = 1.0F;
            this.skull.addSprite(sprite);
            sprite = new Sprite();
            sprite.texX = 901;
            sprite.texY = 871;
            sprite.texWidth = 122;
            sprite.texHeight = -108;
            sprite.horizontalAlign = Alignment.CENTER;
            sprite.verticalAlign = Alignment.CENTER;
            sprite.scaleX = 1.0F;
            sprite.scaleY = 1.0F;
            this.skull.addSprite(sprite);
            sprite = new Sprite();
            sprite.texX = 901;
            sprite.texY = 980;
            sprite.texWidth = 122;
            sprite.texHeight = -108;
            sprite.horizontalAlign = Alignment.CENTER;
            sprite.verticalAlign = Alignment.CENTER;
            sprite.scaleX = 1.0F;
            sprite.scaleY = 1.0F;
            this.skull.addSprite(sprite);
            
            
            // skull touch animation played while the left touch state attacks
            int attackFrameTime = (int)(this.leftTouchState.getAttackDuration() / 9.0F);
            FrameAnimation attackAnimation = new FrameAnimation(18);
            attackAnimation.setFrame(0, 1, attackFrameTime);
            attackAnimation.setFrame(1, 2, attackFrameTime);
            attackAnimation.setFrame(2, 3, attackFrameTime);
            attackAnimation.setFrame(3, 4, attackFrameTime);
            attackAnimation.setFrame(4, 5, attackFrameTime);
            attackAnimation.setFrame(5, 6, attackFrameTime);
            attackAnimation.setFrame(6, 7, attackFrameTime);
            attackAnimation.setFrame(7, 8, attackFrameTime);
            attackAnimation.setFrame(8, 9, attackFrameTime);
            attackAnimation.setFrame(9, 9, attackFrameTime);
            attackAnimation.setFrame(10, 9, attackFrameTime);
            attackAnimation.setFrame(11, 8, attackFrameTime);
            attackAnimation.setFrame(12, 7, attackFrameTime);
            attackAnimation.setFrame(13, 6, attackFrameTime);
            attackAnimation.setFrame(14, 5, attackFrameTime);
            attackAnimation.setFrame(15, 4, attackFrameTime);
            attackAnimation.setFrame(16, 3, attackFrameTime);
            attackAnimation.setFrame(17, 2, attackFrameTime);
            attackAnimation.build();
            // This is added first, so it is animation 0, the one drawFrame plays in ATTACK.
            this.skull.addAnimation(attackAnimation);
            
            // skull touch animation played while the left touch state releases
            int releaseFrameTime = (int)(this.leftTouchState.getReleaseDuration() / 8.0F);
            FrameAnimation releaseAnimation = new FrameAnimation(12);
            releaseAnimation.setFrame(0, 9, releaseFrameTime);
            releaseAnimation.setFrame(1, 8, releaseFrameTime);
            releaseAnimation.setFrame(2, 7, releaseFrameTime);
            releaseAnimation.setFrame(3, 6, releaseFrameTime);
            releaseAnimation.setFrame(4, 5, releaseFrameTime);
            releaseAnimation.setFrame(5, 4, releaseFrameTime);
            releaseAnimation.setFrame(6, 3, releaseFrameTime);
            releaseAnimation.setFrame(7, 2, releaseFrameTime);
            releaseAnimation.setFrame(8, 1, releaseFrameTime);
            releaseAnimation.setFrame(9, 1, releaseFrameTime);
            releaseAnimation.setFrame(10, 1, releaseFrameTime);
            releaseAnimation.setFrame(11, 1, releaseFrameTime);
            releaseAnimation.build();
            // This is animation 1, the one drawFrame plays in RELEASE_2.
            this.skull.addAnimation(releaseAnimation);
            this.skull.loadTexture(gl, this.ctx, this.textureIds[1]);
         } catch (TextureLoadException e) {
            this.texturesLoaded = false;
            e.printStackTrace();
         }

         // background init
         this.shadow = new SpriteLayer(6);

         try {
            Sprite sprite = new Sprite();
            sprite.texX = 507;
            sprite.texY = 1023;
            sprite.texWidth = 516;
            sprite.texHeight = -sprite.texY;
            sprite.widthMode = SizeMode.MATCH_HALF_WIDTH;
            sprite.heightMode = SizeMode.MATCH_HEIGHT;
            sprite.horizontalAlign = Alignment.RIGHT_EDGE_TO_CENTER;
            sprite.verticalAlign = Alignment.CENTER;
            this.shadow.addSprite(sprite);
            // Covers the same 516 columns as sprite 0 (507 to 1023), but starts at the right edge
            // with a negative width, so the columns are read in reverse; drawFrame places it
            // directly right of sprite 0.
            sprite = new Sprite();
            sprite.texX = 1023;
            sprite.texY = 1023;
            sprite.texWidth = -516;
            sprite.texHeight = -sprite.texY;
            sprite.widthMode = SizeMode.MATCH_HALF_WIDTH;
            sprite.heightMode = SizeMode.MATCH_HEIGHT;
            sprite.horizontalAlign = Alignment.RIGHT_EDGE_TO_CENTER;
            sprite.verticalAlign = Alignment.CENTER;
            this.shadow.addSprite(sprite);
            sprite = new Sprite();
            sprite.texX = 20;
            sprite.texY = 390;
            sprite.texWidth = 360;
            sprite.texHeight = -360;
            sprite.widthMode = SizeMode.MATCH_HEIGHT;
            sprite.heightMode = SizeMode.MATCH_WIDTH;
            sprite.horizontalAlign = Alignment.CENTER;
            sprite.verticalAlign = Alignment.CENTER;
            // This 1.1 is the base scale that drawFrame's attack and release scales start from.
            sprite.scaleX = 1.1F;
            sprite.scaleY = 1.1F;
            this.shadow.addSprite(sprite);
            sprite = new Sprite();
            sprite.texX = 380;
            sprite.texY = 1023;
            sprite.texWidth = 127;
            sprite.texHeight = -sprite.texY;
            sprite.widthMode = SizeMode.MATCH_HEIGHT;
            sprite.heightMode = SizeMode.MATCH_HEIGHT;
            sprite.horizontalAlign = Alignment.LEFT;
            sprite.verticalAlign = Alignment.BOTTOM;
            sprite.scaleY = 0.75F;
            this.shadow.addSprite(sprite);
            sprite = new Sprite();
            sprite.texX = 14;
            sprite.texY = 880;
            sprite.texWidth = 308;
            sprite.texHeight = -432;
            sprite.horizontalAlign = Alignment.CENTER;
            sprite.verticalAlign = Alignment.CENTER;
            sprite.scaleX = 0.9F;
            sprite.scaleY = 0.9F;
            this.shadow.addSprite(sprite);
            this.shadow.loadTexture(gl, this.ctx, this.textureIds[0]);
         } catch (TextureLoadException e) {
            this.texturesLoaded = false;
            e.printStackTrace();
         }

         // mist init
         this.mist = new SpriteLayer(2);

         try {
            Sprite sprite = new Sprite();
            sprite.texX = 0;
            sprite.texY = 255;
            sprite.texWidth = 1023;
            sprite.texHeight = -255;
            sprite.widthMode = SizeMode.MATCH_WIDTH;
            sprite.heightMode = SizeMode.MATCH_WIDTH;
            sprite.horizontalAlign = Alignment.LEFT;
            sprite.verticalAlign = Alignment.BOTTOM;
            sprite.scaleX = 2.0F;
            sprite.scaleY = 4.0F;
            sprite.keepAspectRatio = false;
            this.mist.addSprite(sprite);
            sprite = new Sprite();
            sprite.texX = 0;
            sprite.texY = 255;
            sprite.texWidth = 1023;
            sprite.texHeight = -255;
            sprite.widthMode = SizeMode.MATCH_WIDTH;
            sprite.heightMode = SizeMode.MATCH_WIDTH;
            sprite.horizontalAlign = Alignment.LEFT;
            sprite.verticalAlign = Alignment.TOP;
            sprite.scaleX = 1.5F;
            sprite.scaleY = 2.0F;
            sprite.keepAspectRatio = false;
            this.mist.addSprite(sprite);
            this.mist.loadTexture(gl, this.ctx, this.textureIds[2]);
         } catch (TextureLoadException e) {
            this.texturesLoaded = false;
            e.printStackTrace();
         }

         // This order is the order reloadTextures reloads or restores the layers.
         this.renderLayers.add(this.skull);
         this.renderLayers.add(this.shadow);
         this.renderLayers.add(this.mist);
      } else {
         // The layers survive from an earlier setup, so only missing textures are reloaded and
         // existing ones restored.
         this.reloadTextures(gl);
      }

      gl.glViewport(0, 0, width, height);
      gl.glMatrixMode(GL10.GL_PROJECTION);
      gl.glLoadIdentity();
      gl.glClearColor(0.0F, 0.0F, 0.0F, 1.0F);
      gl.glShadeModel(GL10.GL_FLAT);
      gl.glDisable(GL10.GL_DEPTH_TEST);
      gl.glDisable(GL10.GL_DITHER);
      gl.glDisable(GL10.GL_LIGHTING);
      gl.glEnable(GL10.GL_TEXTURE_2D);
      gl.glEnable(GL10.GL_BLEND);
      // Standard alpha blending, so the alpha passed to glColor4f in drawFrame fades the mist and
      // breathing text.
      gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
      gl.glClearColor(0.0F, 0.0F, 0.0F, 1.0F);
      gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);
      // With GL_MODULATE, texel colors are multiplied by the current glColor4f, which is how
      // drawFrame dims, tints and fades sprites.
      gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);
      // Maps one unit to one pixel, with (0,0) at the top-left corner and y growing downward.
      GLU.gluOrtho2D(gl, 0.0F, width, height, 0.0F);
      // Set last, so drawFrame starts drawing only once the projection and blend state are in
      // place.
      this.isOpenGLReady = true;
   }

   @Override
   public final void applySettings(SharedPreferences sp, String key) {
      if(key == null || "fps_setting".equals(key)) {
         String value = sp.getString("fps_setting", "Smooth (24 FPS)");
         // A stored label that matches none of these keeps the current targetFps; the interval is
         // still recomputed from it.
         if("Maxed Out (Not Recommended)".equals(value)) {
            this.targetFps = 60;
         } else if("Smoothest (30 FPS)".equals(value)) {
            this.targetFps = 30;
         } else if("Smooth (24 FPS)".equals(value)) {
            this.targetFps = 24;
         } else if("Medium (20 FPS)".equals(value)) {
            this.targetFps = 20;
         } else if("Efficient (15 FPS)".equals(value)) {
            this.targetFps = 15;
         } else if("Most Efficient (10 FPS)".equals(value)) {
            this.targetFps = 10;
         }

         // For example, 60 fps gives 16 ms, 30 fps gives 33 ms and 10 fps gives 100 ms.
         this.frameIntervalMs = 1000L / this.targetFps;
      }

      // This runs for every key, whether or not the frame rate changed.
      this.renderer.setAnimated(this.animate);
   }

   @Override
   public final void handleTouch(MotionEvent event) {
      // Only down and up change state; any other action leaves touching and both envelopes
      // unchanged.
      if(event.getAction() == MotionEvent.ACTION_DOWN) {
         this.touching = true;

         // A press in ATTACK or HOLD leaves that envelope unchanged.
         for (TouchEnvelope touchState : this.touchStates) {
            switch(touchState.getState()) {
               case RELEASE_1:
                  // A press during the first release phase returns straight to HOLD without
                  // replaying the attack.
                  touchState.setState(EnvelopeState.HOLD, TimeUnit.MILLISECONDS.convert(System.nanoTime(), TimeUnit.NANOSECONDS));
                  break;
               case RELEASE_2: {
                  // restart the attack from the point the release had reached
                  long now = TimeUnit.MILLISECONDS.convert(System.nanoTime(), TimeUnit.NANOSECONDS);
                  // The new attack start is backdated so the attack looks partly done. For
                  // example, with a 1000 ms release, 250 ms into RELEASE_2 gives 0.25; with a 600
                  // ms attack the start moves 450 ms back, which matches the 1 - 0.25 level
                  // drawFrame used in RELEASE_2.
                  float releaseProgress = (float)(now - touchState.getStateStartTime()) / touchState.getReleaseDuration();
                  touchState.setState(EnvelopeState.ATTACK, now - (long)((1.0F - releaseProgress) * touchState.getAttackDuration()));
                  break;
               }
               case NONE:
                  touchState.setState(EnvelopeState.ATTACK, TimeUnit.MILLISECONDS.convert(System.nanoTime(), TimeUnit.NANOSECONDS));
                  break;
               default:
                  break;
            }
         }
      } else if(event.getAction() == MotionEvent.ACTION_UP) {
         this.touching = false;

         // Only a held envelope moves to RELEASE_1; a lift during ATTACK leaves that state as it
         // is here.
         for (TouchEnvelope touchState : this.touchStates) {
            switch(touchState.getState()) {
               case HOLD:
                  touchState.setState(EnvelopeState.RELEASE_1, TimeUnit.MILLISECONDS.convert(System.nanoTime(), TimeUnit.NANOSECONDS));
                  break;
               default:
                  break;
            }
         }
      }
   }

   @Override
   public final void drawFrame(GL10 gl, int width, int height) {
      if(this.isOpenGLReady) {
         if(!this.texturesLoaded) {
            this.reloadTextures(gl);
         } else {
            // Update time for next frame
            this.nowTime = TimeUnit.MILLISECONDS.convert(System.nanoTime(), TimeUnit.NANOSECONDS);

            // Render to canvas
            this.effectTimeElapsed = this.lastEffectRenderTime - this.nowTime;
            gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
            gl.glColor4f(1.0F, 1.0F, 1.0F, 1.0F);
            this.effectRenderer.setScreenSize(width, height);
            
            // background layer, drawn as two halves
            this.shadow.bind(gl);
            this.shadow.prepareSprite(gl, 0, width, height);
            
            // prepareSprite fills spriteX, spriteY, spriteWidth and spriteHeight, which drawQuad
            // then uses.
            SpriteLayer.drawQuad(gl, this.shadow.spriteX, this.shadow.spriteY, this.shadow.spriteWidth, this.shadow.spriteHeight);
            
            this.shadow.prepareSprite(gl, 1, width, height);
            
            // The second half is drawn one sprite width to the right of the first, so the two
            // halves meet without a gap.
            SpriteLayer.drawQuad(gl, this.shadow.spriteX + this.shadow.spriteWidth, this.shadow.spriteY, this.shadow.spriteWidth, this.shadow.spriteHeight);
            
            SpriteLayer.endDraw(gl);
            
            // before background text, render mist
            if(animate_Smoke) {
            this.mist.bind(gl);
            this.mist.prepareSprite(gl, 1, width, height);

            // The sine is zero or negative here, so alpha stays between 0.20 and 0.25. For
            // example, 1000 ms in, the progress is -1000 / 3273 ≈ -0.306 and the sine ≈ -0.82,
            // giving alpha ≈ 0.209.
            this.cycleRemainder = this.effectTimeElapsed % this.rightVibePeriod;
            this.lightEffectProgress = this.cycleRemainder / this.rightVibePeriod;
            gl.glColor4f(0.7F, 0.7F, 0.7F, 0.25F + 0.05F * (float)Math.sin(this.lightEffectProgress * Math.PI));
            // The back mist drifts right, with a travel distance set to 0.3 of the sprite height.
            this.effectRenderer.withDistance(0.3F * this.mist.spriteHeight).draw(gl, this.mist, this.dirRight, this.backMistInterval, this.lastEffectRenderTime, this.nowTime);
            gl.glColor4f(1.0F, 1.0F, 1.0F, 1.0F);

            SpriteLayer.endDraw(gl);
          }
          
            // background layer center text
            this.shadow.bind(gl);
            // The right envelope advances only while this effect is enabled; otherwise its state
            // stays frozen.
            if(this.animate && this.animate_RightButton) {
               this.rightTouchState.update(this.nowTime, touching);
               this.lightEffectProgress = this.rightTouchState.getProgress();

               switch(this.rightTouchState.getState()) {
               case ATTACK:
                  // Brightness goes from 0.45 to 1.0 and scale from 1.1 to 1.1 + pulseFactor. For
                  // example, in portrait at progress 0.5, the grey is 0.725 and the scale 1.175.
                  gl.glColor4f(0.45F + 0.55F * this.lightEffectProgress, 0.45F + 0.55F * this.lightEffectProgress, 0.45F + 0.55F * this.lightEffectProgress, 1.0F);
                  this.shadow.prepareSprite(gl, 2, width, height, 1.1F + this.pulseFactor * this.lightEffectProgress);
                  SpriteLayer.drawQuad(gl, this.shadow.spriteX, this.shadow.spriteY, this.shadow.spriteWidth, this.shadow.spriteHeight);
                  gl.glColor4f(1.0F, 1.0F, 1.0F, 1.0F);
                  break;
               case HOLD:
               case RELEASE_1:
                  // The held text is drawn untinted, because the current color was reset to white
                  // earlier in the frame.
                  this.shadow.prepareSprite(gl, 2, width, height, this.holdScale);
                  SpriteLayer.drawQuad(gl, this.shadow.spriteX, this.shadow.spriteY, this.shadow.spriteWidth, this.shadow.spriteHeight);
                  break;
               case RELEASE_2:
                  // Mirrors ATTACK, with progress counted back from 1 to 0.
                  gl.glColor4f(0.45F + 0.55F * (1.0F - this.lightEffectProgress), 0.45F + 0.55F * (1.0F - this.lightEffectProgress), 0.45F + 0.55F * (1.0F - this.lightEffectProgress), 1.0F);
                  this.shadow.prepareSprite(gl, 2, width, height, 1.1F + this.pulseFactor * (1.0F - this.lightEffectProgress));
                  SpriteLayer.drawQuad(gl, this.shadow.spriteX, this.shadow.spriteY, this.shadow.spriteWidth, this.shadow.spriteHeight);
                  gl.glColor4f(1.0F, 1.0F, 1.0F, 1.0F);
                  break;
               case NONE:
                  // In the idle case the text is dimmed to 0.45 at the sprite's own 1.1 scale, the
                  // same level the disabled branch below uses.
                  gl.glColor4f(0.45F, 0.45F, 0.45F, 1.0F);
                  this.shadow.prepareSprite(gl, 2, width, height);
                  SpriteLayer.drawQuad(gl, this.shadow.spriteX, this.shadow.spriteY, this.shadow.spriteWidth, this.shadow.spriteHeight);
                  gl.glColor4f(1.0F, 1.0F, 1.0F, 1.0F);
                  break;
               default:
                  break;
               }
            } else {
               gl.glColor4f(0.45F, 0.45F, 0.45F, 1.0F);
               this.shadow.prepareSprite(gl, 2, width, height);
               SpriteLayer.drawQuad(gl, this.shadow.spriteX, this.shadow.spriteY, this.shadow.spriteWidth, this.shadow.spriteHeight);
               gl.glColor4f(1.0F, 1.0F, 1.0F, 1.0F);
            }

          // background center skull
           if(animate_Shadow) { 
             // Sprite 3 moves downward under MotionEffect's default distance, with a period of
             // shadowInterval.
             this.shadow.prepareSprite(gl, 3, width, height);
             this.effectRenderer.withDefaultDistance().draw(gl, this.shadow, this.dirDown, this.shadowInterval, this.lastEffectRenderTime, this.nowTime);
           }
          SpriteLayer.endDraw(gl);
          
          // before skull, render mist
          if(animate_FrontSmoke) {
            this.mist.bind(gl);
            this.mist.prepareSprite(gl, 0, width, height);

            this.cycleRemainder = this.effectTimeElapsed % this.leftVibePeriod;
            // The same sign rule as for the back mist applies, so alpha stays between 0.20 and
            // 0.25, here in a leftVibePeriod cycle.
            this.lightEffectProgress = this.cycleRemainder / this.leftVibePeriod;
            gl.glColor4f(1.0F, 1.0F, 1.0F, 0.25F + 0.05F * (float)Math.sin(this.lightEffectProgress * Math.PI));
            // The front mist drifts left, with a negative distance of half the sprite height.
            this.effectRenderer.withDistance(-0.5F * this.mist.spriteHeight).draw(gl, this.mist, this.dirLeft, this.frontMistInterval, this.lastEffectRenderTime, this.nowTime);

            SpriteLayer.endDraw(gl);
          }
          
          // skull layer static skull
            this.skull.bind(gl);
            
            this.skull.prepareSprite(gl, 0, width, height);

            gl.glColor4f(1.0F, 1.0F, 1.0F, 1.0F);
            SpriteLayer.drawQuad(gl, this.skull.spriteX, this.skull.spriteY, this.skull.spriteWidth, this.skull.spriteHeight);
            // This is the ratio of the drawn skull height to its base height; abs keeps it
            // positive whatever the height's sign. For example, 900 / 1000 gives 0.9. It keeps the
            // tooth copies and the breathing text in proportion to the skull.
            float modelScaleFactor = Math.abs(this.skull.spriteHeight / this.skull.baseHeight);
            float skullHeight = this.skull.spriteHeight;
            float skullWidth = this.skull.spriteWidth;
            
            // skull touch layer effect + movement
            if(animate && animate_LeftButton) {
              this.leftTouchState.update(this.nowTime, touching);
              this.lightEffectProgress = this.leftTouchState.getProgress();

            switch(this.leftTouchState.getState()) {
              case ATTACK:
                // Two copies of the same animation, placed symmetrically at ±0.14 of the skull
                // width and shifted by -0.2 of the skull height.
                this.skull.drawAnimation(0, gl, this.leftTouchState.getStateStartTime(), this.nowTime, -0.14F * skullWidth, -0.2F * skullHeight, width, height, modelScaleFactor);
                this.skull.drawAnimation(0, gl, this.leftTouchState.getStateStartTime(), this.nowTime, 0.14F * skullWidth, -0.2F * skullHeight, width, height, modelScaleFactor);
                break;
              case HOLD:
              case RELEASE_1:
                // Sprite 9 is the attack's peak frame, so the two held copies freeze on it.
                this.skull.prepareSprite(gl, 9, width, height, modelScaleFactor);
                SpriteLayer.drawQuad(gl, this.skull.spriteX - 0.14F * skullWidth, this.skull.spriteY - 0.2F * skullHeight, this.skull.spriteWidth, this.skull.spriteHeight);
                SpriteLayer.drawQuad(gl, this.skull.spriteX + 0.14F * skullWidth, this.skull.spriteY - 0.2F * skullHeight, this.skull.spriteWidth, this.skull.spriteHeight);
                break;
              case RELEASE_2:
                // The release animation starts at sprite 9, the same frame the hold shows, so
                // there is no jump when the envelope enters RELEASE_2.
                this.skull.drawAnimation(1, gl, this.leftTouchState.getStateStartTime(), this.nowTime, -0.14F * skullWidth, -0.2F * skullHeight, width, height, modelScaleFactor);
                this.skull.drawAnimation(1, gl, this.leftTouchState.getStateStartTime(), this.nowTime, 0.14F * skullWidth, -0.2F * skullHeight, width, height, modelScaleFactor);
                break;
              // In NONE, no tooth copies are drawn.
              default:
                break;
              }
            }

          SpriteLayer.endDraw(gl);
          
          // background breathing text
          this.shadow.bind(gl);
          
          if(animate_Pulse) { 
            // Negating the sine makes it zero or positive, so alpha ranges from 0.3 to 1.0. For
            // example, 1500 ms in, the progress is ≈ -0.236, and sin(0.236π) ≈ 0.675 gives alpha ≈
            // 0.77.
            this.cycleRemainder = this.effectTimeElapsed % this.breathingInterval;
            this.lightEffectProgress = this.cycleRemainder / this.breathingInterval;
            gl.glColor4f(1.0F, 1.0F, 1.0F, 0.3F + 0.7F * (float)Math.sin(-this.lightEffectProgress * Math.PI));  
          }
          
          // render breathing text
          this.shadow.prepareSprite(gl, 4, width, height, modelScaleFactor);
          // The two minus signs cancel, so the text is offset by +0.15 of the skull height.
          SpriteLayer.drawQuad(gl, this.shadow.spriteX, this.shadow.spriteY - 0.15F * -skullHeight, this.shadow.spriteWidth, this.shadow.spriteHeight);
          SpriteLayer.endDraw(gl);

            // Sleep for appropriate duration according to last render speed and framerate
            long frameEndTime = TimeUnit.MILLISECONDS.convert(System.nanoTime(), TimeUnit.NANOSECONDS);
            // For example, at 41 ms per frame, a frame that took 12 ms sleeps 29 ms; a frame that
            // overran its interval does not sleep.
            if(frameEndTime - this.nowTime < this.frameIntervalMs) {
               try {
                  long sleepMs = this.frameIntervalMs - (frameEndTime - this.nowTime);
                  Thread.sleep(sleepMs);
               } catch (InterruptedException e) {
                  ;
               }
            }
        }
      }
   }
}
