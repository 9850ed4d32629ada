package unnamed;

import java.util.Vector;

/**
 * A roaming monster that walks its path of points (x << 16 | y) and, once killed, waits for its
 * respawn timer (GameState.updateRespawnTimers) to come back.
 */
public class Mob {
    public int id;
    public boolean alive = true;
    public byte state;
    public int frame;
    public Vector path;
    public int posX;
    public int posY;
    private int pathIndex;

    /** While alive, walks one step toward the next point of its path, going round it. */
    public final void update(long elapsed, GameState screen) {
        if (!this.alive || this.path == null || this.path.size() == 0) {
            return;
        }
        if (this.pathIndex >= this.path.size()) {
            this.pathIndex = 0;
        }
        int point = ((Integer) this.path.elementAt(this.pathIndex)).intValue();
        int dx = (point >> 16) - this.posX;
        int dy = (point & 0xffff) - this.posY;
        int step = Actor.stepSize;
        this.posX += dx > step ? step : (dx < -step ? -step : dx);
        this.posY += dy > step ? step : (dy < -step ? -step : dy);
        if (this.posX == point >> 16 && this.posY == (point & 0xffff)) {
            ++this.pathIndex;
        }
    }
}
