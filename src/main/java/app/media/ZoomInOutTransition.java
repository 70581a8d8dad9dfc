/*
 * Zoom transition between two screen snapshots that reset reads from the old and new screens. Over
 * ten steps, step shrinks the old pixels about the centre using 100 minus the step squared
 * percent. It then grows the new pixels over ten more steps using the step squared percent and
 * sets finished after the tenth. paint clears the area to black and draws the current scaled frame
 * centred.
 */
package app.media;

import javax.microedition.lcdui.Graphics;

public final class ZoomInOutTransition extends Transition {
   private int height;
   private int width;
   private int currentHeight;
   private int currentWidth;
   private int[] frame;
   private int[] newPixels;
   private int[] oldPixels;
   private int[] blendBuffer;
   private int percent = 100;
   private boolean shrinking = true;
   private int centerX;
   private int centerY;
   private int stepCounter = 0;

   public final void reset() {
      super.reset();
      this.height = super.oldScreen.getHeight();
      this.width = super.oldScreen.getWidth();
      this.oldPixels = new int[this.width * this.height];
      super.oldScreen.getRGB(this.oldPixels, 0, this.width, 0, 0, this.width, this.height);
      this.newPixels = new int[this.width * this.height];
      // The new screen is read with the old screen's width and height, so it must be at least that
      // large.
      this.newScreen.getRGB(this.newPixels, 0, this.width, 0, 0, this.width, this.height);
      // Apart from dispose, this buffer is used only by the null check in paint.
      this.blendBuffer = new int[this.height * this.width];

      for(int i = 0; i < this.blendBuffer.length; ++i) {
         this.blendBuffer[i] = 0;
      }

      this.centerX = this.width / 2;
      this.centerY = this.height / 2;
      this.stepCounter = 0;
      this.shrinking = true;
   }

   public final void step() {
      if (this.shrinking) {
         // The shrink percentages run 100, 99, 96, 91, 84, 75, 64, 51, 36 and 19. The counter then
         // restarts for the growing phase.
         this.percent = 100 - this.stepCounter * this.stepCounter;
         this.currentHeight = this.percent * this.height / 100;
         this.currentWidth = this.percent * this.width / 100;
         this.frame = ImageUtils.scalePixels(this.oldPixels, this.width, this.height, this.currentWidth, this.currentHeight);
         ++this.stepCounter;
         if (this.stepCounter >= 10) {
            this.shrinking = false;
            this.stepCounter = 0;
         }
      } else {
         // The grow percentages run 0, 1, 4 up to 81, so the last frame drawn is 81 percent of
         // full size.
         this.percent = this.stepCounter * this.stepCounter;
         this.currentHeight = this.percent * this.height / 100;
         this.currentWidth = this.percent * this.width / 100;
         this.frame = ImageUtils.scalePixels(this.newPixels, this.width, this.height, this.currentWidth, this.currentHeight);
         ++this.stepCounter;
         if (this.stepCounter >= 10) {
            this.finished = true;
         }
      }

   }

   public final void paint(Graphics graphics) {
      // Nothing is drawn before the first step or after dispose, since frame or blendBuffer is
      // null then.
      if (this.blendBuffer != null && this.frame != null) {
         graphics.setColor(0);
         graphics.fillRect(0, 0, this.width, this.height);
         GraphicsContext.drawRGB(graphics, this.frame, 0, this.currentWidth, this.centerX - this.currentWidth / 2, this.centerY - this.currentHeight / 2, this.currentWidth, this.currentHeight, true);
      }
   }

   public final void dispose() {
      this.frame = null;
      this.newPixels = null;
      this.oldPixels = null;
      this.blendBuffer = null;
   }

   public final void setParameters(String parameters) {
      super.setParameters(parameters);
   }

   public final void reverse() {
      super.reverse();
   }
}
