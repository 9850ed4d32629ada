/*
 * Builds a Character from one encounter record read from a stream. readFrom reads the fields in a
 * fixed order and sets formulaType to 1, so computeMaxStamina uses its closed formula. A negative
 * stored level is resolved against the player hero, with a stat bonus added. Base attack is
 * derived from the level, using integerSqrt above level 4, and current stamina and inner power
 * start at their maximums.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class CharacterData extends Character
{
   public short recordId;
   public byte category;
   /** Id of the encounter entry: map id << 4 | entry number (not the record id). */
   public short id;
   /** How many of this entry an encounter holds. */
   public int quantity;
   
   public final void readFrom(DataInputStream stream) throws IOException
   {
      this.recordId = stream.readShort();
      this.name = stream.readUTF();
      // Bits 2 and 3 of the byte give the school. For example, 11 shifted right by 2 is 2, and 2
      // and 3 is 2.
      this.school = (byte)(stream.readByte() >> 2 & 3);
      this.formulaType = 1;
      this.level = stream.readShort();
      
      this.values[2] = stream.readShort();
      this.values[1] = stream.readShort();
      this.values[4] = stream.readShort();
      this.values[3] = stream.readShort();
      this.values[5] = stream.readShort();
      if(this.level < 0) {
         // a negative level is an offset from the hero's level plus 50
         this.level = (short)(GameState.player.hero.level + 50 + this.level);
         // For example, hero level 30 with a stored level of -5 gives level 75 and adds 154 to
         // each of the five stats.
         int bonus = this.level * 2 + 4;
         this.values[2] += bonus;
         this.values[1] += bonus;
         this.values[4] += bonus;
         this.values[3] += bonus;
         this.values[5] += bonus;
      }

      int baseAttack;
      if(this.level < 5) {
         baseAttack = 20 + this.level * 5;
      } else {
         // For example, level 10 gives 50 plus the root of 3200, which is 56, for 106; level 3
         // takes the first branch and gives 35.
         baseAttack = this.level * 5 + (int)integerSqrt(this.level * 500 - 1800);
      }

      // The stored short is added to the derived attack, and the sum becomes both the minimum and
      // the maximum attack before updateDerivedStats spreads them.
      int attack = baseAttack + stream.readShort();
      this.values[6] = attack;
      this.values[27] = attack;
      short spellAttack;
      spellAttack = stream.readShort();
      this.values[7] = spellAttack;
      this.values[28] = spellAttack;
      this.values[8] = stream.readShort();
      this.values[9] = stream.readShort();
      this.values[10] = stream.readShort();
      this.values[18] = stream.readShort();
      this.values[19] = stream.readShort();
      this.values[20] = stream.readShort();
      this.values[21] = stream.readShort();
      this.values[22] = stream.readShort();
      this.values[12] = stream.readShort();
      int staminaBonus = stream.readInt();
      int innerPowerBonus = stream.readInt();
      this.gearBonus[13] = staminaBonus;
      this.gearBonus[14] = innerPowerBonus;
      // These three shorts are read to advance the stream; the lines after them overwrite all
      // three with the school tables.
      this.values[15] = stream.readShort();
      this.values[16] = stream.readShort();
      this.values[17] = stream.readShort();
      this.values[16] = strengthGrowth[this.school];
      this.values[17] = enduranceGrowth[this.school];
      this.values[15] = agilityGrowth[this.school];
      // updateDerivedStats must run before current stamina and inner power are set, because it
      // computes the maximums they are set to, including the stored bonuses in gearBonus.
      this.updateDerivedStats();
      stream.readByte();
      this.values[23] = this.getStat(13);
      this.values[24] = this.getStat(14);
      // A count byte is read, then three bytes per counted entry are skipped.
      stream.skip(stream.readByte() * 3);
   }

   // integer square root, computed digit by digit; negative input gives 0
   public static final long integerSqrt(long value) {
      // For example, 3200 gives 56, since 56*56=3136 and 57*57=3249.
      if(value < 0L) {
         return 0L;
      } else {
         long root = 0L;

         for(long bit = 4611686018427387904L; bit > 0L; bit >>= 2) {
            if(value >= root + bit) {
               value -= root + bit;
               root = (root >> 1) + bit;
            } else {
               root >>= 1;
            }
         }

         return root;
      }
   }
}
