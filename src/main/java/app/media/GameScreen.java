package app.media;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseScreen2 {
    
    /** Manejador de entrada del juego */
    private KeyInput keyInput;
    
    public int level;
    
    public boolean hardMode;
    
    public ImageEntry topSlot;
    
    public ImageEntry midSlot;
    
    public ImageEntry bottomSlot;
    
    private Image topImage;
    private Image midImage;
    private Image bottomImage;
    
    /** Constructor de la clase GameScreen */
    public GameScreen() {
        super();
        this.keyInput = new KeyInput();
    }
    
    /**
     * Inicializa el juego
     */
    public final void onInit() {
        super.onInit();
    }
    
    /**
     * Configura los parametros necesarios cuando inicia el juego
     */
    public final void onStart() {
        topImage = topSlot.image;
        midImage = midSlot.image;
        bottomImage = bottomSlot.image;
        
        try {
            keyInput.setBounds(new Rect(x, y, width, height));
            keyInput.configure(topImage, midImage, bottomImage, this.minWidth, hardMode, getContentBounds());
            keyInput.attach(this);
            
            if (level != -1) {
                KeyInput.setLevel(level);
            }
        } catch (Exception e) {
        }
    }
    
    protected final void paintContentClipped(Graphics2 graphics, Rect bounds,
    Rect updateRegion) {
        keyInput.paint(graphics);
    }
    
    public final void paintContent(Graphics2 graphics, Rect clip) {
        keyInput.paint(graphics);
    }
    
    public final boolean onKeyPressed(int keyCode) {
        int action = getGameAction2(keyCode);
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
    
    public final Extent getPosition() {
        Rect bounds = keyInput.getBounds();
        return new Extent(bounds.x, bounds.y);
    }
    
    public final void onPause(boolean visibility) throws PlayerException {
        super.onPause(visibility);
        keyInput.setActive(true);
    }
    
    public final void onResume(boolean visibility) throws PlayerException {
        super.onResume(visibility);
        keyInput.setActive(false);
    }
    
    public final void onDestroy() {
        super.onDestroy();
        keyInput.release();
        keyInput = null;
    }
    
}
