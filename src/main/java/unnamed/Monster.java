/*
 * Runs one monster's behaviour through the integer slots in vars. runAi is the per-tick brain and
 * always returns 0. It handles, in order: the dead state, a contact attack, a countdown, and then
 * the state in vars[68], where state 6 picks its next action by distance checks and chance rolls.
 * onNextFrame sets the next move or timer for the current state. The other overrides respond to
 * falls, damage, jumps, attacks and commands. Many of them pick a different move number for
 * variant vars[87] 1. The flags they set (vars[55], vars[63], vars[70], vars[81]) decide which
 * branch later runAi calls take.
 */
package unnamed;

/**
 * State lives in vars. vars[68] selects the branch in runAi and onNextFrame, and vars[87]
 * selects variant moves.
 */
public class Monster extends Walker {

    /**
     * Delegates with id, x and y all 0.
     */
    protected Monster() {
        this(0, 0, 0);
    }

    /**
     * Starts as variant 0 with vars[24] cleared, and requests move 3.
     */
    protected Monster(int id, int x, int y) {
        super(id, 1, 0);
        this.vars[87] = 0;
        this.vars[24] = 0;
        this.requestMove(3, 1, 0);
    }

    protected final int runAi(int tileType, int elapsed) {
        // Bits gathered this tick: 64 when vars[43] is 0 or 1; 4 on tile type 10; 32 on tile type
        // 13 with a world target and vars[34] equal to vars[29]; 1 and 2 from the distance checks
        // of state 6.
        int aiFlags = 0;
        if (this.vars[55] == 1) {
            // vars[57] comes from loseHealth, and its speed is mirrored when vars[48] is 1.
            if (this.vars[57] == 1) {
                this.vars[28] = 16384 * 12 / 16;
                if (this.vars[48] == 1) {
                    this.vars[28] = -this.vars[28];
                }
            }

            return 0;
        }

        if (this.vars[63] == 1) {
            // Contact is checked only when vars[87] is 0 or 1. Other variants aim attack 18 once,
            // latched by vars[81] until onCommand clears it.
            if (this.vars[87] <= 1) {
                int shape = this.vars[1];
                // If the current frame has box 59 for shape vars[1], the box is shifted by this
                // actor and tested against the world bounds. An overlap costs enemyDamage[0].
                if (this.getModel().matchFrame(GameActor.position, shape, 59) != null) {
                    this.addOffset(GameActor.position);
                    if (RectUtil.intersects(GameActor.world.bounds, GameActor.position)) {
                        GameActor.world.takeHit(GameActor.world.enemyDamage[0]);
                    }
                }
            } else if (this.vars[4] == -1 && this.vars[81] == 0) {
                this.vars[81] = 1;
                this.aimAttack(18, 0, 0, 60);
            }

            return 0;
        }

        if (this.vars[70] > 0) {
            // This countdown is started by onNextFrame case 4. When it reaches 0 in state 4, it
            // calls activate(9) when vars[87] is 2 and activate(8) otherwise.
            --this.vars[70];
            if (this.vars[68] == 10) {
                this.setFacing(this.vars[29]);
            }

            if (this.vars[70] <= 0 && this.vars[68] == 4) {
                if (this.vars[87] == 2) {
                    this.activate(9);
                } else {
                    this.activate(8);
                }
            } else if (this.vars[62] == 0) {
                this.requestMove(3, 1, 0);
            } else {
                this.requestMove(7, 1, 0);
            }

            return 0;
        }

        // State 5 waits until the animation is done; every other state runs on each call.
        if (this.vars[68] != 5 || this.isDone()) {
            // Bits 64, 4 and 32 are gathered only while vars[61] is 0, and they are tried in that
            // order.
            if (this.vars[61] == 0) {
                if (this.vars[43] == 0 || this.vars[43] == 1) {
                    aiFlags |= 64;
                } else if (tileType == 10) {
                    aiFlags |= 4;
                } else if (tileType == 13 && GameActor.world.targetIndex >= 0
                        && this.vars[34] == this.vars[29]) {
                    aiFlags |= 32;
                }
            }

            // Only when vars[61] is 0 is tickFrame told to advance with its first flag set.
            this.tickFrame(this.vars[61] == 0, false, elapsed);
            if (this.vars[68] == 1) {
                if (this.vars[62] == 0) {
                    this.setFacing(this.vars[29]);
                    this.requestMove(3, 1, 0);
                }
            } else if (this.vars[68] == 2) {
                // Multiplying before the division keeps the fraction until the end. Example: if
                // cosValue gave 100 and vars[74] were 8, vars[28] becomes 100 * 8 * 12 / 16 = 600.
                this.vars[28] = FixedMath.cosValue(this.vars[71]) * this.vars[74] * 12 / 16;
                this.vars[16] -= FixedMath.sinValue(this.vars[71]) * this.vars[74] * 12 / 16;
                if (this.vars[62] == 0) {
                    this.requestMove(0, 1, 0);
                } else {
                    this.requestMove(8, 1, 0);
                }
            } else if (this.vars[68] == 3) {
                this.vars[28] = FixedMath.cosValue(this.vars[71]) * this.vars[74] * 12 / 16;
            } else if (this.vars[68] == 6) {
                // Bits 1 and 2 are gathered only while vars[35] is 0. Setting vars[35] when an
                // attack starts keeps them off on later ticks.
                if (this.vars[35] == 0) {
                    if (this.vars[87] == 3) {
                        // Variant 3 attacks within 60 * 12 / 16 = 45. The others need to be within
                        // 30 with a vars[39] to vars[32] gap of at most 4, and they charge within
                        // 60 or whenever vars[44] is 1.
                        if (this.vars[31] <= 60 * 12 / 16 && this.vars[61] == 0 && this.vars[62] == 0) {
                            aiFlags |= 1;
                        }
                    } else {
                        if (this.vars[31] <= 40 * 12 / 16
                                && Math.abs(this.vars[39] - this.vars[32]) <= 4
                                && this.vars[61] == 0
                                && this.vars[62] == 0) {
                            aiFlags |= 1;
                        }

                        if (this.vars[31] <= 80 * 12 / 16 || this.vars[44] == 1) {
                            if (this.vars[61] == 0) {
                                aiFlags |= 2;
                            }
                        }
                    }
                }

                // The labelled block takes the first option whose roll passes and leaves it with
                // break. The order is: attack (bit 1), charge (bit 2), jump toward target (bit 32,
                // else bit 4, else bit 64), the vars[43] == -1 moves, and then a fallback step.
                if (this.vars[38] <= 0) {
                    decide:
                    {
                        if (this.vars[61] == 0) {
                            if ((aiFlags & 1) != 0 && rollChance(8)) {
                                this.setFacing(this.vars[29]);
                                // Variant 3 holds off further attacks for 80 and activates 16. The
                                // others hold off for 16 and request move 4. Either way vars[63]
                                // sends the next runAi into the contact branch.
                                if (this.vars[87] == 3) {
                                    this.vars[35] = 80;
                                    this.activate(16);
                                } else {
                                    this.vars[35] = 16;
                                    this.requestMove(4, 0, 1);
                                }

                                this.recordStep(0, 0);
                                this.vars[63] = 1;
                                break decide;
                            }

                            if ((aiFlags & 2) != 0) {
                                byte aiChance;
                                // A set vars[44] raises the chance argument from 4 to 6.
                                if (this.vars[44] == 1) {
                                    aiChance = 6;
                                } else {
                                    aiChance = 4;
                                }

                                if (rollChance(aiChance)) {
                                    this.setFacing(this.vars[29]);
                                    this.vars[35] = 32;
                                    this.activate(8);
                                    this.recordStep(1, 0);
                                    break decide;
                                }
                            }

                            // These jump tests are chained with else, so if bit 32 is set and its
                            // roll fails, bits 4 and 64 are not tried this tick.
                            if ((aiFlags & 32) != 0 && this.vars[37] != 2) {
                                if (rollChance(5)) {
                                    this.jump();
                                    this.setFacing(this.vars[29]);
                                    // vars[51] becomes 0 when vars[29] is 1 and 12867 otherwise,
                                    // with vars[40] at 4 * 12 / 16 = 3.
                                    if (this.vars[29] == 1) {
                                        this.vars[51] = 0;
                                        this.vars[40] = 4 * 12 / 16;
                                    } else {
                                        this.vars[51] = 12867;
                                        this.vars[40] = 4 * 12 / 16;
                                    }

                                    this.recordStep(2, 0);
                                    break decide;
                                }
                            } else if ((aiFlags & 4) != 0 && this.vars[37] != 2) {
                                // This needs vars[33] at 0 and vars[39] at least 2 above vars[32].
                                // Within 28 * 12 / 16 = 21 the jump uses angle 6433 with vars[40]
                                // at 0.
                                if (this.vars[33] == 0 && this.vars[39] - this.vars[32] >= 2 && rollChance(5)) {
                                    this.jump();
                                    this.setFacing(this.vars[29]);
                                    if (this.vars[31] <= 28 * 12 / 16) {
                                        this.vars[51] = 6433;
                                        this.vars[40] = 0;
                                    } else if (this.vars[29] == 1) {
                                        this.vars[51] = 0;
                                        this.vars[40] = 4 * 12 / 16;
                                    } else {
                                        this.vars[51] = 12867;
                                        this.vars[40] = 4 * 12 / 16;
                                    }

                                    this.recordStep(2, 0);
                                    break decide;
                                }
                            } else if ((aiFlags & 64) != 0 && rollChance(8)) {
                                // The bit 64 jump turns vars[51] to 12867 only when vars[43] is 0.
                                this.jump();
                                this.vars[40] = 4 * 12 / 16;
                                this.vars[51] = 0;
                                if (this.vars[43] == 0) {
                                    this.vars[51] = 12867;
                                }

                                this.recordStep(2, 0);
                                break decide;
                            }

                            // The chance argument is 4 when vars[44] is set, 9 from distance 60
                            // on, and 7 otherwise. Within 6 the monster either takes step 5 for 12
                            // or faces vars[29] and takes step 6 for 12; farther away it takes
                            // step 4 for 4.
                            if (this.vars[43] == -1) {
                                byte aiChance;
                                if (this.vars[44] == 1) {
                                    aiChance = 4;
                                } else if (this.vars[31] >= 80 * 12 / 16) {
                                    aiChance = 9;
                                } else {
                                    aiChance = 7;
                                }

                                if (rollChance(aiChance)) {
                                    if (this.vars[31] <= 8 * 12 / 16) {
                                        if (rollChance(5)) {
                                            this.recordStep(5, 12);
                                        } else {
                                            this.vars[51] = 0;
                                            this.setFacing(this.vars[29]);
                                            if (this.vars[29] == 0) {
                                                this.vars[51] = 12867;
                                            }

                                            this.recordStep(6, 12);
                                        }
                                        break decide;
                                    }

                                    this.recordStep(4, 4);
                                    break decide;
                                }
                            }

                            // Fallback: when vars[43] is 2 or more, step 5 for a RandomUtil value
                            // from 6 to 18. Otherwise step 5 for 6 if rollChance(3) passes, else
                            // step 7 for 3.
                            if (this.vars[43] >= 2) {
                                this.recordStep(5, RandomUtil.nextInt(6, 18));
                            } else if (rollChance(3)) {
                                this.recordStep(5, 6);
                            } else {
                                this.recordStep(7, 3);
                            }
                        }
                    }
                }

                // Motion by vars[36]: 4 faces vars[29] with angle 0 for 1 and 12867 for 0; 5 turns
                // the other way with those angles swapped; 6 keeps vars[51]; 7 walks; 2 sets only
                // the horizontal speed from vars[40].
                if (this.vars[36] == 4) {
                    this.vars[51] = 0;
                    this.setFacing(this.vars[29]);
                    if (this.vars[29] == 0) {
                        this.vars[51] = 12867;
                    }

                    this.vars[28] = FixedMath.cosValue(this.vars[51]) * this.vars[50] * 12 / 16;
                    this.vars[16] -= FixedMath.sinValue(this.vars[51]) * this.vars[50] * 12 / 16;
                    this.requestMove(0, 1, 0);
                } else if (this.vars[36] == 5) {
                    this.vars[51] = 12867;
                    this.setFacing(this.vars[29] ^ 1);
                    if (this.vars[29] == 0) {
                        this.vars[51] = 0;
                    }

                    this.vars[28] = FixedMath.cosValue(this.vars[51]) * this.vars[50] * 12 / 16;
                    this.vars[16] -= FixedMath.sinValue(this.vars[51]) * this.vars[50] * 12 / 16;
                    this.requestMove(0, 1, 0);
                } else if (this.vars[36] == 6) {
                    this.vars[28] = FixedMath.cosValue(this.vars[51]) * this.vars[50] * 12 / 16;
                    this.vars[16] -= FixedMath.sinValue(this.vars[51]) * this.vars[50] * 12 / 16;
                    this.requestMove(0, 1, 0);
                } else if (this.vars[36] == 7) {
                    if (this.vars[62] == 0) {
                        this.setFacing(this.vars[29]);
                        this.requestMove(3, 1, 0);
                    }
                } else if (this.vars[36] == 2) {
                    this.vars[28] = FixedMath.cosValue(this.vars[51]) * this.vars[40] * 12 / 16;
                }
            } else if (this.vars[68] == 7) {
                // Any vars[43] outside 0 to 3 keeps the previous vars[51] and vars[48].
                if (this.vars[43] == 0 || this.vars[43] == 2) {
                    this.vars[51] = 0;
                    this.vars[48] = 1;
                } else if (this.vars[43] == 1 || this.vars[43] == 3) {
                    this.vars[51] = 12867;
                    this.vars[48] = 0;
                }

                this.vars[28] = FixedMath.cosValue(this.vars[51]) * this.vars[50] * 12 / 16;
                this.vars[16] -= FixedMath.sinValue(this.vars[51]) * this.vars[50] * 12 / 16;
                this.requestMove(12, 1, 0);
            }

            return 0;
        } else {
            return 0;
        }
    }

    protected final void onNextFrame() {
        // States without a case here (0, 8 and any above 11) do nothing. Whether a case breaks or
        // returns makes no difference, since nothing follows the switch.
        switch (this.vars[68]) {
            case 1:
                if (this.vars[62] == 0) {
                    this.setFacing(this.vars[29]);
                    this.requestMove(3, 1, 0);
                } else {
                    this.requestMove(7, 1, 0);
                }
                break;
            case 2:
                if (this.vars[62] == 0) {
                    this.updateFacing(this.vars[71]);
                }
                break;
            case 3:
                // Example: with vars[72] at 3, vars[41] gets toFixed(-3); vars[72] is then 1, so
                // later entries use toFixed(-1).
                if (this.vars[72] > 0) {
                    this.vars[41] = GameObject.toFixed(-this.vars[72]);
                }

                this.vars[72] = 1;
                this.vars[62] = 0;
                this.updateFacing(this.vars[71]);
                this.jump();
                return;
            case 4:
                // Starts the countdown that runAi decrements.
                this.vars[70] = this.getTableValue(this.vars[75], 1);
                return;
            case 5:
                this.vars[62] = 0;
                this.setFacing(this.vars[29]);
                this.requestMove(11, 0, 0);
                GameActor.world.playSound(18);
                return;
            case 6:
                this.vars[62] = 0;
                this.vars[50] = this.vars[74];
                this.requestMove(0, 1, 0);
                return;
            case 7:
                // Runs only on entering state 7 from another state. It resets the variant to 0 and
                // sets the angle from vars[48] the same way runAi's state 7 does.
                if (this.vars[69] != this.vars[68]) {
                    this.vars[87] = 0;
                    this.vars[62] = 0;
                    this.vars[50] = this.vars[74];
                    this.setFacing(this.vars[29] ^ 1);
                    this.vars[51] = 0;
                    if (this.vars[48] == 0) {
                        this.vars[51] = 12867;
                    }

                    this.requestMove(12, 1, 0);
                }
                break;
            case 9:
                // Each entry into state 9 toggles vars[62], switching between move 7 and move 3.
                if (this.vars[62] == 0) {
                    this.vars[62] = 1;
                    this.requestMove(7, 1, 0);
                } else {
                    this.vars[62] = 0;
                    this.requestMove(3, 1, 0);
                }
                break;
            case 10:
                if (this.vars[62] == 0) {
                    this.updateFacing(this.vars[71]);
                    this.requestMove(3, 1, 0);
                } else {
                    this.requestMove(7, 1, 0);
                }
                break;
            case 11:
                this.requestMove(5, 1, 0);
        }
    }

    /**
     * Clears vars[62] before the fall. Variant 1 uses move 15 and the others use move 2.
     */
    protected final void startFall() {
        // Ignored once loseHealth has set vars[55].
        if (this.vars[55] != 1) {
            this.vars[62] = 0;
            if (this.vars[87] == 1) {
                this.requestMove(15, 0, 0);
            } else {
                this.requestMove(2, 0, 0);
            }
        }
    }

    /**
     * Reaching zero sets vars[55], which stops runAi and startFall. vars[57] makes runAi
     * hold vars[28] at 12288.
     */
    protected final void loseHealth(int damage) {
        this.vars[18] -= damage;
        if (this.vars[18] <= 0) {
            this.vars[57] = 1;
            this.requestMove(10, 0, 0);
            // Plays sound 14 plus a RandomUtil value from 0 to 1. vars[19] is also set along with
            // vars[55].
            int sfxId = RandomUtil.nextInt(0, 1);
            GameActor.world.playSound(14 + sfxId);
            this.vars[55] = 1;
            this.vars[19] = 1;
        }
    }

    /**
     * Variant 1 uses move 14 and the others use move 1.
     */
    protected final void setJumpSpeed() {
        // vars[41] is set in onNextFrame case 3.
        this.vars[17] = this.vars[16] = this.vars[41];
        if (this.vars[87] == 1) {
            this.requestMove(14, 0, 0);
        } else {
            this.requestMove(1, 0, 0);
        }
    }

    protected final void startAttack() {
        // vars[63] makes runAi take the contact branch on later calls.
        if (this.vars[87] == 1) {
            this.requestMove(13, 0, 1);
            this.vars[63] = 1;
        } else {
            // Non-zero variants other than 1 reuse the move number stored in vars[67].
            this.requestMove(this.vars[67], 1, 0);
        }
    }

    protected final void onCommand(int commandId) {
        // Ids 8 and 9 store an angle in vars[45] before aimAttack. Any other id clears the
        // vars[81] latch and requests move -1.
        if (commandId == 8) {
            // Move 9 when vars[62] is 1, otherwise move 6. The angle is 8041, or 4825 when
            // vars[48] is 1.
            if (this.vars[62] == 1) {
                this.requestMove(9, 0, 0);
            } else {
                this.requestMove(6, 0, 0);
            }

            this.vars[45] = 8041;
            if (this.vars[48] == 1) {
                this.vars[45] = 4825;
            }

            this.aimAttack(11, this.vars[45], 40960, 58);
        } else if (commandId == 9) {
            if (this.vars[62] == 1) {
                this.requestMove(9, 0, 0);
            } else {
                this.requestMove(6, 0, 0);
            }

            // The angle is 0 when vars[29] is 1 and 12867 otherwise, and it is fired as attack 9
            // with 32768 and 58.
            this.vars[45] = 12867;
            if (this.vars[29] == 1) {
                this.vars[45] = 0;
            }

            this.aimAttack(9, this.vars[45], 32768, 58);
        } else {
            this.vars[81] = 0;
            this.requestMove(-1, 0, 1);
        }
    }
}
