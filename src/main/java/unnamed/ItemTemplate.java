package unnamed;

import java.util.Vector;

/**
 * What every basic item (GameItem kind 0) of one id shares: its name, the stamina and inner power
 * it gives when used, and its use requirements.
 */
public class ItemTemplate {
    public String name;
    public int staminaGain;
    public int innerPowerGain;
    /** Requirement rows int[] {stat id, minimum, unused, flag}; only the first is checked. */
    public Vector requirements = new Vector();
}
