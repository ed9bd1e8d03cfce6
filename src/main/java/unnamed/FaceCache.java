package unnamed;

import java.util.Vector;

/**
 * Keeps at most 7 faces loaded, evicting the least recently used, so names in recent stay matched
 * to maps held by DataCache.
 */
public final class FaceCache {
  public static String[] faceNames = new String[41];
  // Cache of recently loaded faces, stored as names, most recently used first.
  public static Vector recent;

  static {
    for (int i = 0; i < faceNames.length; i++) {
      // Names run "Face_0" to "Face_40", so getFace only accepts index 0 to 40.
      faceNames[i] = new StringBuffer().append("Face_").append(i).toString();
    }
    recent = new Vector();
  }

  // Returns the sprite sheet of a face, keeping at most 7 faces loaded.
  public static SpriteSheet getFace(int index) {
    String name = faceNames[index];

    // If already loaded, move this index to the front of the recent list and return it.
    for (int i = 0; i < recent.size(); i++) {
      String cached = (String)recent.elementAt(i);
      if (cached.equals(name)) {
        recent.removeElementAt(i);
        recent.insertElementAt(cached, 0);
        return DataCache.getMap(cached);
      }
    }

    // Not in cache, so evict the oldest face if the list is full.
    int size = recent.size();
    // Evicting before loading means the count never goes past 7, even while the new face loads.
    if (size >= 7) {
      String oldest = (String)recent.elementAt(size - 1);
      recent.removeElementAt(size - 1);
      DataCache.unloadMap(oldest);
    }

    String loaded = faceNames[index];
    // Faces above index 30 load through loadMapSized with 3.
    if (index > 30)
      DataCache.loadMapSized("/face.bin", loaded, 3);
    else
      DataCache.loadMap("/face.bin", loaded);

    // Insert at the front, and it's now the most recently used.
    recent.insertElementAt(loaded, 0);
    return DataCache.getMap(loaded);
  }

  // Forgets the list of loaded faces.
  public static void clearCache() {
    recent.removeAllElements();
  }
}
