// Stand-in for the GLWallpaperService library, which no registry serves. Its GLEngine has no EGL
// and no GL thread: on the surface callbacks it hands the renderer a new RecordingGL, and it draws
// a frame on the caller's thread when one is asked for or the surface needs a redraw.
package net.rbgrn.android.glwallpaperservice;

import android.opengl.GLSurfaceView;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

public abstract class GLWallpaperService extends WallpaperService {
   public class GLEngine extends Engine {
      private GLSurfaceView.Renderer renderer;
      /** The stand-in GL of the current surface; null without a surface. */
      public RecordingGL gl;

      public void setRenderer(GLSurfaceView.Renderer renderer) {
         this.renderer = renderer;
      }

      /** Asks for a frame: drawn at once when there is a surface. */
      public void requestRender() {
         if (this.gl != null) {
            this.renderer.onDrawFrame(this.gl.gl);
         }
      }

      @Override
      public void onSurfaceCreated(SurfaceHolder holder) {
         this.gl = new RecordingGL();
         // The renderer gets a null EGLConfig here, whereas the library passes it the chosen
         // config.
         this.renderer.onSurfaceCreated(this.gl.gl, null);
      }

      @Override
      public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
         this.renderer.onSurfaceChanged(this.gl.gl, width, height);
         requestRender();
      }

      @Override
      public void onSurfaceRedrawNeeded(SurfaceHolder holder) {
         requestRender();
      }

      @Override
      public void onSurfaceDestroyed(SurfaceHolder holder) {
         this.gl = null;
      }
   }
}
