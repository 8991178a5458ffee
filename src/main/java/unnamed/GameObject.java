/*
 * Integer rescaling helpers: x by 208/320, y by 176/240, other sizes by 12/16. toFixed also shifts
 * into 12-bit fixed point.
 */
package unnamed;

public abstract class GameObject extends FixedMath {
    public GameScreen game;

    public static int scaleX(int w) {
        return w * 208 / 320;
    }

    public static int scaleY(int h) {
        return h * 176 / 240;
    }

    /**
     * Returns n unless it equals x. Then x/16 is scaled, e.g. adjustX(160, 160) gives 10*208/320 =
     * 6.
     */
    public final int adjustX(int n, int x) {
        return n != x ? n : scaleX(x / 16);
    }

    public final int adjustY(int n, int y) {
        return n != y ? n : scaleY(y / 16);
    }

    public static int toFixed(int n) {
        return (int) (((long) n << 12) * 12 / 16);
    }

    public final int scaleWidth(int x) {
        return x * 12 / 16;
    }

    public final int scaleHeight(int y) {
        return y * 12 / 16;
    }
}
