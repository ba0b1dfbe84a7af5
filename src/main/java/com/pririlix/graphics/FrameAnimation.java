/*
 * Maps elapsed time to a sprite index. setFrame fills parallel arrays, build turns the durations
 * into start offsets, and spriteAt scans those offsets.
 */
package com.pririlix.graphics;

/** A sequence of a layer's sprites, each shown for its own duration. */
public final class FrameAnimation {
   private final int[] spriteIndexes;
   private final int[] durations;
   private final long[] startTimes;

   public FrameAnimation(int frames) {
      this.spriteIndexes = new int[frames];
      this.durations = new int[frames];
      this.startTimes = new long[frames];
   }

   public void setFrame(int index, int spriteIndex, int durationMs) {
      this.spriteIndexes[index] = spriteIndex;
      this.durations[index] = durationMs;
   }

   /** Works out when each frame starts; call after the last setFrame. */
   public void build() {
      long start = 0;
      for (int i = 0; i < this.durations.length; i++) {
         this.startTimes[i] = start;
         start += this.durations[i];
      }
   }

   /** The sprite shown after elapsedMs; the last frame is held past the end. */
   int spriteAt(long elapsedMs) {
      int frame = 0;
      // Moves on while the next frame has started by elapsedMs. With durations 100, 100 and 50,
      // the starts are 0, 100 and 200, so 249 gives frame 2. A negative elapsedMs stays on frame
      // 0.
      while (frame + 1 < this.startTimes.length && this.startTimes[frame + 1] <= elapsedMs) {
         frame++;
      }
      return this.spriteIndexes[frame];
   }
}
