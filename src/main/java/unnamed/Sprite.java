/*
 * Loads sprite sheets and draws single frames from them through MIDP Graphics.drawRegion. A sheet
 * either wraps a Frame parsed from non-PNG data, which then handles sizing and drawing, or keeps
 * an Image with each frame's rectangle packed into one long in frameBounds. initFrames cuts evenly
 * sized grid sheets, and readSprite reads a metadata stream that can add a logical-to-cell index
 * table, per-frame flags with palette colours, explicit bounds and frame groups. Drawing runs
 * paintFrame, then paintFrameTransformed to map the logical index, then paintFrameAt to clamp,
 * apply the anchor and draw.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {

    public Frame frameSet;
    public Image image;
    public int frameCount;
    // x, y, width and height of each frame, 16 bits each
    public long[] frameBounds;
    // 1 and 3: grid sheet with a frame index table, 2: frames with explicit bounds
    public byte format;
    public byte[] frameIndices;
    // bit 7: solid, bits 3-6: palette index, bits 0-2: transform
    public byte[] frameFlags;
    public long[] extraBounds;
    public byte[][] frameGroups;
    public int[] frameColors;
    // the same arrays as frameFlags and extraBounds, under the names some callers use
    public byte[] flags;
    public long[] frameCrop;
    /**
     * Sixteen RGB colours, chosen by bits 3-6 of a frame's flags byte.
     */
    public static int[] palette = {0, 8421504, 12632256, 16777215, 16711680, 16776960, 65280, 65535, 7322617, 16711935,
            16777088, 65408, 8454143, 8421631, 16711808, 16744512};

    public Sprite() {
    }

    /**
     * frameCount is the number of rows and totalFrames the number of columns, so each cell is
     * image width divided by columns by image height divided by rows.
     */
    public Sprite(String resourcePrefix, int frameCount, int totalFrames) {
        byte[] imageData;
        Image image = Image.createImage(imageData = GameState.loadResource(resourcePrefix, false), 0, imageData.length);
        int frameWidth = image.getWidth() / totalFrames;
        int frameHeight = image.getHeight() / frameCount;
        initFrames(image, frameWidth, frameHeight, frameCount, totalFrames);
    }

    private void initFrames(Image image, int frameWidth, int frameHeight, int frameCount, int totalFrames) {
        this.image = image;
        // The field holds the total cell count, rows times columns, although the parameter of the
        // same name is only the row count.
        this.frameCount = frameCount * totalFrames;
        this.frameBounds = new long[this.frameCount];
        long frameW = frameWidth;
        long frameH = frameHeight;
        for (int i = 0; i < this.frameCount; i++) {
            // Cells are numbered row by row; for example, with 4 columns of 16 by 24 cells, cell 5
            // starts at x 16, y 24.
            long x = (long) (i % totalFrames) * frameW;
            long y = (long) (i / totalFrames) * frameH;
            this.frameBounds[i] = (x << 48) | (y << 32) | (frameW << 16) | frameH;
        }
    }

    public Sprite(String resourcePrefix) {
        try {
            byte[] imageData;
            // PNG signature
            if ((imageData = GameState.loadResource(resourcePrefix, false))[0] == -119 && imageData[1] == 80 && imageData[2] == 78 && imageData[3] == 71) {
                Image image = Image.createImage(imageData, 0, imageData.length);
                int frameWidth = image.getWidth();
                int frameHeight = image.getHeight();
                int frameCount = 1;
                int totalFrames = 1;
                initFrames(image, frameWidth, frameHeight, frameCount, totalFrames);
            } else {
                // Any data that lacks the PNG signature is handed to Frame, and the getters and
                // painting then go through frameSet instead of frameBounds.
                frameSet = new Frame(new ByteArrayInputStream(imageData));
            }
        } catch (Exception e) {
            // On failure the exception is only printed, so the caller gets a sprite with neither
            // image nor frameSet set.
            e.printStackTrace();
        }
    }

    public Sprite(byte[] imageData, boolean isPng) {
        try {
            // PNG signature
            if (imageData[0] == -119 && imageData[1] == 80 && imageData[2] == 78 && imageData[3] == 71) {
                Image image = Image.createImage(imageData, 0, imageData.length);
                int frameWidth = image.getWidth();
                int frameHeight = image.getHeight();
                int frameCount = 1;
                int totalFrames = 1;
                initFrames(image, frameWidth, frameHeight, frameCount, totalFrames);
            } else {
                frameSet = new Frame(new ByteArrayInputStream(imageData));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the image from prefix + ".p" and the layout from prefix + ".s"; any failure prints the
     * exception and returns null.
     */
    public static final Sprite loadResource(String resourcePrefix) {
        try {
            String imageResource = resourcePrefix + ".p";
            String metaResource = resourcePrefix + ".s";
            byte[] imageData = GameState.loadResource(imageResource, false);
            byte[] metaData = GameState.loadResource(metaResource, false);
            Image image = Image.createImage(imageData, 0, imageData.length);
            return readSprite(image, new DataInputStream(new ByteArrayInputStream(metaData)));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static final Sprite readSprite(Image image, DataInputStream stream) {
        try {
            Sprite sprite = new Sprite();
            sprite.image = image;
            // A null stream yields one frame covering the whole image.
            if (stream == null) {
                int frameWidth = image.getWidth();
                int frameHeight = image.getHeight();
                int frameCount = 1;
                int totalFrames = 1;
                sprite.initFrames(image, frameWidth, frameHeight, frameCount, totalFrames);
                return sprite;
            }
            sprite.format = stream.readByte();
            // The count is read unsigned, so up to 255 entries.
            int entries = stream.readByte() & 255;
            if (sprite.format == 1) {
                sprite.frameIndices = new byte[entries];
                sprite.frameFlags = new byte[entries];
                sprite.frameColors = new int[entries];
                // Cell size is read as signed bytes, and the grid size follows from dividing the
                // image by it.
                int frameWidth = stream.readByte();
                int frameHeight = stream.readByte();
                int frameCount = image.getHeight() / frameHeight;
                int totalFrames = image.getWidth() / frameWidth;
                sprite.initFrames(image, frameWidth, frameHeight, frameCount, totalFrames);
                for (int i = 0; i < entries; ++i) {
                    sprite.frameIndices[i] = stream.readByte();
                    sprite.frameFlags[i] = stream.readByte();
                    sprite.frameColors[i] = palette[sprite.frameFlags[i] >> 3 & 15];
                }
            } else if (sprite.format == 2) {
                // An empty non-null index table means paintFrameTransformed passes indices
                // straight to paintFrameAt for this format.
                sprite.frameIndices = new byte[0];
                sprite.frameFlags = new byte[entries];
                sprite.extraBounds = new long[entries];
                sprite.frameCount = entries;
                sprite.frameBounds = new long[entries];
                for (int i = 0; i < entries; ++i) {
                    // Explicit bounds are unsigned bytes, so each value lies in 0..255.
                    long posX = stream.readByte() & 0xFF;
                    long posY = stream.readByte() & 0xFF;
                    long width = stream.readByte() & 0xFF;
                    long height = stream.readByte() & 0xFF;
                    sprite.frameBounds[i] = (posX << 48L) | (posY << 32L) | (width << 16L) | height;
                    sprite.frameFlags[i] = stream.readByte();
                    // A marker byte of 1 brings four more bytes of second bounds; any other value
                    // leaves extraBounds at 0 for that frame.
                    if (stream.readByte() == 1) {
                        posX = stream.readByte() & 0xFF;
                        posY = stream.readByte() & 0xFF;
                        width = stream.readByte() & 0xFF;
                        height = stream.readByte() & 0xFF;
                        sprite.extraBounds[i] = (posX << 48L) | (posY << 32L) | (width << 16L) | height;
                    }
                }
            } else if (sprite.format == 3) {
                sprite.frameIndices = new byte[entries];
                sprite.frameFlags = new byte[entries];
                sprite.frameColors = new int[entries];
                byte[] groupCounts = new byte[entries];
                sprite.frameGroups = new byte[entries][];
                int frameWidth = stream.readByte();
                int frameHeight = stream.readByte();
                int frameCount = image.getHeight() / frameHeight;
                int totalFrames = image.getWidth() / frameWidth;
                sprite.initFrames(image, frameWidth, frameHeight, frameCount, totalFrames);
                for (int i = 0; i < entries; ++i) {
                    sprite.frameIndices[i] = stream.readByte();
                    sprite.frameFlags[i] = stream.readByte();
                    sprite.frameColors[i] = palette[sprite.frameFlags[i] >> 3 & 15];
                    // In format 3 the third byte names the group that this entry belongs to.
                    groupCounts[i] = stream.readByte();
                }
                // Group i gathers the entries at or after i whose group byte equals i, counted
                // first to size the array and then filled; for example, group bytes {0, 0, 1} give
                // group 0 = {0, 1}, group 1 = {2} and group 2 = null.
                for (int i = 0; i < entries; ++i) {
                    int count = 0;
                    int j = i;
                    while (j < entries) {
                        if (groupCounts[j] == i) {
                            ++count;
                        }
                        ++j;
                    }
                    if (count > 0) {
                        sprite.frameGroups[i] = new byte[count];
                        count = 0;
                        j = i;
                        while (j < entries) {
                            if (groupCounts[j] == i) {
                                sprite.frameGroups[i][count++] = (byte)(j & 0xFF);
                            }
                            ++j;
                        }
                    } else {
                        sprite.frameGroups[i] = null;
                    }
                }
            }
            // Any format byte other than 1, 2 or 3 reaches here with no frame arrays set.
            sprite.flags = sprite.frameFlags;
            sprite.frameCrop = sprite.extraBounds;
            if (stream != null) {
                stream.close();
            }
            return sprite;
        } catch (Throwable e) {
            // Wraps nothing: any Throwable from reading, including IOException, leaves as is
            // without a throws clause.
            throw sneakyThrow(e);
        }
    }

    public final int getFrameHeight(int frameIndex) {
        if (this.frameSet != null) {
            return this.frameSet.getHeight(frameIndex);
        } else
            return (int)(this.frameBounds[frameIndex] & 0xFFFFL);
    }

    public final int getFrameWidth(int frameIndex) {
        if (this.frameSet != null) {
            return this.frameSet.getWidth(frameIndex);
        } else
            return (int)(this.frameBounds[frameIndex] >> 16L & 0xFFFFL);
    }

    public final int getColor(int frameIndex) {
        // Returns 0 for format 2 or for an index outside frameColors, rather than throwing.
        return (this.format == 2 || frameIndex < 0
                || frameIndex > this.frameColors.length - 1) ? 0 : this.frameColors[frameIndex];
    }

    public final boolean isFrameSolid(int frameIndex) {
        return (this.frameFlags[frameIndex] & 0x80) != 0;
    }

    /**
     * Only format 3 can have groups, and only if at least one group is non-null.
     */
    public final boolean hasGroups() {
        if (format != 3) {
            return false;
        }
        for (int i = 0; i < frameGroups.length; ++i) {
            if (frameGroups[i] != null) {
                return true;
            }
        }
        return false;
    }

    public final void paintFrame(Graphics g, int frameIndex, int x, int y, int anchor) {
        // The index is only checked against frameFlags when there are flags; the flags byte is
        // passed as the transform, and its low three bits are used.
        if (this.frameFlags == null || frameIndex < this.frameFlags.length) {
            paintFrameTransformed(g, frameIndex, x, y, anchor, this.frameFlags == null ? 0 : this.frameFlags[frameIndex]);
        }
    }

    public final void paintFrameTransformed(Graphics g, int frameIndex, int x, int y, int anchor, int transform) {
        // The low three bits match the MIDP Sprite transform constants 0-7, so bits 3-7 of a flags
        // byte never affect the drawing.
        transform &= 7;
        if (this.frameSet != null) {
            this.frameSet.paint(g, frameIndex, x, y, anchor, transform);
        } else {
            if (this.frameIndices == null) {
                paintFrameAt(g, frameIndex, x, y, anchor, transform);
                return;
            }
            // Formats 1 and 3 clamp the logical index into the table and draw the grid cell it
            // names, read unsigned; for example, a table {3, 7} and index 5 draw cell 7.
            if (this.format == 1 || this.format == 3) {
                if (frameIndex < 0) {
                    frameIndex = 0;
                } else if (frameIndex >= this.frameIndices.length) {
                    frameIndex = this.frameIndices.length - 1;
                }
                frameIndex = this.frameIndices[frameIndex] & 0xFF;
            }
            paintFrameAt(g, frameIndex, x, y, anchor, transform);
        }
    }

    private void paintFrameAt(Graphics g, int frameIndex, int x, int y, int anchor, int transform) {
        // Clamps into the frame range, so an out-of-range index draws the first or last frame
        // instead of failing.
        if (frameIndex < 0) {
            frameIndex = 0;
        } else if (frameIndex >= this.frameCount) {
            frameIndex = this.frameCount - 1;
        }
        int drawX = x;
        int drawY = y;
        long bounds = frameBounds[frameIndex];
        short frameX = (short)(bounds >> 48);
        short frameY = (short)(bounds >> 32);
        short frameW = (short)(bounds >> 16);
        short frameH = (short)(bounds);
        // MIDP transforms 4-7 rotate by 90 or 270 degrees, so the on-screen width and height swap
        // before anchoring.
        if (transform < 4) {
            // Anchor bits follow MIDP Graphics: 1 HCENTER, 8 RIGHT, 2 VCENTER, 32 BOTTOM; for
            // example, a 20 by 30 frame drawn at (100, 50) with anchor 33 gets its top-left corner
            // at (90, 20).
            if ((anchor & 0x1) > 0) drawX -= frameW >> 1;
            else if ((anchor & 0x8) > 0) drawX -= frameW;
            if ((anchor & 0x2) > 0) drawY -= frameH >> 1;
            else if ((anchor & 0x20) > 0) drawY -= frameH;
        } else {
            if ((anchor & 0x1) > 0) drawX -= frameH >> 1;
            else if ((anchor & 0x8) > 0) drawX -= frameH;
            if ((anchor & 0x2) > 0) drawY -= frameW >> 1;
            else if ((anchor & 0x20) > 0) drawY -= frameW;
        }
        this.drawRegion(g, this.image, frameIndex, frameX, frameY, frameW, frameH, transform, drawX, drawY);
    }

    public final void drawRegion(Graphics g, Image image, int frameIndex, int x, int y, int width, int height, int transform, int destX, int destY) {
        // The anchor is already resolved, so drawing always uses TOP|LEFT (20).
        g.drawRegion(image, x, y, width, height, transform, destX, destY, 20);
    }

    // ---- names the callers use for the members above

    public static final Sprite load(Image image, DataInputStream stream) {
        return readSprite(image, stream);
    }

    public final void drawFrame(Graphics g, int frameIndex, int x, int y, int anchor) {
        paintFrame(g, frameIndex, x, y, anchor);
    }

    public final void drawIcon(Graphics g, int frameIndex, int x, int y, int anchor) {
        paintFrame(g, frameIndex, x, y, anchor);
    }

    public final int getWidth(int frameIndex) {
        return getFrameWidth(frameIndex);
    }

    public final int getHeight(int frameIndex) {
        return getFrameHeight(frameIndex);
    }

    public final int frameWidth(int frameIndex) {
        return getFrameWidth(frameIndex);
    }

    public final int frameHeight(int frameIndex) {
        return getFrameHeight(frameIndex);
    }

    public final int iconWidth(int frameIndex) {
        return getFrameWidth(frameIndex);
    }

    public final int iconHeight(int frameIndex) {
        return getFrameHeight(frameIndex);
    }

    // rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast lets a checked Throwable escape, and the RuntimeException return type
        // lets callers write throw sneakyThrow(e).
        throw (T) thrown;
    }
}
