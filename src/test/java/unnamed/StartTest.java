package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 1: the MIDlet starts, connects to the stand-in server and enters its start map. */
public class StartTest {
    @Test
    public void entersTheWorldTheServerSends() throws Exception {
        GameHarness.start();
        assertTrue(GameState.gameReady);
        assertEquals(1, GameState.currentMapId);
        assertNotNull(GameState.player);
        // the server's default spot for a new player is tile (7, 3) of map 1
        assertEquals(7 << GameState.tileShiftX, GameState.player.x);
        assertEquals(3 << GameState.tileShiftY, GameState.player.y);
        assertTrue(Display2.getSessionId() > 0);
        // the location box starts with the map's name from the map file
        assertEquals("\u4e00\u53f7\u5730\u56fe", GameState.locationLabel);
    }
}
