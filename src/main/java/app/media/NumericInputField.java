package app.media;

import javax.microedition.lcdui.Canvas;

/**
 * Campo numérico (ui-numericFormatedInputField): un TextInputField en modo numérico.
 * allowedFormats: uno o más patrones separados por comas; en un patrón '#' es un dígito y cualquier otro carácter
 * es un literal. Los dígitos tecleados, con el nuevo, se escriben en el primer patrón que tiene tantos '#' como
 * dígitos o, si ninguno, en el primero que tiene más: cada dígito en el siguiente '#', y los literales anteriores
 * a ese '#' los pone el campo. Un dígito para el que ningún patrón tiene sitio se rechaza. CLEAR quita el último
 * dígito con los literales anteriores a él; si los dígitos no caben en ningún patrón, el último carácter.
 * exitWhenInvalidFormat: si es true, UP y DOWN sacan el foco del campo aunque su texto no llene ningún patrón;
 * si es false, el foco se queda en el campo hasta que lo llena.
 */
public final class NumericInputField extends TextInputField {
    public boolean exitWhenInvalidFormat;
    public String allowedFormats;

    public void layout() {
        modes = "NumericIn";
        super.layout();
    }

    public boolean onKeyPressed(int keyCode) {
        if (allowedFormats == null) return super.onKeyPressed(keyCode);
        // Literals are dropped so only the digits are placed again on each key.
        String digits = "";
        for (int i = 0; i < getValue().length(); i++) {
            if (Character.isDigit(getValue().charAt(i))) digits += getValue().charAt(i);
        }
        if (KeyCodes.isDigitKey(keyCode)) {
            // With pattern "##/##" and "12" typed, pressing 3 formats "123" as "12/3"; the field
            // gets "12/" and super appends the 3.
            String text = format(digits + (char) keyCode);
            // Consumes the key so a digit with no room is not inserted.
            if (text == null) return true;
            setValue(text.substring(0, text.length() - 1));
        } else if (keyCode == KeyCodes.clearKey && digits.length() > 0 && format(digits) != null) {
            // el CLEAR del campo quita el último dígito, puesto tras los dígitos restantes en su patrón
            setValue(format(digits.substring(0, digits.length() - 1)) + digits.charAt(digits.length() - 1));
        } else if (!exitWhenInvalidFormat && format(digits, true) == null
                && (getGameAction(keyCode) == Canvas.UP || getGameAction(keyCode) == Canvas.DOWN)) {
            // With no digits only a pattern without '#' counts as filled, so an empty field also
            // keeps the focus.
            return true;
        }
        return super.onKeyPressed(keyCode);
    }

    /** Los dígitos en el primer patrón con tantos '#', o si no en el primero con sitio para ellos; null si no hay. */
    private String format(String digits) {
        String text = format(digits, true);
        return text != null ? text : format(digits, false);
    }

    /** Los dígitos en el primer patrón con tantos '#' (whole) o con sitio para ellos (no whole); null si no hay. */
    private String format(String digits, boolean whole) {
        String[] patterns = StringUtil.split(allowedFormats, ',');
        for (int i = 0; i < patterns.length; i++) {
            StringBuffer text = new StringBuffer();
            int d = 0, j = 0;
            // Stops at the last digit, so literals after it are added only when a later digit
            // needs them.
            for (; j < patterns[i].length() && d < digits.length(); j++) {
                text.append(patterns[i].charAt(j) == '#' ? digits.charAt(d++) : patterns[i].charAt(j));
            }
            // Every digit must be placed; whole also requires no '#' left in the rest of the
            // pattern.
            if (d == digits.length() && (!whole || patterns[i].indexOf('#', j) < 0)) return text.toString();
        }
        return null;
    }
}
