package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A world object with an icon and a caption drawn over the map, and the commands its menu offers
 * (Label is one).
 */
public class Widget {

    /** Icon sprite of buff slots, filled on first use by Formulas.drawIconSlot. */
    public static Frame sprite;
    /** Commands of the object's menu; type 0 picks from the primary ones, type 1 the secondary. */
    public static String[] primaryCommands = new String[0];
    public static String[] secondaryCommands = new String[0];

    public byte type;
    /** Layer the object is drawn on. */
    public int pane;
    public Frame icon;
    public boolean hasIcon;
    public String defaultCommand;
    public String text;
    public int x;
    public int y;
    /** Icon position on the screen, set before paint. */
    public int iconX;
    public int iconY;
    /** A short notice shown with the caption and the time it was set. */
    public String notice;
    public long noticeTime;
    public Object data;
    public boolean dirty;
    /** Set when the player targets this object. */
    public boolean targeted;

    public Widget(byte type) {
        this.type = type;
    }

    /** Draws the icon and, under it, the caption. */
    public void paint(Graphics g) {
        if (hasIcon && icon != null) {
            icon.drawFrame(g, 0, iconX, iconY, Graphics.TOP | Graphics.LEFT);
        }
        if (text != null) {
            GameState.drawTextBox(g, text, x - GameState.viewX, y - GameState.viewY, Graphics.TOP | Graphics.HCENTER, 16777215);
        }
    }

    public void update() {
    }

    /** Runs a menu command; the base object has none of its own. */
    public void handleCommand(String command) {
    }
}
