/*
 * Shows an item's name with an icon drawn above it, starting from a shared placeholder icon until
 * the item's own frame can be found. copyFromSource fills text, id and data from the source item,
 * and each update either swaps in the loaded frame or sends a request for it. Menu choices go to
 * the inherited command handling.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Label extends Widget {

    public Widget parent;
    public int itemId;
    public int lastWidth;
    public int lastHeight;
    public Item source;

    public Label(Widget parent, byte type) {
        super(type);
        this.parent = parent;
        // effectSprites[8] is the placeholder, and update compares against this same reference to
        // tell that the real icon is still missing.
        this.icon = GameState.effectSprites[8];
        this.defaultCommand = primaryCommands[1];
        this.hasIcon = true;
    }

    public final void paint(Graphics g) {
        this.pane = this.parent.pane;
        // A TextSource parent's caption is used only when the label has no text, and it is kept
        // once copied because text is then non-null.
        if (this.text == null && this.parent instanceof TextSource)
            this.text = ((TextSource) this.parent).caption;
        // Places the icon's bottom edge at the label's y in screen space, so the icon sits just
        // above it.
        this.iconY = this.y - GameState.viewY - this.icon.getHeight(0);
        int textWidth = Display2.font.stringWidth(this.text);
        // Shifts the icon left by half of how much wider the text is than the icon; for example,
        // text 40 wide with a 16-wide icon gives x - viewX - 12.
        this.iconX = this.x - GameState.viewX
                - (textWidth - this.icon.getWidth(0)) / 2;
        super.paint(g);
    }

    public final void update() {
        super.update();
        // while the placeholder icon is shown, fetch the item's own frame or request it
        if (this.itemId != 0 && this.icon == GameState.effectSprites[8]) {
            Frame frame;
            // If getDefinition hands back the placeholder itself, the frame is not loaded yet, so
            // a request keyed by 11, 16 and the item id is sent; otherwise the loaded frame
            // replaces the icon and this branch stops running.
            if ((frame = GameState.getDefinition((short) 8, (short) this.itemId)) == GameState.effectSprites[8]) {
                GameState.sendPacketAt((short) 11, new Object[] { Display2.current(), new Short((short) -1), new Short((short) 16), new Short((short) this.itemId), new Byte((byte) 5) }, true, Keys.of((short) 11, (short) 16, (short) this.itemId), false);
            } else
                this.icon = frame;
        }
        // notices expire after ten seconds
        if (this.notice != null) {
            long now = GameClock.now();
            if (now - this.noticeTime > 10000L) {
                this.notice = null;
                this.noticeTime = 0L;
            }
        }
    }

    /**
     * Type 1 picks from secondaryCommands and type 0 from primaryCommands; any other type does
     * nothing.
     */
    public final void selectItem(byte menuType, byte menuIndex) {
        if (menuType == 1) {
            handleCommand(secondaryCommands[menuIndex]);
            return;
        }
        if (menuType == 0) {
            handleCommand(primaryCommands[menuIndex]);
        }
    }

    public final void copyFromSource() {
        // source must be set before this call; dirty is raised after the copy.
        this.text = this.source.name;
        this.itemId = this.source.id;
        this.data = this.source.data;
        this.dirty = true;
    }
}
