/*
 * TouchEnvelope times ATTACK, RELEASE_1 and RELEASE_2; NONE and HOLD have no length.
 */
package com.pririlix.graphics;

/** The states of a {@link TouchEnvelope}, in the order they run. */
public enum EnvelopeState {
   NONE,
   ATTACK,
   HOLD,
   RELEASE_1,
   RELEASE_2
}
