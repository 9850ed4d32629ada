package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The pet that trails an actor (Actor.companion): its position, facing, animation rows and look,
 * and its stat record (an Item) that the HUD bars show.
 */
public class Follower {
    public int x;
    public int y;
    public byte direction;
    /** Rows of the current animation, the same tables as Actor's: idle or walking per direction. */
    public int[][] frames = Actor.idleFrames[1];
    /** 0 standing, 1 walking. */
    public byte mode;
    public int frameCounter;
    /** Look of the pet, matched on kindId by setActorOverlay. */
    public Frame frame;
    public short kindId = -1;
    /** Portrait frame for the HUD, or null for the fallback glyph. */
    public Frame icon;
    /** The pet's stats. */
    public Item labelInfo;
    public boolean inRange;

    /** Switches to the standing or walking rows for the direction. */
    public final void setMode(byte newMode, byte dir) {
        if (dir < 0 || dir > 3) {
            return;
        }
        this.mode = newMode;
        this.direction = dir;
        this.frames = newMode == 0 ? Actor.idleFrames[dir] : Actor.directionFrames[dir];
        this.frameCounter = 0;
    }

    /** Draws the current row of the look with its bottom-left corner at the foot point. */
    public final void draw(Graphics graphics) {
        if (this.frame == null) {
            return;
        }
        ++this.frameCounter;
        if (this.frameCounter >= this.frames.length) {
            this.frameCounter = 0;
        }
        int[] row = this.frames[this.frameCounter];
        int count = this.frame.getFrameCount();
        this.frame.drawFrame(graphics, count > 0 ? row[0] % count : 0, this.x - GameState.viewX,
                this.y - GameState.viewY, Graphics.LEFT | Graphics.BOTTOM, row[2] > 0 ? 2 : 0);
    }
}
