package app.media;

/** Campo numérico (ui-numericFormatedInputField): un TextInputField en modo numérico. */
public final class NumericInputField extends TextInputField {
    public boolean exitWhenInvalidFormat;
    public String allowedFormats;

    public void layout() {
        modes = "NumericIn";
        super.layout();
    }
}
