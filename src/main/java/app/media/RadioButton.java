package app.media;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class RadioButton extends InputWidget {
    
    /** Manejador de entrada del juego */
    private ChoiceView keyInput;
    
    public int level;
    
    public boolean hardMode;
    
    public ImageEntry topSlot;
    
    public ImageEntry midSlot;
    
    public ImageEntry bottomSlot;
    
    private Image topImage;
    private Image midImage;
    private Image bottomImage;
    
    /** Constructor de la clase RadioButton */
    public RadioButton() {
        super();
        this.keyInput = new ChoiceView();
    }
    
    /**
     * Inicializa el juego
     */
    public final void layout() {
        super.layout();
    }
    
    /**
     * Configura los parametros necesarios cuando inicia el juego
     */
    public final void onStart() {
        topImage = topSlot.image;
        midImage = midSlot.image;
        bottomImage = bottomSlot.image;
        
        try {
            keyInput.setScreen(new Rect(x, y, width, height));
            keyInput.init(topImage, midImage, bottomImage, value, hardMode, getFont());
            keyInput.addListener(this);
            
            if (level != -1) {
                ChoiceView.setIconSpacing(level);
            }
        } catch (Exception e) {
        }
    }
    
    protected final void paintContentClipped(GraphicsContext graphics, Rect bounds,
    Rect updateRegion) {
        graphics.setColor(textColor);
        keyInput.render(graphics);
    }
    
    public final void paintContent(GraphicsContext graphics, Rect clip) {
        graphics.setColor(textColor);
        keyInput.render(graphics);
    }
    
    public final boolean onKeyPressed(int keyCode) {
        int action = getGameAction(keyCode);
        if (keyCode == Canvas.KEY_NUM0 || keyCode == Canvas.KEY_NUM1
        || keyCode == Canvas.KEY_NUM2 || keyCode == Canvas.KEY_NUM3
        || keyCode == Canvas.KEY_NUM4 || keyCode == Canvas.KEY_NUM5
        || keyCode == Canvas.KEY_NUM6 || keyCode == Canvas.KEY_NUM7
        || keyCode == Canvas.KEY_NUM8 || keyCode == Canvas.KEY_NUM9) {
            return this.keyInput.handleKey(keyCode);
        } else if (KeyCodes.isSpecialKey(keyCode) || action == 0) {
            return this.keyInput.handleKey(keyCode);
        } else {
            return this.keyInput.handleKey(action);
        }
    }
    
    public final Extent getPreferredSize() {
        Rect bounds = keyInput.getScreen();
        return new Extent(bounds.width, bounds.height);
    }
    
    public final void setFocused(boolean runHandler) throws ActionException {
        super.setFocused(runHandler);
        keyInput.setEnabled(true);
    }
    
    public final void blur(boolean runHandler) throws ActionException {
        super.blur(runHandler);
        keyInput.setEnabled(false);
    }
    
    public final void reset() {
        super.reset();
        keyInput.reset();
        keyInput = null;
    }
    
}
