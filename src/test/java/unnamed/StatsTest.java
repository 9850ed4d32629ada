package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The hero's stat recompute (Character.refresh): gear counts only while it is usable, repeated
 * recomputes do not pile bonuses up, and stamina stays capped at its maximum.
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
        hero.modifiers[0] = gear(5, 10);
        hero.refresh(true);
        hero.refresh(true);
        assertEquals(base + 5, hero.getStat(1));
        hero.modifiers[0] = gear(5, 0);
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
    }
}
