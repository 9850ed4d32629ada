package gameserver;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The stand-in server's NPC tasks, gather point and server-opened panels. Each client has its own
 * task states (2 new, 1 accepted, 3 done), taken from what it sends: accepting a task asks for its
 * script (11 sub 2), gathering sends 95 and 97, the guard's menu answers with 258, invitations
 * and answers come as 40/41 and 63/64. Panels go out as message 240 (byte panel type, then its
 * fields; QueuedAction.receive in the client reads them).
 */
class Tasks {
    /** Task id, giving NPC, title and text lines. */
    static final int[] TASK_IDS = {1, 2};
    static final int[] TASK_NPCS = {101, 201};
    static final String[] TITLES = {"采集草药", "守卫的考验"};
    static final String[][] TEXTS = {
        {"村子东边长着草药。", "去采集一份草药，我会记下你的功劳。"},
        {"想过这道门，先让我看看你的身手。", "去一号地图的营地打一场，再来找我。"}};
    /** The gather point of map 1: its id (kind bits 13-15 = 2, as message 80 reads them). */
    static final int GATHER_ID = (2 << 13) | 1;
    static final int GATHER_MAP = 1;
    /** A pickup of the same map (kind 2), whose art the client asks for (11 sub 4). */
    static final int PICKUP_ID = (2 << 13) | 2;

    /** Per client: task states (session -> int[] by task index) and what it is waiting for. */
    final Hashtable states = new Hashtable();
    final Hashtable gathered = new Hashtable();
    /** Invited session -> inviting session, for the team request (40/41) and the duel (63/64). */
    final Hashtable teamInvites = new Hashtable();
    final Hashtable duels = new Hashtable();
    /** Sessions whose battle at a camp point has not been answered yet. */
    final Hashtable battles = new Hashtable();
    /** Sessions whose last report found them on a camp point. */
    final Hashtable onCampPoint = new Hashtable();
    final GameServer server;

    Tasks(GameServer server) {
        this.server = server;
    }

    int[] states(GameServer.Client client) {
        int[] s = (int[]) states.get(new Integer(client.session));
        if (s == null) {
            s = new int[] {2, 2};
            states.put(new Integer(client.session), s);
        }
        return s;
    }

    /** The enter-world task part: the task list bytes, then the active task ids and titles. */
    void writeEnterWorld(GameServer.Body reply, GameServer.Client client) throws IOException {
        reply.writeBlob(taskList(client));
        reply.writeShort(0);
        int[] s = states(client);
        int active = 0;
        for (int i = 0; i < s.length; i++) {
            active += s[i] != 2 ? 1 : 0;
        }
        reply.writeShort(active);
        for (int i = 0; i < s.length; i++) {
            if (s[i] != 2) {
                reply.writeShort(TASK_IDS[i]);
            }
        }
        reply.writeShort(active);
        for (int i = 0; i < s.length; i++) {
            if (s[i] != 2) {
                reply.writeUTF(TITLES[i]);
            }
        }
    }

    /** Task list record: byte count; int npc, short id, bool done, byte kind, UTF title, short state, u8 n, n x UTF. */
    byte[] taskList(GameServer.Client client) throws IOException {
        int[] s = states(client);
        GameServer.Body b = new GameServer.Body();
        b.writeByte(TASK_IDS.length);
        for (int i = 0; i < TASK_IDS.length; i++) {
            b.writeInt(TASK_NPCS[i]);
            b.writeShort(TASK_IDS[i]);
            b.writeBoolean(s[i] == 3);
            b.writeByte(0);
            b.writeUTF(TITLES[i]);
            b.writeShort(s[i]);
            b.writeByte(TEXTS[i].length);
            for (int k = 0; k < TEXTS[i].length; k++) {
                b.writeUTF(TEXTS[i][k]);
            }
        }
        return b.bytes();
    }

    /**
     * After a map entry: the gather point is shown (80) on its map unless this client took it, and
     * so is the pickup beside it.
     */
    void afterEnter(GameServer.Client client) throws IOException {
        if (client.mapId == GATHER_MAP) {
            GameServer.Body b = new GameServer.Body();
            b.writeShort(2);
            b.writeByte(gathered.containsKey(new Integer(client.session)) ? 0 : 1);
            b.writeInt(GATHER_ID);
            b.writeInt(0);
            b.writeByte(1);
            b.writeInt(PICKUP_ID);
            b.writeInt(0);
            server.queue(client, 80, 0, b.bytes());
        }
    }

    /** 11 sub 2 (short task id): the client accepted the task; answer with its script. */
    void accept(GameServer.Client client, int requestId, DataInputStream body) throws IOException {
        int taskId = body.readShort();
        int i = index(taskId);
        if (i < 0) {
            return;
        }
        int[] s = states(client);
        if (s[i] == 2) {
            s[i] = 1;
        }
        GameServer.Body scene = new GameServer.Body();
        scene.writeShort(taskId);
        scene.writeUTF(TITLES[i]);
        scene.writeByte(0);
        GameServer.Body reply = new GameServer.Body();
        reply.writeShort(taskId);
        reply.writeShort(2);
        reply.writeBlob(scene.bytes());
        server.queue(client, 11, requestId, reply.bytes());
        if (taskId == 1) {
            panel(client, 1, npcText(TASK_NPCS[i], "草药就在村子东边，采好了我自然知道。"));
        } else {
            guardMenu(client);
        }
    }

    /**
     * The guard's menu (panel 19): each other player on the map (a duel, and a team invitation),
     * and the other panels.
     */
    void guardMenu(GameServer.Client client) throws IOException {
        GameServer.Body b = new GameServer.Body();
        b.writeUTF("选择对手");
        int players = 0;
        for (Enumeration e = server.clients.elements(); e.hasMoreElements();) {
            GameServer.Client other = (GameServer.Client) e.nextElement();
            players += other != client && other.inWorld && other.layer == client.layer ? 1 : 0;
        }
        b.writeByte(3 + players * 2);
        for (Enumeration e = server.clients.elements(); e.hasMoreElements();) {
            GameServer.Client other = (GameServer.Client) e.nextElement();
            if (other != client && other.inWorld && other.layer == client.layer) {
                b.writeUTF("玩家" + other.session);
                b.writeUTF("duel " + other.session);
                b.writeUTF("邀请玩家" + other.session + "入队");
                b.writeUTF("team " + other.session);
            }
        }
        b.writeUTF("问路");
        b.writeUTF("ask");
        b.writeUTF("留言");
        b.writeUTF("note");
        b.writeUTF("查看");
        b.writeUTF("ui");
        panel(client, 19, b.bytes());
    }

    /** 258 with int -1: the choice of the guard's menu. */
    void choice(GameServer.Client client, DataInputStream body) throws IOException {
        if (body.readInt() != -1) {
            return;
        }
        String choice = body.readUTF();
        GameServer.Body b = new GameServer.Body();
        if (choice.startsWith("duel ")) {
            GameServer.Client other = (GameServer.Client) server.clients.get(Integer.valueOf(choice.substring(5)));
            if (other != null) {
                duels.put(new Integer(other.session), new Integer(client.session));
                b.writeInt(client.session);
                b.writeUTF("玩家" + client.session + "向你发起决斗");
                panel(other, 10, b.bytes());
            }
        } else if (choice.startsWith("team ")) {
            invite(client, (GameServer.Client) server.clients.get(Integer.valueOf(choice.substring(5))));
        } else if (choice.equals("ask")) {
            b.writeInt(2);
            b.writeUTF("你要去哪里？\n1.一号地图\n2.二号地图");
            panel(client, 3, b.bytes());
        } else if (choice.equals("note")) {
            b.writeUTF("给守卫留言");
            panel(client, 12, b.bytes());
        } else if (choice.equals("ui")) {
            b.writeUTF("ui_gamemenu");
            b.writeUTF("");
            panel(client, 17, b.bytes());
        }
    }

    /**
     * The status (12): a report that first finds the player on a camp point of its map starts a
     * battle there (the client opens its battle entry on that step). The stand-in runs no battles,
     * so once the client shows its battle screen or UI (state 18 or 10) the battle ends with error
     * 50 (empty text), and counts as the guard's test (task 2) when that task is accepted.
     */
    void status(GameServer.Client client, DataInputStream body) throws IOException {
        body.readBoolean();
        int state = body.readByte();
        Integer key = new Integer(client.session);
        if (!onCampPoint(client)) {
            onCampPoint.remove(key);
        } else if (onCampPoint.put(key, key) == null) {
            battles.put(key, client);
        }
        if ((state == 18 || state == 10) && battles.remove(key) != null) {
            GameServer.Body b = new GameServer.Body();
            b.writeUTF("");
            server.queue(client, 50, 0, b.bytes());
            done(client, 1);
        }
    }

    /** Whether the player's box (one tile wide, bottom edge at y) overlaps a camp point's tile. */
    boolean onCampPoint(GameServer.Client client) throws IOException {
        int[][] points = campPoints(client.mapId);
        for (int i = 0; i < points.length; i++) {
            int x = points[i][1];
            int y = points[i][2];
            if (client.x < x + 16 && x < client.x + 16 && client.y - 16 < y + 16 && y < client.y) {
                return true;
            }
        }
        return false;
    }

    /**
     * The camp points {id, x, y} of a map file (short id, short x, short y in pixels, byte level,
     * byte n, n x 2 bytes).
     */
    int[][] campPoints(int mapId) throws IOException {
        DataInputStream in = server.mapAtCampPoints(mapId);
        int[][] points = new int[in.readShort()][];
        for (int i = 0; i < points.length; i++) {
            points[i] = new int[] {in.readShort(), in.readShort(), in.readShort()};
            in.readByte();
            in.skipBytes(in.readByte() * 2);
        }
        return points;
    }

    /** 95 (int point id): the gather may start while the point is there for this client. */
    void gatherStart(GameServer.Client client, int requestId, DataInputStream body) throws IOException {
        int id = body.readInt();
        GameServer.Body b = new GameServer.Body();
        b.writeBoolean(id == GATHER_ID && client.mapId == GATHER_MAP && !gathered.containsKey(new Integer(client.session)));
        server.queue(client, 95, requestId, b.bytes());
    }

    /**
     * 97 (int point id, int time): the gather is done. The point is taken, the rewards and the
     * effect panels open, and an accepted task 1 is done (230 to the village head).
     */
    void gatherDone(GameServer.Client client, DataInputStream body) throws IOException {
        if (body.readInt() != GATHER_ID || gathered.put(new Integer(client.session), client) != null) {
            return;
        }
        afterEnter(client);
        GameServer.Body b = new GameServer.Body();
        b.writeInt(3000);
        b.writeByte(1);
        b.writeShort(23);
        b.writeInt(20);
        b.writeByte(1);
        b.writeUTF("草药 x1");
        panel(client, 4, b.bytes());
        panel(client, 18, new byte[0]);
        done(client, 0);
    }

    /** An accepted task (by index) is done: 230 to its NPC. */
    void done(GameServer.Client client, int i) throws IOException {
        int[] s = states(client);
        if (s[i] == 1) {
            s[i] = 3;
            GameServer.Body t = new GameServer.Body();
            t.writeShort(TASK_IDS[i]);
            t.writeInt(TASK_NPCS[i]);
            t.writeInt(TASK_NPCS[i]);
            t.writeBoolean(true);
            t.writeByte(1);
            t.writeShort(3);
            t.writeByte(0);
            server.queue(client, 230, 0, t.bytes());
        }
    }

    /** 40 (int team, int 0, UTF "", int player): the invited player gets the team request. */
    void teamInvite(GameServer.Client client, DataInputStream body) throws IOException {
        body.readInt();
        body.readInt();
        body.readUTF();
        invite(client, (GameServer.Client) server.clients.get(new Integer(body.readInt())));
    }

    /** The team invitation of 40 or of the guard's menu: the invited player gets the team request (panel 11). */
    void invite(GameServer.Client client, GameServer.Client other) throws IOException {
        if (other != null) {
            teamInvites.put(new Integer(other.session), new Integer(client.session));
            GameServer.Body b = new GameServer.Body();
            b.writeUTF("玩家" + client.session + "邀请你加入队伍");
            panel(other, 11, b.bytes());
        }
    }

    /** 41 (int team, byte 0 yes / 1 no, UTF reason): the inviter is told the answer. */
    void teamAnswer(GameServer.Client client, DataInputStream body) throws IOException {
        body.readInt();
        int answer = body.readByte();
        String reason = body.readUTF();
        answer(client, teamInvites, answer == 0 ? "同意了组队邀请" : "拒绝了组队邀请" + reason);
    }

    /** 64 (int requester, short level) accepts, 63 (byte 0, UTF text, int requester) refuses a duel. */
    void duelAnswer(GameServer.Client client, int id, DataInputStream body) throws IOException {
        answer(client, duels, id == 64 ? "接受了决斗" : body.readByte() == 0 ? body.readUTF() : "");
    }

    void answer(GameServer.Client client, Hashtable pending, String text) throws IOException {
        Integer from = (Integer) pending.remove(new Integer(client.session));
        GameServer.Client inviter = from == null ? null : (GameServer.Client) server.clients.get(from);
        if (inviter != null) {
            GameServer.Body b = new GameServer.Body();
            b.writeByte(3);
            b.writeUTF("玩家" + client.session + text);
            panel(inviter, 2, b.bytes());
        }
    }

    byte[] npcText(int npc, String text) throws IOException {
        GameServer.Body b = new GameServer.Body();
        b.writeInt(npc);
        b.writeUTF(text);
        return b.bytes();
    }

    /** Message 240: byte panel type (the client's queue type), then its fields. */
    void panel(GameServer.Client client, int type, byte[] fields) throws IOException {
        GameServer.Body b = new GameServer.Body();
        b.writeByte(type);
        b.write(fields);
        server.queue(client, 240, 0, b.bytes());
    }

    static int index(int taskId) {
        for (int i = 0; i < TASK_IDS.length; i++) {
            if (TASK_IDS[i] == taskId) {
                return i;
            }
        }
        return -1;
    }
}
