/*
 * Renders a tile map and the objects placed on it, keeps the scroll position centred on the
 * player, and checks whether the player has stepped onto a door. drawTiles fills a wrap-around
 * tile cache through bufferGraphics. drawObjects then walks a combined command list and draws each
 * referenced player, NPC, monster, effect, drop, door or actor in list order. drawMiniMap paints a
 * small map window with blinking markers. Almost all state is static and shared between these
 * methods: tile grids, trigger rows, view and camera offsets, and frameTime, which drives every
 * animation and blink.
 */
package unnamed;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameState extends GameCanvas implements Runnable {
    public long elapsedTime;
    public static Vector effects3 = new Vector();
    public static Vector badgeIds = new Vector();
    public static long elapsedTime2;
    public static long frameTime;
    public static FlagStore flagStore;
    public static PathSprite player;
    private static byte tileSetIndex;
    public static short mapWidth;
    public static short mapHeight;
    public static short tileWidth;
    public static short tileHeight;
    public static int tileShiftX;
    public static int tileShiftY;
    public static short viewX;
    public static short viewY;
    public static short screenWidth;
    public static short screenHeight;
    public static short cameraX;
    public static short cameraY;
    /**
     * Tile bytes indexed [row][column]; drawTile splits each byte into two tile-set selectors and
     * a frame number, and renderMode 1 uses the whole byte as a frame index.
     */
    private static byte[][] tileData;
    /**
     * Optional grid with the same [row][column] indexing as tileData; its byte is the frame
     * painted from the base tile set under or instead of the main tile.
     */
    private static byte[][] collisionData;
    public static short activeIndex = 0;
    public static byte stageType = 0;
    private static int chunkSize = 30;
    private static Image backgroundImage2;
    private static int mapOffsetX = 32;
    private static int mapOffsetY = 32;
    private static int[] blinkColors = {0, 16777215};
    private static int clearColor = 16777215;
    private static int blinkIndex = 0;
    private static int blinkRate = 4;
    private static int blinkCounter = 0;
    private static int offsetX;
    private static int offsetY;
    /**
     * Maps the 1-based selector fields of a tile byte to indexes into tileSets.
     */
    private static byte[] tileLookup;
    public static short activeLayer = -1;
    public static short currentMapId = -1;
    private static byte renderMode = 0;
    private static short[][] npcSpawns = (short[][])null;
    public static Mission[] monsters = null;
    public static Effect[] sprites = null;
    /**
     * Door rows: [0],[1] are mini-map coordinates, [2] the target map, [3],[4] the destination,
     * [5],[6] the world position, [7] whether a label is shown, and [8] a check id, where 0 means
     * the jump happens at once.
     */
    private static short[][] triggers = (short[][])null;
    private static String[] doorLabels = null;
    public static int[][] dropChances = (int[][])null;
    public static Frame[] dropItems = null;
    /**
     * Flat list of 4-short records whose first short is the object kind and second its index; only
     * the first bufferSize entries are used.
     */
    private static short[] drawCommands = null;
    private static short[] lateDrawCommands = null;
    private static int bufferSize = 0;
    public static boolean running2 = true;
    private static Graphics bufferGraphics;
    private static int cacheLeft;
    private static int cacheTilesX;
    private static int cacheTilesY;
    private static Sprite[] tileSets = null;
    public static Frame[] effectSprites = new Frame[10];
    public static Frame cursorSprite;
    public static int animFrame = -1;
    public static int cursorX;
    public static int cursorY;
    public static boolean moveRequested;
    public static Frame helpTemplate;
    public static Vector activeActors = new Vector();
    public static Frame doorSprite = null;
    public static Vector activeList;
    /**
     * Index of the door whose server check was last sent; updateDoors skips it until the player
     * overlaps another door.
     */
    public static byte activeDoor;
    public static int cellWidthScaled;
    public static int cellHeightScaled;

    /**
     * Fills the cache in column-major order, advancing 'tileWidth' per column and 'tileHeight' per
     * row. Because cache positions wrap modulo cacheTilesX/cacheTilesY, drawing restarts at 0 on
     * the cache's far edge. Example: with cacheTilesX 10 and startX 13, drawing begins at cache
     * column 3 and jumps back to x 0 after seven columns.
     */
    public final void drawTiles(int startX, int startY, int endX, int endY) {
        Sprite tileSprite = null;

        if(renderMode == 0)
            updateViewport();
        else if(renderMode == 1)
            tileSprite = findTileset("stage.p");

        int cacheCol = 0;
        // Offset of the first tile within the cache, so the same map tile always lands on the same
        // cache cell, whatever the scroll position.
        int startCacheX = startX % cacheTilesX;
        int startCacheY = startY % cacheTilesY;

        int drawX = startCacheX << tileShiftX;
        int startDrawY;
        int drawY = startDrawY = startCacheY << tileShiftY;

        for(int tileX = startX; tileX <= endX; tileX++) {
            // Columns outside the map still advance drawX and cacheCol, which keeps later columns
            // in their fixed cache slots.
            if(tileX >= 0 && tileX < mapWidth) {
                if(cacheCol >= cacheTilesX) {
                    cacheCol = 0;
                }

                int cacheRow = 0;
                // Each column starts again at the top cache row computed from startY.
                int rowDrawY = drawY;

                for(int tileY = startY; tileY <= endY; tileY++) {
                    if(tileY >= 0 && tileY < mapHeight) {
                        if(cacheRow >= cacheTilesY) {
                            cacheRow = 0;
                        }

                        if(renderMode == 0)
                            drawTile(bufferGraphics, drawX, rowDrawY, tileX, tileY);
                        else if(renderMode == 1)
                            tileSprite.paintFrame(bufferGraphics, tileData[tileY][tileX] & 0xFF, drawX, rowDrawY, Graphics.LEFT | Graphics.TOP);
                    }

                    rowDrawY += tileHeight;
                    cacheRow++;

                    // At the cache's bottom edge the row position wraps to 0, so the remaining
                    // rows fill the top of the cache.
                    if(cacheRow + startCacheY == cacheTilesY) {
                        rowDrawY = 0;
                    }
                }
            }

            drawX += tileWidth;
            cacheCol++;

            if(cacheCol + startCacheX == cacheTilesX) {
                drawX = 0;
            }
        }
    }

    /**
     * Paints the tiles from startX/startY up to, but not including, endX/endY directly to the
     * given graphics. Pixel positions come from the tile shifts, less the sub-tile scroll amounts
     * shiftX/shiftY.
     */
    private void drawTileRegion(Graphics graphics, int startX, int startY, int endX, int endY, int shiftX, int shiftY) {
        Sprite tileSprite = null;

        if(renderMode == 0)
            updateViewport();
        else if(renderMode == 1)
            tileSprite = findTileset("stage.p");

        int drawX = (startX << tileShiftX) - shiftX;
        int drawY = (startY << tileShiftY) - shiftY;

        for(int tileY = startY; tileY < endY; tileY++) {
            for(int tileX = startX; tileX < endX; tileX++) {
                if(tileX >= 0 && tileY >= 0 && tileX < mapWidth && tileY < mapHeight) {
                    drawX += tileWidth;

                    if(renderMode == 0)
                        drawTile(graphics, drawX, drawY, tileX, tileY);
                    else if(renderMode == 1)
                        tileSprite.paintFrame(graphics, tileData[tileY][tileX] & 0xFF, drawX, drawY, Graphics.LEFT | Graphics.TOP);
                }
            }

            drawY += tileHeight;
        }
    }

    /**
     * tileX/tileY are map coordinates; offsetX/offsetY are subtracted to index the stored grids.
     */
    private void drawTile(Graphics graphics, int x, int y, int tileX, int tileY) {
        byte tileByte;
        // Top two bits plus one select the primary entry in tileLookup. Bits 4–5 plus one select
        // the secondary entry. The low nibble minus one is the frame. Example: byte 0x93 gives
        // primary 3, secondary 2 and frame 2.
        int primaryIndex = (((tileByte = tileData[tileY - offsetY][tileX - offsetX]) & 0xFF) >> 6) + 1; // primary tile set
        int secondaryIndex = ((tileByte & 0xFF) >> 4 & 3) + 1;
        int frameOffset = (tileByte & 15) - 1;
        Sprite baseSprite = tileSets[tileSetIndex];
        byte overlayTile = 0;

        if (collisionData != null) {
            overlayTile = collisionData[tileY - offsetY][tileX - offsetX];
        }

        // A low nibble of 0 yields -1, meaning the tile is only the base tile set's overlay frame.
        if(frameOffset < 0) {
            baseSprite.paintFrame(graphics, overlayTile, x, y, Graphics.LEFT | Graphics.TOP);
            return;
        }

        byte primaryType = tileLookup[primaryIndex];
        byte secondaryType = tileLookup[secondaryIndex];
        Sprite primarySprite = tileSets[primaryType];
        Sprite secondarySprite = tileSets[secondaryType];

        try {
            // When both selectors resolve to the same set, the overlay is drawn underneath, then
            // the frame from that set. Otherwise frame 0 of the primary set is the underlay and
            // the frame comes from the secondary set. Frame 0 never gets an underlay.
            if(primaryType == secondaryType) {
                if(frameOffset != 0) {
                    baseSprite.paintFrame(graphics, overlayTile, x, y, Graphics.LEFT | Graphics.TOP);
                }

                primarySprite.paintFrame(graphics, frameOffset, x, y, Graphics.LEFT | Graphics.TOP);
            } else {
                if(frameOffset != 0) {
                    primarySprite.paintFrame(graphics, 0, x, y, Graphics.LEFT | Graphics.TOP);
                }

                secondarySprite.paintFrame(graphics, frameOffset, x, y, Graphics.LEFT | Graphics.TOP);
            }
        } catch(Throwable ex) {
        }
    }

    /**
     * Draws objects in command order, which acts as the painter's order: later commands appear on
     * top. After the commands come monster overlays and the move cursor.
     */
    public final void drawObjects(Graphics graphics) {
        if(drawCommands == null && (lateDrawCommands == null || lateDrawCommands.length == 0)) {
            return;
        }

        // The late commands are appended after the first bufferSize regular ones, so they are
        // always painted above them.
        short[] commands = new short[bufferSize + lateDrawCommands.length];
        System.arraycopy(drawCommands, 0, commands, 0, bufferSize);
        System.arraycopy(lateDrawCommands, 0, commands, bufferSize, lateDrawCommands.length);

        // Commands are 4 shorts wide; only the kind and the index are read here, and an
        // out-of-range index is skipped rather than drawn.
        for(int cmdIndex = 0; cmdIndex < commands.length; cmdIndex += 4) {
            short cmdType = commands[cmdIndex];
            short cmdArg = commands[cmdIndex + 1];

            switch(cmdType) {
            case 0: // local player
                if(isScreenActive()) {
                    player.drawAt(graphics, viewX, viewY);
                }
                break;

            case 1: // NPC
                if(cmdArg < npcSpawns.length) {
                    Sprite npcSprite = findTileset("npc.p");
                    // NPC rows hold world x, world y and frame. drawTileSprite anchors the frame
                    // at the tile's bottom edge.
                    drawTileSprite(graphics, npcSpawns[cmdArg][0] - viewX, npcSpawns[cmdArg][1] - viewY, npcSprite, npcSpawns[cmdArg][2]);
                }
                break;

            case 2: // monster
                if(isScreenActive() && cmdArg < monsters.length) {
                    Mission monster;
                    if((monster = monsters[cmdArg]).name.equals("\u91d1\u5a25")) {
                    }

                    monster.draw(graphics);
                }
                break;

            case 3: // effect sprite
                if(isScreenActive() && cmdArg < sprites.length) {
                    Effect effect;
                    (effect = sprites[cmdArg]).draw(graphics);
                }
                break;

            case 4: // item drop
                if(isScreenActive() && cmdArg < dropChances.length) {
                    int[] spawnData;
                    // Drop rows hold world x/y at [1]/[2] and kind at [4]. The sprite is centred
                    // horizontally on the tile and bottom-aligned to its lower edge.
                    int screenX = (spawnData = dropChances[cmdArg])[1] - viewX + (tileWidth >> 1);
                    int screenY = spawnData[2] + tileHeight - viewY;
                    if(dropItems[cmdArg] == null) {
                        // frameTime/5 mod 3 advances one frame every five ticks. Example:
                        // frameTime 17 gives frame offset 0.
                        int frameIndex = (int)(frameTime / 5L % 3L);
                        effectSprites[2].paintFrame(graphics, getFrameOffset(spawnData[4]) + frameIndex, screenX, screenY, Graphics.HCENTER | Graphics.BOTTOM);
                        break;
                    }

                    int frameIndex = (int)(frameTime / 5L % dropItems[cmdArg].getFrameCount());
                    dropItems[cmdArg].paintFrame(graphics, frameIndex, screenX, screenY, Graphics.HCENTER | Graphics.BOTTOM);
                    // For kind 2, reward item [7] with count [9] is checked against flag [8]. The
                    // extra marker appears only while the flag is set and the player's inventory
                    // has no matching item.
                    if(spawnData[4] == 2) {
                        int flagIndex = spawnData[8];
                        int itemId = spawnData[7];
                        int itemCount = spawnData[9];
                        GameItem rewardItem;
                        (rewardItem = new GameItem((byte)1)).itemId = itemId;
                        rewardItem.count = (short)itemCount;

                        if (flagStore.isFlagSet(flagIndex, true) && player.inventory.find(rewardItem) == null) {
                            int tickFrame = (int)(frameTime / 5L % 3L);
                            effectSprites[2].paintFrame(graphics, getFrameOffset(spawnData[4]) + tickFrame, screenX, screenY, Graphics.HCENTER | Graphics.BOTTOM);
                        }
                    }
                }
                break;

            case 5: // map portal / trigger
                if(isScreenActive() && !Dialog.isOpen() && cmdArg < triggers.length) {
                    // Centres the door sprite on the tile, so a sprite wider than a tile extends
                    // equally to both sides.
                    int screenX = triggers[cmdArg][5] - viewX - (doorSprite.getFrameWidth(0) - tileWidth) / 2;
                    int screenY = triggers[cmdArg][6] - viewY - (doorSprite.getFrameHeight(0) - tileHeight) / 2;
                    doorSprite.paintFrame(graphics, (int)(frameTime / 2L % 4L), screenX, screenY, Graphics.LEFT | Graphics.TOP);
                    if(QueuedAction.queue.size() == 0) {
                        // Touch region id is 20000 plus the door's world centre, with x shifted
                        // into the high 16 bits and y in the low bits. It is only registered while
                        // no queued action is pending.
                        Formulas.addTouchRegion(20000 + (screenX + viewX + (doorSprite.getFrameWidth(0) >> 1) << 16 | screenY + viewY + (doorSprite.getFrameHeight(0) >> 1)), screenX, screenY, doorSprite.getFrameWidth(0), doorSprite.getFrameHeight(0));
                    }

                    if(triggers[cmdArg][7] == 1 && doorLabels[cmdArg] != null && doorLabels[cmdArg].length() > 0) {
                        int textColor = 47872;
                        int doorStyle;
                        // Labels for doors whose target ([2] >> 4) is the current map keep the
                        // first colour. Others use one colour for the door awaiting a check and
                        // another for the rest.
                        if((doorStyle = triggers[cmdArg][2] >> 4) != currentMapId) {
                            if(cmdArg != activeDoor) {
                                textColor = 39423;
                            } else {
                                textColor = 16729156;
                            }
                        }

                        int stringWidth = Display2.font.stringWidth(doorLabels[cmdArg]);
                        int boxY;
                        // The label box sits one line plus 10 px above the door, but never higher
                        // than y 10. It is kept horizontally between 0 and the screen's right
                        // edge.
                        if((boxY = screenY - (Display2.lineHeight + 10)) < 10) {
                            boxY = 10;
                        }

                        int boxX;
                        if((boxX = screenX + doorSprite.getFrameWidth(0) / 2 - stringWidth / 2) < 0) {
                            boxX = 0;
                        }

                        if(boxX + stringWidth + 8 > screenWidth) {
                            boxX = screenWidth - stringWidth - 8;
                        }

                        graphics.setFont(Display2.font);
                        Display2.drawPanel(graphics, boxX - 4, boxY, stringWidth + 8, Display2.lineHeight + 2, false);
                        drawTextBox(graphics, doorLabels[cmdArg], boxX, boxY + (Display2.lineHeight + 2) / 2 - Display2.fontHeight / 2, Graphics.LEFT | Graphics.TOP, textColor);
                    }
                }
                break;

            case 6: // active actor
                if(isScreenActive() && activeIndex >= 0 && cmdArg < activeActors.size()) {
                    TextSource source;
                    (source = (TextSource)activeActors.elementAt(cmdArg)).draw(graphics);
                }
                break;

            case 7: // active list entry
                TextSource source;
                if(isScreenActive() && cmdArg < activeList.size() && (source = (TextSource)activeList.elementAt(cmdArg)) != null) {
                    source.draw(graphics);
                }
                break;

            case 8: // companion
                if(isScreenActive()) {
                    // Index -1 means the local player's companion; other indexes refer to
                    // activeActors entries.
                    if(cmdArg == -1) {
                        player.companion.draw(graphics);
                        break;
                    }

                    if(cmdArg < activeActors.size()) {
                        TextSource source2;
                        (source2 = (TextSource)activeActors.elementAt(cmdArg)).companion.draw(graphics);
                    }
                }
                break;

            case 9:
                // Reuses the 'source' variable declared in case 7, which is legal because all
                // switch cases share one scope.
                if(isScreenActive() && cmdArg < activeList.size() && (source = (TextSource)activeList.elementAt(cmdArg)).companion != null) {
                    source.companion.draw(graphics);
                }
                break;
            }
        }

        // Overlays are drawn after every command, so they sit above all map objects.
        if(isScreenActive()) {
            for(int monsterIndex = 0; monsterIndex < monsters.length; monsterIndex++) {
                if(monsters[monsterIndex].alive) {
                    monsters[monsterIndex].drawOverlay(graphics);
                }
            }
        }

        if(moveRequested && animFrame >= 0) {
            // The cursor is centred on cursorX/cursorY in world space, shifted right by half the
            // player's first frame width.
            cursorSprite.paintFrame(graphics, animFrame, cursorX - (cursorSprite.getFrameWidth(animFrame) >> 1) - viewX + player.sprite.getFrameWidth(0) / 2, cursorY - (cursorSprite.getFrameHeight(animFrame) >> 1) - viewY, Graphics.LEFT | Graphics.TOP);
        }
    }

    public final void drawTileSprite(Graphics graphics, int x, int y, Sprite sprite, int frame) {
        sprite.paintFrame(graphics, frame, x, y + tileHeight, Graphics.LEFT | Graphics.BOTTOM);
    }

    /**
     * Shows at most a 64×64 window of the pre-rendered map image, following the player, with
     * marker squares 3 px across. Maps with wide tiles double x coordinates so the map keeps its
     * proportions.
     */
    private void drawMiniMap(Graphics graphics) {
        graphics.setColor(clearColor);
        int baseX = player.getTileX() + mapOffsetX;
        int baseY = player.getTileY() + mapOffsetY;
        int playerX = player.getTileX();
        short playerY = player.getTileY();
        if(tileWidth > tileHeight) {
            baseX = player.getTileX() * 2 + mapOffsetX;
            playerX = player.getTileX() * 2;
        }

        // Centres the window on the player, then clamps it to the image. Example: image width 100
        // and player x 80 gives 48, and 80+32 > 100 moves it to 36.
        int clipX = playerX - 32;
        int clipY = playerY - 32;
        if(playerX + 32 > backgroundImage2.getWidth()) {
            clipX = backgroundImage2.getWidth() - 64;
        }

        if(playerY + 32 > backgroundImage2.getHeight()) {
            clipY = backgroundImage2.getHeight() - 64;
        }

        if(clipX < 0) {
            clipX = 0;
        }

        if(clipY < 0) {
            clipY = 0;
        }

        int miniW = backgroundImage2.getWidth() > 64 ? 64 : backgroundImage2.getWidth();
        int miniH = backgroundImage2.getHeight() > 64 ? 64 : backgroundImage2.getHeight();
        // chunkSize is updated here to the window width actually used.
        chunkSize = miniW;
        graphics.drawRect(mapOffsetX - 1, mapOffsetY - 1, miniW + 1, miniH + 1);
        graphics.setClip(mapOffsetX, mapOffsetY, miniW, miniH);
        graphics.drawImage(backgroundImage2, mapOffsetX - clipX, mapOffsetY - clipY, Graphics.LEFT | Graphics.TOP);
        // The player marker switches colour every blinkRate calls, cycling through blinkColors.
        blinkCounter++;
        if(blinkCounter % blinkRate == 0) {
            blinkIndex++;
            if(blinkIndex >= blinkColors.length) {
                blinkIndex = 0;
            }
        }

        graphics.setColor(blinkColors[blinkIndex]);
        if(renderMode == 0)
            graphics.fillRect(baseX - offsetX - clipX, baseY - offsetY - clipY, 3, 3);
        else if(renderMode == 1)
            graphics.fillRect(baseX - clipX - 1, baseY - clipY - 2, 3, 3);

        int unitIdx;
        for(unitIdx = 0; unitIdx < activeList.size(); unitIdx++) {
            TextSource unit;
            // Only kind-2 units on the active layer whose team differs from the player's are
            // marked, all in one colour.
            if((unit = (TextSource)activeList.elementAt(unitIdx)).kind == 2 && unit.layer == activeLayer && unit.teamId != player.teamId) {
                int unitX = (unit.worldX + (player.sprite.getFrameWidth(0) >> 1) >> tileShiftX) + mapOffsetX;
                int unitY = unit.worldY / tileHeight + mapOffsetY;
                graphics.setColor(16711680);
                if(tileWidth > tileHeight) {
                    unitX = (unit.worldX + (player.sprite.getFrameWidth(0) >> 1) >> tileShiftX << 1) + mapOffsetX;
                }

                if(renderMode == 0)
                    graphics.fillRect(unitX - offsetX - clipX, unitY - offsetY - clipY, 3, 3);
                else if(renderMode == 1)
                    graphics.fillRect(unitX - clipX - 1, unitY - clipY - 2, 3, 3);
            }
        }

        for(unitIdx = 0; unitIdx < monsters.length; unitIdx++) {
            Mission monster;
            // Types 11 and 12 are never marked; grades 2 and 3 also get icon frames 8 and 9 from
            // helpTemplate above the dot.
            if((monster = monsters[unitIdx]).alive && monster.type != 11 && monster.type != 12) {
                int monsterX = (monster.worldX >> tileShiftX) + mapOffsetX;
                int monsterY = (monster.worldY >> tileShiftY) + mapOffsetY;
                int iconIndex = 0;
                switch(monster.grade) {
                case -1:
                    graphics.setColor(255);
                    break;

                case 0:
                    graphics.setColor(65280);
                    break;

                case 1:
                    graphics.setColor(8421504);
                    break;

                case 2:
                    graphics.setColor(16750848);
                    iconIndex = 8;
                    break;

                case 3:
                    graphics.setColor(16776960);
                    iconIndex = 9;
                    break;
                }

                if(tileWidth > tileHeight) {
                    monsterX = (monster.worldX >> tileShiftX) * 2 + mapOffsetX;
                }

                int drawX = monsterX - clipX;
                int drawY = monsterY - clipY;
                // Type 88 alternates between two colours, five ticks each, driven by frameTime mod
                // 10.
                if(monster.type == 88) {
                    if(frameTime % 10L < 5L) {
                        graphics.setColor(65280);
                        if(renderMode == 0)
                            graphics.fillRect(drawX - offsetX, drawY - offsetY, 3, 3);
                        else if(renderMode == 1)
                            graphics.fillRect(drawX - 2, drawY - 2, 3, 3);
                    } else {
                        graphics.setColor(16711680);
                        if(renderMode == 0)
                            graphics.fillRect(drawX - offsetX, drawY - offsetY, 3, 3);
                        else if(renderMode == 1)
                            graphics.fillRect(drawX - 2, drawY - 2, 3, 3);
                    }
                } else {
                    int spareX = 0;
                    int spareY = 0;

                    if(renderMode == 0) {
                        graphics.fillRect(drawX - offsetX, drawY - offsetY, 3, 3);

                        int labelX = drawX - offsetX + 1 - helpTemplate.getFrameWidth(iconIndex) / 2 + 1;
                        int labelY = drawY - offsetY - helpTemplate.getFrameHeight(iconIndex);
                        if(iconIndex != 0) {
                            helpTemplate.paintFrame(graphics, iconIndex, labelX, labelY, Graphics.LEFT | Graphics.TOP);
                        }
                    } else if(renderMode == 1) {
                        graphics.fillRect(drawX - 2, drawY - 2, 3, 3);

                        int labelX = drawX - 2 + 1 - helpTemplate.getFrameWidth(iconIndex) / 2;
                        int labelY = drawY - 2 - helpTemplate.getFrameHeight(iconIndex);
                        if(iconIndex != 0) {
                            helpTemplate.paintFrame(graphics, iconIndex, labelX, labelY, Graphics.LEFT | Graphics.TOP);
                        }
                    }
                }
            }
        }

        for(unitIdx = 0; unitIdx < triggers.length; unitIdx++) {
            int triggerX = triggers[unitIdx][0] + mapOffsetX;
            int triggerY = triggers[unitIdx][1] + mapOffsetY;
            if(tileWidth > tileHeight) {
                triggerX = triggers[unitIdx][0] * 2 + mapOffsetX;
            }

            int drawX = triggerX - clipX;
            int drawY = triggerY - clipY;
            if(frameTime % 10L < 5L) {
                graphics.setColor(65280);
                if(renderMode == 0)
                    graphics.fillRect(drawX - offsetX, drawY - offsetY, 3, 3);
                else if(renderMode == 1)
                    graphics.fillRect(drawX - 1, drawY - 1, 3, 3);
            } else {
                graphics.setColor(16711680);
                if(renderMode == 0)
                    graphics.fillRect(drawX - offsetX, drawY - offsetY, 3, 3);
                else if(renderMode == 1)
                    graphics.fillRect(drawX - 1, drawY - 1, 3, 3);
            }
        }

        // Restores the full-screen clip set aside for the mini-map window.
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Runs a door transition when the player's bounds overlap a door tile, except while a path is
     * set and its step is still 0.
     */
    private void updateDoors() {
        if(player.currentPath != null && player.pathStep == 0) {
            return;
        }

        for(byte doorIdx = 0; doorIdx < triggers.length; doorIdx++) {
            if(activeDoor != doorIdx) {
                short doorMap = triggers[doorIdx][2];
                short doorX = triggers[doorIdx][3];
                short doorY = triggers[doorIdx][4];
                int unusedA = 0;
                int unusedB = 0;
                int[] rect;
                // Compares the player's bounds rectangle with the one-tile rectangle at the door's
                // world position [5],[6].
                if(rectsOverlap((rect = player.getBounds(0))[0], rect[1], rect[2], rect[3], triggers[doorIdx][5], triggers[doorIdx][6], tileWidth, tileHeight)) {
                    // Any overlap clears the pending door first, so a door with a nonzero check id
                    // becomes that pending door only after this reset.
                    activeDoor = -1;

                    if(triggers[doorIdx][8] == 0) {
                        QueuedAction.pushMapJump(doorMap, doorX, doorY, true);
                    } else {
                        // Doors with a check id stop input and player state, then ask the server
                        // via a 'checkdoor' packet. activeDoor stops this door from sending again
                        // on every frame the player stands on it.
                        clearKeyState();
                        player.setState((byte)0);
                        sendPacket((short)81, new Object[]{ "checkdoor " + triggers[doorIdx][8] + " " + doorMap + " " + doorX + " " + doorY }, false, false);
                        activeDoor = doorIdx;
                    }
                }
            }
        }
    }

    /**
     * Places viewX/viewY so the player is centred, then clamps to the map edges. cameraX/cameraY
     * hold the largest scroll and are recomputed whenever either is negative.
     */
    public static final void updateCamera() {
        viewX = (short)(player.worldX - screenWidth / 2);
        viewY = (short)(player.worldY - screenHeight / 2);
        if(viewX < 0) {
            viewX = 0;
        }

        if(viewY < 0) {
            viewY = 0;
        }

        if(cameraX < 0 || cameraY < 0) {
            // If the map is narrower than the screen the result is negative and stays negative
            // after the 16-bit mask and short cast. Example: a 160 px map on a 240 px screen gives
            // -80.
            cameraX = (short)((mapWidth << tileShiftX) - screenWidth & 65535);
            cameraY = (short)((mapHeight << tileShiftY) - screenHeight & 65535);
        }

        if(cameraX < 0 || cameraY < 0) {
            cameraX = (short)((mapWidth << tileShiftX) - screenWidth & 65535);
            cameraY = (short)((mapHeight << tileShiftY) - screenHeight & 65535);
        }

        if(viewX > cameraX) {
            viewX = cameraX;
        }

        if(viewY > cameraY) {
            viewY = cameraY;
        }

        // With a negative limit the view becomes half of it, which centres a small map. Example:
        // limit -80 puts viewX at -40.
        if(cameraX < 0) {
            viewX = (short)(cameraX / 2);
        }

        if(cameraY < 0) {
            viewY = (short)(cameraY / 2);
        }
    }

    /**
     * Converts a world pixel to a tile index by shifting; with tileShiftX 4, x 37 is tile 2, and
     * negative values round down.
     */
    public static final short tileXOf(int worldX) {
        return (short)(worldX >> tileShiftX);
    }

    public static final short tileYOf(int worldY) {
        return (short)(worldY >> tileShiftY);
    }
}
