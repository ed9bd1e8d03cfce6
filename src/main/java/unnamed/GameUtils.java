/*
 * Static helpers shared across the game, for parsing, storage and drawing. Text helpers read
 * length-prefixed UTF-8 strings and split them into quote-aware records and fields. Other helpers
 * serialize arrays, keep one record per store in the MIDP record store, and draw bitmap-font text,
 * numbers, bars and frames on a 240x320 screen. The parsers reuse two static index lists and one
 * read buffer, so each parse result must be used before the next call. The drawing helpers end by
 * restoring a full-screen clip.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/** General-purpose static helpers: record I/O, persistent store, drawing. */
public final class GameUtils {
  /**
   * Two full-screen offscreen images; buffers holds their Graphics, created below with the game
   * font set.
   */
  public static Image[] images = {Image.createImage(240, 320), Image.createImage(240, 320)};
  public static Graphics[] buffers;
  /**
   * Scratch buffer for readString; its 40960 bytes cap the longest string it can read.
   */
  public static byte[] readBuffer;
  public static DataInputStream stream;
  public static int resourceIndex;
  private static Random random;
  /**
   * Separator positions written by splitIndices: primaryIndex for records, secondaryIndex for the
   * fields of one record; each call overwrites them.
   */
  private static IntList primaryIndex;
  private static IntList secondaryIndex;
  /**
   * Digits of the number being drawn, least significant first, plus an optional sign glyph.
   */
  private static byte[] digitBuf;
  /**
   * Extra pixels added to drawText's 19-pixel line step.
   */
  public static int lineGap;
  /**
   * timerBase is the wall-clock time of the last setElapsed call, and elapsedBase is the value
   * that call set.
   */
  private static long timerBase;
  private static long elapsedBase;
  /**
   * True only for ASCII letters and digits, as filled in the static block below; codes 48 to 57
   * are '0' to '9'.
   */
  private static boolean[] charAllowed;

  static {
    buffers = new Graphics[]{GameUtils.images[0].getGraphics(), GameUtils.images[1].getGraphics()};
    buffers[0].setFont(MoveConstants.font);
    buffers[1].setFont(MoveConstants.font);
    readBuffer = new byte[40960];
    random = new Random(System.currentTimeMillis());
  }

  static {
    primaryIndex = new IntList(256);
    GameUtils.secondaryIndex = new IntList(256);
    digitBuf = new byte[9];
    GameUtils.lineGap = 0;
  }

  static {
    charAllowed = new boolean[256];
    for (int c = 'a'; c <= 'z'; ++c) {
      charAllowed[c] = true;
    }
    for (int c = 'A'; c <= 'Z'; ++c) {
      charAllowed[c] = true;
    }
    for (int c = 48; c <= 57; ++c) {
      charAllowed[c] = true;
    }
  }

  private GameUtils() {
  }

  /**
   * Absolute value of a random int modulo bound, so bound must be positive; the generator is
   * seeded from the clock at class load.
   */
  public static int randomInt(int bound) {
    return Math.abs(random.nextInt()) % bound;
  }

  /**
   * Fills out with the position before each segment, from the sentinel from - 1 to the end value
   * to, and returns the segment count. For "a b" with sep ' ' over 0..3, out becomes -1, 1, 3 and
   * the result is 2.
   */
  private static int splitIndices(String text, char sep, int from, int to, IntList out) {
    // Nonzero while outside double quotes; separators are recorded only then, so quoted fields can
    // hold spaces.
    int segStart = 1;
    out.clear();
    out.add(from - 1);
    for (int pos = from; pos < to; pos = pos + 1) {
      char c = text.charAt(pos);
      // a quote toggles whether space separators are honoured
      if (sep == ' ' && c == '"') {
        segStart = segStart == 0 ? 1 : 0;
      }
      if (segStart != 0 && c == sep) {
        out.add(pos);
      }
    }
    out.add(to);
    return out.size - 1;
  }

  public static Object[] splitRecords(String text, char recordSep, char fieldSep) {
    // There is one record fewer than there are segments, so each record must end with recordSep
    // and any text after the last separator is dropped. For example, "1 2;3;" gives boundaries -1,
    // 3, 5, 6 and so two records.
    Object[] records = new Object[splitIndices(text, recordSep, 0, text.length(), primaryIndex) - 1];
    for (int i = 0; i < records.length; i = i + 1) {
      String[] fields = new String[splitIndices(text, fieldSep, primaryIndex.get(i) + 1, primaryIndex.get(i + 1), secondaryIndex)];
      for (int j = 0; j < fields.length; j = j + 1) {
        int start = secondaryIndex.get(j) + 1;
        // A leading and a trailing double quote are stripped independently of each other.
        if (text.charAt(start) == '"') {
          start = start + 1;
        }
        int end = secondaryIndex.get(j + 1);
        if (text.charAt(end - 1) == '"') {
          end = end - 1;
        }
        fields[j] = text.substring(start, end);
      }
      records[i] = fields;
    }
    return records;
  }

  /**
   * Reads a one-byte length, then that many UTF-8 bytes; a zero length or any failure, such as end
   * of stream, returns null.
   */
  public static String readString(DataInputStream stream) {
    try {
      int length;
      if ((length = stream.readUnsignedByte()) <= 0) return null;
      // 255 escapes to a two-byte length stored low byte first: bytes 0x34 0x12 read as 0x3412 and
      // are swapped to 0x1234, which is 4660.
      if (length == 255) {
        // long strings store a little-endian 16-bit length
        int wide;
        length = (wide = stream.readUnsignedShort()) >> 8 | (wide & 255) << 8;
      }
      stream.readFully(readBuffer, 0, length);
      return new String(readBuffer, 0, length, "UTF-8");
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Returns null for a missing or empty string; otherwise returns records split on ';', each a
   * String[] of space-separated fields.
   */
  public static Object[] readFields(DataInputStream stream) {
    String s;
    if ((s = readString(stream)) != null && s.length() > 0) return splitRecords(s, ';', ' ');
    return null;
  }

  public static RingBuffer readParsedLine(DataInputStream stream) {
    String s;
    if ((s = readString(stream)) != null && s.length() > 0) {
      Object[] records = splitRecords(s, ';', ' ');
      return new RingBuffer(records);
    }
    return null;
  }

  /**
   * Parses only the first record's fields as decimal numbers and casts each to short.
   */
  public static short[] readShortsText(DataInputStream stream) {
    Object[] fields;
    if ((fields = readFields(stream)) != null) {
      String[] values;
      short[] result = new short[(values = (String[]) fields[0]).length];
      for (int i = 0; i < values.length; i = i + 1) result[i] = (short) Integer.parseInt(values[i]);
      return result;
    }
    return null;
  }

  public static int[] readIntsText(DataInputStream stream) {
    Object[] fields;
    if ((fields = readFields(stream)) != null) {
      String[] values;
      int[] result = new int[(values = (String[]) fields[0]).length];
      for (int i = 0; i < values.length; i = i + 1) result[i] = Integer.parseInt(values[i]);
      return result;
    }
    return null;
  }

  /**
   * Index -1 opens the path as given; otherwise resourceName derives a per-index file. Either way
   * resourceIndex becomes -1.
   */
  public static void openResource(String s, int index) {
    if (index == -1) {
      stream = new DataInputStream(s.getClass().getResourceAsStream(s));
      resourceIndex = -1;
      return;
    }
    String name = resourceName(s, index);
    stream = new DataInputStream(name.getClass().getResourceAsStream(name));
    resourceIndex = -1;
  }

  /**
   * The field is cleared only after a successful close; on IOException the trace is printed and
   * the reference stays.
   */
  public static void closeStream() {
    if (stream != null) {
      try {
        stream.close();
        stream = null;
        return;
      } catch (IOException e) {
        IOException ex = e;
        e.printStackTrace();
      }
    }
  }

  /**
   * Replaces everything from the first '.' with '/', the index and an extension chosen from the
   * name. For example, "/mapdata.bin" with index 3 becomes "/mapdata/3.map". Names containing
   * "scene" get .sce, and all others get .png.
   */
  private static String resourceName(String s, int index) {
    StringBuffer buffer;
    (buffer = new StringBuffer(79)).append(s.substring(0, s.indexOf("."))).append('/').append(index);
    if (s.indexOf("mapdata") > -1) {
      buffer.append(".map");
    } else if (s.indexOf("scene") > -1){
      buffer.append(".sce");
    }else{
    	buffer.append(".png");
    }
    return buffer.toString();
  }

  /**
   * Sums the digits of text[start, end) from the right, each times a growing power of ten, after
   * an optional leading '-'; other characters are not checked. For "x_-12" over 2..5, the sign is
   * taken, then 2 + 1*10 gives -12.
   */
  public static int parseRange(String text, int start, int end) {
    int sign = 1;
    if (text.charAt(start) == '-') {
      sign = -1;
      start = start + 1;}
     
    int value = 0;
    int place = 1;
    while (end-- > start) {
      value = value + (text.charAt(end) - '0') * place;
      place = place * 10;
    }
    return value * sign;
  }

  /**
   * Advance width in pixels: 18 for codes above 256, 8 otherwise.
   */
  private static int charWidth(char c) {
    return c > 256 ? 18 : 8;
  }

  /**
   * Skips '|', ')', '(' and '[', which drawText treats as markup and never advances over; null
   * measures 0.
   */
  public static int textWidth(String s) {
    if (s == null) {
      return 0;
    }int width = 0;
    for (int i = 0; i < s.length(); i = i + 1) {
      char c;
      if ((c = s.charAt(i)) != '|' && c != 41 && c != 40 && c != 91) {
        width = width + charWidth(c);
      }
    }
    return width;
  }

  /**
   * Draws with ascii-sheet frames digit + 15, which are the frames drawText uses for '0' to '9'
   * (code minus 33). Glyphs are 8 px apart. Align 1 centers on x, 2 right-aligns, and anything
   * else starts at x. Nothing is drawn if the sheet is not loaded.
   */
  public static void drawNumberAligned(int value, boolean withSign, int align, Graphics graphics, int x, int y) {
    SpriteSheet font;
    if ((font = DataCache.getMap("ascii")) == null) return;
    // With withSign, glyph 10 is added for positive values and 11 for zero or negative ones. For
    // -42 the digits are 2, 4, 11, and right-aligned output starts at x - 24.
    int positive = value > 0 ? 1 : 0;
    int magnitude = Math.abs(value);
    int digitCount = 0;
    // Zero would leave the loop empty, so a single 0 digit is stored.
    if (magnitude == 0) {
      byte[] digits = digitBuf;
      int digitCount1 = digitCount;
      digitCount = digitCount1 + 1;
      digits[digitCount1] = 0;
    } else {
      while (magnitude > 0) {
        digitBuf[digitCount++] = (byte)(magnitude % 10);
        magnitude = magnitude / 10;
      }
    }
    if (withSign) digitBuf[digitCount++] = (byte)(positive != 0 ? 10 : 11);
    int cursorX = x;
    if (align == 1) {
      cursorX = x - 8 * digitCount / 2;
    } else if (align == 2) {
      cursorX = x - 8 * digitCount;
    }
    for (int k = digitCount - 1; k >= 0; k = k - 1) {
      font.drawFrame(graphics, digitBuf[k] + 15, cursorX, y + 1);
      cursorX = cursorX + 8;
    }
    graphics.setClip(0, 0, 240, 320);
  }

  /**
   * Unsigned variant using frames 0 to 9 of the given sheet. Glyphs advance by the sheet width
   * minus one, so neighbours overlap by a pixel.
   */
  public static void drawNumberInFont(int value, int align, SpriteSheet font, Graphics graphics, int x, int y) {
    int magnitude = Math.abs(value);
    int digitCount = 0;
    if (magnitude == 0) {
      byte[] digits = digitBuf;
      int digitCount1 = digitCount;
      digitCount = digitCount1 + 1;
      digits[digitCount1] = 0;
    } else {
      while (magnitude > 0) {
        digitBuf[digitCount++] = (byte)(magnitude % 10);
        magnitude = magnitude / 10;
      }
    }
    int step = font.getWidth() - 1;
    if (align == 1) {
      x = x - step * digitCount / 2;
    } else if (align == 2) {
      x = x - step * digitCount;
    }
    for (int k = digitCount - 1; k >= 0; k = k - 1) {
      font.drawFrame(graphics, digitBuf[k], x, y);
      x = x + step;
    }
    graphics.setClip(0, 0, 240, 320);
  }

  /**
   * Draws with the ascii sheet, wrapping at maxWidth and drawing only lines firstLine through
   * firstLine + lineCount - 1. Returns how many lines the text spans, drawn or not; zero limits
   * become 999.
   */
  public static int drawText(String text, int maxWidth, int firstLine, int lineCount, Graphics graphics, int x, int y) {
    SpriteSheet font = DataCache.getMap("ascii");
    int lineIdx = 0;
    int cursorX = x;
    if (maxWidth == 0) maxWidth = 999;
    if (lineCount == 0) lineCount = 999;
    graphics.setColor(16777215);
    for (int charIdx = 0; charIdx < text.length(); charIdx = charIdx + 1) {
      char charAt;
      // '(' and '[' switch colour, ')' restores the default, and '|' breaks the line; none of them
      // is drawn or advances.
      switch (charAt = text.charAt(charIdx)) {
        case '(': graphics.setColor(16773250); break;
        case ')': graphics.setColor(16777215); break;
        case '[': graphics.setColor(12303291); break;
        case '|':
          cursorX = x;
          // y moves only once visible lines begin, so the first shown line sits at the given y.
          if (lineIdx >= firstLine) y += 19 + lineGap;
          lineIdx = lineIdx + 1;
          break;
        default:
          // Wraps before any character that would pass the right edge, even in the middle of a
          // word.
          if (cursorX + charWidth(charAt) > x + maxWidth) {
            cursorX = x;
            if (lineIdx >= firstLine) y += 19 + lineGap;
            lineIdx = lineIdx + 1;
          }
          if (lineIdx >= firstLine && lineIdx <= firstLine + lineCount - 1 && charAt != 32) {
            // Codes above 255 use the device font: four copies in a dark colour, each shifted one
            // pixel, form an outline under the glyph.
            if (charAt > 255) {
              graphics.setClip(0, 0, 240, 320);
              int color = graphics.getColor();
              graphics.setColor(3226913);
              graphics.drawChar(charAt, cursorX, y + 0 + 1, 0);
              graphics.drawChar(charAt, cursorX, y + 0 - 1, 0);
              graphics.drawChar(charAt, cursorX + 1, y + 0, 0);
              graphics.drawChar(charAt, cursorX - 1, y + 0, 0);
              graphics.setColor(color);
              graphics.drawChar(charAt, cursorX, y + 0, 0);
            } else {
              // Frame 0 is '!', code 33; spaces are skipped above but still advance.
              font.drawFrame(graphics, charAt - 33, cursorX, y);
            }
          }
          cursorX += charWidth(charAt);
          break;
      }
    }
    graphics.setClip(0, 0, 240, 320);
    // lineIdx counts breaks, so text without any break returns 1.
    return lineIdx + 1;
  }

  /**
   * Gives one Item per name. A null values or flags array gives "" and -1; otherwise it must be at
   * least as long as names. Flags are narrowed to byte.
   */
  public static void fillMenu(Vector menu, String[] names, String[] values, int[] flags) {
    menu.removeAllElements();
    for (int i = 0; i < names.length; i = i + 1) {
      Item item;
      (item = new Item(0, (byte)0, names[i], values == null ? "" : values[i], (short)0, null, null)).targetIndex = (byte)(flags == null ? -1 : flags[i]);
      menu.addElement(item);
    }
  }

  public static int sign(int value) {
    if (value > 0) return 1;
    if (value < 0) return -1;
    return 0;
  }

  /**
   * Parses what follows the first '_' (code 95), so "item_12" gives 12; without an underscore the
   * result is -1.
   */
  public static int parseSuffixNumber(String s) {
    int indexOf;
    if ((indexOf = s.indexOf(95, 0)) < 0) return -1;
    return parseRange(s, indexOf + 1, s.length());
  }

  public static int clamp(int value, int max) {
    if (value < 0) return 0;
    if (value > max) return max;
    return value;
  }

  /**
   * Outlines without the four corner pixels, then fills the interior: with x = 0 and w = 10 the
   * top edge spans 1..9 and the fill is 9 wide.
   */
  public static void drawFrame(Graphics graphics, int x, int y, int w, int h) {
    int right = x + w;
    int bottom = y + h;
    graphics.drawLine(x + 1, y, right - 1, y);
    graphics.drawLine(x + 1, bottom, right - 1, bottom);
    graphics.drawLine(x, y + 1, x, bottom - 1);
    graphics.drawLine(right, y + 1, right, bottom - 1);
    graphics.fillRect(x + 1, y + 1, w - 1, h - 1);
  }

  private static boolean deleteStore(String name) {
    try {
      RecordStore.deleteRecordStore(name);
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Keeps one record per store: the first save adds it, and later saves overwrite record 1, the ID
   * given to a store's first record. Returns false on any failure.
   */
  public static boolean saveStore(String name, byte[] data, int length) {
    try {
      RecordStore store;
      if ((store = RecordStore.openRecordStore(name, true)).getNumRecords() == 0) {
        store.addRecord(data, 0, length);
      } else {
        store.setRecord(1, data, 0, length);
      }
      store.closeRecordStore();
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Deletes the store, then recreates it with authmode 1 (any suite) or 0 (private) and writable
   * false, so other suites may read but not write.
   */
  public static boolean recreateStore(String name, byte[] data, int length, boolean anyAuth) {
    deleteStore(name);
    int authMode = anyAuth ? 1 : 0;
    try {
      RecordStore store;
      (store = RecordStore.openRecordStore(name, true, authMode, false)).addRecord(data, 0, length);
      store.closeRecordStore();
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Returns null when the store does not exist, since create is false, or on any other failure.
   */
  public static byte[] loadStore(String name) {
    try {
      RecordStore store;
      byte[] record = (store = RecordStore.openRecordStore(name, false)).getRecord(1);
      store.closeRecordStore();
      return record;
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Reads record 1 of a store owned by the named vendor and suite; null on failure or denied
   * access.
   */
  public static byte[] loadStoreWith(String name, String vendorName, String suiteName) {
    try {
      RecordStore store;
      byte[] record = (store = RecordStore.openRecordStore(name, vendorName, suiteName)).getRecord(1);
      store.closeRecordStore();
      return record;
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Example: setElapsed(5000) followed by 2000 ms of wall time makes elapsedMillis return 7000.
   */
  public static void setElapsed(long elapsed) {
    elapsedBase = elapsed;
    timerBase = System.currentTimeMillis();
  }

  public static long elapsedMillis() {
    return System.currentTimeMillis() - timerBase + elapsedBase;
  }

  /**
   * Writes a length prefix, then the shorts; null is written as length -1 so readShorts returns
   * null.
   */
  public static void writeShorts(DataOutputStream stream, short[] values) throws Exception {
    if (values == null) {
      stream.writeInt(-1);
      return;
    }
    stream.writeInt(values.length);
    for (int i = 0; i < values.length; i = i + 1) stream.writeShort(values[i]);
  }

  public static short[] readShorts(DataInputStream stream) throws Exception {
    int count;
    if ((count = stream.readInt()) < 0) return null;
    short[] values = new short[count];
    for (int i = 0; i < values.length; i = i + 1) values[i] = stream.readShort();
    return values;
  }

  public static void writeInts(DataOutputStream stream, int[] values) throws Exception {
    if (values == null) {
      stream.writeInt(-1);
      return;
    }
    stream.writeInt(values.length);
    for (int i = 0; i < values.length; i = i + 1) stream.writeInt(values[i]);
  }

  public static int[] readInts(DataInputStream stream) throws Exception {
    int count;
    if ((count = stream.readInt()) < 0) return null;
    int[] values = new int[count];
    for (int i = 0; i < values.length; i = i + 1) values[i] = stream.readInt();
    return values;
  }

  /**
   * writeUTF stores a two-byte length then modified UTF-8; a write failure is ignored and whatever
   * bytes were written are saved.
   */
  private static void saveUtf(String name, String text) {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream(64);
    DataOutputStream out = new DataOutputStream(bytes);
    try {
      out.writeUTF(text);
    } catch (Exception found) {}
    byte[] data = bytes.toByteArray();
    saveStore(name, data, data.length);
  }

  /**
   * Any failure, including a missing store, yields "".
   */
  public static String loadUtf(String name) {
    byte[] data = loadStore(name);
    try {
      ByteArrayInputStream bytes = new ByteArrayInputStream(data);
      DataInputStream in;
      return (in = new DataInputStream(bytes)).readUTF();
    } catch (Exception e) {
      return "";
    }
  }

  public static void saveInt(String name, int value) {
    saveUtf(name, String.valueOf(value));
  }

  public static int loadInt(String name) {
    String text;
    if (!(text = loadUtf(name)).equals("")) return Integer.parseInt(text);
    return 0;
  }

  /**
   * Hours:minutes, unpadded, hours capped at 99. For example, 3725000 ms is 3725 s, so minutes are
   * 62 % 60 = 2 and hours are 1, giving "1:2". Zero minutes and zero hours show as 0:1.
   */
  public static String formatTime(long millis) {
    int seconds;
    int minutes = (seconds = (int)(millis / 1000L)) / 60 % 60;
    int hours = seconds / 3600;
    if (minutes == 0 && hours == 0) minutes = 1;
    int clampedHours = clamp(hours, 99);
    return new StringBuffer().append(clampedHours).append(":").append(minutes).toString();
  }

  /**
   * Outside the map is blocked; inside, the row-major tile at y * mapWidth + x blocks when it is 7
   * or more.
   */
  public static boolean isWalkable(Actor actor, int x, int y) {
    if (x < 0 || x > actor.mapWidth - 1 || y < 0 || y > actor.mapHeight - 1) return false;
    int index;
    if ((index = y * actor.mapWidth + x) < 0 && index >= actor.tiles.length || actor.tiles[index] >= 7) return false;
    return true;
  }

  /**
   * alternate picks getStat arguments 3/2 instead of 5/4 and its own three colours; the fill is
   * value * width / maximum pixels.
   */
  public static void drawBar(Fighter fighter, boolean alternate, Graphics graphics, int x, int y, int width, int height) {
    int value;
    int maximum;
    if (alternate) {
      value = fighter.getStat(3, 0);
      maximum = fighter.getStat(2, 3);
    } else {
      value = fighter.getStat(5, 0);
      maximum = fighter.getStat(4, 3);
    }
    graphics.setClip(0, 0, 240, 320);
    int fill = 0;
    // A nonzero value shows at least one pixel: 3 of 100 on width 30 gives 90 / 100 = 0, which is
    // raised to 1.
    if (fighter != null && (fill = value * width / maximum) < 1 && value != 0) fill = 1;
    int topColor;
    int fillColor;
    int rimColor;
    if (alternate) {
      topColor = 15215383;
      fillColor = 10691858;
      rimColor = 6233106;
    } else {
      topColor = 3968500;
      fillColor = 4085133;
      rimColor = 2701405;
    }
    graphics.setColor(topColor);
    graphics.fillRect(x, y, fill, 1);
    graphics.setColor(fillColor);
    // The rim colour overdraws from row y + 2, so the fill colour stays visible only on row y + 1.
    graphics.fillRect(x, y + 1, fill + 1, height);
    if (height > 1) {
      graphics.setColor(rimColor);
      graphics.fillRect(x, y + 2, fill + 1, height - 1);
    }
  }

  /**
   * Single-colour bar using the same stats as the alternate drawBar, without a rim band.
   */
  public static void drawBarPlain(Fighter fighter, Graphics graphics, int x, int y, int width, int height) {
    int value = fighter.getStat(3, 0);
    int maximum = fighter.getStat(2, 3);
    int fillColor = 16170510;
    int edgeColor = 16170510;
    graphics.setClip(0, 0, 240, 320);
    int fill = 0;
    if (fighter != null && (fill = value * width / maximum) < 1 && value != 0) fill = 1;
    graphics.setColor(fillColor);
    graphics.fillRect(x, y, fill, 1);
    graphics.setColor(edgeColor);
    graphics.fillRect(x, y + 1, fill + 1, height);
  }

  /**
   * The separator, frame 10, sits four glyph steps right of x, leaving room for a four-digit value
   * before the maximum.
   */
  public static void drawStat(Fighter fighter, boolean alternate, boolean compact, Graphics graphics, SpriteSheet digits, int x, int y) {
    int value;
    int maximum;
    if (alternate) {
      value = fighter.getStat(3, 0);
      maximum = fighter.getStat(2, 3);
    } else {
      value = fighter.getStat(5, 0);
      maximum = fighter.getStat(4, 3);
    }
    drawNumberInFont(value, 0, digits, graphics, x, y);
    if (!compact) {
      int step = digits.getWidth() - 1;
      digits.drawFrame(graphics, 10, x + step * 4 - 1, y);
      drawNumberInFont(maximum, 0, digits, graphics, x + step * 5, y);
    }
  }

  /**
   * Each band starts 26 px below the last and reaches 320 px down, but the next overdraws it,
   * leaving 26-pixel stripes across 390 px.
   */
  public static void drawStripes(Graphics graphics, int offset) {
    for (int row = 0; row < 15; row = row + 1) {
      graphics.setColor(row % 2 == 0 ? 2759680 : 4469006);
      graphics.fillRect(0, row * 26 + offset, 240, 320);
    }
  }
}
