package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * An NPC or monster placed on the map (the map package's mission records, or registered later):
 * its id, look, position in pixels (posX, posY: the top-left corner of the tile it stands on),
 * kind, dialog state and the tasks (Objective) it gives.
 */
public class Mission {
    /** 2 for NPCs read from the map package. */
    public byte origin;
    /**
     * The NPC id (npcById key). missionId and npcId are the same id under the names older callers
     * use; the map loader sets missionId and init copies it into the other two.
     */
    public int id;
    public int missionId;
    public int npcId;
    /** Definition id of the look; spriteId is the same id, copied by init. */
    public short defId;
    public short spriteId;
    public String name;
    public String suffix;
    public boolean hasSuffix;
    public int posX;
    public int posY;
    public short extra;
    /** Kind from the map data (0 NPC, 2/3 teachers, 6, 11 arrow, 12, 80, 88 ...); type is a copy. */
    public byte kind;
    public byte type;
    public byte state;
    public Frame frame;
    public byte frameIndex;
    /** Image bytes of the look, given with its frame. */
    public byte[] imageData;
    public boolean visible = true;
    public boolean alive = true;
    public int drawn;
    public boolean targeted;
    public boolean pathBlocked;
    /** Minimap colour class, -1 to 3. */
    public byte grade;
    public boolean engaged;
    public boolean done;
    /** Only active NPCs with a non-zero rewardCount answer a touch with a dialog. */
    public boolean active;
    public int rewardCount;
    public boolean registered;
    public Objective task;
    public boolean includeActiveTasks;
    public int color = -1;
    public long timer;
    /** Text the next talk prompt shows instead of the default one. */
    public String greeting;
    public boolean greetingPending;
    public Frame portrait;
    public int portraitIndex;
    public boolean talking;
    public boolean interactive;
    /** The NPC's tasks (Objective); tasks is the same Vector. */
    public Vector items = new Vector();
    public Vector tasks = this.items;
    private int animCounter;

    public Mission(byte origin) {
        this.origin = origin;
    }

    /**
     * Runs once the map record is read: copies the id, sprite id and kind into their other names
     * and makes the NPC visible, alive and able to talk.
     */
    public final void init() {
        this.id = this.missionId;
        this.npcId = this.missionId;
        this.spriteId = this.defId;
        this.type = this.kind;
        this.visible = true;
        this.alive = true;
        this.active = true;
        this.rewardCount = 1;
        this.interactive = true;
    }

    /** [1] is the frame group the look is looked up in (NPC looks, resource subtype 5). */
    public final short[] getSizes() {
        return new short[] { 0, 1 };
    }

    public final void applyObjective(Objective objective) {
        this.addObjective(objective);
    }

    /** Puts the task under this NPC (once). */
    public final void addObjective(Objective objective) {
        objective.missionId = this.id;
        if (!this.items.contains(objective)) {
            this.items.addElement(objective);
        }
    }

    public final Objective getObjective(short taskId) {
        for (int k = 0; k < this.items.size(); k++) {
            Objective objective = (Objective) this.items.elementAt(k);
            if (objective.taskId == taskId) {
                return objective;
            }
        }
        return null;
    }

    public final void removeEntry(short taskId) {
        Objective objective = this.getObjective(taskId);
        if (objective != null) {
            this.items.removeElement(objective);
        }
    }

    public final Objective createEntry(short taskId, byte kind, String title) {
        Objective objective = new Objective();
        objective.taskId = taskId;
        objective.kind = kind;
        objective.title = title;
        this.addObjective(objective);
        return objective;
    }

    public final Objective[] getTasks() {
        Objective[] result = new Objective[this.items.size()];
        this.items.copyInto(result);
        return result;
    }

    /** The touch box: the tile the NPC stands on, {x, y, width, height}. */
    public final int[] getBounds() {
        return new int[] { this.posX, this.posY, GameState.tileWidth, GameState.tileHeight };
    }

    public final void setStage(byte stage) {
        this.state = stage;
    }

    /** Advances the look's animation one step every five updates. */
    public final void tick() {
        ++this.animCounter;
    }

    /** The look centred on its tile and standing on the tile's bottom edge. */
    public final void draw(Graphics graphics) {
        if (this.frame == null || !this.visible) {
            return;
        }
        int count = this.frame.getFrameCount();
        int index = this.kind == 11 ? this.frameIndex : this.animCounter / 5;
        this.frame.drawFrame(graphics, count > 0 ? index % count : 0,
                this.posX + (GameState.tileWidth >> 1) - GameState.viewX,
                this.posY + GameState.tileHeight - GameState.viewY, Graphics.HCENTER | Graphics.BOTTOM);
    }

    /**
     * Above every map object: the name over the look, and the task marker when one of the NPC's
     * tasks is new (frame 0 of taskHelp) or can be handed in (frame 1).
     */
    public final void drawOverlay(Graphics graphics) {
        if (!this.visible || this.name == null || this.kind == 11) {
            return;
        }
        int height = this.frame != null ? this.frame.getFrameHeight(0) : GameState.tileHeight;
        int centerX = this.posX + (GameState.tileWidth >> 1) - GameState.viewX;
        int top = this.posY + GameState.tileHeight - GameState.viewY - height;
        graphics.setFont(Display2.font);
        GameState.drawTextBox(graphics, this.name, centerX - Display2.font.stringWidth(this.name) / 2,
                top - Display2.fontHeight - 2, Graphics.TOP | Graphics.LEFT, 16776960);
        int marker = -1;
        for (int k = 0; k < this.items.size(); k++) {
            short taskState = ((Objective) this.items.elementAt(k)).state;
            if (taskState == 3) {
                marker = 1;
                break;
            }
            if (taskState == 2) {
                marker = 0;
            }
        }
        if (marker >= 0 && GameState.taskHelpTemplate != null) {
            GameState.taskHelpTemplate.drawFrame(graphics, marker, centerX, top - Display2.fontHeight - 2,
                    Graphics.HCENTER | Graphics.BOTTOM);
        }
    }
}
