/*
 * Decodes queued frames on a background thread: enqueuePacket wraps raw bytes in a FrameChunk on
 * pendingPackets, and one worker thread, started when the class is initialized, takes the oldest
 * chunk, parses it into a Frame and appends the chunk to decodedPackets. The loop runs until
 * Display2.exiting becomes true.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public final class PacketWorker extends Thread {

    public static Vector pendingPackets = new Vector();
    public static Vector decodedPackets = new Vector();

    public static final void enqueuePacket(byte[] data, byte kind, short id) {
        FrameChunk frame = new FrameChunk(data, kind, id);
        pendingPackets.addElement(frame);
    }

    public final void run() {
        while (!Display2.exiting) {
            FrameChunk frame = null;
            synchronized (pendingPackets) {
                if (pendingPackets.size() > 0) {
                    frame = (FrameChunk) pendingPackets.elementAt(0);
                    pendingPackets.removeElementAt(0);
                }
            }
            if (frame != null) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(frame.bytes));
                try {
                    // A frame that fails to parse is printed and dropped, never reaching
                    // decodedPackets.
                    frame.frameSet = new Frame(in);
                    synchronized (decodedPackets) {
                        decodedPackets.addElement(frame);
                    }
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
            try {
                // The 100 ms sleep follows every pass, and each pass decodes at most one frame.
                Thread.sleep(100L);
            }
            catch (Exception e) {}
        }
    }

    // 类加载时启动解码线程
    static {
        new PacketWorker().start();
    }
}
