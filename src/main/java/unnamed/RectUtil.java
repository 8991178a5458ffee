/*
 * Static helpers on int[4] rectangles laid out as x, y, width, height.
 */
package unnamed;

public final class RectUtil {
    private RectUtil() {}

    public static final int centerX(int[] rect) {
        return rect[0] + (rect[2] >> 1);
    }

    public static final int centerY(int[] rect) {
        return rect[1] + (rect[3] >> 1);
    }

    /**
     * Touching edges count as overlap; a rectangle with zero or negative width or height never
     * intersects.
     */
    public static boolean intersects(int[] rect1, int[] rect2) {
        return (rect1[0] <= rect2[0] + rect2[2]) && (rect1[0] + rect1[2] >= rect2[0]) && (rect1[1] <= rect2[1] + rect2[3]) && (rect1[1] + rect1[3] >= rect2[1]) && (rect1[2] > 0 && rect1[3] > 0) && (rect2[2] > 0 && rect2[3] > 0);
    }
}
