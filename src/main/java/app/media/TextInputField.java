/*
 * Text entry widget whose editing is done by a MultiTapTextField. Its layout turns a
 * comma-separated list of input mode names into numeric mode ids and picks up the icon image for
 * each listed mode. It loads the T9 dictionary once and passes everything to configureIcons. The
 * first listed mode becomes the starting mode, and an unset alpha (Integer.MIN_VALUE) is sent as
 * 100.
 */
package app.media;

import javax.microedition.lcdui.Image;

public class TextInputField extends TextFieldBase {
    /**
     * These entries supply the per-mode icons. A null entry, or a mode left out of the list,
     * leaves that icon image unchanged, so images from an earlier layout call stay in place.
     */
    public ImageEntry alphaMinEntry;
    public ImageEntry alphaMayEntry;
    public ImageEntry t9MinEntry;
    public ImageEntry t9MayEntry;
    public ImageEntry passwordAlphaEntry;
    public ImageEntry passwordNumericEntry;
    public ImageEntry numericEntry;
    /**
     * Names are matched case-insensitively. When the field is null, layout sets it to the single
     * mode AlphanumericMinIn.
     */
    public String modes;
    /**
     * Read only when T9MinIn or T9MayIn is listed.
     */
    public String dictionary;
    private Image alphaMinImage;
    private Image alphaMayImage;
    private Image t9MinImage;
    private Image t9MayImage;
    private Image numericImage;
    private Image passwordNumericImage;
    private Image passwordAlphaImage;

    /**
     * layout casts content to MultiTapTextField, so this assignment has to stay.
     */
    public TextInputField() {
        super.content = new MultiTapTextField();
    }

    @Override
    public void layout() {
        super.layout();
        if (modes == null) {
            modes = "AlphanumericMinIn";
        }
        // split drops empty tokens, so a modes value made only of commas leaves no tokens, and
        // reading modeIds[0] then throws ArrayIndexOutOfBoundsException.
        String[] modeTokens = StringUtil.split(modes, ',');
        // An unrecognised name leaves its id at 0; for example, "NumericIn,Foo" gives {1,0}.
        short[] modeIds = new short[modeTokens.length];
        // With both T9 modes listed, as in "T9MinIn,T9MayIn", this flag keeps the dictionary from
        // loading twice.
        boolean dictionaryLoaded = false;
        for (int i = 0; i < modeTokens.length; i++) {
            if (modeTokens[i].equalsIgnoreCase("NumericIn")) {
                modeIds[i] = 1;
                if (numericEntry != null) {
                    numericImage = numericEntry.image;
                }
            } else if (modeTokens[i].equalsIgnoreCase("AlphanumericMinIn")) {
                modeIds[i] = 2;
                if (alphaMinEntry != null) {
                    alphaMinImage = alphaMinEntry.image;
                }
            } else if (modeTokens[i].equalsIgnoreCase("AlphanumericMayIn")) {
                modeIds[i] = 3;
                if (alphaMayEntry != null) {
                    alphaMayImage = alphaMayEntry.image;
                }
            } else if (modeTokens[i].equalsIgnoreCase("T9MayIn")) {
                // The ids follow no order in the list: T9MayIn is 5 while T9MinIn is 4.
                modeIds[i] = 5;
                if (t9MayEntry != null) {
                    t9MayImage = t9MayEntry.image;
                }
                if (dictionary != null && !dictionaryLoaded) {
                    ((MultiTapTextField) super.content).loadDictionary(dictionary);
                    dictionaryLoaded = true;
                }
            } else if (modeTokens[i].equalsIgnoreCase("T9MinIn")) {
                modeIds[i] = 4;
                if (t9MinEntry != null) {
                    t9MinImage = t9MinEntry.image;
                }
                if (dictionary != null && !dictionaryLoaded) {
                    ((MultiTapTextField) super.content).loadDictionary(dictionary);
                    dictionaryLoaded = true;
                }
            } else if (modeTokens[i].equalsIgnoreCase("PasswordsNumeric")) {
                modeIds[i] = 6;
                if (passwordNumericEntry != null) {
                    passwordNumericImage = passwordNumericEntry.image;
                }
            } else if (modeTokens[i].equalsIgnoreCase("PasswordsAlphaNumeric")) {
                modeIds[i] = 7;
                if (passwordAlphaEntry != null) {
                    passwordAlphaImage = passwordAlphaEntry.image;
                }
            }
        }
        ((MultiTapTextField) super.content).configureIcons(
                enabledBackground,
                focusedForeground,
                disabledBackground,
                editionForeground,
                cleanForeground,
                pressToEditForeground,
                promptImage,
                modeIds,
                modeIds[0],
                alphaMinImage,
                alphaMayImage,
                numericImage,
                t9MinImage,
                t9MayImage,
                passwordAlphaImage,
                passwordNumericImage,
                selectForEdition,
                maxChars,
                stateCode,
                padding,
                paintOnlyFocused,
                super.overwriteMode,
                textColor,
                super.alpha == Integer.MIN_VALUE ? 100 : super.alpha,
                getFont(),
                unfocusedFont);
    }
}
