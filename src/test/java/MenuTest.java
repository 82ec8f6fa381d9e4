/*
 * Main-menu checks, each starting at the main menu through the @Before method. They cover selector
 * movement and going back, an option that persists across a restart, a help topic, the About text,
 * the high-score tables, the exit confirmation and whether sound plays.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;

public class MenuTest {
    @Before
    public void atMainMenu() {
        Emulator.mainMenu();
    }

    @Test
    public void theSelectorMovesWithSlideAndCancelGoesBack() {
        // Two DOWN presses move listPos to 2. After waiting for the slide to end, UP leaves the
        // second entry, "Level select", selected.
        Emulator.key(Emulator.DOWN);
        assertEquals(1, MainMidlet.canvas.listPos);
        Emulator.key(Emulator.DOWN);
        assertEquals(2, MainMidlet.canvas.listPos);
        Emulator.waitFor(() -> !MainMidlet.canvas.scrolling);
        Emulator.key(Emulator.UP);
        assertEquals("Level select", MainMidlet.canvas.getSelectedOption());
        Emulator.pick("Help");
        assertEquals(MainMidlet.OPTIONS, MainMidlet.instance.state);
        // The right soft key goes back from the help list (the OPTIONS state) to the main menu.
        Emulator.key(Emulator.RIGHT_SOFT);
        assertEquals(MainMidlet.STARTGAME, MainMidlet.instance.state);
    }

    @Test
    public void optionsToggleAndStaySetAfterARestart() {
        Emulator.pick("Options");
        assertEquals(MainMidlet.PAUSED, MainMidlet.instance.state);
        assertEquals("Image cache on", Emulator.lines()[1]);
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.FIRE);
        assertFalse(MainMidlet.optionFlags[MainMidlet.OPTION_IMAGECACHE]);
        assertEquals("Image cache off", Emulator.lines()[1]);
        Emulator.key(Emulator.RIGHT_SOFT);
        assertEquals(MainMidlet.STARTGAME, MainMidlet.instance.state);
        assertTrue(MainMidlet.screenManager.cache.isEmpty());

        // The flag is set true in memory only before the restart. Reading false afterwards shows
        // that options are loaded from the store, not kept in memory.
        MainMidlet.optionFlags[MainMidlet.OPTION_IMAGECACHE] = true;
        Emulator.restart();
        assertFalse(MainMidlet.optionFlags[MainMidlet.OPTION_IMAGECACHE]);
        // Saving true again means later tests start with the image cache on.
        MainMidlet.optionFlags[MainMidlet.OPTION_IMAGECACHE] = true;
        MainMidlet.instance.saveOptions();
    }

    @Test
    public void helpShowsATopicsText() {
        // The first help topic is "Controls". FIRE opens its text in the HELP state, and the right
        // soft key returns to the topic list.
        Emulator.pick("Help");
        assertEquals("Controls", MainMidlet.canvas.getSelectedOption());
        Emulator.key(Emulator.FIRE);
        assertEquals(MainMidlet.HELP, MainMidlet.instance.state);
        assertTrue(Emulator.text().startsWith("The arrow keys drive"));
        Emulator.key(Emulator.RIGHT_SOFT);
        assertEquals(MainMidlet.OPTIONS, MainMidlet.instance.state);
    }

    @Test
    public void aboutShowsTheVersionFromTheJad() {
        Emulator.pick("About");
        assertEquals(MainMidlet.ABOUT, MainMidlet.instance.state);
        // The version text comes from the JAD.
        assertTrue(Emulator.text(), Emulator.text().contains("Version 1.0.0"));
    }

    @Test
    public void highScoreTablesShowThreeRanksAndTheLatest() {
        // Two scores go to level 0 and one to level 2. The new-game table ranks 50 then 30, leaves
        // the third rank blank, and shows 50 as the last score because it was added last.
        MainMidlet.instance.addHighScore("-", 30, 0);
        MainMidlet.instance.addHighScore("-", 50, 0);
        MainMidlet.instance.addHighScore("-", 40, 2);
        Emulator.pick("High scores");
        Emulator.pick("New game");
        assertEquals(MainMidlet.HIGHSCORES, MainMidlet.instance.state);
        String table = Emulator.text();
        assertTrue(table, table.startsWith("\n1. 50\n2. 30\n3. "));
        assertTrue(table, table.contains("Last score: 50"));
        // FIRE leads to the high-score menu. Picking the second level name there opens
        // HIGHSCORES2, whose table begins with 40.
        Emulator.key(Emulator.FIRE);
        assertEquals(MainMidlet.HIGHSCOREMENU, MainMidlet.instance.state);
        Emulator.pick("Level select");
        Emulator.pick(Strings.levelNames[1]);
        assertEquals(MainMidlet.HIGHSCORES2, MainMidlet.instance.state);
        assertTrue(Emulator.text().startsWith("\n1. 40\n"));
    }

    @Test
    public void exitAsksAndItsFirstItemGoesBack() {
        // Exit asks first, in the IDLE state with "No" selected, and FIRE on "No" returns to the
        // main menu.
        Emulator.pick("Exit");
        assertEquals(MainMidlet.IDLE, MainMidlet.instance.state);
        assertEquals("No", MainMidlet.canvas.getSelectedOption());
        Emulator.key(Emulator.FIRE);
        assertEquals(MainMidlet.STARTGAME, MainMidlet.instance.state);
        Emulator.pick("Exit");
        // DOWN moves to the confirming item. The Emulator loop is stopped before that item is
        // fired, and confirming leaves MainMidlet.instance null. The restart gives later tests an
        // instance again.
        Emulator.key(Emulator.DOWN);
        Emulator.stopLoop();
        Emulator.key(Emulator.FIRE);
        assertNull(MainMidlet.instance);
        Emulator.restart();
    }

    @Test
    public void soundPlaysThroughMmapiOnlyWhenOn() throws Exception {
        // Reads SoundPlayer's private current player and its table of players by reflection.
        Field current = SoundPlayer.class.getDeclaredField("currentPlayer");
        Field players = SoundPlayer.class.getDeclaredField("players");
        current.setAccessible(true);
        players.setAccessible(true);
        MainMidlet.optionFlags[MainMidlet.OPTION_SOUND] = true;
        SoundPlayer.setSoundEnabled(true);
        SoundPlayer.stop();
        // With sound on, vibrate(5) makes the player stored under the key "5" the current one.
        // With the sound option off, the current player stays null after stop. The flag is set
        // back on for later tests.
        MainMidlet.vibrate(5);
        assertSame(((java.util.Hashtable) players.get(null)).get("5"), current.get(null));
        SoundPlayer.stop();
        MainMidlet.optionFlags[MainMidlet.OPTION_SOUND] = false;
        MainMidlet.vibrate(5);
        assertNull(current.get(null));
        MainMidlet.optionFlags[MainMidlet.OPTION_SOUND] = true;
    }
}
