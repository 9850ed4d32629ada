package unnamed;

/**
 * A pet's stat record: the stats and equipment slots of Character, with the pet's id, name, raw
 * data and the class flags equipment is checked against.
 */
public class Item extends Character {
    public int id;
    public byte[] data;
    public byte usageFlags;
}
