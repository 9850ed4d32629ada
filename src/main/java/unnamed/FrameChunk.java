package unnamed;

public final class FrameChunk {

    public byte[] bytes;
    public byte kind;
    public short size;
    public Frame frameSet;
    
    /**
     * Keeps the given array as is; size is passed separately from the array length.
     */
    public FrameChunk(byte[] bytes, byte kind, short size) {
        this.bytes = bytes;
        this.kind = kind;
        this.size = size;
    }
}
