package app.media;

import javax.microedition.lcdui.Graphics;

public final class ZoomInOutTransition extends Transition {
   private int height;
   private int width;
   private int currentHeight;
   private int currentWidth;
   private int[] frame;
   private int[] toPixels;
   private int[] fromPixels;
   private int[] blendBuffer;
   private int alpha = 100;
   private boolean growing = true;
   private int centerX;
   private int centerY;
   private int stepCounter = 0;

   public final void reset() {
      super.reset();
      this.height = super.toImage.getHeight();
      this.width = super.toImage.getWidth();
      this.fromPixels = new int[this.width * this.height];
      super.toImage.getRGB(this.fromPixels, 0, this.width, 0, 0, this.width, this.height);
      this.toPixels = new int[this.width * this.height];
      this.fromImage.getRGB(this.toPixels, 0, this.width, 0, 0, this.width, this.height);
      this.blendBuffer = new int[this.height * this.width];

      for(int i = 0; i < this.blendBuffer.length; ++i) {
         this.blendBuffer[i] = 0;
      }

      this.centerX = this.width / 2;
      this.centerY = this.height / 2;
      this.stepCounter = 0;
      this.growing = true;
   }

   public final void start() {
      if (this.growing) {
         this.alpha = 100 - this.stepCounter * this.stepCounter;
         this.currentHeight = this.alpha * this.height / 100;
         this.currentWidth = this.alpha * this.width / 100;
         this.frame = ImageUtils.scalePixels(this.fromPixels, this.width, this.height, this.currentWidth, this.currentHeight);
         ++this.stepCounter;
         if (this.stepCounter >= 10) {
            this.growing = false;
            this.stepCounter = 0;
         }
      } else {
         this.alpha = this.stepCounter * this.stepCounter;
         this.currentHeight = this.alpha * this.height / 100;
         this.currentWidth = this.alpha * this.width / 100;
         this.frame = ImageUtils.scalePixels(this.toPixels, this.width, this.height, this.currentWidth, this.currentHeight);
         ++this.stepCounter;
         if (this.stepCounter >= 10) {
            this.finished = true;
         }
      }

   }

   public final void paint(Graphics graphics) {
      if (this.blendBuffer != null && this.frame != null) {
         graphics.setColor(0);
         graphics.fillRect(0, 0, this.width, this.height);
         GraphicsContext.drawRGB(graphics, this.frame, 0, this.currentWidth, this.centerX - this.currentWidth / 2, this.centerY - this.currentHeight / 2, this.currentWidth, this.currentHeight, true);
      }
   }

   public final void stop() {
      this.frame = null;
      this.toPixels = null;
      this.fromPixels = null;
      this.blendBuffer = null;
   }

   public final void setParameters(String parameters) {
      super.setParameters(parameters);
   }

   public final void update() {
      super.update();
   }
}
