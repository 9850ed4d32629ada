package unnamed;

/**
 * Request keys and the millisecond clock of the network code. A request key packs a command, its
 * sub command and an id into one long, so one pending resource request is known by its key.
 */
public class Keys {

    /**
     * Game time in milliseconds, cut to an int; only differences of two values are used.
     */
    public static int timeMillis() {
        return (int) GameClock.now();
    }

    /**
     * Key of the request (command, sub command, id). Example: (11, 16, 5) gives 0xB00100005.
     */
    public static long keyFor(short command, short sub, short id) {
        return ((long) (command & 0xFFFF) << 32) | ((long) (sub & 0xFFFF) << 16)
                | (long) (id & 0xFFFF);
    }

    /** Same as keyFor. */
    public static long of(short command, short sub, short id) {
        return keyFor(command, sub, id);
    }
}
