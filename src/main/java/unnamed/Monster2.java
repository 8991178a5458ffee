package unnamed;

public final class Monster2 extends GameActor
{

	public Monster2()
	{
		super(25, 4, 0);
	}

	public final void reset()
	{
		vars[0] = -1;
		vars[23] = 0;
		vars[22] = 0;
		vars[14] = 0;
		vars[15] = 0;
		vars[20] = 0;
		vars[16] = 0;
		vars[21] = 0;
		objects[1] = world.resources[25];
	}

	public final void spawn(int x, int y, int kind, int speed)
	{
		// reset restores the defaults first, so objects[1] is back to resources[25] unless type 9
		// or 10 replaces it.
		reset();
		vars[0] = kind;
		vars[14] = x;
		vars[15] = y << 12;
		// vars[21] is 1 before launch, and the sounds play only if it is 0 afterwards.
		vars[21] = 1;
		if (vars[0] < 6)
		{
			if (vars[0] == 1)
			{
				vars[22] = 1;
				launch(2);
				if (vars[21] == 0)
				{
					world.playSound((RandomUtil.nextInt(0, 1) > 0) ? 11 : 12);
					return;
				}
			}
			else if (vars[0] == 0)
			{
				launch(0);
				return;
			}
		}
		else
		{
			int yOff = -6;
			int xOff = 0;
			boolean special = false;
			if (vars[0] == 9)
			{
				objects[1] = world.resources[5];
				xOff = RandomUtil.nextInt(-4, 4);
				launch(11);
				special = true;
			}
			if (vars[0] == 10)
			{
				xOff = RandomUtil.nextInt(-4, 4);
				objects[1] = world.resources[0];
				launch(-1);
				special = true;
			}
			if (!special)
			{
				vars[22] = 1;
				xOff = RandomUtil.nextInt(-6, 6);
				yOff = RandomUtil.nextInt(-18, -10);
				// Type 6 maps to launch(3), type 7 to launch(4), and so on.
				launch(3 + (vars[0] - 6));
				if (vars[21] == 0)
				{
					world.playSound((RandomUtil.nextInt(0, 1) > 0) ? 10 : 12);
				}
			}
			vars[16] = GameObject.toFixed(yOff);
			vars[17] = vars[16];
			vars[20] = xOff;
		}
	}

	/**
	 * Plays the given scene once from its first frame (a negative scene keeps the current one) and
	 * clears the vars[21] delay, so the particle moves and draws from this frame on. The particle
	 * loop resets it when advance reports the end of the scene.
	 */
	private final void launch(int scene)
	{
		moveTo(scene, 0, 0, true);
		vars[21] = 0;
	}

}
