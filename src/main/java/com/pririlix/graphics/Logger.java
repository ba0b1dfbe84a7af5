/*
 * Holds only a tag string, set once when constructed.
 */
package com.pririlix.graphics;

/** A named log source. */
public final class Logger {
   final String tag;

   public Logger(String tag) {
      this.tag = tag;
   }
}
