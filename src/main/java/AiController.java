// Purpose: AI targeting — picks targets in a tank's aim direction,
//          engages them, checks line of sight, and runs per-crew
//          cooldown timers.
public final class AiController {

    // Reusable scratch vectors and temporaries for AI calculations
    public static int[] tmpVector = new int[2];
    public static int[] tmpDelta = new int[2];
    public static int[] tmpDiff = new int[2];
    public static int[] tmpShooterCell = new int[2];
    public static int[] tmpTargetCell = new int[2];
    /**
     * Hold the distance that canAttack writes out, so nested calls to canAttack must not share
     * them.
     */
    public static int[] tmpT = new int[1];
    public static int[] tmpT2 = new int[1];

    // Tick down a crew's attack cooldown timer
    public static final void decrementCooldown(Crew crew, int elapsed) {
        if (!crew.cooling) {
            return;
        }
        // The cooldown ends only once it goes below zero, so a value of exactly 0 still counts as
        // cooling.
        crew.cooldown -= elapsed;
        if (crew.cooldown < 0) {
            crew.cooling = false;
        }
    }

    // Let an AI crew pick a tank in its aim direction and engage it
    public static final void chooseAction(int shooterIdx, boolean ignoreCooldown, int crewIndex) {
        int[] aimDir = tmpVector;
        Crew crew = GameState.crews[crewIndex];
        Sprites shooter = GameState.spriteList[crewIndex];

        // Skip while the crew is still cooling down
        if (crew.cooling) {
            return;
        }

        if (!GameState.canAct(GameState.tanks[crewIndex])) {
            return;
        }

        // Compute the aim direction for this shooter
        Sprites.computeAim(shooter, shooter.angle, aimDir);

        int bestTargetIdx;
        // Only when levelWidth is 5 can tank 1 also be a target, and then the closer of tanks 0
        // and 1 is chosen; a crew cannot target tank 0 through this branch when it is tank 1
        // itself.
        if (LevelLoader.levelWidth == 5) {
            // Tanks 0 and 1 are both candidate targets: pick the closer one
            boolean canTarget1 = canAttack(GameState.tanks[crewIndex], GameState.tanks[1], aimDir, tmpT);
            int dist1 = tmpT[0];
            boolean canTarget0 = false;
            int dist0 = 0;
            if (crewIndex != 1) {
                canTarget0 = canAttack(GameState.tanks[crewIndex], GameState.tanks[0], aimDir, tmpT2);
                dist0 = tmpT2[0];
            }
            if (canTarget1 && canTarget0) {
                // On equal distance tank 1 wins.
                bestTargetIdx = dist0 < dist1 ? 0 : 1;
            } else if (canTarget1) {
                bestTargetIdx = 1;
            } else if (canTarget0) {
                bestTargetIdx = 0;
            } else {
                return;
            }
        } else if (canAttack(GameState.tanks[crewIndex], GameState.tanks[0], aimDir, null)) {
            bestTargetIdx = 0;
        } else {
            return;
        }

        Direction.reset();
        int roll = GameState.random(100);

        // 45% of the time the crew engages with an effect and issues an order; otherwise it
        // engages quietly and its cooldown is set to 1000.
        if (roll < 45) {
            // Engage the target and issue an order against it
            engage(GameState.tanks[crewIndex], GameState.tanks[bestTargetIdx], true);
            int pathCost = Sprites.computeStep(GameState.tanks[crewIndex], GameState.tanks[bestTargetIdx], 4);
            GameState.issueOrder(bestTargetIdx, crewIndex, 4, GameState.tanks[bestTargetIdx].position, pathCost, false);
        } else {
            // Cooldown before next action
            engage(GameState.tanks[crewIndex], GameState.tanks[bestTargetIdx], false);
            // This overwrites the 500 that engage just set.
            crew.cooldown = 1000;
        }
    }

    // Pick a target for tank 0: an enemy tank in its aim direction, else a level object
    public static final void pickTarget() {
        int bestIdx = 0;
        int bestDist = -1;
        int closestObstacleDist = 268435455;

        int[] aimDir = tmpVector;
        Sprites playerSprite = GameState.spriteList[0];
        Crew playerCrew = GameState.crews[0];

        // Skip while the crew is still cooling down
        if (playerCrew.cooling) {
            return;
        }

        Direction.reset();
        Sprites.computeAim(playerSprite, playerSprite.angle, aimDir);

        // Look for a visible enemy to attack directly
        for (int enemy = 1; enemy <= 6; ++enemy) {
            // An enemy that is not awake is still considered when the current best is tank 1 on a
            // width-5 level, or when the current best crew is asleep.
            if (GameState.crews[enemy].isAwake()
                    || bestIdx == 1 && LevelLoader.levelWidth == 5
                    || !GameState.crews[bestIdx].isAwake()) {
                if (GameState.crews[enemy].ammo != 0 && canAttack(GameState.tanks[0], GameState.tanks[enemy], aimDir, tmpT)) {
                    int dist = tmpT[0];
                    // A farther enemy is skipped unless no target has been found yet or the
                    // current best is tank 1 on a width-5 level, where it can be replaced.
                    if ((bestIdx != 1 || LevelLoader.levelWidth != 5) && bestIdx != 0 && bestDist < dist) {
                        continue;
                    }
                    bestDist = dist;
                    bestIdx = enemy;
                }
            }
        }

        if (bestIdx != 0) {
            // Found a visible target — engage it
            engage(GameState.tanks[0], GameState.tanks[bestIdx], true);
            int pathCost = Sprites.computeStep(GameState.tanks[0], GameState.tanks[bestIdx], 4);
            GameState.issueOrder(bestIdx, 0, 4, GameState.tanks[bestIdx].position, pathCost, false);
            return;
        }

        // No visible targets — look for the closest level object of type below 6
        Tank scratch = GameState.scratchTank;
        // rowCount serves as the "none found" marker.
        int bestObstacle = LevelLoader.rowCount;

        for (int row = 0; row < LevelLoader.rowCount; ++row) {
            int obstacleType = LevelLoader.rowData[row][3];
            // Only rows of object type 0..5 are candidates.
            if (obstacleType >= 6) {
                continue;
            }
            // scratch is refilled for each row, so it is reloaded below before engaging the chosen
            // row.
            GameState.loadTank(scratch, row);
            if (canAttack(GameState.tanks[0], scratch, aimDir, tmpT)) {
                int dist = tmpT[0];
                if (closestObstacleDist > dist) {
                    closestObstacleDist = dist;
                    bestObstacle = row;
                }
            }
        }

        if (bestObstacle < LevelLoader.rowCount) {
            // Engage the object and raise its counter
            GameState.loadTank(scratch, bestObstacle);
            engage(GameState.tanks[0], scratch, true);
            if (LevelLoader.rowData[bestObstacle][3] == 5) {
                LevelLoader.rowData[bestObstacle][5] += 100;
            } else {
                LevelLoader.rowData[bestObstacle][5] += 45;
            }
        } else {
            // Nothing to shoot — start the cooldown and update the facing sector
            Tank decoy = GameState.tanks[0];
            playerCrew.cooling = true;
            playerCrew.cooldown = 500;
            FixedMath.copy(playerCrew.origin, decoy.position);
            decoy.sector = computeSector(playerCrew, decoy.heading);
        }
    }

    // Compute the facing sector (8 or 16 directions) from a heading angle
    public static final int computeSector(Crew crew, int headingRad) {
        int dirCount = crew.isFast() ? 8 : 16;
        // The heading carries an extra factor of 1024, so it is shifted down to degrees first.
        // Half a sector is added so the result rounds to the nearest sector; for example with 16
        // directions, 350 degrees gives (350+11)*16/360 = 16, which wraps to 0.
        int sector = ((headingRad >> 10) + (180 / dirCount)) * dirCount / 360;
        return sector > dirCount - 1 ? 0 : sector;
    }

    // Get the unit vector for a tank's current facing direction
    public static final void headingVector(int tankIndex, int[] vec) {
        // The facing index counts the other way round, so it is reversed before being turned into
        // an angle.
        int dirIdx = 16 - GameState.tanks[tankIndex].sector;
        int angle = (dirIdx * 360) / 16;
        angle -= 180;
        angle = GameState.wrapAngle(angle, 360);
        vec[0] = FixedMath.cos(angle);
        vec[1] = FixedMath.sin(angle);
    }

    // Set up a crew to attack a target — spawn an effect and update tank facing
    public static final void engage(Tank shooter, Tank target, boolean muzzleFlash) {
        int crewIdx = shooter.crewIndex;
        Crew crew = GameState.crews[crewIdx];

        crew.cooling = true;
        crew.cooldown = 500;

        FixedMath.copy(crew.origin, shooter.position);
        FixedMath.copy(crew.target, target.position);

        // Add a small random offset to the target point
        crew.target[0] += FixedMath.sin(GameState.random('\u1c00')) * 5;
        crew.target[1] += FixedMath.cos(GameState.random('\u1c00')) * 5;

        // Spawn an effect at the target point
        if (muzzleFlash && target.type != 5) {
            GameState.spawnEffect(-1, crew.target, 15, GameState.soundIds[4], 100);
        }

        // Compute angle from shooter to target for facing direction
        int[] delta = tmpDelta;
        // The vector runs from the target to the shooter, and the 90-degree offset turns it into
        // the facing angle that computeSector and the sprite expect.
        FixedMath.subtract(delta, shooter.position, target.position);
        int angle = FixedMath.angleOf(delta) - 90;
        angle = GameState.wrapAngle(angle, 360);
        // Scaled by 1024 to match the heading format that computeSector shifts back down.
        angle <<= 10;
        shooter.sector = computeSector(crew, angle);

        // Type-5 tanks also turn their sprite and heading toward the target
        if (shooter.type == 5) {
            GameState.spriteList[crewIdx].angle = angle;
            GameState.spriteList[crewIdx].frame = Sprites.frameFor(angle);
            if (shooter.heading != angle) {
                shooter.setAngle(angle);
            }
        }

        MainMidlet.vibrate(3);
    }

    // Check whether the shooter can see the target along its facing direction
    public static final boolean canAttack(Tank shooter, Tank target, int[] facing, int[] distOut) {
        int[] tmpPos = tmpDiff;

        if (!target.active || target.destroyed) {
            return false;
        }
        if (!GameState.canAct(target)) {
            return false;
        }

        // Distance check — must be at most 112640 and at least 512 away
        FixedMath.subtract(tmpPos, target.position, shooter.position);
        int dist = FixedMath.length(tmpPos);
        if (dist > 112640 || dist < 512) {
            return false;
        }

        // The direction to the target is normalised by hand here, since length was already
        // computed for the range check.
        FixedMath.divide(tmpPos, tmpPos, dist);

        // Alignment check — how well the facing vector matches the target direction
        int minAlign = 0;
        // On level version 1 an awake shooter accepts almost any direction and skips the cone and
        // line-of-sight checks.
        if (LevelLoader.levelVersion == 1 && GameState.crews[shooter.crewIndex].isAwake()) {
            minAlign = -1740;
        }
        int alignment = FixedMath.dot(tmpPos, facing);
        if (alignment < minAlign) {
            return false;
        }
        if (minAlign != 0) {
            if (distOut != null) {
                distOut[0] = dist;
            }
            return true;
        }
        if (alignment > 1024) {
            alignment = 1024;
        }

        // Type-5 tanks need the target close to their facing direction
        if (shooter.type == 5 && (alignment > 1024 || alignment < 716)) {
            return false;
        }

        // Line-of-sight check between the shooter's and the target's cells
        Direction.toTileCoords(shooter.position, tmpShooterCell);
        Direction.toTileCoords(target.position, tmpTargetCell);
        // Line of sight is tested between the grid cells of the two tanks.
        if (!Collision.isClear(tmpShooterCell, tmpTargetCell)) {
            return false;
        }
        if (distOut != null) {
            distOut[0] = dist;
        }
        return true;
    }
}
