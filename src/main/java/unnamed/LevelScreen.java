package unnamed;

/**
 * Aims by stepping the index vars[92] one unit per step toward the target vars[93] while vars[90]
 * is 1. Each call to currentAimScene also picks the aimScenes entry passed to requestMove. A
 * countdown in vars[70] either picks a new target from the vars[31] thresholds, once per vars[46],
 * or fires activate(15) when it runs out in state vars[68] == 4. postUpdate hurts GameActor.world
 * when the rects overlap, and onCommand 15 fires aimAttack at aimAngles for the current index.
 */
public final class LevelScreen extends Walker
{
	protected LevelScreen()
	{
		super( 10, 7, 3 );
		vars[24] = 1;
		vars[60] = 0;
		// The scene comes from the current vars[92] aim index, which starts at 0 here.
		requestMove( currentAimScene(), 1, 0 );
	}

	public final void onFramesLoaded()
	{
		// vars[23] picks a start at either end of the range, index 0 or 8; the target is set
		// equal, so no stepping follows.
		if (vars[23] == 0)
		{
			vars[92] = 0;
		}
		else
		{
			vars[92] = 8;
		}
		vars[93] = vars[92];
		vars[91] = 0;
		requestMove( currentAimScene(), 1, 0 );
	}

	private int currentAimScene()
	{
		// Indices 0..3 set vars[48] to 1 and 4 and up set it to 0; for example, index 5 sets 0 and
		// returns aimScenes[5].
		if (vars[92] >= 4)
		{
			vars[48] = 0;
		}
		else
		{
			vars[48] = 1;
		}
		return aimScenes[vars[92]];
	}

	protected final void step( int dt )
	{
		if (vars[55] == 1)
		{
			return;
		}
		if (vars[90] == 1)
		{
			// Each call moves one unit; for example, going from 2 to a target of 6 takes four
			// moving calls, then a fifth that finds them equal and clears vars[90] and vars[91].
			if (vars[93] == vars[92])
			{
				vars[91] = 0;
				vars[90] = 0;
			}
			else
			{
				if (vars[93] > vars[92])
				{
					vars[92]++;
				}
				else
				{
					if (vars[93] < vars[92])
					{
						vars[92]--;
					}
				}
			}
			// Runs even on the call that only clears the flag, so the current scene is requested
			// again.
			requestMove( currentAimScene(), 1, 0 );
			// In state 4 nothing else runs while the aim is still turning.
			if (vars[68] == 4 && vars[90] == 1)
			{
				return;
			}
		}
		if (vars[70] >= 0)
		{
			// When the decrement reaches -1 in state 4, activate runs and execution falls through
			// to tickAndCheck. Every other countdown call returns early.
			vars[70]--;
			if (vars[70] < 0 && vars[68] == 4)
			{
				activate( 15 );
				vars[63] = 0;
			}
			else
			{
				// The target is chosen only while vars[46] is 0, and it is set to 1 right after,
				// so later countdown calls skip the choice.
				if (vars[46] == 0 && vars[68] == 4)
				{
					int range = 10;
					// The thresholds range*12/16 round down to 7, 15, 22 and 30 against
					// vars[31]. Below 7 gives 4 either way. Otherwise vars[29] == 0 picks from
					// 5..8 and any other value picks from 3..0.
					if (range * 12 / 16 > vars[31])
					{
						vars[93] = 4;
					}
					else
					{
						range = 20;
						if (range * 12 / 16 > vars[31])
						{
							if (vars[29] == 0)
							{
								vars[93] = 5;
							}
							else
							{
								vars[93] = 3;
							}
						}
						else
						{
							range = 30;
							if (range * 12 / 16 > vars[31])
							{
								if (vars[29] == 0)
								{
									vars[93] = 6;
								}
								else
								{
									vars[93] = 2;
								}
							}
							else
							{
								range = 40;
								if (range * 12 / 16 > vars[31])
								{
									if (vars[29] == 0)
									{
										vars[93] = 7;
									}
									else
									{
										vars[93] = 1;
									}
								}
								else
								{
									if (vars[29] == 0)
									{
										vars[93] = 8;
									}
									else
									{
										vars[93] = 0;
									}
								}
							}
						}
					}
					// Stepping starts only when the new target differs from the current index.
					if (vars[93] != vars[92])
					{
						vars[90] = 1;
					}
				}
				vars[46] = 1;
				return;
			}
		}
		tickAndCheck( true, true, -1, dt );
		// Adds 4096 * 12 / 16 = 3072 per tick.
		vars[47] += 4096 * 12 / 16;
	}

	protected final void postUpdate()
	{
		// Computed before the hitsDisabled check, but used only in the mounted branch.
		int variantOne = (vars[87] == 1) ? 1 : 0;
		if (GameActor.world.hitsDisabled)
		{
			return;
		}
		if (RectUtil.intersects( GameActor.world.bounds, getRect() ))
		{
			if (GameActor.world.mounted)
			{
				if (GameActor.world.mountEnergy > 0)
				{
					// The knock value is -65536 * 12 / 16 = -49152, applied only while mountEnergy
					// is positive.
					GameActor.world.knockUp( true, -65536 * 12 / 16 );
					if (variantOne != 0)
					{
						// The extra 64-point hit happens only when vars[87] is 1.
						GameActor.world.takeHit( 64 );
						return;
					}
				}
			}
			else
			{
				// When not mounted, a hit lands if posY < vars[14] with vars[28] negative, or if
				// vars[28] is positive; a vars[28] of 0 gives no hit.
				if (GameActor.world.posY < vars[14] && vars[28] < 0)
				{
					GameActor.world.takeHit( GameActor.world.enemyDamage[ 0 ] );
					return;
				}
				if (vars[28] > 0)
				{
					GameActor.world.takeHit( GameActor.world.enemyDamage[ 0 ] );
				}
			}
		}
	}

	protected final void onCommand( int command )
	{
		if (command == 15)
		{
			// The angle is kept in vars[45] before firing.
			vars[45] = aimAngles[vars[92]];
			aimAttack( 13, vars[45], 24576, 8 );
		}
	}
}
