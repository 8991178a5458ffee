/*
 * Declares fourteen queue operations, which EventQueue implements by recording them as tagged
 * arrays. Each operation except queueText takes an int first. The parameter names here differ from
 * EventQueue's, so go by position.
 */
package unnamed;

public interface EventSink
{
	void queueMessage( int type, int code, String text );
	void queueAlert( int type, int code, String text );
	void queueClose( int type );
	void queueDraw( int type, StringTableReader table, String text, int count );
	void queueRemove( int type );
	void queueName( int type, String text );
	void queueMove( int type, int code );
	void queueResize( int type, int code );
	void queueShow( int type );
	void queueList( int type, String[] items );
	void queueHide( int type );
	void queuePair( int type, String name, String message );
	void queueTagged( int type, String text, int code );
	void queueText( String text );
}
