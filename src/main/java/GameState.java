import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The game's state and its loop: the record store, the level that is played (its tanks, crews,
 * map and camera), the HUD and the flow from one level to the next. World positions are pixels
 * with 10 fraction bits; angles are degrees with 10 fraction bits, 0 up and turning clockwise.
 */
public final class GameState {
    public static final Object lock = new Object();
    public static MainMidlet midlet;
    public static GameCanvas canvas;
    private static final Random rng = new Random();

    // flow: levelIndex is -1 with no level loaded; mode 0 new game, 1 a lone level
    public static int levelIndex = -1;
    public static int selectedLevel;
    public static int mode;
    public static int language = 0;
    public static boolean lone;
    // the next level of a new game, and the score it starts with
    public static int progress;
    public static int levelScore;
    public static int phase = -1;
    public static int pausedPhase;
    public static int stageTime;
    public static boolean active;
    public static String statusText = "";

    // loop timing
    public static long lastTime;
    public static int deltaTime;
    public static int frame;
    public static int time;
    public static int elapsed;
    public static int counter;
    public static int flags;
    public static int timerEnd;
    public static int timeLeft;

    // input bits written by GameCanvas under lock
    public static int heldBits;
    public static int pressedBits;
    public static int releasedBits;

    // the world
    public static Tank[] tanks = new Tank[7];
    public static Crew[] crews = new Crew[9];
    public static Sprites[] spriteList = new Sprites[9];
    public static Pilot[] pilots = new Pilot[7];
    public static int[] pilotTimers = new int[7];
    public static int[] damage = new int[7];
    public static Pathfinder[] pathfinders = { new Pathfinder(), new Pathfinder() };
    public static int[][] velocities = new int[7][2];
    public static Tank scratchTank = new Tank();
    public static TileMap map = new TileMap();
    public static TileMap camera = map;
    public static Sprite player = new Sprite();
    public static Collision[] collisions = new Collision[117];
    public static int collisionCount;
    public static byte[] tileData = new byte[5000];
    public static int[] columnCounts = new int[1];
    public static int columns;
    public static int activeCount;
    public static int activeLimit;
    public static Collision[] candidates = new Collision[4];
    public static int[] candidateScores = new int[4];
    public static int candidateCount;
    public static int[] regionInnerMin = new int[2];
    public static int[] regionInnerMax = new int[2];
    public static int[] regionOuterMin = new int[2];
    public static int[] regionOuterMax = new int[2];
    public static int score;
    public static int bonusTotal;
    public static int bonus4;
    public static int bonus5;
    public static int bonus6;
    public static int bonus7;
    public static int[] soundIds = { 1, 2, 3, 4, 6, 7 };

    // effects, pickups and explosions
    public static int[] effectCount = new int[3];
    public static int[][][] effects = new int[3][8][2];
    public static int[] pickupCount = new int[3];
    public static int[][][] pickups = new int[3][8][2];
    public static boolean[] explosionActive = new boolean[16];
    public static int[][] explosionPos = new int[16][2];
    public static int[] explosionFrame = new int[16];
    public static int[] explosionFrames = new int[16];
    public static int[] explosionTimes = new int[16];
    public static Image[] explosionImages = new Image[16];

    // images and the HUD
    public static Image[] sprites = new Image[8];
    public static int[] spriteWidths = new int[8];
    public static int[] spriteHeights = new int[8];
    private static final int[] SPRITE_FRAMES = { 1, 4, 10, 1, 4, 0, 1, 1 };
    public static Image[] unitImages = new Image[5];
    public static int[] unitWidths = new int[5];
    public static int[] unitHeights = new int[5];
    public static Image[][] tankImages = new Image[5][3];
    public static int[][] tankFrameW = new int[5][3];
    public static int[][] tankFrameH = new int[5][3];
    public static Image[][] soldierImages = new Image[5][3];
    public static int[][] soldierFrameW = new int[5][3];
    public static int[][] soldierFrameH = new int[5][3];
    public static Image overlayImage;
    public static int[][] viewBounds = new int[2][2];
    public static int cullMargin = 32;
    public static int hudX;
    public static int hudY;
    public static int hudWidth;
    public static int scoreX;
    public static int scoreY;
    public static boolean showBonus;
    public static int bonusFrame;
    public static int bonusX;
    public static int bonusY;
    public static boolean showHint;
    public static String hintText;

    // a tank's outline, corners around its middle
    private static final int[][] OUTLINE = { { -9 << 10, -9 << 10 }, { 9 << 10, -9 << 10 }, { 9 << 10, 9 << 10 },
            { -9 << 10, 9 << 10 } };
    private static int[] min = new int[2];
    private static int[] max = new int[2];

    static {
        for (int i = 0; i < 9; i++) {
            crews[i] = new Crew();
            crews[i].setIndex(i);
            spriteList[i] = new Sprites();
        }
        for (int i = 0; i < 7; i++) {
            tanks[i] = new Tank();
            pilots[i] = new Pilot();
        }
    }

    // ---- record store "s.dat": 1 marker, 2 high scores, 3 options, 4 saved game

    public static final byte[] readRecord(String name, int id) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, false);
            return store.getRecord(id);
        } catch (Exception e) {
            return null;
        } finally {
            close(store);
        }
    }

    /**
     * Writes record id, adding empty records before it when the store has fewer.
     */
    public static final boolean writeRecord(String name, int id, byte[] data) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, true);
            while (store.getNextRecordID() <= id) {
                store.addRecord(new byte[0], 0, 0);
            }
            store.setRecord(id, data, 0, data.length);
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            close(store);
        }
    }

    public static final void deleteRecord(String name) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
        }
    }

    /**
     * The room the store has left, 0 when it cannot be opened.
     */
    public static final int recordSize(String name) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, false);
            return store.getSizeAvailable();
        } catch (Exception e) {
            return 0;
        } finally {
            close(store);
        }
    }

    public static final DataInputStream openRecord(String name, int id) {
        byte[] data = readRecord(name, id);
        return data == null ? null : new DataInputStream(new ByteArrayInputStream(data));
    }

    private static void close(RecordStore store) {
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    /**
     * The saved game: whether there is one, the next level of the new game and its score. A
     * blank record says there is none.
     */
    public static final byte[] encode(boolean blank) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeBoolean(!blank);
            out.writeInt(progress);
            out.writeInt(score);
        } catch (Exception e) {
        }
        return bytes.toByteArray();
    }

    /**
     * True when the record holds a saved game; with apply set, play continues from it.
     */
    public static final boolean decode(DataInputStream in, boolean apply) {
        try {
            if (in == null || !in.readBoolean()) {
                return false;
            }
            int savedProgress = in.readInt();
            int savedScore = in.readInt();
            if (apply) {
                progress = savedProgress;
                score = savedScore;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // ---- set-up and flow

    public static final void init(MainMidlet owner) {
        midlet = owner;
    }

    public static final void setCanvas(GameCanvas c) {
        canvas = c;
    }

    /**
     * The menu tiles, and with game set the images of play and the HUD layout.
     */
    public static final void loadAssets(boolean game) {
        ScreenManager screens = MainMidlet.screenManager;
        for (int i = 0; i < canvas.images.length; i++) {
            canvas.images[i] = screens.loadImage(170 + i);
        }
        if (!game) {
            return;
        }
        for (int i = 0; i < sprites.length; i++) {
            if (SPRITE_FRAMES[i] > 0) {
                sprites[i] = screens.loadImage(30 + i);
                spriteWidths[i] = sprites[i].getWidth() / SPRITE_FRAMES[i];
                spriteHeights[i] = sprites[i].getHeight();
            }
        }
        for (int i = 0; i < 5; i++) {
            unitImages[i] = screens.loadImage(40 + i);
            unitWidths[i] = unitImages[i].getWidth() / 4;
            unitHeights[i] = unitImages[i].getHeight();
            for (int layer = 0; layer < 3; layer++) {
                int frames = layer == 2 ? 16 : 4;
                tankImages[i][layer] = screens.loadImage(50 + i * 3 + layer);
                tankFrameW[i][layer] = tankImages[i][layer].getWidth() / frames;
                tankFrameH[i][layer] = tankImages[i][layer].getHeight();
                soldierImages[i][layer] = screens.loadImage(70 + i * 3 + layer);
                soldierFrameW[i][layer] = soldierImages[i][layer].getWidth() / frames;
                soldierFrameH[i][layer] = soldierImages[i][layer].getHeight();
            }
        }
        overlayImage = screens.loadImage(90);
        for (int i = 0; i < 16; i++) {
            explosionImages[i] = screens.loadImage(91);
        }
        map.sheet = screens.loadImage(92);

        int width = GameCanvas.screenWidth;
        int height = GameCanvas.screenHeight;
        viewBounds[1][0] = map.viewport[1][0] = width;
        viewBounds[1][1] = map.viewport[1][1] = height;
        hudX = 0;
        hudWidth = width;
        hudY = height - spriteHeights[3];
        scoreX = 4;
        scoreY = hudY + (spriteHeights[3] - spriteHeights[2]) / 2;
        bonusX = width / 2 - spriteWidths[1] / 2;
        bonusY = hudY + (spriteHeights[3] - spriteHeights[1]) / 2;
        GameCanvas.timerX = -4;
        GameCanvas.timerY = hudY;
    }

    public static final void setLoaded(boolean loaded) {
        if (loaded && sprites[0] == null) {
            loadAssets(true);
        }
    }

    /**
     * While inactive the loop leaves the world alone.
     */
    public static final void setActive(boolean on) {
        active = on;
    }

    /**
     * Mode 1 runs the level that initLevel set up.
     */
    public static final void setMode(int m) {
        if (m == 1) {
            setStage(3, 0);
            active = true;
        }
    }

    public static final void setPhase(int p) {
        if (p == 13 && phase != 13) {
            pausedPhase = phase;
        }
        phase = p;
    }

    /**
     * Enters a phase that lasts at least delay ms of play.
     */
    public static final void setStage(int p, int delay) {
        phase = p;
        stageTime = time + delay;
    }

    public static final void clearInput() {
        synchronized (lock) {
            heldBits = 0;
            pressedBits = 0;
            releasedBits = 0;
        }
    }

    /**
     * Leaves any level: nothing is loaded and a new game starts from its first level.
     */
    public static final void reset() {
        levelIndex = -1;
        phase = -1;
        active = false;
        score = 0;
        progress = 0;
        clearInput();
    }

    /**
     * reset(2) plays the current level again from its start.
     */
    public static final void reset(int what) {
        if (what == 2) {
            score = levelScore;
            initLevel();
            setMode(1);
        }
    }

    /**
     * Forgets the saved game.
     */
    public static final void clear() {
        writeRecord("s.dat", 4, encode(true));
    }

    /**
     * Loads the level to play (the next of a new game, or the one chosen alone) and sets up its
     * world.
     */
    public static final void initLevel() {
        if (mode != 2) {
            lone = mode == 1;
        }
        if (!lone) {
            selectedLevel = progress;
        }
        int id = 20 + selectedLevel;
        LevelLoader.load(id);
        try {
            map.load(MainMidlet.screenManager.openStream(6, id));
        } catch (Exception e) {
        }
        columnCounts[0] = map.columns;
        Collision.build(map);
        levelIndex = selectedLevel;
        levelScore = score;
        time = 0;
        elapsed = 0;
        counter = 0;
        timeLeft = LevelLoader.timeLimit * 1000;
        for (int n = 0; n < 7; n++) {
            Tank tank = tanks[n];
            tank.active = false;
            tank.destroyed = false;
            tank.visible = false;
            damage[n] = 0;
            pilots[n].unit = 0;
            FixedMath.zero(velocities[n]);
        }
        for (int n = 0; n < 16; n++) {
            explosionActive[n] = false;
        }
        for (int g = 0; g < 3; g++) {
            effectCount[g] = 0;
            pickupCount[g] = 0;
        }
        // unit rows: 0 the player's tank, 1 and 2 the lead units (the tile corner they stand on, kind
        // or angle, tank code)
        int[] pos = new int[2];
        for (int j = 1; j < LevelLoader.unitRowCount && j <= 2; j++) {
            int[] row = LevelLoader.getTileRow((short) j);
            tileCorner(row, pos);
            Direction.setUnitState(j - 1, row[2]);
            Direction.setUnitPos(j - 1, pos);
            LevelLoader.decodeTileType(tanks[j], null, row[3]);
        }
        for (int j = LevelLoader.unitRowCount; j <= 2; j++) {
            crews[j].clear();
        }
        Direction.resetLevel(true);

        int[] row = LevelLoader.getTileRow((short) 0);
        tileCorner(row, pos);
        LevelLoader.decodeTileType(tanks[0], null, row[3]);
        placeTank(0, pos, row[2] << 10);
        occupy(0, 0);

        // walls and water, then the level objects, take their tiles
        for (int t = 0; t < map.columns * map.rows; t++) {
            if (map.tiles[t][9] > 2) {
                Geometry.writeTileNibble(t, 14);
            }
        }
        for (int r = 0; r < LevelLoader.rowCount; r++) {
            markObject(r, 13);
        }
        TouchRegions.resetRegions();
        hintText = LevelLoader.getHint();
        showHint = hintText != null;
        follow();
    }

    private static void tileCorner(int[] row, int[] out) {
        out[0] = row[0] * TileMap.TILE << 10;
        out[1] = row[1] * TileMap.TILE << 10;
    }

    private static void placeTank(int n, int[] pos, int angle) {
        Tank tank = tanks[n];
        tank.reset();
        tank.crewIndex = n;
        tank.setBounds(map.columns * TileMap.TILE - 10, map.rows * TileMap.TILE - 10);
        tank.setPath(angle, 0, OUTLINE, OUTLINE.length);
        tank.setPositionWorld(pos[0], pos[1]);
        tank.heading = angle;
        tank.barrelLength = 12 << 10;
        tank.active = true;
        tank.visible = true;
        tank.destroyed = false;
        spriteList[n].angle = angle;
        spriteList[n].frame = Sprites.frameFor(angle);
        tank.frameIndex = spriteList[n].frame;
    }

    /**
     * Level object r takes (or gives back) the tiles under it.
     */
    private static void markObject(int r, int nibble) {
        int[] row = LevelLoader.rowData[r];
        int w = row[3] == 5 ? tankFrameW[row[4]][1] : unitWidths[row[3]];
        int h = row[3] == 5 ? tankFrameH[row[4]][1] : unitHeights[row[3]];
        for (int ty = (row[1] - h / 2) / TileMap.TILE; ty <= (row[1] + h / 2 - 1) / TileMap.TILE; ty++) {
            for (int tx = (row[0] - w / 2) / TileMap.TILE; tx <= (row[0] + w / 2 - 1) / TileMap.TILE; tx++) {
                Geometry.writeTileNibble(Geometry.indexAt(tx, ty), nibble);
            }
        }
    }

    /**
     * Tank n's tiles: those free or its own take nibble n, or give it back (n 15).
     */
    private static void occupy(int n, int nibble) {
        if (Geometry.computeBounds(tanks[n], min, max)) {
            for (int ty = min[1]; ty < max[1]; ty++) {
                for (int tx = min[0]; tx < max[0]; tx++) {
                    int idx = Geometry.indexAt(tx, ty);
                    if (Geometry.readTileNibble(idx) == (nibble == 15 ? n : 15)) {
                        Geometry.writeTileNibble(idx, nibble);
                    }
                }
            }
        }
    }

    /**
     * Moves tank n by (dx, dy) world units when the tiles it would cover are free or its own.
     */
    public static final boolean moveTank(int n, int dx, int dy) {
        Tank tank = tanks[n];
        int x = tank.position[0];
        int y = tank.position[1];
        occupy(n, 15);
        tank.nudge(dx, dy);
        boolean moved = Geometry.computeBounds(tank, min, max)
                && Geometry.allTilesMatch(n, min[0], min[1], max[0], max[1]);
        if (!moved) {
            tank.setPositionWorld(x, y);
        }
        occupy(n, n);
        return moved;
    }

    private static void follow() {
        Tank tank = tanks[0];
        player.width = tankFrameW[tank.variant][1];
        player.height = tankFrameH[tank.variant][1];
        player.x = tank.tileX - player.width / 2;
        player.y = tank.tileY - player.height / 2;
        map.follow(tank.tileX, tank.tileY);
    }

    /**
     * Level placement for crew n: 1 puts its tank at the crew's position when the tiles are free,
     * 2 brings the tank into play, 5 has its crew leave it.
     */
    public static final boolean tryPlace(int step, int unused, boolean flag, int n, int slot) {
        Tank tank = tanks[n];
        Crew crew = crews[n];
        switch (step) {
        case 1:
            placeTank(n, crew.pos, 180 << 10);
            return Geometry.computeBounds(tank, min, max) && Geometry.allTilesMatch(n, min[0], min[1], max[0], max[1]);
        case 2:
            occupy(n, n);
            return true;
        case 5:
            pilots[n].unit = 4;
            FixedMath.copy(pilots[n].position, tank.position);
            pilots[n].frame = 0;
            pilotTimers[n] = 1200;
            return true;
        default:
            return false;
        }
    }

    public static final void logEvent(int kind, int event, boolean flag, int group, int slot) {
        System.out.println("event " + kind + " " + event + " group " + group + " slot " + slot);
    }

    /**
     * A level row as a tank, for aiming at it.
     */
    public static final void loadTank(Tank tank, int row) {
        int[] data = LevelLoader.rowData[row];
        tank.position[0] = data[0] << 10;
        tank.position[1] = data[1] << 10;
        tank.type = data[3];
        tank.active = data[3] < 6;
        tank.destroyed = false;
        tank.visible = true;
        tank.crewIndex = 0;
    }

    /**
     * A tank takes part while it is in play and its crew is in it.
     */
    public static final boolean canAct(Tank tank) {
        return tank.active && !tank.destroyed && crews[tank.crewIndex].isActive();
    }

    public static final int random(int n) {
        return (rng.nextInt() >>> 1) % n;
    }

    public static final int wrapAngle(int angle, int full) {
        angle %= full;
        return angle < 0 ? angle + full : angle;
    }

    /**
     * A shot from tank shooter lands on tank target at pos: the muzzle flashes, the hit explodes
     * and the target takes strength * 10 damage. At 100 the player's tank is destroyed and an
     * enemy's crew leaves its tank, which scores 10.
     */
    public static final void issueOrder(int target, int shooter, int strength, int[] pos, int steps, boolean flag) {
        fired(shooter);
        spawnEffect(shooter, pos, 15, soundIds[5], 100);
        damage[target] += strength * 10;
        if (damage[target] >= 100 && !tanks[target].destroyed && pilots[target].unit == 0) {
            if (target == 0) {
                tanks[0].destroyed = true;
            } else {
                score += 10;
                if (target <= 2) {
                    Direction.killUnit(target - 1);
                } else {
                    Direction.removeUnit(target - 3, 1);
                    tryPlace(5, 0, false, target, target - 3);
                }
            }
        }
    }

    private static void fired(int n) {
        Crew crew = crews[n];
        crew.armed = true;
        crew.reloadTimer = 500;
        tanks[n].flashFrame = tanks[n].sector * (crew.isFast() ? 2 : 1);
    }

    /**
     * Starts an explosion at pos in a free slot and plays its sound; frameTime is the ms each
     * frame shows.
     */
    public static final void spawnEffect(int owner, int[] pos, int size, int sound, int frameTime) {
        for (int n = 0; n < 16; n++) {
            if (!explosionActive[n]) {
                explosionActive[n] = true;
                FixedMath.copy(explosionPos[n], pos);
                explosionFrame[n] = 0;
                explosionFrames[n] = explosionImages[n].getWidth() / explosionImages[n].getHeight();
                explosionTimes[n] = frameTime;
                break;
            }
        }
        MainMidlet.vibrate(sound);
    }

    // ---- the loop

    public static final void update() {
        int delta = Math.min(deltaTime, 200);
        if (!active || levelIndex == -1) {
            return;
        }
        if (phase == 13) {
            phase = pausedPhase;
        }
        int pressed;
        int held;
        synchronized (lock) {
            pressed = pressedBits;
            held = heldBits;
            pressedBits = 0;
            releasedBits = 0;
        }
        time += delta;
        counter++;
        if (phase == 3) {
            updatePlayer(held, pressed);
            Direction.tickUnits(delta);
            readObjects();
            if (LevelLoader.timeLimit >= 0) {
                timeLeft -= delta;
            }
            if (tanks[0].destroyed) {
                setStage(10, 2000);
            } else if (LevelLoader.timeLimit >= 0 && timeLeft <= 0) {
                setStage(11, 2000);
            } else if (goalMet()) {
                setStage(8, 2000);
            }
        } else if ((phase == 8 || phase == 10 || phase == 11) && time >= stageTime) {
            finishLevel();
            return;
        }
        animate(delta);
        follow();
        canvas.repaint();
    }

    /**
     * Arrows drive tank 0 that way, FIRE shoots where it faces.
     */
    private static void updatePlayer(int held, int pressed) {
        Tank tank = tanks[0];
        if (!canAct(tank)) {
            return;
        }
        int dir = (held & 1) != 0 ? 0 : (held & 8) != 0 ? 1 : (held & 2) != 0 ? 2 : (held & 4) != 0 ? 3 : 4;
        int[] step = new int[2];
        if (Direction.dirVector(dir, step)) {
            Sprites rig = spriteList[0];
            rig.angle = dir * 90 << 10;
            rig.frame = Sprites.frameFor(rig.angle);
            tank.heading = rig.angle;
            if (tank.angle != rig.angle) {
                occupy(0, 15);
                tank.setAngle(rig.angle);
                occupy(0, 0);
            }
            moveTank(0, step[0] * 2, step[1] * 2);
        }
        if ((pressed & 0x10) != 0 && !crews[0].cooling) {
            crews[0].target[0] = Integer.MIN_VALUE;
            AiController.pickTarget();
            if (crews[0].target[0] != Integer.MIN_VALUE) {
                fired(0);
            }
        }
    }

    /**
     * Level objects whose hit counter reached 100 are destroyed.
     */
    private static void readObjects() {
        for (int r = 0; r < LevelLoader.rowCount; r++) {
            int[] row = LevelLoader.rowData[r];
            if (row[3] < 6 && row[5] >= 100) {
                markObject(r, 15);
                row[3] = 6;
                score += 5;
                int[] pos = { row[0] << 10, row[1] << 10 };
                spawnEffect(-1, pos, 15, soundIds[5], 100);
            }
        }
    }

    /**
     * Won once no enemy unit and no level object is left.
     */
    private static boolean goalMet() {
        for (int n = 1; n < 7; n++) {
            if (tanks[n].active) {
                return false;
            }
        }
        for (int r = 0; r < LevelLoader.rowCount; r++) {
            if (LevelLoader.rowData[r][3] < 6) {
                return false;
            }
        }
        return true;
    }

    private static void animate(int delta) {
        elapsed += delta;
        for (int n = 0; n < 16; n++) {
            if (explosionActive[n] && elapsed % explosionTimes[n] < delta
                    && ++explosionFrame[n] >= explosionFrames[n]) {
                explosionActive[n] = false;
            }
        }
        for (int n = 0; n < 7; n++) {
            if (pilots[n].unit > 0) {
                pilots[n].frame = (pilots[n].frame + 1) % 4;
                pilots[n].position[1] += 1024;
                if ((pilotTimers[n] -= delta) <= 0) {
                    pilots[n].unit = 0;
                    occupy(n, 15);
                    tanks[n].destroyed = true;
                    tanks[n].active = false;
                }
            }
        }
        for (int n = 0; n < 7; n++) {
            tanks[n].frameIndex = spriteList[n].frame;
        }
        showBonus = bonusTotal > 0;
        bonusFrame = Math.min(bonusTotal, 3);
    }

    /**
     * The level is over: the scores go into the tables, a new game is saved, and after the score
     * screen comes the level's choice or the main menu.
     */
    private static void finishLevel() {
        boolean won = phase == 8;
        active = false;
        levelIndex = -1;
        statusText = "\n" + (won ? LevelLoader.getFooter() : Strings.get(phase == 10 ? 140 : 141)) + "\n\n"
                + Strings.get(116) + ": " + score;
        midlet.addHighScore("-", score, 0);
        midlet.addHighScore("-", score, selectedLevel + 1);
        if (won && !lone) {
            progress = selectedLevel + 1;
        }
        boolean more = !lone && progress < 8;
        if (more) {
            midlet.saveGameState();
        } else if (!lone) {
            clear();
        }
        midlet.setState(MainMidlet.SCORE);
        try {
            Thread.sleep(3000);
        } catch (InterruptedException e) {
        }
        // the score screen is over: from here FIRE picks again
        phase = -1;
        int count = 0;
        while (count < 5 && LevelLoader.getMenuItem(count) != null) {
            count++;
        }
        if (more && count > 0) {
            String[] items = new String[count];
            System.arraycopy(LevelLoader.menuItems, 0, items, 0, count);
            midlet.setStateWithOptions(MainMidlet.LIST, items, false, LevelLoader.getTitle());
        } else {
            nextState(more ? 0 : 1);
        }
    }

    /**
     * The state that follows LOADING (choice -1) or a LIST choice: a briefing leads into its level,
     * or back to the in-game menu when it was opened from there; choice 0 of a level's list goes
     * on to the next level's briefing, any other to the main menu.
     */
    public static final int nextState(int choice) {
        if (choice == -1) {
            if (levelIndex == -1) {
                return MainMidlet.PLAYGAME;
            }
            levelIndex = selectedLevel;
            return MainMidlet.SPLASH2;
        }
        if (choice == 0) {
            LevelLoader.load(20 + progress);
            midlet.setStateWithSubtitle(MainMidlet.LOADING, LevelLoader.getSubtitle(), false, LevelLoader.getTitle());
            return MainMidlet.LOADING;
        }
        canvas.enterMenu();
        midlet.setState(MainMidlet.STARTGAME);
        return MainMidlet.STARTGAME;
    }
}
