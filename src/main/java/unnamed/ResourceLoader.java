package unnamed;

/**
 * Stores the UI resources the server sends (resource sub types 11 and 12) under their names in
 * GameState.resourceCache, where GameState.loadResource finds them before looking in the jar.
 * The caller posts the "GameEvent" UI event itself after storing a resource of that name.
 */
public final class ResourceLoader {

    /**
     * A newer copy replaces the stored one; the version sent with it is not kept, since nothing
     * reads it.
     */
    public static final void storeResource(String name, short version, byte[] data) {
        GameState.resourceCache.put(name, data);
    }
}
