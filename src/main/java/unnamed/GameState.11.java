/*
 * Keeps the shared map, entity and input state for a tile-based canvas and turns it into movement.
 * Touch handlers either steer the player directly through pressDirection or pass the point to
 * Formulas, whose touch regions paintHud registers while it draws the action bar.
 * buildCollisionMap packs blocked tiles and NPC footprints into a bit grid, and findPath searches
 * that grid between two pixel points. smoothPath then trims the cell route and returns pixel
 * waypoints, which moveTo hands to the player. buildCollisionMap has to run after tileData,
 * tileSets, npcSpawns and the tile sizes are set, and before any path request, because findPath
 * reads the grid and cell sizes it computes.
 */
package unnamed;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameState extends GameCanvas implements Runnable {

    public long elapsedTime;
    public static boolean paused = false;
    public static GameState instance = null;
    public static NetConnection connection = null;
    /**
     * Holds Integer values. addEffectId keeps each value at most once.
     */
    public static Vector badgeIds = new Vector();
    public static long frameTime;
    public static PathSprite player;                                                                    // player's sprite
    private static byte baseTileSet;
    public static short mapWidth;                                                                       // # of columns
    public static short mapHeight;                                                                      // # of rows
    public static short tileWidth;                                                                      // tile width in pixels
    public static short tileHeight;                                                                     // tile height in pixels
    /**
     * Shift that turns a pixel x into a tile column when buildCollisionMap places NPC footprints,
     * so it must match tileWidth.
     */
    public static int tileShiftX;
    public static int tileShiftY;
    public static short viewX;                                                                          // top-left x coordinate of visible portion
    public static short viewY;                                                                          // top-left y coordinate of visible portion
    public static short screenWidth;
    public static short screenHeight;
    public static Hashtable cachedValues = new Hashtable();
    private static byte[][] tileData;                                                                   // map data
    private static byte[][] collisionData;
    public static byte stageType = 0;
    /**
     * Holds a value written in binary; its value is zero.
     */
    private static int blinkIndex = 0b0000;
    /**
     * Subtracted from the grid column and row in render mode 0, so tile (k, i) is read from
     * tileData[i - offsetY][k - offsetX].
     */
    private static int offsetX;                                                                         // used to read map data
    private static int offsetY;
    private static byte[] tileLookup;
    /**
     * 0 makes buildCollisionMap decode packed tile bytes; any other value reads each byte as a
     * plain tile index into the last tileset.
     */
    private static byte renderMode = 0;
    /**
     * Each row is read as [x, y, frame], where y is the bottom edge of the NPC frame.
     */
    private static short[][] npcSpawns = null;
    public static Mission[] monsters = null;
    public static Effect[] sprites = null;
    public static int[][] dropChances = null;
    public static Frame[] dropItems = null;
    private static int bufferSize = 0;
    public static boolean running2 = true;
    public static Image backgroundImage;
    public static Sprite[] effects;
    private static Sprite[] tileSets = null;
    public static Frame[] effectSprites = new Frame[10];
    public static Frame selectedSprite;
    public static Frame actionBar;
    private static byte[][] collisionGrid = null;                                                      // one bit per cell
    public static int cursorX;
    public static int cursorY;
    public static boolean moveRequested;                                                                // is player moving to a specific point?
    public static ImageCacheThread effects2;
    
    public static int hudTimer;
    public static int hudPhase;
    /**
     * Set to -1 on release. pointerDragged only keeps steering while this is not -1.
     */
    public static byte pressDirection;
    public static int hudState;
    /**
     * Read alongside hudValues: entry i is drawn with frame hudIndices[i] and gets touch code
     * hudValues[i].
     */
    public static int[] hudIndices;
    public static int[] hudValues;
    /**
     * Pixel size of one collision cell. It equals the tile size because the shift is zero, so
     * there is one cell per tile.
     */
    public static int cellWidthScaled;
    public static int cellHeightScaled;
    private static int gridWidth;
    private static int gridHeight;
    /**
     * Each row is read as [dx, dy, weight]. findPath and its backtrack use the first four rows.
     */
    private static final byte[][] directions;

    /**
     * Calls testMove once for each i from 0 to 3, using the offsets chosen by the switch and a box
     * one tile high above (x, y), and stops at the first blocking result.
     */
    public final static boolean isPathBlocked(int x, int y) {
        boolean result = false;
        // try each direction; a result above 1 counts as blocked
		for (int i = 0; i <= 3; i++) {
            int temp = 0;
            int temp2 = 0;
			switch (i) {
				case 1: {
					temp = 0;
					temp2 = -PathSprite.stepSize;
					break;
				}
				case 2: {
					temp = -PathSprite.stepSize;
					temp2 = 0;
					break;
				}
				case 5: {
					temp = PathSprite.stepSize;
					temp2 = 0;			
					break;
				}
				case 6: {
					temp = 0;
					temp2 = PathSprite.stepSize;
					break;
				}
				default:
					break;
			}
                    int nextPosition;            
			if ((nextPosition = instance.testMove(temp + x, temp2 + y - tileHeight, player.getBoxWidth(), tileHeight, i, PathSprite.stepSize, x, y - tileHeight)) > 1) {
	            result = true;
                break;
			}
		}
                    return result;
    }

    /**
     * Compares the target with the player's screen position (world position minus the view origin)
     * and picks the dominant axis. It returns 1 or 0 when the target is mostly below or above, and
     * 3 or 2 when it is mostly right or left. Ties go to the horizontal values. Example: player on
     * screen at (100,100) and touch at (110,150) gives a vertical gap of 50 against 10, so it
     * returns 1.
     */
    private byte directionTo(int targetX, int targetY) {
        int cx = player.posX - viewX;
        int cy = player.posY - viewY;
        if (cx < targetX) {
            if (cy < targetY) {
                if (targetY - cy > targetX - cx) {
                    return 1;
                } else {
                    return 3;
                }
            } else {
                if (cy - targetY > targetX - cx) {
                    return 0;
                } else {
                    return 3;
                }
            }
        } else {
            if (cy < targetY) {
                if (targetY - cy > cx - targetX) {
                    return 1;
                } else {
                    return 2;
                }
            } else {
                if (cy - targetY > cx - targetX) {
                    return 0;
                } else {
                    return 2;
                }
            }
        }
    }

    /**
     * A touch outside every registered touch region steers the player while input is enabled. Any
     * other touch goes to Formulas together with its coordinates.
     */
    public final void pointerPressed(int x, int y) {
        if (connection == null && !Popup.isActive() && QueuedAction.peekHeadCode() == 0) {
            if (Formulas.findTouchRegion(x, y) == -1) {
                pressDirection = directionTo(x, y);
                return;
            }
        }
        Formulas.onPointerPressed(x, y);
        Formulas.selectedItem = x;
        Formulas.selectedSlot = y;
    }

    public final void pointerDragged(int x, int y) {
        // A drag only keeps steering when the press already started steering. A drag that began on
        // a touch region stays with Formulas.
        if (connection == null && !Popup.isActive() && QueuedAction.peekHeadCode() == 0) {
            if (pressDirection != -1) {
                pressDirection = directionTo(x, y);
                return;
            }
        }
        Formulas.onPointerDragged(x, y);
        Formulas.selectedItem = x;
        Formulas.selectedSlot = y;
    }

    public final void pointerReleased(int x, int y) {
        // Clears steering first, so the next drag cannot steer without a new press, and resets the
        // selected position to -1.
        pressDirection = -1;
        Formulas.onPointerReleased(x, y, this);
        Formulas.selectedItem = -1;
        Formulas.selectedSlot = -1;
    }

    public final boolean isInputEnabled() {
        if (connection == null && !Popup.isActive()
                && QueuedAction.peekHeadCode() == 0) {
            return true;
        }
        return false;
    }

    public final void paintHud(Graphics graphics) {
        // While a connection, popup or queued action is active, nothing is drawn and no HUD touch
        // regions are added for this frame.
        if (!isInputEnabled()) {
            return;
        }
        // All buttons use frame 0's size and sit in one row 3 pixels above the bottom edge, laid
        // out left to right. Anchor 20 is TOP|LEFT.
        int y = screenHeight - actionBar.getFrameHeight(0) - 3;
        int x = 0;
        int w = actionBar.getFrameWidth(0);
        int h = actionBar.getFrameHeight(0);
        for (int i = 0; i < hudIndices.length; i += 1) {
            actionBar.drawFrame(graphics, hudIndices[i], x, y, 20);
            // Touch regions are registered while painting, so the buttons only respond to touch
            // after this method has run.
            Formulas.addTouchRegion(hudValues[i], x, y, w, h);
            x += w;
        }
        if (hudState == 1) {
            // frameTime % 8 / 4 is 0 for remainders 0–3 and 1 for 4–7, so the last button switches
            // between frames 8 and 9 every four ticks.
            actionBar.drawFrame(graphics, 8 + (int) (frameTime % 8L) / 4, x, y, 20);
        } else {
            actionBar.drawFrameWithTransform(graphics, 8 + (int) (frameTime % 8L) / 4, x, y, 20, 2);
        }
        // The animated button always reports code 4000, whichever way it is drawn.
        Formulas.addTouchRegion(4000, x, y, w, h);
    }

    public static final void moveTo(int x, int y) {
        Vector temp;
        // Waypoints come back as pixel centres of cells. When no path is found, none are added,
        // but the cursor is still set and moveRequested is still raised.
        if ((temp = findPath(player.posX, player.posY, x, y)) != null) {
            for (int i = 0; i < temp.size(); i += 1) {
                short[] path = (short[]) temp.elementAt(i);
                player.addWaypoint(path[0], path[1]);
            }
        }
        cursorX = x;
        cursorY = y;
        moveRequested = true;
    }

    public static final void buildCollisionMap() {
        // Shifts by zero keep one collision cell per tile. Each grid row stores 8 cells per byte,
        // plus one spare byte: column 11 lives in byte 1, bit 3.
        cellWidthScaled = tileWidth >> 0;
        cellHeightScaled = tileHeight >> 0;
        gridWidth = mapWidth << 0;                          
        gridHeight = mapHeight << 0;
        collisionGrid = new byte[gridHeight][(gridWidth >> 3) + 1];

        int result = 0;
        int temp2 = 0;
        int temp3 = 0;
        for (int i = 0; i < mapHeight; i += 1) {
            for (int k = 0; k < mapWidth; k += 1) {
                boolean isSolid = false;
                switch (renderMode) {
                    case 0: {
                        int column = k - offsetX;
                        int row = i - offsetY;
                        result = tileData[row][column];
                        // A packed byte holds two tileset selectors in bits 6–7 and 4–5, each plus
                        // 1, and a tile number plus 1 in the low nibble. Example: 0x53 gives
                        // selectors 2 and 2 and tile 2. Both selectors map through tileLookup to
                        // the same set, so that set's tile 2 is tested.
                        temp2 = (((result & 0xff) >> 6) + 1);
                        temp3 = ((((result & 0xff) >> 4) & 3) + 1);
                        result &= 0xf;
                        result = (result - 1);
                        if (result >= 0) {
                            temp2 = tileLookup[temp2];
                            temp3 = tileLookup[temp3];
                        }
                        // A low nibble of 0 means no tile, and tile 0 of baseTileSet is tested
                        // instead. When the two looked-up sets differ, the set from bits 4–5
                        // decides.
                        if (result < 0) {
                            if (!isTileSolid(baseTileSet, 0)) {
                                isSolid = true;
                            }
                        } else if (temp3 != temp2) {
                            if (!isTileSolid((byte) temp3, result)) {
                                isSolid = true;
                            }
                        } else if (!isTileSolid((byte) temp2, result)) {
                            isSolid = true;
                        }
                        break;
                    }
                    default: {
                        if (!isTileSolid((byte) (tileSets.length - 1), tileData[i][k] & 0xff)) {
                            isSolid = true;
                        }
                        break;
                    }
                }
                // A cell is marked when isTileSolid returned false for it.
                if (isSolid) {
                    int startX = k << 0;
                    int startY = i << 0;
                    for (int row = 0; row < 1; row += 1) {
                        for (int column = 0; column < 1; column += 1) {
                            int x = startX + column;
                            int bitIndex = x & 0b0111;
                            collisionGrid[startY + row][x >> 3] |= (1 << bitIndex);
                        }
                    }
                }
            }
        }
        int left;
        int top;
        Sprite sprite = findTileset("npc.p");

        // NPCs block the cells their frame covers
        for (int i = 0; i < npcSpawns.length; i += 1) {
            short frame = npcSpawns[i][2];

            int width;
            int height;
            if (sprite.frameCrop != null) {
                // frameCrop packs x offset, y offset, width and height into 16-bit fields from the
                // high bits down. The box is placed relative to a spawn point that marks the
                // frame's bottom edge.
                left = npcSpawns[i][0] + (int) ((sprite.frameCrop[frame] >> 0b0110000) & 0xffff);
                top = npcSpawns[i][1] + 1 - sprite.getFrameHeight(frame) + (int) ((sprite.frameCrop[frame] >> 0b0100000) & 0xffff);
                width = (int) ((sprite.frameCrop[frame] >> 0b010000) & 0xffff);
                height = (int) (sprite.frameCrop[frame] & 0xffff);

            } else {
                left = npcSpawns[i][0];
                // Without crop data, only the lower half of the frame blocks.
                top = npcSpawns[i][1] + 1 - sprite.getFrameHeight(frame) / 2;
                width = sprite.getFrameWidth(frame);
                height = sprite.getFrameHeight(frame) / 2;
            }

            // Pixel edges become cells through the tile shifts. Example: with a shift of 4, left
            // 40 and width 20 cover columns 2 to 3. The top, right and bottom cells are clamped
            // into the grid.
            int cellLeft = left >> tileShiftX;
            int cellTop = top >> tileShiftY;
            if (cellTop < 0) {
                cellTop = 0;
            }
            int right;
            if ((right = ((left + width) >> tileShiftX)) >= gridWidth) {
                right = gridWidth - 1;
            }
            int bottom;
            if ((bottom = ((top + height) >> tileShiftY)) >= gridHeight) {
                bottom = gridHeight - 1;
            }

            for (int k = cellTop; k <= bottom; k += 1) {
                for (int j = cellLeft; j <= right; j += 1) {
                    collisionGrid[k][j >> 3] |= (1 << (j & 0b0111));
                }
            }
        }
    }

    public static final Vector findPath(int startX, int startY, int endX, int endY) {
        // Pixel points become cells. The search is skipped when either point is off the grid, both
        // points share a cell, or the target cell is blocked.
        int x1 = (startX / cellWidthScaled);
        int y1 = (startY / cellHeightScaled);
        int x2 = (endX / cellWidthScaled);
        int y2 = (endY / cellHeightScaled);
        if (x1 < 0 || x1 >= gridWidth
                || y1 < 0 || y1 >= gridHeight
                || x2 < 0 || x2 >= gridWidth
                || y2 < 0 || y2 >= gridHeight) {
            return null;
        }
        if (x1 == x2 && y1 == y2) {
            return null;
        }
        if (((collisionGrid[y2][x2 >> 3] >> (x2 & 0b0111)) & 1) != 0) {
            return null;
        }
        // path holds 1 plus the accumulated weight for reached cells, 0 for unreached cells, and
        // -1 for blocked neighbours that were rejected.
        short[][] path = new short[gridHeight][gridWidth];
        // ring buffer of cells packed as (x << 8 | y)
        int queueSize = (((gridHeight + gridWidth) << 4));
        short[] indices = new short[queueSize];
        int headIndex = 0,
                tailIndex = 1;
        boolean done = false;
        path[y1][x1] = 1;
        indices[0] = (short) ((x1 << 8) | y1);
        do {
            int x = ((indices[headIndex] >> 8) & 0xff);
            int y = (indices[headIndex] & 0xff);
            short cost = path[y][x];
            if (++headIndex >= queueSize) {
                headIndex = 0;
            }
            if (x == x2 && y == y2) {
                done = true;
                break;
            }
            for (int i = 0; i < 4; i++) {
                int dirX = x + directions[i][0];
                int dirY = y + directions[i][1];
                byte weight = directions[i][2];
                if (dirX >= 0 && dirX < gridWidth
                        && dirY >= 0 && dirY < gridHeight) {
                    // Reaching the target as a neighbour ends the search at once. Its cost is
                    // recorded there so the backtrack can start from it.
                    if (dirX == x2 && dirY == y2) {
                        path[dirY][dirX] = (short) (cost + weight);
                        done = true;
                        break;
                    }
                    short temp = path[dirY][dirX];
                    // A cell is taken when it is unreached and open, or when it was reached before
                    // at a higher cost. Cells marked -1 fail both tests and are never re-queued.
                    if (temp == 0 || temp > (cost + weight)) {
                        if (temp != 0 || ((collisionGrid[dirY][dirX >> 3] >> (dirX & 0b0111)) & 1) == 0) {
                            path[dirY][dirX] = (short) (cost + weight);
                            // steps toward the target go to the front of the queue
                            if ((dirY - y) * (y2 - y) >= 0 && (dirX - x) * (x2 - x) >= 0) {
                                if (--headIndex < 0) {
                                    headIndex = queueSize - 1;
                                }
                                indices[headIndex] = (short) ((dirX << 8)
                                        | dirY);
                            } else {
                                indices[tailIndex] = (short) ((dirX << 8)
                                        | dirY);
                                if (++tailIndex >= queueSize) {
                                    tailIndex = 0;
                                }
                            }
                        } else {
                            path[dirY][dirX] = (short) -1;
                        }
                    }
                }
            }
        } while (headIndex != tailIndex && !done);

        if (done) {
            int x = x2;
            int y = y2;
            // Walks back from the target to a neighbour with a lower positive cost, filling temp
            // from its end. Because size drops with each accepted neighbour, the last of the four
            // checks that qualifies wins.
            short size = path[y2][x2];

            int index = size - 1;
            short[][] temp = new short[size][2];
            while (x != x1 || y != y1) {
                temp[index][0] = (short) x;
                temp[index][1] = (short) y;
                index -= 1;
                int oldX = x;
                int oldY = y;
                for (int i = 0; i < 4; i++) {
                    int offsetX = oldX + directions[i][0];
                    int offsetY = oldY + directions[i][1];
                    if (offsetX >= 0 && offsetX < gridWidth
                            && offsetY >= 0 && offsetY < gridHeight) {
                        if (path[offsetY][offsetX] > 0
                                && path[offsetY][offsetX] < size) {
                            x = offsetX;
                            y = offsetY;
                            size = path[offsetY][offsetX];
                        }
                    }
                }
            }
            // Keeps only the filled tail of temp. The start cell is not included, since the walk
            // stops on reaching it.
            short[] [] trimmed = new short[temp.length - index - 1][2];
            System.arraycopy(temp, index + 1, trimmed, 0, trimmed.length);
            return smoothPath(trimmed);
        }
        return null;
    }

    private static Vector smoothPath(short[][] path) {
        if (path == null) {
            return null;
        }
        Vector vector = new Vector();
        int index;
        index = 0;
        int temp1 = 0;
        // keep only the cells where the direction changes
        for (int i = 0; i < path.length - 1; i++) {
            int temp2 = path[i][0] - path[i
                    + 1][0];
            int temp3 = path[i][1] - path[i
                    + 1][1];
            if (temp2 != index || temp3 != temp1) {
                index = temp2;
                temp1 = temp3;
                vector.addElement(path[i]);
            }
        }
        vector.addElement(path[path.length - 1]);
        // drop corners while the line past them is clear
        while (0 < vector.size() - 2) {
            short[] start1 = (short[]) vector.elementAt(0);
            short[] end1 = (short[]) vector.elementAt(2);
            if (!hasClearLine(start1[0],
                    start1[1],
                    end1[0],
                    end1[1])) {
                break;
            }
            vector.removeElementAt(1);
        }
        // Converts cells to pixel centres in place. Example: cell (3,2) with 16-pixel cells
        // becomes (56,40).
        for (int i = 0; i < vector.size(); i++) {
            short[] temp2 = (short[]) vector.elementAt(i);
            temp2[0] = (short) (temp2[0] * cellWidthScaled
                    + (cellWidthScaled / 2));
            temp2[1] = (short) (temp2[1] * cellHeightScaled
                    + (cellHeightScaled / 2));
        }

        return vector;
    }
    
    /**
     * Steps along the longer axis from the smaller end up to, but not including, the larger end,
     * and derives the other coordinate by integer interpolation from the start point. Example:
     * (0,0) to (4,2) tests cells (0,0), (1,0), (2,1) and (3,1). Equal points take the second
     * branch with an empty loop and return true, so no division by zero happens.
     */
    private static boolean hasClearLine(int startX, int startY, int endX,
            int endY) {
        int force = (endY - startY);
        int power = (endX - startX);
        if (Math.abs(force) < Math.abs(power)) {
            int startTemp = Math.min(startX, endX);
            int endTemp = Math.max(startX, endX);
            for (int i = startTemp; i < endTemp; i++) {
                int temp = (force * (i - startX) / power) + startY;
                if (((collisionGrid[temp][i >> 3] >> (i & 0b0111)) & 1) != 0) {
                    return false;
                }
            }
        } else {
            int startTemp = Math.min(startY, endY);
            int endTemp = Math.max(startY, endY);
            for (int i = startTemp; i < endTemp; i++) {
                int temp = (power * (i - startY) / force) + startX;
                if (((collisionGrid[i][temp >> 3] >> (temp & 0b0111)) & 1) != 0) {
                    return false;
                }
            }
        }
        return true;
    }

    public final static void addEffectId(int id) {
        // Linear scan, so a duplicate id is ignored.
        for (int i = 0; i < badgeIds.size(); i++) {
            if (((Integer) badgeIds.elementAt(i)).intValue() == id) {
                return;
            }
        }
        badgeIds.addElement(new Integer(id));
    }

    public static final void renderEntities() {
        if (monsters != null) {
            // Monsters are queued last to first. Kind 6 goes in as entry type 4. Others go in as
            // type 0 unless their frame is effectSprites[0].
            for (int i = monsters.length - 1; i >= 0; i -= 1) {
                if (monsters[i].kind == 6) {
                    effects2.addEntry(4, monsters[i].id,
                            monsters[i].location, monsters[i].frame);
                } else if (monsters[i].frame != effectSprites[0]) {
                    effects2.addEntry(0,
                            monsters[i].id, monsters[i].location,
                            monsters[i].frame);
                }
            }
            // Drop rows with [4] == 2 draw their dropItems frame at the location of the monster
            // whose id matches [10]. Drop rows and sprites are only handled when monsters is not
            // null.
            if (dropChances != null) {
                for (int i = 0; i < dropChances.length; i += 1) {
                    for (int j = monsters.length - 1; j >= 0; j -= 1) {
                        if (dropChances[i][4] == 2
                                && dropChances[i][10] == monsters[j].id) {
                            effects2.addEntry(4, monsters[j].id,
                                    monsters[j].location, dropItems[i]);
                        }
                    }
                }
            }
            if (sprites != null) {
                for (int i = sprites.length - 1; i >= 0; i -= 1) {
                    if (sprites[i].frame != effectSprites[3]) {
                        effects2.addEntry(3, sprites[i].id,
                                sprites[i].location, sprites[i].frame);
                    }
                }
            }
        }
    }

    public final static void handleMessage(FrameChunk packet) {
        // Kinds 3 and 8 store a chunk and kind 4 appends one. Every other kind is ignored.
        switch (packet.kind) {
            case 3:
            case 8: {
                storeChunk(packet.size, packet.frameSet, packet.bytes);
                return;
            }
            case 4: {
                appendChunk(packet.size, packet.frameSet, packet.bytes);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Returns one entry per dropTable row, in the same order. Each entry is the row's item [0]
     * when a roll from randomRange(1, 100) is at most the row's chance [1], and -1 otherwise.
     * Example: a row {12, 25} yields 12 on a roll of 25 or less.
     */
    public final static int[] rollDrops(int enemyIndex) {
        Effect sprite = sprites[enemyIndex];
        int[] result = new int[sprite.dropTable.length];
        for (int i = 0; i < sprite.dropTable.length; i++) {
            int roll = randomRange(1, 100);
            if (roll <= sprite.dropTable[i][1]) {
                result[i] = sprite.dropTable[i][0];
            } else {
                result[i] = -1;
            }
        }
        return result;
    }

    public final static int getEnemyLevel(int index) {
        // Indexes the same sprites array as rollDrops, so an index valid for one is valid for the
        // other.
        return sprites[index].level;
    }
}
