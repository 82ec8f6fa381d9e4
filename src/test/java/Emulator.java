import static org.junit.Assert.fail;

import java.io.File;

import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the game inside MicroEmulator in this JVM, headless, on the play command's phone, with the
 * JAD's properties and a record store in files under target/home, and presses its keys through the
 * host.
 */
final class Emulator {
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static final int STAR = 42;
    /** The phone the README's play command runs the game on. */
    static final String PHONE = "org/microemu/device/default/phone-176x208.xml";

    interface Condition {
        boolean holds();
    }

    private static boolean started;

    /**
     * Starts the game as a player does: the sound question, then its soft key, the splash and the
     * main menu.
     */
    static void start() {
        if (!started) {
            delete(new File(System.getProperty("user.home"), ".microemulator"));
        }
        Headless.main(new String[] { "--rms", "file", "--appclassloader", "system", "--device", PHONE, "MainMidlet",
                "--propertiesjad", System.getProperty("jad") });
        // its soft key is known once the intro has started
        waitFor(() -> current() instanceof MainCanvas && ((MainCanvas) current()).started && MainCanvas.running);
        key(LEFT_SOFT);
        waitFor(() -> MainMidlet.instance.state == MainMidlet.STARTGAME && MainMidlet.canvas.state == 3);
        started = true;
    }

    /**
     * Ends the game and starts it again.
     */
    static void restart() {
        stopLoop();
        if (MainMidlet.instance != null) {
            MainMidlet.instance.destroyApp(true);
        }
        // a new VM would set up the intro's bar images again, which the last intro let go
        MainCanvas.barImages = new javax.microedition.lcdui.Image[2];
        start();
    }

    /**
     * Ends the frame loop of the game that is left: a phone ends the whole VM with the MIDlet, but
     * here the loop would go on sharing the game's clock with the next one.
     */
    static void stopLoop() {
        try {
            java.lang.reflect.Field field = GameCanvas.class.getDeclaredField("gameThread");
            field.setAccessible(true);
            if (MainMidlet.canvas != null) {
                field.set(MainMidlet.canvas, null);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The game at its main menu, started once for all tests.
     */
    static void mainMenu() {
        if (!started) {
            start();
        }
        // a level's end runs its score screen to the end
        waitFor(() -> MainMidlet.instance.state != MainMidlet.SCORE);
        if (MainMidlet.instance.state != MainMidlet.STARTGAME) {
            GameState.reset();
            MainMidlet.canvas.enterMenu();
            MainMidlet.instance.setState(MainMidlet.STARTGAME);
        }
    }

    private static void delete(File file) {
        File[] files = file.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            delete(files[i]);
        }
        file.delete();
    }

    /**
     * From the main menu through New game (restarting over a saved game) and the instructions into
     * the first level.
     */
    static void newGame() {
        mainMenu();
        pick("New game");
        if (MainMidlet.instance.state == MainMidlet.LEVELSELECT2) {
            pick("Restart");
            key(FIRE);
        }
        playFromInstructions();
    }

    /**
     * From the main menu through Level select into the level at the given place of the list.
     */
    static void levelSelect(int place) {
        mainMenu();
        pick("Level select");
        pick(Strings.levelNames[place]);
        playFromInstructions();
    }

    static void playFromInstructions() {
        waitFor(() -> MainMidlet.instance.state == MainMidlet.NEWGAME);
        key(FIRE);
        waitFor(() -> MainMidlet.canvas.state == 2 && GameState.phase == 3);
    }

    static Displayable current() {
        return MIDletBridge.getMIDletAccess() == null || MIDletBridge.getMIDletAccess().getDisplayAccess() == null
                ? null
                : MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
    }

    static void press(int code) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
    }

    static void release(int code) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
    }

    static void key(int code) {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(code);
        display.keyReleased(code);
        sleep(200);
    }

    /**
     * Moves the menu's selection to the item with the given label and presses FIRE.
     */
    static void pick(String label) {
        waitFor(() -> MainMidlet.canvas.state == 3);
        for (int i = 0; i < 12 && !label.equals(MainMidlet.canvas.getSelectedOption()); i++) {
            key(DOWN);
            waitFor(() -> !MainMidlet.canvas.scrolling);
        }
        key(FIRE);
    }

    /**
     * The lines the game's canvas shows: the menu's items or the wrapped text.
     */
    static String[] lines() {
        try {
            java.lang.reflect.Field field = GameCanvas.class.getDeclaredField("options");
            field.setAccessible(true);
            return (String[]) field.get(MainMidlet.canvas);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static String text() {
        StringBuffer text = new StringBuffer();
        String[] lines = lines();
        for (int i = 0; i < lines.length; i++) {
            text.append(lines[i]).append('\n');
        }
        return text.toString();
    }

    static void waitFor(Condition condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out showing " + current() + " state " + MainMidlet.instance.state + " phase " + GameState.phase);
            }
            sleep(20);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }
}
