/*
 * Loads packed game resources and map files into static state shared by the game canvas.
 * loadPackage checks a package header and reads a table of named byte entries into itemTable. It
 * takes further entries either from the package itself, saving them through StageLoader, or from
 * stored stage data, then decodes image/animation pairs into sprites and applies scene entries.
 * readMapHeader reads map size and tiles, and loadStage or loadMap read the remaining map
 * sections, place the camera and size drawCommands. Since everything is static, each load replaces
 * what the previous map left, and the tileset names readMapHeader asks findTileset for are the
 * ".p" names loadPackage registers.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameState extends GameCanvas implements Runnable {
    public long elapsedTime;
    /**
     * Nonzero only while a transfer is pending; loadStage sends it with the player's new position
     * once and then resets it to 0.
     */
    public static int pendingTransferId = 0;
    public static Display2 currentScreen = null;
    public static short mapId;
    public static short secondaryMapId;
    /**
     * Set to 10001 at the end of every map load.
     */
    private static short pendingState;
    public static FlagStore flagStore;
    public static Hashtable resourceCache = new Hashtable();
    /**
     * Positioned by loadStage, either from tile or pixel coordinates.
     */
    public static PathSprite player;
    private static byte tilesetId;

    public static short mapWidth;
    public static short mapHeight;
    public static short tileWidth;
    public static short tileHeight;
    /**
     * Shift that turns a tile column into a pixel x: 3 for 8-pixel tiles, 4 for 16-pixel tiles.
     * Any other tile width leaves the previous value in place.
     */
    public static int tileShiftX;
    public static int tileShiftY;
    public static short screenWidth;
    public static short screenHeight;
    public static short cameraX;
    public static short cameraY;
    public static Vector availableTasks = new Vector();
    /**
     * Indexed [row][col]. Filled only when the map header has renderMode 1.
     */
    private static byte[][] tileData;
    private static byte[][] collisionData;
    public static byte stageFlag = 0;
    public static short[] shortBuffer = new short[20];
    public static byte[] byteBuffer = new byte[10];
    private static int tileCacheSize = 30;
    private static Image backgroundImage2;
    /**
     * One row of six unsigned bytes per entry, read only for renderMode 0 maps.
     */
    private static short[][] spawnEntries;
    private static int mapHeaderValue;
    private static int viewLimitX;
    private static int viewLimitY;
    /**
     * Added twice to the screen size in tiles when computing viewLimitX/Y. Because map sizes come
     * from single bytes, the limits always end up clamped to the map size.
     */
    private static int loadRadius = 1000;
    /**
     * Read from the map file for renderMode 0 maps. Falls back to the values 0 to 10 when reading
     * fails.
     */
    private static byte[] tileLookup;
    /**
     * Packs currentMapId into the upper bits and the low four bits of the package layer flag into
     * the bottom nibble.
     */
    public static short activeLayer = -1;
    public static String mapName = "";
    public static short currentMapId = -1;
    private static byte package_layerFlag = -1;
    public static byte package_inWeb = (byte) -1;
    public static byte package_defaultX = (byte) -1;
    public static byte package_defaultY = (byte) -1;
    /**
     * Read from the first byte of each map file. 0 and 1 select the two header layouts in
     * readMapHeader, and 0 also enables the tile-lookup section.
     */
    private static byte renderMode = 0;
    /**
     * Each row holds pixel x, pixel y and an unsigned type byte; the first two are tile
     * coordinates shifted by tileShiftX/Y.
     */
    private static short[][] npcSpawns = (short[][])null;
    /**
     * Filled in file order by loadStage. Each element is also stored in npcById under its
     * missionId.
     */
    public static Mission[] monsters = null;
    public static Effect[] sprites = null;
    public static Hashtable imageCache = new Hashtable();
    private static Hashtable npcById = new Hashtable();
    /**
     * Nine columns per trigger: tile x, tile y, a short, two unsigned bytes, pixel x, pixel y, a
     * constant 1 and a trailing short. Its label goes in doorLabels at the same index.
     */
    private static short[][] triggers = (short[][])null;
    private static String[] doorLabels = null;
    /**
     * Twelve columns per row. itemNames and dropItems run parallel to these rows and are filled
     * only for rows matched by the extra section at the end of loadStage.
     */
    public static int[][] dropChances = (int[][])null;
    public static String[] itemNames = null;
    public static Frame[] dropItems = null;
    /**
     * Allocated with bufferSize elements after a map load and dropped by clearCaches.
     */
    private static short[] drawCommands = null;
    private static int bufferSize = 0;
    public static boolean running = true;
    public static Image backgroundImage;
    private static int cacheTileWidth;
    private static int cacheTileHeight;
    private static Hashtable nameCache = new Hashtable();
    public static Hashtable itemTable = new Hashtable();
    /**
     * Parallel to packedNames. Each sprite decoded from a ".p" entry is appended here, and its
     * entry name at the same index there.
     */
    public static Sprite[] effects;
    public static String[] packedNames;
    /**
     * Tile set sprites indexed by the number in "l<n>.p", followed by the "stage.p" sprite,
     * trimmed to the count found.
     */
    private static Sprite[] tileSets = null;
    public static Frame arrowTemplate;
    public static int x;
    public static int y;
    public static int extraValue;

    /**
     * loadPackage
     *
     * @param stream InputStream
     */
    private static void loadPackage(InputStream stream) {
        // Every Throwable, checked or not, is handed to rethrow$ and the result thrown, so callers
        // see no checked exceptions.
        try {
            DataInputStream dis = null;
            int version = 0;
            byte[] header = new byte[12];
            DataInputStream dataInputStream = null;

            byte[] FILE_HEADER =
                {
                82, 80, 71}; //RPG

            // Starts from an empty package state so no sprites or entries from an earlier package
            // survive.
            resetAll();

            try {

                dis = new DataInputStream(stream);
                int i = 0;
                // The fixed 12-byte header is read first: three marker bytes, a status byte that
                // must be 0, then a 4-byte length at offsets 4 to 7.
                dis.readFully(header);

                for(i = 0; i < FILE_HEADER.length; ++i) {
                    if(header[i] != FILE_HEADER[i]) {
                        throw new IOException("Invalid Package File");
                    }
                }

                if(header[3] != 0) {
                    throw new IOException(
                        "Error Return Code");
                }

                // The length counts the header too. For example, a value of 500 leaves 488 body
                // bytes to read, and anything under 12 is rejected.
                version = ( (int) GameState.readUnsigned(
                    header, 4, 4));
                if(version < header.length) {
                    throw new IOException("Invalid Package File");
                }
                byte[] data =
                    new byte[version - 12];
                dis.readFully(data);
                dis.close();
                // The rest of the body is parsed from this in-memory copy, so the original stream
                // is already closed.
                dis = new DataInputStream(
                    new ByteArrayInputStream(
                        data));
                // Fixed-order fields: an unused short, the map id, an unused string and byte, the
                // layer flag, then the default x and y.
                dis.readShort();
                currentMapId = dis.readShort();
                dis.readUTF();
                dis.readByte();
                package_inWeb = package_layerFlag = dis.readByte();
                // Map id 5 with layer flag 0x23 gives (5 << 4) | 3 = 83.
                activeLayer=(short)(currentMapId<<4|(0x0f&package_layerFlag));
                package_defaultX = dis.readByte();
                package_defaultY = dis.readByte();
                itemTable.clear();
                effects = null;
                nameCache.clear();
                // First entry table: each entry is a UTF name, a short length and that many bytes,
                // stored in itemTable under its name. A repeated name overwrites the earlier
                // bytes.
                String names[]=new String[dis.readShort()];
                byte buffer[]=null;
                for(i=0; i < names.length; ++i) {
                    names[i]=dis.readUTF();
                    buffer=new byte[dis.readShort()];
                    dis.readFully(buffer);
                    itemTable.put(names[i], buffer);
                }

                // The boolean chooses where the second entry table comes from. True means it
                // follows in this package and is also copied out for saving. False means it is
                // fetched from stored stage data using checkKey.
                boolean check = dis.readBoolean();
                byte checkKey = dis.readByte();

                DataOutputStream dos = null;
                ByteArrayOutputStream baos = null;
                if (check) {
                    baos = new ByteArrayOutputStream();
                    dos = new DataOutputStream(baos);
                }
                else {
                    dis.close();
                    // With no stored data, a chat message is posted and loading stops. The entries
                    // already read stay in itemTable and no sprites are built.
                    if ((data = loadStageData(currentMapId, checkKey)) == null) {
                        ChatMessage.addMessage("获取关卡数据错误！！！");
                        return;
                    }
                    dis = new DataInputStream(new ByteArrayInputStream(data));
                }
                String[] files2 = new String[dis.readShort()];
                // The copy is written in the same layout as it is read: count, then name, length
                // and bytes per entry, so loadStageData can later read it back the same way.
                if (dos != null)
                    dos.writeShort(files2.length);
                for (i = 0; i < files2.length; ++i) {
                    files2[i] = dis.readUTF();
                    buffer = new byte[dis.readShort()];
                    dis.readFully(buffer);
                    itemTable.put(files2[i], buffer);
                    if (dos != null) {
                        dos.writeUTF(files2[i]);
                        dos.writeShort(buffer.length);
                        dos.write(buffer);
                    }
                }
                if (dos != null) {
                    // The saved copy holds only the second table, keyed by map id and checkKey.
                    StageLoader.saveStageData(currentMapId, baos.toByteArray(), checkKey);
                }
                dis.close();
                // All entry names, first table then second, are combined for the decoding pass
                // below.
                String[] files = new String[ names.length + files2.length];
                System.arraycopy(names, 0, files, 0, names.length);
                System.arraycopy(files2, 0, files, names.length, files2.length);

                tileSets = new Sprite[files.length];


                String spriteName = null;
                String aniName = null;
                int tileSetIndex = 0;

                for(i = 0; i < files.length; ++i) {
                    spriteName = files[i];


                    // An image entry "x.p" is paired with the animation entry "x.s" of the same
                    // base name.
                    if(spriteName.endsWith(".p")) {

                        String frameName = spriteName.substring(0, spriteName.indexOf(".p"));

                        aniName = frameName + ".s";

                        data = (byte[])itemTable.get(spriteName);
                        byte[] aniData = (byte[])itemTable.get(aniName);

                        // aniData is null when there is no matching ".s" entry; the resulting
                        // failure lands in the catch below and the pair is skipped.
                        dataInputStream = new DataInputStream(new ByteArrayInputStream(aniData));

                        try {
                            Sprite sprite = Sprite.readSprite(Image.createImage(data, 0, data.length),
                                                              dataInputStream);

                            // On success both raw entries leave itemTable; a pair that fails to
                            // decode keeps its raw bytes there.
                            itemTable.remove(spriteName);
                            itemTable.remove(aniName);

                            // Add to cache image here.
                            Sprite[] newDraw = null;
                            String[] tempName = null;
                            // effects and packedNames grow by one element per sprite, copying both
                            // arrays each time so they stay the same length.
                            if (effects == null) {
                                effects = new Sprite[1];
                                effects[0] = sprite;
                                packedNames = new String[1];
                                packedNames[0] = spriteName;
                            }
                            else {
                                newDraw = new Sprite[effects.length + 1];
                                tempName = new String[effects.length + 1];
                                System.arraycopy(packedNames, 0, tempName, 0, packedNames.length);
                                tempName[effects.length] = spriteName;
                                System.arraycopy(effects, 0, newDraw, 0, packedNames.length);
                                newDraw[effects.length] = sprite;
                                effects = newDraw;
                                packedNames = tempName;
                            }
                            // "l<n>.p" entries are the tile sets, stored at index n
                            if (spriteName.startsWith("l")) {
                                // The text between the leading "l" and ".p" is the slot, so "l2.p"
                                // goes to tileSets[2]. tileSetIndex only counts such entries, so
                                // slots are expected to be numbered from 0 without gaps.
                                int num = Integer.parseInt(spriteName.substring(0,spriteName.indexOf(".p")).substring(1));
                                tileSets[num] = sprite;
                                ++tileSetIndex;
                            }
                        }
                        catch(Throwable throwable) {
                            // an entry that fails to decode is skipped
                        } finally {
                            try {
                                dataInputStream.close();
                            }
                            catch(Exception exception) {
                            }
                        }

                    } else if(spriteName.endsWith(".etf")) {
                        // Scene entries are parsed and handed to flagStore.apply with false. Their
                        // bytes stay in itemTable.
                        data = (byte[])itemTable.get(spriteName);
                        SceneData ed =
                            SceneData.readFrom(new ByteArrayInputStream(data));

                        GameState.flagStore.apply(ed, false);
                    }

                }


                // The "stage.p" tileset is placed right after the numbered ones, then the array is
                // cut to that many plus one. For example, with l0.p and l1.p the result is [l0,
                // l1, stage].
                tileSets[tileSetIndex] = GameState.findTileset("stage.p");
                if (++tileSetIndex<=0)
                    tileSets=null;
                else {
                    Sprite[] trimmed=new Sprite[tileSetIndex];
                    System.arraycopy(tileSets, 0, trimmed, 0, trimmed.length);
                    tileSets=trimmed;
                }

            }
            catch(IOException ioException) {
                throw ioException;
            }
            finally {
                try {
                    if (dis != null) {
                        dis.close();
                    }
                }
                catch (IOException ioException) {
                }
            }
        } catch (Throwable thrown) {
            throw rethrow$(thrown);
        }
    }

    /**
     * Drops all per-map data: tiles, collision, backgrounds, spawns, effects, missions, triggers,
     * drops and draw buffers. It keeps itemTable, effects and tileSets, so package-level sprites
     * survive between maps.
     */
    public static final void clearCaches() {
        nameCache.clear();

        tileData = (byte[][])null;

        collisionData = (byte[][])null;

        backgroundImage2 = null;

        spawnEntries = (short[][])null;
        npcSpawns = (short[][])null;

        backgroundImage = null;

        monsters = null;
        sprites = null;

        npcById.clear();
        triggers = (short[][])null;

        dropChances = (int[][])null;

        itemNames = null;
        dropItems = null;
        drawCommands = null;
        bufferSize = 0;
    }

    /**
     * Clears the per-map state and, in addition, everything loadPackage built. Called at the start
     * of loadPackage.
     */
    public static void resetAll() {
        clearCaches();
        itemTable.clear();
        effects = null;
        nameCache.clear();
        tileSets = null;
    }

    /**
     * Reads the same map file layout as loadStage but skips most sections by their byte widths. It
     * does not clear caches, and it uses the lengths of the tables already held when sizing
     * drawCommands.
     */
    public static final void loadMap(int fileId) {
        try {

            DataInputStream dataIn =
                new DataInputStream(
                openResourceStream("map_" + fileId +
                         ".m"));

            readMapHeader(dataIn);

            int count = 0;
            int i = 0;

            count = dataIn.readShort();
            // Each NPC spawn record is three bytes: x, y and type.
            dataIn.skip(count * 3);

            count = dataIn.readShort();
            for(i = 0; i < count; ++i) {
                // Effect records have no fixed width, so each is decoded through readFrom only to
                // advance the stream, and the result is discarded.
                Effect campoint =
                    new Effect((byte) 0);
                campoint.readFrom(dataIn);
                campoint.setFrame(
                    GameState.getDefinition(
                        (short)3,campoint.defId));
            }
            count = dataIn.readShort();
            for(i = 0; i < count; ++i) {
                // Mission records are skipped as an int and a short (6 bytes), the label, then x,
                // y, extra, kind and state (6 bytes).
                dataIn.skip(6L);
                dataIn.readUTF();
                dataIn.skip(6L);
            }

            count = dataIn.readShort();
            // Drop records are 11 bytes: an int, five bytes and two skipped bytes.
            dataIn.skip(count * 11);

            count =
                dataIn.readByte() & 0xFF;
            if(count > 0) {
                for(i = 0; i < count; ++i) {
                    dataIn.skip(6L);
                    dataIn.readUTF();
                }
            }

            if (renderMode
                == 0) {
                try {
                    tileLookup = new byte[dataIn.readByte()];
                    dataIn.read(tileLookup);
                }
                catch (Exception e) {
                    tileLookup = new byte[] {
                        0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
                }
                rebuildTiles(0, 0);
            }
            buildStageImage();


            backgroundImage = null;
            drawCommands = null;

            bufferSize = 0;
            Animations.queue.removeAllElements();

            // The camera starts at the map's bottom-right corner in pixels: 40 tiles of 16 pixels
            // on a 240-wide screen gives 640 - 240 = 400. A map narrower than the screen gives a
            // negative value, which the mask and short cast keep negative (-80 stays -80).
            cameraX = (short) (
                ( (mapWidth <<
                   tileShiftX) - screenWidth) &
                0xFFFF);
            cameraY = (short) (
                ( (mapHeight <<
                   tileShiftY) - screenHeight) &
                0xFFFF);


            updateCamera();
            clearKeyState();
            pendingState = 10001;

            player.labelInfo.arrowFrame = 3000;
            Display2.running = true;

            // 4 × (2 + table lengths + 52) equals (table lengths + 54) × 4, the same size
            // loadStage computes.
            bufferSize = 4 * (
                2 + npcSpawns.length +
                monsters.length +
                sprites.length +
                dropChances.length +
                triggers.length +
                (0 +
                 0 +
                 0 +
                 0 +
                 0 +
                 46
                 +
                 6));

            drawCommands = new short[bufferSize];
        } catch (Throwable thrown) {
            throw rethrow$(thrown);
        }
    }

    public static final void readMapHeader(DataInputStream stream) {
        try {
            // The int after renderMode is read and ignored in both layouts.
            renderMode = stream.readByte();
            stream.readInt();
            if(renderMode == 0) {
                mapWidth = (short) stream.readByte();
                mapHeight = (short) stream.readByte();
                mapName = stream.readUTF();
                stream.readShort();
                int headerValue = stream.readInt();
                tilesetId = stream.readByte();
                short spawnCount = stream.readShort();
                Sprite tileset = findTileset("l" + tilesetId + ".p");
                // Tile size comes from frame 0 of the tileset named by tilesetId, so that
                // "l<id>.p" sprite must already be loaded.
                tileWidth = (short) (tileset.getFrameWidth(0) & 0xff);
                tileHeight = (short) (tileset.getFrameHeight(0) & 0xff);
                if(tileWidth == 8) {
                    tileShiftX = 3;
                } else if(tileWidth == 16) {
                    tileShiftX = 4;
                }
                if(tileHeight == 8) {
                    tileShiftY = 3;
                } else if(tileHeight == 16) {
                    tileShiftY = 4;
                }
                // Screen size in tiles plus twice loadRadius, clamped to the map size. For
                // example, 240 >> 4 = 15, plus 2000 gives 2015, which is then cut to mapWidth.
                viewLimitX = (screenWidth >> tileShiftX) + (loadRadius << 1);
                viewLimitY = (screenHeight >> tileShiftY) + (loadRadius << 1);
                if(viewLimitX > mapWidth) {
                    viewLimitX = mapWidth;
                }
                if(viewLimitY > mapHeight) {
                    viewLimitY = mapHeight;
                }
                short[][] entries = new short[spawnCount][6];
                for(int i = 0; i < spawnCount; ++i) {
                    // Only the first 1000 entries are read from the stream; any further rows stay
                    // all zero and their bytes are not consumed.
                    if(i < 1000) {
                        for(int k = 0; k < 6; ++k) {
                            entries[i][k] = (short) (stream.readByte() & 0xff);
                        }
                    }
                }
                spawnEntries = entries;
                mapHeaderValue = headerValue;
                return;
            }
            if(renderMode == 1) {
                // In this layout the tile size comes from "stage.p" instead of a numbered tileset,
                // and it is read before the map size.
                Sprite tileset = findTileset("stage.p");
                tileWidth = (short) tileset.getFrameWidth(0);
                tileHeight = (short) tileset.getFrameHeight(0);
                if(tileWidth == 8) {
                    tileShiftX = 3;
                } else if(tileWidth == 16) {
                    tileShiftX = 4;
                }
                if(tileHeight == 8) {
                    tileShiftY = 3;
                } else if(tileHeight == 16) {
                    tileShiftY = 4;
                }
                mapWidth = (short) stream.readByte();
                mapHeight = (short) stream.readByte();
                mapName = stream.readUTF();
                tileData = new byte[mapHeight][mapWidth];
                byte[] packed = new byte[stream.readShort()];
                stream.readFully(packed);
                boolean[] usedTiles = new boolean[256];
                ByteArrayOutputStream unpacked = new ByteArrayOutputStream();
                // run-length coded: a value of 208 or more repeats the next byte (value - 205) times
                for(int i = 0; i < packed.length; ++i) {
                    int value;
                    if((value = packed[i] & 0xff) < 208) {
                        unpacked.write(value);
                        usedTiles[value & 0xff] = true;
                    } else {
                        // A code of 208 or more repeats the next byte (code - 205) times, from 3
                        // to 50 copies. For example, 210 followed by 7 writes 7 five times and
                        // consumes two bytes.
                        int repeat = value - 205;
                        ++i;
                        byte tile = packed[i];
                        usedTiles[tile & 0xff] = true;
                        for(int k = 0; k < repeat; ++k) {
                            unpacked.write(tile);
                        }
                    }
                }
                byte[] tiles = unpacked.toByteArray();
                for(int row = 0; row < mapHeight; ++row) {
                    for(int col = 0; col < mapWidth; ++col) {
                        // The decoded bytes are laid out row by row, so the tile at row r, column
                        // c is at r × mapWidth + c. The decoded length must cover mapWidth ×
                        // mapHeight.
                        tileData[row][col] = tiles[row * mapWidth + col];
                    }
                }
            }
        } catch (Throwable thrown) {
            throw rethrow$(thrown);
        }
    }

    /**
     * Clears the previous map, then reads the map file in order: header, NPC spawns, effects,
     * missions, drop records, triggers, the tile lookup, and an optional section that fills in
     * drop rows. It then places the player and camera and sizes drawCommands. When check is true,
     * x and y are tile coordinates; otherwise they are pixels. loadQuest applies matching entries
     * from availableTasks to the missions.
     */
    public static final void loadStage(int fileId, short x, short y, boolean check, boolean loadQuest) {
        try {
            clearCaches();

            DataInputStream dataIn =
                new DataInputStream(
                    GameState.openResourceStream(
                        "map_" + fileId +
                        ".m"));

            readMapHeader(dataIn);

            int count = 0;
            int i = 0;

            count = dataIn.readShort();
            npcSpawns = new short[count][
                3];

            for(i = 0; i < count; ++i) {
                // Spawn coordinates are stored in pixels: tile x 3 with 16-pixel tiles becomes 48.
                npcSpawns[i][0] =
                    (short) ( (dataIn.readByte() &
                             0xff) << tileShiftX);
                npcSpawns[i][1] =
                    (short) ( (dataIn.readByte() &
                             0xff) << tileShiftY);
                npcSpawns[i][2] =
                    (short) (dataIn.readByte() &
                             0xff);
            }

            count = dataIn.readShort();
            sprites = new Effect[
                count];

            for(i = 0; i < count; ++i) {
                Effect campoint =
                    new Effect((byte) 0);
                campoint.readFrom(dataIn);
                campoint.setFrame(
                    GameState.getDefinition(
                        (short)3,campoint.defId));
                // Each effect keeps its position in the sprites array.
                campoint.index = i;
                sprites[i] = campoint;

            }

            if(imageCache == null) {
                imageCache = new Hashtable();
            }

            count = dataIn.readShort();
            monsters = new Mission
                [count];
            npcById = new Hashtable();

            for(i = 0; i < count; ++i) {
                Mission ruby =
                    new Mission((byte) 2);

                ruby.missionId = dataIn.readInt();
                ruby.defId = dataIn.readShort();
                ruby.label = dataIn.readUTF();
                // Unlike the spawn coordinates, these bytes are read signed before shifting.
                ruby.x = (dataIn.readByte() <<
                          tileShiftX);
                ruby.y = (dataIn.readByte() <<
                          tileShiftY);
                ruby.extra = dataIn.
                             readShort();
                ruby.kind = dataIn.
                            readByte();
                ruby.state = dataIn.
                             readByte();

                // init runs before the frame is chosen, so getSizes can reflect the loaded fields.
                ruby.init();

                // Kind 6 always uses definition group 4; other kinds use the group from
                // getSizes()[1]. Kind 11 then replaces that with arrowTemplate and uses the low
                // byte of extra as its frame index.
                if(ruby.kind==6){
                    ruby.frame =getDefinition((short)4,ruby.defId);
                }else{
                    ruby.frame =getDefinition(ruby.getSizes()[1],ruby.defId);
                }
                if(ruby.kind==11){
                    ruby.frame =arrowTemplate;
                    ruby.frameIndex=(byte)ruby.extra;
                }

                // A label such as "Guard&2" becomes label "Guard", suffix "2" and hasSuffix true.
                // Only the first '&' splits the label.
                int index =
                    ruby.label.indexOf("&");
                if(index >= 0) {
                    ruby.suffix =
                        ruby.label.
                        substring(
                            (index + 1));
                    ruby.label =
                        ruby.label.
                        substring(0, index);
                    ruby.hasSuffix =
                        true;
                }

                if(loadQuest) {
                    for(int j = 0; j < availableTasks.size();
                        ++j) {
                        Objective quest =
                            (Objective)
                            availableTasks.
                            elementAt(j);

                        // Every objective with the same missionId is applied, in availableTasks
                        // order.
                        if(quest.missionId ==
                                ruby.missionId) {
                            ruby.
                                applyObjective(
                                    quest);
                        }
                    }
                }
                monsters[i] = ruby;
                Integer key =
                    new Integer(ruby.
                    missionId);
                // A repeated missionId replaces the earlier entry in npcById, while both remain in
                // monsters.
                npcById.put(key,
                            monsters[i]);
            }

            count = dataIn.readShort();
            dropChances = new int
                       [count][12];
            itemNames = new String[
                                               count];
            dropItems = new Frame[
                count];

            for(i = 0; i < count; ++i) {
                dropChances[i][0] =
                    dataIn.readInt();
                dropChances[i][1] =
                    dataIn.readByte() &
                    0xFF;
                dropChances[i][2] =
                    dataIn.readByte() &
                    0xFF;
                dropChances[i][3] =
                    dataIn.readByte() &
                    0xFF;
                dropChances[i][4] = dataIn.
                                    readByte() &
                                    0xFF;

                // Byte 4 is unpacked: bit 16 goes to column 5, bit 128 to column 6, and only the
                // low four bits are kept in column 4. For example, 0x93 gives column 5 = 1 and
                // column 4 = 3.
                dropChances[i][5] =
                    (dropChances[i][4] &
                     16) == 0 ? 0 :
                    1;
                dropChances[i][6] =
                    (dropChances[i][4] &
                     128) == 0 ? 0 : 1;
                dropChances[i][4] &= 15;

                dropChances[i][7] =
                    dataIn.readByte() &
                    0xFF;

                dropChances[i][6] = 0;

                dataIn.skip(2L);
            }

            // The trigger count is an unsigned byte, so at most 255 triggers. When it is zero, an
            // empty array is installed so that triggers.length is 0 rather than null.
            count = dataIn.readByte() & 0xff;
            if(count > 0) {
                triggers =
                    new short[count][
                    9];
                doorLabels = new String[
                    count];
                for(i = 0; i < count; ++i) {
                    triggers[i][0] = (short)
                        (dataIn.
                         readByte() & 0xff);
                    triggers[i][1] = (short)
                        (dataIn.
                         readByte() & 0xff);
                    triggers[i][2] =
                        dataIn.readShort();
                    triggers[i][3] = (short)
                        (dataIn.
                         readByte() & 0xff);
                    triggers[i][4] = (short)
                        (dataIn.
                         readByte() & 0xff);
                    // Columns 5 and 6 repeat the tile position in pixels, using the same shifts as
                    // the spawns.
                    triggers[i][5] =
                        (short) (triggers[i][0] <<
                                 tileShiftX);
                    triggers[i][6] =
                        (short) (triggers[i][1] <<
                                 tileShiftY);
                    triggers[i][7] = 1;
                    doorLabels[i] =
                        dataIn.readUTF();
                    triggers[i][8] =
                        dataIn.readShort();
                }
            } else {
                triggers = new short[0][
                    0];
            }

            if (GameState.renderMode == 0) {
                try {
                    // The lookup has a length byte followed by that many bytes. A read failure
                    // installs the 0 to 10 table, and the next section starts wherever the stream
                    // stopped.
                    tileLookup = new byte[dataIn.readByte()];
                    dataIn.read(tileLookup);
                }
                catch (Exception e) {
                    tileLookup = new byte[] {
                        0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
                }
                rebuildTiles(0, 0);
            }

            buildStageImage();

            count = 0;
            // This section is optional: if the count cannot be read, it stays 0 and nothing is
            // patched.
            try {
                count =
                    dataIn.readByte() & 0xFF;
            }
            catch (Exception e) {
            }

            for (i = 0; i < count; ++i) {
                short index = dataIn.readShort();
                int type = dataIn.
                           readShort() &
                           0xFFFF;
                int def = dataIn.readInt();
                String name = dataIn.
                              readUTF();
                short num = dataIn.
                            readShort();
                int frameId = dataIn.
                              readShort() &
                              0xFFFF;
                int row = -
                          1;
                // The search runs from the last row back, so when several drop rows share the same
                // low 13 bits of column 0, the last one in file order gets the data.
                for (int j =
                     dropChances.
                     length - 1;
                     j >= 0; --j) {
                    if ( (dropChances[
                              j][0] &
                          8191) ==
                        (index &
                         0xFFFF)) {
                        row = j;
                        break;
                    }

                }

                if (row >= 0) {
                    // The low 30 bits of def go to column 7, and the top bit becomes the 0/1 flag
                    // in column 11. For example, 0x80000005 gives column 7 = 5 and column 11 = 1.
                    dropChances[row][7] =
                        (def &
                         1073741823);
                    dropChances[row][8] =
                        type;
                    dropChances[row][9] = num;
                    dropChances[row][10] =
                        frameId;
                    dropChances[row][11] =
                        (def &
                         (1 << 31)) ==
                        0 ? 0 : 1;
                    itemNames[row] = name;
                    // Only matched rows get a name and a frame from definition group 4; the others
                    // stay null in itemNames and dropItems.
                    dropItems[row] =
                        getDefinition(
                            (short)4,(short)frameId);
                }

            }

            backgroundImage = null;
            drawCommands = null;

            bufferSize = 0;
            Animations.queue.removeAllElements();

            cameraX = (short) (
                ( (mapWidth <<
                   tileShiftX) - screenWidth) &
                0xFFFF);
            cameraY = (short) (
                ( (mapHeight <<
                   tileShiftY) - screenHeight) &
                0xFFFF);
            // With check true, tile coordinates are converted: (3, 2) with 16-pixel tiles places
            // the player at pixel (48, 32).
            if(check) {
                player.x = (short) (x <<
                                         tileShiftX);
                player.y = (short) (y <<
                                         tileShiftY);
            } else {
                player.x = x;
                player.y = y;
            }

            updateCamera();
            clearKeyState();
            pendingState = 10001;

            player.labelInfo.arrowFrame = 3000;
            if(player.attached != null) {
                // An attached object is moved to the position the player reports, so it follows
                // the player to the new spot.
                int[] position = player.getAttachedPosition();
                player.attached.x = (short) position[0];
                player.attached.y = (short) position[1];
            }
            Display2.running = true;

            // Addition binds tighter than the shift, so this is (table lengths + 54) × 4. For
            // example, 3 + 2 + 4 + 1 + 2 + 54 = 66 gives 264 shorts.
            bufferSize = npcSpawns.length + monsters.length + sprites.length
                    + dropChances.length + triggers.length + 54 << 2;
            drawCommands = new short[bufferSize];

            try {
                // A failure here is swallowed, so the rest of the stage setup, including the
                // transfer report, still runs.
                buildCollisionMap();
            } catch (Exception e) {
            }

            // report the position reached after a pending transfer
            if(pendingTransferId != 0) {
                // prepareSend runs before the packet is built. The id is cleared after sending so
                // the report goes out only once per transfer.
                prepareSend();
                Packet packet = new Packet((short) 258);
                packet.writeInt(pendingTransferId);
                packet.writeShort((short) player.x);
                packet.writeShort((short) player.y);
                packet.finish();
                Display2.sendPacket(packet);
                pendingTransferId = 0;
            }
        } catch (Throwable thrown) {
            throw rethrow$(thrown);
        }
    }
}
