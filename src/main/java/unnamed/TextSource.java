package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Another player's unit seen on the map (decoded from message 12 and kept in unitMap) or an entry
 * of the party list. It walks toward the last position the server reported.
 */
public class TextSource extends Actor {
    /** Unit id the quick menu (key 4) acts on: the nearest unit in range, found while the map is drawn. */
    public static int selectedId;

    /**
     * The unit's id; compared with the player's teamId. ownerTeam and teamId are the same
     * id under the names older callers use: set all three through setId only.
     */
    public int memberId;
    public int ownerTeam;
    public int teamId;
    /** Map/layer the unit stands on; -1 once the unit has left. */
    public short targetLayer = -1;
    /** Party entry: the map the member is on. */
    public short mapId = -1;
    public byte status;
    public boolean following;
    public PlayerInfo stats;
    public byte kind;
    public int actionStep;
    public HeroData heroData;
    /** True when the last record was a full one. */
    public boolean fullUpdate;
    public boolean hidden;
    /** Set by syncUnit when the speed changed with the last update. */
    public boolean changedFlag;
    /** Look id from the record; model.typeId follows it. */
    public short roleTemplate = -1;
    public boolean inRange;
    public byte alwaysVisible;
    public boolean highlighted;
    public byte memberState;
    public int unionId;
    public int petId;
    public int petInstanceId;
    public String caption;
    /** Animation script per row and direction given with the unit's look (resource 9). */
    public byte[][][] script;

    public TextSource(byte type) {
        super(type);
        this.active = true;
    }

    public final void setId(int id) {
        this.memberId = id;
        this.ownerTeam = id;
        this.teamId = id;
    }

    /**
     * Reads one unit record (layout in the README: id, flags, layer, x, y, direction, speed, look,
     * then name, type, party colours, union and sprite id when the record is full). A leaving
     * unit gets layer -1, so syncUnit removes it.
     */
    public final void applyMessage(MessageWriter msg) throws IOException {
        this.setId(msg.readInt());
        byte flags = msg.readByte();
        this.fullUpdate = (flags & 1) != 0;
        this.hidden = (flags & 4) != 0;
        this.targetLayer = msg.readShort();
        if ((flags & 2) != 0) {
            this.targetLayer = -1;
        }
        this.x = msg.readShort();
        this.y = msg.readShort();
        this.direction = msg.readByte();
        this.speed = msg.readShort();
        this.roleTemplate = msg.readShort();
        if (this.fullUpdate) {
            this.name = msg.readString();
            this.type = msg.readByte();
            this.memberState = msg.readByte();
            this.highlighted = msg.readBoolean();
            this.unionId = msg.readInt();
            this.typeId = msg.readShort();
        }
    }

    /**
     * Copies another unit into this one. The record's data (name, type, party colours, union,
     * sprite id) is always copied; full also copies id, position, layer, facing, speed, look and
     * the party data, as for a new snapshot. State and hidden are never copied.
     */
    public final void applyMessage(TextSource source, boolean full) throws IOException {
        if (full) {
            this.setId(source.memberId);
            this.targetLayer = source.targetLayer;
            this.x = source.x;
            this.y = source.y;
            this.direction = source.direction;
            this.speed = source.speed;
            this.mapId = source.mapId;
            this.status = source.status;
            this.following = source.following;
            this.stats = source.stats;
            this.kind = source.kind;
            this.heroData = source.heroData;
            this.petId = source.petId;
            this.petInstanceId = source.petInstanceId;
            this.setCompanion(source.companion);
            this.sprite = source.sprite;
            this.script = source.script;
            this.setRoleTemplate(source.roleTemplate);
        }
        this.name = source.name;
        this.type = source.type;
        this.memberState = source.memberState;
        this.highlighted = source.highlighted;
        this.unionId = source.unionId;
        this.typeId = source.typeId;
        this.fullUpdate = source.fullUpdate;
        if (this.sprite == null) {
            // The player's own look until the unit's own frames arrive.
            this.sprite = GameState.maleSprites[0];
        }
        if (full) {
            this.setAnimation((byte) 0, this.direction, true);
        }
    }

    public final void setRoleTemplate(short template) {
        this.roleTemplate = template;
        this.model.typeId = template;
    }

    /**
     * Sets where the unit walks to; jump (or a target more than a screen away) places it there
     * at once.
     */
    public final void setTarget(short tx, short ty, boolean jump) {
        int dx = tx - this.x;
        int dy = ty - this.y;
        if (jump || Math.abs(dx) > GameState.screenWidth || Math.abs(dy) > GameState.screenHeight) {
            this.x = tx;
            this.y = ty;
            this.path = null;
            return;
        }
        if (dx == 0 && dy == 0) {
            return;
        }
        this.path = new Vector();
        this.path.addElement(new Integer(tx << 16 | ty & 0xffff));
        this.pathIndex = 0;
        if (this.state == 0) {
            this.state = 1;
        }
        this.setAnimation((byte) 1, this.direction, false);
    }

    public final void setScript(byte[][][] rows) {
        this.script = rows;
    }

    /** Walks toward the target, one speed step per update, and animates the current rows. */
    public void update(long elapsed, GameState screen) {
        this.tick();
        if (this.path != null && this.path.size() > 0) {
            int point = ((Integer) this.path.elementAt(0)).intValue();
            if (this.animId == idleAnim) {
                this.setAnimation((byte) 1, this.direction, false);
            }
            if (this.moveTowards((point >> 16) + this.width() / 2, point & 0xffff)) {
                this.path = null;
                if (this.state == 1) {
                    this.state = 0;
                }
                this.setAnimation((byte) 0, this.direction, true);
            }
        }
        ++this.frameCounter;
        if (this.frameCounter >= this.frames.length) {
            this.frameCounter = 0;
        }
        this.frameImage = this.frames[this.frameCounter][0];
        this.transform = this.frames[this.frameCounter][2] > 0 ? 2 : 0;
        if (this.companion != null) {
            this.updateFollower(this.companion);
        }
    }

    /** Draws the unit and its name above it, unless it is hidden. */
    public void draw(Graphics graphics) {
        if (this.hidden || !this.visible) {
            return;
        }
        this.drawBody(graphics);
        if (this.name != null && this.sprite != null) {
            graphics.setFont(Display2.font);
            int nameWidth = Display2.font.stringWidth(this.name);
            this.labelX = this.x - GameState.viewX - (nameWidth - this.sprite.getFrameWidth(0)) / 2;
            this.labelY = this.y - GameState.viewY - this.sprite.getFrameHeight(0);
            GameState.drawTextBox(graphics, this.name, this.labelX, this.labelY - Display2.fontHeight - 2,
                    Graphics.TOP | Graphics.LEFT, 16777215);
        }
    }
}
