package unnamed;

/**
 * An image set of a model: the Frame sent with a slot resource (sub type 19) and the five bytes
 * that GameState.parseSpawn takes from bytes 2 to 6 of the data sent with it.
 */
public final class SpriteBitmap {

    public Frame frame;

    public byte[] values;

    public SpriteBitmap(Frame frame, byte b0, byte b1, byte b2, byte b3, byte b4) {
        this.frame = frame;
        this.values = new byte[] {b0, b1, b2, b3, b4};
    }
}
