package gameserver;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The stand-in server's parties, chat relay and friend and block lists, all kept from what the
 * clients send. An accepted team request (41 after 40 or after the guard menu's invitation, Tasks)
 * puts both players in one party, the inviter leading; 44 sets a member's follow mode (0 alone,
 * 1 follow) or takes it out (2, as does a player no longer heard from; the leader leaving, or a
 * party left with one player, ends it). Every change sends each member the party state (44).
 * Chat lines (72) go to the clients of their channel as 72 (the client's ChatMessage fields); 87
 * keeps friends and blocks (a blocked player's lines are not delivered), 132 passes a
 * guild invitation on. Players are named "玩家" + session, as in their unit records.
 */
class Social {
    final GameServer server;
    int nextParty = 1;
    /** Party id -> Vector of member sessions (Integer), the leader first. */
    final Hashtable parties = new Hashtable();
    /** Session -> party id; session -> Boolean following. */
    final Hashtable partyOf = new Hashtable();
    final Hashtable following = new Hashtable();
    /** Session -> Vector of the names it made friends / blocked. */
    final Hashtable friends = new Hashtable();
    final Hashtable blocked = new Hashtable();

    Social(GameServer server) {
        this.server = server;
    }

    static String name(GameServer.Client client) {
        return "\u73a9\u5bb6" + client.session;
    }

    GameServer.Client byName(String name) {
        for (Enumeration e = server.clients.elements(); e.hasMoreElements();) {
            GameServer.Client c = (GameServer.Client) e.nextElement();
            if (name(c).equals(name)) {
                return c;
            }
        }
        return null;
    }

    /** 41 (int team, byte 0 yes / 1 no, UTF reason): a yes joins the inviter's party. */
    void teamAnswer(GameServer.Client client, DataInputStream body, Hashtable invites) throws IOException {
        body.readInt();
        Integer from = (Integer) invites.get(new Integer(client.session));
        GameServer.Client inviter = from == null ? null : (GameServer.Client) server.clients.get(from);
        if (body.readByte() != 0 || inviter == null || partyOf.containsKey(new Integer(client.session))) {
            return;
        }
        Integer id = (Integer) partyOf.get(from);
        if (id == null) {
            id = new Integer(nextParty++);
            Vector members = new Vector();
            members.addElement(from);
            parties.put(id, members);
            partyOf.put(from, id);
        }
        ((Vector) parties.get(id)).addElement(new Integer(client.session));
        partyOf.put(new Integer(client.session), id);
        following.put(new Integer(client.session), Boolean.TRUE);
        sendParty(id);
    }

    /** 44 (int team, int 0, byte 0 act alone / 1 follow / 2 leave). */
    void follow(GameServer.Client client, DataInputStream body) throws IOException {
        body.readInt();
        body.readInt();
        int mode = body.readByte();
        Integer key = new Integer(client.session);
        Integer id = (Integer) partyOf.get(key);
        if (id == null) {
            server.queue(client, 44, 0, noParty());
            return;
        }
        if (mode == 2) {
            leave(key);
            return;
        }
        following.put(key, mode == 1 ? Boolean.TRUE : Boolean.FALSE);
        sendParty(id);
    }

    /**
     * Takes a player out of his party (44 mode 2, or a player no longer heard from): the leader
     * leaving, or a party left with one player, ends it.
     */
    void leave(Integer key) throws IOException {
        Integer id = (Integer) partyOf.get(key);
        if (id == null) {
            return;
        }
        Vector members = (Vector) parties.get(id);
        if (members.indexOf(key) == 0 || members.size() <= 2) {
            for (int i = 0; i < members.size(); i++) {
                Integer member = (Integer) members.elementAt(i);
                partyOf.remove(member);
                following.remove(member);
                GameServer.Client c = (GameServer.Client) server.clients.get(member);
                if (c != null) {
                    server.queue(c, 44, 0, noParty());
                    if (!member.equals(key)) {
                        notice(c, "\u961f\u4f0d\u5df2\u89e3\u6563");
                    }
                }
            }
            parties.remove(id);
            return;
        }
        members.removeElement(key);
        partyOf.remove(key);
        following.remove(key);
        GameServer.Client client = (GameServer.Client) server.clients.get(key);
        if (client != null) {
            server.queue(client, 44, 0, noParty());
        }
        sendParty(id);
    }

    byte[] noParty() throws IOException {
        GameServer.Body b = new GameServer.Body();
        b.writeInt(-1);
        b.writeInt(-1);
        b.writeByte(2);
        return b.bytes();
    }

    /** Message 44 to each member: party id, leader, the member's follow mode, the members. */
    void sendParty(Integer id) throws IOException {
        Vector members = (Vector) parties.get(id);
        for (int i = 0; i < members.size(); i++) {
            GameServer.Client to = (GameServer.Client) server.clients.get(members.elementAt(i));
            if (to == null) {
                continue;
            }
            GameServer.Body b = new GameServer.Body();
            b.writeInt(id.intValue());
            b.writeInt(((Integer) members.elementAt(0)).intValue());
            b.writeByte(i == 0 ? 2 : following.get(members.elementAt(i)) == Boolean.TRUE ? 1 : 0);
            b.writeByte(members.size());
            for (int j = 0; j < members.size(); j++) {
                GameServer.Client member = (GameServer.Client) server.clients.get(members.elementAt(j));
                if (member == null) {
                    member = new GameServer.Client();
                    member.session = ((Integer) members.elementAt(j)).intValue();
                }
                b.write(server.unitRecord(member, 1));
                b.writeBoolean(following.get(members.elementAt(j)) == Boolean.TRUE);
            }
            server.queue(to, 44, 0, b.bytes());
        }
    }

    /**
     * 72 (int 0, UTF whisper target, int channel, UTF text): 0 goes to every player in the world,
     * 1 to the named player and back to the sender, 3 to the sender's party; 2 (guild) finds no
     * guild here. A line is not delivered to a player who blocked its sender.
     */
    void chat(GameServer.Client client, DataInputStream body) throws IOException {
        body.readInt();
        String target = body.readUTF();
        int channel = body.readInt();
        String text = body.readUTF();
        Vector to = new Vector();
        GameServer.Client other = null;
        if (channel == 0) {
            for (Enumeration e = server.clients.elements(); e.hasMoreElements();) {
                GameServer.Client c = (GameServer.Client) e.nextElement();
                if (c.inWorld) {
                    to.addElement(c);
                }
            }
        } else if (channel == 1) {
            other = byName(target);
            if (other == null) {
                notice(client, target + "\u4e0d\u5728\u7ebf");
                return;
            }
            to.addElement(other);
            to.addElement(client);
        } else if (channel == 3 && partyOf.containsKey(new Integer(client.session))) {
            Vector members = (Vector) parties.get(partyOf.get(new Integer(client.session)));
            for (int i = 0; i < members.size(); i++) {
                Object c = server.clients.get(members.elementAt(i));
                if (c != null) {
                    to.addElement(c);
                }
            }
        } else {
            notice(client, channel == 3 ? "\u4f60\u8fd8\u6ca1\u6709\u961f\u4f0d" : "\u4f60\u8fd8\u6ca1\u6709\u5e2e\u4f1a");
            return;
        }
        for (int i = 0; i < to.size(); i++) {
            GameServer.Client c = (GameServer.Client) to.elementAt(i);
            if (!listHas(blocked, c, name(client))) {
                line(c, channel, client.session, name(client), other == null ? -1 : other.session, other == null ? "" : name(other), text);
            }
        }
    }

    /**
     * 87 (byte 1 friend / 2 block, UTF name, byte 1): kept in the sender's list, confirmed with a
     * notice and answered (87, empty) under the request's id. A friend request for a player who is
     * not connected (not heard from for VISIBLE_MS) is not answered: the client's timeout shows.
     */
    void friend(GameServer.Client client, int requestId, DataInputStream body) throws IOException {
        int op = body.readByte();
        String name = body.readUTF();
        GameServer.Client other = byName(name);
        if (op == 1 && (other == null || System.currentTimeMillis() - other.lastSeen > GameServer.VISIBLE_MS)) {
            System.out.println("  friend request for " + name + ", who is not connected: not answered");
            return;
        }
        Hashtable lists = op == 1 ? friends : blocked;
        Vector list = (Vector) lists.get(new Integer(client.session));
        if (list == null) {
            list = new Vector();
            lists.put(new Integer(client.session), list);
        }
        if (!list.contains(name)) {
            list.addElement(name);
        }
        notice(client, (op == 1 ? "\u5df2\u52a0\u4e3a\u597d\u53cb: " : "\u5df2\u5c4f\u853d: ") + name);
        server.queue(client, 87, requestId, new byte[0]);
    }

    /** 132 (UTF name, byte 4): the named player is told of the guild invitation. */
    void guildInvite(GameServer.Client client, DataInputStream body) throws IOException {
        GameServer.Client other = byName(body.readUTF());
        if (other != null) {
            notice(other, name(client) + "\u9080\u8bf7\u4f60\u52a0\u5165\u5e2e\u4f1a");
        }
    }

    boolean listHas(Hashtable lists, GameServer.Client owner, String name) {
        Vector list = (Vector) lists.get(new Integer(owner.session));
        return list != null && list.contains(name);
    }

    /** Message 72 to a client: channel, sender id and name, other player's id and name, text. */
    void line(GameServer.Client to, int channel, int senderId, String sender, int ownerId, String owner, String text) throws IOException {
        GameServer.Body b = new GameServer.Body();
        b.writeInt(channel);
        b.writeInt(senderId);
        b.writeUTF(sender);
        b.writeInt(ownerId);
        b.writeUTF(owner);
        b.writeUTF(text);
        server.queue(to, 72, 0, b.bytes());
    }

    /** A system notice (channel -1). */
    void notice(GameServer.Client to, String text) throws IOException {
        line(to, -1, -1, "", -1, "", text);
    }
}
