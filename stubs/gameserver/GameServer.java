/*
 * A plain stand-in for the game's server: the server is a host program that is not rebuilt with
 * the client, so this small Java SE program (com.sun.net.httpserver) takes its place for running
 * the client locally. It binds 127.0.0.1, answers every POST with status 200, decodes the client's
 * frames (wire format in the README: int session id, then frames of u16 message id, int request
 * id, int body length, body), logs each one, keeps a small world state (clients, their map and
 * position, last time seen, uploaded flags) and answers from what the client sent: the session id,
 * the enter-world message 11 sub 1 with a map package built from the files in the data folder,
 * resource replies (11 subs 3-5, 7-12, 15, 16, 18-20), items (33, 101) and unit updates (12) of the other players
 * on the same map; parties, chat lines and friend lists (44, 72, 87, 132: Social). Messages for a client are queued and delivered in the response to its next POST.
 *
 * Start: java -cp target/classes gameserver.GameServer [port=8088] [dataDir=stubs/gameserver/data]
 */
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class GameServer implements HttpHandler {

    /** Package entries sent with every map, read from the data folder by these names. */
    static final String[] PACKAGE_FILES = {"npc.p", "npc.s", "m.d"};
    /**
     * The stage's art, the package's second table: sent inline the first time a session enters a
     * map (the client keeps it in its stage cache), then left out so that the client reads it back.
     */
    static final String[] STAGE_FILES = {"stage.p", "stage.s", "l0.p", "l0.s"};
    /** The look (palette key) of every player, sent on the first entry. */
    static final int PLAYER_LOOK = 20;
    /** The map a new player enters. */
    static final int START_MAP = 1;
    /** A client not heard from for this long is no longer shown to others. */
    static final long VISIBLE_MS = 30000L;
    /** A client not heard from for this long is dropped from the world. */
    static final long DROP_MS = 120000L;

    /** One connected client: its session, where it stands and what it has been told. */
    static class Client {
        int session;
        /** Map id and layer code (mapId << 4); 0 until the first map entry. */
        int mapId;
        int layer;
        /** Position in pixels. */
        int x;
        int y;
        boolean hasPosition;
        byte direction = 1;
        long lastSeen;
        /** The flag-store bytes of the last message 55 (empty for a new player). */
        byte[] flags = new byte[0];
        /** Frames waiting for the next response. */
        Vector outbox = new Vector();
        /** Units this client has been sent: session id -> int[] {layer, x, y}. */
        Hashtable seen = new Hashtable();
        boolean inWorld;
        /** Map ids whose stage table this session has been sent. */
        Vector stagesSent = new Vector();
    }

    final File dataDir;
    final Hashtable clients = new Hashtable();
    int nextSession = 1001;
    /** Held items, item operations (33) and information requests (101). */
    final ItemStore items = new ItemStore();
    final long startTime = System.currentTimeMillis();
    /** NPC tasks, the gather point and the panels the server opens. */
    final Tasks tasks = new Tasks(this);
    /** Parties, chat relay, friend and block lists. */
    final Social social = new Social(this);
    /** Positions from flag uploads (55), guarded doors (81) and the walk back from them (20). */
    final Moves moves = new Moves(this);

    GameServer(File dataDir) {
        this.dataDir = dataDir;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8088;
        File data = new File(args.length > 1 ? args[1] : "stubs/gameserver/data");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new GameServer(data));
        server.start();
        System.out.println("stand-in game server on http://127.0.0.1:" + port + "/ data " + data.getAbsolutePath());
    }

    public void handle(HttpExchange exchange) throws IOException {
        byte[] response;
        try {
            byte[] request = readAll(exchange.getRequestBody());
            response = "POST".equals(exchange.getRequestMethod()) ? process(request) : new byte[0];
        } catch (Exception e) {
            e.printStackTrace();
            response = new byte[0];
        }
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, response.length == 0 ? -1 : response.length);
        if (response.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(response);
            out.close();
        }
        exchange.close();
    }

    /**
     * One POST: the empty test POST gets an empty body; otherwise the session id (a fresh one for
     * 0), the replies to the frames and then the queued messages.
     */
    synchronized byte[] process(byte[] request) throws IOException {
        if (request.length == 0) {
            System.out.println("empty POST (connection test)");
            return new byte[0];
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(request));
        int session = in.readInt();
        long now = System.currentTimeMillis();
        Client client = session == 0 ? null : (Client) clients.get(new Integer(session));
        if (client == null) {
            if (session == 0) {
                session = nextSession++;
            }
            client = new Client();
            client.session = session;
            clients.put(new Integer(session), client);
            System.out.println("session " + session + " joined");
        }
        client.lastSeen = now;
        while (in.available() >= 10) {
            int id = in.readUnsignedShort();
            int requestId = in.readInt();
            byte[] body = new byte[in.readInt()];
            in.readFully(body);
            System.out.println("recv session " + session + " msg " + id + " req " + requestId + " len " + body.length);
            try {
                handleMessage(client, id, requestId, new DataInputStream(new ByteArrayInputStream(body)));
            } catch (IOException e) {
                System.out.println("  short body for msg " + id + ": " + e);
            }
        }
        dropIdle(now);
        queueUnitUpdates(client, now);
        Body out = new Body();
        out.writeInt(session);
        for (int i = 0; i < client.outbox.size(); i++) {
            out.write((byte[]) client.outbox.elementAt(i));
        }
        client.outbox.removeAllElements();
        return out.bytes();
    }

    void handleMessage(Client client, int id, int requestId, DataInputStream body) throws IOException {
        switch (id) {
            case 11:
                handleRequest(client, requestId, body);
                break;
            case 12: {
                // layer, x, y, a boolean, the state byte and the client's clock
                int layer = body.readShort();
                int x = body.readShort();
                int y = body.readShort();
                if (client.hasPosition && (x != client.x || y != client.y)) {
                    int dx = x - client.x;
                    int dy = y - client.y;
                    if (Math.abs(dx) > Math.abs(dy)) {
                        client.direction = (byte) (dx < 0 ? 2 : 3);
                    } else {
                        client.direction = (byte) (dy < 0 ? 0 : 1);
                    }
                }
                client.layer = layer;
                if (mapFile(layer >> 4).exists()) {
                    client.mapId = layer >> 4;
                }
                client.x = x;
                client.y = y;
                client.hasPosition = true;
                tasks.status(client, body);
                moves.afterReport(client);
                break;
            }
            case 55: {
                // layer (or map id), x, y, the flag-store bytes, a boolean
                moves.keepPosition(client, body);
                client.flags = readBlob(body);
                break;
            }
            case 33:
                items.operate(this, client, requestId, body);
                break;
            case 101:
                items.info(this, client, requestId, body);
                break;
            case 40:
                tasks.teamInvite(client, body);
                break;
            case 41:
                // the party is formed (social) before the inviter is told the answer (tasks)
                body.mark(0);
                social.teamAnswer(client, body, tasks.teamInvites);
                body.reset();
                tasks.teamAnswer(client, body);
                break;
            case 44:
                social.follow(client, body);
                break;
            case 72:
                social.chat(client, body);
                break;
            case 87:
                social.friend(client, requestId, body);
                break;
            case 132:
                social.guildInvite(client, body);
                break;
            case 63:
            case 64:
                tasks.duelAnswer(client, id, body);
                break;
            case 95:
                tasks.gatherStart(client, requestId, body);
                break;
            case 97:
                tasks.gatherDone(client, body);
                break;
            case 258:
                tasks.choice(client, body);
                break;
            case 81:
                moves.checkDoor(client, requestId, body);
                break;
            default:
                // keep-alive 91 and the rest: nothing to answer, the queued messages go out anyway
                break;
        }
    }

    /** Message 11: int session, short -1, short sub, then the sub's fields. */
    void handleRequest(Client client, int requestId, DataInputStream body) throws IOException {
        body.readInt();
        body.readShort();
        int sub = body.readShort();
        Body reply = new Body();
        switch (sub) {
            case 1: {
                // enter world / change map: short toMap (-1: the kept map), short targetX, targetY
                int toMap = body.readShort();
                int targetX = body.readShort();
                int targetY = body.readShort();
                boolean first = !client.inWorld;
                if (first) {
                    items.onEnter(this, client);
                }
                enterMap(client, requestId, toMap, targetX, targetY);
                if (first) {
                    // the player's look (11 sub 14: int 0, int look); a look of 20 or more makes
                    // the client ask for its palette (11 sub 7)
                    reply.writeShort(0);
                    reply.writeShort(14);
                    reply.writeInt(0);
                    reply.writeInt(PLAYER_LOOK);
                    queue(client, 11, 0, reply.bytes());
                }
                return;
            }
            case 2:
                // the client accepted a task: its script
                tasks.accept(client, requestId, body);
                return;
            case 3:
            case 4:
            case 5:
            case 8:
            case 10:
            case 15:
            case 16: {
                // subs whose reader takes one .pip frame (3, 4, 8 PacketWorker, 5 NPC look, 10 unit
                // look, 15 alternate look, 16 item icon): a placeholder frame under the asked id
                int frameId = body.readShort();
                reply.writeShort(frameId);
                reply.writeShort(sub);
                reply.writeBlob(readData("icon.pip"));
                break;
            }
            case 7: {
                // palette for a sprite key
                int key = body.readShort();
                reply.writeShort(key);
                reply.writeShort(sub);
                reply.writeBlob(readData("palette.bin"));
                break;
            }
            case 9:
            case 18:
            case 19: {
                // a frame and its extra bytes (9: four layer tables of one byte each) under the id
                int frameId = body.readShort();
                reply.writeShort(frameId);
                reply.writeShort(sub);
                reply.writeBlob(readData("icon.pip"));
                for (int i = sub == 9 ? 4 : 1; i > 0; i--) {
                    reply.writeBlob(new byte[] {(byte) frameId});
                }
                break;
            }
            case 20: {
                // raw sequence bytes whose last byte is the id
                int dataId = body.readShort();
                reply.writeShort(dataId);
                reply.writeShort(sub);
                reply.writeBlob(new byte[] {0, 0, (byte) dataId});
                break;
            }
            case 11:
            case 12: {
                // UI resource by name; there is no script content to send, so it comes back empty
                int resourceId = body.readShort();
                String name = body.readUTF();
                reply.writeShort(resourceId);
                reply.writeShort(sub);
                reply.writeBoolean(true);
                reply.writeByte(0);
                reply.writeUTF(name);
                reply.writeBlob(new byte[0]);
                reply.writeShort(0);
                break;
            }
            default:
                System.out.println("  no answer for 11 sub " + sub);
                return;
        }
        queue(client, 11, requestId, reply.bytes());
    }

    /**
     * Puts the client on the asked map (or the one it was on, or the start map) at the target
     * tile (or its kept position, or the map's default tile) and answers with 11 sub 1.
     */
    void enterMap(Client client, int requestId, int toMap, int targetX, int targetY) throws IOException {
        int mapId = toMap;
        if (mapId < 0) {
            mapId = client.mapId > 0 ? client.mapId : START_MAP;
        } else if (!mapFile(mapId).exists()) {
            // a layer code (mapId << 4 | layer) instead of a map id
            mapId = mapId >> 4;
        }
        if (!mapFile(mapId).exists()) {
            System.out.println("  no map " + toMap + ", entering map " + START_MAP);
            mapId = START_MAP;
        }
        byte[] map = readAll(new FileInputStream(mapFile(mapId)));
        if (targetX >= 0 && targetY >= 0) {
            client.x = targetX << 4;
            client.y = targetY << 4;
        } else if (!client.hasPosition || client.mapId != mapId) {
            // the map's default tile: middle column, fourth row (map bytes 5 and 6 hold the size)
            client.x = (map[5] / 2) << 4;
            client.y = 3 << 4;
        }
        client.hasPosition = true;
        client.mapId = mapId;
        client.layer = mapId << 4;
        client.inWorld = true;
        // the units it was shown on the map it leaves: leaving records, ahead of the new map's
        queueLeaving(client, new Hashtable());

        Body reply = new Body();
        reply.writeShort(client.layer);
        reply.writeShort(1);
        boolean inline = !client.stagesSent.contains(new Integer(mapId));
        client.stagesSent.addElement(new Integer(mapId));
        reply.writeBlob(buildPackage(mapId, map, client.x >> 4, client.y >> 4, inline));
        reply.writeBoolean(false);
        reply.writeBlob(client.flags);
        tasks.writeEnterWorld(reply, client);
        reply.writeInt((int) ((System.currentTimeMillis() - startTime) / 1000L));
        reply.writeByte(0);
        queue(client, 11, requestId, reply.bytes());
        // the look of each camp point, as an image of group 3 (11 sub 3) that the client caches
        int[][] points = tasks.campPoints(mapId);
        for (int i = 0; i < points.length; i++) {
            Body look = new Body();
            look.writeShort(points[i][0]);
            look.writeShort(3);
            look.writeBlob(readData("icon.pip"));
            queue(client, 11, 0, look.bytes());
        }
        tasks.afterEnter(client);
        System.out.println("  session " + client.session + " enters map " + mapId + " at tile " + (client.x >> 4) + "," + (client.y >> 4));
    }

    /**
     * The map package: "RPG", 0, total length, 4 unused bytes; then an unused short, the map id,
     * an unused string and byte, layer 0, the default tile; the entry table (the data files and
     * the map file as "map_0.m"); then the second table (the stage art) inline or, with variant 0,
     * left to the client's stage cache.
     */
    byte[] buildPackage(int mapId, byte[] map, int defX, int defY, boolean inline) throws IOException {
        Body body = new Body();
        body.writeShort(0);
        body.writeShort(mapId);
        body.writeUTF("");
        body.writeByte(0);
        body.writeByte(0);
        body.writeByte(defX);
        body.writeByte(defY);
        body.writeShort(PACKAGE_FILES.length + 1);
        for (int i = 0; i < PACKAGE_FILES.length; i++) {
            byte[] data = readData(PACKAGE_FILES[i]);
            body.writeUTF(PACKAGE_FILES[i]);
            body.writeShort(data.length);
            body.write(data);
        }
        body.writeUTF("map_0.m");
        body.writeShort(map.length);
        body.write(map);
        body.writeBoolean(inline);
        body.writeByte(0);
        if (inline) {
            body.writeShort(STAGE_FILES.length);
            for (int i = 0; i < STAGE_FILES.length; i++) {
                byte[] data = readData(STAGE_FILES[i]);
                body.writeUTF(STAGE_FILES[i]);
                body.writeShort(data.length);
                body.write(data);
            }
        }
        System.out.println("  stage table of map " + mapId + (inline ? " sent inline" : " left to the client's stage cache"));
        byte[] content = body.bytes();
        Body pkg = new Body();
        pkg.write(new byte[] {'R', 'P', 'G', 0});
        pkg.writeInt(12 + content.length);
        pkg.writeInt(0);
        pkg.write(content);
        return pkg.bytes();
    }

    /**
     * Unit updates (message 12) for this client: a full record for each other player on its map
     * it has not been sent yet, a short one for each that moved, and a leaving record for each it
     * was sent that is gone or on another map.
     */
    void queueUnitUpdates(Client client, long now) throws IOException {
        if (!client.inWorld) {
            return;
        }
        Hashtable present = new Hashtable();
        for (Enumeration e = clients.elements(); e.hasMoreElements();) {
            Client other = (Client) e.nextElement();
            if (other == client || !other.inWorld || other.layer != client.layer || now - other.lastSeen > VISIBLE_MS) {
                continue;
            }
            Integer key = new Integer(other.session);
            present.put(key, other);
            int[] last = (int[]) client.seen.get(key);
            if (last == null) {
                queue(client, 12, 0, unitRecord(other, 1));
            } else if (last[0] != other.layer || last[1] != other.x || last[2] != other.y) {
                queue(client, 12, 0, unitRecord(other, 0));
            } else {
                continue;
            }
            client.seen.put(key, new int[] {other.layer, other.x, other.y});
        }
        queueLeaving(client, present);
    }

    /** A leaving record (message 12, flag 2) for each unit this client was sent that is not present. */
    void queueLeaving(Client client, Hashtable present) throws IOException {
        Vector gone = new Vector();
        for (Enumeration e = client.seen.keys(); e.hasMoreElements();) {
            Object key = e.nextElement();
            if (!present.containsKey(key)) {
                gone.addElement(key);
            }
        }
        for (int i = 0; i < gone.size(); i++) {
            Integer key = (Integer) gone.elementAt(i);
            Client unit = (Client) clients.get(key);
            if (unit == null) {
                unit = new Client();
                unit.session = key.intValue();
            }
            queue(client, 12, 0, unitRecord(unit, 2));
            client.seen.remove(key);
        }
    }

    /** The unit record (README, record layouts): the unit id is the session id. */
    byte[] unitRecord(Client unit, int flags) throws IOException {
        Body b = new Body();
        b.writeInt(unit.session);
        b.writeByte(flags);
        b.writeShort(unit.layer);
        b.writeShort(unit.x);
        b.writeShort(unit.y);
        b.writeByte(unit.direction);
        b.writeShort(2);
        b.writeShort(0);
        if ((flags & 1) != 0) {
            b.writeUTF("\u73a9\u5bb6" + unit.session);
            b.writeByte(1);
            b.writeByte(0);
            b.writeBoolean(false);
            b.writeInt(0);
            b.writeShort(0);
        }
        return b.bytes();
    }

    /** A client no longer shown to others (VISIBLE_MS) leaves his party; after DROP_MS it is dropped. */
    void dropIdle(long now) throws IOException {
        Vector idle = new Vector();
        for (Enumeration e = clients.elements(); e.hasMoreElements();) {
            Client c = (Client) e.nextElement();
            if (now - c.lastSeen > VISIBLE_MS) {
                social.leave(new Integer(c.session));
            }
            if (now - c.lastSeen > DROP_MS) {
                idle.addElement(c);
            }
        }
        for (int i = 0; i < idle.size(); i++) {
            Client c = (Client) idle.elementAt(i);
            clients.remove(new Integer(c.session));
            System.out.println("session " + c.session + " dropped (idle)");
        }
    }

    void queue(Client client, int id, int requestId, byte[] body) throws IOException {
        Body frame = new Body();
        frame.writeShort(id);
        frame.writeInt(requestId);
        frame.writeInt(body.length);
        frame.write(body);
        client.outbox.addElement(frame.bytes());
        System.out.println("send session " + client.session + " msg " + id + " req " + requestId + " len " + body.length);
    }

    File mapFile(int mapId) {
        return new File(dataDir, "map_" + mapId + ".m");
    }

    /**
     * The map file read up to its camp points: the header (byte mode, int, byte width, byte
     * height, UTF name), the run-length coded tiles and the NPC spawns are skipped.
     */
    DataInputStream mapAtCampPoints(int mapId) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(readAll(new FileInputStream(mapFile(mapId)))));
        in.skipBytes(7);
        in.readUTF();
        in.skipBytes(in.readShort());
        in.skipBytes(in.readShort() * 3);
        return in;
    }

    byte[] readData(String name) throws IOException {
        return readAll(new FileInputStream(new File(dataDir, name)));
    }

    static byte[] readBlob(DataInputStream in) throws IOException {
        byte[] data = new byte[in.readInt()];
        in.readFully(data);
        return data;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    /** A message body written big-endian; writeBlob is the wire's byte[] (int length + bytes). */
    static class Body extends DataOutputStream {
        Body() {
            super(new ByteArrayOutputStream());
        }

        void writeBlob(byte[] data) throws IOException {
            writeInt(data.length);
            write(data);
        }

        byte[] bytes() {
            return ((ByteArrayOutputStream) out).toByteArray();
        }
    }
}
