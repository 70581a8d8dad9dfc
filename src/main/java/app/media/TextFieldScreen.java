/*
 * Copies the public, settings-filled fields into the inherited TextInputField fields of the same
 * purpose and then runs the inherited layout. The copies must come before super.layout(), which is
 * the step that uses them.
 */
package app.media;

/** Campo de texto (ui-textField): un TextInputField con sus propios nombres de imágenes y opciones. */
public final class TextFieldScreen extends TextInputField {
    public ImageEntry imageTextField, imageTextFieldFocused, imageTextFieldDisabled, imageTextFieldUnselectedAndClean;
    public ImageEntry pressToEditImage, upArrowImage, downArrowImage, noWordInT9Image;
    public boolean selectForEdition, paintOnlyFocused, overwriteMode, drawMode;
    public byte suggestOpacity, unfocusedOpacity;
    public int maxChars, padding, indented;
    public String modesPermitted, dictionaryT9;

    public void layout() {
        enabledBackgroundEntry = imageTextField;
        focusedForegroundEntry = imageTextFieldFocused;
        disabledBackgroundEntry = imageTextFieldDisabled;
        cleanForegroundEntry = imageTextFieldUnselectedAndClean;
        pressToEditForegroundEntry = pressToEditImage;
        super.selectForEdition = selectForEdition;
        super.maxChars = maxChars;
        super.padding = padding;
        // indented is narrowed to a short, so values above 32767 wrap around.
        stateCode = (short) indented;
        super.paintOnlyFocused = paintOnlyFocused;
        super.overwriteMode = overwriteMode;
        modes = modesPermitted;
        dictionary = dictionaryT9;
        super.layout();
    }
}
