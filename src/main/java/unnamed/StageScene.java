package unnamed;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Drives one stage: the stepwise loading in loadResources, the play loop, the end-of-area,
 * results, rank and continue screens, and the HUD. The object itself is cast to AppController and
 * PersistentData, so a concrete subclass must be both or those calls throw ClassCastException.
 * States 0 and 2 start a run and pass through 3 into 1 (play). State 4 ends an area, 5 and 6 show
 * results, 7 shows rank and result, 8 is shown once after step 11, 9 is the continue prompt, and
 * 13 routes to the next stage.
 */
public abstract class StageScene extends StageProgress {

    private int state;

    /**
     * Sheets are indexed by the slot numbers used in loadResources, e.g. 30 for the HUD, 32 for
     * the results icons and 34 for the tutorial buttons. unloadAll(false) keeps them, so they
     * carry over to the next area.
     */
    public StageTable[] resources = new StageTable[35];

    private boolean paused = false;

    /**
     * Holds the best score per frame index. computeResult reads and writes the entry of
     * getFrameIndex().
     */
    int[] bestScores = new int[3];

    int score;

    private int result;

    protected int currentStep = -1;

    protected int maxStep = 0;

    protected int stageIndex = 0;

    protected boolean bossDefeated;

    protected int totalTimeA = 0;

    protected int totalTimeB = 0;

    protected int totalTimeC = 0;

    protected int totalTimeD = 0;

    protected int totalTimeE = 0;

    protected int totalTimeF = 0;

    protected int totalTimeG = 0;

    protected int totalTimeH = 0;

    /**
     * Holds the best star rating (1 to 5) per frame index. Their sum is compared against
     * rankThresholds for rank-ups.
     */
    short[] rankCounts = new short[3];

    private short stars;

    /**
     * The highest rank reached, or -1 for none. canRankUp only looks ahead while it is below 4.
     */
    int rank = -1;

    int rankBase = 0;

    public int frameCounter;

    public int playTime;

    private int pendingInput = -1;

    protected int margin;

    protected int padding;

    protected int innerGap;

    protected int lineGap;

    boolean initialized = false;

    public boolean enabled = false;

    private int timeLeft;

    private int timeTotal;

    private int timerBase;

    private int messageTimer;

    private char[] message;

    private boolean messageFlag;

    BitmapFont messageFont;

    private long timerValue = 0L;

    /**
     * -1 means idle, 0 counts timerValue down from 500 to 0, and 1 counts it up from 0 to 500 in
     * milliseconds of delta.
     */
    private int timerMode = -1;

    /**
     * Bit i requests a repaint of HUD entry i, and -1 requests a full HUD redraw. drawWorld resets
     * it to 0 after every draw.
     */
    private int drawFlags;

    /**
     * Holds the last value drawn for each HUD entry; an entry is repainted only when its new value
     * differs.
     */
    private int[] hudCache = new int[14];

    private int[][] hudRects = new int[16][];

    /**
     * The HUD frame looked up for each of the 16 HUD rects. Rects 14 and 15 are the health bar and
     * boss bar areas.
     */
    private short[] hudIndexMap = {24, 15, 20, 13, 21, 14, 22, 12, 27, 28, 23, -1, 18, 25, 16, 26};

    protected int[] layoutRects = new int[11];

    private char[] digitChars;

    int flashCounter = -1;

    private int soundSlotA = -1;

    private int lastSound = -1;

    private long lastSoundTime = 0L;

    boolean flagA = true;

    public boolean flagB;

    private int slotTimer;

    private int launchSlot;

    private int launchPower;

    /**
     * Milliseconds left for each of the 12 tutorial hints. It is allocated only on steps 0 and 1.
     */
    int[] slotCooldown;

    private int slotMask;

    private boolean flagC;

    public char[] keyChars = KeyStateTracker.KEY_CODE_CHARS;

    public AnimatedSprite[] slotAnims;

    public int[] slotCounts;

    /**
     * Objects whose frames cycleBlink raises by 2, one at a time and in this order.
     */
    private int[] blinkObjects = {12, 11, 10, 9, 8, 7};

    private int blinkIndex = -1;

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
     * Returns the next step after s that isSkipped does not reject. It returns -1 once s reaches
     * 11 while still skipped; a step that is not skipped is returned even beyond 11.
     */
    private int nextIndex(int s) {
        s++;
        for (; isSolidCode(s); s++) {
            if (s >= 11) {
                return -1;
            }
        }
        return s;
    }

    /**
     * True when the next step falls in another group of four, e.g. 3 → 4. Integer division
     * truncates toward zero, so a -1 from nextIndex counts as area 0.
     */
    public final boolean isNewArea(int nStep) {
        int nStepNext = nextIndex(nStep);
        if (nStep / 4 != nStepNext / 4) {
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

    protected final void setStageIndex(int s) {
        setLevel(s);
        stageIndex = s;
    }

    public final int getStageIndex() {
        return stageIndex;
    }

    /**
     * setState(0) calls this only at frame remainder 0, so later remainders keep adding to the
     * same totals.
     */
    public final void resetStats() {
        initPlayerSlots();
        score = 0;
        totalTimeA = 0;
        totalTimeB = 0;
        totalTimeC = 0;
        totalTimeD = 0;
        totalTimeE = 0;
        totalTimeF = 0;
        totalTimeG = 0;
        totalTimeH = 0;
        perfectBonus = false;
    }

    /**
     * Runs one loading step.
     *
     * @param stepNext loading step code
     * @return false only if the map of the current step could not be read
     */
    protected final boolean initStep(int stepNext) {
        // Later steps rely on earlier ones. For example, 37 reads the HUD sheet from 25 and the
        // tutorial sheet from 30, and 24 binds object rects that loadMap filled in 22.
        switch (stepNext) {
            case 19:
                // Step 19 drops every cached sheet and the play image, then releases and nulls
                // every resource slot.
                SpriteSheet.clearCache();
                game.setPlayImage((Image) null);
                dispose(resources);
                System.gc();
                break;
            case 20:
                System.gc();
                TextData.loadBlock(2, "/text_.utf8");
                break;
            case 22:
                clearMap();
                return loadMap(getStepCount());
            case 23:
                if (gfx == null) {
                    // 17 × 13 columns of 12 pixels give a 204 × 156 buffer, cleared to black. It
                    // is built only while gfx is null.
                    visibleRows = 17;
                    visibleCols = 13;
                    backBuffer = Image.createImage(visibleRows * 12, visibleCols * 12);
                    gfx = backBuffer.getGraphics();
                    gfx.setColor(0);
                    gfx.fillRect(0, 0, visibleRows * 12, visibleCols * 12);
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
                int code = getStepCount();
                // There are four steps per area: steps 0 to 3 are area 0, 4 to 7 area 1, and 8 to
                // 11 area 2. Only area 2 has boss file names; on other boss steps every name stays
                // empty.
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
                if (stepNext == 24) {
                    resources[27] = SpriteSheet.loadSheet(bgSprite, bgImages);
                    if (mapSprite.length() > 0) {
                        resources[29] = SpriteSheet.loadSheet(mapSprite, mapImages);
                        // This binds the object rects when the map was read first. loadMap binds
                        // them itself when this sheet is already loaded, so either order works.
                        bindCheckpoints();
                    }
                }
                // Loaded only if absent; step 37 reads this sheet without a null check.
                if (stepNext == 25 && resources[30] == null) { // HUD
                    resources[30] = SpriteSheet.loadSheet("/hud.uspac", "/hud.png,/item.png");
                }
                if (stepNext == 26) {
                    resources[23] = SpriteSheet.loadSheet("/player1.uspac",
                            "/player1p0.png,/player1p1.png,/player1p0M.png,/player1p1M.png");
                }
                if (stepNext == 28 && isBossStage(code) && bossSheet.length() > 0) { // Boss
                    resources[33] = SpriteSheet.loadSheet(bossSheet, bossImages);
                }
                if (stepNext == 29) { // Player bullets and effects
                    resources[24] = SpriteSheet.loadSheet("/playerbullet.uspac",
                            "/playerbullet00wepons.png,/playerbullet00flameflower.png,/playerbullet00weponsM.png,/playerbullet00flameflowerM.png,/playerbullet00flameflowerMR90.png,/playerbullet00flameflowerMR270.png,/playerbullet00weponsR180.png,/playerbullet00weponsMR180.png");
                    resources[25] = SpriteSheet.loadSheet("/effects.uspac", "/effects.png,/playerbullet00flameflowerMR90.png");
                }
                if (stepNext == 30) {
                    resources[21] = SpriteSheet.loadSheet("/prisoner.uspac", "/prisoner.png,/prisonerM.png");
                    resources[26] = SpriteSheet.loadSheet("/item.uspac", "/item.png");
                    // Only steps 0 and 1 load the tutorial sheet, and step 37 builds the hint
                    // animations from it on the same steps.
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
                if (stepNext == 32) {
                    // The soldier sheet is needed when any of the first eight entries of lives is
                    // positive. The bazooka sheet also needs entry 5. Sheets already present are
                    // not reloaded.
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
                if (stepNext == 33) {
                    if (slotPower[8] > 0 && resources[8] == null) {
                        resources[8] = SpriteSheet.loadSheet("/bat.uspac", "/bat.png");
                    }
                }
                if (stepNext == 34) {
                    if (slotPower[10] > 0 && resources[10] == null) {
                        resources[10] = SpriteSheet.loadSheet("/tank02.uspac", "/tank02.png,/tank02M.png");
                    }
                }
                return true;
            case 37: { // start state
                setLocked(true);
                int code = getStepCount();
                flagC = false;
                // Tutorial hints run only on steps 0 and 1 and only while flagA is set: step 0
                // uses flagB, step 1 uses flagC.
                if (code != 0 && code != 1) {
                    flagB = false;
                    flagC = false;
                } else {
                    if (flagA) {
                        flagB = true;
                    } else {
                        flagB = false;
                    }
                    slotAnims = new AnimatedSprite[12];
                    for (int i = 0; i < 12; i++) {
                        slotAnims[i] = new AnimatedSprite(resources[34], i + 0, true);
                    }
                    slotCounts = new int[13];
                    slotCooldown = new int[12];
                    if (code == 1) {
                        flagB = false;
                        if (flagA) {
                            flagC = true;
                        } else {
                            flagC = false;
                        }
                    }
                }
                slotMask = 0;
                launchSlot = -1;
                slotTimer = 0;
                blinkIndex = -1;
                blinkOn = true;
                initStates();
                // With a non-negative stageScore this leaves timeLeft at 0, so nothing counts down
                // on entry.
                startScoreCount(stageScore);
                SpriteSheet.clearCache();
                for (int i = 0; i < hudRects.length; i++) {
                    hudRects[i] = new int[7];
                }
                // 24 scaled by 12/16 gives 18.
                int frameHeight = 24 * 12 / 16;
                int[] fis = counters;
                // Element 6 of each rect picks its origin: 0 is the top group (layoutRects 6 and
                // 7) and 1 is the bottom group (8 and 9). Rects 8 to 13 and 15 belong to the
                // bottom group.
                for (int i = 0; i <= 14; i++) {
                    hudRects[i][6] = 0;
                }
                for (int i = 8; i <= 13; i++) {
                    hudRects[i][6] = 1;
                }
                hudRects[14][6] = 0;
                hudRects[15][6] = 1;
                resources[30].getFrameInfo(0, fis);
                int hudBottom = Math.max(frameHeight + cameraYOffset, fis[3]);
                int maxWidth = Math.max(hudBottom, fis[3]);
                int hudW = Math.max((cameraYOffset + frameHeight) / 2 - fis[3] / 2, 0);
                resources[30].getFrameInfo(1, fis);
                int hudH = Math.min(208, (cameraYOffset + 168 + (208 - game.getFontSmall().getHeight())) / 2 + fis[3] / 2);
                layoutRects[6] = 88;
                layoutRects[7] = hudW;
                layoutRects[8] = 88;
                layoutRects[9] = hudH;
                layoutRects[1] = maxWidth;
                layoutRects[0] = hudBottom - cameraYOffset;
                layoutRects[9] = hudH + (fis[1] + fis[3]);
                for (int i = 0; i < 16; i++) {
                    resources[30].matchFrame(hudRects[i], hudRects[i][6], hudIndexMap[i]);
                    // Each rect is offset by its group origin and keeps that origin in elements 4
                    // and 5.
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
                // Setting every entry to -1 forces each HUD entry to differ, and so repaint, on
                // the first frame.
                for (int i = 0; i < hudCache.length; i++) {
                    hudCache[i] = -1;
                }
                respawnTimer = -1;
                break;
            }
            default:
                break;
        }
        return true;
    }

    /**
     * Sets result to the value to report, or -1 for none. A new best for the current frame index
     * is stored and saved, and the result becomes the sum of all three bests. Otherwise the saved
     * rank is reused when there is one.
     */
    private void computeResult() {
        result = -1;
        if (score > bestScores[getFrameIndex()]) {
            result = 0;
            bestScores[getFrameIndex()] = score;
            ((PersistentData) this).saveSlot(-1);
            for (int i = 0; i < 3; i++) {
                result += bestScores[i];
            }
        } else {
            if (((AppController) this).savedRank != -1) {
                result = ((AppController) this).savedRank;
            }
        }
        // Outside community mode the result is recomputed from the three bests, with this run's
        // score in place of the current one. It is kept only if it reaches at least one threshold;
        // thresholds {5000, 9000} accept 6000 and reject 4000.
        if (!((AppController) this).isCommunityMode()) {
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

    public final boolean isUnlocked(int rg) {
        if (rg <= rank) {
            return true;
        }
        return false;
    }

    private boolean canRankUp() {
        int total = 0;
        for (int i = 0; i < 3; i++) {
            total += rankCounts[i];
        }
        // Keeping rank below 4 keeps rank + 1 within the five thresholds.
        if (rank < 4 && levelValues[rank + 1] <= total) {
            return true;
        }
        return false;
    }

    /**
     * Slot 0 gets -1, which the HUD shows as ∞. All other slots start at 0 before the active one
     * gets its initial timer.
     */
    public final void initPlayerSlots() {
        for (int i = 0; i < 5; i++) {
            slotTimers[i] = 0;
        }
        slotTimers[0] = -1;
        currentSlot = checkSwitch();
        slotTimers[currentSlot] = PlayerStats.initialTimer(currentSlot);
    }

    /**
     * Starts counting the stage score down by the given amount.
     */
    private void startScoreCount(int timer) {
        // Negative amounts count as 0, and the countdown starts at timeLeft = stageScore - timer.
        // For example, stageScore 5000 with timer 0 counts 5000 down to 0, at 400 per 80 ms frame.
        if (timer < 0) {
            timer = 0;
        }
        timeLeft = stageScore - timer;
        timeTotal = timeLeft;
        timerBase = stageScore;
    }

    protected final void updateGame(int delta) {
        switch (state) {
            case 1: {
                // Play time grows by a fixed 80 per frame, whatever delta is.
                playTime += 80;
                if (game.flagB && anyPressed(2097152)) {
                    endTutorial();
                    game.flagA = false;
                    textChars = null;
                    drawFlags = -1;
                }
                if (anyPressed(4194304) && !anyPressed(2097152)) {
                    requestRedraw(false);
                }
                if (anyPressed(2097152)) {
                    setSkipping(true);
                }
                // Each frame takes the share of timeTotal that covers it in 1000 ms of delta. On
                // overshoot stageScore is set exactly to timerBase - timeTotal, the end value.
                int sub = delta * timeTotal / 1000;
                if (timeLeft > 0) {
                    timeLeft -= sub;
                    stageScore -= sub;
                    if (timeLeft < 0) {
                        timeLeft = 0;
                        stageScore = timerBase - timeTotal;
                    }
                }
                if (timeLeft < 0) {
                    timeLeft += sub;
                    stageScore += sub;
                    if (timeLeft > 0) {
                        timeLeft = 0;
                        stageScore = timerBase - timeTotal;
                    }
                }
                frameCounter++;
                updateSprites();
                scroll(stepPhysics(delta, false));
                sprite.getOffsets(bounds, facingRight ? 0 : 4);
                // Positions carry 12 fraction bits, so the shift turns them into pixels.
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
                firing = false;
                for (int y = 0; y < 8; y++) {
                    if (effects[y].isActive()) {
                        firing = true;
                        effects[y].update(delta);
                    }
                }
                for (int y = 0; y < actorSlots; y++) {
                    if (actors[y] != null) {
                        if (actors[y].isActive()) {
                            actors[y].update(getScrollX(), delta);
                        }
                        if (!actors[y].isActive()) {
                            actors[y].release();
                            actors[y] = null;
                            // Shrinks actorSlots to one past the last active actor, or 0 when none
                            // is left. The outer loop bound shrinks with it.
                            for (int x = actorSlots - 1; x >= 0 && (actors[x] == null || !actors[x].isActive()); x--) {
                                actorSlots = x;
                            }
                        }
                    }
                }
                updateProjectiles(delta, delta);
                for (int i = 0; i < projectileCount; i++) {
                    if (projectiles[i].isActive()) {
                        projectiles[i].stepMove(delta, delta);
                    }
                }
                if (super.paused) {
                    super.paused = false;
                    // Trims projectileCount the same way, but only when projectilesDirty was set.
                    for (int i = projectileCount - 1; i >= 0 && !projectiles[i].isActive(); i--) {
                        projectileCount = i;
                    }
                }
                for (int y = 0; y < 40; y++) {
                    if (particles[y].isActive()) {
                        Monster2 m2 = particles[y];
                        int delay;
                        // data[21] is a delay in frames; the particle neither moves nor draws
                        // until it reaches 0.
                        if ((delay = m2.data[21]) > 0) {
                            delay--;
                            m2.data[21] = delay;
                            if (delay > 0) {
                                continue;
                            }
                        }
                        int oldSpeed = m2.data[16];
                        // Kinds from 6 up gain vertical speed every frame and are reset once past
                        // 168 pixels.
                        if (m2.data[0] >= 6) {
                            m2.data[16] += ((GameObject) GameActor.world).scaleWidth(9216);
                            if (m2.data[15] > 168 << 12) {
                                m2.reset();
                            }
                        }
                        m2.data[14] += m2.data[20];
                        // Averaging the old and new speed moves the particle by the frame's mean
                        // speed, e.g. 2 and 4 give 3.
                        m2.data[15] += (oldSpeed + m2.data[16]) / 2;
                        if (m2.advance()) {
                            m2.reset();
                        }
                    }
                }
                boolean showCursor;
                if (isMessageShown()) {
                    // A message lasts 24 frames. If it expires with messageFlag set and canFinish
                    // true, the area finishes.
                    messageTimer++;
                    if (messageTimer > 24) {
                        messageTimer = 0;
                        showCursor = messageFlag;
                    } else {
                        showCursor = false;
                    }
                } else {
                    showCursor = false;
                }
                if (showCursor && canFinish) {
                    finished = true;
                }
                // -1 means stopped; otherwise the counter grows by delta until it passes 2000.
                if (flashCounter <= 2000 && flashCounter != -1) {
                    flashCounter += delta;
                }
                if (flagB || flagC) {
                    for (int i = 0; i < 12; i++) {
                        if (slotCooldown[i] > 0) {
                            slotCooldown[i] -= delta;
                            // Cooldowns run for every hint, but only shown hints animate. A hint's
                            // bit is cleared once its cooldown is no longer positive.
                            if ((slotMask & 1 << i) != 0) {
                                slotAnims[i].advance();
                            }
                        } else {
                            slotMask &= ~(1 << i);
                        }
                    }
                    // A delayed hint from setSlot waits here while the scene is frozen. It is then
                    // shown with the stored time and the scene unfreezes.
                    if (slotTimer > 0) {
                        slotTimer -= delta;
                    } else if (launchSlot != -1) {
                        setSlot(launchSlot, launchPower);
                        launchSlot = -1;
                        unfreeze();
                        if (blinkOn) {
                            cycleBlink();
                        }
                    }
                }
                boolean continuePrompt;
                // Counts frames until respawn. At zero the run either goes to the continue prompt
                // (game over), or the player respawns getBaseWidth() past the scroll position with
                // full health and default ammo.
                if (deathTimer > 0) {
                    deathTimer--;
                    if (deathTimer <= 0) {
                        if (((PlayerStats) game).gameOver) {
                            continuePrompt = true;
                        } else {
                            game.initPlayerSlots();
                            bonusTimer = bonusCosts[6];
                            startPosition = maxPosition;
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
                            int baseX = ((StageProgress) game).getBaseWidth();
                            posX = baseX + ((StageProgress) game).getScrollX();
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
                if (finished) {
                    // Saved so that setState can restore lives, slot, ammo and slot timers when
                    // the next area starts.
                    savedState[5] = lifeCount;
                    savedState[6] = currentSlot;
                    savedState[8] = bonusTimer;
                    for (int i = 0; i < 5; i++) {
                        savedState[i] = slotTimers[i];
                    }
                    finished = false;
                    setState(4);
                }
                return;
            }
            case 5:
                if (anyPressed(2113568)) {
                    System.gc();
                    game.setState2(4);
                    return;
                }
                return;
            case 6:
                if (anyPressed(2113568)) {
                    System.gc();
                    if (!((AppController) this).isUnityDemoMode()) {
                        computeResult();
                        // The rank screen is skipped when there is neither a result nor a rank-up.
                        // After step 11, state 8 is shown once; bossDefeated keeps it from
                        // repeating.
                        if (!hasResult() && !canRankUp()) {
                            if (getStepCount() == 11 && !bossDefeated) {
                                setState(8);
                                bossDefeated = true;
                                return;
                            }
                            game.setState2(5);
                            return;
                        }
                        setState(7);
                        return;
                    }
                    game.setState2(2);
                    return;
                }
                return;
            case 7:
                if (anyPressed(2113568)) {
                    int i = 0;
                    for (int j = 0; j < 3; j++) {
                        i += rankCounts[j];
                    }
                    // Climbs through every threshold the star total now meets, possibly several
                    // ranks at once.
                    for (int k = rank + 1; k < 5 && levelValues[k] <= i; k++) {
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
                int t = delta;
                boolean continueTimer;
                // The prompt slides over 500 ms, and a choice is acted on only once timerMode is
                // back to -1.
                if (timerMode == 1) {
                    if (timerValue + t < 500L) {
                        timerValue += (long) t;
                    } else {
                        timerValue = 500L;
                        timerMode = -1;
                    }
                    continueTimer = true;
                } else if (timerMode == 0) {
                    if (timerValue - t > 0L) {
                        timerValue -= (long) t;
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
                        // Continuing resumes play in state 1 without reloading. startScoreCount(0)
                        // counts the whole stageScore down to 0.
                        continues++;
                        pendingInput = -1;
                        gameOver = false;
                        updateSpeed();
                        startScoreCount(0);
                        setState(1);
                    }
                    // No
                    if (pendingInput == 0) {
                        pendingInput = -1;
                        game.setState2(2);
                    }
                }
                // pendingInput == -1 accepts only the first choice; the choice acts after the 500
                // ms slide.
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
        // States 7 and 8 fall through to here once dismissed.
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
            case 7: {
                ((CanvasRenderer) game).drawSlots(grx);
                char[][] title = new char[1][];
                title[0] = TextData.getString(131241);
                int top = 0 + ((CanvasRenderer) game).drawOptions(grx, 0, title, 0, false, false) + padding;
                int sub = 208 - top;
                int w = sub - drawText(grx, textChars, labelChars);
                boolean col = true;
                int minWidth = 176 - 2 * margin;
                int x = margin;
                TextData.getLanguageSuffix(TextData.getLanguage());
                char[][] text1 = MenuBase2.buildLines(getFontSmall(), TextData.getString(131242), minWidth, null);
                char[][] text2 = MenuBase2.buildLines(getFontSmall(), TextData.getString(131243), minWidth, null);
                int lang = 0;
                // Second pass drops the skill descriptions if everything does not fit
                while (lang <= 1) {
                    int h = 0;
                    int subAuch = 0;
                    int total = 0;
                    if (canRankUp()) {
                        h = 4 + 2 * padding + measureLines(getFontSmall(), text1, 0) + padding;
                        for (int i = 0; i < 3; i++) {
                            total += rankCounts[i];
                        }
                        for (int k = rank + 1; k < 5 && levelValues[k] <= total; k++) {
                            // Strings k + 60 and k + 67 belong to each rank k that the star total
                            // newly reaches.
                            char[][] descLines = MenuBase2.buildLines(getFontMain(), TextData.getString(k + 60), minWidth, null);
                            int lineH = h + measureLines(getFontMain(), descLines, 0);
                            if (col) {
                                char[][] instructionLines = MenuBase2.buildLines(getFontSmall(), TextData.getString(k + 67), minWidth - 4, null);
                                lineH += measureLines(getFontSmall(), instructionLines, 0);
                            }
                            h = lineH + padding;
                        }
                    }
                    if (hasResult()) {
                        subAuch = 4 + 2 * padding + measureLines(getFontSmall(), text2, 0) + padding + getFontHud().getHeight();
                    }
                    if (h + padding + subAuch > w) {
                        col = false;
                        lang++;
                        continue;
                    }
                    // The leftover height is split into three equal gaps: above the frame, between
                    // the boxes and below. For example, w 150 with 90 used gives 20 each.
                    int phosp = (w - (h + padding + subAuch)) / 3;
                    int Y = top + phosp;
                    int frameBottom = Y;
                    if (canRankUp()) {
                        int textY = Y + ((CanvasRenderer) game).drawRoundFrame(grx, x, Y, minWidth, h);
                        frameBottom += h;
                        textY += padding;
                        Y = drawLines(grx, getFontSmall(), text1, 0, 88, textY, 17) + padding;
                        for (int k = rank + 1; k < 5 && levelValues[k] <= total; k++) {
                            char[][] rtTxt = MenuBase2.buildLines(getFontMain(), TextData.getString(k + 60), minWidth, null);
                            int lineY = drawLines(grx, getFontMain(), rtTxt, 0, 88, Y, 17);
                            if (col) {
                                char[][] rtTxt_comment = MenuBase2.buildLines(getFontSmall(), TextData.getString(k + 67), minWidth - 4, null);
                                lineY = drawLines(grx, getFontSmall(), rtTxt_comment, 0, 88, lineY, 17);
                            }
                            Y = lineY + padding;
                        }
                    }
                    int resultY;
                    // Keeps the result box at least scaleSize(4) below the rank frame.
                    if ((resultY = Y + phosp) < frameBottom + scaleHeight(4)) {
                        resultY = frameBottom + scaleHeight(4);
                    }
                    if (hasResult()) {
                        ((CanvasRenderer) game).drawRoundFrame(grx, x, resultY, minWidth, subAuch);
                        resultY++;
                        int textY = resultY + padding;
                        int valueY = drawLines(grx, getFontSmall(), text2, 0, 88, textY, 17);
                        getFontHud().drawString(grx, new StringBuffer().append("").append(result).toString(), 88, valueY, 17);
                        return;
                    }
                    break;
                }
                break;
            }
            case 8: {
                int lineHeight = getFontSmall().getHeight();
                ((CanvasRenderer) game).drawSlots(grx);
                char[][] title = new char[1][];
                title[0] = TextData.getString(131245);
                int top = 0 + ((CanvasRenderer) game).drawOptions(grx, 0, title, 0, false, false) + padding;
                int sub = 208 - top;
                int w = sub - drawText(grx, textChars, labelChars);
                int minWidth = 176 - 2 * margin;
                char[][] headLines = MenuBase2.buildLines(getFontSmall(), TextData.getString(131246), minWidth - 4, null);
                int height = headLines.length * lineHeight + 2 + 2 * padding;
                char[][] bodyLines = MenuBase2.buildLines(getFontSmall(), TextData.getString(131247), minWidth - 4, null);
                height += bodyLines.length * lineHeight + 2 * padding;
                // Centers the frame vertically in the height left after the title and drawText.
                int frameY = top + (w - height) / 2;
                ((CanvasRenderer) game).drawRoundFrame(grx, margin, frameY, minWidth, height);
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
                drawWorld(grx, false);
                int optedge = cameraYOffset + 168;
                grx.setColor(1578249);
                grx.fillRect(0, optedge, 176, 208 - optedge);
                ((CanvasRenderer) game).drawOptions(grx, 0, null, 0, false, false);
                // The prompt slides in while the timer runs
                int yOffset = 0 + (int) (45 * timerValue) / 500;
                drawNamedText(grx, 0, yOffset, textChars, labelChars);
                int optW2 = 176 - 2 * margin;
                char[][] opt = MenuBase2.buildLines(getFontSmall(), TextData.getString(131244), optW2, null);
                int framePad = 24 * 12 / 16;
                if (((MainScreen) game).menuPanels[0] != null) {
                    int[] td = new int[4];
                    SpriteSheet s;
                    (s = ((MainScreen) game).menuPanels[0]).getFrameInfo(9, td);
                    // Frame 9 is centered on (88, 104), the middle of the 176 × 208 screen.
                    s.paintFrame(grx, 9, -1, 88 - td[2] / 2, 104 - td[3] / 2, 0);
                } else {
                    int MenuX = ((PlayerStats) game).cameraXOffset + margin;
                    int MenuW = 180 - 2 * margin;
                    int MenuY = ((PlayerStats) game).cameraYOffset + framePad + padding;
                    int MenuH = 168 - framePad - 2 * padding - game.getFooterTextWidth();
                    ((CanvasRenderer) game).drawRoundFrame(grx, MenuX, MenuY, MenuW, MenuH);
                }
                for (int i = 0; i < opt.length; i++) {
                    getFontHud().drawChars(grx, opt[i], 88, 104, 3);
                }
                return;
            }
            default:
                break;
        }
    }

    private final void drawWorld(Graphics grx, boolean withHud) {
        grx.setColor(0);
        grx.translate(cameraXOffset, cameraYOffset);
        // The playfield is 180 × 168 at the camera offsets. The clip starts at layoutRects[0] so
        // the top HUD strip is not overdrawn.
        grx.setClip(0, layoutRects[0], 180, 168 - layoutRects[0]);
        drawBackground(grx);
        drawLayer(grx, 2);
        for (int i = 0; i < 4; i++) {
            if (shooters[i].isActive()) {
                Hero shooter = shooters[i];
                int scrollX = ((StageProgress) game).getScrollX();
                // Shooters are hidden while data[20] is odd from 1 to 7, which makes them blink.
                if (shooter.data[20] < 0 || shooter.data[20] > 8 || (shooter.data[20] & 1) == 0) {
                    int x = (shooter.data[14] >> 12) - (scrollX >> 12);
                    int y = shooter.data[15] >> 12;
                    shooter.paint(grx, x, y, shooter.data[26] == 0 ? 0 : 4);
                    GameScreen world = GameActor.world;
                    // Button hint over the shooter during the tutorial
                    if (world.flagB && !world.isCleared(11)) {
                        world.slotAnims[4].advance();
                        world.resources[34].findElement(world.counters, 2, 2, 4);
                        world.counters[0] += x;
                        world.counters[1] += y;
                        world.slotAnims[4].paint(grx, world.counters[0], world.counters[1], 0);
                        world.tempRect = world.resources[34].matchFrame(world.tempRect, world.slotAnims[4].data[1], 3);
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
        // Two passes: actors with data[24] == 1 draw before those with 0, so the latter appear on
        // top.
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
        // The player blinks while blinkTimer is positive and is shown on odd values.
        if (isAlwaysVisible() || blinkTimer <= 0 || blinkTimer % 2 >= 1) {
            int x = (posX >> 12) - (((StageProgress) game).getScrollX() >> 12);
            int y = posY >> 12;
            sprite.paint(grx, x, y, facingRight ? 0 : 4);
        }
        for (int i = 0; i < 8; i++) {
            if (effects[i].isActive()) {
                WeaponActor effect = effects[i];
                int scrollX = ((StageProgress) game).getScrollX();
                int x = (effect.data[14] >> 12) - (scrollX >> 12);
                int y = effect.data[15] >> 12;
                // A positive data[21] delays the effect. Kinds below 8 draw a single frame of
                // their sheet.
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
            Monster2 m2 = particles[i];
            if (m2.isActive() && m2.data[21] <= 0) {
                m2.paint(grx, m2.data[14] - (((StageProgress) GameActor.world).getScrollX() >> 12), m2.data[15] >> 12, m2.data[23] != 0 ? 4 : 0);
            }
        }
        drawLayer(grx, 3);
        // The warning flashes: it is shown for the first 500 ms of every second.
        if (respawnTimer >= 0 && respawnTimer % 1000 < 500) {
            drawWarning(grx);
        }
        // The message is steady for 12 frames, then blinks two frames on and two off.
        if (isMessageShown() && (messageTimer <= 12 || messageTimer % 4 >= 2)) {
            messageFont.drawChars(grx, message, 90, 84, 1);
        }
        // Undoes the translation and blacks out the columns outside the 180 pixel playfield.
        grx.translate(-cameraXOffset, -cameraYOffset);
        grx.setClip(0, 0, 176, 208);
        grx.setColor(0);
        int right = cameraXOffset + 180;
        grx.fillRect(right, 0, 176 - right, 208);
        grx.fillRect(0, 0, cameraXOffset, 208);

        int[] fis = counters;
        SpriteSheet hud = resources[30];
        if (isBossStage(getStepCount())) {
            drawFlags |= 0x2000;
        }
        // Entries 8 and 9 repaint every frame, and the boss bar too on boss stages.
        drawFlags |= 0x100;
        drawFlags |= 0x200;
        int flags = drawFlags;
        int shownScore;
        if (getPhase() == 1) {
            shownScore = score + stageScore;
        } else {
            shownScore = stageScore;
        }
        int bossBar = -1;
        if (isBossStage(getStepCount())) {
            // Bars use a 0 to 128 scale, e.g. 30 of 40 health gives 96. A value of -1 hides the
            // boss bar.
            bossBar = 128 * getCurrentEnergy() / getEnergy();
        }
        int slot = currentSlot;
        int ammoCount = bonusTimer;
        int healthBar = 128 * startPosition / maxPosition;
        int slotTime = slotTimers[currentSlot];
        int changed = 0;
        // The life in play is not counted.
        int shownLives = Math.max(0, ((PlayerStats) game).lifeCount - 1);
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
        // Entry 5 always shows 0 and entry 10 shows nothing. Their cache only differs after a
        // reset to -1.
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
        // OR keeps -1, so a pending full redraw survives the merge.
        drawFlags = flags | changed;
        hud.getFrameInfo(0, fis);
        // A full redraw repaints the top strip and the area below the playfield before the
        // entries.
        if (drawFlags == -1) {
            grx.setColor(1578249);
            grx.fillRect(0, 0, 176, layoutRects[1]);
            int bottom = cameraYOffset + 168;
            grx.fillRect(0, bottom, 176, 208 - bottom);
        }
        if (drawFlags == -1) {
            hud.paintFrame(grx, 0, -1, layoutRects[6], layoutRects[7], 0);
        }
        hud.paintFrame(grx, 2, -1, 0, layoutRects[0] + cameraYOffset, 0);
        hud.paintFrame(grx, 3, -1, 176, layoutRects[0] + cameraYOffset, 0);
        hud.paintFrame(grx, 4, -1, 0, cameraYOffset + 168, 0);
        hud.paintFrame(grx, 5, -1, 176, cameraYOffset + 168, 0);
        for (int i = 0; i < 14; i++) {
            int[] box = hudRects[i];
            int value = hudCache[i];
            boolean lowHealth = false;
            if (i == 1) {
                // Below 50 of 128 (about 39 %), the health entry repaints every frame so its
                // warning frame can blink.
                lowHealth = value < 50;
            }
            // Entries 11 and 12 are never drawn.
            if (i != 11 && i != 12) {
                // Only changed parts are repainted unless a full redraw is pending
                if (drawFlags != -1) {
                    // Entries 8 and 9 are repainted without first clearing their box.
                    if ((drawFlags & 1 << i) == 0 && !lowHealth) {
                        continue;
                    }
                    pushClip(grx);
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
                int length = (text = new StringBuffer().append("").append(value).toString()).length();
                digitChars = text.toCharArray();
                switch (i) {
                    case 1: {
                        hud.paintFrame(grx, 8, -1, box[0], box[1], 0);
                        // The warning frame shows on frames 5 to 7 of every 8.
                        if (value > 0 && lowHealth && frameCounter % 8 > 4) {
                            hud.paintFrame(grx, 10, -1, box[0], box[1], 0);
                        }
                        int[] bar = hudRects[14];
                        grx.setColor(1578249);
                        if (value < 128) {
                            // The empty part is taken from the right end; width 64 at value 96
                            // covers 16 pixels.
                            int empty = bar[2] * (128 - value) / 128;
                            grx.fillRect(bar[0] + bar[2] - empty, bar[1], empty, bar[3]);
                        }
                        continue;
                    }
                    case 2:
                        getFontBig().drawChars(grx, digitChars, 0, length, box[0] + box[2], box[1], 24);
                        continue;
                    case 3:
                        hud.paintFrame(grx, value + 13, -1, box[0], box[1], 0);
                        continue;
                    case 4:
                        if (value == -1) {
                            length = 1;
                            // A slot timer of -1 is shown as ∞.
                            digitChars[0] = '\u221e';
                        }
                        break;
                    case 5:
                        hud.paintFrame(grx, value + 11, -1, box[0], box[1], 0);
                        continue;
                    case 7:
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
                getFontMain().drawChars(grx, digitChars, 0, length, RectUtil.centerX(box), box[1], 17);
            }
        }
        // Every redraw request is consumed by this frame.
        drawFlags = 0;
        if (withHud) {
            hud.paintFrame(grx, 20, -1, 176, 208, 0);
            if (game.flagB) {
                getFontMain().drawChars(grx, TextData.getString(131251), 1, 208, 36);
            }
            // The hint line appears only outside the continue prompt and the tutorial, and only
            // once a slot is held.
            if (state != 9 && switchCount > 0 && !game.flagB) {
                int y = 208 - getFontSmall().getHeight();
                grx.setColor(16777215);
                getFontSmall().drawChars(grx, TextData.getString(131234), 1, y, 20);
            }
        }
        if (withHud) {
            drawText(grx, textChars, labelChars);
        }
        drawSlotHints(grx);
    }

    public final void showMessage(char[] msg, boolean flag) {
        // A message that arrives while another is shown is dropped.
        if (!isMessageShown()) {
            messageTimer = 1;
            message = msg;
            messageFlag = flag;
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
     * totals summed in setState(4) (e.g. totalTimeF sums pickupCount); otherwise it shows this
     * area's counts. Entering state 5 or 6 loads resources[32].
     */
    private void drawResults(Graphics grx, boolean cleared) {
        int recS = getFontSmall().getHeight();
        int recF = getFontHud().getHeight();
        ((CanvasRenderer) game).drawSlots(grx);
        char[][] title = new char[1][];
        if (cleared) {
            title[0] = TextData.getString(131238);
        } else {
            title[0] = TextData.getString(131239);
        }
        int top = 0 + ((CanvasRenderer) game).drawOptions(grx, 0, title, 0, false, false);
        int available = 208 - top;
        available -= drawText(grx, textChars, labelChars);
        int MenuY = top + padding;
        int MenuH = available - 2 * padding;
        int rowHeight = recF + lineGap;
        int rkHd_h = cleared ? rowHeight : 0;
        int[] rims = new int[4];
        int[] esrims = new int[4];
        int[] tmims = new int[4];
        int[] spare = new int[4];
        int[] timIm = new int[4];
        int cell3;
        // Row heights come from the icon frames, or from the small font when the sheet is not
        // loaded.
        if (resources[32] != null) {
            resources[32].getFrameInfo(3, rims);
            cell3 = rims[3] + padding;
        } else {
            cell3 = recS + lineGap;
        }
        int cell1;
        if (resources[32] != null) {
            resources[32].getFrameInfo(1, esrims);
            cell1 = esrims[3] + padding;
        } else {
            cell1 = recS + lineGap;
        }
        int cell0;
        if (resources[32] != null) {
            resources[32].getFrameInfo(0, tmims);
            cell0 = tmims[3] + padding;
        } else {
            cell0 = recS + lineGap;
        }
        int extraHeight = 0;
        int cell14;
        if (resources[30] != null) {
            resources[30].getFrameInfo(14, timIm);
            cell14 = timIm[3] + padding;
        } else {
            cell14 = recS + lineGap;
        }
        int rkSc_h = rowHeight + rkHd_h + (cell1 > cell0 ? cell1 : cell0) + (cell3 > cell14 ? cell3 : cell14);
        rkSc_h += 4;
        if (rkSc_h > MenuH) {
            int base = rkSc_h;
            int textWidth = 176 - 2 * margin - spare[2];
            char[][] lines;
            if ((lines = MenuBase2.buildLines(getFontHud(), TextData.getString(-1), textWidth, null)).length * recF > 0) {
                extraHeight = lines.length * recF;
            } else {
                extraHeight = 0;
            }
            rkSc_h = base + extraHeight;
        }
        int MenuX = 0 + margin;
        int MenuW = 176 - 2 * margin;
        int rows = 0;
        if (cell1 != 0 || cell3 != 0) {
            rows++;
        }
        if (cell0 != 0 || cell14 != 0) {
            rows++;
        }
        if (extraHeight != 0) {
            rows++;
        }
        int scs_h;
        // Row gaps share the leftover height but are capped at 2 * padding. A capped box is then
        // centered in the available space.
        if ((scs_h = rkSc_h > MenuH ? 0 : (MenuH - rkSc_h) / rows) > 2 * padding) {
            scs_h = 2 * padding;
            MenuY += (MenuH - rkSc_h - rows * scs_h) / 2;
            MenuH = rkSc_h + rows * scs_h;
        }
        int recMenuX = MenuX;
        int recY = MenuY;
        recMenuX += 2;
        recY += 2;
        MenuW -= 4;
        MenuH -= 4;
        grx.setColor(11976694);
        int cellA = cell0 + scs_h;
        int cellB = cell1 + scs_h;
        int firstRow = cellA > cellB ? cellA : cellB;
        grx.drawLine(recMenuX, recY + firstRow, recMenuX + MenuW, recY + firstRow);
        grx.drawLine(recMenuX + MenuW / 2, recY, recMenuX + MenuW / 2, recY + firstRow);
        int secondTop = recY + firstRow;
        int cellC = cell3 + scs_h;
        int cellD = cell14 + scs_h;
        int secondRow = cellC > cellD ? cellC : cellD;
        grx.drawLine(recMenuX, secondTop + secondRow, recMenuX + MenuW, secondTop + secondRow);
        if (resources[30] != null) {
            grx.drawLine(recMenuX + MenuW / 2, secondTop, recMenuX + MenuW / 2, secondTop + secondRow);
        }
        int thirdTop = secondTop + secondRow;
        ((CanvasRenderer) game).drawRoundFrame(grx, MenuX, MenuY, MenuW + 4, MenuH + 4);
        grx.drawLine(recMenuX, thirdTop + rkHd_h, recMenuX + MenuW, thirdTop + rkHd_h);
        int left = MenuX + 2;
        int stSt = MenuY + 2;
        String rks = "x ";
        int nMaxHeight = cellA > cellB ? cellA : cellB;
        // Icons are centered vertically in their row. Numbers are right-aligned at the cell's
        // right edge, with "x " in front.
        resources[32].paintFrame(grx, 0, -1, left + tmims[0] + margin, stSt + tmims[1] + (nMaxHeight - tmims[3]) / 2, 0);
        int dswDd = left + MenuW / 2 - margin;
        int stSt_2 = stSt + nMaxHeight / 2;
        String value = padNumber("", cleared ? totalTimeF : hitCount, 2);
        getFontHud().drawString(grx, value, dswDd, stSt_2, 10);
        int secEnYmo = dswDd - getFontHud().measure(value.toCharArray());
        getFontSmall().drawString(grx, rks, secEnYmo, stSt_2, 10);
        resources[32].paintFrame(grx, 1, -1, left + esrims[0] + MenuW / 2 + margin, stSt + esrims[1] + (nMaxHeight - esrims[3]) / 2, 0);
        dswDd = left + MenuW - margin;
        stSt_2 = stSt + nMaxHeight / 2;
        value = padNumber("", cleared ? totalTimeH : eliteKills, 2);
        getFontHud().drawString(grx, value, dswDd, stSt_2, 10);
        secEnYmo = dswDd - getFontHud().measure(value.toCharArray());
        getFontSmall().drawString(grx, rks, secEnYmo, stSt_2, 10);
        int rowY = stSt + nMaxHeight;
        if (resources[30] != null) {
            int rowH = cellC > cellD ? cellC : cellD;
            resources[32].paintFrame(grx, 3, -1, left + rims[0] + margin, rowY + rims[1] + (rowH - rims[3]) / 2, 0);
            int tm = left + MenuW / 2 - margin;
            int stMo = rowY + rowH / 2;
            value = padNumber("", cleared ? totalTimeD : foodCount, 2);
            getFontHud().drawString(grx, value, tm, stMo, 10);
            secEnYmo = tm - getFontHud().measure(value.toCharArray());
            getFontSmall().drawString(grx, rks, secEnYmo, stMo, 10);
            resources[30].paintFrame(grx, 14, -1, left + MenuW / 2 + margin, rowY + (rowH - timIm[3]) / 2, 0);
            int urPoep = left + MenuW - margin;
            int stStIoT = rowY + rowH / 2;
            value = padNumber("", cleared ? totalTimeB : missedCount, 2);
            getFontHud().drawString(grx, value, urPoep, stStIoT, 10);
            secEnYmo = urPoep - getFontHud().measure(value.toCharArray());
            getFontSmall().drawString(grx, rks, secEnYmo, stStIoT, 10);
            rowY += rowH;
        }
        int scoreY;
        if (cleared) {
            getFontMain().drawChars(grx, TextData.getString(131249), left + margin, rowY + rkHd_h / 2, 6);
            ((CanvasRenderer) game).paintStars(grx, this.stars, left + MenuW - margin, rowY + rkHd_h / 2, 10);
            scoreY = rowY + (rkHd_h + lineGap);
        } else {
            scoreY = rowY + lineGap;
        }
        getFontMain().drawChars(grx, TextData.getString(131248), left + margin, scoreY + rowHeight / 2, 6);
        int shown;
        if (cleared) {
            shown = score;
        } else {
            shown = stageScore;
        }
        getFontHud().drawChars(grx, new StringBuffer().append("").append(shown).toString().toCharArray(), left + MenuW - margin, scoreY + rowHeight / 2, 10);
        grx.setClip(0, 0, 176, 208);
    }

    /**
     * Left-pads the value with zeros to two digits and prepends the prefix.
     */
    private static String padNumber(String prefix, int v, int digits) {
        // For example, 7 → "07", 123 → "123", and -5 stays "-5".
        String s;
        for (int length = (s = new StringBuffer().append("").append(v).toString()).length(); length < 2; length++) {
            s = new StringBuffer().append('0').append(s).toString();
        }
        return new StringBuffer().append(prefix).append(s).toString();
    }

    /**
     * Any other mode leaves timerValue unchanged.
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

    public final void resetDrawCache(int i) {
        drawFlags = -1;
    }

    /**
     * Releases each element and nulls its slot; the array itself stays. The array's runtime type
     * must be ScratchBuffer[] or an array of a subclass, or the cast throws ClassCastException.
     */
    private static void dispose(Object[] objs) {
        ScratchBuffer[] sbs;
        if ((sbs = (ScratchBuffer[]) objs) != null) {
            for (int i = 0; i < sbs.length; i++) {
                if (sbs[i] != null) {
                    sbs[i].release();
                }
                sbs[i] = null;
            }
        }
    }

    static void dispose(Object o) {
        if (o != null) {
            ((ScratchBuffer) o).release();
        }
    }

    /**
     * Releases per-map objects. Sheets in resources are released only when all is true, so
     * setState(4) keeps them for the next area.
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
     * State 2 keeps the life count and refills health, ammo and slot; state 0 resets the player.
     */
    protected final void restartStage(boolean keepPlayer) {
        prepareStart();
        setState(keepPlayer ? 2 : 0);
    }

    protected final void resumeState() {
        setState(state);
    }

    /**
     * Some states move on at once: 0 and 2 pass through 3 into 1.
     */
    private void setState(int phase) {
        this.state = phase;
        int current = this.state;
        switch (current) {
            case 0:
            case 2: {
                messageTimer = 0;
                // When the HUD font is the small one, messages use the main font instead.
                if (game.getFontHud() == game.getFontSmall()) {
                    messageFont = game.getFontMain();
                } else {
                    messageFont = game.getFontHud();
                }
                // Show the stage number before starting the level.
                if (getStepCount() % 4 == 0) {
                    if (game.flagB) {
                        showMessage(TextData.getString(131250), false);
                    } else if (getPhase() == 1) {
                        showStageNumber();
                    }
                }
                // started is set on the first run; after that, state 2 only refills the player.
                if (started && current == 2) {
                    currentSlot = checkSwitch();
                    startPosition = maxPosition;
                    damageTaken = 0;
                    slotTimers[currentSlot] = PlayerStats.initialTimer(currentSlot);
                    bonusTimer = bonusCosts[6];
                } else {
                    started = true;
                    // Remainder 0 resets the stage totals and slots. Later remainders keep them
                    // and restore savedState below.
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
                    bonusTimer = savedState[8];
                    for (int i = 0; i < 5; i++) {
                        slotTimers[i] = savedState[i];
                        if (i != 0 && slotTimers[i] > 0) {
                            switchCount++;
                        }
                    }
                }
                setPhase(getFrameIndex(), getFrameRemainder(), false);
                // The level starts at scroll 0, so the ring back buffer is painted from column 0.
                redrawAll(true);
                resetPosition();
                // Without flagA, step 0 skips the tutorial.
                if (!flagA && getStepCount() == 0) {
                    endTutorial();
                }
                setState(3);
                return;
            }
            case 1:
                drawFlags = -1;
                labelChars = null;
                textChars = null;
                return;
            case 3:
                setState(1);
                return;
            case 4:
                // Only phase 1 accumulates stats and advances steps; any other phase goes straight
                // to state 5.
                if (getPhase() == 1) {
                    score = score + stageScore;
                    totalTimeA += enemyHits;
                    totalTimeB += missedCount;
                    totalTimeC += timesUsed;
                    totalTimeD += foodCount;
                    totalTimeE += enemyKills;
                    totalTimeF += hitCount;
                    totalTimeG += bossKills;
                    totalTimeH += eliteKills;
                    // At an area boundary the next step is recorded in currentStep and maxStep,
                    // the stars are rated, and state 6 shows the results.
                    if (isNewArea(getStepCount())) {
                        if (currentStep >= 11) {
                            currentStep = -1;
                        } else {
                            currentStep = nextIndex(currentStep);
                            if (currentStep != -1 && currentStep > maxStep) {
                                maxStep = currentStep;
                            }
                        }
                        // Weighted percentage of the four stage statistics
                        int rating;
                        // A share counts as 100 when its total is 0, and the weights 30/20/30/20
                        // sum to 100. For example, rescues 8/10 (80), kills 15/20 (75), pickups
                        // 0/0 (100) and bonus 1/2 (50) give (2400 + 1500 + 3000 + 1000) / 100 =
                        // 79, which is three stars.
                        if ((rating = ((totalTimeC == 0 ? 100 : totalTimeD * 100 / totalTimeC) * 30
                                + (totalTimeA == 0 ? 100 : totalTimeB * 100 / totalTimeA) * 20
                                + (totalTimeE == 0 ? 100 : totalTimeF * 100 / totalTimeE) * 30
                                + (totalTimeG == 0 ? 100 : totalTimeH * 100 / totalTimeG) * 20) / 100) <= 60) {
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
                        // rankCounts keeps the best rating per frame index, so a worse clear never
                        // lowers it.
                        if (stars > rankCounts[getFrameIndex()]) {
                            rankCounts[getFrameIndex()] = stars;
                        }
                        ((PersistentData) this).saveSlot(-1);
                        // Dropping the back buffer makes loading step 23 build a fresh one for the
                        // next map.
                        backBuffer = null;
                        gfx = null;
                        setState(6);
                        return;
                    }
                    // Within an area the step simply advances. A -1 from nextIndex means no later
                    // step and is clamped to 11.
                    if (stepCount < 11) {
                        stepCount = nextIndex(stepCount);
                        if (stepCount == -1) {
                            stepCount = 11;
                        } else if (getPhase() == 1) {
                            currentStep = stepCount;
                            if (stepCount > maxStep) {
                                maxStep = stepCount;
                            }
                        }
                    }
                    ((PersistentData) this).saveSlot(-1);
                    // Per-map objects are released but sheets stay. Boss steps then enter stage 10
                    // and others enter stage 11.
                    unloadAll(false);
                    if (isBossStage(getStepCount())) {
                        backBuffer = null;
                        gfx = null;
                        game.setState2(10);
                        return;
                    }
                    game.setState2(11);
                    return;
                }
                backBuffer = null;
                gfx = null;
                setState(5);
                return;
            case 5:
                if (resources[32] == null) {
                    resources[32] = SpriteSheet.loadSheet("/results.uspac", "/results01icons.png");
                }
                // Loads sound 8 when a path is set, then stops all sound.
                if (soundPaths[8] != "") {
                    loadSlot(soundPaths[8], mimeType(8), 8);
                }
                stopAll();
                // Adds 10000 per rescue summed over the stage.
                stageScore += totalTimeD * 10000;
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
                // For example, score 52000 with perfectBonus and 3 rescues gives 52000 + 100000 +
                // 30000 = 182000.
                if (perfectBonus) {
                    total += 100000;
                }
                score = total + totalTimeD * 10000;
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
                        if (((AppController) this).isCommunityMode()) {
                            if (((AppController) this).onlineSkipped) {
                                ((AppController) this).savedRank = result;
                                ((PersistentData) this).saveSlot(-1);
                                game.setState2(5);
                                return;
                            }
                            startScene(getMessage(), result);
                            game.setState2(3);
                            return;
                        }
                        submitResult(result);
                        game.setState2(3);
                        return;
                    }
                    game.setState2(5);
                    return;
                }
                game.setState2(2);
                break;
            default:
                break;
        }
    }

    protected final void requestRedraw(boolean b) {
        // Result states keep their screen; in every other state the HUD is fully redrawn.
        if (state != 5 && state != 6 && state != 7 && state != 13 && state != 10 && state != 11 && state != 12) {
            drawFlags = -1;
            game.pushState(8);
        }
    }

    /**
     * Reads a little-endian signed 16-bit value.
     */
    private static int readShort(DataInputStream r) throws IOException {
        // read returns -1 at end of stream, so any absent byte makes the OR negative. For example,
        // bytes 0x34 0x12 give 0x1234, and 0xFF 0xFF give -1 through the short cast.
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
        // The lowest byte comes first, so 0x78 0x56 0x34 0x12 give 0x12345678.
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
     * Map layout, in reading order: five section flags (1 means the section is absent), width,
     * height, tiles, attributes, palette, column heights, objects, spawns, then triggers and map
     * values. The flags therefore decide where each later section begins in the stream.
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
                fgMode = stream.read();
                bgMode = stream.read();
                layerFlag = stream.read();
                skipSpawns = stream.read();
                skipTriggers = stream.read();
                mapWidth = readInt(stream);
                mapHeight = readInt(stream);
                if (fgMode != 1) {
                    // Each tile takes four bytes.
                    byte[] raw = new byte[mapWidth * mapHeight << 2];
                    stream.read(raw);
                    tileWords = new int[mapWidth * mapHeight];
                    int offset = 0;
                    int index = 0;
                    while (index < tileWords.length) {
                        tileWords[index] = (raw[offset] & 0xff) + ((raw[offset + 1] & 0xff) << 8);
                        // + binds tighter than <<, so the second byte pair is summed before it
                        // moves to the upper half. For example, bytes 01 00 02 00 give 0x00020001.
                        tileWords[index] |= (raw[offset + 2] & 0xff) + ((raw[offset + 3] & 0xff) << 8) << 16;
                        index++;
                        offset += 4;
                    }
                }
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
                columnHeight = 100;
                // Each buffered column holds four bytes per map row, and 100 columns are held.
                columnCount = mapHeight << 2;
                columnBytes = new byte[columnCount * columnHeight];
                updateColumns(0, true);
                if (bgMode != 1) {
                    heightBytes = new byte[mapWidth << 1];
                    stream.read(heightBytes);
                }
                if (layerFlag != 1) {
                    // Each of these records is eight shorts and is read only to be discarded.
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
                    spriteSlots = objectCount = readShort(stream);
                    sprites = new AnimatedSprite[objectCount];
                    spriteData = new int[objectCount << 3];
                    int frameCount = 0;
                    for (int i = 0; i < objectCount; i++) {
                        int base = i << 3;
                        spriteData[base] = 1;
                        spriteData[base + 1] = 0;
                        spriteData[base + 2] = readShort(stream);
                        // These values are scaled by 12/16, so 64 becomes 48.
                        spriteData[base + 3] = readShort(stream) * 12 / 16;
                        spriteData[base + 4] = readShort(stream) * 12 / 16;
                        spriteData[base + 5] = readShort(stream);
                        spriteData[base + 6] = readShort(stream) << 8;
                        // Maps of area 3 (steps 12 to 15) carry one more short per object.
                        if (step / 4 == 3) {
                            readShort(stream);
                        }
                        // This leaves enough rect slots for the highest frame index any object
                        // uses.
                        frameCount = Math.max(frameCount, spriteData[base + 2] + 1);
                    }
                    if (getStepCount() == 0) {
                        // Step 0 reserves two more rects than its objects need.
                        spriteOffsets = new int[4 * (frameCount + 2)];
                    } else {
                        spriteOffsets = new int[frameCount * 4];
                    }
                    if (resources[29] != null) {
                        bindCheckpoints();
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
                        int posX;
                        if (getFrameIndex() == 2) {
                            // Map x is shifted by 4096 (8192 for frame index 2), scaled by 12/16,
                            // then multiplied by 4096/256 = 16 into fixed point. For example, x 0
                            // gives 3072 × 16 = 49152.
                            posX = (int) (4096L * ((x + 8192) * 12 / 16) / 256L);
                        } else {
                            posX = (int) (4096L * ((x + 4096) * 12 / 16) / 256L);
                        }
                        // This is y × 3072: the 12/16 scale combined with 12 fraction bits.
                        int posY = y * 4096 * 12 / 16;
                        tracks[i] = new SpawnPoint(pathLength);
                        ScratchBuffer spawn = tracks[i];
                        // 255 marks a spawn without a strength limit
                        boolean unlimited = strength == 255;
                        spawn.data[0] = 0;
                        spawn.data[1] = id;
                        spawn.data[2] = posX;
                        spawn.data[3] = posY;
                        spawn.data[4] = kind;
                        // The end of the range lies range × 4 pixels past the start, in fixed
                        // point.
                        spawn.data[5] = spawn.data[2] + ((range << 2) << 12);
                        spawn.data[6] = behavior;
                        spawn.data[7] = unlimited ? 1275 : strength;
                        // A strength of 255 stores 1275 in data[7] and half of it, 637, in
                        // data[8].
                        spawn.data[8] = unlimited ? spawn.data[7] / 2 : spawn.data[7];
                        spawn.data[9] = delay;
                        spawn.data[10] = 1;
                        spawn.data[11] = pathLength;
                        for (int j = 0; j < pathLength; j++) {
                            // Each path point takes six bytes.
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
                    // Triggers and map values are read only when the spawn section exists.
                    if (skipTriggers != 1) {
                        trackIndex = 0;
                        resetState();
                        trackLimit = readShort(stream);
                        trackScript = new int[trackLimit * 5];
                        for (int i = 0; i < trackLimit; i++) {
                            int base = i * 5;
                            if (getFrameIndex() == 2) {
                                // The first short of each trigger goes to element 1, shifted by 16
                                // (32 for frame index 2). endTutorial compares this element
                                // against the scroll position.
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
                    // Value 14 is stored one higher than read, 15 is not set here, and 16 is fixed
                    // at 5.
                    setMapValue(14, readShort(stream) + 1);
                    setMapValue(16, 5);
                }
            } finally {
                stream.close();
            }
            if (columnData != null) {
                columnData = null;
            }
            // The heights were read before the stream closed and are decoded here, two bytes per
            // column, low byte first.
            if (bgMode != 1) {
                columnData = new short[mapWidth];
                int i = 0;
                int offset = 0;
                while (i < mapWidth) {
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

    public final boolean isBossStage(int step) {
        // Every fourth step (3, 7, 11 and 15) is a boss step.
        if (step % 4 == 3) {
            return true;
        }
        return false;
    }

    /**
     * Copies each object frame's rect from the map object sheet. It needs both objectRects from
     * loadMap and resources[29], and both callers run it after their own part.
     */
    private void bindCheckpoints() {
        if (spriteOffsets != null && resources[29] != null) {
            for (int i = 0; i < ((StageProgress) game).spriteOffsets.length / 4; i++) {
                SpriteSheet sheet = game.resources[29];
                int frame = sheet.getShapeIndex(i + 0, 0, 0);
                resources[29].getFrameInfo(frame, counters);
                ((StageProgress) game).spriteOffsets[i << 2] = counters[0];
                ((StageProgress) game).spriteOffsets[(i << 2) + 1] = counters[1];
                ((StageProgress) game).spriteOffsets[(i << 2) + 2] = counters[2];
                ((StageProgress) game).spriteOffsets[(i << 2) + 3] = counters[3];
            }
        }
    }

    /**
     * Slots 0 to 8 are MIDI, 9 and up are WAV, and negative slots give null.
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

    /**
     * Slot 2 is the default track, and the boss track overrides the frame index choice. Nothing
     * plays unless the chosen slot is already loaded, and all sounds stop first.
     */
    public final void playBgm() {
        soundSlotA = -1;
        if (soundPaths[2] != "") {
            soundSlotA = 2;
        }
        if (isBossStage(getStepCount()) && soundPaths[6] != "") {
            soundSlotA = 6;
        } else if (getFrameIndex() == 1 && soundPaths[3] != "") {
            soundSlotA = 3;
        } else if (getFrameIndex() == 2 && soundPaths[4] != "") {
            soundSlotA = 4;
        } else if (getFrameIndex() == -1 && soundPaths[5] != "") {
            soundSlotA = 5;
        }
        if (soundSlotA != -1 && hasSlot(soundSlotA)) {
            stopAll();
            startSlot(soundSlotA, 0);
        }
    }

    public final void playSound(int key) {
        if (hasFlag(1)) {
            char[] suffix;
            String mylang = (suffix = TextData.getLanguageSuffix(TextData.getLanguage())) != null ? new String(suffix) : "en";
            boolean ish = mylang.compareTo("EN") == 0 || mylang.compareTo("en") == 0
                    || mylang.compareTo("En") == 0;
            if (!ish && key == 19) {
                return;
            }
            // Fall back to related sounds where one is missing
            if (soundPaths[key] == "" || (!ish && key >= 20 && key <= 24)) {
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
            if (soundPaths[key] != "") {
                lastSound = key;
                if (!hasSlot(key)) {
                    loadSlot(soundPaths[key], mimeType(key), key);
                }
                // At most one sound plays per 300 ms. Loading above still happens, so a throttled
                // key is ready next time.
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
        // The key 7 sound is stopped only when it was the last one played.
        if (soundPaths[7] != "" && lastSound == 7) {
            if (lastSound >= 0) {
                super.stop(lastSound, true);
                lastSound = -1;
            }
        }
        if (soundSlotA >= 0) {
            super.stop(soundSlotA, true);
        }
        soundSlotA = -1;
    }

    public final boolean isCleared(int i) {
        if (slotCounts[i] == 1) {
            return true;
        }
        return false;
    }

    /**
     * Shows the hint of a slot for the given time; a negative time schedules
     * it to be shown after a pause instead.
     */
    public final void setSlot(int slot, int time) {
        // Hints exist only during the tutorial steps. Slot -1 cuts every cooldown, and the bits
        // drop on the next update.
        if (flagB || flagC) {
            if (slot != -1) {
                int bit = 1 << slot;
                if (time >= 0) {
                    slotMask |= bit;
                    slotAnims[slot].moveTo(slotAnims[slot].data[4], 1, 0, true);
                    slotCooldown[slot] = time;
                    return;
                }
                launchSlot = slot;
                launchPower = -time;
                // The hint is shown after 1000 ms; the scene stays frozen until updateScene
                // resumes it.
                slotTimer = 1000;
                setRepeatTime(-1L);
                freeze();
                return;
            }
            for (int i = 0; i < 12; i++) {
                if (slotCooldown[i] > 0) {
                    slotCooldown[i] = 0;
                }
            }
        }
    }

    /**
     * Slot -1 asks whether no hint is shown at all.
     */
    public final boolean isSlotActive(int i) {
        if (i == -1) {
            if (slotMask == 0) {
                return true;
            }
            return false;
        }
        if ((slotMask & 1 << i) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Acts on every other call. One call restores the previous object's frame and raises the next
     * object; the following call only re-arms. Once the sixth object has been raised, no further
     * object is.
     */
    public final void cycleBlink() {
        if (blinkOn) {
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
            blinkOn = false;
            return;
        }
        blinkOn = true;
    }

    private void drawSlotHints(Graphics grx) {
        if (!flagB) {
            if (!flagC) {
                return;
            }
        }
        if (slotMask != 0) {
            int baseX = ((posX - ((StageProgress) game).getScrollX()) >> 12) + cameraXOffset;
            int baseY = (getDrawY() >> 12) + cameraYOffset;
            for (int i = 0; i < 12; i++) {
                if ((slotMask & 1 << i) != 0) {
                    resources[34].findElement(counters, 2, 2, i);
                    counters[0] += baseX;
                    counters[1] += baseY;
                    counters[0] += counters[2] / 2;
                    counters[1] += counters[3];
                    slotAnims[i].paint(grx, counters[0], counters[1], 0);
                    tempRect = resources[34].matchFrame(tempRect, slotAnims[i].data[1], 3);
                    tempRect[0] += counters[0];
                    tempRect[1] += counters[1];
                    getFontBig().drawChars(grx, keyChars, i, 1, tempRect[0], tempRect[1], 33);
                }
            }
        }
    }

    private void endTutorial() {
        flagB = false;
        messageTimer = 0;
        setPhase(getFrameIndex(), getFrameRemainder(), true);
        for (int i = trackScript.length - 5; i >= 0; i -= 5) {
            if (getScrollX() < GameObject.toFixed(trackScript[i + 1])) {
                trackIndex = i;
            }
        }
        // Splits the scroll into whole 12 pixel columns and a fixed-point rest. 12 << 12 is 49152,
        // so scroll 100000 gives column 2 with offset 1696.
        subPos = getScrollX() % (12 << 12);
        colPos = getScrollX() / (12 << 12);
        // Paints the ring back buffer again from the new column.
        redrawAll(false);
        int column;
        // Rendering starts 24 columns before the start column, never below 0.
        if ((column = PlayerStats.toTileX(scrollX) - 24) < 0) {
            column = 0;
        }
        updateColumns(column, true);
        setLocked(false);
        resetPosition();
        clearStates();
        // setState shows the tutorial message instead of the stage number, so the number appears
        // here once the tutorial ends.
        if (getPhase() == 1 && getStepCount() % 4 == 0) {
            showStageNumber();
        }
    }

    public final void showStageNumber() {
        char[][] rtTxt;
        (rtTxt = new char[1][])[0] = Integer.toString(((StageProgress) game).getFrameIndex() + 1).toCharArray();
        char[][] d = MenuBase2.buildLines(game.getFontHud(), TextData.getString(131236), 180, rtTxt);
        game.showMessage(d[0], false);
    }

    /**
     * The block height is line count × font height.
     */
    private static int measureLines(BitmapFont fnt, char[][] rtTxt, int leftWidth) {
        return rtTxt.length * fnt.getHeight();
    }

    /**
     * Draws lines of text one below the other. A vertically centered or bottom
     * anchor is applied to the whole block, each line is then drawn top-anchored.
     *
     * @return the y below the last line
     */
    public static int drawLines(Graphics grx, BitmapFont fnt, char[][] rtTxt, int leftWidth, int xMultiL, int y, int type) {
        // Anchor bits follow the Graphics constants: 2 is vertical center, 0x20 bottom, 0x10 top.
        // For example, 3 lines of 10 pixels centered at 100 start at 85 and return 115.
        int totalHeight = rtTxt.length * fnt.getHeight();
        if ((type & 2) != 0) {
            type = type & ~2 | 0x10;
            y -= totalHeight / 2;
        } else if ((type & 0x20) != 0) {
            type = type & ~0x20 | 0x10;
            y -= totalHeight;
        }
        for (int i = 0; i < rtTxt.length; i++) {
            fnt.drawChars(grx, rtTxt[i], xMultiL, y, type);
            y += fnt.getHeight();
        }
        return y;
    }

    protected abstract void startScene(char[] n, int i);

    protected abstract void submitResult(int rank);

    protected abstract int[] getThresholds();

    protected abstract int drawText(Graphics g, char[] label, char[] lang);

    protected abstract int drawNamedText(Graphics g, int x, int y, char[] label, char[] lang);

    protected abstract BitmapFont getFontSmall();

    protected abstract BitmapFont getFontMain();

    protected abstract BitmapFont getFontHud();

    public abstract BitmapFont getFontBig();

    protected abstract char[] getMessage();
}
