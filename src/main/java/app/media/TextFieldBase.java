package app.media;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public abstract class TextFieldBase extends InputWidget {
	/**
	 * The content that this screen delegates to.
	 */
	protected TextEditor content;

	public boolean editable;

	public boolean enabled;

	/**
	 * The icon source for the component.
	 */
	public ImageEntry normalIconSource;

	/**
	 * The hover icon source for the component.
	 */
	public ImageEntry hoverIconSource;

	/**
	 * The pressed icon source for the component.
	 */
	public ImageEntry pressedIconSource;

	/**
	 * The selected icon source for the component.
	 */
	public ImageEntry selectedIconSource;

	/**
	 * The disabled icon for the component.
	 */
	public ImageEntry disabledIconSource;

	public int selectionIndex;

	/**
	 * The focus icon source for the component.
	 */
	public ImageEntry focusIconSource;

	/**
	 * The active icon source for the component.
	 */
	public ImageEntry activeIconSource;

	/**
	 * The state last passed on to the content.
	 */
	public short stateCode;

	public int cursorIndex;

	public boolean dirty;

	protected Image focusIcon;

	protected Image normalIcon;

	protected Image hoverIcon;

	protected Image pressedIcon;

	protected Image selectedIcon;

	protected Image disabledIcon;

	protected Image activeIcon;

	/**
	 * The font resolved for this component.
	 */
	public BitmapFont renderFont;

	/**
	 * The cached layout state that may supply the font.
	 */
	public FontResource layoutState;

	/**
	 * Resolves the icon images, lets the content adjust the bounds and resolves the font.
	 */
	public void layout() {
		if (normalIconSource != null) {
			this.normalIcon = this.normalIconSource.image;
		}
		if (focusIconSource != null) {
			this.focusIcon = this.focusIconSource.image;
		}
		if (pressedIconSource != null) {
			this.pressedIcon = this.pressedIconSource.image;
		}
		if (disabledIconSource != null) {
			this.disabledIcon = this.disabledIconSource.image;
		}
		if (selectedIconSource != null) {
			this.selectedIcon = this.selectedIconSource.image;
		}
		if (hoverIconSource != null) {
			this.hoverIcon = this.hoverIconSource.image;
		}
		if (activeIconSource != null) {
			this.activeIcon = this.activeIconSource.image;
		}

		Rect overlapRect = new Rect(x, y, width, height);
		// let the content adjust the bounds, then adopt them
		content.setScreen(overlapRect);
		x = overlapRect.x;
		y = overlapRect.y;
		width = overlapRect.width;
		height = overlapRect.height;

		content.addListener(this);
		content.setCacheable(cacheable);

		{
			BitmapFont layoutFont;
			resolve: {
				if (layoutState != null) {
					if (layoutState.loaded) {
						layoutFont = layoutState.font;
						break resolve;
					}
					layoutState = null;
					owner.repaintNode(this);
				}

				if (renderFont == null) {
					int size = fontSize == Integer.MIN_VALUE ? 12 : fontSize;
					int effectiveStyle = 0;
					if (baseStyle != Integer.MIN_VALUE) {
						effectiveStyle = 0 | baseStyle;
					}
					if (extraStyle != Integer.MIN_VALUE) {
						effectiveStyle |= extraStyle;
					}
					BitmapFont bestMatch = null;
					if (fontName != null && effectiveStyle != Integer.MIN_VALUE) {
						FontCache registry = FontCache.getInstance();
						bestMatch = registry.get(fontName, effectiveStyle, size);
					}
					if (bestMatch == null) {
						BitmapFont base = BitmapFont.createDefault();
						bestMatch = base.derive(effectiveStyle, size);
					}
					renderFont = bestMatch;
				}
				layoutFont = renderFont;
			}
			renderFont = layoutFont;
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
			int gameAction = getGameAction2(keyCode);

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

		int gameAction = getGameAction2(keyCode);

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
		return content.getTitle();
	}

	/**
	 * Sets the value (text) of this field by delegating this call to the content that this layout item
	 * manages.
	 * 
	 * @param value the value to set on this field
	 */
	public final void setValue(String value) {
		content.setTitle(value);
	}

	/**
	 * Shows this screen and gives the content the focus.
	 */
	public final void setFocused(boolean initialShow) throws ActionException {
		super.setFocused(initialShow);
		content.setFocused(true);
	}

	/**
	 * Hides this screen and takes the focus from the content.
	 */
	public final void blur(boolean toScreen) throws ActionException {
		super.blur(toScreen);
		content.setFocused(false);
	}

	/**
	 * Destroys this screen, resetting and releasing its content.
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
