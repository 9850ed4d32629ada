package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The hero's stat recompute (Character.refresh): gear counts only while it is usable, repeated
 * recomputes do not pile bonuses up, stamina stays capped at its maximum, and a lasting penalty
 * spends it.
 */
public class StatsTest {
    private static GameItem gear(int strength, int durability) {
        GameItem item = new GameItem((byte) 3);
        item.slot = 0;
        item.durability = (short) durability;
        item.attributes = new short[][] { { 1, (short) strength } };
        return item;
    }

    @Test
    public void gearCountsOnlyWhileUsableAndDoesNotPileUp() {
        PlayerInfo hero = new PlayerInfo();
        int base = hero.getStat(1);
        hero.slots[0] = gear(5, 10);
        hero.refresh(true);
        hero.refresh(true);
        assertEquals(base + 5, hero.getStat(1));
        hero.slots[0] = gear(5, 0);
        hero.refresh(true);
        assertEquals(base, hero.getStat(1));
    }

    @Test
    public void staminaIsCappedAtTheComputedMaximum() {
        PlayerInfo hero = new PlayerInfo();
        assertTrue(hero.getStat(13) > 0);
        hero.addStamina(-hero.getStat(23) + 1);
        assertEquals(1, hero.getStat(23));
        hero.addStamina(100000);
        assertEquals(hero.getStat(13), hero.getStat(23));
        // with a percent bonus the total, not the raw value, meets the cap (up to rounding)
        hero.percentBonus[23] = 100;
        hero.percentBonus[24] = 100;
        hero.addStamina(100000);
        hero.addInnerPower(100000);
        assertEquals(hero.getStat(13) / 2 * 2, hero.getStat(23));
        assertEquals(hero.getStat(14) / 2 * 2, hero.getStat(24));
    }

    @Test
    public void aLastingPenaltyOnCurrentStaminaAndInnerPowerSpendsThem() {
        PlayerInfo hero = new PlayerInfo();
        SkillData.quintsB.addElement(new short[] { 0, 23, -10, 0, 0 });
        SkillData.quintsB.addElement(new short[] { 0, 24, -10, 0, 0 });
        short last = (short) (SkillData.quintsB.size() - 1);
        SkillData script = new SkillData();
        script.quintIndexLists = new short[][] { { (short) (last - 1), last } };
        hero.scripts.put(new Integer(900), script);
        int stamina = hero.getStat(23);
        int innerPower = hero.getStat(24);
        hero.runScriptEffects(900, 1, 1);
        assertTrue(hero.getStat(23) < stamina);
        assertTrue(hero.getStat(24) < innerPower);
    }
}
