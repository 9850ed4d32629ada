package gameserver;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The stand-in server's items: each client's held items (the item records of the README's
 * GameItem / HeroData layout), the item message 33 that hands them to the client, the answers to
 * item operations (33) and to information requests (101, same request id). A new player starts
 * with a small bag; using up items lowers their counts. An information request for an item the
 * client does not hold gets no answer, so the client's 60 s request timeout can be seen.
 */
class ItemStore {

    /** One held item: the fields of the record layout that change or are looked up. */
    static class Item {
        int type;          // record type: 2 basic (kind 0), 4 other (kind 2), 5 equipment (kind 3)
        int itemId;
        int variant;
        String name;
        int count;
        int slot;
        int quality;
        int requiredLevel;
        int durability;
        int maxDurability;
        int price;
        int expireDays;
        String setName = "";
        short[][] attributes = new short[0][];
        String description;

        Item(int type, int itemId, String name, int count, String description) {
            this.type = type;
            this.itemId = itemId;
            this.name = name;
            this.count = count;
            this.description = description;
        }
    }

    /** Session id -> Vector of Item. */
    final Hashtable held = new Hashtable();

    /** The bag of a new player: two consumables, a travel charm that expires, a sword of a set. */
    Vector bagOf(int session) {
        Vector items = (Vector) held.get(new Integer(session));
        if (items == null) {
            items = new Vector();
            Item potion = new Item(2, 1, "", 5, "恢复少量体力");
            potion.durability = 1;
            potion.price = 10;
            items.addElement(potion);
            Item charm = new Item(4, 50, "回城符", 2, "回到城中");
            charm.durability = 1;
            charm.quality = 1;
            charm.expireDays = 3;
            charm.price = 20;
            items.addElement(charm);
            Item sword = new Item(5, 100, "青锋剑", 1, null);
            sword.variant = 7001;
            sword.slot = 7;
            sword.quality = 2;
            sword.requiredLevel = 1;
            sword.durability = 20;
            sword.maxDurability = 30;
            sword.price = 50;
            sword.setName = "青锋(3)";
            sword.attributes = new short[][] {{121, 15}, {122, 10}, {127, 0}, {1, 3}};
            items.addElement(sword);
            held.put(new Integer(session), items);
        }
        return items;
    }

    /** On a client's first world entry: message 33 with its whole bag (request id 0). */
    void onEnter(GameServer server, GameServer.Client client) throws IOException {
        Vector items = bagOf(client.session);
        GameServer.Body body = new GameServer.Body();
        body.writeByte(items.size());
        for (int i = 0; i < items.size(); i++) {
            body.writeBlob(record((Item) items.elementAt(i), false));
        }
        server.queue(client, 33, 0, body.bytes());
    }

    /**
     * Item operation 33 (byte op, byte kind; kind 0/2: int id, int count): the count is used up
     * and the changed record comes back under the same request id. Other kinds are not served.
     */
    void operate(GameServer server, GameServer.Client client, int requestId, DataInputStream in) throws IOException {
        in.readByte();
        int kind = in.readByte();
        if (kind != 0 && kind != 2) {
            return;
        }
        Item item = find(client.session, kind == 0 ? 2 : 4, in.readInt());
        int used = in.readInt();
        if (item == null) {
            return;
        }
        item.count = Math.max(0, item.count - used);
        if (item.count == 0) {
            bagOf(client.session).removeElement(item);
        }
        GameServer.Body body = new GameServer.Body();
        body.writeByte(1);
        body.writeBlob(record(item, false));
        server.queue(client, 33, requestId, body.bytes());
    }

    /**
     * Information request 101 (byte what: 3 item / 6 skill, int id, int level, byte): an item the
     * client holds is answered with its record and description, a skill with a line of text.
     */
    void info(GameServer server, GameServer.Client client, int requestId, DataInputStream in) throws IOException {
        int what = in.readByte();
        int id = in.readInt();
        int level = in.readInt();
        GameServer.Body body = new GameServer.Body();
        if (what == 6) {
            body.writeUTF("技能" + id + " 第" + level + "级");
        } else {
            Item item = null;
            Vector items = bagOf(client.session);
            for (int i = 0; i < items.size() && item == null; i++) {
                if (((Item) items.elementAt(i)).itemId == id) {
                    item = (Item) items.elementAt(i);
                }
            }
            if (item == null) {
                System.out.println("  no item " + id + ": request " + requestId + " left unanswered");
                return;
            }
            body.writeBlob(record(item, true));
        }
        server.queue(client, 101, requestId, body.bytes());
    }

    Item find(int session, int type, int itemId) {
        Vector items = bagOf(session);
        for (int i = 0; i < items.size(); i++) {
            Item item = (Item) items.elementAt(i);
            if (item.type == type && item.itemId == itemId) {
                return item;
            }
        }
        return null;
    }

    /**
     * byte type, a skipped byte, the HeroData record, then for types 2-4 the description when it
     * is asked for (101); the bag's records leave it out, so the client asks when it shows one.
     */
    static byte[] record(Item item, boolean withDescription) throws IOException {
        GameServer.Body out = new GameServer.Body();
        out.writeByte(item.type);
        out.writeByte(0);
        out.writeInt(item.itemId);
        out.writeInt(item.variant);
        out.writeUTF(item.name);
        out.writeShort(item.count);
        out.writeByte(item.slot);
        out.writeShort(item.quality);
        out.writeShort(item.requiredLevel);
        out.writeByte(1);
        out.writeBoolean(true);
        out.writeShort(item.durability);
        out.writeShort(item.maxDurability);
        out.writeBoolean(false);
        out.writeByte(item.type == 5 ? 1 : 0);
        out.writeInt(item.price);
        out.writeByte(item.expireDays);
        out.writeUTF(item.setName);
        out.writeUTF("");
        out.writeByte(item.attributes.length);
        for (int i = 0; i < item.attributes.length; i++) {
            out.writeShort(item.attributes[i][0]);
            out.writeShort(item.attributes[i][1]);
        }
        if (item.type != 5 && withDescription) {
            out.writeUTF(item.description);
        }
        return out.bytes();
    }
}
