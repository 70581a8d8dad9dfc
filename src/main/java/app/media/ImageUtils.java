/*
 * Pixel helpers that work on ARGB int arrays, usually read from an Image with getRGB: opacity
 * changes, channel blending, nearest-neighbour scaling, tiling, grayscale and tint filters, and
 * alpha compositing. The opacity methods share alphaLevels, which is loaded once from
 * configuration. When it is present, every scaled alpha is snapped to one of those levels.
 */
package app.media;

import javax.microedition.lcdui.Image;

public final class ImageUtils {
   private static int[] alphaLevels;

   static {
      String levels;
      // Without the "alphaLevels" property the array stays null and the opacity methods scale
      // alpha directly. A non-numeric entry makes parseInt throw during class initialization.
      if ((levels = AppConfig.getInstance().getProperty("alphaLevels")) != null) {
         String[] parts;
         alphaLevels = new int[(parts = StringUtil.split(levels, ',')).length];

         for(int i = 0; i < parts.length; ++i) {
            alphaLevels[i] = Integer.parseInt(parts[i].trim());
         }
      }

   }

   public static void readPixels(Image image, int[] pixels) {
      int width = image.getWidth();
      // pixels must hold at least width times height entries, because the whole image is copied in
      // with the image width as the scan length.
      image.getRGB(pixels, 0, width, 0, 0, width, image.getHeight());
   }

   public static int[] applyOpacity(Image image, int opacity) {
      int width = image.getWidth();
      int height = image.getHeight();
      int count = width * height;
      int[] pixels = new int[count];
      image.getRGB(pixels, 0, width, 0, 0, width, height);
      // Full opacity with no levels configured returns the raw pixels, skipping the per-pixel
      // loop.
      if (opacity == 100 && alphaLevels == null) {
         return pixels;
      }

      // opacity as a fraction of 256
      int factor = (opacity << 8) / 100;
      // With levels, each alpha is scaled by factor, shifted back down by 8, and then snapped.
      // Example: opacity 50 gives factor 128, so alpha 200 becomes 100 before snapping.
      if (alphaLevels != null) {
         for(int i = 0; i < count; ++i) {
            int alpha = mapAlphaLevel((pixels[i] >>> 24) * factor >> 8);
            pixels[i] = pixels[i] & 0x00FFFFFF | alpha << 24;
         }
      } else {
         for(int i = 0; i < count; ++i) {
            // Shifting right by 8 moves alpha into bits 16-23. Multiplying by factor, which is a
            // fraction of 256, and masking the top byte then leaves the scaled alpha in place in a
            // single multiply.
            int scaled = (pixels[i] >>> 8) * factor;
            pixels[i] = pixels[i] & 0x00FFFFFF | scaled & 0xFF000000;
         }
      }

      return pixels;
   }

   /**
    * Works in place on the caller's array and scales by the percentage directly. Example: alpha
    * 200 at opacity 50 becomes 100.
    */
   public static void setOpacity(int[] pixels, int opacity) {
      if (opacity == 100 && alphaLevels == null) {
         return;
      } else if (alphaLevels != null) {
         for(int i = 0; i < pixels.length; ++i) {
            int alpha = pixels[i] >>> 24;
            alpha = alpha * opacity / 100;
            alpha = mapAlphaLevel(alpha);
            pixels[i] = pixels[i] & 0x00FFFFFF | alpha << 24;
         }

      } else {
         for(int i = 0; i < pixels.length; ++i) {
            int alpha = pixels[i] >>> 24;
            alpha = alpha * opacity / 100;
            pixels[i] = pixels[i] & 0x00FFFFFF | alpha << 24;
         }

      }
   }

   /**
    * Interpolates each RGB channel linearly, with ratio 0 giving from and 1 giving to. The
    * result's alpha byte is always 0, and each channel is truncated, so red 0 to 255 at 0.5 gives
    * 127.
    */
   public static int blendColors(int from, int to, double ratio) {
      return ((int)(((from >> 16 & 255) * (1.0D - ratio) + (to >> 16 & 255) * ratio)) << 8 | (int)(((from >> 8 & 255) * (1.0D - ratio) + (to >> 8 & 255) * ratio))) << 8 | (int)(((from & 255) * (1.0D - ratio) + (to & 255) * ratio));
   }

   /**
    * target must hold targetWidth times targetHeight entries.
    */
   public static void scaleImage(Image image, int[] target, int targetWidth, int targetHeight) {
      int width = image.getWidth();
      int height = image.getHeight();
      int[] pixels = new int[width * height];
      image.getRGB(pixels, 0, width, 0, 0, width, height);
      scaleInto(pixels, width, height, target, targetWidth, targetHeight);
   }

   public static int[] scalePixels(int[] source, int sourceWidth, int sourceHeight, int targetWidth, int targetHeight) {
      int[] target = new int[targetWidth * targetHeight];
      scaleInto(source, sourceWidth, sourceHeight, target, targetWidth, targetHeight);
      return target;
   }

   // nearest-neighbour scaling
   private static void scaleInto(int[] source, int sourceWidth, int sourceHeight, int[] target, int targetWidth, int targetHeight) {
      for(int y = 0; y < targetHeight; ++y) {
         for(int x = 0; x < targetWidth; ++x) {
            // Integer division picks the source pixel by truncation. Example: scaling 4 columns
            // down to 2 maps target column 1 to source column 4*1/2 = 2.
            target[y * targetWidth + x] = source[sourceWidth * (sourceHeight * y / targetHeight) + sourceWidth * x / targetWidth];
         }
      }

   }

   public static void tilePixels(int[] target, int targetWidth, int targetHeight, Image image) {
      int width = image.getWidth();
      int height = image.getHeight();
      int[] source = new int[width * height];
      image.getRGB(source, 0, width, 0, 0, width, height);
      int row = 0;
      int sourceOffset = 0;
      int targetOffset = 0;

      // fill each row by repeating the image row, doubling the copied span each time
      for(; row < height && row < targetHeight; ++row) {
         // Each row copies one image row and then repeatedly copies the filled span after itself.
         // Example: width 10 and targetWidth 35 copy 10, then 10, then min(20, 15) = 15.
         int filled = 0;
         int remaining = targetWidth;
         int chunk = width;

         for(; filled < targetWidth; filled += chunk) {
            if (filled == 0) {
               if (chunk > remaining) {
                  chunk = remaining;
               }

               System.arraycopy(source, sourceOffset, target, targetOffset, chunk);
               // The source advances by exactly one image row for each target row, regardless of
               // how much of that row was used.
               sourceOffset += width;
            } else {
               chunk = filled > remaining ? remaining : filled;
               System.arraycopy(target, targetOffset, target, targetOffset + filled, chunk);
            }

            remaining -= chunk;
         }

         targetOffset += filled;
      }

      // repeat the already filled rows downwards
      if (row < targetHeight) {
         // Copies the filled rows as a block and doubles the block each pass. Example: 3 image
         // rows and targetHeight 10 copy 3 rows, leaving 4 rows and 6 filled, so the final copy
         // takes the 4 remaining rows.
         int rowsLeft = targetHeight - row;

         while(true) {
            if (row >= rowsLeft) {
               System.arraycopy(target, 0, target, targetOffset, rowsLeft * targetWidth);
               return;
            }

            int length = row * targetWidth;
            System.arraycopy(target, 0, target, targetOffset, length);
            targetOffset += length;
            rowsLeft -= row;
            row += row;
         }
      }

   }

   public static Image toGrayscale(Image image) {
      int width = image.getWidth();
      int height = image.getHeight();
      int[] pixels;
      image.getRGB(pixels = new int[width * height], 0, width, 0, 0, width, height);

      for(int i = 0; i < pixels.length; ++i) {
         // Uses weighted luma sums. The channels occupy separate bits, so adding them back keeps
         // the original alpha intact.
         int gray = (int)(0.2989D * (double)(pixels[i] >> 16 & 255) + 0.587D * (double)(pixels[i] >> 8 & 255) + 0.114D * (double)(pixels[i] & 255));
         pixels[i] = (pixels[i] & 0xFF000000) + (gray << 16) + (gray << 8) + gray;
      }

      return Image.createRGBImage(pixels, width, height, true);
   }

   // applies a fixed warm tint; the second argument is ignored
   public static Image tintImage(Image image, int amount) {
      int width = image.getWidth();
      int height = image.getHeight();
      int[] pixels;
      image.getRGB(pixels = new int[width * height], 0, width, 0, 0, width, height);

      for(int i = 0; i < pixels.length; ++i) {
         int gray = ((pixels[i] >> 16 & 255) + (pixels[i] >> 8 & 255) + (pixels[i] & 255)) / 3;
         // Blue stays at the gray average while red and green are raised and capped at 255.
         // Example: gray 220 gives red 255, green 245 and blue 220.
         int red = gray + 50;
         if (red > 255) {
            red = 255;
         }

         int green = gray + 25;
         if (green > 255) {
            green = 255;
         }

         pixels[i] = (pixels[i] & 0xFF000000) + (red << 16) + (green << 8) + gray;
      }

      return Image.createRGBImage(pixels, width, height, true);
   }

   // composites source pixels over destination pixels, writing into the destination
   public static void alphaBlend(int[] source, int sourceOffset, int[] target, int targetOffset, int length) {
      // Both arrays must cover length entries from their offsets.
      int end = sourceOffset + length;

      while(sourceOffset < end) {
         int sourcePixel = source[sourceOffset];
         int targetPixel = target[targetOffset];
         float sourceAlpha = (float)(sourcePixel >>> 24) / 255.0F;
         float sourceRed = (float)(sourcePixel >>> 16 & 255);
         float sourceGreen = (float)(sourcePixel >>> 8 & 255);
         float sourceBlue = (float)(sourcePixel & 255);
         float targetAlpha = (float)(targetPixel >>> 24) / 255.0F;
         float targetRed = (float)(targetPixel >>> 16 & 255);
         float targetGreen = (float)(targetPixel >>> 8 & 255);
         float targetBlue = (float)(targetPixel & 255);
         float inverse = 1.0F - sourceAlpha;
         float alpha;
         float red;
         float green;
         float blue;
         // Result alpha is source alpha plus target alpha times the remaining coverage. When both
         // pixels are fully transparent it is zero, so the colours are averaged instead of divided
         // by zero.
         if ((alpha = sourceAlpha + targetAlpha * inverse) == 0.0F) {
            red = (sourceRed + targetRed) / 2.0F;
            green = (sourceGreen + targetGreen) / 2.0F;
            blue = (sourceBlue + targetBlue) / 2.0F;
         } else {
            // Colours are not premultiplied, so each one is weighted by its own coverage and
            // divided by the result alpha. Example: 0x80FF0000 over 0xFF0000FF gives about red 128
            // and blue 127, fully opaque.
            red = (sourceRed * sourceAlpha + targetRed * targetAlpha * inverse) / alpha;
            green = (sourceGreen * sourceAlpha + targetGreen * targetAlpha * inverse) / alpha;
            blue = (sourceBlue * sourceAlpha + targetBlue * targetAlpha * inverse) / alpha;
         }

         target[targetOffset] = (int)(alpha * 255.0F) << 24 | (int)red << 16 | (int)green << 8 | (int)blue;
         ++sourceOffset;
         ++targetOffset;
      }

   }

   // rounds the alpha value to the nearest configured level
   private static int mapAlphaLevel(int alpha) {
      // Treats the levels as if they were evenly spaced between the first and the last. Adding
      // half a step before dividing rounds to the nearest level, and the index is clamped to the
      // array.
      int range = alphaLevels[alphaLevels.length - 1] - alphaLevels[0];
      int steps = alphaLevels.length - 1;
      // Example: levels 0,128,255 give a half-step of 63 and a step of 127. Alpha 200 then maps to
      // index 2 (255), and alpha 60 maps to index 0.
      int index = (alpha - alphaLevels[0] + range / (steps << 1)) / (range / steps);
      return alphaLevels[Math.max(0, Math.min(steps, index))];
   }
}
