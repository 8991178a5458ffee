/*
 * Runs one monster's per-tick behaviour through numbered slots of the shared vars array.
 * updateState reacts once to the state code in vars[68]. updateAi runs every tick and picks a
 * movement step in state 6. chooseAttack aims an attack, and takeDamage spends health. vars[62]
 * acts as a latch: state 9 sets it, and states 2, 3, 6 and 7 clear it. vars[70] is a countdown
 * that state 4 loads from the table; while it runs, updateAi does nothing else.
 */
package unnamed;

/**
 * vars[55] at 1 stops both updateAi and beginFall. vars[62] at 1 forces action 3 in chooseAttack
 * and repeats move -1 each AI tick.
 */
public final class PlayerController extends Monster {

    /**
     * Starts with vars[24] cleared and move 3 requested, the same request state 1 makes in
     * updateState while vars[62] is 0.
     */
    protected PlayerController() {
        super(5, 0, 0);
        vars[24] = 0;
        this.requestMove(3, 1, 0);
    }

    protected final void updateState() {
        // State codes not listed here, such as 5 or 8, do nothing; case 7 is last, so it needs no
        // break.
        switch (this.vars[68]) {

            case 1:
                if (this.vars[62] == 0) {
                    this.setFacing(this.vars[29]);
                    this.requestMove(3, 1, 0);
                }
                break;
            case 9:
                this.vars[62] = 1;
                this.requestMove(-1, 1, 0);
                break;
            case 3:
                // A positive vars[72] becomes the negated value of vars[41], which startJump
                // copies. vars[72] is then pinned to 1. Example: vars[72] = 5 first gives
                // toFixed(-5); a later entry into state 3 gives toFixed(-1), unless vars[72] is
                // changed elsewhere.
                if (this.vars[72] > 0) {
                    this.vars[41] = GameObject.toFixed(-this.vars[72]);
                }
                this.vars[72] = 1;
                this.vars[62] = 0;
                this.updateFacing(this.vars[71]);
                this.jump();
                break;
            case 2:
                this.vars[62] = 0;
                break;
            case 4:
                // Loads the countdown that updateAi decrements. When it reaches zero in state 4,
                // updateAi calls activate(0).
                this.vars[70] = this.getTableValue(this.vars[75], 1);
                break;
            case 6:
                this.vars[62] = 0;
                this.vars[50] = this.vars[74];
                this.requestMove(0, 1, 0);
                break;
            case 7:
                this.vars[62] = 0;
                this.resetState();
                // Shifting right by 12 undoes the << 12 scaling applied to coordinates elsewhere,
                // as in chooseAttack, before spawning dust at the actor's position.
                GameActor.world.spawnDustAt(this.vars[14] >> 12, this.vars[15] >> 12, 9);
                this.loadFrames(false, Walker.frameTable[1], 3);
        }
    }

    protected final void startJump() {
        // vars[41] was last written by state 3 of updateState, so vars[16] and vars[17] both start
        // from that value.
        this.vars[17] = this.vars[16] = this.vars[41];
        this.requestMove(1, 0, 0);
    }

    protected final void beginFall() {
        if (this.vars[55] != 1) {
            this.requestMove(2, 0, 0);
        }
    }

    protected final void takeDamage(int amount) {
        // Health is not clamped and may go below zero. Repeated hits after death run the death
        // steps again.
        this.vars[18] -= amount;
        // Death steps run once health is zero or below; setting vars[55] to 1 then stops updateAi
        // and beginFall.
        if (this.vars[18] <= 0) {
            this.resetState();
            GameActor.world.spawnDustAt(this.vars[14] >> 12, this.vars[15] >> 12, 9);
            this.vars[57] = 1;
            this.requestMove(10, 0, 0);
            int roll = RandomUtil.nextInt(0, 1);
            // The sound index is 14 plus the roll.
            GameActor.world.playSound(14 + roll);
            this.vars[55] = 1;
            this.vars[19] = 1;
        }
    }

    /**
     * Action 0 aims by angle toward the player, and actions 1 to 4 use fixed angles. Any other
     * action value keeps command 0 and the previous vars[45], so move 0 is still requested with
     * the old angle. aimAttack runs in every case, even when no move is requested.
     */
    protected final void chooseAttack(int action) {
        int command = 0;
        if (this.vars[62] == 1) {
            action = 3;
        }
        if (action == 0) {
            // matchFrame writes shape 34's record into the shared scratchRect array. If the part has no
            // such record, scratchRect keeps its previous contents.
            this.getModel().matchFrame(GameActor.world.scratchRect, this.vars[1], 34);
            // The second argument is the y value (index 1) of the matched record, scaled by 4096
            // with << 12.
            this.vars[45] = this.angleToPlayer(0, GameActor.world.scratchRect[1] << 12);
            // The bands are each about 3217 wide, starting at 1608. Values below 1608 or at 24125
            // and above fall to the final else. Example: vars[45] = 10000 lies in [8041, 11258),
            // giving facing 0 and command 9.
            if (this.vars[45] >= 1608 && this.vars[45] < 4825) {
                this.setFacing(1);
                command = 9;
            } else if (this.vars[45] >= 4825 && this.vars[45] < 8041) {
                this.setFacing(0);
                command = 10;
            } else if (this.vars[45] >= 8041 && this.vars[45] < 11258) {
                this.setFacing(0);
                command = 9;
            } else if (this.vars[45] >= 11258 && this.vars[45] < 14475) {
                this.setFacing(0);
                command = 6;
            } else if (this.vars[45] >= 14475 && this.vars[45] < 17692) {
                this.setFacing(0);
                command = 7;
            } else if (this.vars[45] >= 17692 && this.vars[45] < 20908) {
                this.setFacing(0);
                command = 8;
            } else if (this.vars[45] >= 20908 && this.vars[45] < 24125) {
                this.setFacing(1);
                command = 7;
            } else {
                this.setFacing(1);
                command = 6;
            }
        } else if (action == 1) {
            this.vars[45] = 6433;
            this.setFacing(0);
            command = 10;
        } else if (action == 2) {
            this.vars[45] = 0;
            // When vars[29] is 0 the angle is 12867, otherwise 0, and facing follows vars[29].
            // Action 3 below uses the same rule.
            if (this.vars[29] == 0) {
                this.vars[45] = 12867;
            }
            this.setFacing(this.vars[29]);
            command = 6;
        } else if (action == 4) {
            this.vars[45] = 19300;
            this.setFacing(0);
            command = 8;
        } else if (action == 3) {
            this.vars[45] = 0;
            if (this.vars[29] == 0) {
                this.vars[45] = 12867;
            }
            this.setFacing(this.vars[29]);
            command = -1;
        }
        // Only action 3, or the forced case with vars[62] set, leaves command at -1 and skips the
        // move request.
        if (command >= 0) {
            this.requestMove(command, 0, 1);
        }
        this.aimAttack(10, this.vars[45], 24576, 35);
    }

    /**
     * Always returns 0, and flags stays local to one call. The checks run in this order: death
     * flag, vars[63], the vars[70] countdown, then flag building, tickFrame and the state-specific
     * work.
     */
    protected final int updateAi(int tileType, int dt) {
        int flags = 0;
        if (this.vars[55] == 1) {
            return 0;
        }
        if (this.vars[63] == 1) {
            return 0;
        } else if (this.vars[70] > 0) {
            this.vars[70]--;
            if (this.vars[70] <= 0 && this.vars[68] == 4) {
                this.activate(0);
            } else if (this.vars[62] == 0) {
                this.requestMove(3, 1, 0);
            }
            return 0;
        } else {
            // Flags are built only when vars[61] is 0. At most one of bits 64, 4 and 32 is set
            // here, tested in that order; state 6 may add bit 2 afterwards.
            if (this.vars[61] == 0) {
                if (this.vars[43] == 0 || this.vars[43] == 1) {
                    flags |= 64;
                } else if (tileType == 10) {
                    flags |= 4;
                } else if (tileType == 13 && GameActor.world.targetIndex >= 0) {
                    if (this.vars[34] == this.vars[29]) {
                        flags |= 32;
                    }
                }
            }

            // A true result from tickFrame ends this tick before any state work.
            if (this.tickFrame(this.vars[61] == 0, this.vars[0] != 5, dt)) {
                return 0;
            }

            if (this.vars[68] == 1) {
                if (this.vars[62] == 0) {
                    this.setFacing(this.vars[29]);
                    this.requestMove(3, 1, 0);
                }
            } else if (this.vars[68] == 2) {
                // Integer arithmetic runs left to right, so the product is multiplied by 12 and
                // then divided by 16, which is three quarters truncated toward zero. Example: a
                // product of 100 gives 1200 / 16 = 75. The same scaling turns the constants below
                // into 60, 21, 6 and 3.
                this.vars[28] = FixedMath.cosValue(this.vars[71]) * this.vars[74] * 12 / 16;
                this.vars[16] -= FixedMath.sinValue(this.vars[71]) * this.vars[74] * 12 / 16;
                this.updateFacing(this.vars[71]);
                this.requestMove(0, 1, 0);
            } else if (this.vars[68] == 3) {
                this.vars[28] = FixedMath.cosValue(this.vars[71]) * this.vars[74] * 12 / 16;
            } else if (this.vars[68] == 6) {
                // Bit 2 is added only when vars[35] is 0, vars[31] is at most 60 and vars[61] is
                // 0.
                if (this.vars[35] == 0 && this.vars[31] <= 80 * 12 / 16) {
                    if (this.vars[61] == 0) {
                        flags |= 2;
                    }
                }
                // picks at most one step per tick
                decide:
                if (this.vars[38] <= 0 && this.vars[61] == 0) {
                    if ((flags & 2) != 0 && Walker.rollChance(4)) {
                        // This branch is an else-if, so it excludes every other choice in the
                        // block. vars[35] = 32 also blocks bit 2 on later ticks until vars[35]
                        // returns to 0.
                        this.vars[35] = 32;

                        this.recordStep(1, 0);
                        this.activate(2);
                    } else {
                        // If vars[37] is 2, or the roll fails, no jump is made. Control then falls
                        // through to the vars[43] checks below instead of leaving the block.
                        if ((flags & 32) != 0 && this.vars[37] != 2) {
                            if (Walker.rollChance(5)) {
                                this.jump();
                                this.setFacing(this.vars[29]);
                                this.vars[40] = 4 * 12 / 16;
                                if (this.vars[29] == 1) {
                                    this.vars[51] = 0;
                                } else {
                                    this.vars[51] = 12867;
                                }
                                this.recordStep(2, 0);
                                break decide;
                            }
                        } else if ((flags & 4) != 0 && this.vars[37] != 2) {
                            // Needs vars[33] at 0 and vars[39] exceeding vars[32] by at least 2.
                            if (this.vars[33] == 0 && this.vars[39] - this.vars[32] >= 2) {
                                if (Walker.rollChance(5)) {
                                    this.jump();
                                    this.setFacing(this.vars[29]);
                                    // When vars[31] is at most 21, the angle is 6433 and vars[40]
                                    // is 0. Otherwise the angle depends on vars[29], and vars[40]
                                    // is 3.
                                    if (this.vars[31] <= 28 * 12 / 16) {
                                        this.vars[51] = 6433;
                                        this.vars[40] = 0;
                                    } else {
                                        if (this.vars[29] == 1) {
                                            this.vars[51] = 0;
                                            this.vars[40] = 4 * 12 / 16;
                                        } else {
                                            this.vars[51] = 12867;
                                            this.vars[40] = 4 * 12 / 16;
                                        }
                                    }
                                    this.recordStep(2, 0);
                                    break decide;
                                }
                            }
                        } else if ((flags & 64) != 0 && Walker.rollChance(8)) {
                            this.jump();
                            this.vars[40] = 4 * 12 / 16;
                            this.vars[51] = 0;
                            if (this.vars[43] == 0) {
                                this.vars[51] = 12867;
                            }
                            this.recordStep(2, 0);
                            break decide;
                        }
                        // vars[43] = -1 selects the chance argument: 4 when vars[44] is 1,
                        // otherwise 9 when vars[31] is at least 60, otherwise 7.
                        if (this.vars[43] == -1) {
                            int chance = 7;
                            if (this.vars[44] == 1) {
                                chance = 4;
                            } else if (this.vars[31] >= 80 * 12 / 16) {
                                chance = 9;
                            }

                            if (Walker.rollChance(chance)) {
                                // When vars[31] is at most 6, step 5 or step 6 is recorded with
                                // 12. Otherwise step 4 is recorded with 4.
                                if (this.vars[31] <= 8 * 12 / 16) {
                                    if (Walker.rollChance(5)) {
                                        this.recordStep(5, 12);
                                    } else {
                                        this.setFacing(this.vars[29]);
                                        this.vars[51] = 0;
                                        if (this.vars[29] == 0) {
                                            this.vars[51] = 12867;
                                        }
                                        this.recordStep(6, 12);
                                    }
                                } else {
                                    this.recordStep(4, 4);
                                }
                                break decide;
                            }
                        }
                        // This is the fallback when no earlier choice broke out of the block. It
                        // records step 5 with a random 6 to 18 when vars[43] is 2 or more;
                        // otherwise it records step 5 with 6, or step 7 with 3.
                        if (this.vars[43] >= 2) {
                            this.recordStep(5, RandomUtil.nextInt(6, 18));
                        } else if (Walker.rollChance(3)) {
                            this.recordStep(5, 6);
                        } else {
                            this.recordStep(7, 3);
                        }
                    }
                }
                // vars[36] selects the motion applied this tick, whether or not a step was
                // recorded above. Step 4 faces vars[29], step 5 flips facing and swaps the two
                // angles, step 6 keeps vars[51], step 7 reissues move 3, and step 2 sets only
                // vars[28] from vars[40].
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
            }
            // While the latch is set, move -1 is requested again on every tick that reaches this
            // point.
            if (this.vars[62] == 1) {
                this.requestMove(-1, 1, 0);
            }
            return 0;
        }
    }
}
