package unnamed;

import java.util.Random;

public final class RandomUtil
{
	private static Random random;

	private RandomUtil()
	{
		super();
	}

	public static int nextInt( int a, int b )
	{
		if( random == null )
		{
			// The fixed seed 0 makes the sequence repeat on every run.
			random = new Random( 0L );
		}
		if( b+1-a == 0 )
		{
			return a;
		}
		return (random.nextInt() & 16777215) % ((b+1) - a) + a;
	}
}
