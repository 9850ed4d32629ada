package unnamed;

/**
 * An object on the map that server messages (80, object type 1) move, show and hide.
 */
public class MapObject {
    public int id;
    public int x;
    public int y;
    public boolean spawned;
    public boolean visible;
}
