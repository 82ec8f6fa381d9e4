/**
 * A navigation region: a rectangle of road tiles that carry one letter on the level's map. Each
 * side (0 up, 1 right, 2 down, 3 left, as in Direction) knows the region that touches it, which
 * makes the graph Pathfinder searches. Bounds are tiles, x1 and y1 exclusive.
 */
public final class Collision {
    public int index;
    public int[] bounds = new int[4];
    // per side: a tile on the side's edge (x, y) and the neighbour's index, or -1
    public int[][] edges = new int[4][3];
    public int cost;
    public int heuristic;
    public int cameFrom = 4;
    // 0x4 a level object stands in the region, 0x8 visited, 0x10 queued
    public int flags;
    public Collision next;

    public final boolean isVisited() {
        return (flags & 0x8) != 0;
    }

    public final boolean isQueued() {
        return (flags & 0x10) != 0;
    }

    public final boolean isBlocked() {
        return (flags & 0x4) != 0;
    }

    /**
     * Builds the regions from the letters of the map: 'A' to 'Z' then 'a' to 'z' give regions 0
     * to 51, each the bounding box of its letter.
     */
    public static final void build(TileMap map) {
        int count = 0;
        for (int i = 0; i < 116; i++) {
            GameState.collisions[i] = null;
        }
        for (int t = 0; t < map.letters.length; t++) {
            char ch = map.letters[t];
            int n = ch >= 'A' && ch <= 'Z' ? ch - 'A' : ch >= 'a' && ch <= 'z' ? ch - 'a' + 26 : -1;
            if (n < 0) {
                continue;
            }
            Collision c = GameState.collisions[n];
            int tx = t % map.columns;
            int ty = t / map.columns;
            if (c == null) {
                c = GameState.collisions[n] = new Collision();
                c.index = n;
                c.bounds[0] = tx;
                c.bounds[1] = ty;
                c.bounds[2] = tx + 1;
                c.bounds[3] = ty + 1;
                count = Math.max(count, n + 1);
            }
            c.bounds[0] = Math.min(c.bounds[0], tx);
            c.bounds[1] = Math.min(c.bounds[1], ty);
            c.bounds[2] = Math.max(c.bounds[2], tx + 1);
            c.bounds[3] = Math.max(c.bounds[3], ty + 1);
        }
        GameState.collisionCount = count;
        for (int i = 0; i < count; i++) {
            Collision a = GameState.collisions[i];
            int[] b = a.bounds;
            FixedMath.set(a.edges[0], b[0], b[1]);
            FixedMath.set(a.edges[1], b[2] - 1, b[1]);
            FixedMath.set(a.edges[2], b[0], b[3] - 1);
            FixedMath.set(a.edges[3], b[0], b[1]);
            for (int side = 0; side < 4; side++) {
                a.edges[side][2] = -1;
                for (int j = 0; j < count; j++) {
                    int[] o = GameState.collisions[j].bounds;
                    boolean alongX = o[0] < b[2] && b[0] < o[2];
                    boolean alongY = o[1] < b[3] && b[1] < o[3];
                    if (side == 0 && o[3] == b[1] && alongX || side == 1 && o[0] == b[2] && alongY
                            || side == 2 && o[1] == b[3] && alongX || side == 3 && o[2] == b[0] && alongY) {
                        a.edges[side][2] = j;
                    }
                }
            }
        }
        GameState.collisions[116] = new Collision();
    }

    /**
     * Clears every region's search marks and flags.
     */
    public static final void reset() {
        for (int i = 0; i < GameState.collisionCount; i++) {
            Collision c = GameState.collisions[i];
            c.cost = 0;
            c.heuristic = 0;
            c.cameFrom = 4;
            c.flags = 0;
            c.next = null;
        }
    }

    private static int[] tile = new int[2];

    private static Collision containing(int[] world) {
        Direction.toTileCoords(world, tile);
        for (int i = GameState.collisionCount - 1; i >= 0; i--) {
            int[] b = GameState.collisions[i].bounds;
            if (tile[0] >= b[0] && tile[1] >= b[1] && tile[0] < b[2] && tile[1] < b[3]) {
                return GameState.collisions[i];
            }
        }
        return null;
    }

    /**
     * The region that holds the world position, or else the nearest one.
     */
    public static final Collision findAt(int[] world, Collision[] slots) {
        Collision found = containing(world);
        if (found == null) {
            int bestDistance = Integer.MAX_VALUE;
            for (int i = 0; i < GameState.collisionCount; i++) {
                int[] b = GameState.collisions[i].bounds;
                int d = Math.max(0, Math.max(b[0] - tile[0], tile[0] - b[2] + 1))
                        + Math.max(0, Math.max(b[1] - tile[1], tile[1] - b[3] + 1));
                if (d < bestDistance) {
                    bestDistance = d;
                    found = GameState.collisions[i];
                }
            }
        }
        if (slots != null) {
            slots[0] = found;
        }
        return found;
    }

    /**
     * The region that holds the world position, or null; slots[0] gets the region the unit came
     * from, which is the same one for a unit just placed.
     */
    public static final Collision findRegion(int[] world, Collision[] slots) {
        Collision found = containing(world);
        slots[0] = found;
        return found;
    }

    public static final Collision neighbour(Collision c, int side) {
        if (c == null || side < 0 || side > 3 || c.edges[side][2] == -1) {
            return null;
        }
        return GameState.collisions[c.edges[side][2]];
    }

    /**
     * The side of a that touches b, 4 if none does.
     */
    public static final int directionTo(Collision a, Collision b) {
        for (int side = 0; a != null && b != null && side < 4; side++) {
            if (a.edges[side][2] == b.index && a != b) {
                return side;
            }
        }
        return 4;
    }

    /**
     * The heading of a unit that came from region b into region a, 4 if they do not touch.
     */
    public static final int sectorOf(Collision a, Collision b) {
        return directionTo(b, a);
    }

    /**
     * Line of sight between two tiles: no wall on the tiles the line crosses.
     */
    public static final boolean isClear(int[] from, int[] to) {
        int x = from[0];
        int y = from[1];
        int dx = Math.abs(to[0] - x);
        int dy = -Math.abs(to[1] - y);
        int sx = x < to[0] ? 1 : -1;
        int sy = y < to[1] ? 1 : -1;
        int error = dx + dy;
        while (true) {
            if (Geometry.tileAt(x, y) >= 3) {
                return false;
            }
            if (x == to[0] && y == to[1]) {
                return true;
            }
            int e2 = 2 * error;
            if (e2 >= dy) {
                error += dy;
                x += sx;
            }
            if (e2 <= dx) {
                error += dx;
                y += sy;
            }
        }
    }

    /**
     * Offers every step-th region to TouchRegions.tryAddCandidate; with stop set, ends once it
     * has enough.
     */
    public static final void scan(int step, boolean stop) {
        for (int i = 0; i < GameState.collisionCount; i += step) {
            if (TouchRegions.tryAddCandidate(GameState.collisions[i]) && stop) {
                return;
            }
        }
    }

    /**
     * A tile of the side's edge, moved offset tiles along it.
     */
    public final void getEdgePoint(int[] edge, int offset, int[] out) {
        boolean across = edge == edges[0] || edge == edges[2];
        out[0] = edge[0] + (across ? offset : 0);
        out[1] = edge[1] + (across ? 0 : offset);
    }

    /**
     * The region's middle tile.
     */
    public final int[] getPosition(int[] out) {
        out[0] = (bounds[0] + bounds[2]) / 2;
        out[1] = (bounds[1] + bounds[3]) / 2;
        return out;
    }

    /**
     * The region's width and height in world units.
     */
    public final void fillDelta(int[] out) {
        out[0] = (bounds[2] - bounds[0]) * TileMap.TILE << 10;
        out[1] = (bounds[3] - bounds[1]) * TileMap.TILE << 10;
    }

    /**
     * Writes the world position of the region's middle into out (side 4, no side).
     */
    public final void assign(int side, int[] out) {
        out[0] = (bounds[0] + bounds[2]) * TileMap.TILE / 2 << 10;
        out[1] = (bounds[1] + bounds[3]) * TileMap.TILE / 2 << 10;
    }
}
