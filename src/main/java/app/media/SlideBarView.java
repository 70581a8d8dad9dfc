/*
 * Slider control drawn inside the inherited screen rectangle in one of three layouts chosen by the
 * orientation string: a horizontal track with a thumb image, a vertical track, or a row of filled
 * bars; any other string draws an arc. configure clamps and snaps the value, loads the thumb
 * image, and computes tick spacing, thumb position and step size. draw and handleKey read those
 * fields, so configure must run first. Arrow keys move the value by stepSize, move the thumb by a
 * fraction of the tick spacing and clamp at the ends, while FIRE toggles edit mode.
 */
package app.media;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SlideBarView extends TextInputHandler {
  private int minValue;
  private int maxValue;
  private int stepCount;
  private int stepsPerInterval;
  private int stepSize;
  private int imageHeight;
  private int imageWidth;
  private int labelY;
  private int thumbX;
  private int thumbY;
  private int barColor;
  private int selectedColor;
  private int barWidth;
  private int tickSpacing;
  private String orientation;
  private boolean editMode = false;
  public int value;
  private Image sliderImage;
  private boolean drawScale = false;
  private boolean drawBorders = false;

  /**
   * count is the number of labelled intervals and stepsPerInterval the number of key steps in
   * each; when val lies within range, (max - min) / count must be at least 1, or the modulo below
   * divides by zero.
   */
  public final void configure(int max, int min, int val, int count,
                              int stepsPerInterval, int barWidth, int barColor, int selectedColor,
                              boolean drawScale, boolean drawBorders, String orient) {
    if (val > max) {
      this.value = max;
    } else if (val < min) {
      this.value = min;
    } else {
      // snap the value to the nearest step
      int rem = (val - min) % ((max - min) / count);

      // Rounds to the nearest interval, with a tie rounding down: for 0..100 with count 10 the
      // interval is 10, so 47 has remainder 7 and becomes 50, 43 becomes 40, and 45 becomes 40.
      if (rem > (max - min) / count / 2) {
        this.value = val + ((max - min) / count - rem);
      } else {
        this.value = val - rem;
      }
    }

    try {
      if (orient.equalsIgnoreCase("horizontal")) {
        this.sliderImage = Image.createImage("/images/ui/slide_vertical.png");
        this.tickSpacing = (super.screen.width - 2) / count;
        // The value is scaled to a percentage first and then to pixels, with integer division at
        // each stage: value 50 of 0..100 on width 200 at x 10 gives 50, then 100, then 110.
        this.thumbX = (this.value - min) * 100 / (max - min)
                      * super.screen.width / 100 + super.screen.x;
        this.imageHeight = this.sliderImage.getHeight();
        this.imageWidth = this.sliderImage.getWidth();
      } else if (orient.equalsIgnoreCase("vertical")) {
        this.sliderImage = Image.createImage("/images/ui/slide_horizontal.png");
        this.tickSpacing = super.screen.height / count;
        // The y axis is inverted so that higher values sit nearer the top, and half the image
        // height is subtracted to centre the thumb: height 100, y 0, value 25 of 0..100 and image
        // 10 gives 100 - 25 - 5 = 70.
        this.thumbY = super.screen.height
                      - (this.value - min) * 100 / (max - min)
                      * super.screen.height / 100 + super.screen.y
                      - this.sliderImage.getHeight() / 2;
        this.imageHeight = this.sliderImage.getHeight();
        this.imageWidth = this.sliderImage.getWidth();
      } else if (orient.equalsIgnoreCase("bars")) {
        // The bars layout loads no image, so imageHeight keeps its previous value, 0 on first use.
        this.tickSpacing = super.screen.width / count;
      }
    } catch (IOException e) {
      e.printStackTrace();
    }

    this.maxValue = max;
    this.minValue = min;
    this.stepCount = count;
    this.stepsPerInterval = stepsPerInterval;
    this.barColor = barColor;
    this.selectedColor = selectedColor;
    this.barWidth = barWidth;

    // Value change per key press: 0..100 with count 10 and 2 steps per interval gives 5.
    this.stepSize = (max - min) / (count * stepsPerInterval);
    // Top line of the bar, placed so the bar's thickness is centred on the middle of the thumb
    // image.
    this.labelY = super.screen.y + this.imageHeight / 2 - this.barWidth / 2;
    this.orientation = orient;
    this.drawScale = drawScale;
    this.drawBorders = drawBorders;
  }

  public final void draw(GraphicsContext g) {
    int fontHeight;
    int initialX;
    int length;
    int width;
    int tickEnd;
    String text;
    int width1;
    int y1;
    int height;
    int unitLength;
    int yPosition2;
    g.setFont(BitmapFont.createDefault());
    g.setColor(this.barColor);

    if (this.orientation.equalsIgnoreCase("horizontal")) {
      Rect rect = new Rect(super.screen.x + this.sliderImage.getWidth() / 2,
                           super.screen.y,
                           super.screen.width - this.sliderImage.getWidth(),
                           super.screen.height);

      // Recomputed from the track inset by half the thumb width on each side; this overwrites
      // configure's spacing, which handleKey then uses to move the thumb.
      this.tickSpacing = (rect.width - 2) / this.stepCount;
      g.setColor(this.barColor);

      int i;

      // The bar's thickness is drawn as barWidth parallel one-pixel lines.
      for (i = 0; i < this.barWidth; i++) {
        g.setStrokeStyle(Graphics.SOLID);
        g.drawLine(rect.x + 1, this.labelY + i,
                           rect.x + rect.width - 2, this.labelY + i);
      }

      // Here fontHeight holds the right edge of the last drawn label, starting at -1 so that the
      // first label always fits.
      fontHeight = -1;
      text = "" + (this.stepCount * ((this.maxValue - this.minValue) / this.stepCount)
                   + this.minValue);
      // Left edge of the maximum label when centred on the last tick; intermediate labels that
      // would reach it are skipped.
      initialX = rect.x + this.barWidth + this.stepCount * this.tickSpacing
                 - g.getFont().stringWidth(text.toCharArray(),
                 0, text.length()) / 2;

      for (i = 0; i <= this.stepCount; i++) {
        int j;

        for (j = 0; j < this.barWidth; j++) {
          int k;

          // End ticks reach a third of the thumb height either side of the bar, inner ticks a
          // fifth.
          if (i == 0 || i == this.stepCount) {
            k = this.sliderImage.getHeight() / 3;
          } else {
            k = this.sliderImage.getHeight() / 5;
          }

          length = rect.x + 1 + j + i * this.tickSpacing;
          // Each tick line gets a one-pixel-larger shadow in barColor + 0x444444, with the plain
          // bar colour drawn over it.
          g.setColor(this.barColor + 0x444444);
          g.setStrokeStyle(Graphics.SOLID);
          g.drawLine(length, this.labelY + k + this.barWidth + 1, length,
                             this.labelY - k - 1);
          g.setColor(this.barColor);
          g.drawLine(length, this.labelY + k + this.barWidth, length,
                             this.labelY - k);

          if (i == this.stepCount) {
            text = "" + this.maxValue;
          } else if (i == 0) {
            text = "" + this.minValue;
          } else {
            text = "" + (i * ((this.maxValue - this.minValue) / this.stepCount)
                         + this.minValue);
          }

          width = g.getFont().stringWidth(text.toCharArray(),
            0, text.length());
          // Left edge of the label, centred on the tick.
          tickEnd = length - width / 2;

          // A label is drawn only if it starts at or after the previous label's end and finishes
          // before the maximum label; the last tick is always labelled.
          if ((tickEnd >= fontHeight && tickEnd + width < initialX) || i == this.stepCount) {
            g.setFont(BitmapFont.createDefault());
            g.drawChars(text.toCharArray(), 0, text.length(), tickEnd,
                                 super.screen.y + super.screen.height - g.getFont().getLineHeight(),
                                 Graphics.TOP | Graphics.LEFT, BitmapFont.createDefault().getOffset(), super.cursor);
            fontHeight = tickEnd + width;
          }
        }
      }

      // The thumb is centred horizontally on thumbX along the track's top edge.
      g.drawImage(this.sliderImage, this.thumbX, rect.y, Graphics.TOP | Graphics.HCENTER);
    } else if (this.orientation.equalsIgnoreCase("vertical")) {
      Rect rect = new Rect(super.screen.x,
                           super.screen.y + this.sliderImage.getHeight() / 2,
                           super.screen.width,
                           super.screen.height - this.sliderImage.getHeight());

      this.tickSpacing = rect.height / this.stepCount;

      int i;
      for (i = 0; i < this.barWidth; i++) {
        g.setStrokeStyle(Graphics.SOLID);
        g.drawLine(rect.x + this.imageWidth / 2 + i, rect.y + 1,
                           rect.x + this.imageWidth / 2 + i,
                           rect.y + this.stepCount * this.tickSpacing - 1);
      }

      text = "" + (this.stepCount * ((this.maxValue - this.minValue) / this.stepCount)
                   + this.minValue);
      length = g.getFont().stringWidth(text.toCharArray(), 0, text.length());
      // Here fontHeight holds the top y of the last label drawn; ticks go from the bottom up, so
      // each new label must end above it.
      fontHeight = Integer.MAX_VALUE;

      for (i = 0; i <= this.stepCount; i++) {
        for (y1 = 0; y1 < this.barWidth; y1++) {
          if (i == 0 || i == this.stepCount) {
            width1 = this.sliderImage.getWidth() / 5;
          } else {
            width1 = this.sliderImage.getWidth() / 3;
          }

          // Tick 0 sits at the bottom and tick stepCount at the top of the inner track.
          yPosition2 = rect.y + (this.stepCount - i) * this.tickSpacing + y1;
          g.setStrokeStyle(Graphics.SOLID);
          g.setColor(this.barColor + 0x444444);
          g.drawLine(rect.x + width1 - 1, yPosition2,
                             rect.x - width1 + 1 + this.imageWidth + this.barWidth,
                             yPosition2);
          g.setColor(this.barColor);
          g.drawLine(rect.x + width1, yPosition2,
                             rect.x - width1 + this.imageWidth + this.barWidth,
                             yPosition2);
          text = "" + (i * ((this.maxValue - this.minValue) / this.stepCount)
                       + this.minValue);
          height = g.getFont().getLineHeight();
          unitLength = yPosition2 - height / 2;

          // A label is drawn only if it clears the previous one; the first and last ticks are
          // always labelled.
          if (unitLength + height < fontHeight || i == this.stepCount || i == 0) {
            // Labels are right-aligned on the width of the maximum label's text.
            g.drawChars(text.toCharArray(), 0, text.length(),
                                 rect.x + rect.width - length, unitLength,
                                 Graphics.TOP | Graphics.LEFT, BitmapFont.createDefault().getOffset(),
                                 super.cursor
            );
            fontHeight = unitLength;
          }
        }
      }

      g.drawImage(this.sliderImage, rect.x, this.thumbY, Graphics.TOP | Graphics.LEFT);
    } else if (this.orientation.equalsIgnoreCase("bars")) {
      // Index of the last filled bar: 0..100 with count 10 and value 30 gives 30 / 10 - 1 = 2, so
      // bars 0 to 2 take selectedColor.
      int i = (this.value - this.minValue)
              / ((this.maxValue - this.minValue) / this.stepCount) - 1;

      if (this.drawScale) {
        // One text line at the bottom is reserved for the scale when drawScale is set.
        yPosition2 = super.screen.height - g.getFont().getLineHeight();
      } else {
        yPosition2 = super.screen.height;
      }

      // Bar heights rise in equal increments: 90 pixels and 10 bars give heights of 9, 18, 27 and
      // so on, a staircase.
      fontHeight = yPosition2 / this.stepCount;
      height = fontHeight;

      for (length = 0; length < this.stepCount; length++) {
        if (length <= i) {
          g.setColor(this.selectedColor);
        } else {
          g.setColor(this.barColor);
        }

        if (this.drawBorders) {
          // The border is a filled rectangle one pixel larger on each side, in a colour 0x444444
          // higher; subtracting afterwards restores the fill colour.
          g.setColor(g.graphics.getColor() + 0x444444);
          g.fillRect(super.screen.x + length * this.tickSpacing,
                             super.screen.y + yPosition2 - height - 1,
                             this.tickSpacing - this.tickSpacing / 6 + 2, height + 2);
          g.setColor(g.graphics.getColor() - 0x444444);
        }

        // Each bar is a sixth narrower than its spacing, which leaves a gap before the next bar.
        g.fillRect(super.screen.x + 1 + length * this.tickSpacing,
                           super.screen.y + yPosition2 - height,
                           this.tickSpacing - this.tickSpacing / 6, height);
        height += fontHeight;

        if (this.drawScale) {
          g.setColor(this.barColor);

          // Only the minimum, under the first bar, and the maximum, right-aligned under the last,
          // are labelled.
          if (length == 0) {
            text = "" + this.minValue;
            g.setFont(BitmapFont.createDefault());
            g.drawChars(text.toCharArray(), 0, text.length(),
                                 super.screen.x, super.screen.y + super.screen.height - g.getFont().getLineHeight(),
                                 Graphics.TOP | Graphics.LEFT, BitmapFont.createDefault().getOffset(), super.cursor);
          } else if (length == this.stepCount - 1) {
            text = "" + this.maxValue;
            g.setFont(BitmapFont.createDefault());
            g.drawChars(text.toCharArray(), 0, text.length(),
                                 super.screen.x + super.screen.width
                                 - g.getFont().stringWidth(
              text.toCharArray(), 0, text.length()),
              super.screen.y + super.screen.height - g.getFont().getLineHeight(),
              Graphics.TOP | Graphics.LEFT, BitmapFont.createDefault().getOffset(), super.cursor);
          }
        }
      }
    } else {
      // Any other orientation draws an upper half arc at half the area's width and height, offset
      // by the context's translation.
      g.graphics.drawArc(super.screen.x + g.translateX,
                                 super.screen.y + g.translateY,
                                 super.screen.width / 2, super.screen.height / 2, 0, 180);
    }
  }

  public final boolean handleKey(int key) {
    boolean flag = false;

    if (key == Canvas.LEFT) {
      if (this.orientation.equalsIgnoreCase("horizontal")
          || this.orientation.equalsIgnoreCase("bars")) {
        // A step that would pass the minimum instead clamps the value to it and snaps the thumb to
        // the screen's left edge.
        if (this.value - this.stepSize >= this.minValue) {
          this.value -= this.stepSize;
          // The thumb moves by integer spacing / steps, so a spacing of 19 with 2 steps gives 9
          // pixels.
          this.thumbX -= this.tickSpacing / this.stepsPerInterval;
        } else {
          this.value = this.minValue;
          this.thumbX = super.screen.x;
        }

        super.notifyChange();
        flag = true;
      }
    } else if (key == Canvas.RIGHT) {
      if (this.orientation.equalsIgnoreCase("horizontal")
          || this.orientation.equalsIgnoreCase("bars")) {
        // A step that would pass the maximum clamps the value and snaps the thumb to the screen's
        // right edge.
        if (this.value + this.stepSize <= this.maxValue) {
          this.value += this.stepSize;
          this.thumbX += this.tickSpacing / this.stepsPerInterval;
        } else {
          this.value = this.maxValue;
          this.thumbX = super.screen.width + super.screen.x;
        }

        super.notifyChange();
        flag = true;
      }
    } else if (key == Canvas.UP) {
      // Vertical sliders respond only in edit mode, whereas horizontal and bars sliders ignore it.
      if (this.orientation.equalsIgnoreCase("vertical") && this.editMode) {
        if (this.value + this.stepSize <= this.maxValue) {
          this.value += this.stepSize;
          // UP raises the value but lowers thumbY, because higher values are drawn nearer the top.
          this.thumbY -= this.tickSpacing / this.stepsPerInterval;
        } else {
          this.value = this.maxValue;
          // At the maximum the thumb is centred on the screen's top edge.
          this.thumbY = super.screen.y - this.sliderImage.getHeight() / 2;
        }
        super.notifyChange();
        flag = true;
      }
    } else if (key == Canvas.DOWN) {
      if (this.orientation.equalsIgnoreCase("vertical") && this.editMode) {
        if (this.value - this.stepSize >= this.minValue) {
          this.value -= this.stepSize;
          this.thumbY += this.tickSpacing / this.stepsPerInterval;
        } else {
          this.value = this.minValue;
          this.thumbY = super.screen.height + super.screen.y - this.sliderImage.getHeight() / 2;
        }

        super.notifyChange();
        flag = true;
      }
    } else if (key == Canvas.FIRE) {
      // FIRE leaves flag false, so it returns false and sends no screen-change notification.
      this.editMode = !this.editMode;
      super.notifyEdit();
    }

    // Only a value change leads to a screen-change notification.
    if (flag) {
      super.notifyScreenChanged(super.screen);
    }

    return flag;
  }

  public final boolean onKeyPressed(int key) {
    return this.handleKey(key);
  }

  public final void reset() {
    // Orientation and image are cleared, so configure must run again before draw or handleKey,
    // which read them.
    super.reset();
    this.sliderImage = null;
    this.orientation = null;
  }
}
