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
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Each constructed canvas overwrites the static instance field, so loadResource uses the last one
 * built; nearly all other state is static and shared by every caller.
 */
public final class GameState extends GameCanvas implements Runnable {
    public long elapsedTime;
    public static boolean doubleTapFlag = false;
    public static boolean paused = false;
    public static int pendingAction = 0;
    public static GameState instance;
    public static Display display;
    public static Display2 connection;
    public static Display2 startScreen;
    public static Display2 currentScreen = null;
    public static boolean screenReady = false;
    public static Vector pendingEffects = new Vector();
    public static Vector badgeIds = new Vector();
    private static boolean suspended;
    public static long frameTime;
    public static short rawWidth;
    public static short rawHeight;
    private static short shortState;
    public static long lastUpdateTime;
    public static FlagStore flagStore;
    /**
     * Maps a resource name, without the leading slash, to its bytes; loadResource fills it unless
     * the caller asked for removal.
     */
    public static Hashtable resourceCache = new Hashtable();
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
    private static int idleCounter = 0;
    private static short[][] spawnEntries;
    private static int scrollX;
    private static int scrollY;
    private static int scrollStep;
    private static int loadRadius = 1000;
    private static int tileCols;
    private static int tileRows;
    private static byte[] mapBytes;
    /**
     * Starts at -1; restoreMember and updateFollowers compare party entries' mapId against it.
     */
    public static short currentMapId = -1;
    public static String locationLabel = "";
    public static short previousMapId = -1;
    private static byte mapType = -1;
    public static byte sceneStyle = -1;
    public static byte musicTrack = -1;
    public static byte sceneMode = -1;
    private static byte flagByte = 0;
    private static short[][] npcSpawns = (short[][]) null;
    public static Mission[] monsters = null;
    public static Effect[] sprites = null;
    public static Hashtable imageCache = new Hashtable();
    private static Hashtable npcById = new Hashtable();
    private static short[][] triggers = (short[][]) null;
    private static String[] doorLabels = null;
    public static int selectedTarget = -1;
    public static int targetIndex = -1;
    public static boolean dialogOpen = false;
    private static int tickCounter = 0;
    public static boolean chatInputPending = false;
    public static String chatInput = null;
    /**
     * Both label arrays hold twelve entries, with empty strings in unused positions, so one index
     * points to the same slot in either array.
     */
    public static final String[] menuLabelsChinese = new String[] { "发起聊天", "打开菜单", "", "周围玩家", "", "休息", "",
            "地图开关", "", "改变称号", "回复密聊", "聊天记录" };
    public static final String[] menuLabels = new String[] { "发起聊天", "背包", "", "", "", "", "", "地图开关", "",
            "改变称号", "回复密聊", "聊天记录" };
    public static int[][] dropChances = (int[][]) null;
    public static String[] itemNames = null;
    public static Frame[] dropItems = null;
    private static short[] rowOffsets = null;
    private static short[] columnOffsets = null;
    private static int bufferSize = 0;
    private static byte[] neighbourMaskTable = new byte[] { -1, 9, 11, 1, 10, 3, -1, 5, 12, -1, 4, 7, 2, 6, 8, 0 };
    private static int[] shellGaps = new int[] { 1, 4, 10, 23, 57, 132, 301, 701, 1577, 3548, 7983, 17961, 40412, 90927,
            204585, 460316, 1035711, 2330349 };
    public static boolean firstFrame = true;
    private static boolean needsLayout = true;
    public static Image mapImage;
    private static Graphics bufferGraphics;
    private static int lastViewX;
    private static int lastViewY;
    private static int cacheLeft;
    private static int cacheTop;
    private static int cacheTilesX;
    private static int cacheTilesY;
    private static int viewLimitX;
    private static int viewLimitY;
    private static int bufferWidth;
    private static int bufferHeight;
    private static Hashtable cachedValues = new Hashtable();
    private static Hashtable nameCache = new Hashtable();
    private static Hashtable scriptCache = new Hashtable();
    public static Hashtable itemTable = new Hashtable();
    public static Sprite[] tileSprites;
    public static String[] tileNames;
    private static Sprite[] effectSheets = null;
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
    public static int animFrame = -1;
    public static int cursorX;
    public static int cursorY;
    public static boolean moveRequested;
    public static Frame helpTemplate;
    public static Frame taskHelpTemplate;
    /**
     * Maps an Integer member id to the visible actor; getActor reads it, and syncPartyActors
     * clears it before adding actors again.
     */
    public static Hashtable unitMap = new Hashtable();
    public static Vector activeActors = new Vector();
    public static Hashtable offlineInfo = new Hashtable();
    public static Hashtable chatHistory = new Hashtable();
    public static boolean repaintNeeded = false;
    public static Frame doorSprite = null;
    public static Frame npcRingTemplate = null;
    public static Frame roleShengjiTemplate;
    public static Image[] loadingImages = null;
    public static int hudRows = 0;
    public static String currentMessage;
    public static int currentMessageX;
    public static int currentMessageY;
    public static String pendingText;
    public static int nextMessageX;
    public static int nextMessageY;
    public static int messageIndex = 0;
    public static int clipStartX;
    public static byte[] levelWeights = new byte[] { 1, 1, 1, 2, 2, 2, 2, 2 };
    public static byte[] attributeWeights = new byte[] { 3, 7, 8, 5, 15, 13, 4, 9 };
    public static Vector pendingDeletes;
    public static Vector pendingLeaves;
    public static int selectedShortcutSlot;
    public static Vector activeTasks;
    public static int maxTextWidth;
    public static long eventFlags;
    public static long keyStatePrev;
    public static long lastTick;
    public static boolean flagEnabled;
    public static LcgRandom rng;
    public static boolean autoMode;
    public static boolean manualMode;
    public static byte followMode;
    public static int partyId;
    public static int partyLeaderId;
    /**
     * Ordered party entries; updateFollowers treats index 0 as the leader, and reorderParty never
     * moves the first entry.
     */
    public static Vector activeList;
    public static MessageWriter messageWriter;
    public static ImageCacheThread effects2;
    public static int lastEventIndex;
    public long lastInputTime = 0L;
    public boolean lightsOn = false;
    public static byte tileSetKind;
    private static long lastSaveTime;
    public long lastInputTime2;
    public boolean flashing;
    public int flashOffset;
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
    public static byte tileSetKind2;
    private static TextSource heroSprite;
    public static int forcedRefresh;
    public static short scrollMinX;
    public static short scrollMinY;
    public static int hudTimer;
    public static int hudPhase;
    public static boolean debugMode;
    public static int cursorFrame;
    public static byte pressDirection;
    public static int hudState;
    public static int[] hudIndices;
    public static int[] hudValues;
    public static int cellWidthScaled;
    public static int cellHeightScaled;
    private static int gridWidth;
    private static int gridHeight;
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
        GameState.tileSetKind2 = -1;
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
            existing.actor = source.actor;
            existing.sprite2 = source.sprite2;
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
            target.actor = source.actor;
            Frame frame = target.actor;
            target.actor.frameTimer = 0;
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
     * Sets map, position and facing, and clears the path. sprite2 coordinates are narrowed to
     * short and updated only for members other than the player, so the player's sprite2 keeps its
     * position.
     */
    public static final void moveMember(TextSource member, short mapId, int x, int y, byte facing) {
        member.mapId = mapId;
        member.x = x;
        member.y = y;
        member.path = null;
        member.facing = facing;
        if (member.sprite2 != null && member.memberId != player.roleId) {
            member.sprite2.x = (short) x;
            member.sprite2.y = (short) y;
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
            if (member.memberId != player.roleId) {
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
     * and facing; the player's sprite2 is not moved.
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
                    if (leader.memberId == player.roleId) {
                        step = player.nextStep();
                        direction = player.tileShiftX;
                    } else {
                        step = leader.nextStep();
                        direction = leader.tileShiftX;
                    }
                    // A null step means the leader has no next step, so the follower stays put
                    // this tick but still becomes the next leader.
                    if (step != null) {
                        if (follower.memberId == player.roleId) {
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
                                follower.y = player.y;
                                player.y = (short) step[1];
                                player.tileShiftX = direction;
                                if (player.dialogOpen != 0) {
                                    player.setAction((byte) 0, direction, false);
                                }
                                player.path = null;
                                // The jump also clears the player's path and the buffered map
                                // image before refreshMap runs.
                                mapImage = null;
                                refreshMap();
                            } else if (player.stepToward(step[0], step[1])) {
                                if (player.dialogOpen != 0) {
                                    player.setAction((byte) 0, direction, false);
                                }
                            } else if (player.dialogOpen != 1) {
                                player.setAction((byte) 1, direction, false);
                            }
                        } else if (follower.stepToward(step[0], step[1])) {
                            if (follower.dialogOpen != 0) {
                                follower.setAction((byte) 0, direction, false);
                            }
                        } else if (follower.dialogOpen != 1) {
                            follower.setAction((byte) 1, direction, false);
                        }
                    }
                    leader = follower;
                } else if (leader.mapId != -1) {
                    moveMember(follower, leader.mapId, leader.x, leader.y, leader.facing);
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
        effects2 = new ImageCacheThread();
        effects2.start();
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
        player.actor = maleSprites[0];
        player.tileShiftX = 3;
        player.setAction(player.dialogOpen, player.tileShiftX, false);
        player.setMode((byte) 0);
        player.x = x;
        player.y = y;
        player.dialogOpen = 0;
        // The HeroData and the player point at each other and share the player's stats object.
        HeroData heroData = new HeroData();
        heroData.mode = 0;
        player.sprite2 = heroData;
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
            Settings.put("hw_map_ui", iconAtlas);
            poundTemplate = new Frame("pound");
            numTemplate = new Frame("num");
            battleUiTemplate = new Frame("battleUI");
            Frame battleMenuFrame = new Frame("b1");
            Settings.put("battlemenu", new Sprite(battleMenuFrame.frameSet, false));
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

}
