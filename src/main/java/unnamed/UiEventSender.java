package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The UI engine the game hands its named UIs to ("ui_gamemenu", "ui_battle1", "ui_quickmenu",
 * "GameEvent" ...). No UI script format exists in the client, so it keeps the registered names,
 * the posted events and the open UI, shows the open UI as a plain panel with its name, and closes
 * it on a soft key. While a UI is open it blocks the world: isOpen() is false, isBusy() and
 * isActive() are true.
 */
public class UiEventSender {

    /** Registered scripts and UIs: name -> Boolean (the flag they were registered with). */
    public static Hashtable registered = new Hashtable();
    /** Names of events posted and not yet flushed. */
    public static Vector events = new Vector();
    /** The open UI, or null. */
    public static String openName;
    /** Dialog name and its state, as setDialog/reset set them. */
    public static String dialog;
    public static int dialogState;

    public static void registerScript(String name, boolean flag) {
        registered.put(name, new Boolean(flag));
    }

    public static void registerUi(String name, boolean flag) {
        registered.put(name, new Boolean(flag));
    }

    /** Posts an event to a script. */
    public static void post(String name, boolean flag) {
        events.addElement(name);
    }

    /** Opens the named UI over the world. */
    public static void open(String name, boolean flag) {
        openName = name;
    }

    /** Sends the event that opens the named UI. */
    public static void send(String name, boolean flag) {
        open(name, flag);
    }

    /** Sets the dialog; a null name closes it and the open UI. */
    public static void setDialog(String name, int state) {
        dialog = name;
        dialogState = state;
        if (name == null) {
            openName = null;
        }
    }

    public static void reset(String name, int state) {
        setDialog(name, state);
    }

    /** Drops the posted events. */
    public static void flush() {
        events.removeAllElements();
    }

    /** Closes the open UI on either soft key; the key is then cleared so the world does not see it. */
    public static void update() {
        flush();
        if (openName != null && (GameState.checkKey(9, true) || GameState.checkKey(10, true))) {
            openName = null;
            GameState.clearKeyState();
        }
    }

    /** Shows the open UI as a full-screen plain panel with its name and the back key. */
    public static void drawDialog(Graphics g) {
        if (openName == null) {
            return;
        }
        g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);
        int width = Display2.font.stringWidth(openName) + 16;
        int height = Display2.lineSpacing + 8;
        int x = (GameState.screenWidth - width) / 2;
        int y = (GameState.screenHeight - height) / 2;
        Display2.drawPanel(g, x, y, width, height, true);
        g.setFont(Display2.font);
        g.setColor(0);
        g.drawString(openName, x + 8, y + 4 + (Display2.lineSpacing - Display2.fontHeight) / 2, Graphics.TOP | Graphics.LEFT);
        if (GameState.iconAtlas != null) {
            Formulas.drawSoftKeys(g, false, true);
        }
    }

    /** Drawn while no UI is open; there is no resident UI to draw. */
    public static void drawBusy(Graphics g) {
    }

    /** True while no UI blocks the world (the world is painted only then). */
    public static boolean isOpen() {
        return openName == null;
    }

    public static boolean isBusy() {
        return openName != null;
    }

    public static boolean isActive() {
        return openName != null;
    }
}
