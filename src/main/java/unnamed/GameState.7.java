/*
 * Holds one canvas's map view, tile cache, quest list and loading state in static fields that the
 * rest of the program reads and writes. loadStage reads a stage message in a fixed order, fills
 * the player sprites, cached ids and items, and then enters the map. rebuildTiles turns
 * spawnEntries rectangles and diamonds into per-cell bytes through setTileCell and mergeTileBits,
 * then swaps each corner mask for a frame number chosen by pickTileIndex. buildStageImage colours
 * those cells into a small overview image. updateViewport reruns both steps when the view nears
 * the edge of the loaded window, and rebuildBuffer sizes the off-screen background to the screen.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameState extends GameCanvas implements Runnable {
	public long elapsedTime;

	public static boolean paused = false;

	public static NetConnection connection;

	public static NetConnection currentScreen = null;

	public static boolean gameReady = false;

	private static boolean needsRedraw;

	public static short mapId;

	public static long frameTime;

	public static FlagStore flagStore;

	public static PathSprite player;

	private static byte tileSetIndex;

	public static short mapWidth;

	public static short mapHeight;

	public static short tileWidth;

	public static short tileHeight;

	public static int tileShiftX;

	public static int tileShiftY;

	public static short viewX;

	public static short viewY;

	public static short screenWidth;

	public static short screenHeight;

	public static Hashtable cachedValues = new Hashtable();

	public static Vector activeTasks = new Vector();

	public static boolean loaded = false;

	public static Vector availableTasks = new Vector();

	/**
	 * One byte per cell of the loaded window, indexed [row][col] relative to offsetX and offsetY,
	 * in the layout described at mergeTileBits.
	 */
	private static byte[][] tileData;

	private static byte[][] collisionData;

	public static byte stageType = 0;

	private static int chunkSize = 30;

	private static Image backgroundImage2;

	private static int mapOffsetX = 32;

	private static int mapOffsetY = 32;

	/**
	 * ORed into every overview pixel so that each pixel carries these alpha bits.
	 */
	private static int alphaMask = -1610612736;

	/**
	 * Each row holds shape (0 rectangle, 1 diamond), tile id, x, y, width and height, with
	 * positions and sizes in tiles.
	 */
	private static short[][] spawnEntries;

	private static int cacheTileWidth;

	/**
	 * Width in cells of tileData and collisionData; viewLimitY is their height.
	 */
	private static int viewLimitX;

	private static int viewLimitY;

	/**
	 * Distance in tiles by which updateViewport places the window's left and top edges before the
	 * view tile.
	 */
	private static int loadRadius = 1000;

	/**
	 * Map tile column of tileData[row][0]; offsetY is the map row of tileData[0][col].
	 */
	private static int offsetX;

	private static int offsetY;

	/**
	 * findTileSlot searches this for a tile id, and entries from 1 on map a cell's two-bit slot
	 * plus one to a tileSets index.
	 */
	private static byte[] tileLookup;

	public static short activeLayer = -1;

	private static byte layerFlag = -1;

	private static byte renderMode = 0;

	/**
	 * Grown by one on each registerSprite call, so it must already be an array before the first
	 * registration.
	 */
	public static Mission[] monsters = null;

	private static Hashtable npcById = new Hashtable();

	// Maps a 4-bit corner mask to a tile frame index; -1 means no frame
	private static byte[] neighbourMaskTable = { (byte) -1, (byte) 9, (byte) 11, (byte) 1, (byte) 10, (byte) 3,
			(byte) -1, (byte) 5, (byte) 12, (byte) -1, (byte) 4, (byte) 7, (byte) 2, (byte) 6, (byte) 8, (byte) 0 };

	public static boolean running2 = true;
	private static boolean active = true;

	public static Image backgroundImage;

	private static Graphics bufferGraphics;

	private static int cacheLeft;

	private static int cacheTilesX;

	private static int cacheTilesY;

	private static int bufferWidth;

	private static int bufferHeight;

	private static int cacheTop;

	private static Sprite[] tileSets = null;

	public static Frame[] maleSprites = new Frame[2];

	public static Frame[] femaleSprites = new Frame[2];

	public static boolean hasExtraData = true;

	public static boolean autoMode;

	public int flashOffset;

	public static byte activeDoor;

	public static int cellHeightScaled;

	public static final void collectGarbage() {
		System.gc();
	}

	/**
	 * Appends the mission to a new array one longer than monsters and indexes it by id in npcById,
	 * after linking it to task 0.
	 */
	public static final void registerSprite(Mission mission) {
		mission.registered = true;
		mission.task = findTask((short) 0, mission.includeActiveTasks);
		Mission[] missions = new Mission[monsters.length + 1];
		System.arraycopy(monsters, 0, missions, 0, monsters.length);
		missions[monsters.length] = mission;
		// Text after '&' in the name is kept apart as a suffix
		int ampIndex;
		if ((ampIndex = mission.name.indexOf("&")) >= 0) {
			mission.suffix = mission.name.substring(ampIndex + 1);
			mission.name = mission.name.substring(0, ampIndex);
			mission.hasSuffix = true;
		}
		monsters = missions;
		npcById.put(new Integer(mission.id), mission);
		// Kind 80 gets a timer five ticks past frameTime. A colour of -1 is replaced by two 255
		// bytes, each shifted by 0, 8 or 16 bits: with frameTime%3 = 1 and clock%3 = 2 the result
		// is 0xFF00 | 0xFF0000 = 0xFFFF00.
		if (mission.kind == 80) {
			mission.timer = frameTime + 5L;
			if (mission.color == -1) {
				mission.color = (255 << (int) (8L * (frameTime % 3L)))
						| (255 << (int) (8L * (GameClock.now() % 3L)));
			}
		}
	}

	/**
	 * Sizes the background to whole tiles covering the screen, plus one spare tile, plus one more
	 * when the screen is not a tile multiple. With width 240 and 16-pixel tiles this gives 15+1 =
	 * 16 tiles (256 px); with width 250 it gives 17 tiles (272 px). The shift and size fields must
	 * describe the same power-of-two tile. Nothing happens while running2 is false.
	 */
	public static final void rebuildBuffer() {
		if (running2) {
			System.gc();
			cacheTilesX = (screenWidth >> tileShiftX) + 1;
			cacheTilesY = (screenHeight >> tileShiftY) + 1;
			if (screenHeight % tileHeight != 0) {
				cacheTilesY++;
			}
			if (screenWidth % tileWidth != 0) {
				cacheTilesX++;
			}
			bufferWidth = cacheTilesX << tileShiftX;
			bufferHeight = cacheTilesY << tileShiftY;
			backgroundImage = Image.createImage(bufferWidth, bufferHeight);
			bufferGraphics = backgroundImage.getGraphics();
			active = true;
		}
	}

	/**
	 * Recentres the loaded window only when the view tile is less than one tile past the window's
	 * left or top edge, or is 2*loadRadius-1 or more tiles in. With offsetX 0 and view tile 0, the
	 * new offset is -1000 and is clamped back to 0, so nothing is rebuilt.
	 */
	private void updateViewport() {
		int newOffsetX = offsetX;
		int newOffsetY = offsetY;
		int tileX = viewX >> tileShiftX;
		int tileY = viewY >> tileShiftY;
		if (tileX - offsetX >= loadRadius * 2 - 1 || tileX - offsetX < 1) {
			newOffsetX = tileX - loadRadius;
		}
		if (tileY - offsetY >= loadRadius * 2 - 1 || tileY - offsetY < 1) {
			newOffsetY = tileY - loadRadius;
		}
		if (newOffsetX < 0) {
			newOffsetX = 0;
		}
		if (newOffsetY < 0) {
			newOffsetY = 0;
		}
		// The rebuild is triggered by the clamped offsets changing, and its new origin is taken
		// from the view tile minus loadRadius, clamped at 0.
		if (newOffsetX != offsetX || newOffsetY != offsetY) {
			int clampX = tileX - loadRadius;
			int clampY = tileY - loadRadius;
			if (clampX < 0) {
				clampX = 0;
			}
			if (clampY < 0) {
				clampY = 0;
			}
			rebuildTiles(clampX, clampY);
			buildStageImage();
		}
	}

	/**
	 * Returns the index of the first matching entry, -1 when that index is 5 or more, and 0 when
	 * no entry matches. Entries that return -1 are skipped by rebuildTiles.
	 */
	private static short findTileSlot(int tileId) {
		for (int index = 0; index < tileLookup.length; index++) {
			if (tileLookup[index] == tileId) {
				if (index >= 5) {
					index = -1;
				}
				return (short) index;
			}
		}
		return 0;
	}

	/**
	 * Fills a fresh tileData for the window at the given origin. All shapes are merged cell by
	 * cell first, and a second pass then picks frames, so overlapping shapes shape each other's
	 * corner masks before any frame is chosen.
	 */
	private static void rebuildTiles(int newOffsetX, int newOffsetY) {
		LcgRandom random = new LcgRandom(cacheTileWidth);
		offsetX = newOffsetX;
		offsetY = newOffsetY;
		tileData = new byte[viewLimitY][viewLimitX];
		// For tilesets with groups, each cell where nextBounded(9) returns below 2 gets a frame
		// from group 0. Other cells stay 0, and for other tilesets collisionData becomes null.
		if (tileSets[tileSetIndex].hasGroups()) {
			collisionData = new byte[viewLimitY][viewLimitX];
			Sprite sprite = tileSets[tileSetIndex];
			for (int row = 0; row < viewLimitY; row++) {
				for (int col = 0; col < viewLimitX; col++) {
					int roll;
					if (sprite.frameGroups[0] != null && (roll = random.nextBounded(9)) < 2) {
						int pick;
						if (sprite.frameGroups[0].length == 1) {
							pick = 0;
						} else {
							pick = random.nextBounded(sprite.frameGroups[0].length - 1);
						}
						collisionData[row][col] = sprite.frameGroups[0][pick];
					}
				}
			}
		} else {
			collisionData = (byte[][]) null;
		}
		int[] bounds = new int[4];
		int[] tileBounds = new int[4];
		int[] clampedBounds = new int[4];
		for (int entry = 0; entry < spawnEntries.length; entry++) {
			short layer = spawnEntries[entry][0];
			short slot = findTileSlot(spawnEntries[entry][1]);
			short spawnX = spawnEntries[entry][2];
			short spawnY = spawnEntries[entry][3];
			short spawnW = spawnEntries[entry][4];
			short spawnH = spawnEntries[entry][5];
			// Only shapes that overlap the window are stamped, and setTileCell still drops any of
			// their cells that fall outside it.
			if (slot != -1
					&& rectsOverlap(spawnX, spawnY, spawnW, spawnH, offsetX, offsetY, viewLimitX, viewLimitY)) {
				if (layer == 0) {
					// Rectangular area
					bounds[0] = (spawnX << tileShiftX) + (tileWidth >> 1);
					bounds[1] = (spawnY << tileShiftY) + (tileHeight >> 1);
					bounds[2] = bounds[0] + (spawnW << tileShiftX);
					bounds[3] = bounds[1] + (spawnH << tileShiftY);
					for (int y = spawnY; y <= spawnY + spawnH; y++) {
						for (int x = spawnX; x <= spawnX + spawnW; x++) {
							tileBounds[0] = x << tileShiftX;
							tileBounds[1] = y << tileShiftY;
							tileBounds[2] = tileBounds[0] + tileWidth;
							tileBounds[3] = tileBounds[1] + tileHeight;
							// Clips each tile rectangle to the bounds: the first two values are
							// raised to them and the last two are lowered. computeTileFlags then
							// turns the clipped sides into a corner mask.
							for (int k2 = 0; k2 < 4; k2++) {
								clampedBounds[k2] = tileBounds[k2];
								if (k2 < 2 && clampedBounds[k2] < bounds[k2] || k2 > 1
										&& clampedBounds[k2] > bounds[k2]) {
									clampedBounds[k2] = bounds[k2];
								}
							}
							setTileCell(x, y, x, y,
									(short) ((slot << 8) | computeTileFlags(tileBounds, clampedBounds)));
						}
					}
				} else if (layer == 1) {
					// Diamond-shaped area: upper half, then lower half
					for (int y = 0; y < (spawnH + 1) / 2; y++) {
						int x = spawnX + (spawnW + 1) / 2 - (y + 1);
						for (int k2 = 0; k2 < (y + 1) * 2; k2++) {
							int edge = 0;
							int tileBits;
							if (k2 == 0) {
								tileBits = 1;
							} else if (k2 == (y + 1) * 2 - 1) {
								tileBits = 2;
							} else if (k2 == 1) {
								tileBits = 7;
							} else if (k2 == (y + 1) * 2 - 2) {
								tileBits = 11;
							} else {
								tileBits = 15;
							}
							setTileCell(x, spawnY + y, x, spawnY + y, (short) (slot << 8 | tileBits));
							x++;
						}
					}
					// Mirrors the upper half from the bottom row upward, with end masks 4 and 8
					// and next-in masks 13 and 14.
					for (int y = spawnH; y >= (spawnH + 1) / 2; y--) {
						int x = spawnX + y - (spawnH + 1) / 2;
						for (int k2 = 0; k2 < (spawnH - y + 1) * 2; k2++) {
							int tileBits;
							if (k2 == 0) {
								tileBits = 4;
							} else if (k2 == (spawnH - y + 1) * 2 - 1) {
								tileBits = 8;
							} else if (k2 == 1) {
								tileBits = 13;
							} else if (k2 == (spawnH - y + 1) * 2 - 2) {
								tileBits = 14;
							} else {
								tileBits = 15;
							}
							setTileCell(x, spawnY + y, x, spawnY + y, (short) (slot << 8 | tileBits));
							x++;
						}
					}
				}
			}
		}
		// Replace each cell's corner mask with the chosen frame index (plus one)
		for (int row = 0; row < tileData.length; row++) {
			for (int col = 0; col < tileData[row].length; col++) {
				try {
					if ((tileData[row][col] & 0xF) != 0) {
						// Reads the two slots from bits 6-7 and 4-5. A slot that is not below
						// tileSets.length falls back to 0.
						int dirA = (tileData[row][col] & 255) >> 6;
						int dirB = (tileData[row][col] & 255) >> 4 & 3;
						if (dirA >= tileSets.length) {
							dirA = 0;
						}
						if (dirB >= tileSets.length) {
							dirB = 0;
						}
						Sprite spriteA = tileSets[tileLookup[dirA + 1]];
						Sprite spriteB = tileSets[tileLookup[dirB + 1]];
						int bits = tileData[row][col] & 15;
						byte merged = 0;
						if (bits > 0) {
							merged = pickTileIndex(dirA + 1, bits, col + offsetX, row + offsetY, random, spriteA);
						}
						// When the two slots differ, the second slot's frame replaces the first
						// one's.
						if (dirB != dirA) {
							merged = pickTileIndex(dirB + 1, bits, col + offsetX, row + offsetY, random, spriteB);
						}
						int edgeCount;
						// Stores the frame plus one, capped at 15, so that 0 still means an empty
						// cell. A -1 from the table stores 0, and frame 14 or anything higher
						// stores 15.
						if ((edgeCount = merged + 1) > 15) {
							edgeCount = 15;
						}
						tileData[row][col] = (byte) ((byte) (dirA << 6) | (byte) (dirB << 4) | (edgeCount & 15));
					}
				} catch (Throwable e) {
				}
			}
		}
		spawnEntries = (short[][]) null;
	}

	// Cell byte layout: bits 6-7 first tileset slot, bits 4-5 second slot, bits 0-3 corner mask
	private static byte mergeTileBits(byte existing, short bits) {
		// The new value's high byte is a slot plus one and its low byte is a mask. An empty cell
		// takes the new slot as both slots. If the new slot equals the second slot, or equals a
		// single slot the cell already has, the masks are ORed. Otherwise only the new mask is
		// kept, and the old second slot becomes the first. Example: empty cell plus (2<<8)|5 gives
		// (1<<6)|(1<<4)|5 = 85.
		int dirA = (existing & 255) >> 6;
		int dirB = (existing & 255) >> 4 & 3;
		int oldBits = existing & 15;
		int newDir = bits >> 8;
		int newBits = bits & 255;
		if (oldBits == 0) {
			dirA = newDir - 1;
		} else if (dirA == dirB) {
			if (newDir - 1 == dirA) {
				newBits |= oldBits;
			}
		} else if (newDir - 1 == dirB) {
			newBits |= oldBits;
		} else {
			dirA = dirB;
		}
		return (byte) ((byte) (dirA << 6) | (byte) ((newDir - 1) << 4) | (newBits & 15));
	}

	/**
	 * Starts from all four bits. A clip at the left resets the flags to 5, and clips at the top,
	 * right and bottom AND them with 3, 10 and 12. Each clip is found by subtracting the first
	 * array's value from the second's. A tile clipped at left and top gives 5 & 3 = 1, and an
	 * unclipped tile stays 15.
	 */
	private static byte computeTileFlags(int[] bounds, int[] tileBounds) {
		byte flags = 15;
		int diff0 = tileBounds[0] - bounds[0];
		int diff1 = tileBounds[1] - bounds[1];
		int diff2 = tileBounds[2] - bounds[2];
		int diff3 = tileBounds[3] - bounds[3];
		if (diff0 != 0) {
			flags = 5;
		}
		if (diff1 != 0) {
			flags &= 3;
		}
		if (diff2 != 0) {
			flags &= 10;
		}
		if (diff3 != 0) {
			flags &= 12;
		}
		return flags;
	}

	/**
	 * Reads the cell at (x2,y2) and writes to (x1,y1), both given as map tiles. Nothing is written
	 * unless both fall inside the window. Every caller passes the same point twice.
	 */
	private static void setTileCell(int x1, int y1, int x2, int y2, short value) {
		if (x1 >= offsetX && x1 < offsetX + viewLimitX && y1 >= offsetY && y1 < offsetY + viewLimitY && x2 >= offsetX
				&& x2 < offsetX + viewLimitX && y2 >= offsetY && y2 < offsetY + viewLimitY) {
			tileData[y1 - offsetY][x1 - offsetX] = mergeTileBits(
					tileData[y2 - offsetY][x2 - offsetX], value);
		}
	}

	private static byte pickTileIndex(int side, int mask, int tileX, int tileY, LcgRandom random, Sprite sprite) {
		int bits = mask;
		int edgeBits = 0;
		if (bits != 0) {
			// Mirror corners across the map border
			if (tileX == 0) {
				if ((bits & 4) != 0) {
					edgeBits = 8;
				}
				if ((bits & 1) != 0) {
					edgeBits |= 2;
				}
			}
			if (tileX == mapWidth - 1) {
				if ((bits & 8) != 0) {
					edgeBits |= 4;
				}
				if ((bits & 2) != 0) {
					edgeBits |= 1;
				}
			}
			if (tileY == 0) {
				if ((bits & 2) != 0) {
					edgeBits |= 8;
				}
				if ((bits & 1) != 0) {
					edgeBits |= 4;
				}
			}
			if (tileY == mapHeight - 1) {
				if ((bits & 8) != 0) {
					edgeBits |= 2;
				}
				if ((bits & 4) != 0) {
					edgeBits |= 1;
				}
			}
			bits |= edgeBits;
		}
		// Masks 0, 6 and 9 look up to -1 and are returned unchanged. For any other frame, a roll
		// of nextBounded(9) below 2 may swap it for a variant from that frame's group. Any
		// exception keeps the table frame. Example: mask 3 gives frame 1.
		int result = 0;
		byte index;
		if ((index = neighbourMaskTable[bits]) >= 0) {
			try {
				int roll;
				if (index < sprite.frameGroups.length && sprite.frameGroups[index] != null
						&& (roll = random.nextBounded(9)) < 2) {
					int pick;
					if (sprite.frameGroups[index].length == 1) {
						pick = 0;
					} else {
						pick = random.nextBounded(sprite.frameGroups[index].length - 1);
					}
					index = sprite.frameGroups[index][pick];
				}
			} catch (Exception e) {
			}
		}
		return index;
	}

	/**
	 * In mode 0 it draws one pixel per loaded cell, up to the map size. Empty cells get colour 0
	 * of the current tileset, and other cells get the colour at their stored frame from the second
	 * slot's tileset. In mode 1, colours come from the "stage.p" tileset, and wide tiles give two
	 * pixels per cell.
	 */
	private static void buildStageImage() {
		int cols;
		int rows;
		if (renderMode == 0) {
			cols = Math.min(mapWidth, viewLimitX);
			rows = Math.min(mapHeight, viewLimitY);
		} else {
			cols = mapWidth;
			rows = mapHeight;
			if (tileWidth > tileHeight) {
				cols = mapWidth * 2;
			}
		}
		int[] pixels = new int[cols * rows];
		Object placeholder = null;
		for (int row = 0; row < rows; row++) {
			for (int col = 0; col < cols; col++) {
				if (renderMode == 0) {
					try {
						byte cell;
						int tileA = (((cell = tileData[row][col]) & 255) >> 6) + 1;
						int tileB = ((cell & 255) >> 4 & 3) + 1;
						int tileIndex;
						if ((tileIndex = (cell & 15) - 1) >= 0) {
							tileA = tileLookup[tileA];
							tileB = tileLookup[tileB];
						}
						if (tileIndex < 0) {
							pixels[row * cols + col] = tileSets[tileSetIndex].getColor(0) | alphaMask;
						} else if (tileA == tileB) {
							pixels[row * cols + col] = tileSets[tileA].getColor(tileIndex) | alphaMask;
						} else {
							pixels[row * cols + col] = tileSets[tileB].getColor(tileIndex) | alphaMask;
						}
					} catch (RuntimeException e) {

					}
				} else if (renderMode == 1) {
					Sprite colorSprite = findTileset("stage.p");
					if (tileWidth > tileHeight) {
						pixels[row * cols + col] = colorSprite.getColor(tileData[row][col / 2] & 255) | alphaMask;
						col++;
						pixels[row * cols + col] = colorSprite.getColor(tileData[row][col / 2] & 255) | alphaMask;
					}
				}
			}
		}
		backgroundImage2 = Image.createRGBImage(pixels, cols, rows, true);
		// Places the overview one pixel from the top right, treating its width as at most 64. A
		// 100-wide image on a 240-wide screen gives mapOffsetX = 240-64-1 = 175.
		int width = backgroundImage2.getWidth() > 64 ? 64 : backgroundImage2.getWidth();
		mapOffsetX = screenWidth - width - 1;
		mapOffsetY = 1;
	}

	/**
	 * Runs the script that matches each stored task id with no arguments. A result of 1 sets that
	 * task's state to 3, whether the task is still available or already active.
	 */
	public static final void markTasksFromStage() {
		for (int index = 0; index < flagStore.taskIds.length; index++) {
			short taskId = flagStore.taskIds[index];
			int flag = ((Integer) flagStore.evaluate((byte[]) flagStore.scripts[index],
					(String[]) null, 0, 0)).intValue() == 1 ? 1 : 0;
			Objective task;
			if ((task = findTask(taskId, true)) != null && flag != 0) {
				task.state = 3;
			}
		}
	}

	/**
	 * Looks for the first active task condition of kind 2 that targets this item. It returns
	 * "(held/required)", for example "(3/5)", and returns an empty string when the player holds
	 * none or no condition matches.
	 */
	public static final String formatTaskProgress(GameItem item) {
		for (int taskIndex = 0; taskIndex < activeTasks.size(); taskIndex++) {
			Objective task = (Objective) activeTasks.elementAt(taskIndex);
			for (int condIndex = 0; condIndex < task.conditions.size(); condIndex++) {
				TaskCondition cond;
				if ((cond = (TaskCondition) task.conditions.elementAt(condIndex)).kind == 2
						&& cond.targetId == item.itemId) {
					GameItem found;
					if ((found = player.profile.lookup(item, false, false)) != null) {
						return new StringBuffer().append("(").append(found.count).append("/")
								.append(cond.requiredCount).append(")").toString();
					}
					return "";
				}
			}
		}
		return "";
	}

	/**
	 * Available tasks are searched before active ones, so a duplicate id resolves to the available
	 * entry. It returns null when neither list matches.
	 */
	public static final Objective findTask(short taskId, boolean includeActive) {
		for (int index = 0; index < availableTasks.size(); index++) {
			Objective task;
			if ((task = (Objective) availableTasks.elementAt(index)).taskId == taskId) {
				return task;
			}
		}
		if (includeActive) {
			for (int index = 0; index < activeTasks.size(); index++) {
				Objective task;
				if ((task = (Objective) activeTasks.elementAt(index)).taskId == taskId) {
					return task;
				}
			}
		}
		return (Objective) null;
	}

	/**
	 * Removes the task from the active list, clears its conditions and its flag, and always
	 * returns true. Reasons 0 and 1 each show a chat line with the task title, and other reasons
	 * show none.
	 */
	public static final boolean finishTask(short taskId, byte reason) {
		Objective task;
		if ((task = findTask(taskId, true)) != null) {
			activeTasks.removeElement(task);
		}
		task.conditions.removeAllElements();
		switch (reason) {
			case 0:
				ChatMessage.show(new StringBuffer().append("放弃任务：").append(task.title).toString());
				break;
			case 1:
				ChatMessage
						.show(new StringBuffer().append("任务失败：").append(task.title).toString());
				break;
			default:
				break;
		}
		flagStore.setFlag(taskId, false);
		return true;
	}

	/**
	 * The reads must follow the message order: header, extra-data flag, four optional sprite
	 * blobs, scene, item bytes, ids, counts, names, game time and stage type. The header is read
	 * first but only applied through loadPackage after everything else has been read.
	 */
	private static void loadStage(MessageWriter reader, short slot) throws IOException {
		byte[] header = reader.readBytes();
		hasExtraData = reader.readBoolean();
		if (hasExtraData) {
			byte[] part1 = reader.readBytes();
			byte[] part2 = reader.readBytes();
			byte[] part3 = reader.readBytes();
			byte[] part4 = reader.readBytes();
			Frame spriteA = new Frame(new ByteArrayInputStream(part1));
			maleSprites[0] = spriteA;
			Frame spriteB = new Frame(new ByteArrayInputStream(part2));
			maleSprites[1] = spriteB;
			Frame spriteC = new Frame(new ByteArrayInputStream(part3));
			femaleSprites[0] = spriteC;
			Frame spriteD = new Frame(new ByteArrayInputStream(part4));
			femaleSprites[1] = spriteD;
		} else {
			// Without extra data, both player frames are built from named resources and
			// femaleSprites is replaced with an empty two-slot array.
			maleSprites[0] = new Frame("_male");
			maleSprites[1] = new Frame("_female");
			femaleSprites = new Frame[2];
		}
		if (player.profile.gender == 0) {
			player.sprite = maleSprites[0];
		} else {
			player.sprite = maleSprites[1];
		}
		byte[] scene;
		loadScene(scene = reader.readBytes());
		byte[] itemBytes = reader.readBytes();
		short[] ids = reader.readShorts();
		short[] counts = reader.readShorts();
		String[] names = reader.readStrings();
		NetConnection.gameTime = reader.readInt();
		stageType = reader.readByte();
		// Each received id is cached as a key that maps to itself.
		for (int i = 0; i < ids.length; i++) {
			Integer key = new Integer(ids[i]);
			cachedValues.put(key, key);
		}
		ByteArrayInputStream stream;
		loadPackage(stream = new ByteArrayInputStream(header));
		// layerFlag keeps only the low four bits of the connection slot, while activeLayer keeps
		// the whole slot.
		layerFlag = (byte) (connection.slot & 15);
		activeLayer = connection.slot;
		enterMap(layerFlag, connection.stageId, connection.skinId, connection.flags, false);
		loadItems(itemBytes, counts, names);
		Unit unit;
		// In auto mode, the player's team unit is moved to the active layer at the player's
		// position when it is on a different sprite key.
		if (autoMode && (unit = findUnitById(player.teamId)).spriteKey != activeLayer) {
			moveUnit(unit, activeLayer, player.x, player.y, player.direction);
		}
		if (player.companion != null) {
			player.companion.x = player.x;
			player.companion.y = player.y;
		}
		// The ready flags are set last, so the game counts as loaded only after the map, items and
		// screen are in place.
		setScreen((NetConnection) null);
		flagStore.reset();
		NetConnection.ready = true;
		NetConnection.connected = false;
		loaded = true;
		gameReady = true;
		activeDoor = -1;
	}
}
