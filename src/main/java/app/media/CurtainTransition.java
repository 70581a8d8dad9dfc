/*
 * Animates a switch between the old and new screen images over ten frames. The halves of one
 * screen either part ("open") or meet ("close"), or else the whole new screen slides over the old
 * one. setParameters stores the direction. reset cuts the sprites and the per-frame step from that
 * direction, step advances the frame counter, and paint places the sprites for the current frame.
 * reset must run before paint because it builds the sprites, and reverse switches to the opposite
 * motion for the next reset.
 */
package app.media;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Implements page transitions
 *
 */

public final class CurtainTransition extends Transition
{
	/**
	 * Direction name taken whole from setParameters and matched case-insensitively; a null or
	 * unknown name falls through to the slide branches.
	 */
	private String direction;
	/**
	 * Sizes come from the old screen; step is the pixels moved per frame, so ten frames cover half
	 * or all of the screen.
	 */
	private int width, height, step;
	/**
	 * Counts from 0 to 10; step sets finished once it reaches 10.
	 */
	private int frame = 0;
	private Sprite frontSprite, backSprite;

    public final void reset()
    {
        super.reset();

        height = oldScreen.getHeight();
        width  = oldScreen.getWidth();

        // Open splits the old screen into top and bottom halves that move apart: with height 320
        // each half is 160 tall and step is 16, so ten frames move each half 160 pixels off
        // screen.
        if (direction != null && direction.equalsIgnoreCase("open-vertical"))
        {
            Image front = Image.createImage(oldScreen, 0, 0, width, height/2, Sprite.TRANS_NONE);
        	Image back = Image.createImage(oldScreen, 0, height/2, width, height/2, Sprite.TRANS_NONE);

        	frontSprite  = new Sprite(front);
        	backSprite   = new Sprite(back);
        	step = (height/2)/10;
        }

        else if (direction != null && direction.equalsIgnoreCase("close-vertical"))
        {
            Image front = Image.createImage(newScreen, 0, 0, width, height/2, Sprite.TRANS_NONE);
        	Image back  = Image.createImage(newScreen, 0, height/2, width, height/2, Sprite.TRANS_NONE);

        	// Close cuts the new screen, and the sprites are swapped: front holds the bottom half
        	// and back holds the top half, and paint slides them in from opposite edges.
        	frontSprite = new Sprite(back);
        	backSprite  = new Sprite(front);
        	step = (height/2)/10;
        }

        else if (direction != null && direction.equalsIgnoreCase("open-horizontal"))
        {
        	Image front = Image.createImage(oldScreen, 0, 0, width/2, height, Sprite.TRANS_NONE);
        	Image back  = Image.createImage(oldScreen, width/2, 0, width/2, height, Sprite.TRANS_NONE);

        	frontSprite = new Sprite(front);
        	backSprite  = new Sprite(back);
        	step = (width/2)/10;
        }

        else if (direction != null && direction.equalsIgnoreCase("close-horizontal"))
        {
            Image front = Image.createImage(newScreen, 0, 0, width/2, height, Sprite.TRANS_NONE);
        	Image back  = Image.createImage(newScreen, width/2, 0, width/2, height, Sprite.TRANS_NONE);

        	frontSprite = new Sprite(back);
        	backSprite  = new Sprite(front);
        	step = (width/2)/10;
        }

        else if (direction != null && direction.equalsIgnoreCase("left"))
        {
    		// The whole new screen is the front sprite and the old screen lies beneath it; step is
    		// a tenth of the width.
    		frontSprite = new Sprite(newScreen);
        	backSprite  = new Sprite(oldScreen);
            step = (width)/10;
        }

        else
        {
    		frontSprite = new Sprite(newScreen);
        	backSprite  = new Sprite(oldScreen);
            step = (width)/10;
        }

    	frame = 0;
    }

    public final void step()
    {
    	// Pre-increment: the tenth call sets frame to 10 and finishes, so after reset's 0 paint
    	// sees frames 1 to 10.
    	if (++frame >= 10)
        {
            finished = true;
        }
    }

    public final void paint(Graphics g)
    {
        if (direction != null && direction.equalsIgnoreCase("open-vertical"))
        {
            // The new screen is drawn first so that it shows through the gap as the old halves
            // part.
            g.drawImage(newScreen, 0, 0, 0);
        	frontSprite.setPosition(0, 0 - step * frame);
        	backSprite.setPosition(0, height/2 + (step * frame));
        }

        else if (direction != null && direction.equalsIgnoreCase("open-horizontal"))
        {
        	g.drawImage(newScreen, 0, 0, 0);
        	frontSprite.setPosition(0 - step * frame, 0);
        	backSprite.setPosition(width/2 + (step * frame), 0);
        }

        else if (direction != null && direction.equalsIgnoreCase("close-horizontal"))
        {
        	g.drawImage(oldScreen, 0, 0, 0);
        	// With width 240 the left half moves from -120 to 0 and the right half from 240 to
        	// 120, in ten frames of 12 pixels.
        	backSprite.setPosition(-(width/2) + (step * frame), 0);
        	frontSprite.setPosition(width - (step * frame), 0);
        }

        else if (direction != null && direction.equalsIgnoreCase("close-vertical"))
        {
        	g.drawImage(oldScreen, 0, 0, 0);
        	backSprite.setPosition(0, -(height/2) + (step * frame));
        	frontSprite.setPosition(0, height - (step * frame));
        }

        else if (direction != null && direction.equalsIgnoreCase("right"))
        {
			// The new screen enters from the right edge; any other name, left included, enters
			// from -width on the left.
			frontSprite.setPosition(width - step * frame, 0);
        	backSprite.setPosition(0, 0);
        }

        else
        {
			frontSprite.setPosition(-width + step * frame, 0);
        	backSprite.setPosition(0, 0);
        }

        // Back is painted first so the front sprite covers it.
        backSprite.paint(g);
		frontSprite.paint(g);
    }

    public final void dispose()
    {
    	// Only reset rebuilds the sprites, so paint needs a reset after dispose.
    	frontSprite = null;
    	backSprite  = null;
    }

    public final void setParameters(String params)
    {
        super.setParameters(params);
        // The whole parameter string is the direction name.
        this.direction = params;
    }

    public final void reverse()
    {
    	super.reverse();

        // Only the name flips here; the sprites keep their old layout until the next reset. A null
        // or unknown name stays unchanged.
        if (direction != null && direction.equalsIgnoreCase("open-vertical"))
        {
        	direction = "close-vertical";
        }

        else if (direction != null && direction.equalsIgnoreCase("open-horizontal"))
        {
        	direction = "close-horizontal";
        }

        else if (direction != null && direction.equalsIgnoreCase("close-horizontal"))
        {
        	direction = "open-horizontal";
        }

        else if (direction != null && direction.equalsIgnoreCase("close-vertical"))
        {
        	direction = "open-vertical";
        }

        else if (direction != null && direction.equalsIgnoreCase("right"))
        {
        	direction = "left";
        }

        else if (direction != null && direction.equalsIgnoreCase("left"))
        {
        	direction = "right";
        }
    }
}
