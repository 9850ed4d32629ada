package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The MIDlet starts, connects to the stand-in server, enters its start map and shows it. */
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

    /** The map painted without the buffer (before it is built) covers each row from its left. */
    @Test
    public void theMapPaintedDirectlyFillsEveryRowFromTheLeft() throws Exception {
        GameHarness.start();
        Image screen = Image.createImage(GameState.screenWidth, GameState.screenHeight);
        Graphics g = screen.getGraphics();
        g.setColor(0xFF00FF);
        g.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);
        GameState.instance.paintMap(g);
        int left = Math.max(0, -GameState.viewX) + 1;
        int top = Math.max(0, -GameState.viewY) + 1;
        int[] argb = new int[1];
        for (int row = 0; row < 2; row++) {
            screen.getRGB(argb, 0, 1, left, top + row * GameState.tileHeight, 1, 1);
            assertTrue("row " + row, argb[0] != 0xFFFF00FF);
        }
    }
}
