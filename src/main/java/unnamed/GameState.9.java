/*
 * GameState is a static hub for the running game, and the canvas instance ties into it through the
 * `instance` field. It holds the shared world data: `monsters` indexed by the records in
 * `drawCommands`, `dropChances` with `dropItems`, the actor vectors, the `player` and the resource
 * caches. Each frame, `runDialogEvents`, `runDialogEventsStrict` and `runExitEvents` read 4-short
 * command records. They test collision against the player's two bounds boxes through
 * `getCollisionFlags`, `getHitBox` and `rectsOverlap`, and queue actions on QueuedAction. The
 * `set*` callbacks spread a freshly loaded Frame, script or data to every actor, monster or drop
 * whose id matches. They also clear the pending state -1 where it applies.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import pip.WuLin2MIDLet;

public final class GameState extends GameCanvas
		implements Runnable {

	public long elapsedTime;

	public static boolean suspended = false;

	public static GameState instance;

	public static NetConnection currentScreen = null;

	public static long frameTime;

	public static FlagStore flagStore;

	public static PathSprite player;

	public static int selectedId = -1;

	public static int targetId = -1;

	public static String pendingCommand = "";

	public static short tileHeight;

	public static short screenWidth;

	public static Vector activeTasks = new Vector();

	public static Graphics graphics;

	// Stage id and variant pairs that are shipped as resources.
	public static short[][] mapPositionTable = {
		{4, 0},
		{109, 0},
		{114, 2},
		{122, 7},
		{151, 0},
		{153, 0},
		{154, 54},
		{158, 21},
		{164, 7}
	};
	private static byte[][] tileData;

	public static byte stageType = (byte) 0;
	public static short flagValues[] = new short[20];
	public static byte flagBytes[] = new byte[10];
	public static Mission[] monsters = null;
	public static Effect[] sprites = null;
	/**
	 * Maps an Integer npc id to its Mission; `findSprite` reads it and returns null for ids that
	 * are not present.
	 */
	private static Hashtable npcById = new Hashtable();

	public static int selectedTarget = -1;

	public static boolean dialogOpen = false;

	public static int[][] dropChances = null;

	public static Frame[] dropItems = null;

	/**
	 * Flat buffer of 4-short records: the first short is the record kind (2 is an npc index into
	 * `monsters`, 4 is an index into `dropChances`) and the second is that index.
	 */
	private static short drawCommands[] = null;

	/**
	 * Number of shorts in use in `drawCommands`; the loops step it by 4, so it counts shorts, not
	 * records.
	 */
	private static int bufferSize = 0;

	/**
	 * Ascending gap sequence for `sortEntries`; the gaps grow by roughly 2.25 each step, and the
	 * sort walks down through them to 1, which finishes as a plain insertion sort.
	 */
	private static int shellGaps[] = { 1, 4, 10, 23, 57, 132, 301, 701,
			1577, 3548, 7983, 17961, 40412, 90927, 204585, 460316,
			1035711, 2330349 };

	public static boolean running2 = true;

	private static int cacheLeft;

	private static int cacheTop;

	/**
	 * Keyed by the ".p" image name, so "hero" and "hero.p" share one entry.
	 */
	private static Hashtable sheetCache = new Hashtable();

	/**
	 * Integer id to script; `cacheScript` keeps the first script stored for an id.
	 */
	private static Hashtable scriptCache = new Hashtable();

	public static Hashtable resourceData = new Hashtable();

	public static SpriteSheet[] spriteSheets;

	public static String[] spriteSheetNames;

	private static SpriteSheet[] tileSheets = null;

	/**
	 * Built-in fallback frames; `findDefinition` indexes them directly by sprite id, and
	 * `getHitBox` always uses slot 2.
	 */
	public static Frame[] effectSprites = new Frame[10];

	public static Vector activeActors = new Vector();

	public static long eventFlags;

	public static Vector activeList;

	public static FrameLibrary frameLibrary;

	public int bannerY;
	public int bottomBarY;
	public int locationY;

	/**
	 * Opens the store without creating it, so a missing store throws and gives null; an empty
	 * store also gives null; otherwise it returns the first record the enumeration yields. The
	 * finally block closes the store on every path.
	 */
	public static final byte[] loadRecord(String storeName) {
		RecordStore store = null;
		byte[] data = null;
		try {
			RecordEnumeration enumeration;
			if ((enumeration = (store = RecordStore.openRecordStore(storeName, false))
					.enumerateRecords(null, null, false)).hasNextElement()) {
				data = enumeration.nextRecord();
			}
			enumeration.destroy();
			return data;
		} catch (Exception e) {
			return null;
		} finally {
			if (store != null) {
				try {
					store.closeRecordStore();
				} catch (Exception e) {}
			}
		}
	}

	public static final Mission findSprite(int npcId) {
		Mission npc;
		if ((npc = (Mission) GameState.npcById
				.get(new Integer(npcId))) != null)
			return npc;

		return null;
	}

	/**
	 * Grows the npc box by one unit on every side: with a unit scale of 2, the box (10,10,8,8)
	 * becomes (8,8,12,12). It writes into the array that `getBounds` returned.
	 */
	public static final int[] getSpriteBounds(Mission mission) {
		int[] bounds = mission.getBounds();
		int scale = PathSprite.unitScale;
		bounds[0] -= scale;
		bounds[1] -= scale;
		bounds[2] += scale * 2;
		bounds[3] += scale * 2;
		return bounds;
	}

	public static final void setSpriteState(int npcId, byte stage) {
		Mission npc;
		if ((npc = findSprite(npcId)) != null)
			npc.setStage(stage);
	}

	/**
	 * True only while this npc is the one stored as `selectedTarget` by `runDialogEvents`.
	 */
	public static final boolean isTalking(int npcId) {
		if (selectedTarget == npcId)
			return true;
		return false;
	}

	/**
	 * Returns bit 1 when the npc touches the player's bounds 1 and bit 2 when
	 * it touches the player's bounds 0.
	 */
	public static final int getCollisionFlags(int npcId) {
		Mission npc;
		// Inactive npcs, npcs whose `rewardCount` is zero, and unknown ids all report 0, so the
		// dialog loops ignore them.
		if ((npc = findSprite(npcId)) != null && npc.active
				&& npc.rewardCount != 0) {
			// Result 3 means both player boxes touch, 2 means only box 0 touches, and 1 means only
			// box 1 touches.
			int flags = 0;
			int[] npcBounds = getSpriteBounds(npc);
			int[] targetBody = player.getBounds(1);
			int npcX = npcBounds[0];
			int npcY = npcBounds[1];
			int npcW = npcBounds[2];
			int npcH = npcBounds[3];
			if (rectsOverlap(npcX, npcY, npcW, npcH, targetBody[0],
					targetBody[1], targetBody[2], targetBody[3]))
				flags = 1;
			int[] playerBody = player.getBounds(0);
			if (rectsOverlap(npcX, npcY, npcW, npcH, playerBody[0],
					playerBody[1], playerBody[2], playerBody[3]))
				flags |= 2;
			return flags;
		} else
			return 0;
	}

	public static final void runDialogEvents() {
		int i;
		if (drawCommands == null)
			return;
		// Only kind-2 records are handled; every matched npc first has `engaged` cleared, so npcs
		// that no longer collide drop out of engagement each pass.
		for (i = 0; i < bufferSize; i += 4) {
			switch (drawCommands[i]) {
			case 2:
				short npcIndex = drawCommands[i + 1];
				Mission npc;
				(npc = monsters[npcIndex]).engaged = false;
				switch (getCollisionFlags(npc.npcId)) {
				// Flag 2 means only the player's box 0 touches. While `PathSprite.moveState` is 2,
				// `continue` skips to the next record and leaves the npc disengaged; otherwise a
				// prompt built around the npc name is queued.
				case 2:
					if (PathSprite.moveState == 2)
						continue;

					npc.engaged = true;
					QueuedAction.pushSkillLearn(npc, new StringBuffer()
							.append("\u548C").append(npc.npcName).append(
									"\u5BF9\u8BDD?").toString());
					dialogOpen = false;
					if (QueuedAction.queue.size() > 0)
						QueuedAction.queue.elementAt(0);
					break;

				// Both boxes touch. With no dialog open, the npc only becomes `selectedTarget`.
				// With one open, a prompt is queued only if the action check fails and the queue
				// is empty. Event bit 0x100 is set for an unfinished type-0 npc.
				case 3:
					if (dialogOpen) {
						if (!QueuedAction.canPerform(npc.npcId, 2)
								&& QueuedAction.queue.size() == 0) {
							QueuedAction.pushSkillLearn(npc,
									(new StringBuffer())
											.append("\u548C").append(
													npc.npcName).append(
													"\u5BF9\u8BDD?")
											.toString());
							dialogOpen = false;
							if (QueuedAction.queue.size() > 0) {
								QueuedAction.queue.elementAt(0);
								if (npc.type == 0 && !npc.done)
									eventFlags |= 0x100L;
							}
						}
					} else
						selectedTarget = npc.npcId;
					npc.engaged = true;
					break;
				}
				break;
			}
		}
	}

	/**
	 * Same record walk as `runDialogEvents`, but only a full overlap (flags 3) queues the prompt;
	 * partial contact leaves the npc disengaged.
	 */
	public static final void runDialogEventsStrict() {
		if (drawCommands == null)
			return;

		for (int i = 0; i < bufferSize; i += 4) {
			switch (drawCommands[i]) {
			case 2:
				short npcIndex = drawCommands[i + 1];
				Mission npc;
				(npc = monsters[npcIndex]).engaged = false;
				switch (getCollisionFlags(npc.npcId)) {
				case 3:
					if (PathSprite.moveState == 2)
						continue;

					npc.engaged = true;
					QueuedAction.pushSkillLearn(npc,
							(new StringBuffer()).append("\u548C").append(
									npc.npcName).append("\u5BF9\u8BDD?")
									.toString());
					dialogOpen = false;
					if (QueuedAction.queue.size() > 0)
						QueuedAction.queue.elementAt(0);
					break;
				}
				break;
			}
		}

	}

	public static final void runExitEvents() {
		int i;
		short exitId;
		if (drawCommands == null)
			return;

		// Kind-4 records name drop entries; the first blocked one queues a gather action and
		// returns, so at most one is queued per call.
		for (i = 0; i < bufferSize; i += 4) {
			switch (drawCommands[i]) {
			case 4:
				if (isBlocked(exitId = drawCommands[i + 1])) {
					QueuedAction.pushGather(exitId);
					return;
				}
				break;
			}
		}
	}

	/**
	 * Types 3 and 7 animate from frame 2 of the effect sprite; every other type starts at frame 0.
	 */
	public static final int getFrameOffset(int effectType) {
		switch (effectType) {
		case 3:
		case 7:
			return 2;

		case 4:
		case 5:
			return 0;

		default:
			return 0;
		}

	}

	public static final int[] getHitBox(int index) {
		// Entry layout used here: [1],[2] are the position, [4] is the kind, and kind 2 also uses
		// [7] item id, [8] flag id and [9] count.
		int[] entry = dropChances[index];
		int[] hitBox = new int[4];
		int offset = PathSprite.unitScale;
		if (entry[4] == 2) {
			int itemId = entry[8];
			int quantityId = entry[7];
			int requiredCount = entry[9];
			GameItem item;
			(item = new GameItem((byte) 1)).itemId = quantityId;
			item.count = (short) requiredCount;
			// Kind 2 is disabled while flag [8] is unset or the player already has the item. The
			// box {-1,-1,0,0} has zero size, so `rectsOverlap` can never match it.
			if (!flagStore.hasFlag(itemId, true)
					|| player.labelInfo.findEquipped(item) != null)
				return new int[] { -1, -1, 0, 0 };
		}
		if (entry[4] == 7) {
			offset *= 3;
		}
		// Cycles three frames, each held for 5 ticks: at frameTime 17, 17/5 = 3 and 3 % 3 = 0, so
		// type 3 shows frame 2 + 0.
		short[] frame = effectSprites[2]
				.getFrameData(getFrameOffset(entry[4])
						+ (int) (frameTime / 5L % 3L));
		hitBox[0] = entry[1] + frame[0];
		hitBox[1] = entry[2] + frame[1];
		hitBox[2] = frame[2];
		hitBox[3] = frame[3];
		// Pads two units on every side: with unit scale 1, the box moves 2 left and 2 up and grows
		// 4 in each dimension; kind 7 triples this to 6 and 12.
		hitBox[0] -= offset * 2;
		hitBox[1] -= offset * 2;
		hitBox[2] += offset * 4;
		hitBox[3] += offset * 4;
		return hitBox;
	}

	public static final boolean isBlocked(int index) {
		int[] hitBox = getHitBox(index);
		int hitX = hitBox[0];
		int hitY = hitBox[1];
		int hitW = hitBox[2];
		int hitH = hitBox[3];
		int[] targetBody = player.getBounds(1);
		// Touching the player's box 1 always means not blocked; the result is true only when box 0
		// overlaps and box 1 does not.
		if (rectsOverlap(hitX, hitY, hitW, hitH, targetBody[0],
				targetBody[1], targetBody[2], targetBody[3]))
			return false;
		int[] playerBody = player.getBounds(0);
		return rectsOverlap(hitX, hitY, hitW, hitH, playerBody[0],
				playerBody[1], playerBody[2], playerBody[3]);
	}

	/** Adds or updates a task; at most 20 tasks are kept. */
	public static final boolean addTask(int taskId, String name, boolean append) {
		// The cap is checked before the lookup, so at 20 tasks even an update of an existing task
		// is refused.
		if (activeTasks.size() >= 20)
			return false;
		Task task;
		if ((task = findTask((short) taskId, true)) == null) {
			(task = new Task()).id = (short) taskId;
			task.name = name;
		}
		// A task found by `findTask` is updated in place. A new task is stored only when `append`
		// is true, yet the call still returns true when it is dropped.
		task.status = 1;
		int index;
		if ((index = activeTasks.indexOf(task)) != -1)
			activeTasks.setElementAt(task, index);
		else if (append)
			activeTasks.addElement(task);
		return true;
	}

	/** Loads a sheet from its ".p" image and ".s" data resources. */
	public static final SpriteSheet loadSpriteSheet(String name, boolean cache) {
		String dataName;
		String imageName;
		// Both "hero" and "hero.p" resolve to the image "hero.p" and the data "hero.s", each
		// loaded from the resource root.
		if (name.endsWith(".p")) {
			String base = name.substring(0, name.indexOf(".p"));
			dataName = new StringBuffer().append(base).append(".s").toString();
			imageName = new StringBuffer().append(base).append(".p").toString();
		} else {
			imageName = new StringBuffer().append(name).append(".p").toString();
			dataName = new StringBuffer().append(name).append(".s").toString();
		}
		SpriteSheet sheet = null;
		if (cache && (sheet = (SpriteSheet) sheetCache.get(imageName)) != null)
			return sheet;
		DataInputStream stream = null;
		try {
			Image image = Image.createImage(new StringBuffer().append("/")
					.append(imageName).toString());
			stream = new DataInputStream(WuLin2MIDLet.instance.getClass()
					.getResourceAsStream(new StringBuffer().append("/")
							.append(dataName).toString()));
			sheet = SpriteSheet.load(image, stream);
			if (cache)
				sheetCache.put(imageName, sheet);
		} catch (Exception e) {
			// a failed load returns what was built so far
		} finally {
			try {
				stream.close();
			} catch (Exception e) {}
		}
		return sheet;
	}

	/**
	 * `spriteSheetNames` and `spriteSheets` are parallel arrays; this is a linear search, and the
	 * first equal name wins.
	 */
	public static final SpriteSheet findSpriteSheet(String name) {
		for (int i = 0; i < spriteSheetNames.length; i++) {
			if (spriteSheetNames[i].equals(name))
				return spriteSheets[i];
		}
		return null;
	}

	/**
	 * Wraps bytes already held in `resourceData` under the given name; nothing is read from the
	 * jar here.
	 */
	private static InputStream openResource(String name) {
		byte[] data = (byte[]) resourceData.get(name);
		return new ByteArrayInputStream(data);
	}

	/** Returns stored stage data, or reads it from a bundled stage resource. */
	public static final byte[] loadStageData(short stageId, byte variant) {
		byte[] data;
		// Stored data wins; the bundled "/stage<id>.st" file is read only when the exact id and
		// variant pair is listed, and its name carries no variant.
		if ((data = StageCache.load(stageId, variant)) == null) {
			for (int i = 0; i < mapPositionTable.length; i++) {
				if (mapPositionTable[i][0] == stageId
						&& mapPositionTable[i][1] == variant) {
					InputStream stream = null;
					try {
						if ((stream = instance.getClass()
								.getResourceAsStream(new StringBuffer()
										.append("/stage").append(stageId)
										.append(".st").toString())) != null)
							data = readAll(stream);
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						try {
							stream.close();
						} catch (Exception e) {}
					}
				}
			}
		}
		return data;
	}

	/** Returns the stored variant of a stage, or the bundled one; -1 if none. */
	public static final byte getStageVariant(short stageId) {
		byte variant;
		// A negative value from StageCache means nothing is stored. Then the first table row with
		// this id decides: its variant if the resource opens, else -1. With no row, that negative
		// value is returned as is.
		if ((variant = (byte) StageCache.getVariant(stageId)) < 0) {
			for (int i = 0; i < mapPositionTable.length; i++) {
				if (mapPositionTable[i][0] == stageId) {
					InputStream stream = null;
					try {
						if ((stream = instance.getClass()
								.getResourceAsStream(new StringBuffer()
										.append("/stage").append(stageId)
										.append(".st").toString())) != null)
							variant = (byte) mapPositionTable[i][1];
						else
							variant = -1;
					} catch (Exception e) {
						variant = -1;
					} finally {
						try {
							stream.close();
						} catch (Exception e) {}
					}
					return variant;
				}
			}
			return variant;
		}
		return variant;
	}

	public static final void setSpriteImage(short spriteId, Frame frame,
			byte[] data) {
		// Every monster with this sprite id shares the frame and data; kind-2 drop entries whose
		// field [10] matches get the same frame.
		for (int i = 0; i < monsters.length; i++)
			if (monsters[i].spriteId == spriteId) {
				monsters[i].frame = frame;
				monsters[i].data = data;
			}

		for (int i = 0; i < dropChances.length; i++)
			if (dropChances[i][4] == 2
					&& dropChances[i][10] == spriteId)
				dropItems[i] = frame;

	}

	public static final void setActorImage(short defId, Frame frame,
			byte[] data) {
		boolean done = false;
		for (int i = 0; i < sprites.length; i++)
			if (sprites[i].typeId == defId) {
				sprites[i].frame = frame;
				sprites[i].imageData = data;
				done = true;
			}

		// Pending actors (state -1) are tried only when no static sprite matched, and only the
		// first match is updated.
		if (!done) {
			for (int i = 0; i < activeActors.size(); i++) {
				TextSource actor;
				if ((actor = (TextSource) activeActors
						.elementAt(i)).state == -1
						&& actor.typeId == defId) {
					actor.frame = frame;
					return;
				}
			}

		}
	}

	public static final void setActorScript(short defId, Frame frame,
			byte[][][] script) {
		// All pending actors of the type receive the script. `cacheScript` keeps only the first
		// one, so `getCachedScript` returns that script for later actors.
		for (int i = 0; i < activeActors.size(); i++) {
			TextSource actor;
			if ((actor = (TextSource) activeActors.elementAt(i)).state == -1
					&& actor.typeId == defId) {
				actor.frame = frame;
				actor.setScript(script);
				cacheScript(defId, script);
			}
		}
	}

	public static final void cacheScript(int id, byte[][][] script) {
		byte[][][] existing;
		if ((existing = (byte[][][]) scriptCache
				.get(new Integer(id))) != null) {
			return;
		}
		scriptCache.put(new Integer(id), script);
	}

	public static final byte[][][] getCachedScript(int id) {
		return (byte[][][]) scriptCache.get(new Integer(id));
	}

	public static final void setActorDef(short defId, Frame frame) {
		for (int i = 0; i < activeActors.size(); i++) {
			TextSource actor;
			if ((actor = (TextSource) activeActors
					.elementAt(i)).typeId == defId) {
				actor.frame = frame;
				// State 0 clears the pending marker -1 that `setActorImage` and `setActorScript`
				// look for, so those methods skip this actor afterwards.
				actor.state = 0;
			}
		}

		if (activeList.size() > 0) {
			// Entries of `activeList` may be null and are skipped.
			for (int i = 0; i < activeList.size(); i++) {
				TextSource actor;
				if ((actor = (TextSource) activeList
						.elementAt(i)) != null
						&& actor.typeId == defId) {
					actor.frame = frame;
					actor.state = 0;
				}
			}

		}
		// The player restarts its animation at frame 0 so that its old frame index cannot run past
		// the new frame's length.
		if (player.typeId == defId) {
			player.frame = frame;
			PathSprite playerRef = player;
			Frame playerFrame = player.frame;
			player.frame.frameIndex = 0;
			playerFrame.frameCounter = 0;
			playerRef.animFrame = 0;
		}
	}

	/**
	 * Matches on `partnerId`, not `typeId`, and covers `activeActors` and the player but not
	 * `activeList`.
	 */
	public static final void setActorAltImage(short defId, Frame frame) {
		for (int i = 0; i < activeActors.size(); i++) {
			TextSource actor;
			if ((actor = (TextSource) activeActors
					.elementAt(i)).partnerId == defId)
				actor.partnerFrame = frame;
		}

		if (player.partnerId == defId)
			player.partnerFrame = frame;
	}

	/**
	 * Only actors with a mount, and a player with a companion, whose `kindId` matches get the
	 * frame.
	 */
	public static final void setActorOverlay(short defId, Frame frame) {
		for (int i = 0; i < activeActors.size(); i++) {
			TextSource actor;
			if ((actor = (TextSource) activeActors
					.elementAt(i)).mount != null
					&& actor.mount.kindId == defId)
				actor.mount.frame = frame;
		}

		if (player.companion != null
				&& player.companion.kindId == defId)
			player.companion.frame = frame;
		if (activeList.size() > 0) {
			for (int i = 0; i < activeList.size(); i++) {
				TextSource actor;
				if ((actor = (TextSource) activeList
						.elementAt(i)).mount != null
						&& actor.mount.kindId == defId)
					actor.mount.frame = frame;
			}

		}
	}

	public static final void setActorBitmap(short ownerId, Frame frame,
			byte[] data) {
		// After `applyData`, each match is refreshed with its current visibility and layer so that
		// the new data shows.
		for (int i = 0; i < activeActors.size(); i++) {
			TextSource actor;
			if ((actor = (TextSource) activeActors
					.elementAt(i)).ownerId == ownerId) {
				actor.ownerFrame = frame;
				actor.model.applyData(data);
				actor.refresh(actor.visible, actor.layer, false);
			}
		}

		if (player.ownerId == ownerId) {
			player.ownerFrame = frame;
			player.model.applyData(data);
			player.refresh(player.visible, player.layer, false);
		}
		if (activeList.size() > 0) {
			for (int i = 0; i < activeList.size(); i++) {
				TextSource actor;
				if ((actor = (TextSource) activeList
						.elementAt(i)).ownerId == ownerId) {
					actor.ownerFrame = frame;
					actor.model.applyData(data);
					actor.refresh(actor.visible, actor.layer, false);
				}
			}

		}
	}

	/**
	 * Matches on the model's `typeId` and applies state data; `activeList` is not touched.
	 */
	public static final void setActorData(short defId, byte[] data) {
		for (int i = 0; i < activeActors.size(); i++) {
			TextSource actor;
			if ((actor = (TextSource) activeActors
					.elementAt(i)).model.typeId == defId)
				actor.model.applyState(data);
		}

		if (player.model.typeId == defId)
			player.model.applyState(data);
	}

	public static final void setActorSlot(int modelId, Frame frame,
			byte[] data) {
		// Parsed once and shared by every matching model, so all of them hold the same ImageSet
		// object.
		ImageSet imageSet = parseSpawn(frame, data);
		for (int i = 0; i < activeActors.size(); i++) {
			TextSource actor;
			if ((actor = (TextSource) activeActors
					.elementAt(i)).model.slotKey == modelId)
				actor.model.imageSet = imageSet;
		}

		if (player.model.slotKey == modelId)
			player.model.imageSet = imageSet;
	}

	/**
	 * Always allows the built-in fallback.
	 */
	public static final Frame getDefinition(short spriteId, short type) {
		return findDefinition(spriteId, type, true);
	}

	/** Looks the frame up in the library, falling back to the built-in effect sprites. */
	public static final Frame findDefinition(short spriteId, short type,
			boolean useFallback) {
		Frame frame;
		if ((frame = frameLibrary.lookup(spriteId, type)) != null)
			return frame;

		if (useFallback) {
			// The fallback is used only for ids 0 to 9, the slots of `effectSprites`; any other id
			// gives null.
			if (spriteId >= 0
					&& spriteId < effectSprites.length)
				return effectSprites[spriteId];
			return null;
		} else {
			return null;
		}
	}

	public static final boolean rectsOverlap(int x1, int y1, int w1, int h1,
			int x2, int y2, int w2, int h2) {
		// Strict comparison, so edges that only touch do not count: (0,0,10,10) and (10,0,5,5)
		// give max x 10, which is not less than min right 10, so false.
		if ((y1 > y2 ? y1 : y2) < (y1 + h1 < y2 + h2 ? y1 + h1 : y2 + h2)
				&& (x1 > x2 ? x1 : x2) < (x1 + w1 < x2 + w2 ? x1 + w1 : x2 + w2))
			return true;
		return false;
	}

	/** Shell sort of 4-short records, ordered by their first three values. */
	private void sortEntries(short[] entries, int length) {
		// Each record is 4 shorts. The first gap is `shellGaps[7]` (701), or a larger one while it
		// stays at most count/9. With 9000 records, gaps up to 701 are used.
		int count = length >> 2;
		int gapIndex;
		for (gapIndex = 7; gapIndex < 17 && shellGaps[gapIndex] <= count / 9; gapIndex++) {}
		for (; gapIndex >= 0; gapIndex--) {
			int gap;
			for (int j = gap = shellGaps[gapIndex]; j < count; j++) {
				int base = j << 2;
				// Only the first three shorts of each record are moved; the fourth short stays in
				// its slot.
				short[] current = {entries[base], entries[base + 1], entries[base + 2]};
				int k;
				for (k = j - gap; k >= 0 && compareEntries(new short[]{entries[k << 2],
						entries[(k << 2) + 1], entries[(k << 2) + 2]}, current) > 0; k -= gap) {
					int to = k + gap << 2;
					int from = k << 2;
					entries[to] = entries[from];
					entries[to + 1] = entries[from + 1];
					entries[to + 2] = entries[from + 2];
				}
				int to = k + gap << 2;
				entries[to] = current[0];
				entries[to + 1] = current[1];
				entries[to + 2] = current[2];
			}
		}
	}

	/** A cell is clear unless it is out of range or has its high flag bit set. */
	private static boolean isCellClear(byte sheetIndex, int cell) {
		// Negative cells count as clear. Cells at or past the end of the sheet's flag table are
		// treated as solid.
		if (cell < 0)
			return true;
		SpriteSheet sheet = tileSheets[sheetIndex];
		if (cell >= sheet.flags.length)
			return false;
		if ((sheet.flags[cell] & 0x80) != 0)
			return false;
		return true;
	}

	public static final void drawText(Graphics g, String text, int x, int y,
			int color, int anchor) {
		// Passes 0 as the extra last argument of the longer overload.
		drawText(g, text, x, y, color, anchor, 0);
	}
}
