/*
 * Checks level loading and drawing. A new game and the level select load the expected level, told
 * apart by map width, and the canvas draws the player and level objects where their coordinates
 * say. LevelLoader's parsing of one level file and its string reading over a stream that returns
 * one byte per read are also checked, along with the world-to-tile conversion both ways and the
 * clamping of TileMap's camera.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class LevelTest {
    /**
     * Reads a single pixel with getRGB, using scan length 1, and masks off alpha to return
     * 0xRRGGBB.
     */
    private static int colourAt(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    @Test
    public void newGamePlaysTheFirstLevelAndDrawsIt() {
        Emulator.newGame();
        assertEquals(0, GameState.selectedLevel);
        assertEquals(24, GameState.map.columns);
        assertEquals(0, GameState.score);
        // The level starts with a little under 180000 on the clock, since some ticks pass before
        // this check.
        assertTrue(GameState.timeLeft > 170000 && GameState.timeLeft <= 180000);

        Image image = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
        MainMidlet.canvas.paint(image.getGraphics());
        Tank player = GameState.tanks[0];
        // Reads the pixel 4 rows above the player's point in screen coordinates, found by
        // subtracting the camera offset. The next line requires green to be its strongest channel.
        int colour = colourAt(image, player.tileX - GameState.camera.x, player.tileY - GameState.camera.y - 4);
        assertTrue(Integer.toHexString(colour), (colour >> 8 & 0xff) > (colour >> 16 & 0xff) && (colour >> 8 & 0xff) > (colour & 0xff));
        int[] object = LevelLoader.rowData[0];
        // Centring the camera on object row 0 puts it on screen, so its pixel can be compared with
        // 0xa07040.
        GameState.camera.follow(object[0], object[1]);
        MainMidlet.canvas.paint(image.getGraphics());
        assertEquals(0xa07040, colourAt(image, object[0] - GameState.camera.x, object[1] - GameState.camera.y));
    }

    @Test
    public void levelSelectPlaysTheChosenLevelAlone() {
        Emulator.levelSelect(3);
        assertEquals(3, GameState.selectedLevel);
        assertTrue(GameState.lone);
        assertEquals(30, GameState.map.columns);
        // Hints take four strings per level starting at 184, so level 3 uses 184 + 12 = 196.
        assertEquals(Strings.get(184 + 4 * 3), GameState.hintText);
    }

    @Test
    public void levelLoaderReadsALevelFile() {
        Emulator.mainMenu();
        // Level file 23 is "Forest Road". It has three rows, all of them unit rows, a time limit
        // of 220, and menu items "Continue" and "Main menu", with null past the end.
        LevelLoader.load(23);
        assertEquals(3, LevelLoader.rowCount);
        assertEquals(3, LevelLoader.getUnitRowCount());
        assertEquals(220, LevelLoader.timeLimit);
        assertEquals(-1, LevelLoader.param28);
        assertEquals("Forest Road", LevelLoader.getTitle());
        assertEquals("Continue", LevelLoader.getMenuItem(0));
        assertEquals("Main menu", LevelLoader.getMenuItem(1));
        assertEquals(null, LevelLoader.getMenuItem(2));
        assertEquals(5, LevelLoader.rowData[2][3]);
        assertEquals(1, LevelLoader.rowData[2][4]);
        // Row 2's heading is stored with 10 fraction bits, so 90 degrees reads as 90 << 10, as in
        // PlayTest's angle << 10.
        assertEquals(90 << 10, LevelLoader.rowData[2][2]);
        assertEquals(6, LevelLoader.getTileRow((short) 0)[3]);

        // a tank entry facing 330 degrees is drawn with its first frame
        int[] tank = LevelLoader.rowData[2];
        // Placing the entry 40 px inside the view's top-left makes paintUnit draw it at screen
        // point (40, 40). A fresh mutable MIDP image is white, so any other colour there means
        // something was drawn.
        tank[0] = GameState.camera.x + 40;
        tank[1] = GameState.camera.y + 40;
        tank[2] = 330 << 10;
        Image image = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
        GameCanvas.paintUnit(image.getGraphics(), GameState.viewBounds, 2);
        assertTrue(colourAt(image, 40, 40) != 0xffffff);

        // a stream that hands over one byte a read
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(new byte[] { 0, 4, 'R', 'o', 'a', 'd' }) {
            // Returns at most one byte per read, so readString has to keep reading until all 4
            // bytes named by the two-byte length prefix have arrived.
            public synchronized int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 1));
            }
        });
        assertEquals("Road", LevelLoader.readString(in));
    }

    @Test
    public void mapProjectionGoesBothWays() {
        int[] tile = new int[2];
        // Tiles are 16 units wide, with 10 fraction bits: 100 / 16 gives tile 6 and 40 / 16 gives
        // tile 2. Going back yields each tile's corner, 6 * 16 = 96 and 2 * 16 = 32.
        Direction.toTileCoords(new int[] { 100 << 10, 40 << 10 }, tile);
        assertEquals(6, tile[0]);
        assertEquals(2, tile[1]);
        int[] world = new int[2];
        Direction.toWorldCoords(tile, world);
        assertEquals(96 << 10, world[0]);
        assertEquals(32 << 10, world[1]);
        // A column of -1 lies off the map, and tileAt returns 48 for it.
        assertEquals(48, Geometry.tileAt(-1, 0));
    }

    @Test
    public void theCameraStaysOnTheMap() {
        // A 30 by 20 tile map is viewed through a 176 by 208 viewport, whose size is held in
        // viewport[1].
        TileMap map = new TileMap();
        map.columns = 30;
        map.rows = 20;
        map.viewport[1][0] = 176;
        map.viewport[1][1] = 208;
        // A point near the origin clamps the camera to (0, 0). A far point clamps it to 480 - 176
        // = 304 across and 320 - 208 = 112 down; the y value is held in viewport[0][1].
        map.follow(10, 10);
        assertEquals(0, map.x);
        assertEquals(0, map.y);
        map.follow(1000, 1000);
        assertEquals(30 * 16 - 176, map.x);
        assertEquals(20 * 16 - 208, map.viewport[0][1]);
        // A point in the middle is centred: 200 minus half of 176 gives 112.
        map.follow(200, 150);
        assertEquals(200 - 88, map.x);
    }
}
