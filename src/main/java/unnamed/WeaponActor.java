/*
 * A pickup actor that falls under gravity, is collected when its box meets the world's bounds, and
 * then applies a reward chosen by the type in ints[0]. Positions in ints[14] and ints[15] are in
 * 1/4096 pixel units, as the >>12 conversions show. After collection, types above 7 rise for 16
 * frames before going inactive; the others set ints[0] to -1 at once.
 */
package unnamed;

public final class WeaponActor extends GameActor {
    public WeaponActor() {
        super(26, 3, 0);
        this.ints[0] = -1;
    }

    public final void update(int elapsed) {
        // Types 8 and above are animated each frame.
        if(this.ints[0] >= 8) {
            this.advance();
        }

        this.getOffsets(GameActor.position, 0);
        // Rise phase: the actor moves 6144 units (1.5 pixels) up per frame for 16 frames, 24
        // pixels in all, and then goes inactive.
        if(this.ints[21] > 0) {
            this.ints[21]--;
            this.ints[15] -= (8192 * 12 / 16);
            if(this.ints[21] <= 0) {
                this.ints[0] = -1;
            }

            return;
        }

        // Gravity adds 3072 to the vertical speed in ints[20] each frame.
        this.ints[20] += (4096 * 12 / 16);
        int stepY = this.ints[20] > 0 ? 4096 : -4096;
        // Going below pixel row 168, or off the left of the view, marks the actor inactive and
        // ends this frame.
        if(this.ints[15] >> 12 > 168 || ((this.ints[14] - GameActor.world.getScrollX()) >> 12) + GameActor.position[2] < 0) {
            this.ints[0] = -1;
            return;
        }

        int fall;
        // Falls in whole-pixel steps of 4096 while the distance stays within the speed, testing
        // the tile under the next step. With speed 3072, one step is tested and, if it is free,
        // the actor moves 4096. A solid tile (20 to 39, or any from 20 while targetIndex is at
        // least 0) stops the fall and zeroes the speed.
        for(fall = 0; Math.abs(fall) <= Math.abs(this.ints[20]); fall += stepY) {
            int tile;
            if((tile = GameActor.world.getTileAt(PlayerStats.toTileX(this.ints[14]), PlayerStats.toTileY(this.ints[15] + fall + stepY))) >= 20) {
                if(GameActor.world.targetIndex >= 0) {
                    this.ints[20] = 0;
                    break;
                }

                if(tile < 40) {
                    this.ints[20] = 0;
                    break;
                }
            }
        }

        this.ints[15] += fall;
        // A pickup needs the world unlocked, not in transition, and the actor not rising.
        // position, as filled by getOffsets, is shifted by the actor's pixel position before the
        // overlap test.
        if(!GameActor.world.locked && !GameActor.world.isTransitioning() && this.ints[20] >= 0) {
            GameActor.position[0] += this.ints[14] >> 12;
            GameActor.position[1] += this.ints[15] >> 12;
            if(RectUtil.intersects(GameActor.world.bounds, GameActor.position)) {
                this.ints[22] = GameActor.world.pickupAmounts[this.ints[0]];
                this.ints[20] = 0;
                if(this.ints[0] >= 0 && this.ints[0] <= 4) {
                    GameActor.world.playSound(20 + this.ints[0]);
                }
                else if(this.ints[0] == 5) {
                    GameActor.world.playSound(13);
                }
                else {
                    GameActor.world.playSound(9);
                }

                // Types up to 4 activate a slot. Type 5 extends grenadeCount up to caps[6]. Type 6
                // adds half the current slot's base time up to its cap. Higher types add score.
                if(this.ints[0] <= 4) {
                    GameActor.world.activateSlot(this.ints[0]);
                }
                else if(this.ints[0] == 5) {
                    int bonus = this.ints[22];
                    PlayerStats stats = GameActor.world;
                    if(GameActor.world.game.isUnlocked(3)) {
                        // Adds 50% with rank perk 3 (as activateSlot does): for example, a bonus of 40 becomes 60.
                        bonus += bonus * 5 / 10;
                    }

                    stats.grenadeCount += bonus;
                    if(stats.grenadeCount > stats.caps[6]) {
                        stats.grenadeCount = stats.caps[6];
                    }
                }
                else if(this.ints[0] == 6) {
                    PlayerStats stats = GameActor.world;
                    // Adds half of the slot's pickup amount, so 40 gives 20, and the timer is
                    // capped at that slot's entry in caps.
                    stats.slotTimers[stats.currentSlot] += stats.pickupAmounts[stats.currentSlot] * 5 / 10;
                    if(stats.slotTimers[stats.currentSlot] > stats.caps[stats.currentSlot]) {
                        stats.slotTimers[stats.currentSlot] = stats.caps[stats.currentSlot];
                    }
                }
                else {
                    if(this.ints[0] == 7) {
                        // Type 7 scores a fixed 1000 and, being no more than 7, still goes
                        // inactive below.
                        this.ints[22] = 1000;
                        this.ints[21] = 16;
                    }

                    GameActor.world.addScoreValue(this.ints[22]);
                }

                // Only types above 7 keep ints[0] and enter the 16-frame rise.
                if(this.ints[0] > 7) {
                    this.ints[21] = 16;
                    return;
                }

                this.ints[0] = -1;
            }
        }
    }
}
