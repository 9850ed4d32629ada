package unnamed;

import java.util.Vector;

/**
 * One chat line, and the chat model: the log of each chat tab (综 私 队 帮 系, ChatPanel.tabNames),
 * the unread marks per channel filter, the queue of lines for the chat strip, the notice line and
 * the banner queue. Channels are the numbers message 72 carries (0 general, 1 whisper, 2 guild,
 * 3 team); system lines use channel -1.
 */
public class ChatMessage {

    /** Lines of the chat strip, wrapped, oldest first (drawBottomPanel drops them as they scroll). */
    public static Vector messages = new Vector();
    /** Lines posted and not yet taken into the strip. */
    public static Vector pending = new Vector();
    /** The notice line, shown until noticeTime + 5 s. */
    public static ChatMessage current;
    public static long noticeTime;
    /** The banner being shown and the banners waiting. */
    public static ChatMessage bannerMessage;
    public static Vector banners = new Vector();
    /** Colours {outline, text} per tab (0-4), then whisper-to (5), notice (6), spare (7), banner (8). */
    public static int[][] colorTable = {
        {0, 16777215}, {0, 16744703}, {0, 65280}, {0, 39423}, {0, 16776960},
        {0, 16744703}, {0, 16776960}, {0, 16777215}, {16776960, 3355443}};
    /** 0 shows the strip lines, 1 only the tab marks. */
    public static int mode = 0;
    /** One log per tab. */
    public static Vector[] logs = {new Vector(), new Vector(), new Vector(), new Vector(), new Vector()};
    /** Unread lines per channel filter id, indexed by -id (filters -1, -2, -3, -5, -7, -8). */
    public static int[] unread = new int[9];
    /** Lines each log keeps. */
    public static int logSize = 50;

    public int channel;
    public int senderId;
    /** Sender name. */
    public String title;
    /** The other player of a line the local player sent or a line about a player. */
    public int ownerId;
    public String ownerName;
    public String text;
    /** Wrapped lines while in the strip. */
    public String[] lines;

    public ChatMessage(int channel, int senderId, String title, int ownerId, String ownerName, String text) {
        this.channel = channel;
        this.senderId = senderId;
        this.title = title;
        this.ownerId = ownerId;
        this.ownerName = ownerName;
        this.text = text;
    }

    /** Tab of a channel: 0 general, 1 whisper, 3 guild, 2 team, 4 system. */
    public static int tabOf(int channel) {
        switch (channel) {
            case 1:
                return 1;
            case 2:
                return 3;
            case 3:
                return 2;
            case -1:
                return 4;
            default:
                return 0;
        }
    }

    /** Filter id of a tab's lines: tab 0 uses -1 (the -2 filter is the general notices). */
    public static int filterOf(int tab) {
        return tab == 0 ? -1 : ChatPanel.tabChannels[tab];
    }

    /** {outline, text} colours of this line's tab. */
    public int[] getColors() {
        return colorTable[tabOf(channel)];
    }

    /** Channel a reply to this line is spoken on. */
    public int replyChannel() {
        return channel < 0 ? 0 : channel;
    }

    public String toString() {
        if (title == null || title.length() == 0) {
            return text;
        }
        return title + ":" + text;
    }

    /** Posts a line: into the general log and its tab's log, unread, and queued for the strip. */
    public static void post(ChatMessage message) {
        int tab = tabOf(message.channel);
        addToLog(0, message);
        if (tab != 0) {
            addToLog(tab, message);
        }
        markUnread(filterOf(tab), true);
        pending.addElement(message);
    }

    private static void addToLog(int tab, ChatMessage message) {
        logs[tab].addElement(message);
        if (logs[tab].size() > logSize) {
            logs[tab].removeElementAt(0);
        }
    }

    public static void addSystemMessage(String text) {
        post(new ChatMessage(-1, -1, null, -1, null, text));
    }

    public static void addMessage(String text) {
        addSystemMessage(text);
    }

    public static void add(String text) {
        addSystemMessage(text);
    }

    /** A system line that also shows as the notice line. */
    public static void show(String text) {
        ChatMessage message = new ChatMessage(-1, -1, null, -1, null, text);
        post(message);
        current = message;
        noticeTime = GameClock.now();
    }

    /**
     * Name of the player who whispered last: the sender of the newest line in the 私 log that
     * another player sent; null when there is none. '#' (回复密聊) replies to this player.
     */
    public static String lastWhisperer() {
        for (int i = logs[1].size() - 1; i >= 0; i--) {
            ChatMessage line = (ChatMessage) logs[1].elementAt(i);
            if (line.senderId > 0 && line.senderId != GameState.player.teamId) {
                return line.title;
            }
        }
        return null;
    }

    /** Queues a banner text. */
    public static void addBanner(String text) {
        banners.addElement(new ChatMessage(-1, -1, null, -1, null, text));
    }

    public static ChatMessage nextBanner() {
        if (banners.size() == 0) {
            return null;
        }
        ChatMessage message = (ChatMessage) banners.elementAt(0);
        banners.removeElementAt(0);
        return message;
    }

    public static int displayMode() {
        return mode;
    }

    /** Ends the notice line after five seconds. */
    public static void refresh() {
        if (current != null && GameClock.now() - noticeTime > 5000L) {
            current = null;
        }
    }

    /** Moves the next posted line into the strip, wrapped to width; false when none waits. */
    public static boolean fetchNext(int width) {
        if (pending.size() == 0) {
            return false;
        }
        ChatMessage message = (ChatMessage) pending.elementAt(0);
        pending.removeElementAt(0);
        message.lines = Formulas.wrapPlainText(message.toString(), width, Display2.font);
        messages.addElement(message);
        return true;
    }

    /** Unread lines of a tab (tab 0 counts filters -1 and -2). */
    public static int countOf(int tab) {
        if (tab == 0) {
            return unread[1] + unread[2];
        }
        return unread[-ChatPanel.tabChannels[tab]];
    }

    /** 1 while the tab has unread lines, else 0. */
    public static int tabState(int tab) {
        return countOf(tab) > 0 ? 1 : 0;
    }

    /** Marks (on) or clears (off) the unread lines of a channel filter. */
    public static void markUnread(int filter, boolean on) {
        if (on) {
            unread[-filter]++;
        } else {
            unread[-filter] = 0;
        }
    }

    /** The tab whose filter id this is. */
    public static int tabForFilter(int filter) {
        for (int i = 0; i < ChatPanel.tabChannels.length; i++) {
            if (ChatPanel.tabChannels[i] == filter) {
                return i;
            }
        }
        return 0;
    }

    /** The log of a tab; all selects the whole log (the only form used). */
    public static Vector listFor(int tab, boolean all) {
        return logs[tab];
    }

    /** Clears the unread marks of a tab; tab 0 clears them all. */
    public static void clearChannel(int tab) {
        if (tab == 0) {
            for (int i = 0; i < unread.length; i++) {
                unread[i] = 0;
            }
        } else {
            unread[-ChatPanel.tabChannels[tab]] = 0;
        }
    }

    /** Forgets every line (end of a session). */
    public static void clear() {
        messages.removeAllElements();
        pending.removeAllElements();
        banners.removeAllElements();
        for (int i = 0; i < logs.length; i++) {
            logs[i].removeAllElements();
        }
        clearChannel(0);
        current = null;
        bannerMessage = null;
    }
}
