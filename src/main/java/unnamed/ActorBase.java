package unnamed;

/**
 * Abstract extension of Camera that keeps no fields of its own.
 */
public abstract class ActorBase extends Camera
{
	public ActorBase()
	{
		short[] slots = { -1, -1, -1, -1, -1, -1, -1 };
	}
}
