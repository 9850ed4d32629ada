/*
 * Holds the client's shared state as statics on a full-screen GameCanvas and keeps the party list
 * in step with the actors on screen. Party entries (TextSource objects in activeList) are kept
 * apart from visible actors, which unitMap stores by member id. The update, remove, restore and
 * sync methods copy fields between the two, and updateFollowers walks each following member toward
 * the next step of the member ahead. The constructor must run before initGame and loadResource,
 * because it sets the static instance used to open jar resources and the screen sizes used for the
 * follower distance check. initGame loads sprite templates, creates the player and then always
 * calls Display2.finishLoading; resources read from the jar are cached by name in resourceCache.
 */
package unnamed;

import com.nokia.mid.ui.DeviceControl;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import pip.WuLin2MIDLet;

public final class GameState extends GameCanvas implements Runnable {
    /**
     * Time of the last direction press that counted toward a double tap; keyPressed compares it
     * with lastInputTime.
     * Drives the two-frame drop animation that moveDistance uses for drop hit boxes: the frame
     * flips every 5 units of this value.
     */
    public long lastDirectionTime;
    /**
     * True while the player is sprinting after a double tap; a press of a different direction key
     * clears it.
     */
    public static boolean doubleTapFlag = false;
    /**
     * When true, refreshVisibleEntities stops after the NPC pass, so the later passes, list
     * trimming, sorting and lock flagging are not done for that refresh.
     */
    public static boolean paused = false;
    /** -1: no action pending; any other value freezes the player's path (PathSprite.stepPath). */
    public static int pendingAction = -1;
    public static GameState instance;
    public static Display display;
    /**
     * Screen currently shown over the world; null means the world itself is live and update()
     * simulates it.
     * When non-null, paintFrame paints this panel on top and skips the location box and party HUD;
     * drawPlayerInfo returns at once.
     */
    public static Display2 connection;
    public static Display2 startScreen;
    /**
     * Screen that setScreen(null) falls back to.
     */
    public static Display2 currentScreen = null;
    public static boolean screenReady = false;
    public static Vector pendingEffects = new Vector();
    /**
     * Holds Integer values. addEffectId keeps each value at most once.
     */
    public static Vector badgeIds = new Vector();
    private static boolean suspended;
    /**
     * Counts frames, not milliseconds; update() uses its parity to pace the move marker.
     */
    public static long frameTime;
    public static short rawWidth;
    public static short rawHeight;
    private static short shortState;
    public static long lastUpdateTime;
    /**
     * Task store that resource sub type 2 checks for an existing task id before it stores new scene
     * data.
     */
    public static FlagStore flagStore;
    /**
     * Maps a resource name, without the leading slash, to its bytes; loadResource fills it unless
     * the caller asked for removal.
     * Raw byte blobs keyed by name; resource sub type 13 puts its payload under "atk.fml".
     */
    public static Hashtable resourceCache = new Hashtable();
    /**
     * Positioned by loadStage, either from tile or pixel coordinates.
     * Local player; handlePacket writes its waypoints and animation frame, and sendPosition reads
     * its position.
     */
    public static PathSprite player;
    public static int selectedId = -1;
    public static int targetId = -1;
    public static String pendingCommand = "";
    public static boolean dialogFlag = false;
    private static byte tileLookupIndex;
    public static short viewLeft;
    public static short viewTop;
    public static short viewRight;
    public static short viewBottom;
    public static int originX;
    public static int originY;
    public static short marginX;
    public static short marginY;
    /**
     * Starts as the canvas size; the constructor may raise screenHeight for some widths, while
     * rawWidth and rawHeight keep the reported values.
     * top-left y coordinate of visible portion
     */
    public static short screenWidth;
    public static short screenHeight;
    public static short cameraX;
    public static short cameraY;
    public static Hashtable npcTable = new Hashtable();
    public static Vector dropList = new Vector();
    public static int focusIndex = -1;
    public static boolean focusLocked = false;
    public static Vector floatingTexts = new Vector();
    public static Vector floatingIcons = new Vector();
    public static int loopCount;
    public static boolean keyLocked;
    public static boolean touchEnabled;
    public static boolean showHud = true;
    public static boolean hudDirty = false;
    public static Graphics screenGraphics;
    public static boolean fullRedraw = false;
    public static long startTime = GameClock.now();
    public static Vector noticeQueue = new Vector();
    public static boolean noticeVisible;
    public static short[][] guideSteps = { { 4, 0 }, { 109, 0 }, { 114, 2 }, { 122, 7 }, { 151, 0 }, { 153, 0 },
            { 154, 54 }, { 158, 21 }, { 164, 7 } };
    /**
     * Indexed [row][column]. In renderMode 0 the indices are map tiles minus offsetY/offsetX; in
     * renderMode 1 they are map tiles directly.
     * Tile bytes indexed [row][column]; drawTile splits each byte into two tile-set selectors and
     * a frame number, and renderMode 1 uses the whole byte as a frame index.
     * Indexed [row][col]. Filled only when the map header has renderMode 1.
     * One byte per cell of the loaded window, indexed [row][col] relative to offsetX and offsetY,
     * in the layout described at mergeTileBits.
     */
    private static byte[][] tileData;
    private static byte[][] tileFlags;
    public static boolean soundEnabled = false;
    public static boolean musicEnabled = false;
    public static boolean effectsEnabled = false;
    public static short displayOption = 0;
    public static short chatOption = 0;
    public static byte settingsVersion = 0;
    /**
     * Option slots; applySettings reads slots 1, 2, 4, 5, 6 and 7.
     */
    public static short[] settings = new short[20];
    public static byte[] settingBytes = new byte[10];
    public static int maxSettingBytes = 10;
    /**
     * Defaults to 1, and applySettings sets it back to 1 whenever settings[6] is 0.
     */
    public static byte gameSpeed = 1;
    /**
     * applySettings sets this to 5, 10, 15 or 20 from settings[7].
     */
    public static byte refreshInterval = 20;
    private static int maxRows = 30;
    private static Image bufferImage;
    private static int cellSize = 32;
    private static int gridCell = 32;
    private static int[] blinkColors = new int[] { 0, 16777215 };
    private static int whiteColor = 16777215;
    private static int shadowColor = -1610612736;
    private static int zeroFlag = 0;
    private static int maxDepth = 4;
    public static int idleCounter = 0;
    /**
     * One row of six unsigned bytes per entry, read only for renderMode 0 maps.
     * Each row holds shape (0 rectangle, 1 diamond), tile id, x, y, width and height, with
     * positions and sizes in tiles.
     */
    private static short[][] spawnEntries;
    private static int scrollX;
    private static int scrollY;
    public static int scrollStep;
    /**
     * Added twice to the screen size in tiles when computing viewLimitX/Y. Because map sizes come
     * from single bytes, the limits always end up clamped to the map size.
     * Distance in tiles by which updateViewport places the window's left and top edges before the
     * view tile.
     */
    private static int loadRadius = 1000;
    private static int tileCols;
    private static int tileRows;
    private static byte[] mapBytes;
    /**
     * Starts at -1; restoreMember and updateFollowers compare party entries' mapId against it.
     * Packed into the high bits of a short id as currentMapId << 4 by buildSkillList and
     * autoMoveToTarget.
     */
    public static short currentMapId = -1;
    public static String locationLabel = "";
    public static short previousMapId = -1;
    private static byte mapType = -1;
    public static byte sceneStyle = -1;
    public static byte musicTrack = -1;
    public static byte sceneMode = -1;
    private static byte flagByte = 0;
    /**
     * Each row starts with pixel x, pixel y and an npc.p frame index; y + tileHeight is used as
     * the record's sort Y.
     * Each row holds pixel x, pixel y and an unsigned type byte; the first two are tile
     * coordinates shifted by tileShiftX/Y.
     * Each row is read as [x, y, frame], where y is the bottom edge of the NPC frame.
     */
    private static short[][] npcSpawns = (short[][]) null;
    /**
     * Every sixth call of updateMessageScroll ticks each non-null entry.
     * NPC spawns
     * Filled in file order by loadStage. Each element is also stored in npcById under its
     * missionId.
     * Grown by one on each registerSprite call, so it must already be an array before the first
     * registration.
     */
    public static Mission[] monsters = null;
    /**
     * Monsters
     * Indexed directly by buildSkillList, so the index passed there must be within this array.
     */
    public static Effect[] sprites = null;
    public static Hashtable imageCache = new Hashtable();
    /**
     * Maps an Integer npc id to its Mission; `findSprite` reads it and returns null for ids that
     * are not present.
     */
    private static Hashtable npcById = new Hashtable();
    /**
     * Columns 5 and 6 hold the pixel position that is tested against the viewport.
     * Door rows: [0],[1] are mini-map coordinates, [2] the target map, [3],[4] the destination,
     * [5],[6] the world position, [7] whether a label is shown, and [8] a check id, where 0 means
     * the jump happens at once.
     * Nine columns per trigger: tile x, tile y, a short, two unsigned bytes, pixel x, pixel y, a
     * constant 1 and a trailing short. Its label goes in doorLabels at the same index.
     */
    private static short[][] triggers = (short[][]) null;
    private static String[] doorLabels = null;
    /**
     * Moved into targetIndex at the start of the next update() and then cleared back to -1.
     */
    public static int selectedTarget = -1;
    public static int targetIndex = -1;
    public static boolean dialogOpen = false;
    private static int tickCounter = 0;
    /**
     * Cleared by consumeChatInput whether or not input was read.
     */
    public static boolean chatInputPending = false;
    public static String chatInput = null;
    /**
     * Both label arrays hold twelve entries, with empty strings in unused positions, so one index
     * points to the same slot in either array.
     */
    public static final String[] normalMenuLabels = new String[] { "发起聊天", "打开菜单", "", "周围玩家", "", "休息", "",
            "地图开关", "", "改变称号", "回复密聊", "聊天记录" };
    /**
     * Entry i is opened by key 11 + i in auto mode; an empty label still consumes the key but
     * opens nothing.
     */
    public static final String[] menuLabels = new String[] { "发起聊天", "背包", "", "", "", "", "", "地图开关", "",
            "改变称号", "回复密聊", "聊天记录" };
    /**
     * Per-drop rows. Columns 1 and 2 give position, 4 a kind passed to dropFrameIndex, 6 must be
     * nonzero for drawing, 10 an id sent in the request packet, and 11 equal to 1 selects a real
     * sort Y.
     * Twelve columns per row. itemNames and dropItems run parallel to these rows and are filled
     * only for rows matched by the extra section at the end of loadStage.
     */
    public static int[][] dropChances = (int[][]) null;
    public static String[] itemNames = null;
    /**
     * Dropped items
     */
    public static Frame[] dropItems = null;
    private static short[] rowOffsets = null;
    private static short[] columnOffsets = null;
    /**
     * Counts shorts, not records, which is why moveDistance steps through drawCommands by 4.
     * Number of shorts in use in `drawCommands`; the loops step it by 4, so it counts shorts, not
     * records.
     */
    private static int bufferSize = 0;
    /**
     * Maps a 4-bit corner mask to a tile frame index; -1 means no frame
     */
    private static byte[] neighbourMaskTable = new byte[] { -1, 9, 11, 1, 10, 3, -1, 5, 12, -1, 4, 7, 2, 6, 8, 0 };
    /**
     * Ascending gap sequence for `sortEntries`; the gaps grow by roughly 2.25 each step, and the
     * sort walks down through them to 1, which finishes as a plain insertion sort.
     */
    private static int[] shellGaps = new int[] { 1, 4, 10, 23, 57, 132, 301, 701, 1577, 3548, 7983, 17961, 40412, 90927,
            204585, 460316, 1035711, 2330349 };
    public static boolean firstFrame = true;
    private static boolean needsLayout = true;
    public static Image mapImage;
    private static Graphics bufferGraphics;
    private static int lastViewX;
    private static int lastViewY;
    /**
     * buffered background cache, in tiles
     */
    private static int cacheLeft;
    /**
     * left column
     */
    private static int cacheTop;
    /**
     * top row
     */
    private static int cacheTilesX;
    /**
     * visible tiles horizontally
     */
    private static int cacheTilesY;
    /**
     * Width in cells of tileData and collisionData; viewLimitY is their height.
     */
    private static int viewLimitX;
    private static int viewLimitY;
    private static Hashtable cachedValues = new Hashtable();
    private static Hashtable nameCache = new Hashtable();
    /**
     * Integer id to script; `cacheScript` keeps the first script stored for an id.
     */
    private static Hashtable scriptCache = new Hashtable();
    /**
     * Raw data tables keyed by name; buildSkillList reads the byte array stored under "m.d".
     */
    public static Hashtable itemTable = new Hashtable();
    public static Sprite[] tileSprites;
    public static String[] tileNames;
    /**
     * Slot 2 supplies the drop animation frames; slot 4 is compared against dropItems when
     * deciding whether to send a drop request.
     * Built-in fallback frames; `findDefinition` indexes them directly by sprite id, and
     * `getHitBox` always uses slot 2.
     */
    public static Frame[] effectSprites = new Frame[10];
    public static Frame selectedSprite;
    public static Frame[] maleSprites = new Frame[2];
    public static Frame[] femaleSprites = new Frame[2];
    public static boolean drawShadows = true;
    public static Frame actionBar;
    private static byte[][] collisionGrid = (byte[][]) null;
    public static Frame penTemplate;
    public static Frame arrowTemplate;
    public static Frame buffTemplate;
    public static Frame flyTemplate;
    public static Frame zhuTemplate;
    public static Frame btnTemplate;
    public static Frame numTemplate;
    public static Sprite iconAtlas;
    public static Frame poundTemplate;
    public static Frame battleUiTemplate;
    public static Frame cursorSprite;
    /**
     * Move marker frame: -1 when idle, otherwise 0 to 3.
     */
    public static int animFrame = -1;
    /**
     * one bit per cell
     */
    public static int cursorX;
    public static int cursorY;
    public static boolean moveRequested;
    public static Frame helpTemplate;
    public static Frame taskHelpTemplate;
    /**
     * Maps an Integer member id to the visible actor; getActor reads it, and syncPartyActors
     * clears it before adding actors again.
     * Snapshots of other units keyed by Integer unit id (their memberId); syncUnit adds no new
     * entry once it holds 23.
     */
    public static Hashtable unitMap = new Hashtable();
    /**
     * TextSource elements; type 6 and type 8 records store an index into this Vector.
     * Holds the same snapshot objects as unitMap's values, because every add and remove goes through
     * both.
     */
    public static Vector activeActors = new Vector();
    public static Hashtable offlineInfo = new Hashtable();
    public static Hashtable chatHistory = new Hashtable();
    public static boolean repaintNeeded = false;
    public static Frame doorSprite = null;
    public static Frame npcRingTemplate = null;
    public static Frame roleShengjiTemplate;
    public static Image[] loadingImages = null;
    public static int hudRows = 0;
    /**
     * Line currently shown in the system-message strip, with its drawing position below; the next*
     * fields hold the line scrolling in beneath it.
     */
    public static String currentMessage;
    public static int currentMessageX;
    public static int currentMessageY;
    public static String pendingText;
    public static int nextMessageX;
    public static int nextMessageY;
    public static int messageIndex = 0;
    /**
     * Left edge of the system-message clip; during a transition it is the smaller X of the two
     * lines, so both stay visible.
     */
    public static int clipStartX;
    public static byte[] levelWeights = new byte[] { 1, 1, 1, 2, 2, 2, 2, 2 };
    public static byte[] attributeWeights = new byte[] { 3, 7, 8, 5, 15, 13, 4, 9 };
    public static Vector pendingDeletes;
    public static Vector pendingLeaves;
    public static int selectedShortcutSlot;
    /**
     * Tasks searched by findItem; loadItems replaces its contents whenever it is given a non-empty
     * id array.
     */
    public static Vector activeTasks = new Vector();
    public static int maxTextWidth;
    /**
     * Each key owns a pair of bits: the high bit is held until release,
     * the low bit is cleared after every frame.
     */
    public static long eventFlags;
    /**
     * Copy of eventFlags taken at the start of each frame; all key queries read this copy.
     */
    public static long keyStatePrev;
    public static long lastTick;
    public static boolean flagEnabled;
    /**
     * Must be set before randomRange or buildSkillList is called.
     */
    public static LcgRandom rng;
    public static boolean autoMode;
    public static boolean manualMode;
    /**
     * 0 and 1 choose the follow button's caption and the byte sent by key 10; leaveParty sets 2,
     * which shows no button and sends no toggle.
     */
    public static byte followMode;
    public static int partyId;
    public static int partyLeaderId;
    /**
     * Ordered party entries; updateFollowers treats index 0 as the leader, and reorderParty never
     * moves the first entry.
     * TextSource elements; type 7 and type 9 records store an index into this Vector.
     */
    public static Vector activeList;
    public static MessageWriter messageWriter;
    /**
     * is player moving to a specific point?
     */
    public static ImageCacheThread imageCacheThread;
    public static int lastEventIndex;
    /**
     * GameClock time of the latest key press; paint checks it against a one-minute window.
     */
    public long lastInputTime = 0L;
    public boolean lightsOn = false;
    public static byte tileSetKind;
    /**
     * Stays zero until the first periodic save check after the game is ready.
     */
    private static long lastSaveTime;
    public boolean flashing;
    /**
     * Pixels the chat panel's text has moved up; it grows by 2 per step and shrinks when
     * drawBottomPanel drops a message that has scrolled off.
     */
    public int flashOffset;
    /**
     * Vertical offset of the banner text inside its strip; it runs from font height + 4 down to
     * minus that value.
     */
    public int scrollOffset;
    public int scrollTimer;
    public int locationY;
    public int bannerY;
    public int bottomBarY;
    public int bottomLimit;
    public static final int[] hpGradient;
    public static final int[] mpGradient;
    public static String noticeText;
    public static long noticeTime;
    public static Sprite titleSheet;
    public int menuY;
    public Object lock;
    /**
     * Its yOffset is added to every actor's sort Y while player.flipped is 0.
     * Unit decoded in place by message type 12 and then handed to syncUnit; it is never read before
     * that message arrives.
     */
    private static TextSource heroSprite;
    /**
     * A negative value means a full refresh, including the player record and all entity passes.
     * Any other value skips them, and the main list then ends empty unless a non-solid NPC was
     * visible.
     * showNotify looks at the action queue only while this is -1 or more.
     */
    public static int forcedRefresh;
    public static short scrollMinX;
    public static short scrollMinY;
    /**
     * Scroll offset for menus: index of the first visible row, kept across frames and shared by
     * every menu.
     */
    public static int hudTimer;
    /**
     * Height in pixels an opening menu has revealed so far; layoutMenu grows it each frame until it
     * reaches the full height.
     */
    public static int hudPhase;
    public static boolean debugMode;
    public static int cursorFrame;
    /**
     * Set to -1 on release. pointerDragged only keeps steering while this is not -1.
     */
    public static byte pressDirection = -1;
    /**
     * Toggled between 0 and 1 by code 4000 in updateQuickMenu; 1 selects the longer
     * hudIndices/hudValues lists.
     */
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

    static {
        boolean[] menuFlags = new boolean[] { true, true, true, true, true, true, false, true };
        pendingDeletes = new Vector();
        pendingLeaves = new Vector();
        activeTasks = new Vector(5);
        String[] priorityLabels = new String[] { "关闭", "普通", "优先" };
        flagEnabled = false;
        // Seeded once from GameClock when the class loads, so the sequence depends on the load
        // time.
        rng = new LcgRandom(GameClock.now());
        autoMode = false;
        manualMode = false;
        followMode = 2;
        partyId = -1;
        partyLeaderId = -1;
        activeList = new Vector();
        lastEventIndex = -999;
        tileSetKind = -1;
        byte[][] barLayouts = new byte[][] { { 12, 3, 16, 2 }, { 12, 3, 16, 2 }, { 12, 3, 16, 2 }, { 12, 3, 16, 2 },
                { 12, 3, 16, 2 } };
        hpGradient = new int[] { 11075840, 15335430, 16741303, 16724055, 11075840, 3214857 };
        mpGradient = new int[] { 19690, 35583, 4182527, 3973375, 19690, 3214857 };
        GameState.heroSprite = new TextSource((byte) 1);
        byte[] firstPair = new byte[] { 5, 6 };
        byte[] secondPair = new byte[] { 8, 9 };
        GameState.forcedRefresh = -1;
        GameState.scrollMinX = 0;
        GameState.scrollMinY = 0;
        GameState.hudPhase = 0;
        GameState.hudState = 0;
        GameState.hudIndices = new int[] { 0, 1 };
        GameState.hudValues = new int[] { 12, 4 };
        // Each row holds a dx, a dy and a third value; the array is final and set only here.
        directions = new byte[][] { { -1, 0, 2 }, { 1, 0, 2 }, { 0, -1, 2 }, { 0, 1, 2 } };
    }

    // Copies the stored option values into the runtime flags.
    public static final void applySettings() {
        // An option counts as on only when its slot holds exactly 1; any other value, such as 2,
        // turns it off.
        soundEnabled = settings[1] == 1;
        musicEnabled = settings[2] == 1;
        effectsEnabled = settings[2] == 1;
        displayOption = settings[4];
        chatOption = settings[5];
        // A zero in slot 6 falls back to speed 1; other values are narrowed to a byte, so 300
        // becomes 44.
        if (settings[6] == 0) {
            gameSpeed = 1;
        } else {
            gameSpeed = (byte) settings[6];
        }
        // Slot 7 maps 0 and 4 to 20, 1 to 5, 2 to 10 and 3 to 15; any other value, for example 9,
        // falls through and leaves the previous refreshInterval in place.
        if (settings[7] == 0) {
            refreshInterval = 20;
            return;
        }
        switch (settings[7]) {
            case 1:
                refreshInterval = 5;
                return;
            case 2:
                refreshInterval = 10;
                return;
            case 3:
                refreshInterval = 15;
                return;
            case 4:
                refreshInterval = 20;
                break;
            default:
                break;
        }
    }

    /**
     * Linear search of activeList by memberId that returns the first match or null; if an id
     * appears twice, the second entry is never found.
     */
    public static final TextSource findPartyMember(int memberId) {
        TextSource found = null;
        for (int index = 0; index < activeList.size(); index++) {
            TextSource member;
            if ((member = (TextSource) activeList.elementAt(index)).memberId == memberId) {
                found = member;
                break;
            }
        }
        return found;
    }

    // Updates an existing party entry or adds the new one.
    public static final void updatePartyMember(TextSource source) {
        TextSource existing;
        // When an entry already exists, its fields are overwritten in place and the passed object
        // is not stored, so code holding the old entry sees the update; position, mapId and path
        // are not copied.
        if ((existing = findPartyMember(source.memberId)) != null) {
            existing.status = source.status;
            existing.following = source.following;
            existing.stats = source.stats;
            existing.sprite = source.sprite;
            existing.heroData = source.heroData;
            existing.kind = source.kind;
            return;
        }
        // New entries go to the end, so a new member becomes the leader only when the list was
        // empty.
        activeList.addElement(source);
    }

    /**
     * Does nothing when the id has no entry. If a visible actor exists, it is restored from the
     * entry before the entry leaves the list; restoreMember handles an entry on another map
     * differently.
     */
    public static final void removePartyMember(int memberId) {
        TextSource member;
        if ((member = findPartyMember(memberId)) != null) {
            TextSource actor;
            if ((actor = getActor(memberId)) != null) {
                restoreMember(actor, member);
            }
            activeList.removeElement(member);
        }
    }

    /**
     * Restores each visible actor from its entry, then empties the list in one step; the actors
     * themselves stay in unitMap.
     */
    public static final void clearPartyMembers() {
        for (int index = 0; index < activeList.size(); index++) {
            TextSource member;
            TextSource actor;
            if ((actor = getActor((member = (TextSource) activeList.elementAt(index)).memberId)) != null) {
                restoreMember(actor, member);
            }
        }
        activeList.removeAllElements();
    }

    // Puts a visible actor back into its free state using the party entry's data.
    public static final void restoreMember(TextSource target, TextSource source) {
        // An entry on another map is not copied: requestMemberInfo is called with its id and the
        // target keeps its current state.
        if (source.mapId != currentMapId) {
            requestMemberInfo(source.memberId);
            return;
        }
        // Resets status and following, copies position and map, and drops any path so the actor
        // doesn't go on with an old walk.
        target.status = 0;
        target.following = false;
        target.x = source.x;
        target.y = source.y;
        target.mapId = source.mapId;
        target.path = null;
        target.kind = source.kind;
        // Only kinds above 2 take the entry's actor frame. Its timer and frame index are reset to
        // 0 so the animation starts again; target.actor and frame are the same object, so both
        // resets apply to it.
        if (target.kind > 2) {
            target.sprite = source.sprite;
            Frame frame = target.sprite;
            target.sprite.frameTimer = 0;
            frame.frameIndex = 0;
            target.actionStep = 0;
        }
    }

    // Swaps the second and third members when only the third one is following.
    public static final void reorderParty() {
        // Needs at least five entries. Example: with A,B,C,D,E where B is not following and C is,
        // the order becomes A,C,B,D,E; in any other case the list is left unchanged.
        if (activeList.size() >= 5) {
            TextSource first = (TextSource) activeList.elementAt(0);
            TextSource second = (TextSource) activeList.elementAt(1);
            TextSource third = (TextSource) activeList.elementAt(2);
            TextSource fourth = (TextSource) activeList.elementAt(3);
            TextSource fifth = (TextSource) activeList.elementAt(4);
            if (!second.following && third.following) {
                activeList.removeAllElements();
                activeList.addElement(first);
                activeList.addElement(third);
                activeList.addElement(second);
                activeList.addElement(fourth);
                activeList.addElement(fifth);
            }
        }
    }

    /**
     * Sets map, position and facing, and clears the path. heroData coordinates are narrowed to
     * short and updated only for members other than the player, so the player's heroData keeps its
     * position.
     */
    public static final void moveMember(TextSource member, short mapId, int x, int y, byte facing) {
        member.mapId = mapId;
        member.x = x;
        member.y = y;
        member.path = null;
        member.direction = facing;
        if (member.heroData != null && member.memberId != player.teamId) {
            member.heroData.x = (short) x;
            member.heroData.y = (short) y;
        }
    }

    // Rebuilds the visible actors from the party list, leaving out the player.
    public static final void syncPartyActors() {
        // Collects the actors first and clears afterwards, so getActor lookups in the first loop
        // still see the old actors. A member with no visible actor is added as its party entry
        // itself, and the player is always left out.
        Vector vector = new Vector();
        for (int index = 0; index < activeList.size(); index++) {
            TextSource member;
            TextSource actor = getActor((member = (TextSource) activeList.elementAt(index)).memberId);
            if (member.memberId != player.teamId) {
                if (actor != null) {
                    vector.addElement(actor);
                } else {
                    vector.addElement(member);
                }
            }
        }
        unitMap.clear();
        activeActors.removeAllElements();
        for (int index = 0; index < vector.size(); index++) {
            TextSource member;
            addActor(member = (TextSource) vector.elementAt(index), true);
        }
    }

    /**
     * Moves every entry flagged following, including index 0 if it is flagged, to the same point
     * and facing; the player's heroData is not moved.
     */
    public static final void moveFollowers(short mapId, int x, int y, byte facing) {
        for (int index = 0; index < activeList.size(); index++) {
            TextSource member;
            if ((member = (TextSource) activeList.elementAt(index)).following) {
                moveMember(member, mapId, x, y, facing);
            }
        }
    }

    // Each following member walks after the one in front of it.
    public static final void updateFollowers() {
        // Expects activeList to hold at least one entry, since elementAt(0) throws on an empty
        // list. In manual mode the leader entry is pinned to the player's position even on another
        // map; otherwise nothing moves unless the leader is on the current map.
        TextSource leader = (TextSource) activeList.elementAt(0);
        if (manualMode) {
            leader.x = player.x;
            leader.y = player.y;
        } else if (leader.mapId != currentMapId) {
            return;
        }
        // leader moves on to each follower stepped on the same map, so A leads B and B leads C. A
        // member that is not following is skipped and never becomes the next leader.
        for (int index = 1; index < activeList.size(); index++) {
            TextSource follower;
            if ((follower = (TextSource) activeList.elementAt(index)).following) {
                follower.path = null;
                // A follower on another map, when the leader's map is known, is placed on the
                // leader's spot through moveMember instead of walking.
                if (follower.mapId == leader.mapId && leader.mapId != -1) {
                    Object unusedTarget = null;
                    int unusedStep = 0;
                    int[] step;
                    byte direction;
                    // When the player leads, the step and direction come from the player object
                    // itself instead of from its party entry.
                    if (leader.memberId == player.teamId) {
                        step = player.nextStep();
                        direction = player.direction;
                    } else {
                        step = leader.nextStep();
                        direction = leader.direction;
                    }
                    // A null step means the leader has no next step, so the follower stays put
                    // this tick but still becomes the next leader.
                    if (step != null) {
                        if (follower.memberId == player.teamId) {
                            int unusedX = 0;
                            int unusedY = 0;
                            int dx;
                            int dy;
                            // Too far behind: jump straight to the leader's step.
                            if ((dx = player.x - step[0]) * dx + (dy = player.y - step[1]) * dy > screenWidth / 2
                                    * (screenWidth / 2)) {
                                // The limit is half the screen width squared: for width 240 it is
                                // 120*120 = 14400, so a gap of dx 150, dy 0 (22500) makes the
                                // player jump.
                                player.x = (short) step[0];
                                follower.x = player.x;
                                player.y = (short) step[1];
                                follower.y = player.y;
                                player.direction = direction;
                                if (player.state != 0) {
                                    player.setAction((byte) 0, direction, false);
                                }
                                player.path = null;
                                // The jump also clears the player's path and the buffered map
                                // image before refreshMap runs.
                                mapImage = null;
                                refreshMap();
                            } else if (player.stepToward(step[0], step[1])) {
                                if (player.state != 0) {
                                    player.setAction((byte) 0, direction, false);
                                }
                            } else if (player.state != 1) {
                                player.setAction((byte) 1, direction, false);
                            }
                        } else if (follower.stepToward(step[0], step[1])) {
                            if (follower.state != 0) {
                                follower.setAction((byte) 0, direction, false);
                            }
                        } else if (follower.state != 1) {
                            follower.setAction((byte) 1, direction, false);
                        }
                    }
                    leader = follower;
                } else if (leader.mapId != -1) {
                    moveMember(follower, leader.mapId, leader.x, leader.y, leader.direction);
                }
            }
        }
    }

    /**
     * Returns null when the member has no visible actor; the id is boxed because Hashtable keys
     * must be objects.
     */
    public static final TextSource getActor(int memberId) {
        return (TextSource) unitMap.get(new Integer(memberId));
    }

    /**
     * Index of the first entry in sprites with this id, or -1 if none; sprites must be non-null,
     * or reading its length throws.
     */
    public static final int indexOfEffect(int id) {
        for (int index = 0; index < sprites.length; index++) {
            if (sprites[index].id == id) {
                return index;
            }
        }
        return -1;
    }

    public GameState() {
        // Passing false keeps key events delivered instead of suppressed.
        super(false);
        new Vector();
        this.setFullScreenMode(true);
        instance = this;
        // Raw and working sizes both start from the canvas. For three widths a smaller reported
        // height is raised: 240x266 becomes 240x320 while rawHeight stays 266.
        rawWidth = screenWidth = (short) this.getWidth();
        rawHeight = screenHeight = (short) this.getHeight();
        if (screenWidth == 320) {
            if (screenHeight < 200) {
                screenHeight = 240;
            }
        } else if (screenWidth == 240) {
            if (screenHeight < 280) {
                screenHeight = 320;
            }
        } else if (screenWidth == 176 && screenHeight < 192) {
            screenHeight = 208;
        }
        // Text wraps at 90% of the working width, so 216 pixels on a 240-wide screen.
        maxTextWidth = screenWidth * 9 / 10;
        dialogWidth = maxTextWidth;
        cameraX = -1;
        cameraY = -1;
        // Device details are stored in Settings under keys starting with var.
        Settings.put("varModel", Display2.getModel());
        Settings.put("varVersion", Display2.version);
        Settings.put("varUIModel", Display2.getUiModel());
        Settings.put("varChannelCode", "CCCCABNW");
        Settings.put("varClientSerial", "                    ");
        Settings.put("varJVMCode", Display2.jvmCode);
        UiEventSender.registerScript("GameEvent", true);
        UiEventSender.registerUi("ui_gamemenu", true);
        // A new background thread is started for every constructed canvas.
        imageCacheThread = new ImageCacheThread();
        imageCacheThread.start();
    }

    /**
     * An exception from either call is swallowed, and finishLoading runs either way.
     */
    public static final void initGame() {
        try {
            loadUiAssets();
            createPlayer(100, 100);
        } catch (Exception e) {
        }

        Display2.finishLoading();
    }

    public static final void createPlayer(int x, int y) {
        // The actor is maleSprites[0], so loadUiAssets must have run first or the actor is null.
        player = new PathSprite((byte) 5);
        hero = player;
        player.sprite = maleSprites[0];
        player.direction = 3;
        player.setAction(player.state, player.direction, false);
        player.setMode((byte) 0);
        player.x = x;
        player.y = y;
        player.state = 0;
        // The HeroData and the player point at each other and share the player's stats object.
        HeroData heroData = new HeroData();
        heroData.mode = 0;
        player.heroData = heroData;
        heroData.owner = player;
        heroData.stats = player.stats;
    }

    public static final void loadScene(byte[] data) {
        // Any earlier store is replaced by a new FlagStore filled from data.
        if (flagStore != null) {
            flagStore = null;
        }

        flagStore = new FlagStore();
        flagStore.load(data);
    }

    // Returns a resource from the cache or the jar; "remove" drops it from the cache after use.
    public static final byte[] loadResource(String name, boolean remove) {
        // A cache hit returns the cached array itself, not a copy; with remove set, the entry is
        // dropped and the next call reads the jar again.
        byte[] data = (byte[]) (byte[]) resourceCache.get(name);
        if (data != null) {
            if (remove) {
                resourceCache.remove(name);
            }

            return data;
        } else {
            try {
                // Names resolve from the jar root through the current instance's class, so the
                // constructor must have run; a missing resource leaves data null.
                InputStream stream = instance.getClass().getResourceAsStream("/" + name);
                if (stream != null) {
                    data = readAllBytes(stream);
                    stream.close();
                }

                // Only non-null results of calls without remove are cached. An exception returns
                // null unless the read finished before it, as when close fails.
                if (data != null && !remove) {
                    resourceCache.put(name, data);
                }
            } catch (Exception e) {
            }

            return data;
        }
    }

    /**
     * Reads at most 64 bytes per call until end of stream, so a 150-byte resource needs at least
     * three reads.
     */
    public static final byte[] readAllBytes(InputStream stream) {
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            int unusedCount = 0;
            int unusedOffset = 0;
            byte[] buffer = new byte[64];
            int read;
            if (stream == null) {
                // a resource missing from the jar
                throw new IOException("no such resource");
            }
            while ((read = stream.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
            byte[] result = output.toByteArray();
            output.close();
            return result;
        } catch (Throwable thrown) {
            // Every failure, checked or not, is passed to rethrowUnchecked and its result is
            // thrown, so this method declares no checked exception.
            throw rethrowUnchecked(thrown);
        }
    }

    public static final void loadUiAssets() {
        try {
            // One try block covers every load, so the first failure skips all later assignments
            // and leaves those fields as they were; loadMapResources still runs afterwards.
            maleSprites[0] = new Frame("_male");
            maleSprites[1] = new Frame("_female");
            effectSprites[0] = new Frame("defaultNpc");
            effectSprites[1] = new Frame("defaultArmy");
            effectSprites[2] = new Frame("res");
            effectSprites[3] = new Frame("defaultMonster");
            effectSprites[4] = new Frame("defaultItemNpc");
            effectSprites[5] = new Frame("defaultCart");
            // Slot 6 reuses the male sprite object instead of loading another copy.
            effectSprites[6] = maleSprites[0];
            effectSprites[7] = new Frame("defaultSplash");
            effectSprites[8] = new Frame("defaultPet");
            effectSprites[9] = new Frame("defaultFly");
            new Frame("defaultFly");
            npcRingTemplate = new Frame("npcRing");
            doorSprite = new Frame("door");
            selectedSprite = new Frame("staticon");
            arrowTemplate = new Frame("arrows");
            penTemplate = new Frame("pen");
            // The tileset is also registered in Settings under the same name.
            iconAtlas = loadTileset("hw_map_ui", true);
            iconSet = iconAtlas;
            Settings.put("hw_map_ui", iconAtlas);
            poundTemplate = new Frame("pound");
            numTemplate = new Frame("num");
            battleUiTemplate = new Frame("battleUI");
            Frame battleMenuFrame = new Frame("b1");
            Settings.put("battlemenu", new Sprite(battleMenuFrame.rawData, false));
            buffTemplate = new Frame("buff");
            // Three slots are allocated, and only index 1 is assigned here.
            loadingImages = new Image[3];
            Image.createImage("/level.png");
            zhuTemplate = new Frame("zhu");
            flyTemplate = new Frame("fly13");
            new Frame("loading");
            btnTemplate = new Frame("btn");
            actionBar = new Frame("shortcuts");
            cursorSprite = new Frame("ui_click");
            loadingImages[1] = Image.createImage("/message.png");
            roleShengjiTemplate = new Frame("roleShengji");
        } catch (Exception e) {
        }

        loadMapResources();
    }

    public static final void loadMapResources() {
        // Loads only while helpTemplate is null, so later calls do nothing once it is set. If the
        // taskHelp load throws IOException, helpTemplate is already set and that load is not tried
        // again; exceptions other than IOException propagate.
        if (helpTemplate == null) {
            try {
                helpTemplate = new Frame("!");
                taskHelpTemplate = new Frame("taskHelp");
                return;
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
        }
    }
    /*
     * Runs the client's main loop on a game canvas. run() repeatedly snapshots key input, calls
     * update() to advance either the open screen or the world, pushes changed flags to the server,
     * repaints synchronously and pads each frame to at least 75 ms. Platform key callbacks record
     * presses as bit pairs in eventFlags. The loop copies these into keyStatePrev, so checkKey and
     * checkKeyAction all see one stable view per frame. Almost all state is static and shared by the
     * loop, paint and the screens, and reset() returns it to empty. The send helpers turn typed
     * argument arrays into packets.
     */

    public static boolean gameReady = false;
    /**
     * Set true at the start of each frame. While a screen is open, update() replaces it with
     * Display2.redrawNeeded, and a false value skips this frame's repaint.
     */
    private static boolean needsRedraw;
    /**
     * Duration of the last frame in milliseconds, measured in run(); the timers treat anything
     * below 75 as 75.
     */
    public static long frameDuration;
    public static short sceneIndex;
    /**
     * Milliseconds accumulated since the last status send, counted by checkStatusChange.
     */
    private static short syncTimer;
    /**
     * Empty cells, whose low nibble is 0, are tested for walkability as tile 0 of this tileset.
     */
    private static byte tileSetIndex;
    /**
     * default tileset for cells without a tile
     */
    public static short mapWidth;
    /**
     * Reset to -1 at the end of every update().
     */
    public static int frameCommand = -1;
    public static boolean frameHandled = false;
    public static Vector eventQueue = new Vector();
    public static int stateCode;
    public static boolean hudEnabled = true;
    public static boolean showWaiting = false;
    public static Graphics graphics;
    public static boolean exitRequested = false;
    public static boolean menuVisible = false;
    public static boolean chatVisible = false;
    /**
     * While negative, update() adds one per frame until it reaches zero.
     */
    public static short cooldownTicks = 0;
    private static Image miniMapImage;
    /**
     * maps a cell's tileset slot to a tileset index
     * Packs currentMapId into the upper bits and the low four bits of the package layer flag into
     * the bottom nibble.
     * Layer the client is on now; syncUnit compares unit layers with it, and sendPosition reports
     * it.
     * autoMoveToTarget does nothing unless this is above 0, so the initial -1 disables it.
     */
    public static short activeLayer = -1;
    public static Mob[] mobs = null;
    /**
     * Maps an Integer mob id to its remaining respawn time in milliseconds; see
     * updateRespawnTimers.
     */
    public static Hashtable respawnTimers = new Hashtable();
    /**
     * Flat array of records: [type, index, sortY, 0]. Types 0 player, 1 NPC, 2 monster, 3 effect,
     * 4 drop, 5 trigger, 6 actor, 7 party member, 8 and 9 attached actors. It is never allocated
     * here, so it must already hold every record a refresh can write.
     * Flat list of 4-short records whose first short is the object kind and second its index; only
     * the first bufferSize entries are used.
     * Allocated with bufferSize elements after a map load and dropped by clearCaches.
     * Flat buffer of 4-short records: the first short is the record kind (2 is an npc index into
     * `monsters`, 4 is an index into `dropChances`) and the second is that index.
     */
    private static short[] drawCommands = null;
    /**
     * False forces paintScrollingBackground to use paintMap.
     */
    public static boolean tileBufferEnabled = true;
    public static Image backgroundImage;
    private static int cacheRight;
    /**
     * Canvas position where the background view is drawn.
     */
    private static int screenOffsetX;
    /**
     * Parallel to packedNames. Each sprite decoded from a ".p" entry is appended here, and its
     * entry name at the same index there.
     */
    public static Sprite[] effects;
    /**
     * In renderMode 1 only the last entry is consulted for walkability.
     * Tile set sprites indexed by the number in "l<n>.p", followed by the "stage.p" sprite,
     * trimmed to the count found.
     */
    private static Sprite[] tileSets = null;
    public static boolean running = false;
    public static Vector nearbyUnits = new Vector();
    /**
     * Key code of the previous direction press, or -999 after a sprint ends.
     */
    public static int lastKey;
    /**
     * Last screen state reported to the server; -1 means no screen and 10 means a busy dialog.
     */
    public static byte screenKind;
    public int topY;
    /**
     * Y positions of the bottom UI rows, recomputed bottom-up by layoutBars every frame.
     */
    public int hintTop;
    public int noticeTop;
    public int chatTop;
    public int shortcutBarTop;

    /**
     * Returns all session state to empty: screens, player, map data, caches, input modes, chat and
     * flags. player is nulled before resetInput runs, so resetInput leaves pendingReset alone
     * here.
     */
    public static final void reset() {
        Display2.active = false;
        QueuedAction.queue.removeAllElements();
        player = null;
        itemTable.clear();
        effects = null;
        backgroundImage = null;
        nameCache.clear();
        tileData = null;
        triggers = null;
        tileSets = null;
        npcSpawns = null;
        currentMapId = -1;
        activeLayer = -1;
        drawCommands = null;
        bufferSize = 0;
        monsters = null;
        spawnEntries = null;
        npcById.clear();
        dropChances = null;
        itemNames = null;
        dropItems = null;
        cachedValues.clear();
        activeTasks.removeAllElements();
        resetInput();
        unitMap.clear();
        activeActors.removeAllElements();
        offlineInfo.clear();
        repaintNeeded = false;
        chatHistory.clear();
        miniMapImage = null;
        tickCounter = 0;
        chatInputPending = false;
        clearPendingEntries();
        ChatMessage.clear();
        Display2.fallbackScreen = null;
        // The store may not exist yet, so it is cleared only when present.
        if (flagStore != null) {
            flagStore.clear();
        }
        clearSystemMessages();
        collectGarbage();
        // Blocks the caller for one second after the collection; an interrupt just ends the wait
        // early.
        try {
            Thread.sleep(1000L);
        } catch (InterruptedException _ex) {
        }
    }

    /**
     * Drops back to manual control with the default follow mode 2 and with no party and no offset.
     */
    public static final void resetInput(){
        // This must run before the modes are overwritten. It is true only when the old follow mode
        // was 0 or 1 and manual mode was off.
        if(player != null)
            player.pendingReset = (followMode == 0 || followMode == 1) && !manualMode;
        chatInputPending = false;
        autoMode = false;
        manualMode = false;
        followMode = 2;
        partyId = -1;
        clearUnits();
    }

    /**
     * Clears both the snapshot and the live flags, so no key counts as pressed or held until a new
     * press arrives.
     */
    public static final void clearKeyState() {
        keyStatePrev = 0L;
        eventFlags = 0L;
    }

    /**
     * Maps a key to action slot 0 to 8 using the canvas's own game action mapping. Keys -6 and -7
     * are excluded, so they reach only keyToIndex slots 10 and 9. Any other key returns -1.
     * instance must already be set.
     */
    public static final int mapGameAction(int keyCode) {
        if (keyCode == -6 || keyCode == -7) {
            return -1;
        }
        int ga = instance.getGameAction(keyCode);
        if (ga == 1) return 0;  // UP
        if (ga == 6) return 1;  // DOWN
        if (ga == 2) return 2;  // LEFT
        if (ga == 5) return 3;  // RIGHT
        if (ga == 8) return 4;  // FIRE
        if (ga == 9) return 5;  // GAME_A
        if (ga == 10) return 6; // GAME_B
        if (ga == 11) return 7; // GAME_C
        if (ga == 12) return 8; // GAME_D
        return -1;
    }

    /**
     * Gives non-action keys slots 9 to 22, so they never collide with action slots 0 to 8.
     * Example: key '3' (code 51) gives 11 + 3 = 14. The highest slot, 22, uses bits 44 and 45, so
     * every slot fits in the long.
     */
    public static final int keyToIndex(int keyCode) {
        switch (keyCode) {
            case -7: return 10;
            case -6: return 9;
            case 35: return 21;  // KEY_POUND
            case 42: return 22;  // KEY_STAR
            default:
                if (keyCode >= 48 && keyCode <= 57) {
                    return 11 + (keyCode - 48); // digits 0-9 -> 11-20
                }
                return -1;
        }
    }

    /**
     * One key can set two slots: one from its game action and one from its key index, such as a
     * digit that the device also maps to a direction.
     */
    public final void keyPressed(int keyCode) {
        // Recorded for every key, not just directions, so paint's backlight check sees any
        // activity.
        lastInputTime = GameClock.now();
        
        try {
            int action = mapGameAction(keyCode);

            // Double-tap detection applies only to directions, and only with no screen open, the
            // game ready and the player in walk mode 0 or 1.
            if (action >= 0 && action <= 3 && connection == null && gameReady && (player.walkMode == 1 || player.walkMode == 0)) {
                if (doubleTapFlag) {
                    // currently sprinting; a different direction key switches back to walking
                    if (lastKey != keyCode) {
                        doubleTapFlag = false;
                        if (player.walkMode == 1) {
                            player.requestState((byte) 0);
                        }
                        // -999 matches no key, so the next press only arms a new double tap.
                        lastKey = -999;
                    }
                } else {
                    // the same direction pressed twice within a second starts sprinting
                    if (lastKey == keyCode && lastInputTime - lastDirectionTime < 1000L) {
                        doubleTapFlag = true;
                    }
                    lastKey = keyCode;
                }
                // Updated after either branch, so the one-second window always starts at the
                // latest direction press. Presses at 10000 and 10800 ms start a sprint; presses at
                // 10000 and 11200 ms do not.
                lastDirectionTime = lastInputTime;
            }
            if (action >= 0) {
                // Sets both bits of the slot's pair; for slot 2 this is 3L << 4, bits 4 and 5. The
                // low bit survives until the next snapshot even if the key is released first, so a
                // quick tap is never lost.
                long bit = 3L << (action << 1);
                eventFlags |= bit;
            }
            int idx = keyToIndex(keyCode);

            if (idx >= 0) {
                long bit = 3L << (idx << 1);
                eventFlags |= bit;
            }
        } catch (Exception _ex) {
        }
    }

    /**
     * Clears only the held bit of each slot the key maps to. The low bit stays, so a press
     * released within one frame is still seen by that frame's snapshot.
     */
    public final void keyReleased(int keyCode) {
        try {
            int action = mapGameAction(keyCode);

            if (action >= 0) {
                eventFlags &= ~(2L << (action << 1)); // clear bit 1 of the pair
            }
            int idx = keyToIndex(keyCode);

            if (idx >= 0) {
                eventFlags &= ~(2L << (idx << 1));
            }
            // Any key release resets pressDirection to -1.
            pressDirection = -1;
        } catch (Exception _ex) {
        }
    }

    /**
     * Tests the frame snapshot for slot keyIndex, which counts a held key too. Consuming clears
     * the slot only in the live flags. The rest of this frame still sees the key through
     * keyStatePrev, but the next frame will not unless it is pressed again.
     */
    public static final boolean checkKey(int keyIndex, boolean consume) {
        long bit = 3L << (keyIndex << 1);
        boolean pressed = (keyStatePrev & bit) != 0L;
        if (consume && pressed) {
            eventFlags &= ~bit;  // clear the pressed state
        }
        return pressed;
    }

    /**
     * Works like checkKey, but consuming also clears the snapshot, so later checks in the same
     * frame see the key as not pressed. The value 999 instead clears every key and returns false.
     */
    public static final boolean checkKeyAction(int keyCode, boolean consume) {
        if (keyCode == 999) {
            clearKeyState();
            return false;
        }
        long bit = 3L << (keyCode << 1);
        boolean pressed = (keyStatePrev & bit) != 0L;
        if (consume && pressed) {
            eventFlags &= ~bit;
            keyStatePrev &= ~bit;
        }
        return pressed;
    }

    /**
     * True when any slot was pressed or held in this frame's snapshot.
     */
    public static final boolean hasKeyInput() {
        if (keyStatePrev != 0L) {
            return true;
        }
        return false;
    }

    /**
     * Draws in layers from back to front: the world frame when UiEventSender reports it open, then
     * the HUD, the dialog, the busy indicator and the top banner. The bottom panel and system
     * messages follow while a screen, modal or pause is up, then the waiting box and the hovered
     * touch region. Touch regions are reset first and rebuilt last, so they match what this frame
     * drew.
     */
    public final void paint(Graphics g) {
        long now = GameClock.now();

        // Runs only while lightsOn is set and a key was pressed within the last minute; it sets
        // the display backlight to level 20 and clears the flag.
        if (now - lastInputTime < 60000L && lightsOn) {
            DeviceControl.setLights(0, 20);
            lightsOn = false;
        }
        try {
            Formulas.initTouchRegions();

            // Kept in a static field so other drawing code can reach the current Graphics during
            // this paint.
            graphics = g;
            g.setFont(Display2.font);

            if (UiEventSender.isOpen()) {
                paintFrame(g);
            }
            paintHud(g);
            UiEventSender.drawDialog(g);

            if (isScreenActive() && connection == null && !UiEventSender.isBusy()) {
                UiEventSender.drawBusy(g);
            }

            drawTopBanner(g);
            if (Display2.active || Display2.modal || paused) {
                drawBottomPanel(g);
                drawSystemMessages(g);
            }
            // The head of the action queue draws its panel over the world, the HUD and the strips.
            QueuedAction.drawHead(g);
            if (showWaiting) {
                // Draws a fixed one-entry option box while showWaiting is set.
                Formulas.drawOptionMenu(g, -1, -1, new String[]{"\u8bf7\u7a0d\u5019..."}, null, null, 4);
            }

            Formulas.drawHoveredRegion(g);
            Formulas.buildTouchRegions();

        } catch (Throwable _ex) {
        }
    }

    /**
     * Scales value by the last frame duration, floored at 75 ms, and does the multiplication in
     * long before the cast. Example: value 100 with denominator 1000 gives 12 for a 120 ms frame;
     * a 40 ms frame is treated as 75 and gives 7.
     */
    public static final int scaleByFrameTime(int value, long denominator) {
        long dt = Math.max(frameDuration, 75L); // clamp to min 75ms
        return (int) (value * dt / denominator);
    }

    /**
     * Loops while the MIDlet's started flag is set; exitRequested quits the MIDlet from inside the
     * loop.
     */
    public final void run() {
        GameClock.now();
        // The jar's UI assets, the player and the connection, once before the loop.
        initGame();

        while (WuLin2MIDLet.instance.started) {
            if (exitRequested) {
                WuLin2MIDLet.instance.quit();
                return;
            }

            try {
                // snapshot input and consume current frame events
                keyStatePrev = eventFlags;
                // The mask keeps only the high bit of each pair, so released keys vanish next
                // frame while held keys stay set.
                eventFlags &= 0xAAAAAAAAAAAAAAAAL;  // clear bottom bit of each pair

                long frameStart = GameClock.now();
                needsRedraw = true;
                // Cleared first so that only flag changes made during this frame's update()
                // trigger the upload below.
                FlagStore.dirty = false;
                update();
                if (FlagStore.dirty) {
                    byte[] value = flagStore.serialize();
                    Display2.busy = false;
                    // Sends the serialized flags with the current layer and the player position.
                    // The Short wrappers fix the width of each written field.
                    sendPacket((short) 55, new Object[]{
                        new Short(activeLayer),
                        new Short((short) player.x),
                        new Short((short) player.y),
                        value,
                        new Boolean(false)
                    },false, false);
                    try {
                        // The 50 ms pause falls inside the measured frame time, so the pacing
                        // sleep below is shortened or skipped.
                        Thread.sleep(50L);
                    } catch (InterruptedException ex) {
                    }
                }
                if (needsRedraw) {
                    if (connection == null || connection.canInteract) {
                        if (gameReady && UiEventSender.isOpen()) {
                            refreshVisibleEntities();
                        }
                    }
                    // Rebuild the tile buffer when background was invalidated
                    if (tileBufferEnabled && backgroundImage == null
                        && Display2.active && UiEventSender.isOpen()) {
                        rebuildBuffer();
                    }
                    // serviceRepaints makes paint finish before the frame is timed, so
                    // frameDuration includes drawing.
                    repaint();
                    serviceRepaints();
                }
                frameTime++;
                frameDuration = GameClock.now() - frameStart;

                // Count the timer down by the frame time, at least 75 ms per frame
                if (player != null && player.labelInfo.countdownMillis != -1) {
                    // Example: a value of 200 after frames of 40, 90 and 80 ms drops to 125, 35
                    // and then -45, which is stored as -1.
                    if (frameDuration < 75L) {
                        player.labelInfo.countdownMillis -= 75;
                    } else {
                        player.labelInfo.countdownMillis -= frameDuration;
                    }
                    if (player.labelInfo.countdownMillis <= 0) {
                        player.labelInfo.countdownMillis = -1;
                    }
                }
            } catch (Throwable t) {
                // After an error the missing background buffer is still rebuilt and a repaint is
                // requested, but the loop does not wait for it.
                t.printStackTrace();
                if (tileBufferEnabled && backgroundImage == null && Display2.active) {
                    rebuildBuffer();
                }
                repaint();
            } finally {
                // Pads each frame to 75 ms: a 30 ms frame sleeps 45 ms, while a slower one sleeps
                // 1 ms. If the error came before the measurement, the previous frame's
                // frameDuration is used.
                if (frameDuration < 75L) {
                    try {
                        Thread.sleep(75L - frameDuration);
                    } catch (InterruptedException _ex) {
                    }
                } else {
                    try {
                        Thread.sleep(1L);
                    } catch (InterruptedException _ex) {
                    }
                }
            }
        }
    }

    /**
     * Brings the canvas back to the front if another displayable is current, tells the old screen
     * it is being left, then installs the new one.
     */
    public static final void setScreen(Display2 screen) {
        if (instance != null && !instance.isShown()) {
            display.setCurrent(instance);
        }

        if(connection != null)
            connection.onLeave();

        // A null screen restores currentScreen, which may itself be null and so return to the
        // world.
        if(screen == null){
            connection = currentScreen;
        } else {
            // Kind 18 closes any dialog and cancels a pending walk toward an NPC.
            if(screen.kind == 18){
                UiEventSender.setDialog(null, 0);

                if(moveRequested){
                    moveRequested = false;
                    player.targetNpc = null;
                }
            }
            // Kind 2 drops the background buffer, so run() rebuilds it later.
            if(screen.kind == 2){
                backgroundImage = null;
            }
            connection = screen;
        }

        // Every switch except one to a kind 2 screen drops the three Display2 caches. This
        // includes a null switch even when currentScreen has kind 2.
        if(screen == null || screen != null && screen.kind != 2) {
            if(Display2.frameCache != null){
                Display2.frameCache = null;
            }
            if(Display2.bitmapCache != null){
                Display2.bitmapCache = null;
            }
            if(Display2.labelCache != null){
                Display2.labelCache = null;
            }
        }
        collectGarbage();
    }

    /**
     * Pause and kind 2 screens count as inactive; with no screen the world counts as active.
     */
    public static final boolean isScreenActive() {
        if (paused) return false;
        if (connection == null) return true;
        if (connection.kind == 2) return false;
        return true;
    }

    /**
     * Advances one frame. With a screen open, it updates only the queued actions and that screen
     * and takes the screen's redraw request. Otherwise it simulates the world in a fixed order
     * (player, monsters, mobs, units, automatic fighting, nearby units, effects, then manual
     * input, combat and commands) and drains network messages. Early returns and exceptions still
     * reach the finally block, so timers, status, layout, menus and saves run every frame.
     */
    public final void update() {
        if (cooldownTicks < 0) {
            cooldownTicks++;
        }
        try {
            if (Display2.popup != null) {
                Display2.popup.refresh();
            }
            if (selectedTarget != -1) {
                targetIndex = selectedTarget;
                selectedTarget = -1;
            }
            Display2.updateAll();
            processTasks();
            // The hint is keyed by a fixed string. It shows when the item count equals a nonzero
            // capacity and hides otherwise.
            if (player != null && player.labelInfo.capacity != 0
                    && player.labelInfo.count() == player.labelInfo.capacity) {
                showHint("\u80cc\u5305\u6ee1");
            } else {
                hideHint("\u80cc\u5305\u6ee1");
            }
            UiEventSender.update();
            if (connection != null) {
                QueuedAction.update();
                // Checked again because the queued actions may have closed the screen.
                if (connection != null) {
                    connection.update();
                }
                needsRedraw = Display2.redrawNeeded;
                return;
            }
            if (!gameReady) {
                return;
            }
            if (chatInputPending) {
                return;
            }
            // Queue state 1 or 3 stops the world for this frame; state 2 only skips player
            // movement.
            byte queueState = QueuedAction.update();
            if (queueState == 1 || queueState == 3) {
                return;
            }
            if (UiEventSender.isBusy()) {
                return;
            }
            if (queueState != 2) {
                handleMovement();
            }
            // Flag tracking is active only during automatic play that is not manual and has a
            // follow mode other than 0. The same modes decide below whether manual input runs.
            if (autoMode && !manualMode && followMode != 0) {
                flagStore.setActive(true);
            } else {
                flagStore.setActive(false);
            }
            // At most one queued event is dropped per frame.
            if (eventQueue.size() > 0) {
                eventQueue.removeElementAt(0);
            }
            frameHandled = false;
            player.update(frameDuration, this);
            // the view follows the player
            updateCamera();
            if (monsters != null) {
                for (int i = 0; i < monsters.length; i++) {
                    monsters[i].tick();
                }
            }
            if (mobs != null) {
                for (int i = 0; i < mobs.length; i++) {
                    mobs[i].update(frameDuration, this);
                }
            }
            Enumeration units = unitMap.elements();
            while (units.hasMoreElements()) {
                TextSource unit = (TextSource) units.nextElement();
                unit.update(frameDuration, this);
            }
            if (autoMode) {
                autoFight();
            }
            for (int i = 0; i < nearbyUnits.size(); i++) {
                TextSource unit = (TextSource) nearbyUnits.elementAt(i);
                unit.update(frameDuration, this);
            }
            // advance the move marker animation every second frame
            if (frameTime % 2L == 0L && moveRequested) {
                // Example: starting from -1 it shows 0, 1, 2 and 3 over eight frames, then returns
                // to -1 on the next step.
                animFrame++;
                if (animFrame >= 4) {
                    animFrame = -1;
                }
            }
            updateEffects();
            if (!autoMode || manualMode || followMode == 0) {
                processManualInput();
                processCombat();
                processQueuedCommands();
            }
            // Messages are handled in arrival order while holding the inbox's monitor, so code
            // synchronizing on the same vector cannot change it mid-drain. Handlers therefore run
            // under that lock too.
            synchronized (NetReceiver.inbox) {
                while (NetReceiver.inbox.size() > 0) {
                    MessageWriter message = (MessageWriter) NetReceiver.inbox.elementAt(0);
                    NetReceiver.inbox.removeElementAt(0);
                    handleMessage(message);
                }
            }
        } catch (Exception _ex) {
        } finally {
            updateRespawnTimers();
            checkStatusChange();
            layoutBars();
            refreshLayout();
            refreshMenus();
            sendPeriodicSave();
            // Cleared last, after every finally step has had a chance to read it.
            frameCommand = -1;
        }
    }

    /**
     * Reports status after more than 10 seconds of accumulated frame time, when the player drifts
     * more than ten steps from the last synced position or changes layer, or when the screen state
     * changes. Example: with a step size of 8, a drift of 81 on either axis triggers a send. Does
     * nothing unless Display2.active.
     */
    public static final void checkStatusChange() {
        if (!Display2.active) {
            return;
        }
        boolean changed = false;
        syncTimer = (short) (syncTimer + (frameDuration < 75L ? 75L : frameDuration));
        if (syncTimer > 10000) {
            changed = true;
        } else {
            int range = PathSprite.stepSize * 10;
            if (Math.abs(player.syncedX - player.x) > range || Math.abs(player.syncedY - player.y) > range
                    || player.syncedMap != activeLayer) {
                changed = true;
            }
        }
        byte kind = connection == null ? (byte) -1 : connection.getState();
        // A busy dialog overrides the screen state with 10.
        if (UiEventSender.isBusy()) {
            kind = 10;
        }
        if (kind != screenKind) {
            changed = true;
            screenKind = kind;
        }
        if (changed) {
            sendStatus();
        }
    }

    /**
     * The first call after the game is ready only starts the clock. Later calls send the same flag
     * packet as run() once more than 360000 ms have passed, whether or not the flags changed.
     */
    public static final void sendPeriodicSave() {
        if (!gameReady) {
            return;
        }
        if (lastSaveTime == 0L) {
            lastSaveTime = GameClock.now();
            return;
        }
        // save the flags every six minutes
        if (GameClock.now() - lastSaveTime > 360000L) {
            lastSaveTime = GameClock.now();
            byte[] value = flagStore.serialize();
            sendPacket((short) 55, new Object[]{
                new Short(activeLayer),
                new Short((short) player.x),
                new Short((short) player.y),
                value,
                new Boolean(false)
            }, false, false);
        }
    }

    /**
     * First counts every positive timer down by the frame time, at least 75 ms; timers at or below
     * zero are left as they are. Then each mob whose timer has reached zero or below is revived in
     * state 1, frame 1, and its timer is removed. Example: 100 ms left and a 75 ms frame leave 25;
     * the next frame takes it to -50, and the mob revives in that same call.
     */
    public static final void updateRespawnTimers() {
        if (respawnTimers == null) {
            return;
        }
        Enumeration keys = respawnTimers.keys();
        while (keys.hasMoreElements()) {
            Integer key = (Integer) keys.nextElement();
            int remaining = ((Integer) respawnTimers.get(key)).intValue();
            if (remaining > 0) {
                long dt = frameDuration < 75L ? 75L : frameDuration;
                respawnTimers.put(key, new Integer((int) (remaining - dt)));
            }
        }
        for (int i = 0; mobs != null && i < mobs.length; i++) {
            Mob mob = mobs[i];
            if (mob == null) {
                continue;
            }
            Integer timer = (Integer) respawnTimers.get(new Integer(mob.id));
            if (timer == null) {
                continue;
            }
            int remaining = timer.intValue();
            if (remaining <= 0) {
                mob.alive = true;
                mob.state = 1;
                mob.frame = 1;
                // A timer of exactly -2 revives the mob where it stands; any other value returns
                // it to the first point of its path.
                if (mob.path != null && remaining != -2) {
                    // start point packed as x in the high and y in the low 16 bits
                    int start = ((Integer) mob.path.elementAt(0)).intValue();
                    // Example: 6553650 unpacks to x 100 and y 50.
                    mob.posX = start >> 16;
                    mob.posY = start & 0xffff;
                }
                // Timers whose id matches no mob in mobs are never removed here.
                respawnTimers.remove(new Integer(mob.id));
            }
        }
    }

    /**
     * Sends command 72 unreliably and at once: a fixed 0, the whisper target's name (whisperName),
     * the channel and the text.
     */
    public static final void sendMessage(int channel, String text) {
        sendPacket((short) 72, new Object[]{new Integer(0), whisperName, new Integer(channel), text}, false, false);
    }

    /**
     * Always sends at once: it forwards to sendPacketAt with delay off and a send time of zero.
     */
    public static final int sendPacket(short command, Object[] args, boolean delayed, boolean reliable) {
        return sendPacketAt(command, args, false, 0L, reliable);
    }

    /**
     * Writes the arguments in order, picking the write overload by runtime type, so a boxed Short
     * writes a short and an Integer writes an int. An argument of any other type, or null, writes
     * nothing. A delayed packet gets its send time, is queued and returns -1; otherwise it is sent
     * now and its id returned. Any IOException also returns -1.
     */
    public static final int sendPacketAt(short command, Object[] args, boolean delayed, long sendTime, boolean reliable) {
        MessageWriter packet = new MessageWriter(command);
        packet.reliable = reliable;
        try {
            for (int i = 0; i < args.length; i++) {
                Object arg = args[i];
                if (arg instanceof Long) {
                    packet.write(((Long) arg).longValue());
                } else if (arg instanceof long[]) {
                    packet.write((long[]) arg);
                } else if (arg instanceof Integer) {
                    packet.write(((Integer) arg).intValue());
                } else if (arg instanceof int[]) {
                    packet.write((int[]) arg);
                } else if (arg instanceof Short) {
                    packet.write(((Short) arg).shortValue());
                } else if (arg instanceof short[]) {
                    packet.write((short[]) arg);
                } else if (arg instanceof Byte) {
                    packet.write(((Byte) arg).byteValue());
                } else if (arg instanceof byte[]) {
                    packet.write((byte[]) arg);
                } else if (arg instanceof Boolean) {
                    packet.write(((Boolean) arg).booleanValue());
                } else if (arg instanceof boolean[]) {
                    packet.write((boolean[]) arg);
                } else if (arg instanceof java.lang.Character) {
                    packet.write(((java.lang.Character) arg).charValue());
                } else if (arg instanceof char[]) {
                    packet.write((char[]) arg);
                } else if (arg instanceof String) {
                    packet.write((String) arg);
                } else if (arg instanceof String[]) {
                    packet.write((String[]) arg);
                }
            }
            packet.finish();
            if (delayed) {
                packet.sendTime = sendTime;
                DelayedSender.enqueue(packet);
                return -1;
            }
            Display2.send(packet);
            return packet.id;
        } catch (IOException _ex) {
            return -1;
        }
    }

    /**
     * Stacks the bottom rows upward from the screen height: a 3 pixel margin when no screen is
     * open, then the shortcut bar, the chat area, a notice line and a hint line. Example: height
     * 320 with no screen, a bar of 20, line height 16, some messages and a current notice gives
     * shortcutBarTop 297, chatTop 265, noticeTop 250 and hintTop 233.
     */
    public final void layoutBars() {
        int bottom = screenHeight;
        if (connection == null) {
            bottom -= 3;
        }
        if (showsShortcuts()) {
            // The shortcut bar config is loaded once, on first use, and its value(0) is taken as
            // the bar height.
            if (actionBar == null) {
                try {
                    actionBar = new Frame("shortcuts");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            bottom -= actionBar.value(0);
        }
        shortcutBarTop = bottom;
        // Display mode 1 reserves only 2 pixels; otherwise two lines are kept whenever any message
        // exists.
        if (ChatMessage.displayMode() == 1) {
            bottom -= 2;
        } else if (ChatMessage.messages.size() > 0) {
            bottom -= Display2.lineHeight << 1;
        }
        chatTop = bottom;
        if (ChatMessage.current != null) {
            bottom -= Display2.lineHeight - 1;
        }
        noticeTop = bottom;
        hintTop = bottom - Display2.lineHeight - 1;
    }
    /*
     * Holds the client's shared game state in static fields and draws the in-game HUD on a GameCanvas
     * each frame. Small per-frame updaters advance scroll positions that the matching draw methods
     * then read. updateFlash and drawBottomPanel share flashing, flashOffset and blinkDeadline to step
     * the chat panel upward. updateScroll and drawTopBanner share scrollOffset to roll banner text
     * through a one-line strip. addSystemMessage, updateMessageScroll and drawSystemMessages rotate
     * system messages in the top-right corner. updateQuickMenu turns pending codes and key presses
     * into packets, menus or moves, and paintFrame composes the whole frame from these pieces.
     */

    public long frameStartTime;
    public static Display2 pendingPanel = null;
    /**
     * Rotation list of system messages; addSystemMessage keeps each text at most once, and
     * updateMessageScroll walks it by messageIndex.
     */
    public static Vector systemMessages = new Vector();
    private static short counter;
    public static String statusText = "";
    private static byte loadStep;
    public static short viewOriginX;
    public static short viewOriginY;
    public static boolean menuHidden = false;
    /**
     * Width held back on the right when drawPlayerInfo wraps the timer text; paintFrame resets it
     * to 30 whenever the menu is hidden.
     */
    private static int chunkSize = 30;
    public static boolean hasExtraData = true;
    public static int scrollDelay = 0;
    public static String nextMessage;
    /**
     * Time after which updateFlash may start the next upward step of the chat panel.
     */
    public long blinkDeadline;
    public static String timerLabel;
    public static long timerEnd;
    public static int selectionIndex;

    /**
     * Only runs while input or an overlay is active. With no message queued it fetches one wrapped
     * to the screen width minus 20. On success it restarts at offset 0 and waits a second before
     * moving. With messages present, once the deadline passes it starts a step of 2 px;
     * drawBottomPanel carries the step on until it lands near a row boundary.
     */
    public final void updateFlash() {
        if (Display2.active || Display2.modal) {
            ChatMessage.refresh();
            if (ChatMessage.messages.size() == 0) {
                if (ChatMessage.fetchNext(screenWidth - 20)) {
                    flashing = false;
                    blinkDeadline = GameClock.now() + 1000;
                    flashOffset = 0;
                }
            } else if (!flashing && GameClock.now() > blinkDeadline) {
                flashing = true;
                flashOffset += 2;
            }
        }
    }

    /**
     * Text enters from below at font height + 4 and rises 1 px per call until it reaches 0. It
     * waits there until scrollTimer passes 25, then keeps rising until it is fully above the
     * strip, and then the next banner starts. Example with font height 12: it starts at 16,
     * reaches 0 after 16 calls, pauses 26 calls, and is replaced when the offset reaches -16.
     */
    public final void updateScroll() {
        if (ChatMessage.bannerMessage == null) {
            // A fresh banner starts below the visible strip so it scrolls in rather than appearing
            // at once.
            scrollOffset = Display2.font.getHeight() + 4;
            ChatMessage.bannerMessage = ChatMessage.nextBanner();
            return;
        }
        if (scrollOffset == 0) {
            scrollTimer++;
            if (scrollTimer - 25 > 0) {
                scrollOffset--;
                scrollTimer = 0;
                return;
            }
            return;
        }
        scrollOffset--;
        if (scrollOffset <= 0 - Display2.font.getHeight() - 4) {
            scrollOffset = Display2.font.getHeight() + 4;
            ChatMessage.bannerMessage = ChatMessage.nextBanner();
        }
    }

    /**
     * The name must parse as a decimal int, or parseInt throws NumberFormatException. A later call
     * with the same id replaces the stored band name, fixed status label and level string.
     */
    public static final void addOfflineInfo(String name, short level, String bandName) {
        offlineInfo.put(new Integer(Integer.parseInt(name)), new String[]{bandName, "\u79bb\u7ebf", String.valueOf(level)});
    }

    /**
     * The id must parse as an int; each id keeps only the latest text.
     */
    public static final void addChatHistory(String unitId, String text) {
        chatHistory.put(new Integer(Integer.parseInt(unitId)), text);
    }

    public static final boolean hasChatHistory(int unitId) {
        String history = (String) chatHistory.get(new Integer(unitId));
        if (history != null) {
            return true;
        }
        return false;
    }

    /**
     * Linear search by equals, so adding text already in the rotation changes nothing.
     */
    public static final void addSystemMessage(String text) {
        String item;
        for (int i = 0; i < systemMessages.size(); i++) {
            item = (String) systemMessages.elementAt(i);
            if (item.equals(text)) {
                return;
            }
        }
        systemMessages.addElement(text);
    }

    /**
     * Walks backwards so that removeElementAt does not shift an unvisited element into the current
     * index; every copy is removed.
     */
    public static final void removeSystemMessage(String text) {
        String item;
        for (int i = systemMessages.size() - 1; i >= 0; i--) {
            item = (String) systemMessages.elementAt(i);
            if (item.equals(text)) {
                systemMessages.removeElementAt(i);
            }
        }
        // Dropping the incoming line when the list empties stops any transition; the next
        // updateMessageScroll then clears the current line too.
        if (systemMessages.size() <= 0) {
            nextMessage = null;
        }
    }

    /**
     * A three-phase state machine, called once per tick. With no current line, the first message
     * is shown right-aligned 4 px from the edge at y = 4. While shown, scrollDelay counts to 11
     * calls, then the next message is placed one line lower. While an incoming line exists, both
     * lines rise 1 px per call until it reaches y = 4 and replaces the current line.
     */
    public static final void updateMessageScroll() {
        if (systemMessages.size() > 0) {
            if (nextMessage == null) {
                if (currentMessage == null) {
                    messageIndex = 0;
                    currentMessage = (String) systemMessages.elementAt(messageIndex);
                    currentMessageY = 4;
                    currentMessageX = (screenWidth - 4) - Display2.font.stringWidth(currentMessage);
                    clipStartX = currentMessageX;
                } else {
                    scrollDelay++;
                    if (scrollDelay > 10) {
                        messageIndex++;
                        // Past the last message an empty line scrolls in as a gap. The next
                        // advance goes past size and wraps to 0. With two messages the order is 0,
                        // 1, gap, 0.
                        if (messageIndex == systemMessages.size()) {
                            nextMessage = "";
                        } else {
                            if (messageIndex >= systemMessages.size()) {
                                messageIndex = 0;
                            }
                            nextMessage = (String) systemMessages.elementAt(messageIndex);
                        }
                        // For the empty gap line stringWidth is 0, so it sits at screenWidth - 4.
                        nextMessageX = (screenWidth - 4) - Display2.font.stringWidth(nextMessage);
                        nextMessageY = 4 + Display2.lineHeight;
                        clipStartX = Math.min(currentMessageX, nextMessageX);
                    }
                }
            } else {
                // The incoming line starts lineHeight below, so with lineHeight 14 the swap
                // happens after 14 calls.
                currentMessageY--;
                nextMessageY--;
                if (nextMessageY <= 4) {
                    currentMessage = nextMessage;
                    currentMessageY = 4;
                    currentMessageX = (screenWidth - 4) - Display2.font.stringWidth(currentMessage);
                    clipStartX = currentMessageX;
                    nextMessage = null;
                    // scrollDelay is only reset here, after a swap completes, so the hold time
                    // counts from the moment a line settles.
                    scrollDelay = 0;
                }
            }
        } else {
            currentMessage = null;
            nextMessage = null;
        }
        tickCounter++;
        // Counter runs 0..5, so monsters tick once every six calls.
        if (tickCounter > 5) {
            tickCounter = 0;
            if (monsters == null) {
                return;
            }
            for (int i = 0; i < monsters.length; i++) {
                Mission monster = monsters[i];
                if (monster != null) {
                    monster.tick();
                }
            }
        }
    }

    public static final void drawSystemMessages(Graphics g) {
        // Clips to a single line at y = 4 from clipStartX, so lines rising above or below the slot
        // are cut off. It then resets the clip to the full screen, not to the caller's previous
        // clip.
        g.setClip(clipStartX, 4, screenWidth - clipStartX, Display2.lineHeight);
        if (currentMessage != null) {
            drawTextBox(g, currentMessage, currentMessageX, currentMessageY, 20, 65535);
        }
        if (nextMessage != null) {
            drawTextBox(g, nextMessage, nextMessageX, nextMessageY, 20, 65535);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    public static final void clearSystemMessages() {
        systemMessages.removeAllElements();
    }

    /**
     * Both vectors must be non-null before this is called.
     */
    public static final void clearPendingEntries() {
        pendingDeletes.removeAllElements();
        pendingLeaves.removeAllElements();
    }

    /**
     * Draws a bar one font line + 4 px high at bannerY. A square on the left holds a marker glyph,
     * and the text clipped to the rest of the bar is drawn at scrollOffset, so updateScroll's
     * changes make it slide. Colour row 8 of colorTable supplies the frame/text colour [0] and the
     * fill/glyph colour [1]. The caller's clip is saved first and restored at the end.
     */
    public final void drawTopBanner(Graphics g) {
        if (ChatMessage.bannerMessage == null) {
            return;
        }
        int oldClipX = g.getClipX();
        int oldClipY = g.getClipY();
        int oldClipWidth = g.getClipWidth();
        int oldClipHeight = g.getClipHeight();
        int barHeight = g.getFont().getHeight() + 4;
        int[] rowColors = ChatMessage.colorTable[8];
        // Horizontal inset that centres the glyph in the square of side barHeight; e.g. barHeight
        // 16 and glyph width 12 give 2.
        int i = (barHeight - Display2.font.stringWidth("\uff01")) / 2;
        int stripY = bannerY;
        int stripWidth = screenWidth;
        g.setColor(rowColors[0]);
        g.setClip(0, stripY, stripWidth, barHeight + 1);
        g.fillRect(0, stripY, barHeight, barHeight);
        g.drawLine(0, stripY, stripWidth, stripY);
        g.drawLine(0, stripY + barHeight, stripWidth, stripY + barHeight);
        g.setColor(rowColors[1]);
        g.drawString("\uff01", i, stripY + ((barHeight - g.getFont().getHeight()) / 2), 20);
        // The high bits ORed onto the row colour feed fillTranslucentRect the alpha part it draws
        // with.
        Display2.fillTranslucentRect(g, -1342177280 | rowColors[1], barHeight, stripY + 1, stripWidth - barHeight, barHeight - 1);
        g.setColor(rowColors[0]);
        g.setClip(barHeight, stripY, stripWidth - barHeight, barHeight);
        g.drawString(ChatMessage.bannerMessage.text, i + Display2.font.stringWidth("\uff01") + 4, stripY + scrollOffset, 20);
        g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
    }

    /**
     * In display mode 0, draws queued chat lines over a translucent panel between bottomBarY and
     * bottomLimit. The first line starts flashOffset above bottomBarY, and drawing stops below
     * bottomLimit. Afterward it advances or ends the current upward step. In mode 1 it draws a
     * strip of tab state marks instead.
     */
    public final void drawBottomPanel(Graphics g) {
        int[] rowColors;
        ChatMessage chatMessage;
        int y;
        int rowHeight;
        int oldClipX;
        int oldClipY;
        int oldClipWidth;
        int oldClipHeight;
        int msgIdx;
        int j;
        int tabWidth;
        int tab;
        int colorIdx;
        if (ChatMessage.messages.size() > 0) {
            rowHeight = Display2.lineHeight;
            y = bottomBarY - flashOffset;
            if (ChatMessage.displayMode() == 0) {
                oldClipX = g.getClipX();
                oldClipY = g.getClipY();
                oldClipWidth = g.getClipWidth();
                oldClipHeight = g.getClipHeight();
                Display2.fillTranslucentRect(g, -1879048192, 0, bottomBarY, screenWidth, bottomLimit - bottomBarY);
                g.setClip(0, bottomBarY, screenWidth, bottomLimit - bottomBarY);
                g.setFont(Display2.font);
                msgIdx = 0;
                while (y <= bottomLimit && msgIdx < ChatMessage.messages.size()) {
                    chatMessage = (ChatMessage) ChatMessage.messages.elementAt(msgIdx);
                    rowColors = chatMessage.getColors();
                    j = 0;
                    while (y <= bottomLimit && j < chatMessage.lines.length) {
                        // A line is drawn only if some part of it lies below bottomBarY; lines
                        // further up are only counted.
                        if (y > bottomBarY - rowHeight) {
                            drawOutlinedText(g, chatMessage.lines[j], 9, y, 20, rowColors[1], rowColors[0]);
                        }
                        y += rowHeight;
                        j++;
                    }
                    // a message scrolled fully above the panel is dropped
                    if (y <= bottomBarY) {
                        // The message removed is the head of the queue, and msgIdx is decremented
                        // so the increment below leaves it on the element that shifted into the
                        // freed slot. flashOffset is lowered by the removed height so the
                        // remaining text does not jump.
                        msgIdx--;
                        ChatMessage.messages.removeElementAt(0);
                        flashOffset -= chatMessage.lines.length * rowHeight;
                        chatMessage.lines = null;
                    }
                    // Space left under the last line triggers fetching another message to fill it.
                    if (y <= bottomLimit) {
                        ChatMessage.fetchNext(screenWidth - 20);
                    }
                    msgIdx++;
                }
                g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
            }
            if (flashing && y > bottomBarY) {
                // Steps move 2 px per frame and stop once flashOffset is within 2 px of a multiple
                // of rowHeight. The "< 2" test also catches odd heights: with rowHeight 13 the
                // offsets 2..12 continue and 14 stops, since 14 % 13 = 1.
                if (flashOffset % rowHeight < 2) {
                    flashing = false;
                    blinkDeadline = GameClock.now();
                    // Pause before the next step: 1000 ms at offset 0 when text overflows the
                    // panel, 3000 ms at offset 0 when all of it fits, and 600 ms in between rows.
                    if (flashOffset == 0) {
                        if (y > bottomLimit) {
                            blinkDeadline += 1000;
                        } else {
                            blinkDeadline += 3000;
                        }
                    } else {
                        blinkDeadline += 600;
                    }
                } else {
                    flashOffset += 2;
                }
            }
        }
        if (ChatMessage.displayMode() == 1) {
            g.setColor(3355443);
            g.fillRect(0, bottomBarY, screenWidth, 2);
            // The strip is split into five equal tabs. A tab with a positive state is marked with
            // colorTable[tab][state & 1], so the low bit picks the colour.
            tabWidth = (screenWidth - 2) / 5;
            tab = 0;
            while (tab < ChatPanel.tabNames.length) {
                colorIdx = ChatMessage.tabState(tab);
                if (colorIdx > 0) {
                    g.setColor(ChatMessage.colorTable[tab][colorIdx & 1]);
                    g.fillRect((tabWidth * tab) + 1, bottomBarY, tabWidth - 1, 2);
                }
                tab++;
            }
        }
    }

    /**
     * Consumes one pending code per call, then checks keys in priority order; the first match
     * usually returns so later keys are not handled in the same call. Code 4000 does not return,
     * so key handling still runs after the HUD toggle.
     */
    private void updateQuickMenu() {
        int menuIndex;
        int code = Formulas.takePendingCode();
        // 4000 toggles the extended HUD key layout
        if (code == 4000) {
            hudState = 1 - hudState;
            if (hudState == 1) {
                // Auto mode, not manual, with a non-zero follow mode uses the shorter lists,
                // without indices 1 and 3.
                if (autoMode && !manualMode && followMode != 0) {
                    hudIndices = new int[]{0, 2, 4, 5, 6, 7};
                    hudValues = new int[]{12, 11, 18, 20, 21, 22};
                } else {
                    hudIndices = new int[]{0, 1, 2, 3, 4, 5, 6, 7};
                    hudValues = new int[]{12, 4, 11, 14, 18, 20, 21, 22};
                }
            } else if (autoMode && !manualMode && followMode != 0) {
                hudIndices = new int[]{0};
                hudValues = new int[]{12};
            } else {
                hudIndices = new int[]{0, 1};
                hudValues = new int[]{12, 4};
            }
        } else if (code > 20000 && QueuedAction.queue.size() == 0 && !UiEventSender.isBusy()) {
            // codes above 20000 carry a position in the high and low 16 bits
            int scancode = code - 20000;
            moveTo(scancode >> 16, scancode & 0xffff);
            return;
        }
        // Key 10 toggles following in auto mode. followMode 1 sends byte 0 and followMode 0 sends
        // byte 1 in packet 44. A set pendingReset (from leaveParty) blocks the toggle entirely,
        // and manual mode consumes the key without sending.
        if (autoMode && Display2.active && checkKey(10, true) && !player.pendingReset) {
            if (manualMode) {
                return;
            }
            if (followMode == 1) {
                sendPacket((short) 44, new Object[]{new Integer(partyId), new Integer(0), new Byte((byte) 0)}, false, false);
                return;
            }
            if (followMode == 0) {
                sendPacket((short) 44, new Object[]{new Integer(partyId), new Integer(0), new Byte((byte) 1)}, false, false);
            }
            return;
        }
        if (autoMode && !manualMode && followMode != 0) {
            for (menuIndex = 0; menuIndex < menuLabels.length; menuIndex++) {
                if (checkKey(11 + menuIndex, true)) {
                    String menuLabel = menuLabels[menuIndex];
                    if (!menuLabel.equals("")) {
                        Display2.openMenu(menuLabel);
                    }
                    return;
                }
            }
            // Key 9 in this mode opens the same menu as key 12.
            if (checkKey(9, true)) {
                String menuLabel = menuLabels[1];
                if (!menuLabel.equals("")) {
                    Display2.openMenu(menuLabel);
                }
                return;
            }
        } else {
            for (menuIndex = 0; menuIndex < normalMenuLabels.length; menuIndex++) {
                if (checkKey(11 + menuIndex, true)) {
                    String menuLabel = normalMenuLabels[menuIndex];
                    if (!menuLabel.equals("")) {
                        Display2.openMenu(menuLabel);
                    }
                    return;
                }
            }
            // Key 4 picks, in order: a selected unit that is not the player's own id with bit 30
            // set, whose details are stored in Settings before the quick-menu event; else an
            // in-range target whose collision flags equal 3; else menu entry 5. It does not
            // return, so keys 9 and player input are still processed.
            if (checkKey(4, true) && QueuedAction.queue.size() == 0) {
                if (TextSource.selectedId > 0 && TextSource.selectedId != (player.teamId | 1073741824)) {
                    // selectedId must be present in unitMap, or reading unit.name throws.
                    TextSource unit = (TextSource) unitMap.get(new Integer(TextSource.selectedId));
                    Settings.put("qmTargetID", TextSource.selectedId);
                    Settings.put("qmTargetName", unit.name);
                    Settings.put("qmTargetType", unit.type);
                    if (unit.pet != null) {
                        Settings.put("qmTargetHasPet", 1);
                        Settings.put("qmTargetPetId", unit.petId);
                        Settings.put("qmTargetPetInstanceId", unit.petInstanceId);
                    } else {
                        Settings.put("qmTargetHasPet", 0);
                    }
                    // 1 means the unit's union id matches the player's; any other case stores 2.
                    Settings.put("qmTargetIsSameUnion", unit.unionId == player.labelInfo.unionId ? 1 : 2);
                    UiEventSender.send("ui_quickmenu", true);
                    return;
                }
                if (targetIndex != -1 && Display2.popup == null) {
                    // Clearing key state first stops the same press being read again by later
                    // checks.
                    if (getCollisionFlags(targetIndex) == 3) {
                        clearKeyState();
                        selectedTarget = targetIndex;
                        Mission mission = findSprite(selectedTarget);
                        if (mission.interactive) {
                            Display2.openMenu(targetIndex, (short) 23);
                        }
                    }
                } else {
                    Display2.openMenu(normalMenuLabels[5]);
                }
            }
            if (checkKey(9, true) && QueuedAction.queue.size() == 0) {
                Display2.openMenu((String) null);
                return;
            }
            // Ordinary player input is handled only outside the auto-follow branch and only when
            // no earlier key returned.
            if (player != null) {
                player.handleInput();
                return;
            }
        }
    }

    /**
     * In manual mode the message gets an extra clause; otherwise pendingReset is set, which blocks
     * key 10 in updateQuickMenu. Packet 44 carries byte 2 here, against 0 or 1 for the follow
     * toggles. followMode 2 then hides the follow button in paintFrame.
     */
    public final void leaveParty() {
        String message = "\u60a8\u5df2\u7ecf\u79bb\u5f00\u961f\u4f0d";
        if (manualMode) {
            message = message + "\uff0c\u60a8\u7684\u961f\u4f0d\u5df2\u89e3\u6563";
        } else {
            player.pendingReset = true;
        }
        sendPacket((short) 44, new Object[]{new Integer(partyId), new Integer(0), new Byte((byte) 2)}, false, false);
        resetInput();
        followMode = 2;
        QueuedAction.pushMessage(message, (byte) 0);
    }

    /**
     * Clears the screen to black, then draws the world and HUD only when the game is ready and any
     * panel either is absent or lets the background show. Until a player exists, a wait box is
     * shown. Any Throwable is caught and the frame ends early, so a failing draw leaves a partial
     * frame instead of ending the loop.
     */
    public final void paintFrame(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        try {
            if (gameReady && (connection == null || connection.showsBackground)) {
                if (player == null) {
                    Formulas.drawOptionMenu(g, -1, -1, new String[]{"\u8bf7\u7a0d\u5019..."}, null, null, 0);
                    return;
                }
                paintScrollingBackground(g);
                if (isScreenActive() && connection == null) {
                    drawObjects(g);
                    drawPlayerInfo(g);
                    if (!menuHidden) {
                        drawMiniMap(g);
                    } else {
                        chunkSize = 30;
                    }
                    if (connection == null) {
                        // Location text is the area label followed by the player's tile
                        // coordinates in parentheses.
                        String location = locationLabel + "(" + tileXOf(player.x) + " , " + tileYOf(player.y) + ")";
                        int[] colors = ChatMessage.colorTable[8];
                        g.setFont(Display2.smallFont);
                        int boxWidth = Display2.smallFont.stringWidth(location) + 6;
                        int regionY = locationY;
                        Display2.fillTranslucentRect(g, -1342177280 | colors[1], 0, regionY, boxWidth, Display2.smallBoxHeight);
                        g.setColor(colors[0]);
                        g.drawRect(0, regionY, boxWidth, Display2.smallBoxHeight);
                        g.drawString(location, 3, regionY + (Display2.lineHeight - Display2.fontHeight) / 2 + 2, 20);
                        g.setFont(Display2.font);
                    }
                    // The party list and follow button appear in auto mode only while
                    // forcedRefresh is negative.
                    if (autoMode && forcedRefresh < 0) {
                        int boxWidth2 = (Display2.charWidth * 4) + 10;
                        int boxHeight = Display2.fontHeight + 10;
                        int boxX = screenWidth - boxWidth2;
                        int boxY = (screenHeight - 3) - boxHeight;
                        int listY = 40;
                        // With a companion, the list starts 10 px lower, below the companion's
                        // status bars.
                        if (player.companion != null) {
                            listY = 40 + 10;
                        }
                        for (int i = 0; i < activeList.size(); i++) {
                            TextSource entry = (TextSource) activeList.elementAt(i);
                            if (entry.memberId != player.teamId) {
                                // Members with state 2 get one colour; the others are coloured by
                                // their highlighted flag. The player's own entry is skipped.
                                int color = entry.memberState == 2 ? 16729156 : entry.highlighted ? 39423 : 47872;
                                drawTextBox(g, entry.name, 4, listY, 20, color);
                                listY += Display2.lineHeight;
                            }
                        }
                        // With the extended HUD in follow mode 0, the button is raised by the
                        // action bar's frame height so the two do not overlap.
                        if (isInputEnabled() && hudState == 1 && followMode == 0) {
                            boxY -= actionBar.getFrameHeight(0);
                        }
                        if (!manualMode) {
                            if (followMode == 1) {
                                Display2.drawButton(g, boxX, boxY, boxWidth2, boxHeight, "\u72ec\u7acb\u884c\u52a8");
                                // Registers touch region 10, the same number updateQuickMenu tests
                                // with checkKey(10, true).
                                Formulas.addTouchRegion(10, boxX, boxY, boxWidth2, boxHeight);
                            } else if (followMode == 0) {
                                Display2.drawButton(g, boxX, boxY, boxWidth2, boxHeight, "\u8ddf\u968f\u961f\u957f");
                                Formulas.addTouchRegion(10, boxX, boxY, boxWidth2, boxHeight);
                            }
                        }
                    }
                }
            }
            if (connection == null) {
                return;
            }
            connection.paint(g);
            return;
        } catch (Throwable th) {
            return;
        }
    }

    /**
     * Draws player and companion stat blocks (omitted when the screen is 128 px wide). It then
     * draws any countdown timer, the experience bar along the bottom edge, and badge icons spaced
     * 14 px from x = 86.
     */
    public final void drawPlayerInfo(Graphics g) {
        int offset;
        long remaining;
        long totalMs;
        if (connection != null) {
            return;
        }
        offset = 0;
        if (screenWidth != 128) {
            drawPlayerStatus(g, -1, 0, 0, player.labelInfo.level, 52, player.labelInfo.getStat(23), player.labelInfo.getStat(13), player.labelInfo.getStat(24), player.labelInfo.getStat(14));
            if (player.companion != null) {
                drawPlayerStatus(g, 1, 20, 19, player.companion.labelInfo.level, 32, player.companion.labelInfo.getStat(23), player.companion.labelInfo.getStat(13), player.companion.labelInfo.getStat(24), player.companion.labelInfo.getStat(14));
            }
        }
        if (timerLabel != null && timerEnd > 0) {
            g.setFont(Display2.smallFont);
            // remaining is in milliseconds; totalMs holds whole seconds after the division. Only
            // timers under an hour are shown, as minutes:seconds padded to two digits. Example:
            // 125000 ms gives 125 s and "2:05".
            remaining = timerEnd - GameClock.now();
            if (remaining > 0) {
                totalMs = remaining / 1000;
                if (totalMs < 3600) {
                    String timeStr = (totalMs / 60) + ":";
                    long seconds = totalMs % 60;
                    if (seconds > 9) {
                        timeStr = timeStr + seconds;
                    } else {
                        timeStr = timeStr + "0" + seconds;
                    }
                    String fullText = timeStr + " " + timerLabel;
                    int iconWidth = iconAtlas.getFrameWidth(0);
                    if (player.companion != null) {
                        // With a companion, timer text moves 30 px down, past the companion's
                        // bars.
                        offset = 0 + 30;
                    }
                    // Text wider than the screen minus the icon width and chunkSize is wrapped by
                    // wrapPlainText; otherwise it stays one line.
                    int maxWidth = screenWidth - iconWidth - chunkSize;
                    String[] lines;
                    if (Display2.smallFont.stringWidth(fullText) <= maxWidth) {
                        lines = new String[1];
                        lines[0] = fullText;
                    } else {
                        lines = Formulas.wrapPlainText(fullText, maxWidth, Display2.smallFont);
                    }
                    int lineHeight = Display2.smallFont.getHeight();
                    for (int i = 0; i < lines.length; i++) {
                        drawTextBox(g, lines[i], iconWidth, (18 + offset) + (i * lineHeight), 20, 65535);
                    }
                }
            }
            g.setFont(Display2.font);
        }
        Display2.drawProgressBar(g, 0, screenHeight - 3, screenWidth, 10, player.labelInfo.experience, player.labelInfo.experienceMax, 4);
        if (badgeIds.size() > 0) {
            for (int i2 = 0; i2 < badgeIds.size(); i2++) {
                Formulas.drawIconSlot(g, 86 + (i2 * 14), 0, ((Integer) badgeIds.elementAt(i2)).intValue());
            }
        }
    }

    /**
     * Draws two 5 px bars (hp at offsetY + 2, mp at offsetY + 9) right of icon frame 0's width,
     * then a frame icon after them. flag -1 adds the player's portrait (frame 76 or 75 by
     * portraitType) and the level number. flag 1 adds the companion icon, or a fallback glyph when
     * it has none, and its level. Separator rows at 0, 7 and 14, a right edge and two shading rows
     * at 16 and 17 are drawn last, over the bars.
     */
    public final void drawPlayerStatus(Graphics g, int flag, int offsetX, int offsetY, int value, int barWidth, int hp, int hpMax, int mp, int mpMax) {
        Formulas.drawStatBars(g, iconAtlas.getFrameWidth(0) + offsetX, offsetY + 2, barWidth - 1, 5, hp, hpMax, hpGradient);
        Formulas.drawStatBars(g, iconAtlas.getFrameWidth(0) + offsetX, offsetY + 9, barWidth - 1, 5, mp, mpMax, mpGradient);
        iconAtlas.paintFrame(g, 1, ((iconAtlas.getFrameWidth(0) + barWidth) + 1) + offsetX, offsetY, 20);
        if (flag == -1) {
            iconAtlas.paintFrame(g, player.labelInfo.portraitType == 1 ? 76 : 75, 4 + offsetX, offsetY, 20);
            iconAtlas.paintFrame(g, 0, 0 + offsetX, offsetY, 20);
            iconAtlas.paintFrame(g, 74, 0 + offsetX, offsetY + 20, 20);
            // Shifts the number left by 3 px per digit so it stays roughly centred around x = 16.
            Display2.drawNumber(String.valueOf(value), g, 16 - (String.valueOf(value).length() * 3) + offsetX, offsetY + 24, 1, 20);
        } else if (flag == 1) {
            Frame atlas = player.companion.icon;
            if (atlas != null) {
                atlas.paintFrame(g, 10, 4 + offsetX, offsetY - 2, 20);
            } else {
                drawOutlinedText(g, "\u5ba0", 8 + offsetX, offsetY, 20, 65280, 0);
            }
            iconAtlas.paintFrame(g, 0, -1 + offsetX, offsetY, 20);
            iconAtlas.paintFrame(g, 95, -4 + offsetX, offsetY + 12, 20);
            Display2.drawNumber(String.valueOf(value), g, 16 + offsetX, offsetY + 24, 1, 20);
        }
        g.setColor(16770164);
        g.fillRect(iconAtlas.getFrameWidth(0) + offsetX, offsetY, barWidth, 2);
        g.fillRect(iconAtlas.getFrameWidth(0) + offsetX, offsetY + 7, barWidth, 2);
        g.fillRect(iconAtlas.getFrameWidth(0) + offsetX, offsetY + 14, barWidth, 2);
        g.drawLine(iconAtlas.getFrameWidth(0) + barWidth + offsetX, offsetY, iconAtlas.getFrameWidth(0) + barWidth + offsetX, offsetY + 15);
        g.setColor(10112019);
        g.drawLine(iconAtlas.getFrameWidth(0) + offsetX, offsetY + 16, iconAtlas.getFrameWidth(0) + barWidth + offsetX, offsetY + 16);
        g.setColor(0);
        g.drawLine(iconAtlas.getFrameWidth(0) + offsetX, offsetY + 17, iconAtlas.getFrameWidth(0) + barWidth + offsetX, offsetY + 17);
    }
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

    /**
     * # of columns
     */
    public static short mapHeight;
    /**
     * # of rows
     */
    public static short tileWidth;
    /**
     * tile width in pixels
     */
    public static short tileHeight;
    /**
     * Pixel-to-tile shift; the code mixes "pixel >> tileShiftX" with "tile * tileWidth", so
     * tileWidth must equal 1 << tileShiftX for the two to agree.
     * Shift that turns a tile column into a pixel x: 3 for 8-pixel tiles, 4 for 16-pixel tiles.
     * Any other tile width leaves the previous value in place.
     * Shift that turns a pixel x into a tile column when buildCollisionMap places NPC footprints,
     * so it must match tileWidth.
     */
    public static int tileShiftX;
    public static int tileShiftY;
    public static short viewX;
    /**
     * top-left x coordinate of visible portion
     */
    public static short viewY;
    public static byte stageType = 0;
    /**
     * Counts visible actors in refreshVisibleEntities; the actor that would exceed this count ends
     * the actor loop without being recorded.
     */
    public static byte maxSpawnPerFrame = 20; // Maximum number of actors drawn per refresh
    /**
     * Map tile column of tileData[row][0]; offsetY is the map row of tileData[0][col].
     * Subtracted from the grid column and row in render mode 0, so tile (k, i) is read from
     * tileData[i - offsetY][k - offsetX].
     */
    private static int offsetX;
    /**
     * used to read map data
     */
    private static int offsetY; // Tile offset of tileData in the map
    /**
     * Read at slots 1 to 4, because each two-bit slot field of a cell is incremented by one before
     * the lookup.
     * Maps the 1-based selector fields of a tile byte to indexes into tileSets.
     * Read from the map file for renderMode 0 maps. Falls back to the values 0 to 10 when reading
     * fails.
     * findTileSlot searches this for a tile id, and entries from 1 on map a cell's two-bit slot
     * plus one to a tileSets index.
     */
    private static byte[] tileLookup;
    /**
     * Read from the first byte of each map file. 0 and 1 select the two header layouts in
     * readMapHeader, and 0 also enables the tile-lookup section.
     * 0 makes buildCollisionMap decode packed tile bytes; any other value reads each byte as a
     * plain tile index into the last tileset.
     */
    private static byte renderMode = 0; // Draw records of four shorts: type, index, sort Y, 0
    /**
     * Reallocated on every refresh at worst-case size (all NPCs plus all monsters), then trimmed
     * to exactly its record count.
     */
    private static short[] lateDrawCommands = null;
    /**
     * True means the offscreen buffer holds nothing valid yet; the first scrolling paint clears
     * it, fully redraws it and then resets this to false.
     */
    private static boolean active = true; // visible tiles vertically
    /**
     * Pixel size of backgroundImage; view pixels are taken modulo these to find where the view
     * sits in the wrapping buffer.
     */
    private static int bufferW;
    private static int bufferH; // right column
    private static int cacheBottom;
    private static int screenOffsetY;
    /**
     * Reassigned from findTileset("npc.p") on every moveDistance call before NPC hit boxes are
     * built.
     */
    public static Sprite npcData; // NPC information
    /**
     * Squared distance of the current lock candidate; it restarts at 40000 each refresh, so only
     * monsters closer than 200 units (squared distance below 40000) can be locked.
     */
    public int lockDistance;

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
                                result = gapBetween(boxX, boxY, tileWidth, tileHeight, moverX, moverY, width, tileHeight, direction);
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
                            // every 5 time units: lastDirectionTime 12 gives 12/5 = 2, 2 % 2 = 0;
                            // lastDirectionTime 17 gives 3 % 2 = 1.
                            short[] rect = effectSprites[2].getFrameRect(dropFrameIndex(drop[4]) + (int) (lastDirectionTime / 5L % 2L));
                            boxX = (drop[1] << tileShiftX) + rect[0];
                            // + binds before <<, so this is the pixel top of the row below
                            // drop[2]. Subtracting the frame height bottom-aligns the drop on its
                            // own row.
                            boxY = (drop[2] + 1 << tileShiftY) - effectSprites[2].getFrameHeight(dropFrameIndex(drop[4]) + (int) (lastDirectionTime / 5L % 2L)) + rect[1];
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
            drawCommands[drawCommandIndex++] = (short) (player.flipped == 0 ? player.y + player.yOffset : player.y);
            drawCommands[drawCommandIndex++] = 0;

            // The companion record uses index -1 because it belongs to the player rather than to
            // activeActors.
            if (player.companion != null) {
                drawCommands[drawCommandIndex++] = 8;
                drawCommands[drawCommandIndex++] = -1;
                drawCommands[drawCommandIndex++] = (short) player.companion.y;
                drawCommands[drawCommandIndex++] = 0;
            }
        } else {
            drawableCount = -1;
        }
        // NPCs
        Sprite npc = findTileset("npc.p");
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
                int xDistance = (player.x - monster.posX > 0 ? player.x - monster.posX : monster.posX - player.x);
                int yDistance = (player.y - monster.posY > 0 ? player.y - monster.posY : monster.posY - player.y);
                int monsterDistance = squaredDistance(xDistance, yDistance);
                monster.targeted = false;
                if (monsterDistance < lockDistance && monster.kind != 80 && monster.kind != 11 && monster.alive && monster.visible) {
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
                if (effectX >= originX && effectX < boundX && effectY >= originY && effectY < boundY && effect.available) {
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
            // but it can set selectedId only when its x + y distance is below 50 and below
            // every earlier such actor.
            int nearestDist = 50;
            TextSource.selectedId = -1;

            for (int heroIndex = 0; heroIndex < activeActors.size(); heroIndex++) {
                currActor = (TextSource) activeActors.elementAt(heroIndex);

                // Actors of type 1 or 3 near the player
                if (currActor.type == 1 || currActor.type == 3) {
                    int testDistX = (player.x - currActor.x > 0 ? player.x - currActor.x : currActor.x - player.x);
                    int testDistY = (player.y - currActor.y > 0 ? player.y - currActor.y : currActor.y - player.y);
                    if (testDistX <= 70 && testDistY <= 70) {
                        currActor.inRange = true;
                        if (currActor.attached != null) {
                            currActor.attached.inRange = true;
                        }
                        // Each new nearest actor clears pathBlocked on every monster.
                        if ((testDistX + testDistY) < nearestDist) {
                            nearestDist = testDistX + testDistY;
                            TextSource.selectedId = currActor.ownerTeam;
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
                int heroX = currActor.x >> tileShiftX;
                int heroY = currActor.y >> tileShiftY;

                // Visible on our layer
                if (currActor.targetLayer == activeLayer && heroX >= originX && heroX < boundX && heroY >= originY && heroY < boundY) {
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
                    drawCommands[drawCommandIndex++] = (short) (player.flipped == 0 ? currActor.y + heroSprite.yOffset : currActor.y);
                    drawCommands[drawCommandIndex++] = 0;

                    // Draw the attached actor too
                    if (currActor.attached != null) {
                        // Type 8 stores the owner's activeActors index, so the attached actor is
                        // found through its owner.
                        drawCommands[drawCommandIndex++] = 8;
                        drawCommands[drawCommandIndex++] = (short) (heroIndex);
                        drawCommands[drawCommandIndex++] = (short) (currActor.attached.y);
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
                    int heroX = currActor.x >> tileShiftX;
                    int heroY = currActor.y >> tileShiftY;

                    // Visible on our layer
                    if (currActor.targetLayer == activeLayer && heroX >= originX && heroX < boundX && heroY >= originY && heroY < boundY) {
                        drawableCount++;
                        // Draw actor
                        drawCommands[drawCommandIndex++] = 7;
                        drawCommands[drawCommandIndex++] = (short) (i);
                        drawCommands[drawCommandIndex++] = (short) (currActor.y);
                        drawCommands[drawCommandIndex++] = 0;

                        // Draw the attached actor too
                        if (currActor.attached != null) {
                            drawCommands[drawCommandIndex++] = 9;
                            drawCommands[drawCommandIndex++] = (short) (i);
                            drawCommands[drawCommandIndex++] = (short) (currActor.attached.y);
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
                drawOrderKey = player.x;
                break;
            case 1: // NPC
                drawOrderKey = npcSpawns[drawIndex][0];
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
        if (tileBufferEnabled == false || backgroundImage == null) {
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
    /*
     * Renders a tile map and the objects placed on it, keeps the scroll position centred on the
     * player, and checks whether the player has stepped onto a door. drawTiles fills a wrap-around
     * tile cache through bufferGraphics. drawObjects then walks a combined command list and draws each
     * referenced player, NPC, monster, effect, drop, door or actor in list order. drawMiniMap paints a
     * small map window with blinking markers. Almost all state is static and shared between these
     * methods: tile grids, trigger rows, view and camera offsets, and frameTime, which drives every
     * animation and blink.
     */

    /**
     * Optional grid with the same [row][column] indexing as tileData; its byte is the frame
     * painted from the base tile set under or instead of the main tile.
     * map data
     */
    private static byte[][] collisionData;
    public static short activeIndex = 0;
    private static int mapOffsetX = 32;
    private static int mapOffsetY = 32;
    private static int clearColor = 16777215;
    /**
     * Holds a value written in binary; its value is zero.
     */
    private static int blinkIndex = 0;
    private static int blinkRate = 4;
    private static int blinkCounter = 0;
    /**
     * Index of the door whose server check was last sent; updateDoors skips it until the player
     * overlaps another door.
     */
    public static byte activeDoor;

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

        int drawY = (startY << tileShiftY) - shiftY;

        for(int tileY = startY; tileY < endY; tileY++) {
            // Each row starts at the left again; tiles outside the map still take their column.
            int drawX = (startX << tileShiftX) - shiftX;
            for(int tileX = startX; tileX < endX; tileX++) {
                if(tileX >= 0 && tileY >= 0 && tileX < mapWidth && tileY < mapHeight) {
                    if(renderMode == 0)
                        drawTile(graphics, drawX, drawY, tileX, tileY);
                    else if(renderMode == 1)
                        tileSprite.paintFrame(graphics, tileData[tileY][tileX] & 0xFF, drawX, drawY, Graphics.LEFT | Graphics.TOP);
                }
                drawX += tileWidth;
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
        // Either list may be missing.
        int lateLength = lateDrawCommands == null ? 0 : lateDrawCommands.length;
        short[] commands = new short[bufferSize + lateLength];
        if(drawCommands != null) {
            System.arraycopy(drawCommands, 0, commands, 0, bufferSize);
        }
        if(lateLength > 0) {
            System.arraycopy(lateDrawCommands, 0, commands, bufferSize, lateLength);
        }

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
                        ((TextSource)activeActors.elementAt(cmdArg)).companion.draw(graphics);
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
        if(playerX + 32 > miniMapImage.getWidth()) {
            clipX = miniMapImage.getWidth() - 64;
        }

        if(playerY + 32 > miniMapImage.getHeight()) {
            clipY = miniMapImage.getHeight() - 64;
        }

        if(clipX < 0) {
            clipX = 0;
        }

        if(clipY < 0) {
            clipY = 0;
        }

        int miniW = miniMapImage.getWidth() > 64 ? 64 : miniMapImage.getWidth();
        int miniH = miniMapImage.getHeight() > 64 ? 64 : miniMapImage.getHeight();
        // chunkSize is updated here to the window width actually used.
        chunkSize = miniW;
        graphics.drawRect(mapOffsetX - 1, mapOffsetY - 1, miniW + 1, miniH + 1);
        graphics.setClip(mapOffsetX, mapOffsetY, miniW, miniH);
        graphics.drawImage(miniMapImage, mapOffsetX - clipX, mapOffsetY - clipY, Graphics.LEFT | Graphics.TOP);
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
            if((unit = (TextSource)activeList.elementAt(unitIdx)).kind == 2 && unit.targetLayer == activeLayer && unit.teamId != player.teamId) {
                int unitX = (unit.x + (player.sprite.getFrameWidth(0) >> 1) >> tileShiftX) + mapOffsetX;
                int unitY = unit.y / tileHeight + mapOffsetY;
                graphics.setColor(16711680);
                if(tileWidth > tileHeight) {
                    unitX = (unit.x + (player.sprite.getFrameWidth(0) >> 1) >> tileShiftX << 1) + mapOffsetX;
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
                int monsterX = (monster.posX >> tileShiftX) + mapOffsetX;
                int monsterY = (monster.posY >> tileShiftY) + mapOffsetY;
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
                    monsterX = (monster.posX >> tileShiftX) * 2 + mapOffsetX;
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
        if(player.path != null && player.pathStep == 0) {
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
        viewX = (short)(player.x - screenWidth / 2);
        viewY = (short)(player.y - screenHeight / 2);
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

    /**
     * Nonzero only while a transfer is pending; loadStage sends it with the player's new position
     * once and then resets it to 0.
     */
    public static int pendingTransferId = 0;
    public static short mapId;
    public static short secondaryMapId;
    /**
     * Set to 10001 at the end of every map load.
     */
    private static short pendingState;
    /**
     * Task entries gathered from loadItems and from message 230; loadItems clears it first when
     * allowRemove is true.
     */
    public static Vector availableTasks = new Vector();
    public static byte stageFlag = 0;
    public static short[] shortBuffer = new short[20];
    public static byte[] byteBuffer = new byte[10];
    private static int tileCacheSize = 30;
    private static int mapHeaderValue;
    private static byte package_layerFlag = -1;
    public static byte package_inWeb = (byte) -1;
    public static byte package_defaultX = (byte) -1;
    public static byte package_defaultY = (byte) -1;
    private static int cacheTileWidth;
    private static int cacheTileHeight;
    public static String[] packedNames;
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
                String[] stageNames = new String[dis.readShort()];
                // The copy is written in the same layout as it is read: count, then name, length
                // and bytes per entry, so loadStageData can later read it back the same way.
                if (dos != null)
                    dos.writeShort(stageNames.length);
                for (i = 0; i < stageNames.length; ++i) {
                    stageNames[i] = dis.readUTF();
                    buffer = new byte[dis.readShort()];
                    dis.readFully(buffer);
                    itemTable.put(stageNames[i], buffer);
                    if (dos != null) {
                        dos.writeUTF(stageNames[i]);
                        dos.writeShort(buffer.length);
                        dos.write(buffer);
                    }
                }
                if (dos != null) {
                    // The saved copy holds only the second table, keyed by map id and checkKey.
                    StageCache.saveStageData(currentMapId, baos.toByteArray(), checkKey);
                }
                dis.close();
                // All entry names, first table then second, are combined for the decoding pass
                // below.
                String[] files = new String[ names.length + stageNames.length];
                System.arraycopy(names, 0, files, 0, names.length);
                System.arraycopy(stageNames, 0, files, names.length, stageNames.length);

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

                        try {
                            // aniData is null when there is no matching ".s" entry; the resulting
                            // failure lands in the catch below and the pair is skipped.
                            dataInputStream = new DataInputStream(new ByteArrayInputStream(aniData));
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

        miniMapImage = null;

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
                    // Door records: six bytes, the label, then the trailing short.
                    dataIn.skip(6L);
                    dataIn.readUTF();
                    dataIn.skip(2L);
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
                locationLabel = stream.readUTF();
                stream.readShort();
                int headerValue = stream.readInt();
                tileSetIndex = stream.readByte();
                short spawnCount = stream.readShort();
                Sprite tileset = findTileset("l" + tileSetIndex + ".p");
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
                locationLabel = stream.readUTF();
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
                ruby.name = dataIn.readUTF();
                // Unlike the spawn coordinates, these bytes are read signed before shifting.
                ruby.posX = (dataIn.readByte() <<
                          tileShiftX);
                ruby.posY = (dataIn.readByte() <<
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
                    ruby.name.indexOf("&");
                if(index >= 0) {
                    ruby.suffix =
                        ruby.name.
                        substring(
                            (index + 1));
                    ruby.name =
                        ruby.name.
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
            // Message 80 shows and hides these rows (gather points) under the name mapMarkers.
            mapMarkers = dropChances;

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
                MessageWriter packet = new MessageWriter((short) 258);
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
    /*
     * Holds one canvas's map view, tile cache, quest list and loading state in static fields that the
     * rest of the program reads and writes. loadStage reads a stage message in a fixed order, fills
     * the player sprites, cached ids and items, and then enters the map. rebuildTiles turns
     * spawnEntries rectangles and diamonds into per-cell bytes through setTileCell and mergeTileBits,
     * then swaps each corner mask for a frame number chosen by pickTileIndex. buildStageImage colours
     * those cells into a small overview image. updateViewport reruns both steps when the view nears
     * the edge of the loaded window, and rebuildBuffer sizes the off-screen background to the screen.
     */


	public static boolean loaded = false;

	/**
	 * ORed into every overview pixel so that each pixel carries these alpha bits.
	 */
	private static int alphaMask = -1610612736;

	private static byte layerFlag = -1;

	public static final void collectGarbage() {
		System.gc();
	}

	/**
	 * Appends the mission to a new array one longer than monsters and indexes it by id in npcById,
	 * after linking it to task 0.
	 */
	public static final void registerSprite(Mission mission) {
		mission.registered = true;
		mission.task = findTask((short) 0, mission.includeActiveTasks);
		Mission[] missions = new Mission[monsters.length + 1];
		System.arraycopy(monsters, 0, missions, 0, monsters.length);
		missions[monsters.length] = mission;
		// Text after '&' in the name is kept apart as a suffix
		int ampIndex;
		if ((ampIndex = mission.name.indexOf("&")) >= 0) {
			mission.suffix = mission.name.substring(ampIndex + 1);
			mission.name = mission.name.substring(0, ampIndex);
			mission.hasSuffix = true;
		}
		monsters = missions;
		npcById.put(new Integer(mission.id), mission);
		// Kind 80 gets a timer five ticks past frameTime. A colour of -1 is replaced by two 255
		// bytes, each shifted by 0, 8 or 16 bits: with frameTime%3 = 1 and clock%3 = 2 the result
		// is 0xFF00 | 0xFF0000 = 0xFFFF00.
		if (mission.kind == 80) {
			mission.timer = frameTime + 5L;
			if (mission.color == -1) {
				mission.color = (255 << (int) (8L * (frameTime % 3L)))
						| (255 << (int) (8L * (GameClock.now() % 3L)));
			}
		}
	}

	/**
	 * Sizes the background to whole tiles covering the screen, plus one spare tile, plus one more
	 * when the screen is not a tile multiple. With width 240 and 16-pixel tiles this gives 15+1 =
	 * 16 tiles (256 px); with width 250 it gives 17 tiles (272 px). The shift and size fields must
	 * describe the same power-of-two tile. Nothing happens while tileBufferEnabled is false.
	 */
	public static final void rebuildBuffer() {
		if (tileBufferEnabled) {
			System.gc();
			cacheTilesX = (screenWidth >> tileShiftX) + 1;
			cacheTilesY = (screenHeight >> tileShiftY) + 1;
			if (screenHeight % tileHeight != 0) {
				cacheTilesY++;
			}
			if (screenWidth % tileWidth != 0) {
				cacheTilesX++;
			}
			bufferW = cacheTilesX << tileShiftX;
			bufferH = cacheTilesY << tileShiftY;
			backgroundImage = Image.createImage(bufferW, bufferH);
			bufferGraphics = backgroundImage.getGraphics();
			active = true;
		}
	}

	/**
	 * Recentres the loaded window only when the view tile is less than one tile past the window's
	 * left or top edge, or is 2*loadRadius-1 or more tiles in. With offsetX 0 and view tile 0, the
	 * new offset is -1000 and is clamped back to 0, so nothing is rebuilt.
	 */
	private void updateViewport() {
		int newOffsetX = offsetX;
		int newOffsetY = offsetY;
		int tileX = viewX >> tileShiftX;
		int tileY = viewY >> tileShiftY;
		if (tileX - offsetX >= loadRadius * 2 - 1 || tileX - offsetX < 1) {
			newOffsetX = tileX - loadRadius;
		}
		if (tileY - offsetY >= loadRadius * 2 - 1 || tileY - offsetY < 1) {
			newOffsetY = tileY - loadRadius;
		}
		if (newOffsetX < 0) {
			newOffsetX = 0;
		}
		if (newOffsetY < 0) {
			newOffsetY = 0;
		}
		// The rebuild is triggered by the clamped offsets changing, and its new origin is taken
		// from the view tile minus loadRadius, clamped at 0.
		if (newOffsetX != offsetX || newOffsetY != offsetY) {
			int clampX = tileX - loadRadius;
			int clampY = tileY - loadRadius;
			if (clampX < 0) {
				clampX = 0;
			}
			if (clampY < 0) {
				clampY = 0;
			}
			rebuildTiles(clampX, clampY);
			buildStageImage();
		}
	}

	/**
	 * Returns the index of the first matching entry, -1 when that index is 5 or more, and 0 when
	 * no entry matches. Entries that return -1 are skipped by rebuildTiles.
	 */
	private static short findTileSlot(int tileId) {
		for (int index = 0; index < tileLookup.length; index++) {
			if (tileLookup[index] == tileId) {
				if (index >= 5) {
					index = -1;
				}
				return (short) index;
			}
		}
		return 0;
	}

	/**
	 * Fills a fresh tileData for the window at the given origin. All shapes are merged cell by
	 * cell first, and a second pass then picks frames, so overlapping shapes shape each other's
	 * corner masks before any frame is chosen.
	 */
	private static void rebuildTiles(int newOffsetX, int newOffsetY) {
		LcgRandom random = new LcgRandom(cacheTileWidth);
		offsetX = newOffsetX;
		offsetY = newOffsetY;
		tileData = new byte[viewLimitY][viewLimitX];
		// For tilesets with groups, each cell where nextBounded(9) returns below 2 gets a frame
		// from group 0. Other cells stay 0, and for other tilesets collisionData becomes null.
		if (tileSets[tileSetIndex].hasGroups()) {
			collisionData = new byte[viewLimitY][viewLimitX];
			Sprite sprite = tileSets[tileSetIndex];
			for (int row = 0; row < viewLimitY; row++) {
				for (int col = 0; col < viewLimitX; col++) {
					int roll;
					if (sprite.frameGroups[0] != null && (roll = random.nextBounded(9)) < 2) {
						int pick;
						if (sprite.frameGroups[0].length == 1) {
							pick = 0;
						} else {
							pick = random.nextBounded(sprite.frameGroups[0].length - 1);
						}
						collisionData[row][col] = sprite.frameGroups[0][pick];
					}
				}
			}
		} else {
			collisionData = (byte[][]) null;
		}
		int[] bounds = new int[4];
		int[] tileBounds = new int[4];
		int[] clampedBounds = new int[4];
		for (int entry = 0; entry < spawnEntries.length; entry++) {
			short layer = spawnEntries[entry][0];
			short slot = findTileSlot(spawnEntries[entry][1]);
			short spawnX = spawnEntries[entry][2];
			short spawnY = spawnEntries[entry][3];
			short spawnW = spawnEntries[entry][4];
			short spawnH = spawnEntries[entry][5];
			// Only shapes that overlap the window are stamped, and setTileCell still drops any of
			// their cells that fall outside it.
			if (slot != -1
					&& rectsOverlap(spawnX, spawnY, spawnW, spawnH, offsetX, offsetY, viewLimitX, viewLimitY)) {
				if (layer == 0) {
					// Rectangular area
					bounds[0] = (spawnX << tileShiftX) + (tileWidth >> 1);
					bounds[1] = (spawnY << tileShiftY) + (tileHeight >> 1);
					bounds[2] = bounds[0] + (spawnW << tileShiftX);
					bounds[3] = bounds[1] + (spawnH << tileShiftY);
					for (int y = spawnY; y <= spawnY + spawnH; y++) {
						for (int x = spawnX; x <= spawnX + spawnW; x++) {
							tileBounds[0] = x << tileShiftX;
							tileBounds[1] = y << tileShiftY;
							tileBounds[2] = tileBounds[0] + tileWidth;
							tileBounds[3] = tileBounds[1] + tileHeight;
							// Clips each tile rectangle to the bounds: the first two values are
							// raised to them and the last two are lowered. computeTileFlags then
							// turns the clipped sides into a corner mask.
							for (int k2 = 0; k2 < 4; k2++) {
								clampedBounds[k2] = tileBounds[k2];
								if (k2 < 2 && clampedBounds[k2] < bounds[k2] || k2 > 1
										&& clampedBounds[k2] > bounds[k2]) {
									clampedBounds[k2] = bounds[k2];
								}
							}
							setTileCell(x, y, x, y,
									(short) ((slot << 8) | computeTileFlags(tileBounds, clampedBounds)));
						}
					}
				} else if (layer == 1) {
					// Diamond-shaped area: upper half, then lower half
					for (int y = 0; y < (spawnH + 1) / 2; y++) {
						int x = spawnX + (spawnW + 1) / 2 - (y + 1);
						for (int k2 = 0; k2 < (y + 1) * 2; k2++) {
							int edge = 0;
							int tileBits;
							if (k2 == 0) {
								tileBits = 1;
							} else if (k2 == (y + 1) * 2 - 1) {
								tileBits = 2;
							} else if (k2 == 1) {
								tileBits = 7;
							} else if (k2 == (y + 1) * 2 - 2) {
								tileBits = 11;
							} else {
								tileBits = 15;
							}
							setTileCell(x, spawnY + y, x, spawnY + y, (short) (slot << 8 | tileBits));
							x++;
						}
					}
					// Mirrors the upper half from the bottom row upward, with end masks 4 and 8
					// and next-in masks 13 and 14.
					for (int y = spawnH; y >= (spawnH + 1) / 2; y--) {
						int x = spawnX + y - (spawnH + 1) / 2;
						for (int k2 = 0; k2 < (spawnH - y + 1) * 2; k2++) {
							int tileBits;
							if (k2 == 0) {
								tileBits = 4;
							} else if (k2 == (spawnH - y + 1) * 2 - 1) {
								tileBits = 8;
							} else if (k2 == 1) {
								tileBits = 13;
							} else if (k2 == (spawnH - y + 1) * 2 - 2) {
								tileBits = 14;
							} else {
								tileBits = 15;
							}
							setTileCell(x, spawnY + y, x, spawnY + y, (short) (slot << 8 | tileBits));
							x++;
						}
					}
				}
			}
		}
		// Replace each cell's corner mask with the chosen frame index (plus one)
		for (int row = 0; row < tileData.length; row++) {
			for (int col = 0; col < tileData[row].length; col++) {
				try {
					if ((tileData[row][col] & 0xF) != 0) {
						// Reads the two slots from bits 6-7 and 4-5. A slot that is not below
						// tileSets.length falls back to 0.
						int dirA = (tileData[row][col] & 255) >> 6;
						int dirB = (tileData[row][col] & 255) >> 4 & 3;
						if (dirA >= tileSets.length) {
							dirA = 0;
						}
						if (dirB >= tileSets.length) {
							dirB = 0;
						}
						Sprite spriteA = tileSets[tileLookup[dirA + 1]];
						Sprite spriteB = tileSets[tileLookup[dirB + 1]];
						int bits = tileData[row][col] & 15;
						byte merged = 0;
						if (bits > 0) {
							merged = pickTileIndex(dirA + 1, bits, col + offsetX, row + offsetY, random, spriteA);
						}
						// When the two slots differ, the second slot's frame replaces the first
						// one's.
						if (dirB != dirA) {
							merged = pickTileIndex(dirB + 1, bits, col + offsetX, row + offsetY, random, spriteB);
						}
						int edgeCount;
						// Stores the frame plus one, capped at 15, so that 0 still means an empty
						// cell. A -1 from the table stores 0, and frame 14 or anything higher
						// stores 15.
						if ((edgeCount = merged + 1) > 15) {
							edgeCount = 15;
						}
						tileData[row][col] = (byte) ((byte) (dirA << 6) | (byte) (dirB << 4) | (edgeCount & 15));
					}
				} catch (Throwable e) {
				}
			}
		}
	}

	// Cell byte layout: bits 6-7 first tileset slot, bits 4-5 second slot, bits 0-3 corner mask
	private static byte mergeTileBits(byte existing, short bits) {
		// The new value's high byte is a slot plus one and its low byte is a mask. An empty cell
		// takes the new slot as both slots. If the new slot equals the second slot, or equals a
		// single slot the cell already has, the masks are ORed. Otherwise only the new mask is
		// kept, and the old second slot becomes the first. Example: empty cell plus (2<<8)|5 gives
		// (1<<6)|(1<<4)|5 = 85.
		int dirA = (existing & 255) >> 6;
		int dirB = (existing & 255) >> 4 & 3;
		int oldBits = existing & 15;
		int newDir = bits >> 8;
		int newBits = bits & 255;
		if (oldBits == 0) {
			dirA = newDir - 1;
		} else if (dirA == dirB) {
			if (newDir - 1 == dirA) {
				newBits |= oldBits;
			}
		} else if (newDir - 1 == dirB) {
			newBits |= oldBits;
		} else {
			dirA = dirB;
		}
		return (byte) ((byte) (dirA << 6) | (byte) ((newDir - 1) << 4) | (newBits & 15));
	}

	/**
	 * Starts from all four bits. A clip at the left resets the flags to 5, and clips at the top,
	 * right and bottom AND them with 3, 10 and 12. Each clip is found by subtracting the first
	 * array's value from the second's. A tile clipped at left and top gives 5 & 3 = 1, and an
	 * unclipped tile stays 15.
	 */
	private static byte computeTileFlags(int[] bounds, int[] tileBounds) {
		byte flags = 15;
		int diff0 = tileBounds[0] - bounds[0];
		int diff1 = tileBounds[1] - bounds[1];
		int diff2 = tileBounds[2] - bounds[2];
		int diff3 = tileBounds[3] - bounds[3];
		if (diff0 != 0) {
			flags = 5;
		}
		if (diff1 != 0) {
			flags &= 3;
		}
		if (diff2 != 0) {
			flags &= 10;
		}
		if (diff3 != 0) {
			flags &= 12;
		}
		return flags;
	}

	/**
	 * Reads the cell at (x2,y2) and writes to (x1,y1), both given as map tiles. Nothing is written
	 * unless both fall inside the window. Every caller passes the same point twice.
	 */
	private static void setTileCell(int x1, int y1, int x2, int y2, short value) {
		if (x1 >= offsetX && x1 < offsetX + viewLimitX && y1 >= offsetY && y1 < offsetY + viewLimitY && x2 >= offsetX
				&& x2 < offsetX + viewLimitX && y2 >= offsetY && y2 < offsetY + viewLimitY) {
			tileData[y1 - offsetY][x1 - offsetX] = mergeTileBits(
					tileData[y2 - offsetY][x2 - offsetX], value);
		}
	}

	private static byte pickTileIndex(int side, int mask, int tileX, int tileY, LcgRandom random, Sprite sprite) {
		int bits = mask;
		int edgeBits = 0;
		if (bits != 0) {
			// Mirror corners across the map border
			if (tileX == 0) {
				if ((bits & 4) != 0) {
					edgeBits = 8;
				}
				if ((bits & 1) != 0) {
					edgeBits |= 2;
				}
			}
			if (tileX == mapWidth - 1) {
				if ((bits & 8) != 0) {
					edgeBits |= 4;
				}
				if ((bits & 2) != 0) {
					edgeBits |= 1;
				}
			}
			if (tileY == 0) {
				if ((bits & 2) != 0) {
					edgeBits |= 8;
				}
				if ((bits & 1) != 0) {
					edgeBits |= 4;
				}
			}
			if (tileY == mapHeight - 1) {
				if ((bits & 8) != 0) {
					edgeBits |= 2;
				}
				if ((bits & 4) != 0) {
					edgeBits |= 1;
				}
			}
			bits |= edgeBits;
		}
		// Masks 0, 6 and 9 look up to -1 and are returned unchanged. For any other frame, a roll
		// of nextBounded(9) below 2 may swap it for a variant from that frame's group. Any
		// exception keeps the table frame. Example: mask 3 gives frame 1.
		int result = 0;
		byte index;
		if ((index = neighbourMaskTable[bits]) >= 0) {
			try {
				int roll;
				if (index < sprite.frameGroups.length && sprite.frameGroups[index] != null
						&& (roll = random.nextBounded(9)) < 2) {
					int pick;
					if (sprite.frameGroups[index].length == 1) {
						pick = 0;
					} else {
						pick = random.nextBounded(sprite.frameGroups[index].length - 1);
					}
					index = sprite.frameGroups[index][pick];
				}
			} catch (Exception e) {
			}
		}
		return index;
	}

	/**
	 * In mode 0 it draws one pixel per loaded cell, up to the map size. Empty cells get colour 0
	 * of the current tileset, and other cells get the colour at their stored frame from the second
	 * slot's tileset. In mode 1, colours come from the "stage.p" tileset, and wide tiles give two
	 * pixels per cell.
	 */
	private static void buildStageImage() {
		int cols;
		int rows;
		if (renderMode == 0) {
			cols = Math.min(mapWidth, viewLimitX);
			rows = Math.min(mapHeight, viewLimitY);
		} else {
			cols = mapWidth;
			rows = mapHeight;
			if (tileWidth > tileHeight) {
				cols = mapWidth * 2;
			}
		}
		int[] pixels = new int[cols * rows];
		Object placeholder = null;
		for (int row = 0; row < rows; row++) {
			for (int col = 0; col < cols; col++) {
				if (renderMode == 0) {
					try {
						byte cell;
						int tileA = (((cell = tileData[row][col]) & 255) >> 6) + 1;
						int tileB = ((cell & 255) >> 4 & 3) + 1;
						int tileIndex;
						if ((tileIndex = (cell & 15) - 1) >= 0) {
							tileA = tileLookup[tileA];
							tileB = tileLookup[tileB];
						}
						if (tileIndex < 0) {
							pixels[row * cols + col] = tileSets[tileSetIndex].getColor(0) | alphaMask;
						} else if (tileA == tileB) {
							pixels[row * cols + col] = tileSets[tileA].getColor(tileIndex) | alphaMask;
						} else {
							pixels[row * cols + col] = tileSets[tileB].getColor(tileIndex) | alphaMask;
						}
					} catch (RuntimeException e) {

					}
				} else if (renderMode == 1) {
					Sprite colorSprite = findTileset("stage.p");
					if (tileWidth > tileHeight) {
						pixels[row * cols + col] = colorSprite.getColor(tileData[row][col / 2] & 255) | alphaMask;
						col++;
						pixels[row * cols + col] = colorSprite.getColor(tileData[row][col / 2] & 255) | alphaMask;
					}
				}
			}
		}
		miniMapImage = Image.createRGBImage(pixels, cols, rows, true);
		// Places the overview one pixel from the top right, treating its width as at most 64. A
		// 100-wide image on a 240-wide screen gives mapOffsetX = 240-64-1 = 175.
		int width = miniMapImage.getWidth() > 64 ? 64 : miniMapImage.getWidth();
		mapOffsetX = screenWidth - width - 1;
		mapOffsetY = 1;
	}

	/**
	 * Runs the script that matches each stored task id with no arguments. A result of 1 sets that
	 * task's state to 3, whether the task is still available or already active.
	 */
	public static final void markTasksFromStage() {
		for (int index = 0; index < flagStore.taskIds.length; index++) {
			short taskId = flagStore.taskIds[index];
			int flag = ((Integer) flagStore.evaluate((byte[]) flagStore.scripts[index],
					(String[]) null, 0, 0)).intValue() == 1 ? 1 : 0;
			Objective task;
			if ((task = findTask(taskId, true)) != null && flag != 0) {
				task.state = 3;
			}
		}
	}

	/**
	 * Looks for the first active task condition of kind 2 that targets this item. It returns
	 * "(held/required)", for example "(3/5)", and returns an empty string when the player holds
	 * none or no condition matches.
	 */
	public static final String formatTaskProgress(GameItem item) {
		for (int taskIndex = 0; taskIndex < activeTasks.size(); taskIndex++) {
			Objective task = (Objective) activeTasks.elementAt(taskIndex);
			for (int condIndex = 0; condIndex < task.conditions.size(); condIndex++) {
				TaskCondition cond;
				if ((cond = (TaskCondition) task.conditions.elementAt(condIndex)).kind == 2
						&& cond.targetId == item.itemId) {
					GameItem found;
					if ((found = player.profile.lookup(item, false, false)) != null) {
						return new StringBuffer().append("(").append(found.count).append("/")
								.append(cond.requiredCount).append(")").toString();
					}
					return "";
				}
			}
		}
		return "";
	}

	/**
	 * Available tasks are searched before active ones, so a duplicate id resolves to the available
	 * entry. It returns null when neither list matches.
	 */
	public static final Objective findTask(short taskId, boolean includeActive) {
		for (int index = 0; index < availableTasks.size(); index++) {
			Objective task;
			if ((task = (Objective) availableTasks.elementAt(index)).taskId == taskId) {
				return task;
			}
		}
		if (includeActive) {
			for (int index = 0; index < activeTasks.size(); index++) {
				Objective task;
				if ((task = (Objective) activeTasks.elementAt(index)).taskId == taskId) {
					return task;
				}
			}
		}
		return (Objective) null;
	}

	/**
	 * Removes the task from the active list, clears its conditions and its flag, and always
	 * returns true. Reasons 0 and 1 each show a chat line with the task title, and other reasons
	 * show none. A task that is not active only has its flag cleared.
	 */
	public static final boolean finishTask(short taskId, byte reason) {
		Objective task;
		if ((task = findTask(taskId, true)) != null) {
			activeTasks.removeElement(task);
			task.conditions.removeAllElements();
			switch (reason) {
				case 0:
					ChatMessage.show(new StringBuffer().append("放弃任务：").append(task.title).toString());
					break;
				case 1:
					ChatMessage
							.show(new StringBuffer().append("任务失败：").append(task.title).toString());
					break;
				default:
					break;
			}
		}
		flagStore.setFlag(taskId, false);
		return true;
	}

	/**
	 * The reads must follow the message order: header, extra-data flag, four optional sprite
	 * blobs, scene, item bytes, ids, counts, names, game time and stage type. The header is read
	 * first but only applied through loadPackage after everything else has been read.
	 */
	private static void loadStage(MessageWriter reader, short slot) throws IOException {
		byte[] header = reader.readBytes();
		hasExtraData = reader.readBoolean();
		if (hasExtraData) {
			byte[] part1 = reader.readBytes();
			byte[] part2 = reader.readBytes();
			byte[] part3 = reader.readBytes();
			byte[] part4 = reader.readBytes();
			Frame spriteA = new Frame(new ByteArrayInputStream(part1));
			maleSprites[0] = spriteA;
			Frame spriteB = new Frame(new ByteArrayInputStream(part2));
			maleSprites[1] = spriteB;
			Frame spriteC = new Frame(new ByteArrayInputStream(part3));
			femaleSprites[0] = spriteC;
			Frame spriteD = new Frame(new ByteArrayInputStream(part4));
			femaleSprites[1] = spriteD;
		} else {
			// Without extra data, both player frames are built from named resources and
			// femaleSprites is replaced with an empty two-slot array.
			maleSprites[0] = new Frame("_male");
			maleSprites[1] = new Frame("_female");
			femaleSprites = new Frame[2];
		}
		if (player.profile.gender == 0) {
			player.sprite = maleSprites[0];
		} else {
			player.sprite = maleSprites[1];
		}
		byte[] scene;
		loadScene(scene = reader.readBytes());
		byte[] itemBytes = reader.readBytes();
		short[] ids = reader.readShorts();
		short[] counts = reader.readShorts();
		String[] names = reader.readStrings();
		Display2.gameTime = reader.readInt();
		stageType = reader.readByte();
		// Each received id is cached as a key that maps to itself.
		for (int i = 0; i < ids.length; i++) {
			Integer key = new Integer(ids[i]);
			cachedValues.put(key, key);
		}
		ByteArrayInputStream stream;
		loadPackage(stream = new ByteArrayInputStream(header));
		// layerFlag keeps only the low four bits of the connection slot, while activeLayer keeps
		// the whole slot.
		layerFlag = (byte) (connection.slot & 15);
		activeLayer = connection.slot;
		enterMap(layerFlag, connection.enterX, connection.enterY, connection.enterInTiles, false);
		loadItems(itemBytes, counts, names);
		TextSource unit;
		// In auto mode, the player's team unit is moved to the active layer at the player's
		// position when it is on a different sprite key.
		if (autoMode && (unit = findUnitById(player.teamId)).targetLayer != activeLayer) {
			moveUnit(unit, activeLayer, player.x, player.y, player.direction);
		}
		if (player.companion != null) {
			player.companion.x = player.x;
			player.companion.y = player.y;
		}
		// The ready flags are set last, so the game counts as loaded only after the map, items and
		// screen are in place.
		setScreen((Display2) null);
		flagStore.reset();
		Display2.ready = true;
		Display2.connected = false;
		loaded = true;
		gameReady = true;
		activeDoor = -1;
	}
    /*
     * Decodes incoming server messages, keeps the client's shared world state in static fields, and
     * builds a few outgoing requests. handlePacket switches on the message type and, for resource
     * messages, on a sub type. It then stores images and frames in imageCacheThread, rebuilds the task lists,
     * moves map objects or feeds unit updates into syncUnit. syncUnit keeps unitMap and activeActors
     * in step, with addUnitSnapshot and removeUnit always changing both together. The senders write a
     * session or position header into a MessageWriter, send it, then pass it to Display2.transmit and
     * return its result. saveRecord replaces a named record store with a single record.
     */

  private static short resetCounter;
  public static Display2 nextConnection = null;
  public static long lastSyncTime;
  public static short selectedItem;
  public static MapObject[] mapObjects = null;
  /**
   * Object state keyed by Integer object id; message 80 stores -2 for an object that turns visible
   * before it has spawned.
   */
  public static Hashtable objectStates = new Hashtable();
  /**
   * Marker rows where column 0 is the id, columns 1 and 2 the position and column 6 the visibility
   * flag (1 or 0), as message 80 writes them.
   */
  public static int[][] mapMarkers = null;

  /**
   * Dispatches on msg.type and reads the remaining fields in the exact order the sender wrote
   * them, so each branch must consume its fields in sequence. Types not handled here leave the
   * message unread.
   */
  public static final void handlePacket(final MessageWriter msg) {

    switch (msg.type) {
      case 11: {
        ByteArrayInputStream strm = null;
        final short stringId = msg.readShort();
        short subType;
        // a sub type above 128 also closes the current screen
        if ((subType = msg.readShort()) > 128) {
          GameState.setScreen((Display2) null);
          subType &= ~0x80;
        }
        try {
          switch (subType) {
            case 1:
              GameState.loadStage(msg, stringId);
              break;
            case 2: {
              final byte[] nullResTiles = msg.readBytes();
              // strm is kept outside the try so the finally block can close it; only this branch
              // assigns it.
              final SceneData data = SceneData.read(strm = new ByteArrayInputStream(nullResTiles));
              // Scene data is stored only if the task id is not there yet, and ids below
              // stageLimit get the false flag. Whatever was stored, ids below the limit still post
              // the chat line and set loaded.
              if (!GameState.flagStore.contains((int) data.taskId, true)) {
                if (data.taskId < FlagStore.stageLimit) {
                  GameState.flagStore.store(data, false);
                } else {
                  GameState.flagStore.store(data, true);
                }
              }
              if (data.taskId < FlagStore.stageLimit) {
                ChatMessage.add("\u63a5\u53d7\u4efb\u52a1:" + data.title);
                GameState.loaded = true;
              }
              // The accepted task's answer has landed: its NPC's task list shows again.
              QueuedAction.activeTaskSlot = -1;
              Display2.pendingData = null;
              break;
            }
            case 3:
            case 4:
            case 8: {
              final byte[] nullResTiles;
              // These three sub types are not decoded here; the raw bytes go to PacketWorker with
              // their sub type and id.
              PacketWorker.enqueuePacket(nullResTiles = msg.readBytes(), (byte) subType, stringId);
              break;
            }
            case 5:
              try {
                final byte[] data2 = msg.readBytes();
                final DataInputStream input = new DataInputStream(new ByteArrayInputStream(data2));
                final Frame info = new Frame(input);
                GameState.imageCacheThread.addImage(1, stringId, data2, info);
                break;
              } catch (IOException e) {
                break;
              }
            case 6: {
              final boolean inline = msg.readBoolean();
              final byte[] nullResTiles;
              GameState.loadItems(nullResTiles = msg.readBytes(), null, null, inline);
              break;
            }
            case 7: {
              final byte[] nullResTiles;
              GameState.loadIntArrays(nullResTiles = msg.readBytes(), (byte) stringId);
              break;
            }
            case 9: {
              final byte[] frameData = msg.readBytes();
              final DataInputStream dstrm = new DataInputStream(new ByteArrayInputStream(frameData));
              final Frame info = new Frame(dstrm);
              // Each of the four layers turns every received byte into a three-byte entry with two
              // zero bytes after it. Example: layer bytes {7, 9} become {{7,0,0},{9,0,0}}.
              final byte[][][] layers = new byte[4][][];
              for (int i = 0; i < 4; ++i) {
                final byte[] d = msg.readBytes();
                layers[i] = new byte[d.length][];
                for (int j = 0; j < d.length; ++j) {
                  layers[i][j] = new byte[]{d[j], 0, 0};
                }
              }
              GameState.imageCacheThread.addImage(5, stringId, frameData, info);
              GameState.setActorLayers(stringId, info, layers);
              break;
            }
            case 10: {
              final byte[] data3 = msg.readBytes();
              final Frame info = new Frame(new DataInputStream(new ByteArrayInputStream(data3)));
              GameState.imageCacheThread.addImage(6, stringId, data3, info);
              // Every payload is stored as an image, but only odd ids also become an actor
              // definition.
              if (stringId % 2 == 1) {
                GameState.setActorDef(stringId, info);
              }
              break;
            }
            case 11:
            case 12: {
              final boolean flag;
              // A false flag means the download failed, so nothing more is read and an error
              // message is queued instead.
              if (flag = msg.readBoolean()) {
                msg.readByte();
                final String s = msg.readString();
                final byte[] value = msg.readBytes();
                ResourceLoader.storeResource(s, msg.readShort(), value);
                // Storing a resource whose name starts with "GameEvent" also posts a UI event with
                // that name.
                if (s.startsWith("GameEvent")) {
                  UiEventSender.post("GameEvent", true);
                }
              } else {
                QueuedAction.pushMessage("\u4e0b\u8f7d\u754c\u9762\u51fa\u9519!", (byte) 10);
              }
              break;
            }
            case 13: {
              final byte[] b = msg.readBytes();
              GameState.resourceCache.put("atk.fml", b);
              break;
            }
            case 14: {
              final int packetId;
              // The int is always read, but only id 0 changes the player's animation frame.
              if ((packetId = msg.readInt()) == 0) {
                GameState.player.animFrame = msg.readInt();
              }
              break;
            }
            case 15: {
              final byte[] data3a = msg.readBytes();
              final Frame info = new Frame(new DataInputStream(new ByteArrayInputStream(data3a)));
              GameState.imageCacheThread.addImage(7, stringId, data3a, info);
              GameState.setActorAltImage(stringId, info);
              break;
            }
            case 16: {
              final byte[] data4 = msg.readBytes();
              final Frame info = new Frame(new DataInputStream(new ByteArrayInputStream(data4)));
              GameState.imageCacheThread.addImage(8, stringId, data4, info);
              GameState.setActorOverlay(stringId, info);
              break;
            }
            case 18: {
              final byte[] frameData = msg.readBytes();
              final Frame info = new Frame(new DataInputStream(new ByteArrayInputStream(frameData)));
              final byte[] bitmapData = msg.readBytes();
              GameState.imageCacheThread.addImage(9, stringId, frameData, info);
              // The second blob is stored under its own image kind with no frame, and
              // setActorBitmap gets both the frame and the raw blob.
              GameState.imageCacheThread.addImage(19, stringId, bitmapData, null);
              GameState.setActorBitmap(stringId, info, bitmapData);
              break;
            }
            case 19: {
              final byte[] frameData = msg.readBytes();
              final Frame info = new Frame(new DataInputStream(new ByteArrayInputStream(frameData)));
              final byte[] slotData = msg.readBytes();
              GameState.imageCacheThread.addImage(21, stringId, frameData, info);
              GameState.imageCacheThread.addImage(22, stringId, slotData, null);
              GameState.setActorSlot((int) stringId, info, slotData);
              break;
            }
            case 20: {
              byte[] updateBuffer;
              // the id is carried in the last byte
              final short index = (short) (updateBuffer = msg.readBytes())[updateBuffer.length - 1];
              GameState.imageCacheThread.addImage(23, index, updateBuffer, null);
              GameState.setActorData(index, updateBuffer);
              break;
            }
            default:
              break;
          }
        } catch (Throwable err) {
        } finally {
          if (strm != null) {
            try {
              strm.close();
            } catch (final Exception e) {
            }
          }
        }
        return;
      }
      case 12:
        try {
          if (false) {
            throw (IOException) null;
          }
          // Decodes into the shared heroSprite, resets it to state 0 and makes it visible, then
          // passes it to syncUnit even if decoding threw.
          heroSprite.applyMessage(msg);
          heroSprite.state = 0;
          heroSprite.hidden = false;
        } catch (final IOException e) {
        }
        GameState.syncUnit(heroSprite);
        return;
      case 20: {
        // The first point is always read. The other count minus 1 points are read only when the
        // player already stands on that point.
        final int count = msg.readByte() & 255;
        final short x = msg.readShort();
        final short y = msg.readShort();
        // In mode 5 only the first point is added. When the point differs from the player's
        // position the loop breaks out before requestState, so the movement is ignored.
        if (GameState.player.state == 5) {
          GameState.player.addWaypoint(x, y);
        } else if (x != GameState.player.x || y != GameState.player.y) {
          break;
        } else {
          for (int i = 1; i < count; ++i) {
            GameState.player.addWaypoint(msg.readShort(), msg.readShort());
          }
        }
        GameState.player.requestState((byte) 5);
        return;
      }
      case 50:
        // Acts only while screen type 18 is open; in any other screen the message is ignored.
        if (connection != null && connection.screenType == 18) {
          String title;
          if ((title = msg.readString()).equals("")) {
            title = "\u6218\u6597\u5f02\u5e38......";
          }
          GameState.setScreen((Display2) null);
          QueuedAction.pushMessage(title, (byte) 0);
          return;
        }
        break;
      case 80: {
        final short count = msg.readShort();
        for (int index = 0; index < count; ++index) {
          // Each record holds a visibility byte (1 means visible), an object id and a packed
          // position, and the kind taken from the id picks which collection is updated.
          final boolean visible = msg.readByte() == 1;
          final int objectId = msg.readInt();
          // the object kind sits in bits 13 to 15 of the id
          final byte objectType = (byte) (objectId >> 13 & 7);
          // x and y are packed into one int
          final int position = msg.readInt();
          final int posX = position >> 16 & 0xffff;
          final int posY = position & 0xffff;
          switch (objectType) {
            case 0: {
              final Mission mission;
              if ((mission = GameState.findEntry(objectId)) != null) {
                mission.visible = visible;
                if (posX > 0 && posY > 0) {
                  // Mission coordinates are kept in tiles, so the pixel position is shifted down
                  // by the tile shift values.
                  mission.posX = posX >> GameState.tileShiftX;
                  mission.posY = posY >> GameState.tileShiftY;
                }
              }
              break;
            }
            case 1: {
              MapObject object = null;
              for (int i = 0; i < GameState.mapObjects.length; ++i) {
                if (GameState.mapObjects[i].id == objectId) {
                  object = GameState.mapObjects[i];
                  break;
                }
              }
              if (posX > 0 && posY > 0 && object != null) {
                object.x = posX;
                object.y = posY;
              }
              // Objects that have spawned take the visibility flag directly; others only get a
              // pending -2 entry in objectStates when they turn visible.
              if (object != null && object.spawned) {
                object.visible = visible;
                break;
              }
              if (object != null && visible) {
                GameState.objectStates.put(new Integer(object.id), new Integer(-2));
              }
              break;
            }
            case 2:
              for (int i = 0; i < GameState.mapMarkers.length; ++i) {
                if (GameState.mapMarkers[i][0] == objectId) {
                  GameState.mapMarkers[i][6] = visible ? 1 : 0;
                  if (posX > 0 && posY > 0) {
                    GameState.mapMarkers[i][1] = posX;
                    GameState.mapMarkers[i][2] = posY;
                  }
                }
              }
              break;
            default:
              break;
          }
        }
        return;
      }
      // The answer to the gather request and the panels the server opens (QueuedAction.receive).
      case 95:
      case 240:
        QueuedAction.receive(msg);
        return;
      // The answer to a guarded door's "checkdoor" (81): true lets the player take that door.
      case 81:
        if (msg.readBoolean() && activeDoor >= 0) {
          QueuedAction.pushMapJump(triggers[activeDoor][2], triggers[activeDoor][3], triggers[activeDoor][4], true);
        }
        return;
      // party state and relayed chat lines (social area)
      case 44:
        try {
          GameState.applyParty(msg);
        } catch (final IOException e) {
        }
        return;
      case 72:
        GameState.receiveChat(msg);
        return;
      // Moves, creates or removes one task item between two missions. p1 and p2a are mission ids
      // whose roles depend on the selector byte, and the item's status and texts follow at the
      // end.
      case 230: {
        final short itemId = msg.readShort();
        final int p1 = msg.readInt();
        final int p2a = msg.readInt();
        msg.readBoolean();
        final byte selectorType = msg.readByte();
        Mission mission = null;
        Mission target = null;
        Objective item = null;
        switch (selectorType) {
          case 1:
            mission = GameState.findEntry(p1);
            target = GameState.findEntry(p2a);
            break;
          case 2:
            mission = GameState.findEntry(p2a);
            target = GameState.findEntry(p1);
            break;
          // Selector 3 removes the item from mission p2a and clears mission, so none of the move
          // and update steps below run.
          case 3:
            if ((mission = GameState.findEntry(p2a)) != null) {
              mission.removeEntry(itemId);
              mission = null;
            }
            break;
          default:
            break;
        }
        if (mission != null) {
          (item = mission.getObjective(itemId)).missionId = p2a;
          item.kind = selectorType;
          if (p2a != p1) {
            mission.items.removeElement(item);
            if (target != null) {
              target.addObjective(item);
            }
          }
        } else if (selectorType == 2 && target != null) {
          item = target.createEntry(itemId, selectorType, msg.readString());
          GameState.availableTasks.addElement(item);
        }
        // The status and text fields are read only when an item was found or created; otherwise
        // they stay unread in the message.
        if (item != null) {
          item.state = msg.readShort();
          byte numSnapshots;
          if ((numSnapshots = msg.readByte()) > 0) {
            final String[] texts = new String[numSnapshots];
            for (int index = 0; index < numSnapshots; ++index) {
              texts[index] = msg.readString();
            }
            item.texts = texts;
          }
        }
        break;
      }
      default:
        break;
    }
  }

  /**
   * Builds a sprite bitmap from bytes 2 to 6 of data, so data must hold at least 7 bytes. Bytes 0
   * and 1 are not used.
   */
  public static final SpriteBitmap parseSpawn(final Frame frame, final byte[] data) {
    return new SpriteBitmap(frame, data[2], data[3], data[4], data[5], data[6]);
  }

  /**
   * Reads a one-byte count of int arrays and applies each array to the Frame registered under
   * itemType. If none is registered, the method returns before reading any array.
   */
  private static void loadIntArrays(final byte[] data, final byte itemType) throws IOException {
    final DataInputStream reader = new DataInputStream(new ByteArrayInputStream(data));
    final int count = reader.readByte();
    final Frame descriptor;
    if ((descriptor = (Frame) Frame.paletteRequests.get(new Byte(itemType))) == null) {
      return;
    }
    for (int index = 0; index < count; ++index) {
      final int arrayLength = reader.readInt();
      // Skips four bytes that come after each array length.
      reader.read(new byte[4]);
      // The length is rejected if it is negative or larger than the ints left in the buffer. This
      // stops a corrupt length from allocating a huge array.
      if (arrayLength < 0 || arrayLength > reader.available() / 4) {
        throw new IOException();
      }
      final int[] values = new int[arrayLength];
      for (int elementIndex = 0; elementIndex < values.length; ++elementIndex) {
        values[elementIndex] = reader.readInt();
      }
      descriptor.apply(itemType, values);
    }
  }

  /**
   * Shortcut that always clears availableTasks before loading.
   */
  private static void loadItems(final byte[] data, final short[] entryIds, final String[] currentLabels) throws IOException {
    loadItems(data, entryIds, currentLabels, true);
  }

  /**
   * Reads a count byte followed by task records and adds one resolved Objective per record to
   * availableTasks. Then, when entryIds is non-empty, it rebuilds activeTasks from those ids, and
   * it always ends with removeSystemMessage.
   */
  private static void loadItems(final byte[] data, final short[] entryIds, final String[] currentLabels, final boolean allowRemove) throws IOException {
    final DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
    if (allowRemove) {
      GameState.availableTasks.removeAllElements();
    }
    final byte count = stream.readByte();
    for (int index = 0; index < count; ++index) {
      final int type = stream.readInt();
      final short itemId = stream.readShort();
      final boolean done = stream.readBoolean();
      final byte kind = stream.readByte();
      final String label = stream.readUTF();
      final short status = stream.readShort();
      final int textCount = stream.read();
      String[] texts = null;
      if (textCount > 0) {
        texts = new String[textCount];
        for (int i = 0; i < textCount; ++i) {
          texts[i] = stream.readUTF();
        }
      }
      // An existing active task with the same id is updated in place and reused, so it is not
      // duplicated as a new object.
      final Objective item = GameState.findItem(itemId);
      final Mission empty = GameState.findEntry(type);
      if (item != null) {
        item.taskId = itemId;
        item.done = done;
        item.kind = kind;
        item.title = label;
        item.state = status;
        if (empty != null) {
          empty.addObjective(item);
        }
      }
      Objective resolved = null;
      // With a known mission the record gets a mission entry, either the existing item or a newly
      // created one. Without a mission it becomes a standalone Objective.
      if (empty != null) {
        if ((resolved = item) == null) {
          resolved = empty.createEntry(itemId, kind, label);
        }
        GameState.availableTasks.addElement(resolved);
        resolved.done = done;
        resolved.state = status;
      } else {
        if ((resolved = item) == null) {
          resolved = new Objective();
        }
        resolved.taskId = itemId;
        resolved.done = done;
        resolved.kind = kind;
        resolved.title = label;
        resolved.state = status;
        GameState.availableTasks.addElement(resolved);
      }
      resolved.texts = texts;
    }
    if (entryIds != null) {
      if (entryIds.length != 0) {
        GameState.activeTasks.removeAllElements();
        // Ids found through findSetupAction are reused. Any other id gets a new Objective labelled
        // from currentLabels at the same index, so both arrays must be the same length.
        for (int index = 0; index < entryIds.length; ++index) {
          Objective target;
          if ((target = GameState.findSetupAction(entryIds[index], false)) == null) {
            (target = new Objective()).taskId = entryIds[index];
            target.title = currentLabels[index];
          }
          GameState.activeTasks.addElement(target);
        }
      }
    }
    GameState.removeSystemMessage();
  }

  /**
   * Linear search of activeTasks by task id; it returns the first match, or null.
   */
  public static final Objective findItem(final short actionId) {
    for (int index = 0; index < GameState.activeTasks.size(); ++index) {
      final Objective entry;
      if ((entry = (Objective) GameState.activeTasks.elementAt(index)).taskId == actionId) {
        return entry;
      }
    }
    return null;
  }

  /**
   * Removes the unit from the map and drops the same snapshot object from activeActors.
   */
  public static final void removeUnit(final int unitId) {
    final TextSource unit = (TextSource) GameState.unitMap.remove(new Integer(unitId));
    GameState.activeActors.removeElement(unit);
  }

  /**
   * Merges a received unit update into local state. The player's own id is skipped. In autoMode a
   * matching element is found and moved, jumping the map when following. Otherwise a unit on the
   * current layer is updated or added, and a unit on another layer is removed.
   */
  public static final void syncUnit(final TextSource remote) {
    if (remote.memberId == GameState.player.teamId) {
      return;
    }
    final TextSource local = GameState.getUnitFromMap(remote.memberId);
    TextSource element = null;
    if (GameState.autoMode) {
      element = GameState.findUnitById(remote.memberId);
    }
    if (element != null) {
      if (local != null) {
        // A full update copies every field. A partial one copies only position, layer and
        // direction, and the speed and role template only when speed is above 2.
        if (remote.fullUpdate) {
          try {
            if (false) {
              throw (IOException) null;
            }
            local.applyMessage(remote, true);
          } catch (final IOException e) {
          }
        } else {
          local.targetLayer = remote.targetLayer;
          local.x = remote.x;
          local.y = remote.y;
          local.path = null;
          local.direction = remote.direction;
          element.direction = remote.direction;
          if (remote.speed > 2) {
            final short elementOld = element.speed;
            element.speed = remote.speed;
            if (elementOld != element.speed) {
              element.changedFlag = true;
            } else {
              element.changedFlag = false;
            }
            final short localOld = local.speed;
            local.speed = remote.speed;
            if (localOld != local.speed) {
              local.changedFlag = true;
            } else {
              local.changedFlag = false;
            }
            local.setRoleTemplate(remote.roleTemplate);
          }
        }
      }
      if (remote.fullUpdate) {
        try {
          if (false) {
            throw (IOException) null;
          }
          element.applyMessage(remote, false);
        } catch (final IOException e2) {
        }
      }
      // The first time a unit is seen in auto mode, a snapshot is added that keeps the element's
      // state and hidden flag.
      if (local == null) {
        GameState.addUnitSnapshot(element, true);
      }
      // On a layer change while following (followMode 1) with the element in state 2, every unit
      // moves and a map jump is queued to the new layer before the element itself moves.
      if (remote.targetLayer != GameState.activeLayer) {
        if (remote.targetLayer != -1) {
          if (GameState.followMode == 1) {
            if (element.state == 2) {
              element.path = null;
              GameState.moveAllUnits(remote.targetLayer, remote.x, remote.y, remote.direction);
              QueuedAction.pushMapJump(remote.targetLayer, (short) remote.x, (short) remote.y, false);
              GameState.instance.consumeChatInput();
            }
          }
        }
        GameState.moveUnit(element, remote.targetLayer, remote.x, remote.y, remote.direction);
        return;
      }
      if (element.targetLayer != GameState.activeLayer) {
        GameState.moveUnit(element, remote.targetLayer, remote.x, remote.y, remote.direction);
      }
      // Hidden elements not in state 2 keep their position and get no new target.
      if (element.state != 2) {
        if (element.hidden) {
          return;
        }
      }
      // The party entry is not walked by the frame loop: it takes the reported spot at once.
      element.setTarget((short) remote.x, (short) remote.y, true);
      return;
    } else if (remote.targetLayer == GameState.activeLayer) {
      if (local != null) {
        if (remote.fullUpdate) {
          try {
            if (false) {
              throw (IOException) null;
            }
            local.applyMessage(remote, false);
          } catch (final IOException e3) {
          }
        }
        local.direction = remote.direction;
        local.setRoleTemplate(remote.roleTemplate);
        local.setTarget((short) remote.x, (short) remote.y, false);
        return;
      }
      // New units on the current layer are added only while fewer than 23 are tracked; later ones
      // are dropped until space frees up.
      if (GameState.unitMap.size() < 23) {
        GameState.addUnitSnapshot(remote, false);
        return;
      }
    } else {
      GameState.removeUnit(remote.memberId);
    }
  }

  /**
   * Copies unit into a new TextSource and stores it under the unit's id in both unitMap and
   * activeActors. An existing entry with the same key is replaced in the map, but the list gets
   * another element.
   */
  public static final void addUnitSnapshot(final TextSource unit, final boolean preserveState) {
    final TextSource t = new TextSource((byte) 1);
    try {
      if (false) {
        throw (IOException) null;
      }
      t.applyMessage(unit, true);
    } catch (final IOException e) {
    }
    if (preserveState) {
      t.state = unit.state;
      t.hidden = unit.hidden;
    }
    GameState.unitMap.put(new Integer(unit.memberId), t);
    GameState.activeActors.addElement(t);
  }

  /**
   * Sends a type 11 message with the session id, -1, sub command 2 and the item id. It returns the
   * writer's result after transmit, or -1 if writing fails.
   */
  public static final int requestPurchase(final short id) {
    final MessageWriter msg = new MessageWriter((short) 11);
    try {
      msg.writeInt(Display2.getSessionId());
      msg.writeShort((short) -1);
      msg.writeShort((short) 2);
      msg.writeShort(id);
      msg.send();
      Display2.transmit(msg);
      return msg.result;
    } catch (final IOException e) {
      return -1;
    }
  }

  /**
   * Same header as requestPurchase, but with sub command 0x0c, a zero short and the text; any IO
   * failure is ignored.
   */
  public static final void sendTextCommand(final String text) {
    final MessageWriter msg = new MessageWriter((short) 11);
    try {
      msg.writeInt(Display2.getSessionId());
      msg.writeShort((short) -1);
      msg.writeShort((short) 0x0c);
      msg.writeShort((short) 0);
      msg.writeString(text);
      msg.send();
      Display2.transmit(msg);
      return;
    } catch (final IOException e) {
      return;
    }
  }

  /**
   * Stores the current position and layer as the player's last reported values and resets
   * resetCounter. It then reports layer, x, y and a status byte, and returns the writer's result
   * or -1.
   */
  public static final int sendPosition() {
    GameState.syncTimer = 0;
    GameState.player.syncedX = GameState.player.x;
    GameState.player.syncedY = GameState.player.y;
    GameState.player.syncedMap = GameState.activeLayer;
    final MessageWriter msg = new MessageWriter((short) 12);
    try {
      msg.writeShort(GameState.activeLayer);
      msg.writeShort((short) GameState.player.x);
      msg.writeShort((short) GameState.player.y);
      msg.writeBoolean(false);
      // The status byte follows a fixed order: paused gives 18, an active UI event 10, player
      // layer 5 gives 20, and otherwise the screen mode, or -1 with no screen.
      if (GameState.paused) {
        msg.writeByte((byte) 18);
      } else if (UiEventSender.isActive()) {
        msg.writeByte((byte) 10);
      } else if (GameState.player.layer == 5) {
        msg.writeByte((byte) 20);
      } else {
        msg.writeByte((GameState.connection == null) ? (byte) -1 : GameState.connection.getMode());
      }
      msg.writeInt(GameClock.now());
      msg.send();
      // Cleared after send and before transmit, so this report goes out as not waiting for a
      // reply.
      msg.expectReply = false;
      Display2.transmit(msg);
      return msg.result;
    } catch (final IOException e) {
      return -1;
    }
  }

  /**
   * Reads count bytes from offset as one unsigned big-endian number. Example: bytes {0x01, 0x02}
   * give 0x0102 = 258. More than 8 bytes shift the first ones out of the long.
   */
  public static final long readUnsigned(final byte[] data, final int offset, final int count) {
    long buffer = 0L;
    for (int index = 0; index < count; ++index) {
      buffer = (buffer << 8) + (data[offset + index] & 0xFF);
    }
    return buffer;
  }

  /**
   * Deletes the store first so that after success it holds exactly this one record. A failed
   * delete, as when no store exists yet, is ignored.
   */
  public static final boolean saveRecord(final String scoreStoreName, final byte[] valid) {
    RecordStore store = null;
    try {
      RecordStore.deleteRecordStore(scoreStoreName);
    } catch (final Exception ex) {
    }
    try {
      store = RecordStore.openRecordStore(scoreStoreName, true);
      store.addRecord(valid, 0, valid.length);
      return true;
    } catch (final Exception ex2) {
      // Any failure to open or add returns false, and the finally block still closes a store that
      // was opened.
      return false;
    } finally {
      if (store != null) {
        try {
          store.closeRecordStore();
        } catch (final Exception ex5) {
        }
      }
    }
  }
    /*
     * GameState is a static hub for the running game, and the canvas instance ties into it through the
     * `instance` field. It holds the shared world data: `monsters` indexed by the records in
     * `drawCommands`, `dropChances` with `dropItems`, the actor vectors, the `player` and the resource
     * caches. Each frame, `runDialogEvents`, `runDialogEventsStrict` and `runExitEvents` read 4-short
     * command records. They test collision against the player's two bounds boxes through
     * `getCollisionFlags`, `getHitBox` and `rectsOverlap`, and queue actions on QueuedAction. The
     * `set*` callbacks spread a freshly loaded Frame, script or data to every actor, monster or drop
     * whose id matches. They also clear the pending state -1 where it applies.
     */


	// Stage id and variant pairs that are shipped as resources.
	public static short[][] mapPositionTable = {
		{4, 0},
		{109, 0},
		{114, 2},
		{122, 7},
		{151, 0},
		{153, 0},
		{154, 54},
		{158, 21},
		{164, 7}
	};
	public static short flagValues[] = new short[20];
	public static byte flagBytes[] = new byte[10];

	/**
	 * Keyed by the ".p" image name, so "hero" and "hero.p" share one entry.
	 */
	private static Hashtable sheetCache = new Hashtable();

	/**
	 * Opens the store without creating it, so a missing store throws and gives null; an empty
	 * store also gives null; otherwise it returns the first record the enumeration yields. The
	 * finally block closes the store on every path.
	 */
	public static final byte[] loadRecord(String storeName) {
		RecordStore store = null;
		byte[] data = null;
		try {
			RecordEnumeration enumeration;
			if ((enumeration = (store = RecordStore.openRecordStore(storeName, false))
					.enumerateRecords(null, null, false)).hasNextElement()) {
				data = enumeration.nextRecord();
			}
			enumeration.destroy();
			return data;
		} catch (Exception e) {
			return null;
		} finally {
			if (store != null) {
				try {
					store.closeRecordStore();
				} catch (Exception e) {}
			}
		}
	}

	public static final Mission findSprite(int npcId) {
		Mission npc;
		if ((npc = (Mission) GameState.npcById
				.get(new Integer(npcId))) != null)
			return npc;

		return null;
	}

	/**
	 * Grows the npc box by one unit on every side: with a unit scale of 2, the box (10,10,8,8)
	 * becomes (8,8,12,12). It writes into the array that `getBounds` returned.
	 */
	public static final int[] getSpriteBounds(Mission mission) {
		int[] bounds = mission.getBounds();
		int scale = PathSprite.touchMargin;
		bounds[0] -= scale;
		bounds[1] -= scale;
		bounds[2] += scale * 2;
		bounds[3] += scale * 2;
		return bounds;
	}

	public static final void setSpriteState(int npcId, byte stage) {
		Mission npc;
		if ((npc = findSprite(npcId)) != null)
			npc.setStage(stage);
	}

	/**
	 * True only while this npc is the one stored as `selectedTarget` by `runDialogEvents`.
	 */
	public static final boolean isTalking(int npcId) {
		if (selectedTarget == npcId)
			return true;
		return false;
	}

	/**
	 * Returns bit 1 when the npc touches the player's bounds 1 and bit 2 when
	 * it touches the player's bounds 0.
	 */
	public static final int getCollisionFlags(int npcId) {
		Mission npc;
		// Inactive npcs, npcs whose `rewardCount` is zero, and unknown ids all report 0, so the
		// dialog loops ignore them.
		if ((npc = findSprite(npcId)) != null && npc.active
				&& npc.rewardCount != 0) {
			// Result 3 means both player boxes touch, 2 means only box 0 touches, and 1 means only
			// box 1 touches.
			int flags = 0;
			int[] npcBounds = getSpriteBounds(npc);
			int[] targetBody = player.getBounds(1);
			int npcX = npcBounds[0];
			int npcY = npcBounds[1];
			int npcW = npcBounds[2];
			int npcH = npcBounds[3];
			if (rectsOverlap(npcX, npcY, npcW, npcH, targetBody[0],
					targetBody[1], targetBody[2], targetBody[3]))
				flags = 1;
			int[] playerBody = player.getBounds(0);
			if (rectsOverlap(npcX, npcY, npcW, npcH, playerBody[0],
					playerBody[1], playerBody[2], playerBody[3]))
				flags |= 2;
			return flags;
		} else
			return 0;
	}

	public static final void runDialogEvents() {
		int i;
		if (drawCommands == null)
			return;
		// Only kind-2 records are handled; every matched npc first has `engaged` cleared, so npcs
		// that no longer collide drop out of engagement each pass.
		for (i = 0; i < bufferSize; i += 4) {
			switch (drawCommands[i]) {
			case 2:
				short npcIndex = drawCommands[i + 1];
				Mission npc;
				(npc = monsters[npcIndex]).engaged = false;
				switch (getCollisionFlags(npc.npcId)) {
				// Flag 2 means only the player's box 0 touches. While `PathSprite.moveState` is 2,
				// `continue` skips to the next record and leaves the npc disengaged; otherwise a
				// prompt built around the npc name is queued.
				case 2:
					if (PathSprite.moveState == 2)
						continue;

					npc.engaged = true;
					QueuedAction.pushNpcTalk(npc, new StringBuffer()
							.append("\u548C").append(npc.name).append(
									"\u5BF9\u8BDD?").toString());
					dialogOpen = false;
					if (QueuedAction.queue.size() > 0)
						QueuedAction.queue.elementAt(0);
					break;

				// Both boxes touch. With no dialog open, the npc only becomes `selectedTarget`.
				// With one open, a prompt is queued only if the action check fails and the queue
				// is empty. Event bit 0x100 is set for an unfinished type-0 npc.
				case 3:
					if (dialogOpen) {
						if (!QueuedAction.canPerform(npc.npcId, 2)
								&& QueuedAction.queue.size() == 0) {
							QueuedAction.pushNpcTalk(npc,
									(new StringBuffer())
											.append("\u548C").append(
													npc.name).append(
													"\u5BF9\u8BDD?")
											.toString());
							dialogOpen = false;
							if (QueuedAction.queue.size() > 0) {
								QueuedAction.queue.elementAt(0);
								if (npc.type == 0 && !npc.done)
									eventFlags |= 0x100L;
							}
						}
					} else
						selectedTarget = npc.npcId;
					npc.engaged = true;
					break;
				}
				break;
			}
		}
	}

	/**
	 * Same record walk as `runDialogEvents`, but only a full overlap (flags 3) queues the prompt;
	 * partial contact leaves the npc disengaged.
	 */
	public static final void runDialogEventsStrict() {
		if (drawCommands == null)
			return;

		for (int i = 0; i < bufferSize; i += 4) {
			switch (drawCommands[i]) {
			case 2:
				short npcIndex = drawCommands[i + 1];
				Mission npc;
				(npc = monsters[npcIndex]).engaged = false;
				switch (getCollisionFlags(npc.npcId)) {
				case 3:
					if (PathSprite.moveState == 2)
						continue;

					npc.engaged = true;
					QueuedAction.pushNpcTalk(npc,
							(new StringBuffer()).append("\u548C").append(
									npc.name).append("\u5BF9\u8BDD?")
									.toString());
					dialogOpen = false;
					if (QueuedAction.queue.size() > 0)
						QueuedAction.queue.elementAt(0);
					break;
				}
				break;
			}
		}

	}

	public static final void runExitEvents() {
		int i;
		short exitId;
		if (drawCommands == null)
			return;

		// Kind-4 records name drop entries; the first blocked one queues a gather action and
		// returns, so at most one is queued per call.
		for (i = 0; i < bufferSize; i += 4) {
			switch (drawCommands[i]) {
			case 4:
				if (isBlocked(exitId = drawCommands[i + 1])) {
					QueuedAction.pushGather(exitId);
					return;
				}
				break;
			}
		}
	}

	/**
	 * Types 3 and 7 animate from frame 2 of the effect sprite; every other type starts at frame 0.
	 */
	public static final int getFrameOffset(int effectType) {
		switch (effectType) {
		case 3:
		case 7:
			return 2;

		case 4:
		case 5:
			return 0;

		default:
			return 0;
		}

	}

	public static final int[] getHitBox(int index) {
		// Entry layout used here: [1],[2] are the position, [4] is the kind, and kind 2 also uses
		// [7] item id, [8] flag id and [9] count.
		int[] entry = dropChances[index];
		int[] hitBox = new int[4];
		int offset = PathSprite.touchMargin;
		if (entry[4] == 2) {
			int itemId = entry[8];
			int quantityId = entry[7];
			int requiredCount = entry[9];
			GameItem item;
			(item = new GameItem((byte) 1)).itemId = quantityId;
			item.count = (short) requiredCount;
			// Kind 2 is disabled while flag [8] is unset or the player already has the item. The
			// box {-1,-1,0,0} has zero size, so `rectsOverlap` can never match it.
			if (!flagStore.hasFlag(itemId, true)
					|| player.labelInfo.findEquipped(item) != null)
				return new int[] { -1, -1, 0, 0 };
		}
		if (entry[4] == 7) {
			offset *= 3;
		}
		// Cycles three frames, each held for 5 ticks: at frameTime 17, 17/5 = 3 and 3 % 3 = 0, so
		// type 3 shows frame 2 + 0.
		short[] frame = effectSprites[2]
				.getFrameData(getFrameOffset(entry[4])
						+ (int) (frameTime / 5L % 3L));
		hitBox[0] = entry[1] + frame[0];
		hitBox[1] = entry[2] + frame[1];
		hitBox[2] = frame[2];
		hitBox[3] = frame[3];
		// Pads two units on every side: with unit scale 1, the box moves 2 left and 2 up and grows
		// 4 in each dimension; kind 7 triples this to 6 and 12.
		hitBox[0] -= offset * 2;
		hitBox[1] -= offset * 2;
		hitBox[2] += offset * 4;
		hitBox[3] += offset * 4;
		return hitBox;
	}

	public static final boolean isBlocked(int index) {
		int[] hitBox = getHitBox(index);
		int hitX = hitBox[0];
		int hitY = hitBox[1];
		int hitW = hitBox[2];
		int hitH = hitBox[3];
		int[] targetBody = player.getBounds(1);
		// Touching the player's box 1 always means not blocked; the result is true only when box 0
		// overlaps and box 1 does not.
		if (rectsOverlap(hitX, hitY, hitW, hitH, targetBody[0],
				targetBody[1], targetBody[2], targetBody[3]))
			return false;
		int[] playerBody = player.getBounds(0);
		return rectsOverlap(hitX, hitY, hitW, hitH, playerBody[0],
				playerBody[1], playerBody[2], playerBody[3]);
	}

	/** Adds or updates a task; at most 20 tasks are kept. */
	public static final boolean addTask(int taskId, String name, boolean append) {
		// The cap is checked before the lookup, so at 20 tasks even an update of an existing task
		// is refused.
		if (activeTasks.size() >= 20)
			return false;
		Objective task;
		if ((task = findTask((short) taskId, true)) == null) {
			(task = new Objective()).taskId = (short) taskId;
			task.title = name;
		}
		// A task found by `findTask` is updated in place. A new task is stored only when `append`
		// is true, yet the call still returns true when it is dropped.
		task.state = 1;
		int index;
		if ((index = activeTasks.indexOf(task)) != -1)
			activeTasks.setElementAt(task, index);
		else if (append)
			activeTasks.addElement(task);
		return true;
	}

	/** Loads a sheet from its ".p" image and ".s" data resources. */
	public static final Sprite loadSpriteSheet(String name, boolean cache) {
		String dataName;
		String imageName;
		// Both "hero" and "hero.p" resolve to the image "hero.p" and the data "hero.s", each
		// loaded from the resource root.
		if (name.endsWith(".p")) {
			String base = name.substring(0, name.indexOf(".p"));
			dataName = new StringBuffer().append(base).append(".s").toString();
			imageName = new StringBuffer().append(base).append(".p").toString();
		} else {
			imageName = new StringBuffer().append(name).append(".p").toString();
			dataName = new StringBuffer().append(name).append(".s").toString();
		}
		Sprite sheet = null;
		if (cache && (sheet = (Sprite) sheetCache.get(imageName)) != null)
			return sheet;
		DataInputStream stream = null;
		try {
			Image image = Image.createImage(new StringBuffer().append("/")
					.append(imageName).toString());
			stream = new DataInputStream(WuLin2MIDLet.instance.getClass()
					.getResourceAsStream(new StringBuffer().append("/")
							.append(dataName).toString()));
			sheet = Sprite.load(image, stream);
			if (cache)
				sheetCache.put(imageName, sheet);
		} catch (Exception e) {
			// a failed load returns what was built so far
		} finally {
			try {
				stream.close();
			} catch (Exception e) {}
		}
		return sheet;
	}

	/**
	 * `packedNames` and `effects` are parallel arrays; this is a linear search, and the
	 * first equal name wins.
	 */
	public static final Sprite findSpriteSheet(String name) {
		for (int i = 0; i < packedNames.length; i++) {
			if (packedNames[i].equals(name))
				return effects[i];
		}
		return null;
	}

	/**
	 * Wraps bytes already held in `itemTable` under the given name; nothing is read from the
	 * jar here.
	 */
	private static InputStream openResource(String name) {
		byte[] data = (byte[]) itemTable.get(name);
		return new ByteArrayInputStream(data);
	}

	/** Returns stored stage data, or reads it from a bundled stage resource. */
	public static final byte[] loadStageData(short stageId, byte variant) {
		byte[] data;
		// Stored data wins; the bundled "/stage<id>.st" file is read only when the exact id and
		// variant pair is listed, and its name carries no variant.
		if ((data = StageCache.load(stageId, variant)) == null) {
			for (int i = 0; i < mapPositionTable.length; i++) {
				if (mapPositionTable[i][0] == stageId
						&& mapPositionTable[i][1] == variant) {
					InputStream stream = null;
					try {
						if ((stream = instance.getClass()
								.getResourceAsStream(new StringBuffer()
										.append("/stage").append(stageId)
										.append(".st").toString())) != null)
							data = readAll(stream);
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						try {
							stream.close();
						} catch (Exception e) {}
					}
				}
			}
		}
		return data;
	}

	/** Returns the stored variant of a stage, or the bundled one; -1 if none. */
	public static final byte getStageVariant(short stageId) {
		byte variant;
		// A negative value from StageCache means nothing is stored. Then the first table row with
		// this id decides: its variant if the resource opens, else -1. With no row, that negative
		// value is returned as is.
		if ((variant = (byte) StageCache.getVariant(stageId)) < 0) {
			for (int i = 0; i < mapPositionTable.length; i++) {
				if (mapPositionTable[i][0] == stageId) {
					InputStream stream = null;
					try {
						if ((stream = instance.getClass()
								.getResourceAsStream(new StringBuffer()
										.append("/stage").append(stageId)
										.append(".st").toString())) != null)
							variant = (byte) mapPositionTable[i][1];
						else
							variant = -1;
					} catch (Exception e) {
						variant = -1;
					} finally {
						try {
							stream.close();
						} catch (Exception e) {}
					}
					return variant;
				}
			}
			return variant;
		}
		return variant;
	}

	public static final void setSpriteImage(short spriteId, Frame frame,
			byte[] data) {
		// Every monster with this sprite id shares the frame and data; kind-2 drop entries whose
		// field [10] matches get the same frame.
		for (int i = 0; i < monsters.length; i++)
			if (monsters[i].spriteId == spriteId) {
				monsters[i].frame = frame;
				monsters[i].imageData = data;
			}

		for (int i = 0; i < dropChances.length; i++)
			if (dropChances[i][4] == 2
					&& dropChances[i][10] == spriteId)
				dropItems[i] = frame;

	}

	public static final void setActorImage(short defId, Frame frame,
			byte[] data) {
		boolean done = false;
		for (int i = 0; i < sprites.length; i++)
			if (sprites[i].typeId == defId) {
				sprites[i].frame = frame;
				sprites[i].imageData = data;
				done = true;
			}

		// Pending actors (state -1) are tried only when no static sprite matched, and only the
		// first match is updated.
		if (!done) {
			for (int i = 0; i < activeActors.size(); i++) {
				TextSource actor;
				if ((actor = (TextSource) activeActors
						.elementAt(i)).state == -1
						&& actor.typeId == defId) {
					actor.sprite = frame;
					return;
				}
			}

		}
	}

	public static final void setActorScript(short defId, Frame frame,
			byte[][][] script) {
		// All pending actors of the type receive the script. `cacheScript` keeps only the first
		// one, so `getCachedScript` returns that script for later actors.
		for (int i = 0; i < activeActors.size(); i++) {
			TextSource actor;
			if ((actor = (TextSource) activeActors.elementAt(i)).state == -1
					&& actor.typeId == defId) {
				actor.sprite = frame;
				actor.setScript(script);
				cacheScript(defId, script);
			}
		}
	}

	public static final void cacheScript(int id, byte[][][] script) {
		byte[][][] existing;
		if ((existing = (byte[][][]) scriptCache
				.get(new Integer(id))) != null) {
			return;
		}
		scriptCache.put(new Integer(id), script);
	}

	public static final byte[][][] getCachedScript(int id) {
		return (byte[][][]) scriptCache.get(new Integer(id));
	}

	public static final void setActorDef(short defId, Frame frame) {
		for (int i = 0; i < activeActors.size(); i++) {
			TextSource actor;
			if ((actor = (TextSource) activeActors
					.elementAt(i)).typeId == defId) {
				actor.sprite = frame;
				// State 0 clears the pending marker -1 that `setActorImage` and `setActorScript`
				// look for, so those methods skip this actor afterwards.
				actor.state = 0;
			}
		}

		if (activeList.size() > 0) {
			// Entries of `activeList` may be null and are skipped.
			for (int i = 0; i < activeList.size(); i++) {
				TextSource actor;
				if ((actor = (TextSource) activeList
						.elementAt(i)) != null
						&& actor.typeId == defId) {
					actor.sprite = frame;
					actor.state = 0;
				}
			}

		}
		// The player restarts its animation at frame 0 so that its old frame index cannot run past
		// the new frame's length.
		if (player.typeId == defId) {
			player.sprite = frame;
			PathSprite playerRef = player;
			Frame playerFrame = player.sprite;
			player.sprite.frameIndex = 0;
			playerFrame.frameCounter = 0;
			playerRef.animFrame = 0;
		}
	}

	/**
	 * Matches on `partnerId`, not `typeId`, and covers `activeActors` and the player but not
	 * `activeList`.
	 */
	public static final void setActorAltImage(short defId, Frame frame) {
		for (int i = 0; i < activeActors.size(); i++) {
			TextSource actor;
			if ((actor = (TextSource) activeActors
					.elementAt(i)).partnerId == defId)
				actor.partnerFrame = frame;
		}

		if (player.partnerId == defId)
			player.partnerFrame = frame;
	}

	/**
	 * Only actors with a mount, and a player with a companion, whose `kindId` matches get the
	 * frame.
	 */
	public static final void setActorOverlay(short defId, Frame frame) {
		for (int i = 0; i < activeActors.size(); i++) {
			TextSource actor;
			if ((actor = (TextSource) activeActors
					.elementAt(i)).mount != null
					&& actor.mount.kindId == defId)
				actor.mount.frame = frame;
		}

		if (player.companion != null
				&& player.companion.kindId == defId)
			player.companion.frame = frame;
		if (activeList.size() > 0) {
			for (int i = 0; i < activeList.size(); i++) {
				TextSource actor;
				if ((actor = (TextSource) activeList
						.elementAt(i)) != null && actor.mount != null
						&& actor.mount.kindId == defId)
					actor.mount.frame = frame;
			}

		}
	}

	public static final void setActorBitmap(short ownerId, Frame frame,
			byte[] data) {
		// After `applyData`, each match is refreshed with its current visibility and layer so that
		// the new data shows.
		for (int i = 0; i < activeActors.size(); i++) {
			TextSource actor;
			if ((actor = (TextSource) activeActors
					.elementAt(i)).ownerId == ownerId) {
				actor.ownerFrame = frame;
				actor.model.applyData(data);
				actor.refresh(actor.visible, actor.targetLayer, false);
			}
		}

		if (player.ownerId == ownerId) {
			player.ownerFrame = frame;
			player.model.applyData(data);
			player.refresh(player.visible, player.layer, false);
		}
		if (activeList.size() > 0) {
			for (int i = 0; i < activeList.size(); i++) {
				TextSource actor;
				if ((actor = (TextSource) activeList
						.elementAt(i)) != null && actor.ownerId == ownerId) {
					actor.ownerFrame = frame;
					actor.model.applyData(data);
					actor.refresh(actor.visible, actor.targetLayer, false);
				}
			}

		}
	}

	/**
	 * Matches on the model's `typeId` and applies state data; `activeList` is not touched.
	 */
	public static final void setActorData(short defId, byte[] data) {
		for (int i = 0; i < activeActors.size(); i++) {
			TextSource actor;
			if ((actor = (TextSource) activeActors
					.elementAt(i)).model.typeId == defId)
				actor.model.applyState(data);
		}

		if (player.model.typeId == defId)
			player.model.applyState(data);
	}

	public static final void setActorSlot(int modelId, Frame frame,
			byte[] data) {
		// Parsed once and shared by every matching model, so all of them hold the same ImageSet
		// object.
		SpriteBitmap imageSet = parseSpawn(frame, data);
		for (int i = 0; i < activeActors.size(); i++) {
			TextSource actor;
			if ((actor = (TextSource) activeActors
					.elementAt(i)).model.slotKey == modelId)
				actor.model.imageSet = imageSet;
		}

		if (player.model.slotKey == modelId)
			player.model.imageSet = imageSet;
	}

	/**
	 * Always allows the built-in fallback.
	 */
	public static final Frame getDefinition(short spriteId, short type) {
		return findDefinition(spriteId, type, true);
	}

	/** Looks the frame up in the library, falling back to the built-in effect sprites. */
	public static final Frame findDefinition(short spriteId, short type,
			boolean useFallback) {
		Frame frame;
		if ((frame = imageCacheThread.lookup(spriteId, type)) != null)
			return frame;

		if (useFallback) {
			// The fallback is used only for ids 0 to 9, the slots of `effectSprites`; any other id
			// gives null.
			if (spriteId >= 0
					&& spriteId < effectSprites.length)
				return effectSprites[spriteId];
			return null;
		} else {
			return null;
		}
	}

	public static final boolean rectsOverlap(int x1, int y1, int w1, int h1,
			int x2, int y2, int w2, int h2) {
		// Strict comparison, so edges that only touch do not count: (0,0,10,10) and (10,0,5,5)
		// give max x 10, which is not less than min right 10, so false.
		if ((y1 > y2 ? y1 : y2) < (y1 + h1 < y2 + h2 ? y1 + h1 : y2 + h2)
				&& (x1 > x2 ? x1 : x2) < (x1 + w1 < x2 + w2 ? x1 + w1 : x2 + w2))
			return true;
		return false;
	}

	/** Shell sort of 4-short records, ordered by their first three values. */
	private void sortEntries(short[] entries, int length) {
		// Each record is 4 shorts. The first gap is `shellGaps[7]` (701), or a larger one while it
		// stays at most count/9. With 9000 records, gaps up to 701 are used.
		int count = length >> 2;
		int gapIndex;
		for (gapIndex = 7; gapIndex < 17 && shellGaps[gapIndex] <= count / 9; gapIndex++) {}
		for (; gapIndex >= 0; gapIndex--) {
			int gap;
			for (int j = gap = shellGaps[gapIndex]; j < count; j++) {
				int base = j << 2;
				// Only the first three shorts of each record are moved; the fourth short stays in
				// its slot.
				short[] current = {entries[base], entries[base + 1], entries[base + 2]};
				int k;
				for (k = j - gap; k >= 0 && compareEntries(new short[]{entries[k << 2],
						entries[(k << 2) + 1], entries[(k << 2) + 2]}, current) > 0; k -= gap) {
					int to = k + gap << 2;
					int from = k << 2;
					entries[to] = entries[from];
					entries[to + 1] = entries[from + 1];
					entries[to + 2] = entries[from + 2];
				}
				int to = k + gap << 2;
				entries[to] = current[0];
				entries[to + 1] = current[1];
				entries[to + 2] = current[2];
			}
		}
	}

	/** A cell is clear unless it is out of range or has its high flag bit set. */
	private static boolean isCellClear(byte sheetIndex, int cell) {
		// Negative cells count as clear. Cells at or past the end of the sheet's flag table are
		// treated as solid.
		if (cell < 0)
			return true;
		Sprite sheet = tileSets[sheetIndex];
		if (cell >= sheet.flags.length)
			return false;
		if ((sheet.flags[cell] & 0x80) != 0)
			return false;
		return true;
	}

	public static final void drawText(Graphics g, String text, int x, int y,
			int color, int anchor) {
		// Passes 0 as the extra last argument of the longer overload.
		drawText(g, text, x, y, color, anchor, 0);
	}
    /*
     * Holds the game's shared static state (player, map and screen sizes, random source, loaded data
     * tables) and the helpers that use it: outlined or shadowed text, inclusive random ranges,
     * scrolling menus, randomized lists built from an effect's chance table, chat input pickup and
     * stuck-player recovery. A menu is drawn by drawMenu or layoutMenu, which works out size,
     * position, visible rows and scroll offset, then calls drawMenuItems to paint rows, arrows and
     * touch regions. Two statics carry menu state between frames: hudTimer is the index of the first
     * visible row and hudPhase is how many pixels of an opening menu are shown. Call
     * resetMenuAnimCounter before showing a menu so its opening animation starts from zero.
     */

   public long timestamp;
   /**
    * Picks the drawStyledString mode: 2 draws a shadow, 3 plain text, any other value an outline;
    * it starts at 1, so outline is the default.
    */
   public static byte textStyle = 1;
   /**
    * Fallback position used by autoMoveToTarget; defaultDirection fills the low four bits of the
    * packed id.
    */
   public static byte defaultDirection = -1;
   public static byte defaultX = -1;
   public static byte defaultY = -1;
   public static int[][] gridData = (int[][])null;
   public static DataBlock[] dataBlocks = null;
   public static boolean enabled = true;
   public static int chatChannel;
   public static boolean cursorBlink;

   /**
    * Outline mode draws the text four times in outlineColor at x, x+2, y-1 and y+1, then once in
    * color at x+1, so the text sits one pixel right of x; shadow mode puts black one pixel down
    * and right.
    */
   public static final void drawStyledString(Graphics g, String text, int x, int y, int anchor, int color, int outlineColor) {
      if(textStyle == 2) {
         g.setColor(0);
         g.drawString(text, x + 1, y + 1, anchor);
         g.setColor(color);
         g.drawString(text, x, y, anchor);
      } else if(textStyle == 3) {
         g.setColor(color);
         g.drawString(text, x, y, anchor);
      } else {
         g.setColor(outlineColor);
         g.drawString(text, x, y, anchor);
         g.drawString(text, x + 2, y, anchor);
         g.drawString(text, x + 1, y - 1, anchor);
         g.drawString(text, x + 1, y + 1, anchor);
         g.setColor(color);
         g.drawString(text, x + 1, y, anchor);
      }
   }

   /**
    * The bounds may come in either order and both ends are included: randomRange(1, 100) asks rng
    * for a span of 100 and adds 1.
    */
   public static final int randomRange(int min, int max) {
      if(min > max) {
         int swap = min;
         min = max;
         max = swap;
      }

      return rng.nextBounded(max - min + 1) + min;
   }

   /**
    * Style 3 always ignores the given animMode and layoutMode and uses no animation with layout 1;
    * every style passes detailed as false.
    */
   public static final int[] drawMenu(Graphics g, Object[] items, int[] colors, int x, int y, int selected, int flags, byte style, byte animMode, int layoutMode, String title, boolean numbered, int numberOffset, int maxVisible) {
      return style == 3?layoutMenu(g, items, colors, x, y, selected, flags, false, (byte)3, (byte)0, 1, title, numbered, numberOffset, maxVisible):layoutMenu(g, items, colors, x, y, selected, flags, false, style, animMode, layoutMode, title, numbered, numberOffset, maxVisible);
   }

   public static final void resetMenuAnimCounter() {
      hudPhase = 0;
   }

   /**
    * Returns 0 for an empty array. An entry that is not a String, GameItem or SkillData keeps the
    * width of the entry before it, because itemWidth is not reset in the loop.
    */
   public static final int maxItemWidth(Object[] items, boolean detailed) {
      int maxWidth = 0;
      int itemWidth = 0;

      for(int index = 0; index < items.length; ++index) {
         if(items[index] instanceof String) {
            itemWidth = Display2.font.stringWidth((String)items[index]);
         } else if(items[index] instanceof GameItem) {
            itemWidth = Display2.font.stringWidth(((GameItem)items[index]).getDisplayName(detailed, -1));
         } else if(items[index] instanceof SkillData) {
            itemWidth = Display2.font.stringWidth(((SkillData)items[index]).name);
         }

         if(maxWidth < itemWidth) {
            maxWidth = itemWidth;
         }
      }

      return maxWidth;
   }

   public static final int[] layoutMenu(Graphics g, Object[] items, int[] colors, int x, int y, int selected, int flags, boolean detailed, byte style, byte animMode, int layoutMode, String title, boolean numbered, int numberOffset, int maxVisible) {
      int visibleCount = -1;
      int centerY = 0;
      int centerX = 0;
      int width = maxItemWidth(items, detailed);
      // An empty menu takes the width of a fixed placeholder string so its box is never zero-wide.
      if(items.length == 0) {
         width = Display2.font.stringWidth("这是什么");
      }

      // Extra width per style: 30 for style 1, 20 for style 2, 10 for styles 3 and 4, none
      // otherwise.
      if(style == 1) {
         width += 30;
      } else if(style == 2) {
         width += 20;
      } else if(style == 3 || style == 4) {
         width += 10;
      }

      if(numbered) {
         width += Display2.padding;
      }

      int lineHeight = Display2.lineSpacing - 1;
      int height;
      // Style 2 with more than four items is sized for four rows, plus one for a title. Otherwise
      // each item and a non-empty title get a row: with lineHeight 15, three items and a title
      // give 4 * 15 + 6 = 66.
      if(items.length > 4 && style == 2) {
         if(title != null) {
            height = 5 * lineHeight + 6;
         } else {
            height = 4 * lineHeight + 6;
         }
      } else if(title != null && title.length() > 0) {
         height = (items.length + 1) * lineHeight + 6;
      } else {
         height = items.length * lineHeight + 6;
      }

      // A y of -1 asks for automatic placement: style 2 sits 30 pixels above the bottom, other
      // styles are centered; centerY remembers this so the height clamp below can recenter.
      if(y == -1) {
         centerY = 1;
         if(style == 2) {
            y = screenHeight - height - 30;
         } else {
            y = (screenHeight - height) / 2;
         }
      }

      if(y < 0) {
         y = 0;
      }

      // An x of -1 centers the box; the width is then cut so it never runs off the right edge.
      if(x == -1) {
         centerX = 1;
         x = (screenWidth - width) / 2;
      }

      if(x < 0) {
         x = 0;
      }

      if(x + width > screenWidth) {
         width = screenWidth - x;
      }

      // Shrink the menu to whole rows when it would run past the bottom of the screen
      if(y + height > screenHeight - 10) {
         // Rounds the space left above a 10-pixel bottom margin down to whole rows. Example:
         // screenHeight 208, y 150, lineHeight 15 gives 48 / 15 * 15 = 45, so 3 rows (2 with a
         // title) and height 51, and y stays 150 since 201 fits.
         if((height = (screenHeight - y - 10) / lineHeight * lineHeight) > screenHeight - 10) {
            height = (screenHeight - 10) / lineHeight * lineHeight;
         }

         visibleCount = height / lineHeight;
         if(title != null && title.length() > 0) {
            --visibleCount;
         }

         if(visibleCount > items.length) {
            visibleCount = items.length;
         }

         height += 6;
         if(y + height > screenHeight) {
            y = screenHeight - height;
         }

         if(centerY != 0) {
            y = (screenHeight - height) / 2;
         }
      }

      // maxVisible only lowers a row count already set by the height clamp; it has no effect when
      // visibleCount is still -1 here.
      if(maxVisible > 0 && visibleCount > maxVisible) {
         visibleCount = maxVisible;
      }

      // An empty menu is always pinned 35 pixels above the bottom of the screen.
      if(items.length == 0) {
         y = screenHeight - 35;
      }

      // When no clamp set the row count, it is the item count limited by the rows the height
      // holds, one fewer with a title; style 2 with many items shows 4.
      if(visibleCount == -1) {
         if(items.length > 4 && style == 2) {
            visibleCount = 4;
         } else {
            int fitCount;
            if(title != null && title.length() > 0) {
               fitCount = (height - 6) / lineHeight - 1;
            } else {
               fitCount = (height - 6) / lineHeight;
            }

            if((visibleCount = items.length) > fitCount) {
               visibleCount = fitCount;
            }
         }
      }

      // Layout mode 2 overrides everything above with a fixed panel 20 pixels from each side near
      // the bottom, showing three rows.
      if(layoutMode == 2) {
         x = 20;
         y = screenHeight - (lineHeight * 3 + iconAtlas.getFrameHeight(7) * 2) + 4;
         width = screenWidth - 40;
         height = lineHeight * 3 + 3;
         visibleCount = 3;
      }

      if(items.length <= 0) {
         selected = 0;
      }

      // Scroll so that the selected row stays visible
      if(selected == 0) {
         // Otherwise the offset moves just enough to keep the selection in view: with 4 visible
         // rows, offset 0 and selected 5, hudTimer becomes 2 and rows 2 to 5 are shown.
         hudTimer = 0;
      } else if(selected >= hudTimer + visibleCount) {
         hudTimer = selected - visibleCount + 1;
      } else if(selected < hudTimer) {
         hudTimer = selected;
      }

      int upArrowY = -1;
      int downArrowY = -1;
      // An arrow is needed when rows are hidden above or below. The frameTime / 5 % 2 * 5 term
      // makes the value jump between 0 and 5, but drawMenuItems only compares these values with
      // -1.
      if(hudTimer > 0) {
         upArrowY = y + 4 + (int)(frameTime / 5L) % 2 * 5;
         if(centerX != 0) {
            x = (screenWidth - width) / 2;
         }
      }

      if(hudTimer + visibleCount < items.length) {
         downArrowY = y + height - 4 - (int)(frameTime / 5L) % 2 * 5;
         if(upArrowY == -1 && centerX != 0) {
            x = (screenWidth - width) / 2;
         }
      }

      // animMode 1 grows the box downward from y; animMode 2 keeps its bottom edge fixed and grows
      // upward by drawing at y + height - hudPhase. Once hudPhase reaches the full height the menu
      // is drawn whole.
      if(animMode == 1) {
         if(hudPhase >= height) {
            drawMenuItems(g, items, colors, x, y, width, height, lineHeight, visibleCount, upArrowY, downArrowY, selected, flags, detailed, style, layoutMode, title, numbered, numberOffset);
         } else {
            drawMenuItems(g, items, colors, x, y, width, hudPhase, lineHeight, visibleCount, upArrowY, downArrowY, selected, flags, detailed, style, layoutMode, title, numbered, numberOffset);
            hudPhase += scaleByFrameTime(height, 400L);
         }
      } else if(animMode == 2) {
         if(hudPhase >= height) {
            drawMenuItems(g, items, colors, x, y, width, height, lineHeight, visibleCount, upArrowY, downArrowY, selected, flags, detailed, style, layoutMode, title, numbered, numberOffset);
         } else {
            drawMenuItems(g, items, colors, x, y + height - hudPhase, width, hudPhase, lineHeight, visibleCount, upArrowY, downArrowY, selected, flags, detailed, style, layoutMode, title, numbered, numberOffset);
            hudPhase += scaleByFrameTime(height, 400L);
         }
      } else {
         drawMenuItems(g, items, colors, x, y, width, height, lineHeight, visibleCount, upArrowY, downArrowY, selected, flags, detailed, style, layoutMode, title, numbered, numberOffset);
      }

      // Returns the final top-left corner after centering and clamping, so callers can place
      // things relative to the menu.
      int[] position = new int[]{x, y};
      return position;
   }

   public static final void drawMenuItems(Graphics g, Object[] items, int[] colors, int x, int y, int width, int height, int rowHeight, int visibleCount, int upArrowY, int downArrowY, int selected, int flags, boolean detailed, byte style, int layoutMode, String title, boolean numbered, int numberOffset) {
      // Setting format: "<mode>+<row>-<column>", or "0" when unset
      String petSetting = Settings.getString("curDrawPet");
      int petRow = 0;
      int petColumn = 0;
      int petMode;
      // Example: a setting of "1+2-3" gives petMode 1, petRow 2 and petColumn 3. A non-zero mode
      // makes layout 2 check items against the pet Item from labelInfo.getPetAt instead of the
      // player's own slots.
      if(!petSetting.equals("0") && !petSetting.equals("")) {
         int plusIndex = petSetting.indexOf("+");
         petMode = Integer.parseInt(petSetting.substring(0, plusIndex));
         int minusIndex = petSetting.indexOf("-");
         petRow = Integer.parseInt(petSetting.substring(plusIndex + 1, minusIndex));
         petColumn = Integer.parseInt(petSetting.substring(minusIndex + 1, petSetting.length()));
      } else {
         petMode = 0;
      }

      int arrowWidth;
      int arrowHeight;
      // Only styles 1, 2 and 3 draw rows; any other style draws just the page arrows at the end.
      if(style != 1 && style != 2) {
         if(style == 3) {
            // Style 3 fills the box, clips to it, paints rows from hudTimer on, and registers each
            // row as touch id 2000 + index.
            g.setColor(16777155);
            g.fillRect(x + 2, y + 2, width - 4, height - 4);
            g.setFont(Display2.font);
            g.setClip(x, y, width, height);

            for(int index = hudTimer; index < hudTimer + visibleCount && index < items.length; ++index) {
               int rowY = y + rowHeight * (index - hudTimer) + 3 + (Display2.lineSpacing - Display2.lineHeight) / 2;
               Formulas.addTouchRegion(2000 + index, x + 10, rowY, width - 20, Display2.lineHeight);
               if(items[index] instanceof String) {
                  g.setColor(0);
                  g.drawString(items[index].toString(), x + 19, rowY, 20);
               } else if(items[index] instanceof GameItem) {
                  ((GameItem)items[index]).draw(g, x + 19, rowY, detailed, false, width - 6, false, 0);
               }
            }

            // The clip is widened by 16 pixels above and below so the arrows and the panel border
            // outside the box still show; the arrows use touch ids 2 and 3.
            g.setClip(x, y - 16, width, height + 32);
            arrowWidth = iconAtlas.getFrameWidth(65) + 4;
            arrowHeight = iconAtlas.getFrameHeight(65) + 4;
            if(upArrowY != -1) {
               iconAtlas.paintFrame(g, 65, x + width / 2, y - 3, 17);
               Formulas.addTouchRegion(2, x + width / 2 - arrowWidth / 2, y - 5, arrowWidth, arrowHeight);
            }

            if(downArrowY != -1) {
               iconAtlas.paintFrame(g, 64, x + width / 2, y + height + 3, 33);
               Formulas.addTouchRegion(3, x + width / 2 - arrowWidth / 2, y + height + 1, arrowWidth, arrowHeight);
            }

            // The panel is drawn after the rows, with a 21-pixel border to each side of the box.
            Display2.drawPanel(g, 0, x - 21, y - 16, width + 42, height + 17 + 16 - 2, false, 0, (byte)3);
         }
      } else {
         // Styles 1 and 2 draw the panel first, framed by frame 7's size on each side, then the
         // title centered and capped to the width left after two frame-57 widths.
         g.setClip(x, y - 15, width + 20, height + 20);
         int panelWidth = width + iconAtlas.getFrameWidth(7) * 2;
         int panelHeight = height + iconAtlas.getFrameHeight(7) * 2;
         Display2.drawPanel(g, 0, x - iconAtlas.getFrameWidth(7), y - iconAtlas.getFrameHeight(7) + 1, panelWidth, panelHeight, true, 0, (byte)1);
         int rowY = y + 3 + (Display2.lineSpacing - Display2.lineHeight) / 2;
         if(title != null && title.length() > 0) {
            int maxTitleWidth = width - iconAtlas.getFrameWidth(57) * 2;
            int titleWidth = Display2.font.stringWidth(title);
            if(titleWidth > maxTitleWidth) {
               titleWidth = maxTitleWidth;
            }

            Formulas.drawLabeledText(g, title, x + width / 2 - titleWidth / 2 - iconAtlas.getFrameWidth(57), rowY, titleWidth + iconAtlas.getFrameWidth(57) * 2, true, 4005888, false);
         }

         g.setFont(Display2.font);
         int textWidth = 0;

         // Stops at the visible count, at the end of the items, or when the next row would start
         // in the last row's height of the box.
         for(int index = hudTimer; index < hudTimer + visibleCount && index < items.length && rowY < y + height - rowHeight; ++index) {
            int row;
            // A title takes the first row, so items move down one row.
            if(title != null && title.length() != 0) {
               row = index - hudTimer + 1;
            } else {
               row = index - hudTimer;
            }

            rowY = y + rowHeight * row + 3 + (Display2.lineSpacing - Display2.lineHeight) / 2;
            int textX = x + width / 2 - Display2.font.stringWidth(items[index].toString()) / 2;
            if(index == selected) {
               g.setColor(14587473);
               g.fillRoundRect(x + 2, rowY, width - 4, Display2.lineHeight, 4, 4);
            }

            // Touch id 2000 + index lets a tap pick an item by its index; colors, when given, must
            // have an entry for every visible index.
            Formulas.addTouchRegion(2000 + index, x + 2, rowY, width - 4, Display2.lineHeight);
            if(colors != null) {
               g.setColor(colors[index]);
            } else {
               g.setColor(0);
            }

            int textOffset = (rowHeight - Display2.lineHeight) / 2;
            if(items[index] instanceof String) {
               int bulletFrame;
               if(index == selected) {
                  bulletFrame = 69;
               } else {
                  bulletFrame = 68;
               }

               // Numbers are shown only up to 9. The number frame is n + 27, except 9 which uses
               // frame 26: with index 3, numberOffset 1 and hudTimer 0, n is 4 and frame 31 is
               // painted.
               if(numbered && index + numberOffset - hudTimer <= 9) {
                  iconAtlas.paintFrame(g, bulletFrame, x + 10, rowY + (Display2.lineHeight - 8) / 2 - 2, 20);
                  iconAtlas.paintFrame(g, index + numberOffset - hudTimer == 9?26:index + numberOffset - hudTimer + 27, x + 12, rowY + (Display2.lineHeight - 8) / 2, 20);
                  g.drawString(items[index].toString(), textX + Display2.padding / 2, rowY + textOffset, 20);
               } else if(layoutMode == 2) {
                  g.drawString(items[index].toString(), x + 8 + iconAtlas.getFrameWidth(59), rowY + textOffset, 20);
               } else {
                  g.drawString(items[index].toString(), textX, rowY + textOffset, 20);
               }

               textWidth = Display2.font.stringWidth(items[index].toString());
            } else if(items[index] instanceof GameItem) {
               GameItem item = (GameItem)items[index];
               textX = x + 8 + iconAtlas.getFrameWidth(59);
               // In layout 2, frame 59 marks an item whose slot variant matches the equipped one,
               // and frame 71 marks an item that fails the use check, against the player (petMode
               // 0) or the pet.
               if(petMode == 0) {
                  if(layoutMode == 2) {
                     if(player.labelInfo.slots[item.slot].variant == item.variant && player.labelInfo.slots[item.slot].itemId != -1) {
                        iconAtlas.paintFrame(g, 59, x + 8, rowY + (rowHeight - iconAtlas.getFrameWidth(59)) / 2, 20);
                     }

                     if(!Formulas.canCastSkill(player.labelInfo.school, player.labelInfo.level, item) && player.labelInfo.slots[item.slot].variant != item.variant) {
                        iconAtlas.paintFrame(g, 71, x + 8, rowY + (rowHeight - iconAtlas.getFrameWidth(59)) / 2, 20);
                     }
                  }
               } else if(layoutMode == 2) {
                  Item petInfo;
                  if((petInfo = player.labelInfo.getPetAt(petRow, petColumn)).slots[item.slot].variant == item.variant && petInfo.slots[item.slot].itemId != -1) {
                     iconAtlas.paintFrame(g, 59, x + 8, rowY + (rowHeight - iconAtlas.getFrameWidth(59)) / 2, 20);
                  }

                  if(!Formulas.isUsable(petInfo.usageFlags, item)) {
                     iconAtlas.paintFrame(g, 71, x + 8, rowY + (rowHeight - iconAtlas.getFrameWidth(59)) / 2, 20);
                  }
               }

               item.draw(g, textX, rowY + textOffset, detailed, false, width - iconAtlas.getFrameWidth(7) * 2, index == selected, 1);
               textWidth = Display2.font.stringWidth(item.name);
               // An unbound item with bindType 1 also counts the width of a bind tag, capped at
               // the inner width, so the cursor lands after the full label.
               if(!item.bound && item.bindType == 1) {
                  if((textWidth += Display2.font.stringWidth("[装绑]")) > width - iconAtlas.getFrameWidth(7) * 2) {
                     textWidth = width - iconAtlas.getFrameWidth(7) * 2;
                  }
               }
            } else if(items[index] instanceof SkillData) {
               SkillData skill = (SkillData)items[index];
               textX = x + width / 2 - Display2.font.stringWidth(skill.name) / 2;
               g.drawString(skill.name, textX, rowY + textOffset, 20);
               textWidth = Display2.font.stringWidth(skill.name);
            }

            // The selected row gets a blinking cursor placed 5 pixels right of its text, measured
            // with textWidth from the branch above.
            if(index == selected) {
               Formulas.drawBlinkingCursor(g, textX + textWidth + 5, rowY + Display2.lineHeight / 2 - iconAtlas.getFrameHeight(4), 20);
               if(cursorBlink) {
                  iconAtlas.paintFrame(g, 5, x + 14, y + rowHeight * (index - hudTimer) + (Display2.lineSpacing - Display2.lineHeight) / 2 + Display2.lineSpacing / 2, 6);
                  if(cursorFrame % 1 > 0) {
                     ++cursorFrame;
                  } else {
                     cursorBlink = false;
                     resetMenuAnimCounter();
                  }
               }
            }
         }

         arrowWidth = iconAtlas.getFrameWidth(65) + 4;
         arrowHeight = iconAtlas.getFrameHeight(65) + 4;
         // With a title the up arrow sits below the title row. Both arrows get touch regions 8
         // pixels larger than the frame: id 0 for up and id 1 for down.
         if(upArrowY != -1) {
            if(title != null && title.length() > 0) {
               iconAtlas.paintFrame(g, 65, x + width / 2, y + rowHeight, 17);
               Formulas.addTouchRegion(0, x + width / 2 - arrowWidth / 2 - 4, y + rowHeight - 6, arrowWidth + 8, arrowHeight + 8);
            } else {
               iconAtlas.paintFrame(g, 65, x + width / 2, y, 17);
               Formulas.addTouchRegion(0, x + width / 2 - arrowWidth / 2 - 4, y - 6, arrowWidth + 8, arrowHeight + 8);
            }
         }

         if(downArrowY != -1) {
            iconAtlas.paintFrame(g, 64, x + width / 2, y + height + 3, 33);
            Formulas.addTouchRegion(1, x + width / 2 - arrowWidth / 2 - 4, y + height - 3, arrowWidth + 8, arrowHeight + 8);
         }

         // Restores the full-screen clip so later drawing is not cut to the menu.
         g.setClip(0, 0, screenWidth, screenHeight);
      }

      Formulas.drawPageArrows(g, false, true);
   }

   /**
    * Rolls each chance table row on its own, so any number of entries, including none, can appear
    * in the result.
    */
   public final Vector buildSkillList(int effectIndex) {
      try {
         Vector result = new Vector();
         Effect effect = sprites[effectIndex];
         int[] picks = new int[effect.chanceTable.length];

         // Each chance table row is {entry index, chance in percent}
         for(int row = 0; row < effect.chanceTable.length; ++row) {
            // An entry is kept when a roll from 1 to 100 is at or below its chance: a chance of 30
            // keeps it for rolls 1 to 30.
            int roll = randomRange(1, 100);
            if(roll <= effect.chanceTable[row][1]) {
               picks[row] = effect.chanceTable[row][0];
            } else {
               picks[row] = -1;
            }
         }

         // The table starts with a one-byte count, then that many records read by
         // CharacterData.readFrom. A missing "m.d" entry makes the stream constructor throw, which
         // is passed to rethrow.
         DataInputStream input = new DataInputStream(new ByteArrayInputStream((byte[])itemTable.get("m.d")));
         CharacterData[] entries = new CharacterData[input.readByte()];

         for(int entry = 0; entry < entries.length; ++entry) {
            entries[entry] = new CharacterData();
            entries[entry].quantity = 1;
            entries[entry].readFrom(input);
            // Ids pack the map id above a 1-based entry number: map 3, entry 0 gives 3 << 4 | 1 =
            // 49.
            entries[entry].id = (short)(currentMapId << 4 | entry + 1);
         }

         // Picks hold indexes into the parsed entries, so two rows naming the same index add the
         // same object twice.
         for(int row = 0; row < picks.length; ++row) {
            if(picks[row] >= 0) {
               entries[picks[row]].category = (byte)picks[row];
               result.addElement(entries[picks[row]]);
            }
         }

         return result;
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   /**
    * Reads the text and channel only when the current screen is a Form and chatMode is one of two
    * chat modes; field 0 must be a TextField and field 1 a ChoiceGroup.
    */
   public final void consumeChatInput() {
      if(chatInputPending) {
         Displayable current;
         if((current = display.getCurrent()) instanceof Form) {
            Form form = (Form)current;
            if(Display2.chatMode != null && (Display2.chatMode.equals("发起聊天") || Display2.chatMode.equals("回复密聊"))) {
               String text = ((TextField)form.get(0)).getString().trim();
               ChoiceGroup channels = (ChoiceGroup)form.get(1);
               chatInput = text;
               chatChannel = channels.getSelectedIndex();
            }
         }

         // Cleared on every path, so input not read now is not read on a later call.
         chatInputPending = false;
      }

   }

   public final void hideNotify() {
   }

   /**
    * Removes only the first queued action of type 14 and then stops; the loop does not go on after
    * a removal.
    */
   public final void showNotify() {
      if(forcedRefresh > -1) {
         // No "press any key" panel waits in this state, so showing the canvas again resumes.
         paused = false;
         for(int index = 0; index < QueuedAction.queue.size(); ++index) {
            QueuedAction action;
            if((action = (QueuedAction)QueuedAction.queue.elementAt(index)).type == 14) {
               QueuedAction.remove(action);
               return;
            }
         }
      }

   }

   /**
    * Queues a confirm with a target position, or a message when the position check passes and the
    * player has no card item. A position outside the map sends the player to the default spot.
    */
   public static final void autoMoveToTarget() {
      if(!(player == null) && activeLayer > 0) {
         String waitMessage = "正在计算位置，请稍后......";
         if(player.getTileX() <= mapWidth && player.getTileY() <= mapHeight && player.x >= 0 && player.y >= 0) {
            if(isPathBlocked(player.x, player.y)) {
               if(player.cardItem != null) {
                  QueuedAction.pushTimedJump(4000, activeLayer, player.getTileX(), player.getTileY(), waitMessage);
               } else {
                  QueuedAction.pushMessage("您没有卡死", (byte)1);
               }
            } else {
               // Look for a nearby tile to send the player to; otherwise fall back to the map's default point
               boolean found = false;
               // Tile coordinates are turned back into pixels with tileShiftX and tileShiftY
               // before isPathBlocked is asked about them.
               short tileX = player.getTileX();
               short tileY = player.getTileY();
               int targetX = tileX;
               int targetY = tileY;

               // Both distances must reach the radius, so only the four corners of each ring are
               // tested: radius 1 tries (tileX ± 1, tileY ± 1), up to radius 4. Breaking out keeps
               // targetX and targetY on the first match.
               search:
               for(int radius = 1; radius < 5; ++radius) {
                  for(targetX = tileX - radius; targetX <= tileX + radius; ++targetX) {
                     for(targetY = tileY - radius; targetY <= tileY + radius; ++targetY) {
                        if(Math.abs(targetX - tileX) >= radius && Math.abs(targetY - tileY) >= radius && isPathBlocked(targetX << tileShiftX, targetY << tileShiftY)) {
                           found = true;
                           break search;
                        }
                     }
                  }
               }

               if(found) {
                  QueuedAction.pushTimedJump(4000, activeLayer, targetX, targetY, waitMessage);
               } else {
                  // The default target packs the map id with the low four bits of
                  // defaultDirection: map 5 and direction 2 give 5 << 4 | 2 = 82.
                  QueuedAction.pushTimedJump(4000, (short)(currentMapId << 4 | defaultDirection & 0xf), defaultX, defaultY, waitMessage);
               }
            }
         } else {
            QueuedAction.pushTimedJump(4000, (short)(currentMapId << 4 | defaultDirection & 0xf), defaultX, defaultY, waitMessage);
         }
      }

   }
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
                                                                    // player's sprite

    /**
     * Calls testMove once for each i from 0 to 3, using the offsets chosen by the switch and a box
     * one tile high above (x, y), and stops at the first blocking result.
     */
    public final static boolean isPathBlocked(int x, int y) {
        boolean result = false;
        // try each direction; a result above 1 counts as blocked
		for (int i = 0; i <= 3; i++) {
            int dx = 0;
            int dy = 0;
			switch (i) {
				case 0: {
					dx = 0;
					dy = -PathSprite.stepSize;
					break;
				}
				case 2: {
					dx = -PathSprite.stepSize;
					dy = 0;
					break;
				}
				case 3: {
					dx = PathSprite.stepSize;
					dy = 0;			
					break;
				}
				case 1: {
					dx = 0;
					dy = PathSprite.stepSize;
					break;
				}
				default:
					break;
			}
                    int nextPosition;            
			if ((nextPosition = instance.testMove(dx + x, dy + y - tileHeight, player.getBoxWidth(), tileHeight, i, PathSprite.stepSize, x, y - tileHeight)) > 1) {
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
        int cx = player.x - viewX;
        int cy = player.y - viewY;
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
        if ((temp = findPath(player.x, player.y, x, y)) != null) {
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
        int highSet = 0;
        int lowSet = 0;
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
                        highSet = (((result & 0xff) >> 6) + 1);
                        lowSet = ((((result & 0xff) >> 4) & 3) + 1);
                        result &= 0xf;
                        result = (result - 1);
                        if (result >= 0) {
                            highSet = tileLookup[highSet];
                            lowSet = tileLookup[lowSet];
                        }
                        // A low nibble of 0 means no tile, and tile 0 of baseTileSet is tested
                        // instead. When the two looked-up sets differ, the set from bits 4–5
                        // decides.
                        if (result < 0) {
                            if (!isTileSolid(tileSetIndex, 0)) {
                                isSolid = true;
                            }
                        } else if (lowSet != highSet) {
                            if (!isTileSolid((byte) lowSet, result)) {
                                isSolid = true;
                            }
                        } else if (!isTileSolid((byte) highSet, result)) {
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
        int lastDx;
        lastDx = 0;
        int lastDy = 0;
        // keep only the cells where the direction changes
        for (int i = 0; i < path.length - 1; i++) {
            int dx = path[i][0] - path[i
                    + 1][0];
            int dy = path[i][1] - path[i
                    + 1][1];
            if (dx != lastDx || dy != lastDy) {
                lastDx = dx;
                lastDy = dy;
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
            short[] cell = (short[]) vector.elementAt(i);
            cell[0] = (short) (cell[0] * cellWidthScaled
                    + (cellWidthScaled / 2));
            cell[1] = (short) (cell[1] * cellHeightScaled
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
                    imageCacheThread.addEntry(4, monsters[i].id,
                            monsters[i].imageData, monsters[i].frame);
                } else if (monsters[i].frame != effectSprites[0]) {
                    imageCacheThread.addEntry(0,
                            monsters[i].id, monsters[i].imageData,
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
                            imageCacheThread.addEntry(4, monsters[j].id,
                                    monsters[j].imageData, dropItems[i]);
                        }
                    }
                }
            }
            if (sprites != null) {
                for (int i = sprites.length - 1; i >= 0; i -= 1) {
                    if (sprites[i].frame != effectSprites[3]) {
                        imageCacheThread.addEntry(3, sprites[i].id,
                                sprites[i].imageData, sprites[i].frame);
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
                storeChunk(packet.id, packet.frameSet, packet.bytes);
                return;
            }
            case 4: {
                appendChunk(packet.id, packet.frameSet, packet.bytes);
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

    // ---- added for the network area
    /**
     * A received message from the inbox: the notice -1 (byte level, text; e.g. a request timeout)
     * is shown as a timed message, an information answer (101) and the item message (33) go to
     * the items, everything else goes to handlePacket.
     */
    public static final void handleMessage(MessageWriter message) {
        if (message.type == -1) {
            byte level = message.readByte();
            QueuedAction.pushMessage(message.readUTF(), level);
            return;
        }
        if (message.type == 101) {
            handleInfoReply(message);
            return;
        }
        if (message.type == 33) {
            GameItem.applyHeld(hero.stats, message);
            return;
        }
        handlePacket(message);
    }

    /**
     * The answer to an information request (101) carries the request's id, which is looked up
     * where the request put it: GameItem.pendingItems (body: an item record as GameItem.fromBytes
     * reads it, whose description replaces the loading text) or SkillData.pendingRequests (body:
     * the skill text, stored in the description cache).
     */
    public static final void handleInfoReply(MessageWriter message) {
        GameItem item = GameItem.removePending(message.requestId);
        if (item != null) {
            item.description = GameItem.fromBytes(message.readBytes()).description;
        } else if (SkillData.pendingRequests.containsKey(new Integer(message.requestId))) {
            int key = SkillData.takePendingValue(message.requestId);
            SkillData.storeDescription(key >> 8, key & 0xFF, message.readUTF());
            SkillData.requestPending = false;
        }
    }

    /** The five-argument send form: same as sendPacketAt. */
    public static final int sendPacket(short command, Object[] args, boolean delayed, long sendTime, boolean reliable) {
        return sendPacketAt(command, args, delayed, sendTime, reliable);
    }

    /** Same as the four-argument sendPacket: sends now and returns the request id, or -1. */
    public static final int sendRequest(short command, Object[] args, boolean delayed, boolean reliable) {
        return sendPacket(command, args, delayed, reliable);
    }

    /** Reports the player's status (message 12); same as sendPosition. */
    public static final int sendStatus() {
        return sendPosition();
    }

    /**
     * Runs before a trigger report (258) is built; like the flag upload, it clears the busy mark.
     */
    public static final void beginRequest() {
        Display2.busy = false;
    }

    /** Same as beginRequest. */
    public static final void prepareSend() {
        beginRequest();
    }

    /**
     * Asks for a party member on another map. No message for it is in the code: the member's
     * state comes with the unit updates (12) the server pushes, so nothing is sent here.
     */
    public static final void requestMemberInfo(int memberId) {
    }

    // ---- added for the social area (party, chat)

    /** Player a line of message 72 is whispered to (its name field); the chat form sets it. */
    public static String whisperName = "";

    /**
     * The party state the server sends (message 44, its answer to 41 and 44): int party id (-1:
     * none), int leader id, byte this player's follow mode (0 alone, 1 following), byte count,
     * then per member, leader first, a full unit record (TextSource.applyMessage) and a boolean
     * following. In a party the game runs in auto mode; the leader in manual mode.
     */
    public static final void applyParty(MessageWriter msg) throws IOException {
        int id = msg.readInt();
        int leaderId = msg.readInt();
        byte mode = msg.readByte();
        if (id == -1) {
            if (autoMode) {
                resetInput();
            }
            return;
        }
        partyId = id;
        partyLeaderId = leaderId;
        autoMode = true;
        manualMode = leaderId == player.teamId;
        followMode = mode;
        Hashtable listed = new Hashtable();
        for (int count = msg.readByte(); count > 0; count--) {
            TextSource member = new TextSource((byte) 1);
            member.applyMessage(msg);
            member.mapId = (short) (member.targetLayer >> 4);
            member.following = msg.readBoolean();
            listed.put(new Integer(member.memberId), member);
            updatePartyMember(member);
        }
        for (int index = activeList.size() - 1; index >= 0; index--) {
            int memberId = ((TextSource) activeList.elementAt(index)).memberId;
            if (!listed.containsKey(new Integer(memberId))) {
                removePartyMember(memberId);
            }
        }
    }

    /**
     * A chat line the server relays (message 72): the fields of ChatMessage in its constructor's
     * order (int channel, int sender id, sender name, int other player's id, name, text). Channel
     * -1 is a notice: it also shows on the notice line and in the top banner.
     */
    public static final void receiveChat(MessageWriter msg) {
        ChatMessage line = new ChatMessage(msg.readInt(), msg.readInt(), msg.readString(), msg.readInt(), msg.readString(), msg.readString());
        if (line.channel < 0) {
            ChatMessage.show(line.text);
            ChatMessage.addBanner(line.text);
        } else {
            ChatMessage.post(line);
        }
    }

    // ---- added for the graphics area

    /** The hw_map_ui icon atlas under the name the chat panel uses; the same Sprite as iconAtlas. */
    public static Sprite iconSet;

    // rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // the same, under the names the map loaders and buildSkillList use
    private static RuntimeException rethrow$(Throwable thrown) {
        return rethrowUnchecked(thrown);
    }

    private static RuntimeException rethrow(Throwable thrown) {
        return rethrowUnchecked(thrown);
    }

    // ---- names the callers use for graphics members above

    /** Finds a sheet of the loaded map package by its ".p" name. */
    public static final Sprite findTileset(String name) {
        return findSpriteSheet(name);
    }

    public static final Sprite loadTileset(String name, boolean cache) {
        return loadSpriteSheet(name, cache);
    }

    public static final Sprite loadSprite(String name, boolean cache) {
        return loadSpriteSheet(name, cache);
    }

    /** True when the cell of the sheet can be walked on. */
    private static boolean isWalkable(byte sheetIndex, int cell) {
        return isCellClear(sheetIndex, cell);
    }

    /** True when the cell of the sheet can be walked on, as isWalkable. */
    private static boolean isTileSolid(byte sheetIndex, int cell) {
        return isCellClear(sheetIndex, cell);
    }

    /** Opens an entry of the loaded map package, e.g. "map_0.m". */
    public static final InputStream openResourceStream(String name) {
        return openResource(name);
    }

    public static final byte[] readAll(InputStream stream) {
        return readAllBytes(stream);
    }

    public static final byte[] readRecord(String storeName) {
        return loadRecord(storeName);
    }

    public static final boolean writeRecord(String storeName, byte[] data) {
        return saveRecord(storeName, data);
    }

    public static final int dropFrameIndex(int effectType) {
        return getFrameOffset(effectType);
    }

    private static boolean rectsIntersect(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        return rectsOverlap(x1, y1, w1, h1, x2, y2, w2, h2);
    }

    /** Sorts the 4-short draw records into drawing order. */
    private void sortRecords(short[] records, int length) {
        sortEntries(records, length);
    }

    private int compareEntries(short[] record1, short[] record2) {
        return compareDrawOrder(record1, record2);
    }

    private void paintMapRegion(Graphics g, int startX, int startY, int endX, int endY, int shiftX, int shiftY) {
        drawTileRegion(g, startX, startY, endX, endY, shiftX, shiftY);
    }

    /**
     * Reads the map file "map_<layer>.m" of the package loadPackage just stored and places the
     * player at x, y (tiles when inTiles, else pixels). The package's default spot is also the
     * fallback of autoMoveToTarget; a target of -1, -1 places the player there.
     */
    public static final void enterMap(byte layer, short x, short y, boolean inTiles, boolean loadQuest) {
        defaultX = package_defaultX;
        defaultY = package_defaultY;
        defaultDirection = package_layerFlag;
        if (x < 0 && y < 0) {
            loadStage(layer, defaultX, defaultY, true, loadQuest);
        } else {
            loadStage(layer, x, y, inTiles, loadQuest);
        }
    }

    public static final void setActorLayers(short defId, Frame frame, byte[][][] layers) {
        setActorScript(defId, frame, layers);
    }

    /**
     * A decoded image of resource sub type 3 or 8 (PacketWorker): cached as group 3 and given to
     * the effects and pending actors of that type.
     */
    public static final void storeChunk(short id, Frame frame, byte[] data) {
        imageCacheThread.addImage(3, id, data, frame);
        setActorImage(id, frame, data);
    }

    /**
     * A decoded image of resource sub type 4 (PacketWorker): cached as group 4 and given to the
     * monsters and drops of that sprite id.
     */
    public static final void appendChunk(short id, Frame frame, byte[] data) {
        imageCacheThread.addImage(4, id, data, frame);
        setSpriteImage(id, frame, data);
    }

    // ---- added for the entity area

    /** A jump of the player re-centres the view on the new position. */
    public static final void refreshMap() {
        updateCamera();
    }

    /** Without a text, every message of the rotation is removed. */
    public static final void removeSystemMessage() {
        systemMessages.removeAllElements();
        nextMessage = null;
    }

    /** The longer form of drawText: anchor, text colour and outline colour, as drawStyledString. */
    public static final void drawText(Graphics g, String text, int x, int y, int anchor, int color, int outlineColor) {
        drawStyledString(g, text, x, y, anchor, color, outlineColor);
    }

    /** Set when the skill records are loaded; a skill text request clears it. */
    public static boolean needsRefresh;

    public static final void onRecordsLoaded() {
        needsRefresh = true;
    }

    /** The cost of an amount of a kind: amounts are plain counts here, so it is the amount. */
    public static final int getCostOf(int type, int amount) {
        return amount;
    }

    /** The player under the name the item code uses (hero.stats is its record). */
    public static PathSprite hero;

    /** Names the walking, stuck-check and tap code use for moveDistance. */
    public final int freeDistance(int x, int y, int width, int height, int direction, int distance, int moverX, int moverY) {
        return moveDistance(x, y, width, height, direction, distance, moverX, moverY);
    }

    public final int testMove(int x, int y, int width, int height, int direction, int distance, int moverX, int moverY) {
        return moveDistance(x, y, width, height, direction, distance, moverX, moverY);
    }

    public final int clampMoveDistance(int x, int y, int width, int height, int direction, int distance, int moverX, int moverY) {
        return moveDistance(x, y, width, height, direction, distance, moverX, moverY);
    }

    /** Names the unit sync code uses for the party and mission lookups. */
    public static final TextSource findUnitById(int memberId) {
        return findPartyMember(memberId);
    }

    public static final TextSource getUnitFromMap(int unitId) {
        return getActor(unitId);
    }

    public static final void addActor(TextSource unit, boolean preserveState) {
        addUnitSnapshot(unit, preserveState);
    }

    public static final void clearUnits() {
        clearPartyMembers();
    }

    public static final Mission findEntry(int npcId) {
        return findSprite(npcId);
    }

    public static final Objective findSetupAction(short taskId, boolean includeActive) {
        return findTask(taskId, includeActive);
    }

    /**
     * Puts a unit on another layer at the point: its layer, and its map and position through
     * moveMember.
     */
    public static final void moveUnit(TextSource unit, short layer, int x, int y, byte direction) {
        unit.targetLayer = layer;
        moveMember(unit, (short) (layer >> 4), x, y, direction);
    }

    /** moveUnit for every following party entry. */
    public static final void moveAllUnits(short layer, int x, int y, byte direction) {
        for (int index = 0; index < activeList.size(); index++) {
            TextSource member;
            if ((member = (TextSource) activeList.elementAt(index)).following) {
                moveUnit(member, layer, x, y, direction);
            }
        }
    }

    // ---- added for the UI area
    /** Horizontal scroll of text too wide for its box (Formulas.drawClippedText); scrollStep is its step. */
    public static int textScrollOffset;
    /** Narrowest width of a panel drawOptionMenu centres for x -2 (the NPC text); 0 sets no minimum. */
    public static int minWidth;

    // -- the action queue (QueuedAction) and the pause

    /**
     * Text width, plus the 8 px margin, that queued panels wrap to; the constructor sets it to
     * maxTextWidth.
     */
    public static int dialogWidth;
    /**
     * Id of the open numbered dialog (QueuedAction type 3), or -1; dialogResult is -2 while it
     * waits and the chosen option plus 1 afterwards.
     */
    public static int activeDialogId = -1;
    public static int dialogResult;
    /**
     * gameMode 1 makes the battle-entry action (type 5) open a camp point's battle without
     * preparing a fresh one; sceneChanging is set once the battle UI is open.
     */
    public static int gameMode;
    public static boolean sceneChanging;
    /**
     * Rewards waiting for the rewards panel (type 4), which hands them to Display2.showRewards and
     * clears hasRewards.
     */
    public static Vector rewardQueue = new Vector();
    public static boolean hasRewards;
    /**
     * Confirming an NPC talk prompt (type 6) copies a nonzero pendingTimestamp to savedTimestamp.
     */
    public static long pendingTimestamp;
    public static long savedTimestamp;
    /**
     * The resource being gathered (types 7 and 9): its dropChances id, whether it needs the mini
     * game, and whether the server has started the gather (the reply to 95).
     */
    public static int gatherTargetId;
    public static boolean gatherNeedsGame;
    public static boolean gatherStarted;
    /**
     * The input form (type 12) waits until its command listener stores the text in inputText and
     * sets inputDone.
     */
    public static boolean inputDone;
    public static String inputText;
    /**
     * Cleared when the NPC task list (type 16) closes; selectedTaskId is the task picked in it.
     */
    public static boolean npcMenuOpen;
    public static int selectedTaskId;

    /**
     * Called by WuLin2MIDLet.pauseApp: the world is hidden and status 18 reported until the key
     * that ends the "按任意键继续" panel (type 14), or showNotify when none waits, clears paused.
     */
    public static final void pause() {
        paused = true;
    }

    /**
     * Called by WuLin2MIDLet.destroyApp, which has set Display2.exiting and cleared started, so
     * run() ends; the PacketSender stops once it is no longer Display2.sender.
     */
    public static final void shutdown() {
        Display2.sender = null;
    }

    /** Same as hasKeyInput. */
    public static final boolean anyKeyPressed() {
        return hasKeyInput();
    }

    /**
     * Same as addTask: false when 20 tasks are already held. A task not held before asks the
     * server for its script (11 sub 2), whose answer posts "接受任务".
     */
    public static final boolean acceptTask(int taskId, String name, boolean append) {
        boolean held = taskSlot((short) taskId) != -1;
        if (!addTask(taskId, name, append)) {
            return false;
        }
        if (!held) {
            requestPurchase((short) taskId);
        }
        return true;
    }

    /** Index of the task in activeTasks, or -1. */
    public static final int taskSlot(short taskId) {
        for (int index = 0; index < activeTasks.size(); index++) {
            if (((Objective) activeTasks.elementAt(index)).taskId == taskId) {
                return index;
            }
        }
        return -1;
    }

    /** Bounds of a dropChances row (a resource); same as getHitBox. */
    public static final int[] resourceBounds(int index) {
        return getHitBox(index);
    }

    /** Drops the per-map data before a map jump loads the next map; same as clearCaches. */
    public static final void prepareMapChange() {
        clearCaches();
    }

    /** Forgets the NPC the player was walking to, as setScreen does for a battle. */
    public static final void clearTarget() {
        player.targetNpc = null;
    }

    /**
     * The stuck-recovery wait (type 15) asked the leader twice to let the player act alone and is
     * still held in the party: leave it, so the jump can go ahead.
     */
    public final void handleTimeout() {
        leaveParty();
    }

    // -- the frame steps update() calls

    /**
     * First step of every frame, screen or not: hands the frames PacketWorker has decoded to
     * handleMessage(FrameChunk) in arrival order.
     */
    public static final void processTasks() {
        synchronized (PacketWorker.decodedPackets) {
            while (PacketWorker.decodedPackets.size() > 0) {
                FrameChunk chunk = (FrameChunk) PacketWorker.decodedPackets.elementAt(0);
                PacketWorker.decodedPackets.removeElementAt(0);
                handleMessage(chunk);
            }
        }
    }

    /** A hint is a system message keyed by its text; same as addSystemMessage. */
    public static final void showHint(String text) {
        addSystemMessage(text);
    }

    public static final void hideHint(String text) {
        removeSystemMessage(text);
    }

    /**
     * Skipped while the queue head only stops movement: the key and touch commands and the
     * player's own walking (updateQuickMenu).
     */
    public final void handleMovement() {
        updateQuickMenu();
    }

    /** In a party the followers walk after the member ahead of them (updateFollowers). */
    public final void autoFight() {
        updateFollowers();
    }

    /** The HUD strips: chat lines, banner and system messages. */
    public final void updateEffects() {
        updateFlash();
        updateScroll();
        updateMessageScroll();
    }

    /** When the player walks on his own: doors under the player. */
    public final void processManualInput() {
        updateDoors();
    }

    /**
     * Camp points of the draw list (kind-3 records: shown and in view) that the player steps onto
     * queue their battle entry (QueuedAction type 5): as isBlocked tests a drop point, the point's
     * tile overlaps the player's box 0 but not box 1, the box before this update, so standing on
     * the point after its battle does not open it again.
     */
    public final void processCombat() {
        if (drawCommands == null) {
            return;
        }
        int[] body = player.getBounds(0);
        int[] before = player.getBounds(1);
        for (int i = 0; i < bufferSize; i += 4) {
            if (drawCommands[i] == 3) {
                Effect point = sprites[drawCommands[i + 1]];
                if (rectsOverlap(point.posX, point.posY, tileWidth, tileHeight, body[0], body[1], body[2], body[3])
                        && !rectsOverlap(point.posX, point.posY, tileWidth, tileHeight, before[0], before[1], before[2], before[3])) {
                    QueuedAction.pushBattleEntry(point.index);
                }
            }
        }
    }

    /**
     * With the queue empty, the draw list's NPC records (talk prompt or target) and resource
     * records (gather prompt); each would otherwise queue its prompt again every frame.
     */
    public final void processQueuedCommands() {
        if (QueuedAction.queue.size() == 0) {
            runDialogEvents();
            runExitEvents();
        }
    }

    /**
     * Places the HUD rows on the ones layoutBars stacked: the chat panel from chatTop down to the
     * shortcut bar, the banner on the notice line and the location box on the hint line.
     */
    public final void refreshLayout() {
        bottomLimit = shortcutBarTop;
        bottomBarY = chatTop;
        bannerY = noticeTop;
        locationY = hintTop;
    }

    /** Last step of every frame: installs the screen ChatPanel asked to switch to. */
    public static final void refreshMenus() {
        if (screenChangePending) {
            screenChangePending = false;
            setScreen(nextScreen);
        }
    }

    /** The bottom rows are laid out for the shortcut bar while paintHud draws it. */
    public final boolean showsShortcuts() {
        return isInputEnabled();
    }

    // -- ChatPanel

    /**
     * A switch ChatPanel defers to the end of the frame: refreshMenus installs nextScreen.
     * pendingChannel is the channel the chat form opens on.
     */
    public static boolean screenChangePending;
    public static Display2 nextScreen;
    public static int pendingChannel;
    /** Player ids (Integer keys) on the friend list and the block list. */
    public static Hashtable friends = new Hashtable();
    public static Hashtable blocked = new Hashtable();

    /** Same as setScreen. */
    public static final void setDisplay(Display2 screen) {
        setScreen(screen);
    }

    /** Drops the keys that closed a panel, so they do not reach the world. */
    public static final void resetUi() {
        clearKeyState();
    }

    // -- text drawing, as drawStyledString with a black outline

    public static final void drawTextBox(Graphics g, String text, int x, int y, int anchor, int color) {
        drawStyledString(g, text, x, y, anchor, color, 0);
    }

    public static final void drawHighlightText(Graphics g, String text, int x, int y, int anchor, int color) {
        drawStyledString(g, text, x, y, anchor, color, 0);
    }

    public static final void drawOutlinedText(Graphics g, String text, int x, int y, int anchor, int color, int outlineColor) {
        drawStyledString(g, text, x, y, anchor, color, outlineColor);
    }

    // -- read by PathSprite

    /**
     * Action code of the last flagged waypoint the player reached; a direction press sets it to 0.
     */
    public static int actionId;
    /** Name labels: 0 shows the title, 1 the alias, other values nothing more. */
    public static int labelMode;
    /** Shows the bobbing marker over the player's name; controlMode 1 stops walking without it. */
    public static boolean showMarker;
    public static int controlMode;
}
