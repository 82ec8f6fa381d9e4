/*
 * Gameplay checks inside the first level, which is started afresh before each test. They cover
 * driving, being stopped by the wall and by another tank, shooting an object to destruction, the
 * conditions AiController.canAttack needs, and destroying a tank with orders. Positions use world
 * units with 10 fraction bits and 16 px tiles, so a tile index shifted left by 14 is a world
 * coordinate and tileX and tileY are in pixels. Angles are degrees shifted left by 10. placePlayer
 * must run with the world paused, and it resumes play when done.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class PlayTest {
    /**
     * Captured when JUnit builds the instance, before inTheFirstLevel runs. The tests read it
     * afterwards, so they depend on newGame keeping the same Tank in slot 0.
     */
    private final Tank player = GameState.tanks[0];

    @Before
    public void inTheFirstLevel() {
        Emulator.newGame();
    }

    /**
     * Stops the world, puts the player's tank at a tile corner facing angle, and lets it run
     * again with the enemies held back.
     */
    private void placePlayer(int tx, int ty, int angle) {
        GameState.active = false;
        Emulator.sleep(200);
        for (int n = 1; n < 7; n++) {
            GameState.crews[n].kind = 0;
        }
        // moveTank takes offsets, so the target minus the current position is passed. For tile 11
        // the target is 11 << 14, which puts tileX at 176.
        GameState.moveTank(0, (tx << 14) - player.position[0], (ty << 14) - player.position[1]);
        assertEquals(tx << 4, player.tileX);
        // Both the sprite's angle and the tank's heading are set so that they agree.
        GameState.spriteList[0].angle = angle << 10;
        player.heading = angle << 10;
        // Clearing the cooldown lets the next FIRE shoot at once.
        GameState.crews[0].cooling = false;
        GameState.active = true;
    }

    /**
     * Holds the key for ms, then waits 200 ms more so movement has stopped before anything is
     * asserted.
     */
    private void hold(int key, long ms) {
        Emulator.press(key);
        Emulator.sleep(ms);
        Emulator.release(key);
        Emulator.sleep(200);
    }

    @Test
    public void arrowsDriveTheTankOverOpenGround() {
        int x = player.position[0];
        hold(Emulator.RIGHT, 600);
        // 600 ms of RIGHT has to move the tank more than 4 px and show frame 1; UP has to lower y
        // and show frame 0.
        assertTrue(player.position[0] > x + (4 << 10));
        assertEquals(1, player.frameIndex);
        int y = player.position[1];
        hold(Emulator.UP, 600);
        assertTrue(player.position[1] < y);
        assertEquals(0, player.frameIndex);
    }

    @Test
    public void wallsAndUnitsStopTheTank() {
        // the wall of the first level fills tiles 9 to 11 across and 8 to 10 down
        placePlayer(11, 13, 0);
        // The tank reaches 9 px above and below its tileY. From below, its top may not pass the
        // wall's lower edge at 11 * 16 = 176; from above, its bottom must stay over the top edge
        // at 8 * 16 = 128.
        hold(Emulator.UP, 1500);
        assertTrue(player.tileY - 9 >= 11 * 16);
        placePlayer(11, 6, 180);
        hold(Emulator.DOWN, 1500);
        assertTrue(player.tileY + 9 < 8 * 16);
        // an enemy tank in the way
        Tank enemy = GameState.tanks[1];
        // With the enemy moved to tile 11 across and 3 down, above the player, UP must stop the
        // player's top short of the enemy's bottom.
        GameState.moveTank(1, (11 << 14) - enemy.position[0], (3 << 14) - enemy.position[1]);
        hold(Emulator.UP, 1500);
        assertTrue(player.tileY - 9 > enemy.tileY + 9);
    }

    /**
     * Waits until the gun is ready, fires, then waits for the cooldown to begin, so each call is
     * exactly one shot.
     */
    private void fire() {
        Emulator.waitFor(() -> !GameState.crews[0].cooling);
        Emulator.key(Emulator.FIRE);
        Emulator.waitFor(() -> GameState.crews[0].cooling);
    }

    @Test
    public void firingAtAnObjectDestroysItAfterThreeHits() {
        int[] object = LevelLoader.rowData[0];
        // Object coordinates are in pixels, so shifting them right by 4 gives tiles. The player is
        // put 4 tiles below object row 0, facing up.
        placePlayer(object[0] >> 4, (object[1] >> 4) + 4, 0);
        fire();
        // The first hit sets column 5 to 45, arms the crew and starts at least one of the 16
        // explosion slots. The second hit still scores nothing. The third sets column 3 to 6 and
        // scores 5.
        assertEquals(45, object[5]);
        assertTrue(GameState.crews[0].armed);
        boolean exploding = false;
        for (int n = 0; n < 16; n++) {
            exploding |= GameState.explosionActive[n];
        }
        assertTrue(exploding);
        fire();
        Emulator.sleep(200);
        assertEquals(0, GameState.score);
        fire();
        Emulator.waitFor(() -> object[3] == 6);
        assertEquals(5, GameState.score);
    }

    @Test
    public void fireFacingNothingOnlyStartsTheCooldown() {
        placePlayer(3, 17, 270);
        fire();
        assertFalse(GameState.crews[0].armed);
        // Nothing lies ahead at tile 3 across, 17 down facing 270, so the shot leaves the crew
        // unarmed and column 5 at 0 for both objects.
        assertEquals(0, LevelLoader.rowData[0][5] + LevelLoader.rowData[1][5]);
    }

    @Test
    public void aTankTargetNeedsRangeSightAndTheAim() {
        Tank enemy = GameState.tanks[1];
        // The player sits at tile 13 across, 5 down, facing 90, and crew 1's kind is set to 10
        // instead of the 0 that placePlayer gave it.
        placePlayer(13, 5, 90);
        GameState.crews[1].kind = 10;
        int[] aim = new int[2];
        Sprites.computeAim(GameState.spriteList[0], 90 << 10, aim);
        GameState.moveTank(1, (19 << 14) - enemy.position[0], (5 << 14) - enemy.position[1]);
        // An enemy 6 tiles to the right on the same row can be attacked with the aim computed for
        // 90 degrees, but not with the aim for 0.
        assertTrue(AiController.canAttack(player, enemy, aim, null));
        Sprites.computeAim(GameState.spriteList[0], 0, aim);
        assertFalse(AiController.canAttack(player, enemy, aim, null));
        Sprites.computeAim(GameState.spriteList[0], 90 << 10, aim);
        // The enemy is moved to column 23 and the player 8 tiles left to column 5. At 18 tiles
        // apart the attack fails even with the right aim.
        GameState.moveTank(1, (23 << 14) - enemy.position[0], 0);
        GameState.moveTank(0, -(8 << 14), 0);
        assertFalse(AiController.canAttack(player, enemy, aim, null));
        // behind the wall
        GameState.moveTank(0, (8 << 14) - player.position[0], (9 << 14) - player.position[1]);
        GameState.moveTank(1, (13 << 14) - enemy.position[0], (9 << 14) - enemy.position[1]);
        assertFalse(AiController.canAttack(player, enemy, aim, null));
    }

    @Test
    public void aTankGoesAfterThreeHitsAndScores() {
        // With the world paused, order 4 is aimed at tank 1's own position. Two orders leave it
        // active with no score. The third deactivates the crew, scores 10 and sets pilots[1].unit
        // to 4. Once play resumes, the tank goes inactive and is marked destroyed.
        GameState.active = false;
        GameState.issueOrder(1, 0, 4, GameState.tanks[1].position, 0, false);
        GameState.issueOrder(1, 0, 4, GameState.tanks[1].position, 0, false);
        assertTrue(GameState.crews[1].isActive());
        assertEquals(0, GameState.score);
        GameState.issueOrder(1, 0, 4, GameState.tanks[1].position, 0, false);
        assertFalse(GameState.crews[1].isActive());
        assertEquals(10, GameState.score);
        assertEquals(4, GameState.pilots[1].unit);
        GameState.active = true;
        Emulator.waitFor(() -> !GameState.tanks[1].active);
        assertTrue(GameState.tanks[1].destroyed);
    }
}
