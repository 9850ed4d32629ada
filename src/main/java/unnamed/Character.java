/*
 * Keeps a combatant's stats in parallel 38-slot arrays indexed by attribute number and derives
 * totals from them. refresh must rebuild the bonuses before the derived values: recomputeStats
 * clears every bonus array, sets the school's base attack and armor, adds gear from each slot
 * whose item meets the requirements, then applies linked scripts. updateDerivedStats then
 * recomputes maximum stamina and inner power and clamps the current values to them. getTotalStat
 * combines a base value with flat and percent bonuses unless an override is set. Scripts are
 * SkillData records keyed by id in the scripts table, filled by loadScriptData together with
 * linkedScripts, whose rows say which script entries to apply.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public class Character {
   /**
    * These tables have three entries each and are indexed by school, so school must be 0, 1 or 2
    * wherever they are read.
    */
   public static int[] strengthGrowth = new int[]{5, 10, 8};
   public static int[] enduranceGrowth = new int[]{10, 15, 10};
   public static int[] agilityGrowth = new int[]{97, 100, 103};
   public static int[] physicalAttackBase = new int[]{20, 30, 26};
   public static int[] armorBase = new int[]{15, 10, 5};
   public static int[] spellAttackBase = new int[]{0, 0, 20};
   public static int[] spellDefenseBase = new int[]{5, 8, 15};
   /**
    * Static, so the version read by the latest loadScriptData call with scripts is shared by every
    * character.
    */
   public static int dataVersion;
   /**
    * One label per attribute index, in the same order as the indexes used by the stat arrays
    * below.
    */
   public static final String[] attributeNames = new String[]{"级别", "力", "耐", "敏", "智", "精", "物理攻击", "法攻", "伤害", "法伤", "护甲", "法防", "治疗效果", "体力上限", "内力上限", "命中", "回避", "暴击", "预留1", "预留2", "预留3", "预留4", "预留5", "体力", "内力", "法命", "法闪", "物理攻击最大", "法术攻击最大", "行动力", "仇恨值", "失误次数", "体力变化依据体力上限", "物理减免", "法术减免", "反射", "加血减免", "吸血", "免爆"};
   /**
    * Base values per attribute index; index 0 is not used by getStat, which returns the level
    * field instead.
    */
   public int[] values = new int[38];
   public int[] gearBonus = new int[38];
   public int[] percentBonus = new int[38];
   public int[] temporaryFlat = new int[38];
   public int[] temporaryPercent = new int[38];
   /**
    * A nonzero entry replaces the computed total in getTotalStat, and the base value and both
    * bonuses are ignored.
    */
   public int[] overrideValue = new int[38];
   public short level;
   public String name;
   public int experience;
   public byte grade;
   public byte formulaType;
   public byte school;
   public int power;
   public int luck;
   public short[][] effectPairs;
   public short[][] extraEffects;
   /**
    * One row per distinct script id: script id, script level (1-based), then the two remaining
    * bytes read for that entry.
    */
   public short[][] linkedScripts;
   public Hashtable scripts;
   public short cooldown;

   /** The equipped items, one per equipment slot. */
   public GameItem[] slots;

   public Character() {
      this.slots = new GameItem[12];
      // an empty slot holds an empty item (kind -1) of that slot
      for(byte slot = 0; slot < 12; ++slot) {
         this.slots[slot] = GameItem.createBySlot(slot);
      }
      this.scripts = new Hashtable();
   }

   public final void recalc(boolean ignoreSchool) {
      this.refresh(ignoreSchool);
   }

   /** Changes the current stamina by the amount, clamped to the maximum. */
   public final void setCurHp(int amount) {
      this.addStamina(amount);
   }

   public final void setCurMp(int amount) {
      this.addInnerPower(amount);
   }

   public final int getStatValue(byte stat) {
      return this.getStat(stat);
   }

   /**
    * Stat 0 returns the level and stat 60 returns the school. Indexes below 38 go through
    * getTotalStat with no offset, and any other index gives 0.
    */
   public int getStat(int stat) {
      if(stat == 0) {
         return this.level;
      } else if(stat == 60) {
         return this.school;
      } else if(stat < this.overrideValue.length) {
         return this.getTotalStat(stat, 0);
      } else {
         switch(stat) {
         case 48:
            return 0;
         default:
            return 0;
         }
      }
   }

   /**
    * The offset is added to the base before the bonuses, so the percent bonus scales it too. For
    * example, values[6]=30, gearBonus[6]=10 and percentBonus[6]=20 give (30+10)*120/100=48. When
    * an override is set, only the offset is added to it.
    */
   public final int getTotalStat(int stat, int offset) {
      if(this.overrideValue[stat] != 0) {
         return this.overrideValue[stat] + offset;
      } else {
         int base = this.values[stat] + offset;
         // the maximum attack values use the bonuses of the base attack values
         if(stat == 27) {
            stat = 6;
         }

         if(stat == 28) {
            stat = 7;
         }

         // For stats 27 and 28 the base comes from their own slot, while the bonuses come from
         // slots 6 and 7.
         return (base + this.gearBonus[stat]) * (100 + this.percentBonus[stat]) / 100;
      }
   }

   /**
    * A total above the maximum is clamped by solving the getTotalStat formula backwards for the
    * base. For example, a maximum of 200 with percentBonus[23]=25 and gearBonus[23]=10 sets
    * values[23]=200*100/125-10=150, whose total is (150+10)*125/100=200. Integer division can
    * leave the total slightly below the maximum.
    */
   public final void addStamina(int amount) {
      this.values[23] += amount;
      if(this.getStat(23) > this.getStat(13)) {
         int maxStamina = this.getStat(13);
         this.values[23] = maxStamina * 100 / (100 + this.percentBonus[23]) - this.gearBonus[23];
      }

   }

   /**
    * Applies the same backward clamp as addStamina, using stat 24 against maximum stat 14.
    */
   public final void addInnerPower(int amount) {
      this.values[24] += amount;
      if(this.getStat(24) > this.getStat(14)) {
         int maxInnerPower = this.getStat(14);
         this.values[24] = maxInnerPower * 100 / (100 + this.percentBonus[24]) - this.gearBonus[24];
      }

   }

   /**
    * formulaType 1 uses a closed formula built from level and stat 2. For example, level 10 with
    * stat 2 at 20 gives (20+50)*10/9+140-11=77+129=206. Every other type goes through Formulas.
    */
   public final int computeMaxStamina() {
      int maxStamina;
      if(this.formulaType == 1) {
         maxStamina = (20 + this.level * 5) * this.level / 9 + this.getStat(2) * 7 - 11;
      } else {
         maxStamina = Formulas.maxStamina(this.school, this.getStat(2), this.getStat(3), this.getStat(1), this.getStat(4), this.getStat(5), this.level);
      }

      return maxStamina;
   }

   public final int computeMaxInnerPower() {
      int maxInnerPower = Formulas.maxInnerPower(this.school, this.getStat(2), this.getStat(3), this.getStat(1), this.getStat(4), this.getStat(5), this.level);
      return maxInnerPower;
   }

   /**
    * The bonuses are rebuilt first because the maximums in updateDerivedStats read stat totals
    * that include gear and script bonuses.
    */
   public final void refresh(boolean ignoreSchool) {
      this.recomputeStats(ignoreSchool);
      this.updateDerivedStats();
   }

   public final void recomputeStats(boolean ignoreSchool) {
      // Every bonus array is cleared so that repeated calls rebuild the bonuses instead of piling
      // them up; index 0 is left untouched.
      for(byte stat = 1; stat < 38; ++stat) {
         this.gearBonus[stat] = 0;
         this.percentBonus[stat] = 0;
         this.temporaryFlat[stat] = 0;
         this.temporaryPercent[stat] = 0;
         this.overrideValue[stat] = 0;
      }

      // The minimum and maximum attack start out equal here; updateDerivedStats later spreads them
      // apart.
      this.values[6] = physicalAttackBase[this.school];
      this.values[27] = physicalAttackBase[this.school];
      this.values[7] = spellAttackBase[this.school];
      this.values[28] = spellAttackBase[this.school];
      this.values[10] = armorBase[this.school];
      this.values[11] = spellDefenseBase[this.school];

      // Every equipment slot is read, so each must hold an item before this runs.
      for(int index = 0; index < this.slots.length; ++index) {
         GameItem item = this.slots[index];

         boolean usable;
         if(!ignoreSchool) {
            // With ignoreSchool set, the overload without the school argument is used.
            usable = Formulas.meetsRequirements(this.school, this.level, item);
         } else {
            usable = Formulas.meetsRequirements(this.level, item);
         }

         if(usable) {
            for(byte stat = 1; stat < 38; ++stat) {
               this.gearBonus[stat] += item.getAttribute(stat);
            }

            // Attribute 120 of any usable item adds to the armor bonus.
            this.gearBonus[10] += item.getAttribute((byte)120);
            // Slot 7 items add to the base attack values rather than to the bonuses, so percent
            // bonuses scale them.
            if(item.slot == 7) {
               this.values[6] += item.getAttribute((byte)122);
               this.values[27] += item.getAttribute((byte)121);
               this.values[7] += item.getAttribute((byte)126);
               this.values[28] += item.getAttribute((byte)125);
            }
         }
      }

      // A trigger of -1 applies every qualifying linked script whatever its trigger.
      this.applyLinkedScripts(-1);
   }

   /**
    * For each linked row, the script must be loaded and have formatType 2, and unless the trigger
    * is -1 it must equal script.flags[3]. The row's level (column 1) picks
    * effectIndexLists[level-1] and statValues[level-1], so the level must be at least 1. Each
    * listed index is looked up in the shared SkillData.shortPairs. When the pair's first value is
    * 0 and statValue[1] is 2, the script statValue[2] runs at level statValue[3]. This happens
    * once per qualifying index, so effects can stack.
    */
   public final void applyLinkedScripts(int trigger) {
      if(this.linkedScripts != null) {
         for(int link = 0; link < this.linkedScripts.length; ++link) {
            SkillData script;
            if((script = this.getScript(this.linkedScripts[link][0])) != null && script.formatType == 2 && (trigger == -1 || trigger == script.flags[3])) {
               short[] effectIndexes = script.effectIndexLists[this.linkedScripts[link][1] - 1];

               for(int entry = 0; entry < effectIndexes.length; ++entry) {
                  short[] pair;
                  short[] statValue;
                  if((pair = (short[])SkillData.shortPairs.elementAt(effectIndexes[entry]))[0] == 0
                        && (statValue = script.statValues[this.linkedScripts[link][1] - 1])[1] == 2) {
                     this.runScriptEffects(statValue[2], statValue[3], 1);
                  }
               }
            }
         }
      }

   }

   /**
    * Only rows of type 0 are applied. Each is laid out as type, stat, amount, mode and temporary
    * flag. Flat and percent amounts are multiplied by the multiplier before they are added, and
    * missing scripts are ignored.
    */
   public final void runScriptEffects(int scriptId, int skillLevel, int multiplier) {
      SkillData script;
      if((script = this.getScript(scriptId)) == null) {
         return;
      }

      short[][] effects = SkillData.resolveQuintLists(script, skillLevel);

      for(int row = 0; row < effects.length; ++row) {
         switch(effects[row][0]) {
         case 0:
            {
               short amount = effects[row][2];
               short mode = effects[row][3];
               short stat = effects[row][1];
               short temporary = effects[row][4];
               // mode 0 adds flat, mode 1 adds percent, mode 2 overrides the stat
               switch(mode) {
               case 0:
                  if(temporary == 0) {
                     this.gearBonus[stat] += amount * multiplier;
                     // Lowering stat 23 also passes the amount to addStamina, which lowers the
                     // current value and clamps it to the maximum.
                     if(stat == 23 && amount * multiplier < 0) {
                        this.addStamina(amount * multiplier);
                        continue;
                     }

                     if(stat == 24 && amount * multiplier < 0) {
                        this.addInnerPower(amount * multiplier);
                        continue;
                     }

                     // Lowering a maximum re-clamps the current value through an add of 0, but
                     // only when the current value now exceeds it.
                     if(stat == 13 && amount * multiplier < 0) {
                        if(this.getStat(23) > this.getStat(13)) {
                           this.addStamina(0);
                        }
                        continue;
                     }

                     if(stat == 14 && amount * multiplier < 0 && this.getStat(24) > this.getStat(14)) {
                        this.addInnerPower(0);
                     }
                     continue;
                  }

                  this.temporaryFlat[stat] += amount * multiplier;
                  continue;
               case 1:
                  if(temporary == 0) {
                     this.percentBonus[stat] += amount * multiplier;
                     if(stat == 13 && amount * multiplier < 0) {
                        if(this.getStat(23) > this.getStat(13)) {
                           this.addStamina(0);
                        }
                        continue;
                     }

                     if(stat == 14 && amount * multiplier < 0 && this.getStat(24) > this.getStat(14)) {
                        this.addInnerPower(0);
                     }
                     continue;
                  }

                  this.temporaryPercent[stat] += amount * multiplier;
                  continue;
               case 2:
                  // An override stores the raw amount and ignores both the multiplier and the
                  // temporary flag.
                  this.overrideValue[stat] = amount;
                  continue;
               default:
                  continue;
               }
            }
         default:
            break;
         }
      }

   }

   /**
    * Reads, in order: a flag; when it is set, a skipped byte, the version int, a length and that
    * many bytes of script records; then a short pair count and that many pairs of shorts; then a
    * byte link count and that many 5-byte entries (short id, level byte, two more bytes).
    */
   public final void loadScriptData(DataInputStream stream) throws IOException {
      boolean hasScripts;
      if(hasScripts = stream.readBoolean()) {
         stream.readByte();
         dataVersion = stream.readInt();
         int length = stream.readInt();
         byte[] data = new byte[length];
         stream.readFully(data);
         SkillData.loadRecords(data, this.scripts);
      }

      short pairCount = stream.readShort();
      this.effectPairs = new short[pairCount][2];

      for(int index = 0; index < pairCount; ++index) {
         this.effectPairs[index][0] = stream.readShort();
         this.effectPairs[index][1] = stream.readShort();
      }

      // The count is a signed byte, so at most 127 entries can be read.
      byte linkCount = stream.readByte();
      short[] scriptIds = new short[linkCount];
      byte[] levels = new byte[linkCount];
      byte[] thirdValues = new byte[linkCount];
      byte[] secondValues = new byte[linkCount];
      Vector seenIds = new Vector();
      Vector firstIndexes = new Vector();

      // keep only the first entry for each script id
      for(int index = 0; index < linkCount; ++index) {
         scriptIds[index] = stream.readShort();
         levels[index] = stream.readByte();
         secondValues[index] = stream.readByte();
         thirdValues[index] = stream.readByte();
         if(!seenIds.contains(new Integer(scriptIds[index]))) {
            seenIds.addElement(new Integer(scriptIds[index]));
            firstIndexes.addElement(new Integer(index));
         }
      }

      // For example, ids 1005, 1007 and 1005 produce two rows, taken from entries 0 and 1.
      this.linkedScripts = new short[firstIndexes.size()][4];

      for(int index = 0; index < firstIndexes.size(); ++index) {
         int source = ((Integer)firstIndexes.elementAt(index)).intValue();
         this.linkedScripts[index][0] = scriptIds[source];
         this.linkedScripts[index][1] = levels[source];
         this.linkedScripts[index][2] = secondValues[source];
         this.linkedScripts[index][3] = thirdValues[source];
      }

   }

   /**
    * Returns four ints. Slot 0 is always 0. Slot 1 is set to 1 only for a script attack whose
    * value is below row[5]. Slots 2 and 3 carry kind codes, and attack types not handled here
    * leave both at 0. Attack type 4 reads the first entry of the player hero's entries: a kind of
    * 1 or 4 goes into slot 2, and any other kind sets slot 2 to 7 and slot 3 to that kind.
    */
   public final int[] computeHitInfo(int value, int attackType, int skillLevel) {
      int[] info = new int[4];
      info[0] = 0;
      info[1] = 0;
      if(attackType == 1) {
         info[2] = 4;
      } else if(attackType == 3) {
         info[2] = 7;
      } else if(attackType == 4) {
         if(GameState.player.hero.entries.size() == 0) {
            info[2] = 1;
         } else {
            int[] entry;
            if((entry = (int[])GameState.player.hero.entries.elementAt(0))[7] != 4 && entry[7] != 1) {
               info[2] = 7;
               info[3] = entry[7];
            } else {
               info[2] = entry[7];
            }
         }
      } else if(attackType >= 1000) {
         // attack types from 1000 up are script ids
         SkillData script;
         // A script attack needs the script loaded and a skillLevel of at least 1, because both
         // are dereferenced without a check.
         short[] row = (script = this.getScript(attackType)).rowValues[skillLevel - 1];
         info[2] = 7;
         info[3] = 7;
         if(value < row[5]) {
            info[1] = 1;
         } else if(script.header != null) {
            byte kind;
            // Header kinds 0, 2, 5 and 6 replace slot 3, and kinds 1, 3 and 4 replace slot 2.
            switch(kind = script.header[1]) {
            case 0:
            case 2:
            case 5:
            case 6:
               info[3] = kind;
               break;
            case 1:
            case 3:
            case 4:
               info[2] = kind;
               break;
            default:
               break;
            }
         }
      }

      return info;
   }

   /**
    * Gives null when no script with that id has been loaded.
    */
   public final SkillData getScript(int scriptId) {
      return (SkillData)this.scripts.get(new Integer(scriptId));
   }

   /**
    * The maximums are written as base values, so bonuses still apply to them in getStat. The adds
    * of 0 then clamp the current stamina and inner power to the new maximums.
    */
   public final void updateDerivedStats() {
      this.values[13] = this.computeMaxStamina();
      this.values[14] = this.computeMaxInnerPower();
      this.addStamina(0);
      this.addInnerPower(0);
      // equal minimum and maximum attack are spread by a twentieth either way
      if(this.values[6] == this.values[27]) {
         // For example, 40 gives a spread of 2, making 38 and 42, while values below 20 give a
         // spread of 0.
         int spread = this.values[6] / 20;
         this.values[6] -= spread;
         this.values[27] += spread;
      }

   }
}
