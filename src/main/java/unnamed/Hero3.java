/*
 * Drives one enemy kind through the Monster hooks, keeping all of its state in the shared vars
 * slots. Each tick, updateAI first returns when vars[55] is set. While vars[63] is 1 it only tests
 * for a hit. Otherwise it counts down the vars[53] and vars[70] delays, gathers aiFlags from the
 * terrain and, under action 6, rolls for the next recorded step. applyPendingAction and the
 * vars[36] block turn actions into motion using cosValue and sinValue scaled by 12/16. Kind 7
 * (vars[0]) takes different thresholds and aims from the standing pose.
 */
package unnamed;

public final class Hero3 extends Monster
{

	protected Hero3()
	{
		super(0, 0, 0);
		vars[24] = 0;
		vars[52] = world.slotPower[0];
		// vars[18] starts at 1, so the first takeDamage call with a positive amount runs
		// the expiry branch.
		vars[18] = 1;
		requestMove(-1, 1, 0);
	}

	private final boolean isType7()
	{
		return (vars[0] == 7);
	}

	/**
	 * Codes in vars[68] other than 1, 3, 6 and 7 fall through the switch and do nothing.
	 */
	protected final void applyPendingAction()
	{
		int action = vars[68];
		switch (action)
		{
			case 1:
			setFacing(vars[29]);
			requestMove(-1, 1, 0);
			break;
			case 3:
			// A positive vars[72] becomes the negated fixed-point value in vars[41]. It is then
			// pinned to 1, so a repeat of action 3 writes toFixed(-1).
			if (vars[72] > 0)
			{
				vars[41] = GameObject.toFixed(-vars[72]);
			}
			vars[72] = 1;
			updateFacing(vars[71]);
			jump();
			break;
			case 6:
			vars[50] = vars[74];
			requestMove(-1, 1, 0);
			break;
			case 7:
			// The >> 12 shifts the position values down by 12 bits before the dust spawns there.
			world.spawnDustAt(vars[14] >> 12, vars[15] >> 12, 10);
			resetState();
			loadFrames(false, Walker.frameTable[1], 3);
			break;
		}
	}

	/**
	 * Once vars[18] reaches zero or below, vars[55] becomes 1, and from then on updateAI and
	 * beginFall return at once.
	 */
	protected final void takeDamage(int amount)
	{
		vars[18] -= amount;
		if (vars[18] <= 0)
		{
			resetState();
			world.spawnDustAt(vars[14] >> 12, vars[15] >> 12, 10);
			vars[57] = 1;
			requestMove(10, 0, 0);
			int roll = RandomUtil.nextInt(0, 1);
			world.playSound(roll + 14);
			vars[55] = 1;
			vars[19] = 1;
		}
	}

	protected final void startJump()
	{
		// vars[16] and vars[17] both start from the value in vars[41] before the move is queued.
		vars[16] = vars[41];
		vars[17] = vars[16];
		requestMove(-1, 0, 0);
	}

	protected final void beginFall()
	{
		if (vars[55] == 1)
		{
			return;
		}
		requestMove(-1, 0, 0);
	}

	protected final void updateCollisionBox()
	{
		if (vars[63] == 0)
		{
			if (!world.locked)
			{
				// (16 - 2) * 12 / 16 is 168 / 16, truncated to 10, so the strip is 10 tall along
				// the lower edge of the camera bounds. spareRect[0..3] are overwritten on every
				// unlocked call.
				int stripHeight = (16 - 2) * 12 / 16;
				world.spareRect[0] = world.bounds[0];
				// The strip's top sits 10 above bounds[1] + bounds[3]. With bounds[1] 0 and
				// bounds[3] 160, it spans y 150 to 160.
				world.spareRect[1] = (world.bounds[1] + world.bounds[3]) - stripHeight;
				world.spareRect[2] = world.bounds[2];
				world.spareRect[3] = stripHeight;
				if (RectUtil.intersects(world.spareRect, getRect()))
				{
					// Touching the strip subtracts one vars[28] step from vars[14].
					vars[14] -= vars[28];
				}
			}
		}
	}

	protected final void updateStanding()
	{
		// Kind 7 aims with 12867 when vars[48] is 0, and with 0 otherwise.
		if (isType7())
		{
			// The type 7 branch still falls through to requestMove(-1, 0, 0).
			aimAttack(8, (vars[48] == 0) ? 12867 : 0, 24576, 58);
		}
		requestMove(-1, 0, 0);
	}

	protected final int updateAI(int tileType, int elapsed)
	{
		int distanceRoll;
		if (vars[55] == 1)
		{
			return 0;
		}
		if (vars[63] == 1)
		{
			// In this state vars[64] is cleared. Kinds other than 7 land world.enemyDamage[0] only
			// when matchFrame finds frame 59 for vars[1] and the offset rectangle meets
			// world.bounds. GameActor.position is static scratch shared by every actor.
			vars[64] = 0;
			if (!isType7())
			{
				if (getModel().matchFrame(GameActor.position, vars[1], 59) != null)
				{
					addOffset(GameActor.position);
					if (RectUtil.intersects(world.bounds, GameActor.position))
					{
						world.takeHit(world.enemyDamage[0]);
					}
				}
			}
			return 0;
		}
		vars[64] = 1;
		// While vars[53] counts down, vars[70] is only lowered to 1, never 0, so activate(8) from
		// vars[70] can fire only after vars[53] is spent.
		if (vars[53] > 0)
		{
			vars[53]--;
			requestMove(-1, 1, 0);
			if (isType7() && (vars[68] == 4))
			{
				if (vars[70] > 1)
				{
					vars[70]--;
				}
			}
			return 0;
		}
		if (vars[70] > 0)
		{
			vars[70]--;
			if (isType7() && (vars[70] <= 0) && (vars[68] == 4))
			{
				activate(8);
			}
			else
			{
				requestMove(-1, 1, 0);
			}
			return 0;
		}
		// Bits are set only when vars[61] is 0. Bit 64 is set for vars[43] 0 or 1, otherwise bit 4
		// on tile 10, otherwise bit 32 on tile 13 with a target and vars[34] equal to vars[29].
		int aiFlags = 0;
		if (vars[61] == 0)
		{
			if ((vars[43] == 0) || (vars[43] == 1))
			{
				aiFlags |= 64;
			}
			else if (tileType == 10)
			{
				aiFlags |= 4;
			}
			else if (tileType == 13)
			{
				if (world.targetIndex >= 0)
				{
					if (vars[34] == vars[29])
					{
						aiFlags |= 32;
					}
				}
			}
		}
		// When tickFrame returns true the tick ends before any action runs. Its second argument is
		// false for kinds 6 and 7.
		if (tickFrame((vars[61] == 0), ((vars[0] != 6) && (vars[0] != 7)), elapsed))
		{
			return 0;
		}
		if (vars[68] == 1)
		{
			setFacing(vars[29]);
			requestMove(-1, 1, 0);
		}
		else if (vars[68] == 2)
		{
			// Both axes scale by 12/16. For example, if cosValue gives 100 and vars[74] is 8,
			// vars[28] = 800 * 12 / 16 = 600.
			vars[28] = (FixedMath.cosValue(vars[71]) * vars[74]) * 12 / 16;
			vars[16] -= (FixedMath.sinValue(vars[71]) * vars[74]) * 12 / 16;
			updateFacing(vars[71]);
			requestMove(-1, 1, 0);
		}
		else if (vars[68] == 3)
		{
			vars[28] = (FixedMath.cosValue(vars[71]) * vars[74]) * 12 / 16;
		}
		else if (vars[68] == 6)
		{
			if (isType7())
			{
				// 140 * 12 / 16 = 105. The type 6 limit below is 3 * 16 * 12 / 16 = 36.
				if ((vars[35] == 0) && ((vars[31] <= (140 * 12 / 16)) && (vars[61] == 0)))
				{
					aiFlags |= 2;
				}
			}
			else if ((vars[35] == 0) && ((vars[31] <= (((3 * 16) * 12 / 16)) && (vars[61] == 0))))
			{
				if (Math.abs(vars[39] - vars[32]) <= (2 * 2))
				{
					aiFlags |= 1;
				}
			}
			// choose the next attack or movement sequence
			decide:
			if ((vars[38] <= 0) && (vars[61] == 0))
			{
				if (isType7())
				{
					if ((aiFlags & 2) != 0)
					{
						if (Walker.rollChance(5))
						{
							vars[35] = 32;
							activate(8);
							recordStep(1, 0);
							break decide;
						}
					}
				}
				else if ((aiFlags & 1) != 0)
				{
					if (Walker.rollChance(8))
					{
						// Setting vars[63] to 1 routes later ticks into the hit-test path at the
						// top of updateAI.
						vars[63] = 1;
						vars[35] = 14;
						requestMove(-1, 0, 1);
						recordStep(0, 0);
						break decide;
					}
				}
				// The 32, 4 and 64 tests form one else-if chain. Once an earlier outer test
				// passes, a failed roll does not fall through to the later ones.
				if (((aiFlags & 32) != 0) && (vars[37] != 2))
				{
					if (Walker.rollChance(5))
					{
						jump();
						setFacing(vars[29]);
						if (vars[29] == 1)
						{
							vars[51] = 0;
							vars[40] = 4 * 12 / 16;
						}
						else
						{
							vars[51] = 12867;
							vars[40] = 4 * 12 / 16;
						}
						recordStep(2, 0);
						break decide;
					}
				}
				else if (((aiFlags & 4) != 0) && (vars[37] != 2))
				{
					if ((vars[33] == 0) && ((vars[39] - vars[32]) >= 2) && Walker.rollChance(5))
					{
						jump();
						setFacing(vars[29]);
						// When vars[31] is 28 or less, the jump uses 6433 with vars[40] 0.
						// Otherwise it uses 0 or 12867, picked by vars[29], with vars[40] = 4 * 12
						// / 16 = 3.
						if (vars[31] <= 28)
						{
							vars[51] = 6433;
							vars[40] = 0;
						}
						else if (vars[29] == 1)
						{
							vars[51] = 0;
							vars[40] = 4 * 12 / 16;
						}
						else
						{
							vars[51] = 12867;
							vars[40] = 4 * 12 / 16;
						}
						recordStep(2, 0);
						break decide;
					}
				}
				else if (((aiFlags & 64) != 0) && Walker.rollChance(8))
				{
					jump();
					vars[40] = 4 * 12 / 16;
					vars[51] = 0;
					if (vars[43] == 0)
					{
						vars[51] = 12867;
					}
					recordStep(2, 0);
					break decide;
				}
				if (isType7())
				{
					if (vars[43] == -1)
					{
						// The roll is scaled by 12/16. For example, 100 gives a threshold of 75,
						// and vars[31] must exceed it before rollChance(8) can record step 4.
						distanceRoll = RandomUtil.nextInt(70, 130);
						if (vars[31] > (distanceRoll * 12 / 16))
						{
							if (Walker.rollChance(8))
							{
								recordStep(4, 6);
								break decide;
							}
						}
					}
					recordStep(7, 4);
				}
				else
				{
					if (vars[43] == -1)
					{
						distanceRoll = RandomUtil.nextInt(30, 46);
						if (vars[31] > (distanceRoll * 12 / 16))
						{
							if (Walker.rollChance(8))
							{
								recordStep(4, 4);
								break decide;
							}
						}
					}
					recordStep(7, 4);
				}
			}
			// This block runs even when the decide block above was skipped.
			if (vars[36] == 4)
			{
				vars[51] = 0;
				setFacing(vars[29]);
				if (vars[29] == 0)
				{
					vars[51] = 12867;
				}
				vars[28] = (FixedMath.cosValue(vars[51]) * vars[50]) * 12 / 16;
				vars[16] -= (FixedMath.sinValue(vars[51]) * vars[50]) * 12 / 16;
				requestMove(-1, 1, 0);
			}
			else if (vars[36] == 6)
			{
				vars[28] = (FixedMath.cosValue(vars[51]) * vars[50]) * 12 / 16;
				vars[16] -= (FixedMath.sinValue(vars[51]) * vars[50]) * 12 / 16;
				requestMove(-1, 1, 0);
			}
			else if (vars[36] == 7)
			{
				setFacing(vars[29]);
				requestMove(-1, 1, 0);
			}
			else if (vars[36] == 2)
			{
				// Mode 2 sets only the horizontal step, using vars[40] with the stored vars[51].
				vars[28] = (FixedMath.cosValue(vars[51]) * vars[40]) * 12 / 16;
			}
		}
		return 0;
	}

}
