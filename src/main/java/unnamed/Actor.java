/*
 * Keeps one map character: its pixel position at 16 pixels per tile, its facing, its tile map and
 * its animation counters. A Walker moves it and a FrameSet reads it. After the constructor,
 * setMapData must supply the map before writeTile or moveTo can index it. Each tick, update lets
 * the Walker act if notifyOnUpdate is set, then has the FrameSet step the frame. paint passes the
 * position plus offsetX and offsetY to the FrameSet, which picks the frame through key.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Actor {
    public boolean visible = true;
    public int pixelX;
    public int pixelY;
    public int mapWidth;
    public int mapHeight;
    public byte[] tiles;
    public Object[] data;
    public int spriteId;
    public String name;
    public byte stepSize;
    public boolean active;
    private Walker mover;
    public RingBuffer region;
    public byte wanderRange;
    public boolean needsRefresh;
    public boolean moving = true;
    public boolean finished;
    public short homeX;
    public short homeY;
    public short markX;
    public short markY;
    public short tileX;
    public short tileY;
    public short stepX;
    public short stepY;
    public short offsetX;
    public short offsetY;
    public boolean stepping;
    public boolean autoWalk;
    public byte category;
    public short stepTicks;
    public short tileValue;
    public byte steps;
    public byte direction;
    public boolean turning;
    public byte turnDirection;
    public byte lastDirection;
    public byte savedDirection = -1;
    public boolean paused;
    public boolean notifyOnUpdate = true;
    private FrameSet frameSet;
    public String spriteName;
    public byte state;
    private byte variant;
    public byte frameCount;
    public byte frameIndex;
    public byte frameTick;
    /**
     * Direction in which frameIndex changes; FrameSet sets it to -1 at the end of a back-and-forth
     * row and back to 1 at frame 0.
     */
    public byte frameStep = 1;
    /**
     * Lookup key into the FrameSet table, held at state * 100 + variant by resetFrame to match the
     * keys FrameSet registers.
     */
    public ItemRef key = new ItemRef();

    public Actor(int id, String name, int tileX, int tileY, byte direction,
                     byte variant, byte stepSize, byte categoryIndex, FrameSet frameSet,
                     String spriteName, Walker behavior, RingBuffer items,
                     byte wanderRange, Object[] extra) {
        this.spriteId = id;
        this.name = name;
        this.pixelX = tileX * 16;
        this.pixelY = tileY * 16;
        this.direction = direction;
        // Direction doubles as animation state; setState ignores values outside 0 to 3, which
        // leaves state 0.
        setState(direction);
        setVariant(variant);
        setFrameSet(frameSet);
        // single-frame sets take the raw values, the others look them up in tables
        if (frameSet.typeName.equals("1*1*1")) {
            this.stepSize = stepSize;
            this.frameCount = categoryIndex;
        } else {
            this.stepSize = MoveConstants.stepSizes[stepSize];
            this.frameCount = MoveConstants.frameCounts[categoryIndex];
        }
        this.spriteName = spriteName;
        setMover(behavior);
        setRegion(items);
        this.wanderRange = wanderRange;
        this.data = extra;
        mover = behavior;
    }

    public final void setMapData(int mapWidth, int mapHeight, byte[] tiles) {
        this.mapWidth = mapWidth;
        this.mapHeight = mapHeight;
        this.tiles = tiles;
        mover.initState(this);
    }

    public final void setMover(Walker behavior) {
        mover = behavior;
        // Home is the current tile, so the constructor must call this after setting pixelX and
        // pixelY; WanderMover keeps walks within wanderRange of it.
        homeX = (short) (pixelX / 16);
        homeY = (short) (pixelY / 16);
        steps = 0;
    }

    public final void setRegion(RingBuffer items) {
        region = items;
        needsRefresh = false;
    }

    public final void setFrameSet(FrameSet frameSet) {
        this.frameSet = frameSet;
        resetFrame();
    }

    public final void startTurn(int direction) {
        turning = true;
        turnDirection = (byte) direction;
        lastDirection = this.direction;
    }

    public final void writeTile() {
        // Row-major index: on a map 20 tiles wide, tile (3, 2) is byte 43.
        tiles[tileY * mapWidth + tileX] = (byte) tileValue;
    }

    public final void moveTo(int tileX, int tileY, byte direction) {
        // Writes tileValue at the old tileX and tileY before the pixel position changes.
        writeTile();
        pixelX = tileX * 16;
        pixelY = tileY * 16;
        mover.initState(this);
        this.direction = direction;
        setState(direction);
    }

    public final void markFinished() {
        finished = true;
    }

    private void resetFrame() {
        // State 2 with variant 1 gives key 201, and the animation restarts at frame 0 moving
        // forward.
        key.itemId = state * 100 + variant;
        frameIndex = 0;
        frameStep = 1;
    }

    public final void setState(byte newState) {
        // Setting the current state again does nothing, so the running animation is not restarted.
        if (newState != state && newState >= 0 && newState < 4) {
            state = newState;
            resetFrame();
        }
    }

    public final void setVariant(byte newVariant) {
        if (newVariant != variant && newVariant >= 0 && newVariant < 2) {
            variant = newVariant;
            resetFrame();
        }
    }

    public final void update() {
        if (notifyOnUpdate && mover != null) {
            mover.update(this);
        }

        if (frameSet != null) {
            frameSet.advanceFrame(this);
        }

    }

    public final void paint(Graphics graphics, int startX, int startY) {
        if (visible && frameSet != null) {
            // offsetX and offsetY shift the drawn sprite without changing its pixel position.
            frameSet.paint(graphics, startX + pixelX + offsetX,  startY + pixelY + offsetY, this);
        }

    }
}
