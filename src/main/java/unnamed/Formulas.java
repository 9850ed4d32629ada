/*
 * Collects the static helpers the game UI shares: reading and writing big-endian integers, reading
 * length-prefixed strings, item usability and stat checks, number formatting, markup text wrapping
 * and drawing, painting of panels and dialogs, and touch handling. Text with "$n digits" number
 * tokens and <cRRGGBB> color tags flows from wrapFormattedText or splitNumericTokens into
 * drawInlineText, which hands each number to drawNumberSuffixed and drawGlyphString. Passing a
 * null Graphics to these drawing methods only measures the width and paints nothing. Drawing
 * methods register hit rectangles with addTouchRegion between initTouchRegions and
 * buildTouchRegions. The pointer handlers then map presses and releases onto those codes, setting
 * bits in GameState.eventFlags or leaving a code for takePendingCode.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class Formulas {
	/**
	 * Big-endian, high byte first: bytes 0x01 0x02 give 258. Masking each byte with 0xFF stops
	 * sign extension of the low byte, and the final cast to short makes 0xFF 0xFF read as -1.
	 */
	public static final short readShort(byte[] data, int offset) {
		return (short) (((data[offset] & 0xFF) << 8) | ((data[offset + 1] & 0xFF)));
	}

	/**
	 * Writes the high byte first, the same order readShort reads, so a value written here reads
	 * back unchanged.
	 */
	public static final void writeShort(byte[] data, int offset, short value) {
		data[offset] = (byte) ((value >> 8) & 0xFF);
		data[offset + 1] = (byte) (value & 0xFF);
	}

	/**
	 * Big-endian over four bytes: 00 00 01 00 gives 256. A set high bit in the first byte gives a
	 * negative result.
	 */
	public static final int readInt(byte[] data, int offset) {
		return (((data[offset] & 0xFF) << 24) | ((data[offset + 1] & 0xFF) << 16) | ((data[offset + 2] & 0xFF) << 8) | (data[offset + 3] & 0xFF));
	}

	public static final void writeInt(byte[] data, int offset, int value) {
		data[offset] = (byte) ((value >> 24) & 0xFF);
		data[offset + 1] = (byte) ((value >> 16) & 0xFF);
		data[offset + 2] = (byte) ((value >> 8) & 0xFF);
		data[offset + 3] = (byte) (value & 0xFF);
	}

	// Length is one byte, or two bytes when the high bit of the first is set.
	public static final String readString(DataInputStream stream) throws IOException {
		int length;
		// readByte is signed, so a first byte with the high bit set comes back negative, and
		// masking with 0x7F strips that flag. Bytes 0x81 0x02 give (1 << 8) + 2 = 258 characters,
		// a lone 0x05 gives 5, and the largest length is 32767. Each character is then read as two
		// bytes by readChar.
		if (((length = stream.readByte()) & 0x80) != 0) length = ((length & 0x7F) << 8) + (stream.readByte() & 0xFF);
		char[] chars = new char[length];
		for (int i = 0; i < length; i++)
			chars[i] = stream.readChar();
		return new String(chars);
	}

	/**
	 * Indexed by class index 0 to 2, in the same order as classNames. canCastSkill tests bit (1 <<
	 * attribute 124) of an item outside slot 7 against this mask: row 0 accepts attribute values
	 * 0, 1 and 2, row 1 accepts 0 and 1, and row 2 accepts only 0.
	 */
	public static final int classStatMasks[] = {
			(1 << 0) | (1 << 1) | (1 << 2), (1 << 0) | (1 << 1), (1 << 0)};
	/**
	 * Counterpart used for slot 7 items and attribute 127: row 0 accepts 0, 1 and 2, row 1 accepts
	 * 0 and 2, and row 2 accepts 0 and 3.
	 */
	public static final int classStatMasksAlt[] = {
			(1 << 0) | (1 << 1) | (1 << 2), (1 << 0) | (1 << 2), (1 << 0) | (1 << 3)};

	/**
	 * Palette of drawBar and drawColoredBar: entries 0 to 3 color the four top lines, entries 1
	 * and 0 the two bottom lines, and entry 4 is the default fill. The array is public and not
	 * final, so changing an entry recolors every bar drawn afterwards.
	 */
	public static int barColors[] = {0, 10776922, 14590792, 16373143, 14857583};
	/**
	 * Rows of {constant, multiplier}, indexed by tier, read by calcMaxInnerPower; tierCoefficientsAlt
	 * plays the same part in calcMaxStamina.
	 */
	public static int tierCoefficients[][] = {{24, 6}, {12, 8}, {0, 10}};
	public static int tierCoefficientsAlt[][] = {{0, 20}, {12, 20}, {24, 20}};

	/**
	 * Background color per row for drawStatBars. It holds five entries, so bar heights there must
	 * stay at five rows or fewer.
	 */
	public static int[] gaugeRowColors = {3214857, 7764345, 14607551, 14607551, 7764345};

	/**
	 * Indexed by the same class index as classStatMasks and classDescriptions.
	 */
	public static String[] classNames = {"侠客", "杀手", "术士"};
	public static String[] classDescriptions = {"拥有强大攻防能力的职业，肉搏为主要战斗方式；可修炼刀法、剑法、棍法等力量型武艺。",
			"身手敏捷技巧多样的职业，速度快是其最大优势；可修炼拳法、暗器、妙手术等敏捷型武艺。", "拥有强大法术攻击的职业，法术技能伤害力巨大；可修炼草药学、医术、法术、毒术等术法类武艺。"};

	/**
	 * Suffixes that formatBigNumber appends after each group of four digits: index 0 follows the
	 * second-lowest group, index 1 the third and index 2 the fourth.
	 */
	public static String[] bigNumberUnits = {"万", "亿", "兆"};


	/**
	 * Published hit table, indexed in parallel with the coordinate arrays below. setTouchRegions
	 * replaces all five arrays together under the class lock, so readers never see a mix of two
	 * frames.
	 */
	private static int[] regionCodes;

	private static short[] regionX, regionY, regionWidth, regionHeight;

	/**
	 * Builder for the frame being drawn, holding {code, x, y, width, height} arrays.
	 * buildTouchRegions sets it to null, so addTouchRegion only works after initTouchRegions has
	 * run again.
	 */
	private static Vector pendingRegions;

	/**
	 * True only while a press that began inside a region is held. It gates drag tracking and
	 * whether a release dispatches a code.
	 */
	private static boolean regionPressed = false;

	/**
	 * Index into the region arrays, not a code; -1 means none is under the pointer.
	 */
	private static int hoveredRegion = -1;

	/**
	 * Last released code of 32 or more, held until takePendingCode reads it; -1 means none. A
	 * newer release overwrites a code that was not yet read.
	 */
	private static int pendingCode = -1;
	/**
	 * While true, drawIconSlot registers each icon it draws under code 1000 + recordIndex and then
	 * increments recordIndex. initTouchRegions turns it off again.
	 */
	public static boolean recording;
	public static int recordIndex;

	public static int selectedItem = -1;
	public static int selectedSlot = -1;

	public static final void drawBox(Graphics graphics, int x, int y, int width, int height) {
		drawTintedBox(graphics, x, y, width, height, 0, 0);
	}

	/**
	 * Paints a filled box and four one-pixel outlines, each inset one pixel further, from a
	 * five-color palette chosen by style. Style 1 is tinted only when tint is nonzero, style 2
	 * tints the default palette, style 3 shades it, style 4 tints a third palette, and any other
	 * style uses the default unchanged.
	 */
	public static final void drawTintedBox(Graphics graphics, int x, int y, int width, int height, int style, int tint) {
		// Each call builds a fresh array, so the tinting loops below never alter colors seen by a
		// later call.
		int[] colors = {16373143, 12612645, 14853212, 14922598, 15254928};
		switch (style) {
			case 0:
				colors = new int[]{16373143, 12612645, 14853212, 14922598, 15254928};
				break;
			case 1:
				colors = new int[]{13421772, 7566195, 10526880, 11119017, 12566463};
				if (tint != 0) {
					for (int k = 0; k < colors.length; k++)
						colors[k] = Frame.tintColor(colors[k], tint);
				}
				break;
			case 2:
				for (int k = 0; k < colors.length; k++)
					colors[k] = Frame.tintColor(colors[k], tint);
				break;
			case 3:
				for (int k = 0; k < colors.length; k++)
					colors[k] = Frame.shadeColor(colors[k], tint);
				break;
			case 4:
				colors = new int[]{9959840, 2408244, 6153066, 6742899, 9496729};
				for (int k = 0; k < colors.length; k++)
					colors[k] = Frame.tintColor(colors[k], tint);
				break;
			default:
				break;
		}
		// colors[0] fills the box and colors[1] to colors[4] form the rings from outside in.
		// drawRect covers width + 1 pixels, so the outer ring extends one pixel past the fill on
		// the right and bottom.
		graphics.setColor(colors[0]);
		graphics.fillRect(x, y, width, height);
		graphics.setColor(colors[1]);
		graphics.drawRect(x, y, width, height);
		graphics.setColor(colors[2]);
		graphics.drawRect(x + 1, y + 1, width - 2, height - 2);
		graphics.setColor(colors[3]);
		graphics.drawRect(x + 2, y + 2, width - 4, height - 4);
		graphics.setColor(colors[4]);
		graphics.drawRect(x + 3, y + 3, width - 6, height - 6);
	}

	public static final boolean canCastSkill(int classIndex, int level, GameItem item) {
		// An item is rejected when it is null, empty (kind -1), above the given level, has no
		// durability left, or has a negative expireDays.
		if (item == null || item.kind == -1 || item.requiredLevel > level || item.durability <= 0 || item.expireDays < 0) return false;
		if (item.slot == 7) {
			int mask;
			// Example: classIndex 1 and attribute 127 equal to 2 gives mask 4;
			// classStatMasksAlt[1] is 5, so 4 & 5 is nonzero and the result is true. classIndex
			// must be 0 to 2 or the array index fails.
			if (((mask = 1 << item.getAttribute((byte) 127)) & classStatMasksAlt[classIndex]) != 0) return true;
			return false;
		} else {
			int mask;
			// The same test on attribute 124 for non-slot-7 items: classIndex 1 with value 2 gives
			// 4 & 3 = 0, so false.
			if (((mask = 1 << item.getAttribute((byte) 124)) & classStatMasks[classIndex]) != 0) return true;
			return false;
		}
	}

	public static final boolean isUsable(int level, GameItem item) {
		// Applies the same rejection rules as canCastSkill but with no class check, so any class
		// passes.
		if (item == null || item.kind == -1 || item.requiredLevel > level || item.durability <= 0 || item.expireDays < 0) return false;
		return true;
	}

	// Splits text around "$n value" number tokens; even entries are text, odd entries are numbers.
	public static final String[] splitNumericTokens(String s) {
		int length = s.length();
		int dollarIndex, spaceIndex;
		// Returns null when there is no "$", or when the first "$" is not followed by a valid
		// "count space digits" token. drawInlineText treats null as plain text.
		if ((dollarIndex = s.indexOf("$")) != -1 && (dollarIndex == -1 || isNumericTokenAt(s, dollarIndex + 1))) {
			Vector parts = new Vector();
			String prefix = "";
			String[] split;
			if (dollarIndex > 0) prefix = s.substring(0, dollarIndex);
			if ((spaceIndex = s.indexOf(" ", dollarIndex)) - dollarIndex == 1) {
				char sign;
				if (spaceIndex + 1 < length && ((sign = s.charAt(spaceIndex + 1)) == '-' || sign == '+')) {
					prefix += sign;
					spaceIndex++;
				}
				parts.addElement(prefix);
				int k;
				for (k = spaceIndex + 1; k < s.length(); k++) {
					char digit;
					if ((digit = s.charAt(k)) < '0' || digit > '9') break;
				}
				parts.addElement(s.substring(spaceIndex + 1, k));
				if (k < s.length()) parts.addElement(s.substring(k + 1, s.length()));
			} else {
				parts.addElement(prefix);
				String countText;
				// Trace for "Cost $3 120 gold": dollarIndex is 5, spaceIndex is 7, count is 3. The
				// parts become "Cost ", then "120", then the rest " gold".
				int count = Integer.parseInt(countText = s.substring(dollarIndex + 1, spaceIndex));
				parts.addElement(s.substring(spaceIndex + 1, spaceIndex + 1 + count));
				String rest;
				// The remainder is added only when non-empty, so a token at the end of the string
				// leaves a two-element array ending in a number.
				if ((rest = s.substring(spaceIndex + 1 + count)).length() > 0) parts.addElement(rest);
			}
			split = new String[parts.size()];
			parts.copyInto(split);
			String[] nested;
			// Only the last element is scanned again. Any further tokens it holds replace that
			// element, so even indexes stay text and odd indexes stay numbers across the merged
			// array.
			if ((nested = splitNumericTokens(split[split.length - 1])) == null) return split;
			String[] merged = new String[split.length + nested.length - 1];
			System.arraycopy(split, 0, merged, 0, split.length);
			System.arraycopy(nested, 0, merged, split.length - 1, nested.length);
			return merged;
		} else return null;
	}

	/**
	 * start is the index just after "$". The digits up to the next space give a count n, and the n
	 * characters after that space must parse as an int. "$3 120" passes. "$3 12" fails because the
	 * substring runs past the end and the exception is caught.
	 */
	public static final boolean isNumericTokenAt(String s, int start) {
		int spaceIndex;
		if ((spaceIndex = s.substring(start).indexOf(" ")) == -1) return false;
		try {
			Integer.parseInt(s.substring(start + spaceIndex + 1, start + spaceIndex + Integer.parseInt(s.substring(start, start + spaceIndex)) + 1));
		} catch (Exception ex) {
			return false;
		}
		return true;
	}

	public static final int drawTextBlock(Graphics graphics, String s, int x, int y, int color, boolean shadow) {
		Vector lines;
		// maxWidth of 100000 means that, in practice, only newlines and markup split the text into
		// entries.
		int size = (lines = wrapFormattedText(s, 100000, Display2.font)).size();
		for (int k = 0; k < size; k++) {
			Object[] entry = (Object[]) lines.elementAt(k);
			int rowColor = color;
			if (entry[1] != null) rowColor = (Integer) entry[1];
			// Ignores each entry's line index and x offset: every entry is drawn on row y,
			// starting where the previous one ended, and the returned value is the end x. With a
			// null Graphics nothing is painted, which drawOptionMenu and drawClippedText use to
			// measure text.
			x = drawInlineText(graphics, (String) entry[2], x, y, Graphics.LEFT | Graphics.TOP, rowColor, shadow, true);
		}
		return x;
	}

	/**
	 * Draws one string per row, lineHeight apart. Each row goes through drawTextBlock, so color
	 * tags and number tokens still work.
	 */
	public static final void drawTextLines(Graphics graphics, String lines[], int x, int y, int color, boolean shadow) {
		for (String s : lines) {
			drawTextBlock(graphics, s, x, y, color, shadow);
			y += Display2.lineSpacing;
		}
	}

	/**
	 * Returns the x just past the last thing drawn. Text parts add their font width plus 2 and
	 * number parts add the glyph width plus a 2-pixel gap, so callers can chain further drawing
	 * from the result.
	 */
	public static final int drawInlineText(Graphics graphics, String s, int x, int y, int anchor, int color, boolean shadow, boolean wrap) {
		int cursorX = x;
		String[] parts = splitNumericTokens(s);
		// A zero color with shadow is drawn as 0xFFFFFF instead.
		if (color == 0 && shadow) color = 0xFFFFFF;
		if (parts == null) {
			if (graphics != null) {
				if (shadow) GameState.drawTextBox(graphics, s, x, y, anchor, color);
				else {
					graphics.setColor(color);
					graphics.drawString(s, x, y, anchor);
				}
			}
			cursorX += Display2.font.stringWidth(s);
		} else for (int p = 0; p < parts.length; p++) {
			if (p % 2 == 0) {
				if (graphics != null) {
					if (shadow) GameState.drawTextBox(graphics, parts[p], cursorX, y, anchor, color);
					else {
						graphics.setColor(color);
						graphics.drawString(parts[p], cursorX, y, anchor);
					}
				}
				// Example: a text part 30 pixels wide moves the cursor from x to x + 32 before the
				// next part.
				cursorX += Display2.font.stringWidth(parts[p]) + 2;
			} else {
				// Numbers are drawn with the digit glyphs, vertically centered on half the line
				// height using anchor LEFT|VCENTER (4|2). drawNumberSuffixed already counts a
				// 2-pixel margin, so a 20-pixel glyph run advances the cursor by 22 + 2 = 24.
				cursorX += drawNumberSuffixed(graphics, Integer.parseInt(parts[p]), cursorX, y + (Display2.lineSpacing >> 1), 4, 2, wrap) + 2;
			}
		}
		return cursorX;
	}


	/**
	 * Lays out a popup list and returns its panel height. items may mix Strings (one row each,
	 * touchable when prefixed "|" or "&"), GameItems (touchable rows) and Object[] {groupId,
	 * color, text, x offset} entries, where consecutive entries with one id share a row. colors
	 * maps an Integer index to a row color, frame is an optional sprite at the left, and flags
	 * bits 1, 2 and 4 add bottom icons.
	 */
	public static final int drawOptionMenu(Graphics graphics, int x, int y, Object[] items, Hashtable colors, Frame frame, int flags) {
		int maxWidth = 0;
		int rowCount = 0;
		int lastGroup = -1;
		// The first pass only measures, to find the widest row and the number of rows.
		for (int k = 0; k < items.length; k++)
			if (items[k] instanceof String) {
				int width;
				// A String is measured with its leading "|" or "&" marker still included.
				if ((width = drawTextBlock(null, (String) items[k], 0, 0, 0, true)) > maxWidth) maxWidth = width;
				rowCount++;
			} else if (items[k] instanceof GameItem) {
				GameItem entryItem = (GameItem) items[k];
				// An item row's width is its display name plus, for kind 1, the task progress
				// text, and for bindType 2, the width of the "[拾绑]" tag.
				int itemWidth = Display2.font.stringWidth(entryItem.getDisplayName(true, GameState.screenWidth));
				if (entryItem.kind == 1) itemWidth += Display2.font.stringWidth(GameState.formatTaskProgress(entryItem));
				if (entryItem.bindType == 2) itemWidth += Display2.font.stringWidth("[拾绑]");
				if (itemWidth > maxWidth) maxWidth = itemWidth;
				rowCount++;
			} else if (items[k] instanceof Object[]) {
				Object[] group;
				int groupWidth;
				// A group's width is its x offset group[3] plus the measured label width.
				if ((groupWidth = ((Integer) (group = (Object[]) items[k])[3]).intValue() + drawTextBlock(null, (String) group[2], 0, 0, 0, true)) > maxWidth) maxWidth = groupWidth;
				int groupId = (Integer) group[0];
				// A group adds a row only when it is the first group or its id is higher than the
				// previous id.
				if (lastGroup == -1 || groupId > lastGroup) rowCount++;
				lastGroup = groupId;
			}
		int textWidth = maxWidth;
		if (frame != null) maxWidth += frame.getWidth(0) + 4;
		// The box is kept 8 pixels narrower than the screen. On a 240-pixel screen maxWidth caps
		// at 232, and textWidth, the width of touch rows, shrinks by the same amount.
		if (maxWidth > GameState.screenWidth - 8) {
			maxWidth = GameState.screenWidth - 8;
			if (frame != null) textWidth = maxWidth - frame.getWidth(0) - 4;
			else textWidth = maxWidth;
		}
		int boxWidth = maxWidth + 8;
		// The extra 2 + 2 pixels are margins above the first row and below the last.
		int boxHeight = rowCount * Display2.lineHeight + 2 + 2;
		int frameOffsetY = 0;
		if (frame != null) {
			// With a frame, the height grows one whole row at a time until the frame height, the
			// icon sprite height and two 2-pixel gaps fit. Example: rows of 16 pixels with a
			// 30-pixel frame and a 10-pixel icon grow a 20-pixel box to 52.
			if (frame.getHeight(0) + 2 + Display2.getIconSprite().getHeight(0) + 2 > boxHeight) for (; frame.getHeight(0) + 2 + Display2.getIconSprite().getHeight(0) + 2 > boxHeight; boxHeight += Display2.lineHeight)
				;
			frameOffsetY = boxHeight >> 1;
		}
		// Any flag reserves a strip at the bottom for the icons: the icon height plus 3.
		if (flags != 0) boxHeight += Display2.getIconSprite().getHeight(0) + 3;
		if (boxWidth > GameState.screenWidth) boxWidth = GameState.screenWidth;
		if (boxHeight > GameState.screenHeight) boxHeight = GameState.screenHeight;
		// x == -2 asks for a centered box at least GameState.minWidth wide, then falls through to
		// the centering below.
		if (x == -2) {
			x = -1;
			if (boxWidth < GameState.minWidth) boxWidth = GameState.minWidth;
		}
		if (x == -1) x = GameState.screenWidth - boxWidth >> 1;
		// y == -1 centers vertically and then lifts the box 20 pixels when the centered top is
		// below 60. A 100-pixel box on a 320-pixel screen centers at 110 and is drawn at 90.
		if (y == -1) if ((y = GameState.screenHeight - boxHeight >> 1) > 60) y -= 20;
		if (y < 0) y = 0;
		int boxX = x;
		int boxY = y;
		int panelWidth = boxWidth;
		int panelHeight = boxHeight;
		Display2.drawPanel(graphics, 0, x, y, boxWidth, boxHeight, true, 0, (byte) 3);
		x += 4;
		y++;

		int lastType = -1;
		int groupRow = 0;
		int headerCount = 0;
		// The second pass draws the rows. groupRow counts the rows used so far, and headerCount
		// numbers the touchable rows, which get codes 2000, 2001 and so on in drawing order.
		for (int k = 0; k < items.length; k++) {
			int color;
			if (colors != null) {
				Integer mapped;
				// An index missing from colors, or a null map, gives color 0.
				if ((mapped = (Integer) colors.get(new Integer(k))) == null) color = 0;
				else color = mapped.intValue();
			} else color = 0;
			graphics.setColor(color);
			graphics.setFont(Display2.font);
			int itemX = x;
			if (frame != null) itemX += frame.getWidth(0) + 2;
			int itemY = y + 2 + groupRow * Display2.lineHeight;
			if (items[k] instanceof String) {
				String text;
				// Both markers are stripped before drawing and make the row touchable. "&" also
				// paints a rounded highlight behind the row.
				if ((text = (String) items[k]).startsWith("|")) {
					text = text.substring(1);
					addTouchRegion(2000 + headerCount, itemX, itemY, textWidth, Display2.lineHeight);
					headerCount++;
				} else if (text.startsWith("&")) {
					text = text.substring(1);
					addTouchRegion(2000 + headerCount, itemX, itemY, textWidth, Display2.lineHeight);
					headerCount++;
					graphics.setColor(14590792);
					graphics.fillRoundRect(itemX, itemY, textWidth, Display2.lineHeight, 5, 5);
				}
				// String rows are shadowed whenever their color is neither 0 nor 255.
				drawTextBlock(graphics, text, itemX, itemY, color, color != 0 && color != 255);
				lastType = -1;
				groupRow++;
			} else if (items[k] instanceof Object[]) {
				Object[] group;
				int groupId = (Integer) (group = (Object[]) items[k])[0];
				// A change of group id moves the following groups down a row. Entries with the
				// same id stay on one row, placed by their own x offsets.
				if (lastType == -1) lastType = groupId;
				else if (groupId != lastType) {
					groupRow++;
					itemY += Display2.lineHeight;
					lastType = groupId;
				}
				int groupColor = color;
				if (group[1] != null) groupColor = (Integer) group[1];
				int labelX = itemX + ((Integer) group[3]).intValue();
				// Group text is shadowed only when its color equals one of the two listed values.
				boolean shadow = groupColor == 16777215 || groupColor == 12632256;
				drawInlineText(graphics, (String) group[2], labelX, itemY, Graphics.LEFT | Graphics.TOP, groupColor, shadow, true);
			} else if (items[k] instanceof GameItem) {
				addTouchRegion(2000 + headerCount, itemX, itemY, textWidth, Display2.lineHeight);
				headerCount++;
				GameItem entryItem = (GameItem) items[k];
				boolean plain = true;
				// A stack with count 1 is drawn with plain set to false; any other count keeps
				// plain true.
				if (entryItem.count == 1) plain = false;
				if (entryItem.kind == 1) GameState.drawTextBox(graphics, entryItem.getDisplayName(plain, boxWidth) + GameState.formatTaskProgress(entryItem), itemX, itemY, Graphics.LEFT | Graphics.TOP, entryItem.getColor(false));
				else entryItem.draw(graphics, itemX, itemY, plain, false, boxWidth, false, 2);
				groupRow++;
			}
		}
		// The frame is drawn vertically centered on half the box height computed during layout, at
		// the left padding.
		if (frame != null) frame.drawFrame(graphics, 0, x, y + frameOffsetY, Graphics.LEFT | Graphics.VCENTER);
		int iconW = Display2.getIconSprite().getWidth(0);
		int iconH = Display2.getIconSprite().getHeight(0);
		int bottomY = boxY + panelHeight - Display2.getIconSprite().getHeight(0) - 1;
		if (flags != 0) {
			graphics.setColor(0);
			graphics.drawLine(boxX, bottomY - 2, boxX + panelWidth - 1, bottomY - 2);
		}
		if ((flags & 1) != 0) {
			int iconX = boxX + 2;
			Display2.drawIcon(graphics, (byte) 0, iconX, bottomY);
			// Bit 1 draws icon 0 at the bottom left and registers code 9, the same code as the
			// left soft key in drawSoftKeys. Each icon's hit area is padded 5 pixels on every
			// side.
			addTouchRegion(9, iconX - 5, bottomY - 5, iconW + 10, iconH + 10);
		}
		if ((flags & 4) != 0) {
			int iconX = boxX + 2;
			Display2.drawIcon(graphics, (byte) 5, iconX, bottomY - 1);
			// Bit 4 uses the same bottom-left position as bit 1, with icon 5 and code 4.
			addTouchRegion(4, iconX - 5, bottomY - 5, iconW + 10, iconH + 10);
		}
		if ((flags & 2) != 0) {
			int iconX = boxX + panelWidth - Display2.getIconSprite().getWidth(0) - 3;
			Display2.drawIcon(graphics, (byte) 1, iconX, bottomY);
			// Bit 2 draws icon 1 at the bottom right and registers code 10, the same code as the
			// right soft key.
			addTouchRegion(10, iconX - 5, bottomY - 5, iconW + 10, iconH + 10);
		}
		// When no row is touchable, the whole panel, less the icon strip when flags are set,
		// becomes code 4. Regions added earlier win in findTouchRegion, so the icon areas still
		// take precedence.
		if (headerCount == 0) if (flags != 0) addTouchRegion(4, boxX, boxY, panelWidth, panelHeight - Display2.getIconSprite().getHeight(0) - 3);
		else addTouchRegion(4, boxX, boxY, panelWidth, panelHeight);
		return panelHeight;
	}

	public static final void drawBlinkingCursor(Graphics graphics, int x, int y, int anchor) {
		// On a ten-tick cycle of GameState.frameTime, the cursor sits at y for ticks 0 to 4 and
		// two pixels lower for ticks 5 to 9, which makes it bob.
		if (GameState.frameTime % 10L < 5L) {
			GameState.iconAtlas.drawFrame(graphics, 4, x, y, anchor);
			return;
		}
		if (GameState.frameTime % 10L <= 9L) GameState.iconAtlas.drawFrame(graphics, 4, x, y + 2, anchor);
	}

	/**
	 * Paints a bordered panel with corner sprites, side edges tiled with sprites, and ornaments
	 * chosen by style. Here, as elsewhere in this class, horizontal sizes of iconAtlas frames are
	 * read with getHeight and vertical sizes with getWidth.
	 */
	public static final void drawPanelFrame(Graphics graphics, int x, int y, int width, int height, int style) {
		graphics.setColor(16373143);
		graphics.fillRect(x, y + 6, width, height - 12);
		graphics.setColor(12612645);
		graphics.drawRect(x, y + 7, width, height - 14);
		graphics.setColor(14853212);
		graphics.drawRect(x, y + 8, width, height - 16);
		graphics.setColor(14922598);
		graphics.drawRect(x, y + 9, width, height - 18);
		graphics.setColor(15254928);
		graphics.drawRect(x, y + 10, width, height - 20);
		graphics.setColor(16777215);
		graphics.drawLine(x + 9, y + 6, x + width - 9, y + 6);
		graphics.drawLine(x + 9, y + height - 6, x + width - 10, y + height - 6);
		GameState.iconAtlas.drawFrame(graphics, 41, x, y, Graphics.TOP | Graphics.LEFT);
		GameState.iconAtlas.drawFrame(graphics, 42, x, y + height - 14, Graphics.TOP | Graphics.LEFT);
		GameState.iconAtlas.drawFrame(graphics, 11, x + width - 10, y, Graphics.TOP | Graphics.LEFT);
		GameState.iconAtlas.drawFrame(graphics, 40, x + width - 10, y + height - 14, Graphics.TOP | Graphics.LEFT);
		// The sides are tiled from below the top corner at a step of one edge tile height, with
		// (height - 2 × corner) / tile + 1 tiles. A height of 100, a corner of 10 and a tile of 16
		// give 6 tiles per side.
		for (int k = 0; k < (height - (GameState.iconAtlas.getWidth(11) << 1)) / GameState.iconAtlas.getWidth(43) + 1; k++) {
			GameState.iconAtlas.drawFrame(graphics, 44, x, y + GameState.iconAtlas.getWidth(11) + k * GameState.iconAtlas.getWidth(43), Graphics.TOP | Graphics.LEFT);
			GameState.iconAtlas.drawFrame(graphics, 43, x + width - 10, y + GameState.iconAtlas.getWidth(11) + k * GameState.iconAtlas.getWidth(43), Graphics.TOP | Graphics.LEFT);
		}
		// One more tile on each side is pinned against the bottom corner, so the edge reaches it
		// even when the height is not a whole number of tiles.
		GameState.iconAtlas.drawFrame(graphics, 44, x, y + height - GameState.iconAtlas.getWidth(11) - GameState.iconAtlas.getWidth(43) + 2, Graphics.TOP | Graphics.LEFT);
		GameState.iconAtlas.drawFrame(graphics, 43, x + width - 10, y + height - GameState.iconAtlas.getWidth(11) - GameState.iconAtlas.getWidth(43) + 2, Graphics.TOP | Graphics.LEFT);
		graphics.setColor(14590792);
		graphics.drawLine(x + 9, y + 12, x + width - 10, y + 12);
		graphics.drawLine(x + 9, y + height - 12, x + width - 10, y + height - 12);
		// Style 2 places the frame 13 and frame 45 pair in all four corners, style 1 centers one
		// pair at the top and bottom, and any other style adds no ornaments.
		if (style == 2) {
			GameState.iconAtlas.drawFrame(graphics, 13, x + 9, y + 10, Graphics.TOP | Graphics.LEFT);
			GameState.iconAtlas.drawFrame(graphics, 45, x + 25, y + 10, Graphics.TOP | Graphics.LEFT);
			GameState.iconAtlas.drawFrame(graphics, 13, x + 9, y + height - 14, Graphics.TOP | Graphics.LEFT);
			GameState.iconAtlas.drawFrame(graphics, 45, x + 25, y + height - 14, Graphics.TOP | Graphics.LEFT);
			GameState.iconAtlas.drawFrame(graphics, 13, x + width - 43, y + 10, Graphics.TOP | Graphics.LEFT);
			GameState.iconAtlas.drawFrame(graphics, 45, x + width - 27, y + 10, Graphics.TOP | Graphics.LEFT);
			GameState.iconAtlas.drawFrame(graphics, 13, x + width - 43, y + height - 14, Graphics.TOP | Graphics.LEFT);
			GameState.iconAtlas.drawFrame(graphics, 45, x + width - 27, y + height - 14, Graphics.TOP | Graphics.LEFT);
			return;
		}
		if (style == 1) {
			int centerX = x + (width >> 1);
			GameState.iconAtlas.drawFrame(graphics, 13, centerX - GameState.iconAtlas.getHeight(13), y + 10, Graphics.TOP | Graphics.LEFT);
			GameState.iconAtlas.drawFrame(graphics, 45, centerX, y + 10, Graphics.TOP | Graphics.LEFT);
			GameState.iconAtlas.drawFrame(graphics, 13, centerX - GameState.iconAtlas.getHeight(13), y + height - 14, Graphics.TOP | Graphics.LEFT);
			GameState.iconAtlas.drawFrame(graphics, 45, centerX, y + height - 14, Graphics.TOP | Graphics.LEFT);
		}
	}

	// Dialog with text lines and two buttons; selected is 0 or 1 for the highlighted button.
	public static final void drawConfirmDialog(Graphics graphics, String[] lines, int[] colors, int width, int selected, String okText, String cancelText) {
		// width is the content width. The box adds a side border on each side, rows for the text
		// lines plus one for the buttons, 6 pixels of spacing, and a top and bottom border.
		int boxWidth = width + (GameState.iconAtlas.getHeight(44) << 1);
		int boxHeight = (lines.length + 1) * Display2.lineHeight + 6 + (GameState.iconAtlas.getWidth(42) << 1);
		int boxX = GameState.screenWidth - boxWidth >> 1;
		// Places the box at four ninths of the free height, slightly above center. A 140-pixel box
		// on a 320-pixel screen lands at y = 80, where exact centering would give 90.
		int boxY = (GameState.screenHeight - boxHeight << 2) / 9;
		int textX = boxX + GameState.iconAtlas.getHeight(44);
		int textY = boxY + GameState.iconAtlas.getWidth(42);
		// Both buttons take their width from okText, so cancelText is assumed to be no wider.
		int buttonWidth = Display2.font.stringWidth(okText);
		drawPanelFrame(graphics, boxX, boxY, boxWidth, boxHeight, 1);
		int lineY = textY;
		for (int k = 0; k < lines.length; k++) {
			drawTextBlock(graphics, lines[k], textX, lineY, colors == null ? 0 : colors[k], false);
			lineY += Display2.lineHeight;
		}
		// The button centers sit at 3/8 and 5/8 of the box width.
		int okX = boxX + (boxWidth * 3 >> 3) - (buttonWidth >> 1);
		int cancelX = boxX + (boxWidth * 5 >> 3) - (buttonWidth >> 1);
		int buttonY = lineY + 3;
		graphics.setColor(16777215);
		graphics.fillRoundRect(okX - 3, buttonY, buttonWidth + 6, Display2.lineHeight + 2, 5, 5);
		graphics.fillRoundRect(cancelX - 3, buttonY, buttonWidth + 6, Display2.lineHeight + 2, 5, 5);
		// The OK button registers code 2000 and the cancel button 2001, the same first two codes
		// drawOptionMenu gives its touchable rows.
		addTouchRegion(2000, okX - 3, buttonY, buttonWidth + 6, Display2.lineHeight + 2);
		addTouchRegion(2001, cancelX - 3, buttonY, buttonWidth + 6, Display2.lineHeight + 2);
		// Any other value of selected outlines neither button.
		if (selected == 0 || selected == 1) {
			graphics.setColor(16711680);
			graphics.drawRoundRect((selected == 0 ? okX : cancelX) - 3, buttonY, buttonWidth + 6, Display2.lineHeight + 2, 5, 5);
		}
		graphics.setColor(0);
		graphics.drawString(okText, okX, buttonY + 1, Graphics.TOP | Graphics.LEFT);
		graphics.drawString(cancelText, cancelX, buttonY + 2, Graphics.TOP | Graphics.LEFT);
	}

	// Cuts characters off the end until the text plus ".." fits.
	public static final String truncateText(String s, int maxWidth) {
		// Text that already fits is returned unchanged without "..". Once cutting starts, each
		// pass drops one character and measures the rest with ".." added. Example with 10-pixel
		// characters and a 50-pixel limit: "abcdefg" shortens until "abc.." fits at 50.
		int width = Display2.font.stringWidth(s);
		int truncated = 0;
		while (width > maxWidth) {
			s = s.substring(0, s.length() - 1);
			width = Display2.font.stringWidth(s + "..");
			truncated = 1;
		}
		if (truncated != 0) s = s + "..";
		return s;
	}

	public static final void drawBar(Graphics graphics, int x, int y, int width, int height) {
		// Uses barColors[4] as the fill.
		drawColoredBar(graphics, x, y, width, height, barColors[4]);
	}

	/**
	 * Four top lines use barColors[0] to [3]. The fill covers y + 4 to y + height - 3, and the
	 * last two lines use barColors[1] and [0], so height should be at least 6.
	 */
	public static final void drawColoredBar(Graphics graphics, int x, int y, int width, int height, int fillColor) {
		for (int k = 0; k <= 3; k++) {
			graphics.setColor(barColors[k]);
			graphics.drawLine(x, y + k, x + width - 1, y + k);
		}
		graphics.setColor(fillColor);
		graphics.fillRect(x, y + 4, width, height - 6);
		graphics.setColor(barColors[1]);
		graphics.drawLine(x, y + height - 2, x + width - 1, y + height - 2);
		graphics.setColor(barColors[0]);
		graphics.drawLine(x, y + height - 1, x + width - 1, y + height - 1);
	}

	public static final void drawButtonBar(Graphics graphics, int x, int y, int width, boolean highlighted) {
		drawColoredButtonBar(graphics, x, y, width, highlighted, barColors[4]);
	}

	public static final void drawColoredButtonBar(Graphics graphics, int x, int y, int width, boolean highlighted, int fillColor) {
		// Frame 73 is the left cap and frame 72 the right cap. The bar between them is the full
		// width minus both caps, with the cap's vertical size as its height.
		int capWidth = GameState.iconAtlas.getHeight(72);
		int capHeight = GameState.iconAtlas.getWidth(72);
		GameState.iconAtlas.drawFrame(graphics, 73, x, y, Graphics.TOP | Graphics.LEFT);
		drawColoredBar(graphics, x + capWidth, y, width - (capWidth << 1), capHeight, fillColor);
		GameState.iconAtlas.drawFrame(graphics, 72, x + width - capWidth, y, Graphics.TOP | Graphics.LEFT);
		if (highlighted) {
			graphics.setColor(15726343);
			// The highlight outline lies one pixel outside the button on every side.
			graphics.drawRoundRect(x - 1, y - 1, width + 1, capHeight + 1, 2, 2);
		}
	}

	/**
	 * Left cap frame 2, right cap frame 56, a bar between them, and frame 3 laid just inside the
	 * right cap. The label is centered horizontally and centered vertically within the cap height.
	 */
	public static final void drawLabeledButton(Graphics graphics, int x, int y, int width, int height, boolean selected, String label) {
		int capHeight = GameState.iconAtlas.getWidth(2);
		int capWidth = GameState.iconAtlas.getHeight(2);
		int edgeWidth = GameState.iconAtlas.getHeight(3);
		int labelWidth = Display2.font.stringWidth(label);
		GameState.iconAtlas.drawFrame(graphics, 2, x, y, Graphics.TOP | Graphics.LEFT);
		GameState.iconAtlas.drawFrame(graphics, 56, x + width - capWidth, y, Graphics.TOP | Graphics.LEFT);
		drawBar(graphics, x + capWidth, y, width - capWidth * 2, capHeight);
		GameState.iconAtlas.drawFrame(graphics, 3, x + width - capWidth - edgeWidth, y, Graphics.TOP | Graphics.LEFT);
		if (selected) {
			graphics.setColor(16640638);
			graphics.drawRoundRect(x - 1, y - 1, width + 1, capHeight + 1, 2, 2);
			// A selected button draws its label through GameState.drawTextBox in the highlight
			// color. An unselected one uses a plain drawString.
			GameState.drawTextBox(graphics, label, x + (width - labelWidth >> 1), y + (capHeight - Display2.lineHeight >> 1) + 1, Graphics.TOP | Graphics.LEFT, 16640638);
			return;
		}
		graphics.setColor(5377319);
		graphics.drawString(label, x + (width - labelWidth >> 1), y + (capHeight - Display2.lineHeight >> 1) + 1, Graphics.TOP | Graphics.LEFT);
	}

	public static final void runPendingTask() {
		if (Display2.pendingTask != null) {
			// The field is cleared before execute runs, so a task that schedules another one does
			// not have it wiped, and a task runs at most once per scheduling.
			Task task = Display2.pendingTask;
			Display2.pendingTask = null;
			task.execute();
		}
	}

	/**
	 * The left key (frame 36) registers code 9 and the right key (frame 37) code 10, each padded 2
	 * pixels, so they raise the same event bits as drawOptionMenu's flag icons.
	 */
	public static final void drawSoftKeys(Graphics graphics, boolean showLeft, boolean showRight) {
		int keyWidth = GameState.iconAtlas.getHeight(36);
		int keyHeight = GameState.iconAtlas.getWidth(36);
		int rightX = GameState.screenWidth - 2 - keyWidth;
		int keyY = GameState.screenHeight - 2 - keyHeight;
		if (showLeft) {
			GameState.iconAtlas.drawFrame(graphics, 36, 2, keyY, Graphics.TOP | Graphics.LEFT);
			addTouchRegion(9, 0, keyY - 2, keyWidth + 4, keyHeight + 4);
		}
		if (showRight) {
			GameState.iconAtlas.drawFrame(graphics, 37, rightX, keyY, Graphics.TOP | Graphics.LEFT);
			addTouchRegion(10, rightX - 2, keyY - 2, keyWidth + 4, keyHeight + 4);
		}
	}

	// Draws text clipped to the box; overlong text scrolls back and forth when scroll is set.
	public static final void drawClippedText(Graphics graphics, String s, int x, int y, int width, int height, boolean scroll, boolean centered, int color, boolean shadow) {
		if (s == null) return;
		// The caller's clip is saved here and restored at the end, so the narrowed clip never
		// leaks into later drawing.
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipWidth = graphics.getClipWidth();
		int clipHeight = graphics.getClipHeight();
		graphics.setClip(x, y, width, height);
		// Measured with shadow on; the null Graphics means nothing is painted yet.
		int textWidth = drawTextBlock(null, s, 0, 0, 0, true);
		graphics.setColor(color);
		// The scroll state lives in GameState and is shared by every call, and each call moves the
		// text by one step. It slides left until its right end is 10 pixels inside the box, then
		// back until its left end is 10 pixels right of the box start, then reverses again.
		if (textWidth > width && scroll) {
			drawInlineText(graphics, s, x + GameState.textScrollOffset, y, Graphics.TOP | Graphics.LEFT, color, shadow, false);
			if (GameState.scrollStep == 0) GameState.scrollStep = 1;
			if (GameState.textScrollOffset + textWidth + 10 < width) GameState.scrollStep = -1;
			else if (GameState.textScrollOffset > 10) GameState.scrollStep = 1;
			GameState.textScrollOffset -= GameState.scrollStep;
		} else if (textWidth <= width && centered) drawInlineText(graphics, s, x + (width - textWidth >> 1), y, Graphics.TOP | Graphics.LEFT, color, shadow, false);
		else drawInlineText(graphics, s, x, y, Graphics.TOP | Graphics.LEFT, color, shadow, false);
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	// Draws the value with the number glyphs and a "j" suffix; returns the width used.
	public static final int drawNumberSuffixed(Graphics graphics, int value, int x, int y, int align, int anchor, boolean wrap) {
		String s;
		// The first call, with a null Graphics, only measures. The value is formatted with
		// formatBigNumber at its default nine-character limit and gets a "j" suffix: 123456
		// becomes "12万3456j".
		int width = drawGlyphString(s = formatBigNumber((long) value, -1) + "j", null, x, y, 4 | anchor) + 2;
		// align 8 (Graphics.RIGHT) makes x the right edge by shifting left the full width. Any
		// other value leaves x as the left edge.
		if (align == 8) x -= width;
		drawGlyphString(s, graphics, x, y, 4 | anchor);
		return width;
	}

	public static final void drawDialogFrame(Graphics graphics, String s, int x, int y, int width) {
		// The frame is one line of text plus 8 pixels tall, and a negative y is clamped to the
		// screen top. Four nested outlines are drawn in three colors, with corner frames 9, 50, 51
		// and 52 from battleUiTemplate.
		int frameHeight = Display2.lineSpacing + 8;
		if (y < 0) y = 0;
		graphics.setColor(16373143);
		graphics.drawRect(x + 2, y + 2, width - 4, frameHeight - 4);
		graphics.fillRect(x + 4, y + 4, width - 6, frameHeight - 6);
		graphics.setColor(5191176);
		graphics.drawRect(x, y, width, frameHeight);
		graphics.drawRect(x + 3, y + 3, width - 6, frameHeight - 6);
		graphics.setColor(12228436);
		graphics.drawRect(x + 1, y + 1, width - 2, frameHeight - 2);

		GameState.battleUiTemplate.drawFrame(graphics, 9, x, y, Graphics.TOP | Graphics.LEFT);
		GameState.battleUiTemplate.drawFrame(graphics, 50, x, y + frameHeight - GameState.battleUiTemplate.getHeight(50) + 1, Graphics.TOP | Graphics.LEFT);
		GameState.battleUiTemplate.drawFrame(graphics, 51, x + width - GameState.battleUiTemplate.getHeight(50) + 2, y, Graphics.TOP | Graphics.LEFT);
		GameState.battleUiTemplate.drawFrame(graphics, 52, x + width - GameState.battleUiTemplate.getHeight(50) + 2, y + frameHeight - GameState.battleUiTemplate.getHeight(50) + 1, Graphics.TOP | Graphics.LEFT);
		graphics.setColor(0);
		// The text is centered on the frame width with a 1-pixel nudge, 5 pixels below the top.
		graphics.drawString(s, x + (width - Display2.font.stringWidth(s)) / 2 + 1, y + 5, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Paints a panel with tiled edges along the top and bottom, corner frames 7, 48, 47 and 49,
	 * and ornaments at the middle of the left and right sides.
	 */
	public static final void drawScrollFrame(Graphics graphics, int x, int y, int width, int height) {
		graphics.setColor(16770204);
		graphics.fillRect(x + 6, y, width - 12, height);
		graphics.setColor(12612645);
		graphics.drawRect(x + 7, y, width - 14, height);
		graphics.setColor(14853212);
		graphics.drawRect(x + 8, y, width - 16, height);
		graphics.setColor(14922598);
		graphics.drawRect(x + 9, y, width - 18, height);
		graphics.setColor(16777215);
		graphics.drawLine(x + 6, y + 9, x + 6, y + height - 9);
		graphics.drawLine(x + width - 6, y + 9, x + width - 6, y + height - 9);
		GameState.iconAtlas.drawFrame(graphics, 7, x, y, Graphics.TOP | Graphics.LEFT);
		GameState.iconAtlas.drawFrame(graphics, 48, x + width - 13, y, Graphics.TOP | Graphics.LEFT);
		GameState.iconAtlas.drawFrame(graphics, 47, x, y + height - 10, Graphics.TOP | Graphics.LEFT);
		GameState.iconAtlas.drawFrame(graphics, 49, x + width - 13, y + height - 10, Graphics.TOP | Graphics.LEFT);
		// Tiles 6 pixels apart start 13 pixels in, numbering (width - 26) / 6. A final tile is
		// pinned next to the right corner to close any remaining gap.
		for (int k = 0; k < (width - 26) / 6; k++) {
			GameState.iconAtlas.drawFrame(graphics, 53, x + 13 + 6 * k, y, Graphics.TOP | Graphics.LEFT);
			GameState.iconAtlas.drawFrame(graphics, 54, x + 13 + 6 * k, y + height - 9, Graphics.TOP | Graphics.LEFT);
		}
		GameState.iconAtlas.drawFrame(graphics, 53, x + width - GameState.iconAtlas.getHeight(7) - GameState.iconAtlas.getHeight(53), y, Graphics.TOP | Graphics.LEFT);
		GameState.iconAtlas.drawFrame(graphics, 54, x + width - GameState.iconAtlas.getHeight(7) - GameState.iconAtlas.getHeight(53), y + height - 9, Graphics.TOP | Graphics.LEFT);
		graphics.setColor(14590792);
		graphics.drawLine(x + 12, y + 6, x + 12, y + height - 6);
		graphics.drawLine(x + width - 13, y + 6, x + width - 13, y + height - 6);
		// The side ornaments straddle the vertical middle: frame 6 in the 16 pixels above it and
		// frame 55 below it.
		GameState.iconAtlas.drawFrame(graphics, 6, x + GameState.iconAtlas.getHeight(7) - 3, y + (height >> 1) - 16, Graphics.TOP | Graphics.LEFT);
		GameState.iconAtlas.drawFrame(graphics, 55, x + GameState.iconAtlas.getHeight(7) - 3, y + (height >> 1), Graphics.TOP | Graphics.LEFT);
		GameState.iconAtlas.drawFrame(graphics, 6, x + width - GameState.iconAtlas.getHeight(7) - 2, y + (height >> 1) - 16, Graphics.TOP | Graphics.LEFT);
		GameState.iconAtlas.drawFrame(graphics, 55, x + width - GameState.iconAtlas.getHeight(7) - 2, y + (height >> 1), Graphics.TOP | Graphics.LEFT);
	}
	/**
	 * Maps each character to a frame of GameState.numTemplate, draws it when graphics is not null,
	 * and returns the total width. Both 'w' and '万' use glyph 18, and 'J' and 'j' use glyph 22.
	 */
	public static final int drawGlyphString(String s, Graphics graphics, int x, int y, int anchor) {
		int glyph, width = 0;
		for (int index = 0; index < s.length(); index++) {
			char ch = s.charAt(index);
			int w = 0;
			if (ch >= '0' && ch <= '9') glyph = ch - '0';
			else if (ch == '/') glyph = 10;
			else if (ch == '%') glyph = 12;
			else if (ch == ')') glyph = 11;
			else if (ch == '*') glyph = 13;
			else if (ch == '#') glyph = 14;
			else if (ch == '+') glyph = 15;
			else if (ch == '-') glyph = 16;
			else if (ch == '(') glyph = 17;
			else if (ch == 'w' || ch == '万') glyph = 18;
			else if (ch == '亿') glyph = 19;
			else if (ch == '兆') glyph = 20;
			else if (ch == '.') glyph = 21;
			else if (ch == 'J' || ch == 'j') glyph = 22;
			else {
				// An unmapped character, such as a space, draws nothing but still advances by the
				// width of frame 1, so measuring and drawing agree.
				width += GameState.numTemplate.getWidth(1);
				continue;
			}
			if (graphics != null) GameState.numTemplate.drawFrame(graphics, glyph, x + width, y, anchor);
			width += GameState.numTemplate.getWidth(glyph);
		}
		return width;
	}

	public static final void drawLabeledText(Graphics graphics, String s, int x, int y, int width, boolean centered, int color, boolean shadow) {
		int pad = GameState.iconAtlas.getHeight(57);
		// Draws a header bar, then the text clipped inside its end caps, scrolling when it is too
		// long and vertically centered by half the gap between lineHeight and rowHeight.
		drawHeaderBar(graphics, x, y, width, pad);
		drawClippedText(graphics, s, x + pad, y + (Display2.lineSpacing - Display2.lineHeight >> 1), width - (pad << 1), Display2.lineHeight, true, centered, color, shadow);
	}

	public static final void drawHeaderBar(Graphics graphics, int x, int y, int width, int pad) {
		// The bar is centered vertically within one lineHeight. Caps 57 and 58 sit at the ends,
		// and the band between them is pad pixels in from each side.
		int top = y + (Display2.lineSpacing - GameState.iconAtlas.getWidth(57)) / 2;
		GameState.iconAtlas.drawFrame(graphics, 57, x, top, Graphics.TOP | Graphics.LEFT);
		GameState.iconAtlas.drawFrame(graphics, 58, x + width - pad, top, Graphics.TOP | Graphics.LEFT);
		graphics.setColor(14590792);
		graphics.fillRect(x + pad, top, width - (pad << 1), GameState.iconAtlas.getWidth(57));
	}

	public static final Vector appendAll(Vector target, Vector source) {
		// Elements are appended in order, source is left unchanged, and target is returned so
		// calls can be chained.
		for (int k = 0; k < source.size(); k++)
			target.addElement(source.elementAt(k));
		return target;
	}

	public static final boolean canUseItem(GameItem item, PathSprite sprite) {
		if (item == null) return false;
		// A kind 2 item with bit 0 of usageFlags set is usable regardless of level or requirement.
		if (item.kind == 2 && (item.usageFlags & 1) != 0) return true;
		// The level check uses sprite's equipment, while the stat requirement below is checked
		// against GameState.player.
		if (item.requiredLevel <= sprite.equipment.level) {
			if (item.template.requirements.size() <= 0) return true;
			int[] requirement;
			// Only the first requirement entry counts: [0] is the stat id, [1] the minimum value
			// and [3] a flag.
			int statId = (requirement = (int[]) item.template.requirements.elementAt(0))[0];
			// With a connection whose state is not 18, a requirement whose flag is 1 makes the
			// item unusable.
			if (GameState.connection != null && GameState.connection.state != 18 && requirement[3] == 1) return false;
			if (requirement[0] == 0) return true;
			short minValue = (short) requirement[1];
			// The item is usable if any row of the player's bonusTable has the required stat id
			// and a value at or above the minimum.
			for (int k = 0; k < GameState.player.equipment.bonusTable.length; k++)
				if (GameState.player.equipment.bonusTable[k][0] == statId && GameState.player.equipment.bonusTable[k][1] >= minValue) return true;
		}
		return false;
	}

	public static final String formatCountToken(int value) {
		// Builds the "$n digits" token that splitNumericTokens and wrapFormattedText read: 120
		// becomes "$3 120".
		String digits = String.valueOf(value);
		return "$" + digits.length() + " " + digits;
	}

	public static final int countDivisions(int value, int max) {
		int count = 1;
		// Each pass replaces value with value² / 100 (50 becomes 25, then 6) and adds one, as long
		// as GameRules.isCostWithin(value, 0, 100) holds. The count starts at 1 and is capped at
		// max.
		for (; SkillData.isCostWithin(value, 0, 100); value = value * value / 100)
			count++;
		if (count > max) return max;
		return count;
	}

	public static final int calcMaxStamina(int tier, int base, int extra1, int extra2, int extra3, int extra4, int level) {
		if (tier < 0 || tier >= tierCoefficientsAlt.length) tier = 0;
		// Only tier, base and level affect the result. Tier 1, base 3, level 10 gives 12 + 100/3 +
		// 3 × 20 + 150 = 12 + 33 + 60 + 150 = 255. A tier outside 0 to 2 falls back to 0.
		return tierCoefficientsAlt[tier][0] + level * level / 3 + base * tierCoefficientsAlt[tier][1] + level * 15;
	}

	public static final int calcMaxInnerPower(int tier, int base, int extra1, int extra2, int extra3, int extra4, int level) {
		if (tier < 0 || tier >= tierCoefficientsAlt.length) tier = 0;
		// Uses tierCoefficients with extra4 as the multiplied term. Tier 0, extra4 5, level 10
		// gives 24 + 33 + 5 × 6 + 150 = 237.
		return tierCoefficients[tier][0] + level * level / 3 + extra4 * tierCoefficients[tier][1] + level * 15;
	}

	// Names Character and GameItem use for the rules above.
	public static final int maxStamina(int school, int endurance, int agility, int strength, int intellect, int spirit, int level) {
		return calcMaxStamina(school, endurance, agility, strength, intellect, spirit, level);
	}

	public static final int maxInnerPower(int school, int endurance, int agility, int strength, int intellect, int spirit, int level) {
		return calcMaxInnerPower(school, endurance, agility, strength, intellect, spirit, level);
	}

	public static final boolean meetsRequirements(int school, int level, GameItem item) {
		return canCastSkill(school, level, item);
	}

	public static final boolean meetsRequirements(int level, GameItem item) {
		return isUsable(level, item);
	}

	public static final boolean isUsable(int school, int level, GameItem item) {
		return canCastSkill(school, level, item);
	}

	public static final String padName(String s, int maxWidth) {
		return truncateText(s, maxWidth);
	}

	public static final void drawWrapped(Graphics graphics, String s, int x, int y, int width, int height, boolean scroll, boolean centered, int color, boolean shadow) {
		drawClippedText(graphics, s, x, y, width, height, scroll, centered, color, shadow);
	}

	public static final int drawTooltipLines(Graphics graphics, int x, int y, Object[] items, Hashtable colors, Frame frame, int flags) {
		return drawOptionMenu(graphics, x, y, items, colors, frame, flags);
	}

	public static final String formatPrice(int price) {
		return formatBigNumber(price, -1);
	}

	/** Tooltips are laid out afresh by drawOptionMenu on every draw, so no cache is kept. */
	public static final void resetTooltipCache() {
	}

	public static final void drawIconSlot(Graphics graphics, int x, int y, int index) {
		// Index 0 means an empty slot and draws nothing. Other values draw frame index - 1, so
		// icon 1 is frame 0.
		if (index == 0) return;
		index--;
		// Widget.sprite is filled from GameState.buffTemplate on first use and kept after that.
		if (Widget.sprite == null) Widget.sprite = GameState.buffTemplate;
		Widget.sprite.drawFrame(graphics, index, x, y, Graphics.TOP | Graphics.LEFT);
		if (recording) {
			// Only icons actually drawn take a record number, so empty slots do not use up codes.
			// The hit area is padded 2 pixels on each side.
			addTouchRegion(1000 + recordIndex, x - 2, y - 2, Widget.sprite.getWidth(index) + 4, Widget.sprite.getHeight(index) + 4);
			recordIndex++;
		}
	}

	public static final String[] buildStatDescriptions(GameItem item) {
		if (item != null && item.kind != -1) {
			int lines = 0;
			// The array is sized by counting all three attributes, whatever the slot. Entries this
			// method does not fill stay null, and a null or empty item returns null.
			if (item.getAttribute((byte) 122) > 0) lines++;
			if (item.getAttribute((byte) 126) > 0) lines++;
			if (item.getAttribute((byte) 120) > 0) lines++;
			String[] descriptions = new String[lines];
			int index = 0;
			// Slot 7 items report attribute 122 to 121 as 攻击 and 126 to 125 as 法攻. Other slots
			// report attribute 120 as 防御.
			if (item.slot == 7) {
				if (item.getAttribute((byte) 122) > 0) {
					index++;
					descriptions[0] = "攻击:" + item.getAttribute((byte) 122) + "-" + item.getAttribute((byte) 121);
				}
				if (item.getAttribute((byte) 126) > 0) descriptions[index] = "法攻:" + item.getAttribute((byte) 126) + "-" + item.getAttribute((byte) 125);
			} else if (item.getAttribute((byte) 120) > 0) descriptions[0] = "防御:" + item.getAttribute((byte) 120);
			return descriptions;
		} else return null;
	}

	public static final String[] splitLines(String s) {
		return splitByChar(s, '\n');
	}

	public static final String[] splitByChar(String s, char separator) {
		// Empty pieces are kept: "a,,b" gives {"a", "", "b"}, a trailing separator yields a final
		// "", and null input returns null.
		if (s == null) return null;
		int start = 0;
		Vector pieces = new Vector();
		while (true) {
			int found;
			if ((found = s.indexOf(separator, start)) == -1) {
				pieces.addElement(s.substring(start));
				String[] result = new String[pieces.size()];
				pieces.copyInto(result);
				return result;
			}
			pieces.addElement(s.substring(start, found));
			start = found + 1;
		}
	}

	// Breaks markup text ("$n value" numbers, <cRRGGBB>...</c> colors, '|' and '&' markers) into
	// entries {line index, color or null, text, x offset} that fit in maxWidth.
	public static final Vector wrapFormattedText(String s, int maxWidth, Font font) {
		// Each entry holds {line index, color Integer or null, text, x offset on that line}.
		// segment and segmentWidth gather ordinary characters until a tag, a token, a newline or
		// an overflow flushes them as one entry.
		Vector lines = new Vector();
		int length = s.length();
		Integer color = null;
		int lineIndex = 0;
		int lineWidth = 0;
		String segment = "";
		int segmentWidth = 0;
		for (int i = 0; i < length; i++) {
			char ch;
			if ((ch = s.charAt(i)) == '$') {
				int end;
				// A token counts only if a space follows within three characters, which limits the
				// digit count to two digits. Otherwise "$" falls through and is drawn as ordinary
				// text.
				if ((end = s.indexOf(' ', i + 1)) != -1 && end <= i + 3) {
					int size = -1;
					int value = 0;
					// Without that many digits after the space the "$" is ordinary text too.
					try {
						size = Integer.parseInt(s.substring(i + 1, end));
						value = Integer.parseInt(s.substring(end + 1, end + 1 + size));
					} catch (Exception ex) {
						size = -1;
					}
					if (size != -1) {
						// Text gathered before the token becomes its own entry first, so the
						// number entry starts at the correct x.
						if (segmentWidth > 0) {
							lines.addElement(new Object[]{new Integer(lineIndex), color, segment, new Integer(lineWidth)});
							lineWidth += segmentWidth;
							segment = "";
						}
						// The number is measured with a null Graphics. The entry keeps the raw "$n
						// digits" text so drawInlineText can split it again when drawing.
						int width = drawNumberSuffixed(null, value, 0, 0, 16, 4, true);
						Object[] entry;
						(entry = new Object[4])[1] = color;
						entry[2] = s.substring(i, end + 1 + size);
						// A number that does not fit moves whole to the start of the next line;
						// numbers are never split.
						if (lineWidth + width > maxWidth) {
							lineWidth = 0;
							lineIndex++;
						}
						entry[0] = new Integer(lineIndex);
						entry[3] = new Integer(lineWidth);
						lineWidth += width;
						lines.addElement(entry);
						// Jumps to the last digit, and the loop increment then steps past it.
						i = end + size;
						segmentWidth = 0;
						continue;
					}
				}
			}
			// A '<' with no '>' after it is ordinary text.
			if (ch == '<' && s.length() > i + 1 && s.indexOf('>', i) != -1)
				if (s.charAt(i + 1) == 'c') {
					// Collects the characters between "<c" and ">" and parses them as hexadecimal.
					// On success the loop resumes just past ">".
					int tagStart = i;
					i += 2;
					String hexText = "";
					for (; s.charAt(i) != '>'; i++)
						hexText += s.charAt(i);
					int colorValue;
					try {
						colorValue = Integer.parseInt(hexText, 16);
					} catch (Exception ex) {
						// When the color does not parse, "<" is handled as a plain character and i
						// returns to the tag start, so the characters after it are read again as
						// ordinary text.
						int charWidth = font.charWidth(ch);
						if (lineWidth + segmentWidth + charWidth > maxWidth) {
							Object[] entry;
							// When the entry two back is a "&" or "|" marker, overflowing
							// characters stay on the current line, keeping a marked row in one
							// piece.
							if (lines.size() > 2 && (((String) (entry = (Object[]) lines.elementAt(lines.size() - 2))[2]).equals("&") || ((String) entry[2]).equals("|"))) {
								segment += ch;
								continue;
							}
							lines.addElement(new Object[]{new Integer(lineIndex), color, segment, new Integer(lineWidth)});
							lineWidth = 0;
							segment = "" + ch;
							segmentWidth = charWidth;
							lineIndex++;
						} else {
							segment += ch;
							segmentWidth += charWidth;
						}
						i = tagStart;
						continue;
					}
					if (segmentWidth > 0) {
						lines.addElement(new Object[]{new Integer(lineIndex), color, segment, new Integer(lineWidth)});
						lineWidth += segmentWidth;
					}
					// Text before the tag keeps the old color; everything after it takes the new
					// one until "</c>".
					color = new Integer(colorValue);
					segment = "";
					segmentWidth = 0;
					continue;
				} else if (s.charAt(i + 1) == '/') {
					// Skips "</c" so i rests on ">", which the loop increment then passes. The
					// pending text is flushed with the color that was active before the color is
					// cleared.
					i += 3;
					if (segmentWidth > 0) {
						lines.addElement(new Object[]{new Integer(lineIndex), color, segment, new Integer(lineWidth)});
						lineWidth += segmentWidth;
						segment = "";
						segmentWidth = 0;
					}
					color = null;
					continue;
				}
			// A marker at the start of a segment becomes a zero-width entry of its own.
			// drawOptionMenu and the wrap check look for these entries.
			if ((ch == '|' || ch == '&') && segment.length() == 0) {
				lines.addElement(new Object[]{new Integer(lineIndex), null, "" + ch, new Integer(lineWidth)});
				continue;
			}
			char cur;
			// Carriage returns are dropped, and a newline always closes the current line, even
			// when it is empty.
			if ((cur = s.charAt(i)) == '\r') continue;
			else if (cur == '\n') {
				lines.addElement(new Object[]{new Integer(lineIndex), color, segment, new Integer(lineWidth)});
				lineWidth = 0;
				segment = "";
				segmentWidth = 0;
				lineIndex++;
			} else {
				int charWidth = font.charWidth(cur);
				if (lineWidth + segmentWidth + charWidth > maxWidth) {
					Object[] entry;
					if (lines.size() > 2 && (((String) (entry = (Object[]) lines.elementAt(lines.size() - 2))[2]).equals("&") || ((String) entry[2]).equals("|"))) {
						segment += cur;
						continue;
					}
					lines.addElement(new Object[]{new Integer(lineIndex), color, segment, new Integer(lineWidth)});
					lineWidth = 0;
					segment = "" + cur;
					segmentWidth = charWidth;
					lineIndex++;
				} else {
					segment += cur;
					segmentWidth += charWidth;
				}
			}
			// The final character flushes whatever is left, so trailing text always produces an
			// entry.
			if (i == s.length() - 1) {
				lines.addElement(new Object[]{new Integer(lineIndex), color, segment, new Integer(lineWidth)});
				lineWidth = 0;
				segment = "";
				segmentWidth = 0;
				lineIndex++;
			}
		}
		return lines;
	}

	/**
	 * Joins the entries of wrapFormattedText back into one markup string per line. Lines come back
	 * in order and keep their color tags, so each can be drawn again through the same markup path.
	 */
	public static final String[] wrapFormattedLines(String s, int maxWidth, Font font) {
		Vector pieces = wrapFormattedText(s, maxWidth, font);
		Vector result = new Vector();
		int size = pieces.size();
		int currentIndex = 0;
		String current = "";
		for (int k = 0; k < size; k++) {
			Object[] piece;
			int lineNo = (Integer) (piece = (Object[]) pieces.elementAt(k))[0];
			String text;
			if (piece[1] == null) {
				text = (String) piece[2];
			} else {
				int pieceColor = ((Integer) piece[1]).intValue();
				// Colored pieces are wrapped in "<c" + hex + ">" and "</c>" again. toHexString
				// does not pad, which the hexadecimal parse in wrapFormattedText accepts.
				text = "<c" + Integer.toHexString(pieceColor) + ">" + piece[2] + "</c>";
			}
			// A change of line index closes the string built so far and starts a new one with this
			// piece.
			if (lineNo != currentIndex) {
				result.addElement(current);
				current = text;
				currentIndex = lineNo;
				continue;
			}
			current += text;
		}
		// An empty last line is dropped.
		if (current.length() > 0) result.addElement(current);
		String[] lines = new String[result.size()];
		result.copyInto(lines);
		return lines;
	}


	/**
	 * Greedy wrap by character width, with no markup. Example: 10-pixel characters and maxWidth 30
	 * turn "abcd" into {"abc", "d"}.
	 */
	public static final String[] wrapPlainText(String s, int maxWidth, Font font) {
		Vector lines = new Vector();
		int lineStart = 0;
		int lineWidth = 0;
		int length = s.length();
		for (int i = 0; i < length; i++) {
			char ch;
			if ((ch = s.charAt(i)) == '\n') {
				// For a CRLF pair the "\r" is cut off the line's text.
				if (i > 0 && s.charAt(i - 1) == '\r') lines.addElement(s.substring(lineStart, i - 1));
				else lines.addElement(s.substring(lineStart, i));
				lineStart = i + 1;
				lineWidth = 0;
				continue;
			}
			int charWidth = font.charWidth(ch);
			// The first character of a line is always accepted, so a character wider than maxWidth
			// still moves forward instead of looping.
			if (lineWidth == 0 || lineWidth + charWidth <= maxWidth) {
				lineWidth += charWidth;
				continue;
			}
			// Punctuation does not start a line: carry the previous character over with it.
			if (",.?:\"!;，。？：“”！；".indexOf(ch) >= 0) {
				i--;
				charWidth += font.charWidth(s.charAt(i));
			}
			lines.addElement(s.substring(lineStart, i));
			lineStart = i;
			lineWidth = charWidth;
		}
		// Text ending in a newline adds no empty final line.
		if (lineWidth > 0) lines.addElement(s.substring(lineStart));
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	public static final String formatBigNumber(long i, int len) {
		// len -1 means a limit of nine characters. Values below 10000 are written as plain digits.
		if (len == -1) len = 9;
		StringBuffer buffer = new StringBuffer();
		if (i < 10000L) buffer.append(i);
		else {
			String digits;
			int length;
			int first;
			// The groups of four digits are aligned from the right, so the first group holds the
			// leftover digits. Trace for 123456789: 9 digits, first group "1" plus "亿", then
			// "2345" plus "万", then "6789", giving "1亿2345万6789", 11 characters.
			if ((first = (length = (digits = String.valueOf(i)).length()) % 4) == 0) first = 4;
			int from = 0;
			for (int group = (length - 1 >> 2) + 1; group > 0; group--) {
				String part;
				if ((part = digits.substring(from, first)).endsWith("0000")) buffer.append("");
				else buffer.append(part);
				// Groups beyond the last unit are separated by a space instead of a unit.
				// An all-zero group gets no unit either, so 100000000 is "1亿".
				if (group > 1 && group <= bigNumberUnits.length + 1) buffer.append(part.endsWith("0000") ? "" : bigNumberUnits[group - 2]);
				else if (group > 1) buffer.append(" ");
				from = first;
				first += 4;
			}
		}
		int length = buffer.length();
		if (len >= 4 && length > len) {
			String tail = null;
			int unit;
			// Each pass removes the last five characters, four digits plus a unit, and keeps the
			// removed digits in tail. For "1亿2345万6789" with limit 9: length drops to 6, tail is
			// "6789", and the buffer becomes "1亿2345".
			for (unit = 0; unit < bigNumberUnits.length && length > len; unit++) {
				length -= 5;
				tail = buffer.toString().substring(length + 1);
				buffer.setLength(length);
			}
			int decimals;
			// Whatever room is left under the limit is filled with leading digits of tail after a
			// point, and then the last removed unit is added back. Here 9 - 6 - 1 = 2 gives
			// "1亿2345.67万". A limit below 4 never shortens.
			if ((decimals = len - length - 1) > 0) {
				buffer.append(".");
				buffer.append(tail.substring(0, decimals));
			}
			buffer.append(bigNumberUnits[unit - 1]);
			return buffer.toString();
		} else return buffer.toString();
	}

	/** Clears the touch state: no press, hover, pending code or regions. */
	public static final void reset() {
		regionPressed = false;
		hoveredRegion = -1;
		pendingCode = -1;
		pendingRegions = null;
		recording = false;
		setTouchRegions(new int[0], new short[0], new short[0], new short[0], new short[0]);
	}

	// Names other callers use for the methods above and below.
	public static final int pollCommand() {
		return takePendingCode();
	}

	public static final int pollClickedId() {
		return takePendingCode();
	}

	public static final int peekCommand() {
		return getHoveredRegionCode();
	}

	public static final int pollPressedId() {
		return getHoveredRegionCode();
	}

	public static final void registerArea(int code, int x, int y, int width, int height) {
		addTouchRegion(code, x, y, width, height);
	}

	public static final int drawPanel(Graphics graphics, int x, int y, Object[] items, Hashtable colors, Frame frame, int flags) {
		return drawOptionMenu(graphics, x, y, items, colors, frame, flags);
	}

	public static final void drawPanel(Graphics graphics, int x, int y, int width, int height, boolean selected, String label) {
		drawLabeledButton(graphics, x, y, width, height, selected, label);
	}

	public static final void drawConfirm(Graphics graphics, String[] lines, int[] colors, int width, int selected, String okText, String cancelText) {
		drawConfirmDialog(graphics, lines, colors, width, selected, okText, cancelText);
	}

	public static final void drawPageArrows(Graphics graphics, boolean showLeft, boolean showRight) {
		drawSoftKeys(graphics, showLeft, showRight);
	}

	public static final void drawOverlay(Graphics graphics, boolean showLeft, boolean showRight) {
		drawSoftKeys(graphics, showLeft, showRight);
	}

	public static final void drawTab(Graphics graphics, int x, int y, int width, boolean highlighted) {
		drawButtonBar(graphics, x, y, width, highlighted);
	}

	public static final void drawTab(Graphics graphics, int x, int y, int width, boolean highlighted, int fillColor) {
		drawColoredButtonBar(graphics, x, y, width, highlighted, fillColor);
	}

	public static final String[] wrap(String s, int maxWidth, Font font) {
		return wrapFormattedLines(s, maxWidth, font);
	}

	public static final String[] wrapText(String s, int maxWidth, Font font) {
		return wrapPlainText(s, maxWidth, font);
	}

	public static final String[] split(String s, char separator) {
		return splitByChar(s, separator);
	}

	/** Sets the clip of the frame being painted back to the whole screen. */
	public static final void resetClip() {
		GameState.graphics.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
	}

	/** Asks for the region to be painted again; mode is the caller's panel mode. */
	public static final void repaintRegion(int mode, int x, int y, int width, int height) {
		GameState.instance.repaint(x, y, width, height);
	}

	public static final synchronized int takePendingCode() {
		// Reads and clears in one locked step, so each released code is delivered once.
		int code = pendingCode;
		pendingCode = -1;
		return code;
	}

	public static final synchronized int getHoveredRegionCode() {
		// The hovered index is mapped back to its code, or -1 when nothing is hovered.
		if (hoveredRegion != -1 && hoveredRegion < regionCodes.length) return regionCodes[hoveredRegion];
		return -1;
	}

	public static final void initTouchRegions() {
		// Must run before any drawing that calls addTouchRegion, since buildTouchRegions leaves
		// the builder null. It also turns icon recording off.
		pendingRegions = new Vector();
		recording = false;
	}

	public static final void addTouchRegion(int code, int x, int y, int width, int height) {
		pendingRegions.addElement(new int[]{code, x, y, width, height});
	}

	/**
	 * Call after the frame's drawing. The order of addition is kept, so regions added earlier win
	 * on overlap in findTouchRegion.
	 */
	public static final void buildTouchRegions() {
		int size;
		int codes[] = new int[size = pendingRegions.size()];
		short xs[] = new short[size], ys[] = new short[size], widths[] = new short[size], heights[] = new short[size];
		for (int k = 0; k < size; k++) {
			int[] region = (int[]) pendingRegions.elementAt(k);
			codes[k] = region[0];
			// Coordinates are stored as short, so values outside the short range wrap.
			xs[k] = (short) region[1];
			ys[k] = (short) region[2];
			widths[k] = (short) region[3];
			heights[k] = (short) region[4];
		}
		setTouchRegions(codes, xs, ys, widths, heights);
		pendingRegions = null;
	}

	public static final synchronized void setTouchRegions(int codes[], short xs[], short ys[], short widths[], short heights[]) {
		regionCodes = codes;
		regionX = xs;
		regionY = ys;
		regionWidth = widths;
		regionHeight = heights;
	}

	/**
	 * Returns the first region, in order of addition, whose rectangle contains the point, using a
	 * half-open range on each axis. It needs setTouchRegions to have run at least once.
	 */
	public static final synchronized int findTouchRegion(int x, int y) {
		int count = regionCodes.length;
		for (int k = 0; k < count; k++)
			if (x >= regionX[k] && x < regionX[k] + regionWidth[k] && y >= regionY[k] && y < regionY[k] + regionHeight[k]) return k;
		return -1;
	}

	public static final void onPointerPressed(int x, int y) {
		int hit;
		// A press only arms dispatch when it lands in a region. Presses elsewhere are left for the
		// movement logic on release.
		if ((hit = findTouchRegion(x, y)) != -1) {
			regionPressed = true;
			hoveredRegion = hit;
		} else {
			regionPressed = false;
			hoveredRegion = -1;
		}
		// Offline, when a player exists, any press resets animFrame, moveRequested, the selected
		// target and the player state, even when it hit a region.
		if (GameState.connection == null && GameState.player != null) {
			GameState.animFrame = -1;
			GameState.moveRequested = false;
			GameState.player.targetNpc = null;
			GameState.player.setState((byte) 0, true);
		}
	}

	public static final void onPointerDragged(int x, int y) {
		// While armed, dragging moves the hover highlight; leaving every region sets it to -1.
		if (regionPressed) hoveredRegion = findTouchRegion(x, y);
	}

	public static final void onPointerReleased(int x, int y, GameState state) {
		hoveredRegion = -1;
		if (regionPressed) {
			regionPressed = false;
			int hit;
			// The release may land on a different region than the press; whichever region it lands
			// on dispatches. The lock keeps the drawing thread from swapping the regions between
			// the lookup and the read of its code.
			synchronized (Formulas.class) {
				if ((hit = findTouchRegion(x, y)) != -1) {
					int code;
					// Codes below 32 are set as key flags, the rest are kept for takePendingCode.
					if ((code = regionCodes[hit]) < 32) GameState.eventFlags |= 1L << (code << 1);
					else pendingCode = code;
				}
			}
			return;
		}
		if (GameState.connection == null && GameState.player != null) {
			GameState.player.targetNpc = null;
			GameState.player.setState((byte) 0, true);
			// Taps outside the visible area are ignored, as are taps while QueuedAction has work
			// or UiEventSender is busy.
			if (x > GameState.cameraX + GameState.screenWidth || y > GameState.cameraY + GameState.screenHeight || x < 0 || y < 0) return;
			if (QueuedAction.queue.size() != 0 || UiEventSender.isBusy()) return;
			short first;
			// clampMoveDistance is tried with the mode argument 2, then 3, then 0, then 1 against
			// the tapped point in world coordinates (screen plus view offset). The first positive
			// result starts moveTo there; if all four give zero or less, nothing moves.
			if ((first = (short) state.clampMoveDistance(x + GameState.viewX, y + GameState.viewY, GameState.player.getPathFlags(), GameState.tileHeight, 2, PathSprite.defaultSpeed, x + GameState.viewX, y + GameState.viewY)) > 0) {
				GameState.moveTo((short) (x + GameState.viewX), (short) (y + GameState.viewY));
				return;
			}
			short second;
			if ((second = (short) state.clampMoveDistance(x + GameState.viewX, y + GameState.viewY, GameState.player.getPathFlags(), GameState.tileHeight, 3, PathSprite.defaultSpeed, x + GameState.viewX, y + GameState.viewY)) > 0) {
				GameState.moveTo((short) (x + GameState.viewX), (short) (y + GameState.viewY));
				return;
			}
			short third;
			if ((third = (short) state.clampMoveDistance(x + GameState.viewX, y + GameState.viewY, GameState.player.getPathFlags(), GameState.tileHeight, 0, PathSprite.defaultSpeed, x + GameState.viewX, y + GameState.viewY)) > 0) {
				GameState.moveTo((short) (x + GameState.viewX), (short) (y + GameState.viewY));
				return;
			}
			short fourth;
			if ((fourth = (short) state.clampMoveDistance(x + GameState.viewX, y + GameState.viewY, GameState.player.getPathFlags(), GameState.tileHeight, 1, PathSprite.defaultSpeed, x + GameState.viewX, y + GameState.viewY)) > 0) GameState.moveTo((short) (x + GameState.viewX), (short) (y + GameState.viewY));
			else return;
		}
	}

	public static final synchronized void drawHoveredRegion(Graphics graphics) {
		// Outlines the region under the pointer; the -1 keeps the outline inside the region.
		if (hoveredRegion >= 0 && hoveredRegion < regionCodes.length) {
			graphics.setColor(0xCC0000);
			graphics.drawRoundRect(regionX[hoveredRegion], regionY[hoveredRegion], regionWidth[hoveredRegion] - 1, regionHeight[hoveredRegion] - 1, 5, 5);
		}
	}

	public static final void drawWrappedBubble(Graphics graphics, String s, int x, int y, int width, int anchor, boolean centered) {
		// The text is wrapped without markup to width. The bubble is as wide as the widest
		// non-empty line plus pad, one lineHeight tall per line plus the corner height, and sits
		// centered on x with its bottom above y by the tail height.
		String[] lines = wrapPlainText(s, width, Display2.font);
		int lineCount = 0;
		int pad = GameState.iconAtlas.getHeight(90);
		int arrowH = GameState.iconAtlas.getWidth(90);
		int arrowW = GameState.iconAtlas.getWidth(94);
		int arrowPad = GameState.iconAtlas.getHeight(94);
		int lineLen = lines.length;
		int bubbleW = 0;
		for (int k = 0; k < lineLen; k++) {
			int lw;
			if (lines[k] != null && lines[k].length() != 0 && (lw = Display2.font.stringWidth(lines[k]) + pad) > bubbleW) bubbleW = lw;
		}
		int bubbleH = Display2.lineSpacing * lineLen + arrowH;
		int bubbleX = x - (bubbleW >> 1);
		int bubbleY = y - bubbleH - arrowW;
		graphics.setColor(16776935);
		graphics.fillRect(bubbleX + 2, bubbleY + 1, bubbleW - 3, bubbleH - 4);
		GameState.iconAtlas.drawFrame(graphics, 90, bubbleX, bubbleY - 1, Graphics.TOP | Graphics.LEFT);
		GameState.iconAtlas.drawFrame(graphics, 91, bubbleX + bubbleW - pad + 1, bubbleY - 1, Graphics.TOP | Graphics.LEFT);
		GameState.iconAtlas.drawFrame(graphics, 92, bubbleX, bubbleY + bubbleH - arrowH, Graphics.TOP | Graphics.LEFT);
		GameState.iconAtlas.drawFrame(graphics, 93, bubbleX + bubbleW - pad + 1, bubbleY + bubbleH - arrowH, Graphics.TOP | Graphics.LEFT);
		graphics.setColor(4981552);
		graphics.drawLine(bubbleX + pad, bubbleY, bubbleX + bubbleW - pad, bubbleY);
		graphics.drawLine(bubbleX + pad, bubbleY + bubbleH - 2, bubbleX + bubbleW - pad, bubbleY + bubbleH - 2);
		graphics.drawLine(bubbleX, bubbleY + arrowH - 1, bubbleX, bubbleY + bubbleH - arrowH);
		graphics.drawLine(bubbleX + bubbleW, bubbleY + arrowH - 1, bubbleX + bubbleW, bubbleY + bubbleH - arrowH);
		graphics.setColor(16773793);
		graphics.drawLine(bubbleX + pad, bubbleY + 1, bubbleX + bubbleW - pad, bubbleY + 1);
		graphics.drawLine(bubbleX + pad, bubbleY + bubbleH - 3, bubbleX + bubbleW - pad, bubbleY + bubbleH - 3);
		graphics.drawLine(bubbleX + 1, bubbleY + arrowH - 1, bubbleX + 1, bubbleY + bubbleH - arrowH - 1);
		graphics.drawLine(bubbleX + bubbleW - 1, bubbleY + arrowH - 1, bubbleX + bubbleW - 1, bubbleY + bubbleH - arrowH - 1);
		// The tail frame 94 points down toward (x, y).
		GameState.iconAtlas.drawFrame(graphics, 94, x - arrowPad, y - arrowW - 4, Graphics.TOP | Graphics.LEFT);
		// centered only chooses between drawTextBox and drawTextLines; both start every line at
		// the same left padding. anchor is passed on as the color argument of both.
		if (centered) for (int k = 0; k < lines.length; k++)
			GameState.drawTextBox(graphics, lines[k], bubbleX + (pad >> 1), bubbleY + (arrowH >> 1) + k * Display2.lineSpacing, Graphics.TOP | Graphics.LEFT, anchor);
		else drawTextLines(graphics, lines, bubbleX + (pad >> 1), bubbleY + (arrowH >> 1), anchor, false);
	}

	public static final int countActorsOfType(byte type) {
		int count = 0;
		// Counts the entries of GameState.activeActors whose unitType equals type.
		for (int k = 0; k < GameState.activeActors.size(); k++) {
			TextSource actor;
			if ((actor = (TextSource) GameState.activeActors.elementAt(k)).type == type) count++;
		}
		return count;
	}

	public static final int randomInRange(int min, int max) {
		LcgRandom random = new LcgRandom(GameClock.now());
		// The result lies in [min, max), and max at or below min returns min.
		if (max <= min) return min;
		return min + Math.abs(random.nextInt()) % (max - min);
	}

	/**
	 * Bit-by-bit integer square root using long arithmetic, starting from the highest even bit. It
	 * returns the floor: 10 gives 3 and 16 gives 4. Negative input returns 0.
	 */
	public static final int integerSqrt(int value) {
		if (value < 0) return 0;
		long result = 0L;
		for (long bit = 4611686018427387904L; bit > 0L; bit >>= 2)
			if (value >= result + bit) {
				value -= result + bit;
				result = (result >> 1) + bit;
			} else result >>= 1;
		return (int) result;
	}

	public static final String getDeviceImei() {
		String imei;
		// Tries a fixed list of system property keys in order and stops at the first non-blank
		// value. If none is found the result is "", never null, and always trimmed.
		if ((imei = System.getProperty("phone.imei")) == null || "".equals(imei.trim())) imei = System.getProperty("com.nokia.IMEI");
		if (imei == null || "".equals(imei.trim())) imei = System.getProperty("com.nokia.mid.imei");
		if (imei == null || "".equals(imei.trim())) imei = System.getProperty("com.sonyericsson.imei");
		if (imei == null || "".equals(imei.trim())) imei = System.getProperty("com.siemens.imei");
		if (imei == null || "".equals(imei.trim())) imei = System.getProperty("com.motorola.IMEI");
		if (imei == null || "".equals(imei.trim())) imei = System.getProperty("phone.IMEI");
		if (imei == null || "".equals(imei.trim())) imei = System.getProperty("com.samsung.imei");
		if (imei == null || "".equals(imei.trim())) imei = System.getProperty("IMEI");
		if (imei == null) imei = "";
		return imei.trim();
	}

	public static final void applyHpMpOffsets(int hpOffset, int mpOffset, int extraHpOffset, int extraMpOffset) {
		// A negative argument leaves that value unchanged. Otherwise the current value becomes the
		// argument minus getStat(23) for HP, or minus getStat(24) for MP.
		if (hpOffset >= 0) GameState.player.equipment.setCurHp(hpOffset - GameState.player.equipment.getStat(23));
		if (mpOffset >= 0) GameState.player.equipment.setCurMp(mpOffset - GameState.player.equipment.getStat(24));
		// The companion's values are set the same way, and only when a companion exists.
		if (GameState.player.companion != null) {
			Item moveState = GameState.player.companion.labelInfo;
			if (extraHpOffset >= 0) moveState.setCurHp(extraHpOffset - moveState.getStat(23));
			if (extraMpOffset >= 0) moveState.setCurMp(extraMpOffset - moveState.getStat(24));
		}
	}

	public static final void drawStatBars(Graphics graphics, int x, int y, int width, int height, int cur, int max, int[] colors) {
		// Draws the background rows from gaugeRowColors. Rows 1 to 4 extend one pixel past each
		// end, so the bar looks rounded.
		for (int k = 0; k < height; k++) {
			graphics.setColor(gaugeRowColors[k]);
			if (k != 0 && k != 5) graphics.drawLine(x - 1, y + k, x + width + 1, y + k);
			else graphics.drawLine(x, y + k, x + width, y + k);
		}
		int filled;
		// The filled length is cur × width / max: 30 of 100 over 44 pixels fills 13. Nothing is
		// filled when that is zero or less. The colors are then drawn row by row, stopping at
		// height.
		if ((filled = cur * width / max) <= 0) return;
		graphics.setColor(colors[0]);
		graphics.drawLine(x, y, x + filled, y);
		if (height == 1) return;
		graphics.setColor(colors[1]);
		graphics.drawLine(x - 1, y + 1, x + filled + 1, y + 1);
		if (height == 2) return;
		graphics.setColor(colors[2]);
		graphics.drawLine(x - 1, y + 2, x + filled + 1, y + 2);
		if (height == 3) return;
		graphics.setColor(colors[3]);
		graphics.drawLine(x - 1, y + 3, x + filled + 1, y + 3);
		if (height == 4) return;
		graphics.setColor(colors[4]);
		graphics.drawLine(x, y + 4, x + filled, y + 4);
	}

	public static final void drawIconRows(Graphics graphics, int x, int y, int[] first, int[] second, int perRow) {
		int spacing;
		// Icons are 10 pixels apart, starting barOffset + 2 left of x and 2 pixels above y. With
		// perRow above 0, each list wraps after its perRow-th icon. The second list continues
		// where the first one stopped.
		int indent = (spacing = Display2.barOffset) + 2;
		int rowX = x - indent;
		int rowY = y - 2;
		for (int k = 0; first != null && k < first.length; k++) {
			drawIconSlot(graphics, rowX, rowY, first[k]);
			rowX += 10;
			if (perRow > 0 && k == perRow - 1) {
				rowX = x - indent;
				rowY += 10;
			}
		}
		for (int k = 0; second != null && k < second.length; k++) {
			drawIconSlot(graphics, rowX, rowY, second[k]);
			rowX += 10;
			if (perRow > 0 && k == perRow - 1) {
				rowX = x - indent;
				rowY += 10;
			}
		}
	}


	public static final void drawCharacterCard(Graphics graphics, String name, int level, int hp, int maxHp, int mp, int maxMp, boolean leftSide, int[] buffIcons, int[] debuffIcons, int textId, int textSub, int selectedIndex) {
		int rowH = Display2.lineHeight * 2 + 2;
		// The column width is the name's width when the name is wider than "级" + level, otherwise
		// the width of "LV" + level.
		int levelWidth = Display2.font.stringWidth(name) > Display2.font.stringWidth("级" + level) ? Display2.font.stringWidth(name) : Display2.font.stringWidth("LV" + level);
		int cardWidth = 6 + (levelWidth + 2);
		cardWidth += 48;
		int cardX = GameState.screenWidth - cardWidth;
		// The card sits flush against the right screen edge, or at x 0 when leftSide is set. In
		// that case the frame is drawn mirrored, with its decoration on the right end.
		if (leftSide) cardX = 0;
		int cardY = GameState.battleUiTemplate.getHeight(0) + 10;
		graphics.setColor(16373143);
		graphics.fillRect(cardX, cardY, cardWidth, rowH);
		if (leftSide) {
			GameState.battleUiTemplate.drawFrame(graphics, 51, cardWidth - 11, cardY, Graphics.TOP | Graphics.LEFT);
			GameState.battleUiTemplate.drawFrame(graphics, 52, cardWidth - 11, cardY + rowH, Graphics.BOTTOM | Graphics.LEFT);
			graphics.setColor(5191176);
			graphics.drawLine(cardX, cardY, cardWidth, cardY);
			graphics.drawLine(cardX, cardY + 2, cardWidth, cardY + 2);
			graphics.drawLine(cardX, cardY + rowH - 1, cardWidth, cardY + rowH - 1);
			graphics.drawLine(cardX, cardY + rowH - 3, cardWidth, cardY + rowH - 3);
			graphics.drawLine(cardWidth - 3, cardY + GameState.battleUiTemplate.getHeight(9), cardWidth - 3, cardY + rowH - GameState.battleUiTemplate.getHeight(9));
			graphics.drawLine(cardWidth - 1, cardY + GameState.battleUiTemplate.getHeight(9), cardWidth - 1, cardY + rowH - GameState.battleUiTemplate.getHeight(9));
		} else {
			GameState.battleUiTemplate.drawFrame(graphics, 9, cardX, cardY, Graphics.TOP | Graphics.LEFT);
			GameState.battleUiTemplate.drawFrame(graphics, 50, cardX, cardY + rowH, Graphics.BOTTOM | Graphics.LEFT);
			graphics.setColor(5191176);
			graphics.drawLine(cardX + GameState.battleUiTemplate.getWidth(9), cardY, GameState.screenWidth, cardY);
			graphics.drawLine(cardX + GameState.battleUiTemplate.getWidth(9), cardY + 2, GameState.screenWidth, cardY + 2);
			graphics.drawLine(cardX + GameState.battleUiTemplate.getWidth(9), cardY + rowH - 1, GameState.screenWidth, cardY + rowH - 1);
			graphics.drawLine(cardX + GameState.battleUiTemplate.getWidth(9), cardY + rowH - 3, GameState.screenWidth, cardY + rowH - 3);
			graphics.drawLine(cardX, cardY + GameState.battleUiTemplate.getHeight(9), cardX, cardY + rowH - GameState.battleUiTemplate.getHeight(9));
			graphics.drawLine(cardX + 2, cardY + GameState.battleUiTemplate.getHeight(9), cardX + 2, cardY + rowH - GameState.battleUiTemplate.getHeight(9));
		}
		int textX = cardX + 3;
		if (leftSide) textX = cardX;
		int textY = cardY + 3;
		graphics.setColor(0x000000);
		graphics.drawString(name, textX + levelWidth / 2 + 2, textY, Graphics.HCENTER | Graphics.TOP);
		graphics.drawString(level + "级", textX + levelWidth / 2 + 2, textY + Display2.lineHeight - 3, Graphics.HCENTER | Graphics.TOP);
		int barX = textX + (levelWidth + 4);
		StringBuffer buffer;
		(buffer = new StringBuffer()).setLength(0);
		buffer.append(hp).append("/").append(maxHp);
		// The number is centered over the 44-pixel bar at barX + 24, taking each character as
		// getHeight(24) + 1 pixels wide.
		Display2.drawNumber(buffer.toString(), graphics, barX + 24 - buffer.length() * (GameState.iconAtlas.getHeight(24) + 1) / 2, textY + Display2.lineHeight - 8, 1, Graphics.BOTTOM | Graphics.LEFT);
		drawStatBars(graphics, barX, textY + Display2.lineHeight - 7, 44, 5, hp, maxHp, GameState.hpGradient);
		buffer.setLength(0);
		buffer.append(mp).append("/").append(maxMp);
		Display2.drawNumber(buffer.toString(), graphics, barX + 24 - buffer.length() * (GameState.iconAtlas.getHeight(24) + 1) / 2, textY + Display2.lineHeight * 2 - 11, 1, Graphics.BOTTOM | Graphics.LEFT);
		drawStatBars(graphics, barX, textY + Display2.lineHeight * 2 - 10, 44, 5, mp, maxMp, GameState.mpGradient);
		graphics.setColor(0x000000);
		graphics.drawRoundRect(barX - 2, textY + Display2.lineHeight - 7, 48, 4, 2, 2);
		graphics.drawRoundRect(barX - 2, textY + Display2.lineHeight * 2 - 10, 48, 4, 2, 2);
		// Recording is switched on before the icons are drawn, so buff icons and then debuff icons
		// get codes 1000, 1001 and so on for each non-empty icon, in order.
		recording = true;
		recordIndex = 0;
		drawIconRows(graphics, barX, textY + rowH, buffIcons, debuffIcons, 0);
		if (selectedIndex >= 0) {
			// The pointer frame is placed under the selected icon, counting 10 pixels per icon.
			int selX = barX + selectedIndex * 10 - 8;
			int selY = textY + rowH + 10;
			String tip = SkillData.getText(textId, textSub);
			GameState.penTemplate.drawFrame(graphics, 0, selX, selY, Graphics.RIGHT | Graphics.BOTTOM);
			// The description is wrapped to the screen width less two barOffsets and shown in a
			// centered menu with no touchable rows, so its whole box registers code 4.
			if (tip != null) drawOptionMenu(graphics, -1, selY, wrapFormattedLines(tip, GameState.screenWidth - Display2.barOffset * 2, Display2.font), null, null, 0);
		}
	}

	// Returns how each stat changes when the item is put into the slot (null item: slot emptied).
	public static final int[] computeStatDelta(byte[] stats, GameItem item, int slot) {
		// Reads the requested stats, puts item into the player's slot (or an empty kind -1
		// GameItem when item is null), recalculates, and takes the difference. The previous item
		// is then put back and the stats recalculated again, so equipment only changes during the
		// call. Example: an attack of 50 that becomes 62 gives 12.
		int[] before = new int[stats.length];
		int[] after = new int[stats.length];
		for (int k = 0; k < stats.length; k++)
			before[k] = GameState.player.equipment.getStat(stats[k]);
		GameItem previous;
		if (item == null) {
			previous = GameState.player.equipment.slots[slot];
			GameItem placeholder = new GameItem((byte) -1);
			GameState.player.equipment.slots[slot] = placeholder;
		} else {
			previous = GameState.player.equipment.slots[slot];
			GameState.player.equipment.slots[slot] = item;
		}
		GameState.player.equipment.recalc(false);
		for (int k = 0; k < stats.length; k++)
			after[k] = GameState.player.equipment.getStat(stats[k]) - before[k];
		// When an item was given, the previous item goes back under item.slot, so item.slot is
		// expected to equal slot.
		if (item == null) GameState.player.equipment.slots[slot] = previous;
		else GameState.player.equipment.slots[item.slot] = previous;
		GameState.player.equipment.recalc(false);
		return after;
	}

	public static final int[] computeStatDeltaAt(Item item, byte[] stats, GameItem gameItem, int slot) {
		// The same preview as computeStatDelta, but on the given Item using getStatValue and
		// recalc(true).
		int[] before = new int[stats.length];
		int[] after = new int[stats.length];
		for (int k = 0; k < stats.length; k++)
			before[k] = item.getStatValue(stats[k]);
		GameItem previous;
		if (gameItem == null) {
			previous = item.slots[slot];
			GameItem placeholder = new GameItem((byte) -1);
			item.slots[slot] = placeholder;
		} else {
			previous = item.slots[slot];
			item.slots[slot] = gameItem;
		}
		item.recalc(true);
		for (int k = 0; k < stats.length; k++)
			after[k] = item.getStatValue(stats[k]) - before[k];
		if (gameItem == null) item.slots[slot] = previous;
		else item.slots[gameItem.slot] = previous;
		item.recalc(true);
		return after;
	}

	// Per slot: 0 equipped, 1 empty with candidates, 2 empty without candidates.
	public static final int[] getSlotStates() {
		// Covers slots 0 to 11, so equipment.slots must hold at least 12 entries. A slot counts as
		// empty when its item has kind -1.
		int[] states = new int[12];
		for (int k = 0; k < 12; k++) {
			GameItem slotItem;
			if ((slotItem = GameState.player.equipment.slots[k]).kind == -1) {
				if (GameState.player.equipment.getItemsFor((byte) k, false, 0).length > 0) states[k] = 1;
				else states[k] = 2;
			} else states[k] = 0;
		}
		return states;
	}

	public static final int[] getSlotStatesFor(Item item) {
		// Returns null while the player's pets list is empty. Otherwise it checks candidates
		// with getItemsFor(k, true, item.level) against the given Item's slots.
		if (GameState.player.equipment.pets.size() > 0) {
			int[] states = new int[12];
			for (int k = 0; k < 12; k++) {
				GameItem slotItem;
				if ((slotItem = item.slots[k]).kind == -1) {
					if (GameState.player.equipment.getItemsFor((byte) k, true, item.level).length > 0) states[k] = 1;
					else states[k] = 2;
				} else states[k] = 0;
			}
			return states;
		} else return null;
	}

	// First entry is the count, followed by (id, value) pairs of attributes with id below 120.
	public static final short[] buildEffectArray(GameItem item) {
		short count = 0;
		// Attributes with id 120 or above are left out. Example: {{5, 10}, {122, 30}, {7, 3}}
		// gives {2, 5, 10, 7, 3}. With nothing left, it returns null.
		for (int k = 0; k < item.attributes.length; k++)
			if (item.attributes[k][0] < 120) count++;
		if (count > 0) {
			short[] effects;
			(effects = new short[count * 2 + 1])[0] = count;
			int index = 0;
			for (int k = 0; k < item.attributes.length; k++)
				if (item.attributes[k][0] < 120) {
					effects[2 * index + 1] = item.attributes[k][0];
					effects[2 * index + 2] = item.attributes[k][1];
					index++;
				}
			return effects;
		} else return null;
	}
};
