package unnamed;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Drives one stage: the stepwise loading in initStep, the play loop, the end-of-area,
 * results, rank and continue screens, and the HUD.
 * States 0 and 2 start a run and pass through 3 into 1 (play). State 4 ends an area, 5 and 6 show
 * results, 7 shows rank and result, 8 is shown once after step 11, 9 is the continue prompt, and
 * 13 routes to the next stage.
 */
public abstract class StageScene extends StageProgress {

    /**
     * Only setState assigns this, and updateGame and render both switch on it, so a new state's
     * entry actions always run before its first update or draw.
     */
    private int state;

    /**
     * Sheets are indexed by the slot numbers used in initStep, e.g. 30 for the HUD, 32 for
     * the results icons and 34 for the tutorial buttons. unloadAll(false) keeps them, so they
     * carry over to the next area.
     */
    public StageTable[] resources = new StageTable[35];

    /**
     * This flag is private to this class and read through isPaused; updateGame separately tests
     * and clears the inherited super.paused, which is a different field.
     */
    private boolean paused = false;

    /**
     * Best score per frame index, three entries. computeResult raises the entry for
     * getFrameIndex() when the run score beats it, then sums all three.
     */
    int[] bestScores = new int[3];

    /**
     * Run score. setState(4) adds stageScore to it in phase 1, and setState(6) adds the perfect
     * and rescue bonuses before the results screen shows it.
     */
    int score;

    /**
     * -1 means no result; computeResult sets it and hasResult tests it, and state 13 uses it to
     * choose between submitting, starting a scene or moving on.
     */
    private int result;

    /**
     * Stays -1 until setState(4) moves it forward across areas with nextStep; after step 11 it
     * returns to -1.
     */
    protected int currentStep = -1;

    /**
     * Highest step reached; setState(4) only ever raises it.
     */
    protected int maxStep = 0;

    protected int stageIndex = 0;

    /**
     * Once set, states 6 and 7 no longer divert to screen 8 on step 11, so that screen appears at
     * most once while the flag stays set.
     */
    protected boolean bossDefeated;

    /**
     * This and the seven counters below are cleared by resetStats and summed per area in
     * setState(4); the star rating divides each taken count by its paired total, and a zero total
     * counts as 100 percent.
     */
    protected int totalEnemies = 0;

    protected int totalEnemyKills = 0;

    protected int totalPrisoners = 0;

    protected int totalRescues = 0;

    protected int totalPickups = 0;

    protected int totalPickupsTaken = 0;

    protected int totalElites = 0;

    protected int totalEliteKills = 0;

    /**
     * Holds the best star rating (1 to 5) per frame index. Their sum is compared against
     * levelValues for rank-ups.
     */
    short[] bestStars = new short[3];

    /**
     * Last rating, 1 to 5, computed by setState(4); drawResults paints it on the cleared screen.
     */
    private short stars;

    /**
     * -1 means no level is unlocked, since isUnlocked(level) is true only for level <= rank. State
     * 7 raises it, at most to 4.
     */
    int rank = -1;

    int rankDescLines = 0;

    /**
     * Incremented once per play update; the low-health overlay in drawWorld blinks on frameCounter
     * % 8.
     */
    public int frameCounter;

    /**
     * Grows by a fixed 80 per play update, whatever delta was.
     */
    public int playTime;

    /**
     * Choice in the continue prompt: -1 none yet, 1 continue, 0 quit. It is acted on only after
     * the slide timer has stopped.
     */
    private int pendingInput = -1;

    /**
     * Layout spacings read by the screens below; this class never assigns them.
     */
    protected int margin;

    protected int padding;

    protected int innerGap;

    protected int lineGap;

    boolean initialized = false;

    public boolean enabled = false;

    /**
     * Score countdown state: countLeft is what remains to count, countTotal the starting
     * difference and countStart the stageScore at the start, so the end value is countStart -
     * countTotal.
     */
    private int countLeft;

    private int countTotal;

    private int countStart;

    /**
     * 0 means no message is shown. showMessage sets it to 1, and each play update raises it until
     * it passes 24, when it drops back to 0.
     */
    private int messageTimer;

    private char[] message;

    private boolean messageEndsArea;

    BitmapFont messageFont;

    /**
     * Continue-prompt slide timer in milliseconds, from 0 to 500. timerMode 1 counts it up, 0
     * counts it down, and -1 means idle.
     */
    private long timerValue = 0L;

    private int timerMode = -1;

    /**
     * Bit i marks HUD item i as changed since the last draw; -1 asks for a full redraw of the
     * strips and frames. drawWorld resets it to 0 after each pass.
     */
    private int drawFlags;

    /**
     * Last drawn value for each HUD item. The start state fills it with -1 so the first frame
     * finds every tracked value changed.
     */
    private int[] hudCache = new int[14];

    /**
     * Each rect holds x, y, width and height filled by matchFrame, the x and y of its anchor group
     * in [4] and [5], and in [6] the group (0 top, 1 bottom), which the HUD loop also passes to
     * paintFrame when it is non-negative.
     */
    private int[][] hudRects = new int[16][];

    /**
     * Element index passed to matchFrame for each of the 16 HUD rects.
     */
    private short[] hudIndexMap = {24, 15, 20, 13, 21, 14, 22, 12, 27, 28, 23, -1, 18, 25, 16, 26};

    /**
     * [0] is the top of the play clip relative to the camera, [1] the height of the top strip, [6]
     * and [7] the top anchor and [8] and [9] the bottom anchor.
     */
    protected int[] layoutRects = new int[11];

    private char[] digitChars;

    /**
     * -1 means idle; otherwise each play update adds delta until it passes 2000.
     */
    int flashCounter = -1;

    /**
     * Slot started by playBgm, or -1; stopSounds stops it.
     */
    private int bgmSlot = -1;

    /**
     * Last sound key and the time it started, used to allow at most one new sound every 300 ms.
     */
    private int lastSound = -1;

    private long lastSoundTime = 0L;

    /**
     * When false, step 0 ends its tutorial as soon as play starts and step 1 shows no hints.
     */
    boolean tutorialEnabled = true;

    public boolean tutorialActive;

    /**
     * Milliseconds left before pendingHint is shown for pendingHintTime; updateGame counts it down
     * while the scene is frozen.
     */
    private int hintDelay;

    private int pendingHint;

    private int pendingHintTime;

    /**
     * Milliseconds left for each of the 12 hints; a hint's bit in hintMask is cleared once its
     * time reaches 0.
     */
    int[] hintTimes;

    /**
     * Bit i is set while hint i is shown; drawHints paints only those hints.
     */
    private int hintMask;

    private boolean hintsActive;

    public char[] keyChars = KeyStateTracker.KEY_CODE_CHARS;

    public AnimatedSprite[] hintAnims;

    /**
     * Thirteen entries, where 1 marks a hint as cleared; isCleared reads it. It exists only after
     * the start state of steps 0 and 1.
     */
    public int[] clearedHints;

    /**
     * Object indices highlighted in turn by cycleBlink, from entry 0 to entry 5.
     */
    private int[] blinkObjects = {12, 11, 10, 9, 8, 7};

    /**
     * -1 before the first highlight.
     */
    private int blinkIndex = -1;

    /**
     * Toggled by every cycleBlink call; only calls made while it is true move the highlight.
     */
    private boolean blinkOn = true;

    public final void setPaused(boolean paused) {
        this.paused = paused;
    }

    public final boolean isPaused() {
        return paused;
    }

    final void setCurrentStep(int currentStep) {
        this.currentStep = currentStep;
    }

    public final int getCurrentStep() {
        return currentStep;
    }

    /**
     * Returns the next step after step that isSolidCode does not reject. It returns -1 once step
     * reaches 11 while still skipped; a step that is not skipped is returned even beyond 11.
     */
    private int nextStep(int step) {
        // If isSolidCode rejects steps 1 and 2, nextStep(0) tries 1 and 2 and returns 3; if it
        // rejects nothing, the result is simply step + 1.
        step++;
        for (; isSolidCode(step); step++) {
            // The limit is tested only for rejected steps, so a rejected step 11 or later ends the
            // search with -1.
            if (step >= 11) {
                return -1;
            }
        }
        return step;
    }

    /**
     * True when the next step falls in another group of four, e.g. 3 → 4. Integer division
     * truncates toward zero, so a -1 from nextStep counts as area 0.
     */
    public final boolean isNewArea(int step) {
        // nextStep(3) = 4 gives 3/4 = 0 against 4/4 = 1, so true; nextStep(5) = 6 gives 1 against
        // 1, so false; a -1 after step 11 gives 2 against 0, so true.
        int next = nextStep(step);
        if (step / 4 != next / 4) {
            return true;
        }
        return false;
    }

    protected final void setMaxStep(int maxStep) {
        this.maxStep = maxStep;
    }

    public final int getMaxStep() {
        return maxStep;
    }

    protected final void setStageIndex(int index) {
        // The level is set through setLevel first, then the index is kept here for getStageIndex.
        setLevel(index);
        stageIndex = index;
    }

    public final int getStageIndex() {
        return stageIndex;
    }

    public final void resetStats() {
        // Player slots are reset before the counters, so the current slot is chosen again through
        // checkSwitch.
        initPlayerSlots();
        score = 0;
        totalEnemies = 0;
        totalEnemyKills = 0;
        totalPrisoners = 0;
        totalRescues = 0;
        totalPickups = 0;
        totalPickupsTaken = 0;
        totalElites = 0;
        totalEliteKills = 0;
        perfectBonus = false;
    }

    /**
     * Runs one loading step.
     *
     * @param loadStep loading step code
     * @return false only if the map of the current step could not be read
     */
    protected final boolean initStep(int loadStep) {
        // Callers pass codes 19 to 37 in turn; codes without a case do nothing and return true,
        // and only code 22 can return what loadMap returns.
        switch (loadStep) {
            case 19:
                // Frees the sprite cache, the play image and every sheet in resources, so the HUD
                // and enemy sheets are loaded again by the later codes.
                SpriteSheet.clearCache();
                game.setPlayImage(null);
                dispose(resources);
                System.gc();
                break;
            case 20:
                System.gc();
                TextData.loadBlock(2, "/text_.utf8");
                break;
            case 22:
                // The old map is cleared before the map of the current step is parsed.
                clearMap();
                return loadMap(getStepCount());
            case 23:
                // The ring back buffer is created only once, as 17 by 13 cells of 12 pixels, 204
                // by 156, and cleared to colour 0; setState(4) drops it at boss steps and area
                // ends so the next start creates it again.
                if (gfx == null) {
                    ringColumns = 17;
                    ringRows = 13;
                    backBuffer = Image.createImage(ringColumns * 12, ringRows * 12);
                    gfx = backBuffer.getGraphics();
                    gfx.setColor(0);
                    gfx.fillRect(0, 0, ringColumns * 12, ringRows * 12);
                }
                return true;
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
            case 31: {
                // Codes 24 to 31 share one block that picks file names from the area (step / 4)
                // and whether the step is a boss step. Step 5 gives area 1 and no boss, so the
                // stage2 files; step 11 gives area 2 and a boss, so the stage3boss files. Boss
                // steps of other areas leave every name empty.
                int code = getStepCount();
                int mapArea = code / 4;
                String bgSprite = "";
                String bgImages = "";
                String mapSprite = "";
                String mapImages = "";
                String bossSheet = "";
                String bossImages = "";
                if (!isBossStage(code)) {
                    if (mapArea == 0) {
                        bgSprite = "/stage1bg.uspac";
                        bgImages = "/stage1bg00.png,/stage1chip.png";
                        mapSprite = "/stage1obj02.uspac";
                        mapImages = "/stage1obj02.png";
                    } else if (mapArea == 1) {
                        bgSprite = "/stage2bg.uspac";
                        bgImages = "/stage2bg00.png,/stage2chip.png";
                        mapSprite = "/stage2obj02.uspac";
                        mapImages = "/stage2obj02.png";
                    } else if (mapArea == 2) {
                        bgSprite = "/stage3bg.uspac";
                        bgImages = "/stage3bg00.png,/stage3chip.png";
                        mapSprite = "/stage3obj02.uspac";
                        mapImages = "/stage3obj02.png";
                    }
                } else if (mapArea == 2) {
                    bgSprite = "/stage3bossbg.uspac";
                    bgImages = "/stage3bossbg00.png,/stage3bossbg01.png,/stage3bossbg02.png";
                    mapSprite = "/stage3obj02.uspac";
                    mapImages = "/stage3obj02.png";
                    bossSheet = "/stage03boss.uspac";
                    bossImages = "/stage03boss0.png";
                }
                // Code 24 also loads the map object sheet when a name was chosen, and binds object
                // rects now because loadMap in code 22 has already sized spriteOffsets.
                if (loadStep == 24) {
                    resources[27] = SpriteSheet.loadSheet(bgSprite, bgImages);
                    if (mapSprite.length() > 0) {
                        resources[29] = SpriteSheet.loadSheet(mapSprite, mapImages);
                        bindObjectRects();
                    }
                }
                // The null check keeps the HUD loaded once, since unloadAll(false) keeps the
                // resources array between areas.
                if (loadStep == 25 && resources[30] == null) { // HUD
                    resources[30] = SpriteSheet.loadSheet("/hud.uspac", "/hud.png,/item.png");
                }
                if (loadStep == 26) {
                    resources[23] = SpriteSheet.loadSheet("/player1.uspac",
                            "/player1p0.png,/player1p1.png,/player1p0M.png,/player1p1M.png");
                }
                // The boss sheet is loaded only when a boss name was chosen, which happens only
                // for area 2.
                if (loadStep == 28 && isBossStage(code) && bossSheet.length() > 0) { // Boss
                    resources[33] = SpriteSheet.loadSheet(bossSheet, bossImages);
                }
                if (loadStep == 29) { // Player bullets and effects
                    resources[24] = SpriteSheet.loadSheet("/playerbullet.uspac",
                            "/playerbullet00wepons.png,/playerbullet00flameflower.png,/playerbullet00weponsM.png,/playerbullet00flameflowerM.png,/playerbullet00flameflowerMR90.png,/playerbullet00flameflowerMR270.png,/playerbullet00weponsR180.png,/playerbullet00weponsMR180.png");
                    resources[25] = SpriteSheet.loadSheet("/effects.uspac", "/effects.png,/playerbullet00flameflowerMR90.png");
                }
                if (loadStep == 30) {
                    resources[21] = SpriteSheet.loadSheet("/prisoner.uspac", "/prisoner.png,/prisonerM.png");
                    resources[26] = SpriteSheet.loadSheet("/item.uspac", "/item.png");
                    // Only steps 0 and 1 load the tutorial buttons; the start state builds the
                    // hint animations from resources[34].
                    if (code == 0 || code == 1) {
                        resources[34] = SpriteSheet.loadSheet("/tutorial.uspac", "/tutorialbuttons.png");
                    }
                }
                return true;
            }
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
                if (loadStep == 32) {
                    // Soldier sheets load when any of slot powers 0 to 7 is positive, and the
                    // bazooka sheet only for slot 5; the null checks keep sheets that earlier
                    // areas already loaded.
                    if (slotPower[0] > 0 || slotPower[1] > 0 || slotPower[2] > 0 || slotPower[3] > 0
                            || slotPower[4] > 0 || slotPower[5] > 0 || slotPower[6] > 0 || slotPower[7] > 0) {
                        if (resources[0] == null) {
                            resources[0] = SpriteSheet.loadSheet("/soldier.uspac",
                                    "/soldier00normal.png,/soldier01normal.png,/soldier00normalM.png,/soldier01normalM.png");
                        }
                        if (slotPower[5] > 0 && resources[5] == null) {
                            resources[5] = SpriteSheet.loadSheet("/bazooka.uspac",
                                    "/soldier00normal.png,/soldier01normal.png,/bazooka00.png,/bazooka01.png,/bazooka00M.png,/soldier00normalM.png,/soldier01normalM.png,/bazooka01M.png");
                        }
                    }
                }
                if (loadStep == 33) {
                    if (slotPower[8] > 0 && resources[8] == null) {
                        resources[8] = SpriteSheet.loadSheet("/bat.uspac", "/bat.png");
                    }
                }
                if (loadStep == 34) {
                    if (slotPower[10] > 0 && resources[10] == null) {
                        resources[10] = SpriteSheet.loadSheet("/tank02.uspac", "/tank02.png,/tank02M.png");
                    }
                }
                return true;
            case 37: { // start state
                // Locked until endTutorial unlocks it.
                setLocked(true);
                int code = getStepCount();
                hintsActive = false;
                // Tutorial hints run only on steps 0 and 1 and only while tutorialEnabled is set:
                // step 0 uses tutorialActive, step 1 uses hintsActive.
                if (code != 0 && code != 1) {
                    tutorialActive = false;
                    hintsActive = false;
                } else {
                    if (tutorialEnabled) {
                        tutorialActive = true;
                    } else {
                        tutorialActive = false;
                    }
                    // Twelve hint animations and cooldowns are built only for the tutorial steps;
                    // elsewhere hintAnims, hintTimes and clearedHints are not created here.
                    hintAnims = new AnimatedSprite[12];
                    for (int i = 0; i < 12; i++) {
                        hintAnims[i] = new AnimatedSprite(resources[34], i, true);
                    }
                    clearedHints = new int[13];
                    hintTimes = new int[12];
                    if (code == 1) {
                        tutorialActive = false;
                        if (tutorialEnabled) {
                            hintsActive = true;
                        } else {
                            hintsActive = false;
                        }
                    }
                }
                // Hint and blink state starts empty for every start, whether or not the step is a
                // tutorial step.
                hintMask = 0;
                pendingHint = -1;
                hintDelay = 0;
                blinkIndex = -1;
                blinkOn = true;
                initStates();
                // With a non-negative stageScore this leaves countLeft at 0, so nothing counts down
                // on entry.
                startScoreCount(stageScore);
                SpriteSheet.clearCache();
                // Sixteen HUD rects of seven ints each are allocated afresh on every start.
                for (int i = 0; i < hudRects.length; i++) {
                    hudRects[i] = new int[7];
                }
                // Half the 24-pixel height scaled by 12/16: 24 * 12 / 16 = 18.
                int frameHeight = 24 * 12 / 16;
                int[] info = counters;
                // Rects 0 to 7 and 14 belong to the top group (0); rects 8 to 13 and 15 belong to
                // the bottom group (1).
                for (int i = 0; i <= 14; i++) {
                    hudRects[i][6] = 0;
                }
                for (int i = 8; i <= 13; i++) {
                    hudRects[i][6] = 1;
                }
                hudRects[14][6] = 0;
                hudRects[15][6] = 1;
                // Frame 0 of the HUD sheet is the top strip. With cameraYOffset 20 and a frame
                // height of 30, hudBottom = max(38, 30) = 38 and topY = max(38 / 2 - 15, 0) = 4.
                resources[30].getFrameInfo(0, info);
                int hudBottom = Math.max(frameHeight + cameraYOffset, info[3]);
                int stripHeight = Math.max(hudBottom, info[3]);
                int topY = Math.max((cameraYOffset + frameHeight) / 2 - info[3] / 2, 0);
                resources[30].getFrameInfo(1, info);
                // The bottom anchor is centred between the play area's bottom and the soft-key
                // text line, then clamped to 208. With cameraYOffset 20, a small font 12 high and
                // frame 1 20 high: (20 + 168 + 196) / 2 + 10 = 202.
                int bottomY = Math.min(208, (cameraYOffset + 168 + (208 - game.getFontSmall().getHeight())) / 2 + info[3] / 2);
                layoutRects[6] = 88;
                layoutRects[7] = topY;
                layoutRects[8] = 88;
                layoutRects[9] = bottomY;
                layoutRects[1] = stripHeight;
                layoutRects[0] = hudBottom - cameraYOffset;
                // The bottom anchor is then moved down by frame 1's y offset plus its height.
                layoutRects[9] = bottomY + (info[1] + info[3]);
                // Each rect takes its element's bounds, then is shifted to its group's anchor, and
                // the anchor is kept in [4] and [5] for repainting its background frame.
                for (int i = 0; i < 16; i++) {
                    resources[30].matchFrame(hudRects[i], hudRects[i][6], hudIndexMap[i]);
                    if (hudRects[i][6] == 0) {
                        hudRects[i][0] += layoutRects[6];
                        hudRects[i][1] += layoutRects[7];
                        hudRects[i][4] = layoutRects[6];
                        hudRects[i][5] = layoutRects[7];
                    } else {
                        hudRects[i][0] += layoutRects[8];
                        hudRects[i][1] += layoutRects[9];
                        hudRects[i][4] = layoutRects[8];
                        hudRects[i][5] = layoutRects[9];
                    }
                }
                // Every cached HUD value starts at -1, so the first HUD pass marks the tracked
                // items as changed.
                for (int i = 0; i < hudCache.length; i++) {
                    hudCache[i] = -1;
                }
                // -1 keeps the blinking respawn warning hidden.
                respawnTimer = -1;
                break;
            }
            default:
                break;
        }
        return true;
    }

    private void computeResult() {
        // With bestScores {1000, 2000, 0}, frame index 1 and score 2500, the score is a new best
        // and result = 1000 + 2500 + 0 = 3500. Without a new best, result becomes savedRank, or
        // stays -1 when savedRank is -1.
        result = -1;
        if (score > bestScores[getFrameIndex()]) {
            result = 0;
            bestScores[getFrameIndex()] = score;
            saveSlot(-1);
            for (int i = 0; i < 3; i++) {
                result += bestScores[i];
            }
        } else {
            if (savedRank != -1) {
                result = savedRank;
            }
        }
        // Outside community mode the result is recomputed as the other frames' bests plus the
        // current score, new best or not, and kept only if it reaches at least one threshold; with
        // thresholds {5000, 10000}, 3500 becomes -1.
        if (!isCommunityMode()) {
            result = 0;
            for (int i = 0; i < 3; i++) {
                if (i != getFrameIndex()) {
                    result += bestScores[i];
                } else {
                    result += score;
                }
            }
            boolean ok = false;
            int[] thresholds = getThresholds();
            for (int i = 0; i < thresholds.length && !ok; i++) {
                if (result >= thresholds[i]) {
                    ok = true;
                }
            }
            if (!ok) {
                result = -1;
            }
        }
    }

    private boolean hasResult() {
        if (result != -1) {
            return true;
        }
        return false;
    }

    public final boolean isUnlocked(int level) {
        if (level <= rank) {
            return true;
        }
        return false;
    }

    private boolean canRankUp() {
        // The star sum of all frames is compared with the value of the next rank. With rank -1 and
        // bestStars {3, 4, 0}, the sum 7 is tested against levelValues[0]; at rank 4 this is
        // always false.
        int total = 0;
        for (int i = 0; i < 3; i++) {
            total += bestStars[i];
        }
        if (rank < 4 && levelValues[rank + 1] <= total) {
            return true;
        }
        return false;
    }

    public final void initPlayerSlots() {
        for (int i = 0; i < 5; i++) {
            slotTimers[i] = 0;
        }
        // Slot 0 holds -1, which the HUD shows as an infinity sign, unless checkSwitch picks slot
        // 0, in which case the next line overwrites it with the initial timer.
        slotTimers[0] = -1;
        currentSlot = checkSwitch();
        slotTimers[currentSlot] = PlayerStats.initialTimer(currentSlot);
    }

    /**
     * Starts counting the stage score down to the given end score.
     */
    private void startScoreCount(int endScore) {
        // A negative end score counts as 0, and the countdown starts at countLeft = stageScore -
        // endScore. For example, stageScore 5000 with endScore 0 counts 5000 down to 0, at 400 per
        // 80 ms frame.
        if (endScore < 0) {
            endScore = 0;
        }
        countLeft = stageScore - endScore;
        countTotal = countLeft;
        // Keeping the start value lets the overshoot branch in updateGame land exactly on
        // endScore.
        countStart = stageScore;
    }

    protected final void updateGame(int delta) {
        switch (state) {
            case 1: {
                // Play state: input, score countdown, simulation, particles, message and hint
                // timers, death handling and finish handling, in that order.
                playTime += 80;
                // The tutorial key ends the tutorial and turns it off at game level, clears the
                // left soft label and asks for a full HUD redraw.
                if (game.tutorialActive && anyPressed(2097152)) {
                    endTutorial();
                    game.tutorialEnabled = false;
                    textChars = null;
                    drawFlags = -1;
                }
                // Mask 4194304 without 2097152 calls requestRedraw, which pushes game state 8.
                if (anyPressed(4194304) && !anyPressed(2097152)) {
                    requestRedraw(false);
                }
                if (anyPressed(2097152)) {
                    setSkipping(true);
                }
                // Each frame takes the share of countTotal that covers it in 1000 ms of delta. On
                // overshoot stageScore is set exactly to countStart - countTotal, the end value.
                int share = delta * countTotal / 1000;
                if (countLeft > 0) {
                    countLeft -= share;
                    stageScore -= share;
                    if (countLeft < 0) {
                        countLeft = 0;
                        stageScore = countStart - countTotal;
                    }
                }
                if (countLeft < 0) {
                    countLeft += share;
                    stageScore += share;
                    if (countLeft > 0) {
                        countLeft = 0;
                        stageScore = countStart - countTotal;
                    }
                }
                // Sprites and physics run first; the physics result feeds scroll, and the player
                // bounds are rebuilt from this frame's position before the entity update.
                frameCounter++;
                updateSprites();
                scroll(stepPhysics(delta, false));
                sprite.getOffsets(bounds, facingRight ? 0 : 4);
                // Positions are fixed point with 12 fraction bits, so >> 12 gives pixels; posX
                // 409600 becomes 100.
                bounds[0] += posX >> 12;
                bounds[1] += posY >> 12;
                updateEntities(delta);
                updateTracks();
                if (isBossStage(stepCount)) {
                    updateBoss(delta);
                }
                for (int y = 0; y < 4; y++) {
                    if (shooters[y].isActive()) {
                        shooters[y].update(delta);
                    }
                }
                // firing ends up true only if at least one of the 8 effects is active this frame.
                firing = false;
                for (int y = 0; y < 8; y++) {
                    if (effects[y].isActive()) {
                        firing = true;
                        effects[y].update(delta);
                    }
                }
                // An actor that is inactive after its update is released and its slot nulled.
                for (int y = 0; y < actorSlots; y++) {
                    if (actors[y] != null) {
                        if (actors[y].isActive()) {
                            actors[y].update(getScrollX(), delta);
                        }
                        if (!actors[y].isActive()) {
                            actors[y].release();
                            actors[y] = null;
                            // actorSlots shrinks to one past the last active actor: with
                            // actorSlots 5, slots 3 and 4 empty and slot 2 active, it becomes 3.
                            // The outer loop's bound shrinks with it.
                            for (int x = actorSlots - 1; x >= 0 && (actors[x] == null || !actors[x].isActive()); x--) {
                                actorSlots = x;
                            }
                        }
                    }
                }
                // Projectiles are updated as a group, then each active one moves by delta.
                updateProjectiles(delta, delta);
                for (int i = 0; i < projectileCount; i++) {
                    if (projectiles[i].isActive()) {
                        projectiles[i].stepMove(delta, delta);
                    }
                }
                if (super.paused) {
                    super.paused = false;
                    // Trims projectileCount the same way, but only when super.paused was set.
                    for (int i = projectileCount - 1; i >= 0 && !projectiles[i].isActive(); i--) {
                        projectileCount = i;
                    }
                }
                // Particles with a positive delay in data[21] only count it down; they are not
                // moved, and drawWorld skips them too.
                for (int y = 0; y < 40; y++) {
                    if (particles[y].isActive()) {
                        Monster2 particle = particles[y];
                        int delay;
                        if ((delay = particle.data[21]) > 0) {
                            delay--;
                            particle.data[21] = delay;
                            if (delay > 0) {
                                continue;
                            }
                        }
                        int oldSpeed = particle.data[16];
                        // Particles of type 6 or more fall: their vertical speed in data[16] grows
                        // by a scaled 9216 each frame, and they are reset once data[15] passes 168
                        // << 12.
                        if (particle.data[0] >= 6) {
                            particle.data[16] += GameActor.world.scaleWidth(9216);
                            if (particle.data[15] > 168 << 12) {
                                particle.reset();
                            }
                        }
                        particle.data[14] += particle.data[20];
                        // The vertical position advances by the mean of the old and new speeds,
                        // e.g. speeds 4096 and 8192 move it 6144.
                        particle.data[15] += (oldSpeed + particle.data[16]) / 2;
                        if (particle.advance()) {
                            particle.reset();
                        }
                    }
                }
                boolean messageEnded;
                if (isMessageShown()) {
                    // A message lasts 24 frames. If it expires with messageEndsArea set and
                    // canFinish true, the area finishes.
                    messageTimer++;
                    if (messageTimer > 24) {
                        messageTimer = 0;
                        messageEnded = messageEndsArea;
                    } else {
                        messageEnded = false;
                    }
                } else {
                    messageEnded = false;
                }
                if (messageEnded && canFinish) {
                    finished = true;
                }
                // flashCounter counts up by delta until it passes 2000 and then stays there; -1
                // keeps it idle.
                if (flashCounter <= 2000 && flashCounter != -1) {
                    flashCounter += delta;
                }
                if (tutorialActive || hintsActive) {
                    // A running hint counts its time down and animates only while its bit is set;
                    // a hint without time has its bit cleared.
                    for (int i = 0; i < 12; i++) {
                        if (hintTimes[i] > 0) {
                            hintTimes[i] -= delta;
                            if ((hintMask & 1 << i) != 0) {
                                hintAnims[i].advance();
                            }
                        } else {
                            hintMask &= ~(1 << i);
                        }
                    }
                    // A delayed hint from showHint waits here while the scene is frozen. It is then
                    // shown with the stored time and the scene unfreezes.
                    if (hintDelay > 0) {
                        hintDelay -= delta;
                    } else if (pendingHint != -1) {
                        showHint(pendingHint, pendingHintTime);
                        pendingHint = -1;
                        unfreeze();
                        if (blinkOn) {
                            cycleBlink();
                        }
                    }
                }
                boolean continuePrompt;
                // deathTimer counts frames. When it runs out, a game over opens the continue
                // prompt; otherwise the player respawns at full health, with a reset slot and
                // grenades, and is placed on the ground.
                if (deathTimer > 0) {
                    deathTimer--;
                    if (deathTimer <= 0) {
                        if (game.gameOver) {
                            continuePrompt = true;
                        } else {
                            game.initPlayerSlots();
                            grenadeCount = pickupAmounts[6];
                            health = maxHealth;
                            facingRight = true;
                            jumping = false;
                            crouching = false;
                            deathTimer = 0;
                            firingWeapon = false;
                            targetIndex = -1;
                            climbing = false;
                            hanging = false;
                            hangTimer = 0;
                            sprite.select(0);
                            super.setAction(-1);
                            // The respawn x is the base width to the right of the scroll position,
                            // and groundAt gives the y for that x.
                            int baseX = game.getBaseWidth();
                            posX = baseX + game.getScrollX();
                            posY = groundAt(posX, -1);
                            setMotion(2);
                            continuePrompt = false;
                        }
                    } else {
                        continuePrompt = false;
                    }
                } else {
                    continuePrompt = false;
                }
                if (continuePrompt) {
                    setState(9);
                    return;
                }
                // Lives, slot, grenades and slot timers are stored before state 4, so setState(0)
                // or setState(2) can restore them in the next area of phase 1.
                if (finished) {
                    savedState[5] = lifeCount;
                    savedState[6] = currentSlot;
                    savedState[8] = grenadeCount;
                    for (int i = 0; i < 5; i++) {
                        savedState[i] = slotTimers[i];
                    }
                    finished = false;
                    setState(4);
                }
                return;
            }
            case 5:
                // Any key in mask 2113568 leaves the area results for game state 4.
                if (anyPressed(2113568)) {
                    System.gc();
                    game.replaceState(4);
                    return;
                }
                return;
            case 6:
                if (anyPressed(2113568)) {
                    System.gc();
                    // In demo mode the cleared screen goes straight to game state 2; otherwise it
                    // shows rank and result only when there is a result or a rank-up.
                    if (!((AppController) this).isUnityDemoMode()) {
                        computeResult();
                        if (!hasResult() && !canRankUp()) {
                            // Without result or rank-up, step 11 first passes through screen 8
                            // once, and any other step goes to game state 5.
                            if (getStepCount() == 11 && !bossDefeated) {
                                setState(8);
                                bossDefeated = true;
                                return;
                            }
                            game.replaceState(5);
                            return;
                        }
                        setState(7);
                        return;
                    }
                    game.replaceState(2);
                    return;
                }
                return;
            case 7:
                if (anyPressed(2113568)) {
                    // The rank climbs through every level the star sum reaches, up to 4. With rank
                    // -1, sum 7 and levelValues starting {3, 6, 9}, it ends at 1. The break then
                    // leads to setState(13).
                    int total = 0;
                    for (int j = 0; j < 3; j++) {
                        total += bestStars[j];
                    }
                    for (int k = rank + 1; k < 5 && levelValues[k] <= total; k++) {
                        rank = k;
                    }
                    if (getStepCount() == 11 && !bossDefeated) {
                        setState(8);
                        bossDefeated = true;
                        return;
                    }
                    break;
                }
                return;
            case 8:
                if (anyPressed(2113568)) {
                    break;
                }
                return;
            case 9: {
                boolean continueTimer;
                // Entering state 9 starts mode 0 at 500. At delta 80 a slide takes seven updates:
                // after six it is at 480 (or 20 counting down), and the seventh clamps it and sets
                // mode -1.
                if (timerMode == 1) {
                    if (timerValue + delta < 500L) {
                        timerValue += delta;
                    } else {
                        timerValue = 500L;
                        timerMode = -1;
                    }
                    continueTimer = true;
                } else if (timerMode == 0) {
                    if (timerValue - delta > 0L) {
                        timerValue -= delta;
                    } else {
                        timerValue = 0L;
                        timerMode = -1;
                    }
                    continueTimer = true;
                } else {
                    continueTimer = false;
                }
                if (!continueTimer) {
                    // Yes
                    if (pendingInput == 1) {
                        // Continuing counts the continue, clears game over, resets lives and
                        // counts the stage score down to 0 over about a second before play
                        // resumes.
                        continues++;
                        pendingInput = -1;
                        gameOver = false;
                        resetLives();
                        startScoreCount(0);
                        setState(1);
                    }
                    // No
                    if (pendingInput == 0) {
                        pendingInput = -1;
                        game.replaceState(2);
                    }
                }
                // A choice is taken only while none is pending; it starts the slide back (mode 1),
                // and the choice is applied once that timer stops.
                if (anyPressed(2097152) && pendingInput == -1) {
                    startTimer(1);
                    pendingInput = 1;
                }
                if (anyPressed(4194304) && pendingInput == -1) {
                    startTimer(1);
                    pendingInput = 0;
                    return;
                }
                return;
            }
            default:
                return;
        }
        // Reached only through the breaks in states 7 and 8.
        setState(13);
    }

    protected final void render(Graphics grx) {
        switch (state) {
            case 1:
                drawWorld(grx, true);
                return;
            case 5:
                drawResults(grx, false);
                return;
            case 6:
                drawResults(grx, true);
                return;
            // Rank and result screen: a rank-up box listing each newly reached level, and a result
            // box with the number.
            case 7: {
                game.drawMenuBackground(grx);
                char[][] title = new char[1][];
                title[0] = TextData.getString(131241);
                // top is the y below the title plus padding; drawText returns the height of the
                // soft-key text, which is subtracted from the space left.
                int top = game.drawTitle(grx, 0, title, 0, false, false) + padding;
                int available = 208 - top - drawText(grx, textChars, labelChars);
                boolean withDescriptions = true;
                int frameWidth = 176 - 2 * margin;
                int x = margin;
                TextData.getLanguageSuffix(TextData.getLanguage());
                char[][] rankHeader = MenuBase2.buildLines(getFontSmall(), TextData.getString(131242), frameWidth, null);
                char[][] resultHeader = MenuBase2.buildLines(getFontSmall(), TextData.getString(131243), frameWidth, null);
                int pass = 0;
                // Second pass drops the skill descriptions if everything does not fit
                while (pass <= 1) {
                    // First pass measures with descriptions. If the boxes do not fit, the second
                    // pass measures without them; if they still do not fit, the loop ends and
                    // nothing is drawn below the title.
                    int rankHeight = 0;
                    int resultHeight = 0;
                    int total = 0;
                    if (canRankUp()) {
                        // The rank box is 4 plus padding above and below its header, then for each
                        // new level its description (string k + 60), optionally its instructions
                        // (string k + 67) and one padding.
                        rankHeight = 4 + 2 * padding + measureLines(getFontSmall(), rankHeader, 0) + padding;
                        for (int i = 0; i < 3; i++) {
                            total += bestStars[i];
                        }
                        for (int k = rank + 1; k < 5 && levelValues[k] <= total; k++) {
                            char[][] descLines = MenuBase2.buildLines(getFontMain(), TextData.getString(k + 60), frameWidth, null);
                            int lineH = rankHeight + measureLines(getFontMain(), descLines, 0);
                            if (withDescriptions) {
                                char[][] instructionLines = MenuBase2.buildLines(getFontSmall(), TextData.getString(k + 67), frameWidth - 4, null);
                                lineH += measureLines(getFontSmall(), instructionLines, 0);
                            }
                            rankHeight = lineH + padding;
                        }
                    }
                    if (hasResult()) {
                        resultHeight = 4 + 2 * padding + measureLines(getFontSmall(), resultHeader, 0) + padding + getFontHud().getHeight();
                    }
                    if (rankHeight + padding + resultHeight > available) {
                        withDescriptions = false;
                        pass++;
                        continue;
                    }
                    // The leftover height is split into three equal gaps: above the frame, between
                    // the boxes and below. For example, available 150 with 90 used gives 20 each.
                    int gap = (available - (rankHeight + padding + resultHeight)) / 3;
                    int y = top + gap;
                    int frameBottom = y;
                    if (canRankUp()) {
                        // drawRoundFrame returns an offset that is added to y before the header
                        // text is placed.
                        int textY = y + game.drawRoundFrame(grx, x, y, frameWidth, rankHeight);
                        frameBottom += rankHeight;
                        textY += padding;
                        // x 88 is the centre of the 176-pixel-wide screen, and anchor 17 is
                        // HCENTER | TOP in MIDP Graphics.
                        y = drawLines(grx, getFontSmall(), rankHeader, 0, 88, textY, 17) + padding;
                        for (int k = rank + 1; k < 5 && levelValues[k] <= total; k++) {
                            char[][] descLines = MenuBase2.buildLines(getFontMain(), TextData.getString(k + 60), frameWidth, null);
                            int lineY = drawLines(grx, getFontMain(), descLines, 0, 88, y, 17);
                            if (withDescriptions) {
                                char[][] instructionLines = MenuBase2.buildLines(getFontSmall(), TextData.getString(k + 67), frameWidth - 4, null);
                                lineY = drawLines(grx, getFontSmall(), instructionLines, 0, 88, lineY, 17);
                            }
                            y = lineY + padding;
                        }
                    }
                    int resultY;
                    // Keeps the result box at least scaleHeight(4) below the rank frame.
                    if ((resultY = y + gap) < frameBottom + scaleHeight(4)) {
                        resultY = frameBottom + scaleHeight(4);
                    }
                    if (hasResult()) {
                        game.drawRoundFrame(grx, x, resultY, frameWidth, resultHeight);
                        resultY++;
                        int textY = resultY + padding;
                        int valueY = drawLines(grx, getFontSmall(), resultHeader, 0, 88, textY, 17);
                        getFontHud().drawString(grx, new StringBuffer().append("").append(result).toString(), 88, valueY, 17);
                        return;
                    }
                    break;
                }
                break;
            }
            case 8: {
                // Screen 8: a head text and a body text in one round frame, vertically centred in
                // the space between title and soft keys.
                int lineHeight = getFontSmall().getHeight();
                game.drawMenuBackground(grx);
                char[][] title = new char[1][];
                title[0] = TextData.getString(131245);
                int top = game.drawTitle(grx, 0, title, 0, false, false) + padding;
                int available = 208 - top - drawText(grx, textChars, labelChars);
                int frameWidth = 176 - 2 * margin;
                char[][] headLines = MenuBase2.buildLines(getFontSmall(), TextData.getString(131246), frameWidth - 4, null);
                // Height is the head lines, 2 for the frame border and padding above and below,
                // plus the body lines and two more paddings.
                int height = headLines.length * lineHeight + 2 + 2 * padding;
                char[][] bodyLines = MenuBase2.buildLines(getFontSmall(), TextData.getString(131247), frameWidth - 4, null);
                height += bodyLines.length * lineHeight + 2 * padding;
                int frameY = top + (available - height) / 2;
                game.drawRoundFrame(grx, margin, frameY, frameWidth, height);
                int textY = frameY + (1 + lineGap);
                for (int i = 0; i < headLines.length; i++) {
                    getFontMain().drawChars(grx, headLines[i], 88, textY, 17);
                    textY += lineHeight;
                }
                textY += 2 * padding;
                for (int i = 0; i < bodyLines.length; i++) {
                    getFontSmall().drawChars(grx, bodyLines[i], 88, textY, 17);
                    textY += lineHeight;
                }
                return;
            }
            case 9: {
                // The continue prompt draws the world without the play-only HUD extras, then
                // covers the bottom strip and draws the prompt over it.
                drawWorld(grx, false);
                int bottom = cameraYOffset + 168;
                grx.setColor(1578249);
                grx.fillRect(0, bottom, 176, 208 - bottom);
                game.drawTitle(grx, 0, null, 0, false, false);
                // The prompt slides in while the timer runs
                int yOffset = (int) (45 * timerValue) / 500;
                // The offset is 45 * timerValue / 500: 45 at 500, 22 at 250 and 0 at 0, so the
                // labels sit lowest when the slide starts.
                drawNamedText(grx, 0, yOffset, textChars, labelChars);
                int textWidth = 176 - 2 * margin;
                char[][] lines = MenuBase2.buildLines(getFontSmall(), TextData.getString(131244), textWidth, null);
                int framePad = 24 * 12 / 16;
                // The prompt panel is frame 9 of the first menu panel sheet, centred on (88, 104);
                // without that sheet a round frame fills the menu area instead.
                if (game.menuPanels[0] != null) {
                    int[] frameInfo = new int[4];
                    SpriteSheet panel;
                    (panel = game.menuPanels[0]).getFrameInfo(9, frameInfo);
                    panel.paintFrame(grx, 9, -1, 88 - frameInfo[2] / 2, 104 - frameInfo[3] / 2, 0);
                } else {
                    int menuX = game.cameraXOffset + margin;
                    int menuW = 180 - 2 * margin;
                    int menuY = game.cameraYOffset + framePad + padding;
                    int menuH = 168 - framePad - 2 * padding - game.getFooterHeight();
                    game.drawRoundFrame(grx, menuX, menuY, menuW, menuH);
                }
                for (int i = 0; i < lines.length; i++) {
                    getFontHud().drawChars(grx, lines[i], 88, 104, 3);
                }
                return;
            }
            default:
                break;
        }
    }

    /**
     * Draws the play view under a camera translation and a clip below the HUD strip, back to
     * front, then undoes the translation, blackens the side columns and draws the HUD and hints.
     */
    private final void drawWorld(Graphics grx, boolean withHud) {
        grx.setColor(0);
        grx.translate(cameraXOffset, cameraYOffset);
        // The clip starts at layoutRects[0] so the world never paints under the top HUD strip.
        grx.setClip(0, layoutRects[0], 180, 168 - layoutRects[0]);
        drawBackground(grx);
        drawSprites(grx, 2);
        for (int i = 0; i < 4; i++) {
            if (shooters[i].isActive()) {
                Hero shooter = shooters[i];
                int scrollX = game.getScrollX();
                // A shooter is hidden while data[20] is 1, 3, 5 or 7, which makes it blink;
                // negative, even or larger values keep it visible.
                if (shooter.data[20] < 0 || shooter.data[20] > 8 || (shooter.data[20] & 1) == 0) {
                    int x = (shooter.data[14] >> 12) - (scrollX >> 12);
                    int y = shooter.data[15] >> 12;
                    shooter.paint(grx, x, y, shooter.data[26] == 0 ? 0 : 4);
                    GameScreen world = GameActor.world;
                    // Button hint over the shooter during the tutorial
                    if (world.tutorialActive && !world.isCleared(11)) {
                        // The button hint is placed at element 2 of hint frame 4 offset by the
                        // shooter's position, and the key character is drawn bottom-centred
                        // (anchor 33) at the hint's matched frame.
                        world.hintAnims[4].advance();
                        world.resources[34].findElement(world.counters, 2, 2, 4);
                        world.counters[0] += x;
                        world.counters[1] += y;
                        world.hintAnims[4].paint(grx, world.counters[0], world.counters[1], 0);
                        world.tempRect = world.resources[34].matchFrame(world.tempRect, world.hintAnims[4].data[1], 3);
                        world.tempRect[0] += world.counters[0];
                        world.tempRect[1] += world.counters[1];
                        world.getFontBig().drawChars(grx, world.keyChars, 4, 1, world.tempRect[0], world.tempRect[1], 33);
                    }
                }
            }
        }
        if (isBossStage(stepCount)) {
            drawBoss(grx);
        }
        // Actors are drawn in two passes: data[24] equal to 1 draws only in the first pass, 0 only
        // in the second, and any other value in both.
        for (int i = 0; i < actorSlots; i++) {
            if (actors[i] != null && actors[i].isActive() && actors[i].data[24] != 0) {
                actors[i].paint(grx, getScrollX());
            }
        }
        for (int i = 0; i < actorSlots; i++) {
            if (actors[i] != null && actors[i].isActive() && actors[i].data[24] != 1) {
                actors[i].paint(grx, getScrollX());
            }
        }
        // During blinkTimer the player is drawn only on odd values, unless always visible.
        if (isAlwaysVisible() || blinkTimer <= 0 || blinkTimer % 2 >= 1) {
            int x = (posX >> 12) - (game.getScrollX() >> 12);
            int y = posY >> 12;
            sprite.paint(grx, x, y, facingRight ? 0 : 4);
        }
        for (int i = 0; i < 8; i++) {
            if (effects[i].isActive()) {
                WeaponActor effect = effects[i];
                int scrollX = game.getScrollX();
                int x = (effect.data[14] >> 12) - (scrollX >> 12);
                int y = effect.data[15] >> 12;
                // Effects still in their delay are skipped. Types 8 and up paint as animations;
                // lower types paint the model frame whose index is the type.
                if (effect.data[21] <= 0) {
                    if (effect.data[0] >= 8) {
                        effect.paint(grx, x, y, 0);
                    } else {
                        effect.getModel().paintFrame(grx, effect.data[0], -1, x, y, 0);
                    }
                }
            }
        }
        for (int i = 0; i < projectileCount; i++) {
            if (projectiles[i].isActive()) {
                projectiles[i].paint(grx);
            }
        }
        for (int i = 0; i < 40; i++) {
            Monster2 particle = particles[i];
            if (particle.isActive() && particle.data[21] <= 0) {
                particle.paint(grx, particle.data[14] - (GameActor.world.getScrollX() >> 12), particle.data[15] >> 12, particle.data[23] != 0 ? 4 : 0);
            }
        }
        drawSprites(grx, 3);
        // The respawn warning is shown for the first 500 ms of every second while respawnTimer
        // runs.
        if (respawnTimer >= 0 && respawnTimer % 1000 < 500) {
            drawWarning(grx);
        }
        // A message is steady for its first 12 frames, then shows two frames out of every four
        // until it ends after 24.
        if (isMessageShown() && (messageTimer <= 12 || messageTimer % 4 >= 2)) {
            messageFont.drawChars(grx, message, 90, 84, 1);
        }
        // Back in screen coordinates the clip is the whole 176 by 208 screen, and the columns left
        // and right of the 180-wide view are filled with colour 0.
        grx.translate(-cameraXOffset, -cameraYOffset);
        grx.setClip(0, 0, 176, 208);
        grx.setColor(0);
        int right = cameraXOffset + 180;
        grx.fillRect(right, 0, 176 - right, 208);
        grx.fillRect(0, 0, cameraXOffset, 208);

        SpriteSheet hud = resources[30];
        // Flags for items 13 (boss bar), 8 and 9 are forced on every frame, so these repaint even
        // without a value change.
        if (isBossStage(getStepCount())) {
            drawFlags |= 0x2000;
        }
        drawFlags |= 0x100;
        drawFlags |= 0x200;
        int flags = drawFlags;
        int shownScore;
        // In phase 1 the HUD shows the run score plus the running stage score; otherwise only the
        // stage score.
        if (getPhase() == 1) {
            shownScore = score + stageScore;
        } else {
            shownScore = stageScore;
        }
        int bossBar = -1;
        if (isBossStage(getStepCount())) {
            // Bars are scaled to 0..128: health 30 of 60 gives 64, and a boss at a quarter of its
            // energy gives 32. Outside boss steps the boss bar is -1 and is not drawn.
            bossBar = 128 * getCurrentEnergy() / getMaxEnergy();
        }
        int slot = currentSlot;
        int ammoCount = grenadeCount;
        int healthBar = 128 * health / maxHealth;
        int slotTime = slotTimers[currentSlot];
        // Each differing value sets its own bit, bit i for item i, and updates the cache. Items 5
        // and 10 are compared with constants, so after the first frame they no longer change.
        int changed = 0;
        // Lives are shown as one less than lifeCount, never below 0.
        int shownLives = Math.max(0, game.lifeCount - 1);
        if (hudCache[0] != shownLives) {
            hudCache[0] = shownLives;
            changed = 1;
        }
        if (hudCache[1] != healthBar) {
            hudCache[1] = healthBar;
            changed |= 2;
        }
        if (hudCache[2] != shownScore) {
            hudCache[2] = shownScore;
            changed |= 4;
        }
        if (hudCache[3] != slot) {
            hudCache[3] = slot;
            changed |= 8;
        }
        if (hudCache[4] != slotTime) {
            hudCache[4] = slotTime;
            changed |= 0x10;
        }
        if (hudCache[5] != 0) {
            hudCache[5] = 0;
            changed |= 0x20;
        }
        if (hudCache[6] != ammoCount) {
            hudCache[6] = ammoCount;
            changed |= 0x40;
        }
        if (hudCache[9] != foodCount) {
            hudCache[9] = foodCount;
            changed |= 0x200;
        }
        if (hudCache[10] != -1) {
            hudCache[10] = -1;
            changed |= 0x400;
        }
        if (hudCache[13] != bossBar) {
            hudCache[13] = bossBar;
            changed |= 0x2000;
        }
        // OR-ing keeps a pending -1 as -1, so a requested full redraw is not lost to partial
        // flags.
        drawFlags = flags | changed;
        hud.getFrameInfo(0, counters);
        // A full redraw fills both HUD strips with the background colour and paints the top strip
        // frame.
        if (drawFlags == -1) {
            grx.setColor(1578249);
            grx.fillRect(0, 0, 176, layoutRects[1]);
            int bottom = cameraYOffset + 168;
            grx.fillRect(0, bottom, 176, 208 - bottom);
        }
        if (drawFlags == -1) {
            hud.paintFrame(grx, 0, -1, layoutRects[6], layoutRects[7], 0);
        }
        // The four corner frames are painted on every pass, full or partial.
        hud.paintFrame(grx, 2, -1, 0, layoutRects[0] + cameraYOffset, 0);
        hud.paintFrame(grx, 3, -1, 176, layoutRects[0] + cameraYOffset, 0);
        hud.paintFrame(grx, 4, -1, 0, cameraYOffset + 168, 0);
        hud.paintFrame(grx, 5, -1, 176, cameraYOffset + 168, 0);
        // Items 11 and 12 are skipped. In partial mode an unchanged item is skipped too, except
        // the health item while low, so its warning keeps blinking.
        for (int i = 0; i < 14; i++) {
            int[] box = hudRects[i];
            int value = hudCache[i];
            boolean lowHealth = false;
            // Low health means a bar value below 50 of 128, about 39 percent.
            if (i == 1) {
                lowHealth = value < 50;
            }
            if (i != 11 && i != 12) {
                // Only changed parts are repainted unless a full redraw is pending
                if (drawFlags != -1) {
                    if ((drawFlags & 1 << i) == 0 && !lowHealth) {
                        continue;
                    }
                    pushClip(grx);
                    // Before repainting, the box is cleared to the background colour, except items
                    // 8 and 9, and then its own background frame is painted under the clip.
                    if (i != 8 && i != 9) {
                        grx.clipRect(box[0], box[1], box[2], box[3]);
                        grx.setColor(1578249);
                        grx.fillRect(box[0], box[1], box[2], box[3]);
                    }
                    if (box[6] >= 0) {
                        hud.paintFrame(grx, box[6], -1, box[4], box[5], 0);
                    }
                    popClip(grx);
                }
                String text;
                // The value is turned into digits for the items that draw text.
                int length = (text = new StringBuffer().append("").append(value).toString()).length();
                digitChars = text.toCharArray();
                switch (i) {
                    case 1: {
                        hud.paintFrame(grx, 8, -1, box[0], box[1], 0);
                        // The overlay frame 10 shows during frames 5 to 7 of every 8 while health
                        // is low and above 0.
                        if (value > 0 && lowHealth && frameCounter % 8 > 4) {
                            hud.paintFrame(grx, 10, -1, box[0], box[1], 0);
                        }
                        int[] bar = hudRects[14];
                        grx.setColor(1578249);
                        if (value < 128) {
                            // The right part of the bar is covered in proportion to missing
                            // health: width 64 at value 32 covers the rightmost 64 * 96 / 128 = 48
                            // pixels.
                            int empty = bar[2] * (128 - value) / 128;
                            grx.fillRect(bar[0] + bar[2] - empty, bar[1], empty, bar[3]);
                        }
                        continue;
                    }
                    case 2:
                        // The score is right-aligned at the box's right edge (anchor 24, TOP |
                        // RIGHT).
                        getFontBig().drawChars(grx, digitChars, 0, length, box[0] + box[2], box[1], 24);
                        continue;
                    case 3:
                        hud.paintFrame(grx, value + 13, -1, box[0], box[1], 0);
                        continue;
                    case 4:
                        // A slot timer of -1 is shown as a single infinity sign.
                        if (value == -1) {
                            length = 1;
                            digitChars[0] = '\u221e';
                        }
                        break;
                    case 5:
                        hud.paintFrame(grx, value + 11, -1, box[0], box[1], 0);
                        continue;
                    case 7:
                        // Frame 6 is painted when getBombState() is 0; otherwise the frame index
                        // is -1.
                        hud.paintFrame(grx, getBombState() == 0 ? 6 : -1, -1, box[0], box[1], 0);
                        continue;
                    case 8:
                        hud.paintFrame(grx, 19, -1, box[0], box[1], 0);
                        continue;
                    case 9:
                        getFontMain().drawChars(grx, digitChars, 0, length, RectUtil.centerX(box), box[1], 17);
                        continue;
                    case 10:
                        continue;
                    case 13:
                        // The boss bar is drawn only on boss steps (value >= 0), and its label
                        // only when it is narrower than the bar.
                        if (value >= 0) {
                            int labelWidth = getFontMain().measure(TextData.getString(131235));
                            hud.paintFrame(grx, 18, -1, box[0], box[1], 0);
                            int[] bar = hudRects[15];
                            int empty = bar[2] * (128 - value) / 128;
                            grx.fillRect(bar[0] + bar[2] - empty, bar[1], empty, bar[3]);
                            if (labelWidth < bar[2]) {
                                getFontMain().drawChars(grx, TextData.getString(131235), RectUtil.centerX(box), RectUtil.centerY(box), 3);
                            }
                        }
                        continue;
                    default:
                        break;
                }
                // Items without their own case draw their digits centred on the box's top edge.
                getFontMain().drawChars(grx, digitChars, 0, length, RectUtil.centerX(box), box[1], 17);
            }
        }
        // After the pass every item counts as drawn, so the next frame repaints only what changes.
        drawFlags = 0;
        if (withHud) {
            // Soft-key frame 20 is anchored at the bottom-right corner; the tutorial label, or the
            // slot-switch hint when a slot has been switched, goes at the bottom left.
            hud.paintFrame(grx, 20, -1, 176, 208, 0);
            if (game.tutorialActive) {
                getFontMain().drawChars(grx, TextData.getString(131251), 1, 208, 36);
            }
            if (state != 9 && switchCount > 0 && !game.tutorialActive) {
                int y = 208 - getFontSmall().getHeight();
                grx.setColor(16777215);
                getFontSmall().drawChars(grx, TextData.getString(131234), 1, y, 20);
            }
        }
        if (withHud) {
            drawText(grx, textChars, labelChars);
        }
        // Hints are drawn last, over the world and the HUD.
        drawHints(grx);
    }

    public final void showMessage(char[] msg, boolean endsArea) {
        // While a message is showing, a new one is ignored, so the first message keeps its full 24
        // frames.
        if (!isMessageShown()) {
            messageTimer = 1;
            message = msg;
            messageEndsArea = endsArea;
        }
    }

    public final boolean isMessageShown() {
        if (messageTimer > 0) {
            return true;
        }
        return false;
    }

    /**
     * Draws two rows of two counters, then an optional star line and the score. Cleared shows the
     * totals summed in setState(4) (e.g. totalPickupsTaken sums hitCount); otherwise it shows
     * this area's counts. Entering state 5 or 6 loads resources[32].
     */
    private void drawResults(Graphics grx, boolean cleared) {
        int smallHeight = getFontSmall().getHeight();
        int hudHeight = getFontHud().getHeight();
        game.drawMenuBackground(grx);
        char[][] title = new char[1][];
        if (cleared) {
            title[0] = TextData.getString(131238);
        } else {
            title[0] = TextData.getString(131239);
        }
        int top = game.drawTitle(grx, 0, title, 0, false, false);
        int available = 208 - top;
        available -= drawText(grx, textChars, labelChars);
        // The box spans from padding below the title to padding above the soft-key text.
        int boxY = top + padding;
        int boxHeight = available - 2 * padding;
        int rowHeight = hudHeight + lineGap;
        int starsRowHeight = cleared ? rowHeight : 0;
        int[] rescueIcon = new int[4];
        int[] eliteIcon = new int[4];
        int[] pickupIcon = new int[4];
        int[] spare = new int[4];
        int[] killIcon = new int[4];
        int rescueCell;
        // Cell heights come from the results and HUD icon frames plus padding; without those
        // sheets a small text line plus lineGap is used.
        if (resources[32] != null) {
            resources[32].getFrameInfo(3, rescueIcon);
            rescueCell = rescueIcon[3] + padding;
        } else {
            rescueCell = smallHeight + lineGap;
        }
        int eliteCell;
        if (resources[32] != null) {
            resources[32].getFrameInfo(1, eliteIcon);
            eliteCell = eliteIcon[3] + padding;
        } else {
            eliteCell = smallHeight + lineGap;
        }
        int pickupCell;
        if (resources[32] != null) {
            resources[32].getFrameInfo(0, pickupIcon);
            pickupCell = pickupIcon[3] + padding;
        } else {
            pickupCell = smallHeight + lineGap;
        }
        int extraHeight = 0;
        int killCell;
        if (resources[30] != null) {
            resources[30].getFrameInfo(14, killIcon);
            killCell = killIcon[3] + padding;
        } else {
            killCell = smallHeight + lineGap;
        }
        // Content is the score row, the star row when cleared, the taller cell of each of the two
        // rows, and 4 for the frame border.
        int contentHeight = rowHeight + starsRowHeight + (eliteCell > pickupCell ? eliteCell : pickupCell) + (rescueCell > killCell ? rescueCell : killCell);
        contentHeight += 4;
        // When content overflows the box, the height of string -1 wrapped to the box width is
        // added as an extra row.
        if (contentHeight > boxHeight) {
            int base = contentHeight;
            int textWidth = 176 - 2 * margin - spare[2];
            char[][] lines;
            if ((lines = MenuBase2.buildLines(getFontHud(), TextData.getString(-1), textWidth, null)).length * hudHeight > 0) {
                extraHeight = lines.length * hudHeight;
            } else {
                extraHeight = 0;
            }
            contentHeight = base + extraHeight;
        }
        int boxX = margin;
        int boxWidth = 176 - 2 * margin;
        int rows = 0;
        if (eliteCell != 0 || rescueCell != 0) {
            rows++;
        }
        if (pickupCell != 0 || killCell != 0) {
            rows++;
        }
        if (extraHeight != 0) {
            rows++;
        }
        int rowGap;
        // Spare height is shared per row but capped at 2 * padding; when capped, the box shrinks
        // to fit and is centred. With box 150, content 90, 2 rows and padding 4: 30 per row is
        // capped to 8, boxY moves down (150 - 90 - 16) / 2 = 22 and the box becomes 106 high.
        if ((rowGap = contentHeight > boxHeight ? 0 : (boxHeight - contentHeight) / rows) > 2 * padding) {
            rowGap = 2 * padding;
            boxY += (boxHeight - contentHeight - rows * rowGap) / 2;
            boxHeight = contentHeight + rows * rowGap;
        }
        // The grid is drawn inside a 2-pixel border: a line under each row, a divider between the
        // two cells of each row (the second only when the HUD sheet is loaded) and a line under
        // the star row.
        int innerX = boxX;
        int innerY = boxY;
        innerX += 2;
        innerY += 2;
        boxWidth -= 4;
        boxHeight -= 4;
        grx.setColor(11976694);
        int pickupRow = pickupCell + rowGap;
        int eliteRow = eliteCell + rowGap;
        int firstRow = pickupRow > eliteRow ? pickupRow : eliteRow;
        grx.drawLine(innerX, innerY + firstRow, innerX + boxWidth, innerY + firstRow);
        grx.drawLine(innerX + boxWidth / 2, innerY, innerX + boxWidth / 2, innerY + firstRow);
        int secondTop = innerY + firstRow;
        int rescueRow = rescueCell + rowGap;
        int killRow = killCell + rowGap;
        int secondRow = rescueRow > killRow ? rescueRow : killRow;
        grx.drawLine(innerX, secondTop + secondRow, innerX + boxWidth, secondTop + secondRow);
        if (resources[30] != null) {
            grx.drawLine(innerX + boxWidth / 2, secondTop, innerX + boxWidth / 2, secondTop + secondRow);
        }
        int thirdTop = secondTop + secondRow;
        game.drawRoundFrame(grx, boxX, boxY, boxWidth + 4, boxHeight + 4);
        grx.drawLine(innerX, thirdTop + starsRowHeight, innerX + boxWidth, thirdTop + starsRowHeight);
        int left = boxX + 2;
        int rowTop = boxY + 2;
        String timesSign = "x ";
        int topRowHeight = pickupRow > eliteRow ? pickupRow : eliteRow;
        // Each cell draws its icon left of centre and its number right-aligned at the cell's right
        // edge minus margin (anchor 10, VCENTER | RIGHT), with "x " drawn just before the number.
        resources[32].paintFrame(grx, 0, -1, left + pickupIcon[0] + margin, rowTop + pickupIcon[1] + (topRowHeight - pickupIcon[3]) / 2, 0);
        int numberX = left + boxWidth / 2 - margin;
        int numberY = rowTop + topRowHeight / 2;
        // The cleared screen shows run totals; the area screen shows this area's counters.
        String value = padNumber("", cleared ? totalPickupsTaken : hitCount, 2);
        getFontHud().drawString(grx, value, numberX, numberY, 10);
        int signX = numberX - getFontHud().measure(value.toCharArray());
        getFontSmall().drawString(grx, timesSign, signX, numberY, 10);
        resources[32].paintFrame(grx, 1, -1, left + eliteIcon[0] + boxWidth / 2 + margin, rowTop + eliteIcon[1] + (topRowHeight - eliteIcon[3]) / 2, 0);
        numberX = left + boxWidth - margin;
        numberY = rowTop + topRowHeight / 2;
        value = padNumber("", cleared ? totalEliteKills : eliteKills, 2);
        getFontHud().drawString(grx, value, numberX, numberY, 10);
        signX = numberX - getFontHud().measure(value.toCharArray());
        getFontSmall().drawString(grx, timesSign, signX, numberY, 10);
        int rowY = rowTop + topRowHeight;
        if (resources[30] != null) {
            int rowH = rescueRow > killRow ? rescueRow : killRow;
            resources[32].paintFrame(grx, 3, -1, left + rescueIcon[0] + margin, rowY + rescueIcon[1] + (rowH - rescueIcon[3]) / 2, 0);
            int rescueX = left + boxWidth / 2 - margin;
            int rescueY = rowY + rowH / 2;
            value = padNumber("", cleared ? totalRescues : foodCount, 2);
            getFontHud().drawString(grx, value, rescueX, rescueY, 10);
            signX = rescueX - getFontHud().measure(value.toCharArray());
            getFontSmall().drawString(grx, timesSign, signX, rescueY, 10);
            resources[30].paintFrame(grx, 14, -1, left + boxWidth / 2 + margin, rowY + (rowH - killIcon[3]) / 2, 0);
            int killX = left + boxWidth - margin;
            int killY = rowY + rowH / 2;
            // The kill cell shows missedCount for the area, which setState(4) adds to
            // totalEnemyKills for the cleared screen.
            value = padNumber("", cleared ? totalEnemyKills : missedCount, 2);
            getFontHud().drawString(grx, value, killX, killY, 10);
            signX = killX - getFontHud().measure(value.toCharArray());
            getFontSmall().drawString(grx, timesSign, signX, killY, 10);
            rowY += rowH;
        }
        int scoreY;
        if (cleared) {
            getFontMain().drawChars(grx, TextData.getString(131249), left + margin, rowY + starsRowHeight / 2, 6);
            game.paintStars(grx, this.stars, left + boxWidth - margin, rowY + starsRowHeight / 2, 10);
            scoreY = rowY + (starsRowHeight + lineGap);
        } else {
            scoreY = rowY + lineGap;
        }
        getFontMain().drawChars(grx, TextData.getString(131248), left + margin, scoreY + rowHeight / 2, 6);
        int shown;
        // Cleared shows the run score with the bonuses added in setState(6); the area screen shows
        // stageScore with the rescue bonus from setState(5).
        if (cleared) {
            shown = score;
        } else {
            shown = stageScore;
        }
        getFontHud().drawChars(grx, new StringBuffer().append("").append(shown).toString().toCharArray(), left + boxWidth - margin, scoreY + rowHeight / 2, 10);
        grx.setClip(0, 0, 176, 208);
    }

    /**
     * Left-pads the value with zeros to two digits and prepends the prefix.
     */
    private static String padNumber(String prefix, int v, int digits) {
        String s;
        // The value is padded to two characters whatever digits is: 7 gives "07" and 123 stays
        // "123".
        for (int length = (s = new StringBuffer().append("").append(v).toString()).length(); length < 2; length++) {
            s = new StringBuffer().append('0').append(s).toString();
        }
        return new StringBuffer().append(prefix).append(s).toString();
    }

    /**
     * Mode 0 starts from 500 and counts down, mode 1 starts from 0 and counts up; any other mode
     * keeps the current value.
     */
    private void startTimer(int timerMode) {
        this.timerMode = timerMode;
        if (timerMode == 0) {
            timerValue = 500L;
        }
        if (timerMode == 1) {
            timerValue = 0L;
        }
    }

    /**
     * Forces the next HUD pass to redraw the strips, frames and every item.
     */
    public final void resetDrawCache(int i) {
        drawFlags = -1;
    }

    /**
     * The array's runtime type must be assignable to ScratchBuffer[], or the cast throws. Each
     * element is released and every entry nulled, even the empty ones.
     */
    private static void dispose(Object[] objs) {
        ScratchBuffer[] buffers;
        if ((buffers = (ScratchBuffer[]) objs) != null) {
            for (int i = 0; i < buffers.length; i++) {
                if (buffers[i] != null) {
                    buffers[i].release();
                }
                buffers[i] = null;
            }
        }
    }

    static void dispose(Object o) {
        if (o != null) {
            ((ScratchBuffer) o).release();
        }
    }

    /**
     * Releases every per-area object and drops its reference. resources stays unless all is true,
     * so sheets such as the HUD carry over to the next area.
     */
    final void unloadAll(boolean all) {
        SpriteSheet.clearCache();
        dispose(tracks);
        tracks = null;
        dispose(actors);
        actors = null;
        columnData = null;
        spriteData = null;
        trackScript = null;
        dispose(projectiles);
        projectiles = null;
        dispose(particles);
        particles = null;
        dispose(shooters);
        shooters = null;
        dispose(effects);
        effects = null;
        dispose(((Character) this).sprites);
        ((Character) this).sprites = null;
        dispose(bossGuns);
        bossGuns = null;
        dispose(bossShots);
        bossShots = null;
        dispose(bossEffects);
        bossEffects = null;
        dispose(sprite);
        sprite = null;
        if (all) {
            dispose(resources);
        }
    }

    /**
     * keepPlayer chooses state 2, which keeps the player's run and refills health and weapons,
     * over state 0, which may reset stats.
     */
    protected final void restartStage(boolean keepPlayer) {
        prepareStart();
        setState(keepPlayer ? 2 : 0);
    }

    /**
     * Re-runs the current state's entry actions; for state 1 this means a full HUD redraw.
     */
    protected final void resumeState() {
        setState(state);
    }

    private void setState(int newState) {
        this.state = newState;
        switch (newState) {
            case 0:
            case 2: {
                messageTimer = 0;
                // If the HUD font is the same object as the small font, messages use the main
                // font.
                if (game.getFontHud() == game.getFontSmall()) {
                    messageFont = game.getFontMain();
                } else {
                    messageFont = game.getFontHud();
                }
                // Show the stage number before starting the level.
                if (getStepCount() % 4 == 0) {
                    if (game.tutorialActive) {
                        showMessage(TextData.getString(131250), false);
                    } else if (getPhase() == 1) {
                        showStageNumber();
                    }
                }
                // A restart into state 2 refills health, slot timer and grenades; a first start
                // resets stats when the frame remainder is 0 and always resets the player.
                if (started && newState == 2) {
                    currentSlot = checkSwitch();
                    health = maxHealth;
                    damageTaken = 0;
                    slotTimers[currentSlot] = PlayerStats.initialTimer(currentSlot);
                    grenadeCount = pickupAmounts[6];
                } else {
                    started = true;
                    if (getFrameRemainder() == 0) {
                        resetStats();
                        initPlayerSlots();
                    }
                    resetPlayer();
                }
                // Restore the player state saved at the end of the previous area
                // (none yet when Continue resumes a step after a restart: the fresh player stays)
                if (getPhase() == 1 && getFrameRemainder() != 0 && savedState[5] > 0) {
                    lifeCount = savedState[5];
                    currentSlot = savedState[6];
                    grenadeCount = savedState[8];
                    for (int i = 0; i < 5; i++) {
                        slotTimers[i] = savedState[i];
                        if (i != 0 && slotTimers[i] > 0) {
                            // Every slot other than 0 that still has time counts as a switch,
                            // which enables the switch hint in the HUD.
                            switchCount++;
                        }
                    }
                }
                startLevel(getFrameIndex(), getFrameRemainder(), false);
                // The level starts at scroll 0, so the ring back buffer is painted from column 0.
                redrawAll(true);
                resetPosition();
                // Without tutorialEnabled, step 0 skips the tutorial.
                if (!tutorialEnabled && getStepCount() == 0) {
                    endTutorial();
                }
                // State 3 immediately sets state 1, so play begins within this call.
                setState(3);
                return;
            }
            case 1:
                // Entering play asks for a full HUD redraw and clears both soft-key labels.
                drawFlags = -1;
                labelChars = null;
                textChars = null;
                return;
            case 3:
                setState(1);
                return;
            case 4:
                if (getPhase() == 1) {
                    // In phase 1 the area's counters are added to the run totals before the step
                    // moves on.
                    score = score + stageScore;
                    totalEnemies += enemyHits;
                    totalEnemyKills += missedCount;
                    totalPrisoners += timesUsed;
                    totalRescues += foodCount;
                    totalPickups += enemyKills;
                    totalPickupsTaken += hitCount;
                    totalElites += bossKills;
                    totalEliteKills += eliteKills;
                    if (isNewArea(getStepCount())) {
                        // After the last step the run is over, so currentStep returns to -1.
                        if (currentStep >= 11) {
                            currentStep = -1;
                        } else {
                            currentStep = nextStep(currentStep);
                            if (currentStep != -1 && currentStep > maxStep) {
                                maxStep = currentStep;
                            }
                        }
                        // Weighted percentage of the four stage statistics
                        int rating;
                        // Rescues 3 of 4 give 75 * 30, kills 10 of 20 give 50 * 20, no pickups
                        // give 100 * 30 and elites 1 of 1 give 100 * 20; 8250 / 100 = 82, so 4
                        // stars. A rating above 100 leaves stars unchanged.
                        if ((rating = ((totalPrisoners == 0 ? 100 : totalRescues * 100 / totalPrisoners) * 30
                                + (totalEnemies == 0 ? 100 : totalEnemyKills * 100 / totalEnemies) * 20
                                + (totalPickups == 0 ? 100 : totalPickupsTaken * 100 / totalPickups) * 30
                                + (totalElites == 0 ? 100 : totalEliteKills * 100 / totalElites) * 20) / 100) <= 60) {
                            stars = 1;
                        } else if (rating <= 70) {
                            stars = 2;
                        } else if (rating <= 80) {
                            stars = 3;
                        } else if (rating <= 90) {
                            stars = 4;
                        } else if (rating <= 100) {
                            stars = 5;
                        }
                        // bestStars keeps the best rating per frame index, so a worse clear never
                        // lowers it.
                        if (stars > bestStars[getFrameIndex()]) {
                            bestStars[getFrameIndex()] = stars;
                        }
                        saveSlot(-1);
                        // Dropping the back buffer makes code 23 create it again for the next
                        // area.
                        backBuffer = null;
                        gfx = null;
                        setState(6);
                        return;
                    }
                    // Within an area the step simply advances. A -1 from nextStep means no later
                    // step and is clamped to 11.
                    if (stepCount < 11) {
                        // Within an area the step advances; in phase 1 currentStep and maxStep
                        // follow it.
                        stepCount = nextStep(stepCount);
                        if (stepCount == -1) {
                            stepCount = 11;
                        } else if (getPhase() == 1) {
                            currentStep = stepCount;
                            if (stepCount > maxStep) {
                                maxStep = stepCount;
                            }
                        }
                    }
                    saveSlot(-1);
                    // Per-area objects are freed but sheets kept; a boss step goes to game state
                    // 10, any other to 11.
                    unloadAll(false);
                    if (isBossStage(getStepCount())) {
                        backBuffer = null;
                        gfx = null;
                        game.replaceState(10);
                        return;
                    }
                    game.replaceState(11);
                    return;
                }
                backBuffer = null;
                gfx = null;
                setState(5);
                return;
            case 5:
                // Both results states load the results icons once and stop all sounds; slot 8 is
                // loaded first when it has a path.
                if (resources[32] == null) {
                    resources[32] = SpriteSheet.loadSheet("/results.uspac", "/results01icons.png");
                }
                if (soundPaths[8] != "") {
                    loadSlot(soundPaths[8], mimeType(8), 8);
                }
                stopAll();
                // The area screen adds 10000 per rescue in the run so far to stageScore.
                stageScore += totalRescues * 10000;
                textChars = getCancelLabel();
                labelChars = null;
                return;
            case 6: {
                if (resources[32] == null) {
                    resources[32] = SpriteSheet.loadSheet("/results.uspac", "/results01icons.png");
                }
                if (soundPaths[8] != "") {
                    loadSlot(soundPaths[8], mimeType(8), 8);
                }
                stopAll();
                int total = score;
                if (perfectBonus) {
                    total += 100000;
                }
                // Score 50000 with the perfect bonus and 3 rescues becomes 50000 + 100000 + 30000
                // = 180000.
                score = total + totalRescues * 10000;
                textChars = getCancelLabel();
                labelChars = null;
                return;
            }
            case 7:
            case 8:
                textChars = getCancelLabel();
                labelChars = null;
                return;
            case 9:
                // The prompt slides in from offset 45 to 0 as mode 0 counts down from 500.
                startTimer(0);
                textChars = getCancelLabel();
                labelChars = getOkLabel();
                return;
            case 10:
            case 12:
                textChars = getCancelLabel();
                labelChars = null;
                return;
            case 11:
                // Screen 11 computes the result on entry.
                computeResult();
                textChars = getCancelLabel();
                labelChars = null;
                return;
            case 13:
                // Without a result the run goes to stage 5. In community mode it either stores the
                // rank and moves on when online play was skipped, or starts a scene with the result;
                // otherwise the result is submitted.
                if (!((AppController) this).isUnityDemoMode()) {
                    if (hasResult()) {
                        if (isCommunityMode()) {
                            if (onlineSkipped) {
                                savedRank = result;
                                saveSlot(-1);
                                game.replaceState(5);
                                return;
                            }
                            startScene(getMessage(), result);
                            game.replaceState(3);
                            return;
                        }
                        submitResult(result);
                        game.replaceState(3);
                        return;
                    }
                    game.replaceState(5);
                    return;
                }
                game.replaceState(2);
                break;
            default:
                break;
        }
    }

    protected final void requestRedraw(boolean b) {
        // Results, rank and routing states ignore this; elsewhere the HUD is fully redrawn and
        // game state 8 is pushed.
        if (state != 5 && state != 6 && state != 7 && state != 13 && state != 10 && state != 11 && state != 12) {
            drawFlags = -1;
            game.pushState(8);
        }
    }

    /**
     * Reads a little-endian signed 16-bit value.
     */
    private static int readShort(DataInputStream r) throws IOException {
        // Low byte first: bytes 0x34, 0x12 give 0x1234, and 0xFF, 0xFF give -1 through the short
        // cast. A -1 from read makes the OR negative and raises EOFException.
        int ch1 = r.read();
        int ch2 = r.read();
        if ((ch1 | ch2) < 0) {
            throw new EOFException();
        }
        return (short) (((ch2 & 0xff) << 8) + ch1);
    }

    /**
     * Reads a little-endian 32-bit value.
     */
    private static int readInt(DataInputStream r) throws IOException {
        // Low byte first: bytes 1, 0, 0, 0 give 1.
        int ch1 = r.read();
        int ch2 = r.read();
        int ch3 = r.read();
        int ch4 = r.read();

        if ((ch1 | ch2 | ch3 | ch4) < 0) {
            throw new EOFException();
        }
        return ((ch4 & 0xff) << 24) + ((ch3 & 0xff) << 16) + ((ch2 & 0xff) << 8) + (ch1 & 0xff);
    }

    /**
     * Steps 0 to 15 map to "/map" plus area and step within the area: step 5 is area 1, step 1, so
     * "/map11". Other steps give a null path.
     */
    private final boolean loadMap(int step) {
        String path;
        if (step == 0) {
            path = "/map00";
        } else if (step == 1) {
            path = "/map01";
        } else if (step == 2) {
            path = "/map02";
        } else if (step == 3) {
            path = "/map03";
        } else if (step == 4) {
            path = "/map10";
        } else if (step == 5) {
            path = "/map11";
        } else if (step == 6) {
            path = "/map12";
        } else if (step == 7) {
            path = "/map13";
        } else if (step == 8) {
            path = "/map20";
        } else if (step == 9) {
            path = "/map21";
        } else if (step == 10) {
            path = "/map22";
        } else if (step == 11) {
            path = "/map23";
        } else if (step == 12) {
            path = "/map30";
        } else if (step == 13) {
            path = "/map31";
        } else if (step == 14) {
            path = "/map32";
        } else if (step == 15) {
            path = "/map33";
        } else {
            path = null;
        }
        spriteOffsets = null;
        try {
            byte[] heightBytes = null;
            DataInputStream stream = ResourceUtil.openResource(path);
            try {
                // Five header bytes choose which sections follow; a section whose flag is 1 is
                // absent from the file.
                fgMode = stream.read();
                bgMode = stream.read();
                layerFlag = stream.read();
                skipSpawns = stream.read();
                skipTriggers = stream.read();
                mapWidth = readInt(stream);
                mapHeight = readInt(stream);
                if (fgMode != 1) {
                    // Each tile is four bytes forming two little-endian halves, low half first:
                    // bytes 01 00 02 00 give 0x00020001.
                    byte[] raw = new byte[mapWidth * mapHeight << 2];
                    stream.read(raw);
                    tileWords = new int[mapWidth * mapHeight];
                    int offset = 0;
                    int index = 0;
                    while (index < tileWords.length) {
                        tileWords[index] = (raw[offset] & 0xff) + ((raw[offset + 1] & 0xff) << 8);
                        tileWords[index] |= (raw[offset + 2] & 0xff) + ((raw[offset + 3] & 0xff) << 8) << 16;
                        index++;
                        offset += 4;
                    }
                }
                // A count of attribute bytes follows, then a count of 16-bit column starts.
                int attributeCount = readInt(stream);
                tileBytes = null;
                tileBytes = new byte[attributeCount];
                stream.read(tileBytes, 0, attributeCount);
                int paletteCount = readInt(stream);
                columnStarts = new short[paletteCount];
                for (int i = 0; i < paletteCount; i++) {
                    columnStarts[i] = (short) readShort(stream);
                }
                viewOffset = 0;
                windowWidth = 100;
                windowRows = mapHeight << 2;
                // The column window is 100 columns wide and mapHeight * 4 rows high, and is filled
                // from column 0 at once.
                columnBytes = new byte[windowRows * windowWidth];
                updateColumns(0, true);
                // Column heights, two bytes per column, are read here but decoded only after the
                // stream is closed.
                if (bgMode != 1) {
                    heightBytes = new byte[mapWidth << 1];
                    stream.read(heightBytes);
                }
                if (layerFlag != 1) {
                    // Each skipped record is eight 16-bit values.
                    int unusedRecordCount = readShort(stream);
                    // These records are skipped
                    for (int i = 0; i < unusedRecordCount; i++) {
                        readShort(stream);
                        readShort(stream);
                        readShort(stream);
                        readShort(stream);
                        readShort(stream);
                        readShort(stream);
                        readShort(stream);
                        readShort(stream);
                    }
                    // Each object takes five 16-bit values, six in area 3. Positions are scaled by
                    // 12/16 (160 becomes 120), and the fifth value is shifted left by 8.
                    spriteSlots = objectCount = readShort(stream);
                    sprites = new AnimatedSprite[objectCount];
                    spriteData = new int[objectCount << 3];
                    int frameCount = 0;
                    for (int i = 0; i < objectCount; i++) {
                        int base = i << 3;
                        spriteData[base] = 1;
                        spriteData[base + 1] = 0;
                        spriteData[base + 2] = readShort(stream);
                        spriteData[base + 3] = readShort(stream) * 12 / 16;
                        spriteData[base + 4] = readShort(stream) * 12 / 16;
                        spriteData[base + 5] = readShort(stream);
                        spriteData[base + 6] = readShort(stream) << 8;
                        if (step / 4 == 3) {
                            readShort(stream);
                        }
                        // frameCount ends as the highest object frame plus 1, and spriteOffsets
                        // gets four ints per frame, two extra frames on step 0.
                        frameCount = Math.max(frameCount, spriteData[base + 2] + 1);
                    }
                    if (getStepCount() == 0) {
                        spriteOffsets = new int[4 * (frameCount + 2)];
                    } else {
                        spriteOffsets = new int[frameCount * 4];
                    }
                    // Binding here covers a map object sheet that is already loaded; otherwise
                    // code 24 binds after loading it.
                    if (resources[29] != null) {
                        bindObjectRects();
                    }
                }
                if (skipSpawns != 1) {
                    trackCount = readInt(stream);
                    tracks = new SpawnPoint[trackCount];
                    for (int i = 0; i < trackCount; i++) {
                        int id = readInt(stream);
                        int x = readInt(stream);
                        int y = readInt(stream);
                        int kind = stream.readUnsignedByte();
                        int range = stream.readUnsignedByte();
                        int behavior = stream.readUnsignedByte();
                        int strength = stream.readUnsignedByte();
                        int delay = stream.readUnsignedByte();
                        int pathLength = stream.readUnsignedByte();
                        int spawnX;
                        // Spawn x becomes fixed point: with x 0 and frame index not 2, (0 + 4096)
                        // * 12 / 16 = 3072, and 4096 * 3072 / 256 = 49152. Frame index 2 adds 8192
                        // instead of 4096.
                        if (getFrameIndex() == 2) {
                            spawnX = (int) (4096L * ((x + 8192) * 12 / 16) / 256L);
                        } else {
                            spawnX = (int) (4096L * ((x + 4096) * 12 / 16) / 256L);
                        }
                        int spawnY = y * 4096 * 12 / 16;
                        tracks[i] = new SpawnPoint(pathLength);
                        ScratchBuffer spawn = tracks[i];
                        // 255 marks a spawn without a strength limit
                        boolean unlimited = strength == 255;
                        spawn.data[0] = 0;
                        spawn.data[1] = id;
                        spawn.data[2] = spawnX;
                        spawn.data[3] = spawnY;
                        spawn.data[4] = kind;
                        // The activation range ends range * 4 pixels right of the spawn, in fixed
                        // point; range 10 adds 40 pixels.
                        spawn.data[5] = spawn.data[2] + ((range << 2) << 12);
                        spawn.data[6] = behavior;
                        // Strength 255 becomes 1275, with 637 in data[8]; other values go into
                        // both unchanged.
                        spawn.data[7] = unlimited ? 1275 : strength;
                        spawn.data[8] = unlimited ? spawn.data[7] / 2 : spawn.data[7];
                        spawn.data[9] = delay;
                        spawn.data[10] = 1;
                        spawn.data[11] = pathLength;
                        // Each path point is six unsigned bytes stored in the path array at k * 6.
                        for (int j = 0; j < pathLength; j++) {
                            short p0 = (short) stream.readUnsignedByte();
                            short p1 = (short) stream.readUnsignedByte();
                            short p2 = (short) stream.readUnsignedByte();
                            short p3 = (short) stream.readUnsignedByte();
                            short p4 = (short) stream.readUnsignedByte();
                            short p5 = (short) stream.readUnsignedByte();
                            SpawnPoint point = tracks[i];
                            byte k = (byte) j;
                            point.getPath()[k * 6] = p0;
                            point.getPath()[k * 6 + 1] = p1;
                            point.getPath()[k * 6 + 2] = p2;
                            point.getPath()[k * 6 + 3] = p3;
                            point.getPath()[k * 6 + 4] = p4;
                            point.getPath()[k * 6 + 5] = p5;
                        }
                    }
                    if (skipTriggers != 1) {
                        trackIndex = 0;
                        resetState();
                        // Each trigger holds five values. The first read goes to [base + 1] with
                        // 16 added (32 on frame index 2), the same shift as the 4096 (8192) added
                        // to spawn x before its division by 256.
                        trackLimit = readShort(stream);
                        trackScript = new int[trackLimit * 5];
                        for (int i = 0; i < trackLimit; i++) {
                            int base = i * 5;
                            if (getFrameIndex() == 2) {
                                trackScript[base + 1] = 32 + readShort(stream);
                            } else {
                                trackScript[base + 1] = 16 + readShort(stream);
                            }
                            trackScript[base] = readShort(stream);
                            trackScript[base + 2] = readShort(stream);
                            trackScript[base + 3] = readShort(stream);
                            trackScript[base + 4] = readShort(stream);
                        }
                    }
                    // Fifteen map values are read into indices 0 to 14, the last one plus 1, and
                    // index 16 is set to 5.
                    setMapValue(0, readShort(stream));
                    setMapValue(1, readShort(stream));
                    setMapValue(2, readShort(stream));
                    setMapValue(3, readShort(stream));
                    setMapValue(4, readShort(stream));
                    setMapValue(5, readShort(stream));
                    setMapValue(6, readShort(stream));
                    setMapValue(7, readShort(stream));
                    setMapValue(8, readShort(stream));
                    setMapValue(9, readShort(stream));
                    setMapValue(10, readShort(stream));
                    setMapValue(11, readShort(stream));
                    setMapValue(12, readShort(stream));
                    setMapValue(13, readShort(stream));
                    setMapValue(14, readShort(stream) + 1);
                    setMapValue(16, 5);
                }
            } finally {
                stream.close();
            }
            if (columnData != null) {
                columnData = null;
            }
            if (bgMode != 1) {
                columnData = new short[mapWidth];
                int i = 0;
                int offset = 0;
                while (i < mapWidth) {
                    // Two bytes per column, low byte first.
                    columnData[i] = (short) (heightBytes[offset] & 0xff);
                    columnData[i] |= (short) (heightBytes[offset + 1] & 0xff) << 8;
                    i++;
                    offset += 2;
                }
            }
        } catch (Exception e) {
        }
        return true;
    }

    /**
     * The last step of each area is the boss step: 3, 7, 11 and 15.
     */
    public final boolean isBossStage(int step) {
        if (step % 4 == 3) {
            return true;
        }
        return false;
    }

    /**
     * Copies each object frame's rect from the map object sheet. It needs both spriteOffsets from
     * loadMap and resources[29], and both callers run it after their own part.
     */
    private void bindObjectRects() {
        if (spriteOffsets != null && resources[29] != null) {
            for (int i = 0; i < game.spriteOffsets.length / 4; i++) {
                SpriteSheet sheet = game.resources[29];
                // For each object frame i the anchor item's frame gives x, y, width and height,
                // stored at i * 4.
                int frame = sheet.getAnchorItem(i, 0, 0);
                resources[29].getFrameInfo(frame, counters);
                game.spriteOffsets[i << 2] = counters[0];
                game.spriteOffsets[(i << 2) + 1] = counters[1];
                game.spriteOffsets[(i << 2) + 2] = counters[2];
                game.spriteOffsets[(i << 2) + 3] = counters[3];
            }
        }
    }

    /**
     * Slots 0 to 8 are MIDI and 9 and up are WAV; negative slots give null.
     */
    static String mimeType(int i) {
        if (i >= 0 && i < 1) {
            return "audio/midi";
        }
        if (i >= 1 && i < 2) {
            return "audio/midi";
        }
        if (i >= 2 && i < 9) {
            return "audio/midi";
        }
        if (i >= 9) {
            return "audio/x-wav";
        }
        return null;
    }

    public final void playBgm() {
        // Slot 2 is the default; a boss step uses slot 6 and otherwise the frame index picks 3, 4
        // or 5, each only when its path is set. Nothing plays unless the chosen slot is loaded.
        bgmSlot = -1;
        if (soundPaths[2] != "") {
            bgmSlot = 2;
        }
        if (isBossStage(getStepCount()) && soundPaths[6] != "") {
            bgmSlot = 6;
        } else if (getFrameIndex() == 1 && soundPaths[3] != "") {
            bgmSlot = 3;
        } else if (getFrameIndex() == 2 && soundPaths[4] != "") {
            bgmSlot = 4;
        } else if (getFrameIndex() == -1 && soundPaths[5] != "") {
            bgmSlot = 5;
        }
        if (bgmSlot != -1 && hasSlot(bgmSlot)) {
            stopAll();
            startSlot(bgmSlot, 0);
        }
    }

    public final void playSound(int key) {
        if (hasFlag(1)) {
            char[] suffix;
            // Without a language suffix the language counts as English.
            String language = (suffix = TextData.getLanguageSuffix(TextData.getLanguage())) != null ? new String(suffix) : "en";
            boolean isEnglish = language.compareTo("EN") == 0 || language.compareTo("en") == 0
                    || language.compareTo("En") == 0;
            // Non-English play never plays key 19 and treats keys 20 to 24 as missing.
            if (!isEnglish && key == 19) {
                return;
            }
            // Fall back to related sounds where one is missing
            if (soundPaths[key] == "" || (!isEnglish && key >= 20 && key <= 24)) {
                if ((key == 16 || key == 15 || key == 17) && soundPaths[14] != "") {
                    key = 14;
                } else if (key >= 20 && key <= 24 && soundPaths[9] != "") {
                    key = 9;
                } else if ((key == 11 || key == 12) && soundPaths[10] != "") {
                    key = 10;
                } else if (key == 28 && soundPaths[28] == "") {
                    key = 27;
                }
            }
            // The key is recorded and loaded even when the 300 ms limit then skips it; key 7 stops
            // every other sound before it starts.
            if (soundPaths[key] != "") {
                lastSound = key;
                if (!hasSlot(key)) {
                    loadSlot(soundPaths[key], mimeType(key), key);
                }
                if (System.currentTimeMillis() - lastSoundTime < 300L) {
                    return;
                }
                if (key == 7) {
                    stopAll();
                }
                lastSoundTime = System.currentTimeMillis();
                startSlot(key, 1);
            }
        }
    }

    public final void stopSounds() {
        if (soundPaths[7] != "" && lastSound == 7) {
            if (lastSound >= 0) {
                super.stop(lastSound, true);
                lastSound = -1;
            }
        }
        // Key 7 is stopped only if it was the last sound; the background music slot is stopped if
        // any.
        if (bgmSlot >= 0) {
            super.stop(bgmSlot, true);
        }
        bgmSlot = -1;
    }

    public final boolean isCleared(int i) {
        if (clearedHints[i] == 1) {
            return true;
        }
        return false;
    }

    /**
     * Shows the given hint for the given time; a negative time schedules
     * it to be shown after a pause instead.
     */
    public final void showHint(int hint, int time) {
        // Hints exist only during the tutorial steps. Hint -1 cuts every cooldown, and the bits
        // drop on the next update.
        if (tutorialActive || hintsActive) {
            if (hint != -1) {
                int bit = 1 << hint;
                if (time >= 0) {
                    hintMask |= bit;
                    hintAnims[hint].moveTo(hintAnims[hint].data[4], 1, 0, true);
                    hintTimes[hint] = time;
                    return;
                }
                // A negative time is stored as its positive value for the delayed showing.
                pendingHint = hint;
                pendingHintTime = -time;
                // The hint is shown after 1000 ms; the scene stays frozen until updateGame
                // resumes it.
                hintDelay = 1000;
                setRepeatTime(-1L);
                freeze();
                return;
            }
            // Hint -1 sets every running time to 0.
            for (int i = 0; i < 12; i++) {
                if (hintTimes[i] > 0) {
                    hintTimes[i] = 0;
                }
            }
        }
    }

    /**
     * Hint -1 asks whether no hint is shown at all.
     */
    public final boolean isHintShown(int i) {
        // i = -1 is true when hintMask is 0; any other i tests that hint's bit.
        if (i == -1) {
            if (hintMask == 0) {
                return true;
            }
            return false;
        }
        if ((hintMask & 1 << i) != 0) {
            return true;
        }
        return false;
    }

    public final void cycleBlink() {
        if (blinkOn) {
            // The previous object gets the frame two below its stored frame, and the next one, up
            // to entry 5, two above.
            if (blinkIndex >= 0) {
                int obj = blinkObjects[blinkIndex];
                setObjectFrame(obj, spriteData[(obj << 3) + 2] - 2);
            }
            if (blinkIndex < 5) {
                blinkIndex++;
                try {
                    int obj = blinkObjects[blinkIndex];
                    setObjectFrame(obj, spriteData[(obj << 3) + 2] + 2);
                } catch (Exception e) {
                }
            }
            // blinkOn flips on every call, so the highlight advances only on every other call.
            blinkOn = false;
            return;
        }
        blinkOn = true;
    }

    /**
     * Hints are placed relative to the player's screen position, using element 2 of each hint's
     * frame, horizontally centred and at its bottom.
     */
    private void drawHints(Graphics grx) {
        if (!tutorialActive) {
            if (!hintsActive) {
                return;
            }
        }
        if (hintMask != 0) {
            int baseX = ((posX - game.getScrollX()) >> 12) + cameraXOffset;
            int baseY = (getDrawY() >> 12) + cameraYOffset;
            for (int i = 0; i < 12; i++) {
                if ((hintMask & 1 << i) != 0) {
                    resources[34].findElement(counters, 2, 2, i);
                    counters[0] += baseX;
                    counters[1] += baseY;
                    counters[0] += counters[2] / 2;
                    counters[1] += counters[3];
                    hintAnims[i].paint(grx, counters[0], counters[1], 0);
                    tempRect = resources[34].matchFrame(tempRect, hintAnims[i].data[1], 3);
                    tempRect[0] += counters[0];
                    tempRect[1] += counters[1];
                    // Key character i is drawn bottom-centred (anchor 33) at the hint animation's
                    // matched frame.
                    getFontBig().drawChars(grx, keyChars, i, 1, tempRect[0], tempRect[1], 33);
                }
            }
        }
    }

    private void endTutorial() {
        tutorialActive = false;
        messageTimer = 0;
        // The level restarts with its third argument true, then trackIndex is set to the first
        // trigger ahead of the scroll; it is an offset into trackScript, a multiple of 5.
        startLevel(getFrameIndex(), getFrameRemainder(), true);
        for (int i = trackScript.length - 5; i >= 0; i -= 5) {
            if (getScrollX() < GameObject.toFixed(trackScript[i + 1])) {
                trackIndex = i;
            }
        }
        // Scroll is split into 12-pixel cells in fixed point: scrollX 100000 gives colPos 2 (2 *
        // 49152 = 98304) and subPos 1696.
        subPos = getScrollX() % (12 << 12);
        colPos = getScrollX() / (12 << 12);
        // Paints the ring back buffer again from the new column.
        redrawAll(false);
        int column;
        // Columns are refreshed from 24 tiles behind the scroll position, clamped at 0.
        if ((column = PlayerStats.toTileX(scrollX) - 24) < 0) {
            column = 0;
        }
        updateColumns(column, true);
        setLocked(false);
        resetPosition();
        clearStates();
        // In phase 1 the first step of an area shows its stage number once the tutorial ends.
        if (getPhase() == 1 && getStepCount() % 4 == 0) {
            showStageNumber();
        }
    }

    public final void showStageNumber() {
        char[][] args;
        (args = new char[1][])[0] = Integer.toString(game.getFrameIndex() + 1).toCharArray();
        // The frame index plus 1 fills string 131236, wrapped to 180 pixels, and only the first
        // line is shown.
        char[][] lines = MenuBase2.buildLines(game.getFontHud(), TextData.getString(131236), 180, args);
        game.showMessage(lines[0], false);
    }

    /**
     * The height is the number of lines times the font height; leftWidth is not used.
     */
    private static int measureLines(BitmapFont font, char[][] lines, int leftWidth) {
        return lines.length * font.getHeight();
    }

    /**
     * Draws lines of text one below the other. A vertically centered or bottom
     * anchor is applied to the whole block, each line is then drawn top-anchored.
     *
     * @return the y below the last line
     */
    public static int drawLines(Graphics grx, BitmapFont font, char[][] lines, int leftWidth, int x, int y, int anchor) {
        // Anchor 3 (HCENTER | VCENTER) with three 10-pixel lines at y 100 starts at 85 with anchor
        // 17 (HCENTER | TOP) and returns 115.
        int totalHeight = lines.length * font.getHeight();
        if ((anchor & 2) != 0) {
            anchor = anchor & ~2 | 0x10;
            y -= totalHeight / 2;
        } else if ((anchor & 0x20) != 0) {
            anchor = anchor & ~0x20 | 0x10;
            y -= totalHeight;
        }
        for (int i = 0; i < lines.length; i++) {
            font.drawChars(grx, lines[i], x, y, anchor);
            y += font.getHeight();
        }
        return y;
    }

    /**
     * State 13 calls this in community mode with getMessage() and the result.
     */
    protected abstract void startScene(char[] message, int result);

    /**
     * State 13 calls this with the result outside community mode.
     */
    protected abstract void submitResult(int rank);

    /**
     * computeResult keeps a result only if it reaches at least one of these values.
     */
    protected abstract int[] getThresholds();

    /**
     * The screens treat the return value as the height the soft-key text takes at the bottom.
     */
    protected abstract int drawText(Graphics g, char[] leftLabel, char[] rightLabel);

    protected abstract int drawNamedText(Graphics g, int x, int y, char[] leftLabel, char[] rightLabel);

    protected abstract BitmapFont getFontSmall();

    protected abstract BitmapFont getFontMain();

    protected abstract BitmapFont getFontHud();

    public abstract BitmapFont getFontBig();

    /**
     * Passed to startScene together with the result.
     */
    protected abstract char[] getMessage();
}
