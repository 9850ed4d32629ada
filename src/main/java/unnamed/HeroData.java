package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * The player's hero as the world sees it: its owner, the shared stat record and a position; and,
 * statically, the reader of item records and the names of stats and reward properties.
 */
public class HeroData {
    /** Names of stat ids, as bonus lines and tooltips show them; the same table as Character's. */
    public static final String[] attributeLabels = Character.attributeNames;
    /** Names of the reward properties a rewards panel lists, indexed like the stats. */
    public static final String[] propertyNames = Character.attributeNames;
    /** Extra text of the last "item limit reached" reward, or null. */
    public static String lastMessage;

    public byte mode;
    public PathSprite owner;
    public PlayerInfo stats;
    public short x;
    public short y;

    /**
     * Reads one item record (layout in the README) as a GameItem of the given kind, 0 to 3. A
     * record cut short throws, and GameItem.fromBytes then gives null.
     */
    public static final GameItem readRecord(DataInputStream in, byte kind) throws IOException {
        GameItem item = new GameItem(kind);
        item.itemId = in.readInt();
        item.variant = in.readInt();
        item.name = in.readUTF();
        item.count = in.readShort();
        item.slot = in.readByte();
        item.qualityIndex = in.readShort();
        item.requiredLevel = in.readShort();
        item.usageFlags = in.readByte();
        item.usable = in.readBoolean();
        item.durability = in.readShort();
        item.maxDurability = in.readShort();
        item.bound = in.readBoolean();
        item.bindType = in.readByte();
        item.sellPrice = in.readInt();
        item.expireDays = in.readByte();
        item.setName = in.readUTF();
        item.extraNote = in.readUTF();
        int attributeCount = in.readByte() & 255;
        if (attributeCount > 0) {
            short[][] attributes = new short[attributeCount][2];
            for (int i = 0; i < attributeCount; i++) {
                attributes[i][0] = in.readShort();
                attributes[i][1] = in.readShort();
            }
            item.setAttributes(attributes);
        }
        if (kind == 0) {
            item.template = (ItemTemplate) GameItem.templates.get(new Byte((byte) item.itemId));
        }
        return item;
    }

    /** Level of a gathering skill from its experience: one level per 100 points, from 1. */
    public static final int levelForExp(int exp) {
        return exp / 100 + 1;
    }
}
