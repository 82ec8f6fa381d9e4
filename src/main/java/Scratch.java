/**
 * Shared scratch arrays: rotation holds the 2x2 matrix that Tank.setAngle builds.
 */
public final class Scratch {
    public static int[] rotation = new int[4];
}
