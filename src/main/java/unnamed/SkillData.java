/*
 * Parses skill records from server data and answers lookups on them. loadRecords reads a count and
 * then one record after another, each a common header plus a tail chosen by formatType,
 * registering each in the given table and in the static recordsById. Repeated tuples are kept once
 * in three static pools, and records hold short indices into them that resolveQuintLists,
 * getEntries and filterRows turn back into arrays. Description text goes through a five-slot ring
 * cache; getText falls back to requestText, which sends one request at a time and remembers its id
 * in pendingRequests.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * 技能数据 - 解析服务器下发的技能记录，并缓存技能描述文本
 */
public final class SkillData {

    // ===== 实例字段 =====
    public int id;
    public String name;
    public byte rowCount;
    public byte tierCount;
    public byte category;
    public byte formatType;
    public short[][] rowValues;
    public short[][] rowIndexLists;
    public byte[] header;
    public byte[] primaryBytes;
    public byte[] secondaryBytes;
    public short[][] statValues;
    public short[][] effectIndexLists;
    public byte[] flags;
    public short[][] quintIndexLists;
    public byte[] slotTypes;
    public int[] slotValues;
    public int[] slotLevels;
    public byte[][] slotData;
    public byte[][] slotExtras;

    // ===== 静态共享数据 =====
    public static Hashtable recordsById = new Hashtable();
    /**
     * Pool of {widened byte, short} pairs from readStats, indexed by effectIndexLists.
     */
    public static Vector shortPairs = new Vector();
    /**
     * Pool of five-short tuples from the row lists in readHeader, indexed by rowIndexLists.
     */
    public static Vector quintsA = new Vector();
    /**
     * Pool of five-short tuples from readEffects, indexed by quintIndexLists.
     */
    public static Vector quintsB = new Vector();
    public static int CACHE_SIZE = 5;
    /**
     * Row k holds the id in column 0 and the level in column 1 for cacheValues[k].
     */
    public static int[][] cacheKeys = new int[CACHE_SIZE][2];
    public static String[] cacheValues = new String[CACHE_SIZE];
    /**
     * Slot last written by storeDescription or last hit by findCachedDescription.
     */
    public static int cacheIndex;
    // 是否已有未完成的描述请求
    public static boolean requestPending = false;
    // 请求ID -> (技能ID << 8) + 等级
    public static Hashtable pendingRequests = new Hashtable();
    /**
     * Text getText returns on a cache miss; set when requestText sends a request.
     */
    public static String statusText;

    // ===== 构造方法 =====
    public SkillData() {
    }

    // ===== 数据池管理 =====

    /** 在二元组池中查找或登记，返回其下标 */
    public static final short internPair(short a, short b) {
        // Linear search for an equal pair; a match returns its index, otherwise the pair is
        // appended and the former size becomes its index. Interning {3, 7} twice yields the same
        // index both times.
        short idx = 0;
        boolean found = false;
        for (short i = 0; i < shortPairs.size(); ++i) {
            short[] pair = (short[]) shortPairs.elementAt(i);
            if (pair[0] != a || pair[1] != b) continue;
            idx = i;
            found = true;
            break;
        }
        if (!found) {
            idx = (short) shortPairs.size();
            shortPairs.addElement(new short[]{a, b});
        }
        return idx;
    }

    /** 在五元组池A中查找或登记，返回其下标 */
    public static final short internQuintA(short a, short b, short c, short d, short e) {
        // Same look-up-or-append as internPair over five-short tuples in quintsA, so equal tuples
        // from different records share one index.
        short idx = 0;
        boolean found = false;
        for (short i = 0; i < quintsA.size(); ++i) {
            short[] quint = (short[]) quintsA.elementAt(i);
            if (quint[0] != a || quint[1] != b || quint[2] != c ||
                quint[3] != d || quint[4] != e) continue;
            idx = i;
            found = true;
            break;
        }
        if (!found) {
            idx = (short) quintsA.size();
            quintsA.addElement(new short[]{a, b, c, d, e});
        }
        return idx;
    }

    /** 在五元组池B中查找或登记，返回其下标 */
    public static final short internQuintB(short a, short b, short c, short d, short e) {
        // Same as internQuintA but over the separate pool quintsB, so one tuple can have different
        // indices in the two pools.
        short idx = 0;
        boolean found = false;
        for (short i = 0; i < quintsB.size(); ++i) {
            short[] quint = (short[]) quintsB.elementAt(i);
            if (quint[0] != a || quint[1] != b || quint[2] != c ||
                quint[3] != d || quint[4] != e) continue;
            idx = i;
            found = true;
            break;
        }
        if (!found) {
            idx = (short) quintsB.size();
            quintsB.addElement(new short[]{a, b, c, d, e});
        }
        return idx;
    }

    // ===== 数据加载 =====

    /** 加载记录列表到目标Hashtable */
    public static final void loadRecords(byte[] data, Hashtable target) {
        // Stream layout: a short count, then per record a skipped short, an int id, the header and
        // a formatType-specific tail. target is cleared only after the count is read; recordsById
        // is not cleared here, so an id read again replaces its old record.
        DataInputStream in =
            new DataInputStream(new ByteArrayInputStream(data));
        try {
            short count = in.readShort();
            target.clear();
            for (int i = 0; i < count; ++i) {
                in.readShort();
                int id = in.readInt();
                SkillData record = new SkillData();
                record.readHeader(in, id);
                // formatType 0 reads the extra bytes, 1 and 2 the stats, 5 the effect lists; any
                // other type has no tail, so the next record must follow the header directly.
                switch (record.formatType) {
                    case 0:
                        record.readExtraBytes(in);
                        break;
                    case 1:
                    case 2:
                        record.readStats(in);
                        break;
                    case 5:
                        record.readEffects(in);
                        break;
                    default:
                        break;
                }
                target.put(new Integer(id), record);
                recordsById.put(new Integer(id), record);
            }
        } catch (IOException e) {
            // On a read error parsing stops; records stored before it stay in both tables.
            return;
        } finally {
            try {
                in.close();
            } catch (IOException ex) {}
            // onRecordsLoaded runs after the stream is closed, on success and on a read error
            // alike.
            GameState.onRecordsLoaded();
        }
    }

    // ===== 数据查询 =====

    /** 取出指定阶层对应的五元组列表 */
    public static final short[][] resolveQuintLists(SkillData record,
            int mode) {
        // mode is 1-based: mode 1 picks quintIndexLists[0]. Those lists are filled only by
        // readEffects, so the record must have formatType 5.
        short[] idxList = record.quintIndexLists[mode - 1];
        short[][] result = new short[idxList.length][];
        for (int i = 0; i < idxList.length; ++i) {
            result[i] = (short[]) quintsB.elementAt(idxList[i]);
        }
        return result;
    }

    /**
     * Same lookup as resolveQuintLists but by id through getRecord; the entries are the pooled
     * arrays themselves, shared with every record that uses them.
     */
    public static final Object[] getEntries(int id, int mode) {
        SkillData record = getRecord(id);
        short[] idxList = record.quintIndexLists[mode - 1];
        Object[] result = new Object[idxList.length];
        for (int i = 0; i < idxList.length; ++i) {
            result[i] = quintsB.elementAt(idxList[i]);
        }
        return result;
    }

    /**
     * Walks row list mode - 1 into quintsA and keeps tuples whose element 3 equals flag; flag -1
     * keeps all. With tuples {0,0,0,2,0} and {0,0,0,3,0}, flag 2 returns only the first.
     */
    public static final Vector filterRows(SkillData record, int mode, int flag) {
        Vector result = new Vector();
        short[] idxList = record.rowIndexLists[mode - 1];
        for (int i = 0; i < idxList.length; ++i) {
            short[] quint = (short[]) quintsA.elementAt(idxList[i]);
            if (quint[3] == flag || flag == -1) {
                result.addElement(quint);
            }
        }
        return result;
    }

    public static final SkillData getRecord(int id) {
        // Returns null for an id no load has registered.
        return (SkillData) recordsById.get(new Integer(id));
    }

    /** 检查花费是否不超过上限 */
    public static final boolean isCostWithin(int limit, int type, int amount) {
        // True when GameState.getCostOf(type, amount) is at most limit: a cost of 10 against limit
        // 10 passes, 11 fails.
        int count = 0;
        count = GameState.getCostOf(type, amount);
        if (count <= limit) {
            return true;
        }
        return false;
    }

    // ===== 请求管理 =====

    /** 取出并移除待处理的请求参数 */
    public static final int takePendingValue(int requestId) {
        // The stored value is (skillId << 8) + level, as put by requestText; skill 3 at level 5
        // gives 773, and 773 >> 8 is 3 and 773 & 0xFF is 5 while level stays below 256.
        return ((Integer) pendingRequests.remove(
                new Integer(requestId))).intValue();
    }

    // ===== 记录解析 =====

    /** 校验记录中的长度字段不为负数 */
    private static void checkLength(int len) throws IOException {
        // Lengths are read as signed bytes, so a count above 127 arrives negative and is rejected
        // here before it can size an array.
        if (len < 0) {
            throw new IOException("invalid length: " + len);
        }
    }

    public final void readHeader(final DataInputStream in,
            int id) throws IOException {
        // An id of -1 means the id is read from the stream itself; loadRecords passes the id it
        // already read.
        if (id == -1) {
            this.id = in.readInt();
        } else {
            this.id = id;
        }
        this.name = in.readUTF();
        // This string, and the one after formatType, are read only to advance the stream.
        in.readUTF();
        this.rowCount = in.readByte();
        checkLength(this.rowCount);
        this.tierCount = in.readByte();
        this.category = in.readByte();
        this.formatType = in.readByte();
        in.readUTF();
        // cols is shared by all rows: rowValues is rowCount by cols shorts, read row by row.
        byte cols = in.readByte();
        checkLength(cols);
        this.rowValues = new short[this.rowCount][cols];
        for (int i = 0; i < this.rowCount; ++i) {
            for (int j = 0; j < cols; ++j) {
                this.rowValues[i][j] = in.readShort();
            }
        }
        // Each row then gives a byte count of five-short tuples, stored as indices into quintsA.
        this.rowIndexLists = new short[this.rowCount][];
        for (int i = 0; i < this.rowCount; ++i) {
            byte len = in.readByte();
            checkLength(len);
            short[] seq = new short[len];
            for (int k = 0; k < len; ++k) {
                seq[k] = internQuintA(
                        in.readShort(), in.readShort(), in.readShort(),
                        in.readShort(), in.readShort());
            }
            this.rowIndexLists[i] = seq;
        }
        this.slotTypes = new byte[4];
        this.slotValues = new int[4];
        this.slotLevels = new int[4];
        this.slotData = new byte[4][];
        this.slotExtras = new byte[4][];
        // Exactly four slot entries follow, each naming its own slot 0 to 3, so they may come in
        // any order and a repeated slot overwrites the earlier one. A present byte of 0 leaves the
        // slot's data null; otherwise type, value, length-prefixed data, level and length-prefixed
        // extras follow.
        for (int idx = 0; idx < 4; ++idx) {
            int sid = in.readByte();
            if (sid < 0 || sid >= this.slotData.length) {
                throw new IOException("invalid slot: " + sid);
            }
            byte present = in.readByte();
            if (present == 0) {
                this.slotData[sid] = null;
                continue;
            }
            this.slotTypes[sid] = in.readByte();
            this.slotValues[sid] = in.readByte();
            byte bl = in.readByte();
            checkLength(bl);
            byte[] buf = new byte[bl];
            in.readFully(buf);
            this.slotData[sid] = buf;
            this.slotLevels[sid] = in.readByte();
            bl = in.readByte();
            checkLength(bl);
            buf = new byte[bl];
            in.readFully(buf);
            this.slotExtras[sid] = buf;
        }
    }

    public final void readExtraBytes(final DataInputStream in) throws IOException {
        // An 8-byte header, then a length byte; only a positive length is followed by two arrays
        // of that many bytes, otherwise both stay null.
        this.header = new byte[8];
        in.readFully(this.header);
        byte len = in.readByte();
        if (len > 0) {
            this.primaryBytes = new byte[len];
            this.secondaryBytes = new byte[len];
            in.read(this.primaryBytes);
            in.read(this.secondaryBytes);
        }
    }

    public final void readStats(final DataInputStream in) throws IOException {
        // Each row has five stat shorts and a byte count of (byte, short) pairs interned into
        // shortPairs, the byte widened to short for the pool.
        this.statValues = new short[this.rowCount][5];
        this.effectIndexLists = new short[this.rowCount][];
        for (int i = 0; i < this.rowCount; ++i) {
            for (int j = 0; j < 5; ++j) {
                this.statValues[i][j] = in.readShort();
            }
            byte len = in.readByte();
            checkLength(len);
            short[] seq = new short[len];
            for (int k = 0; k < len; ++k) {
                seq[k] = internPair(in.readByte(), in.readShort());
            }
            this.effectIndexLists[i] = seq;
        }
    }

    public final void readEffects(final DataInputStream in) throws IOException {
        // Five flag bytes, then a skipped int, then per row a byte count of five-short tuples
        // interned into quintsB.
        this.flags = new byte[5];
        in.readFully(this.flags);
        in.readInt();
        this.quintIndexLists = new short[this.rowCount][];
        for (int i = 0; i < this.rowCount; ++i) {
            byte len = in.readByte();
            checkLength(len);
            short[] seq = new short[len];
            for (int j = 0; j < len; ++j) {
                seq[j] = internQuintB(
                        in.readShort(), in.readShort(), in.readShort(),
                        in.readShort(), in.readShort());
            }
            this.quintIndexLists[i] = seq;
        }
    }

    // ===== 静态描述文本缓存 =====

    /** 查找缓存中的描述文本 */
    public static final String findCachedDescription(int id, int level) {
        // The slot at cacheIndex is checked first, then all five in order; a hit moves cacheIndex
        // to that slot and a miss returns null.
        if (id == cacheKeys[cacheIndex][0]
                && level == cacheKeys[cacheIndex][1]) {
            return cacheValues[cacheIndex];
        }
        String result = null;
        int i = 0;
        while (i < CACHE_SIZE) {
            if (id == cacheKeys[i][0]
                    && level == cacheKeys[i][1]) {
                result = cacheValues[i];
                cacheIndex = i;
                break;
            }
            ++i;
        }
        return result;
    }

    /** 将描述文本存入缓存 */
    public static final void storeDescription(int id, int level, String text) {
        // Writes into the slot after cacheIndex, wrapping from 4 to 0. Since a hit also moves
        // cacheIndex, the slot replaced is the one after the last hit or store, not always the
        // oldest.
        cacheIndex += 1;
        if (cacheIndex == CACHE_SIZE) {
            cacheIndex = 0;
        }
        cacheKeys[cacheIndex][0] = id;
        cacheKeys[cacheIndex][1] = level;
        cacheValues[cacheIndex] = text;
    }

    // ===== 主读取方法 =====

    /** 获取技能描述 - 先查缓存，无则请求服务器 */
    public static final String getText(int id, int level) {
        // On a miss the returned text is statusText, which holds the loading message only once a
        // request has been sent.
        String cached = findCachedDescription(id, level);
        if (cached == null) {
            requestText(id, level);
            cached = statusText;
        }
        return cached;
    }

    /** 发送技能读取请求 */
    public static final void requestText(int id, int level) {
        // Only one request is outstanding at a time: while requestPending is true nothing is sent.
        // needsRefresh is cleared before sending, even if the send fails.
        if (requestPending) return;
        GameState.needsRefresh = false;
        int requestId;
        // A return of -1 means no request went out; nothing is recorded and requestPending stays
        // false, so a later call tries again.
        if ((requestId = GameState.sendRequest((short)0x65,
                new Object[]
                { new Byte((byte) 6),
                  new Integer(id),
                  new Integer(level),
                  new Byte((byte) 2) },
                false, false)) != -1) {
            statusText = "正在读取技能信息...";
            // The id and level are packed as (id << 8) + level under the request id for
            // takePendingValue.
            pendingRequests.put(
                    new Integer(requestId), new Integer((id << 8) + level));
            requestPending = true;
        }
    }
}
