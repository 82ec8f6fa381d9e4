/**
 * Runs the per-level unit roster held in GameState.crews. resetLevel clears crews, counters,
 * bonuses and tile data and places crews 1 and 2, tickUnits advances them each tick, and tryMove
 * turns a crew's collision target into a smoothed heading and a velocity for its sprite and tank.
 * The slot setters and getters reach crews either as slot + 1 or as slot + 3. Headings are 0 to 3
 * for negative y, positive x, positive y and negative x, with 4 meaning none, and world
 * coordinates carry 10 fraction bits. The static scratch arrays are shared, so results left in
 * them last only until the next call.
 */
public final class Direction {
    /**
     * Scratch buffer for projection transforms.
     */
    public static int[] transformBuf = new int[5];

    /**
     * Scratch vector for the steering direction (used by tryMove).
     */
    public static int[] deltaBuf = new int[2];

    /**
     * Scratch target vector (used by tryMove).
     */
    public static int[] targetBuf = new int[2];

    /**
     * Scratch offset vector (used by tryMove).
     */
    public static int[] offsetBuf = new int[2];

    /**
     * Static holder for sector lookup results.
     */
    public static Collision[] regionSlots = new Collision[1];

    /**
     * Clears the shared scratch vectors before a new aim.
     */
    public static final void reset() {
        FixedMath.zero(deltaBuf);
        FixedMath.zero(targetBuf);
        FixedMath.zero(offsetBuf);
    }

    /**
     * Resets crews, timers, bonuses and tile data, then places the two lead
     * crews.
     */
    public static final void resetLevel(boolean keepRegions) {
        // All nine crews get their index before anything else reads them; crew 0 is then set to
        // kind 1 and is skipped by resetUnits, which only touches crews 1 to 8.
        Crew[] crews = GameState.crews;
        for (int i = 0; i < 9; i++) {
            crews[i].setIndex(i);
        }

        crews[0].kind = 1;

        resetUnits();

        // A timerEnd of 0 tells isCountdownActive that no countdown is pending, so the next check
        // will not send signal 8.
        GameState.timerEnd = 0;
        GameState.mode = 2;
        GameState.bonusTotal = 0;
        GameState.bonus4 = 0;
        GameState.bonus5 = 0;
        GameState.bonus6 = 0;
        GameState.bonus7 = 0;

        // initTileData also loads GameState.columns, which every tile index calculation in
        // Geometry depends on.
        Geometry.initTileData();
        // Regions are reset only when keepRegions is true.
        if (keepRegions) {
            Collision.reset();
        }

        GameState.setStage(2, 0);

        // Only crews 1 and 2 are placed; both get flag bit 1 even when inactive, and wrapIndexTwo
        // gives crew 1 group 0 and crew 2 group 1.
        for (int i = 1; i <= 2; i++) {
            Crew crew = crews[i];
            crew.flags |= 1;
            if (!crew.isActive()) {
                continue;
            }

            int group = wrapIndexTwo(i);
            // Placement is tried with 1 and then 2; the second try runs only if the first
            // succeeds, and failure at either step sets the crew's kind to 0.
            boolean placed = GameState.tryPlace(
                    1, 0, false, i, group);
            if (placed) {
                placed = GameState.tryPlace(
                        2, 0, false, i, group);
            }

            if (placed) {
                // findRegion also fills regionSlots[0]; because that array is a shared static, it
                // is read into crew.goalNode right after the call.
                crew.startNode = Collision.findRegion(
                        crew.pos, regionSlots);
                crew.goalNode = regionSlots[0];

                // Only kinds 10 and 11 get a pathfinder, taken from pathfinders[i - 1] so crew 1
                // uses entry 0 and crew 2 entry 1, and it is reset before being assigned.
                switch (crew.kind) {
                case 10:
                case 11: {
                    Pathfinder path = GameState.pathfinders[i - 1];
                    path.reset();
                    crew.pathfinder = path;
                    break;
                }
                default:
                    crew.pathfinder = null;
                    break;
                }
            } else {
                crew.kind = 0;
            }
        }
    }

    /**
     * Advances touch regions and crews 0 to 6 by one tick.
     */
    public static final void tickUnits(int delta) {
        // Touch regions are advanced first, then crews 0 to 6 in index order; crews 7 and 8 are
        // not updated here.
        TouchRegions.updateRegions(delta);

        Crew[] crews = GameState.crews;
        for (int i = 0; i <= 6; i++) {
            crews[i].update(delta);
        }

        // Crew.tickAll runs only while activeCount is below activeLimit; resetUnits zeroes both,
        // so nothing runs until setActiveCount raises the limit.
        if (GameState.activeCount
                < GameState.activeLimit) {
            Crew.tickAll(delta);
        }
    }

    /**
     * Steers the crew at the given index and animates the corresponding rig.
     *
     * @return false if the index is outside 1..6, true otherwise.
     */
    public static final boolean tryMove(int index, int target) {
        // Only crews 1 to 6 can be steered, and the same index selects the matching sprite, tank
        // and velocity entries.
        if (index < 1
                || index >= 7) {
            return false;
        }

        Crew crew = GameState.crews[index];
        Sprites rig = GameState.spriteList[index];
        Tank anchor = GameState.tanks[index];

        // The sector heading is used only when the crew has arrived, to point it along its sector.
        int sector = Collision.sectorOf(crew.startNode, crew.goalNode);
        int[] velocity = GameState.velocities[index];

        // collision / range bookkeeping
        int[] db = deltaBuf;
        int[] tb = targetBuf;
        int range = crew.stepSize();
        boolean lockOn = false;
        boolean arrived = false;
        // With no collision target the range drops to 0 and the heading is left alone; a moving
        // crew whose path is not in state 2 locks on while the target is farther than range() and
        // arrives otherwise; a stopped crew or a path in state 2 always locks on.
        if (crew.findCollision(tb) == null) {
            range = 0;
        } else if (!crew.stopped
                && (crew.pathfinder == null || 2 != crew.pathfinder.state)) {
            FixedMath.subtract(offsetBuf, tb, crew.pos);
            int dist = FixedMath.length(offsetBuf);
            if (dist > crew.range()) {
                lockOn = true;
            } else {
                arrived = true;
            }
        } else {
            lockOn = true;
        }

        // Locking on steers along the normalized offset to the target, arriving calls arrive and
        // uses the sector's unit vector, and otherwise the direction is zeroed.
        if (lockOn) {
            FixedMath.subtract(db, tb, crew.pos);
            FixedMath.normalize(db, db);
        } else if (arrived) {
            crew.arrive();
            dirVector(sector, db);
        } else {
            FixedMath.zero(db);
        }

        // compute desired heading (degrees shifted by 10 bits)
        if (range > 0) {
            // The angle is turned by 90, wrapped with wrapAngle to 360 and shifted 10 bits to
            // match rig.angle's scale; 270 degrees becomes 276480.
            int heading = GameState.wrapAngle(
                    90 + (FixedMath.angleOf(db)), 360) << 10;
            // When the angles differ by more than half a turn, the smaller gains a full turn so
            // the average goes the short way: heading 10 and angle 350 become 370 and 350,
            // averaging about 356.7 instead of 236.7.
            if (Math.abs(heading - rig.angle) > 180 * 1024) {
                if (heading < rig.angle) {
                    heading += 360 * 1024;
                } else {
                    rig.angle += 360 * 1024;
                }
            }

            // smooth heading avg
            int smooth = (heading + 2 * rig.angle) / 3;
            smooth = GameState.wrapAngle(smooth, 360 * 1024);
            rig.frame = Sprites.frameFor(smooth);
            rig.angle = smooth;

            // The tank's path offsets are recomputed only when its angle changes, since setAngle
            // rotates every path point.
            if (rig.angle != anchor.angle) {
                anchor.setAngle(rig.angle);
            }
        }

        // moveStep and velocity are written on every valid call, including when range is 0 and the
        // heading step was skipped.
        rig.moveStep = range;
        FixedMath.scale(velocity, db, range);
        return true;
    }

    /**
     * Writes the unit vector of a heading into out. Returns false for unknown
     * headings.
     */
    public static final boolean dirVector(int dir, int[] out) {
        int step = 1024;
        // A null out returns true for any dir, so the result checks the heading only when out is
        // given.
        if (out == null) {
            return true;
        }

        // Each vector has length 1024, one whole unit with 10 fraction bits.
        switch (dir) {
        case 0:
            out[0] = 0;
            out[1] = -step;
            break;
        case 1:
            out[0] = step;
            out[1] = 0;
            break;
        case 2:
            out[0] = 0;
            out[1] = step;
            break;
        case 3:
            out[0] = -step;
            out[1] = 0;
            break;
        default:
            return false;
        }

        return true;
    }

    /**
     * Converts a world position to tile coordinates.
     */
    public static final void toTileCoords(int[] world, int[] tile) {
        int[] scratch = transformBuf;
        // The 10 fraction bits are dropped before unproject, and the tile result is read from
        // scratch slots 2 and 3.
        GameState.map.unproject(0, world[0] >> 10, world[1] >> 10, scratch);
        tile[0] = scratch[2];
        tile[1] = scratch[3];
    }

    /**
     * Converts tile coordinates to a world position.
     */
    public static final void toWorldCoords(int[] tile, int[] world) {
        int[] scratch = transformBuf;
        // project's slots 0 and 1 are shifted up 10 bits into world units, so a
        // world-to-tile-to-world round trip loses the fraction.
        GameState.map.project(0, tile[0], tile[1], scratch);
        world[0] = scratch[0] << 10;
        world[1] = scratch[1] << 10;
    }

    /**
     * Maps each heading to its opposite; other inputs give 4.
     */
    public static final int oppositeDir(int dir) {
        // 4 is the shared "no heading" value, so an invalid input stays invalid.
        int result = 4;
        switch (dir) {
        case 0:
            result = 2;
            break;
        case 1:
            result = 3;
            break;
        case 2:
            result = 0;
            break;
        case 3:
            result = 1;
            break;
        }
        return result;
    }

    /**
     * Returns the heading 90 degrees clockwise from the input; other inputs
     * give 4.
     */
    public static final int nextDir(int dir) {
        // Steps 0 to 1 to 2 to 3 and back to 0.
        int result = 4;
        switch (dir) {
        case 0:
            result = 1;
            break;
        case 1:
            result = 2;
            break;
        case 2:
            result = 3;
            break;
        case 3:
            result = 0;
            break;
        }
        return result;
    }

    /**
     * Combines two points, choosing between x/y components depending on the
     * heading.
     */
    public static final int[] selectAxis(int dir, int[] base, int[] sample, int[] out) {
        // Vertical headings take x from sample and y from base, horizontal ones the reverse; dir 0
        // with base (5,7) and sample (2,9) gives (2,7), and other headings leave out unchanged.
        switch (dir) {
        case 0:
        case 2:
            out[0] = sample[0];
            out[1] = base[1];
            break;
        case 1:
        case 3:
            out[0] = base[0];
            out[1] = sample[1];
            break;
        default:
            break;
        }
        return out;
    }

    /**
     * Returns the heading of the dominant axis of {@code delta}.
     */
    public static final int quadrantOf(int[] delta) {
        int quarter = 0;
        // Ties go to the y axis and a zero vector gives 0; (3,-3) gives 0 and (-4,1) gives 3.
        if (Math.abs(delta[0]) > Math.abs(delta[1])) {
            if (delta[0] > 0) {
                quarter = 1;
            } else {
                quarter = 3;
            }
        } else if (delta[1] > 0) {
            quarter = 2;
        } else {
            quarter = 0;
        }
        return quarter;
    }

    /**
     * Resets every unit in the roster and clears activity counters.
     */
    public static final void resetUnits() {
        // Crew 0 is skipped; each other crew gets cooldown 15 after reset, and its pathfinder, if
        // any, is reset too.
        for (int i = 1; i < 9; i++) {
            Crew crew = GameState.crews[i];
            crew.reset();
            crew.cooldown = 0xf;
            if (crew.pathfinder != null) {
                crew.pathfinder.reset();
            }
        }
        GameState.activeCount = 0;
        GameState.activeLimit = 0;
    }

    public static final void refreshStates(int signal) {
        // Only crews 1 to 6 get a new mark; startCountdown sends signal 7 and countdown expiry
        // sends 8.
        for (int i = 1; i <= 6; i++) {
            Crew crew = GameState.crews[i];
            crew.mark = crew.markFor(signal);
        }
    }

    public static final void startCountdown() {
        // A running countdown is never extended, and a new one lasts 5000 time units from now.
        if (!isCountdownActive()) {
            GameState.timerEnd = GameState.time + 5000;
            refreshStates(7);
        }
    }

    public static final boolean isCountdownActive() {
        boolean running = GameState.time < GameState.timerEnd;
        // Checking the timer also ends it: the first check after expiry zeroes timerEnd and sends
        // signal 8 once, and later checks see 0 and do nothing.
        if (!running && GameState.timerEnd != 0) {
            GameState.timerEnd = 0;
            refreshStates(8);
        }
        return running;
    }

    public static final void setPhase(int phase) {
        GameState.mode = phase;
    }

    public static final void setUnitState(int slot, int kind) {
        Crew crew = GameState.crews[slot + 1];
        // A crew of kind 0 is activated before taking the new kind; an active crew only changes
        // kind.
        if (crew.kind == 0) {
            crew.activate();
        }
        crew.kind = kind;
    }

    public static final void setUnitPos(int slot, int[] pos) {
        Crew crew = GameState.crews[slot + 1];
        crew.setPos(pos);
    }

    public static final void setUnitTimer(int slot, int value) {
        Crew crew = GameState.crews[slot + 1];
        crew.cooldown = value;
    }

    /**
     * The active limit is capped at 4 slots.
     */
    public static final void setActiveCount(int count) {
        // Counts from 4 up give 4, so 6 gives 4; smaller counts, negative ones included, pass
        // through unchanged.
        if (count < 4) {
            GameState.activeLimit = count;
        } else {
            GameState.activeLimit = 4;
        }
    }

    public static final void setBonus(int slot, int value) {
        // Negative values become 0, and for slots other than 4 to 7 nothing is stored, yet the
        // total is still recomputed.
        if (value < 0) {
            value = 0;
        }
        switch (slot) {
        case 4:
            GameState.bonus4 = value;
            break;
        case 5:
            GameState.bonus5 = value;
            break;
        case 6:
            GameState.bonus6 = value;
            break;
        case 7:
            GameState.bonus7 = value;
            break;
        default:
            break;
        }
        GameState.bonusTotal = GameState.bonus4
                + GameState.bonus5
                + GameState.bonus6
                + GameState.bonus7;
    }

    public static final void setSpawnPos(int slot, int[] pos) {
        // These slot + 3 methods reach crews from index 3, so slot 0 here is the crew that the
        // slot + 1 methods call slot 2.
        Crew crew = GameState.crews[slot + 3];
        crew.setPos(pos);
    }

    public static final int getUnitState(int slot) {
        Crew crew = GameState.crews[slot + 3];
        return crew.kind;
    }

    public static final void removeUnit(int slot, int event) {
        Crew crew = GameState.crews[slot + 3];
        // Only an active crew is logged, counted down and cleared, so a second removal leaves
        // activeCount alone.
        if (crew.isActive()) {
            GameState.logEvent(
                    5, event, false, crew.group, slot);
            GameState.activeCount--;
            crew.clear();
        }
    }

    public static final void hideUnit(int slot) {
        Crew crew = GameState.crews[slot + 3];
        crew.flags |= 0x100;
    }

    public static final void revealUnit(int slot) {
        Crew crew = GameState.crews[slot + 3];
        // The mask clears only the 0x100 bit that hideUnit sets.
        crew.flags &= 0xfffffeff;
    }

    public static final int unitSlot(int slot) {
        return slot + 3;
    }

    public static final void copyTailPos(int slot, int[] out) {
        Crew crew = GameState.crews[slot + 3];
        out[0] = crew.pos[0];
        out[1] = crew.pos[1];
    }

    public static final void killUnit(int slot) {
        Crew crew = GameState.crews[slot + 1];
        if (crew.isActive()) {
            int group = crew.group;
            // The crew's own group goes through wrapIndexTwo, so groups 1 and 2 give 0 and 1 and
            // any other group gives -1.
            int index = wrapIndexTwo(group);
            GameState.tryPlace(
                    5, 0, false, group, index);
            crew.clear();
            // The crew ends in the same state resetUnits gives it: cooldown 15 and its pathfinder
            // reset.
            crew.cooldown = 0xf;
            if (crew.pathfinder != null) {
                crew.pathfinder.reset();
            }
        }
    }

    /**
     * Reloads the unit's collision region.
     */
    public static final boolean loadUnitPath(int slot) {
        Crew crew = GameState.crews[slot + 1];
        Collision[] slots = regionSlots;
        Collision impact = null;
        boolean ok = false;

        impact = Collision.findRegion(crew.pos, slots);
        // crew.startNode is overwritten even when no region is found; only success clears bit 2,
        // sets bit 0x100 and updates the sector from the shared regionSlots.
        crew.startNode = impact;
        if (impact != null) {
            crew.flags &= ~2;
            crew.startNode = impact;
            crew.goalNode = slots[0];
            crew.flags |= 0x100;
            ok = true;
        }

        return ok;
    }

    public static final void unhideUnit(int slot) {
        Crew crew = GameState.crews[slot + 1];
        crew.flags &= 0xfffffeff;
    }

    public static final int nextSlot(int slot) {
        return slot + 1;
    }

    /**
     * Only indices 1 and 2 map to valid groups; the rest return -1.
     */
    public static final int wrapIndexTwo(int slot) {
        // 1 gives 0 and 2 gives 1; 0 and 3 give -1.
        slot--;
        if (slot < 0) {
            return -1;
        }
        if (slot >= 2) {
            return -1;
        }
        return slot;
    }

    /**
     * Only indices 3 through 6 map to valid slots; the rest return -1.
     */
    public static final int wrapIndexFour(int slot) {
        // 3 to 6 give 0 to 3; anything else gives -1.
        slot -= 3;
        if (slot < 0) {
            return -1;
        }
        if (slot >= 4) {
            return -1;
        }
        return slot;
    }

    /**
     * Copies the position of crew {@code slot + 1}.
     */
    public static final void copyHeadPos(int slot, int[] out) {
        Crew crew = GameState.crews[slot + 1];
        out[0] = crew.pos[0];
        out[1] = crew.pos[1];
    }

    /**
     * Copies the region assigned to the current touch point (if any).
     */
    public static final boolean findTarget(int[] size, int[] origin, int[] pt) {
        Collision impact = null;

        impact = TouchRegions.pickBestCandidate();
        if (impact != null) {
            impact.assign(4, origin);
        }
        // pt[0] is set to 4 whether or not a candidate was found; only the return value tells
        // which.
        pt[0] = 4;

        return impact != null;
    }
}
