package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * A task script from a stage file (.etf) or message 11/2: the task id, its title and the script,
 * the list of flags that complete the task (layout in the README).
 */
public class SceneData {
    public short taskId;
    public String title;
    /** The script as FlagStore.evaluate reads it: a count byte, then that many flag ids (short). */
    public byte[] script;

    public static final SceneData read(ByteArrayInputStream stream) throws IOException {
        return readRecord(new DataInputStream(stream));
    }

    public static final SceneData readFrom(ByteArrayInputStream stream) throws IOException {
        return readRecord(new DataInputStream(stream));
    }

    public static final SceneData readRecord(DataInputStream in) throws IOException {
        SceneData data = new SceneData();
        data.taskId = in.readShort();
        data.title = in.readUTF();
        int count = in.readByte() & 255;
        data.script = new byte[1 + count * 2];
        data.script[0] = (byte) count;
        in.readFully(data.script, 1, count * 2);
        return data;
    }
}
