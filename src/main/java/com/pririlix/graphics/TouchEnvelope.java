/*
 * A state machine driven by time, polled through update with the current time and whether a touch
 * is down. setState enters a state from outside, which is how an attack begins. Timed states start
 * at the computed end of the state before, not at the moment of the update, so late updates do not
 * stretch the timeline. progress is recomputed after every update.
 */
package com.pririlix.graphics;

/**
 * Attack, hold, release 1 and release 2 of a touch, on time. Attack ends in hold while touching,
 * else in release 1; hold ends in release 1 when the touch ends; release 1 lasts holdMs, then
 * release 2 lasts releaseMs and ends in none.
 */
public final class TouchEnvelope {
   private final long attackMs;
   private final long holdMs;
   private final long releaseMs;
   private EnvelopeState state = EnvelopeState.NONE;
   /**
    * Start of the current state, on the same clock as update's now.
    */
   private long stateStartTime;
   private float progress;

   public TouchEnvelope(int attackMs, int holdMs, int releaseMs) {
      this.attackMs = attackMs;
      this.holdMs = holdMs;
      this.releaseMs = releaseMs;
   }

   public EnvelopeState getState() {
      return this.state;
   }

   public void setState(EnvelopeState state, long startMs) {
      this.state = state;
      this.stateStartTime = startMs;
   }

   public long getStateStartTime() {
      return this.stateStartTime;
   }

   public long getAttackDuration() {
      return this.attackMs;
   }

   public long getReleaseDuration() {
      return this.releaseMs;
   }

   /** The elapsed part, 0 to 1, of the current timed state at the last update; 0 in hold and none. */
   public float getProgress() {
      return this.progress;
   }

   public void update(long now, boolean touching) {
      EnvelopeState before;
      // Repeats until a pass changes nothing, so one update can cross several states. With
      // 100/200/400 and an attack from 0 updated at 10000 untouched, the envelope runs through
      // both releases to none, starting at 700.
      do {
         before = this.state;
         // duration() is 0 for NONE and HOLD, so only the timed states use end.
         long end = this.stateStartTime + duration();
         switch (this.state) {
         case ATTACK:
            if (now >= end) {
               // The next state starts at end, not now. An attack of 100 from 0, updated at 120
               // while touching, holds from 100.
               setState(touching ? EnvelopeState.HOLD : EnvelopeState.RELEASE_1, end);
            }
            break;
         case HOLD:
            if (!touching) {
               // Hold has no length, so release 1 starts at the first update that sees no touch.
               setState(EnvelopeState.RELEASE_1, now);
            }
            break;
         // update ignores touching in release 1 and release 2; only time moves them on.
         case RELEASE_1:
            if (now >= end) {
               setState(EnvelopeState.RELEASE_2, end);
            }
            break;
         case RELEASE_2:
            if (now >= end) {
               setState(EnvelopeState.NONE, end);
            }
            break;
         default:
            break;
         }
      } while (this.state != before);

      long duration = duration();
      // Clamped to 0..1. For example, release 2 from 5210 with length 400, updated at 5310, gives
      // 0.25.
      this.progress = duration > 0 ? Math.min(1.0F, Math.max(0.0F, (float)(now - this.stateStartTime) / duration)) : 0.0F;
   }

   private long duration() {
      switch (this.state) {
      case ATTACK:
         return this.attackMs;
      case RELEASE_1:
         return this.holdMs;
      case RELEASE_2:
         return this.releaseMs;
      default:
         return 0;
      }
   }
}
