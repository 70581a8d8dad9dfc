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
        normalIconSource = imageTextField;
        focusIconSource = imageTextFieldFocused;
        disabledIconSource = imageTextFieldDisabled;
        selectedIconSource = imageTextFieldUnselectedAndClean;
        hoverIconSource = pressToEditImage;
        enabled = selectForEdition;
        cursorIndex = maxChars;
        selectionIndex = padding;
        stateCode = (short) indented;
        dirty = paintOnlyFocused;
        editable = overwriteMode;
        modes = modesPermitted;
        dictionary = dictionaryT9;
        super.layout();
    }
}
