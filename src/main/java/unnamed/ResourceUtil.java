package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Reads bundled resources. readAll gathers a stream into 1024-byte pages and then copies them into
 * one array of exact size. readResource opens and closes the stream around readAll and yields null
 * on any exception. loadImage returns null for any image that fails to load.
 */
public final class ResourceUtil
{
	/**
	 * Close stream after call
	 */
	public static byte[] readAll( InputStream stream ) throws IOException
	{
		Vector pages = new Vector();
		byte[] page = new byte[ 1024 ];
		int pos = 0;
		int count = 0;
		do
		{
			pos += count;
			// A full page is stored and a fresh one begun; for example, 2500 bytes end as two
			// stored pages plus pos 452.
			if( pos == 1024 )
			{
				pages.addElement( page );
				page = new byte[ 1024 ];
				pos = 0;
			}
		}
		while( ( count = stream.read( page, pos, 1024 - pos ) ) > 0 );
		int pageCount = pages.size();
		// The length is pages * 1024 + pos, so 2 * 1024 + 452 = 2500 in that example.
		byte[] data = new byte[ ( pageCount << 10 )+pos ];
		for( int i = 0; i < pageCount; i++ )
		{
			System.arraycopy( (byte[])pages.elementAt( i ), 0, data, i << 10, 1024 );
		}
		if( pos > 0 )
		{
			System.arraycopy( page, 0, data, pageCount << 10, pos );
		}
		return data;
	}

	public static byte[] readResource( String path )
	{
		byte[] result = null;
		try
		{
			InputStream stream = openResource( path );
			try
			{
				result = readAll( stream );
			}
			finally
			{
				// Runs even when readAll throws, and any exception from here is also swallowed
				// below, leaving result null.
				stream.close();
			}
		}
		catch( Exception exc )
		{
		}
		return result;
	}

	public static Image loadImage( String path )
	{
		try
		{
			return Image.createImage( path );
		}
		catch( Exception e )
		{
			return null;
		}
	}

	public static final DataInputStream openResource( String path )
	{
		// The lookup goes through String's Class, since path.getClass() is String.class.
		return new DataInputStream( path.getClass().getResourceAsStream( path ) );
	}
}
