/*
 * Runs the boss side of a character. enterState picks the mode, loads the sprite sheets from game
 * resources and fills energy from a per-difficulty table. applyState then moves between display
 * phases; phase 2 also finishes projectiles still in flight and unfreezes the game. checkTouch
 * tests a projectile against the boss's hit shapes and applies damage and score, drawBoss layers
 * the boss frames and sprites at the scrolled position, and updateBoss forwards ticks. Positions
 * are 12-bit fixed point, so pixel values come from shifting right by 12.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Character extends PlayerStats
{
    public AnimatedSprite sprite;
    public StageTable stageSpriteSheet;
    public StageTable bossSpriteSheet;
    private int heroMode;
    public AnimatedSprite[] sprites;
    public boolean finishing;
    boolean grounded;
    boolean facingRight;
    public int phase;
    int drawMode;
    int tmpX;
    int tmpY;
    int tmpZ;
    protected int energy;
    private int maxEnergy;
    int subState;
    int scoreDisabled;
    int coolDown;
    int spawnDelay;
    int animIndex;
    int attackCount;
    int frameCounter;
    public int fixedX;
    public int fixedY;
    public int stepX;
    public int stepY;
    public int moveSpeed;

    /**
             * Positionne le personnage (coordonnées en virgule fixe 12 bits).
             * 
             * @param x abscisse
             * @param y ordonnée
             */
    final void setFixedPosition(final int x, final int y) {
        // Shifting left by 12 stores pixels as fixed point: x = 5 becomes 20480, and 20480 >> 12
        // gives back 5.
        fixedX = x << 12;
        fixedY = y << 12;
    }

    /**
             * Termine l'animation en cours.
             */
    public final void finishAction() {
        // Only mode 2 starts the fight; any other mode leaves the game as it is.
        if (heroMode == 2) {
            game.startFight();
            // From here on the player's shots are tested against the boss.
            this.game.weaponMode = 1;
        }
    }

    /**
             * Changement de mode du héros.
             * @param newMode -1 = aucun, 2 = boss
             */
    public final void enterState(final int newMode) {
        this.finishing = false;
        this.heroMode = newMode;
        if (this.heroMode != -1) {
            this.sprite = new AnimatedSprite(this.game.resources[33], 0, true);
            this.bossSpriteSheet = this.game.resources[33];
            this.stageSpriteSheet = this.game.resources[29];
            if (heroMode == 2) {
                this.game.init();
            }
            final PlayerStats stats = this.game;
            // Four entries per difficulty, indexed difficulty * 4 + mode: difficulty 1 in mode 2 reads
            // entry 6. The value is shifted left by 8 for fractional precision.
            this.maxEnergy = (stats.bossEnergy[(stats.difficulty << 2) + heroMode] << 8);
            // Every mode other than -1 starts in phase 1 with drawMode 1, so drawBoss paints.
            applyState(1, 1);
        } else {
            // With mode -1 both energies become zero and drawMode 0 makes drawBoss return at once.
            maxEnergy = 0;
            applyState(0, 0);
        }
        // Energy always starts full, equal to the maximum just computed.
        this.energy = maxEnergy;
    }

    /**
             * Défaite du boss.
             */
    protected final void onDefeated() {
        applyState(2, 1);
    }

    /**
             * Changement d'état du héros.
             * @param newPhase état
             * @param newDrawMode mode d'affichage
             */
    protected final void applyState(final int newPhase, final int newDrawMode) {
        this.phase = newPhase;
        // Phases 0 and 1 only store the draw mode; phases 2 and 3 also change game state.
        switch (newPhase) {
            case 0:
                this.drawMode = newDrawMode;
                return;
            case 1:
                this.drawMode = newDrawMode;
                return;
            case 2:
                finishing = true;
                final StageProgress stageProgress = game;
                // Termine les projectiles actifs encore en vol
                for (int i = 0; i < stageProgress.projectileCount; i++) {
                    // Only active projectiles with a nonzero state[29] are finished; the others
                    // are left alone.
                    if (stageProgress.projectiles[i].isActive() && stageProgress.projectiles[i].state[29] != 0) {
                        stageProgress.projectiles[i].finishMove(false, 6, 0, 0, 80);
                    }
                }
                this.game.setFrozen(false);
                this.drawMode = newDrawMode;
                return;
            case 3:
                this.drawMode = newDrawMode;
                // In game phase 1 the key is granted once, and hasKey keeps the sound and message
                // from repeating; in any other phase the game is marked blocked instead.
                if (game.getPhase() == 1) {
                    if (!this.game.hasKey) {
                        this.game.hasKey = true;
                        this.game.playSound(7);
                        this.game.showMessage(TextData.getString(131237), true);
                    }
                } else {
                    this.game.blocked = true;
                }
                return;
        }
    }

    /**
             * Recherche une collision avec les items.
             * 
             * @param item item
             * @param elapsed valeur transmise à finishMove
             * @return true si collision trouvée
             */
    public final boolean checkTouch(final Vehicle item, final int elapsed) {
        // Mode -1 has no boss, so no item can touch it.
        if (heroMode == -1) {
            return false;
        }
        if (heroMode == 2) {
            final GameScreen boss = game;
            final int bossX = boss.fixedX >> 12;
            // The sway offset is added before the shift, so it is in fixed-point units like
            // fixedY.
            final int bossY = boss.fixedY + boss.swayOffset >> 12;
            int damage = item.state[30];
            // The four shapes are tested in this order, and the first hit that deals damage ends
            // the search.
            final int[] hitShapes = {58, 56, 57, 59};
            for (int i = 0; i < hitShapes.length; ++i) {
                // The element box in scratchRect is moved to world space by adding the character
                // position.
                if (boss.bossSpriteSheet.matchFrame(boss.scratchRect, 0, hitShapes[i]) != null) {
                    boss.scratchRect[0] += bossX;
                    boss.scratchRect[1] += bossY;
                    if (RectUtil.intersects(boss.scratchRect, item.getPosition())) {
                        // With state[30] at 10, shape 58 while sprites[0] shows frame 25, 26 or 27
                        // gives 10 * 5 / 2 = 25 damage and 500 score; any other case halves the
                        // damage to 5 and scores 100.
                        int divisor = 1;
                        if (hitShapes[i] == 58 && (((Character)boss).sprites[0].data[1] == 25
                                || ((Character)boss).sprites[0].data[1] == 26
                                || ((Character)boss).sprites[0].data[1] == 27)) {
                            damage = damage * 5 / 2;
                            divisor = 5;
                        } else {
                            damage /= 2;
                        }
                        // The item is finished on every intersection, even when no damage follows.
                        item.finishMove(true, 4, item.state[26] >> 1, item.state[16] >> 1, elapsed);
                        // Les dégâts ne s'appliquent pas si le jeu ou le personnage est protégé
                        boolean damaged;
                        if (!boss.game.invincible && !boss.finishing) {
                            // Items of kind 4 or 6 must also pass applyHit; if it returns false,
                            // the hit deals no damage and gives no score.
                            if (item != null && (item.state[0] == 4 || item.state[0] == 6) && !item.applyHit(63, false)) {
                                damaged = false;
                            } else {
                                if (((Character)boss).heroMode == 2) {
                                    boss.game.takeDamage(damage);
                                }
                                damaged = true;
                            }
                        } else {
                            damaged = false;
                        }
                        if (damaged) {
                            // The score goes up by 100 times the divisor, so the weak-point hit is
                            // worth five times as much.
                            boss.game.addBonusScore(100 * divisor, item.state[0]);
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
             * Dessin des personnages du jeu.
             * 
             * @param g objet de dessin
             */
    public final void drawBoss(final Graphics g) {
        if (drawMode == 0) {
            return;
        }
        if (heroMode == 2) {
            final GameScreen boss = game;
            // The scroll is subtracted after each value is shifted, which gives the screen x in
            // pixels.
            final int bossX = (boss.fixedX >> 12) - (boss.game.getScrollX() >> 12);
            final int bossY = boss.fixedY + boss.swayOffset >> 12;
            // frameCounter % 4 cycles through frames 5 to 8 and 1 to 4, one step per counter
            // value.
            boss.bossSpriteSheet.paintFrame(g, 5 + ((Character)boss).frameCounter % 4, -1, bossX, bossY, 0);
            boss.bossSpriteSheet.paintFrame(g, 1 + ((Character)boss).frameCounter % 4, -1, bossX, bossY, 0);
            boss.scratchRect = boss.bossSpriteSheet.getFrameInfo(34, boss.scratchRect);
            // The facing picks frame 35 when facing right and 34 otherwise.
            boss.bossSpriteSheet.paintFrame(g, 34 + (boss.facingRight ? 1 : 0), -1, bossX, bossY, 0);
            boss.bossSpriteSheet.paintFrame(g, 33, -1, bossX, bossY, 0);
            ((Character)boss).sprites[0].paint(g, bossX, bossY, 0);
            ((Character)boss).sprites[1].paint(g, bossX, bossY, 0);
            ((Character)boss).sprites[2].paint(g, bossX, bossY, 0);
            // The overlay appears only in subState 2 while sprites[2].data[4] is 8, 9 or 10. It
            // sits at the shape-49 offset of sprites[2]'s current frame and alternates frames 36
            // and 37 as frameCounter changes.
            if (boss.subState == 2 && (((Character)boss).sprites[2].data[4] == 8
                    || ((Character)boss).sprites[2].data[4] == 9
                    || ((Character)boss).sprites[2].data[4] == 10)) {
                final int frame = ((Character)boss).sprites[2].data[1];
                if (boss.bossSpriteSheet.matchFrame(boss.scratchRect, frame, 49) != null) {
                    boss.bossSpriteSheet.paintFrame(g, 36 + (((Character)boss).frameCounter & 0x1), -1,
                            bossX + boss.scratchRect[0], bossY + boss.scratchRect[1], 0);
                }
            }
            return;
        }
    }

    /**
             * Tick de mise à jour du personnage.
             */
    public final void updateBoss(final int dt) {
        if (heroMode == -1) {
            return;
        }
        if (heroMode == 2) {
            // Only mode 2 forwards the tick to the game; other modes do nothing.
            game.tick(dt);
            return;
        }
    }

      public final int getMaxEnergy() {
        return maxEnergy;
    }
      public final int getCurrentEnergy() {
        return energy;
    }
      public final int getEnergyRatio() {
        // Scales energy to eighths: with a maximum of 2560 and energy at 1280, 10240 / 2560 gives
        // 4, and full energy gives 8. maxEnergy must be nonzero, which needs enterState with a
        // mode other than -1 and a nonzero table entry.
        return (getCurrentEnergy() << 3) / getMaxEnergy();
    }
    
}
