/*
 * Drives a canvas game through a stack of integer states: the top entry decides what step runs
 * each frame, what drawScene paints and which menu callbacks react. Every change made by
 * replaceState, pushState or popStateApply passes through onStateChanged, which queues numbered
 * load steps, frees or reloads sounds and picks screens according to the old and new state. step
 * works through the queue for up to 100 ms per frame, and loadProgress turns what is left into the
 * bar that drawScene draws. Once the queue is empty and its total is cleared, each loading state
 * replaces itself with its successor. At boot, onBack sets defaults, and then readSettings and
 * readState overwrite them from records "b" and "a".
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Concrete game screen.
 * Routes screens via a stack-based state machine, runs queued loading steps,
 * saves and restores state and settings, and draws the loading and message screens.
 */
public final class GameScreen extends CanvasRenderer {

    /**
     * Ring buffer of pending load-step numbers for runLoadStep. It is null while nothing is
     * queued, and enqueueAction allocates it again with ten slots whenever queueCount is zero.
     */
    private int[] actionQueue;
    /**
     * Index of the next step to run; step advances it modulo the buffer length after each
     * runLoadStep.
     */
    private int queueHead;
    /**
     * Number of steps still waiting; when step brings it to zero the buffer is dropped.
     */
    private int queueCount;
    /**
     * Steps enqueued since the queue last started empty; it is the denominator of loadProgress.
     * step zeroes it only on a later frame, when the queue is empty and the state is not 8. So for
     * the one frame after the last step, loadProgress reports 4096 rather than -4096.
     */
    private int queueTotal;
    private boolean queueDirty;
    /**
     * Stack of state numbers; the entry at stackDepth is the current state. Entry 0 starts at 0,
     * the state that loads the play image. With ten entries, at most nine pushes can be
     * outstanding at once.
     */
    private int[] stateStack = new int[10];
    private int stackDepth = 0;
    private BitmapFont currentFont;
    private BitmapFont yellowFont;
    private BitmapFont whiteFont;
    private BitmapFont scoreFont;
    private Image playImage;
    private Image overlayImage;
    private char[] yesLabel;
    private char[] noLabel;
    private char[] hintLabel;
    private char[] cancelLabel;
    private char[] helpLabel;
    private char[] okLabel;
    private char[] infoLabel;
    private char[] alertLabel;
    private char[] errorLabel;
    private char[] backLabel;
    private char[] warnLabel;
    private char[] defaultLabel;
    private char[] exitLabel;
    private char[] playerName;
    /**
     * Mode saved by onPause when it pushes state 14; on the return from 14, case 6 of
     * onStateChanged reopens it.
     */
    private int pausedMode;
    private int pendingTicks;
    private Image splashImage;
    /**
     * Picks the loading tip as 1 + tipCounter % 12; it is saved and restored with the game state.
     */
    private int tipCounter = 0;
    /**
     * Set on the first move from state 10 to 9 in phase 0; until then that phase shows message 13
     * instead of a numbered tip.
     */
    private boolean firstTipShown = false;
    /**
     * Milliseconds since the hint last toggled. At 500 or more hintShown flips, so the prompt in
     * states 10 and 11 blinks with a period of about one second.
     */
    private long blinkTimer = 0L;
    private boolean hintShown = true;
    /**
     * Read and then cleared by the transition from 8 to 9 in onStateChanged.
     */
    boolean skipNextTransition = false;

    /**
     * Points the inherited game reference and GameActor's static world at this instance, so calls
     * through this.game reach this same object. The Vehicle and Walker tables are built before any
     * state runs.
     */
    public GameScreen() {
        this.game = this;
        GameActor.world = this;
        Vehicle.initTables();
        Walker.initTables();
    }

    /**
     * Fills fields in exactly the order writeState writes them, and the score-table size comes
     * from the stream, so both arrays are rebuilt to match. sneakyThrow rethrows a read failure
     * unchanged. Fields read before the failure keep their new values, and the rest keep what
     * onBack set.
     */
    public final void readState(DataInputStream stream) {
        try {
            this.firstTipShown = stream.readBoolean();
            this.tipCounter = stream.readInt();
            this.setMaxStep(stream.readInt());
            this.setCurrentStep(stream.readInt());
            this.setStageIndex(stream.readInt());
            this.score = stream.readInt();
            this.rank = stream.readInt();
            this.totalEnemies = stream.readInt();
            this.totalEnemyKills = stream.readInt();
            this.totalPrisoners = stream.readInt();
            this.totalRescues = stream.readInt();
            this.totalPickups = stream.readInt();
            this.totalPickupsTaken = stream.readInt();
            this.totalElites = stream.readInt();
            this.totalEliteKills = stream.readInt();
            this.playerName = stream.readUTF().toCharArray();
            // count sizes both score arrays; a count of 0 leaves them empty.
            int count = stream.readInt();
            this.scoreNames = new char[count][];
            this.setScoreValues(new int[count]);

            for(int index = 0; index < count; ++index) {
                this.scoreNames[index] = stream.readUTF().toCharArray();
                this.scoreValues[index] = stream.readInt();
            }

            // The message is restored into the text field, whereas writeState takes it from
            // getCommunityMessage(false).
            this.text = stream.readUTF().toCharArray();
            this.savedRank = stream.readInt();

            int i;
            // Ten counters, then three pairs of best score and stars: fixed counts that match the
            // writeState loops.
            for(i = 0; i < 10; ++i) {
                this.counters[i] = stream.readInt();
            }

            for(i = 0; i < 3; ++i) {
                this.bestScores[i] = stream.readInt();
                this.bestStars[i] = stream.readShort();
            }

            this.bossDefeated = stream.readBoolean();
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Mirrors writeSettings field for field. The fifth value is the language from
     * TextData.getLanguage(), and here it is handed to MenuBase2.selectLanguage.
     */
    public final void readSettings(DataInputStream stream) {
        // Each value overwrites the default onBack set. A short record fails at the first missing
        // value, and the values read before it stay applied.
        try {
            this.setFlag(2, stream.readBoolean());
            this.setPaused(stream.readBoolean());
            this.setFlag(1, stream.readBoolean());
            this.difficulty = stream.readInt();
            MenuBase2.selectLanguage(stream.readInt());
            this.tutorialEnabled = stream.readBoolean();
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * The field order here must match readState exactly, since the record has no tags or lengths.
     * The score count is written as 0 when scoreValues is null, so readState then builds empty
     * arrays. bestStars are written as shorts, so only the low 16 bits are kept and readState
     * sign-extends them.
     */
    public final boolean writeState(DataOutputStream stream) {
        // Returns true on success. An IOException leaves through sneakyThrow instead of a false
        // return, so callers never receive false.
        try {
            stream.writeBoolean(this.firstTipShown);
            stream.writeInt(this.tipCounter);
            stream.writeInt(this.getMaxStep());
            stream.writeInt(this.getCurrentStep());
            stream.writeInt(this.getStageIndex());
            stream.writeInt(this.score);
            stream.writeInt(this.rank);
            stream.writeInt(this.totalEnemies);
            stream.writeInt(this.totalEnemyKills);
            stream.writeInt(this.totalPrisoners);
            stream.writeInt(this.totalRescues);
            stream.writeInt(this.totalPickups);
            stream.writeInt(this.totalPickupsTaken);
            stream.writeInt(this.totalElites);
            stream.writeInt(this.totalEliteKills);
            stream.writeUTF(new String(this.playerName));
            int count = this.scoreValues == null ? 0 : this.scoreValues.length;
            stream.writeInt(count);

            int i;
            for(i = 0; i < count; ++i) {
                stream.writeUTF(new String(this.scoreNames[i]));
                stream.writeInt(this.scoreValues[i]);
            }

            // writeUTF throws if the encoded message exceeds 65535 bytes, and the record is then
            // left incomplete.
            stream.writeUTF(new String(this.getCommunityMessage(false)));
            stream.writeInt(this.savedRank);

            for(i = 0; i < 10; ++i) {
                stream.writeInt(this.counters[i]);
            }

            for(i = 0; i < 3; ++i) {
                stream.writeInt(this.bestScores[i]);
                stream.writeShort(this.bestStars[i]);
            }

            stream.writeBoolean(this.bossDefeated);
            return true;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Writes the six settings in the order readSettings expects; the language comes from TextData
     * rather than a field. Returns true or throws.
     */
    public final boolean writeSettings(DataOutputStream stream) {
        try {
            stream.writeBoolean(this.hasFlag(2));
            stream.writeBoolean(this.isPaused());
            stream.writeBoolean(this.hasFlag(1));
            stream.writeInt(this.difficulty);
            stream.writeInt(TextData.getLanguage());
            stream.writeBoolean(this.tutorialEnabled);
            return true;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * One frame: refresh input, run a time-boxed slice of the load queue, process messages, then
     * act on the current state. Each loading state waits until loadProgress returns -4096, meaning
     * the queue has emptied and queueTotal was cleared, and then replaces itself.
     */
    public final void step(int delta) {
        this.refreshKeys();
        this.pendingTicks += delta;
        // In state 8 no queued step runs and queueTotal is kept, so the queued work waits until
        // that state is left.
        boolean inGameMenu = this.currentState() == 8;
        int state;

        // Run queued loading steps for at most 100 ms per frame.
        if (!inGameMenu && this.queueCount > 0) {
            long startTime = System.currentTimeMillis();

            // Elapsed time is checked only after each step, so at least one step always runs. A
            // step 18, which sleeps 1000 ms, makes its frame last over a second.
            do {
                this.runLoadStep(this.actionQueue[this.queueHead]);
                this.queueHead = (this.queueHead + 1) % this.actionQueue.length;
                // On the last step the buffer is dropped but queueTotal stays, so loadProgress
                // returns 4096 this frame and -4096 only after the else branch clears it on a
                // later frame.
                if (--this.queueCount <= 0) {
                    this.queueCount = 0;
                    this.actionQueue = null;
                    break;
                }
            } while(System.currentTimeMillis() - startTime < 100L);
        } else if (!inGameMenu) {
            this.queueTotal = 0;
        }

        this.processMessages();
        switch (state = this.currentState()) {
            case 0:
                // State 0 never enqueues anything, so the play image is loaded here; drawScene
                // shows it while state 1 loads.
                if (this.playImage == null) {
                    this.playImage = ResourceUtil.loadImage("/iplay.png");
                }

                // With nothing queued this holds on the first frame. State 0 therefore lasts one
                // frame, and entering state 1 enqueues the boot steps.
                if (this.loadProgress() == -4096) {
                    SpriteSheet.clearCache();
                    this.replaceState(1);
                }
                break;
            case 1:
            case 2:
            case 12:
                // States 1, 2 and 12 all continue to state 6; onStateChanged then chooses the
                // screen from the old state.
                if (this.loadProgress() == -4096) {
                    this.replaceState(6);
                }
                break;
            case 3:
                if (this.loadProgress() == -4096) {
                    this.replaceState(7);
                }
                break;
            case 4:
                // setScreen must come before replaceState(6). Entering 6 from 4 or 5 only starts
                // slot 0, so the screen set here stays.
                if (this.loadProgress() == -4096) {
                    this.setScreen(27);
                    this.replaceState(6);
                }
                break;
            case 5:
                if (this.loadProgress() == -4096) {
                    this.setScreen(25);
                    this.replaceState(6);
                }
                break;
            case 6:
            case 7:
            case 8:
            case 14:
                this.advance(delta);
                break;
            case 9:
                this.updateGame(delta);
                break;
            case 10:
            case 11:
                if (this.loadProgress() == -4096) {
                    // Keys are checked only after loading has finished. A press matching mask
                    // 16416 clears textChars and starts play in state 9, and the return skips the
                    // blink update.
                    if (this.anyPressed(16416)) {
                        this.textChars = null;
                        this.replaceState(9);
                        return;
                    }

                    this.blinkTimer += delta;
                    if (this.blinkTimer >= 500L) {
                        this.hintShown = !this.hintShown;
                        this.blinkTimer = 0L;
                    }
                }
                break;
            case 13:
                if (this.loadProgress() == -4096) {
                    this.replaceState(6);
                }
        }

    }

    /**
     * State 0 paints nothing. The loading states draw a background, title, tip and progress bar.
     * States 6, 7, 8 and 14 paint currentMenu, and state 9 calls render.
     */
    public final void drawScene(Graphics graphics) {
        int state;
        switch (state = this.currentState()) {
            case 0:
                break;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 10:
            case 11:
            case 12:
            case 13:
                if (state != 1) {
                    this.drawMenuBackground(graphics);
                } else {
                    // State 1 fills the 176 by 208 screen with 0xFFFFFF white and centres the play
                    // image at (88, 104) using MIDP anchor 3, HCENTER with VCENTER.
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 0, 176, 208);
                    if (this.playImage != null) {
                        graphics.drawImage(this.playImage, 88, 104, 3);
                    }
                }

                int hintLimitY = 176;
                int footerLimitY = 208;
                BitmapFont hintFont = this.currentFont;
                // In states 10 and 11 the tip is lifted above the hint lines. For example, two
                // hint lines in a 12-pixel font give hintLimitY = 176 - 24 = 152.
                if (state == 10 || state == 11) {
                    BitmapFont wrapFont = this.whiteFont;
                    char[][] lines = MenuBase2.buildLines(wrapFont, TextData.getString(14), 176, null);
                    hintLimitY = 176 - this.currentFont.getHeight() * lines.length;
                    footerLimitY = 208 - hintFont.getHeight() * lines.length - this.adjustX(384, 384);
                }

                int progress;
                if ((progress = this.loadProgress()) != -4096) {
                    if (state != 1) {
                        char[] title = TextData.getString(0);
                        graphics.setColor(0);
                        this.currentFont.drawChars(graphics, title, 88, 176, 33);
                    }

                    if (state == 10 || state == 11) {
                        int msgIndex;
                        if (this.getPhase() == 0 && !this.firstTipShown) {
                            msgIndex = 13;
                        } else {
                            // For example, tipCounter 14 gives 1 + 14 % 12 = 3. Message 13 is
                            // shown only before firstTipShown is first set in phase 0.
                            msgIndex = 1 + this.tipCounter % 12;
                        }

                        // Math.min picks the smaller y, which is the higher of the two limits on
                        // screen.
                        this.drawMessage(graphics, TextData.getString(msgIndex), 88, Math.min(footerLimitY, hintLimitY));
                    }

                    // The outline spans x 26 to 149, and the fill starts at x 28 and reaches 120
                    // pixels at progress 4096. For example, 10 of 15 steps done gives progress of
                    // about 2730 and a fill of 2730 * 120 / 4096 = 79 pixels.
                    graphics.setColor(0);
                    graphics.drawRect(26, 177, 123, 8);
                    graphics.setColor(11206665);
                    graphics.fillRect(28, 179, progress * 120 / 4096, 5);
                } else if (state == 10 || state == 11) {
                    int msgIndex;
                    if (this.getPhase() == 0 && !this.firstTipShown) {
                        msgIndex = 13;
                    } else {
                        msgIndex = 1 + this.tipCounter % 12;
                    }

                    this.drawMessage(graphics, TextData.getString(msgIndex), 88, Math.min(footerLimitY, hintLimitY));
                    if (this.hintShown) {
                        BitmapFont wrapFont = this.whiteFont;
                        char[][] lines = MenuBase2.buildLines(wrapFont, TextData.getString(14), 176, null);

                        for(int i = 0; i < lines.length; ++i) {
                            int lineNumber = 1 + i;
                            int offsetY = (lines.length - lineNumber) * hintFont.getHeight();
                            hintFont.drawChars(graphics, lines[i], 88, 176 - offsetY, 33);
                        }
                    }
                }
                break;
            case 6:
            case 7:
            case 8:
            case 14:
                this.paintMenu(graphics, this.currentMenu);
                break;
            case 9:
                this.render(graphics);
        }

    }

    public final void onPause() {
        // reset runs in every state, while the redraw request covers only states 9, 10 and 11.
        this.reset();
        int state;
        if ((state = this.currentState()) == 10 || state == 9 || state == 11) {
            this.requestRedraw(true);
        }

        // Modes 1, 3 and 5 are kept in pausedMode and state 14 is pushed over 6. When it is
        // popped, case 6 calls setScreen(pausedMode). The empty default means the other modes do
        // nothing.
        if (state == 6) {
            switch (this.mode) {
                case 1:
                case 3:
                case 5:
                    this.pausedMode = this.mode;
                    this.pushState(14);
                default:
            }
        }
    }

    /**
     * Acts only in state 6, for modes above 5 that are outside 30 to 37, and only when slot 0 has
     * a path and is loaded. For example, mode 31 leaves musicRestartPending untouched, while mode
     * 38 sets it.
     */
    public final void onPauseEnded(long pausedAt, long pausedFor) {
        if (this.currentState() == 6) {
            if (this.mode > 5 && (this.mode < 30 || this.mode > 37)) {
                if (this.soundPaths[0] != "" && this.hasSlot(0)) {
                    this.musicRestartPending = true;
                }
            }
        }
    }

    /**
     * Resets, then calls saveSlot(-1) and syncSettings(-1), the same calls that load step 12 and
     * the state 8 menu use.
     */
    public final void onDestroy() {
        this.reset();
        this.saveSlot(-1);
        this.syncSettings(-1);
    }

    /**
     * Handles the strings that load step 1 registers with addCode. "#6736" is matched and ignored,
     * and "#3000" clears text and saves. The others set locked, toggle cheatFlagA or cheatFlagB,
     * set rank 4 or maxStep 11, or set slot timers 1 to 4 to 100 with switchCount 4. Any other
     * string does nothing.
     */
    public final void onCode(String code) {
        if (code.equals("#3000")) {
            this.text = null;
            this.saveSlot(-1);
        } else if (!code.equals("#6736")) {
            if (code.equals("#3484")) {
                this.locked = true;
            } else if (code.equals("#3855")) {
                this.cheatFlagA = !this.cheatFlagA;
            } else if (code.equals("#3468")) {
                this.cheatFlagB = !this.cheatFlagB;
            } else if (code.equals("#2552")) {
                this.rank = 4;
            } else if (code.equals("#2557")) {
                this.maxStep = 11;
            } else if (code.equals("#2559")) {
                for(int i = 1; i < 5; ++i) {
                    this.slotTimers[i] = 100;
                }

                this.switchCount = 4;
            }
        }

    }

    /**
     * Loads sound slots by group: 0 is slot 0, 1 is slot 1, 2 is one slot chosen for the stage,
     * and 3 is slots 9 to 26 plus 27 or 28. Groups 0 and 1 skip a slot that is already loaded or
     * has an empty path, while groups 2 and 3 load without checking hasSlot.
     */
    private void loadSounds(int group) {
        int slot;
        if (group == 0) {
            for(slot = 0; slot < 1; ++slot) {
                if (this.soundPaths[0] != "" && !this.hasSlot(0)) {
                    this.loadSlot(this.soundPaths[0], mimeType(0), 0);
                    this.sendEvent(0, 1);
                }
            }
        } else {
            if (group == 1) {
                for(slot = 1; slot < 2; ++slot) {
                    if (this.soundPaths[1] != "" && !this.hasSlot(1)) {
                        this.loadSlot(this.soundPaths[1], mimeType(1), 1);
                        this.sendEvent(1, 1);
                    }
                }

                return;
            }

            // Slot 2 is the fallback. The boss test wins over the frame index, then indices 1, 2
            // and -1 select slots 3, 4 and 5. For example, a non-boss stage with frame index 2 and
            // a path for slot 4 loads slot 4. If slot 2 has no path and nothing else matches,
            // nothing loads.
            if (group == 2) {
                slot = -1;
                if (this.soundPaths[2] != "") {
                    slot = 2;
                }

                if (this.isBossStage(this.getStepCount()) && this.soundPaths[6] != "") {
                    slot = 6;
                } else if (this.getFrameIndex() == 1 && this.soundPaths[3] != "") {
                    slot = 3;
                } else if (this.getFrameIndex() == 2 && this.soundPaths[4] != "") {
                    slot = 4;
                } else if (this.getFrameIndex() == -1 && this.soundPaths[5] != "") {
                    slot = 5;
                }

                if (slot != -1) {
                    this.loadSlot(this.soundPaths[slot], mimeType(slot), slot);
                    // The chosen stage slot is sent event -1, while every other slot loaded here
                    // is sent 1.
                    this.sendEvent(slot, -1);
                }
            } else if (group == 3) {
                for(slot = 9; slot < 27; ++slot) {
                    if (this.soundPaths[slot] != "") {
                        this.loadSlot(this.soundPaths[slot], mimeType(slot), slot);
                        this.sendEvent(slot, 1);
                    }
                }

                // At level 1, slot 28 is used when it has a path. Otherwise, including level 1
                // with an empty path for 28, slot 27 loads if it has a path.
                if (this.getLevel() == 1 && this.soundPaths[28] != "") {
                    this.loadSlot(this.soundPaths[28], mimeType(28), 28);
                    this.sendEvent(28, 1);
                } else if (this.soundPaths[27] != "") {
                    this.loadSlot(this.soundPaths[27], mimeType(27), 27);
                    this.sendEvent(27, 1);
                }
            }
        }

    }

    /**
     * Clears every loaded slot in a group's range: 0, 1, 2 to 8, or 9 to 28. Any other group
     * number does nothing.
     */
    private void unloadSounds(int group) {
        int slot;
        if (group == 0) {
            for(slot = 0; slot < 1; ++slot) {
                if (this.hasSlot(0)) {
                    this.clearSlot(0);
                }
            }
        } else if (group == 1) {
            for(slot = 1; slot < 2; ++slot) {
                if (this.hasSlot(1)) {
                    this.clearSlot(1);
                }
            }
        } else if (group == 2) {
            // Clears slots 2 to 8. loadSounds(2) fills at most one of slots 2 to 6.
            for(slot = 2; slot < 9; ++slot) {
                if (this.hasSlot(slot)) {
                    this.clearSlot(slot);
                }
            }
        } else if (group == 3) {
            for(slot = 9; slot < 29; ++slot) {
                if (this.hasSlot(slot)) {
                    this.clearSlot(slot);
                }
            }
        }

    }

    /**
     * Swaps the top entry without changing depth, then runs the transition from the old top to the
     * new one.
     */
    public final void replaceState(int state) {
        int oldState = this.stateStack[this.stackDepth];
        this.stateStack[this.stackDepth] = state;
        this.onStateChanged(oldState, state);
    }

    /**
     * Keeps the old top beneath the new entry and reports the change, so a later popState back to
     * it runs a transition as well.
     */
    public final void pushState(int state) {
        int oldState = this.stateStack[this.stackDepth];
        ++this.stackDepth;
        this.stateStack[this.stackDepth] = state;
        this.onStateChanged(oldState, state);
    }

    public final int popState() {
        return this.popStateApply(true);
    }

    /**
     * Drops the top entry. With apply true, the transition runs from the dropped state to the one
     * now exposed; with apply false, nothing is notified. Mode 48 uses the silent form before
     * overwriting the exposed entry. Depth must be above zero before the call.
     */
    public final int popStateApply(boolean apply) {
        --this.stackDepth;
        if (apply) {
            this.onStateChanged(this.stateStack[this.stackDepth + 1], this.stateStack[this.stackDepth]);
        }

        return this.stateStack[this.stackDepth];
    }

    private int currentState() {
        return this.stateStack[this.stackDepth];
    }

    /**
     * All state entry work happens here, keyed on the new state and often on the old one. Cases 10
     * and 11 break instead of returning, so only they reach the final stop of slot 0 and the
     * clearing of textChars and labelChars.
     */
    private void onStateChanged(int oldState, int newState) {
        switch (newState) {
            case 1:
                // Boot order: fonts (17) come before anything draws text. Step 1 runs onBack
                // before settings (15) and saved state (14) are read, so stored values replace the
                // defaults. The sound arrays (2) are allocated before sound loading (3), and menu
                // assets come last.
                this.enqueueAction(17);
                this.enqueueAction(13);
                this.enqueueAction(5);
                this.enqueueAction(1);
                this.enqueueAction(15);
                this.enqueueAction(14);
                this.enqueueAction(0);
                this.enqueueAction(16);
                this.enqueueAction(10);
                this.enqueueAction(2);
                this.enqueueAction(3);
                this.enqueueAction(6);
                this.enqueueAction(7);
                this.enqueueAction(8);
                this.enqueueAction(9);
                return;
            case 2:
            case 3:
            case 4:
            case 5:
                // Coming from 8, 9, 10 or 11, game text, sprites, the back buffer and other
                // resources are freed before the menu steps are queued.
                if (oldState == 8 || oldState == 9 || oldState == 10 || oldState == 11) {
                    TextData.unloadBlock(2);
                    this.unloadAll(true);
                    this.gfx = null;
                    this.sprites = null;
                    this.backBuffer = null;
                    this.clearAll();
                    System.gc();
                }

                this.textChars = null;
                this.labelChars = null;
                // A zero count makes enqueueAction allocate a fresh buffer and zero queueTotal, so
                // steps still pending are dropped and the bar counts only the seven below.
                this.queueCount = 0;
                this.actionQueue = null;
                // Step 18 sleeps a second, so this batch pauses about one second both before and
                // after the sound and menu-asset steps.
                this.enqueueAction(18);
                this.enqueueAction(3);
                this.enqueueAction(6);
                this.enqueueAction(7);
                this.enqueueAction(8);
                this.enqueueAction(9);
                this.enqueueAction(18);
                this.reset();
                this.playImage = null;
                return;
            case 6:
                // Slot 0 is started when coming from 4, 5 or 2, and when coming from 12 only if it
                // has a path.
                if (oldState == 5 || oldState == 4) {
                    this.startSlot(0, 0);
                }

                if (oldState == 7) {
                    this.setScreen(6);
                    return;
                }

                if (oldState == 2) {
                    this.startSlot(0, 0);
                    this.setScreen(6);
                    return;
                }

                if (oldState == 1) {
                    // Language 0 is set unless there is a language choice, language -1 and
                    // offersLanguageMenu() is true. A language choice with language -1 opens screen 0
                    // instead of 1.
                    if (MenuBase2.hasLanguageChoice() && TextData.getLanguage() == -1 && !this.offersLanguageMenu() || !MenuBase2.hasLanguageChoice()) {
                        MenuBase2.selectLanguage(0);
                    }

                    if (MenuBase2.hasLanguageChoice() && TextData.getLanguage() == -1) {
                        this.setScreen(0);
                        return;
                    }

                    this.setScreen(1);
                    return;
                }

                if (oldState == 12) {
                    if (this.soundPaths[0] != "") {
                        this.startSlot(0, 0);
                    }

                    this.setScreen(7);
                    return;
                }

                if (oldState == 13) {
                    this.setScreen(1);
                    return;
                }

                // Returning from 14 opens the screen remembered by onPause in pausedMode.
                if (oldState == 14) {
                    this.setScreen(this.pausedMode);
                }
                return;
            case 7:
                // In community mode, operatorCommunity 2 waits on request 51 and sends lastScore,
                // and any other value opens screen 51 at once. Outside community mode, screen 24
                // opens.
                if (this.isCommunityMode()) {
                    if (this.operatorCommunity == 2) {
                        this.awaitRequest(51);
                        this.sendResult(this.lastScore);
                        return;
                    }

                    this.setScreen(51);
                    return;
                }

                this.setScreen(24);
                return;
            case 8:
                // Only entries from 9, 10 or 11 open screen 47, and only play state 9 stops its
                // sounds first.
                if (oldState == 9 || oldState == 10 || oldState == 11) {
                    if (oldState == 9) {
                        this.stopSounds();
                    }
                    this.setScreen(47);
                }
                return;
            case 9:
                // tipCounter counts 0 to 11, then jumps to 12 + a random offset. paint reduces
                // it with % 12, so the message index always stays within 1 to 12. The first entry
                // from 10 in phase 0 only sets firstTipShown.
                if (oldState == 10) {
                    this.playBgm();
                    this.menuPanels[6] = null;
                    if (this.getPhase() == 0 && !this.firstTipShown) {
                        this.firstTipShown = true;
                    } else if (this.tipCounter < 11) {
                        ++this.tipCounter;
                    } else {
                        // For example, a random value of 5 sets tipCounter to 17, and the next tip
                        // is 1 + 17 % 12 = 6. Once the counter passes 11, every later entry draws
                        // a new random value, so tips no longer cycle in order.
                        this.tipCounter = 12 + RandomUtil.nextInt(0, 11);
                    }

                    this.restartStage(false);
                    return;
                }

                if (oldState == 11) {
                    this.playBgm();
                    this.menuPanels[6] = null;
                    if (this.tipCounter < 11) {
                        ++this.tipCounter;
                    } else {
                        this.tipCounter = 12 + RandomUtil.nextInt(0, 11);
                    }

                    this.restartStage(true);
                    return;
                }

                if (oldState == 8) {
                    if (!this.skipNextTransition && !this.busy) {
                        this.playBgm();
                    }

                    this.skipNextTransition = false;
                    this.resumeState();
                }
                return;
            case 10:
                // A return from 8 skips this block. Any other entry releases the previous stage if
                // it came from 6 or 7, then queues a save (12), the init steps and the reload of
                // sound groups (4). Groups 0, 2 and 3 are unloaded now, before the queued steps
                // run, and slot 1 stays loaded.
                if (oldState != 8) {
                    this.clearAll();
                    this.popFrame();
                    if (oldState == 6 || oldState == 7) {
                        this.release();
                    }

                    this.enqueueAction(12);
                    this.enqueueAction(19);
                    this.enqueueAction(22);
                    this.enqueueAction(23);
                    this.enqueueAction(24);
                    this.enqueueAction(25);
                    this.enqueueAction(26);
                    this.enqueueAction(27);
                    this.enqueueAction(29);
                    this.enqueueAction(30);
                    this.enqueueAction(31);
                    this.enqueueAction(28);
                    this.enqueueAction(32);
                    this.enqueueAction(33);
                    this.enqueueAction(34);
                    this.enqueueAction(35);
                    this.enqueueAction(36);
                    this.enqueueAction(37);
                    this.enqueueAction(20);
                    this.unloadSounds(0);
                    this.unloadSounds(2);
                    this.unloadSounds(3);
                    this.enqueueAction(4);
                    this.enqueueAction(18);
                }

                // drawMessage takes its button frames from the tutorial sheet in menuPanels[6].
                // Entering 9 from 10 or 11 sets it back to null.
                if (this.menuPanels[6] == null) {
                    this.menuPanels[6] = SpriteSheet.loadSheet("/tutorial.uspac", "/tutorialbuttons.png");
                }
                break;
            case 11:
                // Unlike state 10, group 1 is also unloaded and step 4 is queued ahead of the
                // others. The shorter init list is queued even on a return from 8.
                if (oldState != 8) {
                    this.clearAll();
                    this.popFrame();
                    if (oldState == 6 || oldState == 7) {
                        this.release();
                    }

                    this.unloadSounds(0);
                    this.unloadSounds(1);
                    this.unloadSounds(2);
                    this.unloadSounds(3);
                    this.enqueueAction(4);
                }

                if (this.menuPanels[6] == null) {
                    this.menuPanels[6] = SpriteSheet.loadSheet("/tutorial.uspac", "/tutorialbuttons.png");
                }

                this.enqueueAction(12);
                this.enqueueAction(22);
                this.enqueueAction(32);
                this.enqueueAction(33);
                this.enqueueAction(34);
                this.enqueueAction(35);
                this.enqueueAction(36);
                this.enqueueAction(37);
                this.enqueueAction(18);
                break;
            case 12:
            case 13:
                // Queues text, sounds and menu assets, ending with a one-second sleep. Slot 0 is
                // stopped only when it has a path, and the return skips the shared stop below.
                this.enqueueAction(0);
                this.enqueueAction(3);
                this.enqueueAction(6);
                this.enqueueAction(7);
                this.enqueueAction(8);
                this.enqueueAction(9);
                this.enqueueAction(18);
                if (this.soundPaths[0] != "") {
                    super.stop(0, true);
                }
                return;
            case 14:
                this.setScreen(2);
                return;
            default:
                return;
        }

        super.stop(0, true);
        this.textChars = null;
        this.labelChars = null;
    }

    private void enqueueAction(int action) {
        this.queueDirty = false;
        int length;
        int index;
        // An empty queue starts over with ten slots and a zero total, so progress is measured per
        // batch.
        if (this.queueCount == 0) {
            this.actionQueue = new int[10];
            this.queueHead = 0;
            this.queueTotal = 0;
        }

        // The queue is a ring buffer; grow it by 10 when full.
        length = this.actionQueue.length;
        if (this.queueCount == length) {
            // Unrolls the ring into the larger array. For example, with length 10 and head 7,
            // entries 7 to 9 move to 0 to 2 and entries 0 to 6 move to 3 to 9. The head becomes 0
            // and the new action lands at index 10.
            index = length - this.queueHead;
            int[] grown = new int[length + 10];
            System.arraycopy(this.actionQueue, this.queueHead, grown, 0, index);
            System.arraycopy(this.actionQueue, 0, grown, index, this.queueHead);
            this.actionQueue = grown;
            this.queueHead = 0;
            length += 10;
        }

        index = (this.queueHead + this.queueCount) % length;
        this.actionQueue[index] = action;
        ++this.queueCount;
        ++this.queueTotal;
    }

    /** Fixed-point loading progress (4096 = done), or -4096 when nothing is queued. */
    private int loadProgress() {
        if (this.queueTotal == 0) {
            return -4096;
        } else {
            // Both operands are shifted left 12 bits before FixedMath.divide. For example, 15
            // queued with 5 left gives about 2730, two thirds of 4096.
            return FixedMath.divide(this.queueTotal - this.queueCount << 12, this.queueTotal << 12);
        }
    }

    /**
     * Runs one numbered step; the state transitions choose which steps run and in what order.
     * Steps 6 to 9 return the result of loadMenuAssets, and 11, 19, 20 and 22 to 37 return that of
     * initStep. Every other step returns true, and unlisted numbers do nothing.
     */
    private boolean runLoadStep(int step) {
        boolean result = true;
        switch (step) {
            case 0:
                TextData.loadBlock(0, "/text_.utf8");
                break;
            case 1:
                new Random();
                this.splashImage = ResourceUtil.loadImage("/splash.png");
                // Registers the codes that onCode handles. onBack then sets default progress and
                // settings, which steps 14 and 15 may overwrite.
                this.setFlag(1, false);
                this.addCode("#3000");
                this.addCode("#6736");
                this.addCode("#3484");
                this.addCode("#3855");
                this.addCode("#3468");
                this.addCode("#2552");
                this.addCode("#2557");
                this.addCode("#2559");
                this.initInput();
                this.nameMaxLength = 8;
                this.onBack();
                break;
            case 2:
                // One player and 29 sound slots, numbered 0 to 28 as loadSounds and unloadSounds
                // use them. Each slot starts at volume 50 and loop count 1, and playerSounds
                // starts at -1.
                this.players = new Player[1];
                this.playerSounds = new int[1];
                this.soundData = new byte[29][];
                this.soundTypes = new String[29];
                this.soundVolumes = new int[29];

                for(int i = 0; i < 29; ++i) {
                    this.soundVolumes[i] = 50;
                }

                for(int i = 0; i < 1; ++i) {
                    this.playerSounds[i] = -1;
                }

                this.soundLoops = new int[29];

                for(int i = 0; i < 29; ++i) {
                    this.soundLoops[i] = 1;
                }

                this.playerStates = new int[this.players.length];
                this.playerPlaying = new boolean[this.players.length];

                for(int i = 0; i < this.players.length; ++i) {
                    this.playerPlaying[i] = false;
                }

                this.soundLock = new Object();
                break;
            case 3:
                // Boot loads only groups 0 and 1; step 4 adds the stage groups 2 and 3.
                this.loadSounds(0);
                this.loadSounds(1);
                break;
            case 4:
                // Group 1 is requested again here, and loadSounds skips it when slot 1 is still
                // loaded.
                this.loadSounds(2);
                this.loadSounds(3);
                this.loadSounds(1);
                break;
            case 5:
                this.initLayout();
                break;
            case 6:
            case 7:
            case 8:
            case 9:
                result = this.loadMenuAssets(step);
                break;
            case 10:
                this.currentMenu = new MenuList();
                this.clearAll();
                this.frameIndex = -1;
                this.frames = new short[35];
                break;
            case 11:
            case 19:
            case 20:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
                result = this.initStep(step);
                break;
            case 12:
                this.saveSlot(-1);
                break;
            case 13:
                this.initSettings();
                break;
            case 14: {
                byte[] bytes;
                // With no record the defaults from onBack stay. Any read error is swallowed, and
                // stateLoaded is set either way.
                if ((bytes = PersistentData.readRecord("a")) != null) {
                    ByteArrayInputStream inStream = new ByteArrayInputStream(bytes);
                    DataInputStream stream = new DataInputStream(inStream);

                    try {
                        try {
                            this.readState(stream);
                        } finally {
                            stream.close();
                        }
                    } catch (Exception e) {
                    }
                }

                this.stateLoaded = true;
                break;
            }
            case 15: {
                byte[] bytes;
                // With no record the settings from onBack stay. Errors are swallowed, and
                // settingsLoaded is set either way.
                if ((bytes = PersistentData.readRecord("b")) != null) {
                    ByteArrayInputStream inStream = new ByteArrayInputStream(bytes);
                    DataInputStream stream = new DataInputStream(inStream);

                    try {
                        try {
                            this.readSettings(stream);
                        } finally {
                            stream.close();
                        }
                    } catch (Exception e) {
                    }
                }

                this.settingsLoaded = true;
                break;
            }
            case 16:
                // drawNamedText turns these labels back into sprite frames as 18 +
                // SymbolCodec.encode(label).
                this.yesLabel = SymbolCodec.decode(0);
                this.noLabel = SymbolCodec.decode(3);
                this.hintLabel = SymbolCodec.decode(0);
                this.cancelLabel = SymbolCodec.decode(0);
                this.helpLabel = SymbolCodec.decode(1);
                this.okLabel = SymbolCodec.decode(1);
                this.infoLabel = SymbolCodec.decode(4);
                this.alertLabel = SymbolCodec.decode(2);
                this.errorLabel = SymbolCodec.decode(0);
                this.backLabel = SymbolCodec.decode(1);
                this.warnLabel = SymbolCodec.decode(7);
                this.defaultLabel = SymbolCodec.decode(6);
                this.exitLabel = SymbolCodec.decode(7);
                break;
            case 17:
                TextData.loadLanguages();
                // Each font id is registered with its metrics and image before a BitmapFont is
                // built from it. currentFont and yellowFont start as the same object.
                BitmapFont.register(new int[]{74}, "/fontmetalyellow.font", "/fontmetalyellow.png");
                BitmapFont.register(new int[]{81}, "/fontmetalwhitebig.font", "/fontmetalwhitebig.png");
                BitmapFont.register(new int[]{82}, "/fontscorewhitebig.font", "/fontscorewhitebig.png");
                this.yellowFont = new BitmapFont(74);
                this.currentFont = this.yellowFont;
                this.whiteFont = new BitmapFont(81);
                this.scoreFont = new BitmapFont(82);
                this.setFont(this.yellowFont);
                break;
            case 18:
                try {
                    // Blocks the thread that called step for a second. An interrupt is ignored,
                    // and the step counts as done either way.
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                }
        }

        return result;
    }

    /**
     * Sets every default that readState and readSettings can later overwrite: a nine-entry score
     * table, an empty player name, cleared stats and best scores, and default settings. Load step
     * 1 calls it before the records are read, so a missing or short record leaves these values in
     * place.
     */
    protected final void onBack() {
        this.scoreNames = new char[9][];
        this.setScoreValues(new int[9]);
        // Scores are added in descending order through insertScore.
        this.insertScore("ACE".toCharArray(), 1125000);
        this.insertScore("RAY".toCharArray(), 1080000);
        this.insertScore("NOVA".toCharArray(), 1050000);
        this.insertScore("DUKE".toCharArray(), 975000);
        this.insertScore("FOX".toCharArray(), 900000);
        this.insertScore("KAI".toCharArray(), 825000);
        this.insertScore("LUNA".toCharArray(), 555000);
        this.insertScore("OWL".toCharArray(), 345000);
        this.insertScore("ZORA".toCharArray(), 150000);
        this.playerName = new char[0];
        this.savedRank = -1;
        this.pendingSubIndex = -1;
        this.resetStats();
        this.tipCounter = 0;
        this.maxStep = 0;
        this.currentStep = -1;
        this.stageIndex = 0;
        this.rank = -1;

        for(int i = 0; i < 3; ++i) {
            this.bestScores[i] = 0;
            this.bestStars[i] = 0;
        }

        this.setFlag(2, false);
        this.setPaused(false);
        this.setFlag(1, false);
        this.difficulty = 0;
        this.tutorialEnabled = true;
        this.bossDefeated = false;
    }

    /**
     * After layout, mode 6 forces state 6 when it is not already current, so its entry transition
     * runs.
     */
    public final MenuList createMenu(int mode, int previousMode) {
        int state = this.currentState();
        MenuList menu = null;
        MenuList previousMenu = this.currentMenu;
        // States 1 to 7 use buildScreenMenu and 8 or 10 use buildMenu. State 14 gets a one-entry
        // dialog; any other state passes a null menu to layout.
        if (state != 1 && state != 2 && state != 3 && state != 4 && state != 5 && state != 6 && state != 7) {
            if (state != 8 && state != 10) {
                if (state == 14) {
                    this.setupText(2, 2, TextData.getString(22), null, -3, null, -3);
                    this.addEntry(2, 0, TextData.getString(14), null, -1);
                    menu = this.finishBuild();
                }
            } else {
                menu = this.buildMenu(mode, previousMode);
            }
        } else {
            menu = this.buildScreenMenu(mode, previousMode);
        }

        this.layout(menu, previousMenu);
        if (mode == 6 && state != 6) {
            this.replaceState(6);
        }

        return menu;
    }

    /**
     * States 1 to 7 pass the mode to dispatchCommand. States 8 and 10 only switch to modes 17 and
     * 18, and other states ignore the change.
     */
    public final void onModeChange(MenuList menu, int mode) {
        int state;
        if ((state = this.currentState()) != 1 && state != 2 && state != 3 && state != 4 && state != 5 && state != 6 && state != 7) {
            if (state == 8 || state == 10) {
                switch (mode) {
                    case 17:
                    case 18:
                        this.setMode(mode);
                }
            }
        } else {
            this.dispatchCommand(menu, mode);
        }

    }

    /**
     * Only states 1 to 7 react: mode 9 opens screen 10, and mode 10 opens screen 9.
     */
    public final void onSkipAhead(MenuList menu, int mode) {
        int state;
        if ((state = this.currentState()) == 1 || state == 2 || state == 3 || state == 4 || state == 5 || state == 6 || state == 7) {
            switch (mode) {
                case 9:
                    this.setScreen(10);
                    break;
                case 10:
                    this.setScreen(9);
            }
        }

    }

    /**
     * States 6 and 7 forward to onCommand, and state 8 handles its own modes. In state 14, any
     * entry pops with notification back to the state below, which reopens pausedMode.
     */
    public final void onModeEnter(MenuList menu, int mode) {
        int state;
        if ((state = this.currentState()) != 6 && state != 7) {
            if (state == 8) {
                // option is the selected row of list 47. Rows 0, 2, 3 and 4 are handled, and any
                // other row does nothing.
                int option = menu.getOption();
                switch (mode) {
                    case 17:
                    case 18:
                        this.nextPage();
                        this.setMode(mode);
                        break;
                    case 47:
                        if (option == 0) {
                            this.resumeGame();
                            return;
                        }

                        if (option == 2) {
                            // Slot 1 starts only when flag 1 becomes set and slot 1 has a path.
                            // The settings are then saved, and setMode(47) rebuilds the list.
                            this.setFlag(1, !this.hasFlag(1));
                            if (this.hasFlag(1) && this.soundPaths[1] != "") {
                                this.startSlot(1, 0);
                            }

                            this.syncSettings(-1);
                            this.setMode(47);
                            return;
                        }

                        if (option == 4) {
                            this.game.setPaused(!this.game.isPaused());
                            this.syncSettings(-1);
                            this.setMode(47);
                            return;
                        }

                        if (option == 3) {
                            return;
                        }
                        break;
                    case 48:
                        // this.game is this instance. The silent pop exposes the state below 8,
                        // and replaceState overwrites it with 11, so onStateChanged sees that
                        // exposed state rather than 8 as the old one. For example, with 9 beneath,
                        // case 11 runs the full teardown and unloads every sound group.
                        this.game.popStateApply(false);
                        this.game.initPlayerSlots();
                        this.game.replaceState(11);
                        return;
                    case 49:
                        this.clearAll();
                        this.popFrame();
                        // Popping with notification first runs the transition out of 8. If the
                        // state beneath is 9, this flag keeps that brief return to 9 from
                        // restarting the music, and case 9 then clears it. replaceState(2) then tears
                        // the game down from 9.
                        this.game.skipNextTransition = true;
                        this.game.popStateApply(true);
                        this.game.replaceState(2);
                        return;
                }
            } else if (state == 14) {
                this.popStateApply(true);
            }

        } else {
            this.onCommand(menu, mode);
        }
    }

    /**
     * Timeouts are forwarded only in states 6 and 7.
     */
    public final void onTimeout(int mode) {
        int state;
        if ((state = this.currentState()) == 6 || state == 7) {
            this.onMenuTimeout(mode);
        }

    }

    /**
     * Idle notices are forwarded only in states 6 and 7.
     */
    public final void onIdle(int mode) {
        int state;
        if ((state = this.currentState()) == 6 || state == 7) {
            this.onMenuIdle(mode);
        }

    }

    /**
     * States 6 and 7 pass the payload to onEvent. In state 8 only mode 47 reacts, resuming play
     * without reading the payload.
     */
    public final void onModeEnterWith(MenuList menu, int mode, Object payload) {
        int state;
        if ((state = this.currentState()) != 6 && state != 7) {
            if (state == 8) {
                switch (mode) {
                    case 47:
                        this.resumeGame();
                }
            }
        } else {
            this.onEvent(menu, mode, payload);
        }

    }

    /**
     * Draws a centered message. Text between two '%' marks is drawn one character
     * per button frame from the tutorial sprite sheet.
     */
    private void drawMessage(Graphics g, char[] text, int x, int y) {
        int baseY = y;
        int centerX = 88;
        String formatted;
        // The first '%' in the formatted text picks the layout. With none, the whole text is
        // wrapped and drawn; otherwise the text before it, the glyph run up to the next '%', and
        // the text after are laid out separately.
        int firstPct = (formatted = new String(TextData.formatArgs(text, new char[][]{{'%'}, {'%'}, {'\n'}}))).indexOf(37);
        BitmapFont textFont = this.yellowFont;
        BitmapFont glyphFont = this.scoreFont;
        SpriteSheet sheet = this.menuPanels[6];
        // scratchRect is reused as scratch. Index 2 and 3 of the frame info are used below as frame
        // width and height.
        int[] frameBuf = this.scratchRect;
        char[][] linesBefore = null;
        char[][] linesAfter = null;
        int curY = baseY;
        int comma;
        int drawY;
        // When text comes before the first '%' and no tutorial sheet is loaded, nothing is drawn.
        if (firstPct <= 0 || sheet != null) {
            String glyphs = null;
            if (firstPct >= 0) {
                int secondPct;
                // A lone '%' with no partner draws nothing.
                if ((secondPct = formatted.indexOf(37, firstPct + 1)) < 0) {
                    return;
                }

                glyphs = formatted.substring(firstPct + 1, secondPct);
                if (firstPct > 0) {
                    linesBefore = TextData.wrapText(textFont, formatted.substring(0, firstPct).toCharArray(), 176 - 2 * this.margin);
                }

                if (secondPct < formatted.length()) {
                    linesAfter = TextData.wrapText(textFont, formatted.substring(secondPct + 1).toCharArray(), 176 - 2 * this.margin);
                }

                sheet.getFrameInfo(1, frameBuf);

                int space;
                // Each newline found after index 0 of the glyph run adds another glyph row, so
                // curY drops by padding plus glyph height plus frame height per newline.
                for(space = -1; space < glyphs.length() && (space = glyphs.indexOf('\n', space + 1)) > 0; curY -= this.padding + glyphFont.getHeight() + frameBuf[3]) {
                }

                // Commas and spaces are removed from the glyph run, so they are never drawn with a
                // button frame.
                while((comma = glyphs.indexOf(44)) >= 0) {
                    glyphs = (new StringBuffer()).append(glyphs.substring(0, comma)).append(glyphs.substring(comma + 1)).toString();
                }

                while((space = glyphs.indexOf(32)) >= 0) {
                    glyphs = (new StringBuffer()).append(glyphs.substring(0, space)).append(glyphs.substring(space + 1)).toString();
                }
            } else {
                linesBefore = TextData.wrapText(textFont, formatted.toCharArray(), 176 - 2 * this.margin);
            }

            if (linesBefore != null) {
                curY -= (textFont.getHeight() + this.lineGap) * linesBefore.length;
            }

            if (firstPct >= 0) {
                curY -= this.padding;
            }

            if (linesAfter != null) {
                // The text after the run also reserves two glyph heights and a padding on top of
                // its own lines.
                curY -= glyphFont.getHeight() + glyphFont.getHeight();
                curY -= this.padding;
                curY -= (textFont.getHeight() + this.lineGap) * linesAfter.length;
            }

            // curY is y minus the height of the whole block, so halving it centres the block
            // between 0 and y. For example, y 176 and a 60-pixel block give curY 116 and a start
            // at 58, so the block spans 58 to 118 around 88.
            drawY = curY / 2;
            int i;
            if (linesBefore != null) {
                for(i = 0; i < linesBefore.length; ++i) {
                    textFont.drawChars(g, linesBefore[i], centerX, drawY, 17);
                    drawY += textFont.getHeight() + this.lineGap;
                }

                drawY += this.padding;
            }

            if (firstPct >= 0) {
                // Rows are split on '\n'. Each pass cuts the run after the previous break and sets
                // i to the next break, or to the remaining length, which ends the loop once that
                // row is drawn.
                for(i = -1; i != glyphs.length(); drawY += this.padding + glyphFont.getHeight() + frameBuf[3]) {
                    if (i < glyphs.length() && (i = (glyphs = glyphs.substring(i + 1)).indexOf(10)) < 0) {
                        i = glyphs.length();
                    }

                    // Centres a row of i glyphs. For example, 3 glyphs with frame width 20 and
                    // margin 4 sit at x 64, 88 and 112.
                    int charX = centerX - (i - 1) * (frameBuf[2] + this.margin) / 2;

                    for(int j = 0; j < i; ++j) {
                        // Each glyph is drawn as text, with frame 1 of the sheet painted below it
                        // at drawY plus glyph height plus frame height.
                        glyphFont.drawString(g, glyphs.substring(j, j + 1), charX, drawY, 17);
                        sheet.paintFrame(g, 1, -1, charX, drawY + glyphFont.getHeight() + frameBuf[3], 0);
                        charX += frameBuf[2] + this.margin;
                    }
                }
            }

            if (linesAfter != null) {
                for(i = 0; i < linesAfter.length; ++i) {
                    textFont.drawChars(g, linesAfter[i], centerX, drawY, 17);
                    drawY += textFont.getHeight() + this.lineGap;
                }
            }

        }
    }

    /**
     * Returns the height of frame 11 of panel 0, read from scratchRect index 3, or the white font
     * height when no panel is loaded. These are the same frame and font that drawNamedText uses.
     */
    public final int getFooterHeight() {
        if (this.menuPanels[0] != null) {
            this.menuPanels[0].getFrameInfo(11, this.scratchRect);
            return this.scratchRect[3];
        } else {
            return this.whiteFont.getHeight();
        }
    }

    public final int drawText(Graphics g, char[] leftLabel, char[] rightLabel) {
        return this.drawNamedText(g, 0, 0, leftLabel, rightLabel);
    }

    /**
     * Draws the bottom bar and its labels, returning the height used or 0 when nothing is drawn.
     * With panel 0, frame 11 is centred at x 88 with its bottom at 208 + y, and it also shows with
     * no labels in states 6 and 8. Each label is frame 18 + SymbolCodec.encode, placed at the
     * offsets matchFrame gives for 20 and 21. Without the panel, plain white text is used.
     */
    public final int drawNamedText(Graphics g, int x, int y, char[] leftLabel, char[] rightLabel) {
        if (this.menuPanels[0] != null) {
            if (leftLabel != null || rightLabel != null || this.currentState() == 6 || this.currentState() == 8) {
                int[] info = new int[4];
                this.menuPanels[0].getFrameInfo(11, info);
                int baseX = 88 - info[2] / 2;
                int baseY = 208 - info[3] + y;
                this.menuPanels[0].paintFrame(g, 11, -1, baseX, baseY, 0);
                int[] offsets;
                int frame;
                if (leftLabel != null) {
                    frame = 18 + SymbolCodec.encode(leftLabel);
                    offsets = new int[4];
                    this.menuPanels[0].matchFrame(offsets, 11, 20);
                    if (frame != -1) {
                        this.menuPanels[0].paintFrame(g, frame, -1, baseX + offsets[0], baseY + offsets[1], 0);
                    }
                }

                if (rightLabel != null) {
                    frame = 18 + SymbolCodec.encode(rightLabel);
                    offsets = new int[4];
                    this.menuPanels[0].matchFrame(offsets, 11, 21);
                    if (frame != -1) {
                        this.menuPanels[0].paintFrame(g, frame, -1, baseX + offsets[0], baseY + offsets[1], 0);
                    }
                }

                return info[3];
            }
        } else {
            int height = this.whiteFont.getHeight();
            int baseY = 208 - height;
            g.setColor(16777215);
            if (leftLabel != null) {
                // 4 | 16 and 8 | 16 are MIDP LEFT|TOP and RIGHT|TOP, so the labels hang from x 1
                // and x 175 on the 176-wide screen.
                this.whiteFont.drawChars(g, leftLabel, 1, baseY, 4 | 16);
            }

            if (rightLabel != null) {
                this.whiteFont.drawChars(g, rightLabel, 175, baseY, 8 | 16);
            }

            if (leftLabel != null || rightLabel != null) {
                return height;
            }
        }

        return 0;
    }

    /**
     * Paints frame 0 of panel 0 at the top, centred at x 88. It returns that frame's bottom edge,
     * its y offset plus its height, and the overlay is centred at half that edge. Panel 0 must be
     * loaded before this is called.
     */
    public final int paintExtra(Graphics g, int y) {
        int[] info = new int[4];
        this.menuPanels[0].getFrameInfo(0, info);
        int baseX = 88 - info[2] / 2;
        int topY = info[3] + info[1];
        this.menuPanels[0].paintFrame(g, 0, -1, baseX, 0, 0);
        if (this.overlayImage != null) {
            // Anchor 0 | 1 | 2 is MIDP HCENTER with VCENTER.
            g.drawImage(this.overlayImage, 88, 0 + topY / 2, 0 | 1 | 2);
        }

        return topY;
    }

    /**
     * Reads the MIDlet-Version attribute through getAppProperty and falls back to ?.?.? when it is
     * absent; the vendor and name getters below fall back to ??.
     */
    protected final String getAppVersion() {
        String version;
        return (version = BaseMidlet.instance.getAppProperty("MIDlet-Version")) == null ? "?.?.?" : version;
    }

    protected final String getAppVendor() {
        String vendor;
        return (vendor = BaseMidlet.instance.getAppProperty("MIDlet-Vendor")) == null ? "??" : vendor;
    }

    protected final String getAppName() {
        String name;
        return (name = BaseMidlet.instance.getAppProperty("MIDlet-Name")) == null ? "??" : name;
    }

    /**
     * Step 17 sets currentFont to the yellow font, so getFontSmall and getFontMain return the same
     * object unless currentFont is reassigned.
     */
    protected final BitmapFont getFontSmall() {
        return this.currentFont;
    }

    protected final BitmapFont getFontMain() {
        return this.yellowFont;
    }

    protected final BitmapFont getFontHud() {
        return this.whiteFont;
    }

    public final BitmapFont getFontBig() {
        return this.scoreFont;
    }

    protected final char[] getNoLabel() {
        return this.noLabel;
    }

    protected final char[] getOkLabel() {
        return this.okLabel;
    }

    protected final char[] getHelpLabel() {
        return this.helpLabel;
    }

    protected final char[] getYesLabel() {
        return this.yesLabel;
    }

    protected final char[] getHint() {
        return this.hintLabel;
    }

    protected final char[] getCancelLabel() {
        return this.cancelLabel;
    }

    protected final char[] getInfoLabel() {
        return this.infoLabel;
    }

    /**
     * Returns the player name array, which is empty after onBack, restored by readState and
     * replaced by setPlayerName.
     */
    protected final char[] getMessage() {
        return this.playerName;
    }

    protected final void setPlayerName(char[] playerName) {
        this.playerName = playerName;
    }

    protected final char[] getAlertLabel() {
        return this.alertLabel;
    }

    protected final void setPlayImage(Image playImage) {
        this.playImage = playImage;
    }

    protected final char[] getErrorLabel() {
        return this.errorLabel;
    }

    protected final char[] getBackLabel() {
        return this.backLabel;
    }

    protected final void setBackground(Image overlayImage) {
        this.overlayImage = overlayImage;
    }

    protected final char[] getExitLabel() {
        return this.exitLabel;
    }

    protected final char[] getDefaultLabel() {
        return this.defaultLabel;
    }

    public final char[] getWarnLabel() {
        return this.warnLabel;
    }

    protected final Image getCenterImage() {
        return this.splashImage;
    }

    protected final void setSplashImage(Image splashImage) {
        this.splashImage = splashImage;
    }

    /** Rethrows a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast lets the original throwable leave unwrapped. The method never
        // returns, and callers write throw sneakyThrow(...) only so the compiler sees that the
        // path ends.
        throw (T) thrown;
    }
}
