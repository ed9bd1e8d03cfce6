/*
 * Holds one row per state and variant for the sprite layout named by typeName, giving how many
 * frames to cycle, where they start in the sheet and whether they play back and forth.
 * Actor.update calls advanceFrame each tick and Actor.paint calls paint. Both find the row through
 * the actor's key. An unknown typeName registers no rows, so the actor neither animates nor draws.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public final class FrameSet {
    private Hashtable frames = new Hashtable();
    public String typeName;

    public FrameSet(String typeName) {
        this.typeName = typeName;
        if (typeName.equals("1*1*1")) {
            register(new short[]{0, 0, 1, 0, 0});
            register(new short[]{1, 0, 1, 0, 0});
            register(new short[]{2, 0, 1, 0, 0});
            register(new short[]{3, 0, 1, 0, 0});
            register(new short[]{0, 1, 1, 0, 0});
            register(new short[]{1, 1, 1, 0, 0});
            register(new short[]{2, 1, 1, 0, 0});
            register(new short[]{3, 1, 1, 0, 0});
        } else if (typeName.equals("1*1*2")) {
            register(new short[]{0, 0, 2, 0, 0});
            register(new short[]{1, 0, 2, 0, 0});
            register(new short[]{2, 0, 2, 0, 0});
            register(new short[]{3, 0, 2, 0, 0});
            register(new short[]{0, 1, 2, 0, 0});
            register(new short[]{1, 1, 2, 0, 0});
            register(new short[]{2, 1, 2, 0, 0});
            register(new short[]{3, 1, 2, 0, 0});
        } else if (typeName.equals("4*1*1")) {
            register(new short[]{0, 0, 1, 0, 0});
            register(new short[]{1, 0, 1, 1, 0});
            register(new short[]{2, 0, 1, 2, 0});
            register(new short[]{3, 0, 1, 3, 0});
            register(new short[]{0, 1, 1, 0, 0});
            register(new short[]{1, 1, 1, 1, 0});
            register(new short[]{2, 1, 1, 2, 0});
            register(new short[]{3, 1, 1, 3, 0});
        } else if (typeName.equals("4*2*2")) {
            register(new short[]{0, 0, 2, 0, 0});
            register(new short[]{1, 0, 2, 2, 0});
            register(new short[]{2, 0, 2, 4, 0});
            register(new short[]{3, 0, 2, 6, 0});
            register(new short[]{0, 1, 2, 0, 0});
            register(new short[]{1, 1, 2, 2, 0});
            register(new short[]{2, 1, 2, 4, 0});
            register(new short[]{3, 1, 2, 6, 0});
        } else if (typeName.equals("4*2*3")) {
            register(new short[]{0, 0, 1, 1, 0});
            register(new short[]{1, 0, 1, 4, 0});
            register(new short[]{2, 0, 1, 7, 0});
            register(new short[]{3, 0, 1, 10, 0});
            register(new short[]{0, 1, 3, 0, 1});
            register(new short[]{1, 1, 3, 3, 1});
            register(new short[]{2, 1, 3, 6, 1});
            register(new short[]{3, 1, 3, 9, 1});
        }

    }

    // row: state, variant, frame count, first frame, ping-pong flag
    private void register(short[] row) {
        ItemRef key = new ItemRef(row[0] * 100 + row[1]);
        frames.put(key, row);
    }

    public final void advanceFrame(Actor state) {
        short[] row;
        // Rows with one frame never animate; frameTick counts ticks up to the actor's frameCount
        // before the frame moves.
        if ((row = (short[]) frames.get(state.key)) != null && row[2] > 1) {
            byte tick = ++state.frameTick;
            if (tick >= state.frameCount) {
                state.frameTick = 0;
                state.frameIndex = (byte) (state.frameIndex + state.frameStep);
                // With 3 frames the index runs 0, 1, 2, 1, 0, 1. At the last frame the step flips
                // to -1 and the method returns early; reaching 0 resets the step to 1.
                if (row[4] != 0) {
                    if (state.frameIndex >= row[2] - 1) {
                        state.frameIndex = (byte) (row[2] - 1);
                        state.frameStep = -1;
                    }

                    if (state.frameIndex > 0) {
                        return;
                    }

                    state.frameIndex = 0;
                } else if (state.frameIndex >= row[2]) {
                    state.frameIndex = 0;
                }

                state.frameStep = 1;
            }

        }
    }

    public final void paint(Graphics graphics, int x, int y, Actor state) {
        short[] row = (short[]) frames.get(state.key);
        SpriteSheet map = DataCache.getMap(state.spriteName);
        if (row != null && map != null) {
            // Single-frame sets hold the frame number plus one in frameCount. Others add
            // frameIndex to the row's first frame, so state 2 of 4*2*2 at index 1 draws frame 5.
            int frameNum = typeName.equals("1*1*1") ? state.frameCount - 1 : row[3] + state.frameIndex;
            // Centers the sprite over its 16-pixel tile and aligns its bottom with the tile's
            // bottom: a 24 by 32 sheet is drawn 4 pixels left and 16 up.
            map.drawFrame(graphics, frameNum,
                    x - (map.getWidth() - 16) / 2,
                    y - map.getHeight() + 16);
            
        }

    }
}
