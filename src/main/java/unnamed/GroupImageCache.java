package unnamed;

import java.io.ByteArrayInputStream;
import java.util.Vector;

/**
 * The image cache of one group of downloaded images (ImageCacheThread keeps one per group). It
 * holds up to memoryLimit images in memory, most recently used first, and up to recordLimit raw
 * images in the RMS store storeName. The store's index, a single record in indexStoreName, holds
 * recordLimit entries of {int key, int slot}, key = group << 16 | id, newest first, 0 = empty.
 * enqueue makes an image visible at once; process, run by the cache thread, writes the queued
 * images to RMS.
 */
public final class GroupImageCache {

    private String storeName;
    private String indexStoreName;
    private int memoryLimit;
    private int recordLimit;

    // memory cache, most recently used first
    private int[] memoryKeys;
    private byte[][] memoryData;
    private Frame[] memoryFrames;

    // RMS index, newest first
    private int[] recordKeys;
    private int[] recordSlots;
    private boolean indexLoaded = false;

    // entries {Integer group, Integer id, byte[] data, Frame or null} not yet written to RMS
    private Vector pending = new Vector();

    public GroupImageCache(String storeName, String indexStoreName, int memoryLimit, int recordLimit) {
        this.storeName = storeName;
        this.indexStoreName = indexStoreName;
        this.memoryLimit = memoryLimit;
        this.recordLimit = recordLimit;
        this.memoryKeys = new int[memoryLimit];
        this.memoryData = new byte[memoryLimit][];
        this.memoryFrames = new Frame[memoryLimit];
        this.recordKeys = new int[recordLimit];
        this.recordSlots = new int[recordLimit];
    }

    public final synchronized void enqueue(Object[] entry) {
        int key = ((Integer) entry[0]).intValue() << 16 | ((Integer) entry[1]).intValue() & 0xFFFF;
        this.remember(key, (byte[]) entry[2], (Frame) entry[3]);
        this.pending.addElement(entry);
    }

    /**
     * Writes every queued image that is not in the store yet. When the index is full, the oldest
     * entry's record is overwritten.
     */
    public final void process() {
        while (true) {
            Object[] entry;
            synchronized (this.pending) {
                if (this.pending.size() == 0) {
                    return;
                }
                entry = (Object[]) this.pending.elementAt(0);
                this.pending.removeElementAt(0);
            }
            this.writeRecord(((Integer) entry[0]).intValue() << 16 | ((Integer) entry[1]).intValue() & 0xFFFF, (byte[]) entry[2]);
        }
    }

    private synchronized void writeRecord(int key, byte[] data) {
        this.loadIndex();
        if (key == 0 || data == null) {
            return;
        }
        for (int i = 0; i < this.recordLimit; ++i) {
            if (this.recordKeys[i] == key) {
                return;
            }
        }
        int last = this.recordLimit - 1;
        int slot = RecordSlotStore.store(this.storeName, this.recordLimit, this.recordSlots[last] > 0 ? this.recordSlots[last] : -1, data);
        if (slot <= 0) {
            return;
        }
        for (int i = last - 1; i >= 0; --i) {
            this.recordKeys[i + 1] = this.recordKeys[i];
            this.recordSlots[i + 1] = this.recordSlots[i];
        }
        this.recordKeys[0] = key;
        this.recordSlots[0] = slot;
        byte[] index = new byte[this.recordLimit * 8];
        for (int i = 0; i < this.recordLimit; ++i) {
            Formulas.writeInt(index, i * 8, this.recordKeys[i]);
            Formulas.writeInt(index, i * 8 + 4, this.recordSlots[i]);
        }
        GameState.saveRecord(this.indexStoreName, index);
    }

    private void loadIndex() {
        if (this.indexLoaded) {
            return;
        }
        byte[] index = GameState.loadRecord(this.indexStoreName);
        if (index != null && index.length == this.recordLimit * 8) {
            for (int i = 0; i < this.recordLimit; ++i) {
                this.recordKeys[i] = Formulas.readInt(index, i * 8);
                this.recordSlots[i] = Formulas.readInt(index, i * 8 + 4);
            }
        }
        this.indexLoaded = true;
    }

    // puts an image at the front of the memory cache, dropping the least recently used one
    private void remember(int key, byte[] data, Frame frame) {
        int at = this.memoryLimit - 1;
        for (int i = 0; i < this.memoryLimit; ++i) {
            if (this.memoryKeys[i] == key) {
                at = i;
                break;
            }
        }
        for (int i = at - 1; i >= 0; --i) {
            this.memoryKeys[i + 1] = this.memoryKeys[i];
            this.memoryData[i + 1] = this.memoryData[i];
            this.memoryFrames[i + 1] = this.memoryFrames[i];
        }
        this.memoryKeys[0] = key;
        this.memoryData[0] = data;
        this.memoryFrames[0] = frame;
    }

    // the raw bytes of an image from memory, else from RMS (then kept in memory); null if unknown
    private byte[] find(int key) {
        for (int i = 0; i < this.memoryLimit; ++i) {
            if (this.memoryKeys[i] == key && this.memoryData[i] != null) {
                this.remember(key, this.memoryData[i], this.memoryFrames[i]);
                return this.memoryData[0];
            }
        }
        this.loadIndex();
        for (int i = 0; i < this.recordLimit; ++i) {
            if (this.recordKeys[i] == key && this.recordSlots[i] > 0) {
                byte[] data = RecordSlotStore.load(this.storeName, this.recordSlots[i]);
                if (data != null) {
                    this.remember(key, data, null);
                }
                return data;
            }
        }
        return null;
    }

    /**
     * Returns the decoded image, or null when it is not cached or does not decode.
     */
    public final synchronized Frame getFrame(int groupId, int imageId) {
        int key = groupId << 16 | imageId & 0xFFFF;
        if (key == 0 || this.find(key) == null) {
            return null;
        }
        if (this.memoryFrames[0] == null) {
            try {
                this.memoryFrames[0] = new Frame(new ByteArrayInputStream(this.memoryData[0]));
            } catch (Exception e) {
                return null;
            }
        }
        return this.memoryFrames[0];
    }

    /**
     * Returns the raw bytes of a cached image, or null.
     */
    public final synchronized byte[] getBytes(int groupId, int imageId) {
        int key = groupId << 16 | imageId & 0xFFFF;
        return key == 0 ? null : this.find(key);
    }

    public final byte[] getSeqBytes(int groupId, int imageId) {
        return this.getBytes(groupId, imageId);
    }

    public final byte[] getLightFrameBytes(int groupId, int imageId) {
        return this.getBytes(groupId, imageId);
    }

    public final byte[] getSequenceBytes(int groupId, int imageId) {
        return this.getBytes(groupId, imageId);
    }
}
