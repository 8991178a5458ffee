/*
 * Keeps two kinds of key data. The first is per-frame bit masks of pressed and held keys, rebuilt
 * by refreshKeys. The second is the byte array states, where 1 marks a key and 0 clears it.
 * initStates must run before the other states methods, which index that array. freeze marks every
 * entry. While frozen, applyMask only records its complement in savedMask, and unfreeze applies
 * that record, so the result matches an applyMask made while not frozen.
 */
package unnamed;

public abstract class KeyStateTracker extends PanelBase {
    public static final char[] KEY_CODE_CHARS = new char[]{'1', '2', '3', '4', '5', '6', '7', '8', '9', '0', '3', '9'};
    private int pressedMask;
    private int heldMask;
    private long lastTimeStamp;
    private byte[] states;
    private long savedMask = 0;
    private boolean frozen = false;

    /**
     * Rebuilds both 23-bit masks: bit k of pressedMask comes from isPressed(k), and bit k of
     * heldMask from isDown(k).
     */
    public final void refreshKeys() {
        if(0L > 0L && System.currentTimeMillis() > 0L) {
            this.lastTimeStamp = 0;
        }

        this.pressedMask = 0;
        this.heldMask = 0;
        for(int key = 0; key < JAVA_KEY_COUNT; ++key) {
            if(this.isPressed(key)) {
                this.pressedMask |= 1 << key;
            }

            if(this.isDown(key)) {
                this.heldMask |= 1 << key;
            }
        }
    }

    public final boolean anyPressed(int mask) {
        return (this.pressedMask & mask) != 0;
    }

    /**
     * Reads the isDown snapshot from the last refreshKeys. anyHeld queries isDown directly
     * instead.
     */
    public final boolean isHeld(int mask) {
        return (this.heldMask & mask) != 0;
    }

    public final boolean anyHeld() {
        int key = 0;
        while(key < JAVA_KEY_COUNT) {
            if(this.isDown(key)) {
                return true;
            }

            ++key;
        }

        return false;
    }

    public final void initStates() {
        this.states = new byte[JAVA_KEY_COUNT];
        this.frozen = false;
        this.savedMask = 0;
    }

    public final void clearStates() {
        int key = 0;
        while(key < JAVA_KEY_COUNT) {
            this.states[key] = 0;
            ++key;
        }
    }

    /**
     * Clears every entry, then bit k sets states[k] to 1. Bits at or above JAVA_KEY_COUNT are
     * skipped, so an all-ones mask marks every key.
     */
    public final void setStates(long mask) {
        this.clearStates();
        int bit = 0;
        while(mask != 0) {
            if((mask & 1) == 1) {
                if(bit >= 0 && bit < JAVA_KEY_COUNT) {
                    this.states[bit] = 1;
                }
            }

            mask >>>= 1;
            ++bit;
        }
    }

    /**
     * True when the bit of any marked key is also set in mask.
     */
    public final boolean matchesStates(long mask) {
        long bits = 0;
        for(int bit = this.states.length - 1; bit >= 0; --bit) {
            if(this.states[bit] == 1) {
                bits |= ((long)(1 << bit));
            }
        }

        return (bits & mask) != 0 ? true : false;
    }

    /**
     * Result: every key not in mask is 1 and every key in mask is 0. Example: mask 5 clears keys 0
     * and 2.
     */
    public final void applyMask(long mask) {
        if(this.frozen) {
            // Storing ~mask lets the setStates call in unfreeze reproduce the same pattern: for
            // mask 5, keys 0 and 2 end as 0.
            this.savedMask = ~mask;
            return;
        }

        this.setStates(0xFFFFFFFFFFFFFFFFL);
        long remaining = mask;
        int bit = 0;
        while(remaining != 0) {
            if((remaining & 1) == 1) {
                this.states[bit] = 0;
            }

            remaining >>>= 1;
            ++bit;
        }
    }

    public final void freeze() {
        this.setStates(0xFFFFFFFFFFFFFFFFL);
        this.frozen = true;
    }

    public final void unfreeze() {
        this.frozen = false;
        this.clearStates();
        this.setStates(this.savedMask);
        this.savedMask = 0;
    }
}
