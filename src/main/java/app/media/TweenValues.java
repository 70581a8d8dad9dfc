/*
 * Mutable holder for a frame count and int position, size and alpha, all starting at zero.
 */
package app.media;

public final class TweenValues {
   int frames;
   int x = 0;
   int y = 0;
   int width = 0;
   int height = 0;
   int alpha = 0;

   public TweenValues() {
   }
}
