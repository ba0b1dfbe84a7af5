/*
 * Read by SpriteLayer.boxSide; a null mode keeps the region's own side.
 */
package com.pririlix.graphics;

/** A sprite's box side on screen: the screen's width, height or half width. */
public enum SizeMode {
   MATCH_WIDTH,
   MATCH_HEIGHT,
   MATCH_HALF_WIDTH
}
