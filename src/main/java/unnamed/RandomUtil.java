package unnamed;

import java.util.Random;

/**
 * Seeded with 0 on first use, so each run repeats the same sequence.
 */
public final class RandomUtil
{
	private static Random random;

	private RandomUtil()
	{
		super();
	}

	public static int nextInt( int min, int max )
	{
		if( random == null )
		{
			random = new Random( 0L );
		}
		if( max+1-min == 0 )
		{
			return min;
		}
		// Masking to 24 bits keeps the value non-negative; with min 3 and max 5, value % 3 + 3
		// gives 3..5.
		return (random.nextInt() & 16777215) % ((max+1) - min) + min;
	}
}
