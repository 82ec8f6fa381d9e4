/*
 * Start-up checks, run once on the main menu through @BeforeClass. They cover the records written
 * to s.dat on first run, the seven-item menu, the version taken from the JAD, the loaded images,
 * the full-screen height and the error screen shown after a failed start.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest {
    @BeforeClass
    public static void startOnce() {
        Emulator.mainMenu();
    }

    @Test
    public void firstRunSetsUpTheRecordStore() {
        // Record 1 holds four bytes of 1 and record 4 holds 2048 bytes. Record 3 holds one byte
        // per option flag, and record 2 opens.
        assertArrayEquals(new byte[] { 1, 1, 1, 1 }, GameState.readRecord("s.dat", 1));
        assertEquals(2048, GameState.readRecord("s.dat", 4).length);
        assertEquals(MainMidlet.optionFlags.length, GameState.readRecord("s.dat", 3).length);
        assertNotNull(GameState.openRecord("s.dat", 2));
    }

    @Test
    public void startShowsTheSplashThenTheSevenItemMenu() {
        assertEquals(7, Strings.startMenu.length);
        assertEquals("New game", MainMidlet.canvas.getSelectedOption());
        assertEquals("1.0.0", MainMidlet.version);
        assertNotNull(ScreenManager.loadingImage);
        for (int i = 0; i < 8; i++) {
            assertNotNull(MainMidlet.canvas.images[i]);
        }
    }

    @Test
    public void theScreensFillThePhonesFullScreen() {
        // the intro is given 208 rows; the menu backdrop is two columns of four images[0] cells
        assertEquals(208, MainMidlet.canvas.getHeight());
        // Four rows of images[0] cover the height and two columns cover the width.
        assertTrue(4 * MainMidlet.canvas.images[0].getHeight() >= MainMidlet.canvas.getHeight());
        assertTrue(2 * MainMidlet.canvas.images[0].getWidth() >= MainMidlet.canvas.getWidth());
    }

    @Test
    public void aFailedLoadShowsTheErrorScreen() {
        // Each failed start code shows its own message in the ERROR state. The test goes back to
        // the main menu afterwards so later tests begin there.
        MainMidlet.instance.handleStart(2, null);
        assertEquals(MainMidlet.ERROR, MainMidlet.instance.state);
        assertEquals(Strings.get(90), MainMidlet.instance.message);
        MainMidlet.instance.handleStart(1, null);
        assertEquals(Strings.get(106), MainMidlet.instance.message);
        Emulator.mainMenu();
    }
}
