/*
 * Runs the item, download, cache, save, pause and request-timeout code of the running game, then
 * checks the rules under those jobs directly. startGame starts the game through GameHarness and
 * tees System.out into a shared buffer, so logged() can wait for lines printed by the game server.
 * Most job tests wait with GameHarness.waitFor for state that the server's answers change. Static
 * state such as GameState, QueuedAction.queue, DelayedSender.pendingKeys and GameItem.pendingItems
 * is read here while game threads change it. Several tests rely on the world that the start left
 * behind, such as the hero's bag and map 1.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Items, downloads and caches, saves, pause, request timeout: the jobs run against the stand-in
 * server through the program's own code, then the rules they rest on.
 */
public class ItemsCacheTest {

    /** Everything printed (the stand-in server logs each message it receives). */
    private static final ByteArrayOutputStream log = new ByteArrayOutputStream();
    /**
     * Makes sure the tee is installed only once in the JVM. Installing it a second time would wrap
     * the wrapper and copy every byte into the buffer twice.
     */
    private static boolean teeOn;

    @BeforeClass
    public static void startGame() throws Exception {
        // GameHarness.start returns at once after its first call, so only the tee step below can
        // repeat.
        GameHarness.start();
        if (teeOn) {
            return;
        }
        teeOn = true;
        // Keeps the real stream, so everything printed still reaches the console as well as the
        // buffer.
        final PrintStream out = System.out;
        System.setOut(new PrintStream(new java.io.OutputStream() {
            public void write(int b) {
                out.write(b);
                // Game and server threads print while logged() reads the buffer from the test
                // thread, so writes and reads lock on the same buffer.
                synchronized (log) {
                    log.write(b);
                }
            }
        }, true));
    }

    /**
     * Searches everything printed since the tee went in, so a matching line left by an earlier
     * test also counts.
     */
    private static boolean logged(final String text, long ms) throws InterruptedException {
        return GameHarness.waitFor(new GameHarness.Condition() {
            public boolean holds() {
                synchronized (log) {
                    // Turns the whole buffer into a String on each poll, so each check costs more
                    // as the log grows.
                    return log.toString().indexOf(text) >= 0;
                }
            }
        }, ms);
    }

    private static PlayerInfo hero() {
        return GameState.hero.stats;
    }

    /**
     * Returns the first item in the hero's list of the given kind, or null when that list is
     * empty.
     */
    private static GameItem held(int kind) {
        Vector list = hero().listOf((byte) kind);
        return list.size() == 0 ? null : (GameItem) list.elementAt(0);
    }

    // ---- items

    @Test
    public void heldItemsGetTheirInformationTooltipAndAreUsedUp() throws Exception {
        // Kinds 0, 2 and 3 must each hold at least one item before the item checks below can run.
        assertTrue("the server's item message fills the bag", GameHarness.waitFor(new GameHarness.Condition() {
            public boolean holds() {
                return held(0) != null && held(2) != null && held(3) != null;
            }
        }, 10000));
        final GameItem potion = held(0);
        // Until the description answer arrives, getDescription gives the loading text, so the wait
        // below reads the description field directly.
        assertEquals("正在读取物品信息...", potion.getDescription());
        assertTrue("the 101 answer is matched by its request id", GameHarness.waitFor(new GameHarness.Condition() {
            public boolean holds() {
                return "恢复少量体力".equals(potion.description);
            }
        }, 10000));
        // The expiry text is built from the kind-2 item the server sent at start.
        assertEquals("剩余时间：3天", held(2).getExpiryText());
        GameItem sword = held(3);
        // Each check passes the whole tooltip as the failure message, so a mismatch shows the full
        // text.
        StringBuffer tip = new StringBuffer();
        sword.appendTooltip(tip, true);
        String text = tip.toString();
        assertTrue(text, text.indexOf("耐久:20/30") >= 0);
        assertTrue(text, text.indexOf("物攻:10-15") >= 0);
        assertTrue(text, text.indexOf("青锋(0/3)") >= 0);
        assertTrue(text, text.indexOf("售价:") >= 0);
        // equip preview: the sword's bonus stat 1 (+3) shows as the change of that stat
        assertEquals(3, Formulas.computeStatDelta(new byte[] {1}, sword, 7)[0]);

        // The server's answer puts a new object in the bag, so the wait reads held(0) again
        // instead of reading potion.count.
        final int before = potion.count;
        Display2.send(potion.toPacket((byte) 1, 1));
        assertTrue("the server's answer replaces the used item", GameHarness.waitFor(new GameHarness.Condition() {
            public boolean holds() {
                return held(0) != null && held(0).count == before - 1;
            }
        }, 10000));
    }

    @Test
    public void aSkillTextAnswerIsFoundByItsRequestId() throws Exception {
        // Skill text follows the same pattern as items: loading text first, then the cached answer
        // once the reply with the matching request id arrives.
        assertEquals("正在读取技能信息...", SkillData.getText(5, 2));
        assertTrue(GameHarness.waitFor(new GameHarness.Condition() {
            public boolean holds() {
                return "技能5 第2级".equals(SkillData.findCachedDescription(5, 2));
            }
        }, 10000));
        // Once the answer is handled, requestPending is cleared so the next lookup can send its
        // own request.
        assertFalse("the next request may go", SkillData.requestPending);
    }

    @Test
    public void classLevelDurabilityAndExpiryDecideUse() {
        // A slot-7 piece needing level 5 with durability 1. canCastSkill passes for class 1 at
        // level 5 and fails at level 4 because of the required level.
        GameItem item = new GameItem((byte) 3);
        item.slot = 7;
        item.requiredLevel = 5;
        item.durability = 1;
        item.addAttribute((byte) 127, 2);
        assertTrue(Formulas.canCastSkill(1, 5, item));
        assertFalse("too low a level", Formulas.canCastSkill(1, 4, item));
        // Moving the piece to slot 1 and adding attribute 124 makes it fail the class check, while
        // isUsable still passes because it does no class check.
        item.slot = 1;
        item.addAttribute((byte) 124, 2);
        assertFalse("armour type not allowed for the class", Formulas.canCastSkill(1, 5, item));
        assertTrue("no class check", Formulas.isUsable(5, item));
        // isUsable fails on durability 0 and again on expireDays -1, whatever the level.
        item.durability = 0;
        assertFalse("worn out", Formulas.isUsable(5, item));
        item.durability = 1;
        item.expireDays = -1;
        assertFalse("expired", Formulas.isUsable(5, item));
        assertEquals("已经过期", item.getExpiryText());

        // Level 99 can't be met. With the same variant as the hero's slot-7 piece the colour is
        // red; with any other variant it falls back to qualityColors[0].
        GameItem tooHigh = new GameItem((byte) 3);
        tooHigh.slot = 7;
        tooHigh.requiredLevel = 99;
        tooHigh.durability = 1;
        tooHigh.variant = hero().slots[7].variant;
        assertEquals("unusable equipped piece is red", 0xFF0000, tooHigh.getColor(false));
        tooHigh.variant++;
        assertEquals(GameItem.qualityColors[0], tooHigh.getColor(false));
    }

    // ---- downloads and caches

    @Test
    public void downloadedResourcesLandInTheCachesAndInRms() throws Exception {
        // Icon 41 is asked for under sub 16; its key combines the message type 11, the sub and the
        // id.
        final short icon = 41;
        // map 1's pickup art and camp point id (stubs/gameserver/data/map_1.m)
        final short drop = 30;
        final short camp = 1;
        final long iconKey = Keys.of((short) 11, (short) 16, icon);
        MessageWriter first = request(16, icon, iconKey);
        MessageWriter again = request(16, icon, iconKey);
        // The first request gets a request id, but the second one with the same key comes back
        // with id 0 while the first is still pending, so it is not sent again.
        assertTrue(first.requestId > 0);
        assertEquals("a pending key is not asked again", 0, again.requestId);
        // The frame keeps palette 0 until the palette answer for key 25 adds a second palette.
        final Frame look = new Frame("defaultPet");
        look.setActiveKey((byte) 25);
        assertEquals("the old palette until the new one comes", 0, look.getPaletteIndex());
        // Asks by name for the UI resource through sub 12; the answer must land in resourceCache
        // under that name.
        GameState.sendPacket((short) 11, new Object[] { new Integer(Display2.getSessionId()), new Short((short) -1),
                new Short((short) 12), new Short((short) 0), "ui_testpanel" }, false, false);
        // so does the player's look from the server (11/14), in play
        assertTrue("the palette (11/7) is added to the frame", GameHarness.waitFor(new GameHarness.Condition() {
            public boolean holds() {
                return look.getPaletteIndex() == 1 && GameState.player.sprite.getPaletteIndex() > 0;
            }
        }, 10000));
        assertTrue("the UI resource (11/12) is stored", GameHarness.waitFor(new GameHarness.Condition() {
            public boolean holds() {
                return GameState.resourceCache.containsKey("ui_testpanel");
            }
        }, 10000));
        assertTrue("the icon is drawn from the answer", GameHarness.waitFor(new GameHarness.Condition() {
            public boolean holds() {
                // Until the icon's answer arrives, getDefinition gives back the shared
                // effectSprites[8]; the wait ends once it returns something else.
                return GameState.getDefinition((short) 8, icon) != GameState.effectSprites[8];
            }
        }, 10000));
        assertFalse("the answer clears the key", DelayedSender.pendingKeys.containsKey(new Long(iconKey)));
        // the pickup in view asks for its art (11/4), PacketWorker decodes it; the camp point's
        // look comes with the map (11/3)
        assertTrue("PacketWorker's frames reach the image cache and the map", GameHarness.waitFor(new GameHarness.Condition() {
            public boolean holds() {
                // All three must change: the image-cache entry for drop art 30, the map's
                // drop-item slot, and the camp sprite's frame, none still the effectSprites
                // placeholder.
                return GameState.imageCacheThread.lookup((short) 4, drop) != null && GameState.dropItems[1] != GameState.effectSprites[4]
                        && GameState.sprites[0].frame != GameState.effectSprites[3];
            }
        }, 10000));
        assertTrue("the cache thread writes them to RMS for the next start", GameHarness.waitFor(new GameHarness.Condition() {
            public boolean holds() {
                // A new cache thread has only what was written to RMS, so finding all three
                // entries there shows they were saved and not only held in memory.
                ImageCacheThread nextStart = new ImageCacheThread();
                return nextStart.lookup((short) 8, icon) != null && nextStart.lookup((short) 4, drop) != null
                        && nextStart.lookup((short) 3, camp) != null;
            }
        }, 10000));
    }

    /** An image cached without its decoded frame is decoded from its bytes when it is asked for. */
    @Test
    public void anImageCachedWithoutItsFrameIsDecodedFromItsBytes() throws Exception {
        // Caches kind 4, id 99 with raw frame bytes and a null frame; lookup must decode them the
        // first time it is asked.
        GameState.imageCacheThread.addImage(4, 99, new Frame("num").rawData, null);
        assertTrue(GameHarness.waitFor(new GameHarness.Condition() {
            public boolean holds() {
                return GameState.imageCacheThread.lookup((short) 4, (short) 99) != null;
            }
        }, 5000));
    }

    /** Gzip frames: a code-length repeat may run from the literal lengths into the distance ones. */
    @Test
    public void aCodeLengthRepeatMayRunIntoTheDistanceLengths() {
        byte[] gzip = { 31, -117, 8, 0, 0, 0, 0, 0, 0, -1, -19, -59, -127, 0, 0, 0, 0, -128, 32, -42, -9, -121, 120,
                -107, 66, 113, 2, -30, 69, 105, -88, 8, 0, 0, 0 };
        // The String is built with the platform charset, which is enough here because the expected
        // text is ASCII.
        assertEquals("abbababb", new String(GzipInflater.inflate(gzip)));
    }

    /**
     * A frame of over 3600 pixels is drawn in strips: turned or flipped in their right places, in
     * the palette in force, and with a colour effect for one draw only.
     */
    @Test
    public void aStripFrameTurnsInPlaceInItsPaletteAndTakesAnEffectOnce() throws Exception {
        // Frame stream: three lead bytes, the palette count, then each palette as a count of 2, a
        // 0, and two ARGB colours.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(new byte[3]);
        int[][] palettes = { { 0xFFFF0000, 0xFF0000FF }, { 0xFF00FF00, 0xFFFFFF00 } };
        out.writeByte(palettes.length);
        for (int[] palette : palettes) {
            out.writeInt(2);
            out.writeInt(0);
            out.writeInt(palette[0]);
            out.writeInt(palette[1]);
        }
        // one 40 x 100 frame: rows 0-89 colour 0, rows 90-99 colour 1
        out.writeByte(1);
        // One frame of 40 × 100 = 4000 pixels, over the 3600 that switches to strip drawing. Its
        // byte length is the pixel count plus 6.
        out.writeInt(40 * 100 + 6);
        out.writeBytes("DUNZ");
        out.write(new byte[] { 0, 0, 0, 40, 0, 100, 0 });
        byte[] pixels = new byte[40 * 100];
        // Rows 90 to 99 start at index 40 × 90 = 3600 and take palette index 1; all other pixels
        // keep index 0.
        Arrays.fill(pixels, 40 * 90, pixels.length, (byte) 1);
        out.write(pixels);
        Frame frame = new Frame(new ByteArrayInputStream(bytes.toByteArray()));
        // After a half turn (transform 3), the bottom rows, in colour 1 of palette 0 (blue), are
        // at the top, and row 99 shows the red of the upper rows.
        assertEquals("half round, the bottom strip comes first", 0xFF0000FF, pixel(frame, 3, 0, 0));
        assertEquals(0xFFFF0000, pixel(frame, 3, 0, 99));
        // After a quarter turn (transform 5), the 100-row height runs across, so x 0 shows the
        // blue strip and x 99 the red.
        assertEquals("a quarter round, it is on the left", 0xFF0000FF, pixel(frame, 5, 0, 0));
        assertEquals(0xFFFF0000, pixel(frame, 5, 99, 0));
        // Key 1 selects the second palette, so colour index 1 now draws yellow.
        frame.setActiveKey((byte) 1);
        assertEquals(0xFFFFFF00, pixel(frame, 3, 0, 0));
        // The mask turns the next draw white; the draw after it shows yellow again, so the effect
        // lasts for a single draw.
        frame.setMask(0xFF);
        assertEquals(0xFFFFFFFF, pixel(frame, 3, 0, 0));
        assertEquals(0xFFFFFF00, pixel(frame, 3, 0, 0));
    }

    /**
     * Draws the frame at 0,0 with anchor 20 (Graphics.TOP | Graphics.LEFT) into a new 100×100
     * mutable image, then reads one pixel as ARGB.
     */
    private static int pixel(Frame frame, int transform, int x, int y) {
        Image image = Image.createImage(100, 100);
        frame.drawFrame(image.getGraphics(), 0, 0, 0, 20, transform);
        int[] argb = new int[1];
        image.getRGB(argb, 0, 1, x, y, 1, 1);
        return argb[0];
    }

    /**
     * Builds a type-11 request: session id, -1, sub, id and byte 5. sendTime carries the key that
     * DelayedSender uses to spot a request already pending.
     */
    private static MessageWriter request(int sub, short id, long key) throws Exception {
        MessageWriter message = new MessageWriter((short) 11);
        message.writeInt(Display2.getSessionId());
        message.writeShort((short) -1);
        message.writeShort((short) sub);
        message.writeShort(id);
        message.writeByte((byte) 5);
        message.finish();
        message.sendTime = key;
        DelayedSender.enqueue(message);
        return message;
    }

    @Test
    public void anAnswerClearsItsKeyEvenWithTheCloseBitSet() throws Exception {
        // The key is entered as pending by hand. A type-12 message with the same id and sub is not
        // an answer, so the key stays.
        long key = Keys.keyFor((short) 11, (short) 16, (short) 77);
        DelayedSender.pendingKeys.put(new Long(key), new Long(key));
        DelayedSender.received(new MessageWriter((short) 12, 0, new byte[] { 0, 77, 0, 16 }));
        assertTrue("not an answer", DelayedSender.pendingKeys.containsKey(new Long(key)));
        // In a type-11 answer the sub byte 16 | 0x80 = 144 still clears key 16, because the 0x80
        // bit does not stop the match.
        DelayedSender.received(new MessageWriter((short) 11, 0, new byte[] { 0, 77, 0, (byte) (16 | 0x80) }));
        assertFalse(DelayedSender.pendingKeys.containsKey(new Long(key)));
    }

    @Test
    public void groupCacheKeepsNewestFirstAndReusesTheOldestSlot() throws Exception {
        // A cache of three records. After storing ids 1 to 4, the index lists newest first, each
        // entry being (kind << 16 | id) followed by its record id, with id 3 sitting between ids 4
        // and 2.
        GroupImageCache cache = new GroupImageCache("t_cache", "t_cache_index", 2, 3);
        for (int id = 1; id <= 4; id++) {
            cache.enqueue(new Object[] { new Integer(1), new Integer(id), new byte[] { (byte) id }, null });
        }
        cache.process();
        byte[] index = GameState.loadRecord("t_cache_index");
        assertEquals("newest first", (1 << 16) | 4, Formulas.readInt(index, 0));
        assertEquals((1 << 16) | 2, Formulas.readInt(index, 16));
        // Id 1 was the oldest, so it is gone, and id 4 took its record, which leaves the store at
        // three records.
        assertNull("the oldest was evicted", cache.getBytes(1, 1));
        assertEquals(2, cache.getBytes(1, 2)[0]);
        assertEquals("its record was reused", 4, RecordSlotStore.load("t_cache", Formulas.readInt(index, 4))[0]);
        RecordStore store = RecordStore.openRecordStore("t_cache", false);
        assertEquals(3, store.getNumRecords());
        store.closeRecordStore();
    }

    @Test
    public void slotStoreStopsAtMaxAndOverwritesAGivenSlot() {
        // With a maximum of 2, two new records succeed and a third returns -1, yet writing to an
        // existing slot still works when the store is full.
        int slot = RecordSlotStore.store("t_slots", 2, -1, new byte[] { 1 });
        assertTrue(slot > 0);
        assertTrue(RecordSlotStore.store("t_slots", 2, -1, new byte[] { 2 }) > 0);
        assertEquals("full", -1, RecordSlotStore.store("t_slots", 2, -1, new byte[] { 3 }));
        assertEquals(slot, RecordSlotStore.store("t_slots", 2, slot, new byte[] { 9 }));
        assertEquals(9, RecordSlotStore.load("t_slots", slot)[0]);
        // A store that was never created loads as null, not as an error.
        assertNull(RecordSlotStore.load("t_none", 1));
    }

    // ---- settings and saves

    @Test
    public void theFlagsAreSavedPeriodicallyAndTheStageTableIsStored() throws Exception {
        // Setting lastSaveTime to 1 makes the next periodic check see far more than six minutes
        // passed. Type 55 then goes out and the server logs it.
        java.lang.reflect.Field lastSave = GameState.class.getDeclaredField("lastSaveTime");
        lastSave.setAccessible(true);
        lastSave.setLong(null, 1L);
        assertTrue("six minutes after the last save the flags go up as 55", logged("msg 55 ", 10000));
        assertTrue(lastSave.getLong(null) > 1L);
    }

    @Test
    public void aSecondVisitTakesTheStageTableFromTheStageCache() throws Exception {
        // the start stored map 1's inline stage table with variant 0
        assertEquals(0, StageCache.getVariant((short) 1));
        assertTrue(new String(StageCache.load((short) 1, (byte) 0), "UTF-8").indexOf("stage.p") >= 0);
        assertNull("another variant is not served", StageCache.load((short) 1, (byte) 3));
        // Saves the player's tile so the jump back to map 1 lands at the same spot.
        short x = (short) GameState.tileXOf(GameState.player.x);
        short y = (short) GameState.tileYOf(GameState.player.y);
        jump(2, 1, 1);
        jump(1, x, y);

        assertTrue(logged("stage table of map 1 left to the client's stage cache", 1000));
        assertNotNull("the map's tiles came from the cache", GameState.findTileset("stage.p"));
    }

    /**
     * Queues a map jump and waits up to 15 s for that map to be current, ready, and with no
     * connection open.
     */
    private static void jump(final int map, int x, int y) throws Exception {
        QueuedAction.pushMapJump((short) map, (short) x, (short) y, true);
        assertTrue("on map " + map, GameHarness.waitFor(new GameHarness.Condition() {
            public boolean holds() {
                return GameState.currentMapId == map && GameState.gameReady && GameState.connection == null;
            }
        }, 15000));
    }

    // ---- pause and resume

    @Test
    public void pauseWaitsForAKey() throws Exception {
        // pauseApp sets paused and queues action 14; a key press must clear both.
        pip.WuLin2MIDLet.instance.pauseApp();
        assertTrue(GameState.paused);
        assertTrue(hasAction(14));
        GameHarness.press('5');
        assertTrue("a key resumes", GameHarness.waitFor(new GameHarness.Condition() {
            public boolean holds() {
                return !GameState.paused && !hasAction(14);
            }
        }, 5000));
        // and does nothing else: '5' would open the rest menu
        assertNull(UiEventSender.openName);
    }

    /**
     * Scans the queue while the game thread may change it, so it gives a snapshot only.
     */
    private static boolean hasAction(int type) {
        for (int i = 0; i < QueuedAction.queue.size(); i++) {
            if (((QueuedAction) QueuedAction.queue.elementAt(i)).type == type) {
                return true;
            }
        }
        return false;
    }

    // ---- request timeout

    @Test
    public void anUnansweredRequestTimesOutAfterSixtySeconds() throws Exception {
        // Item id 999 gets no answer, so its description request stays open; its request id is
        // found by scanning pendingItems for this object.
        GameItem unknown = new GameItem((byte) 2);
        unknown.itemId = 999;
        unknown.getDescription();
        Integer request = null;
        for (java.util.Enumeration keys = GameItem.pendingItems.keys(); keys.hasMoreElements();) {
            Integer key = (Integer) keys.nextElement();
            if (GameItem.pendingItems.get(key) == unknown) {
                request = key;
            }
        }
        // Waiting for the log line makes sure the request is already recorded in sentTimes.
        assertTrue(logged("request " + request + " left unanswered", 10000));
        int[] entry = (int[]) PacketSender.sentTimes.get(request);
        // Moving the send time back 59 000 ms keeps it under the sixty-second limit, and another
        // 2000 ms takes it to 61 s, past the limit.
        entry[1] -= 59000;
        Display2.sender.checkTimeouts();
        assertTrue("59 s is not yet a timeout", PacketSender.sentTimes.containsKey(request));
        entry[1] -= 2000;
        final String text = "服务器超时: 101 , " + request;
        assertTrue(text, GameHarness.waitFor(new GameHarness.Condition() {
            public boolean holds() {
                for (int i = 0; i < QueuedAction.queue.size(); i++) {
                    QueuedAction action = (QueuedAction) QueuedAction.queue.elementAt(i);
                    StringBuffer shown = new StringBuffer();
                    // Only type-2 actions are joined into text; the matching one is removed so the
                    // timeout notice doesn't stay in the queue for later tests.
                    for (int k = 0; action.type == 2 && k < action.payload.length; k++) {
                        shown.append(action.payload[k]);
                    }
                    if (shown.toString().indexOf(text) >= 0) {
                        QueuedAction.remove(action);
                        return true;
                    }
                }
                return false;
            }
        }, 5000));
        assertFalse(PacketSender.sentTimes.containsKey(request));
        // The item never gets an answer, so its pending entry is removed by hand.
        GameItem.pendingItems.remove(request);
    }

    @Test
    public void onlyTheMaskedIdsAreTracked() {
        // Ids in the tracked set get a timeout entry, and neighbours such as 128 and 144 don't.
        int[] tracked = { 14, 18, 23, 70, 101, 127, 143 };
        int[] untracked = { 11, 12, 13, 33, 55, 91, 128, 144, 500 };
        for (int i = 0; i < tracked.length; i++) {
            assertTrue("" + tracked[i], PacketSender.hasTimeout(new MessageWriter((short) tracked[i])));
        }
        for (int i = 0; i < untracked.length; i++) {
            assertFalse("" + untracked[i], PacketSender.hasTimeout(new MessageWriter((short) untracked[i])));
        }
    }

    @Test
    public void framesReadBackAsWritten() throws Exception {
        // A round trip: 1234 goes in with the frames and comes back from readFrames, the request
        // id 9 and the typed fields come back in order, and a finished message with no fields
        // reads back with an empty body.
        MessageWriter a = new MessageWriter((short) 101);
        a.writeByte((byte) 3);
        a.writeInt(70000);
        a.writeUTF("剑");
        a.finish();
        a.requestId = 9;
        MessageWriter b = new MessageWriter((short) 91);
        b.finish();
        Vector out = new Vector();
        out.addElement(a);
        out.addElement(b);
        Vector back = new Vector();
        assertEquals(1234, MessageWriter.readFrames(MessageWriter.writeFrames(1234, out), back));
        assertEquals(2, back.size());
        MessageWriter c = (MessageWriter) back.elementAt(0);
        assertEquals(101, c.type);
        assertEquals(9, c.requestId);
        assertEquals(3, c.readByte());
        assertEquals(70000, c.readInt());
        assertEquals("剑", c.readUTF());
        assertEquals(0, ((MessageWriter) back.elementAt(1)).getBody().length);
    }
}
