/*
 * Runs the client's main loop on a game canvas. run() repeatedly snapshots key input, calls
 * update() to advance either the open screen or the world, pushes changed flags to the server,
 * repaints synchronously and pads each frame to at least 75 ms. Platform key callbacks record
 * presses as bit pairs in eventFlags. The loop copies these into keyStatePrev, so checkKey and
 * checkKeyAction all see one stable view per frame. Almost all state is static and shared by the
 * loop, paint and the screens, and reset() returns it to empty. The send helpers turn typed
 * argument arrays into packets.
 */
package unnamed;

import com.nokia.mid.ui.DeviceControl;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import pip.WuLin2MIDLet;

public final class GameState extends GameCanvas implements Runnable {
    /**
     * Time of the last direction press that counted toward a double tap; keyPressed compares it
     * with lastInputTime.
     */
    public long elapsedTime;
    /**
     * True while the player is sprinting after a double tap; a press of a different direction key
     * clears it.
     */
    public static boolean doubleTapFlag = false;
    public static boolean paused = false;
    public static GameState instance;
    public static Display display;
    /**
     * Screen currently shown over the world; null means the world itself is live and update()
     * simulates it.
     */
    public static Display2 connection;
    public static Display2 startScreen;
    /**
     * Screen that setScreen(null) falls back to.
     */
    public static Display2 currentScreen = null;
    public static boolean gameReady = false;
    public static Vector badgeIds = new Vector();
    /**
     * Set true at the start of each frame. While a screen is open, update() replaces it with
     * Display2.redrawNeeded, and a false value skips this frame's repaint.
     */
    private static boolean needsRedraw;
    /**
     * Duration of the last frame in milliseconds, measured in run(); the timers treat anything
     * below 75 as 75.
     */
    public static long elapsedTime2;
    public static short sceneIndex;
    /**
     * Milliseconds accumulated since the last status send, counted by checkStatusChange.
     */
    private static short syncTimer;
    /**
     * Counts frames, not milliseconds; update() uses its parity to pace the move marker.
     */
    public static long frameTime;
    public static FlagStore flagStore;
    public static Hashtable resourceCache = new Hashtable();
    public static PathSprite player;
    private static byte tileSetIndex;
    public static short mapWidth;
    public static short screenWidth;
    public static short screenHeight;
    public static short cameraY;
    public static Hashtable cachedValues = new Hashtable();
    public static Vector activeTasks = new Vector();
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
    private static byte[][] tileData;
    public static boolean menuVisible = false;
    public static boolean chatVisible = false;
    /**
     * While negative, update() adds one per frame until it reaches zero.
     */
    public static short cooldownTicks = 0;
    private static Image backgroundImage2;
    private static short[][] spawnEntries;
    public static short activeLayer = -1;
    public static short currentMapId = -1;
    private static short[][] npcSpawns = null;
    public static Mission[] monsters = null;
    public static Mob[] mobs = null;
    /**
     * Maps an Integer mob id to its remaining respawn time in milliseconds; see
     * updateRespawnTimers.
     */
    public static Hashtable respawnTimers = new Hashtable();
    private static Hashtable npcById = new Hashtable();
    private static short[][] triggers = null;
    /**
     * Moved into targetIndex at the start of the next update() and then cleared back to -1.
     */
    public static int selectedTarget = -1;
    public static int targetIndex = -1;
    private static int tickCounter = 0;
    public static boolean chatInputPending = false;
    public static int[][] dropChances = null;
    public static String[] itemNames = null;
    public static SkillConfig[] dropItems = null;
    private static short[] drawCommands = null;
    private static int bufferSize = 0;
    public static boolean running2 = true;
    public static Image backgroundImage;
    private static int cacheRight;
    private static int bufferHeight;
    private static int screenOffsetX;
    private static Hashtable nameCache = new Hashtable();
    public static Hashtable itemTable = new Hashtable();
    public static Sprite[] effects;
    private static Sprite[] tileSets = null;
    public static boolean running = true;
    public static SkillConfig actionBar;
    /**
     * Move marker frame: -1 when idle, otherwise 0 to 3.
     */
    public static int animFrame = -1;
    public static boolean moveRequested;
    public static Hashtable unitMap = new Hashtable();
    public static Vector activeActors = new Vector();
    public static Hashtable offlineInfo = new Hashtable();
    public static Hashtable chatHistory = new Hashtable();
    public static boolean repaintNeeded = false;
    // Each key owns a pair of bits: the high bit is held until release,
    // the low bit is cleared after every frame.
    public static long eventFlags;
    /**
     * Copy of eventFlags taken at the start of each frame; all key queries read this copy.
     */
    public static long keyStatePrev;
    public static boolean autoMode;
    public static boolean manualMode;
    public static byte followMode;
    public static int partyId;
    public static int offsetX2;
    public static Vector nearbyUnits;
    /**
     * Key code of the previous direction press, or -999 after a sprint ends.
     */
    public static int lastKey;
    /**
     * GameClock time of the latest key press; paint checks it against a one-minute window.
     */
    public long lastInputTime = 0L;
    public boolean lightsOn = false;
    /**
     * Last screen state reported to the server; -1 means no screen and 10 means a busy dialog.
     */
    public static byte screenKind;
    /**
     * Stays zero until the first periodic save check after the game is ready.
     */
    private static long lastSaveTime;
    public int topY;
    /**
     * Y positions of the bottom UI rows, recomputed bottom-up by layoutBars every frame.
     */
    public int hintTop;
    public int noticeTop;
    public int chatTop;
    public int shortcutBarTop;
    public static int cursorX;
    public static byte pressDirection;
    public static int cursorY;
    public static int cursorFrame;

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
        backgroundImage2 = null;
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
        offsetX2 = -1;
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
                    if (lastKey == keyCode && lastInputTime - elapsedTime < 1000L) {
                        doubleTapFlag = true;
                    }
                    lastKey = keyCode;
                }
                // Updated after either branch, so the one-second window always starts at the
                // latest direction press. Presses at 10000 and 10800 ms start a sprint; presses at
                // 10000 and 11200 ms do not.
                elapsedTime = lastInputTime;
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
            Overlay.initTouchRegions();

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
            if (showWaiting) {
                // Draws a fixed one-entry option box while showWaiting is set.
                Overlay.drawOptionMenu(g, -1, -1, new String[]{"\u8bf7\u7a0d\u5019..."}, null, null, 4);
            }

            Overlay.drawHoveredRegion(g);
            Overlay.buildTouchRegions();

        } catch (Throwable _ex) {
        }
    }

    /**
     * Scales value by the last frame duration, floored at 75 ms, and does the multiplication in
     * long before the cast. Example: value 100 with denominator 1000 gives 12 for a 120 ms frame;
     * a 40 ms frame is treated as 75 and gives 7.
     */
    public static final int scaleByFrameTime(int value, long denominator) {
        long dt = Math.max(elapsedTime2, 75L); // clamp to min 75ms
        return (int) (value * dt / denominator);
    }

    /**
     * Loops while the MIDlet's started flag is set; exitRequested quits the MIDlet from inside the
     * loop.
     */
    public final void run() {
        GameClock.now();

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
                        new Short((short) player.posX),
                        new Short((short) player.posY),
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
                    if (running2 && backgroundImage == null
                        && Display2.active && UiEventSender.isOpen()) {
                        rebuildBuffer();
                    }
                    // serviceRepaints makes paint finish before the frame is timed, so
                    // elapsedTime2 includes drawing.
                    repaint();
                    serviceRepaints();
                }
                frameTime++;
                elapsedTime2 = GameClock.now() - frameStart;

                // Count the timer down by the frame time, at least 75 ms per frame
                if (player != null && player.labelInfo.selectedIndex != -1) {
                    // Example: a value of 200 after frames of 40, 90 and 80 ms drops to 125, 35
                    // and then -45, which is stored as -1.
                    if (elapsedTime2 < 75L) {
                        player.labelInfo.selectedIndex -= 75;
                    } else {
                        player.labelInfo.selectedIndex -= elapsedTime2;
                    }
                    if (player.labelInfo.selectedIndex <= 0) {
                        player.labelInfo.selectedIndex = -1;
                    }
                }
            } catch (Throwable t) {
                // After an error the missing background buffer is still rebuilt and a repaint is
                // requested, but the loop does not wait for it.
                t.printStackTrace();
                if (running2 && backgroundImage == null && Display2.active) {
                    rebuildBuffer();
                }
                repaint();
            } finally {
                // Pads each frame to 75 ms: a 30 ms frame sleeps 45 ms, while a slower one sleeps
                // 1 ms. If the error came before the measurement, the previous frame's
                // elapsedTime2 is used.
                if (elapsedTime2 < 75L) {
                    try {
                        Thread.sleep(75L - elapsedTime2);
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
            player.update(elapsedTime2, this);
            if (monsters != null) {
                for (int i = 0; i < monsters.length; i++) {
                    monsters[i].tick();
                }
            }
            if (mobs != null) {
                for (int i = 0; i < mobs.length; i++) {
                    mobs[i].update(elapsedTime2, this);
                }
            }
            Enumeration units = unitMap.elements();
            while (units.hasMoreElements()) {
                Unit unit = (Unit) units.nextElement();
                unit.update(elapsedTime2, this);
            }
            if (autoMode) {
                autoFight();
            }
            for (int i = 0; i < nearbyUnits.size(); i++) {
                Unit unit = (Unit) nearbyUnits.elementAt(i);
                unit.update(elapsedTime2, this);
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
                    NetMessage message = (NetMessage) NetReceiver.inbox.elementAt(0);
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
        syncTimer = (short) (syncTimer + (elapsedTime2 < 75L ? 75L : elapsedTime2));
        if (syncTimer > 10000) {
            changed = true;
        } else {
            int range = PathSprite.stepSize * 10;
            if (Math.abs(player.syncedX - player.posX) > range || Math.abs(player.syncedY - player.posY) > range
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
                new Short((short) player.posX),
                new Short((short) player.posY),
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
                long dt = elapsedTime2 < 75L ? 75L : elapsedTime2;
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
     * Writes one int after the builder's header, sends the packet unreliably and returns its id,
     * or -1 when writing fails.
     */
    public static final int sendRequest(PacketBuilder builder, byte type, int code, int value) {
        int id = -1;
        try {
            Packet packet = builder.create(type, code);
            packet.write(value);
            packet.finish();
            packet.reliable = false;
            Display2.send(packet);
            id = packet.id;
        } catch (IOException _ex) {
        }
        return id;
    }

    /**
     * Sends command 72 unreliably and at once, with two fixed leading fields followed by the
     * channel and the text.
     */
    public static final void sendMessage(int channel, String text) {
        sendPacket((short) 72, new Object[]{new Integer(0), "", new Integer(channel), text}, false, false);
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
        Packet packet = new Packet(command);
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
                } else if (arg instanceof Character) {
                    packet.write(((Character) arg).charValue());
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
                    actionBar = new SkillConfig("shortcuts");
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
}
