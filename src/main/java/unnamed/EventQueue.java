/*
 * Turns each EventSink call into an Object array and appends it to the shared items Vector.
 * Element 0 of each array is an Integer kind code from 0 to 13, one per method. The call's
 * arguments follow in order, with ints boxed as Integer. Every append holds the Vector's own lock,
 * and nothing in this class removes entries.
 */
package unnamed;

import java.util.Vector;

public final class EventQueue implements EventSink
{
	/**
	 * Public and shared, so code that reads or drains it should lock this same Vector, as enqueue
	 * does.
	 */
	public Vector items;

	public EventQueue()
	{
		super();
		this.items = new Vector();
	}

	public final void queueMessage( int id, int type, String text )
	{
		this.enqueue( new Object[] { new Integer( 0 ), new Integer( id ), new Integer( type ), text } );
	}

	public final void queueAlert( int id, int type, String text )
	{
		this.enqueue( new Object[] { new Integer( 1 ), new Integer( id ), new Integer( type ), text } );
	}

	public final void queueClose( int id )
	{
		this.enqueue( new Object[] { new Integer( 2 ), new Integer( id ) } );
	}

	public final void queueDraw( int id, StringTableReader table, String text, int count )
	{
		// Unlike the other kinds, the table and text come before count.
		this.enqueue( new Object[] { new Integer( 3 ), new Integer( id ), table, text, new Integer( count ) } );
	}

	public final void queueRemove( int id )
	{
		this.enqueue( new Object[] { new Integer( 4 ), new Integer( id ) } );
	}

	public final void queueName( int id, String text )
	{
		this.enqueue( new Object[] { new Integer( 5 ), new Integer( id ), text } );
	}

	public final void queueMove( int id, int type )
	{
		this.enqueue( new Object[] { new Integer( 6 ), new Integer( id ), new Integer( type ) } );
	}

	public final void queueResize( int id, int type )
	{
		this.enqueue( new Object[] { new Integer( 7 ), new Integer( id ), new Integer( type ) } );
	}

	public final void queueShow( int id )
	{
		this.enqueue( new Object[] { new Integer( 8 ), new Integer( id ) } );
	}

	public final void queueList( int id, String[] items )
	{
		this.enqueue( new Object[] { new Integer( 9 ), new Integer( id ), items } );
	}

	public final void queueHide( int id )
	{
		this.enqueue( new Object[] { new Integer( 10 ), new Integer( id ) } );
	}

	public final void queuePair( int id, String name, String message )
	{
		this.enqueue( new Object[] { new Integer( 11 ), new Integer( id ), name, message } );
	}

	public final void queueTagged( int id, String text, int type )
	{
		this.enqueue( new Object[] { new Integer( 12 ), new Integer( id ), text, new Integer( type ) } );
	}

	/**
	 * This is the only kind with no id; its array holds just code 13 and the text.
	 */
	public final void queueText( String text )
	{
		this.enqueue( new Object[] { new Integer( 13 ), text } );
	}

	/**
	 * Locks the Vector rather than this queue, so the lock matches the one any other holder of
	 * items can take.
	 */
	private void enqueue( Object item )
	{
		synchronized( this.items )
		{
			this.items.addElement( item );
		}
	}
}
