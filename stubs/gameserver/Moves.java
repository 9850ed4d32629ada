package gameserver;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Hashtable;

/**
 * The stand-in server's part in moving about: the position a flag upload (55) carries, and the
 * guarded doors. A door whose check id is not 0 makes the client send "checkdoor <check> <map>
 * <x> <y>" (81); the answer is message 81 with the same request id and a boolean: true lets the
 * player through (the client then takes the door), for a player who has done the task with that id
 * (Tasks); anyone else gets false and a notice (message -1: byte level, text). A turned-away player is walked back
 * off the door with a waypoint list (20: byte count, count x {short x, short y}, the first point
 * being where the player stands), sent in answer to each position report (12) that still finds the
 * player on the door, since the client follows it only from the exact position it stands on.
 */
class Moves {
    /** Session -> int[] {door x, door y} (pixels) of the door a player was turned away from. */
    final Hashtable turnedAway = new Hashtable();
    final GameServer server;

    Moves(GameServer server) {
        this.server = server;
    }

    /** Message 55: layer code or map id, x, y (pixels); the flag bytes follow. */
    void keepPosition(GameServer.Client client, DataInputStream body) throws IOException {
        int map = body.readShort();
        int x = body.readShort();
        int y = body.readShort();
        if (!server.mapFile(map).exists()) {
            map = map >> 4;
        }
        if (server.mapFile(map).exists()) {
            client.mapId = map;
            client.x = x;
            client.y = y;
            client.hasPosition = true;
        }
    }

    /** Message 81: the door check, answered from the door on the client's map it names. */
    void checkDoor(GameServer.Client client, int requestId, DataInputStream body) throws IOException {
        String[] words = body.readUTF().split(" ");
        if (words.length != 5 || !words[0].equals("checkdoor")) {
            return;
        }
        int check = Integer.parseInt(words[1]);
        int[] door = findDoor(client.mapId, check, Integer.parseInt(words[2]), Integer.parseInt(words[3]), Integer.parseInt(words[4]));
        if (door == null) {
            System.out.println("  no door with check " + check + " on map " + client.mapId);
            return;
        }
        GameServer.Body answer = new GameServer.Body();
        answer.writeBoolean(taskDone(client, check));
        server.queue(client, 81, requestId, answer.bytes());
        if (taskDone(client, check)) {
            System.out.println("  door check " + check + " passed");
            return;
        }
        GameServer.Body notice = new GameServer.Body();
        notice.writeByte(0);
        notice.writeUTF("\u5b88\u536b\uff1a\u6ca1\u6709\u901a\u8fc7\u6211\u7684\u8003\u9a8c\uff0c\u4e0d\u80fd\u8fdb\u53bb\u3002");
        server.queue(client, -1, 0, notice.bytes());
        turnedAway.put(new Integer(client.session), door);
    }

    /**
     * After a position report (12): a player turned away from a door and still on it gets the way
     * back, from the reported spot to the nearest spot beside the door on the side the player
     * stands.
     */
    void afterReport(GameServer.Client client) throws IOException {
        int[] door = (int[]) turnedAway.get(new Integer(client.session));
        if (door == null) {
            return;
        }
        int x = client.x;
        int y = client.y;
        // the player's box is one tile wide with its bottom edge at y; the door is one tile. The
        // walk is sent again with each report that still finds the player on the door (the client
        // drops it when the player has moved since the report).
        if (x + 16 <= door[0] || x >= door[0] + 16 || y <= door[1] || y - 16 >= door[1] + 16) {
            turnedAway.remove(new Integer(client.session));
            return;
        }
        int dx = (x + 8) - (door[0] + 8);
        int dy = (y - 8) - (door[1] + 8);
        // the side the player stands on, or the other one when that tile beside the door is solid
        if (Math.abs(dx) >= Math.abs(dy)) {
            boolean left = dx < 0 != solid(client.mapId, (door[0] >> 4) + (dx < 0 ? -1 : 1), door[1] >> 4);
            x = left ? door[0] - 20 : door[0] + 20;
        } else {
            boolean up = dy < 0 != solid(client.mapId, door[0] >> 4, (door[1] >> 4) + (dy < 0 ? -1 : 1));
            y = up ? door[1] - 4 : door[1] + 36;
        }
        GameServer.Body walk = new GameServer.Body();
        walk.writeByte(2);
        walk.writeShort(client.x);
        walk.writeShort(client.y);
        walk.writeShort(x);
        walk.writeShort(y);
        server.queue(client, 20, 0, walk.bytes());
    }

    /** Whether the client's task with this id is done (state 3). */
    boolean taskDone(GameServer.Client client, int taskId) {
        int[] states = server.tasks.states(client);
        for (int i = 0; i < Tasks.TASK_IDS.length; i++) {
            if (Tasks.TASK_IDS[i] == taskId) {
                return states[i] == 3;
            }
        }
        return false;
    }

    /**
     * Whether the tile (tx, ty) stops the player, as the client reads the map file: its tiles are
     * run-length coded (a byte of 208 or more repeats the next byte value - 205 times), and a tile
     * whose flags in stage.s (byte 1, count, width, height, then frame and flags per tile) have bit
     * 0x80, or that is past the table or off the map, is solid.
     */
    boolean solid(int mapId, int tx, int ty) throws IOException {
        DataInputStream in = new DataInputStream(new FileInputStream(server.mapFile(mapId)));
        in.skipBytes(5);
        int width = in.readByte();
        int height = in.readByte();
        in.readUTF();
        byte[] packed = new byte[in.readShort()];
        in.readFully(packed);
        in.close();
        int tile = 255;
        for (int i = 0, n = -1; i < packed.length && n < ty * width + tx; i++) {
            tile = packed[i] & 0xff;
            n += tile < 208 ? 1 : tile - 205;
            tile = tile < 208 ? tile : packed[++i] & 0xff;
        }
        byte[] flags = server.readData("stage.s");
        return tx < 0 || ty < 0 || tx >= width || ty >= height || tile >= flags[1] || (flags[5 + tile * 2] & 0x80) != 0;
    }

    /**
     * The door record {x, y} in pixels of the map file whose check id and target match, or null.
     * Map file: header, NPC spawns, camp points, missions, drops, then the doors.
     */
    int[] findDoor(int mapId, int check, int toMap, int toX, int toY) throws IOException {
        DataInputStream in = server.mapAtCampPoints(mapId);
        for (int n = in.readShort(); n > 0; n--) {
            in.skipBytes(7);
            in.skipBytes(in.readByte() * 2);
        }
        for (int n = in.readShort(); n > 0; n--) {
            in.skipBytes(6);
            in.readUTF();
            in.skipBytes(6);
        }
        in.skipBytes(in.readShort() * 11);
        for (int n = in.readByte() & 0xff; n > 0; n--) {
            int x = in.readByte() & 0xff;
            int y = in.readByte() & 0xff;
            int map = in.readShort();
            int tx = in.readByte() & 0xff;
            int ty = in.readByte() & 0xff;
            in.readUTF();
            if (in.readShort() == check && map == toMap && tx == toX && ty == toY) {
                return new int[] {x << 4, y << 4};
            }
        }
        return null;
    }
}
