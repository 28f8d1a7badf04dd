/**
 * Integer geometry for the actors' walks and leaps.
 */
public final class MathUtil {
    /**
     * The integer length of (dx, dy), rounded down.
     */
    public static int hypot(int dx, int dy) {
        // Squaring in double keeps large offsets from overflowing int.
        return (int) Math.sqrt((double) dx * dx + (double) dy * dy);
    }
}
