// Stand-in GL10 for running without a GPU: it draws nothing and records every call and, for the
// frame since the last glClear, each quad drawn with its texture, colour, rectangle and texture
// coordinates. Calls that return something get 0, false or null; glGenTextures hands out ids.
package net.rbgrn.android.glwallpaperservice;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

public final class RecordingGL implements InvocationHandler {
   /** One quad of a frame. */
   public static final class Quad {
      public int texture;
      public float[] color;
      public float x, y, width, height;
      // texture coordinates of the top left and bottom right corners
      public float u0, v0, u1, v1;

      @Override
      public String toString() {
         return String.format("tex %d at (%.0f, %.0f) %.0fx%.0f colour %s", texture, x, y, width, height, Arrays.toString(color));
      }
   }

   public final GL10 gl = (GL10)Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[]{GL10.class}, this);
   public final List<String> calls = new ArrayList<String>();
   public final List<Quad> quads = new ArrayList<Quad>();
   public int frames;
   public int texturesMade;
   private int texture;
   private float[] color = {1, 1, 1, 1};
   private FloatBuffer vertices;
   private FloatBuffer texCoords;

   @Override
   public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
      if (method.getDeclaringClass() == Object.class) {
         return method.invoke(this, args);
      }
      String name = method.getName();
      this.calls.add(name + Arrays.deepToString(args));
      if (name.equals("glGenTextures")) {
         int[] ids = (int[])args[1];
         for (int i = 0; i < (Integer)args[0]; i++) {
            ids[(Integer)args[2] + i] = ++this.texturesMade;
         }
      } else if (name.equals("glBindTexture")) {
         this.texture = (Integer)args[1];
      } else if (name.equals("glColor4f")) {
         this.color = new float[]{(Float)args[0], (Float)args[1], (Float)args[2], (Float)args[3]};
      } else if (name.equals("glVertexPointer")) {
         this.vertices = (FloatBuffer)args[3];
      } else if (name.equals("glTexCoordPointer")) {
         this.texCoords = (FloatBuffer)args[3];
      } else if (name.equals("glClear")) {
         this.quads.clear();
         this.frames++;
      } else if (name.equals("glDrawArrays")) {
         // Unlike a real GL10, which draws count vertices in the given mode, this reads only the
         // first and fourth pairs of the bound buffers and records one quad per call, whatever the
         // mode, first index or count.
         Quad quad = new Quad();
         quad.texture = this.texture;
         quad.color = this.color;
         quad.x = this.vertices.get(0);
         quad.y = this.vertices.get(1);
         quad.width = this.vertices.get(6) - quad.x;
         quad.height = this.vertices.get(7) - quad.y;
         quad.u0 = this.texCoords.get(0);
         quad.v0 = this.texCoords.get(1);
         quad.u1 = this.texCoords.get(6);
         quad.v1 = this.texCoords.get(7);
         this.quads.add(quad);
      }
      Class<?> type = method.getReturnType();
      return type == int.class ? (Object)0 : type == boolean.class ? (Object)false : null;
   }
}
