/*
 * Drives a layered menu panel built on one ListMenu whose eleven columns hold the main entries, a
 * hero's five equipment slots, item lists, magic lists, equipment choices, target heroes, a
 * two-row confirm, a tip row, a scrolling text page, three save slots and three volume rows. Each
 * update reads one input event and acts on the column at the current depth. Before the menu
 * descends, it refills the Vector that the next column will show. paint hands this panel to
 * ListMenu.paint, and paintLayer, handleItem and drawItem choose their drawing by the column at
 * each layer. onActiveChanged(true) loads the sprite sheets that the paint code looks up by key
 * and builds the mission text; onActiveChanged(false) releases both.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class EquipScreen extends Panel {
	/**
	 * Panel size in pixels. paint draws the panel translated by (32, 50) inside a 240 by 320 clip,
	 * and every coordinate in the paint methods is relative to the panel's top-left corner.
	 */
	private int width = 176;
	private int height = 220;
	private Vector mainMenuItems = new Vector();
	private Vector tipItems = new Vector();
	private Vector equipSlots = new Vector();
	private Vector itemSlots = new Vector();
	private Vector magicSlots = new Vector();
	private Vector equipChoices = new Vector();
	private Vector charTargets = new Vector();
	private Vector confirmOptions = new Vector();
	private Vector commandItems = new Vector();
	private Vector saveSlots = new Vector();
	private String[] saveLabels = new String[3];
	private Vector volumeOptions = new Vector();
	/**
	 * Indexes into owner.players. selectedHero serves the column 7 detail page and selectedSlot
	 * the equipment columns 1 and 4. selectedTarget serves the magic column 3 and is the caster in
	 * column 5. selectedItemTab indexes itemGroups instead.
	 */
	private int selectedHero;
	private int selectedSlot;
	private int selectedItemTab;
	private int selectedTarget;
	/**
	 * Column i of the menu shows the i-th Vector here. update and the paint callbacks switch on
	 * these column numbers, so this order must stay in step with them. Each short row holds that
	 * column's layout settings for ListMenu.
	 */
	private ListMenu menuState = new ListMenu(
		new Vector[] { this.mainMenuItems, this.equipSlots, this.itemSlots, this.magicSlots, this.equipChoices, this.charTargets, this.confirmOptions, this.tipItems, this.commandItems, this.saveSlots, this.volumeOptions },
		new short[][] { { 33, 8, 0, 1, 1, 4, 12 }, { 152, 4, 2, 1, 0, -1, -1 }, { 152, 4, 2, 1, 0, -1, -1 }, { 152, 4, 2, 1, 0, -1, -1 }, { 152, 4, 2, 0, 0, -1, -1 }, { 119, 3, 0, 0, 0, -1, -1 }, { 48, 2, 0, 0, 1, -1, -1 }, { 48, 1, 0, 0, 1, -1, -1 }, { 0, 1, 0, 0, 0, -1, -1 }, { 104, 3, 0, 1, 0, -1, -1 }, { 48, 3, 0, 1, 1, -1, -1 } });
	/**
	 * One id group per item tab, four tabs in all. refreshItems hands the chosen group to
	 * collectActiveItems, and paintItemTabs draws one icon per group.
	 */
	private short[][] itemGroups = new short[][] { { 0, 1, 2, 3 }, { 10, 11, 12, 13, 14 }, { 15 }, { 30 } };
	/**
	 * One group per equipment slot, indexed by equipSlotIndex (rows 0 to 4 of the slot list) when
	 * refreshSlots lists the items that fit that slot.
	 */
	private short[][] slotGroups = new short[][] { { 10 }, { 11 }, { 12 }, { 13 }, { 14 } };
	/**
	 * Shared placeholder for an empty equipment slot. handleItem compares rows against it by
	 * reference to skip drawing an icon.
	 */
	private Item emptyItem;
	private String unequipLabel = "\u5378\u4e0b\u5f53\u524d\u7684\u88c5\u5907";
	/**
	 * Always inserted as row 0 of the equipment choices. Column 4 treats row 0 as taking off the
	 * current piece, and drawItem recognises this entry by its name to leave out the count.
	 */
	private Item unequipItem;
	private String[] slotTypeLabels = new String[] { "(\u6b66\u5668)", "(\u8863\u7269)", "(\u9996\u9970)", "(\u8170\u5e26)", "(\u978b\u5177)" };
	/**
	 * Slot row chosen in column 1, from 0 to 4. It indexes both Fighter.equipment and slotGroups.
	 */
	private int equipSlotIndex = 0;
	private String[] tabNames = new String[] { "\u4efb\u52a1", "\u5c5e\u6027", "\u88c5\u5907", "\u9b54\u6cd5", "\u9053\u5177", "\u5b58\u6863", "\u8bfb\u6863", "\u97f3\u91cf", "\u9000\u51fa" };
	private int frameCount;
	/**
	 * Stat amounts from the worn piece and from the highlighted choice, indexed by the stat ids
	 * stored in item effects. Any such id must be below 19.
	 */
	private int[] ownStats = new int[19];
	private int[] compareStats = new int[19];
	/**
	 * State for the column 8 text page. scrollY is the zero-or-negative text offset and scrollDir
	 * the step per move. scrollTimer paces moves between update and paintScrollList, and
	 * scrollBarTimer counts down the frames the bar stays drawn.
	 */
	private int scrollY;
	private int scrollDir;
	private int scrollTimer;
	private int scrollBarTimer;
	private String description;
	/**
	 * Stage of the slot unlock sequence: 0 when idle, 1 to 3 while handleSaveStep walks its
	 * dialogs. saveSlotIndex is 1-based, equal to the save-list row plus one.
	 */
	private int saveStep = 0;
	private int saveSlotIndex = 0;

	public EquipScreen(ScriptEngine engine) {
		super(engine);
		// Both placeholders are built once and reused. refreshEquipSlots writes targetIndex onto
		// the shared emptyItem each time it rebuilds the slot list.
		this.emptyItem = new Item(0, (byte) 0, "", "", (short) 0, null, null);
		this.unequipItem = new Item(0, (byte) 0, this.unequipLabel, "", (short) 0, null, new short[] { 120 });
		// Main entries come from tabNames, each with one icon number. Their rows match the tests
		// in update's column 0: 2 fills the equipment slots, 3 the magic list, 4 the item list, 5
		// and 6 the save labels, 7 the volume row.
		GameUtils.fillMenu(this.mainMenuItems, this.tabNames, null, new int[] { 8, 7, 1, 3, 2, 9, 9, 10, 6 });
		GameUtils.fillMenu(this.confirmOptions, new String[] { "\u786e\u5b9a", "\u53d6\u6d88" }, null, null);
		GameUtils.fillMenu(this.tipItems, new String[] { "" }, null, new int[] { -1 });
		// padding also sets the geometry of the scrolling text page in paintScrollList.
		this.menuState.padding = 5;
		GameUtils.fillMenu(this.saveSlots, new String[] { "\u5b58\u6863\u4e00", "\u5b58\u6863\u4e8c", "\u5b58\u6863\u4e09" }, null, new int[] { 6, 6, 6 });
		GameUtils.fillMenu(this.volumeOptions, new String[] { "\u5173\u95ed", "\u8f83\u5c0f", "\u8f83\u5927" }, null, null);
		this.visible = false;
	}

	@Override
	public final void onActiveChanged(boolean active) {
		// Activation resets the menu to its root and pulls stored hero indexes back into range.
		// With an empty party they become -1.
		if (active) {
			this.menuState.reset();
			this.menuState.smallScreen = true;
			int heroCount = this.owner.players.size();
			if (this.selectedHero >= heroCount) {
				this.selectedHero = heroCount - 1;
			}
			if (this.selectedSlot >= heroCount) {
				this.selectedSlot = heroCount - 1;
			}
			if (this.selectedTarget >= heroCount) {
				this.selectedTarget = heroCount - 1;
			}
			// Sheets are cached under string keys that the paint methods look up. The same keys
			// are unloaded below, so a key added here needs a matching unloadMap.
			DataCache.loadMap("/other/28.png", "mainback");
			DataCache.loadMapSized("/other/29.png", "mainflag", 2);
			DataCache.loadMapRegion("/other/31.png", "statebar", 64, 8);
			DataCache.loadMapSized("/other/41.png", "statenum", 11);
			DataCache.loadMapRegion("/other/21.png", "menuflag", 16, 16);
			DataCache.loadMapRegion("/other/22.png", "property", 38, 16);
			DataCache.loadMapSized("/other/33.png", "menuselect", 2);
			DataCache.loadMapSized("/other/34.png", "menunumber", 10);
			DataCache.loadMap("/other/35.png", "faceback");
			DataCache.loadMapRegion("/other/39.png", "mainfont", 30, 16);
			DataCache.loadMapSized("/other/51.png", "itemface", 8);
			DataCache.loadMap("/other/47.png", "gold");
			DataCache.loadMapSized("/other/30.png", "udarrow", 2);
			DataCache.loadMap("/other/6.png", "menuborder");
			// Mission text is built once per activation, so changes to missions while the panel is
			// open do not reach the text page.
			this.buildDescription();
		} else {
			this.menuState.smallScreen = false;
			DataCache.unloadMap("mainback");
			DataCache.unloadMap("mainflag");
			DataCache.unloadMap("statebar");
			DataCache.unloadMap("statenum");
			DataCache.unloadMap("menuflag");
			DataCache.unloadMap("property");
			DataCache.unloadMap("menuselect");
			DataCache.unloadMap("menunumber");
			DataCache.unloadMap("faceback");
			DataCache.unloadMap("mainfont");
			DataCache.unloadMap("itemface");
			DataCache.unloadMap("gold");
			DataCache.unloadMap("udarrow");
			DataCache.unloadMap("menuborder");
			this.description = null;
		}
		// Restarting the counter also restarts the blink, bob and stripe animations, which are
		// derived from it.
		this.frameCount = 0;
	}

	/**
	 * Rebuilds the five-row slot list from target.equipment, where an id of 0 or less means an
	 * empty slot shown by emptyItem. targetIndex is written onto the item definitions themselves,
	 * so the value 4 is shared with any other list holding the same definition.
	 */
	private void refreshEquipSlots(Fighter target) {
		this.equipSlots.removeAllElements();
		for (int i = 0; i < 5; i++) {
			Item item = this.emptyItem;
			if (target.equipment[i] > 0) {
				item = DataCache.getItemDef(target.equipment[i]);
			}
			item.targetIndex = 4;
			this.equipSlots.addElement(item);
		}

	}

	/**
	 * Fills itemSlots with the refs of one tab group. It then drops entries whose every copy is
	 * worn (count equal to equipped) and sets targetIndex to -1 on items of kind above 4. Kinds 0
	 * to 4 keep whatever targetIndex they had.
	 */
	private void refreshItems(int group) {
		DataCache.collectActiveItems(this.itemGroups[group], this.itemSlots, 5);
		for (int j = 0; j < this.itemSlots
				.size(); j++) {
			label41: {
				Item item;
				if ((item = DataCache.getItemDef(((ItemRef) this.itemSlots
						.elementAt(j)).itemId)).count == item.equipped) {
					// j-- makes the loop revisit the index that the next element has shifted into.
					this.itemSlots.removeElementAt(j--);
				} else {
					if (item.kind <= 4) {
						break label41;
					}
					item.targetIndex = -1;
				}
			}
		}
	}

	/**
	 * Lists target.moves and sets targetIndex to -1 on a spell when its effects[2] exceeds the
	 * caster's stat 5, when the caster is knocked out, or when its kind is above 23. For example,
	 * effects[2] of 12 with stat 5 at 10 gives -1. Spells that pass keep their earlier
	 * targetIndex.
	 */
	private void refreshMagic(Fighter target) {
		DataCache.collectItems(target.moves, this.magicSlots, 5);
		for (int i = 0; i < this.magicSlots
				.size(); i++) {
			Item item;
			if ((item = DataCache.getItemDef(((ItemRef) this.magicSlots
					.elementAt(i)).itemId)).effects[2] > target.getStat(5, 0)) {
				item.targetIndex = -1;
			}
			if (target.knockedOut || item.kind > 23) {
				item.targetIndex = -1;
			}
		}
	}

	/**
	 * Keeps an item when its effects[1] is 0 or equals target.equipClass, and at least one copy is
	 * not worn; an item with count 2 and equipped 2 is removed. The unequip entry then goes in
	 * front, so row 0 is always that entry and real choices start at row 1.
	 */
	private void refreshSlots(Fighter target, int group) {
		DataCache.collectActiveItems(this.slotGroups[group], this.equipChoices,
				-1);
		for (int j = 0; j < this.equipChoices.size(); j++) {
			Item item;
			short slot;
			if (((slot = (item = DataCache
					.getItemDef(((ItemRef) this.equipChoices.elementAt(j)).itemId)).effects[1]) == 0 || slot == target.equipClass)
					&& item.count != item.equipped) {
				continue;
			}
			this.equipChoices.removeElementAt(j--);
		}
		this.equipChoices.insertElementAt(this.unequipItem, 0);
	}

	/**
	 * Mode 0 takes every hero, mode 1 only heroes not knocked out, mode 2 only knocked-out heroes.
	 * update picks mode 2 when an item or spell has kind % 4 above 1, and mode 1 otherwise.
	 */
	private void filterTargets(int mode) {
		this.charTargets.removeAllElements();
		for (int j = 0; j < this.owner.players.size(); j++) {
			Fighter fighter = (Fighter) this.owner.players.elementAt(j);
			if (mode == 0 || mode == 1 && !fighter.knockedOut
					|| mode == 2 && fighter.knockedOut) {
				fighter.targetIndex = -1;
				this.charTargets.addElement(fighter);
			}
		}
	}

	/**
	 * Walks missions from last to first. Each entry gets '# ' followed by '???' for value 0, the
	 * text in round brackets for value 1, the text in square brackets for value 2, or nothing for
	 * any other value. A '|' goes between entries, not after the first mission, which is written
	 * last. Missions A (value 1) then B (value 2) give '# [B]|# (A)'.
	 */
	private void buildDescription() {
		StringBuffer buffer = new StringBuffer();
		Vector notices;
		for (int i = (notices = this.owner.missions).size() - 1; i >= 0; i--) {
			Notice notice = (Notice) notices.elementAt(i);
			buffer.append("# ");
			switch (notice.value) {
			case 0: {
				buffer.append("???");
				break;
			}
			case 1: {
				buffer.append('(');
				buffer.append(notice.text);
				buffer.append(')');
				break;
			}
			case 2: {
				buffer.append('[');
				buffer.append(notice.text);
				buffer.append(']');
				break;
			}
			}
			if (i > 0) {
				buffer.append("|");
			}
		}

		this.description = buffer.toString();
	}

	/**
	 * Input is read only while the owner's dialog is closed, which also holds each handleSaveStep
	 * stage back until the previous dialog closes. frameCount advances on every call.
	 */
	@Override
	public final void update() {
		if (this.owner.dialog.isClosed()) {
			this.handleSaveStep();
			// event, column, row and item all describe the current depth, read after handleInput
			// has applied this call's input.
			int event = this.menuState.handleInput();
			int column = this.menuState
					.columnOf(this.menuState.depth);
			int row = this.menuState.rowOf(this.menuState.depth);
			Object item = this.menuState
					.itemAt(this.menuState.depth);
			switch (column) {
			case 0: {
				if (event == ListMenu.SELECT) {
					switch (row) {
					// Rows 2 to 4 fill the Vector the next column will show, for the hero or tab
					// chosen last time.
					case 2: {
						this.refreshEquipSlots((Fighter) this.owner.players
								.elementAt(this.selectedSlot));
						break;
					}
					case 3: {
						this.refreshMagic((Fighter) this.owner.players
								.elementAt(this.selectedTarget));
						break;
					}
					case 4: {
						this.refreshItems(this.selectedItemTab);
						break;
					}
					case 5: {
						// saveLabels[i] shows timestamps[i + 1] because save slots are numbered 1
						// to 3.
						this.saveLabels[0] = GameUtils.formatTime(this.owner.timestamps[1]);
						this.saveLabels[1] = GameUtils.formatTime(this.owner.timestamps[2]);
						this.saveLabels[2] = GameUtils.formatTime(this.owner.timestamps[3]);
						break;
					}
					case 6: {
						// Loading starts with the cursor on the record last used; currentRecord is
						// 1-based, hence the minus one.
						this.menuState.setRow(9, this.owner.currentRecord - 1);
						this.saveLabels[0] = GameUtils.formatTime(this.owner.timestamps[1]);
						this.saveLabels[1] = GameUtils.formatTime(this.owner.timestamps[2]);
						this.saveLabels[2] = GameUtils.formatTime(this.owner.timestamps[3]);
						break;
					}
					case 7: {
						this.menuState.setRow(10, GameCanvas.soundSetting);
						break;
					}

					}
				}
				if (event == ListMenu.CANCEL) {
					// Cancel at the root hands control to screen 4.
					this.owner.switchScreen(4, 0);
				}
				break;
			}
			case 1: {
				boolean flag = false;
				// Flags 4 and 5 step the hero backward and forward with wraparound, so stepping
				// back from the first hero lands on the last. clearFlags then resets the flags
				// before the slot list is rebuilt.
				if (Flags.getFlag(4)) {
					if (--this.selectedSlot < 0) {
						this.selectedSlot = this.owner.players.size() - 1;
					}
					flag = true;
				} else if (Flags.getFlag(5)) {
					if (++this.selectedSlot >= this.owner.players.size()) {
						this.selectedSlot = 0;
					}
					flag = true;
				}
				if (flag) {
					Flags.clearFlags();
					this.refreshEquipSlots((Fighter) this.owner.players
							.elementAt(this.selectedSlot));
				}
				if (event == ListMenu.SELECT) {
					// Remembers which slot is being changed; column 4 and paintAttrCompare both
					// read it.
					this.equipSlotIndex = row;
					this.refreshSlots((Fighter) this.owner.players
							.elementAt(this.selectedSlot), this.equipSlotIndex);
				}
				break;
			}
			case 2: {
				boolean flag = false;
				if (Flags.getFlag(4)) {
					if (--this.selectedItemTab < 0) {
						this.selectedItemTab = this.itemGroups.length - 1;
					}
					flag = true;
				} else if (Flags.getFlag(5)) {
					if (++this.selectedItemTab >= this.itemGroups.length) {
						this.selectedItemTab = 0;
					}
					flag = true;
				}
				if (flag) {
					Flags.clearFlags();
					// The cursor goes back to row 0 because the new tab's list can be shorter than
					// the old one.
					this.menuState.setRow(column, 0);
					this.refreshItems(this.selectedItemTab);
				}
				if (event == ListMenu.SELECT) {
					Item selected = (Item) item;
					// The mark on the target layer records the same odd-kind test that column 5
					// uses to apply the item to every listed hero rather than only the chosen one.
					this.menuState.setMarked(this.menuState.depth + 1,
							selected.kind % 2 > 0);
					if (selected.kind % 4 > 1) {
						this.filterTargets(2);
					} else {
						this.filterTargets(1);
					}
					// With nobody eligible, pendingSteps is set to 1, the same value every
					// finished action below sets.
					if (this.charTargets.size() < 1) {
						this.menuState.pendingSteps = 1;
					}
				}
				break;
			}
			case 3: {
				boolean flag = false;
				if (Flags.getFlag(4)) {
					if (--this.selectedTarget < 0) {
						this.selectedTarget = this.owner.players.size() - 1;
					}
					flag = true;
				} else if (Flags.getFlag(5)) {
					if (++this.selectedTarget >= this.owner.players.size()) {
						this.selectedTarget = 0;
					}
					flag = true;
				}
				if (flag) {
					Flags.clearFlags();
					this.menuState.setRow(column, 0);
					this.refreshMagic((Fighter) this.owner.players
							.elementAt(this.selectedTarget));
				}
				if (event == ListMenu.SELECT) {
					Item selected = (Item) item;
					this.menuState.setMarked(this.menuState.depth + 1,
							selected.kind % 2 > 0);
					if (selected.kind % 4 > 1) {
						this.filterTargets(2);
					} else {
						this.filterTargets(1);
					}
					if (this.charTargets.size() < 1) {
						this.menuState.pendingSteps = 1;
					}
				}
				break;
			}
			case 4: {
				Fighter actor = (Fighter) this.owner.players
						.elementAt(this.selectedSlot);
				if (event == ListMenu.SELECT) {
					Item selected = (Item) item;
					// Row 0 is the unequip entry inserted by refreshSlots. It acts only when the
					// slot holds an item id above 0.
					if (row > 0) {
						actor.changeItem(selected, true);
					} else if (actor.equipment[this.equipSlotIndex] > 0) {
						actor.changeItem(
								DataCache.getItemDef(actor.equipment[this.equipSlotIndex]),
								false);
					}
					// The slot list is rebuilt after a change and also on cancel, so it always
					// reflects the hero's current equipment.
					this.refreshEquipSlots(actor);
					this.menuState.pendingSteps = 1;
				}
				if (event == ListMenu.CANCEL) {
					this.refreshEquipSlots(actor);
				}
				break;
			}
			case 5: {
				if (event == ListMenu.SELECT) {
					// The layer above tells whether this target choice came from the item list
					// (column 2) or from the magic list.
					int parentColumn = this.menuState.columnOf(this.menuState.depth - 1);
					Item used = (Item) this.menuState.itemAt(this.menuState.depth - 1);
					if (parentColumn == 2) {
						if (used.kind % 2 > 0) {
							for (int j = 0; j < this.charTargets.size(); j++) {
								((Fighter) this.charTargets.elementAt(j)).applyItemStats(used);
							}
						} else {
							((Fighter) item).applyItemStats(used);
						}
						// One copy is used up per selection, even when an odd kind applied the
						// item to several heroes.
						DataCache.adjustItemCount(used.id, -1);
						// Using item id 101 sets the owner's noFight flag.
						if (used.id == 101) {
							this.owner.noFight = true;
						}
						this.refreshItems(this.selectedItemTab);
					} else {
						Fighter target;
						(target = (Fighter) this.owner.players
								.elementAt(this.selectedTarget)).setStat(5, 0,
								-used.effects[2], false);
						if (used.kind % 2 > 0) {
							for (int j = 0; j < this.charTargets.size(); j++) {
								((Fighter) this.charTargets.elementAt(j)).applyAttackItem(target, used);
							}
						} else {
							((Fighter) item).applyAttackItem(target, used);
						}
						// Rebuilding after the cost is paid marks any spells the caster can no
						// longer afford.
						this.refreshMagic(target);
					}
					this.menuState.pendingSteps = 1;
				}
				break;
			}
			case 6: {
				if (event == ListMenu.SELECT) {
					// Row 0 confirms; any other row backs out without acting.
					if (row != 0) {
						this.menuState.pendingSteps = 1;
						break;
					}
					// Two layers up is the main-menu row that led here through the save list: 6
					// loads from saveSlotIndex and 5 saves into it. When the confirm sits only one
					// layer deep, a main entry led straight to it and the game exits.
					if (this.menuState.depth > 1) {
						int parentRow = this.menuState
								.rowOf(this.menuState.depth - 2);
						if (parentRow == 6) {
							String error;
							if ((error = this.owner.loadRecord(this.saveSlotIndex, null)) != null) {
								// A failed load shows the error and queues a reset command.
								this.owner.showDialog(-1, 0, error, null, true);
								this.owner.enqueue(new String[] { "reset" }, false);
							}
						} else if (parentRow == 5) {
							String error;
							if ((error = this.owner.saveRecord(this.saveSlotIndex, null)) == null) {
								this.owner.showDialog(-1, 0, "\u5b58\u6863\u6210\u529f", null, true);
								// Only the saved slot's label is refreshed, using the same 1-based
								// timestamp index as column 0.
								this.saveLabels[this.saveSlotIndex - 1] = GameUtils.formatTime(this.owner.timestamps[this.saveSlotIndex]);
								this.menuState.pendingSteps = 1;
								// handleInput runs a second time in this same call, right after
								// pendingSteps is set, whether or not the save succeeded.
								this.menuState.handleInput();
							} else {
								this.owner
										.showDialog(-1, 0, error, null, true);
								this.menuState.pendingSteps = 1;
								this.menuState.handleInput();
							}
						}
					} else {
						this.owner.host.exitGame();
					}
				}
				break;
			}
			case 7: {
				if (Flags.getFlag(4)) {
					if (--this.selectedHero < 0) {
						this.selectedHero = this.owner.players.size() - 1;
					}
					Flags.clearFlags();
				} else if (Flags.getFlag(5)) {
					if (++this.selectedHero >= this.owner.players.size()) {
						this.selectedHero = 0;
					}
					Flags.clearFlags();
				}
				break;
			}
			case 8: {
				// A held flag 2 or 3 starts a move only when scrollTimer is 0. It sets the
				// direction and a timer of 3, which the increment below raises to 4, so
				// paintScrollList moves the text by one and sets the timer to 1. The next call
				// finds the timer at 1, clears the direction and zeroes the timer. Holding a flag
				// therefore moves the text one unit every second call.
				if (Flags.getFlag(2) && this.scrollTimer == 0) {
					this.scrollDir = 1;
					this.scrollTimer = 3;
				} else if (Flags.getFlag(3) && this.scrollTimer == 0) {
					this.scrollDir = -1;
					this.scrollTimer = 3;
				} else {
					this.scrollDir = 0;
				}
				if (this.scrollDir != 0) {
					this.scrollTimer++;
					this.scrollBarTimer = 2;
				} else {
					this.scrollTimer = 0;
				}
				if (event == ListMenu.SELECT) {
					this.menuState.pendingSteps = 1;
				}
				break;
			}
			case 9: {
				if (event == ListMenu.SELECT) {
					int previousRow = this.menuState.rowOf(this.menuState.depth - 1);
					// For example, row 2 gives saveSlotIndex 3.
					this.saveSlotIndex = row + 1;
					// Only rows 1 and 2 can be locked. Row 0, a row whose bit 1 << row is set in
					// unlockedSlots, or slotLocking being off lets the selection pass through
					// unhandled here. For row 2 the bit tested is 4, the same bit handleSaveStep
					// sets for saveSlotIndex 3.
					if (row <= 0 || row >= 3
							|| (GameCanvas.unlockedSlots & 1 << row) != 0
							|| !GameConfig.slotLocking) {
						break;
					}
					// Reached from the save entry, a locked slot starts the unlock sequence;
					// reached from the load entry, it only shows a message.
					if (previousRow == 5) {
						this.saveStep = 1;
						this.menuState.pendingSteps = 1;
					} else {
						this.owner.showDialog(-1, 0, "\u5b58\u6863\u672a\u5f00\u542f", null, true);
						this.menuState.pendingSteps = 1;
					}
				}
				break;
			}
			case 10: {
				if (event == ListMenu.SELECT) {
					// Rows 0, 1 and 2 give volumes 0, 33 and 66. Row 0 plays nothing; the other
					// rows restart the owner's current sound at its stored volume.
					AudioPlayer.getInstance().setVolume(row * 33);
					GameCanvas.soundSetting = row;
					if (row > 0) {
						AudioPlayer.getInstance().play(this.owner.soundName,
								this.owner.soundVolume);
					}
					this.menuState.pendingSteps = 1;
				}
			}
			}
		}

		this.frameCount++;
	}

	@Override
	public final void paint(Graphics graphics) {
		// The full 240 by 320 clip lets the stripe background fill behind the panel. Its offset,
		// frameCount % 52 - 52, runs from -52 to -1.
		graphics.setClip(0, 0, 240, 320);
		GameUtils.drawStripes(graphics, this.frameCount % 52 - 52);
		// Everything up to the matching translate is drawn in panel coordinates. Undoing the
		// translate returns the shared Graphics to its original origin for later drawing.
		graphics.translate(32, 50);
		graphics.setColor(9414277);
		graphics.fillRect(0, 0, this.width, this.height);
		this.menuState.paint(this, graphics);
		graphics.translate(-32, -50);
	}

	@Override
	public final boolean paintLayer(Graphics graphics, int layer) {
		int column;
		// Only the target, confirm, save-slot and volume columns are drawn with flat off.
		if ((column = this.menuState.columnOf(layer)) != 6 && column != 5
				&& column != 9 && column != 10) {
			this.menuState.flat = true;
		} else {
			this.menuState.flat = false;
		}
		// The return value is true only for columns 7 and 8, and false for every other column.
		if (column == 0) {
			this.paintCharList(graphics);
		} else if (column == 7) {
			this.paintDetail(graphics);
			return true;
		} else if (column == 1) {
			this.paintSkills(graphics);
		} else if (column == 3) {
			this.paintStatus(graphics);
		} else if (column == 2) {
			this.paintItemTabs(graphics);
		} else if (column == 4) {
			this.paintAttrCompare(graphics, layer);
		} else {
			if (column == 8) {
				this.paintScrollList(graphics);
				return true;
			}
		}
		return false;
	}

	private void paintCharList(Graphics g) {
		ListMenu.drawPanel(g, 4, 2, 33, 170, 0);
		ListMenu.drawFrame(g, 4, 2, 33, 170, 0, 1);
		ListMenu.drawPanel(g, 45, 2, 127, this.height - 5, 0);
		ListMenu.drawStyledFrame(g, 45, 2, 127, this.height - 5, 0);
		for (int i = 0; i < this.owner.players.size(); i++) {
			Fighter fighter = (Fighter) this.owner.players.elementAt(i);
			// Each hero takes a 70-pixel band starting at y 6. Separator lines are drawn under the
			// first two bands only.
			int rowY = i * 70 + 6;
			SpriteSheet faceBack;
			(faceBack = DataCache.getMap("faceback")).draw(g, 45, rowY);
			FaceCache.getFace(fighter.fighterId).draw(g, 45, rowY + 4);
			DataCache.getMap("mainback").draw(g, 103, rowY + 4);
			SpriteSheet mainFlag;
			(mainFlag = DataCache.getMap("mainflag")).drawFrame(g, 0, 103, rowY - 2);
			mainFlag.drawFrame(g, 1, 103, rowY + 12);
			SpriteSheet menuNumber = DataCache.getMap("menunumber");
			GameUtils.drawNumberInFont(fighter.getStat(0, 0), 0, menuNumber, g, 135, rowY + 1);
			// The second number is stat 1 at mode 0 minus stat 1 at mode 4.
			GameUtils.drawNumberInFont(fighter.getStat(1, 0) - fighter.getStat(1, 4), 0, menuNumber, g, 135, rowY + 15);
			SpriteSheet stateBar;
			(stateBar = DataCache.getMap("statebar")).drawFrame(g, 0, 103, rowY + 36);
			stateBar.drawFrame(g, 1, 103, rowY + 53);
			GameUtils.drawBar(fighter, true, g, 115, rowY + 38, 50, 2);
			GameUtils.drawBar(fighter, false, g, 115, rowY + 55, 50, 2);
			SpriteSheet stateNum = DataCache.getMap("statenum");
			GameUtils.drawStat(fighter, true, false, g, stateNum, 129, rowY + 27);
			GameUtils.drawStat(fighter, false, false, g, stateNum, 129, rowY + 44);
			if (i < 2) {
				g.setColor(4408867);
				g.drawLine(44, rowY + 70 - 4, 172, rowY + 70 - 4);
			}
		}
		DataCache.getMap("gold").draw(g, 8, this.height - 25);
		SpriteSheet moneyFont = DataCache.getMap("statenum");
		// The party's money is drawn at the bottom left, next to the gold icon.
		GameUtils.drawNumberInFont(this.owner.money, 2, moneyFont, g, 38, this.height - 14);
		g.setClip(0, 0, this.width, this.height);
	}

	/**
	 * Shows selectedHero's face, title and the two numbers from stats 0 and 1, then seven stat
	 * rows 17 pixels apart starting at y 80.
	 */
	private void paintDetail(Graphics g) {
		ListMenu.drawPanel(g, 4, 2, this.width - 8, this.height - 5, 0);
		g.setColor(13227940);
		GameUtils.drawFrame(g, 76, 7, 91, 63);
		GameUtils.drawFrame(g, 8, 76, this.width - 17, this.height - 76 - 8);
		Fighter fighter = (Fighter) this.owner.players.elementAt(this.selectedHero);
		Object item = null;
		SpriteSheet faceBack;
		(faceBack = DataCache.getMap("faceback")).draw(g, 11, 8);
		FaceCache.getFace(fighter.fighterId).draw(g, 11, 12);
		SpriteSheet menuSelect;
		// blink cycles 0, 1, 2 every three frames, moving the two side arrows apart and together.
		int blink = this.frameCount / 3 % 3;
		(menuSelect = DataCache.getMap("menuselect")).drawFrame(g, 0, 6 - blink, 35);
		menuSelect.drawFrame(g, 1, 66 + blink, 35);
		GameUtils.drawText(fighter.title, 100, 0, 1, g, 84, 15);
		SpriteSheet mainFlag;
		(mainFlag = DataCache.getMap("mainflag")).drawFrame(g, 0, 84, 39);
		mainFlag.drawFrame(g, 1, 84, 53);
		SpriteSheet menuNumber = DataCache.getMap("menunumber");
		GameUtils.drawNumberInFont(fighter.getStat(0, 0), 0, menuNumber, g, 114, 43);
		GameUtils.drawNumberInFont(fighter.getStat(1, 0) - fighter.getStat(1, 4), 0, menuNumber, g, 114, 57);
		ListMenu.drawFrame(g, 4, 2, this.width - 8, this.height - 5, 0, 2);
		SpriteSheet menuFlag = DataCache.getMap("menuflag");
		SpriteSheet property = DataCache.getMap("property");
		SpriteSheet statenum = DataCache.getMap("statenum");
		int rowY = 80;
		for (int i = 0; i < 7; i++) {
			menuFlag.drawFrame(g, i, 14, rowY + 1);
			property.drawFrame(g, i, 38, rowY + 2);
			// Rows 0 and 1 use drawStat. Rows 2 to 6 read stat i + 4 at mode 3, except row 5,
			// which reads stat 12, so rows 2, 3, 4, 5 and 6 show stats 6, 7, 8, 12 and 10.
			if (i > 1) {
				GameUtils.drawNumberInFont(fighter.getStat(i == 5 ? 12 : i + 4, 3), 0, statenum, g, 84, rowY + 5);
			} else {
				GameUtils.drawStat(fighter, i == 0, false, g, statenum, 84, rowY + 5);
			}
			rowY += 17;
		}
	}

	/**
	 * Compares the piece worn in equipSlotIndex by selectedSlot with the choice highlighted at
	 * this layer. It draws the hero's current stats with an up or down arrow where the two pieces
	 * differ.
	 */
	private void paintAttrCompare(Graphics g, int depth) {
		this.menuState.cellY = 80;
		ListMenu.drawPanel(g, 4, 2, this.width - 8, this.height - 5, 0);
		g.setColor(13227940);
		GameUtils.drawFrame(g, 76, 7, 91, 63);
		GameUtils.drawFrame(g, 8, 76, this.width - 17, this.height - 76 - 8);
		Fighter fighter;
		Item equipped = DataCache.getItemDef((fighter = (Fighter) this.owner.players
				.elementAt(this.selectedSlot)).equipment[this.equipSlotIndex]);
		// Both tables are cleared on every paint so that amounts from a previously highlighted
		// item do not linger.
		for (int j = 0; j < this.ownStats.length; j++) {
			this.ownStats[j] = 0;
		}
		if (equipped != null) {
			short[] data = equipped.effects;
			// After the three leading values, effects hold triples of stat id, a middle value not
			// read here, and amount. For example, {a, b, c, 6, d, 15} sets the entry for stat 6 to
			// 15.
			for (int i = 3; data != null && i < data.length; i += 3) {
				this.ownStats[data[i]] = data[i + 2];
			}
		}
		// The unequip entry's effects have length 1, so the loop below never runs for it and every
		// compared amount stays 0.
		Item selected = (Item) this.menuState.itemAt(depth);
		for (int j = 0; j < this.compareStats.length; j++) {
			this.compareStats[j] = 0;
		}
		if (selected != null) {
			short[] data = selected.effects;
			for (int i = 3; data != null && i < data.length; i += 3) {
				this.compareStats[data[i]] = data[i + 2];
			}
		}
		Object item = null;
		SpriteSheet faceBack;
		(faceBack = DataCache.getMap("faceback")).draw(g, 11, 8);
		FaceCache.getFace(fighter.fighterId).draw(g, 11, 12);
		SpriteSheet udArrow = DataCache.getMap("udarrow");
		SpriteSheet menuFlag = DataCache.getMap("menuflag");
		SpriteSheet statenum = DataCache.getMap("statenum");
		int rowY = 7;
		// Seven stats fill two columns at x 80 and 122, moving down 16 pixels after each odd
		// index, which gives four rows.
		for (int i = 0; i < 7; i++) {
			int columnX = i % 2 == 0 ? 80 : 122;
			menuFlag.drawFrame(g, i, columnX, rowY);
			// 0 = better, 1 = worse, 2 = unchanged
			int state = 0;
			if (i > 1) {
				int statIndex = i == 5 ? 12 : i + 4;
				GameUtils.drawNumberInFont(fighter.getStat(statIndex, 3), 0, statenum, g, columnX + 18, rowY + 5);
				// If the worn piece gives more, state becomes 1. If both give the same, state is 2
				// and no arrow is drawn. Otherwise state stays 0: a worn 5 against a chosen 8
				// keeps 0.
				if (this.ownStats[statIndex] == this.compareStats[statIndex]) {
					state = 2;
				}
				if (this.ownStats[statIndex] > this.compareStats[statIndex]) {
					state = 1;
				}
			} else {
				// Rows 0 and 1 map to stats 2 and 4.
				int statIndex = i * 2 + 2;
				GameUtils.drawNumberInFont(fighter.getStat(statIndex, 3), 0, statenum, g, columnX + 18, rowY + 5);
				if (this.ownStats[statIndex] == this.compareStats[statIndex]) {
					state = 2;
				}
				if (this.ownStats[statIndex] > this.compareStats[statIndex]) {
					state = 1;
				}
			}
			if (state < 2) {
				udArrow.drawFrame(g, state, columnX + 35,
						rowY + 4 + this.frameCount / 4 % 2);
			}
			if (i % 2 == 1) {
				rowY += 16;
			}
		}
		g.setClip(0, 0, 240, 320);
		g.setColor(9414277);
		g.drawLine(7, 159, this.width - 9, 159);
		g.drawLine(7, 160, this.width - 9, 160);
		ListMenu.drawFrame(g, 4, 2, this.width - 8, this.height - 5, 0, 2);
	}

	/**
	 * Shows the face, title, bars and bar numbers of selectedTarget, the hero whose spells fill
	 * the magic list.
	 */
	private void paintStatus(Graphics g) {
		this.menuState.cellY = 81;
		ListMenu.drawPanel(g, 4, 2, this.width - 8, this.height - 5, 0);
		g.setColor(13227940);
		GameUtils.drawFrame(g, 76, 7, 91, 63);
		GameUtils.drawFrame(g, 8, 76, this.width - 17, this.height - 76 - 8);
		Fighter fighter = (Fighter) this.owner.players.elementAt(this.selectedTarget);
		Object item = null;
		SpriteSheet faceBack;
		(faceBack = DataCache.getMap("faceback")).draw(g, 11, 8);
		FaceCache.getFace(fighter.fighterId).draw(g, 11, 12);
		SpriteSheet menuSelect;
		int blink = this.frameCount / 3 % 3;
		(menuSelect = DataCache.getMap("menuselect")).drawFrame(g, 0, 6 - blink, 35);
		menuSelect.drawFrame(g, 1, 66 + blink, 35);
		GameUtils.drawText(fighter.title, 100, 0, 1, g, 84, 13);
		SpriteSheet stateBar;
		(stateBar = DataCache.getMap("statebar")).drawFrame(g, 0, 90, 44);
		stateBar.drawFrame(g, 1, 90, 61);
		GameUtils.drawBar(fighter, true, g, 102, 46, 50, 2);
		GameUtils.drawBar(fighter, false, g, 102, 63, 50, 2);
		SpriteSheet statenum = DataCache.getMap("statenum");
		GameUtils.drawStat(fighter, true, false, g, statenum, 114, 35);
		GameUtils.drawStat(fighter, false, false, g, statenum, 114, 52);
		g.setColor(9414277);
		g.drawLine(5, 159, this.width - 9, 159);
		g.drawLine(5, 160, this.width - 9, 160);
		ListMenu.drawFrame(g, 4, 2, this.width - 8, this.height - 5, 0, 2);
	}

	/**
	 * Draws one icon per item group, 40 pixels apart from x 7. The selected tab uses frame i of
	 * the eight-frame itemface sheet and the others use frame i + 4.
	 */
	private void paintItemTabs(Graphics g) {
		this.menuState.cellY = 65;
		ListMenu.drawPanel(g, 4, 2, this.width - 8, 47, 0);
		ListMenu.drawPanel(g, 4, 54, this.width - 8, this.height - 57, 0);
		ListMenu.drawStyledFrame(g, 4, 54, this.width - 8, this.height - 57, 0);
		g.setColor(13227940);
		GameUtils.drawFrame(g, 8, 60, this.width - 17, this.height - 60 - 8);
		SpriteSheet itemFace = DataCache.getMap("itemface");
		for (int i = 0; i < this.itemGroups.length; i++) {
			int iconX = 7 + i * 40;
			if (i == this.selectedItemTab) {
				itemFace.drawFrame(g, i, iconX + 4, 12);
			} else {
				itemFace.drawFrame(g, i + 4, iconX + 4, 12);
			}
			DataCache.getMap("textborder").draw(g, iconX, 10);
			g.setClip(0, 0, this.width, this.height);
		}
		ListMenu.drawFrame(g, 4, 2, this.width - 8, 47, 0, 2);
		g.setColor(9414277);
		g.drawLine(5, 145, this.width - 9, 145);
		g.drawLine(5, 146, this.width - 9, 146);
	}

	/**
	 * Shows selectedSlot's stats in the same two-column grid as paintAttrCompare, without arrows,
	 * behind the equipment slot list.
	 */
	private void paintSkills(Graphics g) {
		this.menuState.cellY = 80;
		ListMenu.drawPanel(g, 4, 2, this.width - 8, this.height - 5, 0);
		g.setColor(13227940);
		GameUtils.drawFrame(g, 76, 7, 91, 63);
		GameUtils.drawFrame(g, 8, 76, this.width - 17, this.height - 76 - 8);
		Fighter fighter = (Fighter) this.owner.players.elementAt(this.selectedSlot);
		Object item = null;
		SpriteSheet faceBack;
		(faceBack = DataCache.getMap("faceback")).draw(g, 11, 8);
		FaceCache.getFace(fighter.fighterId).draw(g, 11, 12);
		SpriteSheet menuSelect;
		int blink = this.frameCount / 3 % 3;
		(menuSelect = DataCache.getMap("menuselect")).drawFrame(g, 0, 6 - blink, 35);
		menuSelect.drawFrame(g, 1, 66 + blink, 35);
		SpriteSheet menuFlag = DataCache.getMap("menuflag");
		SpriteSheet statenum = DataCache.getMap("statenum");
		int rowY = 7;
		for (int i = 0; i < 7; i++) {
			int columnX = i % 2 == 0 ? 80 : 122;
			menuFlag.drawFrame(g, i, columnX, rowY);
			if (i > 1) {
				GameUtils.drawNumberInFont(fighter.getStat(i == 5 ? 12 : i + 4, 3), 0, statenum, g, columnX + 18, rowY + 5);
			} else {
				GameUtils.drawNumberInFont(fighter.getStat(i * 2 + 2, 3), 0, statenum, g, columnX + 18, rowY + 5);
			}
			if (i % 2 == 1) {
				rowY += 16;
			}
		}
		g.setColor(9414277);
		g.drawLine(7, 159, this.width - 9, 159);
		g.drawLine(7, 160, this.width - 9, 160);
		ListMenu.drawFrame(g, 4, 2, this.width - 8, this.height - 5, 0, 2);
	}

	private void paintScrollList(Graphics g) {
		// With padding 5 this gives x 11, y 7, textWidth 159, listHeight 208, scrollX 172 and
		// rowHeight 10.
		int x = this.menuState.padding + 6;
		int y = this.menuState.padding + 2;
		int textWidth = this.width - 7 - this.menuState.padding * 2;
		int listHeight = this.height - y - this.menuState.padding;
		int scrollX = x + textWidth + 2;
		int rowHeight = listHeight / 19;
		int spare = 0;
		Graphics target = g;
		// drawText returns the height of the laid-out text, which bounds scrolling and sizes the
		// bar.
		int textHeight;
		if ((this.scrollBarTimer = 1) == 1) {
			target.setClip(0, 0, this.width, this.height);
			ListMenu.drawPanel(g, 4, 2, this.width - 8, this.height - 5, 0);
			textHeight = GameUtils.drawText(this.description, textWidth - 4, -this.scrollY, 11, target, x, y + 1);
		} else {
			textHeight = GameUtils.drawText(this.description, textWidth - 4, 99, 11, target, x, y + 1);
		}
		// Scrolling is applied here rather than in update, and scrollY is clamped between
		// rowHeight - textHeight and 0. With textHeight 300 the lowest offset is 10 - 300 = -290.
		if (this.scrollTimer > 3) {
			this.scrollY += this.scrollDir;
			if (this.scrollY < rowHeight - textHeight) {
				this.scrollY = rowHeight - textHeight;
			}
			if (this.scrollY > 0) {
				this.scrollY = 0;
			}
			this.scrollTimer = 1;
		}
		if (this.scrollBarTimer == 1) {
			target.setClip(0, 0, this.width, this.height);
			target.setColor(6710886);
			target.fillRect(scrollX - 5, y, 3, listHeight);
			target.setColor(11184810);
			// Bar position and length scale by listHeight / textHeight. With textHeight 300 and
			// scrollY -145, barY is 145 * 208 / 300 = 100 and barH is 10 * 208 / 300 = 6. A bar
			// ending within 2 pixels of the bottom is stretched to reach it, and barH never
			// exceeds listHeight.
			int barY = -this.scrollY * listHeight / textHeight;
			int barH = rowHeight * listHeight / textHeight;
			if (Math.abs(barY + barH - listHeight) < 2) {
				barH = listHeight - barY;
			}
			if (barH > listHeight) {
				barH = listHeight;
			}
			target.fillRect(scrollX - 5, y + barY, 3, barH);
		}
		ListMenu.drawStyledFrame(g, 4, 2, this.width - 8, this.height - 5, 0);
		// The countdown stops at 0.
		if (this.scrollBarTimer > 0) {
			this.scrollBarTimer--;
		}
	}

	@Override
	public final boolean handleItem(Graphics g, int layer, Object itemObj, int itemIndex, int left, int top) {
		int column;
		// Column 0 draws each entry as frame itemIndex of the mainfont sheet instead of text, and
		// columns 0 and 1 return true; every other column returns false.
		if ((column = this.menuState.columnOf(layer)) == 0) {
			DataCache.getMap("mainfont").drawFrame(g, itemIndex, left - 1, top + 1);
			g.setClip(0, 0, this.width, this.height);
			return true;
		}
		if (column == 1) {
			Item data = (Item) itemObj;
			// Each slot row shows its type label by row index, then the item's icon from frame
			// effects[0], then its name 60 pixels to the right.
			GameUtils.drawText(this.slotTypeLabels[itemIndex], 100, 0, 1, g, left, top);
			g.setColor(16777215);
			// An empty slot gets no icon, and its name is the empty string.
			if (data != this.emptyItem) {
				DataCache.getMap("itemicon").drawFrame(g, data.effects[0], left + 60 - 18, top + 1);
				g.setClip(0, 0, this.width, this.height);
			}
			GameUtils.drawText(data.name, 100, 0, 1, g, left + 60, top);
			return true;
		}
		return false;
	}

	@Override
	public final void drawItem(Graphics g, int layer, Object itemObj, int itemIndex, int left, int top) {
		int column;
		// Adds right-hand extras to rows: remaining counts in the item and equipment lists,
		// effects[2] in the magic list, two bars for targets, and time labels for saved slots.
		if ((column = this.menuState.columnOf(layer)) != 2 && column != 3 && column != 4) {
			if (column == 5) {
				Fighter data = (Fighter) itemObj;
				SpriteSheet statebar = DataCache.getMap("statebar");
				// Target bars start 52 pixels right of the row's left edge.
				left += 52;
				statebar.drawFrame(g, 0, left, top + 1);
				statebar.drawFrame(g, 1, left, top + 9);
				GameUtils.drawBar(data, true, g, left + 12, top + 3, 50, 2);
				GameUtils.drawBar(data, false, g, left + 12, top + 11, 50, 2);
				g.setColor(16777215);
				g.setClip(0, 0, this.width, this.height);
			}
			// Only slots whose timestamp is above 0 get a label; the timestamp index is the row
			// plus one.
			if (column == 9 && (int) this.owner.timestamps[itemIndex + 1] > 0) {
				GameUtils.drawText(this.saveLabels[itemIndex], 104, 0, 9, g, left + 65, top);
			}
		} else {
			Item data = (Item) itemObj;
			int remaining = data.count - data.equipped;
			// Numbers are right-aligned just inside the scroll bar of the cell.
			int offsetX = this.menuState.cellWidth - this.menuState.scrollBarWidth - 6;
			if (column == 2 || column == 4) {
				// The unequip row shows no count.
				if (!data.name.equals(this.unequipLabel)) {
					GameUtils.drawNumberAligned(remaining, false, 2, g, left
							+ offsetX, top);
					return;
				}
			} else {
				// Spell rows show effects[2], the amount charged against stat 5 in column 5.
				GameUtils.drawNumberAligned(data.effects[2], false, 2, g, left
						+ offsetX, top);
			}
		}
	}

	@Override
	public final boolean onKey(int layer) {
		// Returns true for the current layer. It also returns true for the item or magic layer
		// while the cursor is in target column 5, and for the main-menu layer while the cursor is
		// in column 6, 9 or 10. Every other layer gets false.
		int column = this.menuState.columnOf(this.menuState.depth);
		int keyColumn;
		if (((keyColumn = this.menuState.columnOf(layer)) == 2 || keyColumn == 3)
				&& column == 5) {
			return true;
		}
		if (keyColumn == 0
				&& (column == 6 || column == 9 || column == 10)) {
			return true;
		}
		if (layer == this.menuState.depth) {
			return true;
		}
		return false;
	}

	// Steps through the dialogs that unlock a locked save slot.
	private void handleSaveStep() {
		// Each stage runs in a single update once the previous dialog has closed. Stage 1 opens
		// the first dialog, stage 2 asks with two choices, and stage 3 acts on owner.choice.
		if (this.saveStep <= 0) {
			return;
		}
		if (this.saveStep == 1) {
			this.owner.showDialog(-2, 0, "9", null, false);
			this.saveStep++;
		} else if (this.saveStep == 2) {
			this.saveStep++;
			this.owner.showDialog(-1, 0, "\u662f\u5426\u5f00\u542f", "\u5f00\u542f|\u53d6\u6d88", false);
		} else if (this.saveStep == 3) {
			// Choice 0 runs the verification. Only when checkPassed is set does the slot become
			// currentRecord, get saved through the queued 'asave' command and gain bit 1 <<
			// (saveSlotIndex - 1), the bit that column 9 tests.
			if (this.owner.choice == 0) {
				this.owner.showVerifyResult(false, 2, 11);
				if (this.owner.checkPassed) {
					this.owner.enqueue(new String[] { "info", GameConfig.messages[10] }, false);
					this.owner.currentRecord = this.saveSlotIndex;
					this.owner.enqueue(new String[] { "asave" }, false);
					GameCanvas.unlockedSlots |= 1 << this.saveSlotIndex - 1;
				}
			}
			// The sequence returns to idle whatever the outcome, so a declined or failed unlock
			// needs a new selection.
			this.saveStep = 0;
		}
	}
}
