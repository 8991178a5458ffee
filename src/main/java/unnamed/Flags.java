/*
 * Tests whether every bit set in flags is also in mask.
 */
package unnamed;

public final class Flags {

    protected Flags() {
    }

    public static boolean hasFlag(int flags, int mask) {
        return (flags & mask) == flags;
    }
}
