/*
 * Holds one menu screen as plain data: the settings array, the type and flag split cached from it,
 * the title and soft key labels, and three parallel arrays for the items. A screen is filled by
 * writing config slot 1 and calling refresh, sizing the items with setItemCount, then filling each
 * with setItem and setItemTarget. Readers take the selected index from slot 2 to find its id or
 * target. Many methods are aliases that read or write the same slot, so the selection, the
 * timeout, the idle interval and the left soft key each have a single store.
 */
package unnamed;

/**
 * The model of one menu screen: title lines, two soft keys with their targets, the items (each a
 * block of wrapped lines with an id and a target), the selection and two timers. MessageBox builds
 * it, CanvasRenderer lays it out and paints it.
 */
public final class MenuList {
    /**
     * 0 screen id, 1 type and flag bits, 2 selected index, 3 left soft key target, 4 right soft
     * key target, 5 timeout in ms, 6 idle interval in ms. -1 turns a timer off.
     */
    private int[] config;
    /**
     * Cached from config[1] by refresh; after slot 1 changes they keep their old values until
     * refresh runs again.
     */
    private int type;
    private int flags;
    private char[][] titleLines;
    private char[] leftSoftKey;
    private char[] rightSoftKey;
    /**
     * items, itemIds and itemTargets are parallel by item index; setData replaces only items, so
     * the ids and targets stay as setItemCount last sized them.
     */
    private char[][][] items;
    private int[] itemIds;
    private int[] itemTargets;

    public MenuList() {
        // All seven slots start at 0, so a new list has item 0 selected and both timers at 0
        // rather than off; -1 must be written to turn a timer off.
        this.config = new int[7];
    }

    /**
     * The raw settings. Call refresh after writing slot 1.
     */
    public final int[] getConfig() {
        return this.config;
    }

    /**
     * Splits slot 1 into the type (the low 14 bits, 1 to 8192) and the flag bits above them. For
     * example, 0x8001 gives type 1 with flag 32768.
     */
    public final void refresh() {
        this.type = this.config[1] & 0x3FFF;
        this.flags = this.config[1] & ~0x3FFF;
    }

    public final int getScreenId() {
        return this.config[0];
    }

    public final int getType() {
        return this.type;
    }

    /**
     * The same value as getType: 1 is a plain list, 4 name entry and 8 number entry.
     */
    public final int getKind() {
        return this.type;
    }

    public final int getFlags() {
        return this.flags;
    }

    /**
     * The type and flag bits together, as given to setupText and passed on to wrapLines.
     */
    public final int getTypeAndFlags() {
        return this.config[1];
    }

    public final char[][] getTitleLines() {
        return this.titleLines;
    }

    public final void setTitleLines(char[][] lines) {
        this.titleLines = lines;
    }

    /**
     * Targets: -3 does nothing, -2 confirms the selected item, -1 passes the label on, and any
     * other value is a mode to enter.
     */
    public final void setLeftSoftKey(char[] label, int target) {
        this.leftSoftKey = label;
        // The target is kept in config slot 3 rather than in a field, so getSoftKeyTarget and
        // readers of getConfig see the same value.
        this.config[3] = target;
    }

    public final void setRightSoftKey(char[] label, int target) {
        this.rightSoftKey = label;
        this.config[4] = target;
    }

    public final char[] getLeftSoftKey() {
        return this.leftSoftKey;
    }

    public final char[] getRightSoftKey() {
        return this.rightSoftKey;
    }

    /**
     * Replaces only the left soft key when a screen is rebuilt in place.
     */
    public final void setLeftLabel(char[] label, int target) {
        this.setLeftSoftKey(label, target);
    }

    public final void setCommand(char[] label, int target) {
        this.setLeftSoftKey(label, target);
    }

    public final char[] getLabel() {
        return this.leftSoftKey;
    }

    /**
     * Labels are compared by identity, so label must be the array given to the setter. Any other
     * label gives -3.
     */
    public final int getSoftKeyTarget(char[] label) {
        if (label == this.leftSoftKey) {
            return this.config[3];
        }
        if (label == this.rightSoftKey) {
            return this.config[4];
        }
        return -3;
    }

    public final int getTimeout() {
        return this.config[5];
    }

    public final void setTimeout(int ms) {
        this.config[5] = ms;
    }

    public final void setDuration(int ms) {
        this.setTimeout(ms);
    }

    public final int getIdleInterval() {
        return this.config[6];
    }

    public final void setIdleInterval(int ms) {
        this.config[6] = ms;
    }

    public final void setDelay(int ms) {
        this.setIdleInterval(ms);
    }

    public final void setData(char[][][] data) {
        this.items = data;
    }

    /**
     * Makes room for count items. Each is then filled by setItem and setItemTarget.
     */
    public final void setItemCount(int count) {
        // Each call allocates fresh arrays and discards the earlier items; every id and target
        // starts at 0 until it is set.
        this.items = new char[count][][];
        this.itemIds = new int[count];
        this.itemTargets = new int[count];
    }

    public final void setItem(int index, char[][] lines, int id) {
        this.items[index] = lines;
        this.itemIds[index] = id;
    }

    public final void setItemTarget(int index, int target) {
        this.itemTargets[index] = target;
    }

    public final int[] getItemTargets() {
        return this.itemTargets;
    }

    public final char[][][] getItems() {
        return this.items;
    }

    /**
     * Counts lines, not items: two items of 1 and 3 lines give 4.
     */
    public final int getLineCount() {
        int count = 0;
        // Every slot must have been filled: a null items array or a null item throws
        // NullPointerException.
        for (int i = 0; i < this.items.length; i++) {
            count += this.items[i].length;
        }
        return count;
    }

    /**
     * The id given to addEntry for item index.
     */
    public final int getItemId(int index) {
        return this.itemIds[index];
    }

    public final int getSelectedId() {
        // Slot 2 must be a valid index into itemIds, because the selection setters store any int
        // without checking it.
        return this.itemIds[this.config[2]];
    }

    public final int getOption() {
        return this.getSelectedId();
    }

    public final int getLabelMode() {
        return this.getSelectedId();
    }

    public final int getSelected() {
        return this.config[2];
    }

    public final int getSelectedIndex() {
        return this.config[2];
    }

    public final void setSelected(int index) {
        this.config[2] = index;
    }

    public final void setSelectedIndex(int index) {
        this.config[2] = index;
    }

    public final void setSelection(int index) {
        this.config[2] = index;
    }

    /**
     * Moves down one item, wrapping from the last item to the first.
     */
    public final void selectNext() {
        // Needs at least one item, because a length of zero makes the modulo throw
        // ArithmeticException. With 3 items, index 2 becomes 0.
        this.config[2] = (this.config[2] + 1) % this.items.length;
    }

    /**
     * Moves up one item, wrapping from the first item to the last.
     */
    public final void selectPrevious() {
        // Adding the length first keeps the left side non-negative, because Java's % keeps the
        // sign of the left side: index 0 with 3 items gives (0 - 1 + 3) % 3 = 2, not -1.
        this.config[2] = (this.config[2] - 1 + this.items.length) % this.items.length;
    }
}
