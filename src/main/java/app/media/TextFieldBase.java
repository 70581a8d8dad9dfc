package app.media;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Input widget that hands text, keys, focus and painting to its TextEditor content. After reset,
 * content is null and the field must not be used again.
 */
public abstract class TextFieldBase extends InputWidget {
	/**
	 * The content that this field delegates to.
	 */
	protected TextEditor content;

	public boolean overwriteMode;

	public boolean selectForEdition;

	/**
	 * The enabledBackground image entry.
	 */
	public ImageEntry enabledBackgroundEntry;

	/**
	 * The pressToEditForeground image entry.
	 */
	public ImageEntry pressToEditForegroundEntry;

	/**
	 * The editionForeground image entry.
	 */
	public ImageEntry editionForegroundEntry;

	/**
	 * The cleanForeground image entry.
	 */
	public ImageEntry cleanForegroundEntry;

	/**
	 * The disabledBackground image entry.
	 */
	public ImageEntry disabledBackgroundEntry;

	public int padding;

	/**
	 * The focusedForeground image entry.
	 */
	public ImageEntry focusedForegroundEntry;

	/**
	 * The promptImage image entry.
	 */
	public ImageEntry promptImageEntry;

	/**
	 * The state last passed on to the content.
	 */
	public short stateCode;

	public int maxChars;

	public boolean paintOnlyFocused;

	protected Image focusedForeground;

	protected Image enabledBackground;

	protected Image pressToEditForeground;

	protected Image editionForeground;

	protected Image cleanForeground;

	protected Image disabledBackground;

	protected Image promptImage;

	/**
	 * The font used while the field is not focused (fontUnfocusedRef or the style font).
	 */
	public BitmapFont unfocusedFont;

	/**
	 * The fontUnfocusedRef library font that may supply the unfocused font.
	 */
	public FontResource unfocusedFontResource;

	/**
	 * Resolves the icon images, lets the content adjust the bounds and resolves the font.
	 */
	public void layout() {
		// A null entry leaves the image from an earlier layout in place.
		if (enabledBackgroundEntry != null) {
			this.enabledBackground = this.enabledBackgroundEntry.image;
		}
		if (focusedForegroundEntry != null) {
			this.focusedForeground = this.focusedForegroundEntry.image;
		}
		if (editionForegroundEntry != null) {
			this.editionForeground = this.editionForegroundEntry.image;
		}
		if (disabledBackgroundEntry != null) {
			this.disabledBackground = this.disabledBackgroundEntry.image;
		}
		if (cleanForegroundEntry != null) {
			this.cleanForeground = this.cleanForegroundEntry.image;
		}
		if (pressToEditForegroundEntry != null) {
			this.pressToEditForeground = this.pressToEditForegroundEntry.image;
		}
		if (promptImageEntry != null) {
			this.promptImage = this.promptImageEntry.image;
		}

		// The content may move or resize the rectangle in setScreen; the field then takes over the
		// adjusted bounds.
		Rect overlapRect = new Rect(x, y, width, height);
		// let the content adjust the bounds, then adopt them
		content.setScreen(overlapRect);
		x = overlapRect.x;
		y = overlapRect.y;
		width = overlapRect.width;
		height = overlapRect.height;

		content.addListener(this);
		content.setDisabled(disabled);

		{
			BitmapFont layoutFont;
			// Order matters. A loaded unfocusedFontResource wins. One not yet loaded is dropped
			// and a repaint requested. Next an existing unfocusedFont is kept. Otherwise a font is
			// built from the style.
			resolve: {
				if (unfocusedFontResource != null) {
					if (unfocusedFontResource.loaded) {
						layoutFont = unfocusedFontResource.font;
						break resolve;
					}
					unfocusedFontResource = null;
					owner.repaintNode(this);
				}

				if (unfocusedFont == null) {
					// Integer.MIN_VALUE marks an unset style value; size defaults to 12 and style
					// to plain (0), with weight and style bits OR-ed together.
					int size = fontSize == Integer.MIN_VALUE ? 12 : fontSize;
					int effectiveStyle = 0;
					if (fontWeight != Integer.MIN_VALUE) {
						effectiveStyle = fontWeight;
					}
					if (fontStyle != Integer.MIN_VALUE) {
						effectiveStyle |= fontStyle;
					}
					BitmapFont bestMatch = null;
					if (fontName != null && effectiveStyle != Integer.MIN_VALUE) {
						FontCache registry = FontCache.getInstance();
						bestMatch = registry.get(fontName, effectiveStyle, size);
					}
					// When no cached font matches, the default font is derived to the requested
					// style and size.
					if (bestMatch == null) {
						BitmapFont base = BitmapFont.createDefault();
						bestMatch = base.derive(effectiveStyle, size);
					}
					unfocusedFont = bestMatch;
				}
				layoutFont = unfocusedFont;
			}
			unfocusedFont = layoutFont;
		}
	}

	/**
	 * Paints the content of this component.
	 */
	public final void paintContent(GraphicsContext graphics, Rect clipRect) {
		content.paint(graphics);
	}

	/**
	 * Paints the content for this component.
	 */
	protected final void paintContentClipped(GraphicsContext g2, Rect clipRect, Rect clipBounds) {
		content.paint(g2);
	}

	/**
	 * Obtains the preferred size of this component.
	 * 
	 * @return the preferred size of this component
	 */
	public final Extent getPreferredSize() {
		// These are the bounds adopted from the content during layout.
		Rect bounds = content.getScreen();
		return new Extent(bounds.width, bounds.height);
	}

	/**
	 * Handles the specified key press by delegating the call to the content that this component manages.
	 * Any exception is printed and the key is reported as not handled.
	 * 
	 * @param keyCode the key code for the key press
	 * @return true if the event was handled, false if not
	 */
	public boolean onKeyPressed(int keyCode) {
		boolean handled = false;
		try {
			int gameAction = getGameAction(keyCode);

			// Digit keys go to the content as raw key codes, so 2, 4, 6 and 8 arrive as digits and
			// not as the game actions a device may map them to.
			if (keyCode == Canvas.KEY_NUM0 ||
					keyCode == Canvas.KEY_NUM1 ||
					keyCode == Canvas.KEY_NUM2 ||
					keyCode == Canvas.KEY_NUM3 ||
					keyCode == Canvas.KEY_NUM4 ||
					keyCode == Canvas.KEY_NUM5 ||
					keyCode == Canvas.KEY_NUM6 ||
					keyCode == Canvas.KEY_NUM7 ||
					keyCode == Canvas.KEY_NUM8 ||
					keyCode == Canvas.KEY_NUM9) {
				handled = content.handleKey(keyCode);
			}
			else if (KeyCodes.isSpecialKey(keyCode) || gameAction == 0) {
				handled = content.handleKey(keyCode);
			}
			else {
				handled = content.handleKey(gameAction);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return handled;
	}

	/**
	 * Handles the specified key held; held keys are not handled.
	 * 
	 * @param keyCode the key code for the key held
	 * @return always false
	 */
	public final boolean onKeyHeld(int keyCode) {
		return false;
	}

	/**
	 * Handles the specified key release by delegating the call to the content that this component manages.
	 * 
	 * @param keyCode the key code for the key release
	 * @return true if the event was handled, false if not
	 */
	public final boolean onKeyReleased(int keyCode) {
		boolean handled = false;

		// Uses the same translation as onKeyPressed so the content sees the same code on press and
		// release.
		int gameAction = getGameAction(keyCode);

		if (keyCode == Canvas.KEY_NUM0 ||
				keyCode == Canvas.KEY_NUM1 ||
				keyCode == Canvas.KEY_NUM2 ||
				keyCode == Canvas.KEY_NUM3 ||
				keyCode == Canvas.KEY_NUM4 ||
				keyCode == Canvas.KEY_NUM5 ||
				keyCode == Canvas.KEY_NUM6 ||
				keyCode == Canvas.KEY_NUM7 ||
				keyCode == Canvas.KEY_NUM8 ||
				keyCode == Canvas.KEY_NUM9) {
			handled = content.releaseKey(keyCode);
		}
		else if (KeyCodes.isSpecialKey(keyCode) || gameAction == 0) {
			handled = content.releaseKey(keyCode);
		}
		else {
			handled = content.releaseKey(gameAction);
		}

		return handled;
	}

	/**
	 * Obtains the value (text) of this field by delegating this call to the content that this layout item
	 * manages.
	 * 
	 * @return the value of this field
	 */
	public final String getValue() {
		return content.getText();
	}

	/**
	 * Sets the value (text) of this field by delegating this call to the content that this layout item
	 * manages.
	 * 
	 * @param value the value to set on this field
	 */
	public final void setValue(String value) {
		content.setText(value);
	}

	/**
	 * Focuses this field and gives the content the focus.
	 */
	public final void setFocused(boolean runHandler) throws ActionException {
		// The content gets focus whatever runHandler is, after the superclass has run.
		super.setFocused(runHandler);
		content.setFocused(true);
	}

	/**
	 * Blurs this field and takes the focus from the content.
	 */
	public final void blur(boolean runHandler) throws ActionException {
		super.blur(runHandler);
		content.setFocused(false);
	}

	/**
	 * Destroys this field, resetting and releasing its content.
	 */
	public final void reset() {
		super.reset();
		content.reset();
		content = null;
	}

	public final void setState(short state) {
		// the given state is not used; state 25 is always applied
		stateCode = 25;
		content.setState((short) 25);
	}
}
