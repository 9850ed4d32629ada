/*
 * Holds one inventory entry and turns it into display text, tooltips and outgoing item packets; a
 * kind code chooses how the entry is named, compared, serialized and described. Items come from
 * server records through fromBytes, and applyHeld merges a batch of them into the hero's lists.
 * Descriptions of kinds 0 and 2 are fetched on first need: getDescription sends request 101 and
 * files the item in pendingItems under the request id, where removePending finds it later. Color
 * and tooltip code read the shared GameState.hero stats and index the hero's slot array by this
 * item's slot, so a hero must be loaded.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GameItem {
  public static final String[] weaponTypeNames = { "剑", "刀", "匕首", "杖" };

  public static final String[] slotNames = { "头部", "上身", "腿部", "披肩", "护腕", "护手", "副手", "主手", "鞋",
      "披风", "饰品", "法宝" };

  public static final String[] armorTypeNames = { "布甲", "软皮", "硬皮" };

  /**
   * Basic-item templates keyed by a Byte; getDescription looks kind 0 items up here by the low
   * byte of itemId.
   */
  public static Hashtable templates = new Hashtable();

  /**
   * Indexed by qualityIndex, so that value must stay in 0..5 or getColor and the tooltips throw
   * ArrayIndexOutOfBoundsException.
   */
  public static final int[] qualityColors = { 12632256, 16777215, 47872, 39423,
      13058047, 16754688 };

  public byte kind;
  public int itemId;
  public int variant;
  public String name;
  public int sellPrice;
  public short count;
  public boolean usable;
  public byte usageFlags;
  public byte expireDays;
  public short requiredLevel;
  public short qualityIndex;
  public byte slot;
  public short maxDurability;
  public short durability;
  public boolean bound;
  public byte bindType;
  public String description;
  public String extraNote;
  public int colorCode = 0;
  public String setName = "";
  public byte[] data;
  public byte[] extraData;
  /**
   * Rows of {key, value}. appendTooltip reads keys 120 to 127 for the type and base-value lines
   * and lists keys below 120 as bonus lines.
   */
  public short[][] attributes;
  /**
   * Set once a description request is queued, so getDescription does not send it again.
   */
  public boolean descriptionRequested = false;
  public ItemTemplate template;
  /**
   * Slot icon sprite, loaded on first use by getEquipTable; the frame index is the slot.
   */
  public static Sprite equipTable;

  public GameItem(byte kind) {
    this.kind = kind;
  }

  /**
   * Orders by kind first. Equipment (kind 3) then sorts by slot and quality, and any other equal
   * kind by itemId. Example: kind-3 items in slots 2 and 7 give 2 - 7 = -5, so the slot-2 item
   * sorts first.
   */
  public final int compareTo(GameItem other) {
    if (other.kind != this.kind)
      return this.kind - other.kind;
    if ((other.kind == 3) && (this.kind == 3)) {
      if (other.slot != this.slot) {
        return this.slot - other.slot;
      }
      return this.qualityIndex - other.qualityIndex;
    }
    if (other.kind == this.kind)
      return this.itemId - other.itemId;
    return 0;
  }

  /**
   * Queues request 101 for this item's text. When sendRequest returns -1, nothing is recorded and
   * descriptionRequested stays false, so the next getDescription call tries again. On success the
   * placeholder text shows until the reply arrives.
   */
  private void requestDescription() {
    if (this.descriptionRequested)
      return;
    int requestId;
    if ((requestId = GameState.sendRequest((short) 101,
        new Object[] { new Byte((byte) 3), new Integer(this.itemId),
            new Integer(0), new Byte((byte) 2) }, false, false)) != -1) {
      this.description = "正在读取物品信息...";
      // The reply handler finds this item by request id through removePending.
      pendingItems.put(new Integer(requestId), this);
      this.descriptionRequested = true;
    }
  }

  public final String getDescription() {
    if ((this.kind == 0) && (this.template == null)) {
      // The byte cast keeps only the low 8 bits, so itemId 300 looks up key (byte) 44.
      this.template = ((ItemTemplate) templates.get(new Byte((byte) this.itemId)));
    }
    // Only kinds 0 and 2 have server descriptions; other kinds return the empty string.
    if (((this.kind == 0) || (this.kind == 2))) {
      if (this.description == null)
        this.requestDescription();
      return this.description;
    }

    return "";
  }

  /**
   * Kind 0 uses its template name, or a fallback with the id when the template is missing. Kinds
   * -1 and 99 return fixed texts at once and skip the count and padding. Other kinds use name.
   * showCount appends the count except for equipment, and a maxWidth of -1 turns padding off.
   */
  public final String getDisplayName(boolean showCount, int maxWidth) {
    String text;
    if (this.kind == 0) {
      if (this.template == null) {
        text = "基本物品" + this.itemId;
      }
      else {
        text = this.template.name;
      }
    } else if (this.kind == -1)
      return "无";
    else if (this.kind == 99)
      return "金钱:$ " + this.sellPrice;
    else
      text = this.name;
    if (showCount) {
      if (this.kind == 3)
        text = text + "";
      else
        text = this.count > 0 ? text + " + " + this.count : text + this.count;
    }
    if (maxWidth != -1)
      text = Formulas.padName(text, maxWidth);
    return text;
  }

  /**
   * dimmed overrides everything. Equipment the hero can't use gets the warning color only when the
   * hero's item in the same slot has the same variant; in every other case the quality color is
   * used.
   */
  public final int getColor(boolean dimmed) {
    if (dimmed)
      return 6383191;
    if (this.kind == 3) {
      if ((!Formulas.isUsable(GameState.hero.stats.school,
          GameState.hero.stats.level, this))
          && (GameState.hero.stats.slots[this.slot].variant == this.variant)) {
        return 16711680;
      }

      return qualityColors[this.qualityIndex];
    }

    return qualityColors[this.qualityIndex];
  }

  /**
   * With showLabel, the slot icon and square brackets frame the name. labelWidth then shrinks by
   * the icon width, 10 px of gaps, both bracket widths and 1 px, so the text still fits. Modes 1
   * and 2 add the bind tags. Uncentered text is clipped to labelWidth, and the clip is reset to
   * the full screen afterwards so later drawing is not cut.
   */
  public final void draw(Graphics graphics, int x, int y, boolean showCount,
      boolean showLabel, int labelWidth, boolean center, int mode) {
    graphics.setFont(Display2.font);
    int color = getColor(false);
    if (showLabel) {
      x += 5;
      getEquipTable().paintFrame(graphics, this.slot, x, y + 1, 20);
      x += getEquipTable().getFrameWidth(this.slot) + 5;
      graphics.setColor(16777215);
      graphics.drawString("[", x, y, 20);
      x += Display2.font.stringWidth("[") + 1;
      if (labelWidth != -1)
        labelWidth = labelWidth
            - (getEquipTable().getFrameWidth(this.slot) + 10)
            - Display2.font.stringWidth("[") - Display2.font.stringWidth("]")
            - 1;
    }
    String text = getDisplayName(showCount, labelWidth);
    if ((mode == 1) && (!this.bound) && (this.bindType == 1))
      text = text + "[装绑]";
    if ((mode == 2) && (this.bindType == 2))
      text = text + "[拾绑]";
    if (center)
      Formulas.drawWrapped(graphics, text, x, y, labelWidth,
          Display2.lineHeight, true, false, color, true);
    else {
      graphics.setClip(x, y, labelWidth, Display2.lineHeight);
      GameState.drawText(graphics, text, x, y, 20, color);
      graphics.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
    }
    if (showLabel) {
      x += Display2.font.stringWidth(text) + 2;
      graphics.setColor(16777215);
      graphics.drawString("]", x, y, 20);
    }
  }

  /**
   * Produces the markup that drawTooltip wraps, in which <c + hex color> ... </c> spans set
   * colors. Equipment delegates to appendTooltip. Kinds 0 to 2 give the name, then bind state
   * (kind 2), description (all but kind 1), price and note (kind 2) and expiry. Money gives just
   * its amount, and any other kind gives an empty string.
   */
  private String buildTooltip(boolean showSellPrice) {
    StringBuffer localStringBuffer = new StringBuffer();
    switch (this.kind) {
      case 3:
        appendTooltip(localStringBuffer, showSellPrice);
        break;
      case 0:
      case 1:
      case 2:
        localStringBuffer.append("<c"
            + Integer.toHexString(getColor(false)) + ">");
        localStringBuffer.append(getDisplayName(false, -1));
        localStringBuffer.append("</c>");
        if (this.kind == 2) {
          localStringBuffer.append(this.bound ? "\n已绑定" : "\n未绑定");
        }
        if (this.kind != 1) {
          localStringBuffer.append("\n" + getDescription());
        }
        if (this.kind == 2) {
          if (showSellPrice)
            localStringBuffer.append("\n售价:"
                + Formulas.formatPrice(this.sellPrice));
          if ((this.extraNote != null) && (!this.extraNote.equals(""))) {
            localStringBuffer.append("\n<c"
                + Integer.toHexString(16729156) + ">");
            localStringBuffer.append(this.extraNote);
            localStringBuffer.append("</c>");
          }
        }
        if (hasExpiry()) {
          // A positive day count uses one color, and any other nonzero value uses the other.
          if (this.expireDays > 0)
            localStringBuffer
                .append("\n<c" + Integer.toHexString(47872) + ">");
          else {
            localStringBuffer.append("\n<c"
                + Integer.toHexString(16711680) + ">");
          }
          localStringBuffer.append(getExpiryText());
          localStringBuffer.append("</c>");
        }
        break;
      case 99:
        localStringBuffer.append("金钱:" + Formulas.formatPrice(this.sellPrice));
    }

    return localStringBuffer.toString();
  }

  /**
   * Clears the Formulas tooltip cache first, then wraps the markup to 90% of the screen width.
   * With clipToBottom, the given position is replaced by -1, -1 before drawing.
   */
  public final void drawTooltip(Graphics graphics, int x, int y,
      boolean showSellPrice, boolean useTop, boolean clipToBottom) {
    Formulas.resetTooltipCache();
    String text = buildTooltip(showSellPrice);
    Vector lines;
    Object[] arr = new Object[(lines = Formulas.wrapFormattedText(
        text, GameState.screenWidth * 9 / 10, Display2.font)).size()];
    lines.copyInto(arr);
    if (clipToBottom) {
      x = -1;
      y = -1;
    }
    Formulas.drawTooltipLines(graphics, x, y, arr, null, null, 0);
  }

  /**
   * Keeps the passed array itself and sorts its rows ascending by key with a compare-every-pair
   * swap: for each i, every j whose key exceeds row i's is swapped with it. Example: keys 121, 5,
   * 120 end as 5, 120, 121.
   */
  public final void setAttributes(short[][] values) {
    this.attributes = values;
    for (int i = 0; i < this.attributes.length; i++) {
      for (int j = 0; j < this.attributes.length; j++) {
        if (this.attributes[j][0] > this.attributes[i][0]) {
          short[] tmp = this.attributes[j];
          this.attributes[j] = this.attributes[i];
          this.attributes[i] = tmp;
        }
      }
    }
  }

  /**
   * Linear scan; a missing key, or no attributes at all, gives 0.
   */
  public final short getAttribute(byte k) {
    if (this.attributes == null)
      return 0;
    for (int i = 0; i < this.attributes.length; i++) {
      if (this.attributes[i][0] == k)
        return this.attributes[i][1];
    }
    return 0;
  }

  /**
   * Adds v to an existing key's value or appends a new row; appended rows are not re-sorted.
   * Values are narrowed to short, so sums past 32767 wrap.
   */
  public final void addAttribute(byte k, int v) {
    if (this.attributes == null) {
      this.attributes = new short[1][2];
      this.attributes[0][0] = k;
      this.attributes[0][1] = (short) v;
      return;
    }
    for (int i = 0; i < this.attributes.length; i++) {
      if (this.attributes[i][0] == k) {
        this.attributes[i][1] += v;
        return;
      }
    }
    short[][] tmp;
    tmp = new short[this.attributes.length + 1][2];
    for (int i = 0; i < this.attributes.length; i++) {
      tmp[i] = this.attributes[i];
    }
    tmp[this.attributes.length][0] = k;
    tmp[this.attributes.length][1] = (short) v;
    this.attributes = tmp;
  }

  /**
   * Placeholder for an empty slot: kind -1 names itself with a fixed text and keeps the slot so
   * its icon can be drawn.
   */
  public static final GameItem createBySlot(byte slot) {
    GameItem gameItem;
    (gameItem = new GameItem((byte) -1)).slot = slot;
    return gameItem;
  }

  /**
   * Identity depends on kind: kind 1 by name, kinds 0 and 2 by itemId, equipment by itemId and
   * variant. Any other kind, including money and placeholders, equals nothing.
   */
  public final boolean equals(Object other) {
    if ((other == null) || (!(other instanceof GameItem)))
      return false;
    GameItem other2;
    if ((other2 = (GameItem) other).kind != this.kind)
      return false;
    switch (other2.kind) {
      case 1:
        return other2.name.equals(this.name);
      case 0:
      case 2:
        return other2.itemId == this.itemId;
      case 3:
        return (other2.itemId == this.itemId)
            && (other2.variant == this.variant);
    }

    return false;
  }

  public static final Sprite getEquipTable() {
    if (equipTable == null)
      equipTable = GameState.loadSprite("equips", false);
    return equipTable;
  }

  /**
   * Builds message 33: the operation byte, then the kind byte. Kinds 0 and 2 follow with itemId
   * and count; equipment with itemId and variant, ignoring count; kind 1 with name and count.
   * Other kinds write only the operation byte.
   */
  public final MessageWriter toPacket(byte operation, int count)
      throws IOException {
    MessageWriter localMessageWriter;
    (localMessageWriter = new MessageWriter((short) 33)).writeByte(operation);
    switch (this.kind) {
      case 0:
        localMessageWriter.writeByte((byte) 0);
        localMessageWriter.writeInt(this.itemId);
        localMessageWriter.writeInt(count);
        break;
      case 3:
        localMessageWriter.writeByte((byte) 3);
        localMessageWriter.writeInt(this.itemId);
        localMessageWriter.writeInt(this.variant);
        break;
      case 2:
        localMessageWriter.writeByte((byte) 2);
        localMessageWriter.writeInt(this.itemId);
        localMessageWriter.writeInt(count);
        break;
      case 1:
        localMessageWriter.writeByte((byte) 1);
        localMessageWriter.writeUTF(this.name);
        localMessageWriter.writeInt(count);
    }

    return localMessageWriter;
  }

  /**
   * Record layout: a type byte, one ignored byte, then a body that HeroData.readRecord parses.
   * Record types 2 to 5 pass 0 to 3 to it, and type 1 is money (one skipped byte, then the int
   * amount). Read errors are swallowed, so unknown types and failures before an item exists give
   * null.
   */
  public static final GameItem fromBytes(byte[] bytes) {
    DataInputStream localDataInputStream = new DataInputStream(
        new ByteArrayInputStream(bytes));
    GameItem gameItem = null;
    try {
      byte type = localDataInputStream.readByte();
      localDataInputStream.readByte();
      switch (type) {
        case 2:
          gameItem = HeroData.readRecord(localDataInputStream, (byte) 0);
          // The trailing description is optional: running out of bytes leaves it null. An empty
          // one gets placeholder text, so getDescription never requests it.
          try {
            gameItem.description = localDataInputStream.readUTF();
            if (gameItem.description.equals(""))
              gameItem.description = "暂无说明信息";
          } catch (Exception _ex) {
          }
          break;
        case 3:
          gameItem = HeroData.readRecord(localDataInputStream, (byte) 1);
          try {
            gameItem.description = localDataInputStream.readUTF();
            if (gameItem.description.equals(""))
              gameItem.description = "暂无说明信息";
          } catch (Exception _ex) {
          }
          break;
        case 4:
          gameItem = HeroData.readRecord(localDataInputStream, (byte) 2);
          try {
            gameItem.description = localDataInputStream.readUTF();
            if (gameItem.description.equals(""))
              gameItem.description = "暂无说明信息";
          } catch (Exception _ex) {
          }
          break;
        case 5:
          // Type 5 records carry no description.
          gameItem = HeroData.readRecord(localDataInputStream, (byte) 3);
          break;
        case 1:
          localDataInputStream.readByte();
          (gameItem = new GameItem((byte) 99)).sellPrice = localDataInputStream
              .readInt();
      }
    } catch (Exception _ex) {
    } finally {
      try {
        localDataInputStream.close();
      } catch (Exception _ex) {
      }
    }
    return gameItem;
  }

  /**
   * True when usable and bit 0 of usageFlags are both set, or for a kind-0 item with a loaded
   * template, bit 0 set and the hero at or above requiredLevel.
   */
  public final boolean canUse() {
    if ((this.usable) && ((this.usageFlags & 1) != 0))
      return true;
    if ((this.kind == 0)
        && (GameState.hero.stats.level >= this.requiredLevel)
        && (this.template != null) && ((this.usageFlags & 1) != 0)) {
      return true;
    }
    return false;
  }

  /**
   * Maps request id to item for outstanding description requests; requestDescription fills it and
   * removePending drains it.
   */
  public static Hashtable pendingItems = new Hashtable();

  /**
   * The server's item message 33 (pushed on entering the world, and the answer to an item
   * operation toPacket sends): byte n, then n item records (byte[] each, as fromBytes reads them).
   * Each record replaces the held item it equals in the hero's list of its kind; a count of 0
   * removes it (the last one used up); money records (kind 99) are not held.
   */
  public static final void applyHeld(PlayerInfo hero, MessageWriter message) {
    int n = message.readByte();
    for (int i = 0; i < n; i++) {
      GameItem item = fromBytes(message.readBytes());
      if (item == null || item.kind == 99)
        continue;
      Vector list = hero.listOf(item.kind);
      list.removeElement(hero.findEquipped(item));
      // Negative counts are dropped as well.
      if (item.count > 0)
        list.addElement(item);
    }
  }

  /**
   * Returns null when the id is unknown or already taken.
   */
  public static final GameItem removePending(int requestId) {
    return (GameItem) pendingItems.remove(new Integer(requestId));
  }

  /**
   * invalid marks equipment the hero can't use whose slot holds the same variant; such items get
   * the warning color on the name and type line. Lines follow in a fixed order: name, slot and
   * bind state, type, durability, base values, bonuses, level, set, expiry and price. A closing
   * warning follows when the item is unusable, with one text if the same variant is in the slot
   * and another otherwise.
   */
  public final void appendTooltip(StringBuffer buffer, boolean showSellPrice) {
    int invalid;
    if ((invalid = !Formulas.isUsable(
        GameState.hero.stats.school,
        GameState.hero.stats.level, this)
        && ((GameState.hero.stats.slots[this.slot]).variant == this.variant) ? 1
        : 0) != 0) {
      buffer.append("<c" + Integer.toHexString(16711680) + ">");
    }
    else {
      buffer.append("<c"
          + Integer.toHexString(getColor(false)) + ">");
    }
    buffer.append(getDisplayName(true, -1));
    buffer.append("</c>");
    buffer.append("\n" + slotNames[this.slot]);
    buffer.append(this.bound ? "     已绑定" : "     未绑定");
    String typeLine;
    // Only slot 7 counts as a weapon. Attribute 127 indexes weaponTypeNames and 124 indexes
    // armorTypeNames, so their values must stay inside those arrays; a missing attribute gives
    // index 0.
    if (this.slot != 7)
      typeLine = "护具类型   " + armorTypeNames[getAttribute((byte) 124)];
    else
      typeLine = "武器类型   " + weaponTypeNames[getAttribute((byte) 127)];
    if (invalid != 0)
      buffer.append("\n<c" + Integer.toHexString(16711680) + ">");
    else {
      buffer.append("\n");
    }
    buffer.append(typeLine);
    if (invalid != 0)
      buffer.append("</c>");
    if (this.maxDurability > 0) {
      if (this.durability <= 0)
        buffer.append("\n<c" + Integer.toHexString(16711680) + ">");
      else {
        buffer.append("\n");
      }
      buffer.append("耐久:" + this.durability + "/" + this.maxDurability);
      if (this.durability <= 0) {
        buffer.append("</c>");
      }
    }
    // Weapons show ranges built from the attribute pairs 122-121 and 126-125, each only when its
    // first value is positive. Other slots show attribute 120 when it is positive.
    if (this.slot == 7) {
      if (getAttribute((byte) 122) > 0)
        buffer.append("\n物攻:" + getAttribute((byte) 122) + "-"
            + getAttribute((byte) 121));
      if (getAttribute((byte) 126) > 0)
        buffer.append("\n法攻:" + getAttribute((byte) 126) + "-"
            + getAttribute((byte) 125));
    }
    else if (getAttribute((byte) 120) > 0) {
      buffer.append("\n防御:" + getAttribute((byte) 120));
    }

    if (this.attributes != null) {
      // bonus attributes (keys below 120) are listed two per line
      int count = 0;
      // Trace with bonus keys a, b and c: a opens a colored span on a new line and ends with a
      // space, and b adds a space and closes it. c opens another span, which the odd-count check
      // below closes. Negative values print with their own minus sign.
      for (int i = 0; i < this.attributes.length; i++) {
        if (this.attributes[i][0] < 120) {
          if (count % 2 == 0) {
            buffer.append("\n<c" + Integer.toHexString(47872) + ">");
          }
          else {
            buffer.append(" ");
          }
          // attributeLabels is indexed by the key, so each bonus key must be a valid index there.
          buffer.append(HeroData.attributeLabels[this.attributes[i][0]]);
          if (this.attributes[i][1] >= 0)
            buffer.append("+" + this.attributes[i][1]);
          else if (this.attributes[i][1] < 0) {
            buffer.append(String.valueOf(this.attributes[i][1]));
          }
          if (count % 2 == 0)
            buffer.append(" ");
          else {
            buffer.append("</c>");
          }
          count++;
        }
      }
      if (count % 2 != 0) {
        buffer.append("</c>");
      }
    }
    // The level line is highlighted while the hero's level is below requiredLevel.
    if (this.requiredLevel > GameState.hero.stats.level)
      buffer.append("\n<c" + Integer.toHexString(16711680) + ">");
    else {
      buffer.append("\n");
    }
    buffer.append("需要等级:" + this.requiredLevel);
    if (this.requiredLevel > GameState.hero.stats.level) {
      buffer.append("</c>");
    }
    if (this.setName.length() > 0) {
      // Counts the hero's equipped items that share this set name, this item included when it is
      // worn; every slot entry must be non-null.
      GameItem[] equipped = GameState.hero.stats.slots;
      int count = 0;
      for (int i = 0; i < equipped.length; i++) {
        if (equipped[i].setName.equals(this.setName))
          count++;
      }
      // insert the number of equipped set pieces after the last '('
      String setName = this.setName;
      int leftParen;
      // Example: set name "X(5)" with 2 matching pieces becomes "X(2/5)".
      if ((leftParen = this.setName.lastIndexOf('(')) >= -1) {
        setName = this.setName.substring(0, leftParen + 1) + count + "/"
            + this.setName.substring(leftParen + 1);
      }
      buffer.append("\n<c" + Integer.toHexString(this.colorCode) + ">"
          + setName + "</c>");
    }
    if (hasExpiry()) {
      if (this.expireDays > 0)
        buffer.append("\n<c" + Integer.toHexString(47872) + ">");
      else {
        buffer.append("\n<c" + Integer.toHexString(16711680) + ">");
      }
      buffer.append(getExpiryText());
      buffer.append("</c>");
    }
    if (showSellPrice)
      buffer.append("\n售价:" + Formulas.formatPrice(this.sellPrice));
    if (!Formulas.isUsable(
        GameState.hero.stats.school,
        GameState.hero.stats.level, this))
      if ((GameState.hero.stats.slots[this.slot]).variant == this.variant)
        buffer.append("\n<c" + Integer.toHexString(16711680) + ">失效</c>");
      else
        buffer.append("\n<c"
            + Integer.toHexString(16711680) + ">条件不足</c>");
  }

  /**
   * Any nonzero day count, positive or negative, counts as an expiry.
   */
  public final boolean hasExpiry() {
    if (this.expireDays != 0)
      return true;
    return false;
  }

  /**
   * Positive days give the remaining-time text and -1 gives the expired text; other values give
   * null.
   */
  public final String getExpiryText() {
    if (this.expireDays > 0)
      return "剩余时间：" + this.expireDays + "天";
    if (this.expireDays == -1) {
      return "已经过期";
    }
    return null;
  }

  /**
   * Only kind 0 does anything, and its template must already be set, as getDescription does.
   * Stamina gain is scaled when stat 36 is positive: tmp = gain * stat / 100, then tmp minus
   * whatever getTotalStat(36, tmp) adds above tmp. Example: gain 200 with stat 50 gives tmp 100.
   * Each use costs one count, and at zero the item leaves its list and shortcutItems.
   */
  public final void use() {
    if (this.kind == 0) {
      if (this.template.staminaGain != 0) {
        int value = this.template.staminaGain;
        if (GameState.hero.stats.getStat(36) > 0) {
          int tmp;
          value = (tmp = value * GameState.hero.stats.getStat(36) / 100)
              - (GameState.hero.stats.getTotalStat(36, tmp) - tmp);
        }
        GameState.hero.stats.addStamina(value);
      }

      if (this.template.innerPowerGain != 0)
        GameState.hero.stats.addInnerPower(this.template.innerPowerGain);
      this.count = (short) (this.count - 1);
      if (this.count <= 0) {
        GameState.hero.stats.listOf(this.kind).removeElement(this);
        GameState.hero.stats.shortcutItems.removeElement(this);
      }
    }
  }
}
