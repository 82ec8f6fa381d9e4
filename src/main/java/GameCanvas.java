/*
 * Runs a full-screen MIDP canvas that switches on its state field between four screens: a tiled
 * splash with a countdown (1), the in-game world and HUD (2), menus and message panels (3) and a
 * progress screen (4). A background thread runs either the splash countdown, which then calls the
 * midlet's startGame, or a frame loop that steps GameState or the menu slide animation about every
 * 85 ms, while paint draws from the same shared GameState. During play, key events become held,
 * pressed and released bitmasks in GameState under GameState.lock; in menus they become list
 * navigation. Soft keys are emulated: addCommand keeps one left and one right command by priority,
 * paint draws their labels, and dispatchCommand forwards the -6 and -7 keys to the midlet's
 * commandAction. init must run before menus are laid out, because it sets the line height and
 * loads the arrow and box images they use.
 */
import com.nokia.mid.ui.FullCanvas;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {

    private MainMidlet midlet;
    /**
     * Identifies the thread allowed to run the state 2/3 frame loop; run leaves that loop once
     * this field no longer refers to the current thread. It is volatile so the loop sees changes
     * made from other threads.
     */
    private volatile Thread gameThread = null;
    public boolean paused;
    public boolean busy;
    public int touchCount;
    public static int screenWidth;
    public static int screenHeight;
    public static int timerX;
    public static int timerY;
    public static int canvasWidth;
    public static int canvasHeight;
    public Font font = null;
    /**
     * Screen mode read by run, paint and the key handlers: 1 is the splash tiles with countdown, 2
     * gameplay, 3 a menu or message panel and 4 the progress bar. With 0, paint draws only the
     * soft key labels.
     */
    public int state = 0;
    /**
     * Pixels taken off scrollPixels per animation frame, sized in handleNavigation so that both
     * slide counters reach 0 together.
     */
    public int scrollStep;
    /**
     * Scratch pair shared by static code. paintWorld fills it with a heading vector and then the
     * muzzle flash's pixel position, overwriting any earlier content.
     */
    public static int[] util = new int[2];
    // scrolling hint text position
    private int scrollX = -1;
    private int scrollY = 0;
    /**
     * Menu key handling stops when the third option line starts with this text.
     */
    public String ignorePrefix = Strings.ignorePrefixText;
    /**
     * Set when the canvas is hidden. paint then shows only a black screen with one message until
     * the star key clears it.
     */
    public boolean blankScreen = false;
    /**
     * Set on hide when midlet.lastScore is -1. It holds the splash countdown, and the star key
     * then reloads the splash tiles and restarts the countdown.
     */
    public boolean loading = false;
    /**
     * Passed to MainMidlet.vibrate when the splash thread starts, but only if it is zero or more;
     * loadingDelay is the countdown length in ms.
     */
    private int loadingIndex;
    private int loadingDelay;
    private String message;
    /**
     * Eight splash tiles drawn by paintTiles. Entry 0 also serves as the check for whether they
     * are loaded, and its size sets every cell.
     */
    public Image images[] = new Image[8];
    /**
     * Height of defaultFont, set by init; it stays zero until init runs.
     */
    private int lineHeight;
    public boolean fullScreen = true;
    /**
     * When set together with a scrollable panel, text lines are left aligned at panelX instead of
     * centred.
     */
    public boolean altScrollbar = true;
    private int panelY;
    private int panelX;
    public static final Font defaultFont = Font.getFont(0, 0, 0);
    private Image arrowUp;
    private Image arrowDown;
    private Image boxLeft;
    private Image boxRight;
    /**
     * Either the lines of a wrapped message or the choices of a list, as painted by paintMessage.
     */
    private String options[];
    /**
     * Set by showMessage and showOptions; paintMenu draws the panel only while this is set.
     */
    public boolean messageOnly;
    /**
     * True for wrapped text scrolled by line, false for the three-row selector.
     */
    private boolean scrollable;
    /**
     * Row of the selection within the visible page; listPos - itemScroll is the first line
     * painted.
     */
    private int itemScroll;
    /**
     * Selected choice, or for scrollable text the first visible line.
     */
    public int listPos;
    private int panelWidth;
    private int panelHeight;
    /**
     * Number of lines that fit in the panel, computed in setFullScreen.
     */
    private int npr;
    /**
     * Number of boxLeft tiles that, together with one boxRight cap, reach the screen width; set by
     * init.
     */
    public int tileCount;
    /**
     * Slide animation state started by handleNavigation and stepped by updateScroll. scrollOffset
     * falls by 10 per frame and scrollPixels by scrollStep, both down to 0.
     */
    public boolean scrolling = false;
    public int scrollOffset = 0;
    public int scrollPixels = 0;
    public boolean scrollDown;
    /**
     * Counts paints since the last addCommand while the midlet is in PLAYGAME, and drives the soft
     * key bar sliding off the screen.
     */
    private int closeAnim = 0;
    /**
     * Soft key commands by priority: 1 on the left, 2 on the right.
     */
    private Command leftCommand;
    private Command rightCommand;
    /**
     * Non-null only while dispatchCommand is inside commandAction.
     */
    private Command pendingCommand;
    private Font softkeyFont;

    /**
     * Copies the canvas size into the static fields read by the static painters; every new
     * instance overwrites them.
     */
    public GameCanvas(MainMidlet midlet) {
        this.midlet = midlet;
        screenWidth = canvasWidth = getWidth();
        screenHeight = canvasHeight = getHeight();
    }

    /**
     * Registers this canvas with GameState first, then builds the level and selects mode 1.
     */
    public final void startGame() {
        GameState.setCanvas(this);
        GameState.initLevel();
        GameState.setMode(1);
    }

    /**
     * Called from paint the first time font is null. font becomes the bold, medium-sized system
     * font, which the timer draws with and the hint uses for its spacing.
     */
    private final void loadFonts(Graphics g) {
        font = Font.getFont(0, 1, 0);
        Font.getFont(0, 1, 16);
    }

    /**
     * Body of both kinds of background thread. Which job it does is decided by state at the moment
     * the thread starts.
     */
    public final void run() {
        if (state == 1) {
            try {
                if (loadingIndex >= 0 && !loading) {
                    // Calls MainMidlet.vibrate with the index only when the index is zero or more
                    // and no load is being held.
                    MainMidlet.vibrate(loadingIndex);
                }
                // The countdown runs in 100 ms ticks. A 5000 ms delay gives 50 ticks, so startGame
                // follows about five seconds later; a delay from 1 to 99 gives no ticks and starts
                // the game at once.
                int i = loadingDelay / 100;
                // One repaint up front draws the splash tiles for state 1.
                repaint();
                while (i > 0) {
                    try {
                        Thread.sleep(100L);
                    } catch (Exception exception) {
                    }
                    i--;
                    // While loading is set, the countdown is held until the star key clears it
                    // and starts a fresh load, which this thread then leaves the game to.
                    boolean held = false;
                    while (loading) {
                        held = true;
                        try {
                            Thread.sleep(50L);
                        } catch (Exception exception) {
                        }
                    }
                    if (held) {
                        return;
                    }
                }
                // Hands over to the midlet once the countdown runs out without being held.
                midlet.startGame();
            } catch (Exception exception) {
                // Any exception ends the splash thread without starting the game.
                System.out.println(exception.toString());
                return;
            }
        } else if (state == 2 || state == 3) {
            // The loop continues only while this thread is the registered gameThread.
            Thread thread = Thread.currentThread();
            try {
                // Sets the start time used for the first frame's deltaTime.
                GameState.lastTime = System.currentTimeMillis();
                while (thread == gameThread) {
                    GameState.frame++;
                    // State 2 steps the game; state 3 steps only the menu slide animation.
                    if (state == 2) {
                        GameState.update();
                    } else {
                        updateScroll();
                    }
                    long now;
                    // deltaTime is measured from the previous measurement point, so after the
                    // first frame it includes the last iteration's sleeps as well as the update.
                    GameState.deltaTime = (int) ((now = System.currentTimeMillis()) - GameState.lastTime);
                    GameState.lastTime = now;
                    if ((state == 2 || state == 3) && GameState.deltaTime < 85) {
                        try {
                            Thread.sleep(85 - GameState.deltaTime);
                        } catch (InterruptedException exception) {
                        }
                    }
                    try {
                        Thread.sleep(85L);
                    } catch (InterruptedException exception) {
                    }
                    if (GameState.deltaTime < 85) {
                        try {
                            Thread.sleep(85 - GameState.deltaTime);
                        } catch (InterruptedException exception) {
                        }
                    }
                }
            } catch (Exception exception) {
            }
        }
    }

    /**
     * Steps the slide animation by one frame from the state 3 loop. scrollOffset loses 10 and
     * scrollPixels loses scrollStep, floored at 0, until scrollOffset reaches 0 and scrolling
     * ends. A repaint is queued on every step while scrolling.
     */
    public final void updateScroll() {
        if (scrolling) {
            scrollOffset -= 10;
            if (scrollPixels > 0) {
                scrollPixels -= scrollStep;
                scrollPixels = Math.max(0, scrollPixels);
            }
            repaint();
            if (scrollOffset <= 0) {
                scrollOffset = 0;
                scrolling = false;
            }
        }
    }

    /**
     * Clears all three input bitmasks so a key held when the game pauses does not stay held
     * afterwards. paused is set only when a game thread exists.
     */
    public final void pause() {
        GameState.pressedBits = 0;
        GameState.heldBits = 0;
        GameState.releasedBits = 0;
        if (gameThread != null) {
            paused = true;
        }
    }

    public final void resumeIfPaused() {
        if (paused) {
            resume();
        }
    }

    /**
     * Clears paused and starts the frame loop thread only if none is registered, so an existing
     * thread keeps running and no second loop starts.
     */
    public final void resume() {
        paused = false;
        if (gameThread == null) {
            gameThread = new Thread(this);
            gameThread.start();
        }
    }

    /**
     * For layer 0, draws world objects in this order, so later groups cover earlier ones: effects
     * and pickups, explosions, level units, pilots, then tanks with their marks and muzzle
     * flashes. Any other layer draws nothing. Positions are fixed point with 10 fractional bits,
     * so >> 10 gives pixels before the camera offset is subtracted.
     */
    public final void paintWorld(Graphics g, int layer, int maxY) {
        if (layer == 0) {
            // Clip region for every drawClipped call here: row 0 is the origin, row 1 the size.
            int ai[][] = GameState.viewBounds;

            for (int group = 0; group < 3; group++) {
                // Effects and pickups both use sprite 7, drawn with its top left corner at the
                // object's position.
                for (int n = 0; n < GameState.effectCount[group]; n++) {
                    g.drawImage(GameState.sprites[7], (GameState.effects[group][n][0] >> 10) - GameState.camera.x,
                            (GameState.effects[group][n][1] >> 10) - GameState.camera.y, 20);
                }

                for (int n = 0; n < GameState.pickupCount[group]; n++) {
                    g.drawImage(GameState.sprites[7], (GameState.pickups[group][n][0] >> 10) - GameState.camera.x,
                            (GameState.pickups[group][n][1] >> 10) - GameState.camera.y, 20);
                }
            }

            // Explosions are placed relative to viewport[0] and culled only vertically, against
            // viewport[1][1].
            int viewport[][] = GameState.camera.viewport;

            // Explosions
            for (int n = 0; n < 16; n++) {
                // Skips inactive slots and slots already past their last frame.
                if (!GameState.explosionActive[n] || GameState.explosionFrame[n] >= GameState.explosionFrames[n]) {
                    continue;
                }
                Image explosionImage = GameState.explosionImages[n];
                // The explosion sheet holds its frames side by side, so a 96 px sheet with 6
                // frames gives 16 px frames, and frame 2 starts at x 32.
                int frameW = explosionImage.getWidth() / GameState.explosionFrames[n];
                int frameH = explosionImage.getHeight();
                int ex = (GameState.explosionPos[n][0] >> 10) - viewport[0][0];
                int ey = (GameState.explosionPos[n][1] >> 10) - viewport[0][1];
                // Skipped when the centre is more than half a frame above the top or below
                // viewport[1][1].
                if (ey < -(frameH >> 1) || ey > viewport[1][1] + (frameH >> 1)) {
                    continue;
                }

                drawClipped(g, explosionImage, ai,
                        ex - (frameW >> 1),
                        ey - (frameH >> 1),
                        frameW,
                        frameH,
                        frameW * GameState.explosionFrame[n], 0,
                        0);
            }

            // Level rows with a type below 6 are drawn by paintUnit. rowData columns 0 and 1 hold
            // the pixel position, column 2 feeds Sprites.frameFor, column 3 is the type and column
            // 4 the variant.
            for (int row = 0; row < LevelLoader.rowCount; row++) {
                if (LevelLoader.rowData[row][3] < 6) {
                    paintUnit(g, ai, row);
                }
            }

            // Pilots
            for (int n = 0; n < 7; n++) {
                int unit;
                // A pilot is drawn only while its tank is active and not destroyed and its unit
                // index is positive; the unit picks both the sprite and its frame size.
                if (GameState.tanks[n].active && !GameState.tanks[n].destroyed &&
                        (unit = GameState.pilots[n].unit) > 0) {
                    int w = GameState.spriteWidths[unit];
                    int h = GameState.spriteHeights[unit];
                    int px = (GameState.pilots[n].position[0] >> 10) - GameState.camera.x - (w >> 1);
                    int py = (GameState.pilots[n].position[1] >> 10) - GameState.camera.y - (h >> 1);
                    // Drawn only when some part of the frame overlaps the screen.
                    if (px + w > 0 && px < screenWidth && py + h > 0 && py < screenHeight) {
                        drawClipped(g, GameState.sprites[unit], ai, px, py, w, h, w * GameState.pilots[n].frame, 0, 0);
                    }
                }
            }

            // Tanks and enemies
            for (int n = 0; n < 7; n++) {
                Tank tank;
                // Tank positions here are tileX and tileY, used as pixels without the >> 10 shift.
                if ((tank = GameState.tanks[n]).active && tank.visible) {
                    int sx = tank.tileX - GameState.camera.x;
                    int sy = tank.tileY - GameState.camera.y;
                    // Tanks whose screen y reaches maxY plus GameState.cullMargin are skipped.
                    if (sy < maxY + GameState.cullMargin) {
                        // Type 5 tanks are two-part sprites handled by paintSprite; every other
                        // type uses one frame from unitImages.
                        if (tank.type != 5) {
                            Crew crew = GameState.crews[n];
                            int left = sx - (GameState.unitWidths[tank.type] >> 1);
                            int top = sy - (GameState.unitHeights[tank.type] >> 1);
                            int w = GameState.unitWidths[tank.type];
                            int h = GameState.unitHeights[tank.type];
                            if (left + w > 0 && left < screenWidth && top + h > 0 && top < screenHeight) {
                                drawClipped(g, GameState.unitImages[tank.type], ai, left, top, w, h, w * tank.frameIndex, 0, 0);

                                // The mark, sprite 6, is centred above the unit with its bottom 2
                                // px overlapping the unit's top. Crew 2 gets no mark in level
                                // version 5.
                                if (crew.isMarked() && (n != 2 || LevelLoader.levelVersion != 5)) {
                                    int markX = sx - (GameState.spriteWidths[6] >> 1);
                                    int markY = top - (GameState.spriteHeights[6] - 2);
                                    g.drawImage(GameState.sprites[6], markX, markY, 20);
                                }
                                // A muzzle flash shows while the crew is armed and reloadTimer is
                                // at least 300. The overlay sheet holds 16 frames side by side,
                                // and tank.flashFrame picks one.
                                if (crew.armed && crew.reloadTimer >= 300) {
                                    int flashW = GameState.overlayImage.getWidth() / 16;
                                    int flashH = GameState.overlayImage.getHeight();
                                    AiController.headingVector(n, util);
                                    // The heading vector is scaled by half the barrel length plus
                                    // one flash size times 1024, with y negated. The result is
                                    // shifted by 10, added to the fixed point tank position and
                                    // shifted again, giving the flash point in world pixels.
                                    util[0] = util[0] * (GameState.tanks[n].barrelLength / 2 + flashW * 1024) >> 10;
                                    util[1] = -(util[1] * (GameState.tanks[n].barrelLength / 2 + flashH * 1024)) >> 10;
                                    util[0] = GameState.tanks[n].position[0] + util[0] >> 10;
                                    util[1] = GameState.tanks[n].position[1] + util[1] >> 10;
                                    int fx = util[0] - GameState.camera.x;
                                    int fy = util[1] - GameState.camera.y;
                                    // Turns the flash point into the sprite's top left corner.
                                    // Left of the tank centre it moves up one frame height, right
                                    // of it left one frame width, and below the centre both up and
                                    // left.
                                    if (fx < sx) {
                                        fy -= flashH;
                                    }
                                    if (fx > sx) {
                                        fx -= flashW;
                                    }
                                    if (fy > sy) {
                                        fy -= flashH;
                                        fx -= flashW;
                                    }

                                    drawClipped(g, GameState.overlayImage, ai,
                                            fx,
                                            fy,
                                            flashW,
                                            flashH,
                                            flashW * tank.flashFrame, 0,
                                            0);
                                }
                            }
                        } else {
                            paintSprite(g, ai, tank);
                        }
                    }
                }
            }
        }
    }

    /**
     * Draws one level row and returns whether it was drawn; with a null Graphics it only runs the
     * test. Ordinary types draw one centred frame from unitImages, culled against the screen. Type
     * 5 draws a body from tankImages[variant][1] and the upper part [0] over it, with no screen
     * test, and returns false when Graphics is null.
     */
    public static final boolean paintUnit(Graphics g, int[][] clipRgn, int row) {
        int type = LevelLoader.rowData[row][3];

        if (type != 5) {
            int w = GameState.unitWidths[type];
            int h = GameState.unitHeights[type];
            int x = LevelLoader.rowData[row][0] - GameState.camera.x - (w >> 1);
            int y = LevelLoader.rowData[row][1] - GameState.camera.y - (h >> 1);

            if (x + w > 0 && x < screenWidth && y + h > 0 && y < screenHeight) {
                if (g != null) {
                    int frameX = w * Sprites.frameFor(LevelLoader.rowData[row][2]);
                    drawClipped(g, GameState.unitImages[type], clipRgn, x, y, w, h, frameX, 0, 0);
                }
                return true;
            }
        } else {
            Image imgs[][] = GameState.tankImages;
            int frameW[][] = GameState.tankFrameW;
            int frameH[][] = GameState.tankFrameH;

            int variant = LevelLoader.rowData[row][4];
            int sx = LevelLoader.rowData[row][0] - GameState.camera.x;
            int sy = LevelLoader.rowData[row][1] - GameState.camera.y;
            int left = sx - (frameW[variant][0] >> 1);
            // top centres the stacked upper and body frames, minus a 2 px overlap: frame heights
            // 12 and 16 give (12 + 16 - 2) >> 1 = 13 px above the row's y.
            int top = sy - (frameH[variant][0] + frameH[variant][1] - 2 >> 1);
            int w = frameW[variant][1];
            int h = frameH[variant][1];

            if (g != null) {
                // The angle is fixed-point degrees, and each of the 4 frames is centred on a
                // direction, as for other units: 90 gives 1, and 44 and 315 give 0.
                int frame = Sprites.frameFor(LevelLoader.rowData[row][2]);
                // The body is drawn 10 px up into the upper frame's height, and the upper frame is
                // drawn over it, so the upper frame stays visible where they overlap.
                drawClipped(g, imgs[variant][1], clipRgn, left, top + frameH[variant][0] - 10, w, h, w * frame, 0, 0);
                w = frameW[variant][0];
                h = frameH[variant][0];
                drawClipped(g, imgs[variant][0], clipRgn, left, top, w, h, w * frame, 0, 0);
                return true;
            }
        }
        return false;
    }

    /**
     * Draws a type 5 tank as stacked frames. Elite tanks use tankImages with overlaps of 10 and 4,
     * others use soldierImages with 5 and 2. Each variant has three sheets: [0] the upper frame,
     * [1] the body below it, and [2] a firing frame that replaces the upper one while the crew's
     * flash is shown. The body and upper frames take column frameIndex and row tank.row; the
     * firing frame takes column flashFrame. The crew mark is drawn last, under the same rule as in
     * paintWorld.
     */
    public final void paintSprite(Graphics graphics, int[][] ai, Tank tank) {
        Image images[][];
        int frameW[][];
        int frameH[][];
        int bodyOffset;
        int turretOffset;
        if (tank.elite) {
            images = GameState.tankImages;
            frameW = GameState.tankFrameW;
            frameH = GameState.tankFrameH;
            bodyOffset = 10;
            turretOffset = 4;
        } else {
            images = GameState.soldierImages;
            frameW = GameState.soldierFrameW;
            frameH = GameState.soldierFrameH;
            bodyOffset = 5;
            turretOffset = 2;
        }
        int k = tank.crewIndex;
        Crew crew = GameState.crews[k];
        int sx = tank.tileX - GameState.camera.x;
        int sy = tank.tileY - GameState.camera.y;
        // left centres the upper frame on the tank, and the body frame uses the same left edge.
        int left = sx - (frameW[tank.variant][0] >> 1);
        int top = sy - (frameH[tank.variant][0] + frameH[tank.variant][1] - 2 >> 1);
        int w = frameW[tank.variant][1];
        int h = frameH[tank.variant][1];
        if (left + w > 0 && left < screenWidth && top + h > 0 && top < screenHeight) {
            drawClipped(graphics, images[tank.variant][1], ai, left, top + frameH[tank.variant][0] - bodyOffset, w, h,
                    w * tank.frameIndex, h * tank.row, 0);
        }
        if (crew.armed && crew.reloadTimer >= 300) {
            int fw = frameW[tank.variant][2];
            int fh = frameH[tank.variant][2];
            // The firing frame is centred on the body: widths 24 and 16 give a shift of (24 - 16)
            // >> 1 = 4 px to the left.
            int shift = frameW[tank.variant][2] - frameW[tank.variant][1] >> 1;
            if (left - shift + fw > 0 && left - shift < screenWidth && top - turretOffset + fh > 0
                    && top - turretOffset < screenHeight) {
                drawClipped(graphics, images[tank.variant][2], ai, left - shift, top - turretOffset, fw, fh,
                        fw * tank.flashFrame, 0, 0);
            }
        } else {
            int tw = frameW[tank.variant][0];
            int th = frameH[tank.variant][0];
            if (left + tw > 0 && left < screenWidth && top + th > 0 && top < screenHeight) {
                drawClipped(graphics, images[tank.variant][0], ai,
                        left,
                        top,
                        tw, th,
                        tw * tank.frameIndex,
                        th * tank.row, 0);
            }
        }
        if (crew.isMarked() && (k != 2 || LevelLoader.levelVersion != 5)) {
            int markX = sx - (GameState.spriteWidths[6] >> 1);
            int markY = top - (GameState.spriteHeights[6] - 2);
            graphics.drawImage(GameState.sprites[6], markX, markY, 20);
        }
    }

    /**
     * Draws one frame for the current state, then the soft key labels. States 1 and 4 return early
     * and get no labels. While blankScreen is set, only a black screen with string 172 is shown,
     * centred on its baseline.
     */
    public final void paint(Graphics g) {
        if (blankScreen) {
            g.setColor(0);
            g.setClip(0, 0, canvasWidth, canvasHeight);
            g.fillRect(0, 0, canvasWidth, canvasHeight);
            g.setColor(0xffffff);
            g.drawString(Strings.get(172), canvasWidth >> 1, canvasHeight >> 1, 33);
            return;
        }
        try {
            if (font == null) {
                loadFonts(g);
            }
            if (state == 2) {
                paintHud(g);
            } else if (state == 1) {
                g.setColor(0);
                g.fillRect(0, 0, canvasWidth, canvasHeight);
                paintTiles(g);
                return;
            } else if (state == 4) {
                g.setColor(0);
                g.fillRect(0, 0, canvasWidth, canvasHeight);
                if (ScreenManager.loadingImage != null) {
                    // The progress bar sits 10 px below where a vertically centred logo would end,
                    // and the logo is drawn halfway down the space above the bar. Height 208 and a
                    // 40 px logo give bar y 134 and logo y 47.
                    int i = (canvasHeight + ScreenManager.loadingImage.getHeight() >> 1) + 10;
                    g.drawImage(ScreenManager.loadingImage, canvasWidth >> 1,
                            i - ScreenManager.loadingImage.getHeight() >> 1, 17);
                    midlet.drawProgressBar(g, 10, i, canvasWidth - 20, 10);
                }
                return;
            } else if (state == 3) {
                paintMenu(g);
            }
            // The soft key strip is 20 px high. It sits at the bottom in full screen, at the
            // panel's bottom for windowed scrollable text, and otherwise above two heights of
            // sprite 3.
            g.setClip(0, 0, screenWidth, screenHeight);
            int barY = screenHeight - 20;
            if (!fullScreen) {
                if (scrollable) {
                    barY = panelY + panelHeight - 20;
                } else {
                    barY = screenHeight - 20 - 2 * GameState.spriteHeights[3];
                }
            }

            // In midlet state PLAYGAME the soft key bar holds for 20 paints, then drops a pixel per
            // paint. Painting stops once the bar is below the screen, and addCommand resets the
            // count.
            if (midlet.state == MainMidlet.PLAYGAME) {
                barY = screenHeight - 20;
                if (closeAnim > 20) {
                    barY = (barY + closeAnim) - 20;
                }
                if (barY > screenHeight) {
                    return;
                }
                closeAnim++;
            }

            // soft key labels
            g.setClip(0, barY, screenWidth, 20);
            String leftLabel = null;
            String rightLabel = null;
            if (leftCommand != null) {
                leftLabel = leftCommand.getLabel();
            }
            if (rightCommand != null) {
                rightLabel = rightCommand.getLabel();
            }

            // Each label is drawn in black 1 px down and right, then in white on top as a drop
            // shadow. The right label is anchored TOP|RIGHT, 4 px from the edge.
            if (leftLabel != null) {
                g.setFont(softkeyFont);
                g.setColor(0);
                g.drawString(leftLabel, 5, barY + 1 + 1, 20);
                g.setColor(0xffffff);
                g.drawString(leftLabel, 4, barY + 1, 20);
            }

            if (rightLabel != null) {
                g.setFont(softkeyFont);
                g.setColor(0);
                g.drawString(rightLabel, (screenWidth - 4) + 1, barY + 1 + 1, 24);
                g.setColor(0xffffff);
                g.drawString(rightLabel, screenWidth - 4, barY + 1, 24);
            }
        } catch (NullPointerException e) {
            // A NullPointerException anywhere in the frame stops the rest of the frame and is
            // printed instead of escaping paint.
            e.printStackTrace();
        }

    }

    /**
     * Draws GameState.score right aligned in a field three digits wide, using sprite sheet 2 with
     * a 1 px gap between digits. Icon sprite 0 follows the last digit, with its bottom level with
     * the digits' bottom. A score of 42 starts one digit slot right of scoreX; scores of 1000 and
     * above extend past scoreX to the left.
     */
    public final void paintScore(Graphics g, int ai[][]) {
        int score = GameState.score;
        int left = GameState.scoreX;
        int top = GameState.scoreY;
        int count = 1;
        for (int x = score; x > 9; x /= 10) {
            count++;
        }
        int startX = left + (GameState.spriteWidths[2] + 1) * (3 - count);
        // Digits are drawn most significant first: for 305, the divisors 100, 10 and 1 give 3, 0
        // and 5, and each picks the frame at value times the digit width.
        for (int digit = count - 1; digit >= 0; digit--) {
            int divisor = 1;
            for (int n = 0; n < digit; n++) {
                divisor *= 10;
            }
            int value = score / divisor;
            score %= divisor;
            int digitX = startX + (GameState.spriteWidths[2] + 1) * (count - digit - 1);
            drawClipped(g, GameState.sprites[2], ai, digitX, top, GameState.spriteWidths[2], GameState.spriteHeights[2],
                    value * GameState.spriteWidths[2], 0, 0);
        }

        // The icon follows the last digit's slot, including its 1 px gap.
        int iconX = startX + (GameState.spriteWidths[2] + 1) * count;
        int iconY = top + (GameState.spriteHeights[2] - GameState.spriteHeights[0]);
        drawClipped(g, GameState.sprites[0], ai, iconX, iconY, GameState.spriteWidths[0], GameState.spriteHeights[0], 0, 0, 0);
    }

    /**
     * Draws the width x height sub-rectangle of a sprite sheet starting at (srcX, srcY) so it
     * appears at (x, y) inside the region. region[0] is the region's screen origin and region[1]
     * its width and height.
     * Source and target are trimmed together so only the overlap is drawn, and the caller's clip
     * is restored on every path, including a null image.
     */
    public static final void drawClipped(Graphics g, Image im, int[][] region, int x, int y, int width, int height, int srcX, int srcY, int k1) {
        // Saves the caller's clip, which is restored at the end because drawing a single frame
        // narrows it.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();

        if (im != null) {
            // A negative x cuts the same amount off the width and moves the source column right: x
            // = -3, width = 16, srcX = 32 gives x = 0, width = 13, srcX = 35.
            if (x < 0) {
                width += x;
                srcX -= x;
                x = 0;
            }

            if (y < 0) {
                height += y;
                srcY -= y;
                y = 0;
            }

            // Trim against the region's right and bottom edges, which are relative to region[0],
            // not to the screen.
            if (x + width > region[1][0]) {
                width = region[1][0] - x;
            }

            if (y + height > region[1][1]) {
                height = region[1][1] - y;
            }

            int imgW = im.getWidth();
            int imgH = im.getHeight();

            // Trims against the sheet's own right and bottom edges so the clip never shows
            // anything past the chosen frame.
            if (srcX + width > imgW) {
                width = imgW - srcX;
            }

            if (srcY + height > imgH) {
                height = imgH - srcY;
            }

            // Trimming may leave nothing to draw, and then nothing is drawn.
            if (width > 0 && height > 0) {
                // The clip is set to the trimmed target rectangle and the whole sheet is drawn
                // shifted by the source offset, so only the chosen part shows. Region origin (0,
                // 20), x 10, y 5 and srcX 32 draw the sheet at (-22, 25), with the clip starting
                // at x 10.
                g.setClip(region[0][0] + x, region[0][1] + y, width, height);
                g.drawImage(im, (region[0][0] + x) - srcX, (region[0][1] + y) - srcY, 20);
            }
        }

        g.setClip(clipX, clipY, clipW, clipH);

    }

    /**
     * Draws the in-game screen for state 2 and the backdrop for windowed menus.
     * GameState.camera.render runs first, then the HUD strip (sprite 3, hudWidth wide), the bonus
     * frame when shown, the score, the timer and the scrolling hint. Any exception silently ends
     * the frame.
     */
    public final void paintHud(Graphics graphics) {
        try {
            GameState.camera.render(graphics);

            int[][] ai = GameState.viewBounds;

            drawClipped(graphics, GameState.sprites[3], ai, GameState.hudX, GameState.hudY, GameState.hudWidth,
                    GameState.spriteHeights[3], 0, 0,
                    0);

            // Bonus
            if (GameState.showBonus) {
                drawClipped(graphics, GameState.sprites[1], ai,
                        GameState.bonusX,
                        GameState.bonusY,
                        GameState.spriteWidths[1],
                        GameState.spriteHeights[1],
                        GameState.spriteWidths[1] * GameState.bonusFrame,
                        0,
                        0);
            }

            // Score
            paintScore(graphics, ai);

            // Counter
            paintTimer(graphics);

            if (scrollX == -1) {
                scrollX = screenWidth;
            }

            // Hint
            graphics.setColor(0xffffff);

            // The hint shows only in phase 3, centred on scrollX one font line plus 2 px above the
            // HUD strip, and moves 10 px left per paint. When it reaches 0 it is hidden and
            // scrollX is set to -1, which the check above turns back into the right edge; outside
            // phase 3 it waits at the right edge.
            if (GameState.showHint && GameState.phase == 3) {
                scrollY = screenHeight - (font.getHeight() + 2) - GameState.spriteHeights[3];
                graphics.drawString(GameState.hintText, scrollX, scrollY, 17);
                scrollX -= 10;
                if (scrollX <= 0) {
                    scrollX = -1;
                    GameState.showHint = false;
                }
            } else {
                scrollX = screenWidth;
            }

        } catch (Exception exception) {
        }
    }

    public final void paintTimer(Graphics graphics) {
        // If we aren't in the running phase, we don't show it.
        if (GameState.phase != 3) {
            return;
        }

        // timerX is an offset from the screen's right edge, and the text is anchored at its right.
        // A negative timeLimit hides the timer; with 1 to 10000 ms left, the text is red and is
        // skipped on frames divisible by 3.
        int x = timerX + screenWidth;
        int y = timerY + 1;

        // in the last ten seconds the timer blinks
        if (LevelLoader.timeLimit >= 0 && (GameState.timeLeft <= 0 || GameState.timeLeft > 10000
                || GameState.frame % 3 != 0)) {
            // The clamp writes back into GameState.timeLeft, so a negative value is stored as 0.
            GameState.timeLeft = Math.max(GameState.timeLeft, 0);

            // Adding 500 rounds to the nearest second: 61499 ms shows 1:01 and 59600 ms shows
            // 1:00.
            int seconds = (GameState.timeLeft + 500) / 1000 % 60;
            int minutes = (GameState.timeLeft + 500) / 1000 / 60;
            int color = GameState.timeLeft <= 10000 && GameState.timeLeft > 0 ? 0xff0000 : 0xffffff;

            String text = minutes + ":";

            if (seconds < 10) {
                text += "0";
            }

            text += seconds;

            graphics.setFont(font);
            graphics.setColor(color);
            graphics.drawString(text, x, y, 24); // TOP | RIGHT
        }
    }

    /**
     * Switches to the menu: phase -1, state 3, and game state and input reset.
     * GameState.loadAssets(false) runs only while the first splash tile is still missing, then a
     * garbage collection is requested.
     */
    public final void enterMenu() {
        paused = false;
        GameState.phase = -1;
        state = 3;
        GameState.reset();
        GameState.clearInput();
        if (images[0] == null) {
            GameState.loadAssets(false);
        }
        System.gc();
    }

    /**
     * Runs when the canvas leaves the display. The first hide blanks the screen and stops sound;
     * if midlet.lastScore is -1 it also holds the splash countdown through loading. A game that is
     * already paused is left alone.
     */
    public final void hideNotify() {
        if (!blankScreen) {
            blankScreen = true;
            if (midlet.lastScore == -1) {
                loading = true;
            }

            SoundPlayer.stop();
        }

        // In the splash state, sound is stopped even on a repeated hide.
        if (state == 1) {
            SoundPlayer.stop();
        }

        if (paused) {
            return;
        }

        // During play the canvas pauses and moves the midlet to SPLASH2; in state 3 it only
        // pauses.
        if (state == 2) {
            pause();
            MainMidlet.instance.setState(MainMidlet.SPLASH2);
            return;
        }

        if (state == 3) {
            pause();
        }
    }

    /**
     * Routes a key in this order of priority: the star key on a blank screen, state 4 (ignored),
     * state 1, the ignore prefix, the LOADING soft key filter, soft key commands, and finally
     * gameplay bits in state 2 or list navigation in state 3.
     */
    public final void keyPressed(int keycode) {
        int axis;
        // Only the star key leaves the blank screen.
        if (blankScreen && Canvas.KEY_STAR == keycode) {
            blankScreen = false;
            // With a held load, tiles 0 to 5 are reloaded from images 170 to 175 and a new 5000 ms
            // splash countdown starts. The held splash thread sees loading cleared and returns.
            if (loading) {
                loading = false;
                images[0] = MainMidlet.screenManager.loadImage(170);
                images[1] = MainMidlet.screenManager.loadImage(171);
                images[2] = MainMidlet.screenManager.loadImage(172);
                images[3] = MainMidlet.screenManager.loadImage(173);
                images[4] = MainMidlet.screenManager.loadImage(174);
                images[5] = MainMidlet.screenManager.loadImage(175);
                startLoading(1, 5000);
            }
            midlet.startApp();
            // serviceRepaints makes the repaint finish before this method returns.
            repaint();
            serviceRepaints();
            return;
        }
        if (state == 4) {
            return;
        }
        // In state 1, any key only wakes threads waiting on this canvas.
        if (state == 1) {
            try {
                synchronized (this) {
                    notifyAll();
                }
                return;
            } catch (Exception exception) {
                return;
            }
        }

        // Only lists of at least three lines are checked.
        if (options != null && options.length > 2) {
            if (options[2].startsWith(ignorePrefix)) {
                return;
            }
        }

        if (midlet.state == MainMidlet.LOADING) {
            // -6 dispatches the left command and -7 the right. In midlet state LOADING the soft key
            // not holding selectCommand is swallowed; priority 1 is the left slot and 2 the right.
            switch (keycode) {
                case -7:
                    if (midlet.selectCommand.getPriority() == 1) {
                        return;
                    }
                    break;

                case -6:
                    if (midlet.selectCommand.getPriority() == 2) {
                        return;
                    }
                    break;
            }
        }

        // A key pressed in the menu during phases 8, 10 or 11 of a played game sets the midlet to
        // LOADING before the soft keys are checked.
        if (midlet.state == MainMidlet.PLAYGAME && state == 3
                && (GameState.phase == 8 || GameState.phase == 11 || GameState.phase == 10)) {
            midlet.state = MainMidlet.LOADING;
        }

        if (dispatchCommand(keycode, this)) {
            return;
        }

        if (state == 2) {
            if (paused) {
                return;
            }
            // Bits are set under GameState.lock so the frame loop sees a consistent set: up 1,
            // down 2, left 4, right 8, fire 0x10. pressedBits records the press, and heldBits
            // stays set until the release.
            synchronized (GameState.lock) {
                switch (axis = getGameAction(keycode)) {
                    case Canvas.UP:
                        GameState.heldBits |= 1;
                        GameState.pressedBits |= 1;
                        break;

                    case Canvas.LEFT:
                        GameState.heldBits |= 4;
                        GameState.pressedBits |= 4;
                        break;

                    case Canvas.RIGHT:
                        GameState.heldBits |= 8;
                        GameState.pressedBits |= 8;
                        break;

                    case Canvas.DOWN:
                        GameState.heldBits |= 2;
                        GameState.pressedBits |= 2;
                        break;

                    case Canvas.FIRE:
                        GameState.heldBits |= 0x10;
                        GameState.pressedBits |= 0x10;
                        break;
                }

                // Digit keys take bits 5 to 14, so key 5 sets 1 << 10 = 0x400. A digit that the
                // device also maps to a game action sets both bits.
                if (keycode >= Canvas.KEY_NUM0 && keycode <= Canvas.KEY_NUM9) {
                    axis = 1 << 5 + (keycode - Canvas.KEY_NUM0);
                    GameState.heldBits |= axis;
                    GameState.pressedBits |= axis;
                } else {
                    switch (keycode) {
                        case Canvas.KEY_POUND:
                            GameState.heldBits |= 0x8000;
                            GameState.pressedBits |= 0x8000;
                            break;

                        case Canvas.KEY_STAR:
                            GameState.heldBits |= 0x10000;
                            GameState.pressedBits |= 0x10000;
                            break;
                    }
                }
            }
        } else if (state == 3) {
            handleAction(keycode);
        }
    }

    /**
     * Mirrors keyPressed for state 2 with the same bit layout: the key's bit is cleared from
     * heldBits and added to releasedBits. Releases in other states are ignored.
     */
    public final void keyReleased(int key) {
        if (state == 2) {
            synchronized (GameState.lock) {
                switch (getGameAction(key)) {
                    case Canvas.UP:
                        // 0xfffffffe is every bit except bit 0, so only up is cleared.
                        GameState.heldBits &= 0xfffffffe;
                        GameState.releasedBits |= 1;
                        break;

                    case Canvas.LEFT:
                        GameState.heldBits &= 0xfffffffb;
                        GameState.releasedBits |= 4;
                        break;

                    case Canvas.RIGHT:
                        GameState.heldBits &= 0xfffffff7;
                        GameState.releasedBits |= 8;
                        break;

                    case Canvas.DOWN:
                        GameState.heldBits &= 0xfffffffd;
                        GameState.releasedBits |= 2;
                        break;

                    case Canvas.FIRE:
                        GameState.heldBits &= 0xffffffef;
                        GameState.releasedBits |= 0x10;
                        break;
                }

                if (key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9) {
                    int i = 1 << 5 + (key - Canvas.KEY_NUM0);
                    GameState.heldBits &= ~i;
                    GameState.releasedBits |= i;
                } else {
                    switch (key) {
                        case Canvas.KEY_POUND:
                            GameState.heldBits &= ~0x8000;
                            GameState.releasedBits |= 0x8000;
                            break;

                        case Canvas.KEY_STAR:
                            GameState.heldBits &= ~0x10000;
                            GameState.releasedBits |= 0x10000;
                            break;
                    }
                }
            }
        }
    }

    /**
     * Shows this canvas and enters splash state 1 with the given vibrate index and a delay in ms.
     * Each positive delay starts a new countdown thread; a delay of 0 or less leaves the splash
     * showing with no countdown.
     */
    public final void startLoading(int index, int delay) {
        // Showing the canvas again while it is shown would hide it first on some hosts, and a hide
        // blanks the screen.
        if (!isShown()) {
            Display.getDisplay(midlet).setCurrent(this);
        }

        loadingIndex = index;
        loadingDelay = delay;
        state = 1;

        if (loadingDelay <= 0) {
            return;
        }
        new Thread(this).start();
    }

    /**
     * Lays the eight tiles in rows, wrapping when x reaches the screen width, with every cell
     * using tile 0's size. With 88 px tiles on a 176 px screen, the tiles form four rows of two.
     * images[0] must be loaded.
     */
    public final void paintTiles(Graphics g) {
        int x = 0;
        int y = 0;
        int width = images[0].getWidth();
        int height = images[0].getHeight();
        for (int n = 0; n < 8; n++) {
            if (x >= screenWidth) {
                x = 0;
                y += height;
            }
            g.drawImage(images[n], x, y, 20);
            x += width;
        }
    }

    /**
     * In windowed mode the game HUD is drawn behind the panel. In full screen, the splash tiles
     * form the backdrop, or a plain fill before they are loaded.
     */
    public final void paintMenu(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        if (!fullScreen) {
            paintHud(g);
            g.setClip(panelX - 1, panelY - 1, panelWidth + 1, panelHeight + 1);
        } else if (images[0] != null) {
            paintTiles(g);
        } else {
            g.setColor(0x0f293c);
            g.fillRect(0, 0, screenWidth, screenHeight);
        }
        if (messageOnly) {
            paintMessage(g);
        }
    }

    /**
     * Turns a key into a game action and repaints only when the navigation asks for it.
     */
    public final void handleAction(int keyCode) {
        if (handleNavigation(getGameAction(keyCode))) {
            repaint();
        }
    }

    /**
     * True for the three-row selector, that is, a non-scrollable list from showOptions.
     */
    public final boolean isMessageShown() {
        return messageOnly && !scrollable;
    }

    /**
     * The title becomes the heading, and the message is word wrapped with defaultFont to
     * screenWidth - panelX - 13 using the current panelX, to be scrolled by line. setFullScreen
     * reads scrollable, so the panel layout reflects this call only once setFullScreen runs after
     * it.
     */
    public final void showMessage(String title, String message) {
        this.message = title;

        options = wrapText(message, screenWidth - (panelX + 8) - 5, defaultFont);
        messageOnly = true;
        scrollable = true;
    }

    /**
     * Shows caller-supplied lines; scrollable false gives the three-row selector, true gives line
     * scrolling.
     */
    public final void showOptions(String title, String[] lines, boolean scrollable) {
        message = title;
        options = lines;
        messageOnly = true;
        this.scrollable = scrollable;
    }

    /**
     * Resets the selection and lays out the panel. Windowed scrollable text gets a band from y 18
     * that leaves room for the soft key strip and the HUD strip; anything else fills the screen.
     * For lines per page, height 208 and lineHeight 16 give 192 / 16 - 3 = 9. lineHeight is zero
     * until init sets it, and the division would then throw.
     */
    public final void setFullScreen(boolean f) {
        this.fullScreen = f;

        listPos = 0;
        itemScroll = 0;

        panelX = 8;
        if (!f && scrollable) {
            panelHeight = screenHeight - 16 - 20 - GameState.spriteHeights[3];
            panelWidth = screenWidth;
            panelY = 18;
        } else {
            panelHeight = screenHeight;
            panelWidth = screenWidth;
            panelY = 0;
        }

        npr = (panelHeight - 16) / lineHeight - 1 - 2;
    }

    /**
     * In scrollable text this returns the first visible line rather than a chosen item.
     */
    public final String getSelectedOption() {
        return options[listPos];
    }

    /**
     * Applies one game action to the list and returns whether a repaint is needed; FIRE and all
     * other actions return false.
     */
    private final boolean handleNavigation(int action) {
        boolean needsRepaint = true;
        Command command = null;
        // rows is the number of visible lines, one fewer when a title is shown.
        int rows = npr;
        if (message != null) {
            rows--;
        }

        // In the selector, a move that shifts the three-row window starts the slide animation, and
        // another such move while the animation runs is ignored.
        if (!scrollable) {
            if ((action == Canvas.UP && listPos > 1 && listPos < options.length - 1) ||
                    (action == Canvas.DOWN && listPos > 0 && listPos < options.length - 2)) {
                if (scrolling) {
                    return true;
                }
                scrolling = true;
                scrollOffset = boxLeft.getHeight() + 8;
                scrollPixels = boxRight.getWidth() - 4;
                // Both counters end together: a box height of 20 gives offset 28 and k = 33 / 10 =
                // 3 frames, and a 40 px boxRight gives 36 px at a step of (36 + 1) / 3 = 12.
                int k = (scrollOffset + 5) / 10;
                scrollStep = (scrollPixels + k / 2) / k;
            }
        }
        switch (action) {
            case Canvas.UP:
                scrollDown = false;
                listPos--;
                if (scrollable) {
                    if (listPos < 0) {
                        listPos = 0;
                    }
                } else {
                    if (listPos < 0) {
                        listPos = 0;
                    }
                    // itemScroll tracks the selected row within the page, so the window follows
                    // the selection.
                    if (itemScroll > 0) {
                        itemScroll--;
                    }
                }
                break;

            case Canvas.DOWN:
                scrollDown = true;
                listPos++;
                if (scrollable) {
                    // In scrollable text, listPos is the first visible line and stops at
                    // options.length - rows: 10 lines with rows = 6 stop at 4.
                    if (listPos >= (options.length - rows) + 1) {
                        listPos--;
                    }
                } else {
                    if (listPos >= options.length) {
                        listPos = options.length - 1;
                    }
                    if (itemScroll < rows - 1) {
                        itemScroll++;
                    }
                }
                break;

            case Canvas.FIRE:
                // Outside phases 8, 10 and 11, FIRE runs the midlet's select command.
                if (GameState.phase != 10 && GameState.phase != 11 && GameState.phase != 8) {
                    command = midlet.selectCommand;
                }
                needsRepaint = false;
                break;

            default:
                needsRepaint = false;
                break;
        }

        if (command != null) {
            midlet.commandAction(command, this);
        }
        return needsRepaint;
    }

    /**
     * Must run before menus are shown: it sets lineHeight, lays out full screen and loads the
     * arrow and box images the first time. For tileCount, a 20 px cap, 30 px tiles and a 176 px
     * screen give 6.
     */
    public final void init() {
        lineHeight = defaultFont.getHeight();

        setFullScreen(true);

        softkeyFont = defaultFont;

        if (boxRight == null) {
            arrowUp = MainMidlet.screenManager.loadImage(20);
            MainMidlet.screenManager.setImageFlag(1, 20);
            arrowDown = MainMidlet.screenManager.loadImage(21);
            MainMidlet.screenManager.setImageFlag(1, 21);
            boxLeft = MainMidlet.screenManager.loadImage(18);
            MainMidlet.screenManager.setImageFlag(1, 18);
            boxRight = MainMidlet.screenManager.loadImage(19);
            MainMidlet.screenManager.setImageFlag(1, 19);
        }

        int width = boxRight.getWidth();
        int count = 0;
        while (width < screenWidth) {
            width += boxLeft.getWidth();
            count++;
        }
        tileCount = count;
    }

    /**
     * Draws a box strip starting at x: tileCount left tiles, then the right cap, so the strip is
     * at least as wide as the screen.
     */
    public final void paintBackground(Graphics g, int x, int y) {
        for (int k = 0; k < tileCount; k++) {
            g.drawImage(boxLeft, x, y, 20);
            x += boxLeft.getWidth();
        }
        g.drawImage(boxRight, x, y, 20);
    }

    /**
     * Draws the title band, then either the three-row selector or the text page with its
     * scrollbar, all from options, listPos and itemScroll.
     */
    private final void paintMessage(Graphics g) {
        g.setFont(defaultFont);
        g.setClip(0, 0, screenWidth, screenHeight);
        if (!fullScreen && scrollable) {
            g.setColor(0x0f293c);
            g.fillRect(0, panelY - 1, panelWidth + 1, panelHeight + 1);
            g.setColor(0x9bddf3);
            g.drawLine(0, panelY - 1, panelWidth + 1, panelY - 1);
            g.drawLine(0, panelY + panelHeight, panelWidth + 1, panelY + panelHeight);
        }

        // first is the top line on the page. The title takes one row, except in windowed
        // scrollable text.
        int first = listPos - itemScroll;
        int rows = message != null ? npr - 1 : npr;

        if (!fullScreen && scrollable && message != null) {
            rows++;
        }

        int last = Math.min(listPos - itemScroll + rows, options.length);

        int x = panelX;
        int y = panelY;

        if (fullScreen) {
            y += 20;
        }

        // The title band is skipped when the title equals string 128.
        if (message != null && message.compareTo(Strings.get(128)) != 0) {
            Panel.drawPanel(g, true, 0, y, panelWidth, lineHeight,
                    0x5b739f, 0x40516f,
                    0, 1,
                    0);
            g.setColor(0x9ab6e7);
            g.drawString(message, screenWidth >> 1, y, 17);
        }

        // Content starts 21 px below the title position.
        y += 20;
        y++;

        if (isMessageShown()) {
            int visible = options.length < 3 ? options.length : 3;
            if (listPos > 0) {
                g.drawImage(arrowUp, (screenWidth >> 1) - 20, y, 17);
            }

            y += arrowUp.getHeight() + 8;
            g.setClip(0, y, panelWidth, visible * (boxLeft.getHeight() + 8));

            g.setColor(0xb6d9f0);
            int top = 0;
            // The window keeps the selection in the middle row except at the ends: with 5 choices,
            // listPos 0, 2 and 4 give top 0, 1 and 2.
            if (options.length >= 3) {
                top = listPos - 1;
                if (listPos <= 1) {
                    top = 0;
                }

                if (listPos >= options.length - 2) {
                    top = options.length - 3;
                }
            }
            for (int n = 0; n < 3; n++) {
                if (n > options.length - 1) {
                    continue;
                }
                // Each row's strip starts off screen and is staggered by 4 px. With a 40 px cap,
                // rows 0, 1 and 2 start at -112, -76 and -40, and their text at 8, 44 and 80.
                int boxX = 0 - boxRight.getWidth() * (3 - n) + ((2 - n) * 4);
                paintBackground(g, boxX, y);
                if (top + n == listPos) {
                    g.setColor(0xffffff);
                } else {
                    g.setColor(0xb6d9f0);
                }

                g.drawString(options[top + n], boxX + boxRight.getWidth() * 3, y + 2, 20);

                y += boxLeft.getHeight() + 8;
            }

            g.setClip(0, panelY, panelWidth, panelHeight);
            // The down arrow shows until the last choice is selected.
            if (listPos < options.length - 1) {
                g.drawImage(arrowDown, (screenWidth >> 1) + 20, y, 17);
            }

            return;
        }
        for (int line = first; line < last; line++) {
            // Scrollable text with altScrollbar is left aligned at panelX; otherwise lines are
            // centred on the screen.
            int anchor = scrollable && altScrollbar ? 20 : 17;
            int tx = anchor == 20 ? x : screenWidth >> 1;
            // dark outline drawn around the white text
            g.setColor(0);
            // Black copies at offsets (1, 0), (1, 1) and (2, 1) sit under the white copy at (2,
            // 2), and each line then advances lineHeight + 2.
            tx++;
            g.drawString(options[line], tx, y, anchor);
            y++;
            g.drawString(options[line], tx, y, anchor);
            tx++;
            g.drawString(options[line], tx, y, anchor);
            y++;
            g.setColor(0xffffff);
            g.drawString(options[line], tx, y, anchor);
            y += lineHeight;
        }

        // The bar appears only when there are more lines than rows, and the thumb's position and
        // size scale with the page: 20 lines, 5 rows, height 100 and first 10 give a thumb at 50
        // that is 25 px plus one tall.
        if (options.length > rows) {
            int offset = message == null ? 0 : lineHeight;
            if (fullScreen) {
                offset = offset * 2 + 2;
            }
            int barX = panelWidth - 4;
            int barY = panelY + offset;
            int barH = panelHeight - offset - (fullScreen ? 20 : 0);
            int thumbY = first * barH / options.length;
            int thumbH = rows * barH / options.length;
            g.setClip(barX, barY, 4, barH);
            g.setColor(0x50a0);
            g.fillRect(barX, barY, 4, barH);
            g.setColor(0xffffff);
            g.fillRect(barX, barY + thumbY, 4, thumbH + 1);
        }
    }

    /**
     * Breaks text into lines that fit maxWidth, cutting at the last space and at every newline; a
     * word with no space before the limit is cut where the scan stopped. Spaces and newlines at a
     * break are dropped, and consecutive newlines yield empty lines. maxWidth must be positive
     * because it divides the capacity estimate.
     */
    public static final String[] wrapText(String buffer, int maxWidth, Font font) {
        int width = 0;
        int start = 0;
        int pos = 0;
        int length = buffer.length();
        Vector strings = new Vector(font.stringWidth(buffer) / maxWidth, 4);

        while (pos < length) {
            // advance until the line is full or a newline is reached
            for (; width < maxWidth && pos < length && buffer.charAt(pos) != '\n'; width += font.charWidth(buffer.charAt(pos)), pos++) {
            }

            // Trace with 6 px characters and maxWidth 20: "ab cd" scans a, b, the space and c to a
            // width of 24, backs up to the space, emits "ab" and resumes at "cd".
            int next = pos;
            if (pos < length) {
                // step back to the last space of the line
                if (width > maxWidth || buffer.charAt(pos) != '\n') {
                    for (; pos >= start && buffer.charAt(pos) != ' '; pos--) {
                    }
                }
                // pos below start means no space was found, so the line ends where the scan
                // stopped.
                if (pos >= start) {
                    next = pos + 1;
                } else {
                    pos = next;
                }
            }
            strings.addElement(start == pos ? "" : buffer.substring(start, pos));
            pos = next;
            start = next;
            width = 0;
        }

        String s[] = new String[strings.size()];
        strings.copyInto(s);
        return s;
    }

    /**
     * Stores a command by priority, 1 in the left slot and 2 in the right, replacing the previous
     * one; other priorities are ignored. Resetting closeAnim brings the soft key bar back in
     * PLAYGAME, even for a null command.
     */
    public final void addCommand(Command command) {
        closeAnim = 0;

        if (command != null) {
            int i = command.getPriority();

            if (i == 1) {
                leftCommand = command;
            } else if (i == 2) {
                rightCommand = command;
            }
        }
    }

    /**
     * Clears a slot only if it holds this exact command.
     */
    public final void removeCommand(Command command) {
        if (leftCommand == command) {
            leftCommand = null;
        }
        if (rightCommand == command) {
            rightCommand = null;
        }
    }

    /**
     * Listeners are not stored; soft key commands always go to the midlet's commandAction.
     */
    public final void setCommandListener(CommandListener commandListener) {
    }

    /**
     * Maps -7 to the right command and -6 to the left, runs it through the midlet and returns
     * whether the key was used. pendingCommand makes a nested call from inside commandAction
     * return false, and synchronized makes other threads wait.
     */
    public final synchronized boolean dispatchCommand(int keyCode, Displayable disp) {
        Command command = null;
        switch (keyCode) {
            case -7:
                command = rightCommand;
                break;

            case -6:
                command = leftCommand;
                break;
        }
        if (command != null && pendingCommand == null) {
            pendingCommand = command;
            midlet.commandAction(pendingCommand, disp);
            pendingCommand = null;
            return true;
        } else {
            return false;
        }
    }

}
