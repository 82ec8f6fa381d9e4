/**
 * Reads the tile map and a table of 4-bit values packed two per byte in GameState.tileData. tileAt
 * projects a position and reads the cell's terrain value, and isPassable, isBlocked and regionAt
 * build on it. Nibbles are indexed row-major by GameState.columns; scanTiles checks a rectangle of
 * them, and computeBounds turns a tank's rotated offsets into such a rectangle through
 * Direction.toTileCoords. The scratch arrays are shared statics.
 */
public final class Geometry {
    public static int[] scratchBuf = new int[5];
    public static int[] scratchA = new int[2];
    public static int[] scratchB = new int[2];

    /**
     * Reads the column count and clears the tile data.
     */
    public static final void initTileData() {
        // Filling with -1 makes every byte 0xff, so each of the 10000 nibbles reads 15, which
        // scanTiles accepts for any mask.
        GameState.columns = GameState.columnCounts[0];
        for (int i = 0; i < 5000; i++) {
            GameState.tileData[i] = -1;
        }
    }

    /**
     * Returns the terrain value of the tile at the given coordinates, 48 if
     * there is none.
     */
    public static final int tileAt(int px, int py) {
        short[] cells = null;
        int[] buf = scratchBuf;
        int tile;

        // 48 is returned when no cell is found; otherwise entry 9 of the cell array is the value.
        tile = 48;
        GameState.map.project(0, px, py, buf);
        cells = GameState.map.cells(buf, null);
        if (cells != null) {
            tile = cells[9];
        }

        return tile;
    }

    public static final boolean isPassable(int px, int py) {
        int tile = tileAt(px, py);
        // Values up to 2 count as passable, so a missing cell (48) is not.
        if (tile <= 2) {
            return true;
        }

        return false;
    }

    public static final boolean isBlocked(int px, int py) {
        int tile = tileAt(px, py);
        if (tile == 1) {
            return true;
        }

        return false;
    }

    public static final Collision regionAt(int px, int py) {
        Collision holder = null;
        Collision r = null;
        Collision[] regions = GameState.collisions;
        int i;

        // Only tiles of value 1 are searched; regions are checked last to first, so on overlap the
        // later one wins, and bounds are half-open.
        if (!isBlocked(px, py)) {
            return holder;
        }

        r = null;
        for (i = GameState.collisionCount - 1; 0 <= i; i--) {
            r = regions[i];
            if ((px >= r.bounds[0])
                    && (py >= r.bounds[1])
                    && (px < r.bounds[2])
                    && (py < r.bounds[3])) {
                return r;
            }
        }

        return holder;
    }

    /**
     * Odd indices use the high nibble, even indices the low one.
     */
    public static final int readTileNibble(int idx) {
        int half = 0;
        int nibble = 0;
        byte[] data = GameState.tileData;
        int bytePos = idx >> 1;

        // Index 7 is the high nibble of byte 3 and index 6 its low nibble; masking before the
        // shift keeps a negative byte from sign-extending.
        if (0 != (half = (1 == (idx & 1)) ? 1 : 0)) {
            nibble = (data[bytePos] & 0xf0) >> 4;
        } else {
            nibble = data[bytePos] & 0x0f;
        }

        return nibble;
    }

    public static final void writeTileNibble(int idx, int nibble) {
        int half = 0;
        byte existing = 0;
        byte[] data = GameState.tileData;
        int bytePos = idx >> 1;

        half = (1 == (idx & 1)) ? 1 : 0;
        existing = data[bytePos];
        if (0 != half) {
            // The other nibble is kept; the new value is not masked, so callers must pass 0 to 15.
            nibble = nibble << 4;
            data[bytePos] = (byte) ((existing & 0x0f) | nibble);
        } else {
            data[bytePos] = (byte) (existing & 0xf0 | nibble);
        }
    }

    public static final boolean allTilesMatch(int mask, int x0, int y0, int x1, int y1) {
        return 15 == scanTiles(mask, x0, y0, x1, y1);
    }

    public static final int scanTiles(int mask, int x0, int y0, int x1, int y1) {
        // Tiles are read in half-open ranges and 15 or mask both pass; break leaves only the row,
        // so a mismatch in a later row replaces an earlier one.
        int result = 15;

        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                int nibble = readTileNibble(indexAt(x, y));
                if ((15 == nibble) || (mask == nibble)) {
                    continue;
                }

                result = nibble;
                break;
            }
        }

        return result;
    }

    public static final int indexOf(int[] coords) {
        // Row-major: with 40 columns, (3,2) gives 83.
        return coords[1] * GameState.columns + coords[0];
    }

    public static final int indexAt(int x, int y) {
        return y * GameState.columns + x;
    }

    public static final int[] indexToXY(int idx, int[] coords) {
        if (indexToXYCheck(idx, coords)) {
            return coords;
        }

        return null;
    }

    public static final boolean indexToXYCheck(int idx, int[] coords) {
        // -1 means no tile; coords are left untouched and indexToXY returns null.
        boolean valid = (-1 != idx);
        int columns = GameState.columns;

        if (valid) {
            coords[0] = idx % columns;
            coords[1] = idx / columns;
        }

        return valid;
    }

    /**
     * Computes the tile bounds covered by the tank's rotated path offsets.
     */
    public static final boolean computeBounds(Tank state, int[] min, int[] max) {
        boolean valid = false;
        int count = 0;
        int[] delta = scratchA;
        int[] projected = scratchB;
        int[][] sprites = null;

        count = state.pointCount;
        sprites = state.pathOffsets;
        // The position must be positive on both axes and there must be at least one offset, or the
        // bounds are all zero.
        if ((0 < state.position[0]) && (0 < state.position[1])
                && (0 < count)) {
            FixedMath.add(delta, state.position, sprites[0]);
            Direction.toTileCoords(delta, projected);
            min[0] = max[0] = projected[0];
            min[1] = max[1] = projected[1];

            for (int i = 1; i < count; i++) {
                FixedMath.add(delta, state.position, sprites[i]);
                Direction.toTileCoords(delta, projected);
                if (min[0] > projected[0]) {
                    min[0] = projected[0];
                } else if (max[0] < projected[0]) {
                    max[0] = projected[0];
                }

                if (min[1] > projected[1]) {
                    min[1] = projected[1];
                } else if (max[1] < projected[1]) {
                    max[1] = projected[1];
                }
            }

            // max becomes exclusive to match scanTiles; a single tile (4,5) gives min (4,5) and
            // max (5,6).
            max[0]++;
            max[1]++;
            if ((0 <= min[0]) && (0 <= min[1])) {
                valid = true;
            }
        }

        if (!valid) {
            min[1] = min[0] = 0;
            max[1] = max[0] = 0;
        }

        return valid;
    }

    public static final int manhattanDistance(int[] a, int[] b) {
        int dx = a[0] - b[0];
        int dy = a[1] - b[1];

        if (dx < 0) {
            dx = -dx;
        }

        if (dy < 0) {
            dy = -dy;
        }

        // (1,5) and (4,1) give 3 + 4 = 7.
        return dx + dy;
    }

    public static final boolean samePoint(int[] a, int[] b) {
        if ((a[0] == b[0]) && (a[1] == b[1])) {
            return true;
        }

        return false;
    }
}
