package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * The player's story flags and the task scripts (SceneData) that read them. The world loop
 * uploads serialize() whenever dirty was set during a frame; load reads the same bytes back
 * (layout in the README: the set flags, then the kept scripts).
 */
public class FlagStore {
    /** Set when a flag changes while the store is active; the world loop clears it each frame. */
    public static boolean dirty;
    /** Task ids below this are quests (stored without keep); higher ids are kept scripts. */
    public static int stageLimit = 10000;

    /** Ids and scripts of the stored task scripts, in the same order. */
    public short[] taskIds = new short[0];
    public byte[][] scripts = new byte[0][];
    private Vector scenes = new Vector();
    private Vector kept = new Vector();
    /** Integer ids of the flags that are set. */
    private Vector flags = new Vector();
    private boolean active;

    /** Reads the bytes serialize writes; an empty array means no flags and no scripts. */
    public final void load(byte[] data) {
        if (data == null || data.length == 0) {
            return;
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        try {
            int count = in.readShort();
            for (int i = 0; i < count; i++) {
                Integer id = new Integer(in.readShort());
                if (!this.flags.contains(id)) {
                    this.flags.addElement(id);
                }
            }
            count = in.readShort();
            for (int i = 0; i < count; i++) {
                this.store(SceneData.readRecord(in), true);
            }
        } catch (IOException e) {
            // A cut record keeps what was read before it.
        }
    }

    public final byte[] serialize() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeShort(this.flags.size());
            for (int i = 0; i < this.flags.size(); i++) {
                out.writeShort(((Integer) this.flags.elementAt(i)).intValue());
            }
            int count = 0;
            for (int i = 0; i < this.scenes.size(); i++) {
                if (this.kept.elementAt(i) == Boolean.TRUE) {
                    count++;
                }
            }
            out.writeShort(count);
            for (int i = 0; i < this.scenes.size(); i++) {
                if (this.kept.elementAt(i) == Boolean.TRUE) {
                    SceneData scene = (SceneData) this.scenes.elementAt(i);
                    out.writeShort(scene.taskId);
                    out.writeUTF(scene.title == null ? "" : scene.title);
                    out.write(scene.script);
                }
            }
        } catch (IOException e) {
        }
        return bytes.toByteArray();
    }

    /** While inactive, flag changes are still recorded but not marked for upload. */
    public final void setActive(boolean on) {
        this.active = on;
    }

    /** Forgets every flag and script (leaving the world). */
    public final void clear() {
        this.flags.removeAllElements();
        this.scenes.removeAllElements();
        this.kept.removeAllElements();
        this.rebuild();
    }

    /** The freshly loaded state counts as unchanged: nothing waits for upload. */
    public final void reset() {
        dirty = false;
    }

    public final void setFlag(short id, boolean on) {
        Integer key = new Integer(id);
        boolean was = this.flags.contains(key);
        if (on && !was) {
            this.flags.addElement(key);
        } else if (!on && was) {
            this.flags.removeElement(key);
        } else {
            return;
        }
        if (this.active) {
            dirty = true;
        }
    }

    /** True when the flag's state is the one asked for. */
    public final boolean hasFlag(int id, boolean on) {
        return this.flags.contains(new Integer(id)) == on;
    }

    public final boolean isFlagSet(int id, boolean on) {
        return this.hasFlag(id, on);
    }

    /** Whether a script for the task is stored; with any false only kept scripts count. */
    public final boolean contains(int taskId, boolean any) {
        for (int i = 0; i < this.scenes.size(); i++) {
            if (((SceneData) this.scenes.elementAt(i)).taskId == taskId
                    && (any || this.kept.elementAt(i) == Boolean.TRUE)) {
                return true;
            }
        }
        return false;
    }

    /** Adds the script; keep puts it into serialize's bytes. */
    public final void store(SceneData scene, boolean keep) {
        this.scenes.addElement(scene);
        this.kept.addElement(keep ? Boolean.TRUE : Boolean.FALSE);
        this.rebuild();
    }

    /** Adds the script, replacing a stored one for the same task (a stage loaded again). */
    public final void apply(SceneData scene, boolean keep) {
        for (int i = 0; i < this.scenes.size(); i++) {
            if (((SceneData) this.scenes.elementAt(i)).taskId == scene.taskId) {
                this.scenes.setElementAt(scene, i);
                this.kept.setElementAt(keep ? Boolean.TRUE : Boolean.FALSE, i);
                this.rebuild();
                return;
            }
        }
        this.store(scene, keep);
    }

    /**
     * Runs a script: a count byte, then that many flag ids. Integer 1 when every listed flag is
     * set, 0 otherwise (also for an empty or broken script). The arguments are not used by this
     * script form.
     */
    public final Integer evaluate(byte[] script, String[] args, int first, int second) {
        if (script == null || script.length == 0) {
            return new Integer(0);
        }
        int count = script[0] & 255;
        if (count == 0 || script.length < 1 + count * 2) {
            return new Integer(0);
        }
        for (int i = 0; i < count; i++) {
            short id = (short) ((script[1 + i * 2] & 255) << 8 | script[2 + i * 2] & 255);
            if (!this.flags.contains(new Integer(id))) {
                return new Integer(0);
            }
        }
        return new Integer(1);
    }

    private void rebuild() {
        this.taskIds = new short[this.scenes.size()];
        this.scripts = new byte[this.scenes.size()][];
        for (int i = 0; i < this.scenes.size(); i++) {
            SceneData scene = (SceneData) this.scenes.elementAt(i);
            this.taskIds[i] = scene.taskId;
            this.scripts[i] = scene.script;
        }
    }
}
