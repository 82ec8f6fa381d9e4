/**
 * The crew of a unit once it has left its tank: the sprite it is drawn with (0 for none), its
 * world position and its animation frame.
 */
public final class Pilot {
    public int unit;
    public int[] position = new int[2];
    public int frame;
}
