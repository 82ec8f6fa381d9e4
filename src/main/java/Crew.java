/**
 * A unit's controller, one of the nine in GameState.crews: 0 is the player's, 1 and 2 the level's
 * lead units, 3 to 6 the reinforcements. A moving unit goes from region to region: startNode is
 * the region it drives to, goalNode the one it came from, and its pathfinder names the next.
 */
public final class Crew {
    public int index;
    public int kind;
    public int flags;
    public int group;
    public int cooldown;
    public boolean cooling;
    public int ammo;
    public boolean armed;
    public int reloadTimer;
    public int mark;
    public boolean stopped;
    public int targetIndex;
    public int[] pos = new int[2];
    public int[] origin = new int[2];
    public int[] target = new int[2];
    public Pathfinder pathfinder;
    public Collision startNode;
    public Collision goalNode;

    public final void setIndex(int i) {
        index = i;
        group = i;
    }

    /**
     * Clears what a unit did in play; its kind and position stay.
     */
    public final void reset() {
        cooling = false;
        cooldown = 0;
        ammo = -1;
        armed = false;
        reloadTimer = 0;
        mark = 0;
        stopped = true;
        targetIndex = 0;
        flags = 0;
        startNode = null;
        goalNode = null;
    }

    public final void activate() {
        reset();
        flags |= 2;
    }

    public final void clear() {
        reset();
        kind = 0;
    }

    public final boolean isActive() {
        return kind != 0;
    }

    public final boolean isAwake() {
        return isActive() && (flags & 0x100) == 0;
    }

    /**
     * Kind 11 drives faster and aims in eight directions, not sixteen.
     */
    public final boolean isFast() {
        return kind == 11;
    }

    public final boolean isMarked() {
        return mark != 0;
    }

    /**
     * Signal 7 (a countdown starts) marks an awake unit; signal 8 (it ends) clears the mark.
     */
    public final int markFor(int signal) {
        return signal == 7 && isAwake() ? 1 : 0;
    }

    public final void setPos(int[] p) {
        FixedMath.copy(pos, p);
    }

    public final int stepSize() {
        return isFast() ? 2048 : 1280;
    }

    public final int range() {
        return stepSize();
    }

    /**
     * Writes where the unit steers to: the middle of startNode, or, once its path has run out,
     * its target tank. Null when it has no region.
     */
    public final Collision findCollision(int[] out) {
        if (startNode == null) {
            return null;
        }
        if (stopped) {
            FixedMath.copy(out, GameState.tanks[targetIndex].position);
        } else {
            startNode.assign(4, out);
        }
        return startNode;
    }

    /**
     * At the middle of startNode: the next region of the path becomes the one to drive to.
     */
    public final void arrive() {
        Collision next = Collision.neighbour(startNode, pathfinder == null ? 4 : pathfinder.pop());
        if (next == null) {
            stopped = true;
        } else {
            goalNode = startNode;
            startNode = next;
        }
    }

    public final void update(int delta) {
        AiController.decrementCooldown(this, delta);
        if (armed && (reloadTimer -= delta) <= 0) {
            armed = false;
        }
        Tank tank = GameState.tanks[index];
        if (index == 0 || !GameState.canAct(tank)) {
            return;
        }
        if (pathfinder != null) {
            Pathfinder.moveTowards(this, index);
            if (stopped && pathfinder.peek() != 4) {
                stopped = false;
            }
        }
        if (Direction.tryMove(index, targetIndex)) {
            GameState.moveTank(index, GameState.velocities[index][0], GameState.velocities[index][1]);
            setPos(tank.position);
        }
        AiController.chooseAction(index, false, index);
    }

    /**
     * Brings in one reinforcement at a region just out of the player's sight.
     */
    public static final void tickAll(int delta) {
        for (int slot = 0; slot < 4; slot++) {
            Crew crew = GameState.crews[Direction.unitSlot(slot)];
            if (!crew.isActive()) {
                if (Direction.findTarget(null, crew.pos, new int[1])) {
                    Direction.setSpawnPos(slot, crew.pos);
                    crew.activate();
                    crew.kind = 10;
                    crew.group = slot;
                    if (GameState.tryPlace(1, 0, false, crew.index, slot) && GameState.tryPlace(2, 0, false, crew.index, slot)) {
                        crew.startNode = Collision.findRegion(crew.pos, Direction.regionSlots);
                        crew.goalNode = crew.startNode;
                        GameState.activeCount++;
                    } else {
                        crew.clear();
                    }
                }
                return;
            }
        }
    }

    /**
     * How well a region suits a reinforcement: the longer its sides, the better.
     */
    public static final int scoreOf(int[] size) {
        return Math.abs(size[0]) + Math.abs(size[1]);
    }
}
