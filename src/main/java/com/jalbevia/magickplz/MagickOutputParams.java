/*
 * Carries width, height and a needs-free flag back from the native filter call.
 */
package com.jalbevia.magickplz;

public class MagickOutputParams {
  public long width = 0;
  public long height = 0;
  public boolean needsFree = false;
}
