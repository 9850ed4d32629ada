package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

/**
 * The movement rules on map 1 of the stand-in (15 x 20 tiles of 16 px: wall border, a wall row 8
 * at columns 3-7, a wall column 11 at rows 12-15, the NPC spawn at tile (10, 5)), with sprites of
 * their own so the running player is not disturbed.
 */
public class MoveRulesTest {
    private static final int TILE = 16;

    @Before
    public void onMapOne() throws Exception {
        GameHarness.start();
        assertTrue(GameHarness.waitForMap(1, 20000));
    }

    /** A sprite not of the player's team, idle at the foot line of tile (tx, ty). */
    private static PathSprite sprite(int tx, int ty, int direction) {
        PathSprite s = new PathSprite((byte) 1);
        s.teamId = GameState.player.teamId + 1;
        s.x = tx * TILE;
        s.y = (ty + 1) * TILE;
        s.direction = (byte) direction;
        return s;
    }

    @Test
    public void walkingStopsAtASolidTileWithoutSliding() {
        PathSprite s = sprite(5, 10, 0);
        s.state = 1;
        for (int i = 0; i < 20; i++) {
            s.update(0L, GameState.instance);
        }
        // the box stops right under the wall row 8; both sides are equally free, so no slide
        assertEquals(10 * TILE, s.y);
        assertEquals(5 * TILE, s.x);
    }

    @Test
    public void findDetourPrefersTheNearestFreeShiftAndTheMinusSideOnATie() {
        // under the right end of the wall row 8: only shifting right clears it
        assertEquals(4, sprite(7, 9, 0).findDetour(0, 12, GameState.instance));
        // under the one-tile-wide wall column 11: both sides clear at the same shift, left first
        assertEquals(3, sprite(11, 16, 0).findDetour(0, 12, GameState.instance));
        // open floor: every probe alike
        assertEquals(0, sprite(5, 3, 0).findDetour(0, 12, GameState.instance));
    }

    @Test
    public void findPathGoesAroundTheWallAndNotIntoTheNpc() {
        Vector path = GameState.findPath(5 * TILE + 8, 7 * TILE + 8, 5 * TILE + 8, 10 * TILE + 8);
        int[] from = {5 * TILE + 8, 7 * TILE + 8};
        for (int i = 0; i < path.size(); i++) {
            short[] to = (short[]) path.elementAt(i);
            // every straight leg keeps off the wall cells (columns 3-7 of row 8)
            for (int k = 0; k <= 16; k++) {
                int x = (from[0] + (to[0] - from[0]) * k / 16) / TILE;
                int y = (from[1] + (to[1] - from[1]) * k / 16) / TILE;
                assertFalse("leg through the wall at " + x + "," + y, y == 8 && x >= 3 && x <= 7);
            }
            from = new int[] {to[0], to[1]};
        }
        assertEquals(5 * TILE + 8, from[0]);
        assertEquals(10 * TILE + 8, from[1]);
        assertNull(GameState.findPath(5 * TILE + 8, 3 * TILE + 8, 10 * TILE + 8, 5 * TILE + 8));
    }

    @Test
    public void moveTowardsFacesTheLargerGapAndReportsArrival() {
        PathSprite s = sprite(2, 2, 1);
        s.speed = 4;
        int tx = s.x + 8 - 10;
        int ty = s.y + 3;
        assertFalse(s.moveTowards(tx, ty));
        assertEquals(2, s.direction);
        assertFalse(s.moveTowards(tx, ty));
        assertTrue(s.moveTowards(tx, ty));
        assertEquals(tx, s.x + 8);
        assertEquals(ty, s.y);
    }

    @Test
    public void stepPathVisitsTheWaypointsInOrderAndEnds() {
        PathSprite s = sprite(2, 2, 1);
        int startY = s.y;
        s.addWaypoint((short) (4 * TILE), (short) startY);
        s.addWaypoint((short) (4 * TILE), (short) (startY + 2 * TILE));
        assertEquals(5, s.state);
        boolean cornerFirst = false;
        for (int i = 0; i < 40 && s.path != null; i++) {
            s.followPath();
            if (s.x == 4 * TILE && s.y == startY) {
                cornerFirst = true;
            }
            assertTrue("left the legs", s.y == startY || s.x == 4 * TILE);
        }
        assertTrue(cornerFirst);
        assertNull(s.path);
        assertEquals(4 * TILE, s.x);
        assertEquals(startY + 2 * TILE, s.y);
    }

    @Test
    public void theOwnPlayersPathIsNotFrozenAndATapWalkEnds() {
        // a sprite of the player's team with a tap walk's flag up
        PathSprite s = sprite(2, 2, 1);
        s.teamId = GameState.player.teamId;
        s.addWaypoint((short) (3 * TILE), (short) s.y);
        boolean wasRequested = GameState.moveRequested;
        GameState.moveRequested = true;
        try {
            for (int i = 0; i < 20 && s.path != null; i++) {
                s.followPath();
            }
        } finally {
            GameState.moveRequested = wasRequested;
        }
        assertNull(s.path);
        assertEquals(3 * TILE, s.x);
        assertEquals(0, s.state);
    }
}
