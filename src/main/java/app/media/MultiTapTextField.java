package app.media;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A multi-modal text field that supports text input via multi-tap, numeric, alphabetic, and masked entry
 * modes. Optionally supports predictive text via a dictionary loaded at runtime.
 */
public final class MultiTapTextField extends TextEditor {
	/**
	 * The current input mode for this field: 1 numeric, 2 lower case, 3 upper case, 4 predictive lower
	 * case, 5 predictive upper case, 6 masked, 7 masked typing.
	 */
	private int mode;

	/** Ordered list of the valid input modes to cycle through (pressing the rotation key). */
	private short[] modeCycle;

	/** Index of the character within the current key's multi-tap sequence. */
	private short multiTapIndex = 0;

	/** The last key code pressed in a multi-tap mode. */
	private int lastKeyCode = -999;

	/** The timestamp of the last key press, in milliseconds. */
	private long lastKeyTime = Long.MAX_VALUE;

	private Image lowerIcon;

	private Image upperIcon;

	private Image predictiveLowerIcon;

	private Image predictiveUpperIcon;

	private Image numberIcon;

	private Image maskedTypingIcon;

	private Image maskedIcon;

	/** Key code that rotates through the field's input modes. Read from configuration, defaults to '#'. */
	private static int modeRotationKey;

	/** Key code used to cycle through predictive text suggestions. Read from configuration, defaults to '*'. */
	private static int suggestionRotationKey;

	static {
		AppConfig config = AppConfig.getInstance();

		// Both key codes are read once when the class loads, so configuration changes made later
		// do not affect them.
		if (config.containsKey("gui.inputModeRotationKeyCode")) {
			modeRotationKey = config.getInt("gui.inputModeRotationKeyCode");
		}
		else {
			modeRotationKey = Canvas.KEY_POUND;
		}
		if (config.containsKey("gui.t9suggestionsRotationKeyCode")) {
			suggestionRotationKey = config.getInt("gui.t9suggestionsRotationKeyCode");
		}
		else {
			suggestionRotationKey = Canvas.KEY_STAR;
		}
	}

	public MultiTapTextField() {
		// This limit applies until configureIcons replaces it.
		maxLength = 20;
	}

	/** The dictionary used for predictive text suggestions, or null if none is loaded. */
	private T9Dictionary suggestionDictionary;

	/** The iterator over dictionary entries matching the keys typed for the current prediction. */
	private PrefixIterator predictiveState;

	/** The predicted text for the current input state. */
	private String predictedText;

	/** The character position where the predicted text begins. */
	private int predictionStart;

	/** Whether the next inserted character replaces the one before the cursor (repeated multi-tap key). */
	private boolean multiTapPending = false;

	/** The masked text shown in the masked modes. */
	private String maskedTyping;

	/**
	 * Configure all the icons and input modes to be used for this instance of the {@link MultiTapTextField}.
	 * The first seven images and the trailing arguments are passed on to the superclass.
	 * 
	 * @param modeCycle the modes that are used
	 * @param initialMode the initial mode
	 * @param lowerIcon the icon to use when character is in lowercase mode
	 * @param upperIcon the icon to use when character is in uppercase mode
	 * @param numberIcon the icon to use when character is in numeric mode
	 * @param predictiveLowerIcon the icon to use when character is in lower predictive mode
	 * @param predictiveUpperIcon the icon to use when character is in upper predictive mode
	 * @param maskedTypingIcon the icon to use when character is in masked typing mode
	 * @param maskedIcon the icon to use when character is in masked mode
	 * @param maxLength the maximum length of the text
	 */
	public final void configureIcons(
			Image enabledBackground,
			Image focusedForeground,
			Image disabledBackground,
			Image editionForeground,
			Image cleanForeground,
			Image pressToEditForeground,
			Image promptImage,
			short[] modeCycle,
			short initialMode,
			Image lowerIcon,
			Image upperIcon,
			Image numberIcon,
			Image predictiveLowerIcon,
			Image predictiveUpperIcon,
			Image maskedTypingIcon,
			Image maskedIcon,
			boolean selectForEdition,
			int maxLength,
			short indent,
			int padding,
			boolean paintOnlyFocused,
			boolean overwrite,
			int textColor,
			int alpha,
			BitmapFont font,
			BitmapFont unfocusedFont
	) {
		try {
			this.lowerIcon = lowerIcon;
			this.upperIcon = upperIcon;
			this.predictiveLowerIcon = predictiveLowerIcon;
			this.predictiveUpperIcon = predictiveUpperIcon;
			this.numberIcon = numberIcon;
			this.maskedTypingIcon = maskedTypingIcon;
			this.maskedIcon = maskedIcon;
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		this.modeCycle = modeCycle;
		this.maxLength = maxLength;
		// The initial mode is taken as given; cycleMode looks it up in modeCycle to find the next
		// one.
		this.mode = initialMode;

		super.configureIcons(enabledBackground, focusedForeground, disabledBackground, editionForeground, cleanForeground, pressToEditForeground, promptImage, selectForEdition,
				indent, padding, paintOnlyFocused, overwrite, textColor, alpha, font, unfocusedFont
		);
	}

	/**
	 * Resets this instance back to its default values.
	 */
	public final void reset() {
		super.reset();

		lowerIcon = null;
		upperIcon = null;
		predictiveLowerIcon = null;
		predictiveUpperIcon = null;
		numberIcon = null;
		maskedTypingIcon = null;
		maskedIcon = null;

		modeCycle = null;
		// Mode 0 matches no case, so nothing is painted and digit keys are left unhandled.
		// modeCycle must be set again before the rotation key is pressed.
		mode = 0;

		suggestionDictionary = null;
		predictiveState = null;
	}

	/**
	 * Moves to the next input mode in the mode cycle.
	 */
	private void cycleMode() {
		int idx;
		// modeCycle must be non-empty, because the modulo below divides by its length.
		for (idx = 0; idx < modeCycle.length; idx++) {
			if (modeCycle[idx] == mode) {
				break;
			}
		}
		idx++;

		// The step past the found index wraps around. With three modes and the current one at
		// index 2, the next is modeCycle[0].
		short newMode = modeCycle[idx % modeCycle.length];
		mode = newMode;
		// the predictive modes are skipped when no dictionary is loaded
		if (mode == 4 || mode == 5) {
			if (suggestionDictionary == null) {
				// only when some mode can be used without a dictionary
				for (int i = 0; i < modeCycle.length; i++) {
					if (modeCycle[i] != 4 && modeCycle[i] != 5) {
						// The recursion ends because the cycle holds a non-predictive mode. If the
						// cycle holds only predictive modes, the mode stays predictive with
						// predictiveState null, and handleKeyPress then handles no key.
						cycleMode();
						break;
					}
				}
			}
			else {
				mode = newMode;
				// A new iterator is created on each entry into a predictive mode. resetPrediction
				// needs it, since it dereferences predictiveState.
				predictiveState = new PrefixIterator(suggestionDictionary);
				resetPrediction();
			}
		}
		else {
			mode = newMode;
		}

		notifyScreenChanged(screen);
	}

	/**
	 * Paints the current state of the text field onto the given GraphicsContext.
	 * 
	 * @param g the GraphicsContext to render to
	 * @param x the x-offset of this text field on screen
	 * @param y the y-offset of this text field on screen
	 */
	public final void paint(GraphicsContext g, int x, int y) {
		// Any exception is printed and the rest of the text drawing is skipped, but the mode
		// indicator below is still drawn.
		try {
			switch (mode) {
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
				// if we are in predictive mode, draw an underline beneath the suggested text
				if (mode == 4 || mode == 5) {
					if (predictedText != null && predictedText.length() > 0) {

						int startX = x + padding + padX;

						int predictedTextWidth = g.getFont().stringWidth(predictedText.toCharArray(), 0, predictedText.length());

						int startY = y + padding + g.getFont().getBaseline();

						int offset = predictionStart - scrollOffset;

						// The underline starts after the visible text in front of the prediction,
						// that is, the label characters from scrollOffset up to predictionStart.
						int predictionUnderlineOffset = g.getFont().stringWidth(label.toCharArray(), scrollOffset, offset);

						g.setColor(0);
						g.setStrokeStyle(Graphics.SOLID);
						g.drawLine(
								startX + predictionUnderlineOffset, startY,
								startX + predictionUnderlineOffset + predictedTextWidth, startY);
					}
				}

				super.paint(g, x, y);
				break;

			case 6:
			case 7:
				// in masked mode, build a string where the characters are either '*' or copied from
				// the entered label (for digit-entered characters in masked typing mode)
				maskedTyping = "";
				// The masked string always has the label's length, so scrollOffset and visibleEnd
				// index into it as into the label. A label "1234" with cursorPos 4 gives "***"
				// here, then "4" or "*" for the last typed character.
				for (int i = 0; i < Math.max((cursorPos - 1), 0); i++) {
					maskedTyping = maskedTyping + '*';
				}
				// the masked typing mode shows the last typed digit for 800 milliseconds,
				// then shows it as a '*'
				if (mode == 7 && indicatorVisible && System.currentTimeMillis() - lastKeyTime < 800L && cursorPos > 0 && KeyCodes.isDigitKey(lastKey)) {
					maskedTyping = maskedTyping + label.charAt(cursorPos - 1);
				}
				else if (cursorPos > 0) {
					maskedTyping = maskedTyping + '*';
				}
				for (int i = cursorPos; i < label.length(); i++) {
					maskedTyping = maskedTyping + '*';
				}
				g.drawChars(
						maskedTyping.toCharArray(),
						scrollOffset, visibleEnd - scrollOffset,
						x + padding + padX, y + padding, Graphics.TOP | Graphics.LEFT, 0, cursor
				);
				break;

			default:
				break;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		// The indicator is drawn in every mode that has an icon, even after a painting exception.
		if (indicatorVisible) {
			Image indicatorImage = null;
			switch (mode) {
			case 1:
				indicatorImage = numberIcon;
				break;

			case 2:
				indicatorImage = lowerIcon;
				break;

			case 3:
				indicatorImage = upperIcon;
				break;

			case 4:
				indicatorImage = predictiveLowerIcon;
				break;

			case 5:
				indicatorImage = predictiveUpperIcon;
				break;

			case 6:
				indicatorImage = maskedIcon;
				break;

			case 7:
				indicatorImage = maskedTypingIcon;
				break;

			default:
				break;
			}
			if (indicatorImage != null) {
				// draw the mode indicator image at the right side, anchored BOTTOM | LEFT
				g.drawImage(indicatorImage, screen.x + screen.width - indicatorImage.getWidth() - 2,
						screen.y + indicatorImage.getHeight() + 2, Graphics.BOTTOM | Graphics.LEFT
				);
			}
		}
	}

	/**
	 * Paints the text of this field on the graphics object. This method takes into account whether the
	 * text field is in one of the masked modes, in which case the text field displays the masked text
	 * instead of the actual typed characters.
	 * 
	 * @param g the GraphicsContext object to paint on
	 * @param buf the character buffer containing the current text
	 * @param x the x-coordinate where text painting starts
	 * @param y the y-coordinate where text painting starts
	 * @param length the length of the text to paint
	 */
	protected final void paintText(GraphicsContext g, char[] buf, int x, int y, int length) {
		switch (mode) {
		case 6:
		case 7:
			// maskedTyping is built by paint, and it is null until paint has run in a masked mode.
			super.paintText(g, maskedTyping.toCharArray(), x, y, length);
			break;
		default:
			super.paintText(g, buf, x, y, length);
			break;
		}
	}

	/**
	 * Handles the specified key code. The mode rotation key cycles through the input modes; any other key
	 * is passed on to the superclass.
	 * 
	 * @param keyCode the key code associated with the key that triggered the event
	 * @return true if the key event was handled
	 */
	public final boolean handleKey(int keyCode) {
		if (keyCode == modeRotationKey) {
			cycleMode();
			// The rotation key is consumed here and never reaches the superclass, so it is never
			// typed as a character.
			return handled = true;
		}
		return super.handleKey(keyCode);
	}

	/**
	 * Handles a key press for this text field.
	 * 
	 * @param keyCode the key code that was pressed
	 * @return whether the key press was handled
	 */
	protected final boolean handleKeyPress(int keyCode) {
		if (mode != 4 && mode != 5) {
			boolean keyEventHandled = false;

			if (Canvas.RIGHT == keyCode) {
				keyEventHandled = moveRight();
			}
			else if (Canvas.LEFT == keyCode) {
				keyEventHandled = moveLeft();
			}
			else if (Canvas.UP != keyCode && Canvas.DOWN != keyCode) {
				if (KeyCodes.clearKey == keyCode) {
					keyEventHandled = deleteBackward();
				}
				else if (KeyCodes.isDigitKey(keyCode) || keyCode == TextInputHandler.spaceKey) {
					keyEventHandled = true;
					char typed;
					switch (mode) {
					case 1:
					case 6:
						typed = keyToChar(keyCode);
						break;

					case 2:
					case 3:
					case 7:
						typed = '\0';
						if (keyCode != TextInputHandler.spaceKey) {
							// lastKeyCode is set before the repeat test, so that test compares
							// lastKey with the current key.
							lastKeyCode = keyCode;
							char[] chars;
							// Digit key codes are the characters '0' to '9', so this yields a
							// keyMap index from 0 to 9. A null entry leaves typed at '\0': the key
							// counts as handled but nothing is inserted.
							if ((chars = TextInputHandler.keyMap[Integer.parseInt(String.valueOf((char) keyCode))]) != null) {
								// a repeat within 800 milliseconds advances through the key's characters
								if (lastKey == lastKeyCode && System.currentTimeMillis() - lastKeyTime < 800L) {
									multiTapIndex++;
									multiTapPending = true;
								}
								else {
									multiTapIndex = 0;
									multiTapPending = false;
								}
								// The modulo wraps the taps, so a key with 3 characters gives its
								// first character again on the fourth tap.
								typed = chars[multiTapIndex % chars.length];
							}
						}
						else {
							typed = ' ';
							// Space ends any multi-tap sequence, so the next tap starts a new
							// character.
							multiTapIndex = 0;
							multiTapPending = false;
						}
						if (mode == 3) {
							typed = Character.toUpperCase(typed);
						}
						break;

					default:
						// In any other mode the key is rejected before lastKeyTime is updated.
						return false;
					}
					if (typed != '\0') {
						insertChar(typed);
					}
				}
			}
			else {
				keyEventHandled = false;
			}
			// Every key reaching this line, arrows and clear included, restarts the 800
			// millisecond window.
			lastKeyTime = System.currentTimeMillis();
			return keyEventHandled;
		}

		boolean keyEventHandled = false;

		if (predictiveState != null) {
			// The old suggestion's length is taken before the key changes it. It tells how much of
			// the label the previous suggestion covers, which is replaced below.
			int predictedTextLength = 0;
			if (predictedText != null) {
				predictedTextLength = predictedText.length();
			}

			// At maxLength the space key falls through the chain and is left unhandled.
			if (keyCode == TextInputHandler.spaceKey && label.length() < maxLength) {
				insertChar(' ');
				resetPrediction();
				keyEventHandled = true;
			}
			else if (keyCode == suggestionRotationKey) {
				// cycle through the predictive suggestions; with none shown they start at the cursor
				if (predictedText == null) {
					predictionStart = cursorPos;
				}
				predictedText = (String) predictiveState.next();
				keyEventHandled = true;

			}
			else if (Canvas.RIGHT == keyCode) {
				keyEventHandled = moveRight();
				resetPrediction();

			}
			else if (Canvas.LEFT == keyCode) {
				// with a suggestion shown, jump back to its start
				if (predictedText != null) {
					// The suggestion stays in the label, because resetPrediction only drops the
					// prediction state.
					cursorPos = predictionStart;
					keyEventHandled = true;
				}
				else {
					keyEventHandled = moveLeft();
				}
				resetPrediction();

			}
			else if (Canvas.UP != keyCode && Canvas.DOWN != keyCode) {
				if (KeyCodes.isDigitKey(keyCode) && label.length() < maxLength) {
					keyEventHandled = true;
					int digit = Integer.parseInt(String.valueOf((char) keyCode));
					// if this is the first key press for this prediction, store the start offset
					if (predictedText == null) {
						predictionStart = cursorPos;
					}
					predictiveState.advance(digit);
					if (predictiveState.hasNext()) {
						predictedText = (String) predictiveState.next();
					}
					else {
						// With no match, predictedText keeps its previous value and the label is
						// rewritten unchanged. If there was no suggestion, the digit is consumed
						// without changing the label.
						predictiveState.reset();
					}
				}
				else if (keyCode == KeyCodes.clearKey) {
					if (predictedText != null && cursorPos > predictionStart) {
						predictiveState.reset();
						if (predictiveState.hasNext()) {
							predictedText = (String) predictiveState.next();
						}
						keyEventHandled = true;
					}
					else {
						keyEventHandled = deleteBackward();
						predictedText = null;
					}
				}
			}
			else if (predictedText != null) {
				resetPrediction();
				keyEventHandled = true;
			}

			// apply the predicted text to the current text field
			if (predictedText != null) {
				if (mode == 5) {
					// if we are in predictive uppercase mode, uppercase the predicted text
					predictedText = predictedText.toUpperCase();
				}
				// the new label is the old label before the prediction, plus the predicted text,
				// plus the rest of the old label
				String oldFront = label.substring(0, predictionStart);
				String newText = oldFront + predictedText;
				String newLabel;
				// Without overwrite the tail starts after the previous suggestion; with overwrite
				// it starts after the new one.
				if (!overwrite) {
					String oldTail = label.substring(Math.min(predictionStart + predictedTextLength, label.length()), label.length());
					newLabel = newText + oldTail;
				}
				else {
					String oldTail = label.substring(Math.min(predictionStart + predictedText.length(), label.length()), label.length());
					newLabel = newText + oldTail;
				}
				// advance the current position to the end of the currently predicted string, within the limit
				cursorPos = Math.min(predictionStart + predictedText.length(), maxLength);
				// and limit the maximum length
				int lastIndex = Math.min(maxLength, newLabel.length());
				label = newLabel.substring(0, lastIndex);
			}
		}
		return keyEventHandled;
	}

	/**
	 * Calculates the character associated with the specified key code. In the multi-tap modes the space
	 * key maps to a space character; any other key code is used as the character itself.
	 * 
	 * @param keyCode the key code to translate to a character
	 */
	private char keyToChar(int keyCode) {
		if (keyCode == TextInputHandler.spaceKey
				&& (mode == 2 || mode == 3 || mode == 7)) {
			return ' ';
		}
		return (char) keyCode;
	}

	protected final void insertChar(int ch) {
		// At cursorPos 0 nothing is replaced and the character is put at the front. Otherwise the
		// label keeps its length, so maxLength is not checked here.
		if (multiTapPending && (mode == 2 || mode == 3 || mode == 7)) {
			// replace the character before the cursor
			label = label.substring(0, Math.max(0, cursorPos - 1)) + (char) ch + label.substring(cursorPos, label.length());
		}
		else {
			super.insertChar(ch);
		}
	}

	/**
	 * Resets any prediction work for this field, including the current state for iterating over
	 * possible dictionary completions.
	 */
	private void resetPrediction() {
		// Callers reach this only with predictiveState set; a null one would throw here.
		predictedText = null;
		PrefixIterator state = predictiveState;
		state.depth = 0;
		state.matchIndex = 0;
		state.endIndex = state.source.words.size();
		state.startIndex = 0;
	}

	/**
	 * Loads the specified resource as the dictionary for predictive text, unless a dictionary is already
	 * loaded.
	 * 
	 * @param name the name of the dictionary resource to load from
	 */
	public final void loadDictionary(String name) {
		// Only the first successful load takes effect, and later names are ignored.
		if (suggestionDictionary == null) {
			ResourceLoader loader = (ResourceLoader) ImplementationRegistry.getInstance().get(
					ResourceLoader.class
			);
			InputStream inputStream = loader.openResource(getClass(), name);
			// A missing resource leaves no dictionary, so cycleMode skips the predictive modes.
			if (inputStream != null) {
				suggestionDictionary = new T9Dictionary();
				suggestionDictionary.load(inputStream);
				predictiveState = new PrefixIterator(suggestionDictionary);
			}
		}
	}

	/**
	 * Puts the character for the specified key code into the text field. In the multi-tap modes it
	 * replaces the character before the cursor; otherwise the key is handled as a key press.
	 * 
	 * @param keyCode the key code that's triggering the insert
	 */
	protected final boolean insertKey(int keyCode) {
		boolean result;
		if (mode != 3 && mode != 2 && mode != 7) {
			// Other modes go through handleKey, so the rotation key still cycles modes there.
			result = handleKey(keyCode);
		}
		else {
			// replace the character before the cursor
			label = label.substring(0, cursorPos - 1) + keyToChar(keyCode) + label.substring(cursorPos, label.length());
			result = true;
		}
		return result;
	}
}
