package unnamed;

/**
 * Layer between Character and ActorState that holds the player's own state.
 */
public abstract class ActorBase2 extends Character {

    // Position and box, the movement, aim and fire flags, and the hit and death bookkeeping.
    // Health and lives are PlayerStats' health/maxHealth and lifeCount, the
    // grenade count is grenadeCount, the weapon slot currentSlot.

    /** setMotion values: falling, rising from a jump, standing on a floor or platform. */
    static final int MOTION_FALL = 0;
    static final int MOTION_JUMP = 1;
    static final int MOTION_GROUND = 2;

    /** Frames between death and respawn (or the continue prompt), about two seconds. */
    static final int DEATH_FRAMES = 24;

    /** Frames the player blinks after a hit; no hit counts meanwhile. */
    static final int HIT_BLINK = 16;

    /**
     * The player sprite, built from the player sheet by prepareStart. It hides Character.sprite,
     * which enterState gives the boss sheet.
     */
    public AnimatedSprite sprite;

    /** The player's feet, 12-bit fixed point world coordinates. */
    public int posX;
    public int posY;

    /** The player box in world pixels (x, y, width, height); StageScene fills it every frame. */
    public int[] bounds = new int[4];

    /** Aim: 0 up, 4 down (only in the air), -1 ahead. Vehicle.spawn reads it for the shot. */
    public int action = -1;

    public boolean jumping;
    public boolean crouching;
    public boolean climbing;
    public boolean hanging;
    public int hangTimer;
    public boolean firingWeapon;

    /** Frames until StageScene respawns the player or shows the continue prompt; 0 while alive. */
    public int deathTimer;

    /** Counts down after a hit; StageScene hides the player on its even values. */
    public int blinkTimer;

    /** True while no enemy shot or contact can hit the player. */
    public boolean hitsDisabled;

    /** Riding something that takes the hits (LevelScreen); mountEnergy is what it has left. */
    public boolean mounted;
    public int mountEnergy;

    /** Health lost since the last refill (StageScene clears it). */
    public int damageTaken;

    /** Frames the fire key has been held with the heavy gun (slot 1), which then fires by itself. */
    public int fireHoldCount;

    /** Kept across the steps of an area: [0..4] slot timers, [5] lives, [6] slot, [8] grenades. */
    public int[] savedState = new int[9];

    public int continues;

    /** False until the first start of a run; a start with it false resets the player. */
    public boolean started;

    /** Set at the end of an area by stopMoving(false): the keys no longer move the player. */
    public boolean busy;

    /** Set by setSkipping (LSK in play): the next stepPhysics switches to the next weapon slot. */
    boolean skipping;

    int motion = MOTION_GROUND;

    /** Vertical speed, fixed point per frame, positive downward. */
    int speedY;

    public final void setAction(int action) {
        this.action = action;
    }

    public final void setMotion(int motion) {
        this.motion = motion;
        jumping = motion == MOTION_JUMP;
        if (motion == MOTION_GROUND) {
            speedY = 0;
        }
    }

    public final void setSkipping(boolean skipping) {
        this.skipping = skipping;
    }

    /**
     * Stops the walk and the fire. With canMove false the keys stay ignored until the player is
     * placed again (resetPosition).
     */
    public final void stopMoving(boolean canMove) {
        busy = !canMove;
        firingWeapon = false;
        crouching = false;
        fireHoldCount = 0;
    }

    /** The y the player sprite is drawn at. */
    public final int getDrawY() {
        return posY;
    }

    /** The height enemies aim at: the middle of the player box, fixed point. */
    public final int focusY() {
        return bounds[1] + bounds[3] / 2 << 12;
    }

    /** The dying player and the player stopped at the end of an area never blink. */
    public final boolean isAlwaysVisible() {
        return deathTimer > 0 || busy;
    }

    /** 0 while the player has a grenade to throw, 1 when none is left. */
    public final int getBombState() {
        return grenadeCount > 0 ? 0 : 1;
    }

    /**
     * The player is hit for amount health points (8.8 fixed point, as the enemyDamage values). No
     * hit counts while blinking, dying or stopped at the end of an area. Health 0 starts the death.
     */
    public final void takeHit(int amount) {
        if (hitsDisabled || deathTimer > 0 || busy || health <= 0) {
            return;
        }
        damageTaken += amount;
        health -= amount;
        if (health <= 0) {
            die();
        } else {
            blinkTimer = HIT_BLINK;
            hitsDisabled = true;
        }
    }

    /**
     * Throws the player up: with launch set the vertical speed becomes speed (negative is up), as
     * when the tank the player rides on moves (LevelScreen).
     */
    public final void knockUp(boolean launch, int speed) {
        if (launch) {
            speedY = speed;
            setMotion(MOTION_JUMP);
        }
    }

    /**
     * Health drops to 0 and the life in play is lost. StageScene counts deathTimer down and then
     * respawns the player, or shows the continue prompt once gameOver is set.
     */
    final void die() {
        health = 0;
        deathTimer = DEATH_FRAMES;
        hitsDisabled = true;
        crouching = false;
        firingWeapon = false;
        fireHoldCount = 0;
        if (--lifeCount <= 0) {
            lifeCount = 0;
            gameOver = true;
        }
    }
}
