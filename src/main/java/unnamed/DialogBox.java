/*
 * Shows one script dialog at a time over a 240x320 screen. open() builds the text and option list
 * and increments the owner's overlayCount and fadeCount. handleInput() runs each frame: it waits
 * for keys, moves the option cursor or times out a compact box. paint() draws the box, a face icon
 * and the text, revealing two characters per frame in pages of two lines. paint() and
 * handleInput() hand off through typingDone: paint clears it when a page is full or all text is
 * out, and handleInput reacts to the continue key only while it is clear. Closing decrements both
 * counters and, for option dialogs, stores the chosen index in owner.choice.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class DialogBox {
	public ScriptEngine owner;
	private boolean open;
	public int posX, posY;
	private String text;
	private String options;
	private Vector optionList = new Vector();
	private int selectedOption;
	/**
	 * Index of the first character of the current page; paint() draws nothing before it but still
	 * applies the colour markers there, so a colour opened on an earlier page carries over.
	 */
	private int caretPos;
	/**
	 * Limit of characters paint() may process. It grows by two per frame while typing and is cut
	 * back to one past the character that would begin a third line.
	 */
	private int visibleChars;
	private boolean compact;
	private int iconId;
	/**
	 * True while paint() is revealing text, false while the box waits for a key at a full page or
	 * after the last character.
	 */
	private boolean typingDone;
	private int frameCounter;
	private int autoCloseTimer;
	private int boxWidth, boxHeight;

	public DialogBox(ScriptEngine owner) { this.owner = owner; }

	public final boolean isClosed() { return !open; }

	/**
	 * Colours of the four vertical side lines drawn by drawTextBorder, index 0 outermost.
	 */
	private static int[] borderColors = { 0x00d1d273, 0x0026290d, 0x009ca73a, 0x0026290d };

	/**
	 * Text must be non-null. A call while the dialog is already open is ignored, so the owner's
	 * counters rise once per open and fall once per close.
	 */
	public final void open(String tag, int icon, String text, String options, boolean compact) {
		// Don't open if already open.
		if (open) { return; }

		// Set parameters.
		iconId = icon;

		// Increment overlay counts.
		owner.overlayCount++; owner.fadeCount++;


		// Prepend text with tag, if available.
		StringBuffer buffer = new StringBuffer();
		// paint() treats '(' as a switch to yellow and ')' as a switch back to white, so the tag
		// and its full-width colon appear in yellow before the body.
		if (tag != null) {
			// Add tag.
			buffer.append('(').append(tag).append('：').append(')');
		}

		// Append text.
		if (text.length() > 0) {
			// Add text.
			buffer.append(text);
		}

		// Store text, and update dialog appearance.
		this.text = buffer.toString();

		this.options = options;


		// Reset parameters.
		this.compact = compact;
		// typingDone starts true so the first paint() begins revealing from character 0.
		open = true; typingDone = true;
		autoCloseTimer = 0; visibleChars = caretPos = 0; 
		// A compact box is a single centred line: text 100 px wide gives a 104x19 box at (68,
		// 150). It skips typing and paging and closes itself in handleInput.
		if (compact) {
			// Set dimensions.
			boxWidth = GameUtils.textWidth(this.text) + 4; boxHeight = 19;
			// Set position.
			posX = (240 - boxWidth) / 2; posY = (320 - boxHeight) / 2;
			// Disable typing.
			visibleChars = text.length();
		} else {
			// Set dimensions.
			boxWidth = 240 - 8; boxHeight = 44;
			// Set position.
			posX = 4; posY = 320 - boxHeight - 3;
		}

		// Initialize options.
		if (options != null) {
			// With options the body is replaced by a fixed prompt and the options string is split
			// on '|': "Yes|No" gives two entries, an empty string gives one empty entry, and two
			// adjacent bars give an empty entry between them.
			this.text = "请按(左软键)选择";
			optionList.removeAllElements();
			int j = 0;
			for (int i = 0; i < options.length(); i++) {
				if (options.charAt(i) == '|') {
					optionList.addElement(options.substring(j, i));
					j = i + 1;
				}
			}
			// Add remaining option.
			optionList.addElement(options.substring(j, options.length()));
			// Reset current option.
			selectedOption = 0;
		}
	}

	/**
	 * Closing happens only here, so this must keep being called while the dialog is open.
	 */
	public final void handleInput() {
		if (!open) { return; }

		boolean close = false;

		if (compact) {
			autoCloseTimer++;
			// A compact box closes on the 26th call after opening.
			if (autoCloseTimer > 25) {
				close = true;
			}
		} else if (typingDone == false) {
			// The continue key is flag 6 for plain text and flag 0 when options are shown.
			int action = 6;
			if (options != null) {
				action = 0;
			}
			if (Flags.getFlag(action)) {
				typingDone = true;
				// visibleChars is one past the undrawn character where paint() stopped, so the
				// next page starts on it. If it already equals the text length, the whole text was
				// shown and the dialog closes.
				caretPos = visibleChars - 1;
				if (visibleChars == text.length()) {
					close = true;
				}
				Flags.clearFlags();
			}

			if (options != null) {
				// Increment/decrement selected option.
				if (Flags.getFlag(4)) {
					// Option moves are clamped at both ends rather than wrapping.
					if (--selectedOption < 0) {
						selectedOption = 0;
					}
					Flags.clearFlags();
				}
				if (Flags.getFlag(5)) {
					if (++selectedOption >= optionList.size()) {
						selectedOption = optionList.size() - 1;
					}
					Flags.clearFlags();
				}
			}
		}

		// Close.
		if (close) {
			// For options, set selected option.
			if (options != null) {
				owner.choice = selectedOption;
			}
			open = false;
			// Decrement overlay counts.
			--owner.overlayCount; --owner.fadeCount;
		}
		// Update animation.
		frameCounter++;
	}

	public final void paint(Graphics g) {
		if (!open) { return; }

		// Draw dialog.
		if (compact) {
			// Compact boxes get a 2 px margin around the measured text on every side.
			drawBox(g, posX - 2, posY - 2, boxWidth + 4, boxHeight + 4, 0);
		} else {
			drawBox(g, posX, posY, boxWidth, boxHeight, 0);
		}

		// Format text.
		if (iconId > 0) {
			// Load icon.
			SpriteSheet img = FaceCache.getFace(iconId);

			// Draw icon at the left or right edge.
			int x = iconId <= 10 ? 0 : 240 - img.getWidth();
			// Icons with id up to 10 sit at the left screen edge and others at the right, 2 px
			// above the box top.
			int y = posY - img.getHeight() - 2;

			img.draw(g, x, y);
		}

		// Default text settings.
		int x, y;
		x = posX; y = posY;
		int color = 0xffffff;
		int line = 0;

		g.setColor(color);

		if (!compact) {
			x += 3;
			y += 4;

			SpriteSheet glyphs = DataCache.getMap("ascii");

			for (int i = 0; i < visibleChars; i++) {
				char ch = text.charAt(i);

				// Check for format directives.
				if (ch == '(') {
					// Colour markers and double quotes are never drawn and take no space.
					g.setColor(0xfff082); continue;
				} else if (ch == ')') {
					g.setColor(0xffffff); continue;
				} else if (ch == '|' && i >= caretPos) {
					// A bar on the current page pushes x a whole box width right, so the next
					// drawn character fails the wrap test and starts a new line.
					x += boxWidth;
					continue;
				}
				if (ch == '\"') {
					continue;
				}

				if (i < caretPos) {
					continue;
				}

				// Check for newline.
				if (x - posX > boxWidth - 18 - 3) {
					// For the 232 px box a line wraps once the pen is more than 211 px past posX;
					// the wrap that would start a third line ends the page instead.
					x = posX + 3;

					// Don't wrap beyond two lines.
					if (++line >= 2) {
						visibleChars = i + 1; typingDone = false;
						break;
					}

					y += 19;
				}

				// Draw text.
				if (ch > 255) {
					// Characters above 255 use the device font. Each is drawn in dark green at
					// four one-pixel offsets as an outline, then in the current colour, and
					// advances 18 px.
					int prev = g.getColor();
					g.setColor(0x313d21);
					char s = ch;

					g.drawChar(s, x, y + 0 + 1, 0);
					g.drawChar(s, x, y + 0 - 1, 0);
					g.drawChar(s, x + 1, y + 0, 0);
					g.drawChar(s, x - 1, y + 0, 0);


					g.setColor(prev);
					g.drawChar(s, x, y + 0, 0);
					x += 18;
				} else {
					// Other characters are frames of the "ascii" sheet counted from '!' (code 33),
					// 8 px each; the clip is reset to the full screen after every frame.
					int c = ch - 33;
					glyphs.drawFrame(g, c, x, y + 1);
					g.setClip(0, 0, 240, 320);
					x += 8;
				}
			}

			if (typingDone) {
				// Check for new-page signal.
				int len = text.length();
				// The reveal is capped at the text length. Once that is reached, typingDone is
				// cleared so the next frame draws the arrow or the options.
				if (visibleChars < len) {
					// Reveal two more characters.
					visibleChars += 2;
					// Fix newsize to boundaries.
					visibleChars = visibleChars >= len ? len : visibleChars;
				} else {
					typingDone = false;
				}
			} else {
				// Paint flashing indicator.
				if (options == null) {
					// Draw flashing arrow icon.
					SpriteSheet gui = DataCache.getMap("flag");
					// The arrow bobs down and back over 4 px, one step per handleInput call.
					gui.draw(g, 115, 311 + frameCounter % 4);
				} else {
					// Draw options.
					y += 19;
					// Options sit left to right on the line below the second text line; each cell
					// is its text width plus 4 px on each side.
					x = posX + 3;
					for (int i = 0; i < optionList.size(); i++) {
						String str = (String)optionList.elementAt(i);
						int fw = GameUtils.textWidth(str);

						// Draw highlight for option, if it is selected.
						if (i == selectedOption) {
							g.setColor(0x916c48);
							g.fillRect(x, y, fw + 2 * 4, 19);
						}

						// Draw text.
						g.setColor(0x313d21);
						g.drawString(str, x + 4, y + 0 + 1, 0);
						g.drawString(str, x + 4, y + 0 - 1, 0);
						g.drawString(str, x + 4 + 1, y + 0, 0);
						g.drawString(str, x + 4 - 1, y + 0, 0);

						g.setColor(0xffffff);
						g.drawString(str, x + 4, y + 0, 0);

						// Shift offset.
						x += fw + 2 * 4;
					}
				}
			}
		}
		else {
			// Draw text.
			GameUtils.drawText(text, 0, 0, 0, g, (x + 2), (y + 1));
		}

		// Draw border.
		if (compact) {
			// The border is drawn after the text so its corner images sit on top.
			drawTextBorder(g, posX - 2, posY - 2, boxWidth + 4, boxHeight + 4, 0);
		} else {
			drawTextBorder(g, posX, posY, boxWidth, boxHeight, 0);
		}
	}

	/**
	 * Draws four coloured vertical lines just outside each side and the four corner frames of the
	 * "textborder" sheet, pushed outward by padding, then resets the clip to the full screen.
	 */
	public static void drawTextBorder(Graphics g, int x, int y, int w, int h, int padding) {
		// Load images.
		SpriteSheet img = DataCache.getMap("textborder");

		int iw, ih;
		iw = img.getWidth();
		ih = img.getHeight();

		// Draw sides.
		for(int i = 0; i < 4; i++) {
			g.setColor(borderColors[i]);
			g.drawLine(x - padding - 3 + i, 	y + 4,	x - padding - 3 + i, 	y + h - 8);
			g.drawLine(x + w + padding + 2  - i, 	y + 4,	x + w - padding + 2 - i, 	y + h - 8);
		}

		// Draw top-left corner.
		int a, b;
		a = x - padding - 4;
		b = y - padding - 2;
		img.drawFrame(g, 0, a, b);

		// Draw top-right corner.
		a = x + w + padding + 4 - iw;
		b = y - padding - 2;
		img.drawFrame(g, 1, a, b);

		// Draw bottom-left corner.
		a = x - padding - 4;
		b = y + h + 3 + padding - ih;
		img.drawFrame(g, 2, a, b);

		// Draw bottom-right corner.
		a = x + w + padding + 4 - iw;
		b = y + h + 3 + padding - ih;
		img.drawFrame(g, 3, a, b);

		g.setClip(0, 0, 240, 320);
	}

	/**
	 * Fills the interior in muted green, then draws three nested one-pixel rectangles outward, the
	 * middle one lighter than the other two.
	 */
	public static void drawBox(Graphics g, int x, int y, int w, int h, int padding) {
		int plaq = 0x008FA685;
		int bor1 = 0x009CA73A;
		int bor2 = 0x0013340D;
		int bor3 = 0x0013340D;

		int padding2 = padding * 2;

		// Draw main area.
		g.setColor(plaq);
		g.fillRect(x - padding - 1, y - padding + 1, w + padding2 + 2, h + padding2);

		g.setColor(bor2);
		g.drawRect(x - padding - 2, y - padding, w + padding2 + 3, h + padding2 + 0);
		g.setColor(bor1);
		g.drawRect(x - padding - 3, y - padding - 1, w + padding2 + 5, h + padding2 + 2);
		g.setColor(bor3);
		g.drawRect(x - padding - 4, y - padding - 2, w + padding2 + 7, h + padding2 + 4);
	}
}
