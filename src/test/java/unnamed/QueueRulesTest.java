/*
 * Tests the rules that the NPC, task and queue code depends on, each case checked through the
 * public static state it changes. Tests that change QueuedAction.queue, GameState.forcedRefresh,
 * the bag list or GameState.activeTasks save the old value first and put it back in a finally
 * block, so a failed assertion does not leak into other tests that share the running game.
 * GameHarness.start() has to run before any case that reads live game state, such as the player's
 * profile or the display font.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/** Rules the NPC, task and queue jobs rest on: queue priorities, task counts, the flag store. */
public class QueueRulesTest {
    @Test
    public void enqueueKeepsPrioritiesOneBattleAndPutsRewardsFirst() throws Exception {
        // a private queue, and the game loop told to leave the queue alone meanwhile
        Vector saved = QueuedAction.queue;
        int refresh = GameState.forcedRefresh;
        GameState.forcedRefresh = 0;
        QueuedAction.queue = new Vector();
        try {
            QueuedAction message = new QueuedAction(2, 3, 0);
            QueuedAction prompt = new QueuedAction(17, 1, 2);
            QueuedAction.enqueue(message);
            QueuedAction.enqueue(prompt);
            QueuedAction gather = new QueuedAction(7, 4, 0);
            QueuedAction.enqueue(gather);
            // priority 2 drops the priority-0 message, but a prompt (17) stays
            assertEquals(2, QueuedAction.queue.size());
            assertSame(prompt, QueuedAction.queue.elementAt(0));
            // At this point the queue holds just prompt and gather. The assertions below show that
            // enqueuing a battle entry drops the queued gather entry.
            QueuedAction battle = new QueuedAction(5, 1, 0);
            QueuedAction.enqueue(battle);
            // A second battle entry does not go in behind the first one, so the first battle entry
            // is still the last element.
            QueuedAction.enqueue(new QueuedAction(5, 1, 0));
            assertSame(battle, QueuedAction.queue.lastElement());
            assertFalse(QueuedAction.queue.contains(gather));
            QueuedAction rewards = new QueuedAction(4, 1, 0);
            QueuedAction.enqueue(rewards);
            // A rewards entry (type 4) goes to the front, ahead of the prompt that was first until
            // now.
            assertSame(rewards, QueuedAction.queue.elementAt(0));
            // While a battle entry is queued, isBlocked reports another battle entry as blocked.
            assertTrue(QueuedAction.isBlocked(new QueuedAction(5, 1, 0)));
        } finally {
            QueuedAction.queue = saved;
            GameState.forcedRefresh = refresh;
        }
    }

    /** The talk prompt (6), confirmed after its NPC is gone, opens nothing and closes. */
    @Test
    public void aTalkPromptWhoseNpcIsGoneJustCloses() throws Exception {
        GameHarness.start();
        Vector saved = QueuedAction.queue;
        int refresh = GameState.forcedRefresh;
        int target = GameState.selectedTarget;
        GameState.forcedRefresh = 0;
        QueuedAction.queue = new Vector();
        try {
            QueuedAction talk = new QueuedAction(6, 2, 0);
            talk.params[1] = 9999;
            // With autoConfirm set, one update(false) call handles the prompt, so the queue is
            // already empty when the assertion runs.
            talk.autoConfirm = 1;
            QueuedAction.enqueue(talk);
            QueuedAction.update(false);
            assertEquals(0, QueuedAction.queue.size());
        } finally {
            QueuedAction.queue = saved;
            GameState.forcedRefresh = refresh;
            // The selected target is saved and restored as well, so confirming the prompt cannot
            // change the selection that later tests see.
            GameState.selectedTarget = target;
        }
    }

    /** Panel text: "$n" and a space start an n-digit number; with no such digits "$" is text. */
    @Test
    public void aDollarWithoutItsDigitsIsPlainText() throws Exception {
        GameHarness.start();
        // The 1000 px width keeps the text on a single line. "$5" is followed by " apples", which
        // has no digits, so the text comes back as one unchanged line.
        assertArrayEquals(new String[] { "$5 apples" }, Formulas.wrap("$5 apples", 1000, Display2.font));
    }

    @Test
    public void itemListsCountHeldAgainstRequired() throws Exception {
        GameHarness.start();
        // the bag's herb and the herb an item list shows (kind 1 items match by name)
        GameItem herb = new GameItem((byte) 1);
        herb.itemId = 77;
        herb.name = "草药";
        herb.count = 3;
        GameItem shown = new GameItem((byte) 1);
        shown.itemId = 77;
        shown.name = "草药";
        Objective task = new Objective();
        TaskCondition collect = new TaskCondition();
        collect.kind = 2;
        collect.targetId = 77;
        collect.requiredCount = 5;
        task.conditions.addElement(collect);
        // This is the player's live list of kind-1 items, so the herb added below must be removed
        // again in finally.
        Vector held = GameState.player.profile.listOf((byte) 1);
        try {
            GameState.activeTasks.addElement(task);
            // not held yet: nothing to count
            assertEquals("", GameState.formatTaskProgress(shown));
            held.addElement(herb);
            // The bag holds 3 herbs and the condition requires 5, which gives "(3/5)".
            assertEquals("(3/5)", GameState.formatTaskProgress(shown));
            // A kind-1 condition does not count the held item, so the result goes back to the
            // empty string.
            collect.kind = 1;
            assertEquals("", GameState.formatTaskProgress(shown));
        } finally {
            held.removeElement(herb);
            GameState.activeTasks.removeElement(task);
        }
    }

    @Test
    public void flagStoreRoundTrip() {
        FlagStore empty = new FlagStore();
        empty.load(new byte[0]);
        assertFalse(empty.hasFlag(5, true));
        // An empty store serializes to four zero bytes. Loading an empty array leaves every flag
        // unset.
        assertArrayEquals(new byte[] { 0, 0, 0, 0 }, empty.serialize());
        FlagStore store = new FlagStore();
        store.setFlag((short) 5, true);
        store.setFlag((short) 300, true);
        // Flag 5 is cleared after being set, so only flag 300 should survive serialization, and
        // the copy must serialize to the same bytes as the original.
        store.setFlag((short) 5, false);
        FlagStore copy = new FlagStore();
        copy.load(store.serialize());
        assertTrue(copy.hasFlag(300, true));
        assertFalse(copy.hasFlag(5, true));
        assertArrayEquals(store.serialize(), copy.serialize());
    }
}
