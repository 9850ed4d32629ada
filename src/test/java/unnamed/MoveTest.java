package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Against the running MIDlet and the stand-in server: walking with the keys,
 * tap to walk, map doors (plain and guarded) and the stuck recovery. Each test starts from an idle
 * player on map 1 and leaves it there.
 */
public class MoveTest {
    private static final int TILE = 16;

    @Before
    public void onMapOne() throws Exception {
        GameHarness.start();
        assertTrue(GameHarness.waitForMap(1, 20000));
    }

    /** Back to the spot the player enters the world on (tile (7, 3)), for the other tests. */
    @After
    public void backToTheStart() throws Exception {
        waitForMap(1);
        place(7, 2);
    }

    /** Puts the player, idle, with its foot line at the bottom of tile (tx, ty). */
    private static void place(int tx, int ty) throws InterruptedException {
        GameState.player.forceAction((byte) 0, true);
        GameState.player.path = null;
        GameState.player.x = tx * TILE;
        GameState.player.y = (ty + 1) * TILE;
        Thread.sleep(150);
    }

    private static void hold(int gameAction, long ms) throws InterruptedException {
        int key = GameState.instance.getKeyCode(gameAction);
        GameState.instance.keyPressed(key);
        Thread.sleep(ms);
        GameState.instance.keyReleased(key);
        Thread.sleep(150);
    }

    private static boolean waitForMap(int mapId) throws InterruptedException {
        return GameHarness.waitForMap(mapId, 15000);
    }

    /**
     * A held key walks the player until the wall row 0 or an NPC stops it; a second press
     * of a direction within a second raises the sprint flag, another direction lowers it.
     */
    @Test
    public void keysWalkUntilAWallStopsThePlayer() throws Exception {
        place(12, 3);
        hold(Canvas.UP, 1500);
        assertEquals(0, GameState.player.direction);
        // the box (one tile high above the foot line) stops under the wall row 0
        assertEquals(2 * TILE, GameState.player.y);
        assertEquals(12 * TILE, GameState.player.x);
        place(10, 8);
        hold(Canvas.UP, 1500);
        // the NPC standing on tile (10, 5) stops it below the NPC's foot line
        assertTrue(GameState.player.y > 5 * TILE);
        hold(Canvas.DOWN, 100);
        hold(Canvas.DOWN, 100);
        assertTrue(GameState.doubleTapFlag);
        hold(Canvas.LEFT, 100);
        assertFalse(GameState.doubleTapFlag);
    }

    /**
     * A tap on the map walks the player around the wall row 8 to the tapped tile; a tap on
     * the HUD's first button acts as its key '1' (the game menu).
     */
    @Test
    public void aTapWalksAroundTheWallAndAHudTapActsAsItsKey() throws Exception {
        place(5, 6);
        final int targetX = 5 * TILE + TILE / 2;
        final int targetY = 10 * TILE + TILE / 2;
        tap(targetX - GameState.viewX, targetY - GameState.viewY);
        assertTrue(GameHarness.waitFor(new GameHarness.Condition() {
            public boolean holds() {
                return GameState.player.path == null && GameState.player.y == targetY;
            }
        }, 10000));
        // a waypoint is the left edge and the foot line: the cell centre of the tapped tile
        assertEquals(targetX, GameState.player.x);
        assertFalse(GameState.moveRequested);
        // the view has followed the player down
        assertEquals(Math.max(0, Math.min(targetY - GameState.screenHeight / 2, GameState.cameraY)), GameState.viewY);

        int w = GameState.actionBar.getFrameWidth(0);
        int h = GameState.actionBar.getFrameHeight(0);
        tap(w / 2, GameState.screenHeight - 3 - h / 2);
        assertTrue(GameHarness.waitFor(new GameHarness.Condition() {
            public boolean holds() {
                return "ui_gamemenu".equals(UiEventSender.openName);
            }
        }, 3000));
        GameHarness.press(-6);
        assertTrue(UiEventSender.openName == null);
    }

    private static void tap(int x, int y) throws InterruptedException {
        GameState.instance.pointerPressed(x, y);
        GameState.instance.pointerReleased(x, y);
        Thread.sleep(150);
    }

    /** The door of map 1 leads to its target tile on map 2, and map 2's door back. */
    @Test
    public void doorsChangeTheMapToTheDoorTarget() throws Exception {
        place(7, 16);
        hold(Canvas.DOWN, 1000);
        assertTrue(waitForMap(2));
        assertEquals(3 * TILE, GameState.player.x);
        assertEquals(7 * TILE, GameState.player.y);
        // map 2's door is tile (1, 7): walk left along row 7
        place(3, 7);
        hold(Canvas.LEFT, 1000);
        assertTrue(waitForMap(1));
        assertEquals(7 * TILE, GameState.player.x);
        assertEquals(16 * TILE, GameState.player.y);
    }

    /**
     * Guarded door: the check (81) is refused with the guard's notice, and the server
     * walks the player back off the door (20) from the position the player reported (12); a
     * passing answer then lets the jump go on.
     */
    @Test
    public void theGuardTurnsThePlayerAwayFromHisDoor() throws Exception {
        place(7, 16);
        hold(Canvas.DOWN, 1000);
        assertTrue(waitForMap(2));
        place(18, 8);
        hold(Canvas.DOWN, 1000);
        assertTrue(GameHarness.waitFor(new GameHarness.Condition() {
            public boolean holds() {
                return QueuedAction.queue.size() > 0 && ((QueuedAction) QueuedAction.queue.elementAt(0)).type == 2;
            }
        }, 5000));
        assertEquals(2, GameState.currentMapId);
        // the guarded door is tile (18, 10): walked back above it
        assertTrue(GameHarness.waitFor(new GameHarness.Condition() {
            public boolean holds() {
                return GameState.player.path == null && GameState.player.y == 10 * TILE - 4;
            }
        }, 25000));
        assertEquals(2, GameState.currentMapId);
        // a passed check (81 true) takes the player through the door he asked about, to (12, 17)
        Display2.dispatch(new MessageWriter((short) 81, 0, new byte[] { 1 }));
        assertTrue(waitForMap(1));
        assertEquals(12 * TILE, GameState.player.x);
        assertEquals(17 * TILE, GameState.player.y);
    }

    /**
     * Nothing in the program calls autoMoveToTarget; called for a player stuck in the wall
     * row 8, it queues the confirm (15) that moves the player to a free corner tile.
     */
    @Test
    public void aStuckPlayerIsMovedToAFreeSpot() throws Exception {
        place(5, 8);
        assertFalse(GameState.isPathBlocked(GameState.player.x, GameState.player.y));
        GameState.autoMoveToTarget();
        assertEquals(15, ((QueuedAction) QueuedAction.queue.elementAt(0)).type);
        assertTrue(GameHarness.waitFor(new GameHarness.Condition() {
            public boolean holds() {
                return GameState.player.x != 5 * TILE && GameState.connection == null && QueuedAction.queue.size() == 0;
            }
        }, 15000));
        assertEquals(1, GameState.currentMapId);
        assertTrue(GameState.isPathBlocked(GameState.player.x, GameState.player.y));
    }
}
