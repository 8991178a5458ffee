/*
 * Runs a menu and text screen state machine on top of the frame animation. A screen is built with
 * setupText, then addEntry for each item, then finishBuild, which hands back the finished
 * MenuList. setMode switches screens: it asks the subclass's createMenu for the menu of the new
 * mode, caches its soft key labels and resets the timers. advance runs once per frame. It handles
 * the scroller, item navigation, confirm and soft keys, then the timeout and idle callbacks, all
 * of which lead back into setMode or the abstract hooks.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public abstract class MessageBox extends FrameAnimation {

    /**
     * The menu for the current mode, replaced by every setMode. clearAll and advance use it, so
     * setMode must have run before either of them.
     */
    public MenuList currentMenu;
    /**
     * The menu being built; non-null only between setupText and finishBuild, so addEntry must
     * follow setupText.
     */
    private MenuList builder;
    public int mode;
    private int previousMode;
    /**
     * Time saved by advance while the mode is 3, 4 or 5, so that the next setMode into one of
     * those modes can resume its clock; used once, then zeroed.
     */
    private long pendingTime;
    private long elapsed;
    /**
     * Drives onIdle; reset by setMode and reduced by one interval each time onIdle fires, so the
     * period holds steady.
     */
    private long intervalElapsed;
    private Vector entries;
    /**
     * While set, advance starts slot 0 with its own loop count as soon as that slot is loaded,
     * then clears the flag.
     */
    public boolean musicRestartPending = false;

    /**
     * Falls back to mode 0 with previousMode also 0, without calling createMenu. -3 gives the soft
     * keys a target that advance ignores, and -1 turns off both timeout and idle.
     */
    public final void clearAll() {
        this.entries = null;
        this.mode = 0;
        this.previousMode = this.mode;
        this.currentMenu.setSelectedIndex(0);
        this.currentMenu.setTitleLines(null);
        this.currentMenu.setLeftSoftKey(null, -3);
        this.currentMenu.setRightSoftKey(null, -3);
        this.currentMenu.setTimeout(-1);
        this.currentMenu.setIdleInterval(-1);
        this.currentMenu.refresh();
    }

    /**
     * Config slots 0 and 1 take the screen id and type flags, and 5 and 6 start at -1. A null
     * title gives no title lines; otherwise it is wrapped with itemId -1 and isTitle true.
     */
    public final void setupText(int screenId, int typeFlags, char[] title, char[] leftLabel, int leftTarget, char[] rightLabel,
                                int rightTarget) {
        this.builder = new MenuList();

        int[] config = this.builder.getConfig();
        config[0] = screenId;
        config[1] = typeFlags;
        config[5] = -1;
        config[6] = -1;
        this.builder.refresh();

        char[][] wrappedTitle =
                title == null ? null : this.wrapLines(title, null, typeFlags, screenId, -1, true);
        this.builder.setTitleLines(wrappedTitle);
        this.builder.setLeftSoftKey(leftLabel, leftTarget);
        this.builder.setRightSoftKey(rightLabel, rightTarget);
        this.builder.setData(null);
    }

    public final void addEntry(int screenId, int itemId, char[] text, char[][] args, int target) {
        // Wraps with the builder's own type flags, which is why setupText must come first.
        char[][] wrappedEntry =
                this.wrapLines(text, args, this.builder.getTypeAndFlags(), screenId, itemId, false);
        // entries alternates wrapped lines with an int[]{itemId, target}, and finishBuild
        // relies on that pairing.
        if (this.entries == null) {
            this.entries = new Vector(2);
        }

        this.entries.addElement(wrappedEntry);
        int[] info = new int[2];
        info[0] = itemId;
        info[1] = target;
        this.entries.addElement(info);
    }

    /**
     * Clears builder, so a second call without a new setupText hands back null.
     */
    public final MenuList finishBuild() {
        MenuList result = this.builder;
        this.builder = null;
        if (this.entries != null) {
            // For example, three addEntry calls leave six elements: the item count is 3, and pairs
            // (0,1), (2,3) and (4,5) become items 0, 1 and 2. With no entries, the item count is
            // left as the builder had it.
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
        // Example: leaving mode 3 with 2500 ms saved and then calling setMode(4) starts elapsed at
        // 2500, and pendingTime drops to 0 so the saved time is used only once.
        if ((mode == 3 || mode == 5 || mode == 4) && this.pendingTime > 0L) {
            this.elapsed = this.pendingTime;
            this.pendingTime = 0L;
        } else {
            this.elapsed = 0L;
        }

        this.intervalElapsed = 0L;
        // createMenu runs even when the mode is unchanged, but onModeChange fires only on a real
        // change.
        this.currentMenu = this.createMenu(mode, this.previousMode);
        // These cached labels are what the soft key branches of advance pass to getSoftKeyTarget
        // and onModeEnterWith.
        this.textChars = this.currentMenu.getLeftSoftKey();
        this.labelChars = this.currentMenu.getRightSoftKey();
        if (mode != this.previousMode) {
            this.onModeChange(this.currentMenu, mode);
        }
    }

    public final void advance(int deltaTime) {
        // Keys are handled only if time had already passed in this mode. The first advance after a
        // setMode that zeroed elapsed ignores input, so the press that switched screens is not
        // read again by the new menu. Resumed modes 3 to 5 take input at once.
        long previousElapsed = this.elapsed;
        // pendingTime is taken before deltaTime is added, so it is one frame behind elapsed.
        if (mode == 3) {
            this.pendingTime = this.elapsed;
        } else {
            if (mode == 4) {
                this.pendingTime = this.elapsed;
            } else {
                if (mode == 5) {
                    this.pendingTime = this.elapsed;
                }
            }
        }

        // Compared by identity with the literal "", as Entity's slot table requires. If slot 0
        // isn't loaded yet, the flag stays set and the check repeats next frame.
        if (super.soundPaths[0] != "") {
            if (this.musicRestartPending && this.hasSlot(0)) {
                this.startSlot(0, 0);
                this.musicRestartPending = false;
            }
        }

        this.elapsed += deltaTime;
        this.intervalElapsed += deltaTime;
        if (previousElapsed > 0L) {
            int kind;
            // Menus of kind 1 skip the scroller entirely.
            if ((kind = this.currentMenu.getKind()) != 1) {
                FrameAnimation scroller = this;
                boolean scrolled = false;
                // A frameIndex of -1 means this screen has no scroller entry.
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
                    // The first mask raises the value by one up to max, and the second lowers it
                    // by one down to 0. If paged, the confirm mask jumps by a page, capped at
                    // total - 1.
                    if (this.anyPressed(alternateKeys ? 262208 : 65792)) {
                        if (value < maxValue) {
                            value = (short) Math.min(value + 1, maxValue);
                        }
                    } else if (this.anyPressed(alternateKeys ? 131088 : 32772)) {
                        value = (short) Math.max(value - 1, 0);
                    } else if (paged && this.anyPressed(16416) && value < total - pageStep) {
                        value = (short) Math.min(value + pageStep, total - 1);
                    }

                    scroller.frames[base] = value;
                    scrolled = oldValue != value;
                }

                // A changed value is reported through onModeChange with the unchanged mode, so the
                // subclass can redraw.
                if (scrolled) {
                    this.onModeChange(this.currentMenu, this.mode);
                }
            }

            // Kinds 4 and 8 hand the keys to handleKeys or handleNumberKeys. Every other kind uses
            // the item navigation that follows.
            boolean isTextEntry = kind == 4 || kind == 8;
            if (kind == 4) {
                this.handleKeys(deltaTime);
            } else if (kind == 8) {
                this.handleNumberKeys(deltaTime);
            } else if (isTextEntry && this.anyPressed(65536)
                    || !isTextEntry && this.anyPressed(65792)) {
                this.currentMenu.selectNext();
            } else if (isTextEntry && this.anyPressed(32768)
                    || !isTextEntry && this.anyPressed(32772)) {
                // In modes 14, 15 and 42, moving up does nothing at the first item instead of
                // calling selectPrevious from index 0.
                if (this.mode != 14 && this.mode != 15 && this.mode != 42) {
                    this.currentMenu.selectPrevious();
                } else if (this.currentMenu.getSelectedIndex() > 0) {
                    this.currentMenu.selectPrevious();
                }
            } else if (this.anyPressed(131088) || this.anyPressed(262208)) {
                this.onSkipAhead(this.currentMenu, this.mode);
            }

            if (isTextEntry && this.anyPressed(16384)
                    || !isTextEntry && this.anyPressed(16416)) {
                this.confirmSelection();
            } else if (this.anyPressed(2097152)) {
                char[] leftLabel = this.textChars;
                int nextMode;
                if ((nextMode = this.currentMenu.getSoftKeyTarget(leftLabel)) != -3) {
                    if (nextMode == -2) {
                        this.confirmSelection();
                    } else if (nextMode == -1) {
                        this.onModeEnterWith(this.currentMenu, this.mode, leftLabel);
                    } else {
                        this.setMode(nextMode);
                    }
                }
            } else if (this.anyPressed(4194304)) {
                char[] rightLabel = this.labelChars;
                int nextMode;
                if ((nextMode = this.currentMenu.getSoftKeyTarget(rightLabel)) != -3) {
                    if (nextMode == -2) {
                        this.confirmSelection();
                    } else if (nextMode == -1) {
                        this.onModeEnterWith(this.currentMenu, this.mode, rightLabel);
                    } else {
                        this.setMode(nextMode);
                    }
                }
            }
        }

        int limit;
        // Once past the limit, onTimeout is called on every advance until a setMode resets
        // elapsed.
        if ((limit = this.currentMenu.getTimeout()) != -1 && this.elapsed > limit) {
            this.onTimeout(this.mode);
        }

        if ((limit = this.currentMenu.getIdleInterval()) != -1 && this.intervalElapsed > limit) {
            // Example: with a limit of 1000 and intervalElapsed at 1030, onIdle fires and 30
            // carries over, so the next call comes after 970 more.
            this.intervalElapsed -= limit;
            this.onIdle(this.mode);
        }
    }

    /**
     * A target of -3 does nothing, -1 calls onModeEnter, and anything else is the next mode. The
     * selected index must be within the item targets array.
     */
    private void confirmSelection() {
        int[] targets = this.currentMenu.getItemTargets();
        int selectedIndex = this.currentMenu.getSelectedIndex();
        int nextMode;
        if ((nextMode = targets[selectedIndex]) != -3) {
            if (nextMode == -1) {
                this.onModeEnter(this.currentMenu, this.mode);
            } else {
                this.setMode(nextMode);
            }
        }
    }

    public abstract void release();

    public abstract void paintMenu(Graphics g, MenuList menu);

    public abstract void onModeEnter(MenuList menuList, int mode);

    public abstract void onModeEnterWith(MenuList menuList, int mode, Object object);

    public abstract void onTimeout(int mode);

    public abstract void onIdle(int mode);

    /**
     * Receives both the new and the old mode, since setMode records previousMode before calling
     * it.
     */
    public abstract MenuList createMenu(int nextMode, int previousMode);

    public abstract void onModeChange(MenuList menuList, int mode);

    /**
     * Called with itemId -1 and isTitle true for titles, and with the entry's item id and false
     * for items.
     */
    public abstract char[][] wrapLines(char[] text,
                                       char[][] args,
                                       int typeFlags,
                                       int screenId,
                                       int itemId,
                                       boolean isTitle);

    public abstract void onSkipAhead(MenuList menuList, int mode);
}
