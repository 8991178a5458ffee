package unnamed;

/**
 * Actor driven by numbered action states, with movement, damage handling and
 * follow-up actions when its health runs out.
 */
public final class Hero extends GameActor {
    /** Create the actor and assign its default animation resource. */
    public Hero() {
        // values[0] of -1 is the same finished mark that resetAction sets.
        super(21, 9, 0);
        this.values[0] = -1;
        this.values[19] = 1;
        objects[1] = world.resources[21];
    }

    /** Switch to a new animation set while restarting the action state. */
    private final void changeAction(int scene, boolean looped) {
        moveTo(scene, looped ? 1 : 0, 0, true);
    }

    /** Switch to the given action state and its animation. */
    public void setAction(int actionId) {
        // values[27] keeps the current action; update, applyDamage and checkTouch branch on it.
        this.values[27] = actionId;
        if (actionId == 0) {
            return;
        } else if (actionId == 1) {
            this.values[26] = 0;
            changeAction(0, true);
        } else if (actionId == 2) {
            this.values[26] = 0;
            changeAction(1, false);
        } else if (actionId == 3) {
            this.values[26] = 1;
            this.values[28] = 0;
            changeAction(2, true);
        } else if (actionId == 4) {
            // Faces left when the x position is at or left of the player's x.
            this.values[26] = (this.values[14] <= world.posX) ? 1 : 0;
            world.countFood();
            world.playSound(19);
            changeAction(3, false);
        } else if (actionId == 5) {
            // values[24] of -1 means no pending effect; it is spawned once and then cleared.
            if (this.values[24] > -1) {
                world.spawnEffect(this.values[14], this.values[15], this.values[24]);
                this.values[24] = -1;
            }
            changeAction(4, false);
        } else if (actionId == 6) {
            changeAction(5, false);
        } else if (actionId == 7) {
            this.values[26] = 0;
            changeAction(6, true);
        } else if (actionId == 8) {
            changeAction(-1, true);
        } else if (actionId == 9) {
            world.spawnShape(9, (this.values[14] >> 12), (this.values[15] >> 12) - 23, (35 * 12 / 16), (35 * 12 / 16), 6);
            changeAction(-1, false);
        } else if (actionId == 10) {
            // Actions 10 to 12 switch to resource 29's animation set before starting.
            objects[1] = world.resources[29];
            changeAction(1, true);
        } else if (actionId == 11) {
            objects[1] = world.resources[29];
            changeAction(2, true);
        } else if (actionId == 12) {
            objects[1] = world.resources[29];
            changeAction(6, true);
        }
    }

    /**
     * Positions are fixed point with 12 fraction bits, so >> 12 gives pixels (0x5000 is 5). The
     * facing picks offset set 0 or 4. Returns a shared array that every call overwrites.
     */
    public final int[] getScreenPosition() {
        getOffsets(position, (this.values[26] == 0) ? 0 : 4);
        position[0] += this.values[14] >> 12;
        position[1] += this.values[15] >> 12;
        return position;
    }

    /** Update movement, action transitions, and timed state changes. */
    public final void update(int elapsed) {
        getScreenPosition();
        // Finishes when x is at or below 0, the right edge is left of the scroll, or the top is at
        // or below pixel 168. With a valid exit and values[0] at 0, only action 7 finishes here.
        if ((this.values[14] <= 0) || (position[0] + position[2] << 12) < world.getScrollX() || (position[1] << 12) >= (168 << 12)) {
            if (world.exitValid && this.values[0] == 0) {
                if (this.values[27] == 7) {
                    resetAction();
                }
            } else {
                resetAction();
            }
        } else if (this.values[20] > 0 && --this.values[20] <= 0) {
            resetAction();
        }
        if (this.values[27] == 3) {
            // 384 units is 3/32 px per update. values[28] tracks travel, positive while going
            // right. Past 12288 units (3 px) it turns back.
            final int velocity = 512 * 12 / 16;
            if (this.values[28] >= 0) {
                this.values[26] = 0;
                this.values[14] += velocity;
                this.values[28] += velocity;
                if (this.values[28] > 16384 * 12 / 16) {
                    this.values[28] = -1;
                }
            } else {
                this.values[26] = 1;
                this.values[14] -= velocity;
                this.values[28] -= velocity;
                if (this.values[28] < -16384 * 12 / 16) {
                    this.values[28] = 0;
                }
            }
            if (RectUtil.intersects(world.bounds, position)) {
                setAction(4);
            }
        } else if (this.values[27] == 7) {
            moveAlong(false, this.values[14], this.values[15], -1, -32768 * 12 / 16, this.values[16], elapsed);
        }
        // When the animation hits an end or loop point, its scene values[4] picks the next action;
        // -1 finishes the actor.
        if (advance()) {
            if (this.values[4] == 1) {
                setAction(3);
            } else if (this.values[4] == 3) {
                setAction(5);
            } else if (this.values[4] == 4) {
                setAction(6);
            } else if (this.values[4] == 5) {
                setAction(7);
            } else if (this.values[4] == -1) {
                resetAction();
            }
        }
    }

    /** Apply damage and run the follow-up action when health runs out. */
    public final void applyDamage(int damage, int slot) {
        world.addScoreValue(slot);
        // Score is added even when the damage does not finish the actor. Health is clamped at 0.
        this.values[22] -= damage;
        if (this.values[22] <= 0) {
            this.values[22] = 0;
            if (this.values[27] == 1) {
                setAction(2);
                if (world.tutorialActive) {
                    world.clearedHints[11] = 1;
                }
            } else if (this.values[27] == 8) {
                setAction(9);
            } else if (this.values[27] == 10) {
                world.spawnSparks((this.values[14] >> 12), (this.values[15] >> 12) - 20, 3, 3);
                resetAction();
            } else if (this.values[27] == 11) {
                world.spawnSparks((this.values[14] >> 12), (this.values[15] >> 12) - 20, 3, 3);
                resetAction();
            } else if (this.values[27] == 12) {
                world.spawnSparks((this.values[14] >> 12), (this.values[15] >> 12) - 40, 3, 3);
                resetAction();
            }
        }
    }

    /** Take damage from the given object when it hits this actor in a damageable state. */
    public final void checkTouch(Vehicle shot, int elapsed) {
        getScreenPosition();
        // Only actions 1, 8, 10, 11 and 12 take damage from touch.
        if ((this.values[27] == 1 || this.values[27] == 8 || this.values[27] == 10 || this.values[27] == 11 || this.values[27] == 12) && shot.tryHit(position, elapsed, false)) {
            applyDamage(shot.getDamage(), 100);
        }
    }

    /** Mark the actor as finished, clearing the stage target if it was active. */
    private void resetAction() {
        // Clears the stage target only if this actor was in an active state.
        if (this.values[0] >= 1) {
            world.targetIndex = -1;
        }
        this.values[0] = -1;
    }
}
