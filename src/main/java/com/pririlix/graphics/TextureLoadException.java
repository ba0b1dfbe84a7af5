/*
 * A checked exception that SpriteLayer.loadTexture throws when decoding gives no bitmap.
 */
package com.pririlix.graphics;

/** Thrown when a layer's texture can't be loaded. */
public class TextureLoadException extends Exception {
   public TextureLoadException(String message) {
      super(message);
   }
}
