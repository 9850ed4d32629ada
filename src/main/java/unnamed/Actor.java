package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A figure on the map: its position (x is the left edge, y the foot line, in pixels), facing,
 * movement state, look (a Frame and the animation rows drawn from it), the path it walks and the
 * pet that trails it. PathSprite (the player) and TextSource (other players' units and party
 * entries) build on it.
 */
public class Actor {
    /** animId values; setAnimation picks idle for state 0 and walk or run otherwise. */
    public static final byte idleAnim = 0;
    public static final byte walkAnim = 1;
    public static final byte runAnim = 2;
    public static final byte dashAnim = 3;

    /** Pixels one walking step moves; it is also the speed a new actor starts with. */
    public static final int stepSize = 4;
    /** The speed the tap-to-walk probes use; the same value as stepSize. */
    public static final int defaultSpeed = stepSize;
    /** Pixels an NPC's touch box is grown by on every side. */
    public static int touchMargin = 2;

    /**
     * Animation rows {frame of the sprite, unused, mirrored} per direction (0 up, 1 down, 2 left,
     * 3 right). A character sprite holds three frames per drawn direction: standing, then two
     * steps, for up (0-2), down (3-5) and left (6-8); right is left mirrored.
     */
    public static final int[][][] idleFrames = new int[][][] { { { 0, 0, 0 } }, { { 3, 0, 0 } },
            { { 6, 0, 0 } }, { { 6, 0, 1 } } };
    /** Walking rows per direction; a Follower walks with the same rows. */
    public static final int[][][] directionFrames = new int[][][] {
            { { 1, 0, 0 }, { 0, 0, 0 }, { 2, 0, 0 }, { 0, 0, 0 } },
            { { 4, 0, 0 }, { 3, 0, 0 }, { 5, 0, 0 }, { 3, 0, 0 } },
            { { 7, 0, 0 }, { 6, 0, 0 }, { 8, 0, 0 }, { 6, 0, 0 } },
            { { 7, 0, 1 }, { 6, 0, 1 }, { 8, 0, 1 }, { 6, 0, 1 } } };

    /** Kind given at creation (5 the player, 1 another unit). */
    public byte type;
    public int x;
    public int y;
    /** 0 up, 1 down, 2 left, 3 right. */
    public byte direction;
    /** 0 idle, 1 walking, 5 following a path; -1 while a unit's look has not arrived. */
    public byte state;
    public short speed = stepSize;
    public String name = "";
    public Frame sprite;
    /** Waypoints packed as x << 16 | y (Integer), or null when not walking a path. */
    public Vector path;
    public int pathIndex;
    public int pathStep;
    /** Rows of the current animation; see idleFrames. Never empty. */
    public int[][] frames = idleFrames[1];
    public byte frameCounter;
    public int frameRow;
    public int frameImage;
    public int transform;
    public byte animId;
    public int labelX;
    public int labelY;
    /** Speech bubble text and the GameClock time it was set; PathSprite drops it after 10 s. */
    public String bubble;
    public long bubbleTime;
    public boolean active;
    public boolean visible = true;
    /** Look ids matched by the resource handlers (setActorDef, setActorAltImage, setActorBitmap). */
    public short typeId = -1;
    public short partnerId = -1;
    public Frame partnerFrame;
    public short ownerId = -1;
    public Frame ownerFrame;
    public Model model = new Model();
    /** 0 draws the actor sorted with heroSprite.yOffset added to its foot line. */
    public byte flipped;
    public int yOffset;
    /**
     * The pet that trails this actor, or null. attached, mount and pet are the same object under
     * the names the drawing and resource code use: set all of them through setCompanion only.
     */
    public Follower companion;
    public Follower attached;
    public Follower mount;
    public Follower pet;

    public Actor(byte type) {
        this.type = type;
    }

    public final void setCompanion(Follower follower) {
        this.companion = follower;
        this.attached = follower;
        this.mount = follower;
        this.pet = follower;
    }

    /**
     * Per-update work shared by every actor: remembers which animation row is on show, before the
     * caller advances frameCounter.
     */
    public void tick() {
        this.frameRow = this.frameCounter;
    }

    /**
     * Draws frameImage of the sprite with its bottom-left corner at the foot point, in screen
     * coordinates.
     */
    public void drawBody(Graphics graphics) {
        if (this.sprite == null) {
            return;
        }
        int count = this.sprite.getFrameCount();
        int frame = count > 0 ? this.frameImage % count : 0;
        this.sprite.drawFrame(graphics, frame, this.x - GameState.viewX, this.y - GameState.viewY,
                Graphics.LEFT | Graphics.BOTTOM, this.transform);
    }

    /** Starts the current animation again from its first row. */
    public void resetAnimation() {
        this.frameCounter = 0;
        this.frameRow = 0;
        this.frameImage = this.frames[0][0];
        if (this.sprite != null) {
            this.sprite.frameIndex = 0;
            this.sprite.frameCounter = 0;
            this.sprite.frameTimer = 0;
        }
    }

    /**
     * Chooses the rows for the state and direction: idle for state 0, walking (or running above
     * stepSize) otherwise. restart begins at the first row; otherwise the row counter is kept.
     */
    public void setAnimation(byte newState, byte dir, boolean restart) {
        if (dir < 0 || dir > 3) {
            return;
        }
        if (newState == 0) {
            this.animId = idleAnim;
            this.frames = idleFrames[dir];
        } else {
            this.animId = this.speed > stepSize ? runAnim : walkAnim;
            this.frames = directionFrames[dir];
        }
        if (restart || this.frameCounter >= this.frames.length) {
            this.frameCounter = 0;
        }
        this.frameImage = this.frames[this.frameCounter][0];
        this.transform = this.frames[this.frameCounter][2] > 0 ? 2 : 0;
    }

    /** Puts the actor into the state, facing dir, with that state's animation. */
    public final void setAction(byte newState, byte dir, boolean restart) {
        this.state = newState;
        if (dir >= 0 && dir <= 3) {
            this.direction = dir;
        }
        this.setAnimation(newState, dir, restart);
    }

    /**
     * Moves at most speed pixels on each axis toward the point, where tx is compared with the
     * horizontal centre (x + width()/2) and ty with the foot line, and faces the larger remaining
     * gap (a walking animation turns with it). True once the point is reached.
     */
    public boolean moveTowards(int tx, int ty) {
        int dx = tx - (this.x + this.width() / 2);
        int dy = ty - this.y;
        if (dx == 0 && dy == 0) {
            return true;
        }
        int step = this.speed > 0 ? this.speed : 1;
        byte before = this.direction;
        if (Math.abs(dx) >= Math.abs(dy)) {
            this.direction = (byte) (dx > 0 ? 3 : 2);
        } else {
            this.direction = (byte) (dy > 0 ? 1 : 0);
        }
        if (before != this.direction && this.animId != idleAnim) {
            this.setAnimation(this.state, this.direction, false);
        }
        this.x += dx > step ? step : (dx < -step ? -step : dx);
        this.y += dy > step ? step : (dy < -step ? -step : dy);
        return this.x + this.width() / 2 == tx && this.y == ty;
    }

    /** moveTowards for a point given by its left edge, as nextStep returns it. */
    public final boolean stepToward(int px, int py) {
        return this.moveTowards(px + this.width() / 2, py);
    }

    /**
     * The spot one tile behind this actor (against its facing), where the next member of a
     * party or a pet walks to; null while the facing is unknown.
     */
    public int[] nextStep() {
        switch (this.direction) {
            case 0:
                return new int[] { this.x, this.y + GameState.tileHeight };
            case 1:
                return new int[] { this.x, this.y - GameState.tileHeight };
            case 2:
                return new int[] { this.x + GameState.tileWidth, this.y };
            case 3:
                return new int[] { this.x - GameState.tileWidth, this.y };
            default:
                return null;
        }
    }

    /**
     * The pet walks to the spot behind this actor with the actor's speed, and stands with the
     * actor's facing once there.
     */
    public void updateFollower(Follower follower) {
        int[] spot = this.nextStep();
        if (spot == null) {
            return;
        }
        int step = this.speed > 0 ? this.speed : 1;
        int dx = spot[0] - follower.x;
        int dy = spot[1] - follower.y;
        follower.x += dx > step ? step : (dx < -step ? -step : dx);
        follower.y += dy > step ? step : (dy < -step ? -step : dy);
        if (follower.x == spot[0] && follower.y == spot[1] && this.state == 0) {
            if (follower.frames != idleFrames[this.direction]) {
                follower.setMode((byte) 0, this.direction);
            }
        } else if (follower.frames != directionFrames[this.direction]) {
            follower.setMode((byte) 1, this.direction);
        }
    }

    /** Width of the collision box, whose bottom edge is the foot line: one tile. */
    public short width() {
        return GameState.tileWidth;
    }

    public final short getBoxWidth() {
        return this.width();
    }

    public final short getPathFlags() {
        return this.width();
    }

    /**
     * Applies new look data: sets visibility and, with restart, starts the animation again. The
     * layer is the one the actor already stands on.
     */
    public void refresh(boolean shown, short layer, boolean restart) {
        this.visible = shown;
        if (restart) {
            this.resetAnimation();
        }
    }

    /**
     * The look an actor's resource data describes: typeId matches state data (resource 20),
     * slotKey the image set built from resource 19/21, data and state hold the last bytes given.
     */
    public static final class Model {
        public short typeId = -1;
        public int slotKey = -1;
        public SpriteBitmap imageSet;
        public byte[] data;
        public byte[] state;

        public final void applyData(byte[] bytes) {
            this.data = bytes;
        }

        public final void applyState(byte[] bytes) {
            this.state = bytes;
        }
    }
}
