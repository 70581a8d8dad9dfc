package app.media;

/**
 * The <code>Rect</code> is a 2-dimensional object that encapsulates location,
 * dimension.
 * 
 * The <code>Rect</code> contains the following properties: <br/>
 * x <code>int</code> - The X location<br/>
 * y <code>int</code> - The Y location<br/>
 * width <code>int</code> - The width<br/>
 * height <code>int</code> - The height<br/>
 * 
 */
public final class Rect {

	/**
	 * Specifies the horizontal location of the upper-left corner.
	 */
	public  int x;
	
	/**
	 * Specifies the vertical location of the upper-left corner.
	 */
	public  int y;
	
	/**
	 * Specifies the width.
	 */
	public  int width;
	
	/**
	 * Specifies the height.
	 */
	public  int height;
	
	/**
     * Constructs a <code>Rect</code> with default values (0,0,0,0).
     */
	public Rect() {
	}
	
	/**
     * Constructs a <code>Rect</code> with provided values.
     * 
     * @param x the X location
     * @param y the Y location
     * @param width the width
     * @param height the height
     */
	public Rect(int x, int y, int width, int height) {
		setBounds(x, y, width, height);
	}

	/**
	 * Constructs a <code>Rect</code> from another <code>Rect</code>.
	 * 
	 * @param r the <code>Rect</code> to copy
	 */
	private Rect(Rect r) {
		setFrom(r);
	}
	
	private void setFrom(Rect r) {
		setBounds(r.x, r.y, r.width, r.height);
	}
	
	/**
     * Changes the dimensions to the given values.
     * 
     * @param x the X location
     * @param y the Y location
     * @param width the width
     * @param height the height
     */
	private void setBounds(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}
	
	/**
     * Set the size of this rectangle to be such that it entirely contains both
     * its prior area and the area of the rectangle parameter.
     * @param rect <code>Rect</code> to add to this rectangle.
     */
	public final void union(Rect rect){   
        // If either side is empty this takes the other, unless the other is also empty, in which
        // case this is left unchanged.
        if(isEmpty() || rect.isEmpty()) {
        	if(!rect.isEmpty()) { 
        		setFrom(rect);
        	}
        }
        else {
	        // Example: (0,0,10,10) joined with (5,5,10,10) gives (0,0,15,15).
	        int left = Math.min(x, rect.x);
	        int right = Math.max(x+width, rect.x+rect.width);
	        int top = Math.min(y, rect.y);
	        int bottom = Math.max(y+height, rect.y+rect.height);
	        setBounds(left, top, right-left, bottom-top);
	    }
    }
	
	/**
	 * Returns true if both rectangles are non-empty and overlap each other,
	 * false otherwise.
	 */
	public final boolean intersects(Rect rect) {
        int myW = width;
        int myH = height;
        int otherW = rect.width;
        int otherH = rect.height;
        if(otherW <=0 || otherH <=0 || myW <= 0 || myH <=0) {
        	return false;
        }
        int myX = x;
        int myY = y;
        int otherX = rect.x;
        int otherY = rect.y;
        int otherRw = otherX + otherW;
        int otherBy = otherY + otherH;
        int myRw = myX + myW;
        int myBy = myY + myH;
        // Shared edges do not count as overlap, so (0,0,10,10) and (10,0,5,5) give false. The ">="
        // half of each test skips a clause whose right or bottom edge wrapped past
        // Integer.MAX_VALUE.
        if ((otherRw >= otherX && otherRw <= myX) || (otherBy >= otherY && otherBy <= myY) ||
                (myRw >= myX && myRw <= otherX) || (myBy >= myY && myBy <= otherY)) {
        	return false;
        }
        return true;
	}
	
	/**
     * Returns an <code>Rect</code> object that represents the intersection
     * of this <code>Rect</code> with the specified <code>Rect</code>.
     *
     * @param     r the <code>Rect</code> to be intersected with
     *             this <code>Rect</code>.
     * @return    the largest <code>Rect</code> contained in both the
     *              specified <code>Rect</code> and in
     *             this <code>Rect</code>;
     *             or if the rectangles do not intersect,
     *             an empty rectangle.
     */

	public final Rect intersection(Rect r) {
    	
    	// Works on a copy so the argument r is left unchanged.
    	Rect dest = new Rect(r);
    	
        return intersectInto(x, y, width, height, dest);
    }

    /**
     * Intersects the rectangle given by the specified bounds with the
     * specified destination <code>Rect</code> and places the intersection
     * into the destination.
     * @param     x the X location of the first rectangle
     * @param     y the Y location of the first rectangle
     * @param     width the width of the first rectangle
     * @param     height the height of the first rectangle
     * @param     dest the second rectangle, which receives the result
     *             of the intersection
     * @return    <code>dest</code>
     */
    public static Rect intersectInto(int x, int y, 
    		int width, int height, Rect dest) {
    	
        // dest is both the second input and the output, so its fields are read here before any are
        // overwritten.
        int tx1 = x;
        int ty1 = y;
        int tx2 = tx1;
        tx2 += width;
        int ty2 = ty1;
        ty2 += height;

        int rx1 = dest.x;
        int ry1 = dest.y;
        int rx2 = rx1;
        rx2 += dest.width;
        int ry2 = ry1;
        ry2 += dest.height;

        // Keep the larger left and top edges and the smaller right and bottom edges. For example,
        // (0,0,10,10) with (5,5,10,10) gives (5,5,5,5).
        if (tx1 < rx1) tx1 = rx1;
        if (ty1 < ry1) ty1 = ry1;
        if (tx2 > rx2) tx2 = rx2;
        if (ty2 > ry2) ty2 = ry2;

        tx2 -= tx1;
        ty2 -= ty1;
        
        dest.x = tx1;
        dest.y = ty1;
        dest.width = tx2;
        dest.height = ty2;
        
        // Only a negative size resets the result to all zeros. Rectangles that merely touch keep
        // their position with a width or height of 0.
        if(dest.width < 0 || dest.height < 0){
        	dest.width = dest.height = dest.x = dest.y = 0;
        }
        
        return dest;
    }

	/**
     * Determines whether or not this <code>Rect</code> is empty. A
     * <code>Rect</code> is empty if its width or its height is less
     * than or equal to zero.
     * @return     <code>true</code> if this <code>Rect</code> is empty;
     *             <code>false</code> otherwise.
     */
	public final boolean isEmpty() {
    	if(width <= 0 || height <= 0){
    		return true;
    	}
    	return false;
    }
    
    /**
     * Return a clone of this object.
     */
    public final Object copy(){
    	// Returns a new instance, which callers must cast back to Rect.
    	Rect c = new Rect(x, y, width, height);
    	return c;
    }
    
    /**
     * Translate this Rect instance to string.
     */
    public final String toString(){
    	return new StringBuffer()
           .append("Rect[x:").append(x)
           .append(",y:").append(y)
           .append(",width:").append(width)
           .append(",height:").append(height)
           .append("]")
           .toString();
    }
}
