/*
 * Base for world actors, which share one GameScreen in world and a scratch int array in position.
 * create maps a type number to an actor class, fills its common int slots (type, drop, power from
 * world.slotPower, track slot) and places it. isValidType accepts exactly the types that create
 * builds. moveAlong moves an actor by dx, dy and stores the result in ints[14] and ints[15]. It
 * moves directly, or, when ints[19] is 1, in steps checked against world tiles, where ints[16]
 * acts as a growing fall counter that landings reset.
 */
package unnamed;

public class GameActor extends AnimatedSprite {
    public static GameScreen world;
    protected static int[] position;

    protected GameActor() {
    }

    /**
     * init receives the position shifted by 7 and 2. The resource comes from world, so world must
     * be set first.
     */
    protected GameActor(int resId, int x, int y) {
        super();
        super.init(GameActor.world.resources[resId], 0, true, x + 7, y + 2, null);
    }

    /**
     * Accepts the same nine types that create builds; 3 and 9 are rejected.
     */
    public static final boolean isValidType(int type) {
        switch(type) {
            case 0:
            case 1:
            case 2:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 10: {
                return true;
            }
        }

        return false;
    }

    /**
     * Types 0, 1, 2 and 4 become a Monster with variant 0, 1, 2 or 3 in ints[87]. Unlisted types
     * return null without placeAt.
     */
    public static Walker create(int trackSlot, int type, int drop, int direction, int x, int y, short[] frames, int frameCount) {
        Walker actor = null;
        switch(type) {
            case 0:
            case 1:
            case 2:
            case 4: {
                actor = new Monster();
                if(type == 2) {
                    actor.ints[0] = 0;
                    actor.ints[87] = 2;
                }
                else if(type == 1) {
                    actor.ints[0] = 0;
                    actor.ints[87] = 1;
                }
                else if(type == 4) {
                    actor.ints[0] = 0;
                    actor.ints[87] = 3;
                }
                else {
                    actor.ints[0] = 0;
                    actor.ints[87] = 0;
                }

                // All four monster types then store 0 in ints[0], so their power comes from
                // slotPower[0]. For example, type 4 ends with ints[0] 0 and ints[87] 3.
                type = actor.ints[0];
                break;
            }
            case 5: {
                actor = new PlayerController();
                break;
            }
            case 6:
            case 7: {
                actor = new Hero3();
                break;
            }
            case 8: {
                actor = new Hero2();
                break;
            }
            case 10: {
                actor = new LevelScreen();
                break;
            }
            default: {
                break;
            }
        }

        if(actor != null) {
            actor.ints[0] = type;
            actor.ints[22] = drop;
            // Indexes slotPower by the stored type, so each non-monster type uses slotPower at its
            // own number.
            actor.ints[18] = GameActor.world.slotPower[type];
            actor.ints[21] = trackSlot;
            actor.placeAt(x, y, direction, frames, frameCount);
        }

        return actor;
    }

    public final boolean isActive() {
        // A negative ints[0] marks an actor as inactive; WeaponActor uses -1.
        return this.ints[0] >= 0 ? true : false;
    }

    /**
     * Returns -1 when no landing probe runs, 0 when a falling probe finds no floor, and 1 when the
     * probe lands the actor.
     */
    protected final int moveAlong(boolean firstPass, int x, int y, int moveDir, int dx, int dy, int elapsed) {
        int result = -1;
        // Without vertical motion, the fall counters ints[16] and ints[17] start over.
        if(dy == 0) {
            this.ints[16] = 0;
            this.ints[17] = 0;
        }

        if(this.ints[19] == 1) {
            // Walk the movement in tile-sized steps, stopping at solid tiles
            int steps = PlayerStats.distanceLevel(dx, dy);
            // Integer division drops any remainder: dx 10 over 3 steps moves 3 per step, 9 in all.
            int stepX = dx / steps;
            int stepY = dy / steps;
            int lastCol = PlayerStats.toTileX(x);
            int lastRow = PlayerStats.toTileY(y);
            int col = lastCol;
            int blockedX = 0;
            for(int step = 0; step < steps; ++step) {
                // Once a side wall has stopped x, later steps move only vertically.
                if(blockedX == 0) {
                    if((x += stepX) < 0) {
                        x = 0;
                    }

                    col = PlayerStats.toTileX(x);
                }

                int row = PlayerStats.toTileY(y += stepY);
                int tile;
                // This applies only when falling (moveDir -1) into a lower row. Tiles 20 to 39
                // always stop the actor, and tiles of 40 or more stop it only while targetIndex is
                // at least 0. y is then set one unit above tileToY of that row.
                if(moveDir == -1 && row - lastRow > 0 && (tile = GameActor.world.getTileAt(col, row)) >= 20) {
                    if(tile < 40) {
                        y = PlayerStats.tileToY(row) - 1;
                        --row;
                    }
                    else if(GameActor.world.targetIndex >= 0) {
                        y = PlayerStats.tileToY(row) - 1;
                        --row;
                    }
                }

                if(lastCol != col) {
                    int sideTile = GameActor.world.getTileAt(col, row);
                    if(col - lastCol > 0) {
                        // Tiles 20 and 26, and tile 40 while targetIndex is at least 0, block
                        // sideways movement. x is snapped one unit inside the last column, and
                        // scanLine runs only on the first pass.
                        if(sideTile == 20 || sideTile == 26 || GameActor.world.targetIndex >= 0 && sideTile == 40) {
                            x = PlayerStats.tileToX(lastCol + 1) - 1;
                            col = lastCol;
                            blockedX = 1;
                            if(firstPass) {
                                ((Walker)this).scanLine(col, row, true);
                            }
                        }
                    }
                    else if(sideTile == 20 || sideTile == 26 || GameActor.world.targetIndex >= 0 && sideTile == 40) {
                        // When moving left, x is kept one unit right of where the last column
                        // starts.
                        x = PlayerStats.tileToX(lastCol) + 1;
                        col = lastCol;
                        blockedX = 1;
                        if(firstPass) {
                            ((Walker)this).scanLine(col, row, false);
                        }
                    }

                    // Tiles 21 and 27, and 41 while targetIndex is at least 0, lift the actor. It
                    // scans upward for the nearest open row and sets y one unit above the top of
                    // the row beneath it. On a later pass with targetIndex negative, tiles 0, 40
                    // and 27 count as open; otherwise only 0 does.
                    if(sideTile == 21 || sideTile == 27 || GameActor.world.targetIndex >= 0 && sideTile == 41) {
                        if(!firstPass && GameActor.world.targetIndex < 0) {
                            for(int aboveRow = row - 1; aboveRow >= 0; --aboveRow) {
                                int above;
                                if((above = GameActor.world.getTileAt(col, aboveRow)) == 0 || above == 40 || above == 27) {
                                    y = PlayerStats.tileToY(aboveRow + 1) - 1;
                                    row = aboveRow;
                                    break;
                                }
                            }
                        }
                        else {
                            for(int aboveRow = row - 1; aboveRow >= 0; --aboveRow) {
                                if(GameActor.world.getTileAt(col, aboveRow) == 0) {
                                    y = PlayerStats.tileToY(aboveRow + 1) - 1;
                                    row = aboveRow;
                                    break;
                                }
                            }
                        }
                    }
                }

                lastCol = col;
                lastRow = row;
            }

            // Landing probe while falling: it checks one row and then two rows below the last row,
            // using the same solid rule. On a hit it snaps y and clears both counters.
            if(this.ints[16] > 0 && moveDir == -1) {
                result = 0;
                for(int below = 1; below <= 2; ++below) {
                    int tile;
                    if((tile = GameActor.world.getTileAt(lastCol, lastRow + below)) >= 20) {
                        if(tile < 40) {
                            this.ints[17] = 0;
                            this.ints[16] = 0;
                            y = PlayerStats.tileToY(lastRow + below) - 1;
                            result = 1;
                            break;
                        }

                        if(GameActor.world.targetIndex >= 0) {
                            this.ints[17] = 0;
                            this.ints[16] = 0;
                            y = PlayerStats.tileToY(lastRow + below) - 1;
                            result = 1;
                            break;
                        }
                    }
                }
            }

            // Each tiled call adds 9216 to the counter, capped at 55296, so six calls starting
            // from 0 reach the cap.
            this.ints[16] += 12288 * 12 / 16;
            if(this.ints[16] > 73728 * 12 / 16) {
                this.ints[16] = 73728 * 12 / 16;
            }
        }
        else {
            x += dx;
            y += dy;
        }

        this.ints[14] = x;
        this.ints[15] = y;
        return result;
    }
}
