/*
 * Shows the widget's text through a TextElement. init copies the widget's bounds, text and font
 * into the element and registers the widget as its listener. paintContent draws the element in the
 * text color. Focus and blur turn the element on and off, and every key press returns false, so no
 * key is consumed here.
 */
package app.media;

import javax.microedition.lcdui.Canvas;

/**
 * Widget that shows its text through a text element.
 */
public final class LabelWidget extends InputWidget
{
    private TextElement view = new TextElement();

    public final void layout()
    {
        super.layout();
    }

    public final void init()
    {
        // Any exception during element setup is swallowed, leaving whatever fields were already
        // assigned.
        try
        {
            Rect bounds = new Rect(x, y, width, height);
            view.setScreen(bounds);

            view.text = this.text;
            view.font = getFont();
            view.addListener(this);
        }

        catch (Exception e)
        {
        }
    }

    public final void paintContent(GraphicsContext g, Rect mar)
    {
        g.setColor(textColor);
        view.paint(g);
    }

    public final boolean onKeyPressed(int keyCode)
    {
        int gameAction = getGameAction(keyCode);

        switch (keyCode)
        {
        // Digit keys, like every other key, return false.
        case Canvas.KEY_NUM0:
        case Canvas.KEY_NUM1:
        case Canvas.KEY_NUM2:
        case Canvas.KEY_NUM3:
        case Canvas.KEY_NUM4:
        case Canvas.KEY_NUM5:
        case Canvas.KEY_NUM6:
        case Canvas.KEY_NUM7:
        case Canvas.KEY_NUM8:
        case Canvas.KEY_NUM9:
            {
                return false;
            }
        }

        if (!KeyCodes.isSpecialKey(keyCode) && gameAction != 0)
        {
            return false;
        }

        return false;
    }

    public final Extent getPreferredSize()
    {
        // The preferred size is the rectangle handed to the element in init, so it follows the
        // widget's width and height at that time.
        Rect bounds = view.getScreen();
        return new Extent(bounds.width, bounds.height);
    }

    public final void setFocused(boolean runHandler) throws ActionException
    {
        super.setFocused(runHandler);
        // The element is enabled only while the widget holds focus.
        view.setEnabled(true);
    }

    public final void blur(boolean runHandler) throws ActionException
    {
        super.blur(runHandler);
        view.setEnabled(false);
    }

    public final void reset()
    {
        super.reset();
        view.reset();
        // The view is dropped, so the widget is not to be painted, sized or initialized after
        // reset.
        view = null;
    }
}
