package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * A camp point of the map: an encounter and drop spot with a look, the enemy level and the chance
 * table (rows {entry, percent}) encounters and drops are rolled from.
 */
public class Effect {
    public byte origin;
    /** The definition id of the look. defId and typeId are the same id, set by readFrom. */
    public short id;
    public short defId;
    public short typeId;
    /** Position in GameState.sprites. */
    public int index;
    /** Pixels: the top-left corner of the tile. */
    public int posX;
    public int posY;
    public byte level;
    /** Rows {entry index, chance 1..100}; dropTable is the same table. */
    public int[][] chanceTable = new int[0][];
    public int[][] dropTable = this.chanceTable;
    /** Shown on the map; a hidden point is not drawn and opens no battle (QueuedAction type 5). */
    public boolean available = true;
    /** Set once its battle has opened: touching it again reopens the battle without a fresh one. */
    public boolean entered;
    public Frame frame;
    /** Image bytes of the look, given with its frame. */
    public byte[] imageData;

    public Effect(byte origin) {
        this.origin = origin;
    }

    /** Reads one camp point record (layout in the README). */
    public final void readFrom(DataInputStream in) throws IOException {
        this.id = in.readShort();
        this.defId = this.id;
        this.typeId = this.id;
        this.posX = in.readShort();
        this.posY = in.readShort();
        this.level = in.readByte();
        int rows = in.readByte() & 255;
        this.chanceTable = new int[rows][2];
        for (int i = 0; i < rows; i++) {
            this.chanceTable[i][0] = in.readByte() & 255;
            this.chanceTable[i][1] = in.readByte() & 255;
        }
        this.dropTable = this.chanceTable;
    }

    public final void setFrame(Frame look) {
        this.frame = look;
    }

    /** The look centred on its tile and standing on the tile's bottom edge, animated. */
    public final void draw(Graphics graphics) {
        if (this.frame == null || !this.available) {
            return;
        }
        int count = this.frame.getFrameCount();
        this.frame.drawFrame(graphics, count > 0 ? (int) (GameState.frameTime / 5L % count) : 0,
                this.posX + (GameState.tileWidth >> 1) - GameState.viewX,
                this.posY + GameState.tileHeight - GameState.viewY, Graphics.HCENTER | Graphics.BOTTOM);
    }
}
