/*
 * Runs the game's event scripts: a queue of string-array commands, each named by its first
 * element, that drive dialogs, battles, shops, map sprites, party changes, sound and screen
 * effects. The constructor queues "init", so resources load on the first frame that runs the
 * queue. From then on updateFrame runs queued commands only while no overlay or delay is pending.
 * Commands that need frames to finish return early and leave the rest of the queue for a later
 * frame. render paints the active screens, then the overlays (flash, film bars, mask, text box,
 * black screen, fade strips), and counts down their timers. When a timer ends it lowers
 * overlayCount and fadeCount, which lets the queue run again. saveRecord and loadRecord write and
 * read party, items, money, missions and position in one shared field order, and the continue save
 * reuses the shorter slot -1 layout.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ScriptEngine {
    /**
     * Active party Fighters; fplayer moves one to benchPlayers and jplayer moves it back, and
     * aplayer checks both lists so a table id is held only once.
     */
    public Vector players = new Vector();
    public Vector benchPlayers = new Vector();
    public String spriteName;
    /**
     * Key of the hero's tile set; it must match a key registered in loadResources, and it is saved
     * and restored with each record.
     */
    public String animName = "4*2*3";
    /**
     * Index into MoveConstants.stepSizes, kept here when cspeed targets sprite 0 so the hero's
     * speed goes into saves.
     */
    public byte moveSpeed = 2;
    public int money;
    public Vector missions = new Vector();
    /**
     * Flat list of Integers in groups of four, where the first value of each group is its key;
     * enterScene empties it.
     */
    public Vector marks = new Vector();
    public int randomValue;
    public int choice;
    public int result;
    public boolean noFight;
    /**
     * savedScene through savedTimer are filled by loadRecord from the record and used to re-enter
     * the saved scene.
     */
    public int savedScene;
    public int savedX;
    public int savedY;
    public int savedDirection;
    public int savedTimer;
    public int sceneTime;
    /**
     * Set from fields 1 and 2 of the fight command before the battle screen opens.
     */
    public int fleeAllowed;
    public int battleY;
    public int defeatEndsGame;
    /**
     * Persisted in the "time" record store as four longs: index 0 holds the last slot written, and
     * each slot index holds that slot's elapsed-time value.
     */
    public long[] timestamps = new long[4];
    /**
     * Slot used by asave; a successful save or load with a slot other than -1 updates it.
     */
    public int currentRecord = 1;
    public boolean checkPassed = false;
    /**
     * Persisted under "verify"; showVerifyResult adds the checked amount to it when asked to save.
     */
    public int verifyCount;
    public int lastCount;
    public boolean maskOn = false;
    /**
     * Radius in tiles; render shifts it left by 4 to get pixels, so 6 gives 96 pixels.
     */
    public int maskRadius = 6;

    /**
     * Records which sprite-freeze state updateFrame last applied for fades, so the change is made
     * only when fadeCount crosses zero.
     */
    private boolean paused;
    /**
     * Recomputed at the start of each updateFrame from overlayCount, and set by showDialog.
     */
    private boolean busy;
    public GameCanvas host;
    /**
     * Ten slots holding parsed arrays (caction) or RingBuffers (cserial); csprite, saction and
     * sserial take them by index, and slot 0 is cleared on every scene or screen switch.
     */
    private Object[] actionData = new Object[10];
    /**
     * Lets talkTo act only once per run of the queue; updateFrame resets it just before runScript.
     */
    private boolean talkStarted;
    /**
     * Pending script commands, each a String[]; holds up to 256 entries.
     */
    private RingBuffer commands = new RingBuffer(256);
    /**
     * Set whenever runScript runs a command that is neither a skipped block nor an "end";
     * runRegion reports it.
     */
    private boolean executed;
    /**
     * Reused one-slot wrapper, so enqueue can treat a single command like an array of commands.
     */
    private Object[] singleArgs = new Object[1];
    private ScreenHolder screenHolder;
    private EquipScreen equipScreen;
    private BattleScreen fightScreen;
    private ShopScreen shopScreen;
    public MapView mapView;
    /**
     * Index order is 0 holder, 1 equip, 2 shop, 3 battle, 4 map; stage commands, startFight,
     * openShop, loadRecord and the map-only effects in render use these indices.
     */
    private Panel[] screens;
    private int activeScreen = -1;
    public DialogBox dialog = new DialogBox(this);
    public TextScroller scroller = new TextScroller(this);
    private Evaluator evaluator = new Evaluator(this);
    /**
     * Number of pending black-screen or fade overlays; the queue does not run while it is above
     * zero.
     */
    public int overlayCount;
    /**
     * Frames left before the queue may run again; set by delay and by startFight.
     */
    public int delayTicks;
    /**
     * blackTicks counts frames of the black screen, and blackText keeps the whole command, with
     * its text lines from index 2.
     */
    private int blackTicks;
    private String[] blackText;
    private boolean filmOn;
    /**
     * Thickness level of the film bars, moved one step per frame toward on or off and passed
     * through GameUtils.clamp with 7.
     */
    private int filmLevel;
    private boolean movieOn;
    /**
     * Frames left for a full-screen fill in the RGB colour given by the next three fields.
     */
    private int flashTime;
    private int flashRed;
    private int flashGreen;
    private int flashBlue;
    private String backgroundImage;
    private int backgroundX;
    private int backgroundY;
    public int fadeCount;
    /**
     * Above zero a fade-out runs, below zero a fade-in runs, zero means no fade; enterScene sets
     * 64, which is past the 17 that ends a fade-out, so the screen stays fully covered without
     * touching the counters until fadein or in replaces it.
     */
    private int fadeStep;
    /**
     * Whole text command; its lines from index 1 are drawn in a box above the bottom of the screen
     * while it is set.
     */
    private String[] textLines;
    public SpriteSheet imageMap = null;
    public String soundName = null;
    public int soundVolume = 0;

    /**
     * host must be set before the first setPaused call, because setPaused forwards to it. The
     * screens are built here, then the queue is reset so only "init" is pending. readTimestamps(0)
     * loads the stored times without changing the elapsed clock, because only slots above 0 set
     * it.
     */
    public ScriptEngine(GameCanvas canvas) {
        GameUtils.loadUtf("member");
        this.verifyCount = GameUtils.loadInt("verify");
        this.lastCount = GameUtils.loadInt("last");
        this.host = canvas;
        this.setPaused(true, 0);
        this.screenHolder = new ScreenHolder(this);
        this.equipScreen = new EquipScreen(this);
        this.shopScreen = new ShopScreen(this);
        this.fightScreen = new BattleScreen(this);
        this.mapView = new MapView(this);
        this.screens = new Panel[]{ this.screenHolder, this.equipScreen, this.shopScreen, this.fightScreen, this.mapView };

        this.commands.clear();
        this.commands.add(new String[]{ "init" });
        this.readTimestamps(0);
        this.setPaused(false, 0);
    }

    /**
     * Only the flag reaches the host; the frame count argument is not used.
     */
    private void setPaused(boolean flag, int frames) {
        this.host.setPaused(flag);
    }

    public final void refresh() {
        this.host.resetInput();
    }

    /**
     * Registers the tile sets and walkers under the string keys scripts use (csprite field 9,
     * sanimation, control, csprite field 11). It then reads the event, fighter and item tables one
     * after another, closing each stream and collecting garbage before the next. After that it
     * loads the shared UI images and opens screen 0.
     */
    private void loadResources() {
        this.setPaused(true, 0);
        DataCache.putTileSet("1*1*1", new FrameSet("1*1*1"));
        DataCache.putTileSet("1*1*2", new FrameSet("1*1*2"));
        DataCache.putTileSet("4*1*1", new FrameSet("4*1*1"));
        DataCache.putTileSet("4*2*2", new FrameSet("4*2*2"));
        DataCache.putTileSet("4*2*3", new FrameSet("4*2*3"));
        DataCache.putWalker("still", new Walker(this));
        DataCache.putWalker("manual", new WalkBehavior(this));
        DataCache.putWalker("auto", new WanderMover(this));
        DataCache.putWalker("serial", new ScriptBehavior(this));
        GameUtils.openResource("/event.bin", -1);
        DataCache.readEvents(GameUtils.stream);
        GameUtils.closeStream();
        System.gc();
        GameUtils.openResource("/property.bin", -1);
        DataCache.readFighterDefs(GameUtils.stream);
        GameUtils.closeStream();
        System.gc();
        GameUtils.openResource("/item.bin", -1);
        DataCache.readItemDefs(GameUtils.stream);
        GameUtils.closeStream();
        System.gc();
        DataCache.loadMapRegion("/other/20.png", "itemicon", 16, 16);
        DataCache.loadMap("/other/19.png", "flag");
        DataCache.loadMapRegion("/other/22.png", "star", 11, 12);
        DataCache.loadMapRegion("/other/40.png", "ascii", 9, 18);
        DataCache.loadMapRegion("/other/42.png", "goodsnum", 8, 11);
        DataCache.loadMapRegion("/other/27.png", "border", 19, 10);
        DataCache.loadMap("/other/25.png", "menub1");
        DataCache.loadMapSized("/other/26.png", "menub2", 2);
        DataCache.loadMapRegion("/other/50.png", "textborder", 20, 18);
        DataCache.loadMapRegion("/other/60.png", "mask", 16, 16);
        System.gc();
        this.setPaused(false, 0);
        // GameCanvas.started is static, so a later run of init opens screen 0 in state 1 instead
        // of state 0.
        if (GameCanvas.started) {
            this.switchScreen(0, 1);
            return;
        }
        this.switchScreen(0, 0);
        GameCanvas.started = true;
    }

    /**
     * Returns false for a null or empty array. A single command (String[]) is wrapped so it counts
     * as one entry. With keep set, the new entries go in front of what is already queued: with
     * [A,B] queued, enqueue(X, true) gives [X,A,B] and enqueue(X, false) gives [A,B,X].
     */
    public final boolean enqueue(Object[] items, boolean keep) {
        if (items == null || items.length < 1) {
            return false;
        }
        if (items instanceof String[]) {
            this.singleArgs[0] = items;
            items = this.singleArgs;
        }

        Object[] saved = null;
        // Drains the current queue so the new items can be added first and the old ones
        // re-appended after them; re-added entries are cast to String[], so queued entries must be
        // commands.
        if (keep && this.commands.size > 0) {
            saved = new Object[this.commands.size];
            for (int idx = 0; idx < saved.length; ++idx) {
                saved[idx] = this.commands.remove();
            }
        }

        for (int idx = 0; idx < items.length; ++idx) {
            this.commands.add(items[idx]);
        }

        if (saved != null) {
            for (int idx = 0; idx < saved.length; ++idx) {
                this.commands.add((String[]) saved[idx]);
            }
        }

        return true;
    }

    /**
     * Finds a Fighter by tableIndex, not by position, and returns its index in the list or -1.
     */
    private static int indexOfPlayer(Vector list, int id) {
        for (int idx = 0; idx < list.size(); ++idx) {
            if (((Fighter) list.elementAt(idx)).tableIndex == id) {
                return idx;
            }
        }
        return -1;
    }

    /**
     * Takes commands off the front of the queue until it is empty or a command returns because it
     * needs frames to finish (dialogs, fight, shop, pan, black, fades, delay, poem, saves, reset,
     * init). The remaining commands then wait for updateFrame. Other commands fall through to the
     * next one.
     */
    private void runScript() {
        while (this.commands.size >= 1) {
            String[] cmd;
            // A true condition lets the "if" command itself pass through every branch without a
            // match, and its "end" is skipped later; a false condition discards commands up to the
            // matching "end".
            if ((cmd = (String[]) this.commands.remove())[0].equals("if")) {
                if (!this.evaluator.evaluate(cmd[1])) {
                    // skip to the matching "end", counting nested "if" blocks
                    int depth = 1;
                    String[] skipCmd;
                    // Example: after a false "if", the commands "if B, end, end" take depth from 1
                    // to 2, then 1, then 0, so both ends are consumed.
                    do {
                        if ((skipCmd = (String[]) this.commands.remove())[0].equals("if")) {
                            ++depth;
                        }

                        if (skipCmd[0].equals("end")) {
                            --depth;
                        }
                    } while (skipCmd != null && depth != 0);
                    continue;
                }
            }

            if (cmd[0].equals("end")) {
                continue;
            }

            this.executed = true;
            int itemId;
            Item item;
            int dir;
            if (cmd[0].equals("halt")) {
                this.commands.clear();
                return;
            } else if (cmd[0].equals("say")) {
                // Fields are speaker index, style and text; choose adds an option string, and info
                // uses speaker -1 with a closable box.
                this.showDialog(Integer.parseInt(cmd[1]), Integer.parseInt(cmd[2]), cmd[3], null, false);
                return;
            } else if (cmd[0].equals("choose")) {
                this.showDialog(Integer.parseInt(cmd[1]), Integer.parseInt(cmd[2]), cmd[3], cmd[4], false);
                return;
            } else if (cmd[0].equals("info")) {
                this.showDialog(-1, 0, cmd[1], null, true);
                return;
            } else if (cmd[0].equals("fight")) {
                this.startFight(cmd);
                return;
            } else if (cmd[0].equals("trigger")) {
                // The event's commands go at the back of the queue, behind anything already
                // pending.
                this.enqueue(DataCache.useEvent(Integer.parseInt(cmd[1])), false);
            } else if (cmd[0].equals("item")) {
                itemId = Integer.parseInt(cmd[1]);
                dir = Integer.parseInt(cmd[2]);
                // Counts are capped at 99; for example, with 97 held and 5 added, only 2 are added
                // and a notice is shown, while the queue goes on running.
                if ((item = DataCache.getItemDef(itemId)).count + dir > 99) {
                    dir = 99 - item.count;
                    this.showDialog(-1, 0, "该物品已达上限", null, true);
                }

                DataCache.adjustItemCount(itemId, dir);
            } else if (cmd[0].equals("money")) {
                // Money may be lowered by a negative amount but is never left below zero.
                this.money += Integer.parseInt(cmd[1]);
                if (this.money < 0) {
                    this.money = 0;
                }
            } else if (cmd[0].equals("backward")) {
                this.mapView.getSprite(0).markFinished();
                return;
            } else if (cmd[0].equals("map")) {
                this.mapView.setTile(Integer.parseInt(cmd[1]), Integer.parseInt(cmd[2]), Integer.parseInt(cmd[3]), Integer.parseInt(cmd[4]));
            } else if (cmd[0].equals("random")) {
                this.randomValue = GameUtils.randomInt(Integer.parseInt(cmd[1]));
            } else if (cmd[0].equals("caction")) {
                // Slot index comes from field 1, and field 2 is parsed by GameUtils.splitRecords
                // with '/' and ','.
                this.actionData[Integer.parseInt(cmd[1])] = GameUtils.splitRecords(cmd[2], '/', ',');
            } else if (cmd[0].equals("saction")) {
                this.mapView.getSprite(Integer.parseInt(cmd[1])).data = (Object[]) this.actionData[Integer.parseInt(cmd[2])];
                return;
            } else if (cmd[0].equals("cserial")) {
                this.actionData[Integer.parseInt(cmd[1])] = new RingBuffer(GameUtils.splitRecords(cmd[2], '/', ','));
            } else if (cmd[0].equals("sserial")) {
                this.mapView.getSprite(Integer.parseInt(cmd[1])).setRegion((RingBuffer) this.actionData[Integer.parseInt(cmd[2])]);
                return;
            } else if (cmd[0].equals("dserial")) {
                // Empties all ten action slots at once.
                for (int idx = 0; idx < this.actionData.length; ++idx) {
                    this.actionData[idx] = null;
                }

                System.gc();
            } else if (cmd[0].equals("scenter")) {
                this.mapView.focus = this.mapView.getSprite(Integer.parseInt(cmd[1]));
            } else if (cmd[0].equals("pcenter")) {
                itemId = Integer.parseInt(cmd[1]);
                dir = Integer.parseInt(cmd[2]);
                int panSteps = Integer.parseInt(cmd[3]);
                // Tile coordinates become pixels at 16 per tile plus 9 horizontally and 16
                // vertically; tile (3, 4) pans toward (57, 80) over the given step count.
                this.mapView.startPan(itemId * 16 + 9, dir * 16 + 16, panSteps);
                return;
            } else if (cmd[0].equals("csprite")) {
                // A csprite with exactly 17 fields builds a full sprite; any other length is read
                // with the short seven-field layout.
                if (cmd.length != 17) {
                    this.addSimpleSprite(cmd);
                } else {
                    this.addSprite(cmd);
                }
            } else if (cmd[0].equals("dsprite")) {
                this.mapView.removeSprite(Integer.parseInt(cmd[1]));
            } else if (cmd[0].equals("control")) {
                this.mapView.getSprite(Integer.parseInt(cmd[1])).setMover(DataCache.getWalker(cmd[2]));
            } else if (cmd[0].equals("msprite")) {
                itemId = Integer.parseInt(cmd[1]);
                dir = Integer.parseInt(cmd[2]);
                int targetY = Integer.parseInt(cmd[3]);
                byte facing = (byte) Integer.parseInt(cmd[4]);
                this.mapView.getSprite(itemId).moveTo(dir, targetY, facing);
            } else if (cmd[0].equals("aplayer")) {
                dir = Integer.parseInt(cmd[1]);
                // A fighter id already in the party or on the bench is not added again.
                if (indexOfPlayer(this.players, dir) < 0 && indexOfPlayer(this.benchPlayers, dir) < 0) {
                    this.players.addElement(new Fighter(dir, false));
                }
            } else if (cmd[0].equals("dplayer")) {
                dir = Integer.parseInt(cmd[1]);
                if ((itemId = indexOfPlayer(this.players, dir)) >= 0) {
                    this.players.removeElementAt(itemId);
                }
            } else if (cmd[0].equals("fplayer")) {
                // Moves the fighter from the party to the end of the bench; jplayer below moves it
                // back to the end of the party.
                dir = Integer.parseInt(cmd[1]);
                if ((itemId = indexOfPlayer(this.players, dir)) >= 0) {
                    this.benchPlayers.addElement((Fighter) this.players.elementAt(itemId));
                    this.players.removeElementAt(itemId);
                }
            } else if (cmd[0].equals("jplayer")) {
                dir = Integer.parseInt(cmd[1]);
                if ((itemId = indexOfPlayer(this.benchPlayers, dir)) >= 0) {
                    this.players.addElement(this.benchPlayers.elementAt(itemId));
                    this.benchPlayers.removeElementAt(itemId);
                }
            } else if (cmd[0].equals("sanimation")) {
                FrameSet animation;
                if ((animation = DataCache.getTileSet(cmd[1])) != null) {
                    this.mapView.getSprite(0).setFrameSet(animation);
                    this.animName = cmd[1];
                }
            } else if (cmd[0].equals("splayer")) {
                // Uses the same "sprite_" prefix as addSprite, so the sheet key matches sheets
                // loaded for csprite.
                this.spriteName = "sprite_" + cmd[1];
                this.mapView.setSprite(this.spriteName);
            } else if (cmd[0].equals("aspeed")) {
                dir = Integer.parseInt(cmd[1]);
                byte speedIndex = (byte) Integer.parseInt(cmd[2]);
                // Field 2 indexes MoveConstants.frameCounts after a cast to byte.
                this.mapView.getSprite(dir).frameCount = MoveConstants.frameCounts[speedIndex];
            } else if (cmd[0].equals("cspeed")) {
                dir = Integer.parseInt(cmd[1]);
                itemId = Integer.parseInt(cmd[2]);
                // The speed index is stored only for sprite 0, the hero, so saves keep it.
                if (dir == 0) {
                    this.moveSpeed = (byte) itemId;
                }

                this.mapView.getSprite(dir).stepSize = MoveConstants.stepSizes[(byte) itemId];
            } else if (cmd[0].equals("state")) {
                dir = Integer.parseInt(cmd[1]);
                itemId = Integer.parseInt(cmd[2]);
                this.setStates(dir, itemId);
            } else if (cmd[0].equals("stage")) {
                dir = Integer.parseInt(cmd[1]);
                itemId = Integer.parseInt(cmd[2]);
                this.switchScreen(dir, itemId);
            } else if (cmd[0].equals("scene")) {
                itemId = Integer.parseInt(cmd[1]);
                dir = Integer.parseInt(cmd[2]);
                int startY = Integer.parseInt(cmd[3]);
                int startDir = Integer.parseInt(cmd[4]);
                this.enterScene(itemId, dir, startY, startDir);
            } else if (cmd[0].equals("black")) {
                // The whole command is kept for render. Both counters go up here and come down
                // when blackTicks reaches 0, which blocks the queue meanwhile.
                this.blackTicks = Integer.parseInt(cmd[1]);
                this.blackText = cmd;
                ++this.overlayCount;
                ++this.fadeCount;
                return;
            } else if (cmd[0].equals("shop")) {
                this.openShop(cmd);
                return;
            } else if (cmd[0].equals("magic")) {
                // Field 1 equal to "1" adds and any other value removes; field 2 is the player id,
                // field 3 the move id.
                dir = Integer.parseInt(cmd[2]);
                this.setMagic(dir, cmd[1].equals("1"), Integer.parseInt(cmd[3]));
            } else if (cmd[0].equals("equip")) {
                dir = Integer.parseInt(cmd[1]);
                // A player missing from the active party skips the command.
                if ((itemId = indexOfPlayer(this.players, dir)) == -1) {
                    continue;
                }

                Fighter fighter = (Fighter) this.players.elementAt(itemId);
                item = DataCache.getItemDef(Integer.parseInt(cmd[2]));
                // Without field 3, or with "1", the item is equipped; otherwise it is removed only
                // if the slot at item.kind - 10 holds this item id (kind 12 uses slot 2).
                if (cmd.length < 4 || cmd[3].equals("1")) {
                    fighter.changeItem(item, true);
                    continue;
                }

                if (fighter.equipment[item.kind - 10] == item.id) {
                    fighter.changeItem(item, false);
                }
            } else if (cmd[0].equals("psound")) {
                AudioPlayer.getInstance().play(cmd[1], Integer.parseInt(cmd[2]));
                // Name and volume are kept in public fields after playing.
                this.soundName = cmd[1];
                this.soundVolume = Integer.parseInt(cmd[2]);
            } else if (cmd[0].equals("ssound")) {
                AudioPlayer.getInstance().stop();
            } else if (cmd[0].equals("fadeout")) {
                // Counts fadeStep up from 1 in render; render lowers both counters when it reaches
                // 17.
                ++this.overlayCount;
                ++this.fadeCount;
                this.fadeStep = 1;
                return;
            } else if (cmd[0].equals("fadein")) {
                // Counts fadeStep down from -1 in render; at -17 render resets it to 0 and lowers
                // both counters.
                ++this.overlayCount;
                ++this.fadeCount;
                this.fadeStep = -1;
                return;
            } else if (cmd[0].equals("in")) {
                // Clears fade drawing, including the full cover set by enterScene, without
                // changing the counters.
                this.fadeStep = 0;
            } else if (cmd[0].equals("csound")) {
                AudioPlayer.getInstance().setVolume(Integer.parseInt(cmd[1]));
            } else if (cmd[0].equals("mark")) {
                dir = Integer.parseInt(cmd[1]);
                // Five fields add a group of key, value and two coordinates; fewer fields remove
                // only the first group whose key matches.
                if (cmd.length == 5) {
                    itemId = Integer.parseInt(cmd[2]);
                    int markX = Integer.parseInt(cmd[3]);
                    int markY = Integer.parseInt(cmd[4]);
                    this.marks.addElement(new Integer(dir));
                    this.marks.addElement(new Integer(itemId));
                    this.marks.addElement(new Integer(markX));
                    this.marks.addElement(new Integer(markY));
                } else {
                    // marks are stored as groups of four values, keyed by the first
                    for (int idx = 0; idx < this.marks.size(); idx += 4) {
                        if (((Integer) this.marks.elementAt(idx)).intValue() == dir) {
                            for (int j = 0; j < 4; ++j) {
                                this.marks.removeElementAt(idx);
                            }
                            break;
                        }
                    }
                }
            } else if (cmd[0].equals("delay")) {
                this.delayTicks = Integer.parseInt(cmd[1]);
                return;
            } else if (cmd[0].equals("show")) {
                // Visible only when field 2 is exactly "1".
                this.mapView.getSprite(Integer.parseInt(cmd[1])).visible = cmd[2].equals("1");
            } else if (cmd[0].equals("flash")) {
                this.flashTime = Integer.parseInt(cmd[1]);
                this.flashRed = Integer.parseInt(cmd[2]);
                this.flashGreen = Integer.parseInt(cmd[3]);
                this.flashBlue = Integer.parseInt(cmd[4]);
            } else if (cmd[0].equals("film")) {
                this.filmOn = cmd[1].equals("1");
            } else if (cmd[0].equals("movie")) {
                this.movieOn = cmd[1].equals("1");
            } else if (cmd[0].endsWith("levelup")) {
                this.applyLevelUp(cmd[1].equals("1"));
                return;
            } else if (cmd[0].endsWith("push")) {
                // Moves the target one tile away from the hero, checking the x axis first: hero
                // (2,5) and target (3,5) gives (4,5). When both share a tile, the target keeps its
                // tile and is only moved if that tile passes the walk check.
                Actor actor = this.mapView.getSprite(0);
                Actor target;
                dir = (target = this.mapView.getSprite(Integer.parseInt(cmd[1]))).tileX;
                itemId = target.tileY;
                if (actor.tileX < dir) {
                    ++dir;
                } else if (actor.tileX > dir) {
                    --dir;
                } else if (actor.tileY < itemId) {
                    ++itemId;
                } else if (actor.tileY > itemId) {
                    --itemId;
                }

                if (GameUtils.isWalkable(target, dir, itemId)) {
                    target.moveTo(dir, itemId, target.state);
                }
            } else if (cmd[0].equals("mask")) {
                // A radius of 0 turns the mask off; any other value turns it on.
                this.maskRadius = Integer.parseInt(cmd[1]);
                this.maskOn = this.maskRadius != 0;
            } else if (cmd[0].equals("image")) {
                // With no arguments, any background image is unloaded. Otherwise the previous
                // image is unloaded before the new one loads under its own path as key.
                if (cmd.length == 1) {
                    if (this.backgroundImage != null) {
                        DataCache.unloadMap(this.backgroundImage);
                        this.backgroundImage = null;
                    }
                    continue;
                }

                if (this.backgroundImage != null) {
                    DataCache.unloadMap(this.backgroundImage);
                }

                DataCache.loadMap(cmd[1], cmd[1]);
                this.backgroundImage = cmd[1];
                this.backgroundX = Integer.parseInt(cmd[2]);
                this.backgroundY = Integer.parseInt(cmd[3]);
            } else if (cmd[0].equals("imagemap")) {
                if (cmd.length > 1) {
                    DataCache.loadMap("/mappic/" + cmd[1] + ".png", "imagemap");
                    this.imageMap = DataCache.getMap("imagemap");
                } else {
                    DataCache.unloadMap("imagemap");
                    this.imageMap = null;
                }
            } else if (cmd[0].equals("payment")) {
                this.showVerifyResult(Integer.parseInt(cmd[1]) == 1, Integer.parseInt(cmd[2]), Integer.parseInt(cmd[3]));
                return;
            } else if (cmd[0].equals("amission")) {
                // A matching id updates text and value in place; otherwise the note goes before
                // the first smaller id. With ids [9,5,2], id 7 lands at index 1.
                Notice note = new Notice(Integer.parseInt(cmd[1]), cmd[2]);

                // missions are kept sorted by descending id
                for (itemId = 0; itemId < this.missions.size(); ++itemId) {
                    Notice existing = (Notice) this.missions.elementAt(itemId);
                    if (note.id == existing.id) {
                        existing.value = note.value;
                        existing.text = note.text;
                        break;
                    }

                    if (note.id > existing.id) {
                        this.missions.insertElementAt(note, itemId);
                        break;
                    }
                }

                // Reached only when the loop ran to the end with no update or insert, meaning the
                // id is smaller than all others or the list is empty.
                if (itemId == this.missions.size()) {
                    this.missions.addElement(note);
                }
            } else if (cmd[0].equals("smission")) {
                int missionId = Integer.parseInt(cmd[1]);
                dir = Integer.parseInt(cmd[2]);

                // Sets the value on every mission with the given id.
                for (itemId = 0; itemId < this.missions.size(); ++itemId) {
                    Notice mission = (Notice) this.missions.elementAt(itemId);
                    if (mission.id == missionId) {
                        mission.value = dir;
                    }
                }
            } else if (cmd[0].equals("text")) {
                if (cmd.length > 1) {
                    this.textLines = cmd;
                } else {
                    this.textLines = null;
                }
            } else if (cmd[0].equals("poem")) {
                // Field 1 is passed to start along with the word count (length minus 2); the words
                // are the fields from index 2.
                dir = Integer.parseInt(cmd[1]);
                itemId = cmd.length - 2;
                this.scroller.start(itemId, dir);

                for (itemId = 2; itemId < cmd.length; ++itemId) {
                    this.scroller.addWord(cmd[itemId]);
                }

                this.scroller.layout();
                return;
            } else if (cmd[0].equals("asave")) {
                String msg;
                // saveRecord returns null on success, which is replaced by the success notice;
                // otherwise its error text is shown.
                if ((msg = this.saveRecord(this.currentRecord, null)) == null) {
                    msg = "存档成功";
                }

                this.showDialog(-1, 0, msg, null, true);
                return;
            } else {
                // Stays set until the next enterScene, and tickEncounter checks it.
                if (cmd[0].equals("nofight")) {
                    this.noFight = true;
                }

                if (cmd[0].equals("psave")) {
                    this.saveContinue();
                } else if (cmd[0].equals("pload")) {
                    this.loadContinue();
                } else {
                    if (cmd[0].equals("reset")) {
                        this.host.resetGame();
                        return;
                    }

                    if (cmd[0].equals("init")) {
                        this.loadResources();
                        return;
                    }
                }
            }
        }

    }

    /**
     * Asks SkillChecker whether amount and code match. On success it adds the amount to the stored
     * count if save is set, and queues messages[8]; on failure it queues messages[7]. The info
     * command goes in front of what is queued.
     */
    public final void showVerifyResult(boolean save, int amount, int code) {
        this.checkPassed = SkillChecker.check(amount, code);
        if (this.checkPassed) {
            if (save) {
                this.verifyCount += amount;
                GameUtils.saveInt("verify", this.verifyCount);
            }
            this.enqueue(new String[]{"info", GameConfig.messages[8]}, true);
        } else {
            this.enqueue(new String[]{"info", GameConfig.messages[7]}, true);
        }
    }

    /**
     * Only fighters in the active party are changed. Adding puts the id in the first zero slot of
     * moves unless it is already there, and nothing happens when no slot is zero. Removing sets
     * the matching slot back to zero.
     */
    public final void setMagic(int playerId, boolean add, int magicId) {
        int slot;
        if ((slot = indexOfPlayer(this.players, playerId)) == -1) {
            return;
        } else {
            Fighter fighter = (Fighter) this.players.elementAt(slot);
            if (add) {
                int idx;
                if ((idx = indexOfShort(fighter.moves, magicId)) >= 0) {
                    return;
                }

                int freeSlot;
                if ((freeSlot = indexOfShort(fighter.moves, 0)) >= 0) {
                    fighter.moves[freeSlot] = (short) magicId;
                }

            } else {
                int idx;
                if ((idx = indexOfShort(fighter.moves, magicId)) >= 0) {
                    fighter.moves[idx] = 0;
                }

            }
        }
    }

    /**
     * Returns the first index holding the value, or -1.
     */
    private static int indexOfShort(short[] values, int value) {
        for (int idx = 0; idx < values.length; ++idx) {
            if (values[idx] == value) {
                return idx;
            }
        }
        return -1;
    }

    /**
     * Argument layout: [1] flee flag, [2] defeat flag, [3] map id, [4] enemy count n, then n enemy
     * ids, then an optional string split with '&' and '@'. Its first part becomes battle messages
     * and its second part becomes battle dialogs. Example: "fight 1 0 m 2 7 8 s" adds the party,
     * then enemies 7 and 8, then reads field 7. The battle screen opens after a 16-frame delay.
     */
    private void startFight(String[] args) {
        this.fleeAllowed = Integer.parseInt(args[1]);
        this.defeatEndsGame = Integer.parseInt(args[2]);
        this.fightScreen.mapId = args[3];

        for (int idx = 0; idx < this.players.size(); ++idx) {
            this.fightScreen.addActor((Fighter) this.players.elementAt(idx));
        }

        int enemyCount = Integer.parseInt(args[4]);

        for (int idx = 0; idx < enemyCount; ++idx) {
            this.fightScreen.addActor(new Fighter(Integer.parseInt(args[idx + 5]), true));
        }

        if (args.length > enemyCount + 5) {
            Object[] parts;
            String[] messages = (String[]) (parts = GameUtils.splitRecords(args[enemyCount + 5], '&', '@'))[0];

            int idx;
            for (idx = 0; idx < messages.length; ++idx) {
                this.fightScreen.messageQueue.add(messages[idx]);
            }

            if (parts.length > 1) {
                String[] dialogs = (String[]) parts[1];

                for (idx = 0; idx < dialogs.length; ++idx) {
                    this.fightScreen.dialogQueue.add(dialogs[idx]);
                }
            }
        }

        this.delayTicks = 16;
        this.switchScreen(3, 0);
    }

    /**
     * Field 1 of 0 opens buying with quantity from field 2 and item ids from field 3 onward. Any
     * other value opens selling with quantity 1 and leaves the item list as it was.
     */
    private void openShop(String[] args) {
        if (Integer.parseInt(args[1]) == 0) {
            this.shopScreen.buying = true;
            this.shopScreen.quantity = Integer.parseInt(args[2]);
            int[] ids = new int[args.length - 3];
            for (int idx = 3; idx < args.length; ++idx) {
                ids[idx - 3] = Integer.parseInt(args[idx]);
            }
            this.shopScreen.itemIds = ids;
        } else {
            this.shopScreen.buying = false;
            this.shopScreen.quantity = 1;
        }
        this.switchScreen(2, 0);
    }

    /**
     * For each party fighter, a value of 0 or more sets stat 3 (or 5) directly, and a value of -1
     * copies column 3 of stat 2 (or 4); other negative values leave that stat alone. Setting stat
     * 3 also clears knockedOut.
     */
    private void setStates(int hpValue, int mpValue) {
        for (int idx = 0; idx < this.players.size(); ++idx) {
            Fighter fighter = (Fighter) this.players.elementAt(idx);
            if (hpValue >= 0) {
                fighter.setStat(3, 0, hpValue, true);
                if (hpValue >= 0) {
                    fighter.knockedOut = false;
                } else {
                    fighter.knockedOut = true;
                }
            }

            if (hpValue == -1) {
                fighter.setStat(3, 0, fighter.getStat(2, 3), true);
                fighter.knockedOut = false;
            }

            if (mpValue >= 0) {
                fighter.setStat(5, 0, mpValue, true);
            }

            if (mpValue == -1) {
                fighter.setStat(5, 0, fighter.getStat(4, 3), true);
            }
        }

    }

    /**
     * Loads the scene's record from /scene.bin with the host paused. The scene's own commands go
     * in front of the queue so they run before older commands. It then clears flags, covers the
     * screen with fadeStep 64, clears noFight and empties the marks.
     */
    private void enterScene(int scene, int startX, int startY, int startDir) {
        this.setPaused(true, 0);
        this.actionData[0] = null;
        GameUtils.openResource("/scene.bin", scene);
        this.mapView.load(GameUtils.stream, scene, startX, startY, startDir);
        // Resets the fade-freeze tracker so the next updateFrame applies the sprite state that
        // matches the current fadeCount.
        this.paused = false;
        if (this.mapView.itemData != null) {
            this.enqueue(this.mapView.itemData, true);
        }

        GameUtils.closeStream();
        System.gc();
        Flags.clearFlags();
        this.setPaused(false, 0);
        this.fadeStep = 64;
        this.noFight = false;
        this.marks.removeAllElements();
    }

    /**
     * Deactivates the current screen with the given state, then stores the state on the new screen
     * and activates it, with the host paused meanwhile using the new screen's visible flag.
     */
    public final void switchScreen(int index, int state) {
        this.setPaused(this.screens[index].visible, 0);
        this.actionData[0] = null;
        if (this.activeScreen != -1) {
            this.screens[this.activeScreen].setActive(false, state);
        }

        this.screens[index].state = state;
        this.screens[index].setActive(true, state);
        this.activeScreen = index;
        Flags.clearFlags();
        this.setPaused(false, 0);
    }

    /**
     * Full layout: id, name, tile x, tile y, state, two handles, layer, tile set key, sheet
     * suffix, walker key, region slot, speed, script slot, then the sheet region's width and
     * height. Fields 12 and 14 read action slots, so a cserial or caction must fill them first.
     * The sheet key is recorded in loadedSprites.
     */
    private void addSprite(String[] cmd) {
        int id = Integer.parseInt(cmd[1]);
        String name = cmd[2];
        int tileX = Integer.parseInt(cmd[3]);
        int tileY = Integer.parseInt(cmd[4]);
        byte state = (byte) Integer.parseInt(cmd[5]);
        byte handleA = (byte) Integer.parseInt(cmd[6]);
        byte handleB = (byte) Integer.parseInt(cmd[7]);
        byte layer = (byte) Integer.parseInt(cmd[8]);
        FrameSet frames = DataCache.getTileSet(cmd[9]);
        String sheet = "sprite_" + cmd[10];
        Walker mover = DataCache.getWalker(cmd[11]);
        RingBuffer region = (RingBuffer) this.actionData[Integer.parseInt(cmd[12])];
        byte moveSpeed = (byte) Integer.parseInt(cmd[13]);
        Object[] script = (Object[]) this.actionData[Integer.parseInt(cmd[14])];
        this.mapView.loadedSprites.addElement(sheet);
        DataCache.loadMapRegion("/sprite.bin", sheet, Integer.parseInt(cmd[15]), Integer.parseInt(cmd[16]));
        Actor actor = new Actor(id, name, tileX, tileY, state, handleA, handleB, layer, frames, sheet, mover, region, moveSpeed, script);
        actor.setMapData(this.mapView.width, this.mapView.height, this.mapView.layerCollision);
        this.mapView.addSprite(actor);
    }

    /**
     * Short layout: id, tile x, tile y, sheet suffix, pixel x offset, pixel y offset. The sprite
     * always gets the "1*1*1" frames, the "still" walker, layer 1 and no region or script.
     */
    private void addSimpleSprite(String[] cmd) {
        int id = Integer.parseInt(cmd[1]);
        String name = "";
        int tileX = Integer.parseInt(cmd[2]);
        int tileY = Integer.parseInt(cmd[3]);
        FrameSet frames = DataCache.getTileSet("1*1*1");
        String sheet = "sprite_" + cmd[4];
        Walker behavior = DataCache.getWalker("still");
        this.mapView.loadedSprites.addElement(sheet);
        DataCache.loadMapSized("/sprite.bin", sheet, 1);
        Actor actor = new Actor(id, name, tileX, tileY, (byte) 0, (byte) 0, (byte) 0, (byte) 1, frames, sheet, behavior, null, (byte) 0, null);
        actor.setMapData(this.mapView.width, this.mapView.height, this.mapView.layerCollision);
        actor.offsetX = (short) Integer.parseInt(cmd[5]);
        actor.offsetY = (short) Integer.parseInt(cmd[6]);
        this.mapView.addSprite(actor);
    }

    /**
     * A speaker of 0 or more supplies that sprite's name, -1 shows no name, and -2 also treats the
     * text as an index into GameConfig.messages.
     */
    public final void showDialog(int speaker, int style, String text, String option, boolean closable) {
        String speakerName = speaker >= 0 ? this.mapView.getSprite(speaker).name : null;
        if (speaker == -2) {
            text = GameConfig.messages[Integer.parseInt(text)];
        }

        this.dialog.open(speakerName, style, text, option, closable);
        this.busy = true;
    }

    /**
     * Returns null on success or a message. With no stream, it saves to store "record" + slot, but
     * only when the map is marked dirty and the hero is not on a listed blocked tile. With a
     * stream, it writes there directly without those checks. Slot -1 writes only fighters, items
     * and money. The field order must match loadRecord.
     */
    public final String saveRecord(int slot, DataOutputStream out) {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(10240);
        DataOutputStream writer;
        if (out == null) {
            writer = new DataOutputStream(buffer);
        }

        String message = null;
        Actor hero = this.mapView.getSprite(0);
        if (out != null) {
            writer = out;
        } else {
            if (!this.mapView.dirty) {
                return "此场景不能";
            }

            // spriteCodes holds x,y pairs; pair idx is read from [2*idx] and [2*idx+1], so idx 1
            // uses entries 2 and 3.
            for (int idx = 0; idx < this.mapView.spriteCodes.length / 2; ++idx) {
                if (hero.tileX == this.mapView.spriteCodes[idx << 1] && hero.tileY == this.mapView.spriteCodes[(idx << 1) + 1]) {
                    return "此位置不能";
                }
            }

            buffer = new ByteArrayOutputStream(10240);
            writer = new DataOutputStream(buffer);
        }

        try {
            Vector[] groups = new Vector[]{this.players, this.benchPlayers};

            for (int g = 0; g < groups.length; ++g) {
                // Each list is written as a count followed by, for each fighter, its table id and
                // its own data.
                writer.writeInt(groups[g].size());
                for (int idx = 0; idx < groups[g].size(); ++idx) {
                    Fighter fighter = (Fighter) groups[g].elementAt(idx);
                    writer.writeInt(fighter.tableIndex);
                    fighter.save(writer);
                }
            }

            if (slot == -1) {
                DataCache.writeActiveItems(writer);
                writer.writeInt(this.money);
            } else {
                DataCache.writeEventFlags(writer, out != null);
                DataCache.writeActiveItems(writer);
                writer.writeInt(this.money);
                writer.writeUTF(this.animName);
                writer.writeUTF(this.spriteName);
                writer.writeByte(this.moveSpeed);
                writer.writeInt(this.missions.size());

                int idx;
                Notice note;
                for (idx = 0; idx < this.missions.size(); ++idx) {
                    note = (Notice) this.missions.elementAt(idx);
                    note.save(writer);
                }

                writer.writeInt(this.mapView.stageIndex);
                writer.writeInt(hero.tileX);
                writer.writeInt(hero.tileY);
                writer.writeInt(hero.direction);
                writer.writeInt(this.mapView.encounterTimer);
                if (out == null) {
                    byte[] data = buffer.toByteArray();
                    // The timestamps and local item tables are written even when storing the
                    // record failed; that failure message is returned after them.
                    if (!GameUtils.saveStore("record" + slot, data, data.length)) {
                        message = "文件错误";
                    }

                    this.writeTimestamps(slot);
                    DataCache.saveLocalItemDefs();
                    if (message != null) {
                        return message;
                    }
                }
            }
        } catch (Exception exc) {
            return "存档失败";
        }

        // Slot -1 (continue data) never changes currentRecord.
        if (slot != -1) {
            this.currentRecord = slot;
        }
        return null;
    }

    /**
     * Reads the same layout saveRecord writes, from the given stream or from store "record" +
     * slot. Both fighter lists are emptied and rebuilt by table id. For a numbered slot read from
     * the store, it also switches to the map screen and re-enters the saved scene. It returns null
     * on success or a message.
     */
    public final String loadRecord(int slot, DataInputStream in) {
        try {
            DataInputStream reader;
            if (in != null) {
                reader = in;
            } else {
                byte[] data;
                if ((data = GameUtils.loadStore("record" + slot)) == null || data.length < 1) {
                    return "无效存档";
                }
                reader = new DataInputStream(new ByteArrayInputStream(data));
            }

            Vector[] groups = new Vector[]{this.players, this.benchPlayers};

            for (int g = 0; g < groups.length; ++g) {
                int count = reader.readInt();
                groups[g].removeAllElements();
                for (int idx = 0; idx < count; ++idx) {
                    Fighter fighter;
                    (fighter = new Fighter(reader.readInt(), false)).load(reader);
                    groups[g].addElement(fighter);
                }
            }

            // Slot -1 data holds only items and money after the fighters, matching saveRecord's
            // slot -1 branch.
            if (slot != -1) {
                DataCache.readEventFlags(reader, in != null);
                DataCache.readActiveItems(reader, in != null);
                this.money = reader.readInt();
                this.animName = reader.readUTF();
                this.spriteName = reader.readUTF();
                this.moveSpeed = reader.readByte();
                this.missions = new Vector();
                int total = reader.readInt();

                int idx;
                Notice note;
                for (idx = 0; idx < total; ++idx) {
                    note = new Notice(0, null);
                    note.load(reader);
                    this.missions.addElement(note);
                }

                this.savedScene = reader.readInt();
                this.savedX = reader.readInt();
                this.savedY = reader.readInt();
                this.savedDirection = reader.readInt();
                this.savedTimer = reader.readInt();
                if (in == null) {
                    this.switchScreen(4, 0);
                    this.enterScene(this.savedScene, this.savedX, this.savedY, this.savedDirection);
                    // Set after enterScene, so the saved timer replaces whatever loading the scene
                    // left.
                    this.mapView.encounterTimer = this.savedTimer;
                    this.readTimestamps(slot);
                }
            } else {
                DataCache.readActiveItems(reader, in != null);
                this.money = reader.readInt();
            }
        } catch (Exception exc) {
            return "读档失败";
        }

        if (slot != -1) {
            this.currentRecord = slot;
        }
        return null;
    }

    /**
     * Stores the elapsed time under the slot, marks index 0 with that slot, and writes all four
     * values as absolute longs to the "time" store; slot must be below 4 to fit the array.
     */
    private void writeTimestamps(int slot) {
        this.timestamps[slot] = GameUtils.elapsedMillis();
        this.timestamps[0] = slot;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream writer = new DataOutputStream(buffer);
        try {
            int idx = 0;
            while (idx < this.timestamps.length) {
                this.timestamps[idx] = Math.abs(this.timestamps[idx]);
                writer.writeLong(this.timestamps[idx]);
                ++idx;
            }
        } catch (Exception exc) {
        }
        byte[] data = buffer.toByteArray();
        GameUtils.saveStore("time", data, data.length);
    }

    /**
     * A missing store leaves the array unchanged. A short store resets the elapsed clock to 0, and
     * slots above 0 then set the clock from that slot's entry.
     */
    private void readTimestamps(int slot) {
        byte[] data;
        if ((data = GameUtils.loadStore("time")) != null) {
            ByteArrayInputStream buffer = new ByteArrayInputStream(data);
            DataInputStream reader = new DataInputStream(buffer);
            try {
                for (int idx = 0; idx < this.timestamps.length; ++idx) {
                    this.timestamps[idx] = reader.readLong();
                }
            } catch (Exception exc) {
                GameUtils.setElapsed(0L);
            }

            if (slot > 0) {
                GameUtils.setElapsed(this.timestamps[slot]);
            }
        }
    }

    /**
     * Only the first call per run of the queue acts; an actor with script data starts its turn
     * with the value cast to byte, so 200 becomes -56.
     */
    public final void talkTo(int actorIndex, int value) {
        if (!this.talkStarted) {
            this.talkStarted = true;
            Actor actor;
            if ((actor = this.mapView.getSprite(actorIndex)).data != null && actor.data.length > 0) {
                actor.startTurn((int) ((byte) value));
            }
        }
    }

    public final void resetEncounter() {
        this.mapView.resetTimer();
    }

    /**
     * The region's commands go behind any queued commands and run at once; the result is true when
     * any command ran.
     */
    public final boolean runRegion(int x, int y) {
        this.enqueue(this.mapView.getRegion(x, y), false);
        this.executed = false;
        this.runScript();
        if (this.executed) {
            return true;
        } else {
            return false;
        }
    }

    public final int getHeroTile() {
        return this.mapView.getSprite(0).tileValue;
    }

    public final void tickEncounter() {
        if (!this.noFight) {
            this.mapView.tickEncounter();
        }

    }

    /**
     * Order matters: the busy flag and delay are settled first, the queue runs only when both
     * allow, then the fade freeze is synced before the active screens, scroller and dialog update.
     */
    public final void updateFrame() {
        this.busy = this.overlayCount > 0;
        if (this.delayTicks > 0) {
            --this.delayTicks;
        }

        if (!this.busy && this.delayTicks == 0 && this.commands.size > 0) {
            this.talkStarted = false;
            this.runScript();
        }

        // These two checks change the sprite freeze once per crossing of fadeCount between zero
        // and nonzero, rather than every frame.
        if (this.fadeCount > 0 && !this.paused) {
            this.mapView.setSpritesFrozen(false);
            this.paused = true;
        }

        if (this.fadeCount == 0 && this.paused) {
            this.mapView.setSpritesFrozen(true);
            this.paused = false;
        }

        for (int idx = 0; idx < this.screens.length; ++idx) {
            if (this.screens[idx] != null && this.screens[idx].active) {
                this.screens[idx].update();
            }
        }

        this.scroller.update();
        this.dialog.handleInput();
    }

    /**
     * Layers are drawn in order on a 240x320 screen: screens, flash, film bars, movie bars, mask,
     * scroller, dialog, text box, black screen, then fade strips.
     */
    public final void render(Graphics graphics) {
        for (int idx = 0; idx < this.screens.length; ++idx) {
            if (this.screens[idx] != null && this.screens[idx].active) {
                this.screens[idx].paint(graphics);
            }
        }

        String line;
        graphics.setClip(0, 0, 240, 320);

        // The flash counts down once per rendered frame.
        if (this.flashTime > 0) {
            --this.flashTime;
            graphics.setColor(this.flashRed, this.flashGreen, this.flashBlue);
            graphics.fillRect(0, 0, 240, 320);
        }

        if (this.filmOn) {
            ++this.filmLevel;
        } else {
            --this.filmLevel;
        }

        // Bars are 3 pixels tall per level and drawn only on the map screen.
        this.filmLevel = GameUtils.clamp(this.filmLevel, 7);
        if (this.filmLevel > 0 && this.activeScreen == 4) {
            int bar = this.filmLevel * 3;
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, bar);
            graphics.fillRect(0, 320 - bar, 240, bar);
        }

        // Leaves only the band from y 112 to 208 (96 pixels) uncovered on the map screen.
        if (this.movieOn && this.activeScreen == 4) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 112);
            graphics.fillRect(0, 208, 240, 112);
        }

        if (this.maskOn && this.activeScreen == 4) {
            // darken everything outside a square around the hero
            graphics.setColor(0);
            Actor hero;
            // With radius 6 (96 pixels) and the hero's centre at (120,160), the clear square runs
            // from x 24 to 216 and y 64 to 256, and corner frames 0 to 3 of the mask sheet round
            // its 16-pixel corners.
            int centerX = (hero = this.mapView.getSprite(0)).pixelX + this.mapView.offsetX + 8;
            int centerY = hero.pixelY + this.mapView.offsetY + 8;
            int radius = this.maskRadius << 4;
            int top = centerY - radius;
            int topMin = Math.min(0, top);
            int left = centerX - radius;
            int leftMin = Math.min(0, left);
            int right = centerX + radius;
            int rightMax = Math.max(240, right);
            int bottom = centerY + radius;
            int bottomMax = Math.max(320, bottom);
            graphics.fillRect(leftMin, topMin, left - leftMin, 320);
            graphics.fillRect(right, topMin, rightMax - right, 320);
            graphics.fillRect(0, topMin, 240, top);
            graphics.fillRect(0, bottom, 240, bottomMax);
            SpriteSheet mask;
            (mask = DataCache.getMap("mask")).drawFrame(graphics, 0, left, top);
            mask.drawFrame(graphics, 1, right - 16, top);
            mask.drawFrame(graphics, 2, left, bottom - 16);
            mask.drawFrame(graphics, 3, right - 16, bottom - 16);
            graphics.setClip(0, 0, 240, 320);
        }

        this.scroller.render(graphics);
        this.dialog.paint(graphics);
        if (this.textLines != null) {
            // Box height is 19 per line plus 6, placed 52 pixels above the bottom: two lines give
            // height 44 and y 224. Each line is drawn four times one pixel off in a dark colour,
            // then in white on top, to outline it.
            int boxHeight = 19 * (this.textLines.length - 1) + 6;
            int boxY = 320 - boxHeight - 38 - 14;
            DialogBox.drawBox(graphics, 4, boxY, 232, boxHeight, 0);

            int idx;
            for (idx = 1; idx < this.textLines.length; ++idx) {
                line = this.textLines[idx];
                int lineY = boxY + idx * 19 - 15;
                graphics.setColor(3226913);
                graphics.drawString(line, 12, lineY + 0 + 1, 0);
                graphics.drawString(line, 12, lineY + 0 - 1, 0);
                graphics.drawString(line, 13, lineY + 0, 0);
                graphics.drawString(line, 11, lineY + 0, 0);
                graphics.setColor(16777215);
                graphics.drawString(line, 12, lineY + 0, 0);
            }

            DialogBox.drawTextBorder(graphics, 4, boxY, 232, boxHeight, 0);
        }

        // Fills black, centres the optional background image plus its offset, and centres the
        // lines from index 2. The lines are spaced 21 apart, while the block height counts 19 per
        // line: three lines start at 131 - 3 = 128, then 149 and 170.
        if (this.blackTicks > 0) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            if (this.backgroundImage != null) {
                SpriteSheet image;
                int imageX = (240 - (image = DataCache.getMap(this.backgroundImage)).getWidth()) / 2;
                int imageY = (320 - image.getHeight()) / 2;
                image.draw(graphics, imageX + this.backgroundX, imageY + this.backgroundY);
            }

            graphics.setColor(16777215);
            int totalHeight = 19 * (this.blackText.length - 2);

            for (int idx = 2; idx < this.blackText.length; ++idx) {
                line = this.blackText[idx];
                GameUtils.drawText(line, 999, 0, 0, graphics, (240 - GameUtils.textWidth(line)) / 2, (320 - totalHeight) / 2 + (idx - 2) * 21 - 3);
            }

            // On the last frame the counters taken by the black command are returned and its text
            // dropped.
            if (--this.blackTicks <= 0) {
                --this.overlayCount;
                --this.fadeCount;
                this.blackText = null;
            }
        }

        // Sixteen 16-pixel columns fill from the left, each 4 pixels wider per step and staggered
        // by column: fadeStep 3 gives widths 12, 8 and 4. After 17 lowers the counters, fadeStep
        // keeps rising, so the cover stays until a command changes fadeStep.
        if (this.fadeStep > 0) {
            graphics.setColor(0);
            graphics.setClip(0, 0, 240, 320);

            for (int idx = 0; idx < 16; ++idx) {
                int stripX = idx * 16;
                int stripe;
                if ((stripe = (this.fadeStep - idx) * 4) > 16) {
                    stripe = 16;
                }

                if (stripe > 0) {
                    graphics.fillRect(stripX, 0, stripe, 320);
                }
            }

            if (++this.fadeStep == 17) {
                --this.overlayCount;
                --this.fadeCount;
            }
        }

        // Each column's black part shrinks from the left by 4 pixels per step, staggered by
        // column: at fadeStep -2, column 0 keeps 8 black pixels at x 8 to 16.
        if (this.fadeStep < 0) {
            graphics.setColor(0);
            graphics.setClip(0, 0, 240, 320);

            for (int idx = 0; idx < 16; ++idx) {
                int stripX = (idx + 1) * 16;
                int stripe;
                if ((stripe = (-this.fadeStep - idx) * 4) > 16) {
                    stripe = 16;
                }

                if (stripe < 0) {
                    stripe = 0;
                }

                int blackWidth;
                if ((blackWidth = 16 - stripe) > 0) {
                    graphics.fillRect(stripX - blackWidth, 0, blackWidth, 320);
                }
            }

            if (--this.fadeStep == -17) {
                this.fadeStep = 0;
                --this.overlayCount;
                --this.fadeCount;
            }
        }

    }

    /**
     * For each party fighter, the next level is current + 1. Its table starts with the first level
     * it covers and then holds 8 stat values per level. With table[0] = 1 and 81 entries, the
     * limit is 1 + 10 - 1 = 10, and level 2 reads entries 9 to 16. When limits are enforced and
     * event 6 is off, event 5, then event 4, then neither chooses a cap. A non-zero cap sets the
     * limit to cap + 1, so the cap level itself is still reached.
     */
    private void applyLevelUp(boolean enqueue) {
        Vector messages = new Vector();

        for (int idx = 0; idx < this.players.size(); ++idx) {
            Fighter fighter;
            int level = (fighter = (Fighter) this.players.elementAt(idx)).getStat(0, 0) + 1;
            int[] table = GameConfig.levelTables[fighter.tableIndex - 1];
            int stepStart = (level - table[0]) * 8 + 1;
            int stepLimit = table[0] + (table.length - 1) / 8 - 1;
            if (GameConfig.enforceLimits && !DataCache.isEventOn(6)) {
                if (DataCache.isEventOn(5)) {
                    if (GameConfig.levelCaps[2] != 0) {
                        stepLimit = GameConfig.levelCaps[2] + 1;
                    }
                } else if (DataCache.isEventOn(4)) {
                    if (GameConfig.levelCaps[1] != 0) {
                        stepLimit = GameConfig.levelCaps[1] + 1;
                    }
                } else if (GameConfig.levelCaps[0] != 0) {
                    stepLimit = GameConfig.levelCaps[0] + 1;
                }
            }

            if (level < stepLimit) {
                fighter.setStat(0, 0, level, true);
                fighter.setStat(1, 0, table[stepStart], true);
                fighter.setStat(2, 0, table[stepStart + 1], false);
                fighter.setStat(4, 0, table[stepStart + 2], false);
                fighter.setStat(6, 0, table[stepStart + 3], false);
                fighter.setStat(7, 0, table[stepStart + 4], false);
                fighter.setStat(8, 0, table[stepStart + 5], false);
                fighter.setStat(12, 0, table[stepStart + 6], false);
                fighter.setStat(10, 0, table[stepStart + 7], false);

                int sIdx;
                int[] stat;
                // Column 3 of each stat from index 2 becomes (col0 + col1) * col2 / 100; 100, 20
                // and 110 give 132.
                for (sIdx = 2; sIdx < fighter.stats.length; ++sIdx) {
                    (stat = fighter.stats[sIdx])[3] = (stat[0] + stat[1]) * stat[2] / 100;
                }

                fighter.setStat(3, 0, fighter.getStat(2, 3), true);
                fighter.setStat(5, 0, fighter.getStat(4, 3), true);
                fighter.knockedOut = false;
                messages.addElement(new String[]{"info", fighter.title + "(等级提升"});
                // Unlock pairs are (level, item id), indexed by tableIndex itself rather than
                // tableIndex - 1 as the level table is.
                short[] skills = GameConfig.skillUnlocks[fighter.tableIndex];
                sIdx = fighter.getStat(0, 0);

                for (int sk = 0; sk < skills.length; sk += 2) {
                    if (skills[sk] == sIdx) {
                        Item item = DataCache.getItemDef(skills[sk + 1]);
                        this.setMagic(fighter.tableIndex, true, item.id);
                        messages.addElement(new String[]{"info", "习得(" + item.name});
                    }
                }
            }
        }

        if (enqueue) {
            // Enqueued from the end with keep set, so the notices run first and in their original
            // order: [M1,M2] becomes M2 at the front, then M1 before it.
            for (int idx = messages.size() - 1; idx >= 0; --idx) {
                this.enqueue((String[]) messages.elementAt(idx), true);
            }
        }

    }

    /**
     * Refills stats 3 and 5 for the party, then writes a header string and the slot -1 record into
     * the "save" store. A failure from saveRecord or the store throws and is caught here, so the
     * script gets no message.
     */
    private void saveContinue() {
        this.setStates(-1, -1);
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(10240);
        DataOutputStream writer = new DataOutputStream(buffer);
        try {
            writer.writeUTF("幻想战国延续存档");
            String message;
            if ((message = this.saveRecord(-1, writer)) != null) {
                throw new RuntimeException();
            }

            byte[] data;
            if (!GameUtils.recreateStore("save", data = buffer.toByteArray(), data.length, true)) {
                throw new RuntimeException();
            }
        } catch (Exception exc) {
        }
    }

    /**
     * Reads the "save" store with two extra strings for GameUtils.loadStoreWith, the second built
     * with partNumber minus one (part "3" gives 2). It skips the header string, then loads
     * fighters, items and money through the slot -1 layout; any failure is caught and ignored.
     */
    private void loadContinue() {
        try {
            byte[] data = GameUtils.loadStoreWith("save", "简乐互动", "幻想战国" + (Integer.parseInt(GameConfig.partNumber) - 1));
            DataInputStream reader;
            (reader = new DataInputStream(new ByteArrayInputStream(data))).readUTF();

            String message;
            if ((message = this.loadRecord(-1, reader)) == null) {
                return;
            }

            throw new RuntimeException();
        } catch (Exception exc) {
        }
    }

    public final boolean hasFlag(String flag) {
        return this.host.hasFlag(flag);
    }
}
