package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

/**
 * A screen opened over the world (map loading, input form, battle, chat log) together with the
 * shared UI kit (fonts, metrics, panel drawing) and the UI and session state; the network side
 * below keeps the transport and the session.
 */
public class Display2 implements CommandListener {
    // ---- screen base and UI kit (UI area)

    /** Screen kind: 1 chat log, 2 map loading, 12 input form, 18 battle. */
    public byte kind;
    /** The kind under the names other code reads it by. */
    public byte screenType;
    public byte state;
    /** Whether the world keeps refreshing its visible entities under this screen. */
    public boolean canInteract;
    /** Whether paintFrame draws the map under this screen. */
    public boolean showsBackground;
    /** Map change (kind 2): map left, map asked for (-1: the map the server keeps), target. */
    public short fromMap = -1;
    public short toMap = -1;
    public short targetX = -1;
    public short targetY = -1;
    /** The target is in tiles (doors) rather than pixels. */
    public boolean keepPosition;
    /** Filled from the enter-world message for loadStage: layer code, position, tile flag. */
    public short slot;
    public short enterX;
    public short enterY;
    public boolean enterInTiles;
    /** Input form (kind 12) and the chat form. */
    public String formTitle;
    public Form form;
    /** The chat log shown by a kind 1 screen. */
    public ChatPanel chatPanel;
    /** Set once the map request of a kind 2 screen has been sent. */
    private boolean requested;
    /** This screen only listens to the chat form. */
    private boolean chatForm;
    /**
     * Chat form the chat log asked for (switchTo): label, whisper name, channel. On the form's
     * listener chatName is the player the line is whispered to (null: none).
     */
    private String chatLabel;
    private String chatName;
    private int chatChannel;

    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public static int fontHeight = font.getHeight();
    public static int charWidth = font.charWidth('\u6587');
    /** Height of one text row and its highlight. */
    public static int lineHeight = fontHeight + 2;
    /** Distance between rows. */
    public static int lineSpacing = fontHeight + 4;
    /** Extra width of numbered menus. */
    public static int padding = charWidth;
    /** Lines a dialog page shows. */
    public static int pageLines = 4;
    /** Bottom of the header bar of full-screen panels. */
    public static int contentBottom = lineSpacing + 3;
    public static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static int smallBoxHeight = smallFont.getHeight() + 4;
    public static int barOffset = 4;
    /** A UI callback run once by the next updateAll. */
    public static Task pendingTask;

    /** The session is in the world (set by the loading screen, cleared on reset and exit). */
    public static boolean active;
    public static boolean modal;
    public static Popup popup;
    public static Object activeMenu;
    /** Label of the open chat form (发起聊天 or 回复密聊), read by GameState.consumeChatInput. */
    public static String chatMode;
    public static Display2 fallbackScreen;
    public static Hashtable frameCache;
    public static Hashtable bitmapCache;
    public static Hashtable labelCache;
    /** An open screen repaints every frame. */
    public static boolean redrawNeeded = true;
    public static boolean busy;
    public static boolean exiting;
    public static boolean loaded;
    public static boolean ready;
    public static boolean running;

    public Display2(byte kind, Object unused) {
        this.kind = kind;
        this.screenType = kind;
        this.state = kind;
        this.canInteract = kind != 2;
        this.showsBackground = kind == 18;
    }

    public byte getState() {
        return kind;
    }

    public byte getMode() {
        return kind;
    }

    /**
     * Kind 2 sends the map request once, then takes the enter-world message (11 sub 1) out of the
     * inbox, which the world loop does not drain yet, and hands it to handlePacket. Kind 1 runs
     * the chat log; kind 18 closes when its battle UI has closed, or with the battle error (50).
     */
    public void update() {
        if (kind == 2) {
            if (!requested) {
                requested = true;
                GameState.sendPacket((short) 11, new Object[]{new Integer(getSessionId()), new Short((short) -1), new Short((short) 1),
                        new Short(toMap), new Short(targetX), new Short(targetY)}, false, false);
            }
            MessageWriter enter = null;
            synchronized (NetReceiver.inbox) {
                for (int i = 0; i < NetReceiver.inbox.size(); i++) {
                    MessageWriter message = (MessageWriter) NetReceiver.inbox.elementAt(i);
                    byte[] body = message.getBody();
                    if (message.type == 11 && body.length >= 4 && Formulas.readShort(body, 2) == 1) {
                        NetReceiver.inbox.removeElementAt(i);
                        enter = message;
                        break;
                    }
                }
            }
            if (enter != null) {
                slot = Formulas.readShort(enter.getBody(), 0);
                enterX = targetX;
                enterY = targetY;
                enterInTiles = keepPosition;
                // the server's unit id for this player is its session id
                GameState.player.teamId = sessionId;
                GameState.handlePacket(enter);
                loaded = true;
                active = true;
            }
        } else if (kind == 1) {
            if (chatLabel != null) {
                openChatForm(chatLabel, chatName, chatChannel);
                chatLabel = null;
                return;
            }
            chatPanel.update();
        } else if (kind == 18) {
            // The world loop does not drain the inbox under a screen: the battle error (50) is
            // taken here, and handlePacket closes the screen with it.
            synchronized (NetReceiver.inbox) {
                for (int i = 0; i < NetReceiver.inbox.size(); i++) {
                    MessageWriter message = (MessageWriter) NetReceiver.inbox.elementAt(i);
                    if (message.type == 50) {
                        NetReceiver.inbox.removeElementAt(i);
                        GameState.handlePacket(message);
                        return;
                    }
                }
            }
            if (!UiEventSender.isBusy()) {
                GameState.setScreen(null);
            }
        }
    }

    public void paint(Graphics g) {
        if (kind == 2) {
            String text = "\u8bf7\u7a0d\u5019...";
            int width = font.stringWidth(text) + 16;
            int x = (GameState.screenWidth - width) / 2;
            int y = (GameState.screenHeight - lineSpacing - 8) / 2;
            drawPanel(g, x, y, width, lineSpacing + 8, true);
            g.setColor(0);
            g.setFont(font);
            g.drawString(text, x + 8, y + 4 + (lineSpacing - fontHeight) / 2, Graphics.TOP | Graphics.LEFT);
        } else if (kind == 1) {
            chatPanel.paint(g);
        }
    }

    /** Called by setScreen on the screen being left; a screen holds nothing to release. */
    public void onLeave() {
    }

    /** From the chat log: opens the chat form, as a whisper to name when whisper is set. */
    public void switchTo(boolean whisper) {
        switchTo(whisper, null);
    }

    /**
     * The form opens on this screen's next update, after refreshMenus has reinstalled the screen
     * (which brings the canvas back to the front).
     */
    public void switchTo(boolean whisper, String name) {
        chatLabel = whisper ? "\u56de\u590d\u5bc6\u804a" : "\u53d1\u8d77\u804a\u5929";
        chatName = name;
        chatChannel = whisper ? 1 : GameState.pendingChannel;
    }

    /**
     * Input form (kind 12): OK stores the text and both commands set the done flag the queued
     * action waits for. Chat form: OK reads it through consumeChatInput and sends the line.
     */
    public void commandAction(Command command, Displayable displayable) {
        boolean ok = command.getCommandType() != Command.BACK;
        if (chatForm) {
            if (ok) {
                GameState.instance.consumeChatInput();
                GameState.whisperName = chatName == null ? "" : chatName;
                if (GameState.chatInput != null && GameState.chatInput.length() > 0) {
                    GameState.sendMessage(GameState.chatChannel, GameState.chatInput);
                }
            }
            GameState.chatInputPending = false;
            chatMode = null;
        } else {
            if (ok) {
                GameState.inputText = ((TextField) form.get(0)).getString();
            }
            GameState.inputDone = true;
        }
        GameState.display.setCurrent(GameState.instance);
    }

    /** Chat form: text and channel (综 0, 私 1, 帮 2, 队 3, the channel numbers message 72 takes). */
    private static void openChatForm(String label, String name, int channel) {
        Display2 listener = new Display2((byte) 12, null);
        listener.chatForm = true;
        listener.chatName = name;
        listener.formTitle = name == null ? label : label + ":" + name;
        listener.form = new Form(listener.formTitle);
        listener.form.append(new TextField("\u8bf7\u8f93\u5165:", null, 200, 0));
        ChoiceGroup channels = new ChoiceGroup(null, ChoiceGroup.POPUP, new String[]{ChatPanel.tabNames[0], ChatPanel.tabNames[1], ChatPanel.tabNames[3], ChatPanel.tabNames[2]}, null);
        if (channel >= 0 && channel < channels.size()) {
            channels.setSelectedIndex(channel, true);
        }
        listener.form.append(channels);
        listener.form.addCommand(new Command("\u5b8c\u6210", 8, 0));
        listener.form.addCommand(new Command("\u8fd4\u56de", 2, 0));
        listener.form.setCommandListener(listener);
        chatMode = label;
        GameState.chatInputPending = true;
        GameState.display.setCurrent(listener.form);
    }

    /**
     * Called once by initGame: opens the connection to the JAD's GameServerURL and enters the
     * world through the map-loading screen.
     */
    public static void finishLoading() {
        url = pip.WuLin2MIDLet.instance.getAppProperty("GameServerURL");
        try {
            new PacketSender(url).start();
        } catch (Throwable t) {
            t.printStackTrace();
        }
        GameState.setScreen(new Display2((byte) 2, null));
    }

    /** Runs the pending UI callback, once per frame. */
    public static void updateAll() {
        Formulas.runPendingTask();
    }

    /**
     * NPC menu: the task list of that NPC (queued action 16), under its greeting (or name) and
     * beside its portrait (or look).
     */
    public static void openMenu(int npcId, short menu) {
        QueuedAction action = new QueuedAction(16, 2, 1);
        action.params[0] = npcId;
        Mission npc = GameState.findSprite(npcId);
        action.texts[0] = npc.greeting != null ? npc.greeting : npc.name;
        action.payload = new Object[] { npc.portrait != null ? npc.portrait : npc.frame };
        QueuedAction.enqueue(action);
        GameState.npcMenuOpen = true;
    }

    /**
     * Quick-menu labels: the chat form, the chat log, the minimap switch; null opens the game
     * menu, any other label the UI of that name.
     */
    public static void openMenu(String label) {
        if (label == null || label.equals("\u6253\u5f00\u83dc\u5355")) {
            UiEventSender.open("ui_gamemenu", true);
        } else if (label.equals("\u53d1\u8d77\u804a\u5929")) {
            openChatForm(label, null, 0);
        } else if (label.equals("\u56de\u590d\u5bc6\u804a")) {
            openChatForm(label, ChatMessage.lastWhisperer(), 1);
        } else if (label.equals("\u804a\u5929\u8bb0\u5f55")) {
            Display2 screen = new Display2((byte) 1, null);
            screen.chatPanel = new ChatPanel(screen);
            GameState.setScreen(screen);
        } else if (label.equals("\u5730\u56fe\u5f00\u5173")) {
            GameState.menuHidden = !GameState.menuHidden;
        } else {
            UiEventSender.open(label, true);
        }
    }

    /** Posts each reward as a system line. */
    public static void showRewards(Object[] rewards) {
        for (int i = 0; i < rewards.length; i++) {
            ChatMessage.addSystemMessage(String.valueOf(rewards[i]));
        }
    }

    /** Opens the battle screen (kind 18) that the battle UI runs over. */
    public static void prepareBattle() {
        GameState.setScreen(new Display2((byte) 18, null));
    }

    /** Style-0 palette box; type 1 is the scroll frame of menus. Unfilled draws the rings only. */
    public static void drawPanel(Graphics g, int style, int x, int y, int width, int height, boolean filled, int tint, byte type) {
        if (type == 1 && filled && GameState.iconAtlas != null) {
            Formulas.drawScrollFrame(g, x, y, width, height);
        } else if (filled) {
            Formulas.drawTintedBox(g, x, y, width, height, style, tint);
        } else {
            int[] rings = {12612645, 14853212, 14922598, 15254928};
            for (int k = 0; k < rings.length; k++) {
                g.setColor(rings[k]);
                g.drawRect(x + k, y + k, width - 2 * k, height - 2 * k);
            }
        }
    }

    public static void drawPanel(Graphics g, int x, int y, int width, int height, boolean filled) {
        drawPanel(g, 0, x, y, width, height, filled, 0, (byte) 3);
    }

    /** Fills a rectangle with an ARGB colour, alpha included. */
    public static void fillTranslucentRect(Graphics g, int argb, int x, int y, int width, int height) {
        if (width <= 0 || height <= 0) {
            return;
        }
        int[] row = new int[width];
        for (int i = 0; i < width; i++) {
            row[i] = argb;
        }
        for (int j = 0; j < height; j++) {
            g.drawRGB(row, 0, width, x, y + j, width, 1, true);
        }
    }

    public static void drawButton(Graphics g, int x, int y, int width, int height, String label) {
        Formulas.drawLabeledButton(g, x, y, width, height, false, label);
    }

    /** Draws the text with the digit glyphs; returns its width. */
    public static int drawNumber(String text, Graphics g, int x, int y, int style, int anchor) {
        return Formulas.drawGlyphString(text, g, x, y, anchor);
    }

    /** A dark bar filled to cur / max in barColors[style]. */
    public static void drawProgressBar(Graphics g, int x, int y, int width, int height, int cur, int max, int style) {
        g.setColor(0);
        g.fillRect(x, y, width, height);
        if (max > 0) {
            g.setColor(Formulas.barColors[style]);
            g.fillRect(x, y, (int) ((long) width * cur / max), height);
        }
    }

    public static Sprite getIconSprite() {
        return GameState.iconAtlas;
    }

    public static void drawIcon(Graphics g, byte index, int x, int y) {
        GameState.iconAtlas.paintFrame(g, index, x, y, Graphics.TOP | Graphics.LEFT);
    }

    // ---- network side (network area)
    /**
     * The running transport: PacketSender.start() sets it; its thread stops once this is replaced
     * or null.
     */
    public static PacketSender sender = null;
    /** Server URL (JAD attribute GameServerURL), kept by whoever opens the connection. */
    public static String url = null;
    /** Session id the server handed out in its last response; 0 until then. */
    public static int sessionId = 0;
    public static boolean connected = false;
    /** Data kept for a pending server answer; the task scene message (11 sub 2) drops it. */
    public static Object pendingData = null;
    /** Server game time from the stage message. */
    public static int gameTime = 0;
    /** Device details reported through the "var*" Settings. */
    public static String version = property("MIDlet-Version");
    public static String jvmCode = property("microedition.configuration");

    /** A system property, or for MIDlet-* names the JAD/manifest attribute; "" when unset. */
    private static String property(String name) {
        String value = null;
        try {
            if (name.startsWith("MIDlet-")) {
                if (pip.WuLin2MIDLet.instance != null) {
                    value = pip.WuLin2MIDLet.instance.getAppProperty(name);
                }
            } else {
                value = System.getProperty(name);
            }
        } catch (Exception e) {
        }
        return value == null ? "" : value;
    }

    public static String getModel() {
        return property("microedition.platform");
    }

    public static String getUiModel() {
        return property("microedition.profiles");
    }

    public static int getSessionId() {
        return sessionId;
    }

    /** The session id as the first field of a resource request (message 11). */
    public static Object current() {
        return new Integer(sessionId);
    }

    /**
     * Hands message to the transport with a new request id, which becomes its id and result;
     * -1 while there is no connection.
     */
    public static int send(MessageWriter message) {
        PacketSender transport = sender;
        if (transport == null) {
            return -1;
        }
        transport.send(message);
        message.id = message.requestId;
        message.result = message.requestId;
        return message.id;
    }

    /** Same as send. */
    public static int sendPacket(MessageWriter message) {
        return send(message);
    }

    /**
     * Like send, but a message that expects no reply (expectReply false) gets no request id of
     * its own.
     */
    public static int transmit(MessageWriter message) {
        PacketSender transport = sender;
        if (transport == null) {
            message.result = -1;
            return -1;
        }
        transport.enqueue(message, message.expectReply);
        message.id = message.requestId;
        message.result = message.requestId;
        return message.result;
    }

    /** Delivers a message made here (such as the timeout notice -1) as if it had been received. */
    public static void dispatch(MessageWriter message) {
        NetReceiver.add(message);
    }
}
