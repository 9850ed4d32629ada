/*
 * Holds the client's shared game state in static fields and draws the in-game HUD on a GameCanvas
 * each frame. Small per-frame updaters advance scroll positions that the matching draw methods
 * then read. updateFlash and drawBottomPanel share flashing, flashOffset and blinkDeadline to step
 * the chat panel upward. updateScroll and drawTopBanner share scrollOffset to roll banner text
 * through a one-line strip. addSystemMessage, updateMessageScroll and drawSystemMessages rotate
 * system messages in the top-right corner. updateQuickMenu turns pending codes and key presses
 * into packets, menus or moves, and paintFrame composes the whole frame from these pieces.
 */
package unnamed;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameState extends GameCanvas implements Runnable {
    public long frameStartTime;
    public static boolean paused = false;
    public static GameState instance;
    public static Display display;
    /**
     * When non-null, paintFrame paints this panel on top and skips the location box and party HUD;
     * drawPlayerInfo returns at once.
     */
    public static UiPanel connection;
    public static UiPanel pendingPanel = null;
    public static boolean gameReady = false;
    /**
     * Rotation list of system messages; addSystemMessage keeps each text at most once, and
     * updateMessageScroll walks it by messageIndex.
     */
    public static Vector effects3 = new Vector();
    public static Vector badgeIds = new Vector();
    public static long lastUpdateTime;
    private static short counter;
    public static Player player;
    public static String statusText = "";
    private static byte loadStep;
    public static short viewOriginX;
    public static short viewOriginY;
    public static short screenWidth;
    public static short screenHeight;
    public static Hashtable resourceCache = new Hashtable();
    public static boolean running = true;
    public static boolean menuHidden = false;
    /**
     * Width held back on the right when drawPlayerInfo wraps the timer text; paintFrame resets it
     * to 30 whenever the menu is hidden.
     */
    private static int chunkSize = 30;
    public static String locationLabel = "";
    /**
     * Every sixth call of updateMessageScroll ticks each non-null entry.
     */
    public static Mission[] monsters = null;
    public static int selectedTarget = -1;
    public static int targetIndex = -1;
    private static int tickCounter = 0;
    /**
     * Entry i is opened by key 11 + i in auto mode; an empty label still consumes the key but
     * opens nothing.
     */
    public static final String[] menuLabels = {"\u53d1\u8d77\u804a\u5929", "\u80cc\u5305", "", "", "", "", "", "\u5730\u56fe\u5f00\u5173", "", "\u6539\u53d8\u79f0\u53f7", "\u56de\u590d\u5bc6\u804a", "\u804a\u5929\u8bb0\u5f55"};
    public static boolean running2 = true;
    public static boolean hasExtraData = true;
    public static Frame actionBar;
    public static IconSheet iconAtlas;
    public static Hashtable unitMap = new Hashtable();
    public static Hashtable offlineInfo = new Hashtable();
    public static Hashtable chatHistory = new Hashtable();
    public static boolean repaintNeeded = false;
    public static int scrollDelay = 0;
    /**
     * Line currently shown in the system-message strip, with its drawing position below; the next*
     * fields hold the line scrolling in beneath it.
     */
    public static String currentMessage;
    public static int currentMessageX;
    public static int currentMessageY;
    public static String nextMessage;
    public static int nextMessageX;
    public static int nextMessageY;
    public static int messageIndex = 0;
    /**
     * Left edge of the system-message clip; during a transition it is the smaller X of the two
     * lines, so both stay visible.
     */
    public static int clipStartX;
    public static Vector pendingDeletes;
    public static Vector pendingLeaves;
    public static boolean autoMode;
    public static boolean manualMode;
    /**
     * 0 and 1 choose the follow button's caption and the byte sent by key 10; leaveParty sets 2,
     * which shows no button and sends no toggle.
     */
    public static byte followMode;
    public static int partyId;
    public static Vector activeList;
    /**
     * Time after which updateFlash may start the next upward step of the chat panel.
     */
    public long blinkDeadline;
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
    public static String timerLabel;
    public static long timerEnd;
    public static int forcedRefresh;
    public static int selectionIndex;
    /**
     * Toggled between 0 and 1 by code 4000 in updateQuickMenu; 1 selects the longer
     * hudIndices/hudValues lists.
     */
    public static int hudState;
    public static int[] hudIndices;
    public static int[] hudValues;

    /**
     * Only runs while input or an overlay is active. With no message queued it fetches one wrapped
     * to the screen width minus 20. On success it restarts at offset 0 and waits a second before
     * moving. With messages present, once the deadline passes it starts a step of 2 px;
     * drawBottomPanel carries the step on until it lands near a row boundary.
     */
    public final void updateFlash() {
        if (UiPanel.inputActive || UiPanel.overlayActive) {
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
            scrollOffset = UiPanel.font.getHeight() + 4;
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
        if (scrollOffset <= 0 - UiPanel.font.getHeight() - 4) {
            scrollOffset = UiPanel.font.getHeight() + 4;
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
        for (int i = 0; i < effects3.size(); i++) {
            item = (String) effects3.elementAt(i);
            if (item.equals(text)) {
                return;
            }
        }
        effects3.addElement(text);
    }

    /**
     * Walks backwards so that removeElementAt does not shift an unvisited element into the current
     * index; every copy is removed.
     */
    public static final void removeSystemMessage(String text) {
        String item;
        for (int i = effects3.size() - 1; i >= 0; i--) {
            item = (String) effects3.elementAt(i);
            if (item.equals(text)) {
                effects3.removeElementAt(i);
            }
        }
        // Dropping the incoming line when the list empties stops any transition; the next
        // updateMessageScroll then clears the current line too.
        if (effects3.size() <= 0) {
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
        if (effects3.size() > 0) {
            if (nextMessage == null) {
                if (currentMessage == null) {
                    messageIndex = 0;
                    currentMessage = (String) effects3.elementAt(messageIndex);
                    currentMessageY = 4;
                    currentMessageX = (screenWidth - 4) - UiPanel.font.stringWidth(currentMessage);
                    clipStartX = currentMessageX;
                } else {
                    scrollDelay++;
                    if (scrollDelay > 10) {
                        messageIndex++;
                        // Past the last message an empty line scrolls in as a gap. The next
                        // advance goes past size and wraps to 0. With two messages the order is 0,
                        // 1, gap, 0.
                        if (messageIndex == effects3.size()) {
                            nextMessage = "";
                        } else {
                            if (messageIndex >= effects3.size()) {
                                messageIndex = 0;
                            }
                            nextMessage = (String) effects3.elementAt(messageIndex);
                        }
                        // For the empty gap line stringWidth is 0, so it sits at screenWidth - 4.
                        nextMessageX = (screenWidth - 4) - UiPanel.font.stringWidth(nextMessage);
                        nextMessageY = 4 + UiPanel.lineHeight;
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
                    currentMessageX = (screenWidth - 4) - UiPanel.font.stringWidth(currentMessage);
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
        g.setClip(clipStartX, 4, screenWidth - clipStartX, UiPanel.lineHeight);
        if (currentMessage != null) {
            drawTextBox(g, currentMessage, currentMessageX, currentMessageY, 20, 65535);
        }
        if (nextMessage != null) {
            drawTextBox(g, nextMessage, nextMessageX, nextMessageY, 20, 65535);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    public static final void clearSystemMessages() {
        effects3.removeAllElements();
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
        int i = (barHeight - UiPanel.font.stringWidth("\uff01")) / 2;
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
        UiPanel.fillTranslucentRect(g, -1342177280 | rowColors[1], barHeight, stripY + 1, stripWidth - barHeight, barHeight - 1);
        g.setColor(rowColors[0]);
        g.setClip(barHeight, stripY, stripWidth - barHeight, barHeight);
        g.drawString(ChatMessage.bannerMessage.text, i + UiPanel.font.stringWidth("\uff01") + 4, stripY + scrollOffset, 20);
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
            rowHeight = UiPanel.lineHeight;
            y = bottomBarY - flashOffset;
            if (ChatMessage.displayMode() == 0) {
                oldClipX = g.getClipX();
                oldClipY = g.getClipY();
                oldClipWidth = g.getClipWidth();
                oldClipHeight = g.getClipHeight();
                UiPanel.fillTranslucentRect(g, -1879048192, 0, bottomBarY, screenWidth, bottomLimit - bottomBarY);
                g.setClip(0, bottomBarY, screenWidth, bottomLimit - bottomBarY);
                g.setFont(UiPanel.font);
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
        if (autoMode && UiPanel.inputActive && checkKey(10, true) && !player.pendingReset) {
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
                        UiPanel.openMenu(menuLabel);
                    }
                    return;
                }
            }
            // Key 9 in this mode opens the same menu as key 12.
            if (checkKey(9, true)) {
                String menuLabel2 = menuLabels[1];
                if (!menuLabel2.equals("")) {
                    UiPanel.openMenu(menuLabel2);
                }
                return;
            }
        } else {
            for (menuIndex = 0; menuIndex < menuLabelsChinese.length; menuIndex++) {
                if (checkKey(11 + menuIndex, true)) {
                    String menuLabel3 = menuLabelsChinese[menuIndex];
                    if (!menuLabel3.equals("")) {
                        UiPanel.openMenu(menuLabel3);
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
                        Settings.put("qmTargetHaspet", 0);
                    }
                    // 1 means the unit's union id matches the player's; any other case stores 2.
                    Settings.put("qmTargetIsSameUnion", unit.unionId == player.labelInfo.unionId ? 1 : 2);
                    UiEventSender.send("ui_quickmenu", true);
                    return;
                }
                if (targetIndex != -1 && UiPanel.currentPopup == null) {
                    // Clearing key state first stops the same press being read again by later
                    // checks.
                    if (getCollisionFlags(targetIndex) == 3) {
                        clearKeyState();
                        selectedTarget = targetIndex;
                        Mission mission = findSprite(selectedTarget);
                        if (mission.interactive) {
                            UiPanel.requestAction(targetIndex, (short) 23);
                        }
                    }
                } else {
                    UiPanel.openMenu(menuLabelsChinese[5]);
                }
            }
            if (checkKey(9, true) && QueuedAction.queue.size() == 0) {
                UiPanel.openMenu((String) null);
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
                        g.setFont(UiPanel.smallFont);
                        int boxWidth = UiPanel.smallFont.stringWidth(location) + 6;
                        int regionY = locationY;
                        UiPanel.fillTranslucentRect(g, -1342177280 | colors[1], 0, regionY, boxWidth, UiPanel.smallBoxHeight);
                        g.setColor(colors[0]);
                        g.drawRect(0, regionY, boxWidth, UiPanel.smallBoxHeight);
                        g.drawString(location, 3, regionY + (UiPanel.lineHeight - UiPanel.fontHeight) / 2 + 2, 20);
                        g.setFont(UiPanel.font);
                    }
                    // The party list and follow button appear in auto mode only while
                    // forcedRefresh is negative.
                    if (autoMode && forcedRefresh < 0) {
                        int boxWidth2 = (UiPanel.charWidth * 4) + 10;
                        int boxHeight = UiPanel.fontHeight + 10;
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
                                listY += UiPanel.lineHeight;
                            }
                        }
                        // With the extended HUD in follow mode 0, the button is raised by the
                        // action bar's frame height so the two do not overlap.
                        if (isInputEnabled() && hudState == 1 && followMode == 0) {
                            boxY -= actionBar.getFrameHeight(0);
                        }
                        if (!manualMode) {
                            if (followMode == 1) {
                                UiPanel.drawButton(g, boxX, boxY, boxWidth2, boxHeight, "\u72ec\u7acb\u884c\u52a8");
                                // Registers touch region 10, the same number updateQuickMenu tests
                                // with checkKey(10, true).
                                Formulas.addTouchRegion(10, boxX, boxY, boxWidth2, boxHeight);
                            } else if (followMode == 0) {
                                UiPanel.drawButton(g, boxX, boxY, boxWidth2, boxHeight, "\u8ddf\u968f\u961f\u957f");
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
            g.setFont(UiPanel.smallFont);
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
                    if (UiPanel.smallFont.stringWidth(fullText) <= maxWidth) {
                        lines = new String[1];
                        lines[0] = fullText;
                    } else {
                        lines = Formulas.wrapPlainText(fullText, maxWidth, UiPanel.smallFont);
                    }
                    int lineHeight = UiPanel.smallFont.getHeight();
                    for (int i = 0; i < lines.length; i++) {
                        drawTextBox(g, lines[i], iconWidth, (18 + offset) + (i * lineHeight), 20, 65535);
                    }
                }
            }
            g.setFont(UiPanel.font);
        }
        UiPanel.drawProgressBar(g, 0, screenHeight - 3, screenWidth, 10, player.labelInfo.experience, player.labelInfo.experienceMax, 4);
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
            UiPanel.drawNumber(String.valueOf(value), g, 16 - (String.valueOf(value).length() * 3) + offsetX, offsetY + 24, 1, 20);
        } else if (flag == 1) {
            Frame atlas = player.companion.icon;
            if (atlas != null) {
                atlas.paintFrame(g, 10, 4 + offsetX, offsetY - 2, 20);
            } else {
                drawOutlinedText(g, "\u5ba0", 8 + offsetX, offsetY, 20, 65280, 0);
            }
            iconAtlas.paintFrame(g, 0, -1 + offsetX, offsetY, 20);
            iconAtlas.paintFrame(g, 95, -4 + offsetX, offsetY + 12, 20);
            UiPanel.drawNumber(String.valueOf(value), g, 16 + offsetX, offsetY + 24, 1, 20);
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
}
