package app.media;

import java.util.Hashtable;

/**
 * Manages layout constraints such as fixed or relative values for position, size, and alignment.
 */
public final class KeyFrame {

	public int kind;

	/**
	 * The name of the element these constraints belong to.
	 */
	public String name;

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
	 * Minimum width; Integer.MIN_VALUE when unspecified.
	 */
	public int minWidth;

	/**
	 * Offset from the right boundary; Integer.MIN_VALUE when unspecified.
	 */
	public int rightOffset;

	/**
	 * Minimum height; Integer.MIN_VALUE when unspecified.
	 */
	public int minHeight;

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

	public int index;

	/**
	 * Style declarations of the element (CSS-like rules).
	 */
	public String style;

	/**
	 * Auxiliary attributes of the element.
	 */
	public Hashtable attributes;

	/**
	 * Linked parent constraints.
	 */
	public KeyFrame parent;

	/**
	 * Linked child constraints, cleared together with these.
	 */
	public KeyFrame child;

	public boolean visible;

	public boolean dirty;

	/**
	 * Creates constraints with all dimensions and offsets unset (Integer.MIN_VALUE) and no alignment.
	 */
	public KeyFrame() {
		x = Integer.MIN_VALUE;
		y = Integer.MIN_VALUE;
		resolvedWidth = Integer.MIN_VALUE;
		resolvedHeight = Integer.MIN_VALUE;
		width = Integer.MIN_VALUE;
		height = Integer.MIN_VALUE;
		topOffset = Integer.MIN_VALUE;
		minWidth = Integer.MIN_VALUE;
		rightOffset = Integer.MIN_VALUE;
		minHeight = Integer.MIN_VALUE;
		bottomOffset = Integer.MIN_VALUE;
		leftOffset = Integer.MIN_VALUE;
		verticalAlign = 0;
		horizontalAlign = 0;
		index = 0;
		attributes = new Hashtable();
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
		int effectiveResolvedWidth = (resolvedWidth == Integer.MIN_VALUE) ? componentRect.width : resolvedWidth;
		int effectiveResolvedHeight = (resolvedHeight == Integer.MIN_VALUE) ? componentRect.height : resolvedHeight;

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
				resolvedHeight = remainingSpace;
			}
			else {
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
	 * Appends the given style declarations to the current ones, separated by a semicolon.
	 */
	public final void addStyle(String style) {
		if (this.style == null) {
			this.style = style;
			return;
		}
		String temp;

		if ((temp = this.style.trim()).length() > 0 && temp.charAt(temp.length() - 1) != ';') {
			temp = new StringBuffer().append(temp).append(';').toString();
		}
		this.style = new StringBuffer().append(temp).append(style).toString();
	}

	/**
	 * Releases the name, style and attributes of this instance, and clears the child constraints.
	 */
	public final void clear() {
		name = null;
		style = null;
		if (attributes != null) {
			attributes.clear();
			attributes = null;
		}
		parent = null;
		if (child != null) {
			child.clear();
			child = null;
		}
	}
}
