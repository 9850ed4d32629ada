package unnamed;

import java.util.Vector;

/**
 * The queue of running map animations; a map load empties it.
 */
public final class Animations {

    public static Vector queue = new Vector();
}
