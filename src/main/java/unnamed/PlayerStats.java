/*
 * Holds the player's run state: health, lives, weapon slots with their timers, grenades, stage
 * score and hit/kill counters. Difficulty-indexed tables shape all of these. resetPlayer builds
 * the starting state from level, difficulty and the unlocks read through game. setMapValue,
 * addScoreValue and getDamage apply difficulty offsets, score scaling and unlock bonuses. Slots 0
 * to 4 each keep a timer in slotTimers; activateSlot refills it and cycleSlot moves between slots
 * with time left. It also converts between 3 px tiles and 12-bit fixed-point positions, and keeps
 * a stack of Graphics clip rectangles.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class PlayerStats extends OptionMenu {
    public int[] counters = new int[10];

    /**
     * Indexed by difficulty: scores are scaled by 10, 15 or 20 tenths.
     */
    private short[] percentScale = {10, 15, 20};
    public final int[] levelValues = {1, 2, 6, 8, 10, 12, 15};
    public int cameraXOffset;
    public int cameraYOffset;
    /**
     * Base health before the 8-bit shift, with rows indexed by level and columns by difficulty.
     */
    private int[][] healthTable = {{5, 3, 1}, {5, 3, 1}};
    public int lifeCount;
    public int health;
    public int maxHealth;
    private int cooldown;
    public boolean isDefending;
    public boolean gameOver;
    public int currentSlot;
    public int switchCount = 0;
    /**
     * Per-slot time left; a value of 0 or less means the slot is empty.
     */
    public int[] slotTimers = new int[5];
    protected int enemyKills = 0;
    protected int hitCount = 0;
    protected int timesUsed = 0;
    protected int foodCount = 0;
    protected int enemyHits = 0;
    protected int missedCount = 0;
    protected int bossKills = 0;
    protected int eliteKills = 0;
    public int combo;
    public int lives = 0;
    public boolean isBonus = false;
    public int[] scratchRect = new int[4];
    public int[] spareRect = new int[4];
    public int stageScore;
    public int difficulty = 0;
    private int level = 0;
    private short[] lifeTable = {5, 4, 3};
    private short[] delayTable = {3, 3, 3};
    /**
     * Filled by setMapValue, one entry per statOffsets column, each stored shifted left 8 bits.
     */
    public int[] slotPower = new int[17];
    /**
     * One row per difficulty, one column per stat kind.
     */
    private short[][] statOffsets = {
        {0, 0, 0, 0, 0, 0, -3, -3, 0, -6, -6, -6, -4, -1, -1, 0, -1},
        {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {0, 0, 0, 0, 0, 0, 2, 2, 0, 6, 6, 6, 6, 1, 2, 0, 2}
    };
    final short[] exitWalkX = {0, 16, 16, 16};
    final short[] exitStartX = {64, 120, 120, 120};
    public final short[] bossEnergy = {120, 170, 220, 160, 160, 200, 240, 200, 200, 240, 280, 240};
    /**
     * Amount activateSlot adds per slot; entry 6 also gives the starting grenade count of 10.
     */
    public final short[] pickupAmounts = {0, 200, 15, 30, 30, 200, 10, 10};
    private short[] delays = {0, 200, 5, 5, 5, 20, 5, 5};
    /**
     * Upper bound used only when topping up a timer that is already running.
     */
    public final short[] caps = {0, 500, 100, 100, 100, 500, 100, 100};
    public short[] waits = {4, 1, 4, 8, 8, 0};
    /**
     * Base shot power by kind, before getDamage adds unlock bonuses and boss-stage halving.
     */
    private short[] damageTable = {256, 256, 2560, 3840, 512, 384, 3072, 768, 3072, 1280, 3840};
    public final short[] enemyDamage = {
        1536,
        512,
        256,
        768,
        768,
        1536,
        768,
        768,
        768,
        1536,
        768,
        256,
        768,
        768,
        768,
        256,
        768,
        1536,
        512,
        1536,
        1536,
        256,
        768,
        1536,
        512,
        1536,
        1536,
        256,
        512,
        1536,
        256,
        512,
        1536,
        256,
        768,
        1536,
        256,
        512,
        1536,
        512,
        768,
        1536,
        256,
        768,
        1536,
        256,
        256,
        1536,
        768,
        1024,
        1536
    };
    public final short[] rewards = {1, 2, 3, 4, 5, 10, 0, 0, 500, 10000, 10, 1000, 1500, 10000, 3000, 15000, 30000, 500, 25000, 50, 200, 1000, 5000, 10000, 15000, 30000};
    public final short[] boostTable = {256, 256, 256, 1280, 2560, 5120, 1280, 2560, 5120, 1280, 2560, 5120, 1280, 2560, 5120};
    /**
     * Room for ten saved clip rectangles of four ints each, used last in, first out.
     */
    private int[] clipStack = new int[40];
    private int clipDepth;

    /**
     * Picks slot 1 when unlock 4 is held and tutorialActive is clear, else slot 0. The draw cache is reset
     * only when the choice changes.
     */
    public final int checkSwitch() {
        if (game.isUnlocked(4) && !game.tutorialActive) {
            if (switchCount != 1) {
                game.resetDrawCache(-1);
            }
            // The assignment's value becomes the caller's slot, so resetPlayer starts on the slot
            // chosen here.
            return switchCount = 1;
        } else {
            if (switchCount != 0) {
                game.resetDrawCache(-1);
            }
            return switchCount = 0;
        }
    }

    /**
     * Slot 0 gets -1, which the timer checks treat as empty, slot 1 starts at 60 and the others at
     * 0.
     */
    public static short initialTimer(int kind) {
        if (kind == 0) {
            return -1;
        } else {
            if (kind == 1) {
                return 60;
            } else {
                return 0;
            }
        }
    }

    /**
     * The slot is chosen first so that its timer is the one seeded below; timers of the other
     * slots keep whatever they held.
     */
    public final void resetPlayer() {
        currentSlot = checkSwitch();
        resetLives();
        // Health is 8-bit fixed point, e.g. level 0, difficulty 0, unlock 1 gives (5 + 1) << 8 =
        // 1536.
        maxHealth = (healthTable[level][difficulty] + (game.isUnlocked(1) ? 1 : 0)) << 8;
        health = maxHealth;
        cooldown = delayTable[difficulty];
        isDefending = false;
        combo = 0;
        slotTimers[currentSlot] = initialTimer(currentSlot);
        grenadeCount = pickupAmounts[6];
        gameOver = false;
    }

    public final void setLevel(int level) {
        this.level = level;
    }

    public final int getLevel() {
        return level;
    }

    /**
     * kind selects a column of statOffsets and an entry of slotPower, so it must be 0 to 16.
     */
    protected final void setMapValue(int kind, int value) {
        // Positive values get the difficulty offset but never drop below 1: 4 - 6 gives 1, stored
        // as 256. Zero or negative values are stored unadjusted.
        if (value > 0 && (value += statOffsets[difficulty][kind]) <= 0) {
            value = 1;
        }
        slotPower[kind] = value << 8;
    }

    public int grenadeCount;

    /**
     * The unlock bonuses add half before difficulty scaling, e.g. 100 at index 0 with unlock 2
     * becomes 150, then 300 at difficulty 2.
     */
    public final void addBonusScore(int points, int resourceIndex) {
        if (resourceIndex == 0 && game.isUnlocked(2)) {
            points += points * 5 / 10;
        }
        if ((resourceIndex == 6 || resourceIndex == 2) && game.isUnlocked(6)) {
            points += (points * 5 / 10);
        }
        addScoreValue(points);
    }

    /**
     * Integer scaling by 1, 1.5 or 2, e.g. 5 points at difficulty 1 gives 7. The total stops at
     * 99999999.
     */
    public final void addScoreValue(int points) {
        points = points * percentScale[difficulty] / 10;
        stageScore += points;
        if (stageScore > 99999999) {
            stageScore = 99999999;
        }
    }

    /**
     * Kinds 9 to 16 count into eliteKills, any other kind into missedCount.
     */
    public final void countKill(int resourceIndex) {
        if (isEnemyKind(resourceIndex)) {
            eliteKills++;
        } else {
            missedCount++;
        }
    }

    /**
     * Indexes 3, 9, 11, 12, 13, 14 and 16 are ignored. Of the rest, 10 and 15 count into bossKills
     * and all others into enemyHits.
     */
    public final void countHit(int resourceIndex) {
        if (resourceIndex != 3 && resourceIndex != 9 && resourceIndex != 11 && resourceIndex != 12 && resourceIndex != 14 && resourceIndex != 13 && resourceIndex != 16) {
            if (isEnemyKind(resourceIndex)) {
                bossKills++;
            } else {
                enemyHits++;
            }
        }
    }

    private static boolean isEnemyKind(int resourceIndex) {
        return resourceIndex >= 9 && resourceIndex <= 16;
    }

    public static boolean isValidSlot(int slot) {
        return slot >= 0 && slot <= 4;
    }

    /**
     * Only the stage score and the counters are cleared; health, lives, combo and slot timers are
     * left alone.
     */
    public final void clearCounters() {
        stageScore = 0;
        enemyKills = 0;
        hitCount = 0;
        timesUsed = 0;
        foodCount = 0;
        enemyHits = 0;
        missedCount = 0;
        bossKills = 0;
        eliteKills = 0;
    }

    /**
     * Always moves at least once. Forward wraps from 4 to 0, backward stops at 0. Slots with no
     * time are skipped, but slot 0 ends the loop, so it stops even when no slot has time. Example:
     * forward from 2 with only slot 4 timed passes 3 and lands on 4.
     */
    public final void cycleSlot(boolean forward) {
        do {
            if (forward) {
                currentSlot = (0 + (++currentSlot % 5));
            } else {
                if (--currentSlot <= 0) {
                    currentSlot = 0;
                }
            }
        } while (slotTimers[currentSlot] <= 0 && currentSlot != 0);
    }

    public final void activateSlot(int slot) {
        hitCount++;
        // Switches only to a slot that is not current and has no time left. Picking up a weapon
        // whose timer still runs keeps the current slot.
        if (this.currentSlot != slot && slotTimers[slot] <= 0) {
            this.currentSlot = slot;
            switchCount++;
        }

        short amount = 0;
        // Step 11 uses the delays table in place of pickupAmounts.
        if (game.getStepCount() == 11) {
            amount = delays[slot];
        } else {
            amount = pickupAmounts[slot];
        }

        if (game.isUnlocked(3)) {
            amount += (amount * 5 / 10);
        }
        // An empty timer takes the amount uncapped and restarts flashCounter. A running one is
        // topped up and capped, e.g. slot 2 at 90 plus 15 stops at 100.
        if (slotTimers[slot] <= 0) {
            slotTimers[slot] = amount;
            game.flashCounter = 0;
        } else {
            slotTimers[slot] += amount;
            if (slotTimers[slot] > caps[slot]) {
                slotTimers[slot] = caps[slot];
            }
        }
        if (this.currentSlot != 1) {
            game.fireHoldCount = 0;
        }
    }

    /**
     * Sets the life count: 5, 4 or 3 by difficulty, one more with unlock 0. It runs on every
     * player reset and again on a continue.
     */
    public final void resetLives() {
        lifeCount = lifeTable[difficulty] + (game.isUnlocked(0) ? 1 : 0);
    }

    public final void countFood() {
        foodCount++;
    }

    /**
     * Example: kind 6 at 3072 gains half with unlock 6 to give 4608. On a boss stage it is halved
     * to 2304.
     */
    public final int getDamage(int kind) {
        int points = damageTable[kind];
        if (kind == 0 && game.isUnlocked(2)) {
            points += (points * 5 / 10);
        }
        if ((kind == 6 || kind == 2) && game.isUnlocked(6)) {
            points += (points * 5 / 10);
        }
        if (game.isBossStage(game.getStepCount()) && (kind == 6 || kind == 8)) {
            points /= 2 / 1;
        }
        return points;
    }

    /**
     * Positions are 12-bit fixed point with 3 px tiles, so (x << 2) / 12 is x / 3 before the
     * shift, e.g. 30 << 12 gives tile 10.
     */
    public static int toTileX(int x) {
        return (x << 2) / 12 >> 12;
    }

    public static int toTileY(int y) {
        return (y << 2) / 12 >> 12;
    }

    /**
     * Inverse of toTileX: col 10 gives 30 px, returned as 30 << 12.
     */
    public static int tileToX(int col) {
        return col * 12 / 4 << 12;
    }

    public static int tileToY(int row) {
        return row * 12 / 4 << 12;
    }

    /**
     * Larger axis distance in 3 px tiles, plus one. For example, dx = 7 << 12 gives 7 px / 3 = 2,
     * so 3; zero distance gives 1.
     */
    public static int distanceLevel(int dx, int dy) {
        return Math.max(Math.abs(dx), Math.abs(dy)) / 3 / 4096 + 1;
    }

    /**
     * Saves the current clip so that popClip can restore it; pushes and pops must nest.
     */
    public final void pushClip(Graphics g) {
        clipStack[clipDepth] = g.getClipX();
        clipStack[clipDepth + 1] = g.getClipY();
        clipStack[clipDepth + 2] = g.getClipWidth();
        clipStack[clipDepth + 3] = g.getClipHeight();
        clipDepth += 4;  // crash if clip list too long
    }

    /**
     * Java evaluates arguments left to right, so the pre-decrement runs first and all four values
     * come from the last pushed rectangle.
     */
    public final void popClip(Graphics g) {
        g.setClip(clipStack[clipDepth -= 4], clipStack[clipDepth + 1], clipStack[clipDepth + 2], clipStack[clipDepth + 3]);
    }
}
