package unnamed;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.ServerSocket;

/**
 * Test helper: starts the stand-in game server and the MIDlet in MicroEmulator (headless, memory
 * RMS) once per test JVM, as the README's commands do, and waits for conditions on the game.
 */
final class GameHarness {
    interface Condition {
        boolean holds();
    }

    private static boolean started;

    static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        int port;
        ServerSocket socket = new ServerSocket(0);
        port = socket.getLocalPort();
        socket.close();
        gameserver.GameServer.main(new String[] { "" + port, "stubs/gameserver/data" });
        File jad = File.createTempFile("wulin2", ".jad");
        jad.deleteOnExit();
        BufferedReader in = new BufferedReader(new FileReader("wulin2.jad"));
        FileWriter out = new FileWriter(jad);
        for (String line; (line = in.readLine()) != null;) {
            out.write(line.startsWith("GameServerURL:") ? "GameServerURL: http://127.0.0.1:" + port + "/\n" : line + "\n");
        }
        in.close();
        out.close();
        System.setProperty("java.awt.headless", "true");
        org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system",
                "--propertiesjad", jad.getPath(), "pip.WuLin2MIDLet" });
        started = true;
        waitFor(new Condition() {
            public boolean holds() {
                return GameState.gameReady && GameState.connection == null;
            }
        }, 30000);
    }

    /** Waits until the condition holds, at most ms milliseconds; true when it does. */
    static boolean waitFor(Condition condition, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(50);
        }
        return true;
    }

    /**
     * A message body as DataOutputStream writes the fields: Integer as int, Short, Byte, Boolean,
     * byte[] as its bytes, String as UTF.
     */
    static byte[] body(Object[] fields) throws java.io.IOException {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
        for (int i = 0; i < fields.length; i++) {
            Object f = fields[i];
            if (f instanceof Integer) {
                out.writeInt(((Integer) f).intValue());
            } else if (f instanceof Short) {
                out.writeShort(((Short) f).shortValue());
            } else if (f instanceof Byte) {
                out.writeByte(((Byte) f).byteValue());
            } else if (f instanceof Boolean) {
                out.writeBoolean(((Boolean) f).booleanValue());
            } else if (f instanceof byte[]) {
                out.write((byte[]) f);
            } else {
                out.writeUTF((String) f);
            }
        }
        return bytes.toByteArray();
    }

    /** Waits until the world of this map is live: no screen open and no queued action. */
    static boolean waitForMap(final int mapId, long ms) throws InterruptedException {
        return waitFor(new Condition() {
            public boolean holds() {
                return GameState.currentMapId == mapId && GameState.connection == null && QueuedAction.queue.size() == 0;
            }
        }, ms);
    }

    /** A key press and release as the canvas gets them, with a frame or two in between. */
    static void press(int keyCode) throws InterruptedException {
        GameState.instance.keyPressed(keyCode);
        Thread.sleep(200);
        GameState.instance.keyReleased(keyCode);
        Thread.sleep(200);
    }

    private GameHarness() {
    }
}
