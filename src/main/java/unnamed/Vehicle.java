/*
 * Runs one moving projectile or effect object whose data lives in the shared state array.
 * Positions and velocities are fixed point with 12 fraction bits (shifted right by 12 to get
 * pixels): state[0] is the kind (-1 when idle), state[14]/state[15] the position, state[26] the x
 * velocity, state[16]/state[17] the current and previous y velocity, state[19] gravity and
 * state[20] the hit phase. spawn or spawnAt sets up a kind, update integrates velocity each tick,
 * stepMove redoes that move from the saved position with tile and screen-edge checks, and paint
 * draws it. finishMove steps through each kind's hit phases and, once done, sets state[0] back to
 * -1 and pauses the StageProgress world.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Vehicle extends GameActor {
	/**
	 * Only read at index 9 + world.difficulty for kind 25, so difficulty 0, 1 or 2 gives 512, 768
	 * or 1024.
	 */
	private static short[] healthByLevel = {256, 768, 1280, 256, 768, 1280, 256, 512, 768, 512, 768, 1024};
	/**
	 * Holds four values per kind, read by getStateValue. Entry 2 equal to 1 makes stepMove walk
	 * the move tile by tile, and entry 3 is the world.resources index that setAnimation loads.
	 */
	private static short[] stateTable = {
		0, 1, 1, 24, 0, 1, 1, 24, 0, 1, 1, 24, 0, 1, 0, 24, 0, 1, 1, 24, 0, 0, 1, 
		24, 0, 1, 1, 24, 0, 0, 1, 20, 0, 0, 1, 0, 1, 0, 1, 0, 0, 0, 1, 5, 0, 0, 1, 
		0, 1, 0, 1, 12, 0, 0, 1, 10, 0, 0, 1, 9, 1, 0, 1, 14, 0, 0, 1, 3, 0, 0, 1, 
		8, 0, 0, 1, 0, 1, 0, 1, 11, 0, 1, 1, 20, 0, 0, 1, 33, 1, 0, 1, 33, 0, 0, 
		0, 33, 1, 0, 1, 33, 1, 0, 1, 33, 0, 0, 0, 33, 0, 0, 1, 16, 0, 0, 1, 33, 0, 
		0, 1, 33, 0, 0, 0, 33
	};
	/**
	 * Each entry is a whole number of quarter turns of the 25735-unit circle. initTables must run
	 * before spawn kinds 2 or 4, which index this array.
	 */
	private static short[] angleSteps;
	
	public static final void initTables() {
		angleSteps = new short[] {0, 6433, 12867, 19300};
	}
	
	public Vehicle() {
		super(24, 15, 2);
		// objects[2] is the four-int rectangle {x, y, width, height} returned by getPosition and
		// tested by RectUtil.intersects.
		objects[2] = new int[4];
		this.resetState();
	}
	
	/**
	 * Leaves the object idle (kind -1) with no motion, no bit flags and default graphics.
	 * state[34] starts at 32, which kind 18 later uses as its countdown.
	 */
	private void resetState() {
		this.state[0] = -1;
		this.state[20] = (this.state[21] = 0);
		this.state[34] = 32;
		this.state[33] = 0;
		this.state[31] = (this.state[32] = 0);
		this.state[14] = (this.state[15] = 0);
		this.state[22] = (this.state[23] = 0);
		this.state[26] = (this.state[16] = (this.state[17] = 0));
		this.state[27] = (this.state[28] = (this.state[29] = 0));
		this.state[18] = (this.state[19] = 0);
		// Default damage, returned by getDamage.
		this.state[30] = 256;
		this.state[33] = (this.state[24] = (this.state[25] = 0));
		this.getPosition()[0] = (this.getPosition()[1] = (this.getPosition()[2] = (this.getPosition()[3] = 0)));
		objects[1] = world.resources[24];
	}
	
	public final int getStateValue(final int entry) {
		// Needs state[0] to be set to a kind first, because -1 would give a negative index.
		return stateTable[(this.state[0] << 2) + entry];
	}
	
	/**
	 * Subtracts 24576 from the y velocity and floors it at -30720. For example, 0 becomes -24576,
	 * and another call gives -49152, which is clamped to -30720.
	 */
	public final void clampSpeed(final int elapsed) {
		int speed;
		if ((speed = this.state[16] - 32768 * 12 / 16) < -40960 * 12 / 16) {
			speed = -40960 * 12 / 16;
		}
		this.state[16] = speed;
	}
	
	private final void setAnimation(final int scene, final boolean looped) {
		// Reads stateTable for the current kind, so state[0] has to be assigned before this is
		// called.
		int stateValue = this.getStateValue(3);
		objects[1] = world.resources[stateValue];
		this.moveTo(scene, !looped ? 0 : 1, 0, true);
	}
	
	public final void finishMove(final boolean hit, final int cause, final int knockbackX, final int knockbackY, final int elapsed) {
		// A miss (off-screen exit) clears the object at once. Kind 6 still in phase 0 also gives
		// one combo point back.
		if (!hit) {
			if (this.state[0] == 6 && this.state[20] == 0) {
				world.combo--;
			}
			this.state[0] = -1;
			((StageProgress)world).paused = true;
			return;
		}
		final int[] position = this.getPosition();
		int impactX;
		int impactY;
		// Picks the rectangle corner on the leading side, with y growing downward. For example,
		// state[26]=-100 and state[16]=50 give the bottom-left corner.
		if (this.state[26] > 0) {
			if (this.state[16] > 0) {
				impactX = position[0] + position[2];
				impactY = position[1] + position[3];
			} else {
				impactX = position[0] + position[2];
				impactY = position[1];
			}
		} else if (this.state[16] > 0) {
			impactX = position[0];
			impactY = position[1] + position[3];
		} else {
			impactX = position[0];
			impactY = position[1];
		}
		if (this.state[0] == 6) {
			// Phase 0 is the first hit. It stops the motion, applies the knockback offsets knockbackX and
			// knockbackY, and waits in phase 1 for the animation to end before clearing.
			if (this.state[20] == 0) {
				this.state[30] = world.getDamage(8);
				// Zeroes gravity, facing, x velocity and y velocity in one chain, so only the
				// knockback moves the object.
				this.state[19] = (this.state[28] = (this.state[26] = (this.state[16] = 0)));
				this.state[14] += knockbackX;
				this.state[15] += knockbackY;
				this.state[20] = 1;
				objects[1] = world.resources[25];
				this.moveTo(6, 0, 0, true);
				if (this.state[0] == 6) {
					world.combo--;
				}
				world.playSound(10);
				return;
			}
			if (this.state[20] != 1 || !this.isDone()) {
				return;
			}
		} else if (this.state[0] == 2) {
			// Kind 2 adds one more velocity step to its position, stops, plays scene 8 and spawns
			// shape 2 (18 by 18, since 24*12/16=18) at its pixel position. In phase 2 it waits for
			// the animation to end.
			if (this.state[20] == 0) {
				this.state[30] = world.getDamage(7);
				this.state[14] += this.state[26];
				this.state[15] += this.state[16];
				this.state[26] = (this.state[16] = 0);
				this.state[20] = 2;
				this.setAnimation(8, false);
				world.spawnShape(2, this.state[14] >> 12, this.state[15] >> 12, 24 * 12 / 16, 24 * 12 / 16, 2);
				return;
			}
			if (this.state[20] != 2 || !this.isDone()) {
				return;
			}
		} else if (this.state[0] == 4) {
			// While its animation runs, kind 4 reacts only to cause 5 (a tile hit) or 7 (a
			// shot-stopping hit). A frame outside 9 to 12 just advances, and a flight frame
			// switches to its ending: state[4]=11 plays scene 13+2=15.
			if (!this.isDone()) {
				if (cause != 5 && cause != 7) {
					return;
				}
				if (this.state[4] != 9 && this.state[4] != 11 && this.state[4] != 12 && this.state[4] != 10) {
					this.advance();
					return;
				}
				if (cause == 7) {
					this.state[14] += this.state[26];
					this.state[15] += this.state[16];
				}
				this.state[19] = (this.state[26] = (this.state[16] = 0));
				this.setAnimation(13 + (this.state[4] - 9), false);
				return;
			}
		} else if (this.state[0] == 18) {
			// Kind 18 plays a one-shot animation in phase 0 and then a looping one in phase 4.
			// After that it fetches its current frame rectangle, moves it to the pixel position,
			// hurts the world if it overlaps world.bounds, and leaves dust.
			if (this.state[20] == 0) {
				this.state[26] = (this.state[16] = 0);
				this.state[19] = 0;
				this.setAnimation(-1, false);
				this.state[20] = 4;
				return;
			}
			if (this.state[20] == 4) {
				this.setAnimation(-1, true);
				this.state[20] = 5;
				return;
			}
			this.getModel().getFrameInfo(-1, this.getPosition());
			this.getPosition()[0] += this.state[14] >> 12;
			this.getPosition()[1] += this.state[15] >> 12;
			if (RectUtil.intersects(world.bounds, this.getPosition())) {
				world.takeHit(this.state[30]);
			}
			world.spawnDustAt(impactX, impactY, 1);
		} else if (this.state[0] == 0 || this.state[0] == 1 || this.state[0] == 8) {
			// start the first free effect near the impact point
			for (int slot = 0; slot < 40; ++slot) {
				if (!world.particles[slot].isActive()) {
					final int offsetX = RandomUtil.nextInt(-4, 4);
					final int offsetY = RandomUtil.nextInt(-4, 4);
					world.particles[slot].spawn(impactX + offsetX, impactY + offsetY, 0, 0);
					break;
				}
			}
		} else if (this.state[0] == 10 || this.state[0] == 9 || this.state[0] == 11 || this.state[0] == 13 || this.state[0] == 17 || this.state[0] == 24 || this.state[0] == 25) {
			world.spawnDustAt(impactX, impactY, 1);
		}
		// Each hit that gets this far ends the object.
		this.state[0] = -1;
		((StageProgress)world).paused = true;
	}
	
	public final boolean tryHit(final int[] rect, final int elapsed, final boolean stopsShot) {
		if (RectUtil.intersects(this.getPosition(), rect)) {
			// The knockback is minus half the current velocity. For example, velocity (1000, -400)
			// gives (-500, 200). Only kind 6's first hit applies it.
			this.finishMove(true, stopsShot ? 7 : 0, -this.state[26] / 2, -this.state[16] / 2, elapsed);
			return true;
		}
		return false;
	}
	
	public final int[] getPosition() {
		return (int[])objects[2];
	}
	
	private int[] computePosition() {
		final int[] position = this.getPosition();
		// Fills the rectangle with the current frame's offsets, then adds the pixel position.
		this.getOffsets(position, 0);
		position[0] += this.state[14] >> 12;
		position[1] += this.state[15] >> 12;
		return position;
	}
	
	public final void stepMove(final int elapsed, final int playerElapsed) {
		// state[27] is set only by paint, so an object does not move until it has been drawn once.
		if (this.state[27] == 0) {
			return;
		}
		// Objects from spawn pass playerElapsed, and those from spawnAt pass elapsed.
		final int moveElapsed = (this.state[29] == 0) ? playerElapsed : elapsed;
		// Goes back to the position that update saved in state[22]/state[23] and replays the move
		// with collision checks.
		this.state[14] = this.state[22];
		this.state[15] = this.state[23];
		int x = this.state[14];
		int y = this.state[15];
		if (this.getStateValue(2) == 1 && this.state[20] == 0) {
			final int dx = this.state[26];
			// Averages the current and previous y velocity, the same way update does.
			final int dy = (this.state[16] + this.state[17]) / 2;
			final int steps = PlayerStats.distanceLevel(dx, dy);
			// Integer division drops the remainder. For example, dx=1000 over 3 steps moves 333
			// each time, 999 in total.
			final int stepX = dx / steps;
			int stepY = dy / steps;
			int lastCol = PlayerStats.toTileX(x);
			boolean stopped = false;
			// walk the move in small steps and stop at solid tiles
			for (int step = 0; step < steps; ++step) {
				x += stepX;
				y += stepY;
				final int col = PlayerStats.toTileX(x);
				int row = PlayerStats.toTileY(y);
				final int tile;
				// Tiles 26 to 39 count as floor: the object snaps to one unit above the tile row's
				// top edge.
				if ((tile = world.getTileAt(col, row)) >= 26 && tile < 40) {
					this.state[14] = x;
					this.state[15] = PlayerStats.tileToY(row) - 1;
					// Kind 6 with bounces left takes state[34] as its new y velocity and keeps
					// walking. Any other kind stops after this step.
					if (this.state[0] == 6 && this.state[33] > 0) {
						row = PlayerStats.toTileX(y = this.state[15]);
						this.state[16] = this.state[34];
						stepY = this.state[16] / steps;
						this.state[33]--;
					} else {
						stopped = true;
					}
				}
				// A move into a new column that holds tile 26 or 27 is a wall: the object snaps
				// just inside the previous column's edge and finishes with cause 5.
				if (lastCol != col) {
					final int sideTile = world.getTileAt(col, row);
					if (col - lastCol > 0) {
						if (sideTile == 26 || sideTile == 27) {
							this.state[14] = PlayerStats.tileToX(lastCol + 1) - 1;
							this.state[15] = y;
							this.finishMove(true, 5, 0, 0, moveElapsed);
							return;
						}
					}
					else if (sideTile == 26 || sideTile == 27) {
						this.state[14] = PlayerStats.tileToX(lastCol) + 1;
						this.state[15] = y;
						this.finishMove(true, 5, 0, 0, moveElapsed);
						return;
					}
				}
				lastCol = col;
				if (stopped) {
					this.finishMove(true, 5, 0, 0, moveElapsed);
					return;
				}
			}
		}
		else {
			x = this.state[14] + this.state[26];
			y = this.state[15] + (this.state[16] + this.state[17]) / 2;
		}
		this.state[14] = x;
		this.state[15] = y;
		// Keeps the old y velocity for the next average, then adds gravity.
		this.state[17] = this.state[16];
		this.state[16] += this.state[19];
		// Falling speed is capped at 2304 for kind 9 and at 55296 for every other kind.
		if (this.state[0] == 9) {
			if (this.state[16] > 3072 * 12 / 16) {
				this.state[16] = 3072 * 12 / 16;
			}
		}
		else if (this.state[16] > 73728 * 12 / 16) {
			this.state[16] = 73728 * 12 / 16;
		}
		// The scroll value is fixed point too, so it is subtracted before the shift.
		final int screenX = (this.state[14] - world.getScrollX()) >> 12;
		final int screenY = this.state[15] >> 12;
		final int[] box = this.computePosition();
		// Kind 15 moving right is never removed by the screen-edge test. The others leave past a
		// 180-pixel width, below 168 pixels, or off the top when gravity is zero or negative.
		if (this.state[0] != 15 || this.state[26] <= 0) {
			// state[21] above zero, such as a homing timer, keeps the object alive off screen. The
			// top edge is only checked when no gravity pulls the object back down.
			if (this.state[21] <= 0) {
				// gone off screen
				if (this.state[26] < 0 && screenX < -box[2] || (this.state[26] > 0 && screenX > box[2] + 180) || (this.state[19] <= 0 && screenY < -box[3]) || screenY > 168) {
					this.finishMove(false, 6, 0, 0, moveElapsed);
					return;
				}
			}
		}
		// When advance returns true and state[2] is not 1, kind 4 moves from flight frames 9 to 12
		// to the matching ending 13 to 16 (for example 10 goes to 14). Any other frame or kind
		// finishes with cause 6.
		if (this.advance() && this.state[2] != 1) {
			if (this.state[0] == 4) {
				if (this.state[4] == 10) {
					this.setAnimation(14, false);
					return;
				}
				if (this.state[4] == 12) {
					this.setAnimation(16, false);
					return;
				}
				if (this.state[4] == 11) {
					this.setAnimation(15, false);
					return;
				}
				if (this.state[4] == 9) {
					this.setAnimation(13, false);
					return;
				}
				this.finishMove(true, 6, 0, 0, moveElapsed);
			}
			else {
				this.finishMove(true, 6, 0, 0, moveElapsed);
			}
		}
	}
	
	public final void paint(final Graphics graphics) {
		// Setting this flag lets update and stepMove start moving the object.
		this.state[27] = 1;
		final int screenX = (this.state[14] >> 12) - (world.getScrollX() >> 12);
		final int screenY = this.state[15] >> 12;
		if (this.state[0] == 24) {
			// Kind 24 also draws frame 58 or 59 at the matched anchor point, alternating with the
			// parity of its tick counter state[33].
			if (this.getModel().matchFrame(world.scratchRect, this.state[1], 54) != null) {
				this.getModel().paintFrame(graphics, 58 + this.state[33] % 2, -1, world.scratchRect[0] + screenX, world.scratchRect[1] + screenY, 0);
			}
			this.paint(graphics, screenX, screenY, 0);
			return;
		}
		this.paint(graphics, screenX, screenY, 0);
	}
	
	// maps an angle (25735 units per turn) to one of the given number of sectors
	private static int wrapAngle(final int angle, final int sectors) {
		// Adding half a sector rounds to the nearest sector, and adding a full turn keeps slightly
		// negative angles positive. For example, with angle=6000 and sectors=4:
		// (6000+3216+25735)%25735*4/25735 = 1.
		return (angle + 25735 / sectors / 2 + 25735) % 25735 * sectors / 25735;
	}
	
	/**
	 * state[29]=0 marks this path, so stepMove uses playerElapsed for objects started here.
	 */
	final void spawn(final int kind, final int x, final int y, final int angle, final int damage) {
		this.resetState();
		this.state[0] = kind;
		this.state[20] = 0;
		this.state[29] = 0;
		this.state[25] = angle;
		this.state[30] = damage;
		this.state[14] = x;
		this.state[15] = y;
		// Facing code: 2 when world.action is 0, 3 when it is 4, otherwise 1 when facing right and
		// 0 when facing left.
		this.state[28] = (world.action == 0) ? 2 : ((world.action == 4) ? 3 : (world.facingRight ? 1 : 0));
		switch (kind) {
		case 0: {
			this.setAnimation(wrapAngle(angle, 8) % 4 + 0, true);
			this.state[26] = FixedMath.multiply(FixedMath.cosValue(this.state[25]), 81920 * 12 / 16);
			// y is negated because screen y grows downward, so a positive angle sine moves the
			// object up.
			this.state[16] = FixedMath.multiply(FixedMath.sinValue(this.state[25]), -81920 * 12 / 16);
			break;
		}
		case 1: {
			this.setAnimation(18 + wrapAngle(this.state[25], 16), true);
			this.state[26] = FixedMath.multiply(FixedMath.cosValue(this.state[25]), 98304 * 12 / 16);
			this.state[16] = FixedMath.multiply(FixedMath.sinValue(this.state[25]), -98304 * 12 / 16);
			break;
		}
		case 2: {
			// Snaps the angle to a quarter turn. For example, angle 6000 gives sector 1, which is
			// 6433, and animation 5.
			final int sector = wrapAngle(angle, 4);
			this.setAnimation(sector + 4, true);
			this.state[25] = angleSteps[sector];
			this.state[26] = FixedMath.multiply(FixedMath.cosValue(this.state[25]), 12288 * 12 / 16);
			this.state[16] = FixedMath.multiply(FixedMath.sinValue(this.state[25]), -(12288 * 12 / 16));
			break;
		}
		case 3: {
			if (kind == 3) {
				final int sector = wrapAngle(angle, 4);
				this.setAnimation(sector + 34, false);
			}
			break;
		}
		case 4: {
			this.state[19] = -2048 * 12 / 16;
			final int sector = wrapAngle(angle, 4);
			this.setAnimation(sector + 9, true);
			this.state[25] = angleSteps[sector];
			this.state[26] = FixedMath.multiply(FixedMath.cosValue(this.state[25]), 57344 * 12 / 16);
			this.state[16] = FixedMath.multiply(FixedMath.sinValue(this.state[25]), -(57344 * 12 / 16));
			break;
		}
		case 6: {
			// Kind 6 arcs forward at 27648 in the facing direction, starts upward at -36864 with
			// gravity 12288, and has one floor bounce at the same upward speed.
			this.state[0] = 6;
			this.setAnimation(17, true);
			this.state[19] = 16384 * 12 / 16;
			this.state[26] = 36864 * 12 / 16;
			if (!world.facingRight) {
				this.state[26] = -this.state[26];
			}
			this.state[15] = y;
			this.state[16] = -49152 * 12 / 16;
			this.state[33] = 1;
			this.state[34] = -49152 * 12 / 16;
			break;
		}
		default:
			break;
		}
		this.state[17] = this.state[16];
		this.computePosition();
	}
	
	public final void spawnAt(final int kind, final int x, final int y, final int angle, final int speed, final int damage) {
		this.resetState();
		this.state[0] = kind;
		// state[29]=1 makes stepMove use elapsed instead of playerElapsed.
		this.state[29] = 1;
		this.state[14] = x;
		this.state[15] = y;
		this.state[25] = angle;
		this.state[24] = speed;
		this.state[19] = (this.state[28] = 0);
		// Sets velocity from angle and speed first; kinds below may override it.
		this.state[26] = FixedMath.multiply(FixedMath.cosValue(this.state[25]), this.state[24]);
		this.state[16] = FixedMath.multiply(FixedMath.sinValue(this.state[25]), -this.state[24]);
		this.state[17] = this.state[16];
		this.state[30] = damage;
		switch (kind) {
		case 26: {
			this.state[26] = (this.state[16] = 0);
			this.setAnimation(14, false);
			break;
		}
		case 25: {
			// Kind 25 starts with health from healthByLevel and falls from rest, with gravity 5376
			// and starting downward speed 1536.
			this.state[18] = healthByLevel[9 + world.difficulty];
			this.state[19] = 7168 * 12 / 16;
			this.state[26] = 0;
			this.state[16] = 2048 * 12 / 16;
			this.setAnimation(13, true);
			break;
		}
		case 24: {
			this.state[18] = 256;
			// Kind 24 steers for 28 ticks, with its first turn after 6 ticks, and state[21] above
			// zero also keeps it alive off screen.
			this.state[21] = 28;
			this.state[34] = 6;
			final int sector = wrapAngle(this.state[25], 16);
			this.setAnimation(sector + 15, true);
			break;
		}
		case 18: {
			this.state[20] = 0;
			this.state[19] = 12288 * 12 / 16;
			this.state[26] = (this.state[16] = 0);
			this.setAnimation(-1, true);
			break;
		}
		case 17: {
			this.state[19] = 6144 * 12 / 16;
			this.state[26] = (this.state[16] = 0);
			this.setAnimation(2, true);
			break;
		}
		case 13: {
			this.state[19] = 2048 * 12 / 16;
			this.setAnimation(11, true);
			break;
		}
		case 11: {
			this.state[19] = 5120 * 12 / 16;
			this.setAnimation(16, true);
			break;
		}
		case 10: {
			this.setAnimation(12, true);
			break;
		}
		case 9: {
			this.state[19] = 7168 * 12 / 16;
			// Angles of half a turn or more face left (state[28]=0), and smaller angles face
			// right.
			if (this.state[25] >= 12867) {
				this.state[28] = 0;
				this.setAnimation(-1, true);
				break;
			}
			this.state[28] = 1;
			this.setAnimation(-1, true);
			break;
		}
		case 8: {
			this.state[24] = speed;
			if (this.state[25] >= 12867) {
				this.state[28] = 0;
				// Kind 8 moves only horizontally at the given speed, signed by facing.
				this.state[26] = -this.state[24];
				this.state[16] = 0;
				this.setAnimation(-1, true);
				break;
			}
			this.state[28] = 1;
			this.state[26] = this.state[24];
			this.state[16] = 0;
			this.setAnimation(-1, true);
			break;
		}
		default:
			break;
		}
		this.state[17] = this.state[16];
	}
	
	public final void update(final int elapsed) {
		if (this.state[27] == 0) {
			return;
		}
		final int kind = this.state[0];
		switch (kind) {
		case 2: {
			if (this.state[20] != 2) {
				// Kind 2 gains 6144 per tick along its angle until it reaches hit phase 2.
				this.state[26] += FixedMath.multiply(FixedMath.cosValue(this.state[25]), 8192 * 12 / 16);
				this.state[16] -= FixedMath.multiply(FixedMath.sinValue(this.state[25]), 8192 * 12 / 16);
			}
			break;
		}
		case 24: {
			++this.state[33];
			if (this.state[21] > 0) {
				this.state[21]--;
				this.state[34]--;
				// Once the delay runs out, state[34] is set to 0, so each later tick of the homing
				// window also turns, at speed 18432.
				if (this.state[34] <= 0) {
					this.state[24] = 24576 * 12 / 16;
					final int turn = FixedMath.atan2(world.posX - this.state[14], world.focusY() - this.state[15]) - this.state[25];
					// turn toward the target by at most 1005 units
					int step = 1005;
					// The turn is limited to 1005 units toward the target. For example, a
					// difference of 500 turns 500.
					if (Math.abs(turn) < step) {
						step = Math.abs(turn);
					}
					// When the difference is more than half a turn, the step keeps the other sign
					// and goes the short way around. For example, -15000 turns +1005, while -3000
					// turns -1005.
					if (turn < 0) {
						if (turn > -12867) {
							step = -step;
						}
					}
					else if (turn > 0 && turn > 12867) {
						step = -step;
					}
					// Adding a full turn before the modulo keeps the angle in the range 0 to
					// 25734.
					this.state[25] = (this.state[25] + step + 25735) % 25735;
					this.state[26] = FixedMath.multiply(FixedMath.cosValue(this.state[25]), this.state[24]);
					this.state[16] = FixedMath.multiply(FixedMath.sinValue(this.state[25]), -this.state[24]);
					this.setAnimation(15 + wrapAngle(this.state[25], 16), true);
					this.state[34] = 0;
				}
			}
			break;
		}
		default:
			break;
		}
		// Clears the previous y velocity once the current one is zero, so an old value does not
		// carry into the average.
		if (this.state[16] == 0 && this.state[17] != 0) {
			this.state[17] = 0;
		}
		// Saves the pre-move position that stepMove starts from.
		this.state[22] = this.state[14];
		this.state[23] = this.state[15];
		this.state[14] += this.state[26];
		this.state[15] += (this.state[16] + this.state[17]) / 2;
		switch (kind) {
		case 7: {
			return;
		}
		case 16: {
			return;
		}
		case 18: {
			// In phase 5, kind 18 counts state[34] down from 32. At 16 or below, with state[4] not
			// -1, it restarts its loop; at 0 it finishes with cause 6.
			if (this.state[20] == 5) {
				this.state[34]--;
				if (this.state[34] <= 16 && this.state[4] != -1) {
					this.setAnimation(-1, true);
					return;
				}
				if (this.state[34] <= 0) {
					this.finishMove(true, 6, 0, 0, elapsed);
				}
			}
			break;
		}
		default:
			break;
		}
	}
	
	public final boolean hurtsOnContact() {
		// Returns false only for kind 18.
		return this.state[0] != 18;
	}
	
	public final int getDamage() {
		return this.state[30];
	}
	
	/**
	 * Bits 0 to 31 live in state[31], and bits 32 to 63 in state[32]; for example, bit=40 is bit 8
	 * of state[32]. With clear false the bit is set, and the call returns true only if it was clear
	 * before. With clear true it is cleared and the call returns false.
	 */
	public final boolean applyHit(int bit, final boolean clear) {
		if (bit < 32) {
			if (!clear) {
				if ((this.state[31] & 1 << bit) == 0x0) {
					this.state[31] |= 1 << bit;
					return true;
				}
			}
			else {
				// 1 << bit ^ -1 is the mask with every bit except the target set. Java uses only
				// the low five bits of the shift count.
				this.state[31] &= 1 << bit ^ 0xFFFFFFFF;
			}
		}
		else {
			bit -= 32;
			if (!clear) {
				if ((this.state[32] & 1 << bit) == 0x0) {
					this.state[32] |= 1 << bit;
					return true;
				}
			}
			else {
				this.state[32] &= 1 << bit ^ 0xFFFFFFFF;
			}
		}
		return false;
	}
}
