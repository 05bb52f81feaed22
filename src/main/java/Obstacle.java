/**
 * A position on the play field: the rock or the wooden obstacle, the scenery and the bridges.
 */
public final class Obstacle {
    public int x;
    public int y;

    /**
     * Only x and y are kept; the size and the flag are not used.
     */
    public Obstacle(int x, int y, int width, int height, boolean visible) {
        this.x = x;
        this.y = y;
    }
}
