/*
 * Runs a horizontally scrolling stage. It owns the scroll position, draws a tile map into a ring
 * of columns and copies that ring to the screen, keeps a run-length decoded window of tile codes
 * for getTileAt, steps through a script of hold points that stop scrolling, and spawns and updates
 * pools of actors, heroes, projectiles, effects, particles and stage sprites. startLevel must run
 * before any spawn or update method, because it allocates every pool those methods index. scroll
 * feeds updateColumns and repaints the ring columns that came into view, advanceTrack trims each
 * scroll step so it stops on a hold start, and updateEntities decides when that hold ends. The
 * shared game object supplies resources, tables, sounds and the frame index that several methods
 * branch on.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class StageProgress extends ActorBase {
    /**
     * Stage phase. updateEntities and advanceTrack test for the value 1, on the game object and on
     * this one.
     */
    private int phase = 0;

    /**
     * Tick counter holding four sub-steps per frame: getFrameIndex is stepCount / 4 and
     * getFrameRemainder is stepCount % 4.
     */
    protected int stepCount = 0;

    /**
     * Scroll position in fine units. Shifting it right by 12 bits gives pixels, as drawSprites and
     * drawBackground do, so one 12-px column is 12 << 12 units.
     */
    protected int scrollX;
    private int baseWidth;

    public int mapWidth;
    public int mapHeight;
    public int spriteCount;
    /**
     * Count of spawning tracks still open. updateTracks raises and lowers it, and holds in modes 0
     * and 1 wait for it and spriteCount to reach zero.
     */
    private int pendingSpawns;
    /**
     * Shooter slot of the last hero spawned with a type of 22 or above, or -1 until one appears.
     */
    public int targetIndex;

    protected int trackCount;
    public SpawnPoint[] tracks;
    /**
     * One past the highest actors slot filled since startLevel; loops over actors stop here.
     */
    public int actorSlots;
    public Walker[] actors;


    /**
     * When 1, drawLayer and scroll skip layers 2 and 3. clearMap sets it to 1.
     */
    int fgMode;
    /**
     * When 1, layers 0 and 1 are not drawn.
     */
    int bgMode;
    int layerFlag;
    int skipSpawns;
    int skipTriggers;
    /**
     * Background row with one short per map column; its two bytes are read as layers 0 and 1.
     */
    short[] columnData;
    /**
     * Foreground grid of mapWidth * mapHeight ints in row-major order; its two halves are read as
     * layers 2 and 3.
     */
    int[] tileWords;

    /**
     * Animation for each spriteData slot, built on demand. updateSprites creates these and drops
     * them as slots enter and leave the view.
     */
    AnimatedSprite[] sprites;

    /**
     * Run-length rows of (value, length) byte pairs that updateColumns decodes; columnStarts gives
     * the range of each row.
     */
    byte[] tileBytes;

    int objectCount;
    int spriteSlots;
    /**
     * Eight ints per stage sprite: [0] is 1 when active, [2] frame, [3] and [4] pixel position,
     * [5] nonzero when shots and platform checks see it, [6] hit points, [7] set to 1 by
     * updateSprites when the sprite overlaps the view.
     */
    int[] spriteData;
    /**
     * Four ints per frame: the x offset, y offset, width and height of that frame's box, in
     * pixels.
     */
    public int[] spriteOffsets;

    /**
     * Offset in trackScript counted in ints. It moves by 5 per entry, and the script is used up at
     * trackLimit * 5.
     */
    int trackIndex;
    int trackLimit;
    int[] trackScript;

    /**
     * Kind of the current hold: -1 is none, 0 waits for spawns, 1 waits for spawns and the fire
     * timers, 3 walks to endScroll. Other values loaded by advanceTrack cause no action in
     * updateEntities.
     */
    private int moveMode;

    /**
     * Scroll position of the current hold. holdEnd lies the entry's length before it, clamped at
     * 0; both are -1 after resetState.
     */
    public int holdStart;
    public int holdEnd;
    private int eventType;
    /**
     * Count of updateEntities calls left before a mode-1 hold ends. It starts at the entry's pause
     * value and jumps to 120 on the first firing call.
     */
    private int holdTimer;

    private int pauseTicks;

    /**
     * Countdown that is set back to 20 while a control is held during firing; the mode-1 hold ends
     * when it reaches zero.
     */
    private int inputTimer;

    private transient boolean triggered;

    public boolean ready;

    /**
     * Lowered by 80 on each updateEntities call during an event type 1 hold. That hold ends once
     * this is at or below zero while ready is true.
     */
    public int fadeValue;
    /**
     * Value that posX must reach before a mode-3 exit walk finishes.
     */
    public int endScroll;
    /**
     * Set to 0 to 3 when startLevel gets entrance 3 with a known direction, otherwise -1. It goes
     * back to -1 when the exit walk finishes.
     */
    private int exitDir;
    public boolean exitValid;

    /**
     * High-water mark of projectile slots. Only startLevel lowers it, so updateProjectiles scans
     * up to the highest slot used since then.
     */
    public int projectileCount;
    public boolean paused;
    public Vehicle[] projectiles;
    public Monster2[] particles;
    public Hero[] shooters;
    public WeaponActor[] effects;
    public boolean firing;

    Graphics gfx;


    Image backBuffer;
    /**
     * First map column in the ring. It is drawn in the slot 12 px after ringX, and scroll moves it
     * by whole columns.
     */
    int colPos;
    /**
     * Scroll progress inside the current column, in the same fine units as scrollX. scroll keeps
     * its size below one column, which is 12 << 12.
     */
    int subPos;
    private int shiftAmount;
    private int ringX;
    int ringColumns;
    int ringRows;
    /**
     * Lowered by elapsed on every updateEntities call and set to 2999 when a hold ends. It is -1
     * after construction.
     */
    int respawnTimer;

    /**
     * First world column held in columnBytes.
     */
    int viewOffset;
    short[] columnStarts;
    int windowWidth;
    int windowRows;
    /**
     * Holds windowRows rows of windowWidth tile codes each; row r starts at r * windowWidth.
     */
    byte[] columnBytes;

    public StageProgress() {
        short[][] runTable = {
                {7, 10, 10, 10},
                {7, 8, 10, 10},
                {10, 10, 10, 10},
                {7, 8, 10, 10}
        };
        // A ringX of 0 with a colPos of 0 matches an unscrolled ring. respawnTimer starts negative
        // until a hold sets it.
        colPos = 0;
        ringX = 0;
        respawnTimer = -1;
    }

    final void setPhase(int value) {
        phase = value;
    }

    public final int getPhase() {
        return phase;
    }

    final void setStepCount(int value) {
        stepCount = value;
    }

    public final int getStepCount() {
        return stepCount;
    }

    /**
     * Example: frame 3 gives a stepCount of 12, so getFrameIndex returns 3 and getFrameRemainder
     * returns 0.
     */
    public final void setFrameTicks(int frame) {
        stepCount = frame << 2;
    }

    public final int getFrameIndex() {
        return stepCount / 4;
    }

    /**
     * Only codes 3, 7 and 15 count as solid. Every other value, negative ones included, returns
     * false.
     */
    public final boolean isSolidCode(int code) {
        if (code == 3) {
            return true;
        } else if (code == 7) {
            return true;
        } else if (code == 15) {
            return true;
        } else {
            return false;
        }
    }

    public final int getFrameRemainder() {
        return stepCount % 4;
    }

    public final int getScrollX() {
        return scrollX;
    }

    public final int getBaseWidth() {
        return baseWidth;
    }

    /**
     * Drops all map, sprite and script data and zeroes their counts, so the drawing and update
     * loops have nothing to walk until new data is loaded. resetState then clears any hold.
     */
    public final void clearMap() {
        cameraXOffset = -2;
        cameraYOffset = 40;
        fgMode = 1;
        bgMode = 1;
        layerFlag = 1;
        columnData = null;
        mapWidth = 0;
        mapHeight = 0;
        tileWords = null;
        tileBytes = null;
        objectCount = 0;
        spriteSlots = 0;
        spriteData = null;
        trackCount = 0;
        tracks = null;
        trackScript = null;
        trackIndex = 0;
        trackLimit = 0;
        resetState();
    }

    /**
     * Sets up a level. It works out the exit direction, allocates every pool and clears the spawn
     * bookkeeping and the current hold. It then sets the starting scroll and the value that ends
     * the opening walk.
     */
    public final void startLevel(int direction, int entrance, boolean skipIntro) {
        exitValid = true;
        exitDir = -1;
        // Only entrance 3 gives an exit. Directions 0, 1 and 2 map to themselves and -1 maps to 3.
        // Any other pair leaves exitDir at -1 and clears exitValid.
        if (direction == 0 && entrance == 3) {
            exitDir = 0;
        } else if (direction == 1 && entrance == 3) {
            exitDir = 1;
        } else if (direction == 2 && entrance == 3) {
            exitDir = 2;
        } else if (direction == -1 && entrance == 3) {
            exitDir = 3;
        } else {
            exitValid = false;
        }

        combo = 0;
        int i;

        // Each pool is filled with live objects, so the spawn methods only need to test isActive.
        // actors stays full of nulls until spawnActor fills a slot.
        projectiles = new Vehicle[30];

        for (i = 0; i < 30; ++i) {
            projectiles[i] = new Vehicle();
        }

        projectileCount = 0;
        shooters = new Hero[4];

        for (i = 0; i < 4; ++i) {
            shooters[i] = new Hero();
        }

        effects = new WeaponActor[8];

        for (i = 0; i < 8; ++i) {
            effects[i] = new WeaponActor();
        }

        particles = new Monster2[40];

        for (i = 0; i < 40; ++i) {
            particles[i] = new Monster2();
        }

        spriteCount = 0;
        pendingSpawns = 0;
        targetIndex = -1;
        actors = new Walker[20];
        actorSlots = 0;
        resetState();
        scrollX = 0;
        // Skipping the intro starts the scroll at toFixed(648), the same position at which
        // advanceTrack ends the tutorial.
        if (skipIntro) {
            scrollX = GameObject.toFixed(648);
        }

        baseWidth = GameObject.toFixed(56);
        enterState(exitDir);
        // With an exit, the level starts in mode 3 and endScroll comes from the game tables.
        // updateEntities ends the action once posX reaches it.
        if (exitDir >= 0) {
            moveMode = 3;
            holdStart = GameObject.toFixed(32);
            holdEnd = GameObject.toFixed(0);
            eventType = 0;
            pauseTicks = 0;
            holdTimer = 0;
            baseWidth = GameObject.toFixed(game.exitStartX[0]);
            endScroll = scrollX + baseWidth + GameObject.toFixed(game.exitWalkX[0]);
        } else {
            // Without an exit the end value is still set, but updateEntities only checks it when
            // exitDir is 0 or more.
            endScroll = scrollX + baseWidth + GameObject.toFixed(32);
        }

    }

    /**
     * Layers 0 and 1 are the high and low bytes of a short in columnData. Layers 2 and 3 are the
     * high and low halves of an int in tileWords.
     */
    private int getCellValue(int layer, int index) {
        if (layer == 0) {
            return columnData[index] >> 8 & 255;
        } else if (layer == 1) {
            return columnData[index] & 255;
        } else if (layer == 2) {
            return tileWords[index] >> 16;
        } else {
            return tileWords[index] & '\uffff';
        }
    }

    /**
     * Repaints the ring from x 0: ringColumns columns starting at colPos, for layers 0 to 3. full
     * also drops scroll progress inside the current column.
     */
    protected final void redrawAll(boolean full) {
        if (full) {
            colPos = 0;
            subPos = 0;
            shiftAmount = 0;
        }

        ringX = 0;
        // Layers 0 and 1 go at y 18 and layers 2 and 3 at y 0. Each draws ringColumns columns from
        // colPos at the left edge of the ring.
        drawLayer(gfx, 0, colPos, 1, ringColumns, ringRows, ringX, 24 * 12 / 16, 0);
        drawLayer(gfx, 1, colPos, 1, ringColumns, ringRows, ringX, 24 * 12 / 16, 0);
        drawLayer(gfx, 2, colPos, 1, ringColumns, ringRows, ringX, 0, 0);
        drawLayer(gfx, 3, colPos, 1, ringColumns, ringRows, ringX, 0, 0);
        // Leaves ringX at the last slot, which is the ring slot of column colPos - 1, as
        // scroll and drawBackground expect.
        ringX = (ringColumns - 1) * 12;
    }

    private void drawLayer(Graphics g, int layer, int col, int row, int cols, int rows, int x, int y, int clipHeight) {
        // A clipHeight of zero or less means the full view height of 168 px.
        int clipH = clipHeight <= 0 ? 168 : clipHeight;
        // minY works out to 18 - 12 = 6, so no tile is clipped above y 6.
        int minY = 24 * 12 / 16;
        minY -= 12;
        pushClip(g);
        // Layers 0 and 1 reach this branch only when bgMode is 1, and the inner test then draws
        // nothing. Layers 2 and 3 draw as a grid unless fgMode is 1.
        if (layer != 0 && layer != 1 || bgMode == 1) {
            if ((layer == 2 || layer == 3) && fgMode != 1) {
                int drawY = y;

                for (int r = row; r < row + rows && r < mapHeight; ++r) {
                    int drawX = x;

                    for (int c = col; c < col + cols && c < mapWidth; ++c) {
                        // tileWords is row-major, so cell (r, c) sits at r * mapWidth + c.
                        // Example: with mapWidth 50, row 1 and column 3 give index 53.
                        int cell = getCellValue(layer, r * mapWidth + c);
                        if (cell > 0) {
                            // high byte selects the frame, low byte holds the tile's column and row in it
                            int tileX = cell & 0xf;
                            int tileY = (cell & 0xf0) >> 4;
                            // The clip keeps only the 12-by-12 cell, so painting a larger frame
                            // shifted by whole tiles shows just one tile of it. Example: cell
                            // 0x0321 uses frame 5 (3 + 2) and tile column 1, row 2, and is painted
                            // at drawX - 12, drawY - 24.
                            g.setClip(drawX, drawY > minY ? drawY : minY, 12, 12);
                            game.resources[27].paintFrame(g, (cell >> 8) + 2, -1, drawX - tileX * 12, drawY - tileY * 12, 0);
                        }

                        drawX += 12;
                    }

                    drawY += 12;
                }
            }
        } else {
            // Layers 0 and 1 are a single row indexed by column alone, so row only moves the
            // drawing up by row * 12.
            for (int c = col; c < col + cols && c < mapWidth; ++c) {
                int cell = getCellValue(layer, c);
                if (cell > 0) {
                    // Stored codes are one above the tile index, so 0 can mean empty. Example: a
                    // stored 0x23 becomes 0x22, which is frame 2, tile column 2, painted at x -
                    // 24.
                    --cell;
                    int drawY = y - row * 12;
                    g.setClip(x, drawY > minY ? drawY : minY, 12, clipH);
                    game.resources[27].paintFrame(g, (cell >> 4) + 0, -1, x - (cell & 0xf) * 12, drawY, 0);
                }

                x += 12;
            }
        }

        popClip(g);
    }

    final void scroll(int amount) {
        subPos += amount;
        // One column is 12 << 12 = 49152. Example: subPos 40000 plus 20000 gives 60000, so
        // shiftAmount is 1 and subPos keeps 10848. Division truncates toward zero, so backward
        // progress only shifts once it reaches -49152, and the remainder stays negative.
        shiftAmount = subPos / (12 << 12);
        if (shiftAmount != 0) {
            subPos %= (12 << 12);
        }

        scrollX += amount;
        // The collision window starts 24 columns left of PlayerStats.toTileX(scrollX), held at 0
        // near the start of the map. updateColumns decides whether the window has to move.
        int col = PlayerStats.toTileX(scrollX) - 24;
        if (col < 0) {
            col = 0;
        }

        updateColumns(col, false);
        // ringX is the ring x of the column just left of colPos. A forward shift paints colPos
        // + ringColumns - 1 into that slot, which held the column that just scrolled out. A
        // backward shift first steps ringX back, then paints colPos - 2 there, so one spare
        // column stays drawn on the left.
        if (shiftAmount != 0) {
            int drawX;
            int drawCol;
            int tileHeight = 24 * 12 / 16;
            if (shiftAmount > 0) {
                drawCol = colPos + (ringColumns - 1);
                drawX = ringX;
                ringX += shiftAmount * 12;
                // Adding the ring width before % keeps ringX non-negative for shifts up to one
                // ring width.
                ringX = (ringX + ringColumns * 12) % (ringColumns * 12);
            } else {
                drawCol = colPos - 2;
                ringX += shiftAmount * 12;
                ringX = (ringX + ringColumns * 12) % (ringColumns * 12);
                drawX = ringX;
            }

            // A drawCol below 0 happens when scrolling back near the start, where no column
            // exists.
            if (bgMode != 1 && drawCol >= 0) {
                drawLayer(gfx, 0, drawCol, 1, Math.abs(shiftAmount), 14, drawX, tileHeight, 0);
                drawLayer(gfx, 1, drawCol, 1, Math.abs(shiftAmount), 14, drawX, tileHeight, 0);
            }

            if (fgMode != 1 && drawCol >= 0) {
                drawLayer(gfx, 2, drawCol, 1, Math.abs(shiftAmount), 14, drawX, 0, 0);
                drawLayer(gfx, 3, drawCol, 1, Math.abs(shiftAmount), 14, drawX, 0, 0);
            }

            // colPos changes only after painting, because drawCol came from the old value.
            colPos += shiftAmount;
            shiftAmount = 0;
        }

    }

    /**
     * ready starts as the inverse of game.tutorialEnabled.
     */
    final void resetState() {
        moveMode = -1;
        holdStart = -1;
        holdEnd = -1;
        eventType = -1;
        holdTimer = -1;
        if (game.tutorialEnabled) {
            ready = false;
        } else {
            ready = true;
        }

    }

    /**
     * Clips a proposed scroll step against the next script entry and returns the step the caller
     * may apply. When the step reaches the start of an entry, that entry becomes the current hold
     * and the step is cut so scrollX lands exactly on holdStart. At most one entry is used per
     * call.
     */
    public final int advanceTrack(int step) {
        if (trackIndex >= trackLimit * 5) {
            return step;
        } else {
            // The tutorial ends the first time a step would pass toFixed(648). The stage number is
            // shown only in phase 1 on a tick where stepCount % 4 is 0, and the draw cache is
            // reset either way.
            if (game.tutorialActive && scrollX + step > GameObject.toFixed(648)) {
                game.tutorialEnabled = false;
                game.tutorialActive = false;
                if (phase == 1 && stepCount % 4 == 0) {
                    game.showStageNumber();
                }

                game.resetDrawCache(-1);
            }

            if (scrollX + step >= GameObject.toFixed(trackScript[trackIndex + 1])) {
                // Mode 2 entries are passed over without a hold and without shortening the step.
                if (trackScript[trackIndex] == 2) {
                    trackIndex += 5;
                    return step;
                }

                // each script entry holds five values: mode, start, length, event type, pause
                moveMode = trackScript[trackIndex];
                holdStart = GameObject.toFixed(trackScript[trackIndex + 1]);
                holdEnd = holdStart - GameObject.toFixed(trackScript[trackIndex + 2]);
                if (holdEnd < 0) {
                    holdEnd = 0;
                }

                eventType = trackScript[trackIndex + 3];
                pauseTicks = trackScript[trackIndex + 4];
                // Both countdowns start from the entry's pause value. updateEntities may later
                // raise holdTimer to 120.
                inputTimer = holdTimer = pauseTicks;
                triggered = false;
                trackIndex += 5;
                // This sets step to holdStart - scrollX. Example: scrollX 1000, step 300 and
                // holdStart 1200 give a step of 200, so scrollX + step is exactly 1200.
                step -= scrollX + step - holdStart;
            }

            return step;
        }
    }

    /**
     * Paints frame 21 of resource 30 at x 180 and at the y in layoutRects[0]. Nothing is drawn
     * when that resource is null.
     */
    final void drawWarning(Graphics g) {
        StageTable overlay = game.resources[30];
        if (overlay != null) {
            overlay.paintFrame(g, 21, -1, 180, game.layoutRects[0], 0);
        }
    }

    /**
     * Runs the current hold entry. Mode 0 waits until every spawned actor and pending spawn is
     * gone. Mode 1 also waits for the fire timers. Mode 3 waits until posX reaches endScroll.
     */
    final void updateEntities(int elapsed) {
        // The countdown runs on every call, whatever the state of the hold.
        respawnTimer -= elapsed;
        if (eventType == 0) {
            if (moveMode == 0) {
                if (spriteCount > 0 || pendingSpawns > 0) {
                    return;
                }

                // resetState sets eventType to -1. After a mode-0 hold clears, later calls only
                // run the countdown until advanceTrack loads the next entry.
                respawnTimer = 2999;
                resetState();
            } else if (moveMode == 1 && !finished) {
                if (spriteCount > 0 || pendingSpawns > 0) {
                    return;
                }

                // triggered lets the 120-call limit start only once per entry. Holding a control
                // while firing refills inputTimer, so the hold ends when holdTimer runs out or no control
                // has been held for 20 calls.
                if (firing && !triggered) {
                    triggered = true;
                    holdTimer = 120;
                }

                if (firing && anyHeld()) {
                    inputTimer = 20;
                }

                --inputTimer;
                --holdTimer;
                if (holdTimer > 0 && inputTimer > 0) {
                    return;
                }

                stopMoving(false);
                // The cast reads phase from the game object, so game must be a StageProgress at
                // run time or a ClassCastException is thrown. The message appears only in phase 1
                // when isNewArea(stepCount) is true.
                if (((StageProgress) game).phase == 1 && game.isNewArea(stepCount)) {
                    game.stopSounds();
                    game.playSound(7);
                    // If the HUD font is the small font, the message uses the main font; otherwise
                    // it uses the HUD font.
                    if (game.getFontHud() == game.getFontSmall()) {
                        game.messageFont = game.getFontMain();
                    } else {
                        game.messageFont = game.getFontHud();
                    }

                    game.showMessage(TextData.getString(131237), true);
                }

                // finished keeps this branch from running again until something clears it. This
                // branch does not call resetState.
                finished = true;
            } else if (exitDir >= 0 && moveMode == 3) {
                // Once posX reaches endScroll, finishAction runs and exitDir becomes -1, which
                // turns this branch off.
                if (posX >= endScroll) {
                    finishAction();
                    exitDir = -1;
                }

                return;
            }
        } else if (eventType == 1) {
            // Event type 1 ignores moveMode and fades by 80 per call. Example: a fadeValue of 240
            // reaches 0 on the third call. The hold then ends if ready is true, and ready is
            // forced to false afterward, so the value resetState gives it does not last.
            fadeValue -= 80;
            if (ready && fadeValue <= 0) {
                respawnTimer = 2999;
                resetState();
                ready = false;
            }

            return;
        }

    }

    /**
     * Keeps columnBytes as a window of windowWidth world columns for each of windowRows rows,
     * starting at world column viewOffset. getTileAt reads it.
     */
    public final void updateColumns(int scrollCol, boolean force) {
        // Refreshes only when forced, when the scroll column is at least 8 past viewOffset, or
        // when it is behind viewOffset. Example: with viewOffset 40, scrollCol 47 keeps the
        // window, 48 refreshes with a shift of 8, and 39 refreshes with a shift of -1.
        if (force || viewOffset + 8 <= scrollCol || viewOffset > scrollCol) {
            // A forced refresh or a backward move decodes every row in full, because only a shift
            // above 0 keeps the old cells.
            int shift = force ? 0 : scrollCol - viewOffset;
            viewOffset = scrollCol;

            for (int row = 0; row < windowRows; ++row) {
                int winCol = 0;
                int srcIdx = 0;
                // columnStarts needs windowRows + 1 entries, because entries row and row + 1
                // bound this row's pairs in tileBytes.
                int runStart = columnStarts[row];
                int runEnd = columnStarts[row + 1];
                int destOff = row * windowWidth;
                if (shift > 0) {
                    // Moving right keeps the windowWidth - shift cells that still overlap by
                    // copying them to the front. Only the last shift cells are then decoded.
                    winCol = windowWidth - shift;
                    System.arraycopy(columnBytes, destOff + shift, columnBytes, destOff, windowWidth - shift);
                }

                int currentCol = winCol + viewOffset;

                // run-length data: pairs of (value, length) decoded into the visible window
                for (int pair = runStart; pair < runEnd; pair += 2) {
                    // srcIdx and nextSrc are the world columns where the current run starts and
                    // ends. Lengths are read as unsigned bytes, 0 to 255.
                    int nextSrc = srcIdx + (tileBytes[pair + 1] & 255);
                    // Runs that end before currentCol are skipped. break fill moves on to the next
                    // run when this one ends, and the plain break below leaves the run loop once
                    // the window row is full. Example: runs (5, 10) and (7, 4) with viewOffset 8
                    // and windowWidth 4: the first run writes columns 8 and 9, the second writes
                    // 10 and 11 and fills the row, giving 5, 5, 7, 7.
                    fill: {
                        if (currentCol < nextSrc) {
                            byte cellVal = tileBytes[pair];

                            for (; winCol != windowWidth; ++winCol) {
                                if (winCol + viewOffset >= nextSrc) {
                                    break fill;
                                }

                                columnBytes[destOff + winCol] = cellVal;
                            }
                            break;
                        }
                    }

                    srcIdx = nextSrc;
                }
            }
        }

    }

    /**
     * Returns the tile code at a world column and window row, or -1 when either lies outside the
     * window. The values come from the last updateColumns decode.
     */
    public final int getTileAt(int worldX, int row) {
        int tileLocalX = worldX - viewOffset;
        return tileLocalX >= 0 && row >= 0 && tileLocalX < windowWidth && row < windowRows ? columnBytes[tileLocalX + row * windowWidth] : -1;
    }

    /**
     * Stores the new frame and, when the slot already has an animation, moves that animation to
     * the frame. Otherwise updateSprites uses the new frame when it builds one.
     */
    public final void setObjectFrame(int index, int frame) {
        spriteData[(index << 3) + 2] = frame;
        if (sprites[index] != null) {
            sprites[index].moveTo(frame + 0, 0, 0, true);
        }

    }

    public final boolean isSpriteActive(int index) {
        return spriteData[index << 3] == 1;
    }

    /**
     * Marks which active sprites overlap the view and advances their animations. Every other slot
     * loses its animation, so it is rebuilt when it comes back. Nothing happens when resource 29
     * is missing.
     */
    public final void updateSprites() {
        if (game.resources[29] == null) {
            return;
        }

        // The view spans 15 columns of 12 px, which is 180 px past scrollX, in the units of
        // scrollX.
        int threshold = scrollX + 15 * (12 << 12);

        for (int i = 0; i < spriteSlots; ++i) {
            int off = i << 3;
            // Visibility is cleared first, so drawSprites and the hit tests skip anything not
            // confirmed during this call.
            spriteData[off + 7] = 0;
            int frame;
            if (spriteData[off] == 1) {
                frame = spriteData[off + 2];
                int sxMin = spriteData[off + 3] + spriteOffsets[frame << 2];
                int sxMax = sxMin + spriteOffsets[(frame << 2) + 2];
                // Sprite bounds are in pixels, so they are shifted left 12 bits before comparing.
                // Example: with scrollX at 100 px, a box from 90 to 110 px overlaps the 100 to 280
                // px view and becomes visible.
                if (sxMax << 12 >= scrollX && sxMin << 12 <= threshold) {
                    spriteData[off + 7] = 1;
                    int state = game.getFrameIndex();
                    if (sprites[i] == null) {
                        sprites[i] = new AnimatedSprite(game.resources[29], 0, true);
                        // A new animation starts with a second argument of 1 for frame 4 when the
                        // game frame index is 2, or for frames 0 and 1 when it is -1. Every other
                        // case uses 0.
                        if (state == 2 && frame == 4 || state == -1 && (frame == 0 || frame == 1)) {
                            sprites[i].moveTo(frame + 0, 1, 0, true);
                        } else {
                            sprites[i].moveTo(frame + 0, 0, 0, true);
                        }
                    } else if (state != 2 || frame != 5 || posX >= spriteData[off + 3] << 12) {
                        sprites[i].advance();
                    }
                } else if (sprites[i] != null) {
                    sprites[i] = null;
                }
            } else {
                sprites[i] = null;
            }
        }

    }

    /**
     * Pass 3 draws only frame-3 sprites, and only while the game frame index is -1. Other passes
     * draw every visible sprite that has an animation.
     */
    final void drawSprites(Graphics g, int pass) {
        if (game.resources[29] == null) {
            return;
        }

        for (int i = 0; i < spriteSlots; ++i) {
            int off = i << 3;
            if (sprites[i] != null && spriteData[off + 7] == 1) {
                int frame = spriteData[off + 2];
                int state = game.getFrameIndex();
                if (pass == 3 && (state != -1 || frame != 3)) {
                    continue;
                }

                // Screen x is the sprite's x minus the scroll in pixels; y is used as stored.
                sprites[i].paint(g, spriteData[off + 3] - (scrollX >> 12), spriteData[off + 4], 0);
            }
        }

    }

    public final void drawBackground(Graphics g) {
        // The ring is ringColumns * 12 px wide, and offset is the buffer x shown at screen x 0.
        // Example: ring 192, offset 100 gives a 92-px first piece from buffer x 100. The second
        // piece is 88 px from buffer x 0, placed at screen x 92, which fills the 180-px width.
        int ringWidth = ringColumns * 12;
        // The +12 moves from ringX, the slot left of colPos, to the slot of colPos itself. subPos
        // converted to pixels adds the scroll within the column.
        int offset = (ringX + 12 + (subPos >> 12)) % ringWidth;
        int firstWidth = ringWidth - offset > 180 ? 180 : ringWidth - offset;
        // never true with the current tile height
        if (1 > 24 * 12 / 16 / 12) {
            pushClip(g);
            g.setClip(0, 0, 180, 12);
            drawLayer(g, 0, (scrollX >> 12) / 12, 0, 16, 1, -((scrollX >> 12) % 12), 24 * 12 / 16, 12 - 24 * 12 / 16);
            drawLayer(g, 1, (scrollX >> 12) / 12, 0, 16, 1, -((scrollX >> 12) % 12), 24 * 12 / 16, 12 - 24 * 12 / 16);
            popClip(g);
        }

        // the back buffer is a ring; draw it in up to two pieces
        pushClip(g);
        g.clipRect(0, 0, firstWidth, 168);
        g.drawImage(backBuffer, 0 - offset, 12, 0);
        popClip(g);
        if (firstWidth < 180) {
            int secondWidth = firstWidth + offset > 180 ? 180 - firstWidth : offset;
            pushClip(g);
            g.clipRect(firstWidth, 0, secondWidth, 168);
            g.drawImage(backBuffer, firstWidth, 12, 0);
            popClip(g);
        }

    }

    /**
     * Takes the first inactive slot of the 30, so the lowest free slots are reused first. Returns
     * the slot, or -1 when all are busy.
     */
    public final int spawnProjectile(int type, int x, int y, int speedX, int speedY, int power, int life, int damage) {
        for (int slot = 0; slot < 30; ++slot) {
            if (!projectiles[slot].isActive()) {
                projectiles[slot].spawnAt(type, x, y, speedX, speedY, damage);
                // Example: with slots 0 to 4 used and slot 2 free again, the next call returns 2
                // and projectileCount stays 5.
                projectileCount = Math.max(projectileCount, slot + 1);
                return slot;
            }
        }

        return -1;
    }

    public final void updateProjectiles(int elapsed, int playerElapsed) {
        // Decided once per call from the game's step count; it is used only for type-11 shots.
        boolean bossStage = game.isBossStage(game.stepCount);
        int stageElapsed = elapsed;

        for (int i = 0; i < projectileCount; ++i) {
            // elapsed is restored for each shot, because the previous shot may have switched it to
            // playerElapsed.
            elapsed = stageElapsed;
            Vehicle shot = projectiles[i];
            if (shot.isActive()) {
                shot.update(elapsed);
                if (shot.isActive()) {
                    int[] pos = shot.getPosition();
                    // Shots whose state[29] is 0 use playerElapsed and are tested against actors,
                    // other shots, stage sprites and shooters. Any other value tests the shot
                    // against this object instead.
                    if (shot.state[29] == 0) {
                        elapsed = playerElapsed;
                    }

                    // When state[27] is nonzero, the test box is moved by state[26] and state[16],
                    // each shifted right 12 bits.
                    if (shot.state[27] != 0) {
                        pos[0] += shot.state[26] >> 12;
                        pos[1] += shot.state[16] >> 12;
                    }

                    int shotType = shot.state[0];
                    int j;
                    if (shot.state[29] == 0) {
                        boolean hitActor = false;

                        // Actors whose attrs[55] is 1 are left out.
                        for (j = 0; j < actorSlots; ++j) {
                            if (actors[j] != null && actors[j].isActive() && actors[j].attrs[55] != 1) {
                                actors[j].tryInteract(shot, elapsed, j);
                                // A hit shows up only as tryInteract changing the shot's type. The
                                // first such actor ends the actor loop, and hitActor then skips
                                // every later test for this shot.
                                if (shot.state[0] != shotType) {
                                    hitActor = true;
                                    break;
                                }
                            }
                        }

                        if (!hitActor) {
                            // Shots whose state value 1 equals 1 also collide with other active
                            // shots whose state value 0 is nonzero.
                            if (shot.getStateValue(1) == 1) {
                                for (j = 0; j < projectileCount; ++j) {
                                    Vehicle other = projectiles[j];
                                    if (other.isActive() && other.getStateValue(0) != 0 && other != shot && RectUtil.intersects(pos, other.getPosition())) {
                                        // Type-9 targets get clampSpeed and take no damage. Others
                                        // lose the shot's damage from state[18] and finish when it
                                        // reaches 0 or less. shot.finishMove runs on each contact,
                                        // and the loop stops once the shot is inactive.
                                        if (other.state[0] == 9) {
                                            other.clampSpeed(elapsed);
                                        } else {
                                            other.state[18] -= shot.getDamage();
                                            if (other.state[18] <= 0) {
                                                other.finishMove(true, 2, other.state[26] / 2, other.state[16] / 2, elapsed);
                                            }
                                        }

                                        shot.finishMove(true, 2, shot.state[26] / 2, shot.state[16] / 2, elapsed);
                                        if (!shot.isActive()) {
                                            break;
                                        }
                                    }
                                }
                            }

                            if (shot.isActive()) {
                                // Under weaponMode 1 the game tests the touch first, and a shot it
                                // deactivates skips the remaining tests.
                                if (weaponMode == 1) {
                                    game.checkTouch(shot, elapsed);
                                    if (!shot.isActive()) {
                                        continue;
                                    }
                                }

                                // hit test against the solid stage sprites
                                if (game.resources[29] != null) {
                                    for (j = 0; j < spriteSlots; ++j) {
                                        int off = j << 3;
                                        if (spriteData[off + 7] != 0 && spriteData[off] != 0 && spriteData[off + 5] != 0) {
                                            // scratchRect is shared as a scratch box, so it must not be
                                            // held across calls.
                                            int[] box = scratchRect;
                                            int frame = spriteData[off + 2] << 2;
                                            box[0] = spriteData[off + 3] + spriteOffsets[frame];
                                            box[1] = spriteData[off + 4] + spriteOffsets[frame + 1];
                                            box[2] = spriteOffsets[frame + 2];
                                            box[3] = spriteOffsets[frame + 3];
                                            if (RectUtil.intersects(shot.getPosition(), box)) {
                                                shot.finishMove(true, 3, 0, 0, elapsed);
                                                // Each contact with a visible, solid sprite finishes
                                                // the shot and calls addBonusScore with 100 and the
                                                // shot type, whether or not the sprite can be
                                                // damaged.
                                                addBonusScore(100, shot.state[0]);
                                                // Sprites with hit points of 0 or below take no
                                                // damage and are never removed here.
                                                if (spriteData[off + 6] > 0) {
                                                    spriteData[off + 6] -= shot.getDamage();
                                                    if (spriteData[off + 6] <= 0) {
                                                        // At 0 hit points the slot turns inactive.
                                                        // spawnShape type 9 has bits 1 and 8 set, so two
                                                        // small and two large particles scatter over the
                                                        // sprite box. The break ends the sprite loop for
                                                        // this shot.
                                                        spriteData[off] = 0;
                                                        spawnShape(9, spriteData[off + 3], spriteData[off + 4], spriteOffsets[frame + 2],
                                                                spriteOffsets[frame + 3], 4);
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }

                                if (shot.isActive()) {
                                    // Every active shooter gets a touch test.
                                    for (j = 0; j < 4; ++j) {
                                        if (shooters[j].isActive()) {
                                            shooters[j].checkTouch(shot, elapsed);
                                        }
                                    }
                                }
                            }
                        }
                    } else if (!hitsDisabled) {
                        // A contact shot that overlaps bounds costs its damage through takeHit and
                        // finishes with mode 1 and half of its state[26] and state[16].
                        if (shot.hurtsOnContact()) {
                            if (RectUtil.intersects(pos, bounds)) {
                                takeHit(shot.getDamage());
                                shot.finishMove(true, 1, shot.state[26] / 2, shot.state[16] / 2, elapsed);
                            }
                        }

                        // On boss stages, type-11 shots also get the game's touch test under
                        // weaponMode 1.
                        if (bossStage && shotType == 11 && weaponMode == 1) {
                            game.checkTouch(shot, elapsed);
                        }
                    }
                }
            }
        }

    }

    /**
     * Uses the first inactive effect of the 8. When all are busy, the request is dropped.
     */
    public final void spawnEffect(int x, int y, int type) {
        for (int i = 0; i < 8; ++i) {
            if (!effects[i].isActive()) {
                // Type 2 is stored as 0 and type 4 as 3.
                if (type == 2) {
                    type = 0;
                } else if (type == 4) {
                    type = 3;
                }

                effects[i].state[14] = x;
                effects[i].state[15] = y;
                effects[i].state[0] = type;
                effects[i].state[20] = GameActor.world.scaleHeight(-32768);
                effects[i].state[21] = 0;
                effects[i].state[22] = 0;
                // Types 8 and above also start animation type - 8. Example: type 10 starts
                // animation 2.
                if (effects[i].state[0] >= 8) {
                    effects[i].moveTo(effects[i].state[0] - 8, 1, 0, true);
                }

                return;
            }
        }

    }

    /**
     * Searches visible, active, solid stage sprites for one whose top edge lies within the probe.
     * Returns that top minus one, in the 12-bit shifted units of the arguments. Returns -858993460
     * when nothing matches or when the game frame index is not 1, 2 or -1; that value means no
     * platform.
     */
    public final int findPlatformBelow(int worldX, int worldY, int width, int height) {
        int[] platBox = scratchRect;
        int maxKind;
        // Frame index 1 accepts only frame-0 sprites, while 2 and -1 accept frames 0 and 1.
        if (game.getFrameIndex() == 1) {
            maxKind = 0;
        } else if (game.getFrameIndex() != 2 && game.getFrameIndex() != -1) {
            return -858993460;
        } else {
            maxKind = 1;
        }

        for (int i = 0; i < spriteSlots; ++i) {
            int off = i << 3;
            if (spriteData[off + 7] != 0 && spriteData[off] != 0 && spriteData[off + 5] != 0 && spriteData[off + 2] <= maxKind) {
                int frame = spriteData[off + 2] << 2;
                platBox[0] = (spriteData[off + 3] + spriteOffsets[frame]) << 12;
                platBox[1] = (spriteData[off + 4] + spriteOffsets[frame + 1]) << 12;
                platBox[2] = spriteOffsets[frame + 2] << 12;
                platBox[3] = spriteOffsets[frame + 3] << 12;
                // feet holds the probe's x plus width, and top holds its y plus height. A match
                // needs that x inside the sprite's horizontal span and the sprite top between
                // worldY and worldY + height. Example: a box from 100 to 140 px with its top at 60
                // px matches a probe with x + width at 120 px, y 50 px and height 15 px, and
                // returns (60 << 12) - 1.
                int feet = worldX + width;
                int top = worldY + height;
                if (feet >= platBox[0] && feet <= platBox[0] + platBox[2] && worldY <= platBox[1] && top >= platBox[1]) {
                    return platBox[1] - 1;
                }
            }
        }

        // no platform found
        return -858993460;
    }

    /**
     * Scatters three small and three large particles within 12 of the point, with a spread of -16.
     */
    public final void spawnSparks(int x, int y, int w, int h) {
        spawnDebris(x, y, 12, 12, 3, 3, -16);
    }

    /**
     * Fills free particle slots in order: small ones of type 1 until smallCount is used up, then
     * large ones with a type from RandomUtil.nextInt(6, 8) until largeCount is used up, then
     * returns. When slots run out, the rest are dropped.
     */
    private void spawnDebris(int x, int y, int rangeX, int rangeY, int smallCount, int largeCount, int spread) {
        int speed = 1;
        for (int i = 0; i < 40; ++i) {
            if (!particles[i].isActive()) {
                --smallCount;
                if (smallCount >= 0) {
                    particles[i].spawn(x + RandomUtil.nextInt(-rangeX, rangeX), y + RandomUtil.nextInt(-rangeY, rangeY), 1, RandomUtil.nextInt(0, speed));
                } else {
                    --largeCount;
                    if (largeCount < 0) {
                        return;
                    }

                    particles[i].spawn(x + RandomUtil.nextInt(-rangeX, rangeX), y + RandomUtil.nextInt(-rangeY, rangeY), RandomUtil.nextInt(6, 8), RandomUtil.nextInt(0, speed));
                }

                // The first particle gets RandomUtil.nextInt(0, 1). Each later one gets spread
                // when spread is positive, otherwise a random value between spread and -spread,
                // with 0 raised to 1.
                speed = spread > 0 ? spread : RandomUtil.nextInt(spread, -spread);
                if (speed == 0) {
                    speed = 1;
                }
            }
        }

    }

    /**
     * The first bit set among 1, 2 and 4 picks the small count, and the first among 8, 16 and 32
     * picks the large count. Half the box size is the scatter range. Example: type 9 gives 2 small
     * and 2 large.
     */
    public final void spawnShape(int type, int x, int y, int width, int height, int gravity) {
        int halfWidth = width / 2;
        int halfHeight = height / 2;
        int smallCount = 0;
        int largeCount = 0;
        if ((type & 1) != 0) {
            smallCount = 2;
        } else if ((type & 2) != 0) {
            smallCount = RandomUtil.nextInt(4, 8);
        } else if ((type & 4) != 0) {
            smallCount = RandomUtil.nextInt(8, 10);
        }

        if ((type & 8) != 0) {
            largeCount = 2;
        } else if ((type & 16) != 0) {
            largeCount = RandomUtil.nextInt(2, 4);
        } else if ((type & 32) != 0) {
            largeCount = RandomUtil.nextInt(4, 6);
        }

        spawnDebris(x, y, halfWidth, halfHeight, smallCount, largeCount, gravity);
    }

    /**
     * Places one particle at the exact point with speed 0 in the first free slot, and drops it
     * when no slot is free.
     */
    public final void spawnDustAt(int x, int y, int type) {
        for (int i = 0; i < 40; ++i) {
            if (!particles[i].isActive()) {
                particles[i].spawn(x, y, type, 0);
                return;
            }
        }

    }

    /**
     * Fills the first null or inactive slot of the 20. Returns -1 when every slot is busy or when
     * GameActor.create returns null, which leaves that slot null. On success spriteCount grows by
     * one, and holds in modes 0 and 1 wait for it to fall to 0.
     */
    private int spawnActor(int trackSlot, int type, int group, int facing, int x, int y, int count, short[] params, int extra) {
        int slot = 0;

        while (true) {
            if (slot >= 20) {
                return -1;
            }

            if (actors[slot] == null || !actors[slot].isActive()) {
                actors[slot] = GameActor.create(trackSlot, type, group, facing, x, y, params, extra);
                if (actors[slot] != null) {
                    break;
                }

                return -1;
            }

            ++slot;
        }

        actorSlots = Math.max(actorSlots, slot + 1);
        ++spriteCount;
        return slot;
    }

    /**
     * Walks every track on each call. A track in status 0 waits for scrollX to reach attrs[2]. A
     * track in status 1 keeps spawning until scrollX reaches attrs[5]. Status 2 is skipped.
     */
    public final void updateTracks() {
        for (int index = 0; index < trackCount; ++index) {
            SpawnPoint track = tracks[index];
            int status = track.attrs[0];
            if (status != 2) {
                if (status == 1) {
                    // Closing a track sets its status to 2 and lowers pendingSpawns for valid
                    // types.
                    if (scrollX >= track.attrs[5]) {
                        track.attrs[0] = 2;
                        if (GameActor.isValidType(track.attrs[1])) {
                            --pendingSpawns;
                        }
                    } else if (track.canSpawn() && track.attrs[10] == 1) {
                        if (track.attrs[1] < 21) {
                            int group = track.attrs[9];
                            int trackSlot = -1;
                            // Group 100 links the actor to this track. attrs[10] is cleared so the
                            // status-1 branch stops spawning from the track, the group becomes 0,
                            // and the track index is passed as trackSlot.
                            if (track.attrs[9] == 100) {
                                track.attrs[10] = 0;
                                group = 0;
                                trackSlot = index;
                            }

                            if (PlayerStats.isValidSlot(group - 1)) {
                                ++enemyKills;
                            }

                            countHit(track.attrs[1]);
                            int type = track.attrs[1];
                            int facing = track.attrs[4];
                            spawnActor(trackSlot, type, group, facing, scrollX, track.attrs[3], 1, track.getPath(), track.attrs[11]);
                        }

                        // next() runs after each try; a result of 2 for a valid type lowers
                        // pendingSpawns.
                        if (track.next() == 2 && GameActor.isValidType(track.attrs[1])) {
                            --pendingSpawns;
                        }
                    }
                } else if (status == 0 && scrollX >= track.attrs[2]) {
                    boolean spawned = false;
                    // Types 21 and above are heroes, placed in the shooter pool instead of in
                    // actors.
                    if (track.attrs[1] >= 21) {
                        if (PlayerStats.isValidSlot(track.getPath()[5] - 1)) {
                            ++enemyKills;
                        }

                        // Heroes start 180 << 12 past the trigger point, which is the 180-px width
                        // that drawBackground fills, in the units of scrollX.
                        int spawnX = track.attrs[2] + (180 << 12);
                        int spawnY = track.attrs[3];
                        int heroType = track.attrs[1] - 21;
                        short heroDir = track.getPath()[5];
                        short heroParam = track.getPath()[1];
                        int heroSlot = -1;

                        // Uses the first inactive shooter of the 4. With none free, nothing spawns
                        // and spawned stays false.
                        for (int slot = 0; slot < 4; ++slot) {
                            if (!shooters[slot].isActive()) {
                                if (heroType == 0) {
                                    ++timesUsed;
                                }

                                Hero hero = shooters[slot];
                                hero.state[0] = heroType;
                                hero.objects[1] = GameActor.world.resources[21];
                                hero.state[14] = spawnX;
                                hero.state[15] = spawnY;
                                hero.state[16] = 0;
                                hero.state[20] = -1;
                                hero.state[26] = 0;
                                hero.state[28] = 0;
                                // Path entry 5 minus one gives the direction, with 2 folded into 0
                                // and 4 into 3. Example: a path value of 5 gives 4, which is
                                // stored as 3.
                                int direction = heroDir - 1;
                                if (direction == 2) {
                                    direction = 0;
                                } else if (direction == 4) {
                                    direction = 3;
                                }

                                hero.state[24] = direction;
                                hero.state[25] = heroParam;
                                hero.state[21] = 0;
                                // boostTable has three entries per hero type, one per difficulty.
                                hero.state[22] = GameActor.world.boostTable[hero.state[0] * 3 + GameActor.world.difficulty];
                                // Action 0 is set first. Types 0 to 4 then switch to actions 1, 8,
                                // 10, 11 and 12, and any other type is marked -1 in state[0].
                                hero.setAction(0);
                                if (hero.state[0] == 0) {
                                    hero.setAction(1);
                                } else if (hero.state[0] == 1) {
                                    hero.setAction(8);
                                } else if (hero.state[0] == 2) {
                                    hero.setAction(10);
                                } else if (hero.state[0] == 3) {
                                    hero.setAction(11);
                                } else if (hero.state[0] == 4) {
                                    hero.setAction(12);
                                } else {
                                    hero.state[0] = -1;
                                }

                                heroSlot = slot;
                                break;
                            }
                        }

                        spawned = heroSlot >= 0;
                        // Hero types of 22 and above also become the target.
                        if (track.attrs[1] >= 22 && heroSlot >= 0) {
                            targetIndex = heroSlot;
                        }
                    } else {
                        int group = track.attrs[9];
                        int trackSlot = -1;
                        if (track.attrs[9] == 100) {
                            track.attrs[10] = 0;
                            group = 0;
                            trackSlot = index;
                        }

                        if (PlayerStats.isValidSlot(group - 1)) {
                            ++enemyKills;
                        }

                        int slot;
                        // Tracks whose attrs[7] is 1275 spawn only when canSpawn allows it; other
                        // tracks spawn at once.
                        if (track.attrs[7] == 1275) {
                            if (track.canSpawn()) {
                                countHit(track.attrs[1]);
                                slot = spawnActor(trackSlot, track.attrs[1], group, track.attrs[4], track.attrs[2], track.attrs[3], 1, track.getPath(), track.attrs[11]);
                                spawned = slot >= 0;
                                // A failed spawn sets attrs[10] to 1, which lets the status-1
                                // branch try again.
                                if (slot < 0) {
                                    track.attrs[10] = 1;
                                }
                            }
                        } else {
                            countHit(track.attrs[1]);
                            slot = spawnActor(trackSlot, track.attrs[1], group, track.attrs[4], track.attrs[2], track.attrs[3], 1, track.getPath(), track.attrs[11]);
                            spawned = slot >= 0;
                            if (slot < 0) {
                                track.attrs[10] = 1;
                            }
                        }
                    }

                    // next() runs whether or not anything spawned. pendingSpawns rises only after
                    // a successful spawn followed by a result of 1.
                    int next = track.next();
                    if (spawned && next == 1) {
                        ++pendingSpawns;
                    }
                }
            }
        }

    }
}
