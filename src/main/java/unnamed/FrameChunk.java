package unnamed;

public final class FrameChunk {

    public byte[] bytes;
    public byte kind;
    public short id;
    public Frame frameSet;
    
    /**
     * Keeps the given array as is; id is the resource id the chunk belongs to.
     */
    public FrameChunk(byte[] bytes, byte kind, short id) {
        this.bytes = bytes;
        this.kind = kind;
        this.id = id;
    }
}
