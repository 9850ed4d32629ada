package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * Through the running MIDlet and the stand-in server: talking to the village
 * head and accepting his task, gathering, the server-opened panels with their keys and answers;
 * and the 20-task limit of accepting a task.
 */
public class NpcTaskTest {
    static final int FIRE = -5;
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;
    static final int DOWN = -2;
    static final int RIGHT = -4;

    static boolean head(final int type) {
        try {
            return ((QueuedAction) QueuedAction.queue.elementAt(0)).type == type;
        } catch (RuntimeException e) {
            return false;
        }
    }

    static GameHarness.Condition headIs(final int type) {
        return new GameHarness.Condition() {
            public boolean holds() {
                return head(type);
            }
        };
    }

    /** Back to the start spot, and every panel closed (soft right, then FIRE pages text on). */
    static void restore(int x, int y) throws Exception {
        standAt(x, y, (byte) 1);
        for (int i = 0; i < 40 && QueuedAction.queue.size() > 0; i++) {
            GameHarness.press(head(1) || head(2) || head(4) ? FIRE : SOFT_RIGHT);
        }
        assertEquals(0, QueuedAction.queue.size());
    }

    /** A panel message (240) as the server sends it, delivered to the client's inbox. */
    static void deliver(int type, Object[] fields) throws Exception {
        Object[] message = new Object[fields.length + 1];
        message[0] = new Byte((byte) type);
        System.arraycopy(fields, 0, message, 1, fields.length);
        Display2.dispatch(new MessageWriter((short) 240, 0, GameHarness.body(message)));
    }

    /** Stands the player at x, y facing the way given. */
    static void standAt(int x, int y, byte direction) {
        GameState.player.path = null;
        GameState.player.direction = direction;
        GameState.player.x = x;
        GameState.player.y = y;
    }

    @Test
    public void talkToTheVillageHeadAndAcceptHisTask() throws Exception {
        GameHarness.start();
        int x = GameState.player.x, y = GameState.player.y;
        Mission head = GameState.findSprite(101);
        // just above him, then a step down into him
        standAt(head.posX, head.posY - 8, (byte) 1);
        GameHarness.press(DOWN);
        assertTrue("和村长对话?", GameHarness.waitFor(headIs(6), 3000));
        GameHarness.press(FIRE);
        assertTrue("task list", GameHarness.waitFor(headIs(16), 2000));
        assertEquals(2, head.getTasks()[0].state);
        GameHarness.press(FIRE);
        assertTrue("task detail", GameHarness.waitFor(headIs(13), 2000));
        Thread.sleep(2100);
        GameHarness.press(SOFT_LEFT);
        // the server's answer to the accept: the task script, stored in the flag store
        assertTrue(GameHarness.waitFor(new GameHarness.Condition() {
            public boolean holds() {
                return GameState.flagStore.contains(1, true);
            }
        }, 5000));
        assertEquals(1, GameState.findTask((short) 1, true).state);
        assertTrue(GameState.taskSlot((short) 1) >= 0);
        // the answer landed: his task list is shown again instead of "please wait"
        assertTrue(GameHarness.waitFor(new GameHarness.Condition() {
            public boolean holds() {
                return QueuedAction.activeTaskSlot == -1;
            }
        }, 2000));
        restore(x, y);
    }

    @Test
    public void gatherTheHerb() throws Exception {
        GameHarness.start();
        int x = GameState.player.x, y = GameState.player.y;
        // left of the point, then a step right into it
        standAt(GameState.dropChances[0][1] - 24, GameState.dropChances[0][2] + 16, (byte) 3);
        GameHarness.press(RIGHT);
        assertTrue("gather prompt", GameHarness.waitFor(headIs(7), 3000));
        GameHarness.press(FIRE);
        assertTrue("the server starts it (95)", GameHarness.waitFor(new GameHarness.Condition() {
            public boolean holds() {
                return GameState.gatherStarted;
            }
        }, 3000));
        // after 5 s the progress sends 97: the point is gone and the rewards panel opens
        assertTrue(GameHarness.waitFor(headIs(4), 9000));
        assertEquals(0, GameState.dropChances[0][6]);
        restore(x, y);
    }

    @Test
    public void aDoneTaskMarksItsNpcWithoutAnException() throws Exception {
        GameHarness.start();
        Mission head = GameState.findSprite(101);
        Objective done = new Objective();
        done.state = 3;
        head.items.addElement(done);
        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setErr(new PrintStream(printed, true));
        try {
            head.drawOverlay(Image.createImage(176, 208).getGraphics());
        } finally {
            System.setErr(err);
            head.items.removeElement(done);
        }
        assertEquals("", printed.toString());
    }

    @Test
    public void steppingOntoTheCampPointOpensItsBattleThatEndsWithTheServersError() throws Exception {
        GameHarness.start();
        int x = GameState.player.x, y = GameState.player.y;
        // left of map 1's camp point, then walking right onto it queues its battle entry (5):
        // the battle screen (18) and its UI with "1|index"
        Effect point = GameState.sprites[0];
        standAt(point.posX - 24, point.posY + 16, (byte) 3);
        GameState.instance.keyPressed(RIGHT);
        assertTrue(GameHarness.waitFor(new GameHarness.Condition() {
            public boolean holds() {
                return GameState.connection != null && GameState.connection.screenType == 18;
            }
        }, 3000));
        GameState.instance.keyReleased(RIGHT);
        assertEquals("1|0", Settings.getString("ui_parameter"));
        assertTrue(point.entered);
        // the stand-in answers with error 50, which closes the screen
        assertTrue(GameHarness.waitFor(headIs(2), 5000));
        assertEquals("\u6218\u6597\u5f02\u5e38......", ((QueuedAction) QueuedAction.queue.elementAt(0)).payload[0]);
        assertEquals(null, GameState.connection);
        assertTrue(UiEventSender.isBusy());
        restore(x, y);
        for (int i = 0; i < 5 && UiEventSender.isBusy(); i++) {
            GameHarness.press(SOFT_RIGHT);
        }
        assertFalse(UiEventSender.isBusy());
    }

    @Test
    public void numberedDialogKeys() throws Exception {
        GameHarness.start();
        int x = GameState.player.x, y = GameState.player.y;
        deliver(3, new Object[] { new Integer(10), "1.a\n2.b\n3.c\n4.d\n5.e\n6.f\n7.g\n8.h\n9.i\n10.j" });
        assertTrue(GameHarness.waitFor(headIs(3), 2000));
        GameHarness.press('0');
        assertEquals(10, GameState.dialogResult);
        deliver(3, new Object[] { new Integer(3), "1.a\n2.b\n3.c" });
        assertTrue(GameHarness.waitFor(headIs(3), 2000));
        GameHarness.press('0');
        assertTrue("no tenth option", head(3));
        GameHarness.press('3');
        assertEquals(3, GameState.dialogResult);
        restore(x, y);
    }

    @Test
    public void duelAndTeamAnswersReachTheAsker() throws Exception {
        GameHarness.start();
        int x = GameState.player.x, y = GameState.player.y;
        Integer self = new Integer(Display2.getSessionId());
        // the guard's menu choice (258) asks this very player for a duel: '1' is no answer,
        // '9' accepts (64)
        GameState.sendPacket((short) 258, new Object[] { new Integer(-1), "duel " + self, new Short((short) 0), new Short((short) 0) }, false, false);
        assertTrue(GameHarness.waitFor(headIs(10), 3000));
        GameHarness.press('1');
        assertTrue(head(10));
        GameHarness.press('9');
        assertTrue("the answer comes back", GameHarness.waitFor(headIs(2), 3000));
        assertEquals("玩家" + self + "接受了决斗", ((QueuedAction) QueuedAction.queue.elementAt(0)).payload[0]);
        restore(x, y);
        // a team invitation (40) to this player: '2' says no (41)
        GameState.sendPacket((short) 40, new Object[] { new Integer(0), new Integer(0), "", self }, false, false);
        assertTrue(GameHarness.waitFor(headIs(11), 3000));
        GameHarness.press('2');
        assertTrue(GameHarness.waitFor(headIs(2), 3000));
        assertEquals("玩家" + self + "拒绝了组队邀请", ((QueuedAction) QueuedAction.queue.elementAt(0)).payload[0]);
        restore(x, y);
    }

    @Test
    public void atMostTwentyTasks() throws Exception {
        GameHarness.start();
        java.util.Vector saved = (java.util.Vector) GameState.activeTasks.clone();
        try {
            while (GameState.activeTasks.size() < 20) {
                Objective filler = new Objective();
                filler.taskId = (short) (900 + GameState.activeTasks.size());
                GameState.activeTasks.addElement(filler);
            }
            assertFalse(GameState.acceptTask(950, "x", true));
            assertEquals(-1, GameState.taskSlot((short) 950));
            GameState.activeTasks.removeElementAt(19);
            assertTrue(GameState.acceptTask(950, "x", true));
            assertEquals(19, GameState.taskSlot((short) 950));
        } finally {
            GameState.activeTasks.removeAllElements();
            for (int i = 0; i < saved.size(); i++) {
                GameState.activeTasks.addElement(saved.elementAt(i));
            }
        }
    }
}
