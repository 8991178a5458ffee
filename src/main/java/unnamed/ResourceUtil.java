package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class ResourceUtil
{
	/**
	 * Close stream after call
	 */
	public static byte[] readAll( InputStream stream ) throws IOException
	{
		Vector vec = new Vector();
		byte[] pg = new byte[ 1024 ];
		int pos = 0;
		int rd = 0;
		// Reads into 1024-byte pages. A full page is stored and a new one started. The loop ends
		// when read returns 0 or -1.
		do
		{
			pos += rd;
			if( pos == 1024 )
			{
				vec.addElement( pg );
				pg = new byte[ 1024 ];
				pos = 0;
			}
		}
		while( ( rd = stream.read( pg, pos, 1024 - pos ) ) > 0 );
		int n = vec.size();
		// For example, 2 full pages plus 300 bytes gives 2*1024+300 = 2348 bytes.
		byte[] arr = new byte[ ( n << 10 )+pos ];
		for( int i = 0; i < n; i++ )
		{
			System.arraycopy( (byte[])vec.elementAt( i ), 0, arr, i << 10, 1024 );
		}
		if( pos > 0 )
		{
			System.arraycopy( pg, 0, arr, n << 10, pos );
		}
		return arr;
	}

	public static byte[] readResource( String s )
	{
		byte[] result = null;
		try
		{
			InputStream stream = openResource( s );
			try
			{
				result = readAll( stream );
			}
			finally
			{
				stream.close();
			}
		}
		catch( Exception exc )
		{
		}
		return result;
	}

	public static Image loadImage( String s )
	{
		try
		{
			return Image.createImage( s );
		}
		catch( Exception e )
		{
			// A load failure yields null rather than an exception.
			return null;
		}
	}

	public static final DataInputStream openResource( String s )
	{
		InputStream stream = s.getClass().getResourceAsStream( s );
		return new DataInputStream( stream );
	}
}
