/**
 * A box on the map in pixels (GameState.player: the player's tank). project turns a pixel
 * position into its tile, in slots 2 and 3.
 */
public final class Sprite {
    public int x;
    public int y;
    public int width;
    public int height;

    public final void project(int layer, int px, int py, int[] out) {
        GameState.map.unproject(layer, px, py, out);
    }
}
