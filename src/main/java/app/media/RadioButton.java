/*
 * A selectable input widget that hands drawing and key handling to a ChoiceView. loadImages takes
 * the three images from their entries and sets up the view with the widget's bounds, value,
 * selected flag and font, registering the widget as a listener. Focus enables the view and blur
 * disables it, and the preferred size is the view's screen rectangle, which only gets the widget's
 * bounds once loadImages has run.
 */
package app.media;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class RadioButton extends InputWidget {
    
    /** Vista que pinta el botón y lo marca con FIRE */
    private ChoiceView view;
    
    /**
     * -1 leaves the ChoiceView icon spacing as it is; any other value is passed to the static
     * ChoiceView.setIconSpacing.
     */
    public int margin;
    
    public boolean selected;
    
    public ImageEntry selectedEntry;
    
    public ImageEntry unselectedEntry;
    
    public ImageEntry disabledEntry;
    
    private Image selectedImage;
    private Image unselectedImage;
    private Image disabledImage;
    
    /** Constructor de la clase RadioButton */
    public RadioButton() {
        super();
        this.view = new ChoiceView();
    }
    
    /**
     * Calcula el aspecto del botón
     */
    public final void layout() {
        super.layout();
    }
    
    /**
     * Toma las imágenes de sus entradas y prepara la vista con el texto, la marca y la fuente
     */
    public final void loadImages() {
        selectedImage = selectedEntry.image;
        unselectedImage = unselectedEntry.image;
        disabledImage = disabledEntry.image;
        
        // Any exception here is caught and ignored, so later steps in this block are skipped
        // without notice.
        try {
            view.setScreen(new Rect(x, y, width, height));
            view.init(selectedImage, unselectedImage, disabledImage, value, selected, getFont());
            view.addListener(this);
            
            if (margin != -1) {
                ChoiceView.setIconSpacing(margin);
            }
        } catch (Exception e) {
        }
    }
    
    protected final void paintContentClipped(GraphicsContext graphics, Rect bounds,
    Rect updateRegion) {
        graphics.setColor(textColor);
        view.render(graphics);
    }
    
    public final void paintContent(GraphicsContext graphics, Rect clip) {
        graphics.setColor(textColor);
        view.render(graphics);
    }
    
    /**
     * Digit keys, special keys and keys with no game action reach the view as raw key codes; all
     * others reach it as their game action, so arrows and FIRE arrive in action form.
     */
    public final boolean onKeyPressed(int keyCode) {
        int action = getGameAction(keyCode);
        if (keyCode == Canvas.KEY_NUM0 || keyCode == Canvas.KEY_NUM1
        || keyCode == Canvas.KEY_NUM2 || keyCode == Canvas.KEY_NUM3
        || keyCode == Canvas.KEY_NUM4 || keyCode == Canvas.KEY_NUM5
        || keyCode == Canvas.KEY_NUM6 || keyCode == Canvas.KEY_NUM7
        || keyCode == Canvas.KEY_NUM8 || keyCode == Canvas.KEY_NUM9) {
            return this.view.handleKey(keyCode);
        } else if (KeyCodes.isSpecialKey(keyCode) || action == 0) {
            return this.view.handleKey(keyCode);
        } else {
            return this.view.handleKey(action);
        }
    }
    
    public final Extent getPreferredSize() {
        Rect bounds = view.getScreen();
        return new Extent(bounds.width, bounds.height);
    }
    
    /**
     * The superclass handler runs first; if it throws ActionException the view is not enabled.
     */
    public final void setFocused(boolean runHandler) throws ActionException {
        super.setFocused(runHandler);
        view.setEnabled(true);
    }
    
    public final void blur(boolean runHandler) throws ActionException {
        super.blur(runHandler);
        view.setEnabled(false);
    }
    
    public final void reset() {
        super.reset();
        view.reset();
        view = null;
    }
    
}
