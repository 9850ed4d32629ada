/*
 * Decodes incoming server messages, keeps the client's shared world state in static fields, and
 * builds a few outgoing requests. handlePacket switches on the message type and, for resource
 * messages, on a sub type. It then stores images and frames in effects2, rebuilds the task lists,
 * moves map objects or feeds unit updates into syncUnit. syncUnit keeps unitMap and activeActors
 * in step, with addUnitSnapshot and removeUnit always changing both together. The senders write a
 * session or position header into a MessageWriter, send it, then pass it to Display2.transmit and
 * return its result. saveRecord replaces a named record store with a single record.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

public final class GameState extends GameCanvas implements Runnable {
  public long startTime;
  public static String pendingCommand = "";
  private static short resetCounter;
  private static int bufferHeight;
  private static int cacheTop;
  /**
   * Unit decoded in place by message type 12 and then handed to syncUnit; it is never read before
   * that message arrives.
   */
  private static TextSource heroSprite;
  public Object lock;
  public static GameState instance;
  public static boolean running2 = true;
  public static boolean loaded = false;
  public static int tileShiftX;
  public static int tileShiftY;
  public static boolean autoMode;
  public static byte followMode;
  /**
   * Task store that resource sub type 2 checks for an existing task id before it stores new scene
   * data.
   */
  public static FlagStore flagStore;
  public static Display2 connection, nextConnection = null;
  /**
   * Local player; handlePacket writes its waypoints and animation frame, and sendPosition reads
   * its position.
   */
  public static PathSprite player;

  public static short screenWidth;
  public static boolean paused = false;
  public static long lastSyncTime;
  /**
   * Raw byte blobs keyed by name; resource sub type 13 puts its payload under "atk.fml".
   */
  public static Hashtable resourceCache = new Hashtable();
  public static short selectedItem;
  /**
   * Tasks searched by findItem; loadItems replaces its contents whenever it is given a non-empty
   * id array.
   */
  public static Vector activeTasks = new Vector();
  /**
   * Task entries gathered from loadItems and from message 230; loadItems clears it first when
   * allowRemove is true.
   */
  public static Vector availableTasks = new Vector();
  /**
   * Layer the client is on now; syncUnit compares unit layers with it, and sendPosition reports
   * it.
   */
  public static short activeLayer = -1;
  public static MapObject[] mapObjects = null;
  /**
   * Object state keyed by Integer object id; message 80 stores -2 for an object that turns visible
   * before it has spawned.
   */
  public static Hashtable objectStates = new Hashtable();
  /**
   * Marker rows where column 0 is the id, columns 1 and 2 the position and column 6 the visibility
   * flag (1 or 0), as message 80 writes them.
   */
  public static int[][] mapMarkers = null;
  private static boolean firstFrame = true;
  /**
   * Snapshots of other units keyed by Integer unit id (their prevY value); syncUnit adds no new
   * entry once it holds 23.
   */
  public static Hashtable unitMap = new Hashtable();
  /**
   * Holds the same snapshot objects as unitMap's values, because every add and remove goes through
   * both.
   */
  public static Vector activeActors = new Vector();
  public static ImageStore effects2;

  /**
   * Dispatches on msg.type and reads the remaining fields in the exact order the sender wrote
   * them, so each branch must consume its fields in sequence. Types not handled here leave the
   * message unread.
   */
  public static final void handlePacket(final MessageWriter msg) {

    switch (msg.type) {
      case 11: {
        ByteArrayInputStream strm = null;
        final short stringId = msg.readShort();
        short subType;
        // a sub type above 128 also closes the current screen
        if ((subType = msg.readShort()) > 128) {
          GameState.setScreen((Display2) null);
          subType &= ~0x80;
        }
        try {
          switch (subType) {
            case 1:
              GameState.loadStage(msg, stringId);
              break;
            case 2: {
              final byte[] nullResTiles = msg.readBytes();
              // strm is kept outside the try so the finally block can close it; only this branch
              // assigns it.
              final SceneData data = SceneData.read(strm = new ByteArrayInputStream(nullResTiles));
              // Scene data is stored only if the task id is not there yet, and ids below
              // stageLimit get the false flag. Whatever was stored, ids below the limit still post
              // the chat line and set loaded.
              if (!GameState.flagStore.contains((int) data.taskId, true)) {
                if (data.taskId < FlagStore.stageLimit) {
                  GameState.flagStore.store(data, false);
                } else {
                  GameState.flagStore.store(data, true);
                }
              }
              if (data.taskId < FlagStore.stageLimit) {
                ChatMessage.add("\u63a5\u53d7\u4efb\u52a1:" + data.title);
                GameState.loaded = true;
              }
              Display2.pendingData = null;
              break;
            }
            case 3:
            case 4:
            case 8: {
              final byte[] nullResTiles;
              // These three sub types are not decoded here; the raw bytes go to PacketWorker with
              // their sub type and id.
              PacketWorker.enqueuePacket(nullResTiles = msg.readBytes(), (byte) subType, stringId);
              break;
            }
            case 5:
              try {
                final byte[] data2 = msg.readBytes();
                final DataInputStream input = new DataInputStream(new ByteArrayInputStream(data2));
                final Frame info = new Frame(input);
                GameState.effects2.addImage(1, stringId, data2, info);
                break;
              } catch (IOException e) {
                break;
              }
            case 6: {
              final boolean inline = msg.readBoolean();
              final byte[] nullResTiles;
              GameState.loadItems(nullResTiles = msg.readBytes(), null, null, inline);
              break;
            }
            case 7: {
              final byte[] nullResTiles;
              GameState.loadIntArrays(nullResTiles = msg.readBytes(), (byte) stringId);
              break;
            }
            case 9: {
              final byte[] nullResTiles2 = msg.readBytes();
              final DataInputStream dstrm = new DataInputStream(new ByteArrayInputStream(nullResTiles2));
              final Frame info = new Frame(dstrm);
              // Each of the four layers turns every received byte into a three-byte entry with two
              // zero bytes after it. Example: layer bytes {7, 9} become {{7,0,0},{9,0,0}}.
              final byte[][][] layers = new byte[4][][];
              for (int i = 0; i < 4; ++i) {
                final byte[] d = msg.readBytes();
                layers[i] = new byte[d.length][];
                for (int j = 0; j < d.length; ++j) {
                  layers[i][j] = new byte[]{d[j], 0, 0};
                }
              }
              GameState.effects2.addImage(5, stringId, nullResTiles2, info);
              GameState.setActorLayers(stringId, info, layers);
              break;
            }
            case 10: {
              final byte[] data3 = msg.readBytes();
              final Frame info = new Frame(new DataInputStream(new ByteArrayInputStream(data3)));
              GameState.effects2.addImage(6, stringId, data3, info);
              // Every payload is stored as an image, but only odd ids also become an actor
              // definition.
              if (stringId % 2 == 1) {
                GameState.setActorDef(stringId, info);
              }
              break;
            }
            case 11:
            case 12: {
              final boolean flag;
              // A false flag means the download failed, so nothing more is read and an error
              // message is queued instead.
              if (flag = msg.readBoolean()) {
                msg.readByte();
                final String s = msg.readString();
                final byte[] value = msg.readBytes();
                ResourceLoader.storeResource(s, msg.readShort(), value);
                // Storing a resource whose name starts with "GameEvent" also posts a UI event with
                // that name.
                if (s.startsWith("GameEvent")) {
                  UiEventSender.post("GameEvent", true);
                }
              } else {
                QueuedAction.pushMessage("\u4e0b\u8f7d\u754c\u9762\u51fa\u9519!", (byte) 10);
              }
              break;
            }
            case 13: {
              final byte[] b = msg.readBytes();
              GameState.resourceCache.put("atk.fml", b);
              break;
            }
            case 14: {
              final int packetId;
              // The int is always read, but only id 0 changes the player's animation frame.
              if ((packetId = msg.readInt()) == 0) {
                GameState.player.animFrame = msg.readInt();
              }
              break;
            }
            case 15: {
              final byte[] data3a = msg.readBytes();
              final Frame info = new Frame(new DataInputStream(new ByteArrayInputStream(data3a)));
              GameState.effects2.addImage(7, stringId, data3a, info);
              GameState.setActorAltImage(stringId, info);
              break;
            }
            case 16: {
              final byte[] data4 = msg.readBytes();
              final Frame info = new Frame(new DataInputStream(new ByteArrayInputStream(data4)));
              GameState.effects2.addImage(8, stringId, data4, info);
              GameState.setActorOverlay(stringId, info);
              break;
            }
            case 18: {
              final byte[] data4a = msg.readBytes();
              final Frame info2 = new Frame(new DataInputStream(new ByteArrayInputStream(data4a)));
              final byte[] data4b = msg.readBytes();
              GameState.effects2.addImage(9, stringId, data4a, info2);
              // The second blob is stored under its own image kind with no frame, and
              // setActorBitmap gets both the frame and the raw blob.
              GameState.effects2.addImage(19, stringId, data4b, null);
              GameState.setActorBitmap(stringId, info2, data4b);
              break;
            }
            case 19: {
              final byte[] data5 = msg.readBytes();
              final Frame p2 = new Frame(new DataInputStream(new ByteArrayInputStream(data5)));
              final byte[] data5b = msg.readBytes();
              GameState.effects2.addImage(21, stringId, data5, p2);
              GameState.effects2.addImage(22, stringId, data5b, null);
              GameState.setActorSlot((int) stringId, p2, data5b);
              break;
            }
            case 20: {
              byte[] updateBuffer;
              // the id is carried in the last byte
              final short index = (short) (updateBuffer = msg.readBytes())[updateBuffer.length - 1];
              GameState.effects2.addImage(23, index, updateBuffer, null);
              GameState.setActorData(index, updateBuffer);
              break;
            }
            default:
              break;
          }
        } catch (Throwable err) {
        } finally {
          if (strm != null) {
            try {
              strm.close();
            } catch (final Exception e) {
            }
          }
        }
        return;
      }
      case 12:
        try {
          if (false) {
            throw (IOException) null;
          }
          // Decodes into the shared heroSprite, resets it to state 0 and makes it visible, then
          // passes it to syncUnit even if decoding threw.
          heroSprite.applyMessage(msg);
          heroSprite.state = 0;
          heroSprite.hidden = false;
        } catch (final IOException e) {
        }
        GameState.syncUnit(heroSprite);
        return;
      case 20: {
        // The first point is always read. The other count minus 1 points are read only when the
        // player already stands on that point.
        final int count = msg.readByte() & 255;
        final short x = msg.readShort();
        final short y = msg.readShort();
        // In mode 5 only the first point is added. When the point differs from the player's
        // position the loop breaks out before requestState, so the movement is ignored.
        if (GameState.player.mode == 5) {
          GameState.player.addWaypoint(x, y);
        } else if (x != GameState.player.x || y != GameState.player.y) {
          break;
        } else {
          for (int i = 1; i < count; ++i) {
            GameState.player.addWaypoint(msg.readShort(), msg.readShort());
          }
        }
        GameState.player.requestState((byte) 5);
        return;
      }
      case 50:
        // Acts only while screen type 18 is open; in any other screen the message is ignored.
        if (connection != null && connection.screenType == 18) {
          String title;
          if ((title = msg.readString()).equals("")) {
            title = "\u6218\u6597\u5f02\u5e38......";
          }
          GameState.setScreen((Display2) null);
          QueuedAction.pushMessage(title, (byte) 0);
          return;
        }
        break;
      case 80: {
        final short count = msg.readShort();
        for (int index = 0; index < count; ++index) {
          // Each record holds a visibility byte (1 means visible), an object id and a packed
          // position, and the kind taken from the id picks which collection is updated.
          final boolean visible = msg.readByte() == 1;
          final int objectId = msg.readInt();
          // the object kind sits in bits 13 to 15 of the id
          final byte objectType = (byte) (objectId >> 13 & 7);
          // x and y are packed into one int
          final int position = msg.readInt();
          final int posX = position >> 16 & 0xffff;
          final int posY = position & 0xffff;
          switch (objectType) {
            case 0: {
              final Mission mission;
              if ((mission = GameState.findEntry(objectId)) != null) {
                mission.visible = visible;
                if (posX > 0 && posY > 0) {
                  // Mission coordinates are kept in tiles, so the pixel position is shifted down
                  // by the tile shift values.
                  mission.x = posX >> GameState.tileShiftX;
                  mission.y = posY >> GameState.tileShiftY;
                }
              }
              break;
            }
            case 1: {
              MapObject object = null;
              for (int i = 0; i < GameState.mapObjects.length; ++i) {
                if (GameState.mapObjects[i].id == objectId) {
                  object = GameState.mapObjects[i];
                  break;
                }
              }
              if (posX > 0 && posY > 0 && object != null) {
                object.x = posX;
                object.y = posY;
              }
              // Objects that have spawned take the visibility flag directly; others only get a
              // pending -2 entry in objectStates when they turn visible.
              if (object != null && object.spawned) {
                object.visible = visible;
                break;
              }
              if (object != null && visible) {
                GameState.objectStates.put(new Integer(object.id), new Integer(-2));
              }
              break;
            }
            case 2:
              for (int i = 0; i < GameState.mapMarkers.length; ++i) {
                if (GameState.mapMarkers[i][0] == objectId) {
                  GameState.mapMarkers[i][6] = visible ? 1 : 0;
                  if (posX > 0 && posY > 0) {
                    GameState.mapMarkers[i][1] = posX;
                    GameState.mapMarkers[i][2] = posY;
                  }
                }
              }
              break;
            default:
              break;
          }
        }
        return;
      }
      // Moves, creates or removes one task item between two missions. p1 and p2a are mission ids
      // whose roles depend on the selector byte, and the item's status and texts follow at the
      // end.
      case 230: {
        final short itemId = msg.readShort();
        final int p1 = msg.readInt();
        final int p2a = msg.readInt();
        msg.readBoolean();
        final byte selectorType = msg.readByte();
        Mission mission = null;
        Mission target = null;
        Objective item = null;
        switch (selectorType) {
          case 1:
            mission = GameState.findEntry(p1);
            target = GameState.findEntry(p2a);
            break;
          case 2:
            mission = GameState.findEntry(p2a);
            target = GameState.findEntry(p1);
            break;
          // Selector 3 removes the item from mission p2a and clears mission, so none of the move
          // and update steps below run.
          case 3:
            if ((mission = GameState.findEntry(p2a)) != null) {
              mission.removeEntry(itemId);
              mission = null;
            }
            break;
          default:
            break;
        }
        if (mission != null) {
          (item = mission.getItem(itemId)).ownerId = p2a;
          item.kind = selectorType;
          if (p2a != p1) {
            mission.items.removeElement(item);
            if (target != null) {
              target.addSibling(item);
            }
          }
        } else if (selectorType == 2 && target != null) {
          item = target.createEntry(itemId, selectorType, msg.readString());
          GameState.availableTasks.addElement(item);
        }
        // The status and text fields are read only when an item was found or created; otherwise
        // they stay unread in the message.
        if (item != null) {
          item.status = msg.readShort();
          byte numSnapshots;
          if ((numSnapshots = msg.readByte()) > 0) {
            final String[] texts = new String[numSnapshots];
            for (int index = 0; index < numSnapshots; ++index) {
              texts[index] = msg.readString();
            }
            item.texts = texts;
          }
        }
        break;
      }
      default:
        break;
    }
  }

  /**
   * Builds a sprite bitmap from bytes 2 to 6 of data, so data must hold at least 7 bytes. Bytes 0
   * and 1 are not used.
   */
  public static final SpriteBitmap parseSpawn(final Frame frame, final byte[] data) {
    final int d0 = 0;
    final int d1 = 0;
    final byte d3 = data[2];
    final byte d4 = data[3];
    final byte d5 = data[4];
    final byte d6 = data[5];
    final byte d7 = data[6];
    return new SpriteBitmap(frame, d3, d4, d5, d6, d7);
  }

  /**
   * Reads a one-byte count of int arrays and applies each array to the Frame registered under
   * itemType. If none is registered, the method returns before reading any array.
   */
  private static void loadIntArrays(final byte[] data, final byte itemType) throws IOException {
    final DataInputStream reader = new DataInputStream(new ByteArrayInputStream(data));
    final int count = reader.readByte();
    final Frame descriptor;
    if ((descriptor = (Frame) Frame.registry.get(new Byte(itemType))) == null) {
      return;
    }
    for (int index = 0; index < count; ++index) {
      final int count2 = reader.readInt();
      // Skips four bytes that come after each array length.
      reader.read(new byte[4]);
      // The length is rejected if it is negative or larger than the ints left in the buffer. This
      // stops a corrupt length from allocating a huge array.
      if (count2 < 0 || count2 > reader.available() / 4) {
        throw new IOException();
      }
      final int[] values = new int[count2];
      for (int elementIndex = 0; elementIndex < values.length; ++elementIndex) {
        values[elementIndex] = reader.readInt();
      }
      descriptor.apply(itemType, values);
    }
  }

  /**
   * Shortcut that always clears availableTasks before loading.
   */
  private static void loadItems(final byte[] data, final short[] entryIds, final String[] currentLabels) throws IOException {
    loadItems(data, entryIds, currentLabels, true);
  }

  /**
   * Reads a count byte followed by task records and adds one resolved Objective per record to
   * availableTasks. Then, when entryIds is non-empty, it rebuilds activeTasks from those ids, and
   * it always ends with removeSystemMessage.
   */
  private static void loadItems(final byte[] data, final short[] entryIds, final String[] currentLabels, final boolean allowRemove) throws IOException {
    final DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
    if (allowRemove) {
      GameState.availableTasks.removeAllElements();
    }
    final byte count = stream.readByte();
    for (int index = 0; index < count; ++index) {
      final int type = stream.readInt();
      final short itemId = stream.readShort();
      final boolean done = stream.readBoolean();
      final byte kind = stream.readByte();
      final String label = stream.readUTF();
      final short status = stream.readShort();
      final int textCount = stream.read();
      String[] texts = null;
      if (textCount > 0) {
        texts = new String[textCount];
        for (int i = 0; i < textCount; ++i) {
          texts[i] = stream.readUTF();
        }
      }
      // An existing active task with the same id is updated in place and reused, so it is not
      // duplicated as a new object.
      final Objective item = GameState.findItem(itemId);
      final Mission empty = GameState.findEntry(type);
      if (item != null) {
        item.taskId = itemId;
        item.done = done;
        item.kind = kind;
        item.label = label;
        item.status = status;
        if (empty != null) {
          empty.addSibling(item);
        }
      }
      Objective resolved = null;
      // With a known mission the record gets a mission entry, either the existing item or a newly
      // created one. Without a mission it becomes a standalone Objective.
      if (empty != null) {
        if ((resolved = item) == null) {
          resolved = empty.createEntry(itemId, kind, label);
        }
        GameState.availableTasks.addElement(resolved);
        resolved.done = done;
        resolved.status = status;
      } else {
        if ((resolved = item) == null) {
          resolved = new Objective();
        }
        resolved.taskId = itemId;
        resolved.done = done;
        resolved.kind = kind;
        resolved.label = label;
        resolved.status = status;
        GameState.availableTasks.addElement(resolved);
      }
      resolved.texts = texts;
    }
    if (entryIds != null) {
      if (entryIds.length != 0) {
        GameState.activeTasks.removeAllElements();
        // Ids found through findSetupAction are reused. Any other id gets a new Objective labelled
        // from currentLabels at the same index, so both arrays must be the same length.
        for (int index = 0; index < entryIds.length; ++index) {
          Objective target;
          if ((target = GameState.findSetupAction(entryIds[index], false)) == null) {
            (target = new Objective()).taskId = entryIds[index];
            target.label = currentLabels[index];
          }
          GameState.activeTasks.addElement(target);
        }
      }
    }
    GameState.removeSystemMessage();
  }

  /**
   * Linear search of activeTasks by task id; it returns the first match, or null.
   */
  public static final Objective findItem(final short actionId) {
    for (int index = 0; index < GameState.activeTasks.size(); ++index) {
      final Objective entry;
      if ((entry = (Objective) GameState.activeTasks.elementAt(index)).taskId == actionId) {
        return entry;
      }
    }
    return null;
  }

  /**
   * Removes the unit from the map and drops the same snapshot object from activeActors.
   */
  public static final void removeUnit(final int unitId) {
    final TextSource unit = (TextSource) GameState.unitMap.remove(new Integer(unitId));
    GameState.activeActors.removeElement(unit);
  }

  /**
   * Merges a received unit update into local state. The player's own id is skipped. In autoMode a
   * matching element is found and moved, jumping the map when following. Otherwise a unit on the
   * current layer is updated or added, and a unit on another layer is removed.
   */
  public static final void syncUnit(final TextSource remote) {
    if (remote.prevY == GameState.player.teamId) {
      return;
    }
    final TextSource local = GameState.getUnitFromMap(remote.prevY);
    TextSource element = null;
    if (GameState.autoMode) {
      element = GameState.findUnitById(remote.prevY);
    }
    if (element != null) {
      if (local != null) {
        // A full update copies every field. A partial one copies only position, layer and
        // direction, and the speed and role template only when speed is above 2.
        if (remote.fullUpdate) {
          try {
            if (false) {
              throw (IOException) null;
            }
            local.applyMessage(remote, true);
          } catch (final IOException e) {
          }
        } else {
          local.targetLayer = remote.targetLayer;
          local.x = remote.x;
          local.y = remote.y;
          local.unitKey = null;
          local.direction = remote.direction;
          element.direction = remote.direction;
          if (remote.speed > 2) {
            final short elementOld = element.speed;
            element.speed = remote.speed;
            if (elementOld != element.speed) {
              element.changedFlag = true;
            } else {
              element.changedFlag = false;
            }
            final short localOld = local.speed;
            local.speed = remote.speed;
            if (localOld == local.speed) {
              local.changedFlag = true;
            } else {
              local.changedFlag = false;
            }
            local.setRoleTemplate(remote.roleTemplate);
          }
        }
      }
      if (remote.fullUpdate) {
        try {
          if (false) {
            throw (IOException) null;
          }
          element.applyMessage(remote, false);
        } catch (final IOException e2) {
        }
      }
      // The first time a unit is seen in auto mode, a snapshot is added that keeps the element's
      // state and hidden flag.
      if (local == null) {
        GameState.addUnitSnapshot(element, true);
      }
      // On a layer change while following (followMode 1) with the element in state 2, every unit
      // moves and a map jump is queued to the new layer before the element itself moves.
      if (remote.targetLayer != GameState.activeLayer) {
        if (remote.targetLayer != -1) {
          if (GameState.followMode == 1) {
            if (element.state == 2) {
              element.unitKey = null;
              GameState.moveAllUnits(remote.targetLayer, remote.x, remote.y, remote.direction);
              QueuedAction.pushMapJump(remote.targetLayer, (short) remote.x, (short) remote.y, false);
              GameState.instance.consumeChatInput();
            }
          }
        }
        GameState.moveUnit(element, remote.targetLayer, remote.x, remote.y, remote.direction);
        return;
      }
      if (element.targetLayer != GameState.activeLayer) {
        GameState.moveUnit(element, remote.targetLayer, remote.x, remote.y, remote.direction);
      }
      // Hidden elements not in state 2 keep their position and get no new target.
      if (element.state != 2) {
        if (element.hidden) {
          return;
        }
      }
      element.setTarget((short) remote.x, (short) remote.y, false);
      return;
    } else if (remote.targetLayer == GameState.activeLayer) {
      if (local != null) {
        if (remote.fullUpdate) {
          try {
            if (false) {
              throw (IOException) null;
            }
            local.applyMessage(remote, false);
          } catch (final IOException e3) {
          }
        }
        local.direction = remote.direction;
        local.setRoleTemplate(remote.roleTemplate);
        local.setTarget((short) remote.x, (short) remote.y, false);
        return;
      }
      // New units on the current layer are added only while fewer than 23 are tracked; later ones
      // are dropped until space frees up.
      if (GameState.unitMap.size() < 23) {
        GameState.addUnitSnapshot(remote, false);
        return;
      }
    } else {
      GameState.removeUnit(remote.prevY);
    }
  }

  /**
   * Copies unit into a new TextSource and stores it under the unit's id in both unitMap and
   * activeActors. An existing entry with the same key is replaced in the map, but the list gets
   * another element.
   */
  public static final void addUnitSnapshot(final TextSource unit, final boolean preserveState) {
    final TextSource t = new TextSource((byte) 1);
    try {
      if (false) {
        throw (IOException) null;
      }
      t.applyMessage(unit, true);
    } catch (final IOException e) {
    }
    if (preserveState) {
      t.state = unit.state;
      t.hidden = unit.hidden;
    }
    GameState.unitMap.put(new Integer(unit.prevY), t);
    GameState.activeActors.addElement(t);
  }

  /**
   * Sends a type 11 message with the session id, -1, sub command 2 and the item id. It returns the
   * writer's result after transmit, or -1 if writing fails.
   */
  public static final int requestPurchase(final short id) {
    final MessageWriter msg = new MessageWriter((short) 11);
    try {
      msg.writeInt(Display2.getSessionId());
      msg.writeShort((short) -1);
      msg.writeShort((short) 2);
      msg.writeShort(id);
      msg.send();
      Display2.transmit(msg);
      return msg.result;
    } catch (final IOException e) {
      return -1;
    }
  }

  /**
   * Same header as requestPurchase, but with sub command 0x0c, a zero short and the text; any IO
   * failure is ignored.
   */
  public static final void sendTextCommand(final String text) {
    final MessageWriter msg = new MessageWriter((short) 11);
    try {
      msg.writeInt(Display2.getSessionId());
      msg.writeShort((short) -1);
      msg.writeShort((short) 0x0c);
      msg.writeShort((short) 0);
      msg.writeString(text);
      msg.send();
      Display2.transmit(msg);
      return;
    } catch (final IOException e) {
      return;
    }
  }

  /**
   * Stores the current position and layer as the player's last reported values and resets
   * resetCounter. It then reports layer, x, y and a status byte, and returns the writer's result
   * or -1.
   */
  public static final int sendPosition() {
    GameState.resetCounter = 0;
    GameState.player.prevX = GameState.player.x;
    GameState.player.prevY = GameState.player.y;
    GameState.player.lastWaypoint = GameState.activeLayer;
    final MessageWriter msg = new MessageWriter((short) 12);
    try {
      msg.writeShort(GameState.activeLayer);
      msg.writeShort((short) GameState.player.x);
      msg.writeShort((short) GameState.player.y);
      msg.writeBoolean(false);
      // The status byte follows a fixed order: paused gives 18, an active UI event 10, player
      // layer 5 gives 20, and otherwise the screen mode, or -1 with no screen.
      if (GameState.paused) {
        msg.writeByte((byte) 18);
      } else if (UiEventSender.isActive()) {
        msg.writeByte((byte) 10);
      } else if (GameState.player.layer == 5) {
        msg.writeByte((byte) 20);
      } else {
        msg.writeByte((GameState.connection == null) ? (byte) -1 : GameState.connection.getMode());
      }
      msg.writeInt(GameClock.now());
      msg.send();
      // Cleared after send and before transmit, so this report goes out as not waiting for a
      // reply.
      msg.expectReply = false;
      Display2.transmit(msg);
      return msg.result;
    } catch (final IOException e) {
      return -1;
    }
  }

  /**
   * Reads count bytes from offset as one unsigned big-endian number. Example: bytes {0x01, 0x02}
   * give 0x0102 = 258. More than 8 bytes shift the first ones out of the long.
   */
  public static final long readUnsigned(final byte[] data, final int offset, final int count) {
    long buffer = 0L;
    for (int index = 0; index < count; ++index) {
      final long n = buffer << 8;
      final byte[] array = data;
      final int n2 = index;
      final long n3 = n;
      final int n4 = offset;
      final byte b = array[n4 + n2];
      buffer = n3 + (b & 0xFF);
    }
    return buffer;
  }

  /**
   * Deletes the store first so that after success it holds exactly this one record. A failed
   * delete, as when no store exists yet, is ignored.
   */
  public static final boolean saveRecord(final String scoreStoreName, final byte[] valid) {
    RecordStore store = null;
    try {
      RecordStore.deleteRecordStore(scoreStoreName);
    } catch (final Exception ex) {
    }
    try {
      store = RecordStore.openRecordStore(scoreStoreName, true);
      store.addRecord(valid, 0, valid.length);
      return true;
    } catch (final Exception ex2) {
      // Any failure to open or add returns false, and the finally block still closes a store that
      // was opened.
      return false;
    } finally {
      if (store != null) {
        try {
          store.closeRecordStore();
        } catch (final Exception ex5) {
        }
      }
    }
  }
}
