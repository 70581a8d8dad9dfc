package app.media;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class MosaicTransition extends Transition {

    // Definición de dimensiones
    private static final int SIZE_SMALL = 0;
    private static final int SIZE_MEDIUM = 1;
    private static final int SIZE_BIG = 2;
    
    // Variables de configuración
    private int sizeIndex = SIZE_MEDIUM;
    private int tileSize;
    private int tileCount;
    
    // Buffer de imagen y gráficos
    private Image buffer;
    private GraphicsContext renderer;
    
    // Vector para almacenar coordenadas no procesadas
    private Vector pending;
    
    // Objeto para generar números aleatorios
    private Random random;
    
    // Variables para control de posición
    private int tileX, tileY;
    private int pickIndex;
    private String pickedTile;
    
    /**
     * Needs oldScreen set first; the buffer starts as a copy of the old screen and each step
     * paints new-screen tiles over it.
     */
    public final void reset() {
        super.reset();
        
        // Tamaño de bloque y bloques por paso según el tamaño elegido
        switch (sizeIndex) {
            case SIZE_SMALL:
                tileSize = 10;
                tileCount = 25;
                break;
            case SIZE_MEDIUM:
                tileSize = 24;
                tileCount = 12;
                break;
            case SIZE_BIG:
                tileSize = 30;
                tileCount = 6;
                break;
        }
        
        // Crear buffer de imagen e inicializar gráficos
        buffer = Image.createImage(oldScreen.getWidth(), oldScreen.getHeight());
        renderer = new GraphicsContext(buffer.getGraphics());
        renderer.drawRegion(oldScreen, 0, 0, oldScreen.getWidth(), oldScreen.getHeight(), 
                          Sprite.TRANS_NONE, 0, 0, 
                          Graphics.TOP | Graphics.LEFT);
        
        // Inicializar vector y poblar con valores iniciales
        pending = new Vector();
        populatePending();
        
        // Inicializar RNG
        random = new Random();
    }
    
    /**
     * Poblar el vector de coordenadas pendientes que aún no han sido utilizadas.
     */
    private void populatePending() {
        // Counts round up so partial edge tiles are included: 240x320 at size 24 gives 10 x 14 =
        // 140 tiles, 12 per step.
        for (int i = 0; i < (buffer.getWidth() + tileSize - 1) / tileSize; i++) {
            for (int j = 0; j < (buffer.getHeight() + tileSize - 1) / tileSize; j++) {
                // Each tile is stored as "column-row"; step parses it back.
                pending.addElement(i + "-" + j);
            }
        }
    }
    
    public final void step() {
        if (!finished) {
            for (int i = 0; i < tileCount; i++) {
                if (pending.isEmpty()) break;
                
                // Elegir coordenadas aleatorias de las pendientes
                pickIndex = random.nextInt(pending.size());
                pickedTile = (String) pending.elementAt(pickIndex);
                pending.removeElementAt(pickIndex);
                
                // Calcular posición a partir del texto "x-y"
                tileX = Integer.parseInt(pickedTile.substring(0, pickedTile.indexOf("-")));
                tileY = Integer.parseInt(pickedTile.substring(pickedTile.indexOf("-") + 1, 
                            pickedTile.length()));
                
                // Edge tiles are clipped to the new screen: on a 320-high screen, row 13 at size
                // 24 is 8 pixels high.
                renderer.drawRegion(newScreen, tileX * tileSize, tileY * tileSize, 
                                  Math.min(tileSize, newScreen.getWidth() - tileX * tileSize), Math.min(tileSize, newScreen.getHeight() - tileY * tileSize), Sprite.TRANS_NONE, 
                                  tileX * tileSize, tileY * tileSize, 
                                  Graphics.TOP | Graphics.LEFT);
            }
        }
        
        // Verificar si se han procesado todas las coordenadas pendientes
        finished = pending.isEmpty();
    }
    
    public final void paint(Graphics graphics) {
        graphics.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }
    
    public final void reverse() {
    }
    
    /**
     * Any other value, null included, gives medium; the size takes effect at the next reset.
     */
    public final void setParameters(String parameters) {
        super.setParameters(parameters);
        sizeIndex = SIZE_MEDIUM;
        if ("small".equals(parameters)) {
            sizeIndex = SIZE_SMALL;
        } else if ("medium".equals(parameters)) {
            sizeIndex = SIZE_MEDIUM;
        } else if ("big".equals(parameters)) {
            sizeIndex = SIZE_BIG;
        }
    }
    
    /**
     * After this, reset must run again before step or paint.
     */
    public final void dispose() {
        pending.removeAllElements();
        pending = null;
        pickedTile = null;
        renderer = null;
        buffer = null;
        newScreen = null;
        oldScreen = null;
    }
    
}
