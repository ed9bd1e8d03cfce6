package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public final class GameConfig {
  public static String[] names;
  public static int[] offsets;
  public static int[] lengths;
  public static String assetPrefix;
  public static String musicPrefix;
  public static String gameTitle;
  public static String gameVersion;
  public static int dataVersion;
  public static boolean debugMode;
  public static boolean flagA;
  public static boolean flagB;
  public static boolean flagC;
  public static boolean flagD;
  public static String startScript;
  public static String mapPrefix;
  public static String spritePrefix;
  public static String effectPrefix;
  public static short[][] frameData;
  public static String[] extraNames;
  public static int[][] pointTable;
  public static int[] indexTable;
  public static String[] actionNames;
  public static String[] itemNames;

  // Decrypt cfg.bin and parse all project constants.
  public static void load() throws Exception {
    byte[] key = "ChanKuo".getBytes();
    GameUtils.openResource("/cfg.bin", -1);
    int length = GameUtils.stream.readInt();
    byte[] buffer = new byte[length];
    GameUtils.stream.readFully(buffer);
    GameUtils.stream.close();
    xorDecrypt(buffer, key);

    DataInputStream in = new DataInputStream(new ByteArrayInputStream(buffer));
    GameConfig.gameTitle = in.readUTF();
    gameVersion = in.readUTF();
    dataVersion = in.readInt();
    debugMode = in.readBoolean();
    mapPrefix = in.readUTF();
    spritePrefix = in.readUTF();
    effectPrefix = in.readUTF();
    flagA = in.readBoolean();
    flagB = in.readBoolean();
    flagC = in.readBoolean();
    flagD = in.readBoolean();
    startScript = in.readUTF();

    int count = in.readInt();
    itemNames = new String[count];
    for (int i = 0; i < count; i++)
      itemNames[i] = in.readUTF();

    count = in.readInt();
    names = new String[count];
    offsets = new int[count];
    lengths = new int[count];
    for (int i = 0; i < count; i++) {
      names[i] = in.readUTF();
      offsets[i] = in.readInt();
      lengths[i] = in.readInt();
    }

    assetPrefix = in.readUTF();
    musicPrefix = in.readUTF();

    count = in.readInt();
    actionNames = new String[count];
    for (int i = 0; i < count; i++)
      actionNames[i] = in.readUTF();

    // Read frame data arrays, filled from index 1.
    count = in.readInt() + 1;
    frameData = new short[count][];
    for (int i = 1; i < count; i++) {
      short[] arr = new short[in.readInt()];
      for (int j = 0; j < arr.length; j++)
        arr[j] = in.readShort();
      frameData[i] = arr;
    }

    count = in.readInt() + 1;
    extraNames = new String[count];
    for (int i = 1; i < count; i++)
      extraNames[i] = in.readUTF();

    count = in.readInt();
    pointTable = new int[count][];
    for (int i = 0; i < count; i++) {
      int[] arr = new int[in.readInt()];
      for (int j = 0; j < arr.length; j++)
        arr[j] = in.readInt();
      pointTable[i] = arr;
    }

    count = in.readInt();
    indexTable = new int[count];
    for (int i = 0; i < count; i++)
      indexTable[i] = in.readInt();
  }

  // XOR cipher: applies key bytes cyclically to decrypt data.
  private static void xorDecrypt(byte[] data, byte[] key) {
    int len = data.length;
    int keyLen = key.length;
    int k = 0;
    for (int i = 0; i < len; i++) {
      data[i] ^= key[k];
      if (++k == keyLen) k = 0;
    }
  }
}
