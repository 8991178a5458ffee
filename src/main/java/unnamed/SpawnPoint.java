/*
 * Stores one spawn track in ScratchBuffer's int slots and its first object slot, and steps its
 * wait timer and spawn count.
 */
package unnamed;

/**
 * One spawn track of a map, read by StageScene.loadMap and run by StageProgress.updateTracks.
 * ints: 0 status (0 waits for the trigger, 1 spawns again, 2 done), 1 actor type (21 and up are
 * prisoners), 2 trigger x and 3 y (fixed point), 4 facing, 5 x where status 1 ends, 6 frames
 * between spawns, 7 spawn count (1275 = no limit), 8 spawns left, 9 group (100 = one actor at a
 * time), 10 1 while a spawn may start, 11 path points, 12 frames until the next spawn.
 * objects[0] holds the path, six shorts per point.
 */
public final class SpawnPoint extends ScratchBuffer {

    public SpawnPoint(int pathLen) {
        super(1);
        setInts(new int[13]);
        // Six shorts per point, so a path of 4 points takes 24 shorts.
        objects[0] = new short[pathLen * 6];
    }

    public final short[] getPath() {
        return (short[]) objects[0];
    }

    /**
     * Counts one spawn and waits ints[6] frames before the next. The track stays in status 1
     * while spawns are left and ends in status 2; returns the new status.
     */
    public final int next() {
        ints[12] = ints[6];
        --ints[8];
        // With ints[8] at 2, next leaves 1 and status 1; the following call leaves 0 and status 2.
        ints[0] = ints[8] > 0 ? 1 : 2;
        return ints[0];
    }

    /**
     * Counts the wait down by one frame; true once it has run out.
     */
    public final boolean canSpawn() {
        // Returns true also when the wait is already 0, and the count never goes below 0.
        if (ints[12] > 0) {
            --ints[12];
            return false;
        }
        return true;
    }
}
