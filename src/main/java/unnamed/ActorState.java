package unnamed;

/**
 * groundY holds the floor height; BossEnemy sets it in init.
 */
public abstract class ActorState extends ActorBase2 {
  public int    groundY;

  // World and camera state around the player.

  /** True while the view scrolled with the player in the last step. */
  public boolean followPlayer;

  /** While set the view does not scroll; setFrozen(false) releases it. */
  boolean       cameraFrozen;

  /**
   * Set while a stage starts (and by the #3484 code): the boss takes no new state but death, no
   * item is picked up and enemies do not push the player. resetPosition clears it.
   */
  public boolean locked;

  /** While set the boss takes no damage from the player's shots. */
  public boolean invincible;

  /** Set once by the boss's end in phase 1 (with the sound and message), otherwise blocked. */
  public boolean hasKey;

  public boolean blocked;

  /** 1 once the boss fight has started: the player's shots are then tested against the boss. */
  public int    weaponMode;

  /** The area is done: StageScene saves the player and moves to state 4. */
  public boolean finished;

  /** The area may end when its closing message runs out: false while the player is dying. */
  public boolean canFinish;

  /** Adds 100000 to an area's result. */
  public boolean perfectBonus;

  /** Scratch rect for sheet lookups (SpriteSheet.matchFrame fills and returns it). */
  public int[]  tempRect = new int[4];

  /** Toggled by the #3855 and #3468 codes. */
  public boolean cheatFlagA;

  public boolean cheatFlagB;

  /** Boss-stage pools released with the map; nothing fills them in this version. */
  public AnimatedSprite[] bossGuns;

  public AnimatedSprite[] bossShots;

  public AnimatedSprite[] bossEffects;

  public final void setLocked(boolean locked) {
    this.locked = locked;
  }

  public final void setFrozen(boolean frozen) {
    cameraFrozen = frozen;
  }

  /** True while the player is dying or stopped at the end of an area. */
  public final boolean isTransitioning() {
    return deathTimer > 0 || busy;
  }

  public ActorState() {
    byte[][] patterns = {
        { 3, 0, 2, 0, 1, -1 },
        { 0, 1, 0, 2, 3, -1 },
        { 1, 3, 0, 2, 2, -1 },
        { 3, 2, 1, 2, 0, -1 },
        { 2, 0, 2, 1, 3, -1 }    };
  }

}
