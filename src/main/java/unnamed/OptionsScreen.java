/*
 * Runs the title screen in two modes selected by the static inSubmenu flag. While inSubmenu is
 * false, update reads a two-choice sound prompt from soundGrid, sets the volume, switches to the
 * main menu and starts music. While it is true, menu shows five columns: main entries, save slots,
 * a help page, volume levels and connection modes. update acts on the current column, and
 * paintLayer draws the main column and the scrolling help page itself. scrollTimer,
 * scrollDirection and scrollOffset pass scroll state from update to paintLayer.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class OptionsScreen extends Panel {
	private Vector titleItems;
	private Vector slotItems;
	private Vector helpItems;
	private Vector volumeOptions;
	private Vector connectionOptions;
	private Item helpItem;
	private ListMenu menu;
	private String helpText;
	private int scrollOffset;
	private int scrollDirection;
	private int scrollTimer;
	/**
	 * Set to 1 by menu command 9 and to 2 while help scrolls. paintLayer counts it down by one per
	 * drawn frame.
	 */
	private int pendingAction;
	/**
	 * Static, so the value carries over to OptionsScreen instances created later. When it is true,
	 * activation starts the title music at once.
	 */
	public static boolean inSubmenu;
	private int frameCounter;
	private int selectionDelay;
	private Vector soundItems;
	private ListMenu soundGrid;
	private String[] slotLabels;

	public OptionsScreen(ScriptEngine engine) {
		super(engine);
		titleItems = new Vector();
		slotItems = new Vector();
		helpItems = new Vector();
		volumeOptions = new Vector();
		connectionOptions = new Vector();
		helpItem = new Item(0, (byte) 0, "无", "", (short) 0, null, null);
		// The five lists become columns 0 to 4, which update switches on. Each has its own row of
		// layout numbers.
		menu = new ListMenu(new Vector[]{titleItems, slotItems, helpItems, volumeOptions, connectionOptions}, new short[][]{{70, 4, 0, 1, 1, -1, -1}, {104, 3, 0, 1, 0, -1, -1}, {0, 1, 0, 0, 0, -1, -1}, {48, 3, 0, 1, 1, -1, -1}, {48, 2, 0, 1, 1, -1, -1}});
		helpText = GameConfig.pageText;
		soundItems = new Vector();
		soundGrid = new ListMenu(new Vector[]{soundItems}, new short[][]{{80, 2, 0, 1, 1, -1, -1}});
		slotLabels = new String[3];
		GameUtils.fillMenu(titleItems, GameConfig.menuLabels, null, GameConfig.menuTargets);
		GameUtils.fillMenu(slotItems, new String[]{"存档一", "存档二", "存档三"}, null, null);
		helpItem.targetIndex = -1;
		helpItems.addElement(helpItem);
		GameUtils.fillMenu(volumeOptions, new String[]{"关闭", "较小", "较大"}, null, null);
		GameUtils.fillMenu(connectionOptions, new String[]{"直连", "代理"}, null, null);
		GameUtils.fillMenu(soundItems, new String[]{"开启声音", "关闭声音"}, null, null);
		soundGrid.setRow(0, 0);
		menu.padding = 5;
		// Entries 1 to 3 of timestamps belong to the three save slots. Entry 0 is read in update
		// as a 1-based slot number.
		slotLabels[0] = GameUtils.formatTime(engine.timestamps[1]);
		slotLabels[1] = GameUtils.formatTime(engine.timestamps[2]);
		slotLabels[2] = GameUtils.formatTime(engine.timestamps[3]);
	}

	public final void onActiveChanged(boolean isActive) {
		if (isActive) {
			DataCache.loadMap("/other/3.png", "title");
			DataCache.loadMapSized("/other/4.png", "title2", 4);
			DataCache.loadMapSized("/other/5.png", "title3", 4);
			DataCache.loadMapSized("/other/6.png", "title4", 12);
			if (inSubmenu) {
				AudioPlayer.getInstance().play("0.mid", -1);
			}

			// If any of the three record stores exists, the main-menu cursor moves to row 1.
			if (GameUtils.loadStore("record1") != null || GameUtils.loadStore("record2") != null || GameUtils.loadStore("record3") != null) {
				menu.setRow(0, 1);
			}

			Flags.clearFlags();
		} else {
			AudioPlayer.getInstance().stop();
			DataCache.unloadMap("title");
			DataCache.unloadMap("title2");
			DataCache.unloadMap("title3");
			DataCache.unloadMap("title4");
		}
	}

	public final void update() {
		--this.selectionDelay;
		// frameCounter drives the banner animation in paintLayer.
		++this.frameCounter;
		if (!inSubmenu) {
			if (owner.dialog.isClosed()) {
				int command = soundGrid.handleInput();
				int row = soundGrid.rowOf(0);
				// Commands below 2 mean no choice has been made yet, so the prompt stays up.
				if (command < 2) {
					return;
				}
				if (command == ListMenu.SELECT && row == 0) {
					if (GameCanvas.soundSetting == 0) {
						GameCanvas.soundSetting = 1;
					}
					// Row 0 turns sound on. If the setting is 0 it becomes 1, and the volume is
					// the setting times 33, for example setting 2 gives 66. Any other choice
					// mutes.
					AudioPlayer.getInstance().setVolume(GameCanvas.soundSetting * 33);
				} else {
					AudioPlayer.getInstance().setVolume(0);
					GameCanvas.soundSetting = 0;
				}
				inSubmenu = true;
				// At volume 0 this call only records the track, so setVolume can start it later.
				AudioPlayer.getInstance().play("0.mid", -1);
				Flags.clearFlags();
			}
		} else {
			if (owner.dialog.isClosed()) {
				int command = menu.handleInput();
				int column = menu.columnOf(menu.depth);
				int row = menu.rowOf(menu.depth);
				if (column == 0) {
					this.menu.flat = true;
				} else {
					this.menu.flat = false;
				}

				switch (column) {
					case 0:
						if (command == ListMenu.SELECT) {
							// The selected row maps to an action code through
							// GameConfig.menuCommands. Codes 1 and 8 reset the elapsed time and
							// enqueue trigger 0. Codes 2, 3 and 7 preselect a row in the save,
							// volume or connection column. Code 4 enqueues a stage command. Code
							// 10 exits only if the link opens. Code 11 exits.
							switch (GameConfig.menuCommands[row]) {
								case 1:
									GameUtils.setElapsed(0L);
									owner.enqueue(new String[]{"trigger", "0"}, false);
									return;
								case 2:
									// timestamps[0] is treated as 1-based: a value of 2 selects
									// row 1 of the slot column.
									menu.setRow(1, (int) owner.timestamps[0] - 1);
									return;
								case 3:
									menu.setRow(3, GameCanvas.soundSetting);
									return;
								case 4:
									owner.enqueue(new String[]{"stage", String.valueOf(0), String.valueOf(7)}, false);
									return;
								case 5:
								case 6:
								default:
									return;
								case 7:
									menu.setRow(4, GameCanvas.useProxy ? 1 : 0);
									return;
								case 8:
									GameUtils.setElapsed(0L);
									owner.enqueue(new String[]{"trigger", "0"}, false);
									return;
								case 9:
									pendingAction = 1;
									return;
								case 10:
									// Only when openLink reports success does the screen wait one
									// second and exit. Otherwise the case breaks and the screen
									// stays.
									if (owner.host.openLink(GameConfig.linkAddress)) {
										try {
											Thread.sleep(1000L);
										} catch (Exception e) {
										}

										owner.host.exitGame();
										return;
									}
									break;
								case 11:
									owner.host.exitGame();
							}
						}
						break;
					case 1:
						if (command == ListMenu.SELECT) {
							// Rows 0 to 2 load records 1 to 3. A dialog is shown only when
							// loadRecord returns non-null.
							String file = owner.loadRecord(row + 1, null);
							if (file != null) {
								owner.showDialog(-1, 0, file, null, true);
							}
						}
						break;
					case 2:
						// Flag 2 sets direction +1 and flag 3 sets -1, but only while the timer is
						// 0. The timer goes from 3 to 4, and the next paintLayer applies one step
						// and drops it to 1. With no step started, the timer returns to 0.
						if (Flags.getFlag(2) && scrollTimer == 0) {
							scrollDirection = 1;
							scrollTimer = 3;
						} else if (Flags.getFlag(3) && scrollTimer == 0) {
							scrollDirection = -1;
							scrollTimer = 3;
						} else {
							scrollDirection = 0;
						}

						if (scrollDirection != 0) {
							++scrollTimer;
							pendingAction = 2;
						} else {
							scrollTimer = 0;
						}

						if (command == ListMenu.SELECT) {
							menu.pendingSteps = 1;
						}
						break;
					case 3:
						if (command == ListMenu.SELECT) {
							// Rows 0, 1 and 2 give volumes 0, 33 and 66. The title track restarts
							// at the new level. At 0 it is only recorded. soundSetting keeps the
							// row, so the prompt's setting times 33 matches.
							AudioPlayer.getInstance().setVolume(row * 33);
							AudioPlayer.getInstance().stop();
							AudioPlayer.getInstance().play("0.mid", -1);
							GameCanvas.soundSetting = row;
							menu.pendingSteps = 1;
						}
						break;
					case 4:
						if (command == ListMenu.SELECT) {
							// Row 0 selects a direct connection. Any other row sets useProxy.
							GameCanvas.useProxy = row != 0;
							menu.pendingSteps = 1;
						}
				}
			}

		}
	}

	public final void paint(Graphics graphics) {
		graphics.setClip(0, 0, 240, 320);
		if (!inSubmenu) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, 240, 320);
			this.soundGrid.paint(this, graphics);
		} else {
			graphics.setColor(0xFFFFFF);
			graphics.fillRect(0, 0, 240, 320);
			// The title image is drawn behind every column except the help page.
			if (menu.columnOf(menu.depth) != 2) {
				DataCache.getMap("title").draw(graphics, 0, 0);
			}

			menu.paint(this, graphics);
		}
	}

	/**
	 * Returns true when it has drawn the layer itself, which happens for column 0 in the main menu
	 * or for column 2, and false otherwise.
	 */
	public final boolean paintLayer(Graphics graphics, int layer) {
		int column = menu.columnOf(layer);
		if (inSubmenu && column == 0) {
			int index;
			if (menu.depth == 0) {
				// At depth 0, flag 4 selects the previous row and flag 5 the next one.
				if (Flags.getFlag(4)) {
					Flags.clearFlags();
					index = menu.rowOf(0);
					menu.setRow(0, index - 1);
				}

				if (Flags.getFlag(5)) {
					Flags.clearFlags();
					index = menu.rowOf(0);
					menu.setRow(0, index + 1);
				}
			}

			SpriteSheet sheet = DataCache.getMap("title4");
			index = menu.offsetOf(0);
			int y = 74;
			int selected = menu.rowOf(0);

			// Up to four entries are drawn from the scroll offset. The variable y supplies the x
			// position, so entries sit at x 74, 100, 126 and 152, all at y 195. Entry i uses frame
			// 2i when selected and 2i+1 otherwise, and the 12 frames of title4 cover six entries.
			for (int i = index; i < index + 4 && i < titleItems.size(); ++i) {
				if (selected == i) {
					sheet.drawFrame(graphics, i * 2, y, 195);
				} else {
					sheet.drawFrame(graphics, i * 2 + 1, y, 195);
				}

				y += 26;
			}

			sheet = DataCache.getMap("title2");
			// Frames 0 to 3 cycle, each lasting 3 updates. title2 and title3 show the same frame
			// at x 26 and x 193.
			index = frameCounter / 3 % 4;
			sheet.drawFrame(graphics, index, 26, 255);
			sheet = DataCache.getMap("title3");
			sheet.drawFrame(graphics, index, 193, 255);
			graphics.setClip(0, 0, 240, 320);
			return true;
		} else if (column == 2) {
			// With padding 5 this gives width 223, height 307, text x 11, top 7, bar x 236 and
			// 307/19 = 16 visible lines.
			int textWidth = 233 - menu.padding * 2;
			int viewHeight = 317 - menu.padding * 2;
			int textX = menu.padding + 6;
			int viewTop = menu.padding + 2;
			int barX = textX + textWidth + 2;
			int visibleLines = viewHeight / 19;
			// The whole page is redrawn every frame
			pendingAction = 1;
			int lineCount;
			if (pendingAction == 1) {
				graphics.setClip(0, 0, 240, 320);
				graphics.setColor(0);
				graphics.fillRect(0, 0, 240, 320);
				ListMenu.drawPanel(graphics, 4, 2, 232, 315, 0);
				lineCount = GameUtils.drawText(helpText, textWidth - 4, -scrollOffset, 16, graphics, textX, viewTop + 4);
			} else {
				lineCount = GameUtils.drawText(helpText, textWidth - 4, 99, 16, graphics, textX, viewTop + 4);
			}
			if (scrollTimer > 3) {
				scrollOffset += scrollDirection;
				// Keeps scrollOffset between visibleLines - lineCount and 0. For 16 visible lines
				// and 40 text lines the range is -24 to 0. When the text fits, the offset is held
				// at 0.
				if (scrollOffset < visibleLines - lineCount) {
					scrollOffset = visibleLines - lineCount;
				}

				if (scrollOffset > 0) {
					scrollOffset = 0;
				}

				scrollTimer = 1;
			}

			if (pendingAction == 1) {
				graphics.setClip(0, 0, 240, 320);
				graphics.setColor(0x666666);
				graphics.fillRect(barX - 5, viewTop, 3, viewHeight);
				graphics.setColor(0xAAAAAA);
				// For offset -8, height 307 and 40 lines, the thumb top is 61 and its height is
				// 16*307/40 = 122. If the thumb ends within 2 px of the track end, it is stretched
				// to the end to absorb rounding.
				int thumbTop = -scrollOffset * viewHeight / lineCount;
				int thumbHeight = visibleLines * viewHeight / lineCount;
				if (Math.abs(thumbTop + thumbHeight - viewHeight) < 2) {
					thumbHeight = viewHeight - thumbTop;
				}

				graphics.fillRect(barX - 5, viewTop + thumbTop, 3, thumbHeight);
			}

			ListMenu.drawStyledFrame(graphics, 4, 2, 232, 315, 0);
			if (pendingAction > 0) {
				--pendingAction;
			}

			return true;
		}
		return false;
	}

	public final boolean onKey(int layer) {
		// Accepts keys only for layer 0 or the menu's current depth.
		if (layer != 0 && layer != menu.depth) {
			return false;
		} else {
			return true;
		}
	}

	public final void drawItem(Graphics graphics, int index, Object item, int slot, int x, int y) {
		// In the save column, a slot's saved time is drawn 65 px right of its label, but only when
		// that slot's timestamp is positive.
		if (menu.columnOf(menu.depth) == 1 && owner.timestamps[slot + 1] > 0L) {
			GameUtils.drawText(slotLabels[slot], 104, 0, 9, graphics, x + 65, y);
		}
	}
}
