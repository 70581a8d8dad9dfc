package app.media;

import javax.microedition.lcdui.Canvas;

/**
 * Códigos de las teclas del dispositivo que no son teclas de juego
 * (MicroEmulator: soft keys -6/-7, select -5, borrar -8).
 */
public final class KeyCodes {
    public static final int SOFT_LEFT = -6;
    public static final int SOFT_RIGHT = -7;
    public static final int SOFT_MIDDLE = -20;
    public static final int CLEAR = -8;
    public static final int BACK = -11;
    public static final int CANCEL = -12;
    public static final int MENU = -13;

    /** Tecla de borrado de los campos de texto. */
    public static int clearKey = CLEAR;

    private KeyCodes() {
    }

    public static boolean isDigitKey(int keyCode) {
        // This relies on KEY_NUM0 to KEY_NUM9 being consecutive codes.
        return keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9;
    }

    public static boolean isSoftKey(int keyCode) {
        return keyCode == SOFT_LEFT || keyCode == SOFT_RIGHT || keyCode == SOFT_MIDDLE;
    }

    /** Teclas del dispositivo que se pasan por su código y no por su acción de juego. */
    public static boolean isSpecialKey(int keyCode) {
        // Soft keys count as special too.
        return isSoftKey(keyCode) || keyCode == CLEAR || keyCode == BACK
                || keyCode == CANCEL || keyCode == MENU;
    }
}
