package app.media;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Objeto que administra los elementos dentro de un controles para que
 * necesiten una imagen sean homegeneos con cualquier uso en java
 */
public final class ChoiceView extends TextInputHandler {

    /**
     * Espacio entre el icono y el texto
     */
    private static int iconSpacing = 5;

    /**
     * Texto del item
     */
    private String text;

    /**
     * Sabe si ya se encuentra seleccionado el item
     */
    private boolean selected = false;

    /**
     * Imagenes que se tienen en la lista
     */
    private Image unselectedIcon, selectedIcon, disabledIcon;

    /**
     * Fuente para el texto
     */
    private BitmapFont font;

    /**
     * Agrega un icono a un label
     */
    public final void init(Image selectedIcon, Image unselectedIcon, Image disabledIcon,
            String text, boolean selected, BitmapFont font) {

        // Only stores references; nothing is drawn or checked until render.
        try {
            // Valor de los iconos
            this.unselectedIcon = unselectedIcon;
            this.selectedIcon = selectedIcon;
            this.disabledIcon = disabledIcon;
            this.font = font;

            // Valor del texto y la seleccion
            this.text = text;
            this.selected = selected;

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Redibuja el componente
     * 
     * @param g
     *            Referencia al dibujado
     */
    public final void render(GraphicsContext g) {
        try {
            // Posicion del componente en pantalla
            int x = screen.x;
            int y = screen.y;

            // Revisa si alguna de las imagenes es nula
            if ((unselectedIcon == null || selectedIcon == null || disabledIcon == null)) {
                return;
            }

            // Verifica si el item ya se encuentra seleccionado
            if (selected) {
                // Dibuja el icono de seleccionado
                g.drawImage(selectedIcon, x + padding,
                            y + padding + (screen.height / 2), Graphics.LEFT | Graphics.VCENTER);

                // Separa el valor del texto
                char[] out = new char[text.length()];
                // In the selected branch the text must not be null; otherwise the exception is
                // only printed and nothing more is drawn.
                text.getChars(0, text.length(), out, 0);

                // Establece el BMF para el texto
                g.setFont(font);

                // Pinta el texto centrado sobre el renglon y la altura de la
                // capitular
                g.drawChars(out, 0, text.length(),
                            x + padding + selectedIcon.getWidth() + iconSpacing,
                            (y + padding + (screen.height / 2))
                            - (g.getFont().getLineHeight() / 2), Graphics.LEFT | Graphics.VCENTER,
                            0, cursor);

            } else if (text != null) {

                // Graba el valor del texto formateado
                char[] out = new char[text.length()];

                // Obtiene en caracteres
                text.getChars(0, text.length(), out, 0);

                // Se encuentra seleccionado
                if (locked) {
                    // Dibuja la imagen centrada y despues dibuja el texto
                    g.drawImage(disabledIcon, x + padding,
                                y + padding + (screen.height / 2), Graphics.LEFT | Graphics.VCENTER);
                    // Locked text is drawn grey, and afterwards the colour is set to black rather
                    // than back to the caller's colour.
                    g.setColor(0xBBBBBB);
                } else {
                    // Dibuja la imagen centrada y despues dibuja el texto
                    g.drawImage(unselectedIcon, x + padding,
                                y + padding + (screen.height / 2), Graphics.LEFT | Graphics.VCENTER);
                }

                // Establece la fonte para cargar el texto
                g.setFont(font);

                // Pinta el texto centrado sobre el renglon y la altura de la
                // capitular
                g.drawChars(out, 0, text.length(),
                            x + padding + selectedIcon.getWidth() + iconSpacing,
                            (y + padding + (screen.height / 2))
                            - (g.getFont().getLineHeight() / 2), Graphics.LEFT | Graphics.VCENTER,
                            0, cursor);

                // Restaura el color default
                g.setColor(0x000000);
            }
        } catch (Exception ex) {
            // Any drawing failure is printed and swallowed, so a half-drawn frame stays on screen.
            ex.printStackTrace();
        }
    }

    /**
     * Asigna el espacio que debe haber entre el icono y el texto
     */
    public static void setIconSpacing(int spacing) {
        // Guarda el valor del espacio entre el icono y el texto
        iconSpacing = spacing;
    }

    /**
     * Maneja el comportamiento del componente cuando se recibe un evento de
     * tecla
     */
    public final boolean handleKey(int key) {
        // Indica si se consumio la tecla
        boolean result = false;

        // Tecla de seleccion
        if (key == Canvas.FIRE) {
            // Cambia el estado del valor
            selected = !selected;
            // Only FIRE toggles the state and notifies listeners, but every key still marks the
            // area for redraw below.
            result = true;
            notifyChange();
        }

        // Notifica que ha ocurrido un cambio en el componente
        notifyScreenChanged(screen);

        // True only for FIRE, so every other key stays available to the caller.
        return result;
    }

    /**
     * Resetea el componente para ser eliminado
     */
    public final void reset() {
        // Resetea los valores del item principal
        super.reset();

        // Resetea los valores locales
        text = null;
        unselectedIcon = null;
        selectedIcon = null;
        disabledIcon = null;
        // reset needs init to have run first, because the font is dereferenced here.
        font.dispose();
        font = null;
    }
}
