package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A menu screen driven by a numeric mode. setMode builds the MenuList for a mode, and advance
 * handles keys, timeout and idle ticks for the current one.
 */
public abstract class MessageBox extends FrameAnimation {

    public MenuList textBuffer;
    private MenuList builder;
    public int mode;
    private int previousMode;
    private long pendingTime;
    private long elapsed;
    private long intervalElapsed;
    private Vector entries;
    public boolean needsReset = false;

    /**
     * Resets to mode 0 with previousMode equal to it. A value of -1 turns off the timeout and idle
     * checks in advance.
     */
    public final void clearAll() {
        this.entries = null;
        this.mode = 0;
        this.previousMode = this.mode;
        this.textBuffer.setSelectedIndex(0);
        this.textBuffer.setTitleLines(null);
        this.textBuffer.setLeftSoftKey(null, -3);
        this.textBuffer.setRightSoftKey(null, -3);
        this.textBuffer.setTimeout(-1);
        this.textBuffer.setIdleInterval(-1);
        this.textBuffer.refresh();
    }

    /**
     * Starts a new list. addEntry and finishBuild both use builder, so this must be called first.
     */
    public final void setupText(int cols, int visibleRows, char[] title, char[] subtitle, int subtitleMode, char[] body,
                                int bodyMode) {
        this.builder = new MenuList();

        int[] config = this.builder.getConfig();
        config[0] = cols;
        config[1] = visibleRows;
        config[5] = -1;
        config[6] = -1;
        this.builder.refresh();

        char[][] wrappedTitle =
                title == null ? null : this.wrapLines(title, null, visibleRows, cols, -1, true);
        this.builder.setTitleLines(wrappedTitle);
        this.builder.setLeftSoftKey(subtitle, subtitleMode);
        this.builder.setRightSoftKey(body, bodyMode);
        this.builder.setData(null);
    }

    public final void addEntry(int entryWidth, int itemType, char[] entryText, char[][] tags, int entryMode) {
        char[][] loadedTags = null;
        if (tags != null) {
            loadedTags = tags;
        }

        char[][] wrappedEntry =
                this.wrapLines(entryText, loadedTags, this.builder.getVisibleRows(), entryWidth, itemType, false);
        // entries alternates wrapped lines with an int[]{itemType, entryMode}, and finishBuild
        // relies on that pairing.
        if (this.entries == null) {
            this.entries = new Vector(2);
        }

        this.entries.addElement(wrappedEntry);
        int[] info = new int[2];
        info[0] = itemType;
        info[1] = entryMode;
        this.entries.addElement(info);
    }

    /**
     * Hands over the built list and clears builder and entries. Six stored elements become three
     * items.
     */
    public final MenuList finishBuild() {
        MenuList result = this.builder;
        this.builder = null;
        if (this.entries != null) {
            result.setItemCount(this.entries.size() / 2);

            for (int i = 0; i < this.entries.size(); i += 2) {
                int[] info = (int[]) this.entries.elementAt(i + 1);
                result.setItem(i / 2, (char[][]) this.entries.elementAt(i), info[0]);
                result.setItemTarget(i / 2, info[1]);
            }

            this.entries = null;
        }

        return result;
    }

    public void setMode(int mode) {
        this.previousMode = this.mode;
        this.mode = mode;
        // Modes 3, 4 and 5 resume from the time advance saved in pendingTime, which is used only
        // once. Entering any other mode starts at 0.
        if ((mode == 3 || mode == 5 || mode == 4) && this.pendingTime > 0L) {
            this.elapsed = this.pendingTime;
            this.pendingTime = 0L;
        } else {
            this.elapsed = 0L;
        }

        this.intervalElapsed = 0L;
        this.textBuffer = this.createBuffer(mode, this.previousMode);
        char[] inputText = this.textBuffer.getLeftSoftKey();
        MessageBox bp1 = this;
        ((TextBase) this).textChars = inputText;
        char[] labelText = this.textBuffer.getRightSoftKey();
        MessageBox bp2 = this;
        ((TextBase) this).labelChars = labelText;
        // Re-entering the same mode still rebuilds the buffer and resets the timers, but does not
        // call onModeChange.
        if (mode != this.previousMode) {
            this.onModeChange(this.textBuffer, mode);
        }
    }

    public final void advance(int deltaTime) {
        long previousElapsed = this.elapsed;
        MessageBox bp1 = this;
        // Keeps the elapsed time from before this tick, so a later setMode into mode 3, 4 or 5 can
        // resume it.
        if (mode == 3) {
            this.pendingTime = this.elapsed;
        } else {
            MessageBox bp2 = this;
            if (mode == 4) {
                this.pendingTime = this.elapsed;
            } else {
                MessageBox bp3 = this;
                if (mode == 5) {
                    this.pendingTime = this.elapsed;
                }
            }
        }

        if (super.soundPaths[0] != "") {
            if (this.needsReset && this.hasSlot(0)) {
                this.startSlot(0, 0);
                this.needsReset = false;
            }
        }

        this.elapsed += deltaTime;
        this.intervalElapsed += deltaTime;
        // Keys are skipped on a tick that starts with elapsed at 0. A mode entered without
        // resuming therefore ignores input on its first tick.
        if (previousElapsed > 0L) {
            int activeMode;
            if ((activeMode = this.textBuffer.getKind()) != 1) {
                FrameAnimation scroller = (FrameAnimation) this;
                boolean scrolled = false;
                if (scroller.frameIndex != -1) {
                    // each scroller entry holds 7 shorts: value, page step, max, -, total, alternate keys, paged
                    int base = scroller.frameIndex * 7;
                    boolean alternateKeys = scroller.frames[base + 5] == 1;
                    short oldValue = scroller.frames[base];
                    short maxValue = scroller.frames[base + 2];
                    short total = scroller.frames[base + 4];
                    short pageStep = scroller.frames[base + 1];
                    boolean paged = scroller.frames[base + 6] == 1;
                    short value = oldValue;
                    // value stays within 0..maxValue. The page step applies only while value <
                    // total - pageStep and is capped at total - 1. With total 10 and step 4, value
                    // 5 goes to 9 and value 6 stays.
                    if (((KeyStateTracker) this).anyPressed(alternateKeys ? 262208 : 65792)) {
                        if (value < maxValue) {
                            value = (short) Math.min(value + 1, maxValue);
                        }
                    } else if (((KeyStateTracker) this).anyPressed(alternateKeys ? 131088 : 32772)) {
                        value = (short) Math.max(value - 1, 0);
                    } else if (paged && ((KeyStateTracker) this).anyPressed(16416) && value < total - pageStep) {
                        value = (short) Math.min(value + pageStep, total - 1);
                    }

                    scroller.frames[base] = value;
                    scrolled = oldValue != value;
                }

                // A changed scroller value runs onModeChange again for the same mode.
                if (scrolled) {
                    this.onModeChange(this.textBuffer, this.mode);
                }
            }

            // Kinds 4 and 8 hand navigation to the text-entry handlers and use different key masks
            // to confirm.
            boolean isConfirmEntry = activeMode == 4 || activeMode == 8;
            if (activeMode == 4) {
                ((T9TextInput) this).handleKeys(deltaTime);
            } else if (activeMode == 8) {
                ((T9TextInput) this).handleNumberKeys(deltaTime);
            } else if (isConfirmEntry && ((KeyStateTracker) this).anyPressed(65536)
                    || !isConfirmEntry && ((KeyStateTracker) this).anyPressed(65792)) {
                this.textBuffer.selectNext();
            } else if (isConfirmEntry && ((KeyStateTracker) this).anyPressed(32768)
                    || !isConfirmEntry && ((KeyStateTracker) this).anyPressed(32772)) {
                // In modes 14, 15 and 42, moving back stops at the first item.
                if (this.mode != 14 && this.mode != 15 && this.mode != 42) {
                    this.textBuffer.selectPrevious();
                } else if (this.textBuffer.getSelectedIndex() > 0) {
                    this.textBuffer.selectPrevious();
                }
            } else if (((KeyStateTracker) this).anyPressed(131088) || ((KeyStateTracker) this).anyPressed(262208)) {
                this.onSkipAhead(this.textBuffer, this.mode);
            }

            if (isConfirmEntry && ((KeyStateTracker) this).anyPressed(16384)
                    || !isConfirmEntry && ((KeyStateTracker) this).anyPressed(16416)) {
                this.applyPendingResult();
            } else if (((KeyStateTracker) this).anyPressed(2097152)) {
                MessageBox bp2 = this;
                char[] inputText = ((TextBase) this).textChars;
                int nextMode;
                // Soft key targets: -3 does nothing, -2 confirms the selected item, -1 passes the
                // label to onModeEnterWith, and any other value is a mode to enter.
                if ((nextMode = this.textBuffer.getSoftKeyTarget(inputText)) != -3) {
                    if (nextMode == -2) {
                        this.applyPendingResult();
                    } else if (nextMode == -1) {
                        this.onModeEnterWith(this.textBuffer, this.mode, inputText);
                    } else {
                        this.setMode(nextMode);
                    }
                }
            } else if (((KeyStateTracker) this).anyPressed(4194304)) {
                MessageBox bp3 = this;
                char[] labelText = ((TextBase) this).labelChars;
                int nextMode;
                if ((nextMode = this.textBuffer.getSoftKeyTarget(labelText)) != -3) {
                    if (nextMode == -2) {
                        this.applyPendingResult();
                    } else if (nextMode == -1) {
                        this.onModeEnterWith(this.textBuffer, this.mode, labelText);
                    } else {
                        this.setMode(nextMode);
                    }
                }
            }
        }

        int limit;
        // elapsed is not reset here, so onTimeout runs on every tick past the limit until elapsed
        // is reset.
        if ((limit = this.textBuffer.getTimeout()) != -1 && this.elapsed > limit) {
            this.onTimeout(this.mode);
        }

        // Subtracting keeps the overshoot: with a limit of 500, an interval of 620 fires once and
        // leaves 120. There is at most one idle call per tick.
        if ((limit = this.textBuffer.getIdleInterval()) != -1 && this.intervalElapsed > limit) {
            this.intervalElapsed -= limit;
            this.onIdle(this.mode);
        }
    }

    /**
     * Acts on the selected item's target: -3 is ignored, -1 calls onModeEnter, and anything else
     * is a mode to enter.
     */
    private void applyPendingResult() {
        int[] results = this.textBuffer.getItemTargets();
        int selectedIndex = this.textBuffer.getSelectedIndex();
        int nextMode;
        if ((nextMode = results[selectedIndex]) != -3) {
            if (nextMode == -1) {
                this.onModeEnter(this.textBuffer, this.mode);
            } else {
                this.setMode(nextMode);
            }
        }
    }

    public abstract void release();

    public abstract void paintText(Graphics g, MenuList buffer);

    public abstract void onModeEnter(MenuList menuList, int mode);

    public abstract void onModeEnterWith(MenuList menuList, int mode, Object object);

    public abstract void onTimeout(int mode);

    public abstract void onIdle(int mode);

    public abstract MenuList createBuffer(int nextMode, int previousMode);

    public abstract void onModeChange(MenuList menuList, int mode);

    public abstract char[][] wrapLines(char[] plainText,
                                       char[][] tags,
                                       int visibleRows,
                                       int lineWidth,
                                       int align,
                                       boolean centered);

    public abstract void onSkipAhead(MenuList menuList, int mode);
}
