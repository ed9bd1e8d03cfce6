/*
 * Runs a turn-based battle on a 240x320 canvas. onActiveChanged loads the map, fighter sprites and
 * music and lays out the roster that addActor built; update advances one frame of logic and paint
 * draws it. Each update does one of three things: it drains queued text (hints, log lines,
 * dialogs), picks the next fighter by turn gauge, or moves the current action through PH_MENU, an
 * animation phase and PH_TARGETS, then back to PH_MENU. Every action starts in showTargets, which
 * fills targets and targetModes, sets effect offsets and switches phase. Animation frames emit
 * cues that update stores in effectCue and paint consumes, so flashes, shakes and colour fills
 * happen on the paint side. When a side has no standing fighters, finishBattle writes the result,
 * rewards and level-ups.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Drawn and driven through the Panel base class, whose owner field carries the shared game state
 * used here: players, dialog, money, result, choice and the stage queue.
 */
public final class BattleScreen extends Panel {
    // battle phases
    private static final int PH_MENU   = 0;   // waiting for a command
    /**
     * showTargets passes its action kind (1 attack, 2 magic, 3 item) straight to setSelection as
     * the phase, so these values must stay equal to those kinds.
     */
    private static final int PH_ATTACK = 1;   // plain attack animation
    private static final int PH_ITEM   = 2;   // magic animation
    private static final int PH_ITEMALL= 3;   // item animation
    private static final int PH_TARGETS= 4;   // waiting for the targets to finish reacting

    /**
     * Cue from the current animation frame, set through setStateCode. paint clears cues 3 to 12
     * once it has drawn them, and clears cue 2 only after the shake has run through shakeOffsets.
     */
    private int effectCue;
    /**
     * Counts paint calls since the last setStateCode. The screen shake uses it to step through
     * shakeOffsets two bytes per frame.
     */
    private int frameCounter;

    /**
     * The six slot indexes handed to DataCache.collectActiveItems when the item command opens.
     */
    private static final short[] slotIndexes = {0, 1, 2, 3, 4, 5};

    /* ---- fields ---- */
    public String mapId;
    /**
     * One byte per 16x16 tile in row-major order, mapWidth tiles across and mapHeight rows down,
     * as read by readMap.
     */
    private byte[] mapData;
    private int mapWidth;
    private int mapHeight;

    /**
     * Shown one entry per update as a dialog once logMessages is empty. If it holds entries when
     * the battle starts, "4.mid" is chosen as the opening track.
     */
    public RingBuffer messageQueue = new RingBuffer(20);
    /**
     * Drained one dialog per update before finishBattle runs, so these texts appear between the
     * last knockout and the result log.
     */
    public RingBuffer dialogQueue = new RingBuffer(20);
    /**
     * Every combatant of both sides. Each fighter's rosterIndex equals its position here, because
     * addActor assigns it as the size before adding.
     */
    private RingBuffer actors = new RingBuffer(10);   // combatants

    /**
     * Count of fighters currently counted as standing on each side. addActor increments these and
     * the turn loop in update recounts them. A successful escape zeroes allyCount so that the
     * battle ends.
     */
    private int allyCount;
    private int enemyCount;

    private Vector mainMenuItems = new Vector();   // string items: 攻击,魔法,物品,逃跑
    private Vector itemList = new Vector();
    private Vector candidateList = new Vector();
    private Vector selectedList = new Vector();
    /**
     * Column n of the menu lists the vector at index n: 0 commands, 1 magic, 2 items, 3 targets.
     * updateMenu switches on this column number.
     */
    private ListMenu menu = new ListMenu(new Vector[] { mainMenuItems, itemList, candidateList, selectedList },
            new short[][] { { 34, 4, 0, 1, 1, 4, 239 }, { 228, 4, 0, 1, 0, 6, 239 },
                            { 228, 4, 0, 1, 0, 6, 239 }, { 127, 3, 0, 1, 0, 45, 239 } });
    /**
     * Height of the bottom HUD panel. The command bar, the HUD and the colour fills of cues 3 to 6
     * are all placed relative to 320 minus this value.
     */
    private int panelHeight = 51;

    /* x/y pairs of the combatant slots, grouped by how many stand on a side */
    private short[] enemyPositions = {
            40, 152, 46, 94,  46, 210,
            46, 94,  40, 152, 46, 210};

    /**
     * Both tables are indexed as n*n - n + 2*slot for n fighters on a side. One fighter uses pair
     * 0, two use pairs 1 and 2, three use pairs 3 to 5. For example, three allies get indexes 6, 8
     * and 10, which are (194,94), (200,152) and (194,210). The enemy table holds the same layout
     * on the left of the screen.
     */
    private short[] allyPositions = {
            200, 152, 194, 94,  194, 210,
            194, 94,  200, 152, 194, 210};

    /**
     * The fighter whose command is being chosen, or who is acting in showTargets. When it is null
     * in PH_MENU, update runs turn selection instead of the menu.
     */
    private Fighter selectedActor;
    /**
     * The fighter chosen by the turn gauge. The animation phases and the resolve methods (useItem,
     * applyAreaEffect, applyItemToAll) act on its behalf.
     */
    private Fighter activeActor;
    /**
     * Set by a successful escape. finishBattle then records result 0 and skips rewards.
     */
    private boolean fleeing;
    /**
     * Set once finishBattle has run. After that, update only decrements owner.overlayCount once
     * the log is empty.
     */
    private boolean battleEnded;

    private int phase;
    private int pendingItemId;

    /**
     * One-line hints shown at the top, one at a time for 10 updates each. While a hint is showing,
     * update does nothing else.
     */
    private RingBuffer battleLog = new RingBuffer(30);
    /**
     * Lines for the log box at the bottom. Flag 6 removes four at a time, and update blocks turn
     * and battle logic while any remain.
     */
    private RingBuffer logMessages = new RingBuffer(20);
    private String hintText;

    private Vector targets = new Vector(4);
    /**
     * Indexed in parallel with targets. Only the entries below targets.size() are set for the
     * current action.
     */
    private int[] targetModes = new int[4];   // per target: 0 = missed, 1 = hit, 2/3 = critical

    /**
     * Captured on activation and replayed on deactivation. If it is null, the music is stopped
     * instead.
     */
    private String bgmName;   // music to resume after the battle
    /**
     * Holds four party members by four menu columns. Reallocated on every activation, so cursor
     * memory does not carry over between battles.
     */
    private int[][] actionHistory;   // [party member][menu column] -> last chosen row
    /**
     * Five (dx,dy) pairs. paint uses one pair per frame while cue 2 is active, then clears the
     * cue.
     */
    private static byte[] shakeOffsets = {-2, -2, 2, -2, -2, 2, 2, -2, 0, 0};

    /**
     * Sprites of the current animation frame, five bytes per entry: sprite id, frame, x, y, layer.
     * effectMode and effectType come from getTileWidth and getTileHeight of the same animation,
     * and they choose how drawEffects anchors the entries.
     */
    private byte[] effectFrames;
    private int effectMode;
    private int effectType;

    /**
     * Counts down from 10 while hintText is shown, and hides the hint when it reaches zero.
     */
    private int hintTimer;
    /**
     * Incremented once per update and reset by setSelection. It drives the blinking low-HP bar,
     * the cursor frames and the flag bob.
     */
    private int animTick;
    /**
     * Index of the next animation frame. It is reset to 0 whenever the current phase has no
     * animation.
     */
    private int step;
    /**
     * True when the battle opened with a non-default track. update switches to "1.mid" once
     * messageQueue has drained.
     */
    private boolean musicPlaying;
    /**
     * When set, paint skips the map and shows only the background colour chosen by
     * flashColorState. Cues 7 to 10 toggle it.
     */
    private boolean flashing;
    private int flashColorState;

    /**
     * 0 draws every fighter, 1 hides activeActor, 2 hides activeActor's whole side. Cues 11 and 12
     * toggle it, and showTargets resets it to 0.
     */
    private int cursorMode;
    /**
     * 0 waits for menu input, 1 attacks the first standing enemy automatically, 2 attempts to flee
     * each turn. Flags 8 and 9 toggle it.
     */
    private int menuMode;
    /**
     * Step of the revive dialog chain: 0 shows the message, 1 asks the question, 2 reads
     * owner.choice.
     */
    private int reviveState;
    /**
     * Step of the level-limit dialog chain started by finishBattle (1), stepped through 2 to 4 by
     * update, with 0 meaning idle.
     */
    private int breakState;

    /**
     * Side sizes frozen at activation. showTargets takes slot positions from these, so effects
     * stay aligned with fighters' original places after the live counts drop.
     */
    private int enemyLayout;
    private int allyLayout;
    /**
     * Frame counter for the attack phase. It is used to delay enemy attacks, and it is reset to 0
     * when an action finishes.
     */
    public int attackCounter;

    /**
     * When true, the next drawMap call renders the tile grid into the off-screen buffer before
     * blitting it.
     */
    private boolean mapLoaded;
    /**
     * Names of the effect sprites that loadEffects loaded. clearSprites unloads exactly these, and
     * getSpriteFor draws only these.
     */
    private RingBuffer loadedSprites = new RingBuffer(12);   // effect sprites loaded for the current animation
    /**
     * Set once the current animation's effects are in place, and cleared when a phase has no
     * animation, so the next animation loads again.
     */
    private boolean effectShown;
    /**
     * Set when showTargets preloaded the attack effects. update then skips one load and clears the
     * flag.
     */
    private boolean effectPlayed;

    public BattleScreen(ScriptEngine engine) {
        super(engine);
        // The order of these four entries is the row order that updateMenu's column-0 switch and
        // drawMenu's frame indexes depend on.
        GameUtils.fillMenu(mainMenuItems, new String[] {"攻击", "魔法", "物品", "逃跑"}, null,
            new int[] {3, 1, 2, -1});
        menu.padding = 2;
    }

    public final void onActiveChanged(boolean active) {
        int i;
        if (active) {
            // The field-map music is remembered before stopping it, so deactivation can resume it.
            bgmName = AudioPlayer.getInstance().currentFile;
            AudioPlayer.getInstance().stop();
        }

        // load/unload map data
        if (active) {
            // mapId is parsed as the record number inside mapdata.bin. A non-numeric id throws
            // NumberFormatException here.
            GameUtils.openResource("/mapdata.bin", Integer.parseInt(mapId));
            readMap(GameUtils.stream);
            GameUtils.closeStream();
        } else {
            mapData = null;
        }
        System.gc();

        // load/unload combatant sprites
        ListMenu.theme = 0;
        // Runs before the roster is cleared further down, so deactivation can still find each
        // fighter's sprite to unload. Enemies load with argument 2 and allies with 3.
        for (i = 0; i < actors.size; ++i) {
            Fighter f = (Fighter) actors.peek(i);
            if (active) {
                if (f.mirrored) {
                    DataCache.loadMapSized("/fighter.bin", f.spriteName, 2);
                } else {
                    DataCache.loadMapSized("/fighter.bin", f.spriteName, 3);
                }
            } else {
                DataCache.unloadMap(f.spriteName);
            }
            System.gc();
        }

        if (active) {
            owner.overlayCount++;

            // Reallocated here so indexes returned by indexOfActor (0 to 3) start with no
            // remembered rows.
            actionHistory = new int[4][4];
            setSelection(PH_MENU, 0);
            battleLog.clear();
            logMessages.clear();
            // Makes the first drawMap render this battle's map into the buffer.
            mapLoaded = true;

            // position combatants in two columns
            int enemySlot = 0;
            int allySlot = 0;
            for (i = 0; i < actors.size; ++i) {
                Fighter f;
                if ((f = (Fighter) actors.peek(i)).mirrored) {
                    // Example for three enemies: slots 0, 1, 2 give indexes 6, 8, 10 and draw rows
                    // 0, 1, 2.
                    int pos = enemyCount * enemyCount - enemyCount + 2 * enemySlot;
                    f.layoutSlot = enemySlot;
                    // With two fighters, slot 1 skips to row 2, so the pair draws in rows 0 and 2,
                    // matching their y values 94 and 210. A single fighter is forced to row 1 (y
                    // 152).
                    if (enemyCount == 2 && enemySlot == 1) {
                        ++enemySlot;
                    }
                    f.drawRow = enemySlot++;
                    if (enemyCount == 1) {
                        f.drawRow = 1;
                    }
                    f.setPosition(enemyPositions[pos], enemyPositions[pos + 1]);
                    logMessages.add(f.title + "出现");
                } else {
                    int pos = allyCount * allyCount - allyCount + 2 * allySlot;
                    f.layoutSlot = allySlot;
                    if (allyCount == 2 && allySlot == 1) {
                        ++allySlot;
                    }
                    f.drawRow = allySlot++;
                    if (allyCount == 1) {
                        f.drawRow = 1;
                    }
                    f.setPosition(allyPositions[pos], allyPositions[pos + 1]);
                }
                f.tickBuffs(true);
                // Fills every turn gauge to its buffed maximum, so the first pick in update goes
                // to the highest gauge.
                f.setStat(10, 4, f.getBuffedStat(10), true);
            }
            logMessages.add("进入战斗");
            flashing = false;
            enemyLayout = enemyCount;
            allyLayout = allyCount;
            menuMode = 0;
        } else {
            // The roster is cleared only after the sprite loop above has unloaded each fighter's
            // sprites.
            messageQueue.clear();
            dialogQueue.clear();
            actors.clear();
            enemyCount = 0;
            allyCount = 0;
            // Resets the end flags so the next activation starts a fresh battle.
            fleeing = (battleEnded = false);
        }

        /* music */
        System.gc();
        if (active) {
            // fleeAllowed 1 selects "2.mid" with no later switch. Otherwise the opening track
            // depends on whether battle messages are queued, and musicPlaying lets update fall
            // back to "1.mid".
            if (owner.fleeAllowed == 1) {
                AudioPlayer.getInstance().play("2.mid", -1);
                musicPlaying = false;
            } else {
                if (messageQueue.size > 0) {
                    AudioPlayer.getInstance().play("4.mid", -1);
                } else {
                    AudioPlayer.getInstance().play("1.mid", -1);
                }
                musicPlaying = true;
            }
        } else {   // previous song
            if (bgmName != null) {
                AudioPlayer.getInstance().play(bgmName, -1);
            } else {
                AudioPlayer.getInstance().stop();
            }
        }
    }

    /** Set phase + pending item id and clear the selected actor. */
    private void setSelection(int newPhase, int newItemId) {
        phase = newPhase;
        pendingItemId = newItemId;
        selectedActor = null;
        animTick = 0;
    }

    /**
     * Resetting frameCounter restarts the frame-based cues, such as the shake, from their first
     * pair.
     */
    private void setStateCode(int code) {
        this.effectCue = code;
        frameCounter = 0;
    }

    /* add combatant to roster */
    public final void addActor(Fighter f) {
        // Taken before actors.add, so it equals the fighter's position in the roster. showTargets
        // matches targets against it.
        f.rosterIndex = actors.size;   // the entry index
        if (f.mirrored) {
            enemyCount++;
        } else {
            allyCount++;
        }
        // ready marks fighters that are already counted in allyCount or enemyCount, so the recount
        // in update does not count them twice.
        f.ready = true;
        f.fled = false;
        actors.add(f);
    }

    /**
     * Fill list with the combatants of one side whose knockedOut flag matches.
     */
    private void collectActors(Vector list, boolean enemy, boolean knockedOut) {
        list.removeAllElements();
        for (int i = 0; i < actors.size; ++i) {
            Fighter f;
            if ((f = (Fighter) actors.peek(i)).mirrored == enemy && f.knockedOut == knockedOut && !f.fled) {
                f.targetIndex = 0;
                list.addElement(f);
            }
        }
    }

    /**
     * The roster index of a random combatant of one side.
     */
    private int pickActorIndex(boolean enemy) {
        int count = enemy ? enemyCount : allyCount;
        int remaining = GameUtils.randomInt(count);
        for (int i = 0; i < actors.size; ++i) {
            Fighter f;
            if ((f = (Fighter) actors.peek(i)).mirrored == enemy && !f.fled && !f.knockedOut) {
                if (remaining == 0) {
                    return f.rosterIndex;
                }
                --remaining;
            }
        }
        throw new RuntimeException();
    }

    /* roster index of first matching standing combatant */
    private int firstActorMatching(boolean enemy) {
        for (int i = 0; i < actors.size; ++i) {
            Fighter f;
            if ((f = (Fighter) actors.peek(i)).mirrored == enemy && !f.fled && !f.knockedOut) {
                return f.rosterIndex;
            }
        }
        throw new RuntimeException();
    }

    /* battle result: experience, level ups, money and drops */
    private void finishBattle() {
        // After an escape, a win, or a loss when defeatEndsGame is 0, stage 4 is queued. A loss
        // without escaping queues stage 0 with argument 2, so a loss with defeatEndsGame 0 queues
        // both.
        if (fleeing || allyCount > 0 || owner.defeatEndsGame == 0) {
            owner.enqueue(new String[] {"stage", String.valueOf(4), "0"}, true);
        }
        if (!fleeing && allyCount == 0) {
            owner.enqueue(new String[] {"stage", String.valueOf(0), String.valueOf(2)}, true);
        }
        if (fleeing) {
            owner.result = 0;
            logMessages.add("逃离战斗");
            return;
        }
        if (allyCount > 0) {
            owner.result = 1;
            logMessages.add("敌人全灭，战斗胜利");
            AudioPlayer.getInstance().play("3.mid", 1);
            int exp = 0;
            int gold = 0;
            IntList loot = new IntList(20);
            // Rewards are summed over every enemy that did not flee, including knocked-out ones.
            // Each drop pair is rolled separately against a 0–99 draw.
            for (int i = 0; i < actors.size; ++i) {
                Fighter f;
                if ((f = (Fighter) actors.peek(i)).mirrored && !f.fled) {
                    exp += f.getStat(1, 0);
                    gold += f.getStat(18, 0);
                    // drops are stored as (item id, chance in percent) pairs
                    for (int j = 0; f.drops != null && j < f.drops.length; j += 2) {
                        if (GameUtils.randomInt(100) < f.drops[j + 1]) {
                            loot.add(f.drops[j]);
                        }
                    }
                }
            }
            logMessages.add("获得经验" + exp);
            for (int i = 0; i < actors.size; ++i) {
                Fighter f;
                if (!(f = (Fighter) actors.peek(i)).mirrored) {
                    // Next level is the current one plus one. The table holds one 8-value row per
                    // level, after a leading starting level.
                    int nextLevel = f.getStat(0, 0) + 1;
                    int[] table = GameConfig.levelTables[f.tableIndex - 1];
                    // Example: table[0] = 1 and length 81 give 10 rows, so maxLevel is 1 + 10 - 1
                    // = 10.
                    int maxLevel = table[0] + (table.length - 1) / 8 - 1;
                    boolean canBreak = false;
                    // If event 6 is off and limits are enforced, the cap comes from levelCaps[2],
                    // [1] or [0], depending on whether event 5, event 4 or neither is on. A cap of
                    // 0 leaves the table limit.
                    if (GameConfig.enforceLimits && !DataCache.isEventOn(6)) {
                        if (DataCache.isEventOn(5)) {
                            if (GameConfig.levelCaps[2] != 0) {
                                maxLevel = GameConfig.levelCaps[2] + 1;
                                canBreak = true;
                            }
                        } else if (DataCache.isEventOn(4)) {
                            if (GameConfig.levelCaps[1] != 0) {
                                maxLevel = GameConfig.levelCaps[1] + 1;
                                canBreak = true;
                            }
                        } else if (GameConfig.levelCaps[0] != 0) {
                            maxLevel = GameConfig.levelCaps[0] + 1;
                            canBreak = true;
                        }
                    }
                    // Experience is granted only while nextLevel is below the limit. At the limit
                    // with a configured cap, breakState starts the breakthrough dialogs in update.
                    if (nextLevel < maxLevel) {
                        f.setStat(1, 4, exp, false);
                    } else if (canBreak && GameUtils.randomInt(1) == 0) {
                        breakState = 1;
                    }
                    // Checked once, so at most one level is gained per battle. Leftover experience
                    // is kept by the modulo with the old requirement.
                    if (f.getStat(1, 4) >= f.getStat(1, 0)) {
                        // each level row holds 8 values
                        int row = (nextLevel - table[0]) * 8 + 1;
                        f.setStat(0, 0, nextLevel, true);
                        f.setStat(1, 4, f.getStat(1, 4) % f.getStat(1, 0), true);
                        f.setStat(1, 0, table[row], true);
                        f.setStat(2, 0, table[row + 1], false);
                        f.setStat(4, 0, table[row + 2], false);
                        f.setStat(6, 0, table[row + 3], false);
                        f.setStat(7, 0, table[row + 4], false);
                        f.setStat(8, 0, table[row + 5], false);
                        f.setStat(12, 0, table[row + 6], false);
                        f.setStat(10, 0, table[row + 7], false);
                        for (int j = 2; j < f.stats.length; j++) {
                            int[] attribute = f.stats[j];
                            // Derived value = (base + bonus) * percent / 100. For example, 100, 20
                            // and 110 give 132.
                            attribute[3] = (attribute[0] + attribute[1]) * attribute[2] / 100;
                        }
                        // The level-up refills stats 3 and 5 from the new derived values and
                        // clears knockedOut, so a fallen member comes back at full values.
                        f.setStat(3, 0, f.getStat(2, 3), true);
                        f.setStat(5, 0, f.getStat(4, 3), true);
                        f.knockedOut = false;
                        logMessages.add(f.title + "(等级提升");
                        // Pairs of (level, item id). Every pair matching the new level teaches
                        // that skill.
                        short[] unlocks = GameConfig.skillUnlocks[f.tableIndex];
                        int level = f.getStat(0, 0);
                        for (int j = 0; j < unlocks.length; j += 2) {
                            if (unlocks[j] == level) {
                                Item skill = DataCache.getItemDef(unlocks[j + 1]);
                                owner.setMagic(f.tableIndex, true, skill.id);
                                logMessages.add("领悟(" + skill.name);
                            }
                        }
                    }
                }
            }
            owner.money += gold;
            logMessages.add("获得金钱" + gold);
            for (int i = 0; i < loot.size; i++) {
                Item item = DataCache.getItemDef(loot.get(i));
                logMessages.add("获得(" + item.name);
                // At a count of 99 the drop is only reported and not added.
                if (item.count >= 99) {
                    logMessages.add("已达该物品上限");
                } else {
                    DataCache.adjustItemCount(item.id, 1);
                }
            }
            return;
        }
        owner.result = 0;
        logMessages.add("我方全灭，战斗失败");
    }

    /**
     * Position of the fighter in owner.players, or -1 if absent. It is the row used in
     * actionHistory.
     */
    private int indexOfActor(Fighter f) {
        for (int i = 0; i < owner.players.size(); ++i) {
            if (owner.players.elementAt(i) == f) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Handles one frame of player input while a dialog is closed. In menu mode 0 it reads the
     * ListMenu result, prepares the next column's list for the chosen row, and at column 3 starts
     * the action through showTargets. Modes 1 and 2 skip the menu.
     */
    private void updateMenu() {
        if (!owner.dialog.isClosed()) {
            return;
        }

        if (menuMode == 0) {
            int col;
            int row;
            Object chosen;
            int item;
            Fighter user;

            // Wrapping is allowed only on the top command row.
            if (menu.depth == 0) {
                menu.wrapEnabled = true;
            } else {
                menu.wrapEnabled = false;
            }
            item = menu.handleInput();   // result
            row = menu.depth;
            col = menu.columnOf(row);
            int rowIdx = menu.rowOf(row);
            chosen = menu.itemAt(row);
            user = selectedActor;

            switch (col) {
                case 0:
                    if (item == ListMenu.SELECT) {
                        switch (rowIdx) {
                            case 0:   // attack
                                collectActors(selectedList, true, false);
                                break;

                            case 1:   // magic
                                // With no moves, pendingSteps is set instead of filling the magic
                                // list.
                                if (selectedActor.moves.length < 1) {
                                    menu.pendingSteps = 1;
                                    break;
                                }
                                DataCache.collectItems(selectedActor.moves, itemList, 3);
                                for (int i = 0; i < itemList.size(); ++i) {
                                    Item item4;
                                    // Spells whose effects[2] exceeds the actor's stat 5 get
                                    // targetIndex -1. Columns 1 and 2 refuse to select them.
                                    if ((item4 = DataCache.getItemDef(((ItemRef) itemList.elementAt(i)).itemId))
                                            .effects[2] > selectedActor.getStat(5, 0)) {
                                        item4.targetIndex = -1;   // disabled
                                    }
                                }
                                break;

                            case 2:   // items
                                DataCache.collectActiveItems(slotIndexes, candidateList, 3);
                                break;

                            case 3:   // escape
                                // An escape succeeds when a 0–99 draw is below the actor's buffed
                                // stat 13. Success zeroes allyCount, which makes update end the
                                // battle. Both outcomes clear selectedActor, so the turn passes.
                                if (owner.fleeAllowed == 1) {
                                    if (GameUtils.randomInt(100) < selectedActor.getBuffedStat(13)) {
                                        fleeing = true;
                                        allyCount = 0;
                                    } else {
                                        battleLog.add("逃跑失败");
                                    }
                                    selectedActor = null;
                                }
                                break;

                            default:
                                break;
                        }
                    }
                    break;

                case 1:   // magic
                case 2:   // items
                    Item picked;
                    if (item == ListMenu.SELECT && (picked = (Item) chosen).targetIndex != -1) {
                        // Magic kinds are offset by 20. Types above 3 target enemies, types 2 and
                        // 3 target knocked-out allies, and types 0 and 1 target standing allies.
                        int type = col == 1 ? picked.kind - 20 : picked.kind;
                        collectActors(selectedList, type > 3, type == 2 || type == 3);
                        menu.setMarked(menu.depth + 1, picked.kind % 2 > 0);   // odd types hit the whole side
                        // If nothing matches, pendingSteps is set instead of showing an empty
                        // target list.
                        if (selectedList.size() < 1) {
                            menu.pendingSteps = 1;
                        }
                    }
                    break;

                case 3:   // target chosen
                    if (item == ListMenu.SELECT) {
                        // The top row picks the action: 0 attack, 1 magic, 2 item. Kind
                        // attackType+1 is passed to showTargets.
                        int attackType = menu.rowOf(0);
                        if (attackType == 0) {
                            showTargets(1, ((Fighter) chosen).rosterIndex, false, 0);
                        }
                        if (attackType > 0) {
                            Item used = (Item) menu.itemAt(row - 1);
                            int parentCol = attackType == 1 ? used.kind - 20 : used.kind;
                            int target = ((Fighter) chosen).rosterIndex;
                            // Odd types act on a whole side. -2 means the opposing side of the
                            // actor and -1 its own side.
                            if (parentCol % 2 == 1) {
                                target = parentCol > 3 ? -2 : -1;   // whole side
                            }
                            showTargets(attackType + 1, target, parentCol == 2 || parentCol == 3, used.id);
                        }
                    }
                    break;

                default:
                    break;
            }

            // remember the cursor position per party member
            if (item != ListMenu.NONE) {
                int actorIdx = indexOfActor(user);
                if (item == ListMenu.SELECT) {
                    int baseCol = 0;
                    baseCol = chosen instanceof Item ? ((Item) chosen).targetIndex : ((Fighter) chosen).targetIndex;
                    if (baseCol < 0)
                        baseCol = 0;

                    if (actionHistory[actorIdx][col] != rowIdx) {
                        actionHistory[actorIdx][col] = rowIdx;
                        menu.setRow(baseCol, 0);
                    } else {
                        menu.setRow(baseCol, actionHistory[actorIdx][baseCol]);
                    }
                }
                if (item == ListMenu.CANCEL) {
                    actionHistory[actorIdx][col] = rowIdx;
                }
            }
        } else if (menuMode == 1) {
            // Auto-attack mode targets the first standing enemy in roster order.
            showTargets(1, firstActorMatching(true), false, 0);
        } else {
            if (owner.fleeAllowed == 1) {
                if (GameUtils.randomInt(100) < selectedActor.getBuffedStat(13)) {
                    fleeing = true;
                    allyCount = 0;
                } else {
                    battleLog.add("逃跑失败");
                }
                selectedActor = null;
            }
        }
    }

    /* choose and start the next scripted move of a computer-controlled combatant */
    private void actorRetreatOrAct(Fighter actor) {
        // When escape is allowed, every enemy turn first rolls its buffed stat 13 to flee.
        if (owner.fleeAllowed == 1 && GameUtils.randomInt(100) < actor.getBuffedStat(13)) {
            actor.fled = true;
            battleLog.add(actor.title + "逃走了");
            return;
        }

        // move list: 0 = attack, -1 = flee, -n = pick one of the next n entries, else item id
        int idx = actor.moveIndex;
        short slot;
        if ((slot = actor.moves[idx]) < 0) {
            if (slot == -1) {
                actor.fled = true;
                battleLog.add(actor.title + "逃走了");
                return;
            }
            int span = -slot;
            int pick = actor.moveIndex + GameUtils.randomInt(span) + 1;
            actor.moveIndex += span;
            slot = actor.moves[pick];
        }

        // Kind 1 is a plain attack and kind 2 a spell. The default target is a random standing
        // ally.
        int actionKind = slot == 0 ? 1 : 2;
        int target = pickActorIndex(false);
        if (actionKind == 2) {
            Item item;
            if ((item = DataCache.getItemDef(slot)).effects[2] <= actor.getStat(5, 0)) {
                // Kinds below 22 act on the enemy's own side (even kinds pick one, odd kinds take
                // the whole side). Higher kinds act on the player side in the same way.
                if (item.kind < 22) {
                    target = item.kind % 2 == 0 ? pickActorIndex(true) : -1;
                } else {
                    target = item.kind % 2 == 0 ? pickActorIndex(false) : -2;
                }
            } else {
                // A spell costing more than stat 5 falls back to a plain attack on the random
                // ally.
                actionKind = 1;   // not enough mp
            }
        }
        // Advances past the used entry and wraps around the move list.
        actor.moveIndex++;
        actor.moveIndex %= actor.moves.length;
        this.selectedActor = actor;
        showTargets(actionKind, target, false, slot);
    }

    /**
     * Starts an action: logs the spell or item name, collects the targets and rolls hit or miss
     * for each, positions the effect, then moves to the phase equal to kind. For knocked-out
     * targets wantKnockedOut is true, as in revives.
     */
    private void showTargets(int kind, int target, boolean wantKnockedOut, int itemId) {
        cursorMode = 0;
        targets.removeAllElements();
        Item item = DataCache.getItemDef(itemId);
        switch (kind) {
            case 2:
                battleLog.add(item.name);
                break;

            case 3:
                battleLog.add(item.name);
                break;

            default:
                break;
        }
        int i;
        for (i = 0; i < actors.size; ++i) {
            Fighter f = (Fighter) actors.peek(i);
            // target -1 / -2: whole own / opposing side of the selected actor
            if ((target != -1 || selectedActor.mirrored != f.mirrored)
                    && (target != -2 || selectedActor.mirrored == f.mirrored) && target != f.rosterIndex) {
                continue;
            }
            if (f.knockedOut == wantKnockedOut && !f.fled) {
                targets.addElement(f);
                int t = targets.size() - 1;
                if (kind == 1 || kind == 2) {
                    int defense = f.getBuffedStat(12);
                    // Acts as a miss threshold in percent. An attack hits when the 0–99 draw
                    // exceeds it.
                    int hitDmg = f.getBuffedStat(12) - selectedActor.getBuffedStat(7) * defense / 100;
                    if (kind == 1) {
                        if (GameUtils.randomInt(100) > hitDmg) {
                            // A hit is critical when a draw is below the attacker's buffed stat
                            // 11. Enemy crits get mode 3 and ally crits mode 2.
                            if (kind == 1 && GameUtils.randomInt(100) < selectedActor.getBuffedStat(11)) {
                                targetModes[t] = selectedActor.mirrored ? 3 : 2;
                            } else {
                                targetModes[t] = 1;
                            }
                            // The effect depends on the first target's outcome: 10/11 for enemies,
                            // tableIndex*2 or *2+1 (critical) for allies. update computes the same
                            // ids for PH_ATTACK.
                            int variant = targetModes[0] < 2 ? 1 : 0;
                            int effectIndex;
                            if (selectedActor.mirrored) {
                                effectIndex = variant != 0 ? 10 : 11;
                            } else {
                                effectIndex = variant != 0 ? selectedActor.tableIndex * 2 : selectedActor.tableIndex * 2 + 1;
                            }
                            // Preloads the attack effect once per action. effectPlayed tells
                            // update not to load it again.
                            if (!effectPlayed) {
                                loadEffects(effectIndex);
                                effectPlayed = true;
                            }
                        } else {
                            targetModes[t] = 0;
                            f.setAction(3);
                        }
                    } else {
                        // Spells of kind 24 or above can miss against the same threshold. Other
                        // spells and every item always affect their targets.
                        if (item.kind >= 24 && GameUtils.randomInt(100) <= hitDmg) {
                            targetModes[t] = 0;
                        } else {
                            targetModes[t] = 1;
                        }
                    }
                } else {
                    targetModes[t] = 1;
                }
            }
        }
        selectedActor.effectType = kind;
        // A single attack is anchored beside the first target's original slot. For example, an
        // ally attacking a lone enemy gets x 40 + 73 = 113 and y 152.
        if (kind == 1) {
            // single target attack
            int offset = selectedActor.mirrored ? 50 : 73;
            Fighter first = (Fighter) targets.elementAt(0);
            if (selectedActor.mirrored) {
                int pos = allyLayout * allyLayout - allyLayout + 2 * first.layoutSlot;
                selectedActor.effectOffsetX = allyPositions[pos] - offset;
                selectedActor.effectOffsetY = allyPositions[pos + 1] + 0;
            } else {
                int pos = enemyLayout * enemyLayout - enemyLayout + 2 * first.layoutSlot;
                selectedActor.effectOffsetX = enemyPositions[pos] + offset;
                selectedActor.effectOffsetY = enemyPositions[pos + 1] + 0;
            }
        } else {
            // Spells and items are anchored at the caster's own slot, with enemies shifted 8
            // pixels right.
            int offset = selectedActor.mirrored ? 16 : 0;
            if (selectedActor.mirrored) {
                int pos = enemyLayout * enemyLayout - enemyLayout + 2 * selectedActor.layoutSlot;
                selectedActor.effectOffsetX = enemyPositions[pos] + offset / 2;
                selectedActor.effectOffsetY = enemyPositions[pos + 1] + 0;
            } else {
                int pos = allyLayout * allyLayout - allyLayout + 2 * selectedActor.layoutSlot;
                selectedActor.effectOffsetX = allyPositions[pos];
                selectedActor.effectOffsetY = allyPositions[pos + 1];
            }
        }
        setSelection(kind, itemId);
    }

    /* per-frame update: battle log, phases & hit/effect state. */
    public final void update() {

        ++this.animTick;
        if (logMessages.size == 0 && messageQueue.size == 0) {
            // Mode toggles are read only when no text is waiting, and clearFlags consumes the
            // press.
            if (Flags.getFlag(8)) {
                Flags.clearFlags();
                menuMode = menuMode == 0 ? 1 : 0;
            }
            if (Flags.getFlag(9)) {
                Flags.clearFlags();
                menuMode = menuMode == 0 ? 2 : 0;
            }
        }
        // Takes the next hint only when none is showing. Returning while the timer runs pauses
        // everything else for 10 updates per hint.
        if (this.battleLog.size > 0 && this.hintTimer == 0) {
            this.hintTimer = 10;
            this.hintText = (String) this.battleLog.remove();
        }
        if (this.hintTimer > 0) {
            if (--this.hintTimer == 0) {
                this.hintText = null;
            }
            return;
        }
        if (!owner.dialog.isClosed()) {
            return;
        }
        int i;
        // The breakthrough chain runs one step per update: an info dialog chosen by events 5 and
        // 4, a yes/no question, the answer, then a closing dialog.
        if (breakState > 0) {   // level limit breakthrough dialogs
            if (breakState == 1) {
                breakState = 2;
                if (DataCache.isEventOn(5)) {
                    owner.showDialog(-2, 0, "5", null, false);
                    return;
                }
                if (DataCache.isEventOn(4)) {
                    owner.showDialog(-2, 0, "3", null, false);
                    return;
                }
                owner.showDialog(-2, 0, "1", null, false);
                return;
            }
            if (breakState == 2) {
                breakState = 3;
                owner.showDialog(-1, 0, "是否突破？", "突破|取消", false);
                return;
            }
            if (breakState == 3) {
                // Choice 0 is the first option. If the check passes, the next event of the chain 4
                // → 5 → 6 is used and the record is saved.
                if (owner.choice == 0) {
                    if (SkillChecker.check(2, 11)) {
                        breakState = 4;
                        if (DataCache.isEventOn(4)) {
                            if (DataCache.isEventOn(5)) {
                                DataCache.useEvent(6);
                            } else {
                                DataCache.useEvent(5);
                            }
                        } else {
                            DataCache.useEvent(4);
                        }
                        owner.showDialog(-2, 0, "8", null, true);
                        owner.saveRecord(owner.currentRecord, null);
                        return;
                    }
                    owner.showDialog(-2, 0, "7", null, true);

                }
                breakState = 0;
                return;
            }
            if (breakState == 4) {
                breakState = 0;
                if (DataCache.isEventOn(6)) {
                    owner.showDialog(-2, 0, "6", null, false);
                } else if (DataCache.isEventOn(5)) {
                    owner.showDialog(-2, 0, "4", null, false);
                } else {
                    owner.showDialog(-2, 0, "2", null, false);
                }
            }
        }

        // Battle messages wait until the log box is empty, then show one per update.
        if (logMessages.size == 0 && messageQueue.size > 0) {
            owner.showDialog(-1, 0, (String) messageQueue.remove(), null, false);
            return;
        }
        if (musicPlaying && messageQueue.size == 0) {
            musicPlaying = false;
            AudioPlayer.getInstance().play("1.mid", -1);
        }
        // Flag 6 pages the log by removing up to four lines, the same number the log box draws.
        if (logMessages.size > 0) {
            if (Flags.getFlag(6)) {
                Flags.clearFlags();
                for (i = 0; i < 4 && logMessages.size > 0; ++i) {
                    logMessages.remove();
                }
            }
            return;
        }
        if (battleEnded && logMessages.size == 0) {
            owner.overlayCount--;
            return;
        }
        // No actor is waiting, so a new turn is chosen.
        if (selectedActor == null && phase == PH_MENU) {

            /* update the standing counts of both sides */
            for (i = 0; i < actors.size; ++i) {
                Fighter f;
                if ((f = (Fighter) actors.peek(i)).ready && (f.knockedOut || f.fled)) {
                    f.ready = false;
                    if (f.mirrored) {
                        f.active = false;
                        enemyCount--;
                    } else {
                        allyCount--;
                    }
                }
                if (!f.knockedOut && !f.ready && !f.fled) {
                    f.ready = true;
                    if (f.mirrored) {
                        f.active = true;
                        enemyCount++;
                    } else {
                        allyCount++;
                    }
                }
            }

            if (allyCount > 0 && enemyCount > 0) {

                /* pick the standing combatant with the highest turn gauge; refill gauges when all are empty */
                Fighter f;
                while (true) {
                    f = (Fighter) actors.peek(0);
                    for (i = 1; i < actors.size; ++i) {
                        Fighter f2;
                        if (!(f2 = (Fighter) actors.peek(i)).knockedOut && !f2.fled
                                && (f2.getStat(10, 4) > f.getStat(10, 4) || f.knockedOut || f.fled)) {
                            f = f2;
                        }
                    }
                    if (f.getStat(10, 4) != 0) {
                        break;
                    }
                    for (i = 0; i < actors.size; ++i) {
                        Fighter f2;
                        (f2 = (Fighter) actors.peek(i)).setStat(10, 4, f2.getBuffedStat(10), true);
                        f2.tickBuffs(false);
                    }
                }
                // Emptying the winner's gauge lets the others act before it comes up again.
                f.setStat(10, 4, 0, true);

                if (f.mirrored) {
                    try {   // pause
                        // Blocks the update thread 300 ms before each enemy action.
                        Thread.sleep(300L);
                    } catch (Exception e) {
                    }
                    actorRetreatOrAct(f);
                } else {
                    selectedActor = f;
                    menu.reset();
                    // Puts the command cursor on the row this member chose last time.
                    menu.setRow(0, actionHistory[indexOfActor(selectedActor)][0]);
                }
                activeActor = f;
                return;
            }

            /* one side wiped: optional revive */

            if (GameConfig.reviveEnabled && allyCount == 0 && !fleeing && owner.defeatEndsGame == 1) {
                if (reviveState == 0) {
                    reviveState = 1;
                    owner.showDialog(-1, 0, GameConfig.messages[0], null, false);
                    return;
                }
                if (reviveState == 1) {
                    reviveState = 2;
                    owner.showDialog(-1, 0, "是否复活？", "复活|取消", false);
                    return;
                }
                if (reviveState == 2) {
                    reviveState = 0;
                    if (owner.choice == 0) {
                        if (SkillChecker.check(2, 2)) {
                            selectedActor = (Fighter) owner.players.elementAt(0);
                            menuMode = 0;
                            DataCache.adjustItemCount(92, 2);
                            // The first player revives the whole ally side, as item kind 3 aimed
                            // at knocked-out fighters with item 100.
                            showTargets(3, -1, true, 100);
                            return;
                        }
                        owner.showDialog(-2, 0, "7", null, true);
                    }
                }
            }

            /* battle over */

            if (!battleEnded) {
                if (this.dialogQueue.size > 0) {
                    owner.showDialog(-1, 0, (String) this.dialogQueue.remove(), null, false);
                    return;
                }
                this.battleEnded = true;
                finishBattle();
                this.activeActor = null;
            }
            return;
        }

        // Stays true only if this frame neither advanced an animation step nor had any target
        // still reacting. PH_TARGETS waits for that.
        boolean animating = true;

        int animId = 0;
        switch (phase) {
            case PH_MENU:
                if (selectedActor != null) {
                    updateMenu();
                }
                break;
            case PH_ATTACK:
                // The counter starts at 1 on the first attack frame and resets activeActor's
                // effect frame.
                if (attackCounter == 0) {
                    attackCounter = 1;
                    activeActor.effectFrame = 0;
                }
                i = targetModes[0] < 2 ? 1 : 0;
                if (activeActor.mirrored) {
                    animId = i != 0 ? 10 : 11;
                } else {
                    animId = i != 0 ? activeActor.tableIndex * 2 : activeActor.tableIndex * 2 + 1;
                }
                break;

            case PH_ITEM:
                animId = DataCache.getItemDef(pendingItemId).effects[1];
                break;

            case PH_ITEMALL:
                animId = DataCache.getItemDef(pendingItemId).effects[1];
                break;

            default:
                break;
        }
        if (animId == 0) {
            effectShown = false;
            step = 0;
        } else {
            // Enemy attacks wait: the counter reaches 2 on the first frame, so the first step
            // comes on the sixth attack frame. Ally attacks step from the first frame.
            int waitFrames = activeActor.mirrored ? 7 : 1;
            boolean advance = true;
            if (phase == PH_ATTACK) {
                ++attackCounter;
                if (attackCounter < waitFrames) {
                    advance = false;
                }
            }
            if (advance) {
                // After the last frame the action is resolved for its phase. PH_TARGETS then waits
                // for target reactions, and its animId 0 resets step.
                if (step >= DataCache.getFrameCount(animId)) {
                    switch (phase) {
                        case PH_ATTACK:
                            if (targetModes[0] > 0) {
                                // Damage is applied only when the first target was hit. Mode 0
                                // already got its miss reaction in showTargets.
                                useItem();
                            }
                            activeActor.shakeOffset = 5;
                            break;

                        case PH_ITEM:
                            applyAreaEffect();
                            break;

                        case PH_ITEMALL:
                            applyItemToAll();
                            break;

                        default:
                            break;
                    }
                    activeActor.effectType = 0;
                    setSelection(PH_TARGETS, 0);
                } else {
                    effectMode = DataCache.getTileWidth(animId);
                    effectType = DataCache.getTileHeight(animId);
                    effectFrames = DataCache.getTileFrame(animId, step);
                    // positive cue: screen effect, negative cue: target reaction
                    int cue;
                    if ((cue = DataCache.getTileValue(animId, step)) > 0) {
                        setStateCode(cue);
                    }
                    if (cue < 0) {
                        for (i = 0; i < targets.size(); ++i) {
                            Fighter f2 = (Fighter) targets.elementAt(i);
                            if (targetModes[i] > 0) {
                                f2.setAction(-cue);
                            } else if (phase != PH_ATTACK) {
                                f2.setAction(4);
                            }
                        }
                    }
                }
                animating = false;
                ++step;
            }
            // Loads the effects once per animation unless showTargets already did. Clearing
            // effectPlayed lets the next action load normally.
            if (!effectShown) {
                if (!effectPlayed) {
                    loadEffects(animId);
                }
                effectPlayed = false;
                effectShown = true;
            }
        }
        for (i = 0; i < targets.size(); ++i) {
            Fighter f2;
            if (!(f2 = (Fighter) targets.elementAt(i)).updateAction()) {
                animating = false;
            }
        }
        // All reactions are done. Shown changes are cleared, any target with stat 3 at 0 is
        // knocked out and logged, and the turn returns to PH_MENU.
        if (phase == PH_TARGETS && animating) {
            for (i = 0; i < targets.size(); ++i) {
                Fighter f2;
                (f2 = (Fighter) targets.elementAt(i)).mpChange = (f2.hpChange = 0);
                if (f2.getStat(3, 0) == 0) {
                    f2.knockedOut = true;
                    f2.active = false;
                    if (f2.mirrored) {
                        battleLog.add(f2.title + "被消灭了");
                    } else {
                        battleLog.add(f2.title + "无法战斗");
                    }
                }
            }
            setStateCode(0);
            setSelection(PH_MENU, 0);
            attackCounter = 0;
        }
    }

    /**
     * A plain attack hits only the first target, with targetModes[0] passing hit (1) or critical
     * (2/3).
     */
    private void useItem() {
        Fighter t = (Fighter) targets.elementAt(0);
        t.attackFighter(activeActor, targetModes[0]);
        t.setAction(5);
    }

    /* per-target resolution of a spell, then pay its mp cost */
    private void applyAreaEffect() {
        Item item = DataCache.getItemDef(pendingItemId);
        for (int i = 0; i < targets.size(); ++i) {
            Fighter f = (Fighter) targets.elementAt(i);
            if (targetModes[i] > 0) {
                f.applyAttackItem(activeActor, item);
                f.setAction(5);
            }
        }
        activeActor.setStat(5, 0, -item.effects[2], false);
    }

    /**
     * Items never miss. Every target gets the item, and one is used up from the stock.
     */
    private void applyItemToAll() {
        Item item = DataCache.getItemDef(pendingItemId);
        for (int i = 0; i < targets.size(); ++i) {
            Fighter f;
            (f = (Fighter) targets.elementAt(i)).applyItemStats(item);
            f.setAction(5);
        }
        DataCache.adjustItemCount(item.id, -1);
    }

    /** HUD */
    private void drawHud(Graphics g) {
        g.setClip(0, 0, 240, 320);
        ListMenu.drawPanel(g, 4, 320 - this.panelHeight + 2, 232, this.panelHeight - 5, 0);

        // players only

        SpriteSheet numbers = DataCache.getMap("fightnums");
        int top = 320 - this.panelHeight - 3;
        for (int i = 0; i < owner.players.size(); ++i) {
            int x = 10 + i * 78;
            Fighter f;
            int hp = (f = (Fighter) owner.players.elementAt(i)).getStat(3, 0);
            int maxHp = f.getStat(2, 3);
            FaceCache.getFace(f.fighterId + 20).draw(g, x - 1, top + 4);   // portrait
            DataCache.getMap("barback").draw(g, x - 1, top + 36);
            if (hp > 0) {
                // low hp bar blinks
                if (hp * 100 / maxHp < 30 && (this.animTick / 4) % 2 == 1) {
                    GameUtils.drawBarPlain(f, g, x + 8, top + 39, 49, 2);
                } else {
                    GameUtils.drawBar(f, true, g, x + 8, top + 39, 49, 2);
                }
            }
            GameUtils.drawStat(f, true, true, g, numbers, x + 43, top + 35);   // hp values
            GameUtils.drawBar(f, false, g, x + 13, top + 45, 49, 2);   // mp bar
            GameUtils.drawStat(f, false, true, g, numbers, x + 43 + 5, top + 41);   // mp values
        }

        // panel
        ListMenu.drawFrame(g, 4, 320 - this.panelHeight + 2, 232, this.panelHeight - 5, 0, 2);
    }

    /* draw the effect sprites of the current frame that belong to one layer */
    private void drawEffects(Graphics g, int kind) {
        int x;
        int y;
        if (this.effectFrames == null) {
            return;
        }
        int i;
        // each effect entry is 5 bytes: sprite, frame, x, y, layer
        for (i = this.effectFrames.length / 5 - 1; i >= 0; --i) {
            if (this.effectFrames[i * 5 + 4] == kind) {
                Fighter f = (Fighter) this.targets.elementAt(0);
                x = this.effectFrames[i * 5 + 2];
                y = this.effectFrames[i * 5 + 3] + 6;
                // effectType 0 anchors at the first target's position plus its effect offset,
                // raised by half its sprite height. effectMode non-zero uses raw coordinates.
                if (this.effectType == 0) {
                    SpriteSheet body = DataCache.getMap(f.spriteName);
                    if (this.effectMode == 0) {
                        x += f.posX + f.effectOffsetX;
                        y += f.posY + f.effectOffsetY - body.getHeight() / 2;
                    } else {
                        x = x + 0;
                        y += 0;
                    }
                } else {
                    // For effectMode 0 it anchors at the effect offset, or the fighter position
                    // when the offset is zero. Otherwise it uses a fixed point on the first
                    // target's side.
                    if (this.effectMode == 0) {
                        if (f.effectOffsetX == 0 && f.effectOffsetY == 0) {
                            x += f.posX;
                            y += f.posY;
                        } else {
                            x += f.effectOffsetX;
                            y += f.effectOffsetY;
                        }
                    } else if (f.mirrored) {
                        x += 46;
                        y += 152;
                    } else {
                        x += 194;
                        y += 152;
                    }
                }
                SpriteSheet sp;
                // Only sprites loaded by loadEffects are drawn. Others return null and are
                // skipped.
                if ((sp = this.getSpriteFor(this.effectFrames[i * 5])) != null) {
                    sp.drawFrame(g, this.effectFrames[i * 5 + 1], x, y);
                }
            }
        }
    }

    /* draw the combatants of one side that stand in the given row */
    private void drawActors(Graphics g, int row, boolean enemySide) {
        for (int i = actors.size - 1; i >= 0; --i) {
            Fighter f;
            if ((f = (Fighter) actors.peek(i)).drawRow == row
                    && (cursorMode < 2 || activeActor.mirrored != f.mirrored)
                    && (cursorMode != 1 || f != activeActor)) {
                if (f.mirrored) {
                    if (enemySide) {
                        f.draw(g);
                    }
                } else if (!enemySide) {
                    f.draw(g);
                    if (f == selectedActor) {
                        SpriteSheet cursor;
                        int half = (cursor = DataCache.getMap("cursor1")).getWidth() / 2;
                        // Cycles four cursor frames, one step per 4 ticks, centred over the
                        // fighter.
                        cursor.drawFrame(g, this.animTick / 4 % 4, f.posX + f.offsetX - half, f.posY - cursor.getHeight());
                    }
                }
            }
        }
    }

    /* draw the battle screen */
    public final void paint(Graphics g) {
        int i;
        // background color toggles
        if (this.effectCue == 7 || this.effectCue == 10 || this.effectCue == 8
                || this.effectCue == 9) {
            this.flashing = !this.flashing;
            this.flashColorState = this.effectCue;
            this.setStateCode(0);
        }

        // hide the acting combatant / its whole side
        if (this.effectCue == 11 || this.effectCue == 12) {
            // A cue while something is hidden shows everything again. Otherwise 11 hides the actor
            // and 12 its side.
            this.cursorMode = this.cursorMode > 0 ? 0 : (this.effectCue == 11 ? 1 : 2);
            this.setStateCode(0);
        }

        g.setClip(0, 0, 240, 320);
        switch (this.flashColorState) {
            case 7:
                g.setColor(0x000000);
                break;
            case 8:
                g.setColor(0xffffff);
                break;
            case 9:
                g.setColor(0xff0000);
                break;
            case 10:
                g.setColor(0x0000ff);
                break;
            default:
                break;
        }
        g.fillRect(0, 0, 240, 320);
        if (!this.flashing) {
            if (this.effectCue == 2) {   // screen shake
                // Frames 0 to 4 use the five pairs. On frame 5 the cue is cleared, so the check
                // below draws the map unshaken.
                if (this.frameCounter * 2 >= shakeOffsets.length) {
                    this.setStateCode(0);
                } else {
                    this.drawMap(g, shakeOffsets[this.frameCounter * 2], shakeOffsets[this.frameCounter * 2 + 1]);
                }
            }
            if (this.effectCue != 2) {
                this.drawMap(g, 0, 0);
            }
        }

        // Layers interleave with rows -1 to 2. With effectMode 0, layer numbers are relative to
        // the first target's row.
        for (i = 0; i < 4; ++i) {
            this.drawActors(g, i - 1, true);
            this.drawActors(g, i - 1, false);
            if (this.phase != PH_MENU) {
                Fighter f = (Fighter) this.targets.elementAt(0);
                if (this.effectMode == 0) {
                    this.drawEffects(g, i - f.drawRow);
                } else {
                    this.drawEffects(g, i);
                }
            }
        }
        this.drawHud(g);
        g.setClip(0, 0, 240, 320);
        if (this.selectedActor != null) {
            this.drawMenu(g, true);
        } else {
            this.drawMenu(g, false);
        }
        g.setClip(0, 0, 240, 320);
        if (this.hintText != null) {
            ListMenu.drawPanel(g, 4, 2, 232, 21, 0);
            GameUtils.drawText(this.hintText, 232, 0, 1, g, (240 - GameUtils.textWidth(this.hintText)) / 2, 4);
            ListMenu.drawFrame(g, 4, 2, 232, 21, 0, 0);
        }
        if (this.logMessages.size > 0) {
            ListMenu.drawPanel(g, 4, 236, 232, 81, 0);
            g.setColor(0xffffff);
            for (i = 0; i < 4 && i < this.logMessages.size; ++i) {
                GameUtils.drawText((String) this.logMessages.peek(i), 232, 0, 1, g, 10, 240 + i * 19);
            }
            ListMenu.drawFrame(g, 4, 236, 232, 81, 0, 0);
            DataCache.getMap("flag").draw(g, 115, 308 + this.animTick % 4);
        }
        if (this.selectedActor != null) {
            this.menu.paint(this, g);
        }
        boolean fade = false;
        int fadeColor = 0;
        // Cues 3 to 6 tint everything above the HUD for one frame.
        switch (this.effectCue) {   // one-frame color fill above the hud
            case 3:
                fade = true;
                fadeColor = 0;
                break;
            case 4:
                fade = true;
                fadeColor = 0xffffff;
                break;
            case 5:
                fade = true;
                fadeColor = 0xff0000;
                break;
            case 6:
                fade = true;
                fadeColor = 0x0000ff;
                break;
            default:
                break;
        }
        if (fade) {
            g.setColor(fadeColor);
            g.setClip(0, 0, 240, 320 - this.panelHeight);
            g.fillRect(0, 0, 240, 320);
            g.setClip(0, 0, 240, 320);
            this.setStateCode(0);
        }
        // Counts frames for the shake. setStateCode resets it.
        ++this.frameCounter;
    }

    /* extra drawing for a menu layer */
    public final boolean paintLayer(Graphics g, int layer) {
        int row = this.menu.depth;
        int col = this.menu.columnOf(row);
        if (layer == 0) {
            this.drawMenu(g, true);
            return true;
        }
        if (col == 1 || col == 2) {
            Item item;
            if ((item = (Item) this.menu.itemAt(layer)) != null) {   // description of the item
                ListMenu.drawMenuBar(g, 2, 0, 234);
                GameUtils.drawText(item.desc, 224, 0, 1, g, 8, 2);
                return false;
            }
        } else if (col == 3) {   // target selection
            Fighter f;
            if ((f = (Fighter) this.menu.itemAt(row)) != null) {
                int i;
                Fighter f2;
                SpriteSheet mc = DataCache.getMap("cursor");
                int selected = this.menu.rowOf(row);
                for (i = 0; i < this.selectedList.size(); ++i) {
                    f2 = (Fighter) this.selectedList.elementAt(i);
                    // A whole-side choice marks every listed fighter, otherwise only the selected
                    // row. Cursors wobble 0 to 3 pixels on the outside of the target.
                    if (this.menu.isMarked(row) || i == selected) {
                        SpriteSheet sp = DataCache.getMap(f2.spriteName);
                        int wobble = this.animTick / 2 % 4;
                        mc.drawFrame(g, f.mirrored ? 1 : 0, f.mirrored ? f2.posX + sp.getWidth() / 2 + wobble
                                : f2.posX - 24 - mc.getWidth() - wobble, f2.posY - sp.getHeight() / 2);
                    }
                }
                g.setClip(0, 0, 240, 320);
                if (f.mirrored) {
                    boolean mark;
                    String title = (mark = this.menu.isMarked(layer)) ? "全体法术" : f.title;
                    Vector list = this.menu.itemsOf(layer);
                    // For example, if five characters measure 60 pixels, then i is 66 and a
                    // fighter at 30 of 120 HP gets 30 * 65 / 120 = 16 filled pixels.
                    i = GameUtils.textWidth("一二三四五") + 6;   // bar width: five characters
                    ListMenu.drawMenuBar(g, 2, 1, i - 3);
                    GameUtils.drawText(title, 0, 0, 0, g, 5, 2);
                    if (mark) {
                        for (int t = 0; t < list.size(); ++t) {
                            int maxHp = (f2 = (Fighter) list.elementAt(t)).getStat(2, 3);
                            int hp;
                            drawBar(g, (hp = f2.getStat(3, 0)) * (i - 1) / maxHp, i - 1, 2, 24 + t * 5);
                        }
                    } else {
                        int maxHp = f.getStat(2, 3);
                        int hp;
                        drawBar(g, (hp = f.getStat(3, 0)) * (i - 1) / maxHp, i - 1, 2, 24);
                    }
                    g.setClip(0, 0, 240, 320);
                }
                return true;
            }
        }

        return false;
    }


    /* small hp meter */
    private static void drawBar(Graphics g, int filled, int total, int x, int y) {
        g.setColor(3606022);
        g.drawRect(x - 1, y - 1, total + 1, 3);
        g.setColor(10032652);
        g.fillRect(x, y, total, 2);
        g.setColor(15255650);
        g.fillRect(x, y, filled, 2);
    }

    /* item cells: mp cost for magic, remaining count for items */
    public final void drawItem(Graphics g, int layer, Object obj, int row, int x, int y) {
        int col = this.menu.columnOf(layer);
        // Numbers are right-aligned this many pixels in, clear of the scroll bar.
        int right = this.menu.cellWidth - this.menu.scrollBarWidth - 6;
        if (col == 1) {
            Item item = (Item) obj;
            GameUtils.drawNumberAligned(item.effects[2], false, 2, g, x + right, y);
            return;
        }
        if (col == 2) {
            Item item = (Item) obj;
            int remaining = item.count;
            GameUtils.drawNumberAligned(remaining, false, 2, g, x + right, y);
            return;
        }
    }

    /* whether the given menu layer is the current one */
    public final boolean onKey(int layer) {
        if (this.menu.depth != layer) {
            return false;
        }
        return true;
    }

    /* combat command bar with current option highlighted */
    private void drawMenu(Graphics g, boolean showMenu) {
        int top = 320 - this.panelHeight - 24;
        ListMenu.drawPanel(g, 4, top, 232, 21, 0);
        ListMenu.drawFrame(g, 4, top, 232, 21, 0, 0);
        SpriteSheet font = DataCache.getMap("menufont");
        if (showMenu) {
            int row = this.menu.rowOf(0);
            for (int i = 0; i < 4; ++i) {
                int x = 22 + 54 * i;
                if (i == row) {
                    font.drawFrame(g, i, x, top + 2);
                } else {
                    font.drawFrame(g, i + 4, x, top + 2);
                }
            }
        } else {
            for (int i = 0; i < 4; ++i) {
                font.drawFrame(g, i + 4, 22 + 54 * i, top + 2);
            }
        }
    }

    /** Read the map data. */
    private void readMap(DataInputStream in) {
        try {
            this.mapWidth = in.readInt();
            this.mapHeight = in.readInt();
            in.readByte();
            this.mapData = new byte[this.mapWidth * this.mapHeight];
            in.readFully(this.mapData, 0, this.mapWidth * this.mapHeight);
        } catch (Exception e) {
        }
    }

    /** Render the background map tiles into the off-screen buffer once, then blit it. */
    private void drawMap(Graphics back, int offsetX, int offsetY) {
        Graphics cached = back;
        if (this.mapLoaded) {
            this.mapLoaded = false;
            back = GameUtils.buffers[0];
            SpriteSheet tile = DataCache.getMap(owner.mapView.mapName);
            back.setClip(0, 0, 240, 320);
            int metaIdx = 0;
            // Despite their names, yMax is the number of columns and xMax the number of rows.
            int yMax = this.mapWidth;
            int xMax = this.mapHeight;
            for (int row = 0; row < xMax; ++row) {
                int screenX = 0;
                int mi = row * this.mapWidth;
                for (int col = 0; col < yMax; ++col) {
                    int tid;
                    // Tile 0 is left blank. Bytes read as negative are also skipped.
                    if ((tid = this.mapData[mi + col]) > 0) {
                        tile.drawFrame(back, tid, screenX, metaIdx);
                    }
                    screenX += 16;
                }
                metaIdx += 16;
            }
        }
        cached.setClip(0, 0, 240, 320);
        cached.drawImage(GameUtils.images[0], offsetX, offsetY, 0);
    }

    /** Find a loaded effect sprite by effect id. */
    private SpriteSheet getSpriteFor(int effectId) {
        String name = DataCache.effectNames[effectId];
        for (int i = 0; i < this.loadedSprites.size; ++i) {
            if (((String) this.loadedSprites.peek(i)).equals(name)) {
                return DataCache.getMap(name);
            }
        }
        return null;
    }

    /** unload all */
    private void clearSprites() {
        while (this.loadedSprites.size > 0) {
            DataCache.unloadMap((String) this.loadedSprites.remove());
        }
        System.gc();
    }

    /** Load the effect sprites used by this animation id. */
    private void loadEffects(int animId) {
        this.clearSprites();
        int frameCount = DataCache.getFrameCount(animId);
        for (int i = 0; i < frameCount; ++i) {
            byte[] frame;
            if ((frame = DataCache.getTileFrame(animId, i)) != null) {
                for (int j = 0; j < frame.length; j += 5) {
                    String name;
                    if (DataCache.getMap(name = DataCache.effectNames[frame[j]]) == null) {
                        DataCache.loadMapSized("/effect.bin", name, DataCache.effectFlags[frame[j]]);
                        System.gc();
                        this.loadedSprites.add(name);
                    }
                }
            }
        }
    }
}
