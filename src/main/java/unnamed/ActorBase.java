package unnamed;

/**
 * Abstract extension of Layout that keeps no fields of its own.
 */
public abstract class ActorBase extends Layout
{
	public ActorBase()
	{
		short[] slots = { -1, -1, -1, -1, -1, -1, -1 };
	}
}
