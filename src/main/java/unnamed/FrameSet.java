/*
 * Builds a table of animation descriptors for one sprite layout and uses it to step and draw
 * AnimState objects. The constructor fills the table from a fixed set of layout strings. Each
 * descriptor is stored under an IntKey made from its first two fields. advance moves an
 * AnimState's frame index, by looping or ping-pong, and draw turns that index into a tile of the
 * named SpriteSheet. An unrecognised layout leaves the table empty, so advance and draw do
 * nothing.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public final class FrameSet {
    /**
     * Maps IntKey values 0 to 3 and 100 to 103 to five-element short descriptors.
     */
    private Hashtable frames;
    public String layout;

    public FrameSet(String layout) {
        frames = new Hashtable();
        this.layout = layout;
        // Each layout defines eight descriptors: first fields 0 to 3 with second field 0 or 1. The
        // layouts differ only in frame count, first tile and the ping-pong flag.
        if(layout.equals("1*1*1")) {
            addFrame(new short[]{0, 0, 1, 0, 0});
            addFrame(new short[]{1, 0, 1, 0, 0});
            addFrame(new short[]{2, 0, 1, 0, 0});
            addFrame(new short[]{3, 0, 1, 0, 0});
            addFrame(new short[]{0, 1, 1, 0, 0});
            addFrame(new short[]{1, 1, 1, 0, 0});
            addFrame(new short[]{2, 1, 1, 0, 0});
            addFrame(new short[]{3, 1, 1, 0, 0});
        } else if(layout.equals("1*1*2")) {
            addFrame(new short[]{0, 0, 2, 0, 0});
            addFrame(new short[]{1, 0, 2, 0, 0});
            addFrame(new short[]{2, 0, 2, 0, 0});
            addFrame(new short[]{3, 0, 2, 0, 0});
            addFrame(new short[]{0, 1, 2, 0, 0});
            addFrame(new short[]{1, 1, 2, 0, 0});
            addFrame(new short[]{2, 1, 2, 0, 0});
            addFrame(new short[]{3, 1, 2, 0, 0});
        } else if(layout.equals("4*1*1")) {
            addFrame(new short[]{0, 0, 1, 0, 0});
            addFrame(new short[]{1, 0, 1, 1, 0});
            addFrame(new short[]{2, 0, 1, 2, 0});
            addFrame(new short[]{3, 0, 1, 3, 0});
            addFrame(new short[]{0, 1, 1, 0, 0});
            addFrame(new short[]{1, 1, 1, 1, 0});
            addFrame(new short[]{2, 1, 1, 2, 0});
            addFrame(new short[]{3, 1, 1, 3, 0});
        } else if(layout.equals("4*2*2")) {
            addFrame(new short[]{0, 0, 2, 0, 0});
            addFrame(new short[]{1, 0, 2, 2, 0});
            addFrame(new short[]{2, 0, 2, 4, 0});
            addFrame(new short[]{3, 0, 2, 6, 0});
            addFrame(new short[]{0, 1, 2, 0, 0});
            addFrame(new short[]{1, 1, 2, 2, 0});
            addFrame(new short[]{2, 1, 2, 4, 0});
            addFrame(new short[]{3, 1, 2, 6, 0});
        } else if(layout.equals("4*2*3")) {
            addFrame(new short[]{0, 0, 1, 1, 0});
            addFrame(new short[]{1, 0, 1, 4, 0});
            addFrame(new short[]{2, 0, 1, 7, 0});
            addFrame(new short[]{3, 0, 1, 10, 0});
            addFrame(new short[]{0, 1, 3, 0, 1});
            addFrame(new short[]{1, 1, 3, 3, 1});
            addFrame(new short[]{2, 1, 3, 6, 1});
            addFrame(new short[]{3, 1, 3, 9, 1});
        }

    }

    // frame: {key high part, key low part, frame count, first tile, ping-pong flag}
    private void addFrame(short[] frame) {
        // For example, {2, 1, ...} is stored under 2 * 100 + 1 = 201.
        IntKey key = new IntKey(frame[0] * 100 + frame[1]);
        frames.put(key, frame);
    }

    public final void advance(AnimState state) {
        short[] frame = (short[])frames.get(state.animKey);
        if(frame != null) {
            // A frame count of 1 never changes, so the tick counter is left alone.
            if(frame[2] > 1) {
                ++state.tickCounter;
                if(state.tickCounter >= state.frameDelay) {
                    state.tickCounter = 0;
                    state.frameIndex += state.frameStep;
                    // Ping-pong with a count of 3 runs 0, 1, 2, then reverses to 1, 0, then goes
                    // forward again. Reaching the last index clamps it and sets the step to -1,
                    // and reaching 0 restores the step to +1.
                    if(frame[4] != 0) {
                        if(state.frameIndex >= frame[2] - 1) {
                            state.frameIndex = (byte)(frame[2] - 1);
                            state.frameStep = -1;
                        }

                        if(state.frameIndex > 0) {
                            return;
                        }

                        state.frameIndex = 0;
                    } else if(state.frameIndex >= frame[2]) {
                        state.frameIndex = 0;
                    }

                    // Only reached in loop mode or when ping-pong hits index 0, so a reversed step
                    // survives until the bottom.
                    state.frameStep = 1;
                }
            }

        }
    }

    public final void draw(Graphics graphics, int screenX, int screenY, AnimState state) {
        short[] frame = (short[])frames.get(state.animKey);
        SpriteSheet sheet = Assets.getSprite(state.spriteName);
        if(frame != null && sheet != null) {
            // For example, layout "4*2*2" with key 201 and frameIndex 1 draws tile 4 + 1 = 5.
            // Layout "1*1*1" instead uses frameDelay - 1.
            int tileIndex = layout.equals("1*1*1") ? state.frameDelay - 1 : frame[3] + state.frameIndex;
            // Centres the sprite on a 16-pixel cell and aligns its bottom with the cell. A 24x32
            // tile at (100, 50) is drawn at (96, 34).
            int baseX = screenX - (sheet.getWidth() - 16) / 2;
            int baseY = screenY - sheet.getHeight() + 16;
            sheet.drawTile(graphics, tileIndex, baseX, baseY);
        }
    }
}
