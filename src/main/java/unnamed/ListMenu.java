/*
 * Drives a stack of nested lists. handleInput() reads key flags once per frame to move the
 * highlight with key repeat, ask to open the list named by the selected entry, ask to return to
 * the parent, or page the description. paint() draws every open level through a Panel that may
 * take over parts of the drawing. Level changes wait in levelStep and pendingSteps until the start
 * of the next handleInput(), so after SELECT or CANCEL the caller can still query the level acted
 * on. The current level's row, offset and bottom live in fields, parent levels in cursorStack, and
 * each list's last row in savedRows.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// Multi-level list menu with scroll bar and optional description area.
public final class ListMenu {
	/**
	 * One Vector per list id holding Item, Fighter or ItemRef entries; an entry's targetIndex
	 * names the list opened when it is selected.
	 */
	private Vector[] items; // items collection
	// Per-list settings: width, visible rows, description rows, restore row flag, alignment, x, y.
	private short[][] settings;
	public int cellWidth, cellHeight; // width, height of list
	public int cellX, cellY; // x-position, y-position
	public int indent; // description rows
	public int padding = 5; // define list padding
	public int scrollBarWidth;

	private int textHeight = 0;
	public int scrollOffset = 0;

	public int depth;
	private int cursor; // current list
	private int offset; // first visible row
	private int row;

	/**
	 * Four ints per level, so 20 entries hold depths 0 to 4. The current level's row is copied in
	 * on each handleInput, but its offset and bottom are written only when a deeper level is
	 * opened.
	 */
	private int[] cursorStack = new int[20]; // list, row, offset and bottom for each level
	private boolean[] shadedItems = new boolean[20]; // shaded items flags
	/**
	 * Last selected row per list id, kept across closes and used for lists whose restore flag is
	 * set.
	 */
	private int[] savedRows; // selected item indices

	/**
	 * Levels to close at the next handleInput, one per step, after any queued levelStep.
	 */
	public int pendingSteps;
	public boolean wrapEnabled;
	public boolean flat;
	public boolean smallScreen;

	public static int theme;

	/**
	 * Row a list opens on: its saved row when its restore flag is set, otherwise 0.
	 */
	private int restoreRow(int id) {
		return (settings[id][3] == 0) ? 0 : savedRows[id];
	}

	/**
	 * Returns to the first list at depth 0 and drops queued level changes; fixWindow then moves
	 * the window to the restored row.
	 */
	public final void reset() {
		// Reset to start.
		cursor = depth = 0; cursorStack[0] = 0; cursorStack[1] = 0;
		// Reset actions.
		levelStep = pendingSteps = 0;
		// Reset display.
		row = restoreRow(cursor);
		fixWindow();
	}

	// Query functions.
	public final int columnOf(int depth) { return cursorStack[depth * 4]; }
	public final Vector itemsOf(int depth) { return items[cursorStack[depth * 4]]; }
	public final int rowOf(int depth) { return cursorStack[depth * 4 + 1]; }
	/**
	 * An ItemRef is resolved to its definition through DataCache; an empty list yields null.
	 */
	public final Object itemAt(int depth) {
		Vector list;
		if ((list = items[cursorStack[depth * 4]]).size() > 0) {
			Object obj = list.elementAt(cursorStack[depth * 4 + 1]);
			if (obj instanceof ItemRef) {
				obj = DataCache.getItemDef(((ItemRef)obj).itemId);
			}
			return obj;
		} else {
			return null;
		}
	}
	/**
	 * The same list can be open at several depths, so every stack entry showing it gets the new
	 * row; the live row and window change only when it is the current list.
	 */
	public final void setRow(int id, int row) {
		// Find all instances of this view row within the stack, and update it.
		for (int i = 0; i <= depth; i++) {
			if (id == cursorStack[i * 4]) {
				cursorStack[i * 4 + 1] = row;
			}
		}
		// Save current position.
		savedRows[id] = row;
		// If the view row corresponds to the current view, also update it.
		if (cursor == id) {
			this.row = row;
			fixWindow();
		}
	}

	/**
	 * The current level's offset lives in a field and reaches the stack only on descent, so the
	 * stack copy would be stale for it.
	 */
	public final int offsetOf(int depth) {
		if (depth == this.depth) {
			return offset;
		}

		return cursorStack[depth * 4 + 2];
	}

	public final void setMarked(int depth, boolean isMarked) { shadedItems[depth] = isMarked; }
	public final boolean isMarked(int depth) { return shadedItems[depth]; }

	// Construct and initialize.
	public ListMenu(Vector[] items, short[][] data) {
		// Set target items.
		this.items = items;
		this.settings = data;

		// Initialize saved rows.
		savedRows = new int[items.length];

		// Reset.
		reset();
	}

	// Results of handleInput.
	public final static int NONE = 0;
	public final static int SCROLL = 1;
	public final static int SELECT = 2;
	public final static int CANCEL = 3;

	private int levelStep;
	private int targetList;
	private int bottom;

	private int upPhase;
	private int upHold;
	private int downPhase;
	private int downHold;

	/**
	 * Applies the level change queued by the previous handleInput. Descending saves the window and
	 * pushes targetList with its restored row and a fresh window; a negative targetList leaves the
	 * menu in place. Ascending clears the level's shading and pops the parent's row, offset and
	 * bottom. Both reset the description scroll.
	 */
	private void updatePos() {
		if (levelStep > 0 && targetList >= 0) {
			// Save previous level.
			cursorStack[depth * 4 + 2] = offset;
			cursorStack[depth * 4 + 3] = bottom;
			// Move down a level.
			cursor = targetList;
			depth++;

			// Restore level.
			row = restoreRow(cursor);
			cursorStack[depth * 4] = cursor;
			cursorStack[depth * 4 + 1] = row;
			offset = 0; fixWindow();
		}

		if (levelStep < 0) {
			// Reset shaded state.
			setMarked(depth, false);
			// Move up a level.
			cursor = cursorStack[--depth * 4];
			row = cursorStack[depth * 4 + 1];
			offset = cursorStack[depth * 4 + 2];
			bottom = cursorStack[depth * 4 + 3];
		}

		levelStep = 0;

		// Reset scroll position.
		scrollOffset = 0;
	}

	private void updateRow(int dir) {
		// Wraps around the list: with 5 rows, moving up from row 0 gives (0 - 1 + 5) % 5 = 4. Only
		// called for non-empty lists.
		row = (row + dir + items[cursor].size()) % items[cursor].size();
		fixWindow();

		// Reset scroll position.
		scrollOffset = 0;
	}

	/**
	 * Keeps row inside the list and keeps a window [offset, bottom) of visible-row height around
	 * it. With 4 visible rows, 10 items, offset 0 and row 7, bottom becomes 8 and offset 4; moving
	 * to row 2 then sets offset 2 and bottom 6.
	 */
	private void fixWindow() {
		// Fix bounds.
		int nc = items[cursor].size();
		// Fix position within bounds.
		if (row < 0) row = nc - 1;
		if (row > nc - 1) row = 0;
		// Fix window offset beyond top of list.
		if (offset <= 0) { offset = 0; bottom = settings[cursor][1]; }
		// Pulls the window back up when the list has shrunk below its bottom.
		while (offset > 0 && nc < bottom) { offset--; bottom = offset + settings[cursor][1]; }
		// Scroll window upwards with cursor.
		if (row < offset) { offset = row; bottom = offset + settings[cursor][1]; }
		// Scroll window downwards with cursor.
		if (row >= bottom) { bottom = row + 1; offset = bottom - settings[cursor][1]; }
	}

	public final int handleInput() {
		// Queued changes run before keys are read. With levelStep 0 and pendingSteps 2, the first
		// pass only turns one step into levelStep -1. The next two passes each pop a level,
		// leaving levelStep 0.
		while (levelStep != 0 || pendingSteps > 0) {
			updatePos();
			if (pendingSteps > 0 ) { pendingSteps--; levelStep = -1; }
		}

		fixWindow();

		// Keeps the stack's copy of the current row in step for rowOf and itemAt.
		cursorStack[depth * 4 + 1] = row;

		if (items[cursor].size() > 0) {
			// Move on first press, then repeat after a short delay.
			if (Flags.getFlag(2) || (wrapEnabled && Flags.getFlag(4))) {
				// A held key moves on the first frame, again on the seventh, then every third
				// frame. upPhase cycles 1, 2, 0, and upHold, counting from the third frame, must
				// pass 3 before the phase may leave 2. Releasing resets both counters.
				if (upPhase < 2 || ++upHold > 3) upPhase = ++upPhase % 3;
				if (upPhase == 1) { updateRow(-1); return SCROLL; }
			} else upPhase = upHold = 0;
			// Down repeats the same way with its own counters; up is checked first and returns
			// early when it moves.
			if (Flags.getFlag(3) || (wrapEnabled && Flags.getFlag(5))) {
				if (downPhase < 2 || ++downHold > 3) downPhase = ++downPhase % 3;
				if (downPhase == 1) { updateRow(1); return SCROLL; }
			} else downPhase = downHold = 0;

			if (Flags.getFlag(6)) {
				Flags.clearFlags();
				// Descend into the list linked by the selected item.
				levelStep = 1;
				Object obj;
				// Any entry that is neither Fighter nor Item is taken to be an ItemRef.
				if ((obj = items[cursor].elementAt(row)) instanceof Fighter) {
					targetList = ((Fighter)obj).targetIndex;
				} else if (obj instanceof Item) {
					targetList = ((Item)obj).targetIndex;
				} else {
					targetList = DataCache.getItemDef(((ItemRef)obj).itemId).targetIndex;
				}
				// Store row.
				savedRows[cursor] = row;
				// The descent itself happens at the start of the next handleInput, so the caller
				// can still read the selected entry at the current depth.
				return SELECT;
			}
		}

		// At depth 0 this only reports CANCEL; deeper, the parent level is restored on the next
		// call.
		if (Flags.getFlag(7)) {
			Flags.clearFlags();
			// If this is a sub-menu, move level.
			if (depth > 0) levelStep = -1;
			// Store row.
			savedRows[cursor] = row;
			return CANCEL;
		}

		// Pages the description by its row count and goes back to the top once the next page would
		// start at or past textHeight, the height last returned when the description was drawn.
		if (Flags.getFlag(9)) {
			Flags.clearFlags();
			// Page through the description text.
			if (scrollOffset + settings[depth][2] < textHeight) scrollOffset += settings[depth][2];
			else scrollOffset = 0;
			return SCROLL;
		}

		return NONE;
	}

	/**
	 * Screen size is 176x220 when smallScreen is set, else 240x320; it is used for centring and
	 * for clip resets in the item loop.
	 */
	public final void paint(Panel renderer, Graphics g) {

		int cols, rows;

		if (smallScreen) {
			cols = 176;
			rows = 220;
		}

		else {
			cols = 240;
			rows = 320;
		}

		// An exception while drawing is printed and ends drawing of any remaining levels for this
		// frame.
		try {
			for (int i = 0; i <= depth; i++) {
				// Levels are drawn from the root up, each only if the renderer's onKey accepts it.
				// The current level uses the live fields; lower levels use their saved stack
				// values.
				if (renderer.onKey(i)) {
					int list = cursorStack[i * 4];
					int row = (i == depth) ? this.row : cursorStack[i * 4 + 1];
					int offset = (i == depth) ? this.offset : cursorStack[i * 4 + 2];
					int bottom = (i == depth) ? this.bottom : cursorStack[i * 4 + 3];

					Vector items = this.items[list];

					cellWidth = this.settings[list][0];
					// Height is visible rows times 19 px plus, when there are description rows,
					// those rows and two paddings: 6 visible rows and 2 description rows with
					// padding 5 give 114 + 38 + 10 = 162.
					cellHeight = this.settings[list][1] * 19;
					indent = this.settings[list][2];
					if (indent != 0) {
						cellHeight += indent * 19 + padding * 2;
					}
					cellX = this.settings[list][5];
					cellY = this.settings[list][6];

					if (cellX == -1) { cellX = (cols - cellWidth) / 2; }
					if (cellY == -1) { cellY = (rows - cellHeight) / 2; }

					// Perform rendering.
					Object obj = null;
					// A true result from paintLayer means the renderer drew this level itself, so
					// the default panel, items and frame are skipped.
					if (renderer.paintLayer(g, i)) {
					} else {
						if (!flat) {
							drawPanel(g, cellX, cellY, cellWidth, cellHeight, padding);
						}


						// Calculate scrollbar metrics.
						scrollBarWidth = (items.size() > this.settings[list][1]) ? 5 : 0;
						// A scroll bar appears only when entries outnumber visible rows; 5 px of
						// width is reserved but the bar is 3 px wide.
						if (scrollBarWidth > 0) {
							int sx = cellX + cellWidth;
							if (flat) { sx -= 3; }
							int sh = this.settings[list][1] * 19;

							g.setColor(0x00666666);
							g.fillRect(sx, cellY, 3, sh);

							g.setColor(0x00aaaaaa);
							int pw = 3; int ph = sh;
							// The thumb scales offset and visible rows by bar height over entry
							// count. With 4 visible rows (76 px), 10 entries and offset 6, the top
							// is 45 and the length 30, stretched to 31 to meet the bar's end.
							int py = offset * ph / items.size();
							ph = this.settings[list][1] * ph / items.size();
							if (Math.abs(py + ph - sh) < 2) { ph = sh - py; }
							g.fillRect(sx, cellY + py, pw, ph);
						}

						// Render items.
						for (int j = offset, k = 0; j < items.size() && j < bottom; j++, k++) {
							// Retrieve item properties.
							int ty = k * 19 + 1;
							int tx = cellX + 3;
							int tl = cellY + ty;

							// Render item.
							Object item = items.elementAt(j);
							if (item instanceof ItemRef) {
								item = DataCache.getItemDef(((ItemRef)item).itemId);
							}



							// Fill item highlight.
							boolean fh = row == j || shadedItems[i];
							// Shading a level highlights every one of its rows; the last
							// highlighted entry becomes the description source.
							if (fh) {
								drawMenuBar(g, cellX, cellY + ty - 1, this.settings[list][0] - scrollBarWidth - 2);
								obj = item;
							}


							g.setColor(0xffffff);
							// handleItem returning true replaces the default name drawing;
							// drawItem below is still called for every entry.
							if (renderer.handleItem(g, i, item, j, tx, tl)) {
							} else {
								int ih = 0;

								// Default drawing assumes an Item or a Fighter. An Item's first
								// effects value picks its icon frame and shifts the name 18 px
								// right.
								String name = (item instanceof Item) ? ((Item)item).name : ((Fighter)item).title;
								short[] sf = (item instanceof Item) ? ((Item)item).effects : null;
								if (sf != null) {
									SpriteSheet img = DataCache.getMap("itemicon");
									img.drawFrame(g, sf[0], tx - 1, tl + 1);
									g.setClip(0, 0, cols, rows);
									ih = 18;
								}


								// Alignment 0 is left; anything else centres the name in the width
								// left beside the scroll bar.
								if (this.settings[list][4] == 0) {
									GameUtils.drawText(name, 999, 0, 99, g, tx + ih, tl);
								} else {
									int itd = (cellWidth - scrollBarWidth - GameUtils.textWidth(name)) / 2;
									GameUtils.drawText(name, 999, 0, 99, g, cellX + itd + 1, tl);
								}
							}

							renderer.drawItem(g, i, item, j, tx, tl);
						}


						// Display description.
						if (obj != null && indent > 0) {
							// Retrieve row attributes.
							int dy = cellY + this.settings[list][1] * 19 + 3;
							// Render description row.
							if (!flat) {
								int inset = 4;
								g.setColor(0x9dbea0);
								g.drawLine(cellX - inset, dy + 1, cellX + cellWidth + inset - 1, dy + 1);
							}

							String desc = (obj instanceof Item) ? ((Item)obj).desc : null;



							// Only Items carry a description; textHeight from drawText feeds the
							// paging in handleInput.
							if (desc != null) {
								int dh = 6;
								g.setColor(0xffffff);
								// Render description.
								textHeight = GameUtils.drawText(desc, this.settings[list][0] - 4, scrollOffset, (int)this.settings[list][2], g, cellX + 3, dy + dh - 1);
							}
						}

						// Borders are drawn last so their corners overlap the panel and the
						// highlight.
						if (!flat) {
							// Render borders.
							drawStyledFrame(g, cellX, cellY, cellWidth, cellHeight, padding);
						}
					}
				}
			}
		} catch (Exception e) { e.printStackTrace(); }
	}

	/**
	 * Places the four corner frames of the "border" sheet padding + 4 px left and right of the
	 * area, padding + 2 px above it, and reaching padding + 3 px below it. Theme 0 uses frames 4
	 * to 7, theme 1 frames 0 to 3, and any other theme top frames 0 and 1 with bottom frames 6 and
	 * 7.
	 */
	public static void drawStyledFrame(Graphics g, int x, int y, int width, int height, int padding) {
		SpriteSheet frames = DataCache.getMap("border");
		int width2 = frames.getWidth();
		int height2 = frames.getHeight();
		int mtl = 4, mtr = 5, mbl = 6, mbr = 7;


		switch (theme) {
			case 0: {
				mtl = 4; mtr = 5; mbl = 6; mbr = 7;
				break;
			}
			case 1: {
				mtl = 0; mtr = 1; mbl = 2; mbr = 3;
				break;
			}
			default: {
				mtl = 0; mtr = 1; mbl = 6; mbr = 7;
				break;
			}
		}

		int a = x - padding - 4;
		int b = y - padding - 2;
		frames.drawFrame(g, mtl, a, b);

		a = x + width + padding + 4 - width2;
		b = y - padding - 2;
		frames.drawFrame(g, mtr, a, b);

		a = x - padding - 4;
		b = y + height + 3 + padding - height2;
		frames.drawFrame(g, mbl, a, b);

		a = x + width + padding + 4 - width2;
		b = y + height + 3 + padding - height2;
		frames.drawFrame(g, mbr, a, b);

		g.setClip(0, 0, 240, 320);
	}

	private static int[] frameColors = { 0x00424d28, 0x00c9d7a4, 0x005e6c39, 0x0055572f, 0x003e4018, 0x002c3e26, 0x005e6c39 };

	/**
	 * Corners are placed as in drawStyledFrame but chosen per call by f. Value 0 draws only
	 * corners 4 to 7. Value 1 adds seven-line colour bands along the top and bottom edges, with
	 * corners 0 to 3. Other values add only the top band, with corners 0, 1, 6 and 7.
	 */
	public static void drawFrame(Graphics g, int x, int y, int w, int h, int padding, int f) {
		SpriteSheet img = DataCache.getMap("border");
		int iw, ih;
		iw = img.getWidth();
		ih = img.getHeight();

		int mtl = 4, mtr = 5, mbl = 6, mbr = 7;
		switch (f) {
			case 0: {
				break;
			}
			case 1: {
				mtl = 0; mtr = 1; mbl = 2; mbr = 3;

				// Draw main area.
				g.setClip(0, 0, 240, 320);
				for(int i = 0; i < 7; i++) {
					g.setColor(frameColors[i]);
					g.drawLine(x - padding, y - padding - 2 + i, x + w + padding, y - padding - 2 + i);
					g.drawLine(x - padding, y + h + padding + 2 - i, x + w + padding, y + h + padding + 2 - i);
				}
				break;
			}
			default: {
				mtl = 0; mtr = 1; mbl = 6; mbr = 7;
				g.setClip(0, 0, 240, 320);
				for(int i = 0; i < 7; i++) {
					g.setColor(frameColors[i]);
					g.drawLine(x - padding, y - padding - 2 + i, x + w + padding, y - padding - 2 + i);
				}
				break;
			}
		}


		// Draw top-left corner.
		int a = x - padding - 4;
		int b = y - padding - 2;
		img.drawFrame(g, mtl, a, b);

		// Draw top-right corner.
		a = x + w + padding + 4 - iw;
		b = y - padding - 2;
		img.drawFrame(g, mtr, a, b);

		// Draw bottom-left corner.
		a = x - padding - 4;
		b = y + h + 3 + padding - ih;
		img.drawFrame(g, mbl, a, b);

		// Draw bottom-right corner.
		a = x + w + padding + 4 - iw;
		b = y + h + 3 + padding - ih;
		img.drawFrame(g, mbr, a, b);

		g.setClip(0, 0, 240, 320);
	}

	private static int[] panelColors = { 0x00434623, 0x009dbea0, 0x00434623 };

	/**
	 * Fills the area plus padding in muted green, then draws three one-pixel lines along each side
	 * outside the padding, coloured dark, light, dark from the outside in.
	 */
	public static void drawPanel(Graphics g, int x, int y, int w, int h, int padding) {
		int padding2 = padding * 2;

		// Draw main area.
		g.setColor(0x008FA685);
		g.fillRect(x - padding - 1, y - padding + 1, w + padding2 + 2, h + padding2);
		for (int i = 0; i < 3; i++) {
			g.setColor(panelColors[i]);

			// Draw top border line.
			g.drawLine(x, y - padding - 2 + i, x + w, y - padding - 2 + i);

			// Draw bottom border line.
			g.drawLine(x, y + h + padding + 2 - i, x + w, y + h + padding + 2 - i);

			// Draw left border line.
			g.drawLine(x - 4 - padding + i, y, x - 4 - padding + i, y + h);

			// Draw right border line.
			g.drawLine(x + w + 3 + padding - i, y, x + w + 3 + padding - i, y + h);
		}
	}

	/**
	 * Clips to the bar so its highlight image, drawn twice side by side, is cut to width + 3 px.
	 * End caps come from frames 0 and 1 of "menub2", and the clip is reset to the full screen
	 * afterwards.
	 */
	public static void drawMenuBar(Graphics g, int x, int y, int width) {
		SpriteSheet img = DataCache.getMap("menub1");
		SpriteSheet img2 = DataCache.getMap("menub2");

		g.setClip(x - 1, y, width + 3, 20);

		// Draw highlight.
		g.drawImage(img.image, x, y, 0);
		g.drawImage(img.image, x + img.getWidth(), y, 0);
		// Draw borders.
		img2.drawFrame(g, 0, x - 1, y);
		img2.drawFrame(g, 1, x + width, y);

		g.setClip(0, 0, 240, 320);
	}

}
