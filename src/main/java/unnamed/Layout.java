package unnamed;

public abstract class Layout extends BossEnemy {
    // Keys (KeyInput slots as bit masks): 4/LEFT and 6/RIGHT walk, 8/DOWN crouches (aims down in
    // the air), 2/UP aims up, 5/FIRE fires the current weapon, 3 jumps and 9 throws a grenade.
    // LSK switches weapon through setSkipping.
    private static final int KEYS_LEFT = 131088;
    private static final int KEYS_RIGHT = 262208;
    private static final int KEYS_UP = 32772;
    private static final int KEYS_DOWN = 65792;
    private static final int KEYS_FIRE = 16416;
    private static final int KEY_JUMP = 1 << 3;
    private static final int KEY_GRENADE = 1 << 9;

    // Player sheet (resources[23]) animations.
    private static final int ANIM_STAND = 0;
    private static final int ANIM_WALK = 1;
    private static final int ANIM_JUMP = 2;
    private static final int ANIM_CROUCH = 4;
    private static final int ANIM_DIE = 14;

    /** 3 px per frame. */
    private static final int WALK_SPEED = 16384 * 12 / 16;

    /** A jump starts at 12 px per frame upward, about 32 px high. */
    private static final int JUMP_SPEED = -65536 * 12 / 16;

    /** Gravity and the fall speed cap, the values GameActor uses for actors. */
    private static final int GRAVITY = 12288 * 12 / 16;
    private static final int MAX_FALL = 73728 * 12 / 16;

    /** The view scrolls once the player passes this many pixels from its left edge. */
    private static final int FOLLOW_PX = 90;

    /** The player keeps this many pixels from the view's edges. */
    private static final int EDGE_PX = 8;

    /** Below this (screen height) the player has fallen into a pit. */
    private static final int PIT_Y = 208 << 12;

    /** One collision tile, 3 px. */
    private static final int STEP_DOWN = 3 << 12;

    /** findPlatformBelow's result when no platform is hit. */
    private static final int NO_PLATFORM = -858993460;

    public Layout() {
        short[][][] bodyTileLayout = {
            {
                {0, 3, -1},
                {1, 3, -1},
                {0, -1},
                {1, -1},
                {1, 1, 3, -1}
            },
            {
                {0, 3, -1},
                {1, 3, -1},
                {2, 3, -1},
                {1, 2, 3, -1},
                {4, 3, 4, -1}
            }
        };
    }

    /**
     * Returns the fixed-point y one unit above the first floor tile in the column of x, looking down
     * from y; PIT_Y when the column has none in the decoded window. Floors are the tiles from 20
     * on, those from 40 only while a target hero is set, as for actors (GameActor.moveAlong).
     */
    public final int groundAt(int x, int y) {
        int col = PlayerStats.toTileX(x);
        for (int row = Math.max(0, PlayerStats.toTileY(y)); ; row++) {
            int tile = game.getTileAt(col, row);
            if (tile < 0) {
                return PIT_Y;
            }
            if (tile >= 20 && (tile < 40 || game.targetIndex >= 0)) {
                return PlayerStats.tileToY(row) - 1;
            }
        }
    }

    /**
     * A new start: the player sprite is built again from the player sheet (unloadAll dropped it)
     * and the step counters and stage score start from 0.
     */
    public final void prepareStart() {
        sprite = new AnimatedSprite(game.resources[23], ANIM_STAND, true);
        clearCounters();
    }

    /**
     * Puts the player on the ground getBaseWidth() past the scroll position, facing right, with
     * the keys and the world unlocked.
     */
    public final void resetPosition() {
        posX = game.getScrollX() + game.getBaseWidth();
        posY = groundAt(posX, -1);
        setMotion(MOTION_GROUND);
        setAction(-1);
        facingRight = true;
        crouching = false;
        firingWeapon = false;
        deathTimer = 0;
        blinkTimer = 0;
        hitsDisabled = false;
        busy = false;
        skipping = false;
        fireHoldCount = 0;
        locked = false;
        hasKey = false;
        blocked = false;
        cameraFrozen = false;
        weaponMode = 0;
    }

    /**
     * Moves the player one frame and returns how far the view scrolls, which the caller passes to
     * scroll. With auto set the keys are ignored. The view only scrolls forward, when the player
     * passes FOLLOW_PX, by at most twice the walk speed, not while a track hold is running
     * (holdStart set) or the camera is frozen, and never past the map end; advanceTrack cuts the
     * step where a new hold starts.
     */
    public final int stepPhysics(int delta, boolean auto) {
        int scrollX = game.getScrollX();
        if (blinkTimer > 0) {
            blinkTimer--;
        }
        hitsDisabled = blinkTimer > 0 || deathTimer > 0 || busy;
        canFinish = deathTimer <= 0 && health > 0;
        if (blocked && canFinish) {
            // The boss beaten in a single mission (Character.applyState 3 outside phase 1) ends it
            // the way a cleared end hold does in updateEntities.
            blocked = false;
            stopMoving(false);
            finished = true;
        }
        if (health <= 0) {
            // Dead: the body only falls until StageScene's countdown respawns it. After a
            // continue no countdown is left, so one is started here.
            if (deathTimer <= 0) {
                deathTimer = 1;
            }
            if (posY < PIT_Y) {
                fall();
            }
            showAnimation(ANIM_DIE);
            return 0;
        }
        int dx = 0;
        if (!auto && !busy) {
            boolean left = keyHeld(KEYS_LEFT);
            boolean right = keyHeld(KEYS_RIGHT);
            crouching = motion == MOTION_GROUND && keyHeld(KEYS_DOWN);
            if (left != right) {
                facingRight = right;
                if (!crouching) {
                    dx = right ? WALK_SPEED : -WALK_SPEED;
                }
            }
            if (keyHeld(KEYS_UP)) {
                setAction(0);
            } else if (motion != MOTION_GROUND && keyHeld(KEYS_DOWN)) {
                setAction(4);
            } else {
                setAction(-1);
            }
            if (motion == MOTION_GROUND && !crouching && keyHit(KEY_JUMP)) {
                speedY = JUMP_SPEED;
                setMotion(MOTION_JUMP);
            }
            if (skipping) {
                skipping = false;
                cycleSlot(true);
            }
            boolean firePressed = keyHit(KEYS_FIRE);
            firingWeapon = firePressed || keyHeld(KEYS_FIRE);
            if (firePressed) {
                fireHoldCount = 0;
                fire();
            } else if (firingWeapon && currentSlot == 1 && ++fireHoldCount % 2 == 0) {
                fire();
            }
            if (keyHit(KEY_GRENADE) && grenadeCount > 0) {
                grenadeCount--;
                shoot(6, posX, bounds[1] << 12, facingRight ? 0 : 12867);
            }
        } else {
            crouching = false;
            firingWeapon = false;
        }
        if (dx != 0) {
            walk(dx);
        }
        int minX = scrollX + (EDGE_PX << 12);
        int maxX = scrollX + (180 - EDGE_PX << 12);
        if (posX < minX) {
            posX = minX;
        } else if (posX > maxX) {
            posX = maxX;
        }
        fall();
        if (posY >= PIT_Y) {
            die();
            return 0;
        }
        int step = 0;
        int followX = scrollX + (FOLLOW_PX << 12);
        if (!cameraFrozen && game.holdStart < 0 && posX > followX) {
            // The view catches up at most twice the walk speed per frame, e.g. after a hold.
            step = game.advanceTrack(Math.min(posX - followX, 2 * WALK_SPEED));
            int endX = game.mapWidth * 12 - 180 << 12;
            if (scrollX + step > endX) {
                step = Math.max(0, endX - scrollX);
            }
        }
        followPlayer = step > 0;
        if (motion != MOTION_GROUND) {
            showAnimation(ANIM_JUMP);
        } else if (crouching) {
            showAnimation(ANIM_CROUCH);
        } else if (dx != 0) {
            showAnimation(ANIM_WALK);
        } else {
            showAnimation(ANIM_STAND);
        }
        return step;
    }

    /** A key of mask is down and not held back by the tutorial (KeyStateTracker.applyMask). */
    private boolean keyHeld(int mask) {
        return isHeld(mask) && !matchesStates(mask);
    }

    private boolean keyHit(int mask) {
        return anyPressed(mask) && !matchesStates(mask);
    }

    /** Starts anim on the player sprite unless it already plays, then steps it. */
    private void showAnimation(int anim) {
        if (sprite == null) {
            return;
        }
        if (sprite.ints[4] != anim) {
            sprite.moveTo(anim, 1, 0, true);
        }
        sprite.advance();
    }

    /**
     * Moves x by dx over the collision tiles the way GameActor.moveAlong does: tiles 20 and 26 (40
     * with a target hero) are walls, 21 and 27 (41 with a target hero) are steps that lift the
     * player to the first open tile above.
     */
    private void walk(int dx) {
        int x = posX + dx;
        int col = PlayerStats.toTileX(x);
        if (col != PlayerStats.toTileX(posX)) {
            int row = PlayerStats.toTileY(posY);
            int tile = game.getTileAt(col, row);
            boolean target = game.targetIndex >= 0;
            if (tile == 20 || tile == 26 || target && tile == 40) {
                return;
            }
            if (tile == 21 || tile == 27 || target && tile == 41) {
                for (int above = row - 1; above >= 0; above--) {
                    if (game.getTileAt(col, above) == 0) {
                        posY = PlayerStats.tileToY(above + 1) - 1;
                        break;
                    }
                }
            }
        }
        posX = x;
    }

    /**
     * Gravity: a player on the ground starts to fall when neither a floor tile nor a stage sprite
     * platform (findPlatformBelow) holds it; a falling player lands on the higher of the two.
     */
    private void fall() {
        if (motion == MOTION_GROUND) {
            // A floor up to one tile (3 px) lower is followed directly, so walking down a slope
            // does not count as a fall.
            int floor = groundAt(posX, posY);
            if (floor >= posY && floor - posY <= STEP_DOWN) {
                posY = floor;
                return;
            }
            int platform = game.findPlatformBelow(posX, posY, 0, 4096);
            if (platform != NO_PLATFORM) {
                posY = platform;
                return;
            }
            setMotion(MOTION_FALL);
        }
        speedY += GRAVITY;
        if (speedY > MAX_FALL) {
            speedY = MAX_FALL;
        }
        if (speedY > 0) {
            int floor = groundAt(posX, posY);
            int platform = game.findPlatformBelow(posX, posY, 0, speedY);
            if (platform != NO_PLATFORM && platform < floor) {
                floor = platform;
            }
            if (posY + speedY >= floor) {
                posY = floor;
                setMotion(MOTION_GROUND);
                return;
            }
        }
        posY += speedY;
        if (motion == MOTION_JUMP && speedY >= 0) {
            setMotion(MOTION_FALL);
        }
    }

    /**
     * Fires the current slot's weapon from the side of the player box it faces, or from its top or
     * bottom when aiming up or down. A slot other than 0 uses one unit of its timer per shot and
     * passes to the next slot that has time left when it runs out.
     */
    private void fire() {
        int angle;
        int x;
        int y;
        if (action == 0) {
            angle = 6433;
            x = bounds[0] + bounds[2] / 2 << 12;
            y = bounds[1] << 12;
        } else if (action == 4) {
            angle = 19300;
            x = bounds[0] + bounds[2] / 2 << 12;
            y = bounds[1] + bounds[3] << 12;
        } else {
            angle = facingRight ? 0 : 12867;
            x = (facingRight ? bounds[0] + bounds[2] : bounds[0]) << 12;
            y = bounds[1] + bounds[3] / 3 << 12;
        }
        shoot(currentSlot, x, y, angle);
        if (currentSlot != 0 && --slotTimers[currentSlot] <= 0) {
            slotTimers[currentSlot] = 0;
            cycleSlot(true);
        }
    }

    /**
     * Launches a player shot of the given kind (Vehicle.spawn: 0 to 4 the weapons, 6 the grenade)
     * from the first free projectile, with getDamage(kind) as its power. Nothing is fired when all
     * 30 are busy.
     */
    private void shoot(int kind, int x, int y, int angle) {
        for (int slot = 0; slot < 30; slot++) {
            if (!game.projectiles[slot].isActive()) {
                game.projectiles[slot].spawn(kind, x, y, angle, getDamage(kind));
                game.projectileCount = Math.max(game.projectileCount, slot + 1);
                return;
            }
        }
    }
}
