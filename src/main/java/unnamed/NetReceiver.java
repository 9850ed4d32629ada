package unnamed;

import java.util.Vector;

/**
 * The inbox of received messages: PacketSender (and Display2.dispatch) add to it, the world loop
 * in GameState.update drains it in arrival order into handleMessage.
 */
public class NetReceiver {

    public static Vector inbox = new Vector();

    /** Appends a received message under the inbox's monitor. */
    public static void add(MessageWriter message) {
        synchronized (inbox) {
            inbox.addElement(message);
        }
    }
}
