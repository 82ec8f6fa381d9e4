/*
 * JUnit tests that bring the emulated game into the first level before each test and then check
 * enemy behaviour. They cover road-bound driving, the region path search, line-of-sight firing,
 * region geometry look-ups and the roster slot rules. Several tests stop the game by clearing
 * GameState.active and sleeping briefly, then place tanks directly with moveTank. moveTank takes
 * an offset from the current position, measured in 1 << 14 units per tile.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import org.junit.Before;
import org.junit.Test;

public class EnemyTest {
    private final Tank player = GameState.tanks[0];

    @Before
    public void inTheFirstLevel() {
        Emulator.newGame();
    }

    private static Collision region(char letter) {
        // Regions are indexed by letter, with 'A' at slot 0.
        return GameState.collisions[letter - 'A'];
    }

    @Test
    public void anEnemyFindsAPathAndDrivesAlongTheRoads() {
        // enemy 1 starts on the road at the top right, the player at the bottom left
        Tank enemy = GameState.tanks[1];
        int[] start = { enemy.position[0], enemy.position[1] };
        // Samples for about four seconds. While the enemy is active, the tile under it must always
        // be road (terrain 1).
        for (int i = 0; i < 40; i++) {
            Emulator.sleep(100);
            if (enemy.active) {
                assertEquals(1, Geometry.tileAt(enemy.tileX >> 4, enemy.tileY >> 4));
            }
        }
        // 16 << 10 is 16 pixels, one tile, in the fixed-point positions, so the enemy must have
        // moved more than a tile in Manhattan distance.
        assertTrue(Math.abs(enemy.position[0] - start[0]) + Math.abs(enemy.position[1] - start[1]) > 16 << 10);
        assertNotNull(GameState.crews[1].pathfinder.currentNode);
        assertTrue(Pathfinder.isOnPath(GameState.crews[1]) || GameState.crews[1].goalNode != null);
    }

    @Test
    public void anEnemyFiresAtAPlayerInSightAndNotAtOneHidden() {
        GameState.active = false;
        Emulator.sleep(200);
        GameState.crews[2].kind = 0;
        Tank enemy = GameState.tanks[1];
        // the enemy right of the wall, the player in range but hidden behind it on the left
        GameState.moveTank(1, (13 << 14) - enemy.position[0], (9 << 14) - enemy.position[1]);
        GameState.moveTank(0, (8 << 14) - player.position[0], (9 << 14) - player.position[1]);
        GameState.crews[1].pathfinder = null;
        GameState.crews[1].stopped = true;
        GameState.active = true;
        Emulator.sleep(2500);
        // After 2.5 s the hidden player is unhurt, yet the enemy has turned to within 30 degrees
        // of 270, which faces left toward the player.
        assertEquals(0, GameState.damage[0]);
        assertTrue(Math.abs(GameState.spriteList[1].angle - (270 << 10)) < 30 << 10);

        // Moving 5 right and 4 up puts the player at (13, 5), the enemy's column. The true result
        // means the move was made.
        assertTrue(GameState.moveTank(0, 5 << 14, -(4 << 14)));
        Emulator.waitFor(() -> GameState.damage[0] > 0);
        assertTrue(GameState.crews[1].cooling);
    }

    private static String route(Crew crew) {
        StringBuffer route = new StringBuffer();
        Collision at = crew.startNode;
        // pop yields directions until 4, which ends the route; each direction steps to the
        // neighbouring region, whose letter is appended.
        for (int dir; (dir = crew.pathfinder.pop()) != 4;) {
            at = Collision.neighbour(at, dir);
            route.append((char) ('A' + at.index));
        }
        return route.toString();
    }

    @Test
    public void thePathSearchGoesAroundThroughTheRegions() throws Exception {
        GameState.active = false;
        Emulator.sleep(200);
        Crew crew = GameState.crews[1];
        // from the top right corner road (N) to the bottom left one (M)
        crew.startNode = crew.goalNode = region('N');
        crew.pathfinder.reset();
        GameState.moveTank(0, (6 << 14) - player.position[0], (19 << 14) - player.position[1]);
        crew.targetIndex = 0;
        // The player, target 0, stands at tile (6, 19), so the search must end in region M.
        Pathfinder.moveTowards(crew, 1);
        assertSame(region('M'), crew.pathfinder.currentNode);
        String route = route(crew);
        // either way round the wall is six regions long
        assertTrue(route, route.equals("DCBLGM") || route.equals("DOIHGM"));

        // from B to C: D is queued from E first, and the costlier way through A must not take it
        TileMap map = new TileMap();
        // A two-row map whose letters make five regions; Collision.build replaces the level's
        // regions, so region() now reads this map.
        map.load(new ByteArrayInputStream("AAAB\nCDDE\n".getBytes()));
        Collision.build(map);
        crew.startNode = crew.goalNode = region('B');
        crew.pathfinder.reset();
        Pathfinder.resetAllNodes();
        crew.pathfinder.currentNode = region('C');
        // resetAllNodes clears the previous search. With C as the current node, one relaxation and
        // buildPath give the route read back.
        Pathfinder.relaxNeighbours(crew);
        Pathfinder.buildPath(crew);
        assertEquals("EDC", route(crew));
    }

    @Test
    public void regionLookUps() {
        Collision n = region('N');
        // N covers tiles 16 to 18 across and 0 to 4 down.
        assertEquals(16, n.bounds[0]);
        assertEquals(0, n.bounds[1]);
        assertEquals(18, n.bounds[2]);
        assertEquals(4, n.bounds[3]);
        assertSame(region('D'), Collision.neighbour(n, 2));
        assertNull(Collision.neighbour(n, 0));
        assertEquals(2, Collision.directionTo(n, region('D')));
        assertEquals(0, Collision.sectorOf(n, region('D')));
        assertEquals(4, Collision.directionTo(n, region('A')));
        Collision[] slots = new Collision[1];
        // Points are tile positions shifted by 14. findRegion also stores the region it finds in
        // slots[0] and returns null for a tile in no region.
        assertSame(n, Collision.findRegion(new int[] { 17 << 14, 2 << 14 }, slots));
        assertSame(n, slots[0]);
        assertNull(Collision.findRegion(new int[] { 12 << 14, 2 << 14 }, slots));
        assertSame(region('N'), Collision.findAt(new int[] { 19 << 14, 1 << 14 }, null));
        assertTrue(Collision.isClear(new int[] { 2, 2 }, new int[] { 20, 2 }));
        // This row crosses the wall between the two tanks placed in the firing test.
        assertFalse(Collision.isClear(new int[] { 7, 9 }, new int[] { 14, 9 }));
    }

    @Test
    public void theRostersSlotRules() {
        Direction.setActiveCount(6);
        // Asking for 6 gives 4, while 2 is taken as is.
        assertEquals(4, GameState.activeLimit);
        Direction.setActiveCount(2);
        assertEquals(2, GameState.activeLimit);
        Direction.setActiveCount(0);
        Crew lead = GameState.crews[1];
        // Unit numbers are one below crew numbers: unit 0 is crews[1] and unit 2 is crews[3].
        Direction.killUnit(0);
        assertFalse(lead.isActive());
        assertEquals(15, lead.cooldown);
        Crew spare = GameState.crews[3];
        Direction.setUnitState(2, 10);
        assertTrue(spare.isActive());
        GameState.activeCount = 1;
        Direction.removeUnit(0, 1);
        assertFalse(spare.isActive());
        assertEquals(0, GameState.activeCount);
        // A second removal leaves the count at 0 rather than going negative.
        Direction.removeUnit(0, 1);
        assertEquals(0, GameState.activeCount);
    }
}
