import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Screen;

/**
 * Loads the game's resources. show() runs the start-up load on its own thread while the canvas
 * (state 4) paints loadingImage and the progress bar, then hands the result to
 * MainMidlet.handleStart. Images are "/n.png"; data streams are "/kind_id.dat".
 */
public final class ScreenManager implements Runnable {
    public static Image loadingImage;

    public int progress;
    public int[] limits = { 1 };

    private final MainMidlet midlet;
    private final GameCanvas canvas;
    // images flagged with setImageFlag stay here after their first load while the image cache
    // option is on
    public final Hashtable cache = new Hashtable();
    private final Hashtable flags = new Hashtable();

    public ScreenManager(MainMidlet midlet, Screen screen, GameCanvas canvas) {
        this.midlet = midlet;
        this.canvas = canvas;
    }

    public final void show() {
        new Thread(this).start();
    }

    public final void run() {
        int result = 0;
        String text = null;
        try {
            loadingImage = loadImage(0);
            canvas.repaint();
            limits[0] = canvas.images.length;
            for (progress = 0; progress < limits[0]; progress++) {
                canvas.images[progress] = loadImage(170 + progress);
                canvas.repaint();
            }
        } catch (OutOfMemoryError e) {
            result = 2;
        } catch (Exception e) {
            result = 1;
            text = e.toString();
        }
        midlet.handleStart(result, text);
    }

    public final Image loadImage(int n) {
        Image image = (Image) cache.get(new Integer(n));
        if (image == null) {
            try {
                image = Image.createImage("/" + n + ".png");
            } catch (java.io.IOException e) {
                throw new RuntimeException("/" + n + ".png");
            }
            if (flags.get(new Integer(n)) != null && MainMidlet.optionFlags[MainMidlet.OPTION_IMAGECACHE]) {
                cache.put(new Integer(n), image);
            }
        }
        return image;
    }

    /**
     * Flag 1 keeps image n once loaded; flag 0 lets it go.
     */
    public final void setImageFlag(int flag, int n) {
        if (flag == 1) {
            flags.put(new Integer(n), flags);
        } else {
            flags.remove(new Integer(n));
            cache.remove(new Integer(n));
        }
    }

    /**
     * Called once the start-up load is over; this loader keeps no state per mode.
     */
    public final void setMode(int mode, int subMode) {
    }

    public final InputStream openStream(int kind, int id) {
        InputStream in = getClass().getResourceAsStream("/" + kind + "_" + id + ".dat");
        return in == null ? null : new DataInputStream(in);
    }
}
