/**
 * A unit's drawn rig: the angle it faces (degrees << 10, 0 up and turning clockwise), the frame
 * of its four-direction sheets that shows it, and the step it last moved.
 */
public final class Sprites {
    public int angle;
    public int frame;
    public int moveStep;

    /**
     * The unit vector the rig faces at the given angle.
     */
    public static final void computeAim(Sprites rig, int angle, int[] out) {
        out[0] = FixedMath.sin(angle >> 10);
        out[1] = -FixedMath.cos(angle >> 10);
    }

    /**
     * Frames a shot moving speed pixels a frame takes from one tank to the other.
     */
    public static final int computeStep(Tank from, Tank to, int speed) {
        int[] delta = new int[2];
        FixedMath.subtract(delta, to.position, from.position);
        return (FixedMath.length(delta) >> 10) / speed;
    }

    public static final int frameFor(int angle) {
        return ((angle >> 10) + 45) % 360 / 90;
    }

    /**
     * Lets go of what the caches hold once their option is off.
     */
    public static final void release(Sprites rig, boolean imageCache, boolean soundCache) {
        if (!imageCache) {
            MainMidlet.screenManager.cache.clear();
        }
        if (!soundCache) {
            SoundPlayer.stop();
        }
    }
}
