package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Scrolling tile map drawn into a 240x320 viewport with 16-pixel cells, double-buffered through
 * GameUtils.buffers and GameUtils.images.
 */
public final class MapView extends Panel {
  public int stageIndex;
  public String mapName = "";
  public int width, height, depth;
  public byte[] layerBase, layerOverlay, layerCollision;
  private Vector rowCache = new Vector();
  public byte[] flags;
  private Object[] regions;
  public short[] enemyData;
  private byte[][] weights;
  public int encounterTimer;
  public boolean dirty;
  public short[] spriteCodes;
  public Object[] itemData;
  public Vector loadedSprites = new Vector();
  public Vector sprites = new Vector();
  public int offsetX, offsetY;
  public Actor focus;
  private boolean panning;
  private int panSpeed;
  private Vector drawList = new Vector();
  private int frame, targetX, targetY;
  private int lastDx, lastDy;
  private int viewFirstCol, viewLastCol, viewFirstRow, viewLastRow;
  private int lastOffsetX, lastOffsetY;
  private boolean redraw = true;
  private int bufferIndex = 0;

  public MapView(ScriptEngine owner) {
    super(owner);
  }

  public final void onActiveChanged(boolean active) {
    if (active) {
      bufferIndex = 0;
      frame = 0;
      redraw = true;
    }
  }

  // Loads a map scene from the stream, places the hero at the start position, and reloads map, sprite and effect assets for this scene.
  public final void load(DataInputStream in, int stage, int startX, int startY, int facing) {
    // Wipe existing sprites before parsing the new stage.
    sprites.removeAllElements();
    // Dropping the old layers and lists before System.gc lets the old stage be freed before the
    // new one is allocated.
    rowCache.removeAllElements();
    itemData = null;
    regions = null;
    layerCollision = layerOverlay = layerBase = null;
    System.gc();
    stageIndex = stage;
    Vector needed = new Vector();

    // A read failure skips the rest of parsing, but the asset steps after the catch still run.
    try {
      mapName = new StringBuffer().append("mappic_").append(in.readUnsignedByte()).toString();
      needed.addElement(mapName);
      GameUtils.openResource("/mapdata.bin", in.readUnsignedByte());
      readMapData(GameUtils.stream);
      GameUtils.closeStream();
      System.gc();
      // enemyData holds one leading value, then groups of 4: the enemy id, then its weights for
      // fights with 1, 2 and 3 enemies.
      enemyData = GameUtils.readShortsText(in);

      if (enemyData != null) {
        // For example, 9 values give (9 - 1) / 4 = 2 enemies, so each weight row has 2 entries.
        weights = new byte[3][(enemyData.length - 1) / 4];
        for (int i = 0; i < weights[0].length; i++) {
          weights[0][i] = (byte)enemyData[i * 4 + 2];
          weights[1][i] = (byte)enemyData[i * 4 + 3];
          weights[2][i] = (byte)enemyData[i * 4 + 4];
        }
      }

      dirty = in.readBoolean();
      regions = readFields(in);
      itemData = GameUtils.readFields(in);
      // Each sprite stores its start position as two shorts in spriteCodes, x at i*2 and y at
      // i*2+1.
      int spriteCount = in.readInt();
      spriteCodes = new short[spriteCount * 2];

      for (int i = 0; i < spriteCount; i++) {
        byte layer = in.readByte();
        String name = GameUtils.readString(in);
        short px = in.readShort();
        spriteCodes[i * 2] = px;
        short py = in.readShort();
        spriteCodes[i * 2 + 1] = py;
        byte dir = in.readByte();
        byte active = in.readByte();
        byte speed = in.readByte();
        byte phase = in.readByte();
        FrameSet animSet = DataCache.getTileSet(GameUtils.readString(in));
        String spriteName = new StringBuffer().append("sprite_").append(GameUtils.readString(in)).toString();
        needed.addElement(spriteName);
        Walker walker = DataCache.getWalker(GameUtils.readString(in));
        RingBuffer actions = GameUtils.readParsedLine(in);
        byte collision = in.readByte();
        Object[] fields = GameUtils.readFields(in);
        Actor actor = new Actor(layer, name, px, py, dir, active, speed, phase, animSet, spriteName, walker, actions, collision, fields);
        actor.setMapData(width, height, layerCollision);
        sprites.addElement(actor);
      }

      // Add the hero as a sprite at the start position.
      needed.addElement(owner.spriteName);
      // The hero is appended after all map sprites and becomes the camera focus.
      Actor hero = new Actor(0, ((Fighter)owner.players.elementAt(0)).title, startX, startY, (byte)facing, (byte)0, owner.moveSpeed, (byte)2, DataCache.getTileSet(owner.animName), owner.spriteName, DataCache.getWalker("manual"), null, (byte)0, null);
      hero.setMapData(width, height, layerCollision);
      sprites.addElement(hero);
      focus = hero;
      // Scroll to center the hero after loading.
      centerOnFocus();
      in.close();
    } catch (Exception e) {}

    System.gc();

    // Unload any cached images that are no longer needed.
    for (int i = 0; i < loadedSprites.size(); i++) {
      if (needed.indexOf(loadedSprites.elementAt(i)) == -1) {
        DataCache.unloadMap((String)loadedSprites.elementAt(i));
        // The decrement keeps i on the element that moved into the freed slot.
        loadedSprites.removeElementAt(i--);
      }
    }

    System.gc();

    // If this map has random encounters, load combat effects and cursor assets.
    if (enemyData != null) {
      GameUtils.openResource("/effect.bin", -1);
      DataCache.loadTileData(GameUtils.stream);
      GameUtils.closeStream();
      DataCache.loadMapSized("/other/23.png", "cursor", 2);
      DataCache.loadMapSized("/other/24.png", "cursor1", 4);
      DataCache.loadMapSized("/other/43.png", "subhp", 10);
      DataCache.loadMapSized("/other/44.png", "addhp", 10);
      DataCache.loadMapSized("/other/45.png", "submp", 10);
      DataCache.loadMapSized("/other/46.png", "addmp", 10);
      DataCache.loadMapSized("/other/36.png", "fightnums", 10);
      DataCache.loadMap("/other/37.png", "barback");
      DataCache.loadMap("/other/52.png", "miss");
      DataCache.loadMapRegion("/other/38.png", "menufont", 34, 18);
    } else {
      DataCache.clearTileData();
      DataCache.unloadMap("cursor");
      DataCache.unloadMap("cursor1");
      DataCache.unloadMap("subhp");
      DataCache.unloadMap("addhp");
      DataCache.unloadMap("submp");
      DataCache.unloadMap("addmp");
      DataCache.unloadMap("fightnums");
      DataCache.unloadMap("barback");
      DataCache.unloadMap("menufont");
      DataCache.unloadMap("miss");
    }

    System.gc();
    // Load tile images for map and each sprite in the needed set.
    for (int i = 0; i < needed.size(); i++) {
      String name = (String)needed.elementAt(i);
      // Map images are cut into 16x16 cells from mappic.bin, and every other name into 18x32 cells
      // from sprite.bin.
      if (name.indexOf("mappic") > -1) {
        DataCache.loadMapRegion("/mappic.bin", name, 16, 16);
      } else {
        DataCache.loadMapRegion("/sprite.bin", name, 18, 32);
      }

      if (loadedSprites.indexOf(name) == -1) {
        loadedSprites.addElement(name);
      }
    }

    System.gc();
    resetTimer();
    bufferIndex = 0;
    frame = 0;
    redraw = true;
  }

  // Parses the binary map payload, fills the layers, collision grid, and the animated tile definitions.
  private void readMapData(DataInputStream in) {
    try {
      width = in.readInt();
      height = in.readInt();
      // Only a depth above 2 includes an overlay layer, and otherwise layerOverlay stays null.
      depth = in.readByte();
      int size = width * height;
      layerBase = new byte[size];
      in.readFully(layerBase, 0, size);

      if (depth > 2) {
        layerOverlay = new byte[size];
        in.readFully(layerOverlay, 0, size);
      }

      layerCollision = new byte[size];
      in.readFully(layerCollision, 0, size);
      byte flagCount = in.readByte();

      if (flagCount > 0) {
        // Animated tile definitions: the first byte is the frame interval, the rest are the frame values.
        rowCache.removeAllElements();
        // flags gets one slot per animated definition plus one, and definition i writes flags[i +
        // 1], so flags[0] is never set here.
        flags = new byte[flagCount + 1];
        for (int i = 0; i < flagCount; i++) {
          // The count byte excludes the interval byte, so entry[0] is the interval and entry[1..n]
          // are the frames.
          byte[] entry = new byte[in.readByte() + 1];
          for (int j = 0; j < entry.length; j++)
            entry[j] = in.readByte();
          rowCache.addElement(entry);
        }
      }

      in.close();
    } catch (Exception e) {}
  }

  // Parses the region list: each record pairs a list of cells with its data.
  private static Object[] readFields(DataInputStream in) {
    String line = GameUtils.readString(in);
    if (line != null && line.length() > 0) {
      Object[] linePairs = GameUtils.splitRecords(line, '$', '#');
      Object[] regions = new Object[linePairs.length];
      for (int i = 0; i < regions.length; i++) {
        Object[] coordCells = GameUtils.splitRecords(((String[])linePairs[i])[0], '/', ',');
        Object[] centers = new Object[coordCells.length];
        for (int j = 0; j < coordCells.length; j++) {
          String[] cell = (String[])coordCells[j];
          short[] center = new short[2];
          center[0] = (short)Integer.parseInt(cell[0]);
          center[1] = (short)Integer.parseInt(cell[1]);
          centers[j] = center;
        }
        Object[] message = GameUtils.splitRecords(((String[])linePairs[i])[1], ';', ' ');
        regions[i] = new PairTable(centers, message);
      }
      return regions;
    } else {
      return null;
    }
  }

  // Finds the paired region at a pixel point.
  public final Object[] getRegion(int px, int py) {
    if (regions != null) {
      for (int i = 0; i < regions.length; i++) {
        Object[] result = ((PairTable)regions[i]).find(px, py);
        if (result != null) return result;
      }
    }
    return null;
  }

  // Sets the hero's sprite sheet and loads it if needed.
  public final void setSprite(String key) {
    Actor hero = getSprite(0);
    if (hero != null) {
      hero.spriteName = key;
      if (loadedSprites.indexOf(key) == -1) {
        DataCache.loadMapRegion("/sprite.bin", key, 18, 32);
        loadedSprites.addElement(key);
      }
    }
  }

  // Resets the encounter countdown to a new random delay.
  public final void resetTimer() {
    // Because tickEncounter compares before it decrements, a timer of 12 fires on the 14th tick.
    encounterTimer = GameUtils.randomInt(6) + 12;
  }

  // Begins a smooth auto-scroll toward the given pixel coordinates at the
  // given speed, and increments the owner's overlay counter until the pan ends.
  public final void startPan(int x, int y, int speed) {
    // A pan that is already running ignores new requests, so overlayCount rises only once and
    // update lowers it once when the pan ends.
    if (!panning) {
      targetX = x;
      targetY = y;
      panSpeed = speed;
      // Clearing focus stops centerOnFocus from fighting the pan, and focus is not restored when
      // the pan ends.
      focus = null;
      panning = true;
      owner.overlayCount++;
    }
  }

  public final void addSprite(Actor actor) {
    if (sprites.indexOf(actor) < 0)
      sprites.addElement(actor);
  }

  public final void removeSprite(int spriteId) {
    Actor actor = getSprite(spriteId);
    if (actor != null) {
      actor.writeTile();
      sprites.removeElementAt(sprites.indexOf(actor));
    }
  }

  public final Actor getSprite(int spriteId) {
    for (int i = 0; i < sprites.size(); i++) {
      Actor sprite = (Actor)sprites.elementAt(i);
      if (sprite.spriteId == spriteId) return sprite;
    }

    return null;
  }

  public final void setSpritesFrozen(boolean frozen) {
    for (int i = 0; i < sprites.size(); i++)
      ((Actor)sprites.elementAt(i)).notifyOnUpdate = frozen;
  }

  // When the encounter timer expires, picks 1-3 monsters from the enemyData table weighted by their encounter rate, and pushes a fight script.
  public final void tickEncounter() {
    if (enemyData != null && encounterTimer-- < 0) {
      resetTimer();
      // Roll the number of enemies to spawn, from 1 to 3.
      int count = 1;
      int roll = GameUtils.randomInt(100);
      // Rolls 0 to 28 give 1 enemy, 29 to 68 give 2, and 69 to 99 give 3.
      if (roll >= 29) count = 2;
      if (roll >= 69) count = 3;

      String[] script = new String[count + 5];
      script[0] = "fight";
      script[1] = "1";
      script[2] = "1";
      int heroTile = owner.getHeroTile();
      // A hero tile of 0 falls back to the leading enemyData value.
      if (heroTile == 0)
        script[3] = String.valueOf(enemyData[0]);
      else
        script[3] = String.valueOf(heroTile);
      script[4] = String.valueOf(count);

      byte[] chances = weights[count - 1];
      for (int i = 0; i < count; i++) {
        roll = GameUtils.randomInt(100);
        int cumulative = 0;
        for (int j = 0; j < chances.length; j++) {
          cumulative += chances[j];
          // Weights for the current enemy count are summed in order. For example, weights 30 and
          // 70 pick enemy 0 for rolls 0 to 30 and enemy 1 for rolls 31 to 99.
          if (roll <= cumulative) {
            script[i + 5] = String.valueOf(enemyData[j * 4 + 1]);
            break;
          }
        }
      }

      Flags.clearFlags();
      owner.enqueue(script, false);
    }
  }

  // Updates the scroll offsets, clamping them to the map edges, or centering
  // the map when it fits inside the viewport.
  private void clampOffset(int dx, int dy) {
    // The previous offsets are recorded so paint can shift the last frame instead of repainting
    // it.
    lastOffsetX = offsetX;
    lastOffsetY = offsetY;
    int mapPx = width * 16;

    if (mapPx <= 240) {
      // A map that fits the viewport is centered and ignores dx. For example, width 10 is 160 px,
      // so offsetX becomes (240 - 160) / 2 = 40.
      offsetX = (240 - mapPx) / 2;
    } else {
      offsetX += dx;
      // Otherwise the offset stays between 240 - mapPx and 0. For example, width 20 (320 px) keeps
      // offsetX in -80..0.
      if (offsetX > 0) offsetX = 0;
      if (offsetX + mapPx < 240) offsetX = 240 - mapPx;
    }
    mapPx = height * 16;
    if (mapPx <= 320) {
      offsetY = (320 - mapPx) / 2;
    } else {
      offsetY += dy;
      if (offsetY > 0) offsetY = 0;
      if (offsetY + mapPx < 320) offsetY = 320 - mapPx;
    }
  }

  private void centerOnFocus() {
    // 120 and 160 are the viewport center, and 9 and 16 are half of an 18x32 sprite, so the
    // sprite's middle lands on screen center.
    int dx = (120 - offsetX) - focus.pixelX - 9;
    int dy = (160 - offsetY) - focus.pixelY - 16;
    if (dx != 0 || dy != 0) clampOffset(dx, dy);
  }

  // Advances the auto-scroll one step of at most panSpeed pixels toward the
  // target. Returns true once the camera has arrived; false means keep panning.
  private boolean stepPan() {
    int dx = (120 - offsetX) - targetX;
    int dy = (160 - offsetY) - targetY;

    if (panSpeed > 0) {
      // Stall guard: if distance hasn't changed since last frame, complete.
      if (lastDx == dx && lastDy == dy || (dx == 0 && dy == 0)) return true;
      int stepX, stepY;
      // The longer axis moves up to panSpeed and the other moves in proportion. For example, dx
      // 50, dy 20 and speed 8 give steps of 8 and 3.
      if (Math.abs(dx) >= Math.abs(dy)) {
        if (Math.abs(dx) > panSpeed)
          stepX = GameUtils.sign(dx) * panSpeed;
        else
          stepX = dx;
        stepY = dy * stepX / dx;
      } else {
        if (Math.abs(dy) > panSpeed)
          stepY = GameUtils.sign(dy) * panSpeed;
        else
          stepY = dy;

        stepX = dx * stepY / dy;
      }

      clampOffset(stepX, stepY);
      lastDx = dx;
      lastDy = dy;
      return false;
    }

    // Instant pan: snap to target in a single step.
    clampOffset(dx, dy);
    return true;
  }

  // Writes a tile value into the named layer at (x,y) and marks the scene dirty. A positive value on the base layer is also drawn into the current off-screen buffer.
  public final void setTile(int layerId, int x, int y, int value) {
    byte[] layer;
    // Layer 1 is the overlay, 0 is the base, and any other id is collision.
    switch (layerId) {
      case 1:
        layer = layerOverlay;
        break;
      case 0:
        layer = layerBase;
        // A base tile is drawn into the current buffer right away, because the scroll path in
        // paint only redraws exposed edges.
        if (value > 0) {
          int px = offsetX + (x + 1) * 16;
          int py = offsetY + (y + 1) * 16;
          DataCache.getMap(mapName).drawFrame(GameUtils.buffers[bufferIndex], value, px, py);
        }
        break;
      default:
        layer = layerCollision;
    }

    layer[y * width + x] = (byte)value;
    redraw = true;
  }

  // Draws a single line of base-layer tiles along one axis.
  private void drawLine(Graphics g, SpriteSheet tiles, boolean vertical, int from, int to, int lineIdx) {
    // When vertical is true, lineIdx is a row and from..to are columns; otherwise lineIdx is a
    // column and from..to are rows.
    int lineOff = lineIdx * 16;
    for (int i = from; i < to; i++) {
      int idx, px, py;
      if (vertical) {
        idx = lineIdx * width + i;
        px = offsetX + i * 16;
        py = offsetY + lineOff;
      } else {
        idx = i * width + lineIdx;
        px = offsetX + lineOff;
        py = offsetY + i * 16;
      }
      byte tile = layerBase[idx];
      if (tile > 0) tiles.drawFrame(g, tile, px, py);
    }
  }

  // Draws all visible rows and columns of the given tile array into the
  // graphics context, using the current offset and viewport window.
  private void drawLayer(Graphics g, SpriteSheet tiles, byte[] layer) {
    int dstX = 0, dstY = 0;
    int ox = viewFirstCol * 16;
    int px = ox, py = offsetY + viewFirstRow * 16;
    for (int y = viewFirstRow; y < viewLastRow; y++) {
      px = offsetX + (ox + dstX);
      int base = y * width;
      for (int x = viewFirstCol; x < viewLastCol; x++) {
        byte tile = layer[base + x];
        if (tile > 0) tiles.drawFrame(g, tile, px, py);
        px += 16;
      }
      py += 16;
    }
  }

  // Per-frame update: cycles animated tiles, drives camera pan, and steps all sprites.
  public final void update() {
    // Advance animated tiles: each definition picks its current frame from the frame counter and its interval.
    if (flags != null) {
      for (int i = 0; i < rowCache.size(); i++) {
        byte[] def = (byte[])rowCache.elementAt(i);
        int speed = def[0];
        int count = def.length - 1;
        // For example, interval 4 with 3 frames shows entry[1] for frames 0 to 3, entry[2] for 4
        // to 7, entry[3] for 8 to 11, then entry[1] again.
        flags[i + 1] = def[frame / speed % count + 1];
      }
    }
    frame++;

    // Advance or complete the camera pan.
    if (panning) {
      if (stepPan()) {
        panning = false;
        owner.overlayCount--;
      }
    } else if (focus != null) {
      centerOnFocus();
    }

    for (int i = 0; i < sprites.size(); i++)
      ((Actor)sprites.elementAt(i)).update();
  }

  // Renders the map: base layers through the off-screen buffers, low marks, sprites in depth order, the overlay layer, then high marks.
  public final void paint(Graphics g) {
    SpriteSheet tiles = DataCache.getMap(mapName);
    // nextBuf still holds the previous frame, which the scroll path copies shifted. The buffers
    // swap at the end of paint.
    int nextBuf = (bufferIndex + 1) % 2;

    if (owner.imageMap == null) {
      Graphics buf = GameUtils.buffers[bufferIndex];
      buf.setClip(0, 0, 240, 320);
      buf.setColor(0);
      buf.fillRect(0, 0, 240, 320);

      if (tiles != null) {
        // Calculate which map cells fall within the current viewport.
        viewFirstCol = (0 - offsetX) / 16;
        if (viewFirstCol < 0) viewFirstCol = 0;

        int mapPx = (width - viewFirstCol) * 16 - 240;
        viewLastCol = width - mapPx / 16 + 1;
        if (viewLastCol > width) viewLastCol = width;

        viewFirstRow = (0 - offsetY) / 16;
        if (viewFirstRow < 0) viewFirstRow = 0;

        mapPx = (height - viewFirstRow) * 16 - 320;
        viewLastRow = height - mapPx / 16 + 1;
        if (viewLastRow > height) viewLastRow = height;

        // The scroll path patches only two lines per exposed edge, so a jump of more than 16 px
        // repaints the whole buffer.
        if (Math.abs(lastOffsetX - offsetX) > 16 || Math.abs(lastOffsetY - offsetY) > 16) redraw = true;

        if (redraw) {
          drawLayer(buf, tiles, layerBase);

          if (layerOverlay != null) drawLayer(buf, tiles, layerOverlay);

          redraw = false;
        } else {
          // Scroll optimization: copy the previous buffer shifted, then redraw only the newly exposed edges.
          int dx = offsetX - lastOffsetX;
          int dy = offsetY - lastOffsetY;
          buf.drawImage(GameUtils.images[nextBuf], dx, dy, 0);

          if (dx < 0) {
            drawLine(buf, tiles, false, viewFirstRow, viewLastRow, viewLastCol - 1);
            drawLine(buf, tiles, false, viewFirstRow, viewLastRow, viewLastCol - 2);
          }
          if (dx > 0) {
            drawLine(buf, tiles, false, viewFirstRow, viewLastRow, viewFirstCol);
            drawLine(buf, tiles, false, viewFirstRow, viewLastRow, viewFirstCol + 1);
          }
          if (dy < 0) {
            drawLine(buf, tiles, true, viewFirstCol, viewLastCol, viewLastRow - 1);
            drawLine(buf, tiles, true, viewFirstCol, viewLastCol, viewLastRow - 2);
          }
          if (dy > 0) {
            drawLine(buf, tiles, true, viewFirstCol, viewLastCol, viewFirstRow);
            drawLine(buf, tiles, true, viewFirstCol, viewLastCol, viewFirstRow + 1);
          }
        }

        lastOffsetX = offsetX;
        lastOffsetY = offsetY;
      }

      g.drawImage(GameUtils.images[bufferIndex], 0, 0, 0);
    } else {
      owner.imageMap.draw(g, offsetX, offsetY);
    }

    // Draw low marks (first value <= 50) now, so they appear beneath all sprites.
    Vector marks = owner.marks;
    // Mark frames cycle 0, 1, 2, changing every 3 frames.
    int bob = frame / 3 % 3;
    // marks is a flat list of 4 Integers per mark: the layer value, face index, cell x and cell y.
    // Each face is drawn bottom-centered on its cell.
    for (int i = 0; i < marks.size(); i += 4) {
      int faceId = ((Integer)marks.elementAt(i)).intValue();
      if (faceId <= 50) {
        int aid = ((Integer)marks.elementAt(i + 1)).intValue();
        int mx = ((Integer)marks.elementAt(i + 2)).intValue();
        int my = ((Integer)marks.elementAt(i + 3)).intValue();
        SpriteSheet face = FaceCache.getFace(aid);
        face.drawFrame(g, bob, offsetX + mx * 16 - (face.getWidth() - 16) / 2, offsetY + my * 16 + 16 - face.getHeight());
      }
    }

    // Build a depth-sorted draw list of visible actors: inactive actors come first,
    // ordered by pixelY, then active actors ordered by pixelX.
    drawList.removeAllElements();
    for (int i = 0; i < sprites.size(); i++) {
      Actor actor = (Actor)sprites.elementAt(i);
      SpriteSheet maps = DataCache.getMap(actor.spriteName);
      int sw = maps.getWidth();
      int sh = maps.getHeight();
      int ax = offsetX + actor.pixelX + actor.offsetX - (sw - 16) / 2;
      int ay = offsetY + actor.pixelY + actor.offsetY - sh + 16;

      // Only sprites with some part inside the 240x320 viewport are drawn, anchored
      // bottom-centered on their 16-pixel cell.
      if (ax > -sw && ax < 240 && ay > -sh && ay < 320) {
        int insertAt = 0;
        while (insertAt < drawList.size()) {
          Actor other = (Actor)drawList.elementAt(insertAt);
          // A sprite goes after others with equal keys, so equal sprites keep their order in
          // sprites.
          if (!other.active && !actor.active && other.pixelY > actor.pixelY)
            break;
          if (other.active && actor.active && other.pixelX > actor.pixelX)
            break;
          if (other.active && !actor.active)
            break;
          insertAt++;
        }
        drawList.insertElementAt(actor, insertAt);
      }
    }

    for (int i = 0; i < drawList.size(); i++)
      ((Actor)drawList.elementAt(i)).paint(g, offsetX, offsetY);

    // Overlay layer draws above sprites.
    if (layerOverlay != null) drawLayer(g, tiles, layerOverlay);

    // High marks (first value > 50): rendered last, over everything.
    for (int i = 0; i < marks.size(); i += 4) {
      int faceId = ((Integer)marks.elementAt(i)).intValue();
      if (faceId > 50) {
        int aid = ((Integer)marks.elementAt(i + 1)).intValue();
        int mx = ((Integer)marks.elementAt(i + 2)).intValue();
        int my = ((Integer)marks.elementAt(i + 3)).intValue();
        SpriteSheet face = FaceCache.getFace(aid);
        face.drawFrame(g, bob, offsetX + mx * 16 - (face.getWidth() - 16) / 2, offsetY + my * 16 + 16 - face.getHeight());
      }
    }

    g.setClip(0, 0, 240, 320);
    bufferIndex = nextBuf;
  }
}
