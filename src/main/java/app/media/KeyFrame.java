package app.media;

import java.util.Hashtable;

/**
 * One keyFrame of a widget animation: its frame, label, position, size, alpha, visibility, tween,
 * frame script and event handlers, and the fixed or relative offsets and alignment of its style.
 */
public final class KeyFrame {

	/**
	 * Frame number of this key frame on its clip's timeline.
	 */
	public int frame;

	/**
	 * Label of this key frame, for goto:label.
	 */
	public String label;

	/**
	 * Resolved X position; Integer.MIN_VALUE if unset.
	 */
	public int x;

	/**
	 * Resolved Y position; Integer.MIN_VALUE if unset.
	 */
	public int y;

	/**
	 * The calculated width, or Integer.MIN_VALUE if unset.
	 */
	public int resolvedWidth;

	/**
	 * Fixed or relative width value; Integer.MIN_VALUE if undefined.
	 */
	public int width;

	/**
	 * The calculated height, or Integer.MIN_VALUE if unset.
	 */
	public int resolvedHeight;

	/**
	 * Fixed or relative height value; Integer.MIN_VALUE if undefined.
	 */
	public int height;

	/**
	 * Offset from the top boundary; Integer.MIN_VALUE when unspecified.
	 */
	public int topOffset;

	/**
	 * Alpha (0..100) at this frame; Integer.MIN_VALUE when unspecified.
	 */
	public int alpha;

	/**
	 * Offset from the right boundary; Integer.MIN_VALUE when unspecified.
	 */
	public int rightOffset;

	/**
	 * Visibility at this frame: 1 shown, 0 hidden; Integer.MIN_VALUE when unspecified.
	 */
	public int visibility;

	/**
	 * Offset from the bottom boundary; Integer.MIN_VALUE when unspecified.
	 */
	public int bottomOffset;

	/**
	 * Offset from the left boundary; Integer.MIN_VALUE when unspecified.
	 */
	public int leftOffset;

	/**
	 * Vertical alignment, used when no top offset is set; 0 for none.
	 */
	public byte verticalAlign;

	/**
	 * Horizontal alignment, used when no left offset is set; 0 for none.
	 */
	public byte horizontalAlign;

	/**
	 * Easing curve (tween) from the previous key frame; 0 for none.
	 */
	public int tween;

	/**
	 * Script run when the key frame is reached (actions attribute and children).
	 */
	public String actions;

	/**
	 * Event handlers active while this key frame is current, by event name.
	 */
	public Hashtable handlers;

	/**
	 * Previous key frame of the animation.
	 */
	public KeyFrame previous;

	/**
	 * Next key frame of the animation, cleared together with this one.
	 */
	public KeyFrame next;

	/**
	 * The animate attribute (read, not used).
	 */
	public boolean animate;

	/**
	 * True if the element is hidden after this frame until the next key frame (breakup attribute).
	 */
	public boolean breakup;

	/**
	 * Creates a key frame with all dimensions and offsets unset (Integer.MIN_VALUE) and no alignment.
	 */
	public KeyFrame() {
		x = Integer.MIN_VALUE;
		y = Integer.MIN_VALUE;
		resolvedWidth = Integer.MIN_VALUE;
		resolvedHeight = Integer.MIN_VALUE;
		width = Integer.MIN_VALUE;
		height = Integer.MIN_VALUE;
		topOffset = Integer.MIN_VALUE;
		alpha = Integer.MIN_VALUE;
		rightOffset = Integer.MIN_VALUE;
		visibility = Integer.MIN_VALUE;
		bottomOffset = Integer.MIN_VALUE;
		leftOffset = Integer.MIN_VALUE;
		verticalAlign = 0;
		horizontalAlign = 0;
		tween = 0;
		// The handlers table exists from construction until clear() sets it to null.
		handlers = new Hashtable();
	}

	/**
	 * Updates the resolvedWidth, resolvedHeight, and calculation of the X/Y coordinates for the target
	 * based on layout attributes and parent size. Handles default cases when fields remain unset.
	 * 
	 * @param target the layout target to process
	 */
	final void resolveBounds(Widget target) {
		boolean resolvedTopSide = false;
		boolean resolvedLeftSide = false;
		// target.parent must not be null.
		Rect parentRect = target.parent.getBounds();

		// Check if width is set: if not, keep resolvedWidth as is
		if (width != Integer.MIN_VALUE) {
			resolvedWidth = LayoutMetrics.decodeSize(width, parentRect.width);
		}
		// Check if height is set: if not, keep resolvedHeight as is
		if (height != Integer.MIN_VALUE) {
			resolvedHeight = LayoutMetrics.decodeSize(height, parentRect.height);
		}

		// Calculate effective width/height considering defaults and margins
		Rect componentRect = target.getBounds();
		// Without a key-frame size, the widget's current bounds are used.
		int effectiveResolvedWidth = (resolvedWidth == Integer.MIN_VALUE) ? componentRect.width : resolvedWidth;
		int effectiveResolvedHeight = (resolvedHeight == Integer.MIN_VALUE) ? componentRect.height : resolvedHeight;

		// Margins are used in the order top, right, bottom, left: 0 and 2 are vertical, 3 and 1
		// horizontal.
		int boundaryWidth = effectiveResolvedWidth + (target.margins[3] + target.margins[1]);
		int boundaryHeight = effectiveResolvedHeight + (target.margins[0] + target.margins[2]);

		// Check if top position is set; if not, keep the current Y position
		if (topOffset != Integer.MIN_VALUE) {
			y = LayoutMetrics.decodeSize(topOffset, parentRect.height) + target.borderWidth;
			resolvedTopSide = true;
		}

		// Check if bottom position is set; if not, keep the current Y position
		if (bottomOffset != Integer.MIN_VALUE) {
			if (resolvedTopSide) {
				// Both top and bottom set: calculate height relative to parent's bottom edge
				int remainingSpace = parentRect.height
						- LayoutMetrics.decodeSize(bottomOffset, parentRect.height)
						- (y + target.margins[0])
						- (target.margins[2] + target.borderWidth);
				// This height is set after boundaryHeight was computed, so it does not change this
				// call's placement.
				resolvedHeight = remainingSpace;
			}
			else {
				// Example: parent height 200, bottom 20, border 1 and boundary height 50 give y =
				// 200 - 20 - 51 = 129.
				y = parentRect.height - LayoutMetrics.decodeSize(bottomOffset, parentRect.height)
						- (boundaryHeight + target.borderWidth);
			}
		}

		// Check if left position is set; if not, keep the current X position
		if (leftOffset != Integer.MIN_VALUE) {
			x = LayoutMetrics.decodeSize(leftOffset, parentRect.width) + target.borderWidth;
			resolvedLeftSide = true;
		}

		// Check if right position is set; if not, keep the current X position
		if (rightOffset != Integer.MIN_VALUE) {
			if (resolvedLeftSide) {
				// Both left and right set: calculate width relative to parent's right edge
				int remainingSpace = parentRect.width
						- LayoutMetrics.decodeSize(rightOffset, parentRect.width)
						- (x + target.margins[3])
						- (target.margins[1] + target.borderWidth);
				resolvedWidth = remainingSpace;
			}
			else {
				x = parentRect.width - LayoutMetrics.decodeSize(rightOffset, parentRect.width)
						- (boundaryWidth + target.borderWidth);
			}
		}

		// Only apply alignment if the respective edge offset was not specified
		if (resolvedLeftSide == false) {
			if (horizontalAlign != 0) {
				x = LayoutMetrics.computeOffset(horizontalAlign, boundaryWidth, parentRect.width);
			}
		}
		if (resolvedTopSide == false) {
			if (verticalAlign != 0) {
				y = LayoutMetrics.computeOffset(verticalAlign, boundaryHeight, parentRect.height);
			}
		}
	}

	/**
	 * Appends the given script to the current one, separated by a semicolon.
	 */
	public final void appendActions(String actions) {
		if (this.actions == null) {
			this.actions = actions;
			return;
		}
		String temp;

		// A separator is added only when the existing script is non-blank and lacks a final ';'.
		// For example, "a=1" and "b=2" give "a=1;b=2". A blank existing script is dropped.
		if ((temp = this.actions.trim()).length() > 0 && temp.charAt(temp.length() - 1) != ';') {
			temp = temp + ';';
		}
		this.actions = temp + actions;
	}

	/**
	 * Releases the label, actions and handlers of this key frame, and clears the following key frames.
	 */
	public final void clear() {
		label = null;
		actions = null;
		if (handlers != null) {
			handlers.clear();
			handlers = null;
		}
		previous = null;
		// Clearing recurses down the next chain, so every later key frame is cleared, while
		// earlier ones are only unlinked. Recursion depth equals the number of later frames.
		if (next != null) {
			next.clear();
			next = null;
		}
	}
}
