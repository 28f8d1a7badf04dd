import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The frames and actions of one actor type, read from /sprite<T>.dat. A frame is a region of one
 * of the type's images with its offset from the actor's point, the box that strikes (hit) and the
 * box that can be struck (attack), both facing right. An action is a row of five motion bytes and
 * a list of (frame, ticks) steps.
 */
public final class SpriteInfo {
    public int flags;
    public int[] imageIds;
    public byte[] actions;

    // Per frame: image, sx, sy, w, h, dx, dy, hit[4], attack[4].
    private short[][] frames;

    // Per action: frame, ticks, frame, ticks, ...
    private byte[][] steps;

    /**
     * Fields are read in file order: flags, image ids, frames, then actions with their steps.
     */
    public SpriteInfo(DataInputStream in) throws Exception {
        this.flags = in.readInt();
        this.imageIds = new int[in.readByte()];
        for (int i = 0; i < this.imageIds.length; ++i) {
            this.imageIds[i] = in.readShort();
        }
        // Masked with 0xff so a count byte of 128 to 255 stays positive, giving up to 255 frames.
        this.frames = new short[in.readByte() & 0xff][15];
        for (int i = 0; i < this.frames.length; ++i) {
            // The image field is one byte; draw uses it as an index into the actor's spriteIds.
            this.frames[i][0] = in.readByte();
            for (int j = 1; j < 15; ++j) {
                this.frames[i][j] = in.readShort();
            }
        }
        int actionCount = in.readByte() & 0xff;
        // Five motion bytes per action, so action i starts at i * 5.
        this.actions = new byte[actionCount * 5];
        this.steps = new byte[actionCount][];
        for (int i = 0; i < actionCount; ++i) {
            in.readFully(this.actions, i * 5, 5);
            // Each step is two bytes (frame, ticks), so the length is the count byte doubled.
            this.steps[i] = new byte[(in.readByte() & 0xff) * 2];
            in.readFully(this.steps[i]);
        }
    }

    public final int getFrame(int action, int step) {
        return this.steps[action][step * 2];
    }

    /**
     * One tick of animState: [0] frame, [1] action, [2] step, [3] ticks in the step. Returns true
     * once the action has played to its end; a looping action then starts again, a non-looping
     * one holds its last frame and keeps answering true.
     */
    public final boolean advance(int[] animState, boolean loop) {
        byte[] s = this.steps[animState[1]];
        // The counter is raised before the compare, so a step with 0 or 1 ticks lasts a single
        // call.
        if (++animState[3] < s[animState[2] * 2 + 1]) {
            return false;
        }
        if (animState[2] < s.length / 2 - 1) {
            ++animState[2];
            animState[3] = 0;
            animState[0] = s[animState[2] * 2];
            return false;
        }
        // A non-looping action stays on its last step, and every later call returns true again.
        if (loop) {
            animState[2] = 0;
            animState[3] = 0;
            animState[0] = s[0];
        }
        return true;
    }

    public final void draw(Graphics g, Actor actor, int x, int y, int frame, boolean flipX, boolean flipY) {
        short[] f = this.frames[frame];
        Image image = GameManager.images[actor.spriteIds[f[0]]];
        // An image that is not loaded, or a region with no width or height, draws nothing.
        if (image == null || f[3] <= 0 || f[4] <= 0) {
            return;
        }
        int transform = Sprite.TRANS_NONE;
        int left = x + f[5];
        int top = y + f[6];
        if (flipX) {
            transform = Sprite.TRANS_MIRROR;
            // Mirrors the region about x: with dx 4 and w 10 at x 100, columns 104 to 114 become
            // 86 to 96.
            left = x - f[5] - f[3];
        }
        if (flipY) {
            // Both flips together are a half turn; flipY alone is a mirror plus a half turn.
            transform = flipX ? Sprite.TRANS_ROT180 : Sprite.TRANS_MIRROR_ROT180;
            top = y - f[6] - f[4];
        }
        g.drawRegion(image, f[1], f[2], f[3], f[4], transform, left, top, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Box fields start at 7 (strike) and 11 (body); side indexes them from 0 to 3.
     */
    public final int getStrikeBoxEdge(int frame, int side, boolean flip) {
        return edge(frame, 7, side, flip);
    }

    public final int getBodyBoxEdge(int frame, int side, boolean flip) {
        return edge(frame, 11, side, flip);
    }

    // Facing left mirrors the box about the point: left and right become -right and -left.
    private int edge(int frame, int box, int side, boolean flip) {
        short[] f = this.frames[frame];
        if (flip && side == 0) {
            return -f[box + 2];
        }
        if (flip && side == 2) {
            return -f[box];
        }
        // Sides other than 0 and 2 come back as stored for either facing. Left -4 and right 10
        // become -10 and 4 when flipped.
        return f[box + side];
    }
}
