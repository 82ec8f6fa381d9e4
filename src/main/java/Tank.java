/**
 * Holds a tank's world position with 10 fraction bits, optional clamping, and up to ten path
 * points with copies rotated by the current angle. setPath stores the points and calls setAngle,
 * which recomputes pathOffsets, and Geometry.computeBounds reads position and pathOffsets to find
 * the tiles covered. reset clears the counters and bounds but keeps the point arrays allocated.
 */
public final class Tank {
    public static final int PATHPOINT_SLOT_COUNT = 10;

    public int phase = 0;
    public int delay = 0;
    public boolean paused = false;
    public boolean halted = false;
    public boolean bounded = false;
    public int maxX = 0;
    public int maxY = 0;
    public int pointCount = 0;
    public int angle = 0;
    public int frameIndex;
    public int stopCount;
    public int pathType;
    public int speed = 0;
    public int pathCursor = 0;
    public int lastStep;
    public boolean smooth;
    public boolean visible;
    public boolean looping;
    public int originX;
    public int originY;

    public int[] position = null;
    public int tileX;
    public int tileY;

    public int[][] pathPoints = null;
    public int[][] pathOffsets = null;

    public int heading;

    // Filled by LevelLoader.decodeTileType and the level set-up; read by the drawing and AI.
    public boolean active;
    public boolean destroyed;
    public int type;
    public int variant;
    public boolean elite;
    public int crewIndex;
    public int sector;
    public int barrelLength;
    public int row;
    public int flashFrame;

    public Tank() {
        this.position = new int[2];
        this.pathPoints
                = new int[PATHPOINT_SLOT_COUNT][];
        this.pathOffsets
                = new int[PATHPOINT_SLOT_COUNT][];

        // Each slot gets its own two-element array once, so setPath and setAngle write into them
        // without allocating; more than 10 points would overrun.
        for (int i = 0;
                i < PATHPOINT_SLOT_COUNT; i++) {
            this.pathPoints[i] = new int[2];
            this.pathOffsets[i] = new int[2];
        }

        reset();
    }

    /**
     * Clears the state back to its defaults.
     */
    public final void reset() {
        // Position, speed and the other fields not listed here keep their values across a reset.
        this.phase = 0;
        this.paused = false;
        this.halted = false;
        this.bounded = false;
        this.maxX = 0;
        this.maxY = 0;
        this.pointCount = 0;
        this.angle = 0;
    }

    public final void setTilePos(int mapX, int mapY) {
        // Tile coordinates gain 10 fraction bits, so (3,4) becomes (3072,4096).
        setPositionWorld(mapX << 10, mapY << 10);
    }

    /**
     * Stores a world position (already shifted by 10 bits) and clamps when
     * clip bounds are active.
     */
    public final void setPositionWorld(int x, int y) {
        // Clamping is inclusive, to 0 through maxX and 0 through maxY; tileX and tileY keep the
        // whole part, so x 3500 gives tileX 3.
        if (this.bounded) {
            if (0 > x) {
                x = 0;
            } else if (x > this.maxX) {
                x = this.maxX;
            }

            if (0 > y) {
                y = 0;
            } else if (y > this.maxY) {
                y = this.maxY;
            }
        }

        this.position[0] = x;
        this.tileX = x >> 10;
        this.position[1] = y;
        this.tileY = y >> 10;
    }

    /**
     * Sets the world clamp extents.
     */
    public final void setBounds(int width, int height) {
        this.bounded = true;
        // setBounds(20, 15) gives maxX 20480 and maxY 15360.
        this.maxX = width << 10;
        this.maxY = height << 10;
    }

    /**
     * Copies the path points and applies the desired rotation to them.
     */
    public final void setPath(int angle, int pathType,
            int[][] points, int count) {
        this.pathType = pathType;
        // count must not exceed 10, the number of allocated slots.
        for (int i = 0; i < count; i++) {
            FixedMath.copy(this.pathPoints[i], points[i]);
        }

        this.pointCount = count;
        setAngle(angle);
    }

    /**
     * Stores the angle and recomputes the rotated path offsets.
     */
    public final void setAngle(int angle) {
        int sin = 0;
        int cos = 0;
        this.angle = angle;
        if (0 < this.pointCount) {
            // angle has 10 fraction bits, so the shift gives whole degrees; angle 0 copies the
            // points and skips the trig, and the rotation matrix goes into the shared
            // Scratch.rotation.
            if (0 != this.angle) {
                sin = FixedMath.sin(this.angle >> 10);
                cos = FixedMath.cos(this.angle >> 10);
                FixedMath.setVector4(Scratch.rotation, cos, -sin, sin, cos);
                for (int i = 0; i < this.pointCount; i++) {
                    FixedMath.transform(this.pathOffsets[i],
                            Scratch.rotation, this.pathPoints[i]);
                }
            } else {
                for (int i = 0; i < this.pointCount; i++) {
                    FixedMath.copy(this.pathOffsets[i], this.pathPoints[i]);
                }
            }
        }
    }

    public final void nudge(int dx, int dy) {
        // The nudge goes through setPositionWorld, so clamping still applies.
        setPositionWorld(this.position[0] + dx, this.position[1] + dy);
    }
}
