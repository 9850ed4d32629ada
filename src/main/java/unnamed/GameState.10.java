/*
 * Holds the game's shared static state (player, map and screen sizes, random source, loaded data
 * tables) and the helpers that use it: outlined or shadowed text, inclusive random ranges,
 * scrolling menus, randomized lists built from an effect's chance table, chat input pickup and
 * stuck-player recovery. A menu is drawn by drawMenu or layoutMenu, which works out size,
 * position, visible rows and scroll offset, then calls drawMenuItems to paint rows, arrows and
 * touch regions. Two statics carry menu state between frames: hudTimer is the index of the first
 * visible row and hudPhase is how many pixels of an opening menu are shown. Call
 * resetMenuAnimCounter before showing a menu so its opening animation starts from zero.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Extends GameCanvas and implements Runnable, though the members shown here are almost all static
 * and act on the shared fields below.
 */
public final class GameState extends GameCanvas implements Runnable {
   public long timestamp;
   public static boolean paused = false;
   public static Display display;
   public static long frameTime;
   public static PathSprite player;
   public static short mapWidth;
   public static short mapHeight;
   public static int tileShiftX;
   public static int tileShiftY;
   public static short screenWidth;
   public static short screenHeight;
   /**
    * Picks the drawStyledString mode: 2 draws a shadow, 3 plain text, any other value an outline;
    * it starts at 1, so outline is the default.
    */
   public static byte textStyle = 1;
   /**
    * autoMoveToTarget does nothing unless this is above 0, so the initial -1 disables it.
    */
   public static short activeLayer = -1;
   /**
    * Packed into the high bits of a short id as currentMapId << 4 by buildSkillList and
    * autoMoveToTarget.
    */
   public static short currentMapId = -1;
   /**
    * Fallback position used by autoMoveToTarget; defaultDirection fills the low four bits of the
    * packed id.
    */
   public static byte defaultDirection = -1;
   public static byte defaultX = -1;
   public static byte defaultY = -1;
   /**
    * Indexed directly by buildSkillList, so the index passed there must be within this array.
    */
   public static Effect[] sprites = null;
   /**
    * Cleared by consumeChatInput whether or not input was read.
    */
   public static boolean chatInputPending = false;
   public static String chatInput = null;
   public static int[][] gridData = (int[][])null;
   public static DataBlock[] dataBlocks = null;
   public static boolean enabled = true;
   private static int counter;
   /**
    * Raw data tables keyed by name; buildSkillList reads the byte array stored under "m.d".
    */
   public static Hashtable itemTable = new Hashtable();
   public static SpriteAtlas iconAtlas;
   public static int chatChannel;
   /**
    * Must be set before randomRange or buildSkillList is called.
    */
   public static RandomSource rng;
   public int offsetX;
   public int offsetY;
   /**
    * showNotify looks at the action queue only while this is -1 or more.
    */
   public static int forcedRefresh;
   /**
    * Scroll offset for menus: index of the first visible row, kept across frames and shared by
    * every menu.
    */
   public static int hudTimer;
   /**
    * Height in pixels an opening menu has revealed so far; layoutMenu grows it each frame until it
    * reaches the full height.
    */
   public static int hudPhase;
   public static boolean cursorBlink;
   public static int cursorFrame;

   /**
    * Outline mode draws the text four times in outlineColor at x, x+2, y-1 and y+1, then once in
    * color at x+1, so the text sits one pixel right of x; shadow mode puts black one pixel down
    * and right.
    */
   public static final void drawStyledString(Graphics g, String text, int x, int y, int anchor, int color, int outlineColor) {
      if(textStyle == 2) {
         g.setColor(0);
         g.drawString(text, x + 1, y + 1, anchor);
         g.setColor(color);
         g.drawString(text, x, y, anchor);
      } else if(textStyle == 3) {
         g.setColor(color);
         g.drawString(text, x, y, anchor);
      } else {
         g.setColor(outlineColor);
         g.drawString(text, x, y, anchor);
         g.drawString(text, x + 2, y, anchor);
         g.drawString(text, x + 1, y - 1, anchor);
         g.drawString(text, x + 1, y + 1, anchor);
         g.setColor(color);
         g.drawString(text, x + 1, y, anchor);
      }
   }

   /**
    * The bounds may come in either order and both ends are included: randomRange(1, 100) asks rng
    * for a span of 100 and adds 1.
    */
   public static final int randomRange(int min, int max) {
      if(min > max) {
         int swap = min;
         min = max;
         max = swap;
      }

      return rng.nextBounded(max - min + 1) + min;
   }

   /**
    * Style 3 always ignores the given animMode and layoutMode and uses no animation with layout 1;
    * every style passes detailed as false.
    */
   public static final int[] drawMenu(Graphics g, Object[] items, int[] colors, int x, int y, int selected, int flags, byte style, byte animMode, int layoutMode, String title, boolean numbered, int numberOffset, int maxVisible) {
      return style == 3?layoutMenu(g, items, colors, x, y, selected, flags, false, (byte)3, (byte)0, 1, title, numbered, numberOffset, maxVisible):layoutMenu(g, items, colors, x, y, selected, flags, false, style, animMode, layoutMode, title, numbered, numberOffset, maxVisible);
   }

   public static final void resetMenuAnimCounter() {
      hudPhase = 0;
   }

   /**
    * Returns 0 for an empty array. An entry that is not a String, GameItem or SkillData keeps the
    * width of the entry before it, because itemWidth is not reset in the loop.
    */
   public static final int maxItemWidth(Object[] items, boolean detailed) {
      int maxWidth = 0;
      int itemWidth = 0;

      for(int index = 0; index < items.length; ++index) {
         if(items[index] instanceof String) {
            itemWidth = Display2.font.stringWidth((String)items[index]);
         } else if(items[index] instanceof GameItem) {
            itemWidth = Display2.font.stringWidth(((GameItem)items[index]).getDisplayName(detailed, -1));
         } else if(items[index] instanceof SkillData) {
            itemWidth = Display2.font.stringWidth(((SkillData)items[index]).name);
         }

         if(maxWidth < itemWidth) {
            maxWidth = itemWidth;
         }
      }

      return maxWidth;
   }

   public static final int[] layoutMenu(Graphics g, Object[] items, int[] colors, int x, int y, int selected, int flags, boolean detailed, byte style, byte animMode, int layoutMode, String title, boolean numbered, int numberOffset, int maxVisible) {
      int visibleCount = -1;
      int centerY = 0;
      int centerX = 0;
      int width = maxItemWidth(items, detailed);
      // An empty menu takes the width of a fixed placeholder string so its box is never zero-wide.
      if(items.length == 0) {
         width = Display2.font.stringWidth("这是什么");
      }

      // Extra width per style: 30 for style 1, 20 for style 2, 10 for styles 3 and 4, none
      // otherwise.
      if(style == 1) {
         width += 30;
      } else if(style == 2) {
         width += 20;
      } else if(style == 3 || style == 4) {
         width += 10;
      }

      if(numbered) {
         width += Display2.padding;
      }

      int lineHeight = Display2.lineSpacing - 1;
      int height;
      // Style 2 with more than four items is sized for four rows, plus one for a title. Otherwise
      // each item and a non-empty title get a row: with lineHeight 15, three items and a title
      // give 4 * 15 + 6 = 66.
      if(items.length > 4 && style == 2) {
         if(title != null) {
            height = 5 * lineHeight + 6;
         } else {
            height = 4 * lineHeight + 6;
         }
      } else if(title != null && title.length() > 0) {
         height = (items.length + 1) * lineHeight + 6;
      } else {
         height = items.length * lineHeight + 6;
      }

      // A y of -1 asks for automatic placement: style 2 sits 30 pixels above the bottom, other
      // styles are centered; centerY remembers this so the height clamp below can recenter.
      if(y == -1) {
         centerY = 1;
         if(style == 2) {
            y = screenHeight - height - 30;
         } else {
            y = (screenHeight - height) / 2;
         }
      }

      if(y < 0) {
         y = 0;
      }

      // An x of -1 centers the box; the width is then cut so it never runs off the right edge.
      if(x == -1) {
         centerX = 1;
         x = (screenWidth - width) / 2;
      }

      if(x < 0) {
         x = 0;
      }

      if(x + width > screenWidth) {
         width = screenWidth - x;
      }

      // Shrink the menu to whole rows when it would run past the bottom of the screen
      if(y + height > screenHeight - 10) {
         // Rounds the space left above a 10-pixel bottom margin down to whole rows. Example:
         // screenHeight 208, y 150, lineHeight 15 gives 48 / 15 * 15 = 45, so 3 rows (2 with a
         // title) and height 51, and y stays 150 since 201 fits.
         if((height = (screenHeight - y - 10) / lineHeight * lineHeight) > screenHeight - 10) {
            height = (screenHeight - 10) / lineHeight * lineHeight;
         }

         visibleCount = height / lineHeight;
         if(title != null && title.length() > 0) {
            --visibleCount;
         }

         if(visibleCount > items.length) {
            visibleCount = items.length;
         }

         height += 6;
         if(y + height > screenHeight) {
            y = screenHeight - height;
         }

         if(centerY != 0) {
            y = (screenHeight - height) / 2;
         }
      }

      // maxVisible only lowers a row count already set by the height clamp; it has no effect when
      // visibleCount is still -1 here.
      if(maxVisible > 0 && visibleCount > maxVisible) {
         visibleCount = maxVisible;
      }

      // An empty menu is always pinned 35 pixels above the bottom of the screen.
      if(items.length == 0) {
         y = screenHeight - 35;
      }

      // When no clamp set the row count, it is the item count limited by the rows the height
      // holds, one fewer with a title; style 2 with many items shows 4.
      if(visibleCount == -1) {
         if(items.length > 4 && style == 2) {
            visibleCount = 4;
         } else {
            int fitCount;
            if(title != null && title.length() > 0) {
               fitCount = (height - 6) / lineHeight - 1;
            } else {
               fitCount = (height - 6) / lineHeight;
            }

            if((visibleCount = items.length) > fitCount) {
               visibleCount = fitCount;
            }
         }
      }

      // Layout mode 2 overrides everything above with a fixed panel 20 pixels from each side near
      // the bottom, showing three rows.
      if(layoutMode == 2) {
         x = 20;
         y = screenHeight - (lineHeight * 3 + iconAtlas.getFrameHeight(7) * 2) + 4;
         width = screenWidth - 40;
         height = lineHeight * 3 + 3;
         visibleCount = 3;
      }

      if(items.length <= 0) {
         selected = 0;
      }

      // Scroll so that the selected row stays visible
      if(selected == 0) {
         // Otherwise the offset moves just enough to keep the selection in view: with 4 visible
         // rows, offset 0 and selected 5, hudTimer becomes 2 and rows 2 to 5 are shown.
         hudTimer = 0;
      } else if(selected >= hudTimer + visibleCount) {
         hudTimer = selected - visibleCount + 1;
      } else if(selected < hudTimer) {
         hudTimer = selected;
      }

      int upArrowY = -1;
      int downArrowY = -1;
      // An arrow is needed when rows are hidden above or below. The frameTime / 5 % 2 * 5 term
      // makes the value jump between 0 and 5, but drawMenuItems only compares these values with
      // -1.
      if(hudTimer > 0) {
         upArrowY = y + 4 + (int)(frameTime / 5L) % 2 * 5;
         if(centerX != 0) {
            x = (screenWidth - width) / 2;
         }
      }

      if(hudTimer + visibleCount < items.length) {
         downArrowY = y + height - 4 - (int)(frameTime / 5L) % 2 * 5;
         if(upArrowY == -1 && centerX != 0) {
            x = (screenWidth - width) / 2;
         }
      }

      // animMode 1 grows the box downward from y; animMode 2 keeps its bottom edge fixed and grows
      // upward by drawing at y + height - hudPhase. Once hudPhase reaches the full height the menu
      // is drawn whole.
      if(animMode == 1) {
         if(hudPhase >= height) {
            drawMenuItems(g, items, colors, x, y, width, height, lineHeight, visibleCount, upArrowY, downArrowY, selected, flags, detailed, style, layoutMode, title, numbered, numberOffset);
         } else {
            drawMenuItems(g, items, colors, x, y, width, hudPhase, lineHeight, visibleCount, upArrowY, downArrowY, selected, flags, detailed, style, layoutMode, title, numbered, numberOffset);
            hudPhase += scaleByFrameTime(height, 400L);
         }
      } else if(animMode == 2) {
         if(hudPhase >= height) {
            drawMenuItems(g, items, colors, x, y, width, height, lineHeight, visibleCount, upArrowY, downArrowY, selected, flags, detailed, style, layoutMode, title, numbered, numberOffset);
         } else {
            drawMenuItems(g, items, colors, x, y + height - hudPhase, width, hudPhase, lineHeight, visibleCount, upArrowY, downArrowY, selected, flags, detailed, style, layoutMode, title, numbered, numberOffset);
            hudPhase += scaleByFrameTime(height, 400L);
         }
      } else {
         drawMenuItems(g, items, colors, x, y, width, height, lineHeight, visibleCount, upArrowY, downArrowY, selected, flags, detailed, style, layoutMode, title, numbered, numberOffset);
      }

      // Returns the final top-left corner after centering and clamping, so callers can place
      // things relative to the menu.
      int[] position = new int[]{x, y};
      return position;
   }

   public static final void drawMenuItems(Graphics g, Object[] items, int[] colors, int x, int y, int width, int height, int rowHeight, int visibleCount, int upArrowY, int downArrowY, int selected, int flags, boolean detailed, byte style, int layoutMode, String title, boolean numbered, int numberOffset) {
      // Setting format: "<mode>+<row>-<column>", or "0" when unset
      String petSetting = Settings.getString("curDrawPet");
      int petRow = 0;
      int petColumn = 0;
      int petMode;
      // Example: a setting of "1+2-3" gives petMode 1, petRow 2 and petColumn 3. A non-zero mode
      // makes layout 2 check items against the pet Item from labelInfo.getItemAt instead of the
      // player's own slots.
      if(!petSetting.equals("0") && !petSetting.equals("")) {
         int plusIndex = petSetting.indexOf("+");
         petMode = Integer.parseInt(petSetting.substring(0, plusIndex));
         int minusIndex = petSetting.indexOf("-");
         petRow = Integer.parseInt(petSetting.substring(plusIndex + 1, minusIndex));
         petColumn = Integer.parseInt(petSetting.substring(minusIndex + 1, petSetting.length()));
      } else {
         petMode = 0;
      }

      int arrowWidth;
      int arrowHeight;
      // Only styles 1, 2 and 3 draw rows; any other style draws just the page arrows at the end.
      if(style != 1 && style != 2) {
         if(style == 3) {
            // Style 3 fills the box, clips to it, paints rows from hudTimer on, and registers each
            // row as touch id 2000 + index.
            g.setColor(16777155);
            g.fillRect(x + 2, y + 2, width - 4, height - 4);
            g.setFont(Display2.font);
            g.setClip(x, y, width, height);

            for(int index = hudTimer; index < hudTimer + visibleCount; ++index) {
               int rowY = y + rowHeight * (index - hudTimer) + 3 + (Display2.lineSpacing - Display2.lineHeight) / 2;
               Formulas.addTouchRegion(2000 + index, x + 10, rowY, width - 20, Display2.lineHeight);
               if(items[index] instanceof String) {
                  g.setColor(0);
                  g.drawString(items[index].toString(), x + 19, rowY, 20);
               } else if(items[index] instanceof GameItem) {
                  ((GameItem)items[index]).draw(g, x + 19, rowY, detailed, false, width - 6, false, 0);
               }
            }

            // The clip is widened by 16 pixels above and below so the arrows and the panel border
            // outside the box still show; the arrows use touch ids 2 and 3.
            g.setClip(x, y - 16, width, height + 32);
            arrowWidth = iconAtlas.getFrameWidth(65) + 4;
            arrowHeight = iconAtlas.getFrameHeight(65) + 4;
            if(upArrowY != -1) {
               iconAtlas.paintFrame(g, 65, x + width / 2, y - 3, 17);
               Formulas.addTouchRegion(2, x + width / 2 - arrowWidth / 2, y - 5, arrowWidth, arrowHeight);
            }

            if(downArrowY != -1) {
               iconAtlas.paintFrame(g, 64, x + width / 2, y + height + 3, 33);
               Formulas.addTouchRegion(3, x + width / 2 - arrowWidth / 2, y + height + 1, arrowWidth, arrowHeight);
            }

            // The panel is drawn after the rows, with a 21-pixel border to each side of the box.
            Display2.drawPanel(g, 0, x - 21, y - 16, width + 42, height + 17 + 16 - 2, false, 0, (byte)3);
         }
      } else {
         // Styles 1 and 2 draw the panel first, framed by frame 7's size on each side, then the
         // title centered and capped to the width left after two frame-57 widths.
         g.setClip(x, y - 15, width + 20, height + 20);
         int panelWidth = width + iconAtlas.getFrameWidth(7) * 2;
         int panelHeight = height + iconAtlas.getFrameHeight(7) * 2;
         Display2.drawPanel(g, 0, x - iconAtlas.getFrameWidth(7), y - iconAtlas.getFrameHeight(7) + 1, panelWidth, panelHeight, true, 0, (byte)1);
         int rowY = y + 3 + (Display2.lineSpacing - Display2.lineHeight) / 2;
         if(title != null && title.length() > 0) {
            int maxTitleWidth = width - iconAtlas.getFrameWidth(57) * 2;
            int titleWidth = Display2.font.stringWidth(title);
            if(titleWidth > maxTitleWidth) {
               titleWidth = maxTitleWidth;
            }

            Formulas.drawLabeledText(g, title, x + width / 2 - titleWidth / 2 - iconAtlas.getFrameWidth(57), rowY, titleWidth + iconAtlas.getFrameWidth(57) * 2, true, 4005888, false);
         }

         g.setFont(Display2.font);
         int textWidth = 0;

         // Stops at the visible count, at the end of the items, or when the next row would start
         // in the last row's height of the box.
         for(int index = hudTimer; index < hudTimer + visibleCount && index < items.length && rowY < y + height - rowHeight; ++index) {
            int row;
            // A title takes the first row, so items move down one row.
            if(title != null && title.length() != 0) {
               row = index - hudTimer + 1;
            } else {
               row = index - hudTimer;
            }

            rowY = y + rowHeight * row + 3 + (Display2.lineSpacing - Display2.lineHeight) / 2;
            int textX = x + width / 2 - Display2.font.stringWidth(items[index].toString()) / 2;
            if(index == selected) {
               g.setColor(14587473);
               g.fillRoundRect(x + 2, rowY, width - 4, Display2.lineHeight, 4, 4);
            }

            // Touch id 2000 + index lets a tap pick an item by its index; colors, when given, must
            // have an entry for every visible index.
            Formulas.addTouchRegion(2000 + index, x + 2, rowY, width - 4, Display2.lineHeight);
            if(colors != null) {
               g.setColor(colors[index]);
            } else {
               g.setColor(0);
            }

            int textOffset = (rowHeight - Display2.lineHeight) / 2;
            if(items[index] instanceof String) {
               int bulletFrame;
               if(index == selected) {
                  bulletFrame = 69;
               } else {
                  bulletFrame = 68;
               }

               // Numbers are shown only up to 9. The number frame is n + 27, except 9 which uses
               // frame 26: with index 3, numberOffset 1 and hudTimer 0, n is 4 and frame 31 is
               // painted.
               if(numbered && index + numberOffset - hudTimer <= 9) {
                  iconAtlas.paintFrame(g, bulletFrame, x + 10, rowY + (Display2.lineHeight - 8) / 2 - 2, 20);
                  iconAtlas.paintFrame(g, index + numberOffset - hudTimer == 9?26:index + numberOffset - hudTimer + 27, x + 12, rowY + (Display2.lineHeight - 8) / 2, 20);
                  g.drawString(items[index].toString(), textX + Display2.padding / 2, rowY + textOffset, 20);
               } else if(layoutMode == 2) {
                  g.drawString(items[index].toString(), x + 8 + iconAtlas.getFrameWidth(59), rowY + textOffset, 20);
               } else {
                  g.drawString(items[index].toString(), textX, rowY + textOffset, 20);
               }

               textWidth = Display2.font.stringWidth(items[index].toString());
            } else if(items[index] instanceof GameItem) {
               GameItem item = (GameItem)items[index];
               textX = x + 8 + iconAtlas.getFrameWidth(59);
               // In layout 2, frame 59 marks an item whose slot variant matches the equipped one,
               // and frame 71 marks an item that fails the use check, against the player (petMode
               // 0) or the pet.
               if(petMode == 0) {
                  if(layoutMode == 2) {
                     if(player.labelInfo.slots[item.slot].variant == item.variant && player.labelInfo.slots[item.slot].itemId != -1) {
                        iconAtlas.paintFrame(g, 59, x + 8, rowY + (rowHeight - iconAtlas.getFrameWidth(59)) / 2, 20);
                     }

                     if(!Formulas.canCastSkill(player.labelInfo.tier, player.labelInfo.level, item) && player.labelInfo.slots[item.slot].variant != item.variant) {
                        iconAtlas.paintFrame(g, 71, x + 8, rowY + (rowHeight - iconAtlas.getFrameWidth(59)) / 2, 20);
                     }
                  }
               } else if(layoutMode == 2) {
                  Item petInfo;
                  if((petInfo = player.labelInfo.getItemAt(petRow, petColumn)).slots[item.slot].variant == item.variant && petInfo.slots[item.slot].itemId != -1) {
                     iconAtlas.paintFrame(g, 59, x + 8, rowY + (rowHeight - iconAtlas.getFrameWidth(59)) / 2, 20);
                  }

                  if(!Formulas.isUsable(petInfo.usageFlags, item)) {
                     iconAtlas.paintFrame(g, 71, x + 8, rowY + (rowHeight - iconAtlas.getFrameWidth(59)) / 2, 20);
                  }
               }

               item.draw(g, textX, rowY + textOffset, detailed, false, width - iconAtlas.getFrameWidth(7) * 2, index == selected, 1);
               textWidth = Display2.font.stringWidth(item.name);
               // An unbound item with bindType 1 also counts the width of a bind tag, capped at
               // the inner width, so the cursor lands after the full label.
               if(!item.bound && item.bindType == 1) {
                  if((textWidth += Display2.font.stringWidth("[装绑]")) > width - iconAtlas.getFrameWidth(7) * 2) {
                     textWidth = width - iconAtlas.getFrameWidth(7) * 2;
                  }
               }
            } else if(items[index] instanceof SkillData) {
               SkillData skill = (SkillData)items[index];
               textX = x + width / 2 - Display2.font.stringWidth(skill.name) / 2;
               g.drawString(skill.name, textX, rowY + textOffset, 20);
               textWidth = Display2.font.stringWidth(skill.name);
            }

            // The selected row gets a blinking cursor placed 5 pixels right of its text, measured
            // with textWidth from the branch above.
            if(index == selected) {
               Formulas.drawBlinkingCursor(g, textX + textWidth + 5, rowY + Display2.lineHeight / 2 - iconAtlas.getFrameHeight(4), 20);
               if(cursorBlink) {
                  iconAtlas.paintFrame(g, 5, x + 14, y + rowHeight * (index - hudTimer) + (Display2.lineSpacing - Display2.lineHeight) / 2 + Display2.lineSpacing / 2, 6);
                  if(cursorFrame % 1 > 0) {
                     ++cursorFrame;
                  } else {
                     cursorBlink = false;
                     resetMenuAnimCounter();
                  }
               }
            }
         }

         arrowWidth = iconAtlas.getFrameWidth(65) + 4;
         arrowHeight = iconAtlas.getFrameHeight(65) + 4;
         // With a title the up arrow sits below the title row. Both arrows get touch regions 8
         // pixels larger than the frame: id 0 for up and id 1 for down.
         if(upArrowY != -1) {
            if(title != null && title.length() > 0) {
               iconAtlas.paintFrame(g, 65, x + width / 2, y + rowHeight, 17);
               Formulas.addTouchRegion(0, x + width / 2 - arrowWidth / 2 - 4, y + rowHeight - 6, arrowWidth + 8, arrowHeight + 8);
            } else {
               iconAtlas.paintFrame(g, 65, x + width / 2, y, 17);
               Formulas.addTouchRegion(0, x + width / 2 - arrowWidth / 2 - 4, y - 6, arrowWidth + 8, arrowHeight + 8);
            }
         }

         if(downArrowY != -1) {
            iconAtlas.paintFrame(g, 64, x + width / 2, y + height + 3, 33);
            Formulas.addTouchRegion(1, x + width / 2 - arrowWidth / 2 - 4, y + height - 3, arrowWidth + 8, arrowHeight + 8);
         }

         // Restores the full-screen clip so later drawing is not cut to the menu.
         g.setClip(0, 0, screenWidth, screenHeight);
      }

      Formulas.drawPageArrows(g, false, true);
   }

   /**
    * Rolls each chance table row on its own, so any number of entries, including none, can appear
    * in the result.
    */
   public final Vector buildSkillList(int effectIndex) {
      try {
         Vector result = new Vector();
         Effect effect = sprites[effectIndex];
         int[] picks = new int[effect.chanceTable.length];

         // Each chance table row is {entry index, chance in percent}
         for(int row = 0; row < effect.chanceTable.length; ++row) {
            // An entry is kept when a roll from 1 to 100 is at or below its chance: a chance of 30
            // keeps it for rolls 1 to 30.
            int roll = randomRange(1, 100);
            if(roll <= effect.chanceTable[row][1]) {
               picks[row] = effect.chanceTable[row][0];
            } else {
               picks[row] = -1;
            }
         }

         // The table starts with a one-byte count, then that many records read by
         // CharacterData.readFrom. A missing "m.d" entry makes the stream constructor throw, which
         // is passed to rethrow.
         DataInputStream input = new DataInputStream(new ByteArrayInputStream((byte[])itemTable.get("m.d")));
         CharacterData[] entries = new CharacterData[input.readByte()];

         for(int entry = 0; entry < entries.length; ++entry) {
            entries[entry] = new CharacterData();
            entries[entry].quantity = 1;
            entries[entry].readFrom(input);
            // Ids pack the map id above a 1-based entry number: map 3, entry 0 gives 3 << 4 | 1 =
            // 49.
            entries[entry].id = (short)(currentMapId << 4 | entry + 1);
         }

         // Picks hold indexes into the parsed entries, so two rows naming the same index add the
         // same object twice.
         for(int row = 0; row < picks.length; ++row) {
            if(picks[row] >= 0) {
               entries[picks[row]].category = (byte)picks[row];
               result.addElement(entries[picks[row]]);
            }
         }

         return result;
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   /**
    * Reads the text and channel only when the current screen is a Form and chatMode is one of two
    * chat modes; field 0 must be a TextField and field 1 a ChoiceGroup.
    */
   public final void consumeChatInput() {
      if(chatInputPending) {
         Displayable current;
         if((current = display.getCurrent()) instanceof Form) {
            Form form = (Form)current;
            if(Display2.chatMode != null && (Display2.chatMode.equals("发起聊天") || Display2.chatMode.equals("回复密聊"))) {
               String text = ((TextField)form.get(0)).getString().trim();
               ChoiceGroup channels = (ChoiceGroup)form.get(1);
               chatInput = text;
               chatChannel = channels.getSelectedIndex();
            }
         }

         // Cleared on every path, so input not read now is not read on a later call.
         chatInputPending = false;
      }

   }

   public final void hideNotify() {
   }

   /**
    * Removes only the first queued action of type 14 and then stops; the loop does not go on after
    * a removal.
    */
   public final void showNotify() {
      if(forcedRefresh > -1) {
         for(int index = 0; index < QueuedAction.queue.size(); ++index) {
            QueuedAction action;
            if((action = (QueuedAction)QueuedAction.queue.elementAt(index)).type == 14) {
               QueuedAction.remove(action);
               return;
            }
         }
      }

   }

   /**
    * Queues a confirm with a target position, or a message when the position check passes and the
    * player has no card item. A position outside the map sends the player to the default spot.
    */
   public static final void autoMoveToTarget() {
      if(!(player == null) && activeLayer > 0) {
         String waitMessage = "正在计算位置，请稍后......";
         if(player.getTileX() <= mapWidth && player.getTileY() <= mapHeight && player.posX >= 0 && player.posY >= 0) {
            if(isPathBlocked(player.posX, player.posY)) {
               if(player.cardItem != null) {
                  QueuedAction.pushConfirm(4000, activeLayer, player.getTileX(), player.getTileY(), waitMessage);
               } else {
                  QueuedAction.pushMessage("您没有卡死", (byte)1);
               }
            } else {
               // Look for a nearby tile to send the player to; otherwise fall back to the map's default point
               boolean found = false;
               // Tile coordinates are turned back into pixels with tileShiftX and tileShiftY
               // before isPathBlocked is asked about them.
               short tileX = player.getTileX();
               short tileY = player.getTileY();
               int targetX = tileX;
               int targetY = tileY;

               // Both distances must reach the radius, so only the four corners of each ring are
               // tested: radius 1 tries (tileX ± 1, tileY ± 1), up to radius 4. Breaking out keeps
               // targetX and targetY on the first match.
               search:
               for(int radius = 1; radius < 5; ++radius) {
                  for(targetX = tileX - radius; targetX <= tileX + radius; ++targetX) {
                     for(targetY = tileY - radius; targetY <= tileY + radius; ++targetY) {
                        if(Math.abs(targetX - tileX) >= radius && Math.abs(targetY - tileY) >= radius && isPathBlocked(targetX << tileShiftX, targetY << tileShiftY)) {
                           found = true;
                           break search;
                        }
                     }
                  }
               }

               if(found) {
                  QueuedAction.pushConfirm(4000, activeLayer, targetX, targetY, waitMessage);
               } else {
                  // The default target packs the map id with the low four bits of
                  // defaultDirection: map 5 and direction 2 give 5 << 4 | 2 = 82.
                  QueuedAction.pushConfirm(4000, (short)(currentMapId << 4 | defaultDirection & 0xf), defaultX, defaultY, waitMessage);
               }
            }
         } else {
            QueuedAction.pushConfirm(4000, (short)(currentMapId << 4 | defaultDirection & 0xf), defaultX, defaultY, waitMessage);
         }
      }

   }

}
