/*
 * Holds the shared static state of a tile-map scene and uses it for movement blocking, draw-list
 * building and background painting. moveDistance shortens a requested move against blocked tiles
 * and against NPC and drop records in drawCommands. It therefore sees only the entities gathered
 * by the most recent refreshVisibleEntities call. refreshVisibleEntities clips the player, NPCs,
 * drops, monsters, effects, triggers and actors to the viewport, writes four-short records into
 * drawCommands or lateDrawCommands, and sorts them. paintScrollingBackground keeps a wrap-around
 * offscreen tile buffer in step with viewX/viewY, redrawing only the strips that scrolled in. When
 * no buffer exists, paintMap draws the map directly.
 */
package unnamed;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * GameCanvas that also implements Runnable; almost all of its state is static, so every instance
 * reads and writes the same map, view and entity lists.
 */
public final class GameState extends GameCanvas implements Runnable {
    public long elapsedTime3;
    /**
     * When true, refreshVisibleEntities stops after the NPC pass, so the later passes, list
     * trimming, sorting and lock flagging are not done for that refresh.
     */
    public static boolean paused = false;
    public static Display2 connection;
    public static Vector effects3 = new Vector();
    public static long elapsedTime2;
    /**
     * Drives the two-frame drop animation that moveDistance uses for drop hit boxes: the frame
     * flips every 5 units of this value.
     */
    public static long elapsedTime;
    public static PathSprite player; // Player
    /**
     * Empty cells, whose low nibble is 0, are tested for walkability as tile 0 of this tileset.
     */
    private static byte tileSetIndex; // default tileset for cells without a tile
    public static short mapWidth;
    public static short mapHeight;
    public static short tileWidth;
    public static short tileHeight;
    /**
     * Pixel-to-tile shift; the code mixes "pixel >> tileShiftX" with "tile * tileWidth", so
     * tileWidth must equal 1 << tileShiftX for the two to agree.
     */
    public static int tileShiftX;
    public static int tileShiftY;
    public static short viewX;
    public static short viewY;
    public static short screenWidth;
    public static short screenHeight;
    /**
     * Indexed [row][column]. In renderMode 0 the indices are map tiles minus offsetY/offsetX; in
     * renderMode 1 they are map tiles directly.
     */
    private static byte[][] tileData;
    public static boolean running = false;
    public static byte stageType = 0;
    /**
     * Counts visible actors in refreshVisibleEntities; the actor that would exceed this count ends
     * the actor loop without being recorded.
     */
    public static byte maxSpawnPerFrame = 20; // Maximum number of actors drawn per refresh
    private static int offsetX;
    private static int offsetY; // Tile offset of tileData in the map
    /**
     * Read at slots 1 to 4, because each two-bit slot field of a cell is incremented by one before
     * the lookup.
     */
    private static byte[] tileLookup; // maps a cell's tileset slot to a tileset index
    public static short activeLayer = -1;
    private static byte renderMode = 0; // 0=tileset index, 1=direct tile id
    /**
     * Each row starts with pixel x, pixel y and an npc.p frame index; y + tileHeight is used as
     * the record's sort Y.
     */
    private static short[][] npcSpawns = null; // NPC spawns
    public static Mission[] monsters = null; // Monsters
    public static Effect[] sprites = null; // Effects
    /**
     * Columns 5 and 6 hold the pixel position that is tested against the viewport.
     */
    private static short[][] triggers = null; // Triggers
    /**
     * Per-drop rows. Columns 1 and 2 give position, 4 a kind passed to dropFrameIndex, 6 must be
     * nonzero for drawing, 10 an id sent in the request packet, and 11 equal to 1 selects a real
     * sort Y.
     */
    public static int[][] dropChances = null; // Dropped items
    public static Frame[] dropItems = null;
    /**
     * Flat array of records: [type, index, sortY, 0]. Types 0 player, 1 NPC, 2 monster, 3 effect,
     * 4 drop, 5 trigger, 6 actor, 7 party member, 8 and 9 attached actors. It is never allocated
     * here, so it must already hold every record a refresh can write.
     */
    private static short[] drawCommands = null; // Draw records of four shorts: type, index, sort Y, 0
    /**
     * Reallocated on every refresh at worst-case size (all NPCs plus all monsters), then trimmed
     * to exactly its record count.
     */
    private static short[] lateDrawCommands = null; // Draw records kept apart from the main list
    /**
     * Counts shorts, not records, which is why moveDistance steps through drawCommands by 4.
     */
    private static int bufferSize = 0; // Used length of drawCommands
    /**
     * False forces paintScrollingBackground to use paintMap.
     */
    public static boolean running2 = true;
    /**
     * True means the offscreen buffer holds nothing valid yet; the first scrolling paint clears
     * it, fully redraws it and then resets this to false.
     */
    private static boolean active = true;
    public static Image backgroundImage;
    private static Graphics bufferGraphics;
    // buffered background cache, in tiles
    private static int cacheLeft; // left column
    private static int cacheTop; // top row
    private static int cacheTilesX; // visible tiles horizontally
    private static int cacheTilesY; // visible tiles vertically
    /**
     * Pixel size of backgroundImage; view pixels are taken modulo these to find where the view
     * sits in the wrapping buffer.
     */
    private static int bufferW;
    private static int bufferH;
    private static int cacheRight; // right column
    private static int cacheBottom; // bottom row
    /**
     * Canvas position where the background view is drawn.
     */
    private static int screenOffsetX;
    private static int screenOffsetY;
    /**
     * In renderMode 1 only the last entry is consulted for walkability.
     */
    private static SpriteSheet[] tileSets = null;
    /**
     * Slot 2 supplies the drop animation frames; slot 4 is compared against dropItems when
     * deciding whether to send a drop request.
     */
    public static Frame[] effectSprites = new Frame[10];
    /**
     * TextSource elements; type 6 and type 8 records store an index into this Vector.
     */
    public static Vector activeActors = new Vector(); // Vector of actors
    /**
     * TextSource elements; type 7 and type 9 records store an index into this Vector.
     */
    public static Vector activeList;
    /**
     * Reassigned from findTileset("npc.p") on every moveDistance call before NPC hit boxes are
     * built.
     */
    public static SpriteSheet npcData; // NPC information
    /**
     * Squared distance of the current lock candidate; it restarts at 40000 each refresh, so only
     * monsters closer than 200 units (squared distance below 40000) can be locked.
     */
    public int lockDistance;
    public Object lock;
    /**
     * Its yOffset is added to every actor's sort Y while player.flipped is 0.
     */
    private static TextSource heroSprite;
    /**
     * A negative value means a full refresh, including the player record and all entity passes.
     * Any other value skips them, and the main list then ends empty unless a non-solid NPC was
     * visible.
     */
    public static int forcedRefresh;
    public static int hudState;

    /**
     * Returns how far a box may move in the given direction (0 up, 1 down, 2 left, 3 right)
     * before it hits a blocked tile, an NPC or a drop.
     */
    public final int moveDistance(int x, int y, int width, int height, int direction, int distance, int moverX, int moverY) {
        // Starts as the full distance; every blocked tile replaces it with that tile's gap, and
        // entities can only lower it further.
        int result = distance;
        // Tile and entity tests run only when the whole box lies inside the map's pixel area; any
        // overhang goes to the edge branch at the end.
        if (x >= 0 && y >= 0 && x + width <= mapWidth << tileShiftX && y + height <= mapHeight << tileShiftY) {
            int boxX = 0;
            int boxY = 0;
            int boxW = 0;
            int boxH = 0;
            short firstColumn = tileXOf((short) x);
            short firstRow = tileYOf((short) y);
            // Adds one column unless the right edge falls exactly on a tile boundary. With
            // 16-pixel tiles, an edge at pixel 30 gives 30 % 16 = 14, so the next column is
            // included; an edge at 32 adds nothing. Extra tiles that do not actually overlap are
            // filtered out by rectsIntersect.
            int lastColumn = tileXOf((short) (x + width)) + ((x + width) % tileWidth == 0 ? 0 : 1);
            int lastRow = tileYOf((short) (y + height)) + ((y + height) % tileHeight == 0 ? 0 : 1);
            // Keeps the scan inside the map so tileData is never indexed past the last column or
            // row.
            if (lastColumn >= mapWidth) {
                lastColumn = mapWidth - 1;
            }
            if (lastRow >= mapHeight) {
                lastRow = mapHeight - 1;
            }
            // Tiles
            for (int row = firstRow; row <= lastRow; row++) {
                for (int column = firstColumn; column <= lastColumn; column++) {
                    boxX = column * tileWidth;
                    boxY = row * tileHeight;
                    boxW = tileWidth;
                    boxH = tileHeight;
                    if (rectsIntersect(boxX, boxY, boxW, boxH, x, y, width, height)) {
                        if (renderMode == 0) {
                            // Converts map tile coordinates into tileData coordinates, because in
                            // this mode tileData covers only a window starting at offsetX/offsetY.
                            int localColumn = column - offsetX;
                            int localRow = row - offsetY;
                            byte cell = tileData[localRow][localColumn];
                            // A cell byte packs a base slot in its top two bits, an overlay slot
                            // in the next two, and tile + 1 in the low nibble. For example, 0x5A =
                            // 0101 1010 gives baseSet 2, overlaySet 2 and tile 9.
                            int baseSet = ((cell & 0xff) >> 6) + 1;
                            int overlaySet = ((cell & 0xff) >> 4 & 3) + 1;
                            int tile = (cell & 0xf) - 1;
                            // Slots are translated through tileLookup only for a real tile; an
                            // empty cell falls through to the default tileSetIndex test below.
                            if (tile >= 0) {
                                baseSet = tileLookup[baseSet];
                                overlaySet = tileLookup[overlaySet];
                            }
                            boolean blocked = false;
                            if (tile < 0) {
                                if (!isWalkable(tileSetIndex, 0)) {
                                    blocked = true;
                                }
                            } else if (overlaySet != baseSet) {
                                if (!isWalkable((byte) overlaySet, (byte) tile)) {
                                    blocked = true;
                                }
                            } else if (!isWalkable((byte) baseSet, (byte) tile)) {
                                blocked = true;
                            }
                            if (blocked) {
                                result = gapBetween(localColumn << tileShiftX, localRow << tileShiftY, tileWidth, tileHeight, moverX, moverY, width, tileHeight, direction);
                            }
                        } else if (!isWalkable((byte) (tileSets.length - 1), tileData[row][column] & 0xff)) {
                            result = gapBetween(boxX, boxY, boxW, boxH, moverX, moverY, width, height, direction);
                        }
                    }
                }
            }
            // Solid entities in the draw list
            npcData = findTileset("npc.p");
            // Walks the records left by the last refreshVisibleEntities. Only type 1 (NPC) and
            // type 4 (drop) block. NPCs whose frame isFrameSolid reports true are put in
            // lateDrawCommands, so they are not tested here.
            for (int index = 0; index < bufferSize; index += 4) {
                // Saving the value before this record lets the Math.min below keep the smallest
                // gap over all entities.
                int previous = result;
                boolean hit = false;
                short entity = drawCommands[index + 1];
                switch (drawCommands[index]) {
                    case 1:
                        {
                            short frame = npcSpawns[entity][2];
                            long bounds;
                            // Frame bounds pack four 16-bit fields, from high to low: x offset, y
                            // offset, width, height. For example, 0x0002_0004_000C_0008 is a 12x8
                            // box at offset (2,4). A zero long gives an empty box at the origin.
                            if ((bounds = npcData.frameBounds[frame]) != 0L) {
                                boxX = npcSpawns[entity][0] + (int) (bounds >> 48 & 0xffffL);
                                // Frames are bottom-aligned: the top is the spawn y plus 1 minus
                                // the frame height, and the packed y offset is then added.
                                boxY = npcSpawns[entity][1] + 1 - npcData.getFrameHeight(frame) + (int) (bounds >> 32 & 0xffffL);
                                boxW = (int) (bounds >> 16 & 0xffffL);
                                boxH = (int) (bounds & 0xffffL);
                            } else {
                                boxH = 0;
                                boxW = 0;
                                boxY = 0;
                                boxX = 0;
                            }
                            if (rectsIntersect(boxX, boxY, boxW, boxH, x, y, width, height)) {
                                hit = true;
                            }
                            break;
                        }
                    case 4:
                        {
                            int[] drop = dropChances[entity];
                            // The frame alternates between dropFrameIndex(kind) and the next frame
                            // every 5 time units: elapsedTime 12 gives 12/5 = 2, 2 % 2 = 0;
                            // elapsedTime 17 gives 3 % 2 = 1.
                            short[] rect = effectSprites[2].getFrameRect(dropFrameIndex(drop[4]) + (int) (elapsedTime / 5L % 2L));
                            boxX = (drop[1] << tileShiftX) + rect[0];
                            // + binds before <<, so this is the pixel top of the row below
                            // drop[2]. Subtracting the frame height bottom-aligns the drop on its
                            // own row.
                            boxY = (drop[2] + 1 << tileShiftY) - effectSprites[2].getFrameHeight(dropFrameIndex(drop[4]) + (int) (elapsedTime / 5L % 2L)) + rect[1];
                            boxW = rect[2];
                            boxH = rect[3];
                            if (rectsIntersect(boxX, boxY, boxW, boxH, x, y, width, height)) {
                                hit = true;
                            }
                            break;
                        }
                    default:
                        break;
                }
                if (hit) {
                    result = gapBetween(boxX, boxY, boxW, boxH, moverX, moverY, width, height, direction);
                }
                result = Math.min(result, previous);
            }
            return result;
        }
        // Outside the map
        int limit = 0;
        switch (direction) {
            case 0:
                if (y < 0) {
                    limit = moverY - (distance + y);
                }
                break;
            case 1:
                if (y + height > mapHeight * tileHeight) {
                    limit = moverY + (distance - y);
                }
                break;
            case 2:
                if (x < 0) {
                    limit = moverX - (distance + x);
                }
                break;
            case 3:
                if (x + width > mapWidth * tileWidth) {
                    limit = moverX + (distance - x);
                }
                break;
            default:
                break;
        }
        // Clamped so that callers never receive a negative distance.
        if (limit < 0) {
            limit = 0;
        }
        return limit;
    }

    /**
     * Gap between a box and a mover in the given direction, never negative.
     */
    public final int gapBetween(int boxX, int boxY, int boxWidth, int boxHeight, int moverX, int moverY, int moverWidth, int moverHeight, int direction) {
        // Direction 0 measures up, 1 down, 2 left, 3 right. For example, direction 3 with a box at
        // x 50 and a mover at x 30 with width 16 gives 50 - 46 = 4. Overlapping boxes give a
        // negative value, which is clamped to 0.
        int gap = 0;
        switch (direction) {
            case 0:
                gap = moverY - (boxY + boxHeight);
                break;
            case 1:
                gap = boxY - (moverY + moverHeight);
                break;
            case 2:
                gap = moverX - (boxX + boxWidth);
                break;
            case 3:
                gap = boxX - (moverX + moverWidth);
                break;
            default:
                break;
        }
        if (gap < 0) {
            gap = 0;
        }
        return gap;
    }

    /**
     * Compared against lockDistance, so no square root is needed.
     */
    public final int squaredDistance(int x, int y) {
        return x * x + y * y;
    }

    private void refreshVisibleEntities() {
        // The lock is recomputed from scratch on every refresh.
        lockDistance = 40000;
        lock = null;
        // Viewport
        int originX = tileXOf(viewX);
        // originX/originY are clamped to 0. boundX/boundY are exclusive: one past the tile holding
        // the far screen edge, capped at the map size.
        if (0 > originX) originX = 0;

        int originY = tileYOf(viewY);
        if (0 > originY) originY = 0;

        int tileBoundX = mapWidth;
        int boundX = tileXOf((short) (viewX + screenWidth)) + 1;
        if (tileBoundX < boundX) boundX = tileBoundX;

        int tileBoundY = mapHeight;
        int boundY = tileYOf((short) (viewY + screenHeight)) + 1;
        if (tileBoundY < boundY) boundY = tileBoundY;

        // Counts shorts written, 4 per record; it becomes bufferSize at the end.
        int drawCommandIndex = 0;
        int drawableCount = 0;
        if (forcedRefresh < 0) {
            // Player
            drawCommands[drawCommandIndex++] = 0;
            drawCommands[drawCommandIndex++] = 0;

            // The player's sort Y includes yOffset only while flipped is 0.
            drawCommands[drawCommandIndex++] = (short) (player.flipped == 0 ? player.posY + player.yOffset : player.posY);
            drawCommands[drawCommandIndex++] = 0;

            // The companion record uses index -1 because it belongs to the player rather than to
            // activeActors.
            if (player.companion != null) {
                drawCommands[drawCommandIndex++] = 8;
                drawCommands[drawCommandIndex++] = -1;
                drawCommands[drawCommandIndex++] = (short) player.companion.posY;
                drawCommands[drawCommandIndex++] = 0;
            }
        } else {
            drawableCount = -1;
        }
        // NPCs
        SpriteSheet npc = findTileset("npc.p");
        int npcWidth;
        int npcHeight;
        // Sized for the worst case, where every NPC and every monster goes to the late list.
        lateDrawCommands = new short[npcSpawns.length * 4 + monsters.length * 4];
        int lateDrawCommandIndex = 0;
        int lateDrawableCount = 0;
        for (int npcIndex = 0; npcIndex < npcSpawns.length; npcIndex++) {
            int npcX = npcSpawns[npcIndex][0];
            int npcY = 0;

            // If getFrameHeight throws, npcY stays 0 and the viewport test below uses a top edge
            // of 0.
            try {
                npcY = npcSpawns[npcIndex][1] + tileHeight - npc.getFrameHeight(npcSpawns[npcIndex][2]);
            } catch (Exception e) {
            }

            npcWidth = npc.getFrameWidth(npcSpawns[npcIndex][2]);
            npcHeight = npc.getFrameHeight(npcSpawns[npcIndex][2]);
            // NPCs whose frame is solid always go to the late list, whether or not they are on
            // screen. Other NPCs go to the main list only when their frame overlaps the view.
            if (npc.isFrameSolid(npcSpawns[npcIndex][2]) == true) {
                lateDrawCommands[lateDrawCommandIndex++] = 1;
                lateDrawCommands[lateDrawCommandIndex++] = (short) (npcIndex);
                lateDrawCommands[lateDrawCommandIndex++] = (short) (npcSpawns[npcIndex][1] + tileHeight);
                lateDrawCommands[lateDrawCommandIndex++] = 0;
                lateDrawableCount++;
            } else {
                if (rectsIntersect(npcX, npcY, npcWidth, npcHeight, viewX, viewY, screenWidth, screenHeight)) {
                    drawableCount++;
                    drawCommands[drawCommandIndex++] = 1;
                    drawCommands[drawCommandIndex++] = (short) (npcIndex);
                    drawCommands[drawCommandIndex++] = (short) (npcSpawns[npcIndex][1] + tileHeight);
                    drawCommands[drawCommandIndex++] = 0;
                }
            }
        }
        // A paused refresh returns here, leaving lateDrawCommands untrimmed and unsorted,
        // bufferSize as it was, and the lock not flagged.
        if (paused) {
            return;
        }
        if (forcedRefresh < 0) {
            // Drops
            for (int dropIndex = 0; dropIndex < dropChances.length; dropIndex++) {
                int dropX = dropChances[dropIndex][1] >> tileShiftX;
                int dropY = dropChances[dropIndex][2] >> tileShiftY;

                // Cash drops sort by the bottom pixel of their row. All others get -100, below any
                // on-map Y, so they sort at the low end of the list.
                boolean cashDrop = dropChances[dropIndex][11] == 1 ? true : false;
                // Visible
                if (dropX >= originX && dropX < boundX && dropY >= originY && dropY < boundY && dropChances[dropIndex][6] != 0) {
                    drawableCount++;
                    short dropHasOwnerY = (cashDrop == true ? (short) (dropChances[dropIndex][2] + 1 << tileShiftY) : -100);
                    drawCommands[drawCommandIndex++] = 4;
                    drawCommands[drawCommandIndex++] = (short) (dropIndex);
                    drawCommands[drawCommandIndex++] = dropHasOwnerY;
                    drawCommands[drawCommandIndex++] = 0;

                    // A request (packet 11) is built for a visible kind-2 drop with a nonzero id
                    // in column 10 when it has no item yet or only the effectSprites[4]
                    // placeholder, and running is false.
                    if (dropChances[dropIndex][4] == 2 && dropChances[dropIndex][10] != 0 && (dropItems[dropIndex] == null || dropItems[dropIndex] == effectSprites[4]) && running == false) {
                        Object[] packetArgs = new Object[5];
                        packetArgs[0] = Display2.current();
                        packetArgs[1] = new Short((short) -1);
                        packetArgs[2] = new Short((short) 4);
                        packetArgs[3] = new Short((short) dropChances[dropIndex][10]);
                        packetArgs[4] = new Byte((byte) (1));
                        sendPacket((short) 11, packetArgs, true, Keys.keyFor((short) 11, (short) 4, (short) dropChances[dropIndex][10]), false);
                    }
                }
            }

            // Monsters
            for (int monsterIndex = 0; monsterIndex < monsters.length; monsterIndex++) {
                Mission monster = monsters[monsterIndex];
                // drawn is 1 only for monsters placed in the main list; late-list and off-screen
                // monsters end the refresh with 0.
                monster.drawn = 0;
                int monsterX = monster.posX >> tileShiftX;
                int monsterY = monster.posY >> tileShiftY;

                // Track the nearest targetable monster
                int xDistance = (player.posX - monster.posX > 0 ? player.posX - monster.posX : monster.posX - player.posX);
                int yDistance = (player.posY - monster.posY > 0 ? player.posY - monster.posY : monster.posY - player.posY);
                int monsterDistance = squaredDistance(xDistance, yDistance);
                monster.targeted = false;
                if (monsterDistance < lockDistance && monster.kind != 80 && monster.kind != 11 && monster.dead == false && monster.visible) {
                    lockDistance = monsterDistance;
                    lock = monsters[monsterIndex];
                }

                // Visible
                if (monsterX >= originX && monsterX < boundX && monsterY >= originY && monsterY < boundY && monster.visible) {
                    // Kinds 12, 80 and 11 go to the late list instead of the main list.
                    if (monster.kind != 12 && monster.kind != 80 && monster.kind != 11) {
                        drawableCount++;
                        drawCommands[drawCommandIndex++] = 2;
                        drawCommands[drawCommandIndex++] = (short) (monsterIndex);
                        drawCommands[drawCommandIndex++] = (short) (monster.posY + tileHeight);
                        drawCommands[drawCommandIndex++] = 0;
                        monster.drawn = 1;
                    }else {
                        lateDrawCommands[lateDrawCommandIndex++] = 2; // Monster
                        lateDrawCommands[lateDrawCommandIndex++] = (short) (monsterIndex);
                        lateDrawCommands[lateDrawCommandIndex++] = (short) (monster.posY + tileHeight);
                        lateDrawCommands[lateDrawCommandIndex++] = 0;
                        lateDrawableCount++;
                    }
                }
            }
            // Effects
            for (int effectIndex = 0; effectIndex < sprites.length; effectIndex++) {
                Effect effect = sprites[effectIndex];
                int effectX = effect.posX >> tileShiftX;
                int effectY = effect.posY >> tileShiftY;
                if (effectX >= originX && effectX < boundX && effectY >= originY && effectY < boundY && effect.visible) {
                    drawableCount++;
                    drawCommands[drawCommandIndex++] = 3;
                    drawCommands[drawCommandIndex++] = (short) (effectIndex);
                    drawCommands[drawCommandIndex++] = (short) (effect.posY + tileHeight);
                    drawCommands[drawCommandIndex++] = 0;
                }
            }
            // Triggers
            for (int triggerIndex = 0; triggerIndex < triggers.length; triggerIndex++) {
                short triggerX = (short) (triggers[triggerIndex][5] >> tileShiftX);
                short triggerY = (short) (triggers[triggerIndex][6] >> tileShiftY);
                if (triggerX >= originX && triggerX < boundX && triggerY >= originY && triggerY < boundY) {
                    drawableCount++;
                    drawCommands[drawCommandIndex++] = 5;
                    drawCommands[drawCommandIndex++] = (short) (triggerIndex);
                    drawCommands[drawCommandIndex++] = (short) (triggers[triggerIndex][6] + tileHeight);
                    drawCommands[drawCommandIndex++] = 0;
                }
            }
            // Actors (and what is attached to them)
            int attachCount = 0;
            TextSource currActor;

            // Two thresholds apply: an actor is inRange inside a 70-by-70 box around the player,
            // but it can set nearestOwnerTeam only when its x + y distance is below 50 and below
            // every earlier such actor.
            int xDist2 = 50;
            TextSource.nearestOwnerTeam = -1;

            for (int heroIndex = 0; heroIndex < activeActors.size(); heroIndex++) {
                currActor = (TextSource) activeActors.elementAt(heroIndex);

                // Actors of type 1 or 3 near the player
                if (currActor.type == 1 || currActor.type == 3) {
                    int testDistX = (player.posX - currActor.posX > 0 ? player.posX - currActor.posX : currActor.posX - player.posX);
                    int testDistY = (player.posY - currActor.posY > 0 ? player.posY - currActor.posY : currActor.posY - player.posY);
                    if (testDistX <= 70 && testDistY <= 70) {
                        currActor.inRange = true;
                        if (currActor.attached != null) {
                            currActor.attached.inRange = true;
                        }
                        // Each new nearest actor clears pathBlocked on every monster.
                        if ((testDistX + testDistY) < xDist2) {
                            xDist2 = testDistX + testDistY;
                            TextSource.nearestOwnerTeam = currActor.ownerTeam;
                            for (int i2 = 0; i2 < monsters.length; i2++) {
                                monsters[i2].pathBlocked = false;
                            }
                        }
                    } else {
                        currActor.inRange = false;
                        if (currActor.attached != null) {
                            currActor.attached.inRange = false;
                        }
                    }

                }

                // Verify visibility
                if (currActor.alwaysVisible != 0) {
                    currActor.inRange = true;
                    if (currActor.attached != null) {
                        currActor.attached.inRange = true;
                    }
                    continue;
                }

                // Obtain position
                int heroX = currActor.posX >> tileShiftX;
                int heroY = currActor.posY >> tileShiftY;

                // Visible on our layer
                if (currActor.layer == activeLayer && heroX >= originX && heroX < boundX && heroY >= originY && heroY < boundY) {
                    drawableCount++;
                    attachCount++;
                    // With maxSpawnPerFrame at 20, the 21st visible actor breaks the loop. Actors
                    // after it are not recorded and keep their previous inRange values.
                    if (attachCount > maxSpawnPerFrame) {
                        break;
                    }
                    // Draw actor
                    drawCommands[drawCommandIndex++] = 6;
                    drawCommands[drawCommandIndex++] = (short) (heroIndex);
                    // The sort Y uses heroSprite.yOffset, and the choice depends on the player's
                    // flipped state rather than this actor's.
                    drawCommands[drawCommandIndex++] = (short) (player.flipped == 0 ? currActor.posY + heroSprite.yOffset : currActor.posY);
                    drawCommands[drawCommandIndex++] = 0;

                    // Draw the attached actor too
                    if (currActor.attached != null) {
                        // Type 8 stores the owner's activeActors index, so the attached actor is
                        // found through its owner.
                        drawCommands[drawCommandIndex++] = 8;
                        drawCommands[drawCommandIndex++] = (short) (heroIndex);
                        drawCommands[drawCommandIndex++] = (short) (currActor.attached.posY);
                        drawCommands[drawCommandIndex++] = 0;
                    }
                }
            }

            // Party members
            for (int i = 0; i < activeList.size(); i++) {
                currActor = (TextSource) activeList.elementAt(i);

                // Only members of other teams are handled; they are always marked in range, and no
                // per-frame cap applies to them.
                if (currActor.ownerTeam != player.teamId && currActor != null) {
                    currActor.inRange = true;
                    if (currActor.attached != null) {
                        currActor.attached.inRange = true;
                    }
                    // Obtain position
                    int heroX = currActor.posX >> tileShiftX;
                    int heroY = currActor.posY >> tileShiftY;

                    // Visible on our layer
                    if (currActor.layer == activeLayer && heroX >= originX && heroX < boundX && heroY >= originY && heroY < boundY) {
                        drawableCount++;
                        // Draw actor
                        drawCommands[drawCommandIndex++] = 7;
                        drawCommands[drawCommandIndex++] = (short) (i);
                        drawCommands[drawCommandIndex++] = (short) (currActor.posY);
                        drawCommands[drawCommandIndex++] = 0;

                        // Draw the attached actor too
                        if (currActor.attached != null) {
                            drawCommands[drawCommandIndex++] = 9;
                            drawCommands[drawCommandIndex++] = (short) (i);
                            drawCommands[drawCommandIndex++] = (short) (currActor.attached.posY);
                            drawCommands[drawCommandIndex++] = 0;
                        }
                    }
                }
            }
        }

        // The late list is sorted and then copied to exactly lateDrawableCount records, so its
        // length gives its count.
        if (lateDrawableCount != 0) {
            sortRecords(lateDrawCommands, lateDrawableCount);

            // Resize the array
            short[] newDrawObjectArray = new short[lateDrawableCount * 4];
            System.arraycopy(lateDrawCommands, 0, newDrawObjectArray, 0, lateDrawableCount * 4);
            lateDrawCommands = newDrawObjectArray;
        } else {
            lateDrawCommands = new short[0];
        }

        // -1 survives only when forcedRefresh was not negative and no non-solid NPC was visible;
        // the main list is then emptied.
        if (drawableCount == -1) {
            bufferSize = 0;
        } else {
            bufferSize = drawCommandIndex;
            sortRecords(drawCommands, bufferSize);
        }

        // Every monster's targeted flag was cleared in the loop above; the flag is set again only
        // on a lock that is a Widget.
        if (lock != null && lock instanceof Widget) {
            ((Widget) lock).targeted = true;
        }
    }

    /**
     * Compare a draw record (player, npc, monster) with another one
     */
    private int compareDrawOrder(short[] drawObj1, short[] drawObj2) {
        // Sort based on co-ordinates 
        if (drawObj1[2] == drawObj2[2]) { // Equal Y coordinate
            // Records on the same sort Y are ordered by drawOrderKey. For example, a player at
            // posX 40 and a monster at posX 70 give -30, so the player comes first.
            return drawOrderKey(drawObj1) - drawOrderKey(drawObj2);
        } else {
            return drawObj1[2] - drawObj2[2]; // Return Y coordinate comparison
        }
    }

    /**
     * Get drawOrderKey (for overlaps)
     */
    private int drawOrderKey(short[] drawObj) {
        short drawType = drawObj[0]; // Draw type (player, npc, monster)
        short drawIndex = drawObj[1]; // Index in the matching array

        int drawOrderKey = 0;
        switch (drawType) {
            case 0: // Player
                // The player, NPCs and monsters are keyed here; any other type gets key 0, so ties
                // among them keep the order sortRecords leaves.
                drawOrderKey = player.posX;
                break;
            case 1: // NPC
                drawOrderKey = (short) (npcSpawns[drawIndex][0] >> tileShiftX);
                break;
            case 2: // Monster
                drawOrderKey = (short) (monsters[drawIndex].posX);
                break;
            default:
                break;
        }

        return drawOrderKey;
    }

    /**
     * Draws the map through the buffered background, redrawing only the tiles that
     * scrolled into view; falls back to paintMap when there is no buffer.
     */
    public final void paintScrollingBackground(Graphics g) {
        if (running2 == false || backgroundImage == null) {
            paintMap(g);

            return;
        }

        // Total view in tiles
        int oldViewX = viewX >> tileShiftX;
        int oldViewY = viewY >> tileShiftY;
        int tilesViewX = oldViewX + cacheTilesX - 1;
        int tilesViewY = oldViewY + cacheTilesY - 1;

        // Re-render the tiles
        if (active == true) {
            active = false; // We only do this if the buffer is uninitialized
            bufferGraphics.setColor(0);
            bufferGraphics.fillRect(0, 0, bufferW, bufferH);
            drawTiles(oldViewX, oldViewY, tilesViewX, tilesViewY);
            // Also update the cached tile bounds
            cacheLeft = oldViewX;
            cacheRight = tilesViewX;
            cacheTop = oldViewY;
            cacheBottom = tilesViewY;
        }

        // Draw horizontal tiles
        if (cacheLeft != oldViewX) {
            int newTilesToDrawLeft = 0;
            int newTilesToDrawRight = 0;
            if (oldViewX < cacheLeft) {
                newTilesToDrawLeft = oldViewX;
                newTilesToDrawRight = cacheLeft - 1; // Yes, "-1"
                if (newTilesToDrawRight > tilesViewX) {
                    newTilesToDrawRight = tilesViewX;
                }
            } else {
                newTilesToDrawLeft = cacheRight + 1;
                newTilesToDrawRight = tilesViewX;
                if (newTilesToDrawLeft < oldViewX) {
                    newTilesToDrawLeft = oldViewX;
                }
            }
            // This strip uses the old rows; the vertical pass below runs with the updated columns,
            // so a diagonal move also fills the corner.
            drawTiles(newTilesToDrawLeft, cacheTop, newTilesToDrawRight, cacheBottom);
            // Update cached tiles
            cacheLeft = oldViewX;
            cacheRight = tilesViewX;
        }

        // Draw vertical tiles
        if (cacheTop != oldViewY) {
            int newTilesToDrawTop = 0;
            int newTilesToDrawBottom = 0;
            if (oldViewY < cacheTop) {
                newTilesToDrawTop = oldViewY;
                newTilesToDrawBottom = cacheTop - 1; // Yes, "-1"
                if (newTilesToDrawBottom > tilesViewY) {
                    newTilesToDrawBottom = tilesViewY;
                }
            } else {
                newTilesToDrawTop = cacheBottom + 1;
                newTilesToDrawBottom = tilesViewY;
                if (newTilesToDrawTop < oldViewY) {
                    newTilesToDrawTop = oldViewY;
                }
            }
            drawTiles(cacheLeft, newTilesToDrawTop, cacheRight, newTilesToDrawBottom);
            // Update cached tiles
            cacheTop = oldViewY;
            cacheBottom = tilesViewY;
        }

        // Before drawing the background, see what pixel we're at 
        int leftStartRefreshPixel = viewX % bufferW;
        int leftEndRefreshPixel = (viewX + screenWidth) % bufferW;
        int upStartRefreshPixel = viewY % bufferH;
        int upEndRefreshPixel = (viewY + screenHeight) % bufferH;

        // An end equal to the start, as when the screen is exactly as wide as the buffer, also
        // takes the wrapped path, with a zero-width second piece.
        if (leftEndRefreshPixel > leftStartRefreshPixel) {
            // Left to right half
            if (upEndRefreshPixel > upStartRefreshPixel) {
                // Left to right up to down (nothing to cut)
                g.drawImage(backgroundImage, -leftStartRefreshPixel + screenOffsetX, -upStartRefreshPixel + screenOffsetY, 0);
            } else {
                // Left to right, up to down (upEndRefreshPoint is the intersection line)
                g.setClip(screenOffsetX, screenOffsetY, screenWidth, bufferH - upStartRefreshPixel);
                g.drawImage(backgroundImage, -leftStartRefreshPixel + screenOffsetX, -upStartRefreshPixel + screenOffsetY, 0);

                g.setClip(screenOffsetX, bufferH - upStartRefreshPixel + screenOffsetY, screenWidth, upEndRefreshPixel);
                g.drawImage(backgroundImage, -leftStartRefreshPixel + screenOffsetX, bufferH - upStartRefreshPixel + screenOffsetY, 0);
            }
        } else {
            // Right to left half
            if (upEndRefreshPixel > upStartRefreshPixel) {
                // Right to left and up to down (leftEndRefreshPixel is the intersection line)
                g.setClip(screenOffsetX, screenOffsetY, bufferW - leftStartRefreshPixel, screenHeight);
                g.drawImage(backgroundImage, -leftStartRefreshPixel + screenOffsetX, -upStartRefreshPixel + screenOffsetY, 0);

                g.setClip(bufferW - leftStartRefreshPixel + screenOffsetX, screenOffsetY, leftEndRefreshPixel, screenHeight);
                g.drawImage(backgroundImage, bufferW - leftStartRefreshPixel + screenOffsetX, -upStartRefreshPixel + screenOffsetY, 0);
            } else {
                // Right to left and then up to down (leftEndRefreshPixel&upEndRefreshPixel is the intersection point)
                g.setClip(screenOffsetX, screenOffsetY, bufferW - leftStartRefreshPixel, bufferH - upStartRefreshPixel);
                g.drawImage(backgroundImage, -leftStartRefreshPixel + screenOffsetX, -upStartRefreshPixel + screenOffsetY, 0);

                g.setClip(bufferW - leftStartRefreshPixel + screenOffsetX, screenOffsetY, leftEndRefreshPixel, bufferH - upStartRefreshPixel);
                g.drawImage(backgroundImage, bufferW - leftStartRefreshPixel + screenOffsetX, -upStartRefreshPixel + screenOffsetY, 0);

                g.setClip(screenOffsetX, bufferH - upStartRefreshPixel + screenOffsetY, bufferW - leftStartRefreshPixel, upEndRefreshPixel);
                g.drawImage(backgroundImage, -leftStartRefreshPixel + screenOffsetX, bufferH - upStartRefreshPixel + screenOffsetY, 0);

                g.setClip(bufferW - leftStartRefreshPixel + screenOffsetX, bufferH - upStartRefreshPixel + screenOffsetY, leftEndRefreshPixel, upEndRefreshPixel);
                g.drawImage(backgroundImage, bufferW - leftStartRefreshPixel + screenOffsetX, bufferH - upStartRefreshPixel + screenOffsetY, 0);
            }
        }

        // The clip is reset to the full screen size at the canvas origin for later drawing.
        g.setClip(0, 0, screenWidth, screenHeight); // Restore
    }
    
    /**
     * paintMap
     * Paints the visible part of the map directly, without the buffer.
     */
    public final void paintMap(Graphics g) {
        // The start tiles are clamped to 0; the end tiles are exclusive, one past the tile holding
        // the far screen edge and capped at the map size. viewX and viewY are passed on so the
        // region is placed by pixel position.
        short startX = tileXOf(viewX);
        short startY = tileYOf(viewY);
        if (startX < 0) {
            startX = 0;
        }
        if (startY < 0) {
            startY = 0;
        }
        paintMapRegion(g, startX, startY, Math.min(mapWidth, tileXOf((short) (viewX + screenWidth)) + 1), Math.min(mapHeight, tileYOf((short) (viewY + screenHeight)) + 1), viewX, viewY);
    }
}
