package app.media;

import java.util.Enumeration;

/**
 * A widget is the base class for all individual visual elements of
 * a screen.  Each widget contains various bounds attributes and methods
 * to use those attributes in painting operations.
 *
 */

public class Widget implements StyleSink
{
	public String id = null;

	public String key = null;

	/**
	 * Horizontal location of the top-left corner relative to the
	 * parent bounds.
	 *
	 * @see #alignBounds
	 * @see #computeBounds
	 */
	public int x = 0;

	/**
	 * Vertical location of the top-left corner relative to the
	 * parent bounds.
	 *
	 * @see #alignBounds
	 * @see #computeBounds
	 */
	public int y = 0;

	/**
	 * Used by alignBounds: 1 centers on x, 2 puts the right edge at x, any other value leaves x as
	 * the left edge.
	 */
	public int anchorX = 0;

	public int anchorY = 0;

	/**
	 * Width of the widget.
	 */
	public int width = 0;

	/**
	 * Height of the widget.
	 */
	public int height = 0;

	/**
	 * Integer.MIN_VALUE means inherit; see resolveAlpha.
	 */
	public int alpha = Integer.MIN_VALUE;

	/**
	 * True if the widget is shown (the visible attribute; keyFrames and over/up children switch it).
	 */
	public boolean shown = true;

	/**
	 * True if the widget is disabled (the disabled attribute): focus moves and taps skip it.
	 */
	public boolean disabled = false;

	/**
	 * True if widget can receive focus.
	 */
	public boolean focusable = false;

	/**
	 * Script handler to execute when this widget receives focus.
	 */
	public String focusHandler = null;

	/**
	 * Script handler to execute when this widget loses focus.
	 */
	public String blurHandler = null;

	/**
	 * Script handler to execute when the focus comes back to this widget.
	 */
	public String focusBackHandler = null;

	public String prevFocus = null;

	/**
	 * Id of the widget the focus moves to next (nextFocus attribute).
	 */
	public String nextFocus = null;

	/**
	 * Integer.MIN_VALUE leaves width as it is during layout.
	 */
	public int minWidth = Integer.MIN_VALUE;

	public int minHeight = Integer.MIN_VALUE;

	public int maxWidth = Integer.MIN_VALUE;

	/** Background color */
	public int backgroundColor = Integer.MIN_VALUE;

	/** Border color */
	private int borderColor = Integer.MIN_VALUE;

	/** Border width */
	public byte borderWidth = 0;

	/**
	 * Line style of the drawing stroke.
	 */
	private byte borderStyle = 0;

	/** Top bounds. */
	private int topOffset = Integer.MIN_VALUE;

	/** Right bounds. */
	private int rightOffset = Integer.MIN_VALUE;

	/** Bottom bounds. */
	private int bottomOffset = Integer.MIN_VALUE;

	/** Left bounds. */
	private int leftOffset = Integer.MIN_VALUE;

	/** Specifies how to align this element vertically */
	private byte verticalAlign = 0;

	/** Specifies how to align this element horizontally */
	private byte horizontalAlign = 0;

	/**
	 * Spacing around the bounds.
	 */
	public int[] margins = {0, 0, 0, 0};

	/** Focus color */
	private int focusColor = Integer.MIN_VALUE;

	/** Focus width */
	private byte focusWidth = 0;

	/** Focus style */
	private byte focusStyle = 0;

	/**
	 * True if the widget has focus.
	 */
	public boolean focused = false;

	/**
	 * True if the widget is visible.
	 */
	public boolean visible = true;

	/**
	 * Null for a root widget, in which case layout places nothing and the focus attributes are not
	 * inherited.
	 */
	public Clip parent = null;

	/**
	 * The view widget that contains this widget.
	 */
	public DocumentView owner = null;

	/**
	 * Any animation attached to this element.
	 */
	public AnimationPlayer animation = null;

	/** Cached bounds value */
	private Rect boundsCache;

	/** Cached inner bounds value */
	private Rect innerBoundsCache;

	/** Cached outer bounds value */
	private Rect outerBoundsCache;

	/**
	 * The pass which tracks the layout calculations.
	 */
	private byte layoutPass = 0;

	/**
	 * Lays out this widget.
	 *
	 * @see #getPaddedBounds
	 */
	public void layout()
	{
		// Set the bounds from the anchor points
		if (parent != null)
		{
			// Use the parent bounds
			Rect parentBounds = parent.getBounds();

			// Preprocess the min/max attributes
			if (minWidth != Integer.MIN_VALUE)
			{
				width = LayoutMetrics.decodeSize(minWidth, parentBounds.width);
			}

			if (minHeight != Integer.MIN_VALUE)
			{
				height = LayoutMetrics.decodeSize(minHeight, parentBounds.height);
			}

			// Current dimensions including the margins
			Rect bounds = getBounds();
			// Outer size including margins, taken before any offset changes width or height;
			// bottom-only, right-only and aligned placement use it.
			int w = bounds.width + (margins[3] + margins[1]);
			int h = bounds.height + (margins[0] + margins[2]);

			// Top offset: y is the top of the outer border
			boolean top = false;
			boolean left = false;

			if (topOffset != Integer.MIN_VALUE)
			{
				// The border is painted outside the bounds, so y is pushed in by its width.
				// Example: offset 10, border 2 gives y 12.
				y = LayoutMetrics.decodeSize(topOffset, parentBounds.height);
				y += borderWidth;
				top = true;
			}

			if (bottomOffset != Integer.MIN_VALUE)
			{
				if (top)
				{
					// With both top and bottom offsets the height stretches. Example: parent
					// height 100, top 10, bottom 5, no margins, border 2 gives y 12 and height 81,
					// so the border ends at 95.
					height = parentBounds.height - LayoutMetrics.decodeSize(bottomOffset, parentBounds.height) -
						(y + margins[0]) - (margins[2] + borderWidth);
				}
				else
				{
					// Bottom offset alone moves y instead. Example: parent height 100, bottom 5,
					// outer height 20, border 2 gives y 73.
					y = parentBounds.height - LayoutMetrics.decodeSize(bottomOffset, parentBounds.height) -
						(h + borderWidth);
				}
			}

			if (leftOffset != Integer.MIN_VALUE)
			{
				x = LayoutMetrics.decodeSize(leftOffset, parentBounds.width);
				x += borderWidth;
				left = true;
			}

			if (rightOffset != Integer.MIN_VALUE)
			{
				if (left)
				{
					width = parentBounds.width - LayoutMetrics.decodeSize(rightOffset, parentBounds.width) -
						(x + margins[3]) - (margins[1] + borderWidth);
				}
				else
				{
					x = parentBounds.width - LayoutMetrics.decodeSize(rightOffset, parentBounds.width) -
						(w + borderWidth);
				}
			}

			// Alignment only works with non-computed bounds
			if (!left && horizontalAlign != 0)
			{
				// Alignment applies whenever no left offset was set, so it also replaces an x that
				// came from a right offset alone.
				x = LayoutMetrics.computeOffset(horizontalAlign, w, parentBounds.width);
			}
			if (!top && verticalAlign != 0)
			{
				y = LayoutMetrics.computeOffset(verticalAlign, h, parentBounds.height);
			}

			// Inherit focus attributes
			if (focusColor == Integer.MIN_VALUE)
			{
				// Only fields still at their unset value take the parent's value at this moment;
				// the cast relies on Clip being a Widget.
				focusColor = ((Widget)parent).focusColor;
			}

			if (focusWidth == 0)
			{
				focusWidth = ((Widget)parent).focusWidth;
			}

			if (focusStyle == 0)
			{
				focusStyle = ((Widget)parent).focusStyle;
			}

		}

		// Reset the animation timer
		if (animation != null)
		{
			// Rewinds playback to the head with no frame played yet and hides the animation
			// target.
			animation.lastFrame = -1;
			animation.previous  = null;
			animation.next      = animation.head;
			animation.target.visible = false;
		}

		// The getBounds call above advanced layoutPass using the old width, height, x and y, so
		// resetting it forces all three caches to be recomputed from the new values.
		layoutPass = 0;
	}

	/**
	 * Paints this widget onto the specified graphics context.
	 */
	public void paint(GraphicsContext g)
	{
		Rect bounds = getInnerBounds();

		// Paint the background
		if (bounds.width > 0 && bounds.height > 0 && backgroundColor != Integer.MIN_VALUE)
		{
			g.setColor(backgroundColor);
			g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
		}

		int mw = margins[1] + margins[3];
		int mh = margins[0] + margins[2];

		Rect mar = new Rect(
			bounds.x + margins[3],
			bounds.y + margins[0],
			bounds.width - mw,
			bounds.height - mh);

		// Paint the widget (overloaded)
		paintContent(g, mar);
	
		// Paint the focus frame
		if (focused && bounds.width > 0 && bounds.height > 0)
		{
			if (focusColor != Integer.MIN_VALUE && focusWidth != Integer.MIN_VALUE)
			{
				g.setColor(focusColor);
				g.setStrokeStyle(focusStyle);
				// Draw each width in the stroke
				for (int i = 0; i < focusWidth; i++)
				{
					// Focus rings go inward by one pixel per ring. Example: width 10 and focus
					// width 2 draw widths 9 and 7.
					g.drawRect(bounds.x + i, bounds.y + i,
						bounds.width - (i<<1) - 1, bounds.height - (i<<1) - 1);
				}
			}
		}

		// Paint the border frame
		if (borderColor != Integer.MIN_VALUE && borderWidth != Integer.MIN_VALUE)
		{
			g.setColor(borderColor);
			g.setStrokeStyle(borderStyle);
			// Draw each width in the stroke
			for (int i = 1; i <= borderWidth; i++)
			{
				// Border rings go outward from the inner bounds. Example: width 10 and border
				// width 2 draw widths 11 and 13 at offsets -1 and -2.
				g.drawRect(bounds.x - i, bounds.y - i, 
					bounds.width + (i<<1) - 1, bounds.height + (i<<1) - 1);
			}
		}
	}

	/**
	 * Paints this widget's content onto the specified graphics context.
	 */
	protected void paintContent(GraphicsContext g, Rect mar)
	{
	}

	/**
	 * Paints this widget onto the specified graphics context clipped at
	 * the given mask.
	 */
	public void paintClipped(GraphicsContext g, Rect mask)
	{
		// Make sure the mask and bounds intersect
		Rect bounds = getInnerBounds();
		Rect intersection;

		if ((intersection = mask.intersection(bounds)).width <= 0 ||
			intersection.height <= 0)
		{
			// Do not paint if they don't
		}

		else
		{
			// Paint the background
			if (backgroundColor != Integer.MIN_VALUE)
			{
				g.setColor(backgroundColor);
				g.fillRect(intersection.x, intersection.y,
					intersection.width, intersection.height);
			}

			// The content rectangle equals getBounds: inner bounds shrunk by the margins. It is
			// passed unclipped, together with its intersection with the mask.
			int mw = margins[1] + margins[3];
			int mh = margins[0] + margins[2];

			// Determine the content area inside the margins
			Rect mar = new Rect(
				bounds.x + margins[3],
				bounds.y + margins[0],
				bounds.width - mw,
				bounds.height - mh);

			// Intersect again
			if ((intersection = intersection.intersection(mar)).width <= 0 ||
				intersection.height <= 0)
			{
				// Nothing of the content is inside the mask
			}
			else
			{
				// Paint the widget (overloaded)
				paintContentClipped(g, mar, intersection);
			}
	
			// Paint the focus frame
			if (focused && bounds.width > 0 && bounds.height > 0)
			{
				if (focusColor != Integer.MIN_VALUE && focusWidth != Integer.MIN_VALUE)
				{
					g.setColor(focusColor);
					g.setStrokeStyle(focusStyle);
					// Draw each width in the stroke
					for (int i = 0; i < focusWidth; i++)
					{
						g.drawRect(bounds.x + i, bounds.y + i,
							bounds.width - (i<<1) - 1, bounds.height - (i<<1) - 1);
					}
				}
			}
		}

		// Paint the border frame
		if (borderColor != Integer.MIN_VALUE && borderWidth != Integer.MIN_VALUE)
		{
			// The border lies outside the inner bounds, so it is drawn even when the mask misses
			// them, and it is not clipped to the mask.
			g.setColor(borderColor);
			g.setStrokeStyle(borderStyle);
			// Draw each width in the stroke
			for (int i = 1; i <= borderWidth; i++)
			{
				g.drawRect(bounds.x - i, bounds.y - i, 
					bounds.width + (i<<1) - 1, bounds.height + (i<<1) - 1);
			}
		}
	}

	/**
	 * Paints this widget's content onto the specified graphics context.
	 */
	protected void paintContentClipped(GraphicsContext g, Rect mar, Rect mask)
	{
	}
	
	/**
	 * Gets the bounds of this widget including the spacing around
	 * the bounds and the border.
	 *
	 * @see #getBounds
	 * @see #getInnerBounds
	 */
	public final Rect getPaddedBounds()
	{
		// Reuse the cached bounds if the owner allows it
		// and they were computed within the recent passes

		if (!owner.layoutDone || layoutPass < 3 ||
			outerBoundsCache == null)
		{
			// Get the bounds with the spacing
			Rect bounds = getInnerBounds();

			if (outerBoundsCache == null)
			{
				outerBoundsCache = new Rect();
			}

			int bw2 = (borderWidth << 1);

			// Padded bounds are the inner bounds grown by the border on every side. Example:
			// (10,10,50,20) with border 2 gives (8,8,54,24).
			outerBoundsCache.x = bounds.x - (borderWidth);
			outerBoundsCache.y = bounds.y - (borderWidth);
			outerBoundsCache.width = bounds.width + bw2;
			outerBoundsCache.height = bounds.height + bw2;

			// Pass 3 is reached only after bounds (1), inner (2) and padded (3) were each computed
			// since the last reset; while owner.layoutDone is true all three caches are then
			// reused as they are.
			layoutPass++;
		}

		// Return a copy of the padded bounds
		return (Rect)outerBoundsCache.copy();
	}

	/**
	 * Gets the inner bounds of this widget.  The inner bounds
	 * include the spacing around the bounds.
	 *
	 * @see #getPaddedBounds
	 * @see #getBounds
	 */
	private Rect getInnerBounds()
	{
		// Reuse the cached bounds if the owner allows it
		// and they were computed within the recent passes

		if (!owner.layoutDone || layoutPass < 2 ||
			innerBoundsCache == null)
		{
			// Get the bounds from another source
			Rect b = getBounds();

			if (innerBoundsCache == null)
			{
				innerBoundsCache = new Rect();
			}

			// Inner bounds are the bounds grown by the margins, taken as top, right, bottom, left.
			innerBoundsCache.x = b.x - margins[3];
			innerBoundsCache.y = b.y - margins[0];
			innerBoundsCache.width = b.width + (margins[3] + margins[1]);
			innerBoundsCache.height = b.height + (margins[0] + margins[2]);

			layoutPass++;
		}

		// Return a copy of the bounds
		return (Rect)innerBoundsCache.copy();
	}

	/**
	 * Gets the calculated bounds of this widget.  Subclasses should
	 * not override this method but rather <code>computeBounds</code>.
	 *
	 * @see #computeBounds
	 */
	public final Rect getBounds()
	{
		// Reuse the cached bounds if the owner allows it
		// and they were computed within the recent passes

		if (!owner.layoutDone || layoutPass <= 0 || boundsCache == null)
		{
			if (boundsCache == null)
			{
				boundsCache = new Rect();
			}

			// Get the bounds from another source
			computeBounds(boundsCache);
			layoutPass++;
		}

		// Return a copy of the bounds
		return (Rect)boundsCache.copy();
	}

	/**
	 * Computes the bounds of this element.
	 *
	 * @see #getBounds
	 */
	protected void computeBounds(Rect bounds)
	{
		// Get the preferred size
		Extent size = getPreferredSize();

		// Copy over the values from the anchor point
		bounds.x = x + margins[3];
		// The content starts inside the left and top margins, so the inner bounds begin at x and
		// y.
		bounds.y = y + margins[0];
		bounds.width = size.width;
		bounds.height = size.height;

		// Align the bounds considering the preferred size
		alignBounds(bounds, anchorX, anchorY);
	}

	/**
	 * Returns the preferred size of the widget.
	 *
	 * @see #computeBounds
	 */
	protected Extent getPreferredSize()
	{
		return new Extent(width, height);
	}

	/**
	 * Change the position of the bounds according to the given
	 * alignment flags (1 centers, 2 aligns to the right or bottom).
	 */
	protected static void alignBounds(Rect bounds, int anchorX, int anchorY)
	{
		switch (anchorX)
		{
		case 1:
			// Example: x 100 with width 40 centers to 80 and right-aligns to 60. Width 5 centers
			// by 2, because integer division drops the remainder.
			bounds.x = bounds.x - (bounds.width / 2);
			break;
		case 2:
			bounds.x = bounds.x - bounds.width;
			break;
		}

		switch (anchorY)
		{
		case 1:
			bounds.y = bounds.y - (bounds.height / 2);
			break;
		case 2:
			bounds.y = bounds.y - bounds.height;
			break;
		}
	}

	/**
	 * Forces this widget to be laid out again at the next
	 * painting opportunity.
	 */
	protected final void invalidateLayout()
	{
		Widget v = this;

		do
		{
			// Walks up to the root so every ancestor's cached bounds are recomputed too; this
			// compiles only because Clip is a Widget.
			v.layoutPass = 0;

		} while ((v = v.parent) != null);
	}

	/**
	 * Returns the bounds which are clipped to the nearest
	 * parent.
	 */
	public final Rect getClipBounds()
	{
		if (visible && shown)
		{
			// Get the padded bounds
			Rect paddedBounds = getPaddedBounds();

			// Clip to the parent
			if (parent != null)
			{
				clipTo(parent, paddedBounds);
			}

			// The caller gets a copy, so clipTo can shrink it without touching the cache.
			return paddedBounds;
		}

		// Null when hidden, so callers must check before use.
		return null;
	}

	/**
	 * Clips the given rectangle to the parent rectangle.
	 */
	private static void clipTo(Clip parent, Rect self)
	{
		do
		{
			// Bounds of the parent
			Rect clip = parent.getPaddedBounds();

			// Account for the offset
			self.x += parent.x;
			// Adding the parent's offset moves the rectangle into the coordinate space in which
			// the parent's own padded bounds are expressed.
			self.y += parent.y;

			// Use the target clip area
			if (!clip.isEmpty())
			{
				// A parent with empty padded bounds does not clip.
				Rect.intersectInto(clip.x, clip.y, clip.width, clip.height, self);
			}

			// Nothing to paint if nothing in the clipping area
			if (self.isEmpty())
			{
				// Stops early once nothing remains; the empty rectangle is returned as is.
				break;
			}

			// Move up to the next parent

		} while ((parent = parent.parent) != null);
	}

	public boolean isFocusable()
    {
		return focusable;
	}

    /**
     * Updates this widget to reflect the state of being focused;
     * the onFocus script runs only when runHandler is true.
     */
	public void setFocused(boolean runHandler) throws ActionException
	{
        // The handler runs before the repaint and before the flag changes, so it still sees
        // focused as false; an ActionException leaves focused unchanged and skips the repaint.
        if (runHandler && focusHandler != null)
        {
            ActionEvaluator.evaluate(focusHandler, this);
        }

        owner.repaintNode(this);

        this.focused = true;
    }

	/**
	 * Updates this widget to reflect the state of blurring
	 * the focus; the onBlur script runs only when runHandler is true.
	 */
	public void blur(boolean runHandler) throws ActionException
	{
		// The handler runs before the repaint and the flag change; an ActionException leaves
		// focused set.
		if (runHandler && blurHandler != null)
        {
            ActionEvaluator.evaluate(blurHandler, this);
        }

		owner.repaintNode(this);

		focused = false;
	}

	/**
	 * Resolves the alpha (opacity, 0..100) of this widget.
	 */
	public final int resolveAlpha()
	{
		// Use the widget value
		if (alpha != Integer.MIN_VALUE)
		{
			return alpha;
		}

		// Try the parent clip
		else if (parent != null)
		{
			// Integer.MIN_VALUE means unset, so the alpha comes from the nearest ancestor that has
			// one, or 100 at the root.
			return parent.resolveAlpha();
		}

		// Use the default
		else
		{
			return 100;
		}
	}

	/**
	 * Adds an animation to this element.
	 */
	public final void addKeyFrame(KeyFrame keyframe)
	{
		// Frames are kept in ascending frame order. The loop stops on the first frame whose number
		// is not below the new one, or on null.
		KeyFrame frame;

		// Create the animation
		if (animation == null)
		{
			animation = new AnimationPlayer(this);
		}

		// Set the head of the link list
		AnimationPlayer a = animation;

		// The first frame becomes head, tail and the playback cursor.
		if (a.head == null)
		{
			a.head     = keyframe;
			a.next     = keyframe;
			a.tail     = keyframe;
			a.keyframeCount++;
			return;
		}

		// Otherwise, find the one that has higher priority
		for (frame = a.head; frame != null &&
			keyframe.frame > frame.frame;
			frame = frame.next)
		{
			// Do nothing
		}

		// End of the list
		if (frame == null)
		{
			a.tail.next  = keyframe;
			keyframe.previous = a.tail;
			a.tail      = keyframe;
			a.keyframeCount++;
		}

		// [replace] This frame already exists
		else if (frame.frame == keyframe.frame)
		{
			// Replace certain attributes
			if (keyframe.label != null)
				frame.label = keyframe.label;
			// Integer.MIN_VALUE marks an unset field, so only the values the new frame sets
			// overwrite the old ones. A merge never adds to keyframeCount.
			if (keyframe.x != Integer.MIN_VALUE)
				frame.x = keyframe.x;
			if (keyframe.y != Integer.MIN_VALUE)
				frame.y = keyframe.y;
			if (keyframe.resolvedWidth != Integer.MIN_VALUE)
				frame.resolvedWidth = keyframe.resolvedWidth;
			if (keyframe.resolvedHeight != Integer.MIN_VALUE)
				frame.resolvedHeight = keyframe.resolvedHeight;
			if (keyframe.width != Integer.MIN_VALUE)
				frame.width = keyframe.width;
			if (keyframe.height != Integer.MIN_VALUE)
				frame.height = keyframe.height;
			if (keyframe.alpha != Integer.MIN_VALUE)
				frame.alpha = keyframe.alpha;
			if (keyframe.visibility != Integer.MIN_VALUE)
				frame.visibility = keyframe.visibility;
			if (keyframe.topOffset != Integer.MIN_VALUE)
				frame.topOffset = keyframe.topOffset;
			if (keyframe.rightOffset != Integer.MIN_VALUE)
				frame.rightOffset = keyframe.rightOffset;
			if (keyframe.bottomOffset != Integer.MIN_VALUE)
				frame.bottomOffset = keyframe.bottomOffset;
			if (keyframe.leftOffset != Integer.MIN_VALUE)
				frame.leftOffset = keyframe.leftOffset;

			if (keyframe.horizontalAlign != 0)
				frame.horizontalAlign = keyframe.horizontalAlign;
			if (keyframe.verticalAlign != 0)
				frame.verticalAlign = keyframe.verticalAlign;

			// A merge can switch animate on but never off.
			if (keyframe.animate)
				frame.animate = keyframe.animate;
			if (keyframe.tween != 0)
				frame.tween = keyframe.tween;

			// Append the frame script
			if (keyframe.actions != null)
			{
				// Actions are appended to the existing script, not replaced.
				frame.appendActions(keyframe.actions);
			}

			// Replace the event handlers
			if (keyframe.handlers != null && keyframe.handlers.size() > 0)
			{
				for (Enumeration e = keyframe.handlers.keys(); e.hasMoreElements();)
				{
					String key = (String)e.nextElement();
					// Handlers are replaced key by key and keys not given keep their old handler;
					// frame.handlers must not be null here.
					frame.handlers.put(key, keyframe.handlers.get(key));
				}
			}
		}

		// Insert prior to the higher priority list item
		else
		{
			// Insert before the first higher frame. Example: with frames 0, 10 and 20, adding 15
			// links it between 10 and 20.
			if (frame.previous == null) a.head = keyframe; else frame.previous.next = keyframe;
			keyframe.previous = frame.previous;
			keyframe.next = frame;
			frame.previous = keyframe;
			a.keyframeCount++;
		}
	}

	/**
	 * Returns the effective visibility of this node.
	 */
	public final boolean isEffectivelyVisible()
	{
		Widget v = this;
		do
		{
			// Stops at the first widget that is not visible; only visible is checked, not shown.
			if (!v.visible)
			{
				break;
			}
		}
		while (v.parent != null && (v = v.parent) != null);

		// The widget is effectively visible if
		// the visibility stays at true
		return v.visible;
	}

	/**
	 * Removes all attributes of this widget so it is prepared for
	 * garbage collection.
	 */
	public void reset()
	{
		id = null;
		key = null;
		focusHandler = null;
		blurHandler = null;
		prevFocus = null;
		nextFocus = null;
		parent = null;
		owner = null;
		// After reset owner is null, so the bounds getters throw NullPointerException until an
		// owner is set again.
		if (animation != null)
		{
			animation.release();
			animation = null;
		}

		boundsCache = null;
		innerBoundsCache = null;
		outerBoundsCache = null;
	}

    public final void setShown(boolean en)
    {
        shown = en;
        // Resetting the layout pass up to the root makes the cached bounds follow the new state.
        invalidateLayout();
    }
    /**
     * Sets the alpha (opacity, 0..100) of this widget.
     */
	public void setAlpha(int val)
    {
        // Passing Integer.MIN_VALUE restores inheritance from the parent.
        alpha = val;
    }

	/**
	 * Returns the alpha (opacity, 0..100) of this widget.
	 */
	public final int getAlpha()
    {
		return alpha;
	}

	public final void setBackgroundColor(int val) { backgroundColor = val; }
    public final void setBorderColor(int val) { borderColor = val; }
    public final void setBorderStyle(byte val) { borderStyle = val; }
    public final void setBorderWidth(byte val) { borderWidth = val; }
    public final void setBottom(int val) { bottomOffset = val; }
    public final void setMaxWidth(int val) { maxWidth = val; }
    public final void setFocusColor(int val) { focusColor = val; }
    public final void setFocusStyle(byte val) { focusStyle = val; }
    public final void setFocusWidth(byte val) { focusWidth = val; }
    public final void setAlign(byte val) { horizontalAlign = val; }
    public final void setLeft(int val) { leftOffset = val; }
    /**
     * Order is top, right, bottom, left. This returns the live array, so changes affect layout and
     * painting directly.
     */
    public final int[] getMargins() { return margins; }
    public final void setRight(int val) { rightOffset = val; }
    /**
     * Stored as minHeight, which layout decodes against the parent height and copies into height.
     */
    public final void setHeight(int val) { minHeight = val; }
    /**
     * Stored as minWidth, which layout decodes against the parent width and copies into width.
     */
    public final void setWidth(int val) { minWidth = val; }
    public final void setTop(int val) { topOffset = val; }
    public final void setVerticalAlign(byte val) { verticalAlign = val; }

    /**
     * These style setters do nothing for a plain widget; subclasses may override them.
     */
    public void setFontSize(int val) {}
	public void setFontWeight(int val) {}
	public void setFontStyle(int val) {}
	public void setTextAlign(int val) {}
	public void setTrim(int val) {}
	public void setTextColor(int val) {}
	public void setEnabled(boolean en) {}
	public void setFontFamily(String val) {}

    /**
     * Delegates the drag to the parent clip; false without a parent.
     */
    public boolean dragBy(int dx, int dy)
    {
        if (parent != null)
        {
            // Without a parent the drag is not handled and false is returned.
            return parent.dragBy(dx, dy);
        }
        return false;
    }
}
