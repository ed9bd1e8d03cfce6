package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

/**
 * A fighter in a battle: either the player's hero or an enemy.
 */
public final class Fighter {

	public int fighterId;
	// Stats: each row holds base, bonus, percent, total and an extra value
	public int[][] stats = new int[19][];
	// Stat buffs: mode (1 = flat, otherwise percent), amount, remaining turns
	public int[][] buffs = new int[19][3];
	// Equipped items
	public short[] equipment = new short[5];
	public short[] moves;
	public short[] drops;
	public int moveIndex;
	public boolean mirrored; // Moves and is drawn mirrored
	public int equipClass; // Equipment with this class in effects[1] (or 0) fits
	public int rosterIndex;
	public boolean active = true; // Still alive
	public boolean knockedOut;
	public boolean ready = true;
	public boolean fled;
	public int hpChange;
	public int mpChange;
	// Coordinates
	public int posX;
	public int posY;
	// Drawing offsets
	public int offsetX;
	public int offsetY;
	public int statusOffsetY;
	// Animation state
	public byte targetIndex;
	private int action;
	private int actionStep;
	private static byte[] JUMP_OFFSETS = { 3, -2, 2, -1, 1, 0, 0, 0, 0 };
	private static byte[] WALK_OFFSETS = { 1, -1, 1, -1, 1, -1, 0 };
	private static byte[] HIT_OFFSETS = { 0, -7, -12, -13, -10, 0, -3, -5, -3,
			0, 0, 0, 0, 0 };
	private static byte[] RECOIL_OFFSETS = { 0, -4, -2, -1, 0, 0, 0, 0, 4, 2, 0,
			0, 0, 0 };
	// Special effect drawing
	public int effectType = 0; // 0 = normal drawing; 1 = animated by RECOIL_OFFSETS
	public int effectOffsetX;
	public int effectOffsetY;
	public int drawRow;
	public int layoutSlot;
	// Set once the HP change has been shown or skipped and the MP change is
	// shown instead
	private boolean statusShown;
	public int effectFrame;
	public int shakeOffset;
	public int hitFrames;

	/**
	 * Construct a blank fighter.
	 */
	private Fighter() {
	}

	/**
	 * Initialize a new fighter with the specified table index, as well as all
	 * its dependencies, including move sets, and so forth.
	 */
	public Fighter(int tableIndex, boolean mirrored) {

		FighterDef info = DataCache.getFighterDef(tableIndex);

		this.fighterId = info.data[0];
		// Each fighter is drawn using its own sprite sheet
		this.spriteName = "fighter_" + fighterId;
		this.mirrored = mirrored;
		this.equipClass = info.data[1];
		this.tableIndex = tableIndex;
		this.title = info.name;

		// Initialize stats from the definition data following the first two
		// entries
		this.stats = new int[19][];
		// Rows are filled from data[2] onward as base, bonus 0, percent 100, total = base, extra
		// 0. Rows the definition does not reach stay null.
		for (int idx = 2; idx < info.data.length; idx++) {
			this.stats[idx - 2] = new int[] {
					info.data[idx], 0, 100, info.data[idx], 0 };
		}
		if (!mirrored) {
			// Set stat 1 from the level table row for the starting level
			int startLevel = getStat(0, 0);
			int[] exps = GameConfig.levelTables[this.tableIndex - 1];
			// Each level takes 8 entries in the table, starting at the level in exps[0]. Example:
			// exps[0] = 1 and start level 3 read index (3 - 1) * 8 + 1 = 17.
			setStat(1, 0, exps[(startLevel - exps[0]) * 8 + 1], true);
		}
		// Initialize move list
		if (info.moves != null) {
			// Mirrored fighters keep exactly their listed moves. The others get 24 slots so moves
			// can be added later.
			moves = mirrored ? new short[info.moves.length] : new short[24];
			for (int i = 0; i < info.moves.length; i++) {
				moves[i] = info.moves[i];
			}
		} else {
			moves = new short[24];
		}
		this.drops = info.drops;
	}

	/**
	 * Modify all stat buffs. If reset is true, all buffs are removed.
	 * Otherwise the remaining duration of each active buff is decremented.
	 */
	public final void tickBuffs(boolean reset) {
		for (int idx = 0; idx < this.buffs.length; idx++) {
			// Reset only zeroes the remaining turns. Mode and amount stay, but getBuffedStat
			// ignores them once turns reach 0.
			if (reset) {
				this.buffs[idx][2] = 0;
				continue;
			} else if (this.buffs[idx][2] > 0) {
				this.buffs[idx][2] = this.buffs[idx][2] - 1;
			}
		}
	}

	public final int getStat(int index, int slot) {
		return this.stats[index][slot];
	}

	/**
	 * set = true overwrites the slot; false adds value to it.
	 */
	public final void setStat(int index, int slot, int value, boolean set) {
		if (set) {
			this.stats[index][slot] = value;
		} else {
			this.stats[index][slot] += value;
		}
	}

	/**
	 * Save the Fighter.
	 */
	public final void save(DataOutputStream stream) {
		try {
			// Write order is stats rows, moves, equipment, knockedOut. load must read in the same
			// order. Any stream error becomes an unchecked RuntimeException with no message.
			for (int idx = 0; idx < this.stats.length; idx++) {
				GameUtils.writeInts(stream, this.stats[idx]);
			}
			GameUtils.writeShorts(stream, this.moves);
			GameUtils.writeShorts(stream, this.equipment);
			stream.writeBoolean(this.knockedOut);
		} catch (Exception e) {
			throw new RuntimeException();
		}
	}

	/**
	 * Load a save Fighter.
	 */
	public final void load(DataInputStream stream) {
		try {
			for (int idx = 0; idx < this.stats.length; idx++) {
				// Rows are replaced by arrays of whatever length was written.
				this.stats[idx] = GameUtils.readInts(stream);
			}
			this.moves = GameUtils.readShorts(stream);
			this.equipment = GameUtils.readShorts(stream);
			this.knockedOut = stream.readBoolean();
		} catch (Exception e) {
			throw new RuntimeException();
		}
	}

	/**
	 * Set the fighter to a given position, clearing all offsets in the process.
	 */
	public final void setPosition(int x, int y) {
		this.posX = x;
		this.posY = y;
		this.offsetX = 0;
		this.offsetY = 0;
		this.statusOffsetY = 0;
	}

	/**
	 * Get a stat value with all applicable stat buffs added and taken away.
	 */
	public final int getBuffedStat(int index) {
		int stat = this.stats[index][3];
		if (this.buffs[index][2] > 0) {
			// Mode 1 adds the amount. Any other mode scales by percent: total 50 with amount 20
			// gives 50 * 120 / 100 = 60, and with amount -20 gives 40.
			if (this.buffs[index][0] == 1) {
				stat += this.buffs[index][1];
			} else {
				stat = stat * (100 + this.buffs[index][1]) / 100;
			}
		}
		return stat;
	}

	/**
	 * Initialize action animation.
	 */
	public final void setAction(int actionIndex) {
		this.action = actionIndex;
		this.actionStep = 0;
		this.offsetX = 0;
		this.offsetY = 0;
		// Clearing the flag makes the next hit show its HP change before its MP change.
		statusShown = false;
	}

	/**
	 * Process a regular attack against this fighter by another, i.e. set the
	 * health change. Multiplier specifies the relative power of the attack.
	 */
	public final void attackFighter(Fighter attacker, int multiplier) {
		// Subtract defense stat
		int bossmod = 0;
		if (!mirrored) {
			// On mirrored targets the multiplier scales only attack before defense is taken off.
			// Example: attack 20, defense 10, multiplier 2 gives -24 here and -((40 - 10) * 12 /
			// 10) = -36 below.
			bossmod = -((attacker.getBuffedStat(6) - getBuffedStat(8)) * 12 * multiplier / 10);
		} else {
			bossmod = -((attacker.getBuffedStat(6) * multiplier - getBuffedStat(8)) * 12 / 10);
		}
		// When defense outweighs attack the result is 0, so the formula never heals.
		if (bossmod > 0) {
			bossmod = 0;
		}
		// Apply randomization
		int base = bossmod - (GameUtils.randomInt(3) + 1);
		// The random term is taken off after the clamp, so it also applies to a fully blocked hit.
		int mod = base;
		for (int idx = 14; idx <= 17; idx++) {
			// For each of stats 14 to 17 where the attacker's slot 4 is nonzero, the target's
			// total of that stat adds a percentage of base. Example: base -10 and total 50 add -5.
			if (attacker.getStat(idx, 4) != 0) {
				mod += base * getStat(idx, 3) / 100;
			}
		}
		// Check remaining hit points
		int hp = GameUtils.clamp(mod + getStat(3, 0), getStat(2, 3));
		// Set the change and new hit points, clear MP change
		this.hpChange = hp - getStat(3, 0);
		setStat(3, 0, hp, true);
		this.mpChange = 0;
	}

	/**
	 * Apply an item used by another fighter. Sets this fighter's hit point and
	 * magic point changes.
	 */
	public final void applyAttackItem(Fighter attacker, Item item) {
		int hpPercent = 0;
		int mpPercent = 0;
		int mod = 0;
		// Get HP value
		int mod2;
		if ((mod2 = item.effects[5]) != 0) {
			// Same side
			if (attacker.mirrored == this.mirrored) {
				// Same side: effects[4] == 1 means a flat amount, otherwise a percent of max HP
				// (stat 2 total).
				if (item.effects[4] != 1) {
					mod = getStat(2, 3) * mod2 / 100;
				} else {
					mod = mod2;
				}
				// A remainder of 2 or 3 revives the target.
				if ((item.kind - 20) % 4 > 1) {
					knockedOut = false;
				}
			} else {
				if (item.effects[4] != 1) {
					// Example: attack 30, mod2 100, defense 10 gives (3600 - 1440) / 100 = 21, so
					// mod = -21.
					mod = -((attacker.getBuffedStat(6)
							* mod2 * 120 / 100 - getBuffedStat(8) * 144) / 100);
					// An opposing item always takes at least 1 point.
					if (mod > -1) {
						mod = -1;
					}
					// Scale by the stat named in slot 3
					if ((mod2 = item.effects[3]) != 0) {
						mod += mod * getStat(mod2, 3) / 100;
					}
				} else {
					mod = -mod2;
				}
			}
			// Apply the effect on our deplorable hit points
			int hp = GameUtils.clamp(mod + getStat(3, 0), getStat(2, 3));
			this.hpChange = hp - getStat(3, 0);
			setStat(3, 0, hp, true);
		} else {
			this.hpChange = 0;
		}
		// Get MP value
		if ((mod = item.effects[7]) != 0) {
			if (attacker.mirrored == this.mirrored) {
				// hpPercent holds the signed MP amount: positive for the same side, negative for
				// the other side.
				hpPercent = mod;
			} else {
				hpPercent = -mod;
			}
			// Restore MP
			if (item.effects[6] == 1) {
				mpPercent = GameUtils.clamp(getStat(5, 0)
						+ hpPercent, getStat(4, 3));
			} else {
				mpPercent = getStat(4, 3);
				mpPercent = GameUtils.clamp(getStat(5, 0)
						+ mpPercent * hpPercent / 100, mpPercent);
			}
			this.mpChange = mpPercent - getStat(5, 0);
			setStat(5, 0, mpPercent, true);
		} else {
			this.mpChange = 0;
		}
		// Add buffs
		for (int idx = 0; item.buffs != null && idx < item.buffs.length; idx += 4) {
			for (int slot = 0; slot < 3; slot++) {
				this.buffs[item.buffs[idx]][slot] = item.buffs[idx + 1 + slot];
			}
		}
		// Refresh slot 4 of stat 10 with its buffed value if it is in use
		if (getStat(10, 4) != 0) {
			setStat(10, 4, getBuffedStat(10), true);
		}
	}

	/**
	 * Apply an item's effects to this fighter. Set the hit point and magic
	 * point changes.
	 */
	public final void applyItemStats(Item item) {
		// Modify hit points
		if (item.kind % 4 > 1) {
			knockedOut = false;
		}
		int hp;
		int hpPercent;
		if ((hp = item.effects[3]) != 0) {
			// Restore HP
			if (item.effects[2] == 1) {
				hpPercent = GameUtils.clamp(getStat(3, 0) + hp,
						getStat(2, 3));
			} else {
				hpPercent = getStat(2, 3);
				hpPercent = GameUtils.clamp(getStat(3, 0)
						+ hpPercent * hp / 100, hpPercent);
			}
			this.hpChange = hpPercent - getStat(3, 0);
			setStat(3, 0, hpPercent, true);
		} else {
			this.hpChange = 0;
		}
		// Modify magic points
		int mp;
		int mpPercent;
		if ((mp = item.effects[5]) != 0) {
			// Restore MP
			if (item.effects[4] == 1) {
				mpPercent = GameUtils.clamp(getStat(5, 0) + mp,
						getStat(4, 3));
			} else {
				mpPercent = getStat(4, 3);
				mpPercent = GameUtils.clamp(getStat(5, 0)
						+ mpPercent * mp / 100, mpPercent);
			}
			this.mpChange = mpPercent - getStat(5, 0);
			setStat(5, 0, mpPercent, true);
		} else {
			this.mpChange = 0;
		}
		// Tweak stat values
		for (int idx = 6; idx < item.effects.length; idx += 2) {
			// Stat buff base value
			this.setStat(item.effects[idx], 0, item.effects[idx + 1], false);
			// Recalculate total
			this.setStat(item.effects[idx], 3, (this.getStat(item.effects[idx], 0)
					+ this.getStat(item.effects[idx], 1))
					* this.getStat(item.effects[idx], 2) / 100, true);
		}
		// Add buffs
		for (int idx = 0; item.buffs != null && idx < item.buffs.length; idx += 4) {
			for (int slot = 0; slot < 3; slot++) {
				this.buffs[item.buffs[idx]][slot] = item.buffs[idx + 1 + slot];
			}
		}
		// Refresh slot 4 of stat 10 with its buffed value if it is in use
		if (this.getStat(10, 4) != 0) {
			this.setStat(10, 4,
					this.getBuffedStat(10), true);
		}
	}

	/**
	 * Equip an item, replacing the one currently worn in its slot; if add is
	 * false, unequip the item.
	 */
	public final void changeItem(Item item, boolean add) {
		// -1 unequips and +1 equips, so the same effect loop adds or exactly removes the item's
		// stats.
		int mod = -1;
		if (add) {
			// Substitution
			if (this.equipment[item.kind - 10] > 0) {
				changeItem(DataCache.getItemDef(this.equipment[item.kind - 10]),
						false);
			}
			mod = 1;
		}
		item.equipped += mod;
		// Equipping adds the id to an emptied slot. Unequipping subtracts it, bringing the slot
		// back to 0 when it held this item.
		this.equipment[item.kind - 10] += mod * item.id;
		// Modify stats
		short[] ints = item.effects;
		// From effects[3] on, triples of stat index, slot and amount follow.
		for (int idx = 3; ints != null && idx < ints.length; idx += 3) {
			// Stat buff base value
			this.setStat(ints[idx], ints[idx + 1], ints[idx + 2] * mod, false);
			// Recalculate total
			this.setStat(ints[idx], 3, (this.getStat(ints[idx], 0)
					+ this.getStat(ints[idx], 1))
					* this.getStat(ints[idx], 2) / 100, true);
		}
		// Cap HP and MP against Max
		if (this.getStat(3, 0) > this.getStat(2, 3)) {
			this.setStat(3, 0, this.getStat(2, 3), true);
		}
		if (this.getStat(5, 0) > this.getStat(4, 3)) {
			this.setStat(5, 0, this.getStat(4, 3), true);
		}
	}

	/**
	 * Update action animation. Return true if animation is over. Must be called
	 * every frame during the animation.
	 */
	public final boolean updateAction() {
		// Modify offsets
		switch (this.action) {
		case 0:
			offsetX = 0;
			offsetY = 0;
			break;
		case 1:
			if (actionStep < JUMP_OFFSETS.length) {
				offsetX = JUMP_OFFSETS[actionStep];
				if (this.mirrored) {
					offsetX = -offsetX;
				}
				offsetY = 0;
			} else {
				// That's enough jumping for today
				setAction(0);
			}
			break;
		case 2:
			if (actionStep < WALK_OFFSETS.length) {
				offsetX = WALK_OFFSETS[actionStep];
				if (this.mirrored) {
					offsetX = -offsetX;
				}
				offsetY = 0;
			} else {
				setAction(0);
			}
			break;
		case 3:
			// Steps 0-3 stay in place. Steps 4-11 lunge 26 px, negated when mirrored.
			if (actionStep < 12) {
				// Attack
				if (this.actionStep > 3) {
					offsetX = 26;
					if (this.mirrored) {
						offsetX = -offsetX;
					}
				} else {
					offsetX = 0;
				}
				offsetY = 0;
			} else {
				// Attack time is over
				setAction(0);
			}
			break;
		case 4:
			// Miss
			if (this.actionStep < HIT_OFFSETS.length / 2) {
				offsetX = 0;
				offsetY = 0;
			} else {
				setAction(0);
			}
			break;
		case 5:
			// The pain!
			if (this.actionStep < HIT_OFFSETS.length) {
				// With no HP change, the HP pass is marked as shown so the number drawn is the MP
				// change.
				if (this.hpChange == 0 && this.actionStep == 0) {
					this.statusShown = true;
				}
				statusOffsetY = HIT_OFFSETS[this.actionStep];
			} else {
				// After the HP pass, the bounce repeats once for a nonzero MP change.
				if (!this.statusShown && this.mpChange != 0) {
					// MP change comes in second
					this.statusShown = true;
					this.actionStep = 0;
				} else {
					setAction(0);
				}
			}
			break;
		}
		// This runs even after setAction(0) or the reset above, so those leave actionStep at 1.
		this.actionStep += 1;
		return this.action == 0;
	}

	/**
	 * Render the fighter. Will position the sprite based on screen coordinates
	 * and add the animation offsets.
	 */
	public final void draw(Graphics graphics) {
		// Inactive mirrored fighters flicker and then disappear
		if (!active && mirrored) {
			// hitFrames 3 and 6 are hidden and 1, 2, 4, 5, 7, 8 are drawn. After 8 the fighter is
			// never drawn, and nothing here resets hitFrames.
			if (hitFrames > 7) {
				return;
			}
			hitFrames++;
			if (hitFrames % 3 == 0) {
				return;
			}
		}
		SpriteSheet fighterMap = null;
		// Sprites are centred on x and bottom-anchored at posY + hit.
		int hit = mirrored ? 3 : 8;
		int curMap = 0;
		fighterMap = DataCache.getMap(this.spriteName);
		// Get sprite size
		int width = fighterMap.getWidth();
		int height = fighterMap.getHeight();

		// Special effect animation
		if (effectType != 0) {
			byte recoil = 0;
			if (effectType == 1) {
				if (effectFrame < RECOIL_OFFSETS.length) {
					recoil = RECOIL_OFFSETS[effectFrame];
				}
				// Frames 4 to 7 use the second sprite frame
				curMap = effectFrame > 7 || effectFrame <= 3 ? 0 : 1;
				if (!mirrored) {
					curMap = 0;
					recoil = 0;
				} else {
					recoil = (byte) -recoil;
				}
				// Recoil accumulates in effectOffsetX. During an effect the sprite is placed from
				// effectOffsetX/Y rather than posX/posY.
				effectOffsetX += recoil;
				effectFrame += 1;
			}
			drawSprite(fighterMap, graphics, curMap, effectOffsetX + offsetX
					- (width / 2), effectOffsetY + hit + offsetY - height);
		} else {
			// No offsets during normal animation
			effectOffsetX = 0;
			effectOffsetY = 0;
			// Knocked-out heroes lie in the down pose
			if (mirrored || !knockedOut) {
				// Let the shake offset decay
				shakeOffset -= 2;
				if (shakeOffset < 0) {
					shakeOffset = 0;
				}
				// Draw the basic sprite, adding the shake offset
				if (mirrored) {
					drawSprite(fighterMap, graphics, 0, offsetX + posX
							- (width / 2) + shakeOffset, hit + posY + offsetY
							- height);
				} else {
					curMap = action == 1 || action == 2 ? 1 : 0;
					drawSprite(fighterMap, graphics, curMap, offsetX + posX
							- (width / 2) - shakeOffset, hit + posY + offsetY
							- height);
				}
			} else {
				// Down pose
				drawSprite(fighterMap, graphics, 2, offsetX + posX - (width / 2),
						hit + posY + offsetY - height);
				// The early return means knocked-out heroes get no miss or number overlay.
				return;
			}
		}
		// Reset our canvas
		graphics.setClip(0, 0, 240, 320);
		// Miss?
		if (action == 4) {
			SpriteSheet shadowMap = DataCache.getMap("miss");
			shadowMap.draw(graphics, posX - (shadowMap.getWidth() / 2), posY
					+ statusOffsetY - 7 - shadowMap.getHeight());
		}
		// Add health status
		if (action == 5 && (this.hpChange != 0 || this.mpChange != 0)) {
			// HP shows first, then MP once statusShown is set.
			if (!statusShown) {
				String instruction1 = this.hpChange > 0 ? "addhp" : "subhp";
				SpriteSheet numberMap = DataCache.getMap(instruction1);
				GameUtils.drawNumberInFont(this.hpChange, 1, numberMap,
						graphics, posX, posY + statusOffsetY - 7);
			} else {
				String instruction1 = this.mpChange > 0 ? "addmp" : "submp";
				SpriteSheet numberMap = DataCache.getMap(instruction1);
				GameUtils.drawNumberInFont(this.mpChange, 1, numberMap,
						graphics, posX, posY + statusOffsetY - 7);
			}
		}
	}

	/**
	 * Draw the specified frame from the fighter map.
	 */
	private static void drawSprite(SpriteSheet map, Graphics graphics,
			int mode, int x, int y) {
		map.drawFrame(graphics, mode, x, y);
	}

	public String title; // Display name

	public String spriteName; // Sprite sheet name

	public int tableIndex; // Index in the corresponding data table

	}
