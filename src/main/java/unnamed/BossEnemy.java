/*
 * Runs a boss as a tick-driven state machine: init places it at the first of twelve points (scaled
 * by 12/16) and leaves it inactive until startFight. It glides between randomly picked points,
 * hovers and idles, then picks one of three attacks whose timing depends on getEnergyRatio. The
 * attacks spawn projectiles through game and return to IDLE when their sprite animation finishes.
 * takeDamage lowers energy, and at zero the boss plays a timed run of explosions before it hands
 * over through applyState.
 */
package unnamed;

public abstract class BossEnemy extends ActorState {

  /**
   * Values of state: FIGHT is the opening glide, HOVER and IDLE are timed pauses, ATTACK runs one
   * SUBSTATE_ attack, and DEAD plays the explosions.
   */
  private static final byte  STATE_FIGHT    = 0;

  private static final byte  STATE_HOVER    = 1;

  private static final byte  STATE_IDLE     = 2;

  private static final byte  STATE_ATTACK   = 3;

  private static final byte  STATE_DEAD     = 4;

  /**
   * Values of the inherited subState during ATTACK; each one drives one of the three sprites, 0, 1
   * and 2 in that order, and has its own branch in tick and fire.
   */
  private static final byte  SUBSTATE_FIRE1 = 0;

  private static final byte  SUBSTATE_FIRE2 = 1;

  private static final byte  SUBSTATE_FIRE3 = 2;

  // x/y pairs of the points the boss moves between
  private short[]            positions      = { 345, 68, 166, 111, 177, 84, 143, 97, 164, 131, 193, 110,
      235, 98, 223, 133, 117, 84, 240, 84, 123, 121, 143, 145 };

  /**
   * Frame of sprite 2 before this tick's advance; FIRE3 fires only when the frame has changed, so
   * it drops one shell per frame.
   */
  private int                lastFrame;

  /**
   * Ticks of gliding left; while it is above 0, each tick adds stepX and stepY to the position.
   */
  private int                moveTimer;

  /**
   * Index of the point just reached and of the point being glided to; the next pick leaves out
   * prevTarget, so the new target always differs from the current point.
   */
  private int                prevTarget, targetIndex;

  /**
   * Fixed-point start and end of the current glide; each new glide starts at the last end.
   */
  private int                startX, startY;

  private int                endX, endY;

  /**
   * Per-tick step, (end - start) / duration, with the remainder of the division dropped.
   */
  private int                stepX, stepY;

  /**
   * Ticks, reduced by dt, to wait at the end of a glide before the next decision.
   */
  private int                pauseTimer;

  /**
   * Glides since the last attack, capped at 3; it narrows the random range that decides whether to
   * attack.
   */
  private int                moveCount;

  /**
   * True from the start of an ATTACK until the next glide is picked, so every attack is followed
   * by at least one glide.
   */
  private boolean            attacking;
  /**
   * Advanced 2144 each tick, even while inactive; swayOffset is twice its sine and is added to
   * fixedY wherever effects are placed.
   */
  private int                swayAngle;
  int                        swayOffset;

  // The boss's own state (STATE_ constants, -1 inactive); it must not be GameLoop's thread state.
  private int                state;

  // Ticks left in HOVER, IDLE and between death explosions.
  private int                timer;

  // Explosion steps left after death; step 0 hands over to applyState(3, pendingState).
  private int                deathSteps;

  /**
   * Value passed to applyState at the last death step; it is set to 0 one step earlier.
   */
  private int                pendingState;

  // FIRE1 and FIRE2: ticks to the next shot, the reload delay, shots fired and shots per attack.
  private int                frameTimer, frameDelay;

  private int                repeatCount, maxRepeat;

  // FIRE2 step: 0 moves to the start point, 2 sweeps left, 3 waits, -1 none.
  private int                sweepStep;

  // Position before this tick's move.
  private int                prevX, prevY;

  // True while gliding between points.
  private boolean            moving;

  // Set once the hit effect for a ratio of 4 or below has spawned.
  private boolean            flashed;

  // Boxes read from the boss sheet: the spawn point and the aim point of a shot.
  private int[]              frameInfo      = new int[4];

  private int[]              targetInfo     = new int[4];


  /**
   * Must follow init: it starts the opening glide from point 0 to point 1, unless the boss is
   * locked.
   */
  protected final void startFight() {
    setState(STATE_FIGHT, 0);
  }


  /**
   * While locked, any state but DEAD is refused, so the boss can still die. A newState outside the
   * switch, such as -1, only sets state, which makes tick return early.
   */
  private void setState(int newState, int newTimer) {
    if (locked && newState != STATE_DEAD) {
      return;
    }

    state = newState;
    switch (newState) {

      case STATE_FIGHT:
        attacking = false;
        moving = true;
        timer = 0;
        // Places the boss at point 0 and sets a 20-tick glide to point 1.
        setupMove(1, 0, 20);
        break;

      case STATE_HOVER:
        moving = false;
        // newTimer is the length in ticks; when it runs out, tick moves HOVER to IDLE for 8 ticks.
        timer = newTimer;
        break;

      case STATE_IDLE:
        timer = newTimer;
        break;

      case STATE_ATTACK:
        attacking = true;
        moving = false;
        timer = 0;
        // The draw picks the attack: values under 5 always give FIRE1, and the width test swaps
        // which of FIRE2 and FIRE3 gets 5 to 7 and which gets 8 and up.
        int nextState = RandomUtil.nextInt(0, 9);
        if ( game.getWidth() <= 696320 * 12 / 16) {
          if (nextState < 5) {
            setAttack(SUBSTATE_FIRE1);
          }
          else if (nextState >= 8) {
            setAttack(SUBSTATE_FIRE3);
          }
          else {
            setAttack(SUBSTATE_FIRE2);
          }
        }
        else if (nextState < 5) {
          setAttack(SUBSTATE_FIRE1);
        }
        else if (nextState < 8) {
          setAttack(SUBSTATE_FIRE3);
        }
        else {
          setAttack(SUBSTATE_FIRE2);
        }
        break;

      case STATE_DEAD:
        moving = false;
        // Ten explosion steps; timer 0 lets the first one run on the next tick.
        deathSteps = 10;
        timer = 0;
        break;
    }
  }


  /**
   * Starts an attack in the inherited subState. A lower getEnergyRatio gives more FIRE1 shots,
   * faster FIRE2 shots and a different FIRE3 animation. The value -1 clears the shot counters and
   * matches no attack branch in tick or fire.
   */
  private void setAttack(int attackType) {
    subState = attackType;
    int energyRatio = getEnergyRatio();
    switch (subState) {

      case SUBSTATE_FIRE1:
        frameDelay = 3;
        frameTimer = frameDelay;
        if (energyRatio <= 4) {
          maxRepeat = 6;
          repeatCount = 0;
        }
        else {
          maxRepeat = 3;
          repeatCount = 0;
        }
        // Sprite 0 plays animation 1 first; updateSprites then switches it to 2, and tick fires
        // only during 2.
        startAnim(0, 1);
        break;

      case SUBSTATE_FIRE2:
        sweepStep = 0;
        maxRepeat = 0;
        repeatCount = 0;
        if (energyRatio <= 2) {
          frameDelay = 3;
          frameTimer = frameDelay;
        }
        else if (energyRatio <= 4) {
          frameDelay = 5;
          frameTimer = frameDelay;
        }
        else {
          frameDelay = 8;
          frameTimer = frameDelay;
        }
        // Animation 5 leads to 6; the sweep begins only once 6 plays and the boss has reached its
        // start point.
        startAnim(1, 5);
        break;

      case SUBSTATE_FIRE3:
        if (energyRatio <= 2) {
          startAnim(2, 8);
        }
        else if (energyRatio <= 4) {
          startAnim(2, 9);
        }
        else {
          startAnim(2, 10);
        }
        break;

      case -1:
        sweepStep = -1;
        frameDelay = 0;
        frameTimer = 0;
        maxRepeat = 0;
        repeatCount = 0;
        break;

      default:
        break;
    }
  }


  private void setupMove(int index, int speed, int duration) {
    moveCount = 0;
    moveTimer = 20;
    this.prevTarget = 0;
    this.targetIndex = 1;
    startX = positions[0] * 12 / 16;
    startY = positions[1] * 12 / 16;
    setFixedPosition(startX, startY);
    startX <<= 12;
    startY <<= 12;
    endX = GameObject.toFixed(positions[2]);
    endY = GameObject.toFixed(positions[3]);
    stepX = (endX - startX) / 20;
    stepY = (endY - startY) / 20;
    pauseTimer = 4;
  }


  /**
   * Must run before startFight: it builds the three sprites from bossSpriteSheet, puts them on
   * their rest animations 0, 4 and 7, and reads groundY, which FIRE3 aims at.
   */
  protected final void init() {
    setFixedPosition(positions[0] * 12 / 16, positions[1] * 12 / 16);
    sprites = new AnimatedSprite[3];
    sprites[0] = new AnimatedSprite(bossSpriteSheet, 1, true);
    sprites[1] = new AnimatedSprite(bossSpriteSheet, 5, true);
    sprites[2] = new AnimatedSprite(bossSpriteSheet, 7, true);
    prevTarget = 0;
    targetIndex = prevTarget;
    moveTimer = 0;
    startX = 0;
    startY = 0;
    endX = 0;
    endY = 0;
    stepX = 0;
    stepY = 0;
    pauseTimer = 0;
    moveCount = 0;
    startAnim(0, 0);
    startAnim(1, 4);
    startAnim(2, 7);
    // -1: inactive until the fight starts
    setState(-1, 0);
    groundY = game.groundAt(0, 0);
  }


  private void startAnim(int index, int anim) {
    sprites[index].moveTo(anim, 0, 0, true);
  }


  /**
   * Damage is ignored for the whole FIRE2 attack. The first time the ratio drops to 4 or below, a
   * hit effect spawns once. At zero energy the rest animations return, DEAD is set (allowed even
   * when locked), setAttack(-1) ends the attack and onDefeated runs.
   */
  protected final void takeDamage(int amount) {
    if (state == STATE_ATTACK && subState == SUBSTATE_FIRE2) {
      return;
    }
    energy -= amount;
    if (!flashed && getEnergyRatio() <= 4) {
      flashed = true;
      game.spawnShape(18, (fixedX >> 12) - 8, (fixedY + swayOffset >> 12) - 36,
                      111 * 12 / 16, 77 * 12 / 16, 8);
    }
    if (energy <= 0) {
      energy = 0;
      startAnim(0, 0);
      startAnim(1, 4);
      startAnim(2, 7);
      setState(STATE_DEAD, 0);
      setAttack(-1);
      onDefeated();
    }
  }


  /**
   * Called once per game tick; dt only shortens pauseTimer, and the other timers count ticks.
   */
  protected final void tick(int dt) {
    frameCounter++;
    prevX = fixedX;
    prevY = fixedY;
    moveSpeed = GameObject.toFixed(60);
    swayAngle += 2144;
    swayOffset = FixedMath.sinValue(swayAngle) << 1;
    // Inactive until startFight: only the sway runs.
    if (state == -1) {
      return;
    }
    if (state == STATE_HOVER) {
      timer--;
      if (timer <= 0) {
        setState(STATE_IDLE, 8);
      }
    }

    if (moving) {
      if (moveTimer > 0) {
        fixedX += stepX;
        fixedY += stepY;
        moveTimer--;
      }
      else {
        pauseTimer -= dt;
        if (pauseTimer <= 0) {
          // After the opening glide the boss hovers instead of attacking.
          if (state == STATE_FIGHT) {
            setState(STATE_HOVER, 10);
          }
          else if (!attacking && 0 == RandomUtil.nextInt(0, 3 - moveCount)) {
            moveCount = 0;
            setState(STATE_ATTACK, 0);
          }
          else {
            int duration = RandomUtil.nextInt(10, 20);
            attacking = false;
            moveCount++;
            if (moveCount > 3) {
              moveCount = 3;
            }
            attacking = false;
            moveTimer = duration;
            prevTarget = targetIndex;
            startX = endX;
            startY = endY;
            // Fills candidates with points 1 to 11 except the one just reached, ten entries; point
            // 0 is never picked as a target here.
            int[] candidates = new int[12];
            int count = 0;
            for (int i = 1; i < 12; i++) {
              if (i != prevTarget) {
                candidates[count] = i;
                count++;
              }
            }
            targetIndex = candidates[RandomUtil.nextInt(0, 9)];
            endX = GameObject.toFixed(positions[targetIndex * 2]);
            endY = GameObject.toFixed(positions[targetIndex * 2 + 1]);

            // Example: a glide from x 100 to 160 pixels over 15 ticks adds (60 << 12) / 15 = 16384
            // each tick.
            stepX = (endX - startX) / duration;
            stepY = (endY - startY) / duration;
            pauseTimer = 2;
          }
        }
      }
    }

    // IDLE waits timer ticks and then sets moving, so the glide logic decides the next step.
    if (state == STATE_IDLE) {
      if (timer > 0) {
        if (--timer <= 0) {
          moving = true;
        }
      }
    }
    else if (state == STATE_ATTACK) {
      // Shots come only while sprite 0 plays animation 2. They fire frameDelay ticks apart with a
      // 22-tick gap after every third shot; with maxRepeat 6 that makes two volleys of three, then
      // animation 3 leads back to IDLE.
      if (subState == SUBSTATE_FIRE1) {
        if (sprites[0].data[4] == 2) {
          frameTimer--;
          if (frameTimer <= 0) {
            fire();
            repeatCount++;
            if (repeatCount >= maxRepeat) {
              startAnim(0, 3);
            }
            else if (repeatCount % 3 == 0) {
              frameTimer = 22;
            }
            else {
              frameTimer = frameDelay;
            }
          }
        }
        updateSprites();
      }
      else if (subState == SUBSTATE_FIRE2) {
        // Fixed-point screen position the boss moves to before the sweep; x is compared after the
        // scroll is subtracted.
        int targetX = 925696 * 12 / 16;
        int targetY = 106496 * 12 / 16;
        // Steps toward the target each tick and snaps to it when the next step would pass it; on
        // arrival, with animation 6 playing, it fires once and starts the sweep.
        if (sweepStep == 0) {
          int currentX = fixedX - game.getScrollX();
          int currentY = fixedY;
          if (currentX < targetX) {
            currentX += scaleHeight(24576);
            if (currentX > targetX) {
              fixedX = targetX + game.getScrollX();
              currentX = targetX;
            }
            else {
              fixedX += scaleHeight(24576);
            }
          }
          else if (currentX > targetX) {
            currentX -= scaleHeight(24576);
            if (currentX < targetX) {
              fixedX = targetX + game.getScrollX();
              currentX = targetX;
            }
            else {
              fixedX -= scaleHeight(24576);
            }
          }
          if (currentY < targetY) {
            currentY += scaleHeight(36864);
            if (currentY > targetY) {
              fixedY = targetY;
            }
            else {
              fixedY -= scaleHeight(36864);
            }
          }
          else if (currentY > targetY) {
            currentY -= scaleHeight(36864);
            if (currentY < targetY) {
              fixedY = targetY;
            }
            else {
              fixedY -= scaleHeight(36864);
            }
          }
          if (sprites[1].data[4] == 6 && currentX == targetX && currentY == targetY) {
            sweepStep = 2;
            fire();
          }
        }
        else if (sweepStep == 2) {
          // Moves left each tick; while on screen it fires every frameDelay ticks, and once it is
          // 90 pixels past the left edge it waits 12 ticks.
          fixedX -= scaleHeight(36864);
          int currentX = fixedX - game.getScrollX();
          if (currentX <= GameObject.toFixed(-90)) {
            sweepStep = 3;
            frameTimer = 12;
          }
          else if (currentX > 0) {
            frameTimer--;
            if (frameTimer <= 0) {
              frameTimer = frameDelay;
              fire();
            }
          }
        }
        else if (sweepStep == 3) {
          frameTimer--;
          if (frameTimer <= 0) {
            // After the wait the boss reappears at point 0, glides to point 1 and rests one tick
            // in IDLE.
            startAnim(1, 4);
            setupMove(1, 0, 20);
            setState(STATE_IDLE, 1);
          }
        }
        updateSprites();
      }
      else if (subState == SUBSTATE_FIRE3) {
        // Saved before updateSprites advances the frame, so fire can tell whether the frame
        // changed this tick.
        lastFrame = sprites[2].data[1];
        if (sprites[2].data[4] == 8 || sprites[2].data[4] == 9 || sprites[2].data[4] == 10) {
          updateSprites();
          fire();
        }
        else {
          updateSprites();
        }
      }
    }
    else if (state == STATE_DEAD && deathSteps > 0) {
      // Steps 9 to 6 spawn shape 9 six ticks apart, 5 to 3 spawn shape 18 four apart, and 2 and 1
      // spawn shape 36. From death to applyState takes 52 ticks: 1 + 4·6 + 3·4 + 3 + 12.
      timer--;
      if (timer <= 0) {
        // Box 34 of the boss sheet, offset from the position plus the sway, bounds each explosion.
        bossSpriteSheet.getFrameInfo(34, frameInfo);
        int x = (fixedX >> 12) + frameInfo[0];
        int y = (fixedY + swayOffset >> 12) + frameInfo[1];
        int width = frameInfo[2];
        int height = frameInfo[3];
        deathSteps--;
        switch (deathSteps) {

          case 6:
          case 7:
          case 8:
          case 9:
            timer = 6;
            game.spawnShape(9, x, y, width, height, timer);
            break;

          case 3:
          case 4:
          case 5:
            timer = 4;
            game.spawnShape(18, x, y, width, height, timer);
            RandomUtil.nextInt(x, x + width);
            RandomUtil.nextInt(y, y + height);
            break;

          case 2:
            timer = 3;
            game.spawnShape(36, x, y, width, height, timer);
            RandomUtil.nextInt(x, x + width);
            RandomUtil.nextInt(y, y + height);
            break;

          case 1:
            pendingState = 0;
            timer = 12;
            game.spawnShape(36, x, y, width, height, timer);
            break;

          case 0:
            applyState(3, pendingState);
            break;

          default:
            break;
        }
      }
    }
  }


  /**
   * Spawns one shot for the current subState; each branch takes its boxes from
   * bossSpriteSheet.matchFrame and skips the shot when that returns null.
   */
  private void fire() {
    if (subState == SUBSTATE_FIRE1) {
      // repeatCount is read before tick increments it, so a volley uses indexes 0, 1 and 2, boxes
      // 51 to 53, and third values 8041, 6433 and 4825.
      int repeatIndex = repeatCount % 3;
      if (bossSpriteSheet.matchFrame(frameInfo, 27, repeatIndex + 51) != null) {
        game.spawnProjectile(24, fixedX + (frameInfo[0] << 12), fixedY
            + (frameInfo[1] << 12), 8041 - repeatIndex * 1608, 24576
            * 12 / 16, 0, 0, enemyDamage[30
            + difficulty]);
      }
    }
    else if (subState == SUBSTATE_FIRE2) {
      if (bossSpriteSheet.matchFrame(frameInfo, 32, 48) != null) {
        game.spawnProjectile(25, fixedX + (frameInfo[0] << 12), fixedY
            + (frameInfo[1] << 12), 19300, 0, 0, 0, enemyDamage[30
            + difficulty]);
      }
    }
    else if (subState == SUBSTATE_FIRE3) {
      // Uses the slope between boxes 49 and 50 of the current frame to project from fixedX down to
      // groundY, clamped to the map. Example: boxes at (10, 20) and (4, 26) give 6 / -6 = -1, so a
      // gap of 8192 puts the shell 8192 left of fixedX.
      int curFrame = sprites[2].data[1];
      if (lastFrame != curFrame) {
        if (bossSpriteSheet.matchFrame(frameInfo, curFrame, 49) != null && bossSpriteSheet.matchFrame(targetInfo, curFrame, 50) != null) {
          int targetY = fixedY + (targetInfo[1] << 12);
          int targetX = fixedX + (groundY - targetY)
              * (frameInfo[0] - targetInfo[0]) / (frameInfo[1] - targetInfo[1]);
          targetX = Math.max(targetX, 0);
          targetX = Math.min(targetX, (game.game.mapWidth - 1) * 12 << 12);
          int groundLevel = game.groundAt(targetX, 0);
          game.spawnProjectile(26, targetX, groundLevel, 0, 0, 0, 0, enemyDamage[36
              + difficulty]);
        }
      }
    }
  }


  /**
   * When advance returns true, the finished animation chains: 1 goes to 2 and 5 to 6, FIRE3's 8 to
   * 10 go to 11, and 3 and 11 end the attack with the rest animation and IDLE for 4 ticks.
   */
  private void updateSprites() {
    for (int i = 0; i < 3; i++) {
      if (sprites[i].advance()) {
        int anim;
        switch (i) {

          case 0:
            anim = sprites[i].data[4];
            if (anim == 1) {
              startAnim(0, 2);
            }
            else if (anim == 3) {
              startAnim(0, 0);
              setState(STATE_IDLE, 4);
            }
            break;

          case 1:
            anim = sprites[i].data[4];
            if (anim == 5) {
              startAnim(1, 6);
            }
            break;

          case 2:
            anim = sprites[i].data[4];
            if (anim == 8 || anim == 9 || anim == 10) {
              startAnim(2, 11);
            }
            else if (anim == 11) {
              startAnim(2, 7);
              setState(STATE_IDLE, 4);
            }
            break;
        }
      }
    }

  }

}
