/*
 * Reads the encrypted configuration resource, XOR-decodes it in memory, and parses its fields in a
 * fixed order into public static fields that other code reads. load must run before any of those
 * fields is used; until then they hold Java defaults. The order of reads in load must match the
 * layout of the resource exactly, because the stream has no field markers.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public final class GameConfig {
  public static String[] menuLabels;
  public static int[] menuTargets;
  public static int[] menuCommands;
  public static String pageText;
  public static String linkAddress;
  public static String gameTitle;
  public static String gameVersion;
  public static int dataVersion;
  public static boolean debugMode;
  public static boolean enforceLimits;
  public static boolean reviveEnabled;
  public static boolean slotLocking;
  public static boolean softKeyTrigger;
  public static String startScript;
  public static String partNumber;
  public static String spritePrefix;
  public static String effectPrefix;
  public static short[][] skillUnlocks;
  public static String[] extraNames;
  public static int[][] levelTables;
  public static int[] levelCaps;
  public static String[] messages;
  public static String[] itemNames;

  // Decrypt cfg.bin and parse all project constants.
  public static void load() throws Exception {
    byte[] key = "ChanKuo".getBytes();
    GameUtils.openResource("/cfg.bin", -1);
    // The resource begins with a four-byte big-endian length, followed by that many encoded bytes.
    int length = GameUtils.stream.readInt();
    byte[] buffer = new byte[length];
    GameUtils.stream.readFully(buffer);
    GameUtils.stream.close();
    xorDecrypt(buffer, key);

    // From here each read consumes the next field, so inserting, removing or retyping any read
    // shifts every later field.
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(buffer));
    GameConfig.gameTitle = in.readUTF();
    gameVersion = in.readUTF();
    dataVersion = in.readInt();
    debugMode = in.readBoolean();
    partNumber = in.readUTF();
    spritePrefix = in.readUTF();
    effectPrefix = in.readUTF();
    enforceLimits = in.readBoolean();
    reviveEnabled = in.readBoolean();
    slotLocking = in.readBoolean();
    softKeyTrigger = in.readBoolean();
    startScript = in.readUTF();

    int count = in.readInt();
    itemNames = new String[count];
    for (int i = 0; i < count; i++)
      itemNames[i] = in.readUTF();

    count = in.readInt();
    menuLabels = new String[count];
    menuTargets = new int[count];
    menuCommands = new int[count];
    // The three menu arrays are parallel: entry i of each array describes the same menu item.
    for (int i = 0; i < count; i++) {
      menuLabels[i] = in.readUTF();
      menuTargets[i] = in.readInt();
      menuCommands[i] = in.readInt();
    }

    pageText = in.readUTF();
    linkAddress = in.readUTF();

    count = in.readInt();
    messages = new String[count];
    for (int i = 0; i < count; i++)
      messages[i] = in.readUTF();

    // Read the skill unlocks (level, magic pairs) per hero, filled from index 1.
    count = in.readInt() + 1;
    skillUnlocks = new short[count][];
    for (int i = 1; i < count; i++) {
      short[] arr = new short[in.readInt()];
      for (int j = 0; j < arr.length; j++)
        arr[j] = in.readShort();
      skillUnlocks[i] = arr;
    }

    // As with skillUnlocks, slot 0 stays null, so a stored count of 3 gives an array of 4 with
    // names in slots 1 to 3.
    count = in.readInt() + 1;
    extraNames = new String[count];
    for (int i = 1; i < count; i++)
      extraNames[i] = in.readUTF();

    count = in.readInt();
    levelTables = new int[count][];
    for (int i = 0; i < count; i++) {
      // Each table has its own length prefix, so tables may differ in size, and an empty table is
      // allowed.
      int[] arr = new int[in.readInt()];
      for (int j = 0; j < arr.length; j++)
        arr[j] = in.readInt();
      levelTables[i] = arr;
    }

    count = in.readInt();
    levelCaps = new int[count];
    for (int i = 0; i < count; i++)
      levelCaps[i] = in.readInt();
  }

  // XOR cipher: applies key bytes cyclically to decrypt data.
  private static void xorDecrypt(byte[] data, byte[] key) {
    int len = data.length;
    int keyLen = key.length;
    int k = 0;
    // Decoding works in place and the key index wraps, so with the 7-byte key, data byte 9 uses
    // key byte 2. Applying XOR twice restores the input, so this same routine also encodes.
    for (int i = 0; i < len; i++) {
      data[i] ^= key[k];
      if (++k == keyLen) k = 0;
    }
  }
}
