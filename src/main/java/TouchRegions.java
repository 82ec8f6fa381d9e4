/**
 * Keeps two boxes in GameState around the player's projected centre and uses the ring between them
 * to select collision nodes. updateRegions must run before the checks that read the boxes.
 * tryAddCandidate records nodes inside the ring along with their scores. pickBestCandidate gathers
 * candidates through Collision.scan and returns the best one above a score threshold.
 */
public final class TouchRegions {

    /**
     * With all bounds zero, both boxes are the single point 0, 0, so isInsideRegion is false
     * everywhere unless the inner box is ignored, in which case only 0, 0 matches.
     */
    public static final void resetRegions() {
        GameState.regionInnerMin[0] = 0;
        GameState.regionInnerMin[1] = 0;
        GameState.regionInnerMax[0] = 0;
        GameState.regionInnerMax[1] = 0;
        GameState.regionOuterMin[0] = 0;
        GameState.regionOuterMin[1] = 0;
        GameState.regionOuterMax[0] = 0;
        GameState.regionOuterMax[1] = 0;
    }

    public static final void updateRegions(final int seed) {
        final Sprite player = GameState.player;
        final int x = player.x;
        final int y = player.y;
        final int[] scratchArray = TouchRegions.scratchArray;
        final int[] scratchArrayB = TouchRegions.scratchArrayB;
        scratchArrayB[0] = GameState.regionInnerMin[0];
        scratchArrayB[1] = GameState.regionInnerMin[1];
        final int centerX = x + (GameState.player.width >> 1);
        final int centerY = y + (GameState.player.height >> 1);
        // Projects the player's centre; indices 2 and 3 of the result give the point the boxes are
        // built around, inner ±6 by ±8 and outer ±10 by ±12.
        player.project(0, centerX, centerY, scratchArray);
        GameState.regionInnerMin[0] = scratchArray[2] - 6;
        GameState.regionInnerMin[1] = scratchArray[3] - 8;
        GameState.regionInnerMax[0] = scratchArray[2] + 6;
        GameState.regionInnerMax[1] = scratchArray[3] + 8;
        GameState.regionOuterMin[0] = scratchArray[2] - 10;
        GameState.regionOuterMin[1] = scratchArray[3] - 12;
        GameState.regionOuterMax[0] = scratchArray[2] + 10;
        GameState.regionOuterMax[1] = scratchArray[3] + 12;
    }

    /**
     * True inside the ring. With a centre of 50, 40, the outer box spans x 40 to 60 and y 28 to 52
     * and the inner box x 44 to 56 and y 32 to 48, so 58, 40 passes; 50, 40 fails unless
     * ignoreInner makes the whole outer box count.
     */
    public static final boolean isInsideRegion(final int[] point, final boolean ignoreInner) {
        final boolean insideOuter = point[0] >= GameState.regionOuterMin[0] && point[0] <= GameState.regionOuterMax[0] && point[1] >= GameState.regionOuterMin[1] && point[1] <= GameState.regionOuterMax[1];
        final boolean insideInner = insideOuter && !ignoreInner && point[0] >= GameState.regionInnerMin[0] && point[0] <= GameState.regionInnerMax[0] && point[1] >= GameState.regionInnerMin[1] && point[1] <= GameState.regionInnerMax[1];
        return insideOuter && !insideInner;
    }

    public static final boolean tryAddCandidate(final Collision candidate) {
        final int[] scratchArrayC = TouchRegions.scratchArrayC;
        final int[] scratchArrayD = TouchRegions.scratchArrayD;
        if (candidate != null && isInsideRegion(candidate.getPosition(scratchArrayC), false)) {
            GameState.candidates[GameState.candidateCount] = candidate;
            candidate.fillDelta(scratchArrayD);
            GameState.candidateScores[GameState.candidateCount++] = Crew.scoreOf(scratchArrayD);
        }
        // Returns true once four candidates are held, even when this node was rejected.
        return GameState.candidateCount == 4;
    }

    public static final Collision pickBestCandidate() {
        Collision best = null;
        GameState.candidateCount = 0;
        Collision.scan(1, true);
        if (GameState.candidateCount > 0) {
            int bestIndex = 0;
            for (int i = 0; i < GameState.candidateCount; ++i) {
                // The strict comparison keeps the first of equal scores; the winner is returned
                // only if its score exceeds 204800, otherwise null.
                if (GameState.candidateScores[i] > GameState.candidateScores[bestIndex]) {
                    bestIndex = i;
                }
            }
            if (GameState.candidateScores[bestIndex] > 204800) {
                best = GameState.candidates[bestIndex];
            }
        }
        return best;
    }

    public static int[] scratchArray;
    public static int[] scratchArrayB;
    public static int[] scratchArrayC;
    public static int[] scratchArrayD;

    static {
        TouchRegions.scratchArray = new int[5];
        TouchRegions.scratchArrayB = new int[2];
        TouchRegions.scratchArrayC = new int[2];
        TouchRegions.scratchArrayD = new int[2];
    }
}
