/*
 * Loads indexed-colour sprite frames from a stream or a ".pip" resource, turns each palette and
 * frame pair into an ARGB image, and draws them with MIDP Graphics using an anchor and an optional
 * transform. The constructors call readHeader, which fills palettes, packed frame sizes, pixel
 * indices and offsets, and then buildImages, which renders every pair into the flat images array.
 * activeKey picks the palette: keys below 20 index a loaded palette directly, while larger keys go
 * through paletteIds to palettes appended by addPalette. A key not yet known dispatches a request
 * and registers this sprite in the static paletteRequests table. The set* colour effects apply once: the
 * next image built uses them on a palette copy and then clears them.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Frame {
	/**
	 * Maps a boxed key byte to the sprite waiting for that palette, so a second sprite with the
	 * same key sends no second request; addPalette removes the entry.
	 */
	public static Hashtable paletteRequests;

	private int[][] palettes;

	/**
	 * Indexed as palette * frameCount + frame; each entry is either one Image or an Image[] of
	 * horizontal strips.
	 */
	private Object[] images;

	/**
	 * One int per frame, zero when the frame header had no offset.
	 */
	public int[] offsets;

	// per frame: bits 28-30 and 20-27 hold two header bytes, bits 10-19 the width, bits 0-9 the height
	private int[] sizes;

	private byte[][] pixels;

	/**
	 * Created on first transformed draw; holds transformed images so repeated draws reuse them.
	 */
	private Hashtable scaledCache;

	/**
	 * 0 means none; 1 brighten, 2 darken, 3 OR mask, 4 colour replace, 5 grayscale, as
	 * applyTransform switches on it.
	 */
	private byte transformMode;

	private int transformValue;

	private int replacementColor;

	/**
	 * Maps a key byte to the Integer palette index given by addPalette.
	 */
	private Hashtable paletteIds = new Hashtable();

	public byte activeKey = 0;

	public byte previousKey = 0;

	public byte[] rawData = null;


	/**
	 * Animation counters that callers reset to 0 on a Frame shared by several actors.
	 */
	public int frameIndex;

	public int frameCounter;

	public int frameTimer;

	/**
	 * readHeader closes the stream when parsing ends.
	 */
	public Frame(InputStream stream) throws IOException {
		if (stream instanceof DataInputStream) {
			this.readHeader((DataInputStream) stream);
		} else {
			this.readHeader(new DataInputStream(stream));
		}

		this.buildImages();
	}

	/**
	 * A bare name such as "hero" becomes "/hero.pip"; the resource is then opened twice, once to
	 * keep its raw bytes and once to parse it.
	 */
	public Frame(String path) throws IOException {
		if (!path.startsWith("/")) {
			path = "/" + path;
		}

		if (!path.endsWith(".pip")) {
			path = path + ".pip";
		}

		this.rawData = GameState.readAllBytes(this.getClass().getResourceAsStream(path));
		this.readHeader(new DataInputStream(this.getClass().getResourceAsStream(path)));
		this.buildImages();
	}

	private void buildImages() {
		// Relies on readHeader having run, because its lengths come from palettes and pixels.
		this.images = new Object[this.palettes.length * this.pixels.length];

		for (int palette = 0; palette < this.palettes.length; ++palette) {
			for (int frame = 0; frame < this.pixels.length; ++frame) {
				this.images[palette * this.pixels.length + frame] = this.createFrameImage(palette, frame);
			}
		}

	}

	private void readHeader(DataInputStream in) throws IOException {
		// After three skipped bytes, an unsigned palette count of 0 to 255 follows.
		in.skip(3L);
		int count = in.readByte() & 255;
		this.palettes = new int[count][];

		for (int i = 0; i < count; ++i) {
			this.palettes[i] = this.readPalette(in);
		}

		count = in.readByte() & 255;
		this.sizes = new int[count];
		this.pixels = new byte[count][];
		this.offsets = new int[count];

		for (int i = 0; i < count; ++i) {
			this.readFrame(in, i);
		}

		in.close();
	}

	private int[] readPalette(DataInputStream in) throws IOException {
		// A palette holds an int entry count, four skipped bytes, then that many ARGB ints.
		int[] colors = new int[in.readInt()];
		in.skip(4L);

		for (int i = 0; i < colors.length; ++i) {
			colors[i] = in.readInt();
		}

		return colors;
	}

	private void readFrame(DataInputStream in, int frame) throws IOException {
		// The stored length minus 6 is the number of payload bytes read after the frame header.
		int dataLength = in.readInt() - 6;
		byte[] tag = new byte[4];
		in.readFully(tag);
		byte high = in.readByte();
		byte middle = in.readByte();
		short width = in.readShort();
		short height = in.readShort();
		byte hasOffset = in.readByte();
		int offset = 0;
		if (hasOffset == 1) {
			offset = in.readInt();
		}

		byte[] data = new byte[dataLength];
		in.readFully(data);
		// When the second tag byte is 65 the payload goes through Codec.decode; otherwise it is
		// stored as one palette index per pixel.
		if (tag[1] == 65) {
			data = GzipInflater.inflate(data);
		}

		this.pixels[frame] = data;
		// Width and height keep only 10 bits each, so values above 1023 wrap; e.g. width 40 and
		// height 30 pack to 40 << 10 | 30 = 40990.
		this.sizes[frame] = (high & 7) << 28 | (middle & 255) << 20 | (width & 1023) << 10 | height & 1023;
		this.offsets[frame] = offset;
	}

	public final int getFrameWidth(int frame) {
		// Only the width getter clamps a negative frame to 0.
		if (frame < 0) {
			frame = 0;
		}

		return this.sizes[frame] >> 10 & 1023;
	}

	public final int getFrameHeight(int frame) {
		return this.sizes[frame] & 1023;
	}

	/**
	 * Splits the offset into four unsigned bytes, most significant first, e.g. 0x01020304 gives
	 * {1, 2, 3, 4}.
	 */
	public final short[] getFrameOffsetBytes(int frame) {
		int offset = this.offsets[frame];
		short[] bytes = new short[4];
		bytes[0] = (short) (offset >> 24 & 255);
		bytes[1] = (short) (offset >> 16 & 255);
		bytes[2] = (short) (offset >> 8 & 255);
		bytes[3] = (short) (offset & 255);
		return bytes;
	}

	public final int getFrameCount() {
		return this.sizes.length;
	}

	/**
	 * Keys below 20 select a loaded palette at once. Larger keys remember the old key as a
	 * fallback and, unless the palette is already here or already requested, dispatch command 11
	 * of kind 7 for it.
	 */
	public final void setActiveKey(byte key) {
		if (key < 20) {
			this.activeKey = key;
		} else {
			this.previousKey = this.activeKey;
			this.activeKey = key;
			Byte boxedKey = new Byte(this.activeKey);
			if (this.paletteIds.containsKey(boxedKey)) {
				return;
			}

			if (paletteRequests.containsKey(boxedKey)) {
				return;
			}

			Object[] args = new Object[] {Display2.current(), new Short((short) -1), new Short((short) 7), new Short((short) this.activeKey)};
			short command = 11;
			short kind = 7;
			short keyValue = (short) this.activeKey;
			GameState.sendPacketAt(command, args, true, Keys.of(command, kind, keyValue), false);
			paletteRequests.put(boxedKey, this);
		}

	}

	/**
	 * Returns a palette index; while a requested palette has not arrived, the previous key is used
	 * if it is below 20, else palette 0.
	 */
	public final int getPaletteIndex() {
		if (this.activeKey < 20) {
			return this.activeKey;
		} else {
			Byte boxedKey = new Byte(this.activeKey);
			if (this.paletteIds.containsKey(boxedKey)) {
				return (Integer) this.paletteIds.get(boxedKey);
			} else {
				return this.previousKey < 20 ? this.previousKey : 0;
			}
		}
	}

	/**
	 * Appends a palette at index palettes.length only once per key, then grows images by one row
	 * of frameCount entries and renders that row; e.g. 2 palettes and 5 frames copy 10 entries and
	 * add 5.
	 */
	public final void addPalette(byte key, int[] palette) {
		Byte boxedKey = new Byte(key);
		paletteRequests.remove(boxedKey);
		if (!this.paletteIds.containsKey(boxedKey)) {
			int[][] newPalettes = new int[this.palettes.length + 1][];
			System.arraycopy(this.palettes, 0, newPalettes, 0, this.palettes.length);
			newPalettes[this.palettes.length] = palette;
			this.paletteIds.put(boxedKey, new Integer(this.palettes.length));
			this.palettes = newPalettes;
			Object[] newImages = new Object[this.palettes.length * this.pixels.length];
			int start = (this.palettes.length - 1) * this.pixels.length;
			System.arraycopy(this.images, 0, newImages, 0, start);

			for (int frame = 0; frame < this.pixels.length; ++frame) {
				newImages[start + frame] = this.createFrameImage(this.palettes.length - 1, frame);
			}

			this.images = newImages;
		}
	}

	public final void drawFrame(Graphics g, int frame, int x, int y, int anchor) {
		this.drawFrame(g, frame, x, y, anchor, 0);
	}

	public final void drawFrame(Graphics g, int frame, int x, int y, int anchor, int transform) {
		try {
			int palette = this.getPaletteIndex();
			// An image with a colour effect is for this draw alone, so its turned copy is not
			// cached either.
			boolean effect = this.transformMode != 0;
			Object image = this.getFrameImage(palette, frame);
			// Dimensions use frame modulo the frame count.
			int index = frame % this.sizes.length;
			int width = this.sizes[index] >> 10 & 1023;
			int height = this.sizes[index] & 1023;
			// Anchor bits HCENTER (1), RIGHT (8), VCENTER (2) and BOTTOM (32) move the point to
			// the top-left corner, e.g. width 40 with HCENTER gives x minus 20. Sprite transforms
			// 4 to 7 turn the frame by 90 or 270 degrees, so width and height swap.
			if (transform < 4) {
				if ((anchor & 1) > 0) {
					x -= width >> 1;
				} else if ((anchor & 8) > 0) {
					x -= width;
				}

				if ((anchor & 2) > 0) {
					y -= height >> 1;
				} else if ((anchor & 32) > 0) {
					y -= height;
				}
			} else {
				if ((anchor & 1) > 0) {
					x -= height >> 1;
				} else if ((anchor & 8) > 0) {
					x -= height;
				}

				if ((anchor & 2) > 0) {
					y -= width >> 1;
				} else if ((anchor & 32) > 0) {
					y -= width;
				}
			}

			Image transformed;
			// Strips are drawn top-left (20) one below another, offset moving down by each strip's
			// height. A turned frame (4 to 7) lays them side by side, and a flipped one (odd
			// transforms) starts them from the far end.
			if (image instanceof Image[]) {
				Image[] parts = (Image[]) image;
				int offset = 0;

				for (int part = 0; part < parts.length; ++part) {
					int partWidth = parts[part].getWidth();
					int partHeight = parts[part].getHeight();
					if (transform == 0) {
						g.drawImage(parts[part], x, y + offset, 20);
					} else {
						if (this.scaledCache == null) {
							this.scaledCache = new Hashtable();
						}

						// The cache key packs palette, transform, frame and strip number.
						Long cacheKey = new Long((long) palette << 32 | transform << 24 | frame << 12 | part);
						Image partImage;
						if (effect || (partImage = (Image) this.scaledCache.get(cacheKey)) == null) {
							partImage = Image.createImage(parts[part], 0, 0, partWidth, partHeight, transform);
							if (!effect) {
								this.scaledCache.put(cacheKey, partImage);
							}
						}

						int at = (transform & 1) != 0 ? height - offset - partHeight : offset;
						g.drawImage(partImage, transform < 4 ? x : x + at, transform < 4 ? y + at : y, 20);
					}

					offset += partHeight;
				}

				return;
			}

			if (transform == 0) {
				g.drawImage((Image) image, x, y, 20);
			} else {
				if (this.scaledCache == null) {
					this.scaledCache = new Hashtable();
				}

				// The cache key packs transform, palette and frame.
				Integer cacheKey = new Integer(transform << 24 | palette << 16 | frame);
				if (effect || (transformed = (Image) this.scaledCache.get(cacheKey)) == null) {
					transformed = Image.createImage((Image) image, 0, 0, width, height, transform);
					if (!effect) {
						this.scaledCache.put(cacheKey, transformed);
					}
				}

				g.drawImage(transformed, x, y, 20);
			}

		} catch (Exception e) {
			// Any failure while drawing is printed and the draw is skipped.
			e.printStackTrace();
		}
	}

	private Object getFrameImage(int palette, int frame) {
		// With an effect pending, a fresh image is built instead of the stored one;
		// createFrameImage clears the effect, so only this draw shows it.
		return this.transformMode == 0 ? this.images[palette * this.sizes.length + frame] : this.createFrameImage(palette, frame);
	}

	private Object createFrameImage(int palette, int frame) {
		int width = this.sizes[frame] >> 10 & 1023;
		int height = this.sizes[frame] & 1023;
		int[] argb = new int[width * height];
		int[] colors = this.palettes[palette];
		byte[] indices = this.pixels[frame];
		if (this.transformMode != 0) {
			colors = this.applyTransform(colors);
		}

		int pos = 0;

		for (int row = 0; row < height; ++row) {
			for (int col = 0; col < width; ++col) {
				// Indices are read unsigned, so the palette needs an entry for every index up to
				// the largest one used, at most 255.
				argb[pos] = colors[indices[pos] & 255];
				++pos;
			}
		}

		// large frames are split into horizontal strips of at most 3600 pixels
		if (width * height > 3600) {
			// E.g. 100 by 80 is 8000 pixels: 36 rows per strip, (80 + 35) / 36 = 3 strips of 36,
			// 36 and 8 rows.
			int rowsPerPart = 3600 / width;
			int partCount;
			Image[] parts = new Image[partCount = (height + rowsPerPart - 1) / rowsPerPart];
			int partIndex = 0;

			for (int startRow = 0; startRow < height; startRow += rowsPerPart) {
				int start = startRow * width;
				int rows = rowsPerPart;
				if (startRow + rowsPerPart > height) {
					rows = height - startRow;
				}

				int[] chunk = new int[rows * width];
				System.arraycopy(argb, start, chunk, 0, chunk.length);
				parts[partIndex++] = Image.createRGBImage(chunk, width, rows, true);
			}

			return parts;
		} else {
			return Image.createRGBImage(argb, width, height, true);
		}
	}

	/**
	 * Each channel is clamped to 0..255, so brighten and darken saturate rather than wrap into
	 * other channels.
	 */
	private static final int packArgb(int alpha, int red, int green, int blue) {
		if (alpha > 255) {
			alpha = 255;
		}

		if (alpha < 0) {
			alpha = 0;
		}

		if (red > 255) {
			red = 255;
		}

		if (green > 255) {
			green = 255;
		}

		if (blue > 255) {
			blue = 255;
		}

		if (red < 0) {
			red = 0;
		}

		if (green < 0) {
			green = 0;
		}

		if (blue < 0) {
			blue = 0;
		}

		return alpha << 24 | red << 16 | green << 8 | blue;
	}

	private static final int[] unpackArgb(int color) {
		return new int[] {color >> 24 & 255, color >> 16 & 255, color >> 8 & 255, color & 255};
	}

	/**
	 * Adds three times amount to red, green and blue, leaving alpha as is; amount 10 on red 250
	 * gives 280, clamped to 255.
	 */
	public static final int brighten(int color, int amount) {
		int[] channels;
		(channels = unpackArgb(color))[1] += amount * 3;
		channels[2] += amount * 3;
		channels[3] += amount * 3;
		return packArgb(channels[0], channels[1], channels[2], channels[3]);
	}

	public static final int darken(int color, int amount) {
		int[] channels;
		(channels = unpackArgb(color))[1] -= amount * 3;
		channels[2] -= amount * 3;
		channels[3] -= amount * 3;
		return packArgb(channels[0], channels[1], channels[2], channels[3]);
	}

	public static final int grayscale(int color) {
		int[] channels = unpackArgb(color);
		// Per-mille weights 299, 587 and 114 give a luma value; pure red 255 yields 255 * 299 /
		// 1000 = 76.
		int gray = channels[1] * 299 / 1000 + channels[2] * 587 / 1000 + channels[3] * 114 / 1000;
		channels[1] = gray;
		channels[2] = gray;
		channels[3] = gray;
		return packArgb(channels[0], channels[1], channels[2], channels[3]);
	}

	/**
	 * These setters only record the effect; it takes hold when the next frame image is built.
	 */
	public final void setBrighten(int amount) {
		this.transformMode = 1;
		this.transformValue = amount;
	}

	public final void setDarken(int amount) {
		this.transformMode = 2;
		this.transformValue = amount;
	}

	public final void setMask(int mask) {
		this.transformMode = 3;
		this.transformValue = mask;
	}

	public final void setColorReplace(int from, int to) {
		this.transformMode = 4;
		this.transformValue = from;
		this.replacementColor = to;
	}

	public final void setGrayscale() {
		this.transformMode = 5;
	}

	// applies the pending transform to a palette copy, then clears the transform
	private int[] applyTransform(int[] colors) {
		int[] result = new int[colors.length];

		for (int i = 0; i < result.length; ++i) {
			switch (this.transformMode) {
				case 1:
					result[i] = brighten(colors[i], this.transformValue);
					break;
				case 2:
					result[i] = darken(colors[i], this.transformValue);
					break;
				case 3:
					// Sets every bit of the mask in each entry, alpha included.
					result[i] = colors[i] | this.transformValue;
					break;
				case 4:
					// Compares only the RGB bits; the original alpha is ORed onto the replacement
					// colour.
					if ((colors[i] & 16777215) == this.transformValue) {
						result[i] = this.replacementColor | colors[i] & -16777216;
					} else {
						result[i] = colors[i];
					}
					break;
				case 5:
					result[i] = grayscale(colors[i]);
					break;
				default:
					break;
			}
		}

		// Clearing the mode is what limits an effect to one build.
		this.transformMode = 0;
		return result;
	}

	// ---- names the callers use for the members above

	public final void apply(byte key, int[] palette) {
		this.addPalette(key, palette);
	}

	public final void paintFrame(Graphics g, int frame, int x, int y, int anchor) {
		this.drawFrame(g, frame, x, y, anchor);
	}

	public final void paint(Graphics g, int frame, int x, int y, int anchor, int transform) {
		this.drawFrame(g, frame, x, y, anchor, transform);
	}

	public final void drawFrameWithTransform(Graphics g, int frame, int x, int y, int anchor, int transform) {
		this.drawFrame(g, frame, x, y, anchor, transform);
	}

	public final int getWidth(int frame) {
		return this.getFrameWidth(frame);
	}

	public final int getHeight(int frame) {
		return this.getFrameHeight(frame);
	}

	public final int frameWidth(int frame) {
		return this.getFrameWidth(frame);
	}

	public final int frameHeight(int frame) {
		return this.getFrameHeight(frame);
	}

	/** The bar height asked for with value(0) is the height of that frame. */
	public final int value(int frame) {
		return this.getFrameHeight(frame);
	}

	/** The frame's hit box {x, y, w, h} from its offset bytes. */
	public final short[] getFrameData(int frame) {
		return this.getFrameOffsetBytes(frame);
	}

	public final short[] getFrameRect(int frame) {
		return this.getFrameOffsetBytes(frame);
	}

	public final void setFrame(byte key) {
		this.setActiveKey(key);
	}

	public static final int tintColor(int color, int amount) {
		return brighten(color, amount);
	}

	public static final int shadeColor(int color, int amount) {
		return darken(color, amount);
	}

	static {
		// unused tag and transform tables
		byte[] pipTag = {80, 73, 80};
		byte[] plteTag = {80, 76, 84, 69};
		byte[] dataTag = {68, 65, 84, 65};
		byte[] dunzTag = {68, 85, 78, 90};
		int[] transforms = {0, 16384, 8192, 24576, 8462, 90, 270, 8282};
		// The table of pending palette requests is shared by every sprite.
		paletteRequests = new Hashtable<>();
	}
}
