/*
 * Shows words as vertical columns, placed right to left and revealed one character at a time.
 * Callers must call start, then addWord for each word (up to capacity), then layout before update
 * and render. layout raises the engine's overlayCount and fadeCount, and stop lowers them when the
 * hold time ends.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/** Vertical text overlay, revealed one character at a time in columns from right to left. */
public final class TextScroller {
  public ScriptEngine game;
  public StringBuffer text;
  public int x;
  public int y;
  public int wordIndex;
  public int wordCount;
  public int[] wordLengths;
  public int charsInWord;
  public int visibleChars;
  public int charDelay;
  public int tick;
  public boolean finished;
  public boolean active;

  public TextScroller(ScriptEngine engine) {
		game = engine;
		active = false;
  }

  public final void start(int capacity, int delay) {
		wordCount = 0;
		wordLengths = new int[capacity];
		charDelay = delay;
		text = new StringBuffer();
		wordIndex = 0;
		visibleChars = 0;
		charsInWord = 0;
		finished = false;
  }

  public final void layout() {
		int maxLen = 0;
		for (int i = 0; i < wordCount; i++) {
			 maxLen = Math.max(maxLen, wordLengths[i]);
		}
		 // Columns are 28 px wide and characters 20 px tall. Three words of up to 5 characters
		 // give width 84, startX 162, x 139 and y 110.
		 int width = wordCount * 28;
		 int height = maxLen * 20;
		 int startX;
		if ((startX = 240 - (240 - width) / 2) > 240) {
			startX = 240;
		}
		 int startY;
		if ((startY = (320 - height) / 2) < 0) {
			startY = 0;
		}
		x = startX - 23;
		y = startY;
		// A zero delay shows every character at once and holds for 480 ticks instead of 32.
		if (charDelay == 0) {
			visibleChars = text.length();
		 finished = true;
		}
		wordIndex = 0;
		charsInWord = 0;
		tick = 0;
		active = true;
		game.overlayCount++;
		game.fadeCount++;
  }

  public final void addWord(String word) {
		wordLengths[wordCount] = word.length();
		wordCount++;
		text.append(word);
  }

  public final void update() {
	if (!active) {
		return;
	}
	tick++;
	if (finished) {
		if (charDelay == 0 && tick > 480 || charDelay != 0 && tick > 32) {
		stop();
		}
    return;
    }
	if (tick >= charDelay) {
		// Reaching a word's end spends one delay step with no new character, which pauses between
		// columns.
		if (charsInWord >= wordLengths[wordIndex]) {
		charsInWord = 0;
		wordIndex = wordIndex + 1;
		if (wordIndex >= wordCount) {
			finished = true;
		}
		} else {
		visibleChars = visibleChars + 1;
		charsInWord = charsInWord + 1;
		}
		tick = 0;
	}
  }

  public final void render(Graphics graphics) {
		if (!active) {
    return;
    }
		 int word = 0;
		 int cx = x;
		 int cy = y;
		 int inWord = 0;
	for (int index = 0; index < visibleChars; index++) {
    // Characters below the screen or left of it are skipped but still counted, so layout stays
    // aligned.
    if (cy < 320 && cx + 16 > 0) {
    char charAt;
	charAt = text.charAt(index);
    graphics.setColor(3226913);
	graphics.drawChar(charAt, cx, cy + 1, 0);
	graphics.drawChar(charAt, cx, cy - 1, 0);
	graphics.drawChar(charAt, cx + 1, cy, 0);
	graphics.drawChar(charAt, cx - 1, cy, 0);
    graphics.setColor(16777215);
	graphics.drawChar(charAt, cx, cy, 0);
    }
	inWord = inWord + 1;
	if (inWord >= wordLengths[word]) {
		word = word + 1;
		cy = y;
		cx -= 28;
		inWord = 0;
	} else {
		cy += 20;
	}
	}
  }

  private void stop() {
    active = false;
    text = null;
    wordLengths = null;
    game.overlayCount--;
    game.fadeCount--;
  }
}
