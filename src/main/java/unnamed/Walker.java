/*
 * Drives walking, shooting, animated actors through one shared ints array. update runs each tick:
 * it refreshes the sensing values (which side the player is on, how far away, the target's side,
 * tile rows), hands control to the type-specific AI picked by ints[0], moves the actor with
 * moveAlong, and handles landing and falling. It then removes actors that left the screen or fell
 * below it, advances the animation, fires any queued attack and rebuilds the hitbox. Animation is
 * a table of six-column rows that loadFrames copies into objects[2]; readFrame unpacks one row
 * into ints[68..74], and tickFrame and advanceFrame step through the rows. Hits come in through
 * tryInteract and go on to applyDamage; deactivate removes the actor. Positions in ints[14] and
 * ints[15] are fixed point with 12 fraction bits.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Walker extends GameActor {
    /**
     * Two rows of 18 values, so each row holds three six-column frames; tryInteract loads row 0 as
     * a three-frame animation.
     */
    public static short[][] frameTable;
    /**
     * One buffer shared by every instance, so the array getRect returns is overwritten by the next
     * getRect or update on any actor.
     */
    private static int[] scratch;
    protected static short[] aimAngles;
    protected static short[] aimScenes;

    /**
     * Must run before any Walker is updated or hit, because getRect, update and tryInteract read
     * scratch and frameTable.
     */
    public static final void initTables() {
        aimScenes = new short[]{0, 1, 2, 3, 4, 5, 6, 7, 8};
        aimAngles = new short[]{804, 1608, 3216, 4825, 6433, 8041, 9650, 11258, 12062};
        GameActor.position = new int[4];
        scratch = new int[4];
        frameTable = new short[][]{new short[]{0, 0, 0, 0, 0, 0, 5, 0, 0, 0, 0, 0, 6, 6, 0, 0, 60, 3}, new short[]{0, 0, 0, 0, 0, 0, 5, 0, 0, 0, 0, 0, 7, 0, 0, 0, 20, 6}};
    }

    protected Walker() {
    }

    /**
     * x is shifted by 67 and y by 1 before the base constructor runs.
     */
    protected Walker(int resId, int x, int y) {
        super(resId, x + 67, y + 3 - 2);
        // -1 means no queued attack, so fireAttack spawns nothing until aimAttack sets a kind.
        ints[77] = -1;
        ints[19] = 1;
        ints[24] = 0;
        ints[40] = 0;
        ints[41] = GameObject.toFixed(-16);
        ints[60] = 1;
        // The removal countdown only runs while ints[56] > 0, so -1 keeps it idle.
        ints[56] = -1;
        ints[43] = -1;
    }

    /**
     * Negative scenes are ignored, and so is a repeat of the current scene (ints[4]) with
     * restart 0. Any non-zero loop becomes 1.
     */
    protected final void requestMove(int scene, int loop, int restart) {
        if (scene < 0) {
            return;
        }
        // requests are ignored once the actor is defeated
        if (this.ints[55] != 1 && (scene != this.ints[4] || restart != 0)) {
            // The scene is stored so that update can request it again with loop 1 when the actor
            // lands.
            this.ints[67] = scene;
            moveTo(scene, loop != 0 ? 1 : 0, 0, true);
        }
    }

    protected final void placeAt(int px, int py, int direction, short[] tableData, int frameCount) {
        // The stored x depends on direction: 0 moves it left of px by the right extent of the
        // offsets rect, 1 moves it right by 180 pixels plus the left extent, and any other value
        // keeps px.
        ints[14] = px;
        ints[15] = py;
        if (direction == 0) {
            // getOffsetX(1) is rect x plus width in pixels, and << 12 turns it into fixed point;
            // with x = -10 and w = 20 this gives px - (10 << 12).
            ints[14] = px - (getOffsetX(1) << 12);
        } else if (direction == 1) {
            ints[14] = px + ((180 + getOffsetX(0)) << 12);
        }
        // ints[29] is 1 when the actor starts left of the player; ints[30] keeps that first value.
        ints[29] = 0;
        if (ints[14] < world.posX) {
            ints[29] = 1;
        }
        ints[30] = ints[29];
        loadFrames(true, tableData, frameCount);
        // The angle is cached in ints[59] for later use.
        angleToPlayer(0, 0);
    }

    protected final void recordStep(int dir, int steps) {
        // The previous direction moves to ints[37]; update counts ints[38] down by one per tick
        // and stops at zero.
        ints[37] = ints[36];
        ints[36] = dir;
        ints[38] = steps;
    }

    protected final void setFacing(int facing) {
        // The previous facing is kept in ints[49] before the new one is stored.
        ints[49] = ints[48];
        ints[48] = facing;
    }

    protected final void updateFacing(int angle) {
        // angles between pi/2 and 3pi/2 (fixed point) point to the left
        if (angle >= 6433 && angle <= 19299) {
            setFacing(0);
            return;
        }
        setFacing(1);
    }

    final int angleToPlayer(int offsetX, int offsetY) {
        int dx = world.posX - ints[14];
        int dy = world.focusY() - (ints[15] + offsetY) - (20 >> 12);
        // The result is cached in ints[59] as well as returned.
        ints[59] = FixedMath.atan2(dx, dy);
        return ints[59];
    }

    final int[] getRect() {
        // ints[82..85] hold the hitbox (x, y, width, height in world pixels) that update writes
        // every tick.
        System.arraycopy(ints, 82, scratch, 0, 4);
        return scratch;
    }

    final void addOffset(int[] rect) {
        // Facing 0 just shifts the rect by the actor's pixel x. Any other facing mirrors it about
        // that x: with rect x = 5, w = 10 and actor at 100, facing 0 gives 105..115 and the other
        // facing gives 85..95.
        if (ints[48] == 0) {
            rect[0] += ints[14] >> 12;
        } else {
            rect[0] = (ints[14] >> 12) - (rect[0] + rect[2]);
        }
        rect[1] += ints[15] >> 12;
    }

    private int getOffsetX(int index) {
        // This overwrites world.scratchRect, which other code also uses as a buffer.
        getOffsets(world.scratchRect, 0);
        if (index == 1) {
            return world.scratchRect[0] + world.scratchRect[2];
        }
        // Any index other than 1 returns the extent to the left of the origin; with rect x = -10
        // this is 10.
        return -world.scratchRect[0];
    }

    /**
     * Once tryHit passes this always returns true. Types 4 and 6 score and take damage only if
     * other.applyHit accepts the hit, and call it again with true if this hit defeated the actor.
     * With ints[64] == 1 and ints[48] differing from the other's ints[28], points come off
     * ints[52] instead; at zero that protection ends and the three-frame frameTable[0] plays.
     */
    public final boolean tryInteract(Vehicle other, int elapsed, int slot) {
        // The shot kind is read before tryHit or applyHit can change the other actor.
        int shotKind = other.ints[0];
        int[] hitbox = getRect();
        boolean stopsShot;
        // 0x7000 covers bits 12 to 14, so actor types 12, 13 and 14 stop shots, as does any actor
        // with ints[24] == 1.
        if (ints[24] == 1 || (1 << ints[0] & 0x7000) != 0) {
            stopsShot = true;
        } else {
            stopsShot = false;
        }
        if (other.tryHit(hitbox, elapsed, stopsShot)) {
            int result = other.getDamage();
            // Kinds 4 and 6 differ only in the hitType passed to applyDamage, 1 versus 0.
            if (shotKind == 4) {
                if (other.applyHit(slot, false)) {
                    if (world.scoreDisabled == 0) {
                        world.addBonusScore(100, shotKind);
                    }
                    applyDamage(result, 1);
                    if (ints[55] == 1) {
                        // ints[55] becomes 1 only when this hit defeated the actor, because
                        // applyDamage returns early for actors already defeated.
                        other.applyHit(slot, true);
                    }
                }
                return true;
            }
            if (shotKind == 6) {
                if (other.applyHit(slot, false)) {
                    if (world.scoreDisabled == 0) {
                        world.addBonusScore(100, shotKind);
                    }
                    applyDamage(result, 0);
                    if (ints[55] == 1) {
                        other.applyHit(slot, true);
                    }
                }
                return true;
            }
            // Kind 2 skips applyHit; it always damages and copies the shot's ints[26] into
            // ints[28], the horizontal speed that update moves by.
            if (shotKind == 2) {
                if (world.scoreDisabled == 0) {
                    world.addBonusScore(100, shotKind);
                }
                applyDamage(result, 2);
                ints[28] = other.ints[26];
                return true;
            }
            if (ints[64] == 1 && ints[48] != other.ints[28]) {
                if (world.scoreDisabled == 0) {
                    world.addBonusScore(100, shotKind);
                }
                ints[52] -= result;
                if (ints[52] <= 0) {
                    ints[64] = 0;
                    resetState();
                    // The dust is placed at the actor's pixel position, since the fixed-point
                    // values are shifted right by 12.
                    world.spawnDustAt(ints[14] >> 12, ints[15] >> 12, 10);
                    loadFrames(true, frameTable[0], 3);
                } else {
                    // While points remain, ints[53] is set to 1 instead of damage being applied.
                    ints[53] = 1;
                }
                return true;
            }
            // Any other kind is handled like kind 2: score, hitType 2, and the shot's push copied
            // into ints[28].
            if (world.scoreDisabled == 0) {
                world.addBonusScore(100, shotKind);
            }
            applyDamage(result, 2);
            ints[28] = other.ints[26];
            return true;
        }
        return false;
    }

    public final void update(int scrollX, int elapsed) {
        int oldX = ints[14];
        // ints[35] and ints[38] are tick countdowns that stop at zero.
        if (ints[35] > 0) {
            ints[35]--;
        }
        if (ints[38] > 0) {
            ints[38]--;
        }
        ints[29] = ints[30];
        ints[29] = 0;
        if (oldX < world.posX) {
            ints[29] = 1;
        }
        // Horizontal pixel distance to the player: oldX = 400 << 12 and posX = 300 << 12 give 100.
        ints[31] = Math.abs((oldX - world.posX) >> 12);
        ints[32] = PlayerStats.toTileY(world.focusY());
        ints[33] = world.followPlayer ? 1 : 0;
        ints[39] = PlayerStats.toTileY(ints[15]);
        // which side the current target is on: 1 = right, 0 = left, -1 = none
        ints[34] = -1;
        if (world.targetIndex >= 0) {
            // Shooter x is stored in pixels, so it is shifted up to compare in fixed point; equal
            // x leaves ints[34] at -1.
            int targetX = world.shooters[world.targetIndex].ints[14] << 12;
            if (ints[14] < targetX) {
                ints[34] = 1;
            } else if (ints[14] > targetX) {
                ints[34] = 0;
            }
        }
        oldX = ints[14];
        int oldY = ints[15];
        // Horizontal speed is cleared before the AI runs, so it only holds what the AI sets this
        // tick. Vertical speed ints[16] is cleared only when ints[19] is 0.
        ints[28] = 0;
        if (ints[19] == 0) {
            ints[16] = 0;
        }
        int tileType = world.getTileAt(PlayerStats.toTileX(oldX), PlayerStats.toTileY(oldY));
        switch (ints[0]) {
            case 0: {
                ((Monster) this).runAi(tileType, elapsed);
                break;
            }
            case 5: {
                ((PlayerController) this).updateAi(tileType, elapsed);
                break;
            }
            case 6:
            case 7: {
                ((Hero3) this).updateAI(tileType, elapsed);
                break;
            }
            case 8: {
                ((Hero2) this).step(elapsed);
                break;
            }
            case 10: {
                ((LevelScreen) this).step(elapsed);
                break;
            }
            default:
                break;
        }
        int moveDir = -1;
        // Averaging this tick's speed with last tick's (ints[27] and ints[17], saved after
        // moveAlong) smooths motion: 8 and 4 move by 6.
        int dxAverage = (ints[28] + ints[27]) / 2;
        int dyAverage = (ints[16] + ints[17]) / 2;
        int platformY = world.findPlatformBelow(oldX, oldY, dxAverage, dyAverage);
        // 0xCCCCCCCC means nothing was landed on
        if (platformY != 0xCCCCCCCC) {
            oldY = platformY;
            dyAverage = 0;
            ints[16] = 0;
            ints[17] = 0;
            // moveDir 0 tells moveAlong the actor is standing on the platform found; -1 means no
            // platform was found.
            moveDir = 0;
            ints[61] = 0;
        }
        ints[43] = -1;
        // ints[43] is reset before the move so that a scanLine call made during it can set the
        // side afresh.
        int moveResult = moveAlong(true, oldX, oldY, moveDir, dxAverage, dyAverage, elapsed);
        // The speeds are saved only after the move, so next tick's average uses this tick's
        // values.
        ints[27] = ints[28];
        ints[17] = ints[16];
        // A result of 1 while ints[61] is set (airborne, set by jump or a fall) is a landing.
        // Monsters start an attack, and other types replay the scene stored by requestMove.
        if (moveResult == 1) {
            if (ints[61] == 1) {
                if (ints[0] == 0) {
                    ((Monster) this).startAttack();
                } else {
                    requestMove(ints[67], 1, 0);
                }
                ints[61] = 0;
            }
        } else if (moveResult == 0) {
            ints[61] = 1;
            ints[43] = -1;
            switch (ints[0]) {
                case 0: {
                    ((Monster) this).startFall();
                    break;
                }
                case 3:
                case 13: {
                    break;
                }
                case 5: {
                    ((PlayerController) this).beginFall();
                    break;
                }
                case 6:
                case 7: {
                    ((Hero3) this).beginFall();
                    break;
                }
                default: {
                    ints[61] = 0;
                    break;
                }
            }
        }
        // remove actors that left the visible area
        if (ints[68] == 7 || ints[42] == 1 || ints[0] == 16) {
            int screenLeft = ints[14] - scrollX;
            int leftEdge = getOffsetX(48) << 12;
            // ints[14] <= 0 removes the actor no matter where the screen is.
            if (ints[14] <= 0) {
                deactivate(0);
                return;
            }
            // 32768 * 12 / 16 = 24576, a margin of 6 pixels in fixed point beyond the actor's own
            // extent.
            if (screenLeft <= 0 - leftEdge - 32768 * 12 / 16) {
                deactivate(0);
                return;
            }
            if (screenLeft >= (180 << 12) + leftEdge + 32768 * 12 / 16) {
                deactivate(0);
                return;
            }
        }
        // (168 + 45) << 12, so an actor whose y reaches pixel 213 is removed.
        if (ints[15] >= (168 + 60 * 12 / 16) << 12) {
            deactivate(0);
            return;
        }
        // ints[56] counts down to removal through deactivate(1), which may leave a drop. A
        // defeated actor done animating starts it at 12, except type 8 with ints[4] == 1, which
        // goes at once.
        if (ints[56] > 0) {
            ints[56]--;
            if (ints[56] <= 0) {
                deactivate(1);
            }
        } else if (advance()) {
            // When advance() reports a finished animation, ints[57] is cleared and a defeated
            // actor's removal countdown starts.
            ints[57] = 0;
            if (ints[2] != 1) {
                if (ints[55] == 1) {
                    if (ints[0] == 8) {
                        if (ints[4] == 1) {
                            deactivate(1);
                        } else {
                            ints[56] = 12;
                        }
                    } else {
                        ints[56] = 12;
                    }
                } else if (ints[63] == 1) {
                    ints[63] = 0;
                }
            }
        }
        // fireAttack runs after the animation has moved on, so it checks the frame that is now
        // current.
        fireAttack();
        // Transform 4 is used for facing other than 0, and the rect is moved to world pixels;
        // tryInteract and paint read it back through getRect.
        getOffsets(scratch, ints[48] == 0 ? 0 : 4);
        scratch[0] += ints[14] >> 12;
        scratch[1] += ints[15] >> 12;
        ints[82] = scratch[0];
        ints[83] = scratch[1];
        ints[84] = scratch[2];
        ints[85] = scratch[3];
        // Only living actors with a type of 0 or more run the post-update hooks; deactivate sets
        // ints[0] to -1.
        if (ints[0] >= 0 && ints[55] == 0) {
            switch (ints[0]) {
                case 0:
                    return;
                case 3:
                    return;
                case 5:
                    return;
                case 6:
                case 7: {
                    ((Hero3) this).updateCollisionBox();
                    return;
                }
                case 10: {
                    ((LevelScreen) this).postUpdate();
                    break;
                }
                default:
                    break;
            }
        }
    }

    public final void scanLine(int col, int row, boolean facingRight) {
        // Counts open tiles upwards beside the actor; ints[43] gets the side
        // (0 = left, 1 = right), or 2 / 3 when the gap is at least 15 tiles tall.
        int scanLength = 1;
        int tileY = row - 1;
        while (tileY >= 0) {
            // The column checked is the one beside the actor, on its facing side.
            int tile = world.getTileAt(col + (facingRight ? 1 : -1), tileY);
            if (tile == 0) {
                scanLength++;
            } else {
                break;
            }
            tileY--;
        }
        ints[43] = facingRight ? 1 : 0;
        // scanLength starts at 1, so 14 open tiles above reach the threshold of 15; ints[44] = 1
        // flags such a tall gap.
        if (scanLength >= (12 + 3)) {
            ints[43] = facingRight ? 3 : 2;
            ints[44] = 1;
        }
    }

    /**
     * Call once per actor, since each call lowers spriteCount. ints[22] holds the drop index plus
     * one, so 0 means no drop. ints[21] below 0 means no track.
     */
    final void deactivate(int killed) {
        // Type -1 makes update, activate, jump and applyDamage skip their type-specific branches.
        ints[0] = -1;
        world.spriteCount--;
        if (killed == 1 && ints[22] > 0) {
            world.spawnEffect(ints[14], ints[15], ints[22] - 1);
        }
        // A linked track is only flagged when its ints[0] is 1.
        if (ints[21] >= 0 && world.tracks[ints[21]].ints[0] == 1) {
            world.tracks[ints[21]].ints[10] = 1;
        }
    }

    public final void applyDamage(int healthDamage, int hitType) {
        // Defeated actors ignore further damage, so a kill is counted at most once.
        if (ints[55] == 1) {
            return;
        }
        int shouldCount = 1;
        // hitType 3 deals damage but never counts a kill.
        if (hitType == 3) {
            shouldCount = 0;
        }
        int entityType = ints[0];
        switch (entityType) {
            case 0: {
                ((Monster) this).loseHealth(healthDamage);
                break;
            }
            case 5: {
                ((PlayerController) this).takeDamage(healthDamage);
                break;
            }
            case 6:
            case 7: {
                ((Hero3) this).takeDamage(healthDamage);
                break;
            }
            case 8: {
                ((Hero2) this).takeDamage(healthDamage);
                break;
            }
            case 10: {
                LevelScreen screen = (LevelScreen) this;
                // ints[18] holds this type's health; paint draws it as a fraction of
                // world.slotPower for the type.
                screen.ints[18] -= healthDamage;
                if (screen.ints[18] <= 0) {
                    screen.getModel().getFrameInfo(11, world.scratchRect);
                    int effectX = screen.ints[14] >> 12;
                    // The effect is centred vertically on frame 11's rect, measured from the
                    // actor's pixel y; 35 * 12 / 16 gives a size of 26.
                    int effectY = (screen.ints[15] >> 12) + RectUtil.centerY(world.scratchRect);
                    world.spawnShape(10, effectX, effectY, 35 * 12 / 16, 35 * 12 / 16, 8);
                    screen.deactivate(1);
                    screen.ints[55] = 1;
                    screen.ints[19] = 1;
                }
                break;
            }
            default:
                break;
        }
        // ints[55] was 0 on entry, so a value of 1 here means this call did the defeating.
        if (shouldCount != 0 && ints[55] == 1) {
            world.countKill(entityType);
        }
    }

    /**
     * ints[63] marks the actor as activated; update clears it when a living actor's animation
     * ends.
     */
    public final void activate(int command) {
        ints[63] = 1;
        switch (ints[0]) {
            case 0: {
                ((Monster) this).onCommand(command);
                break;
            }
            case 5: {
                ((PlayerController) this).chooseAttack(command);
                break;
            }
            case 6:
            case 7: {
                ((Hero3) this).applyPendingAction();
                break;
            }
            case 8: {
                ((Hero2) this).onActivate();
                break;
            }
            // These types only take the activated flag.
            case 9:
            case 11:
            case 12:
            case 14:
            case 16: {
                break;
            }
            case 10: {
                ((LevelScreen) this).onCommand(command);
                break;
            }
            default:
                break;
        }
    }

    final void jump() {
        // ints[61] == 1 means already airborne, so a second jump is ignored.
        if (ints[61] == 1) {
            return;
        }
        ints[61] = 1;
        // ints[62] is reset for the type-specific jump code to use.
        ints[62] = 0;
        switch (ints[0]) {
            case 0: {
                ((Monster) this).setJumpSpeed();
                break;
            }
            case 5: {
                ((PlayerController) this).startJump();
                break;
            }
            case 6:
            case 7: {
                ((Hero3) this).startJump();
                break;
            }
            default:
                break;
        }
    }

    public final void paint(Graphics g, int offset) {
        // blink while the removal countdown runs out
        if (ints[56] > 0 && ints[56] < 8 && ints[56] % 2 < 1) {
            return;
        }
        // offset is the fixed-point scroll, so both are shifted to pixels before subtracting.
        int drawX = (ints[14] >> 12) - (offset >> 12);
        int drawY = ints[15] >> 12;
        switch (ints[0]) {
            case 8: {
                Hero2 hero = (Hero2) this;
                // Hero2 draws frame 7 under itself while ints[65] is 0.
                if (hero.ints[65] == 0) {
                    hero.getModel().paintFrame(g, 7, -1, drawX, drawY, 0);
                }
                hero.paint(g, drawX, drawY, 0);
                break;
            }
            case 10: {
                LevelScreen screen = (LevelScreen) this;
                // The frame cycles 0, 1, 2 with the integer part of ints[47].
                int frame = 0 + (screen.ints[47] >> 12) % 3;
                screen.paint(g, drawX, drawY, 0);
                screen.getModel().paintFrame(g, frame, -1, drawX, drawY, 0);
                // health bar above (or below, near the top edge) the actor
                int[] rect = screen.getRect();
                // Sizes are scaled by 12/16: width 25 becomes 18, height 3 becomes 2, and gap 6
                // becomes 4.
                int barW = 25 * 12 / 16;
                int barH = 3 * 12 / 16;
                int gap = 6 * 12 / 16;
                int outline = 1 * 12 / 16;
                // getRect is in world pixels, so the actor's pixel position is taken off and the
                // draw position added to reach screen pixels.
                rect[0] = rect[0] - (screen.ints[14] >> 12) + drawX;
                rect[1] = rect[1] - (screen.ints[15] >> 12) + drawY;
                int barX = RectUtil.centerX(rect) - barW / 2;
                int barY = rect[1] - gap - barH;
                // 24 * 12 / 16 = 18; a bar that would start above y 18 is drawn below the rect.
                if (barY < 24 * 12 / 16) {
                    barY = rect[1] + rect[3] + gap;
                }
                if (outline > 0) {
                    g.setColor(0);
                    g.fillRect(barX - outline, barY - outline, barW + outline * 2, barH + outline * 2);
                }
                g.setColor(0x800000);
                g.fillRect(barX, barY, barW, barH);
                g.setColor(0xFF0000);
                // Health 10 of a slotPower of 20 fills 18 * 10 / 20 = 9 pixels.
                g.fillRect(barX, barY, barW * screen.ints[18] / world.slotPower[screen.ints[0]], barH);
                break;
            }
            case 9:
            case 11:
            case 12:
            case 14:
            case 16: {
                break;
            }
            default: {
                // Transform 0 is used for facing 0 and 4 otherwise, matching the hitbox update
                // builds.
                paint(g, drawX, drawY, ints[48] == 0 ? 0 : 4);
                break;
            }
        }
    }

    /**
     * ints[77] is the kind to spawn, -1 for none. fireAttack spawns it once and resets it. A
     * speed of 16 becomes 12.
     */
    protected final void aimAttack(int kind, int angle, int speed, int point) {
        ints[77] = kind;
        ints[78] = angle;
        ints[79] = speed * 12 / 16;
        ints[80] = point;
    }

    /**
     * Spawns only on a tick whose model frame has a point. The point's x offset is mirrored by
     * facing, except for type 10. Type 5 uses its own ints[45] and enemyDamage[6] instead of the
     * per-kind value.
     */
    protected final void fireAttack() {
        int shape = ints[1];
        // matchFrame fills world.scratchRect with the point's offset for the current shape when
        // the frame has point ints[80].
        if (!(ints[77] < 0) && getModel().matchFrame(world.scratchRect, shape, ints[80]) != null) {
            // enemyDamage[1] is the default, and kinds 11, 9, 18, 17 and 14 read their own slots.
            short damage = world.enemyDamage[1];
            if (ints[77] == 11) {
                damage = world.enemyDamage[2];
            } else if (ints[77] == 9) {
                damage = world.enemyDamage[3];
            } else if (ints[77] == 18) {
                damage = world.enemyDamage[5];
            } else if (ints[77] == 17) {
                damage = world.enemyDamage[7];
            } else if (ints[77] == 14) {
                damage = world.enemyDamage[9];
            }
            // 1 if direction-flipped else 0
            int flip = ints[48] != 0 && ints[0] != 10 ? 1 : 0;
            // The pixel offset is moved into fixed point before it is added to the actor's
            // position.
            int dx = (flip == 0 ? world.scratchRect[0] : -world.scratchRect[0]) << 12;
            int dy = world.scratchRect[1] << 12;
            int x = ints[14] + dx;
            int y = ints[15] + dy;
            if (ints[0] == 5) {
                world.spawnProjectile(ints[77], x, y, ints[45], ints[79], 0, 0, world.enemyDamage[6]);
            } else {
                world.spawnProjectile(ints[77], x, y, ints[78], ints[79], 0, 0, damage);
            }
            // Clearing the kind makes each aimAttack produce one projectile.
            ints[77] = -1;
        }
    }

    final short getTableValue(int frame, int column) {
        // each frame row holds six values
        int index = frame * 6 + column;
        short[] frameData = (short[]) objects[2];
        if (index < frameData.length) {
            return frameData[index];
        }
        return 0;
    }

    final void loadFrames(boolean counting, short[] data, int totalFrames) {
        ints[75] = 0;
        ints[76] = 0;
        ints[68] = 0;
        ints[69] = 0;
        ints[70] = 0;
        ints[71] = 0;
        ints[72] = 0;
        ints[73] = 0;
        ints[74] = 0;
        // data must hold at least totalFrames * 6 values, or the copy throws.
        objects[2] = new short[totalFrames * 6];
        ints[76] = totalFrames;
        System.arraycopy(data, 0, objects[2], 0, totalFrames * 6);
        int firstType = readFrame(ints[75], 1);
        // A first row of type 0 is a setup row: its angle sets the facing and ints[51], its column
        // 5 goes to ints[50], and playback moves straight on to frame 1.
        if (firstType == 0) {
            updateFacing(ints[71]);
            ints[51] = ints[71];
            ints[50] = ints[74];
            if (ints[0] == 10) {
                ((LevelScreen) this).onFramesLoaded();
            }
            advanceFrame();
            return;
        }
        if (counting) {
            ints[72] = ints[72];
        }
    }

    private int readFrame(int frame, int previousType) {
        // The previous frame type stays in ints[69] before the new row is unpacked.
        ints[69] = ints[68];
        ints[68] = getTableValue(frame, 0);
        ints[70] = getTableValue(frame, 1);
        // table angle (128 = pi) to fixed-point radians
        ints[71] = getTableValue(frame, 2) * 12867 / 128;
        ints[73] = getTableValue(frame, 3);
        // Column 4 is the tick duration and column 3 the repeat count that tickFrame counts down.
        ints[72] = getTableValue(frame, 4);
        ints[74] = getTableValue(frame, 5);
        return ints[68];
    }

    private void advanceFrame() {
        // On the last frame the index stays put. With ints[24] == 0 the actor is marked with
        // ints[42] = 1, which makes update's off-screen check apply; type 10 loops back to frame
        // 2.
        if (ints[75] + 1 < ints[76]) {
            ints[75]++;
        } else {
            if (ints[24] == 0) {
                ints[42] = 1;
            }
            if (ints[0] == 10) {
                ints[75] = 2;
            }
        }
        // The current row is read again even when the index did not move, which reloads its
        // duration and repeats.
        readFrame(ints[75], 1);
        switch (ints[0]) {
            case 0: {
                ((Monster) this).onNextFrame();
                break;
            }
            case 5: {
                ((PlayerController) this).updateState();
                break;
            }
            case 6:
            case 7: {
                ((Hero3) this).updateStanding();
                break;
            }
            case 10: {
                LevelScreen screen = (LevelScreen) this;
                switch (screen.ints[68]) {
                    case 2: {
                        // Type-2 frames pick 8 or 0 from the player side in ints[29], and flag
                        // ints[90] when that differs from ints[92].
                        if (screen.ints[29] == 0) {
                            screen.ints[93] = 8;
                            if (screen.ints[93] != screen.ints[92]) {
                                screen.ints[90] = 1;
                            }
                        } else {
                            screen.ints[93] = 0;
                            if (screen.ints[93] != screen.ints[92]) {
                                screen.ints[90] = 1;
                            }
                        }
                        break;
                    }
                    case 4: {
                        screen.ints[46] = 0;
                        screen.ints[90] = 0;
                        screen.ints[70] = screen.getTableValue(screen.ints[75], 1);
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            default:
                break;
        }
        ints[72] = ints[72];
    }

    protected final void resetState() {
        ints[0] = 0;
        // The actor becomes type 0 and takes world.resources[0] as its model object.
        objects[1] = world.resources[0];
    }

    protected final boolean tickFrame(boolean decrementDuration, boolean requireAtEnd, int elapsed) {
        if (decrementDuration) {
            ints[72]--;
        }
        // A row lasts duration times repeats: with duration 3 and repeats 2 it advances after 6
        // ticks, and true is returned only then and only if requireAtEnd.
        if (ints[72] <= 0) {
            ints[73]--;
            if (ints[73] <= 0) {
                advanceFrame();
                if (requireAtEnd) {
                    return true;
                }
            } else {
                ints[72] = getTableValue(ints[75], 4);
                // Type-4 frames also reload column 1 on every repeat.
                if (ints[68] == 4) {
                    ints[70] = getTableValue(ints[75], 1);
                }
            }
        }
        return false;
    }

    protected final boolean tickAndCheck(boolean decrementDuration, boolean useFastSpeed, int slowSpeed, int elapsed) {
        // Only a type-2 frame that just ended returns true.
        if (tickFrame(true, ints[68] == 2, elapsed)) {
            return true;
        }
        if (ints[68] != 1) {
            if (ints[68] == 2 || ints[68] == -1) {
                // velocity from the frame table, reversed when heading at angle pi
                ints[28] = (ints[74] << 12) * 12 / 16;
                if (ints[71] == 12867) {
                    ints[28] = -ints[28];
                }
                ints[16] = 0;
            }
        }
        return false;
    }

    static final boolean rollChance(int challenge) {
        // A larger challenge gives a greater chance of returning true.
        return RandomUtil.nextInt(0, 9) < challenge;
    }
}
