package unnamed;

import java.util.Vector;

/**
 * The hero's record: the stats and equipment of Character plus what the HUD, bag and menus show
 * (experience bar, portrait, titles, held items by kind, pets, bag capacity).
 */
public class PlayerInfo extends Character {
    public int experienceMax;
    /** 1 selects the second HUD portrait frame. */
    public byte portraitType;
    public byte gender;
    public int unionId;
    /** Guild name ("" when in none) and rank; rank 2 and up may invite into the guild. */
    public String guildName = "";
    public byte guildRank;
    /** One int[] per worn weapon piece, [7] being its weapon kind; the first is the main one. */
    public Vector entries = new Vector();
    /** Shown in angle brackets over the player (label mode 0). */
    public String title;
    /** Shown over the player in label mode 1. */
    public String alias;
    /** Milliseconds left on the HUD countdown, or -1 when none runs. */
    public int countdownMillis = -1;
    public int arrowFrame;
    /** How many items the bag holds at most; 0 while unknown. */
    public int capacity;
    public int energy;
    /** Experience of the gathering skills; [0] decides the gathering tier. */
    public int[] skillExp = new int[4];
    /** Rows of {stat id, value} that item requirements are checked against. */
    public int[][] bonusTable = new int[0][];
    /** The pets' records (Item), in the order the pet list shows them. */
    public Vector pets = new Vector();
    /** Items put on the shortcut bar. */
    public Vector shortcutItems = new Vector();
    /** Held items, one list per item kind 0 to 3. */
    private Vector[] held = new Vector[] { new Vector(), new Vector(), new Vector(), new Vector() };

    /**
     * A new hero record: level 1, its stats worked out from the school's bases, with full stamina
     * and inner power.
     */
    public PlayerInfo() {
        this.level = 1;
        this.refresh(true);
        this.addStamina(this.values[13]);
        this.addInnerPower(this.values[14]);
    }

    /** The held items of one kind (0 to 3); any other kind gives an empty list. */
    public final Vector listOf(byte kind) {
        if (kind < 0 || kind >= this.held.length) {
            return new Vector();
        }
        return this.held[kind];
    }

    /** Number of items in the bag, all kinds together. */
    public final int count() {
        int total = 0;
        for (int k = 0; k < this.held.length; k++) {
            total += this.held[k].size();
        }
        return total;
    }

    /** The held item equal to the given one (GameItem.equals), or null. */
    public final GameItem findEquipped(GameItem item) {
        Vector list = this.listOf(item.kind);
        for (int k = 0; k < list.size(); k++) {
            if (item.equals(list.elementAt(k))) {
                return (GameItem) list.elementAt(k);
            }
        }
        return null;
    }

    public final GameItem find(GameItem item) {
        return this.findEquipped(item);
    }

    public final GameItem lookup(GameItem item, boolean unused1, boolean unused2) {
        return this.findEquipped(item);
    }

    /**
     * Held equipment (kind 3) for the slot; with levelCheck only pieces whose required level is at
     * most level.
     */
    public final GameItem[] getItemsFor(byte slot, boolean levelCheck, int level) {
        Vector list = this.listOf((byte) 3);
        Vector found = new Vector();
        for (int k = 0; k < list.size(); k++) {
            GameItem item = (GameItem) list.elementAt(k);
            if (item.slot == slot && (!levelCheck || item.requiredLevel <= level)) {
                found.addElement(item);
            }
        }
        GameItem[] result = new GameItem[found.size()];
        found.copyInto(result);
        return result;
    }

    /** The pet shown in that row of the pet list (the list has one column), or null. */
    public final Item getPetAt(int row, int column) {
        if (row < 0 || row >= this.pets.size()) {
            return null;
        }
        return (Item) this.pets.elementAt(row);
    }

    /** The raw value of a stat slot (23 is the current stamina). */
    public final int getAttribute(int stat) {
        return this.values[stat];
    }

    /** Gives a hero at 0 stamina the given stamina back, as before a map change or a fight. */
    public final void setStamina(int value) {
        this.values[23] = value;
    }
}
