package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.Test;

/**
 * Other players and the party, chat, quick keys, run in the MIDlet against the
 * stand-in server. A second player is a plain HTTP client of the same server (OtherPlayer).
 */
public class SocialTest {
    static final int FIRE = -5, RIGHT = -4, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    @Before
    public void start() throws Exception {
        GameHarness.start();
    }

    /** Another player appears and walks, the party forms, following, act alone, leaving. */
    @Test
    public void otherPlayerJoinsThePartyAndIsFollowed() throws Exception {
        final OtherPlayer other = new OtherPlayer();
        int homeX = GameState.player.x, homeY = GameState.player.y;
        other.enter(1);
        other.moveTo(112, 96);
        assertTrue(until(new GameHarness.Condition() {
            public boolean holds() {
                TextSource unit = GameState.getActor(other.session);
                return unit != null && unit.y == 96;
            }
        }));
        // the other player invites; '1' answers the team request yes (41): the server forms the party
        other.send(40, new Object[] {0, 0, "", Display2.getSessionId()});
        assertTrue(until(new GameHarness.Condition() {
            public boolean holds() {
                return QueuedAction.queue.size() > 0;
            }
        }));
        GameHarness.press('1');
        assertTrue(until(new GameHarness.Condition() {
            public boolean holds() {
                return GameState.autoMode && GameState.activeList.size() == 2;
            }
        }));
        assertFalse(GameState.manualMode);
        assertEquals(1, GameState.followMode);
        assertEquals(other.session, ((TextSource) GameState.activeList.elementAt(0)).memberId);
        // following: the player trails the leader, and jumps to it when far behind
        other.moveTo(112, 272);
        final int[] lastY = {GameState.player.y, 0};
        assertTrue(until(new GameHarness.Condition() {
            public boolean holds() {
                int y = GameState.player.y;
                lastY[1] = Math.max(lastY[1], y - lastY[0]);
                lastY[0] = y;
                return Math.abs(y - 256) <= 2;
            }
        }));
        assertTrue("jumped", lastY[1] > 64);
        // in auto mode '1' opens the bag
        GameHarness.press('1');
        assertEquals("\u80cc\u5305", UiEventSender.openName);
        GameHarness.press(SOFT_RIGHT);
        // soft key right acts alone (44 byte 0), the follow button (touch 10) follows again
        GameHarness.press(SOFT_RIGHT);
        assertTrue(until(new GameHarness.Condition() {
            public boolean holds() {
                return GameState.followMode == 0;
            }
        }));
        int w = Display2.charWidth * 4 + 10, h = Display2.fontHeight + 10;
        tap(GameState.screenWidth - w / 2, GameState.screenHeight - 3 - h / 2);
        assertTrue(until(new GameHarness.Condition() {
            public boolean holds() {
                return GameState.followMode == 1;
            }
        }));
        // the leader leaves: the party ends, then the other player goes to map 2 and is gone
        other.send(44, new Object[] {0, 0, (byte) 2});
        assertTrue(until(new GameHarness.Condition() {
            public boolean holds() {
                return !GameState.autoMode && GameState.activeList.size() == 0 && GameState.followMode == 2;
            }
        }));
        other.enter(2);
        assertTrue(until(new GameHarness.Condition() {
            public boolean holds() {
                return GameState.getActor(other.session) == null;
            }
        }));
        // back to the start spot, standing
        GameState.player.setState((byte) 0, true);
        GameState.player.path = null;
        GameState.player.x = homeX;
        GameState.player.y = homeY;
    }

    /** '0' sends a line (72) that comes back to all; '#' replies to the last whisper. */
    @Test
    public void chatLinesGoOutAndComeBack() throws Exception {
        final OtherPlayer other = new OtherPlayer();
        other.enter(2);
        GameHarness.press('0');
        submitChatForm("\u5927\u5bb6\u597d", 0);
        assertTrue(until(new GameHarness.Condition() {
            public boolean holds() {
                return lastLine(0) != null && lastLine(0).text.equals("\u5927\u5bb6\u597d");
            }
        }));
        assertEquals(Display2.getSessionId(), lastLine(0).senderId);
        assertTrue(other.received(72, "\u5927\u5bb6\u597d"));
        // a whisper to this player, and the reply with '#'
        String me = "\u73a9\u5bb6" + Display2.getSessionId();
        other.send(72, new Object[] {0, me, 1, "\u5728\u5417"});
        assertTrue(until(new GameHarness.Condition() {
            public boolean holds() {
                return ("\u73a9\u5bb6" + other.session).equals(ChatMessage.lastWhisperer());
            }
        }));
        GameHarness.press('#');
        assertEquals("\u56de\u590d\u5bc6\u804a:\u73a9\u5bb6" + other.session, form().getTitle());
        submitChatForm("\u5728", 1);
        assertTrue(other.received(72, "\u5728"));
        // the chat log: '*', RIGHT to the whisper tab, DOWN to the whisper (not the last line), FIRE
        // opens the actions, DOWN (the log's selection stays) FIRE adds its sender as a friend (87)
        assertTrue(until(new GameHarness.Condition() {
            public boolean holds() {
                return lastLine(1) != null && lastLine(1).text.equals("\u5728");
            }
        }));
        ChatPanel.activeTab = 0;
        GameHarness.press('*');
        assertEquals(1, GameState.connection.kind);
        GameHarness.press(RIGHT);
        assertEquals(1, ChatPanel.activeTab);
        ChatPanel panel = GameState.connection.chatPanel;
        for (int i = 0; i < 60 && panel.selectedMessage.senderId != other.session; i++) {
            GameHarness.press(-2);
        }
        int selected = panel.selectedIndex;
        GameHarness.press(FIRE);
        GameHarness.press(-2);
        assertEquals(selected, panel.selectedIndex);
        GameHarness.press(FIRE);
        GameHarness.press('*');
        assertNull(GameState.connection);
        // the server's answer to 87 shows once the world runs again
        assertTrue(until(new GameHarness.Condition() {
            public boolean holds() {
                return ChatMessage.current != null && ChatMessage.current.text.endsWith("\u73a9\u5bb6" + other.session);
            }
        }));
        other.send(44, new Object[] {0, 0, (byte) 2});
    }

    /** The code drops an empty (blank) line: nothing is sent, so nothing comes back. */
    @Test
    public void blankChatLineIsNotSent() throws Exception {
        int before = linesFromMe();
        GameHarness.press('0');
        submitChatForm("   ", 0);
        Thread.sleep(2000);
        assertEquals(before, linesFromMe());
    }

    /** The quick keys outside a party, and FIRE on a selected player (quick menu). */
    @Test
    public void quickKeysOpenTheirMenus() throws Exception {
        String[] labels = {"ui_gamemenu", "\u5468\u56f4\u73a9\u5bb6", "\u4f11\u606f", "\u6539\u53d8\u79f0\u53f7", "ui_gamemenu"};
        int[] keys = {'1', '3', '5', '9', SOFT_LEFT};
        for (int i = 0; i < keys.length; i++) {
            GameHarness.press(keys[i]);
            assertEquals(labels[i], UiEventSender.openName);
            GameHarness.press(SOFT_RIGHT);
            assertNull(UiEventSender.openName);
        }
        boolean hidden = GameState.menuHidden;
        GameHarness.press('7');
        assertEquals(!hidden, GameState.menuHidden);
        GameHarness.press('7');
        final OtherPlayer other = new OtherPlayer();
        other.enter(1);
        // FIRE with another player's unit beside the player opens the quick menu on that unit
        other.moveTo(GameState.player.x + 16, GameState.player.y);
        assertTrue(until(new GameHarness.Condition() {
            public boolean holds() {
                return TextSource.selectedId == other.session;
            }
        }));
        GameHarness.press(FIRE);
        assertEquals("ui_quickmenu", UiEventSender.openName);
        assertEquals("\u73a9\u5bb6" + other.session, Settings.getString("qmTargetName"));
        assertEquals(1, Settings.getInt("qmTargetIsSameUnion"));
        GameHarness.press(SOFT_RIGHT);
        other.enter(2);
    }

    // ---- helpers

    static boolean until(GameHarness.Condition condition) throws InterruptedException {
        return GameHarness.waitFor(condition, 10000);
    }

    static int linesFromMe() {
        int n = 0;
        for (int i = 0; i < ChatMessage.logs[0].size(); i++) {
            n += ((ChatMessage) ChatMessage.logs[0].elementAt(i)).senderId == Display2.getSessionId() ? 1 : 0;
        }
        return n;
    }

    static ChatMessage lastLine(int tab) {
        Vector log = ChatMessage.logs[tab];
        return log.size() == 0 ? null : (ChatMessage) log.lastElement();
    }

    static Form form() throws InterruptedException {
        GameHarness.waitFor(new GameHarness.Condition() {
            public boolean holds() {
                return GameState.display.getCurrent() instanceof Form;
            }
        }, 3000);
        return (Form) GameState.display.getCurrent();
    }

    /** Types the text, picks the channel and presses the form's OK command, as its user would. */
    static void submitChatForm(String text, int channel) throws Exception {
        Form form = form();
        ((TextField) form.get(0)).setString(text);
        ((ChoiceGroup) form.get(1)).setSelectedIndex(channel, true);
        Method commands = javax.microedition.lcdui.Displayable.class.getDeclaredMethod("getCommands");
        Method listener = javax.microedition.lcdui.Displayable.class.getDeclaredMethod("getCommandListener");
        commands.setAccessible(true);
        listener.setAccessible(true);
        for (Object command : (Vector) commands.invoke(form)) {
            if (((Command) command).getCommandType() != Command.BACK) {
                ((CommandListener) listener.invoke(form)).commandAction((Command) command, form);
            }
        }
        Thread.sleep(300);
    }

    static void tap(int x, int y) throws InterruptedException {
        GameState.instance.pointerPressed(x, y);
        Thread.sleep(100);
        GameState.instance.pointerReleased(x, y);
        Thread.sleep(300);
    }

    /** A second player: a plain HTTP client of the stand-in server, speaking the README's wire format. */
    static class OtherPlayer {
        int session;
        int layer;
        final List<Object[]> inbox = new ArrayList<Object[]>();

        OtherPlayer() throws IOException {
            post(new byte[0][]);
        }

        void enter(int map) throws IOException {
            send(11, new Object[] {session, (short) -1, (short) 1, (short) map, (short) -1, (short) -1});
            layer = map << 4;
        }

        void moveTo(int x, int y) throws IOException {
            send(12, new Object[] {(short) layer, (short) x, (short) y, false, (byte) -1, 0});
        }

        /** Polls until a message of this id whose body ends with the text has arrived. */
        boolean received(int id, String text) throws Exception {
            for (int i = 0; i < 50; i++) {
                for (Object[] message : inbox) {
                    byte[] body = (byte[]) message[1];
                    byte[] tail = text.getBytes("UTF-8");
                    if ((Integer) message[0] == id && new String(body, "UTF-8").endsWith(new String(tail, "UTF-8"))) {
                        return true;
                    }
                }
                send(91, new Object[0]);
                Thread.sleep(200);
            }
            return false;
        }

        void send(int id, Object[] fields) throws IOException {
            byte[] body = GameHarness.body(fields);
            ByteArrayOutputStream frame = new ByteArrayOutputStream();
            DataOutputStream f = new DataOutputStream(frame);
            f.writeShort(id);
            f.writeInt(1);
            f.writeInt(body.length);
            f.write(body);
            post(new byte[][] {frame.toByteArray()});
        }

        void post(byte[][] frames) throws IOException {
            HttpURLConnection c = (HttpURLConnection) new URL(Display2.url).openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            OutputStream out = c.getOutputStream();
            new DataOutputStream(out).writeInt(session);
            for (byte[] frame : frames) {
                out.write(frame);
            }
            out.close();
            InputStream in = c.getInputStream();
            DataInputStream data = new DataInputStream(in);
            session = data.readInt();
            while (true) {
                int id = data.read();
                if (id < 0) {
                    break;
                }
                id = id << 8 | data.read();
                data.readInt();
                byte[] body = new byte[data.readInt()];
                data.readFully(body);
                inbox.add(new Object[] {id, body});
            }
            in.close();
        }
    }
}
