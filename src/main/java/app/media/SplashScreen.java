package app.media;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Pantalla de arranque, mostrada hasta que se carga el primer documento.
 * Un temporizador hace avanzar su animación.
 */
public abstract class SplashScreen {
    /** Configuración de la aplicación. */
    protected AppConfig properties;
    /** Lienzo sobre el que se pinta (el reproductor). */
    protected Object canvas;
    protected String text;
    protected Font font;
    protected int textHeight;
    /** Ancho del texto. */
    protected int width;
    protected int screenWidth;
    protected int screenHeight;
    /** Posición x, y; negativa para centrar. */
    protected int[] positions = {-1, -1};
    /** 0 izquierda/arriba, 1 centro, 2 derecha/abajo. */
    protected int alignment;
    protected int trackColor = 0x808080;
    protected int activeColor = 0xFFFFFF;
    private int backgroundColor = 0x000000;
    private Timer timer;

    protected SplashScreen(MultimediaPlayer owner) {
        canvas = owner;
        properties = AppConfig.getInstance();
        screenWidth = owner.getWidth();
        screenHeight = owner.getHeight();
        text = properties.getPropertyOrDefault("player.opening.text", "Cargando...");
        font = Font.getDefaultFont();
        textHeight = font.getHeight();
        width = font.stringWidth(text);
    }

    /** Crea la pantalla de arranque del reproductor. */
    public static SplashScreen create(MultimediaPlayer owner) {
        return new ActivityIndicator(owner);
    }

    /** Muestra la pantalla y arranca su animación. */
    public void show() {
        reset();
        ((Canvas) canvas).repaint();
    }

    /** Detiene la animación. */
    public void reset() {
        cancelTimer();
    }

    private void cancelTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    protected void startTimer() {
        timer = new Timer();
        timer.schedule(new TimerTask() {
            public void run() {
                advanceStep();
            }
        }, 200, 200);
    }

    public void dispose() {
        cancelTimer();
    }

    public abstract void advanceStep();

    public abstract void paint(Graphics g);

    protected void paintBackground(Graphics g) {
        g.setColor(backgroundColor);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }

    /** Coordenada de un elemento de tamaño size según la posición y la alineación. */
    static int computePosition(int pos, int size, int screen, int align) {
        if (pos < 0) {
            return (screen - size) / 2;
        }
        return align == 1 ? pos - size / 2 : align == 2 ? pos - size : pos;
    }
}
