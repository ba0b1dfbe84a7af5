/*
 * Placements read by SpriteLayer.place; LEFT, TOP and null all give zero.
 */
package com.pririlix.graphics;

/** Where a sprite stands on screen; RIGHT_EDGE_TO_CENTER puts its right edge on the centre line. */
public enum Alignment {
   LEFT,
   CENTER,
   RIGHT_EDGE_TO_CENTER,
   TOP,
   BOTTOM
}
