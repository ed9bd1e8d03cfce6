/*
 * Keeps the game's loaded data in static tables: sprite sheets by name, tile sets, walkers,
 * fighter definitions, event states, item definitions, held items and per-tile frame data. Readers
 * fill each table from a DataInputStream in a fixed field order and turn any I/O failure into an
 * unchecked RuntimeException. The save and restore pairs for event flags and held items must read
 * back the layout they wrote. Lookups by numeric id go through one shared, reused ItemRef, while
 * stored entries get their own ItemRef. clearAll empties the hashtables and drops the tile data.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 *  A class for caching data.
 */
public final class DataCache {
  /**
   * Single lookup key. Getters set its itemId and then query a table with it, and it is never
   * stored as a key itself. Every put uses a fresh ItemRef, because this one changes on the next
   * lookup.
   */
  private static ItemRef key = new ItemRef();
  private static Hashtable mapCache = new Hashtable();
  private static Hashtable tileSets = new Hashtable();
  private static Hashtable walkers = new Hashtable();
  private static Hashtable fighterDefs = new Hashtable();
  /**
   * Event states keyed by id, rebuilt by readEvents. Their on flags are what writeEventFlags and
   * readEventFlags save and restore.
   */
  private static Hashtable events	= new Hashtable(179);
  private static Hashtable itemDefs	= new Hashtable();
  private static Hashtable localItemDefs	= new Hashtable();
  /**
   * Set of ids of items currently held. The values are empty strings and only the keys matter;
   * counts live on the Item objects themselves.
   */
  private static Hashtable activeItems	= new Hashtable();
  /**
   * Indexed by the effect value read in loadTileData, so a slot stays null for any value the data
   * does not list.
   */
  public static String [] effectNames;
  public static byte []  effectFlags;
  /**
   * Per-tile rows, numbered from 1 with slot 0 left null. Row 0 of a tile holds width, height and
   * one value per frame; row f+1 holds frame f's bytes or a one-byte reference to another frame.
   */
  public static byte [] [] [] tileData;


  public static SpriteSheet getMap(String key)	{ return (SpriteSheet) mapCache.get(key); }

  /**
   * Builds the sheet only the first time a key is seen, so later calls with that key do nothing,
   * even with another filename. The number parsed from the key's suffix selects the resource
   * within the file.
   */
  public static void loadMap(String filename, String key)
  {
    if (!mapCache.containsKey(key)) {
      GameUtils.openResource(filename, GameUtils.parseSuffixNumber(key));
      // openResource leaves the stream and index in GameUtils statics, so the sheet must be built
      // before closeStream runs.
      mapCache.put(key, new SpriteSheet(GameUtils.stream, GameUtils.resourceIndex));
      GameUtils.closeStream();
    }
  }

  public static void loadMapRegion(String filename, String key, int col, int row) {
    if (!mapCache.containsKey(key)) {
      GameUtils.openResource(filename, GameUtils.parseSuffixNumber(key));
      mapCache.put(key, new SpriteSheet(GameUtils.stream, GameUtils.resourceIndex, col, row));
      GameUtils.closeStream();
    }
  }

  public static void loadMapSized(String filename, String key, int desiredSize) {
    if (!mapCache.containsKey(key)) {
      GameUtils.openResource(filename, GameUtils.parseSuffixNumber(key));
      mapCache.put(key, new SpriteSheet(GameUtils.stream, GameUtils.resourceIndex, desiredSize));
      GameUtils.closeStream();
    }
  }

  public static void unloadMap(String key)
  {
    mapCache.remove(key);
  }

  public static FrameSet getTileSet(String key) {
    return (FrameSet)tileSets.get(key);
  }

  /**
   * Until clearAll runs, the first value stored under a key wins and later puts are ignored;
   * putWalker keeps the same rule.
   */
  public static void putTileSet(String key, FrameSet value) {
    if (!tileSets.containsKey(key)) tileSets.put(key, value);
  }

  public static Walker getWalker(String key) {
    return (Walker)walkers.get(key);
  }

  public static void putWalker(String key, Walker value) {
    if (!walkers.containsKey(key)) walkers.put(key, value);
  }

  /**
   * Returns null for an id that readFighterDefs did not load.
   */
  public static FighterDef getFighterDef(int id) {
    key.itemId = id;
    return (FighterDef)fighterDefs.get(key);
  }

  /**
   * Replaces all fighter definitions. The layout is an int count, then for each fighter an int id,
   * a name, an int array and three short arrays (boosts, skills, drops) read with the GameUtils
   * text readers. A failure partway through leaves the table partly filled.
   */
  public static void readFighterDefs(DataInputStream dis) {
    fighterDefs.clear();
    try {
      int count = dis.readInt();
      for (int i = 0; i < count; i ++) {
        int key = dis.readInt();
        String name = GameUtils.readString(dis);
        int [] stats = GameUtils.readIntsText(dis);
        short [] statBoost = GameUtils.readShortsText(dis);
        short [] skills = GameUtils.readShortsText(dis);
        short [] drops = GameUtils.readShortsText(dis);
        FighterDef res = new FighterDef(name, stats, statBoost, skills, drops);
        fighterDefs.put(new ItemRef(key), res);
      }
    } catch (IOException ex) {
      throw new RuntimeException();
    }
  }

  /**
   * Replaces all events. The layout is an int count, then for each event an int id, the initial on
   * flag, the repeatable flag and a field array that useEvent later hands back.
   */
  public static void readEvents(DataInputStream dis) {
    events.clear();
    try {
      int count = dis.readInt();
      for (int i = 0; i < count; i ++) {
        int id = dis.readInt();
        ItemRef ref = new ItemRef(id);
        boolean on = dis.readBoolean();
        boolean repeatable = dis.readBoolean();
        Object [] data = GameUtils.readFields(dis);
        ItemState state = new ItemState(id, on, repeatable, data);
        events.put(ref, state);
      }
    } catch (IOException ex) {
      throw new RuntimeException();
    }
  }

  /**
   * Saves only each event's on flag, as an int count followed by (int id, boolean) pairs in
   * Hashtable enumeration order. With cleanWrite only a zero count is written.
   */
  public static void writeEventFlags(DataOutputStream dos, boolean cleanWrite) throws Exception {
    if (cleanWrite)
      dos.writeInt(0);
    else {
      dos.writeInt(events.size());
      Enumeration e = events.elements();
      while (e.hasMoreElements()) {
        ItemState state = (ItemState)e.nextElement();
        dos.writeInt(state.id);
        dos.writeBoolean(state.on);
      }
    }
  }

  /**
   * Unless cleanRead is set, the stored count must equal the number of loaded events, or a
   * RuntimeException is thrown. Each id read must name a loaded event. A zero count, as from a
   * clean write, restores nothing and keeps the current flags.
   */
  public static void readEventFlags(DataInputStream dis, boolean cleanRead) throws Exception {
    System.gc();
    int count = dis.readInt();
    if (!cleanRead && count != events.size()) throw new RuntimeException();
    for (int i = 0; i < count; i ++) {
      key.itemId = dis.readInt();
      ItemState state = (ItemState)events.get(key);
      state.on = dis.readBoolean();
    }
    System.gc();
  }

  /**
   * A non-repeatable event fires once: the first call sets on and returns its data, and later
   * calls return null. A repeatable event fires on every call and flips on each time, for example
   * off to on, then on to off. An unknown id throws.
   */
  public static Object [] useEvent(int id) {
    key.itemId = id;
    ItemState state = (ItemState)events.get(key);
    if (state != null) {
      if (!state.repeatable && state.on) return null;
      state.on = state.repeatable?!state.on: true;
      return state.data;
    }
    throw new RuntimeException();
  }

  /**
   * An unknown id throws rather than reading as off.
   */
  public static boolean isEventOn(int id)
  {
    key.itemId = id;
    ItemState state = (ItemState)events.get(key);
    if (state != null)
      return state.on;
    throw new RuntimeException();
  }

  // ITEM //

  private static Item readItemDef(DataInputStream dis) throws Exception
  {
    // Bundled layout: int id, byte kind, name and description through the text reader, a short
    // price, then buff and effect arrays in text form.
    int id
    = dis.readInt();
    byte kind
    = dis.readByte();
    String name
    = GameUtils.readString(dis);
    String desc
    = GameUtils.readString(dis);
    short price
    = dis.readShort();
    short [] buffs
    = GameUtils.readShortsText(dis);
    short [] effects
    = GameUtils.readShortsText(dis);
    Item item = new Item(id, kind, name, desc, price, buffs, effects);
    return item;
  }

  /**
   * Reloads the locally stored definitions right after the bundled ones, so both tables are
   * refreshed together. Any failure, including one in the local load, becomes a RuntimeException.
   */
  public static void readItemDefs(DataInputStream dis)
  {
    try {
      itemDefs.clear();
      int count
      = dis.readInt();
      for(int i = 0; i < count; i ++) {
        Item item;
        if ((item = readItemDef(dis)) != null)
          itemDefs.put(new ItemRef(item.id), item);
      }
      readLocalItemDefs(null);
    } catch (Exception ex) {
      throw new RuntimeException();
    }
  }

  /**
   * With a null stream the bytes come from the store named item; if that returns null, the local
   * table stays empty. Records use writeUTF strings and binary short arrays, matching
   * saveLocalItemDefs rather than the bundled text form.
   */
  private static void readLocalItemDefs(DataInputStream dis)
  throws Exception
  {
    localItemDefs.clear();
    if (dis == null) {
      byte dat[];
      if ((dat = GameUtils.loadStore("item")) == null) return;
      dis = new DataInputStream(new ByteArrayInputStream(dat));
    }
    int count
    = dis.readInt();
    for (int i
    = 0; i < count; i ++) {
      int id
      = dis.readInt();
      byte kind
      = dis.readByte();
      String name
      = dis.readUTF();
      String desc
      = dis.readUTF();
      short price
      = dis.readShort();
      short [] buffs
      = GameUtils.readShorts(dis);
      short [] effects
      = GameUtils.readShorts(dis);
      Item item = new Item(id, kind, name, desc, price, buffs, effects);
      localItemDefs.put(new ItemRef(id), item);
    }
  }

  /**
   * Writes every local definition to the item store in the layout readLocalItemDefs reads. The
   * elements are copied into a Vector first so that the count can precede the records.
   */
  public static void saveLocalItemDefs()
  throws Exception
  {
    ByteArrayOutputStream DataCache = new ByteArrayOutputStream(10240);
    DataOutputStream dos = new DataOutputStream(DataCache);
    Enumeration items = localItemDefs.elements();
    Vector itemsVec = new Vector();
    while (items.hasMoreElements()) itemsVec.addElement((Item)items.nextElement());
    dos.writeInt(itemsVec.size());
    for (int i
    = 0; i < itemsVec.size(); i ++) {
      Item item
      = (Item)itemsVec.elementAt(i);
      dos.writeInt(item.id);
      dos.writeByte(item.kind);
      dos.writeUTF(item.name);
      dos.writeUTF(item.desc);
      dos.writeShort(item.price);
      GameUtils.writeShorts(dos, item.buffs);
      GameUtils.writeShorts(dos, item.effects);
    };
    byte [] dat = DataCache.toByteArray();
    GameUtils.saveStore("item", dat, dat.length);
  }

  /**
   * A bundled definition hides a local one with the same id. Returns null when neither table has
   * the id.
   */
  public static Item getItemDef(int id) {
    key.itemId = id;
    Item item = (Item)itemDefs.get(key);
    if (item != null) return item;
    item = (Item)localItemDefs.get(key);
    if (item != null) return item;

    return null;
  }

  /**
   * Fills items with a fresh ItemRef for each positive id in data, in array order and keeping
   * duplicates, and skips zero or negative entries. As a side effect it sets each listed item's
   * targetIndex to dir, narrowed to a byte.
   */
  public static void collectItems(short [] data, Vector items, int dir)
  {
    items.removeAllElements();
    for (int i = 0; i < data.length; i ++)
      if (data[i] > 0) {
        Item item = getItemDef(data[i]);
        item.targetIndex = (byte)dir;
        items.addElement(new ItemRef(data[i]));
      }
  }

  /**
   * An item entering the held set starts from count 0 and equipped 0. Once its count drops below 1
   * it is clamped to 0 and leaves the set. Example: an unheld item with n=3 ends at 3; a later
   * n=-5 gives -2, which is stored as 0, and the item is removed.
   */
  public static void adjustItemCount(int id, int n) {
    key.itemId = id;
    Item item = getItemDef(id);

    // Add if not there.
    if (!activeItems.containsKey(key) && n > 0) {
      item.count = 0;
      item.equipped = 0;
      activeItems.put(new ItemRef(id), "");
    }

    // Update count.
    item.count += n;
    if (item.count < 1) {
      item.count = 0;
      activeItems.remove(key);
    }
  }

  /**
   * An unheld item gives false even for n = 0.
   */
  public static boolean hasItemCount(int id, int n) {
    key.itemId = id;
    Item item;
    if (activeItems.containsKey(key) && (item = getItemDef(id)).count >= n) return true;
    return false;
  }

  /**
   * Keeps held items whose kind appears in perType, in Hashtable key order. The break stops an
   * item being added twice when perType repeats a kind.
   */
  public static void collectActiveItems(short [] perType, Vector items, int dir)
  {
    items.removeAllElements();
    Enumeration e = activeItems.keys();
    while (e.hasMoreElements()) {
      ItemRef ref = (ItemRef) e.nextElement();
      Item item
      = getItemDef(ref.itemId);
      for (int i
      = 0; i < perType.length; i ++)
        if (item.kind == perType[i]) {
          item.targetIndex = (byte)dir;
          items.addElement(ref);
          break;
        }
    }
  }

  /**
   * The bundled definition count goes first as a check value for readActiveItems. Count and
   * equipped are written as single bytes.
   */
  public static void writeActiveItems(DataOutputStream dos) throws Exception {
    dos.writeInt(itemDefs.size());
    dos.writeInt(activeItems.size());
    Enumeration e = activeItems.keys();
    while (e.hasMoreElements()) {
      Item item = getItemDef(((ItemRef) e.nextElement()).itemId);
      dos.writeInt(item.id);
      dos.writeByte(item.count);
      dos.writeByte(item.equipped);
    }
  }

  /**
   * Replaces the held set. Unless cleanRead is set, the first int must equal the number of bundled
   * definitions now loaded. Each id read must resolve through getItemDef.
   */
  public static void readActiveItems(DataInputStream dis, boolean cleanRead)
  {
    System.gc();
    try {
      int count
      = dis.readInt();
      if (!cleanRead && count != itemDefs.size()) throw new RuntimeException();
      count
      = dis.readInt();
      activeItems.clear();
      for (int i
      = 0; i < count; i ++) {
        int id
        = dis.readInt();
        Item item
        = getItemDef(id);
        item.count
        = dis.readByte();
        item.equipped
        = dis.readByte();
        activeItems.put(new ItemRef(item.id), "");
      }
    } catch (Exception ex) {
      throw new RuntimeException();
    }
    System.gc();
  }

  // TILE //

  public static void loadTileData(DataInputStream dis)
  {
    // Layout: a short holding the highest effect value; a short count of (value, flag) byte pairs;
    // a short tile count; then for each tile a short row count and, for each row, a short length
    // followed by that many bytes.
    clearTileData();
    try {
      short index
      = dis.readShort();
      effectNames
      = new String [index + 1];
      effectFlags
      = new byte [effectNames.length];

      index
      = dis.readShort();
      for (int i
      = 0; i < index; i ++) {
        byte value
        = dis.readByte();
        byte flag
        = dis.readByte();

        String str
        = new StringBuffer().append("effect_").append(value).toString();

        // The pair's value is used directly as the index, so it must lie between 0 and the highest
        // value read first. For example, a highest value of 5 sizes both arrays to 6.
        effectFlags[value] = flag;
        effectNames[value] = str;
      }

      index
      = dis.readShort();
      // One extra slot so that tiles are numbered from 1.
      tileData
      = new byte [index + 1] [] [];

      for (int i
      = 1; i < tileData.length; i ++) {
        short flags
        = dis.readShort();
        byte [] [] data
        = new byte [flags] [];

        for (int h
        = 0; h < data.length; h ++) {
          // flags is reused here as each row's length. A length of 0 or less leaves the row null,
          // and getTileFrame then returns null for that frame.
          if ((flags
          = dis.readShort()) > 0) {
            data[h]
            = new byte [flags];
            for (int j
            = 0; j < data[h].length; j ++)
              data[h] [j]
              = dis.readByte();
          }
        }

        tileData[i]
        = data;
      }
    } catch (Exception ex) {
      throw new RuntimeException();
    }
  }

  public static void clearTileData()
  {
    // Drops effect names and tile rows but leaves effectFlags as it is.
    effectNames
    = null;
    tileData
    = null;
    System.gc();
  }

  public static int getTileWidth(int tile) {
    return tileData[tile] [0] [0];
  }

  public static int getTileHeight(int tile) {
    return tileData[tile] [0] [1];
  }

  /**
   * The 2 skips width and height at the start of row 0. For example, a row 0 of length 6 gives 4
   * frames.
   */
  public static int getFrameCount(int tile) {
    return tileData[tile] [0].length - 2;
  }

  public static int getTileValue(int tile, int frame) {
    return tileData[tile] [0] [frame + 2];
  }

  /**
   * Frame f is stored in row f+1. A row of exactly one byte is a reference to the frame it names,
   * so a frame-3 row of {1} returns row 2, the data for frame 1. Only one level of reference is
   * followed.
   */
  public static byte [] getTileFrame(int tile, int frame) {
    byte [] [] data = tileData[tile];
    byte [] res = data[frame + 1];
    if (res == null) return null;
    if (res.length == 1) res = data[res[0] + 1];
    return res;
  }

  public static void clearAll() {
    mapCache.clear();
    tileSets.clear();
    walkers.clear();
    itemDefs.clear();
    localItemDefs.clear();
    fighterDefs.clear();
    events.clear();
    activeItems.clear();
    clearTileData();
  }
}
