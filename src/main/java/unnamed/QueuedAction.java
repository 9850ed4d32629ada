/*
 * Runs a queue of modal game actions, such as dialogs, messages, confirmations, map jumps,
 * gathering, battle entry and short animations; only the head is updated and drawn. The push
 * helpers and receive build an action, and its type fixes its priority and return code. Each one
 * goes through enqueue, which evicts queued actions of lower priority and adds the new one at the
 * tail, or at the head for two types. Each frame, update() advances the head by its type: it reads
 * keys and commands, counts down by frame time, sends packets, and finally calls remove, which
 * runs the onDequeued cleanup. drawHead renders the head by type, and the actions share state
 * through GameState and the static activeMissionId and activeTaskSlot.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

/**
 * One queued action; what params, texts and payload hold depends on type, and the constructor
 * fills priority and returnCode from the type's table entry, which pushTextPanel alone overrides.
 */
public final class QueuedAction
{
    /**
     * Selects the branch in update(boolean) and draw; a type from 0 to 19 reads its flags from
     * typeFlagTable, while 1000 and above skip the table and keep priority 0 and returnCode 0.
     */
    public int type;
    
    public byte flags;
    
    /**
     * Compared by enqueue and isBlocked; a new action evicts every queued action whose priority is
     * strictly lower, except type 17 prompts.
     */
    public byte priority;
    
    /**
     * Returned to the caller each frame by update(boolean) and by peekHeadCode for the head; a
     * value of 3 makes draw show the waiting panel whatever the type.
     */
    public byte returnCode = 0;
    
    /**
     * Set on a type 9 progress action to the value sendPacket returned for request 95; receive
     * only acts on a 95 reply whose requestId equals it, so a stale reply leaves a newer progress
     * action alone.
     */
    public int pendingHandle;
    
    /**
     * Per-type integers, commonly a countdown in milliseconds, the first visible line of a page, a
     * page length or a selection; the length is fixed by the constructor's paramCount.
     */
    public int[] params;
    
    public String[] texts;
    
    public Object[] payload;
    
    /**
     * Rectangle x, y, w, h; update(boolean) drops a head with returnCode 0 once the player's
     * bounds stop overlapping it, for example NPC talk (type 6) or a gather prompt (type 7).
     */
    public int[] bounds = null;
    
    /**
     * Set when a task is accepted in case 13 or a state 3 task is chosen in case 16; while it
     * equals a type 16 action's mission id and activeTaskSlot is not -1, that menu only shows a
     * waiting panel.
     */
    public static int activeMissionId = -1;
    
    public static int activeTaskSlot = -1;
    
    /**
     * Maps the nine animation steps of type 18 (params[0] from 0 to 8) to frames 0 to 6; the
     * action ends when the step reaches this array's length, 9.
     */
    public static int[] frameIndexes = new int[] { 0, 1, 2, 1, 2, 3, 4, 5, 6 };
    
    /**
     * Indexed by frame number (0 to 6), not by step, so steps that repeat a frame also repeat its
     * offset.
     */
    public static int[] offsetXTable = new int[] { 0, -1, -1, -12, -21, -22, -22 };

    public static int[] offsetYTable = new int[] { 0, -11, -23, -31, -28, -28, -29 };

    /**
     * With extraOffsetY, places frame 7, which draw adds on top while the current frame is 4 or
     * higher.
     */
    public static int extraOffsetX = -6;

    public static int extraOffsetY = -48;
    
    /**
     * Only type 6 reads it: update confirms once while it is positive and then sets it to 0, and
     * draw skips the panel while it is 1.
     */
    public int autoConfirm;
    
    /**
     * Set by createDialog when no bounds are given; selectOption then clears the key state on
     * every call instead of leaving keys 0 to 3 held.
     */
    public boolean autoClose;
    
    public boolean enabled;
    
    // Per type: high byte is the priority, low nibble the return code.
    private static final int[] typeFlagTable = new int[] {
            2561, 2, 2, 512, 0, 1537, 512, 512, 2561, 1281,  
            1281, 1281, 1281, 513, 1793, 1793, 512, 2, 0, 0   
    };
    
    /**
     * Shared static queue; element 0 is the head, the only action update and drawHead touch.
     */
    public static Vector queue = new Vector();
    
    /**
     * Line colour for the type 7 gather prompt, indexed by its tier params[3], which pushGather
     * keeps within 0 to 4.
     */
    private static int[] colorTable = new int[] { 16711680, 16740864, 16776960, 65280, 8421504 };
    
    /**
     * The params and texts arrays are only created for positive counts, so an action built with 0,
     * 0 (type 19) gets texts from its creator; the flags are loaded before any caller changes
     * returnCode.
     */
    public QueuedAction(int type, int paramCount, int textCount) {
        this.type = type;
        loadTypeFlags();
        if (paramCount > 0) {
            params = new int[paramCount];
        }
        if (textCount > 0) {
            texts = new String[textCount];
        }
    }
    
    /**
     * Example: type 0 has entry 2561, and 2561 >> 8 = 10 and 2561 & 0xF = 1, so priority 10 and
     * returnCode 1; type 3 has 512, giving priority 2 and returnCode 0; type 17 has 2, giving
     * priority 0 and returnCode 2.
     */
    private void loadTypeFlags() {
        if (type < 1000) {
            int flags = typeFlagTable[type];
            priority = (byte) (flags >> 8);
            returnCode = (byte) (flags & 0xF);
        }
    }
    
    /**
     * Cleanup run by remove but not by removeHead: a type 6 talk releases its NPC's talking flag,
     * and a type 3 dialog resets activeDialogId; if the sprite lookup finds nothing, no flag is
     * touched.
     */
    public static final void onDequeued(QueuedAction action) {
        if (6 == action.type) {
            Mission mission;
            if ((mission = GameState.findSprite(action.params[1])) != null) {
                mission.talking = false;
            }
        } else if (3 == action.type) {
            GameState.activeDialogId = -1;
        }
    }
    
    /**
     * Replaces bounds with a new array, so an action that copies its bounds from another does not
     * share it.
     */
    public final void setBounds(int x, int y, int w, int h) {
        bounds = new int[] { x, y, w, h };
    }
    
    /**
     * Uses the same guard as update and peekHeadCode; with a head present and no forced refresh,
     * it flushes UiEventSender and returns the "block" setting as a byte, otherwise 0.
     */
    public static final byte getPendingCode() {
        if ((queue.size() != 0) && (GameState.forcedRefresh <= -1)) {
            QueuedAction action = null;
            action = ((QueuedAction) queue.elementAt(0));
            UiEventSender.flush();
            return (byte) Settings.getInt("block");
        }
        return 0;
    }
    
    /**
     * The per-frame call: runs update(boolean) when the queue has a head and no modal state is
     * active, the same guard as getPendingCode; otherwise returns 0.
     */
    public static final byte update() {
        if ((queue.size() != 0) && (GameState.forcedRefresh <= -1)) {
            return update(false);
        }
        return 0;
    }
    
    /**
     * Needs a non-empty queue, which update() checks. It returns the head's returnCode even when
     * the branch just removed it; only type 9, while waiting for the server, returns 0 early.
     */
    public static final byte update(boolean flag) {
        QueuedAction action = (QueuedAction) queue.elementAt(0);
        int[] bounds;
        // Type 3 dialogs have returnCode 0 from the table as well; bounds are only present when a
        // push helper set them, so actions without bounds are never closed this way.
        if (((action.returnCode == 0) || ((action.type == 3) && (!action.autoClose)))
                && ((bounds = action.bounds) != null)) {
            // Player bounds come from getBounds(0); once no overlap remains, the action is removed
            // through remove, so its onDequeued cleanup runs, and this frame returns 0.
            int[] ints = GameState.player.getBounds(0);
            if (!GameState.rectsOverlap(bounds[0], bounds[1], bounds[2], bounds[3], ints[0], ints[1], ints[2], ints[3])) {
                remove(action);
                return 0;
            }
        }
        // Each branch below removes the head itself when it finishes; branches that do not remove
        // it run again next frame.
        switch (action.type) {
            case 0: {
                Display2 display;
                (display = new Display2((byte) 2, null)).fromMap = GameState.currentMapId;
                display.toMap = (short) action.params[0];
                // Jumping within the current map needs no packet: a type 8 action moves the player
                // instead, and this action is removed below.
                if (display.fromMap == display.toMap) {
                    QueuedAction next;
                    (next = new QueuedAction(8, 3, 0)).params[0] = action.params[1];
                    next.params[1] = action.params[2];
                    // Countdown for case 8; it places the player on the update that sees 5 and
                    // ends after the one that sees 0, eleven updates in all.
                    next.params[2] = 10;
                    enqueue(next);
                    GameState.targetIndex = -1;
                } else {
                    // Only when both x and y are negative is the target -1, -1; a single negative
                    // coordinate is passed through as given.
                    if ((action.params[1] < 0) && (action.params[2] < 0)) {
                        display.targetX = -1;
                        display.targetY = -1;
                    } else {
                        display.targetX = (short) action.params[1];
                        display.targetY = (short) action.params[2];
                        display.keepPosition = action.params[3] == 1;
                    }
                    // The flag store is serialized and sent in packet 55 with the current map and
                    // player position, and Display2.loaded is cleared, all before the screen
                    // switch.
                    byte[] data = GameState.flagStore.serialize();
                    Display2.loaded = false;
                    GameState.sendPacket((short) 55, new Object[] { new Short(GameState.currentMapId), new Short((short) GameState.player.x),
                            new Short((short) GameState.player.y), data, new Boolean(false) }, false, false);
                    try {
                        Thread.sleep(50L);
                    } catch (InterruptedException e) {}
                    // prepareMapChange runs before the new Display2 becomes the screen, and
                    // Display2.ready is cleared between the two.
                    GameState.prepareMapChange();
                    Display2.ready = false;
                    GameState.setScreen(display);
                    GameState.display.setCurrent(GameState.instance);
                }
                // Both the same-map and the other-map path give the player stamina 1 when
                // attribute 23 is 0.
                if (GameState.player.stats.getAttribute(23) == 0) {
                    GameState.player.stats.setStamina(1);
                }
                remove(action);
                break;
            }
            case 1:
                // Paged text panel; params[0] is the first line shown, and each key 4 or 9 moves
                // four lines on. With 10 lines it goes 0, 4, 8, and the next press gives 12, which
                // is at least 10, so the panel closes.
                if ((GameState.checkKey(4, true)) || (GameState.checkKey(9, true))) {
                    int i = action.params[0] + 4;
                    if (i >= ((String[]) action.payload[1]).length) {
                        remove(action);
                        GameState.clearKeyState();
                    } else {
                        action.params[0] = i;
                    }
                }
                break;
            case 2:
                // Timed message: params[0] is the remaining time in ms, params[1] the first line
                // and params[2] the page length; a key, or an expired timer, moves on by one page.
                if ((GameState.checkKey(9, true)) || (GameState.checkKey(4, true)) || (action.params[0] < 0)) {
                    action.params[1] += action.params[2];
                    // The key state is only cleared when the last page ends; once the timer is
                    // negative, each later frame turns one more page with no key.
                    if (action.params[1] >= action.payload.length) {
                        remove(action);
                        GameState.clearKeyState();
                    } else {
                        action.params[2] = visibleLines(action);
                    }
                } else {
                    // Each frame costs at least 75 ms, so with frameDuration 40 the timer still
                    // drops by 75.
                    action.params[0] = ((int) (action.params[0] - (GameState.frameDuration > 75L ? GameState.frameDuration : 75L)));
                }
                break;
            case 3: {
                int selected;
                // selectOption returns a zero-based option index or -1; dialogResult is stored one
                // higher, so the first option gives 1, and pushDialog had set it to -2 while the
                // dialog is open.
                if ((selected = action.selectOption()) != -1) {
                    GameState.dialogResult = selected + 1;
                    GameState.activeDialogId = -1;
                    remove(action);
                }
                break;
            }
            case 4:
                // Pending rewards are shown once, the first time this action is updated with a
                // non-empty reward queue, and the queue is then emptied.
                if (GameState.rewardQueue.size() > 0) {
                    Display2.showRewards(new Object[0]);
                    GameState.rewardQueue.removeAllElements();
                    GameState.hasRewards = false;
                }
                // A negative params[0] means the display time ran out; the check comes before the
                // countdown, so the timer can end the action one frame after it goes negative.
                if ((GameState.checkKey(4, true)) || (GameState.checkKey(9, true)) || (action.params[0] < 0)) {
                    remove(action);
                    // Only a close by key (timer still non-negative) clears the key state; a timed
                    // close leaves keys for the next action.
                    if (action.params[0] >= 0) {
                        GameState.clearKeyState();
                    }
                    // Cleared after the panel closes, because draw's entry 26 shows lastMessage
                    // while the panel is up.
                    HeroData.lastMessage = null;
                } else {
                    action.params[0] = ((int) (action.params[0] - (GameState.frameDuration > 75L ? GameState.frameDuration : 75L)));
                }
                break;
            case 5: {
                int index = action.params[0];
                // The first branch runs when the sprite was entered before, in one
                // auto/follow/manual mode combination, or when gameMode is 1; it skips
                // prepareBattle and passes parameter "0|index".
                if ((GameState.sprites[action.params[0]].entered) || ((GameState.autoMode) && (GameState.followMode != 0) && (GameState.manualMode))
                        || (GameState.gameMode == 1)) {
                    // Inside that branch an unavailable sprite ends the action without opening
                    // anything.
                    if (!GameState.sprites[action.params[0]].available) {
                        remove(action);
                        break;
                    }
                    if (GameState.player.stats.getAttribute(23) == 0) {
                        GameState.player.stats.setStamina(1);
                    }
                    Settings.putString("ui_parameter", new StringBuffer().append("0|").append(index).toString());
                    UiEventSender.reset(null, 0);
                    UiEventSender.open("ui_battle1", true);
                    GameState.sceneChanging = true;
                } else {
                    Display2.prepareBattle();
                    GameState.sprites[index].entered = true;
                    if (GameState.player.stats.getAttribute(23) == 0) {
                        GameState.player.stats.setStamina(1);
                    }
                    // First entry: for sprite index 7 the parameter becomes "1|7", and a later
                    // entry to the same sprite sends "0|7", because entered is set just above.
                    Settings.putString("ui_parameter", new StringBuffer().append("1|").append(index).toString());
                    // The cached resource "m.d" is stored under "_packageCache" before the battle
                    // UI opens.
                    Settings.putBytes("_packageCache", (byte[]) GameState.resourceCache.get("m.d"));
                    UiEventSender.reset(null, 0);
                    UiEventSender.open("ui_battle1", true);
                    GameState.sceneChanging = true;
                }
                // The action is removed after the UI has been opened and sceneChanging set, in
                // both branches.
                remove(action);
                break;
            }
            case 6: {
                int choice = -1;
                // A positive autoConfirm, set by pushNpcTalk for non-interactive kind 0
                // missions, confirms on the first update without input.
                if (action.autoConfirm > 0) {
                    choice = 0;
                    action.autoConfirm = 0;
                } else if ((GameState.checkKey(4, true)) || (GameState.checkKey(9, true))) {
                    choice = 0;
                } else if (GameState.checkKey(10, true)) {
                    choice = 1;
                }
                // Choice 0 comes from auto confirm or from key 4 or 9, and choice 1 from key 10;
                // either removes the talk, which clears the NPC's talking flag through onDequeued.
                if (choice == 0) {
                    remove(action);
                    // A pending timestamp, when non-zero, is copied to savedTimestamp only on
                    // confirm.
                    if (GameState.pendingTimestamp != 0L) {
                        GameState.savedTimestamp = GameState.pendingTimestamp;
                    }
                    GameState.clearKeyState();
                    // The target is set from the action's NPC id even when no menu opens below.
                    GameState.selectedTarget = action.params[1];
                    Mission mission;
                    // A mission that is no longer found opens nothing, as in onDequeued.
                    if ((mission = GameState.findSprite(GameState.selectedTarget)) != null && mission.interactive) {
                        Display2.openMenu(action.params[1], (short) 23);
                    }
                } else if (choice == 1) {
                    remove(action);
                    GameState.clearKeyState();
                }
                break;
            }
            case 7:
                // Gather prompt: key 4 or 9 confirms and key 10 cancels; either removes the prompt
                // first.
                if ((GameState.checkKey(4, true)) || (GameState.checkKey(9, true))) {
                    remove(action);
                    GameState.clearKeyState();
                    // Tier 0 means the skill level is too low, so confirming only closes the
                    // prompt; tiers 1 to 4 and the pick-up value 2 start the progress action.
                    if (action.params[3] != 0) {
                        QueuedAction next;
                        (next = new QueuedAction(9, 2, 0)).params[0] = 0;
                        next.params[1] = 0;
                        next.texts = new String[] { "正在采集......", "" };
                        int[] targetBounds = action.bounds;
                        // It reuses the prompt's bounds, which pushGather always sets, but
                        // returnCode 1 exempts type 9 from the overlap check.
                        next.setBounds(targetBounds[0], targetBounds[1], targetBounds[2], targetBounds[3]);
                        enqueue(next);
                        GameState.gatherTargetId = action.params[0];
                        GameState.gatherNeedsGame = action.params[1] == 1;
                        // The request handle returned by sendPacket is kept so that receive can
                        // match the 95 reply to this progress action.
                        next.pendingHandle = GameState.sendPacket((short) 95, new Object[] { new Integer(action.params[0]) }, false, false);
                        // Cleared after the request is sent; only a positive 95 reply in receive
                        // sets it again and lets case 9 start counting.
                        GameState.gatherStarted = false;
                    }
                } else if (GameState.checkKey(10, true)) {
                    remove(action);
                    GameState.clearKeyState();
                }
                break;
            case 8:
                // On the update whose countdown reads 5, the player's path is dropped and the
                // player is placed at the tile coordinates.
                if (action.params[2] == 5) {
                    GameState.player.pathStep = -1;
                    GameState.player.pathIndex = -1;
                    GameState.player.path = null;
                    // Tile coordinates are turned into pixels by shifting, for example tile 12
                    // with tileShiftX 4 gives x 192.
                    GameState.player.x = ((short) (action.params[0] << GameState.tileShiftX));
                    GameState.player.y = ((short) (action.params[1] << GameState.tileShiftY));
                    GameState.updateCamera();
                }
                // The countdown runs from 10 to -1, so the teleport panel stays about five frames
                // after the move.
                action.params[2] -= 1;
                if (action.params[2] < 0) {
                    remove(action);
                }
                break;
            case 9:
                // Until gatherStarted is true the progress action only waits; with params[1] 1 any
                // key cancels it, and otherwise the update returns 0 in place of the type's
                // returnCode 1.
                if (!GameState.gatherStarted) {
                    if (action.params[1] == 1) {
                        if (GameState.anyKeyPressed()) {
                            remove(action);
                            GameState.clearKeyState();
                        }
                    }else{
                        return 0;
                    }
                } else {
                    // Elapsed time grows by at least 75 ms per frame, and gathering ends once it
                    // passes 5000 ms.
                    action.params[0] = ((int) (action.params[0] + (GameState.frameDuration > 75L ? GameState.frameDuration : 75L)));
                    int percent;
                    // Percent is elapsed × 100 / 5000 capped at 100, so 2600 ms shows "52%".
                    if ((percent = action.params[0] * 100 / 5000) > 100) {
                        percent = 100;
                    }
                    action.texts[1] = new StringBuffer().append("").append(percent).append("%").toString();
                    if (action.params[0] > 5000) {
                        // Packet 97 reports the target id with the value 500, then column 6 of
                        // every dropChances row with that target id is set to 0.
                        GameState.sendPacket((short) 97, new Object[] { new Integer(GameState.gatherTargetId), new Integer(500) }, false, false);
                        for (int row = 0; row < GameState.dropChances.length; row++) {
                            if (GameState.dropChances[row][0] == GameState.gatherTargetId) {
                                GameState.dropChances[row][6] = 0;
                            }
                        }
                        remove(action);
                        GameState.clearKeyState();
                    }
                }
                break;
            case 10: {
                // Countdown params[5] starts at 30000 ms (set in receive) and drops by at least 75
                // ms each frame.
                if (GameState.frameDuration < 75L) {
                    action.params[5] -= 75;
                } else {
                    action.params[5] = ((int) (action.params[5] - GameState.frameDuration));
                }
                int result = -1;
                int key;
                // Command 2000 declines (result 1) and command 2001 accepts (result 0).
                if ((key = Formulas.pollCommand()) == 2000) {
                    result = 1;
                } else if (key == 2001) {
                    result = 0;
                }
                // The key checks run after the command and override it; key 18 or an expired timer
                // declines, and key 20 accepts.
                if ((GameState.checkKey(18, true)) || (action.params[5] < 0)) {
                    result = 1;
                } else if (GameState.checkKey(20, true)) {
                    result = 0;
                }
                if (result == 0) {
                    // Acceptance sends packet 64 with the requester id from params[4] and the
                    // player's level.
                    GameState.sendPacket((short) 64, new Object[] { new Integer(action.params[4]),
                            new Short(GameState.player.stats.level) }, false, false);
                    remove(action);
                    GameState.clearKeyState();
                } else if (result == 1) {
                    remove(action);
                    GameState.clearKeyState();
                    // Declining, by key or by time-out, sends packet 63 with byte 0, a fixed text
                    // and the requester id.
                    GameState.sendPacket((short) 63, new Object[] { new Byte((byte) 0), "拒绝决斗", new Integer(action.params[4]) }, false, false);
                }
                break;
            }
            case 11: {
                // Reply countdown params[0] starts at 30000 ms; when it runs out, packet 41 is
                // sent with byte 1 and a fixed text, and the action ends.
                if (GameState.frameDuration < 75L) {
                    action.params[0] -= 75;
                } else {
                    action.params[0] = ((int) (action.params[0] - GameState.frameDuration));
                }
                if (action.params[0] < 0) {
                    GameState.sendPacket((short) 41, new Object[] { new Integer(GameState.partyId), new Byte((byte) 1), "无响应" }, false, false);
                    remove(action);
                    GameState.clearKeyState();
                } else {
                    int result = -1;
                    int key;
                    // Here command 2000 means result 0 and 2001 result 1, the reverse of case 10;
                    // keys 12 and 13 do the same.
                    if ((key = Formulas.pollCommand()) == 2000) {
                        result = 0;
                    } else if (key == 2001) {
                        result = 1;
                    }
                    if (GameState.checkKey(12, true)) {
                        result = 0;
                    } else if (GameState.checkKey(13, true)) {
                        result = 1;
                    } else if ((GameState.checkKey(2, true)) || (GameState.checkKey(3, true))) {
                        // Keys 2 and 3 flip the highlighted answer between 0 and 1, and key 4
                        // confirms it; params[1] starts at 0, so key 4 alone gives result 0.
                        action.params[1] = (1 - action.params[1]);
                    } else if (GameState.checkKey(4, true)) {
                        result = action.params[1];
                    }
                    if (result == 0) {
                        // Result 0 sends packet 41 with byte 0, clears the current target and the
                        // player's requestPending flag; result 1 sends byte 1 and leaves both.
                        GameState.sendPacket((short) 41, new Object[] { new Integer(GameState.partyId), new Byte((byte) 0), "" }, false, false);
                        GameState.clearTarget();
                        GameState.player.requestPending = false;
                        remove(action);
                        GameState.clearKeyState();
                    } else if (result == 1) {
                        GameState.sendPacket((short) 41, new Object[] { new Integer(GameState.partyId), new Byte((byte) 1), "" }, false, false);
                        remove(action);
                        GameState.clearKeyState();
                    }
                }
                break;
            }
            case 12:
                // params[0] is a built flag: the first update shows the MIDP input form once, and
                // later updates only wait for GameState.inputDone.
                if (action.params[0] == 0) {
                    action.params[0] = 1;
                    GameState.inputDone = false;
                    Display2 display;
                    (display = new Display2((byte) 12, null)).formTitle = action.texts[0];
                    display.form = new Form(display.formTitle);
                    // The text field takes up to 200 characters with constraint 0 (any text); the
                    // form's command listener is the new Display2.
                    display.form.append(new TextField("请输入:", null, 200, 0));
                    display.form.addCommand(new Command("完成", 8, 0));
                    display.form.addCommand(new Command("返回", 2, 0));
                    display.form.setCommandListener(display);
                    // inputText is reset before the form is shown, so no earlier input carries
                    // over.
                    GameState.inputText = "";
                    GameState.display.setCurrent(display.form);
                } else if (GameState.inputDone) {
                    remove(action);
                }
                break;
            case 13: {
                Objective objective;
                // Task dialog: params[0] is the task id, params[1] the creation time in whole
                // seconds, params[2] the first visible line and params[3] the largest first line;
                // an unknown task just closes.
                if ((objective = GameState.findTask((short) action.params[0], false)) != null) {
                    // A description that is null or the literal text "null" is loaded here before
                    // use.
                    if ((objective.description == null) || (objective.description.equals("null"))) {
                        objective.loadDescription();
                    }
                    // Creation time is floored to seconds, so the question shows 0 to 1 s after
                    // creation; created at 12345 ms, params[1] is 12 and the question appears
                    // after 13000 ms.
                    int showQuestion = GameClock.now() > action.params[1] * 1000L + 1000L ? 1 : 0;
                    String text = new StringBuffer().append("<cff0000>").append(objective.title).append("</c>\n")
                            .append(objective.description).toString();
                    // Example: screenHeight 320 and lineHeight 20 give 300 / 20 − 1 = 14 rows, of
                    // which 13 are used for text lines.
                    int visibleRows = (GameState.screenHeight - 20) / Display2.lineHeight - 1;
                    String[] lines;
                    int lineCount = (lines = Formulas.wrap(text, GameState.screenWidth - 8 - 10, Display2.font)).length;
                    // Key 0 scrolls up a full visibleRows and stops at 0; key 1 scrolls down by
                    // visibleRows − 1 only while a line is still hidden below.
                    if (GameState.checkKey(0, true)) {
                        if (action.params[2] > 0) {
                            action.params[2] -= visibleRows;
                            if (action.params[2] < 0) {
                                action.params[2] = 0;
                            }
                        }
                    } else if ((GameState.checkKey(1, true)) && (action.params[2] + visibleRows - 1 < lineCount)) {
                        action.params[2] += visibleRows - 1;
                        // With 14 rows and 30 lines, scrolling down goes 0 → 13 → 26, which is
                        // clamped to 30 − 14 + 1 = 17.
                        if (action.params[2] + visibleRows - 1 > lineCount) {
                            action.params[2] = (lineCount - visibleRows + 1);
                        }
                    }
                    // Stored for draw, which shows the lower scroll icon while params[2] is below
                    // this value.
                    action.params[3] = (lineCount - visibleRows + 1);
                    action.texts[0] = "";
                    // The visible page is rebuilt in texts[0] each frame from the current first
                    // line, with a newline between lines.
                    for (int line = action.params[2];
                            (line < action.params[2] + visibleRows - 1) && (line < lineCount); line++) {
                        if (action.texts[0].length() > 0) {
                            StringBuffer buffer = new StringBuffer();
                            String[] texts = action.texts;
                            texts[0] = buffer.append(texts[0]).append("\n").toString();
                        }
                        StringBuffer buffer = new StringBuffer();
                        String[] texts = action.texts;
                        texts[0] = buffer.append(texts[0]).append(lines[line]).toString();
                    }
                    if (showQuestion != 0) {
                        StringBuffer stringBuffer = new StringBuffer();
                        String[] texts = action.texts;
                        texts[0] = stringBuffer.append(texts[0]).append("\n是否接受任务？").toString();
                    }
                    // Acceptance needs key 9 after the same delay that shows the question, so a
                    // key pressed as the dialog opens does not accept it.
                    if ((GameClock.now() > action.params[1] * 1000L + 1000L) && (GameState.checkKey(9, true))) {
                        if (GameState.acceptTask(action.params[0], null, true)) {
                            GameState.acceptTask(action.params[0], null, true);
                            // On success the task's slot and mission are recorded; in case 16 they
                            // make that NPC's menu wait.
                            activeTaskSlot = GameState.taskSlot((short) action.params[0]);
                            activeMissionId = objective.missionId;
                            GameState.clearKeyState();
                            remove(action);
                        } else {
                            remove(action);
                            // If acceptTask fails, the dialog closes and a level 5 message (shown
                            // 5000 ms) takes its place.
                            pushMessage("当前最多可以接20个任务。", (byte) 5);
                        }
                    }
                    // Key 10 closes the dialog at any time.
                    if (GameState.checkKey(10, true)) {
                        GameState.clearKeyState();
                        remove(action);
                        break;
                    }
                } else {
                    remove(action);
                }
                break;
            }
            case 14:
                if (GameState.anyKeyPressed()) {
                    remove(action);
                    GameState.clearKeyState();
                    // The key that ends the pause also resumes the world that pause() stopped.
                    GameState.paused = false;
                }
                break;
            case 15: {
                // Delay params[0] drops by at least 75 ms each frame; params[1] to params[3] are
                // the jump's layer, x and y, and params[4] counts resends.
                action.params[0] = ((int) (action.params[0] - (GameState.frameDuration > 75L ? GameState.frameDuration : 75L)));
                // Once the delay runs out, the jump is taken unless auto mode with follow mode 1
                // is on without manual mode.
                if ((action.params[0] < 0) && ((GameState.manualMode) || (!GameState.autoMode) || (GameState.followMode != 1))) {
                    remove(action);
                    GameState.clearKeyState();
                    GameState.player.setAction((byte) 0);
                    pushMapJump((short) action.params[1], (short) action.params[2], (short) action.params[3], true);
                } else if (action.params[4] >= 2) {
                    GameState.instance.handleTimeout();
                } else if (action.params[0] < -4000) {
                    GameState.sendPacket((short) 44, new Object[] { new Integer(GameState.partyId), new Integer(0), new Byte((byte) 0) }, false, false);
                    action.params[0] = -1;
                    action.params[4] += 1;
                }
                break;
            }
            case 16: {
                // NPC task menu: params[0] is the NPC id and params[1] the highlighted task index.
                Mission mission = GameState.findSprite(action.params[0]);
                // While a task of this NPC is being accepted, the menu only waits: key 10 closes
                // it, and the key state is cleared every frame.
                if ((activeMissionId == mission.id) && (activeTaskSlot != -1)) {
                    if (GameState.checkKey(10, true)) {
                        remove(action);
                        GameState.npcMenuOpen = false;
                    }
                    GameState.clearKeyState();
                } else {
                    boolean numericKey = false;
                    int code;
                    // A pending command from 2000 to 2999 moves the highlight; if pollCommand also
                    // returns one, that one picks the task as well.
                    if (((code = Formulas.peekCommand()) >= 2000) && (code < 3000)) {
                        action.params[1] = (code - 2000);
                    }
                    int key;
                    if (((key = Formulas.pollCommand()) >= 2000) && (key < 3000)) {
                        action.params[1] = (key - 2000);
                        numericKey = true;
                    }
                    if (GameState.checkKey(10, true)) {
                        remove(action);
                        GameState.npcMenuOpen = false;
                        GameState.clearKeyState();
                        break;
                    }
                    // Keys 0 and 1 move the highlight only when the NPC has more than one task,
                    // kept within 0 and the last index, and consume the frame.
                    if ((mission.tasks != null) && (mission.tasks.size() > 1)) {
                        if (GameState.checkKey(0, true)) {
                            if (action.params[1] > 0) {
                                action.params[1] -= 1;
                            }
                            GameState.clearKeyState();
                            break;
                        }
                        if (GameState.checkKey(1, true)) {
                            if (action.params[1] < mission.getTasks().length - 1) {
                                action.params[1] += 1;
                            }
                            GameState.clearKeyState();
                            break;
                        }
                    }
                    if ((GameState.checkKey(4, true)) || (GameState.checkKey(9, true)) || (numericKey)) {
                        GameState.clearKeyState();
                        Objective[] options;
                        // A confirm on an NPC with no tasks just closes the menu.
                        if ((options = mission.getTasks()).length == 0) {
                            remove(action);
                            break;
                        }
                        // State 2 opens the task dialog; states 1 and 3 record selectedTaskId, and
                        // state 3 also marks this NPC as the active mission; any other state
                        // leaves the menu open.
                        switch (options[action.params[1]].state) {
                            case 2:
                                // The task dialog has the same priority, 2, as this menu, so
                                // enqueue does not evict the menu; it is removed right after.
                                pushTaskDialog(options[action.params[1]].taskId);
                                remove(action);
                                break;
                            case 1:
                            case 3:
                                remove(action);
                                GameState.selectedTaskId = options[action.params[1]].taskId;
                                if (options[action.params[1]].state == 3) {
                                    activeMissionId = mission.id;
                                }
                                break;
                        }
                    }
                }
                break;
            }
            case 17: {
                int now;
                // params[0] is the enqueue time truncated to int, the same way as here; a prompt
                // older than 120000 ms is dropped without opening anything.
                if ((now = (int) GameClock.now()) - action.params[0] > 120000) {
                    remove(action);
                } else {
                    // A null detail leaves ui_parameter unchanged; receive turns an empty detail
                    // into null.
                    if (action.texts[1] != null) {
                        Settings.putString("ui_parameter", action.texts[1]);
                    }
                    UiEventSender.open(action.texts[0], true);
                    remove(action);
                }
                break;
            }
            case 18:
                // The step moves only on frames with an even frameTime, so nine steps take about
                // eighteen frames.
                if (GameState.frameTime % 2L == 0L) {
                    action.params[0] += 1;
                }
                if (action.params[0] >= frameIndexes.length) {
                    remove(action);
                    GameState.clearKeyState();
                }
                break;
            case 19: {
                // Choice menu: payload[0] is the ChoiceMenu, and texts holds label and value
                // pairs, so option i has its label at 2i and its value at 2i+1.
                if (action.payload[0] != null) {
                    ChoiceMenu menu = (ChoiceMenu) action.payload[0];
                    int result = 0;
                    if ((GameState.checkKey(4, true)) || (GameState.checkKey(9, true))) {
                        int index = menu.selection;
                        try {
                            MessageWriter writer;
                            (writer = new MessageWriter((short) 258)).writeInt(-1);
                            writer.writeString(action.texts[(index * 2 + 1)]);
                            writer.writeShort((short) GameState.player.x);
                            writer.writeShort((short) GameState.player.y);
                            writer.finish();
                            Display2.send(writer);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        remove(action);
                    } else if (GameState.checkKey(10, true)) {
                        remove(action);
                    }
                    // The menu is updated even on the frame the action is removed.
                    menu.update();
                }
                break;
            }
            default:
                break;
        }
        return action.returnCode;
    }
    
    /**
     * Returns a zero-based option index or −1; params[0] is the number of options allowed,
     * params[1] the first line and params[2] the page length.
     */
    public final int selectOption() {
        int key;
        // A command from 2000 to 2999 wins over keys and gives its offset, without a check against
        // params[0].
        if (((key = Formulas.pollCommand()) >= 2000) && (key < 3000)) {
            return (key - 2000);
        }
        // Keys 12 to 20 pick options 0 to 8 and key 11 picks option 9; with params[0] 3, key 13
        // gives 1, while key 15 would need 4 options and is ignored.
        for (int option = 11; option < 21; option++) {
            if (GameState.checkKey(option, true)) {
                if (option > 11) {
                    if (params[0] >= option - 11) {
                        GameState.clearKeyState();
                        return option - 12;
                    }
                } else if (params[0] >= 10) {
                    GameState.clearKeyState();
                    return 9;
                }
            }
        }
        // Key 9 or 4 turns to the next page while more lines remain, and the page length is
        // recomputed so that options start a new page.
        if (((GameState.checkKey(9, true)) || (GameState.checkKey(4, true))) && (params[1] + params[2] < payload.length)) {
            params[1] += params[2];
            params[2] = visibleLines(this);
        }
        // If any of keys 0 to 3 is still reported by checkKey with false, the key state is kept;
        // autoClose dialogs clear it anyway.
        if (autoClose) {
            GameState.clearKeyState();
        } else if ((!GameState.checkKey(0, false)) && (!GameState.checkKey(1, false)) && (!GameState.checkKey(2, false))
                && (!GameState.checkKey(3, false))) {
            GameState.clearKeyState();
        }
        return -1;
    }
    
    /**
     * Returns the head's returnCode without updating it, under the same queue and forcedRefresh
     * guard as update.
     */
    public static final byte peekHeadCode() {
        if ((queue.size() != 0) && (GameState.forcedRefresh <= -1)) {
            QueuedAction action;
            return (action = (QueuedAction) queue.elementAt(0)).returnCode;
        }
        return 0;
    }
    
    /**
     * Draws only the head, and resets the clip to the full screen first; unlike update, there is
     * no forcedRefresh guard.
     */
    public static final void drawHead(Graphics graphics) {
        if (queue.size() > 0) {
            QueuedAction action = (QueuedAction) queue.elementAt(0);
            graphics.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
            action.draw(graphics);
        }
    }
    
    /**
     * Chooses the panel by type; returnCode 3 takes precedence and shows the waiting panel, and
     * types without a branch, such as 0, 5, 12 and 17, draw nothing.
     */
    public final void draw(Graphics graphics) {
        int type = this.type;
        graphics.setFont(Display2.font);
        if (returnCode == 3) {
            Formulas.drawPanel(graphics, -1, -1, new String[] { "请稍候..." }, null, null, 0);
        } else if (type == 19) {
            ChoiceMenu menu;
            if ((menu = (ChoiceMenu) payload[0]) != null) {
                menu.draw(graphics);
                Formulas.drawSoftKeys(graphics, false, true);
            }
        } else if (type == 1) {
            // payload[0] is the portrait frame and payload[1] the wrapped lines; at most four
            // lines from params[0] are shown, so with 10 lines and params[0] 8 only two show.
            Frame frame = (Frame) payload[0];
            String[] lines;
            int count;
            if ((count = (lines = (String[]) payload[1]).length
                    - params[0]) > 4) {
                count = 4;
            }
            String[] page = new String[count];
            System.arraycopy(lines, params[0], page, 0, count);
            Formulas.drawPanel(graphics, -2, -1, page, null, frame, 4);
        } else if (type == 16) {
            // This is the waiting state set in case 13 and case 16, shown while the chosen NPC's
            // task is being accepted.
            if ((params[0] == activeMissionId) && (activeTaskSlot != -1)) {
                Formulas.drawPanel(graphics, -1, -1, new String[] { "请稍候..." }, null, null, 0);
            } else {
                Objective[] objectives = GameState.findSprite(params[0]).getTasks();
                String newTasks = "新任务：\n";
                String currentTasks = "现有任务：\n";
                boolean hasNew = false;
                boolean hasCurrent = false;
                for (int k = 0; k < objectives.length; k++) {
                    String marker = null;
                    // The highlighted task gets the selection marker and colour; the other tasks
                    // get a colour by state.
                    if (k == params[1]) {
                        marker = "&  <cdf0025>";
                    }
                    String cycle = objectives[k].repeatable ? "(循环)" : "";
                    // State 2 tasks go under the new-tasks heading; states 3 and 1 go under the
                    // current tasks, with state 3 also marked as done.
                    if (objectives[k].state == 2) {
                        if (marker == null) {
                            marker = "|  <c009600>";
                        }
                        newTasks = new StringBuffer().append(newTasks).append(marker).append("! ")
                                .append(objectives[k].title).append(cycle)
                                .append("</c>\n").toString();
                        hasNew = true;
                    }
                    if (objectives[k].state == 3) {
                        if (marker == null) {
                            marker = "|  <c4C80CE>";
                        }
                        currentTasks = new StringBuffer().append(currentTasks).append(marker).append("? ")
                                .append(objectives[k].title).append(cycle)
                                .append("(完成)</c>\n").toString();
                        hasCurrent = true;
                    }
                    if (objectives[k].state == 1) {
                        if (marker == null) {
                            marker = "|  <c888888>";
                        }
                        currentTasks = new StringBuffer().append(currentTasks).append(marker).append("? ")
                                .append(objectives[k].title).append(cycle).append("</c>\n")
                                .toString();
                        hasCurrent = true;
                    }
                }
                // texts[0] is the greeting text; each heading is added only when it has at least
                // one task.
                String text = new StringBuffer().append(texts[0]).append("\n")
                        .append(hasNew ? newTasks : "")
                        .append(hasCurrent ? currentTasks : "").toString();
                Frame frame = (Frame) payload[0];
                // The wrap width leaves room for the frame's width, and payload[0] must hold a
                // Frame for this branch.
                Formulas.drawPanel(graphics, -1, -1, Formulas.wrap(
                        text, GameState.screenWidth - 8 - frame.getWidth(0) - 4 - 10,
                        Display2.font), null, frame, 3);
            }
        } else if ((type == 2) || (type == 3)) {
            // Shows the page that starts at params[1] with params[2] entries; a type 3 dialog on
            // its last page uses mode 0, and every other page uses mode 4.
            Object[] payload = this.payload;
            Object[] items = new Object[params[2]];
            System.arraycopy(payload, params[1], items, 0, params[2]);
            int mode = 4;
            if ((type == 3) && (params[1] + params[2] >= payload.length)) {
                mode = 0;
            }
            Formulas.drawPanel(graphics, -1, -1, items, null, null, mode);
        } else if (type == 4) {
            graphics.setFont(Display2.font);
            Vector vector = new Vector();
            boolean needsHeader = false;
            boolean showQi = false;
            for (int k = 0; k < payload.length; k++) {
                if (payload[k] instanceof int[]) {
                    int[] ints;
                    // Entries are int[] pairs {key, value}; only keys 15 to 30 and 41 upward are
                    // shown, and the rest are skipped without adding a heading.
                    if ((((ints = (int[]) payload[k])[0] >= 15) && (ints[0] <= 30)) || (ints[0] >= 41)) {
                        switch (ints[0]) {
                            case 15: {
                                String s = new StringBuffer().append("恭喜你升到").append(GameState.player.stats.level)
                                        .append("级!").toString();
                                // frameTime / 5 % 2 alternates every five frames, so this line
                                // blinks between coloured and plain.
                                if (GameState.frameTime / 5L % 2L != 0L) {
                                    vector.addElement(new StringBuffer().append("<cff0000>")
                                            .append(s).append("</c>").toString());
                                } else {
                                    vector.addElement(s);
                                }
                                break;
                            }
                            case 16:
                                needsHeader = true;
                                // Example: key 16 with value 1250 is shown as the property name
                                // followed by ":$4 1250", the 4 being the digit count of the
                                // value.
                                vector.addElement(new StringBuffer()
                                        .append(HeroData.propertyNames[ints[0]]).append(":$")
                                        .append(String.valueOf(ints[1]).length()).append(" ")
                                        .append(ints[1]).toString());
                                break;
                            case 21:
                                // Key 21 adds no line of its own; it only appends the player's
                                // remaining energy after all entries.
                                showQi = true;
                                break;
                            case 26: {
                                String s;
                                // Entry 26 shows lastMessage when one is set, otherwise the
                                // property name; case 4 in update clears lastMessage when the
                                // panel closes.
                                if ((HeroData.lastMessage != null) && (HeroData.lastMessage.length() > 0)) {
                                    s = new StringBuffer().append("达到物品上限：")
                                            .append(HeroData.lastMessage).toString();
                                } else {
                                    s = HeroData.propertyNames[ints[0]];
                                }
                                if (GameState.frameTime / 5L % 2L != 0L) {
                                    vector.addElement(new StringBuffer().append("<cff0000>")
                                            .append(s).append("</c>").toString());
                                } else {
                                    vector.addElement(s);
                                }
                                break;
                            }
                            case 41: {
                                String s = new StringBuffer().append("恭喜你，宠物升到")
                                        .append(GameState.player.companion.labelInfo.level).append("级!").toString();
                                if (GameState.frameTime / 5L % 2L != 0L) {
                                    vector.addElement(new StringBuffer().append("<cff0000>")
                                            .append(s).append("</c>").toString());
                                } else {
                                    vector.addElement(s);
                                }
                                break;
                            }
                            default:
                                needsHeader = true;
                                vector.addElement(new StringBuffer().append(HeroData.propertyNames[ints[0]]).append(":")
                                        .append(ints[1]).toString());
                                break;
                        }
                    }
                } else if (payload[k] instanceof String[]) {
                    needsHeader = true;
                    vector.addElement(((String[]) payload[k])[0]);
                } else {
                    needsHeader = true;
                    vector.addElement(payload[k]);
                }
            }
            // The heading is put first when any entry other than keys 15, 21, 26 and 41 was
            // listed.
            if (needsHeader) {
                vector.insertElementAt("获得:", 0);
            }
            if (showQi) {
                vector.addElement(new StringBuffer().append("剩余元气:").append(GameState.player.stats.energy).toString());
            }
            if (vector.size() > 0) {
                Object[] items = new Object[vector.size()];
                vector.copyInto(items);
                // Nothing is drawn when no entry produced a line.
                Formulas.drawPanel(graphics, -1, 10, items, null, null, 4);
            }
        } else if (type == 18) {
            // Position is the player position plus the offset for the current frame, minus the
            // camera; anchor 36 is Graphics.BOTTOM | Graphics.LEFT.
            int x = GameState.player.x + offsetXTable[frameIndexes[params[0]]] - GameState.cameraX;
            int y = GameState.player.y + offsetYTable[frameIndexes[params[0]]] - GameState.cameraY;
            GameState.roleShengjiTemplate.drawFrame(graphics, frameIndexes[params[0]], x, y, 36);
            // From frame 4 on, frame 7 is drawn as well, at its own fixed offset.
            if (frameIndexes[params[0]] >= 4) {
                GameState.roleShengjiTemplate.drawFrame(graphics, 7, GameState.player.x + extraOffsetX - GameState.cameraX,
                        GameState.player.y + extraOffsetY - GameState.cameraY, 36);
            }
        } else if (type == 15) {
            Formulas.drawPanel(graphics, -1, -1,
                    Formulas.wrap(texts[0], GameState.screenWidth - 8 - 10,
                            Display2.font), null, null, 0);
        } else if (type == 6) {
            // Hidden while autoConfirm is 1, so a talk that confirms itself never shows its panel.
            if (autoConfirm != 1) {
                Formulas.drawPanel(graphics, -1, -1, texts, null, null, 3);
            }
        } else if (type == 13) {
            // The same delay as in case 13: mode 2 before the question is shown, mode 3 after.
            int showQuestion = GameClock.now() > params[1] * 1000L + 1000L ? 1 : 0;
            int mode = 2;
            if (showQuestion != 0) {
                mode = 3;
            }
            int height = Formulas.drawPanel(graphics, -1, -1,
                    Formulas.wrap(texts[0], GameState.screenWidth - 8 - 10,
                            Display2.font), null, null, mode);
            // Icons are placed relative to the drawn panel's height, which drawPanel returns;
            // frame 65 marks hidden lines above and frame 64 hidden lines below.
            int y = GameState.screenHeight - (GameState.screenHeight - height) / 2 - 3;
            int x = GameState.screenWidth / 2 - GameState.iconAtlas.frameWidth(65);
            int iconHeight = GameState.iconAtlas.frameHeight(65);
            if (params[2] > 0) {
                GameState.iconAtlas.drawFrame(graphics, 65, x, y - iconHeight * 2 - 1, 20);
            }
            if (params[2] < params[3]) {
                GameState.iconAtlas.drawFrame(graphics, 64, x, y - iconHeight, 20);
            }
        } else if (type == 7) {
            // Every line gets the colour for the tier in params[3]; tier 0 (cannot gather) uses
            // mode 2, all other tiers mode 3.
            Hashtable hashtable = new Hashtable();
            for (int k = 0; k < texts.length; k++) {
                hashtable.put(new Integer(k), new Integer(colorTable[params[3]]));
            }
            Formulas.drawPanel(graphics, -1, -1, texts, hashtable, null, params[3] == 0 ? 2 : 3);
        } else if (type == 9) {
            // A progress action that can be cancelled by key (params[1] 1) uses mode 4, otherwise
            // mode 0.
            int mode = 0;
            if (params[1] == 1) {
                mode = 4;
            }
            Formulas.drawPanel(graphics, -1, -1, texts, null, null, mode);
        } else if (type == 8) {
            String s = "传送中";
            // Adds 0 to 4 dots, one more every five frames, wrapping back to none.
            for (int k = 0; k < GameState.frameTime / 5L % 5L; k++) {
                s = new StringBuffer().append(s).append(".").toString();
            }
            Formulas.drawPanel(graphics, -1, -1, new String[] { s }, null, null, 0);
        } else if (type == 10) {
            // The confirm panel is 50 pixels narrower than the screen; type 11 passes its
            // highlighted answer params[1], while type 10 passes −1.
            Formulas.drawConfirm(graphics, texts, null, GameState.screenWidth
                    - 50, -1, "7.否", "9.是");
        } else if (type == 11) {
            Formulas.drawConfirm(graphics, texts, null, GameState.screenWidth
                    - 50, params[1], "1.是", "2.否");
        } else if (type == 14) {
            String s = "按任意键继续";
            // Adds 0 to 3 dots, changing every six frames; afterwards the clip is reset and the
            // whole screen is repainted.
            for (int k = 0; k < GameState.frameTime / 6L % 4L; k++) {
                s = new StringBuffer().append(s).append(".").toString();
            }
            Formulas.drawPanel(graphics, -1, -1, new String[] { s }, null, null, 4);
            Formulas.resetClip();
            Formulas.repaintRegion(4, 0, 0, GameState.screenWidth, GameState.screenHeight);
        }
    }
    
    /**
     * The normal way to end an action: it leaves the queue first, then its onDequeued cleanup
     * runs.
     */
    public static final void remove(QueuedAction action) {
        queue.removeElement(action);
        onDequeued(action);
    }
    
    /**
     * Drops the head without onDequeued, so a type 6 or type 3 head removed this way keeps its
     * talking flag or activeDialogId; it needs a non-empty queue.
     */
    public static final void removeHead() {
        queue.removeElement(queue.elementAt(0));
    }
    
    /**
     * Returns the first queued action of that type, counting from the head, or null.
     */
    public static final QueuedAction findByType(int type) {
        for (int k = 0; k < queue.size(); k++) {
            QueuedAction action;
            if ((action = (QueuedAction) queue.elementAt(k)).type == type) {
                return action;
            }
        }
        return null;
    }
    
    /**
     * The player is stopped first, and dialogResult is set to −2 until case 3 stores the chosen
     * option.
     */
    public static final void pushDialog(String text, int id, int[] bounds) {
        GameState.player.setAction((byte) 0);
        GameState.dialogResult = -2;
        enqueue(createDialog(text, id, bounds));
    }
    
    public static final QueuedAction createDialog(String text, int id, int[] bounds) {
        QueuedAction action;
        (action = new QueuedAction(3, 3, 0)).params[0] = id;
        action.params[1] = 0;
        String[] lines = Formulas.wrap(text, GameState.dialogWidth - 8,
                Display2.font);
        int nextNumber = 1;
        // Numbered lines ("1.", "2.", ...) become options; later lines share the option colour.
        for (int k = 0; k < lines.length; k++) {
            // An option line must start with the next expected number and a dot and be at least
            // three characters; lines "1.Yes" and "2.No" both get the "|" prefix that visibleLines
            // looks for.
            if ((lines[k].length() >= 3)
                    && (lines[k].startsWith(new StringBuffer().append(nextNumber).append(".").toString()))) {
                lines[k] = new StringBuffer().append("|<c009600>").append(lines[k]).append("</c>")
                        .toString();
                nextNumber++;
            } else if (nextNumber > 1) {
                lines[k] = new StringBuffer().append("<c009600>").append(lines[k]).append("</c>")
                        .toString();
            }
        }
        action.payload = lines;
        // The first page length is computed after the lines are marked, so the text before the
        // options fills its own page.
        action.params[2] = visibleLines(action);
        // With bounds, the dialog closes when the player stops overlapping them; without bounds,
        // it is flagged autoClose.
        if (bounds != null) {
            action.setBounds(bounds[0], bounds[1], bounds[2], bounds[3]);
        } else {
            action.autoClose = true;
        }
        return action;
    }
    
    /**
     * Returns how many lines the page starting at params[1] shows, with at most pageLines lines.
     */
    public static final int visibleLines(QueuedAction action) {
        int first = action.params[1];
        String[] lines = (String[]) action.payload;
        int pageSize = Display2.pageLines;
        // If the rest fits, the rest is shown; with 8 lines, first 5 and pageSize 5, it returns 3.
        if (first + pageSize >= lines.length) {
            return lines.length - first;
        }
        boolean hasHeader = false;
        // If no line up to and including the first is an option line, the page ends before the
        // first option, so the options start a fresh page.
        for (int k = 0; k <= first; k++) {
            if (lines[k].startsWith("|")) {
                hasHeader = true;
                break;
            }
        }
        if (!hasHeader) {
            int n;
            for (n = 0; (n < pageSize) && (n + first < lines.length)
                    && (!lines[(n + first)].startsWith("|")); n++) {
            }
            return n;
        }
        return pageSize;
    }
    
    /**
     * The message shows level × 1000 ms per page, with level 0 counting as 3; level 5 gives 5000
     * ms, and the lines are wrapped to the dialog width minus 8.
     */
    public static final void pushMessage(String text, byte level) {
        QueuedAction action;
        (action = new QueuedAction(2, 3, 0)).params[0] = (level == 0 ? 3 : level) * 1000;
        action.params[1] = 0;
        action.payload = Formulas.wrap(text, GameState.dialogWidth - 8,
                Display2.font);
        action.params[2] = visibleLines(action);
        enqueue(action);
    }
    
    /**
     * First removes every queued action with lower priority, except type 17 prompts, and then
     * places the new action.
     */
    public static final void enqueue(QueuedAction action) {
        if (queue.size() > 0) {
            byte priority = action.priority;
            for (int k = 0; k < queue.size(); k++) {
                QueuedAction other;
                // Only one battle entry (type 5) is queued at a time; a second one is dropped,
                // although lower-priority actions already passed in the scan are removed by then.
                if (((other = (QueuedAction) queue.elementAt(k)).type == 5) && (action.type == 5)) {
                    return;
                }
                // Example: a map jump (priority 10) evicts queued messages (0) and NPC talks (2)
                // but keeps a prompt (type 17); k is stepped back because the removal shifts the
                // later elements.
                if ((other.priority < priority) && (other.type != 17)) {
                    remove(other);
                    k--;
                }
            }
        }
        // Types 18 and 4 jump to the head and take over at once; since their priority is 0, they
        // never evict anything.
        if ((action.type == 18) || (action.type == 4)) {
            queue.insertElementAt(action, 0);
        } else {
            queue.addElement(action);
        }
    }
    
    /**
     * True when any queued action has a priority equal to or above the given action's priority;
     * the given action itself need not be queued.
     */
    public static final boolean isBlocked(QueuedAction action) {
        boolean blocked = false;
        if (queue.size() > 0) {
            byte priority = action.priority;
            for (int k = 0; k < queue.size(); k++) {
                QueuedAction other;
                if ((other = (QueuedAction) queue.elementAt(k)).priority >= priority) {
                    return true;
                }
            }
        }
        return blocked;
    }
    
    /**
     * Builds a type 0 map jump with priority 10, which evicts most queued actions when enqueued.
     */
    public static final void pushMapJump(short mapId, short x, short y, boolean flag) {
        QueuedAction action;
        (action = new QueuedAction(0, 4, 0)).params[0] = mapId;
        action.params[1] = x;
        action.params[2] = y;
        action.params[3] = (flag ? 1 : 0);
        // Any auto walk is cancelled so that it does not fight the jump.
        // On the new map the rest of the path would lead nowhere.
        GameState.targetIndex = -1;
        GameState.moveRequested = false;
        // The player's action is forced to 0 before the jump is queued.
        GameState.player.forceAction((byte) 0, true);
        GameState.player.path = null;
        enqueue(action);
    }
    
    public static final void pushInputForm(String text, byte level, boolean flag) {
        QueuedAction action;
        (action = new QueuedAction(12, 1, 1)).params[0] = 0;
        action.texts[0] = text;
        enqueue(action);
    }
    
    /**
     * Paged panel with an optional portrait; returnCode comes from the caller (receive passes 2),
     * which also keeps it out of the overlap check unless it is 0.
     */
    public static final void pushTextPanel(int missionId, String text, int returnCode) {
        GameState.player.setAction((byte) 0);
        QueuedAction action;
        (action = new QueuedAction(1, 2, 0)).returnCode = (byte) returnCode;
        action.params[0] = 0;
        action.payload = new Object[2];
        // Mission id 0 uses the player's own portrait with index 9; any other id uses the NPC,
        // whose name is put in front and whose bounds are attached.
        if (missionId == 0) {
            action.payload[0] = GameState.player.portrait;
            action.params[1] = 9;
        } else {
            Mission mission;
            if ((mission = GameState.findSprite(missionId)) != null) {
                action.payload[0] = mission.portrait;
                action.params[1] = mission.portraitIndex;
                text = new StringBuffer().append(mission.name).append(" : \n").append(text)
                        .toString();
                int[] ints = GameState.getSpriteBounds(mission);
                action.setBounds(ints[0], ints[1], ints[2], ints[3]);
            } else {
                action.payload[0] = null;
            }
        }
        // Without a portrait, the text is wrapped 4 pixels narrower than the dialog; with one, the
        // portrait's width is taken off too.
        if (action.payload[0] == null) {
            action.payload[1] = Formulas.wrap(text, GameState.dialogWidth - 8 - 4,
                    Display2.font);
        } else {
            action.payload[1] = Formulas.wrap(text, GameState.dialogWidth - 8 - ((Frame) action.payload[0]).getWidth(0) - 4,
                    Display2.font);
        }
        enqueue(action);
    }
    
    public static final void pushTaskDialog(short taskId) {
        GameState.player.setAction((byte) 0);
        QueuedAction action;
        (action = new QueuedAction(13, 4, 1)).params[0] = taskId;
        action.params[1] = (int) (GameClock.now() / 1000L);
        action.texts[0] = "";
        enqueue(action);
    }
    
    /**
     * No talk is queued while a menu is open; otherwise the NPC is marked as talking until
     * onDequeued releases it.
     */
    public static final void pushNpcTalk(Mission mission, String text) {
        if (Display2.activeMenu != null) {
            return;
        }
        GameState.player.setAction((byte) 0);
        QueuedAction action;
        (action = new QueuedAction(6, 2, 0)).params[0] = mission.kind;
        action.params[1] = mission.id;
        mission.talking = true;
        int[] ints = GameState.getSpriteBounds(mission);
        action.setBounds(ints[0], ints[1], ints[2], ints[3]);
        String resolved = text;
        // A stored greeting replaces the given text and clears greetingPending.
        if (mission.greeting != null) {
            resolved = mission.greeting;
            mission.greetingPending = false;
        }
        action.texts = Formulas.wrap(resolved, GameState.dialogWidth - 8,
                Display2.font);
        switch (mission.kind) {
            case 2:
            case 3:
                // NPC kinds 2 and 3 get a one-entry payload built from the first two characters of
                // the name.
                action.payload = new String[1];
                action.payload[0] = new StringBuffer().append(mission.name.substring(0, 2)).append("技能学习")
                        .toString();
                break;
        }
        enqueue(action);
        // autoConfirm is set after enqueue on the same object, so the first update sees it.
        if ((mission.kind == 0) && (!mission.interactive)) {
            action.autoConfirm = 1;
        }
    }
    
    public static final void pushTimedJump(int delay, int layer, int x, int y, String text) {
        // The player is stopped and the path is dropped before the timed jump is queued.
        GameState.player.forceAction((byte) 0, true);
        GameState.player.path = null;
        QueuedAction action;
        (action = new QueuedAction(15, 5, 1)).params[0] = delay;
        action.params[1] = layer;
        action.params[2] = x;
        action.params[3] = y;
        action.params[4] = 0;
        action.texts[0] = text;
        enqueue(action);
    }
    
    public static final void pushGather(int index) {
        GameState.player.setAction((byte) 0);
        QueuedAction action;
        (action = new QueuedAction(7, 4, 0)).params[0] = GameState.dropChances[index][0];
        action.params[1] = GameState.dropChances[index][5];
        action.params[2] = GameState.dropChances[index][7];
        int kind;
        // Kind 2 always gets tier 2 and a pick-up text; every other kind gets a tier from the
        // skill level.
        if ((kind = GameState.dropChances[index][4]) == 2) {
            action.params[3] = 2;
        } else {
            int tier;
            // Tier is the gathering level minus the row's column 3, plus 1, kept within 0 to 4;
            // level 5 against 3 gives 3, and level 2 against 3 gives 0.
            if ((tier = HeroData.levelForExp(GameState.player.stats.skillExp[0]) - GameState.dropChances[index][3] + 1) < 0) {
                tier = 0;
            }
            if (tier > 4) {
                tier = 4;
            }
            action.params[3] = tier;
        }
        int[] ints = GameState.resourceBounds(index);
        action.setBounds(ints[0], ints[1], ints[2], ints[3]);
        String text;
        if (kind == 2) {
            text = new StringBuffer().append("拾取").append(GameState.itemNames[index]).append("？").toString();
        } else {
            // Unknown templates leave the item name empty; tier 0 adds the too-low-level line and
            // drops the question mark.
            ItemTemplate template = (ItemTemplate) GameItem.templates.get(new Byte((byte) action.params[2]));
            String itemName = "";
            if (template != null) {
                itemName = template.name;
            }
            text = new StringBuffer().append(action.params[3] == 0 ? "资源 " : "采集资源 ")
                    .append(itemName).append(action.params[3] == 0 ? "" : "？")
                    .append(action.params[1] == 0 ? "" : "(需要玩游戏)")
                    .append(action.params[3] == 0 ? "\n技能等级不够" : "").toString();
        }
        action.texts = Formulas.wrap(text, GameState.dialogWidth - 8,
                Display2.font);
        enqueue(action);
    }
    
    /**
     * Only an existing, available sprite is queued; enqueue still drops it if a battle entry is
     * already waiting.
     */
    public static final void pushBattleEntry(int index) {
        if ((GameState.sprites[index] != null) && (GameState.sprites[index].available)) {
            QueuedAction action;
            (action = new QueuedAction(5, 1, 0)).params[0] = index;
            enqueue(action);
        }
    }
    
    public static final void pushPrompt(String text, String detail) {
        QueuedAction action;
        (action = new QueuedAction(17, 1, 2)).texts[0] = text;
        action.texts[1] = detail;
        // The time is truncated to int here and in case 17 alike, so the 120000 ms age check
        // compares like with like.
        action.params[0] = (int) GameClock.now();
        enqueue(action);
    }
    
    /**
     * Server messages that open a panel of the queue (handlePacket hands them over). 95 answers
     * the gather request: boolean ok starts the progress action (type 9) it belongs to, false ends
     * it. 240 opens a panel: byte type, then per type: 1 int npcId, text; 2 byte level, text;
     * 3 int option count, text; 4 int ms, byte n, n x (short key, int value), byte m, m x text; 10
     * int requester, text; 11 text; 12 title; 17 UI name, detail ("" for
     * none); 18 nothing; 19 title, byte n, n x (label, value sent back in 258).
     */
    public static final void receive(MessageWriter msg) {
        // Reply 95 has no type byte; it only counts when a progress action exists and its
        // pendingHandle matches, and any other 95 reply is ignored.
        if (msg.type == 95) {
            QueuedAction progress = findByType(9);
            if (progress != null && progress.pendingHandle == msg.requestId) {
                if (msg.readBoolean()) {
                    GameState.gatherStarted = true;
                } else {
                    remove(progress);
                }
            }
            return;
        }
        // Types 1, 2, 3, 12 and 17 go through push helpers that enqueue by themselves; types 4,
        // 10, 11, 18 and 19 are built here and enqueued at the end.
        int type = msg.readByte();
        QueuedAction action = null;
        switch (type) {
            case 1:
                pushTextPanel(msg.readInt(), msg.readString(), 2);
                break;
            case 2: {
                byte level = msg.readByte();
                pushMessage(msg.readString(), level);
                break;
            }
            case 3: {
                int id = msg.readInt();
                pushDialog(msg.readString(), id, null);
                break;
            }
            case 4: {
                (action = new QueuedAction(4, 1, 0)).params[0] = msg.readInt();
                Vector items = new Vector();
                // Counts are read as bytes, so a count above 127 would read as negative and skip
                // its loop.
                for (int k = msg.readByte(); k > 0; k--) {
                    items.addElement(new int[] { msg.readShort(), msg.readInt() });
                }
                for (int k = msg.readByte(); k > 0; k--) {
                    items.addElement(msg.readString());
                }
                action.payload = new Object[items.size()];
                items.copyInto(action.payload);
                break;
            }
            case 10:
                (action = new QueuedAction(10, 6, 0)).params[4] = msg.readInt();
                action.params[5] = 30000;
                action.texts = Formulas.wrap(msg.readString(), GameState.dialogWidth - 8, Display2.font);
                break;
            case 11:
                (action = new QueuedAction(11, 2, 0)).params[0] = 30000;
                action.texts = Formulas.wrap(msg.readString(), GameState.dialogWidth - 8, Display2.font);
                break;
            case 12:
                pushInputForm(msg.readString(), (byte) 0, false);
                break;
            case 17: {
                String name = msg.readString();
                String detail = msg.readString();
                pushPrompt(name, detail.length() == 0 ? null : detail);
                break;
            }
            case 18:
                (action = new QueuedAction(18, 1, 0)).params[0] = 0;
                break;
            case 19: {
                String title = msg.readString();
                (action = new QueuedAction(19, 0, 0)).texts = new String[msg.readByte() * 2];
                String[] labels = new String[action.texts.length / 2];
                for (int k = 0; k < action.texts.length; k++) {
                    action.texts[k] = msg.readString();
                }
                for (int k = 0; k < labels.length; k++) {
                    labels[k] = action.texts[k * 2];
                }
                action.payload = new Object[] { new ChoiceMenu(title, labels, null, -1, -1, 0, (byte) 1, (byte) 1, 1, true, 0, 0) };
                break;
            }
            default:
                break;
        }
        // Unknown types build nothing and enqueue nothing.
        if (action != null) {
            enqueue(action);
        }
    }

    /**
     * Returns false when the NPC has a task whose state matches the kind, and true when none does
     * or the NPC is not found.
     */
    public static final boolean canPerform(int missionId, int kind) {
        // Kinds 1, 2 and 3 look for the state with the same number; any other kind looks for state
        // 2, as kind 2 does.
        int required = 2;
        switch (kind) {
            case 1:
                required = 1;
                break;
            case 2:
                required = 2;
                break;
            case 3:
                required = 3;
                break;
        }
        Mission mission;
        if ((mission = GameState.findSprite(missionId)) != null) {
            Objective[] objectives = mission.getTasks();
            for (int k = 0; k < objectives.length; k++) {
                if (objectives[k].state == required) {
                    return false;
                }
            }
        }
        return true;
    }
}
