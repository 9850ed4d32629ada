package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.Before;
import org.junit.Test;

/** Rules the chat, party and touch jobs rest on, called directly in the running game. */
public class ChatRulesTest {
    @Before
    public void start() throws Exception {
        GameHarness.start();
    }

    /** Each channel's line lands in the general log and its own tab, and marks that tab unread. */
    @Test
    public void linesGoToTheirTabsAndMarkThemUnread() {
        ChatMessage.clearChannel(0);
        int[] channels = {1, 3, 2, -1};
        int[] tabs = {1, 2, 3, 4};
        for (int i = 0; i < channels.length; i++) {
            int general = ChatMessage.logs[0].size();
            ChatMessage line = new ChatMessage(channels[i], 5001, "\u7532", -1, "", "t" + i);
            ChatMessage.post(line);
            assertSame(line, ChatMessage.logs[0].lastElement());
            assertSame(line, ChatMessage.logs[tabs[i]].lastElement());
            assertEquals(general + 1, ChatMessage.logs[0].size());
            assertEquals(1, ChatMessage.tabState(tabs[i]));
            assertSame(ChatMessage.colorTable[tabs[i]], line.getColors());
        }
        // clearing one tab leaves the others marked; tab 0 clears them all
        ChatMessage.clearChannel(1);
        assertEquals(0, ChatMessage.countOf(1));
        assertEquals(1, ChatMessage.countOf(2));
        ChatMessage.clearChannel(0);
        for (int tab = 0; tab < 5; tab++) {
            assertEquals(0, ChatMessage.countOf(tab));
        }
    }

    /** '#' answers the newest whisper another player sent, not the player's own or a notice. */
    @Test
    public void replyGoesToTheLastOtherWhisperer() {
        int me = GameState.player.teamId;
        ChatMessage.post(new ChatMessage(1, 5001, "\u7532", me, "", "a"));
        assertEquals("\u7532", ChatMessage.lastWhisperer());
        ChatMessage.post(new ChatMessage(1, me, "\u6211", 5002, "\u4e59", "b"));
        ChatMessage.post(new ChatMessage(-1, -1, null, -1, null, "c"));
        assertEquals("\u7532", ChatMessage.lastWhisperer());
        ChatMessage.post(new ChatMessage(1, 5003, "\u4e19", me, "", "d"));
        assertEquals("\u4e19", ChatMessage.lastWhisperer());
    }

    /** A server line (72) goes to the chat; a notice (-1) also to the notice line and the banner. */
    @Test
    public void noticesAlsoShowOnTheNoticeLineAndBanner() throws Exception {
        GameState.receiveChat(message(72, new Object[] {0, 5001, "\u7532", -1, "", "line"}));
        assertEquals("\u7532:line", ChatMessage.logs[0].lastElement().toString());
        assertFalse(ChatMessage.current != null && "line".equals(ChatMessage.current.text));
        GameState.receiveChat(message(72, new Object[] {-1, -1, "", -1, "", "notice"}));
        assertEquals("notice", ChatMessage.current.text);
        assertEquals("notice", ((ChatMessage) ChatMessage.logs[4].lastElement()).text);
        boolean inBanner = ChatMessage.bannerMessage != null && "notice".equals(ChatMessage.bannerMessage.text);
        for (int i = 0; i < ChatMessage.banners.size(); i++) {
            inBanner |= "notice".equals(((ChatMessage) ChatMessage.banners.elementAt(i)).text);
        }
        assertTrue(inBanner);
    }

    /**
     * The party state (44): the leader leads in manual mode, the list keeps the server's order, a
     * member missing from a later state leaves the list, and party -1 ends the party.
     */
    @Test
    public void partyStateSetsModesAndMembers() throws Exception {
        int me = GameState.player.teamId;
        GameState.applyParty(party(7, me, 2, new int[] {me, 5001, 5002}));
        assertTrue(GameState.autoMode);
        assertTrue(GameState.manualMode);
        assertEquals(7, GameState.partyId);
        assertEquals(3, GameState.activeList.size());
        assertEquals(me, ((TextSource) GameState.activeList.elementAt(0)).memberId);
        GameState.applyParty(party(7, me, 2, new int[] {me, 5002}));
        assertEquals(2, GameState.activeList.size());
        assertEquals(5002, ((TextSource) GameState.activeList.elementAt(1)).memberId);
        GameState.applyParty(party(-1, -1, 2, new int[0]));
        assertFalse(GameState.autoMode);
        assertEquals(-1, GameState.partyId);
        assertEquals(0, GameState.activeList.size());
    }

    /** A tab change, wrapping round included, starts the new tab at its top with nothing selected. */
    @Test
    public void aTabChangeStartsAtTheTopEvenWhenItWraps() {
        ChatPanel log = new ChatPanel(null);
        int tab = ChatPanel.activeTab;
        try {
            ChatPanel.activeTab = 0;
            log.scrollOffset = 3;
            log.selectedMessage = new ChatMessage(0, 5001, "\u7532", -1, "", "a");
            log.previousTab();
            assertEquals(4, ChatPanel.activeTab);
            assertEquals(0, log.scrollOffset);
            assertNull(log.selectedMessage);
            log.scrollOffset = 3;
            log.selectedMessage = new ChatMessage(0, 5001, "\u7532", -1, "", "b");
            log.nextTab();
            assertEquals(0, ChatPanel.activeTab);
            assertEquals(0, log.scrollOffset);
            assertNull(log.selectedMessage);
        } finally {
            ChatPanel.activeTab = tab;
        }
    }

    /** Touch regions: the first one added wins, codes below 32 press keys, a code is taken once. */
    @Test
    public void touchRegionsDispatchTheFirstHit() {
        synchronized (Formulas.class) {
            Formulas.setTouchRegions(new int[] {3000, 3001, 30}, new short[] {0, 0, 100}, new short[] {0, 0, 100},
                    new short[] {50, 100, 10}, new short[] {50, 100, 10});
            Formulas.onPointerPressed(10, 10);
            Formulas.onPointerReleased(10, 10, GameState.instance);
            assertEquals(3000, Formulas.takePendingCode());
            assertEquals(-1, Formulas.takePendingCode());
            Formulas.onPointerPressed(60, 60);
            Formulas.onPointerReleased(60, 60, GameState.instance);
            assertEquals(3001, Formulas.takePendingCode());
            long bit = 1L << (30 << 1);
            GameState.eventFlags &= ~bit;
            Formulas.onPointerPressed(105, 105);
            Formulas.onPointerReleased(105, 105, GameState.instance);
            assertTrue((GameState.eventFlags & bit) != 0);
            assertEquals(-1, Formulas.takePendingCode());
            GameState.eventFlags &= ~bit;
        }
    }

    static MessageWriter message(int id, Object[] fields) throws Exception {
        return new MessageWriter((short) id, 0, GameHarness.body(fields));
    }

    /** Party state 44 with full unit records of the members on layer 16, all following. */
    static MessageWriter party(int id, int leader, int mode, int[] members) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(id);
        out.writeInt(leader);
        out.writeByte(mode);
        out.writeByte(members.length);
        for (int member : members) {
            out.writeInt(member);
            out.writeByte(1);
            out.writeShort(16);
            out.writeShort(112);
            out.writeShort(48);
            out.writeByte(1);
            out.writeShort(2);
            out.writeShort(0);
            out.writeUTF("\u73a9\u5bb6" + member);
            out.writeByte(1);
            out.writeByte(0);
            out.writeBoolean(false);
            out.writeInt(0);
            out.writeShort(0);
            out.writeBoolean(true);
        }
        return new MessageWriter((short) 44, 0, bytes.toByteArray());
    }
}
