import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A level's map of 16-pixel tiles, which is also the camera that views it (GameState.map and
 * GameState.camera). The map file holds one text line a tile row: '.' ground, '=' road, ',' grass,
 * '#' wall, '~' water, and a letter for a road tile of navigation region A, B, ... (see Collision).
 */
public final class TileMap {
    public static final int TILE = 16;

    public int columns;
    public int rows;
    // one short[10] a tile, entry 9 the terrain: 0 ground, 1 road, 2 grass, 3 wall, 4 water
    public short[][] tiles;
    public char[] letters;
    // the camera: top-left pixel shown, and viewport {{x, y}, {width, height}}
    public int x;
    public int y;
    public int[][] viewport = new int[2][2];
    public Image sheet;

    public final void load(InputStream in) throws java.io.IOException {
        StringBuffer text = new StringBuffer();
        int c;
        while ((c = in.read()) != -1) {
            if (c != '\r') {
                text.append((char) c);
            }
        }
        in.close();
        String s = text.toString().trim() + "\n";
        columns = s.indexOf('\n');
        rows = s.length() / (columns + 1);
        tiles = new short[columns * rows][];
        letters = new char[columns * rows];
        for (int ty = 0; ty < rows; ty++) {
            for (int tx = 0; tx < columns; tx++) {
                char ch = s.charAt(ty * (columns + 1) + tx);
                short[] cell = new short[10];
                int terrain = ".=,#~".indexOf(ch);
                cell[9] = (short) (terrain < 0 ? 1 : terrain);
                tiles[ty * columns + tx] = cell;
                letters[ty * columns + tx] = ch;
            }
        }
    }

    /**
     * Tile (tx, ty): slots 0 and 1 get its top-left pixel, slots 2 and 3 the tile itself.
     */
    public final void project(int layer, int tx, int ty, int[] out) {
        out[0] = tx * TILE;
        out[1] = ty * TILE;
        out[2] = tx;
        out[3] = ty;
    }

    /**
     * Pixel (px, py): slots 0 and 1 keep it, slots 2 and 3 get the tile that holds it.
     */
    public final void unproject(int layer, int px, int py, int[] out) {
        out[0] = px;
        out[1] = py;
        out[2] = px < 0 ? -1 : px / TILE;
        out[3] = py < 0 ? -1 : py / TILE;
    }

    /**
     * The cell of the tile in slots 2 and 3, or null off the map.
     */
    public final short[] cells(int[] p, short[] out) {
        if (p[2] < 0 || p[3] < 0 || p[2] >= columns || p[3] >= rows) {
            return null;
        }
        return tiles[p[3] * columns + p[2]];
    }

    /**
     * Centres the view on a pixel, kept inside the map.
     */
    public final void follow(int px, int py) {
        x = Math.max(0, Math.min(px - viewport[1][0] / 2, columns * TILE - viewport[1][0]));
        y = Math.max(0, Math.min(py - viewport[1][1] / 2, rows * TILE - viewport[1][1]));
        viewport[0][0] = x;
        viewport[0][1] = y;
    }

    /**
     * Draws the tiles in view, one frame of the sheet a terrain value, and the world over them.
     */
    public final void render(Graphics g) {
        g.setClip(0, 0, viewport[1][0], viewport[1][1]);
        for (int ty = y / TILE; ty < rows && ty * TILE < y + viewport[1][1]; ty++) {
            for (int tx = x / TILE; tx < columns && tx * TILE < x + viewport[1][0]; tx++) {
                int sx = tx * TILE - x;
                int sy = ty * TILE - y;
                g.setClip(sx, sy, TILE, TILE);
                g.clipRect(0, 0, viewport[1][0], viewport[1][1]);
                g.drawImage(sheet, sx - tiles[ty * columns + tx][9] * TILE, sy, 20);
            }
        }
        g.setClip(0, 0, viewport[1][0], viewport[1][1]);
        GameState.canvas.paintWorld(g, 0, viewport[1][1]);
    }
}
