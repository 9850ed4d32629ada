package unnamed;

import java.util.Hashtable;

/**
 * Sends resource requests that may be asked for again every frame (icons, drop graphics,
 * palettes) only once: a request whose key (its sendTime field, Keys.keyFor) is still pending is
 * dropped; the key is cleared when the answer (message 11 with that sub command and id) arrives.
 */
public class DelayedSender {

    /** Keys (Long) of requests sent and not answered yet. */
    public static Hashtable pendingKeys = new Hashtable();

    public static void enqueue(MessageWriter message) {
        Long key = new Long(message.sendTime);
        if (pendingKeys.containsKey(key)) {
            return;
        }
        if (Display2.send(message) != -1) {
            pendingKeys.put(key, key);
        }
    }

    /**
     * Called for each received message: an answer 11 (short id, short sub, ...) clears the key
     * (11, sub, id); a sub command above 128 counts without its 0x80 bit, as handlePacket reads it.
     */
    public static void received(MessageWriter message) {
        if (message.messageId != 11 || pendingKeys.size() == 0) {
            return;
        }
        byte[] body = message.getBody();
        if (body.length < 4) {
            return;
        }
        short id = (short) ((body[0] & 0xFF) << 8 | body[1] & 0xFF);
        short sub = (short) ((body[2] & 0xFF) << 8 | body[3] & 0xFF);
        if (sub > 128) {
            sub &= ~0x80;
        }
        pendingKeys.remove(new Long(Keys.keyFor((short) 11, sub, id)));
    }
}
