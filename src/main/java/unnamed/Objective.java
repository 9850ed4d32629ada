package unnamed;

import java.util.Vector;

/**
 * A task (quest) as the client tracks it: its id, title, state (1 in progress, 2 new, 3 done),
 * the NPC (Mission) that gives it, its text lines and the conditions the item lists count.
 */
public class Objective {
    public short taskId;
    public String title;
    public short state;
    public byte kind;
    public boolean done;
    public boolean repeatable;
    /** Id of the Mission the task belongs to. */
    public int missionId;
    /** Text lines of the task record, joined into description when first shown. */
    public String[] texts;
    public String description;
    /** TaskCondition entries; none are known until the server sends them. */
    public Vector conditions = new Vector();

    /** Builds description from the text lines, one per line; empty when there are none. */
    public final void loadDescription() {
        StringBuffer buffer = new StringBuffer();
        if (this.texts != null) {
            for (int i = 0; i < this.texts.length; i++) {
                if (i > 0) {
                    buffer.append("\n");
                }
                buffer.append(this.texts[i]);
            }
        }
        this.description = buffer.toString();
    }
}
