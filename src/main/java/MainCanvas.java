/*
 * Runs a full-screen option screen that draws tiled background images, a bar showing one of two
 * sound-state strings and a soft-key label. FIRE toggles sound, and pressing the soft key leaves
 * the screen. The constructor loads the images, calls MainMidlet.initGame and starts a thread that
 * repaints about every 30 ms and then handles any pending command. Key events only record a
 * command; the render thread acts on it by saving the options and ending its loop, after which the
 * images are released.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class MainCanvas extends FullCanvas implements Runnable, CommandListener
{
    /**
     * Drawing height used in place of the canvas height; getHeight is overridden to return it.
     */
    public int height;
    public static boolean soundOn;
    public static Image barImages[];
    public static Image[] backgroundImages;
    /**
     * How many background images are loaded, and the number in the resource name of the first one;
     * both are set from the constructor argument.
     */
    public int backgroundTileCount;
    public int backgroundTileOffset;
    public static int barEdgeWidth;
    public static int barHeight;
    public static int tileWidth;
    public static int tileHeight;
    public static int labelWidth;
    public static final Command okCommand;
    public Command pendingCommand;
    /**
     * Key code compared by absolute value in keyPressed; its sign is set from rightAligned.
     */
    public static int softKeyCode;
    public static boolean rightAligned;
    public static boolean running;
    public boolean started;

    public MainCanvas(final MIDlet mainMIDlet, final int backgroundTileCount, final boolean rightAligned, final int height, final boolean soundOn) throws IllegalArgumentException {
        this.height = 0;
        this.started = false;
        this.backgroundTileCount = 1;
        this.backgroundTileOffset = 0;
        this.pendingCommand = null;
        MainCanvas.soundOn = soundOn;
        MainCanvas.running = true;
        // A height below 1 takes the real canvas height; super is called because the override of
        // getHeight would return the field, which is still 0 here.
        if (height < 1) {
            this.height = super.getHeight();
        }
        else {
            this.height = height;
        }
        Display.getDisplay(mainMIDlet).setCurrent(this);
        // Rejects 0 and any nonzero multiple of 8; the canvas has already been made current when
        // this throws.
        if ((backgroundTileCount & 0x7) == 0x0 && backgroundTileCount != 0x0 || backgroundTileCount == 0) {
            throw new IllegalArgumentException("Incorrect bg tiles amount! Use 1, 4 or 8!!!");
        }
        // The bar takes two thirds of the width: a width of 176 gives 176 - 58 = 118.
        MainCanvas.labelWidth = this.getWidth() - this.getWidth() / 3;
        MainCanvas.rightAligned = rightAligned;
        // Argument 1 loads /6.png, 2 loads four images /176.png to /179.png, 4 loads eight images
        // /178.png to /185.png, and any other accepted value, such as 3, loads none.
        if (backgroundTileCount == 1) {
            this.backgroundTileCount = 1;
            this.backgroundTileOffset = 6;
        }
        else if (backgroundTileCount == 2) {
            this.backgroundTileCount = 4;
            this.backgroundTileOffset = 176;
        }
        else if (backgroundTileCount == 4) {
            this.backgroundTileCount = 8;
            this.backgroundTileOffset = 178;
        }
        else {
            this.backgroundTileCount = 0;
        }
        // Any exception while loading images or initializing leaves started false, so paint keeps
        // showing the message screen and no render thread starts.
        try {
            if (this.backgroundTileCount > 0) {
                MainCanvas.backgroundImages = new Image[this.backgroundTileCount];
                for (int i = this.backgroundTileOffset; i < this.backgroundTileOffset + this.backgroundTileCount; ++i) {
                    MainCanvas.backgroundImages[i - this.backgroundTileOffset] = Image.createImage(new StringBuffer().append("/").append(i).append(".png").toString());
                }
                MainCanvas.tileWidth = MainCanvas.backgroundImages[0].getWidth();
                MainCanvas.tileHeight = MainCanvas.backgroundImages[0].getHeight();
            }
            // The bar body tile and its end cap; the body's size sets both the tiling step and the
            // bar height.
            MainCanvas.barImages[0] = Image.createImage("/18.png");
            MainCanvas.barImages[1] = Image.createImage("/19.png");
            MainCanvas.barEdgeWidth = MainCanvas.barImages[0].getWidth();
            MainCanvas.barHeight = MainCanvas.barImages[0].getHeight();
            if (!rightAligned) {
                MainCanvas.softKeyCode = -6;
            }
            else {
                MainCanvas.softKeyCode = -7;
            }
            MainMidlet.initGame();
            this.started = true;
            new Thread(this).start();
        }
        catch (Exception ex) {}
    }

    /**
     * Clips to the bar rectangle and repeats the body tile from x up to x + width + edge width, so
     * the last tile reaches the end. The white text goes 5 and 2 pixels in, then a second clip
     * just right of the bar draws the end cap at x + width; anchor 20 is TOP | LEFT. Nothing is
     * drawn once releaseImages has cleared barImages.
     */
    public final void drawLabelBar(final Graphics graphics, final String text, final int x, final int y, final int width) {
        if (MainCanvas.barImages != null) {
            graphics.setClip(x, y, width, MainCanvas.barHeight);
            for (int i = x; i < x + width + MainCanvas.barEdgeWidth; i += MainCanvas.barEdgeWidth) {
                graphics.drawImage(MainCanvas.barImages[0], i, y, 20);
            }
            graphics.setColor(16777215);
            graphics.drawString(text, x + 5, y + 2, 20);
            graphics.setClip(x + width, y, MainCanvas.barEdgeWidth, MainCanvas.barHeight);
            graphics.drawImage(MainCanvas.barImages[1], x + width, y, 20);
        }
    }

    public final int getHeight() {
        return this.height;
    }

    /**
     * Clears to black first, so areas the tiles do not cover stay black. With several tiles, the
     * first half form a top row and the second half a row below at tileHeight: four images make a
     * 2 by 2 grid, and eight make a 4 by 2 grid with image i above image i + 4.
     */
    public final void drawBackground(final Graphics graphics) {
        graphics.setClip(0, 0, this.getWidth(), this.height);
        graphics.setColor(0);
        graphics.fillRect(0, 0, this.getWidth(), this.height);
        if (MainCanvas.backgroundImages != null) {
            if (this.backgroundTileCount > 1) {
                final int backgroundTileCount = this.backgroundTileCount >> 1;
                int tileIndex = 0;
                for (int i = 0; i < backgroundTileCount; ++i) {
                    graphics.drawImage(MainCanvas.backgroundImages[tileIndex], MainCanvas.tileWidth * i, 0, 20);
                    if (this.backgroundTileCount > 1) {
                        graphics.drawImage(MainCanvas.backgroundImages[backgroundTileCount + tileIndex], MainCanvas.tileWidth * i, MainCanvas.tileHeight, 20);
                    }
                    ++tileIndex;
                }
            }
            else {
                graphics.drawImage(MainCanvas.backgroundImages[0], 0, 0, 20);
            }
        }
    }

    /**
     * Anchor 36 is BOTTOM | LEFT and 40 is BOTTOM | RIGHT, so the text's bottom sits one font
     * height above the drawing height, 4 pixels in from the chosen side.
     */
    public final void drawSoftKeyLabel(final Graphics graphics) {
        graphics.setClip(0, 0, this.getWidth(), this.height);
        graphics.setColor(16777215);
        if (!MainCanvas.rightAligned) {
            graphics.drawString(Strings.getString(95), 4, this.height - graphics.getFont().getHeight(), 36);
        }
        else {
            graphics.drawString(Strings.getString(95), this.getWidth() - 4, this.height - graphics.getFont().getHeight(), 40);
        }
    }

    public final void paint(final Graphics graphics) {
        if (this.started) {
            this.drawBackground(graphics);
            // Subtraction binds before the shift, so the bar is centred vertically: a height of
            // 208 and a bar height of 16 give y = 96.
            this.drawLabelBar(graphics, MainCanvas.soundOn ? Strings.getString(123) : Strings.getString(122), 0, this.height - MainCanvas.barHeight >> 1, MainCanvas.labelWidth);
            this.drawSoftKeyLabel(graphics);
        }
        else {
            graphics.setColor(0);
            graphics.fillRect(0, 0, this.getWidth(), this.height);
            graphics.setColor(16777215);
            // Anchor 17 is TOP | HCENTER, so the waiting text's top edge sits at the vertical
            // middle.
            graphics.drawString(Strings.getString(17), this.getWidth() >> 1, this.height >> 1, 17);
        }
    }

    public final void keyPressed(final int keyCode) {
        // Absolute values are compared so the key matches whether the device reports it as
        // positive or negative; the command is only queued here.
        if (Math.abs(keyCode) == Math.abs(MainCanvas.softKeyCode)) {
            this.commandAction(MainCanvas.okCommand, this);
        }
        int gameAction;
        try {
            // getGameAction throws for key codes that have no game action, and those end the
            // method.
            gameAction = this.getGameAction(keyCode);
        }
        catch (Exception ex) {
            return;
        }
        // FIRE toggles sound and stores the new state in the option flags so it is saved
        // on exit.
        if (gameAction == FIRE) {
            MainCanvas.soundOn = !MainCanvas.soundOn;
            MainMidlet.optionFlags[MainMidlet.OPTION_SOUND] = MainCanvas.soundOn;
            if (MainCanvas.soundOn) {
                MainMidlet.vibrate(5);
            }
        }
    }

    public final void run() {
        MainCanvas.running = true;
        while (MainCanvas.running) {
            // serviceRepaints waits until the paint completes, so each frame is drawn before
            // handleCommand runs.
            this.repaint();
            this.serviceRepaints();
            this.handleCommand();
            try {
                Thread.sleep(30L);
            }
            catch (Exception ex) {}
        }
        // Images are dropped only after the loop ends; later paints skip them through their null
        // checks.
        this.releaseImages();
    }

    public final void releaseImages() {
        MainCanvas.barImages[0] = null;
        MainCanvas.barImages[1] = null;
        MainCanvas.barImages = null;
        for (int i = 0; MainCanvas.backgroundImages != null && i < MainCanvas.backgroundImages.length; ++i) {
            MainCanvas.backgroundImages[i] = null;
        }
        MainCanvas.backgroundImages = null;
    }

    public final void commandAction(final Command pendingCommand, final Displayable displayable) {
        // Only the first command is kept until handleCommand clears it, so presses in between are
        // dropped.
        if (this.pendingCommand == null) {
            this.pendingCommand = pendingCommand;
        }
    }

    /**
     * Runs on the render thread; the OK command saves the options and ends the loop, and any other
     * command is discarded.
     */
    public final void handleCommand() {
        if (this.pendingCommand != null) {
            if (this.pendingCommand == MainCanvas.okCommand) {
                MainMidlet.instance.saveOptions();
                MainCanvas.running = false;
            }
            this.pendingCommand = null;
        }
    }

    /**
     * Empty overrides, so hiding or showing the canvas does not pause the loop.
     */
    public final void hideNotify() {
    }

    public final void showNotify() {
    }

    static {
        MainCanvas.barImages = new Image[2];
        MainCanvas.backgroundImages = null;
        MainCanvas.barEdgeWidth = 0;
        MainCanvas.barHeight = 0;
        MainCanvas.tileWidth = 0;
        MainCanvas.tileHeight = 0;
        MainCanvas.soundOn = false;
        // Type 4 is Command.OK, with priority 1; keyPressed passes this same object, so
        // handleCommand can match it by identity.
        okCommand = new Command(Strings.getString(95), 4, 1);
        new Command(" ", 2, 2);
        MainCanvas.softKeyCode = 1;
        MainCanvas.rightAligned = false;
        MainCanvas.running = false;
        MainCanvas.labelWidth = 0;
    }
}
