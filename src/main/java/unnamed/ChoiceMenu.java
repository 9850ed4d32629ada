package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A popup choice menu drawn by GameState.drawMenu (its constructor takes drawMenu's layout
 * arguments). Up and down move the selection, FIRE or the left soft key confirms, the right soft
 * key cancels; a touched row selects and confirms.
 */
public class ChoiceMenu {

    public String title;
    public Object[] choices;
    public int[] colors;
    public int x;
    public int y;
    public int flags;
    public byte style;
    public byte animMode;
    public int layoutMode;
    public boolean numbered;
    public int numberOffset;
    public int maxVisible;
    /** The highlighted row; selection is the same index under the name the queued action reads. */
    public int selectedIndex;
    public int selection;
    public boolean finished;
    public boolean confirmed;

    public ChoiceMenu(String title, Object[] choices, int[] colors, int x, int y, int flags, byte style, byte animMode, int layoutMode, boolean numbered, int numberOffset, int maxVisible) {
        this.title = title;
        this.choices = choices;
        this.colors = colors;
        this.x = x;
        this.y = y;
        this.flags = flags;
        this.style = style;
        this.animMode = animMode;
        this.layoutMode = layoutMode;
        this.numbered = numbered;
        this.numberOffset = numberOffset;
        this.maxVisible = maxVisible;
        GameState.resetMenuAnimCounter();
    }

    public void update() {
        if (finished) {
            return;
        }
        int code = Formulas.takePendingCode();
        if (code >= 2000 && code < 2000 + choices.length) {
            select(code - 2000);
            finish(true);
        } else if (GameState.checkKeyAction(0, true)) {
            if (selectedIndex > 0) {
                select(selectedIndex - 1);
            }
        } else if (GameState.checkKeyAction(1, true)) {
            if (selectedIndex < choices.length - 1) {
                select(selectedIndex + 1);
            }
        } else if (GameState.checkKey(4, true) || GameState.checkKey(9, true)) {
            finish(choices.length > 0);
        } else if (GameState.checkKey(10, true)) {
            finish(false);
        }
    }

    private void select(int index) {
        selectedIndex = index;
        selection = index;
    }

    private void finish(boolean confirm) {
        finished = true;
        confirmed = confirm;
        GameState.clearKeyState();
    }

    public void paint(Graphics g) {
        GameState.drawMenu(g, choices, colors, x, y, selectedIndex, flags, style, animMode, layoutMode, title, numbered, numberOffset, maxVisible);
    }

    public void draw(Graphics g) {
        paint(g);
    }
}
