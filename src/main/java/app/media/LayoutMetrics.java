package app.media;

 /**
 * Empty <code>StyleSink</code> implementation, with static helpers to decode
 * sizes and compute alignment offsets.
 */
 
public final class LayoutMetrics implements StyleSink
{

/** Array of four integers, all zero, returned by {@link #getMargins()}.
 */
  private int[] margins = new int[]{0,0,0,0};

    /**
     * All setters ignore their values, so this sink keeps no style.
     */
    public final void setHeight ( int height)
    {

    }
    
    public final void setBottom ( int bottom) 
    {
    
    }
    
  public final void setMaxWidth( int maxWidth) 
    {
    
    }
  
  public final void setWidth( int width)
    {
    
    }
  
  public final void setFocusColor( int focusColor)
    {
    
    }
  
  public final void setRight( int right)
    {
    
    }
  
  public final void setLeft( int left)
    {
    
    }
  
  public final void setBorderColor( int borderColor)
    {
    
    }
  
  public final void setBackgroundColor( int backgroundColor)
    {
    
    }
  
  public final void setBorderWidth( byte borderWidth )
    {
    
    }
  
  public final void setBorderStyle( byte borderStyle )
    {
    
    }
  
  public final void setVerticalAlign( byte verticalAlign )
    {
    
    }
  
  public final void setTop( int top )
    {
    
    }
  
  public final void setTextColor( int textColor )
    {
    
    }
  
  public final void setTextAlign( int textAlign )
    {
    
    }
  
  public final void setTrim( int trim )
    {
    
    }
  
  public final void setFontWeight( int fontWeight )
    {
    
    }
  
  public final void setFontStyle( int fontStyle )
    {
    
    }
  
  public final void setEnabled( boolean enabled )
    {
    
    }
  
  public final void setAlign( byte align )
    {
    
    }
  
  public final void setFontFamily( String fontFamily )
    {
    
    }
  
  public final void setFocusWidth( byte focusWidth )
  {
  
  }
  
  public final void setFocusStyle( byte focusStyle )
  {
  
  }
    
  public final void setFontSize( int fontSize )
  {
  
  }

    public final int[] getMargins()
    {
    // The same array is returned each time, so a caller that writes into it changes what later
    // calls see.
    return margins;
    }


  /**
   * Decodes an encoded size. The low four bits give the type and the rest
   * the value; type 2 means a percentage of <code>reference</code>, any
   * other type an absolute value.
   */
    public static int decodeSize ( int factor, int reference) {

    // The arithmetic shift keeps the sign of negative values. (50<<4)|2 = 802 with reference 300
    // gives 300*50/100 = 150, and (10<<4)|1 = 161 gives 10. A large reference times value can
    // overflow int.
    int type = factor & 0xF;
    int value = factor >> 4;
    if (type == 2) {
      return reference * value / 100;
    }

    return value;
  }

  /**
   * Computes the offset that aligns an extent inside some bounds.
   *
   * @param position Alignment: 1 or 4 for start, 2 or 5 for center, 3 or 6
   *   for end.
   * @param width Extent to align.
   * @param bounds Available extent.
   *
   * @return The offset, either horizontal or vertical; 0 for any other
   *   position.
   */
  public static int computeOffset (
    int position, int width, int bounds) {

    int offset = 0;
    switch (position) {
    case 2:
    case 5:
      // Integer division truncates. Width 30 in bounds 100 gives 35 when centered and 70 at the
      // end. Offsets are negative when width exceeds bounds.
      offset = (bounds - width) / 2;
      break;
    case 3:
    case 6:
      offset = bounds - width;
      break;
    case 1:
    case 4:
      // Start positions and any unlisted value give offset 0.
      break;
    }

    return offset;
  }

/* end */
}
