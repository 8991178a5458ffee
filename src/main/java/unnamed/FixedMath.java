package unnamed;

/**
 * Integer fixed-point helpers with 12 fractional bits, so 4096 stands for 1.0. Angles use a period
 * of 25735, with quarter points at 6433, 12867 and 19300. sinValue and cosValue fold an angle into
 * the first quarter and then evaluate a short polynomial. atan2 divides the smaller magnitude by
 * the larger, so arctan only ever sees a ratio in [-4096, 4096].
 */
public abstract class FixedMath extends BaseObject
{
	// Fixed-point multiply: (a * b) >> 12
	public static final int multiply( int a, int b )
	{
		// Widening to long stops the product overflowing before the shift; for example 8192 * 8192
		// >> 12 gives 16384, so 2.0 * 2.0 = 4.0.
		long result = (long)a * b;
		return (int)( result >> 12 );
	}

	// Fixed-point divide: (a << 12) / b
	public static final int divide( int a, int b )
	{
		long shifted = (long)a << 12;
		// A b of zero throws ArithmeticException; for example 4096 / 8192 gives 16777216 / 8192 =
		// 2048, which is 0.5.
		return (int)( shifted / b );
	}

	// Sine approximation using fixed-point (period = 25735)
	public static int sinValue( int angle )
	{
		// Adding 1000 periods keeps the remainder non-negative for negative angles; for example
		// -6433 becomes 25728567 % 25735 = 19302.
		int bounded = angle + 25735000;
		int normalized = bounded % 25735;
		boolean isNegative = false;

		// The second quarter is mirrored, the third is shifted and negated, and the fourth is
		// mirrored from 25734 and negated, so the polynomial only sees 0..6433.
		if( normalized > 6433 && normalized <= 12867 )
		{
			normalized = 12867 - normalized;
		}
		else if( normalized > 12867 && normalized <= 19300 )
		{
			normalized -= 12867;
			isNegative = true;
		}
		else if( normalized > 19300 )
		{
			normalized = 25734 - normalized;
			isNegative = true;
		}

		int x = normalized;
		int x2 = (int)( (long)x * x >> 12 );
		int term1 = 31 * x2 >> 12;
		int term2 = term1 - 680;
		int term3 = x2 * term2 >> 12;
		int term4 = term3 + 4096;
		// Traced at 6433: x2 = 10103, term1 = 76, term2 = -604, term3 = -1490, term4 = 2606,
		// result = 4092, close to 4096.
		int result = (int)( (long)term4 * normalized >> 12 );
		return isNegative ? -result : result;
	}

	// Cosine approximation using fixed-point (period = 25735)
	public static int cosValue( int angle )
	{
		int bounded = angle + 25735000;
		int normalized = bounded % 25735;
		boolean isNegative = false;

		// The first branch catches the second quarter, so the next branch's condition in effect
		// covers only 12868..19300, which is likewise negated.
		if( normalized > 6433 && normalized <= 12867 )
		{
			normalized = 12867 - normalized;
			isNegative = true;
		}
		else if( normalized > 6433 && normalized <= 19300 )
		{
			normalized -= 12867;
			isNegative = true;
		}
		else if( normalized > 19300 )
		{
			normalized = 25734 - normalized;
		}

		int x = normalized;
		int x2 = (int)( (long)x * x >> 12 );
		int term1 = 145 * x2 >> 12;
		int term2 = term1 - 2034;
		int term3 = x2 * term2 >> 12;
		int term4 = term3 + 4096;
		// At normalized 0, x2 is 0, so the result is exactly 4096.
		return isNegative ? -term4 : term4;
	}

	// Polynomial arctangent for a fixed-point ratio in [-1, 1]
	private static int arctan( int ratio )
	{
		// At ratio 4096, poly goes -263, 474, -878, 3217, and the return is 3217, about half of
		// 6433.
		int sq = ratio * ratio >> 12;
		int poly = ( 85 * sq >> 12 ) - 348;
		poly = ( poly * sq >> 12 ) + 737;
		poly = ( poly * sq >> 12 ) - 1352;
		poly = ( poly * sq >> 12 ) + 4095;
		return poly * ratio >> 12;
	}

	public static int atan2( int y, int x )
	{
		// x is negated first, and every trace uses that negated value; for example (y 4096, x 0)
		// gives 0, (0, -4096) gives 6433, (-4096, 0) gives 12867 and (0, 4096) gives 19299.
		int negX = -x;
		if( y == 0 && negX == 0 )
		{
			return 0;
		}
		else if( Math.abs( y ) < Math.abs( negX ) )
		{
			int ratio = divide( y, negX );
			int result = arctan( ratio );
			return negX > 0 ? 6433 - result : 19299 - result;
		}
		else
		{
			// Here |y| >= |negX| and both are not zero, so y is nonzero and the divide cannot hit
			// zero.
			int ratio = divide( negX, y );
			int result = arctan( ratio );
			return y > 0 ? ( negX >= 0 ? result : result + 25735 ) : result + 12867;
		}
	}
}
