/*
 * Fades from the old screen to the new one by drawing the old screen each frame and the new
 * screen's pixels over it after ImageUtils.setOpacity with a step that grows with the frame index.
 * reset must run before paint, since it sizes the pixel buffer from the new screen.
 */
package app.media;

import javax.microedition.lcdui.Graphics;

public final class FadeTransition extends Transition {
    
    private int defaultFrames = 3;
    private int frameCount = defaultFrames;
    /**
     * With the default 3 frames frameDelay is 33, so paint uses steps 33, 66 and 99 as frameIndex
     * goes 0, 1, 2.
     */
    private int frameDelay = 100 / frameCount;
    private int frameIndex;
    private int lastStep;
    private int width;
    private int height;
    private int[] pixels;
    
    public final void reset() {
        super.reset();
        frameIndex = 0;
        lastStep = -1;
        width = newScreen.getWidth();
        height = newScreen.getHeight();
        pixels = new int[width * height];
    }
    
    public final void step() {
        if (!finished) {
            frameIndex++;
            if (frameIndex >= frameCount - 1) {
                finished = true;
            }
        }
    }
    
    public final void paint(Graphics graphics) {
        int step = (frameIndex + 1) * frameDelay;
        graphics.drawImage(oldScreen, 0, 0, Graphics.TOP | Graphics.LEFT);
        // getRGB and the opacity pass are redone only when the step changes; a repaint at the same
        // step reuses the cached pixels.
        if (step != lastStep) {
            newScreen.getRGB(pixels, 0, width, 0, 0, width, height);
            ImageUtils.setOpacity(pixels, step);
            GraphicsContext.drawRGB(graphics, pixels, 0, width, 0, 0, width, height, true);
            lastStep = step;
        } else {
            GraphicsContext.drawRGB(graphics, pixels, 0, width, 0, 0, width, height, true);
        }
    }
    
    public final void setParameters(String parameters) {
        frameCount = defaultFrames;
        if (parameters != null && parameters.length() > 0) {
            // Values below 1 become 1 so the division cannot be by zero; a non-numeric string
            // throws NumberFormatException.
            frameCount = Math.max(1, Integer.parseInt(parameters));
        }
        frameDelay = 100 / frameCount;
    }
    
    public final void dispose() {
        pixels = null;
    }

}
