/*
 * Read by MotionEffect.draw: LEFT and RIGHT shift x, and DOWN shifts y.
 */
package com.pririlix.graphics;

/** The way a {@link MotionEffect} moves a sprite; screen y grows downward. */
public enum Direction {
   LEFT,
   RIGHT,
   DOWN
}
