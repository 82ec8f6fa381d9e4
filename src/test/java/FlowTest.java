/*
 * End-to-end JUnit checks drive the game through the Emulator helper. Each one ends a level by a
 * win, by the clock running out or by the player's tank being destroyed, then walks the score
 * screen, the follow-up list, the high-score table and the in-game menu, asserting MainMidlet and
 * GameState fields after every step. All of that state is static and shared, so each test first
 * resets it with Emulator.newGame() or Emulator.mainMenu() and only then sets fields. The
 * saved-game encoding and the branches of GameState.nextState are also called directly.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;

import org.junit.Test;

public class FlowTest {
    /**
     * Ends the current level as a win. The world is paused by clearing GameState.active, and the
     * 200 ms sleep lets that take hold before fields change. Each crew 1 to 6 then gets order 4
     * aimed at its own tank's position, at most three times and only while it stays active;
     * beingDestroyedLoses shows that three such orders destroy a tank. Column 5 of every level row
     * is set to 100 before play resumes.
     */
    private static void destroyAll() {
        GameState.active = false;
        Emulator.sleep(200);
        for (int n = 1; n < 7; n++) {
            for (int hit = 0; hit < 3 && GameState.crews[n].isActive(); hit++) {
                GameState.issueOrder(n, 0, 4, GameState.tanks[n].position, 0, false);
            }
        }
        for (int r = 0; r < LevelLoader.rowCount; r++) {
            LevelLoader.rowData[r][5] = 100;
        }
        GameState.active = true;
    }

    /**
     * Opens the in-game menu with the right soft key and checks that it is the SPLASH2 state with
     * phase 13. Only then is item picked, so a caller must be inside a running level.
     */
    private static void inGameMenu(String item) {
        Emulator.key(Emulator.RIGHT_SOFT);
        assertEquals(MainMidlet.SPLASH2, MainMidlet.instance.state);
        assertEquals(13, GameState.phase);
        Emulator.pick(item);
    }

    @Test
    public void winningScoresSavesAndContinuesAfterARestart() {
        Emulator.newGame();
        destroyAll();
        // Phase 8 comes before the SCORE screen, and waiting in this order checks that sequence.
        Emulator.waitFor(() -> GameState.phase == 8);
        Emulator.waitFor(() -> MainMidlet.instance.state == MainMidlet.SCORE);
        int score = GameState.score;
        assertEquals(30, score);
        assertTrue(GameState.statusText, GameState.statusText.contains("Border Post taken!"));
        assertTrue(GameState.statusText.contains("score: 30"));
        // The score screen gives way to the LIST on its own, offering just the two choices
        // asserted below.
        Emulator.waitFor(() -> MainMidlet.instance.state == MainMidlet.LIST);
        assertArrayEquals(new String[] { "Continue", "Main menu" }, Emulator.lines());
        Emulator.pick("Main menu");
        assertEquals(MainMidlet.STARTGAME, MainMidlet.instance.state);

        // Restarting the midlet means the checks that follow can only pass if score and progress
        // were kept in the record store.
        Emulator.restart();
        // "High scores" followed by "New game" opens the table for the new-game mode, which should
        // show the 30 just won as the last score.
        Emulator.pick("High scores");
        Emulator.pick("New game");
        assertTrue(Emulator.text(), Emulator.text().contains("Last score: 30"));
        Emulator.mainMenu();
        Emulator.pick("New game");
        // With saved progress, "New game" stops at LEVELSELECT2, and "Continue" resumes level 1
        // with the score of 30 carried over.
        assertEquals(MainMidlet.LEVELSELECT2, MainMidlet.instance.state);
        Emulator.pick("Continue");
        Emulator.playFromInstructions();
        assertEquals(1, GameState.selectedLevel);
        assertEquals(30, GameState.score);
    }

    @Test
    public void continueFromTheListBriefsAndPlaysTheNextLevel() {
        Emulator.newGame();
        destroyAll();
        Emulator.waitFor(() -> MainMidlet.instance.state == MainMidlet.LIST);
        Emulator.pick("Continue");
        assertEquals(MainMidlet.LOADING, MainMidlet.instance.state);
        assertTrue(Emulator.text(), Emulator.text().contains("The enemy holds the river"));
        Emulator.key(Emulator.FIRE);
        Emulator.waitFor(() -> MainMidlet.canvas.state == 2 && GameState.phase == 3);
        assertEquals(1, GameState.selectedLevel);
        assertEquals(28, GameState.map.columns);
    }

    @Test
    public void runningOutOfTimeLoses() {
        Emulator.newGame();
        // Cutting the remaining time to 100 makes the clock run out almost at once, which leads to
        // phase 11 and a "Time is up." status.
        GameState.timeLeft = 100;
        Emulator.waitFor(() -> GameState.phase == 11);
        Emulator.waitFor(() -> MainMidlet.instance.state == MainMidlet.SCORE);
        assertTrue(GameState.statusText.contains("Time is up."));
    }

    @Test
    public void beingDestroyedLoses() {
        Emulator.newGame();
        // Three order-4 calls on crew 0, aimed at the player's own position, destroy the player's
        // tank. After the SCORE screen the same LIST follows as after a win.
        for (int hit = 0; hit < 3; hit++) {
            GameState.issueOrder(0, 1, 4, GameState.tanks[0].position, 0, false);
        }
        assertTrue(GameState.tanks[0].destroyed);
        Emulator.waitFor(() -> MainMidlet.instance.state == MainMidlet.SCORE);
        assertTrue(GameState.statusText.contains("Your tank was destroyed."));
        Emulator.waitFor(() -> MainMidlet.instance.state == MainMidlet.LIST);
    }

    @Test
    public void everyInGameMenuItem() {
        Emulator.newGame();
        inGameMenu("Resume");
        Emulator.waitFor(() -> MainMidlet.canvas.state == 2 && GameState.phase == 3);

        // The in-game "Options" item lands in the PAUSED state and "Help" in OPTIONS. Each time,
        // the right soft key returns to the SPLASH2 menu.
        inGameMenu("Options");
        assertEquals(MainMidlet.PAUSED, MainMidlet.instance.state);
        Emulator.key(Emulator.RIGHT_SOFT);
        assertEquals(MainMidlet.SPLASH2, MainMidlet.instance.state);

        Emulator.pick("Help");
        assertEquals(MainMidlet.OPTIONS, MainMidlet.instance.state);
        Emulator.key(Emulator.RIGHT_SOFT);
        assertEquals(MainMidlet.SPLASH2, MainMidlet.instance.state);

        // The briefing for level 0 opens in LOADING, and FIRE goes back to the menu instead of
        // starting play; levelIndex stays 0.
        Emulator.pick("Briefing");
        assertEquals(MainMidlet.LOADING, MainMidlet.instance.state);
        assertTrue(Emulator.text(), Emulator.text().contains("Two enemy tanks guard"));
        Emulator.key(Emulator.FIRE);
        assertEquals(MainMidlet.SPLASH2, MainMidlet.instance.state);
        assertEquals(0, GameState.levelIndex);

        // Score and time are made nonzero first so that the reset done by "Restart level" can be
        // seen.
        GameState.score = 5;
        GameState.time = 9000;
        Emulator.pick("Restart level");
        assertEquals(MainMidlet.IDLE, MainMidlet.instance.state);
        // DOWN then FIRE picks the second item of the IDLE confirmation; in MenuTest the first
        // item, "No", goes back. The restarted level should have score 0 and a time below 5000.
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.FIRE);
        Emulator.waitFor(() -> MainMidlet.canvas.state == 2 && GameState.phase == 3);
        assertEquals(0, GameState.score);
        assertTrue(GameState.time < 5000);

        // Leaving for the main menu is confirmed the same way, and levelIndex then reads -1.
        inGameMenu("Main menu");
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.FIRE);
        assertEquals(MainMidlet.STARTGAME, MainMidlet.instance.state);
        assertEquals(-1, GameState.levelIndex);
    }

    @Test
    public void hidingPausesToTheMenuAndStarComesBack() {
        Emulator.newGame();
        // Hiding the canvas blanks it, moves to the in-game menu (SPLASH2) and freezes
        // GameState.time, so the time is unchanged after 500 ms.
        MainMidlet.canvas.hideNotify();
        assertTrue(MainMidlet.canvas.blankScreen);
        assertEquals(MainMidlet.SPLASH2, MainMidlet.instance.state);
        int time = GameState.time;
        Emulator.sleep(500);
        assertEquals(time, GameState.time);
        // FIRE does not bring the screen back; only STAR does.
        Emulator.key(Emulator.FIRE);
        assertTrue(MainMidlet.canvas.blankScreen);
        Emulator.key(Emulator.STAR);
        assertFalse(MainMidlet.canvas.blankScreen);
        GameState.elapsed = 7;
        // pauseApp zeroes both elapsed and counter.
        MainMidlet.instance.pauseApp();
        assertEquals(0, GameState.elapsed);
        assertEquals(0, GameState.counter);
    }

    @Test
    public void hidingTheSplashHoldsItAndStarLoadsItAfresh() {
        // Setting lastScore to -1 makes the load's completion visible, because lastScore reads 0
        // once it finishes. The load takes 5 s and is hidden at 4 s, so 1.5 s later it would be
        // done if hiding had not held it at state 1. After STAR it is still at 1 a further 2.5 s
        // on, which shows the 5 s restarts from zero instead of finishing the remaining 1 s.
        Emulator.mainMenu();
        // the splash's timed load as the first start runs it, hidden 4 of its 5 s in
        MainMidlet.instance.lastScore = -1;
        MainMidlet.canvas.startLoading(1, 5000);
        Emulator.sleep(4000);
        MainMidlet.canvas.hideNotify();
        Emulator.sleep(1500);
        assertEquals(1, MainMidlet.canvas.state);
        Emulator.key(Emulator.STAR);
        Emulator.sleep(2500);
        assertEquals(1, MainMidlet.canvas.state);
        Emulator.waitFor(() -> MainMidlet.canvas.state == 3);
        assertEquals(0, MainMidlet.instance.lastScore);
    }

    @Test
    public void highScoresRankThreeAndKeepTheLatest() throws Exception {
        Emulator.mainMenu();
        Field field = MainMidlet.class.getDeclaredField("highScores");
        field.setAccessible(true);
        int[] scores = (int[]) field.get(MainMidlet.instance);
        int[] values = { 10, 30, 20, 5, 25 };
        for (int i = 0; i < values.length; i++) {
            // All five scores go to level 6, whose block begins at 6 * 4 = 24. Ranking 10, 30, 20,
            // 5, 25 keeps 30, 25 and 20 and drops 10 and 5; the last score added, 25, fills the
            // fourth slot.
            MainMidlet.instance.addHighScore("-", values[i], 6);
        }
        assertArrayEquals(new int[] { 30, 25, 20, 25 }, java.util.Arrays.copyOfRange(scores, 24, 28));
        // Level 9 would need slots 36 to 39, past the end of the array. The test expects the call
        // not to throw and the array to stay 36 long.
        MainMidlet.instance.addHighScore("-", 99, 9);
        assertEquals(36, scores.length);
    }

    @Test
    public void theSavedGameRoundTrips() throws Exception {
        GameState.progress = 3;
        GameState.score = 120;
        // The bytes are encoded with false and then decoded twice. With false the call succeeds
        // but leaves progress at 0; with true it restores progress 3 and score 120.
        byte[] saved = GameState.encode(false);
        GameState.progress = 0;
        GameState.score = 0;
        assertTrue(GameState.decode(new DataInputStream(new ByteArrayInputStream(saved)), false));
        assertEquals(0, GameState.progress);
        assertTrue(GameState.decode(new DataInputStream(new ByteArrayInputStream(saved)), true));
        assertEquals(3, GameState.progress);
        assertEquals(120, GameState.score);
        // Decoding fails for a record encoded with true, for a zeroed record of 2048 bytes (the
        // size StartTest finds in record 4), and for a null stream.
        assertFalse(GameState.decode(new DataInputStream(new ByteArrayInputStream(GameState.encode(true))), true));
        assertFalse(GameState.decode(new DataInputStream(new ByteArrayInputStream(new byte[2048])), true));
        assertFalse(GameState.decode(null, true));
    }

    @Test
    public void nextStateBranches() {
        Emulator.mainMenu();
        // A levelIndex of -1 leads to PLAYGAME. A levelIndex of 7 with selectedLevel 2 leads to
        // SPLASH2 and sets levelIndex back to 2.
        GameState.levelIndex = -1;
        assertEquals(MainMidlet.PLAYGAME, GameState.nextState(-1));
        GameState.selectedLevel = 2;
        GameState.levelIndex = 7;
        assertEquals(MainMidlet.SPLASH2, GameState.nextState(-1));
        assertEquals(2, GameState.levelIndex);
        // With progress 4, nextState(0) returns LOADING and loads the level titled "Factory".
        // nextState(1) returns STARTGAME, sets levelIndex to -1 and also puts the midlet itself in
        // STARTGAME.
        GameState.progress = 4;
        assertEquals(MainMidlet.LOADING, GameState.nextState(0));
        assertEquals("Factory", LevelLoader.getTitle());
        assertEquals(MainMidlet.STARTGAME, GameState.nextState(1));
        assertEquals(-1, GameState.levelIndex);
        assertEquals(MainMidlet.STARTGAME, MainMidlet.instance.state);
    }
}
