/*
 * Sends community requests to the server and reports each answer to the caller's sink. The class
 * plays two parts: the public instance is the session, holding the unfinished jobs, the most
 * recent thread and the closed flag, while each request is a private instance that runs on its own
 * thread. send chains every new thread to the one before it through previous, and run joins that
 * thread before it connects. drop and reset mark jobs and close their connections under the
 * session's lock, so a dropped job never reports.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.HttpConnection;

/**
 * The community requests (login, registration, top scores, ranking lists, info and score
 * submission). Each request is one HTTP exchange made through ServerLink on a new thread, so the
 * game thread never waits on the network; the answer is reported to the EventSink given with the
 * request, and AppController.processMessages turns it into a screen. The requests of one
 * ScreenTransition are sent one after the other, in the order they were made. After reset nothing
 * more is sent or reported.
 *
 * Request body, after the header written by ServerLink.openPostStream: int kind, then the kind's
 * fields.
 *   1 login     nothing
 *   2 register  UTF name, UTF number ("" when there is none)
 *   3 scores    UTF table ("" for the overall table), int first position (0 for the top)
 *   4 ranking   int list, UTF name ("" for the caller)
 *   5 info      nothing
 *   6 submit    int score, UTF text
 * Response body, after the header skipped by ServerLink.openResponseStream: int status (0 done,
 * 1 unknown user, 2 refused), UTF message (may be empty), then, with status 0 only:
 *   login     UTF name
 *   register  UTF name
 *   scores    a table as StringTableReader.read reads it: UTF table, int first position, int the
 *             caller's rank (0 when not ranked), int number of ranked players, int count, then
 *             count times (int position, UTF name, int score, UTF "")
 *   ranking   int the caller's position in the list (0 when not ranked)
 *   info      int count, then count UTF lines
 *   submit    int the rank of the score
 * No answer (no connection, an HTTP status other than 200, a short body) counts as a failure.
 */
public class ScreenTransition
	implements Runnable
{
	static final int LOGIN = 1;
	static final int REGISTER = 2;
	static final int SCORES = 3;
	static final int RANKING = 4;
	static final int INFO = 5;
	static final int SUBMIT = 6;

	// AppController.queueMove shows the offer to register (mode 32) for this code.
	private static final int NOT_REGISTERED = -40;

	// The session: its unfinished requests, the thread of the last one, and whether reset was
	// called.
	private Vector jobs;
	private Thread last;
	private boolean closed;

	// One request, made by the session's start/register/request methods.
	private ScreenTransition session;
	private Thread previous;
	private int kind;
	private int number;
	private String text;
	private String phoneNumber;
	private EventSink sink;
	/**
	 * dropped is read and written only under the session's monitor, and connection is assigned
	 * under it, so drop sees a connection as soon as run opens it.
	 */
	private boolean dropped;
	private HttpConnection connection;

	public ScreenTransition()
	{
		jobs = new Vector();
	}

	private ScreenTransition(ScreenTransition session, int kind, int number, String text, String phoneNumber, EventSink sink)
	{
		this.session = session;
		this.kind = kind;
		this.number = number;
		// Null texts become "" because DataOutputStream.writeUTF throws NullPointerException on
		// null.
		this.text = text == null ? "" : text;
		this.phoneNumber = phoneNumber == null ? "" : phoneNumber;
		this.sink = sink;
	}

	/**
	 * Ends the session: requests not yet sent are not sent, open connections are closed, and no
	 * answer is reported any more.
	 */
	public void reset()
	{
		synchronized(this)
		{
			// closed is set under the lock before dropping, so a send that races with reset either
			// adds its job before drop runs, and that job is dropped, or it sees closed and sends
			// nothing.
			closed = true;
		}
		drop(-1);
	}

	/**
	 * Login for the user id of the request header. The name registered for it comes back through
	 * queueName; an unknown user through queueMove(kind, -40); a failure through queueMove(kind, -1).
	 */
	public void start(EventSink sink)
	{
		send(LOGIN, 0, null, null, sink);
	}

	/**
	 * Submits a score. The answer comes back through queueMessage(score, rank, server text or null),
	 * also when the server refuses the score (its text says why); no answer gives queueClose(score).
	 * data is not sent: the callers give null.
	 */
	public void start(int score, String text, Object data, EventSink sink)
	{
		send(SUBMIT, score, text, null, sink);
	}

	/**
	 * Cancels the submission of this score: it is not sent if it has not been yet, and its answer
	 * is not reported. Nothing goes to the server; queueAlert(score, 0, text) reports the
	 * cancellation.
	 */
	public void start(int score, String text, EventSink sink)
	{
		// drop matches submissions by score, so every unfinished submission with an equal score is
		// cancelled, not only one.
		drop(score);
		sink.queueAlert(score, 0, text);
	}

	/**
	 * Registers a name (and a phone number, or null) for the user id of the request header. Done:
	 * queuePair(kind, name, server text); refused: queueTagged(kind, server text, status); no
	 * answer: queueTagged(kind, null, -1).
	 */
	public void register(String name, String number, EventSink sink)
	{
		send(REGISTER, 0, name, number, sink);
	}

	/**
	 * The score table from position first (0 for the top). Done: queueDraw(kind, table, server text
	 * or null, table count), table.rank the caller's rank (0 when not ranked);
	 * otherwise queueRemove(kind).
	 */
	public void requestScores(String table, int first, EventSink sink)
	{
		send(SCORES, first, table, null, sink);
	}

	/**
	 * The caller's place in ranking list number list (name null means the caller). Done:
	 * queueResize(list, position); otherwise queueShow(list).
	 */
	public void requestRanking(int list, String name, EventSink sink)
	{
		send(RANKING, list, name, null, sink);
	}

	/**
	 * The server's info lines. Done: queueList(kind, lines), possibly empty; otherwise
	 * queueHide(kind).
	 */
	public void requestInfo(EventSink sink)
	{
		send(INFO, 0, null, null, sink);
	}

	private void send(int kind, int number, String text, String phoneNumber, EventSink sink)
	{
		ScreenTransition job = new ScreenTransition(this, kind, number, text, phoneNumber, sink);
		Thread thread;
		synchronized(this)
		{
			// After reset a request is neither queued nor started, and its sink hears nothing.
			if(closed)
				return;
			jobs.addElement(job);
			job.previous = last;
			thread = new Thread(job);
			last = thread;
		}
		thread.start();
	}

	/**
	 * Drops the unfinished submissions of this score, or every unfinished request for -1, and
	 * closes their connections.
	 */
	private void drop(int score)
	{
		synchronized(this)
		{
			for(int i = 0; i < jobs.size(); i++)
			{
				ScreenTransition job = (ScreenTransition)jobs.elementAt(i);
				// With -1 every job matches; otherwise only SUBMIT jobs whose number, the score,
				// equals the given score. A job that has not connected yet finds dropped set at
				// the check in run and never opens a connection.
				if(score == -1 || job.kind == SUBMIT && job.number == score)
				{
					job.dropped = true;
					ServerLink.closeAll(null, null, job.connection);
				}
			}
		}
	}

	/**
	 * Runs one request: waits for the one made before it, then makes the exchange and reports it.
	 */
	public void run()
	{
		if(previous != null)
			try
			{
				// An interrupted wait is ignored, and the request goes ahead without waiting
				// further.
				previous.join();
			}
			catch(InterruptedException e) { }
		previous = null;
		DataOutputStream out = null;
		DataInputStream in = null;
		int status = -1;
		String message = null;
		String name = null;
		int value = 0;
		String[] lines = null;
		StringTableReader table = null;
		try
		{
			// The connection is opened under the session lock, so a drop running at the same time
			// either prevents it or finds the new connection and closes it.
			synchronized(session)
			{
				if(!dropped)
					connection = ServerLink.openEntryConnection();
			}
			if(connection != null)
			{
				out = ServerLink.openPostStream(connection, kind);
				out.writeInt(kind);
				switch(kind)
				{
				case REGISTER:
					out.writeUTF(text);
					out.writeUTF(phoneNumber);
					break;
				case SCORES:
					out.writeUTF(text);
					out.writeInt(number);
					break;
				case RANKING:
					out.writeInt(number);
					out.writeUTF(text);
					break;
				case SUBMIT:
					out.writeInt(number);
					out.writeUTF(text);
					break;
				}
				out.flush();
				in = ServerLink.openResponseStream(connection);
			}
			if(in != null)
			{
				int answer = in.readInt();
				message = in.readUTF();
				if(answer == 0)
					switch(kind)
					{
					case LOGIN:
					case REGISTER:
						name = in.readUTF();
						break;
					case SCORES:
						table = new StringTableReader();
						value = table.read(in);
						// A negative result from read counts as a failed answer: the IOException
						// reaches the catch, which sets status -1.
						if(value < 0)
							throw new IOException();
						break;
					case RANKING:
					case SUBMIT:
						value = in.readInt();
						break;
					case INFO:
						lines = new String[in.readInt()];
						for(int i = 0; i < lines.length; i++)
							lines[i] = in.readUTF();
						break;
					}
				// Only a complete answer counts.
				status = answer;
			}
		}
		catch(Throwable throwable)
		{
			// Any error, including the I/O failure of a dropped job whose connection was closed
			// during the exchange, ends with status -1.
			status = -1;
		}
		finally
		{
			ServerLink.closeAll(in, out, connection);
		}
		synchronized(session)
		{
			// The job leaves the list whether or not it reports. dropped and closed are checked
			// under the same lock that drop and reset take, so once either of them has returned,
			// this job cannot report.
			session.jobs.removeElement(this);
			if(!dropped && !session.closed)
				report(status, message, name, value, lines, table);
		}
	}

	/**
	 * Reports the answer the way AppController's EventSink methods expect it; status -1 means no
	 * answer.
	 */
	private void report(int status, String message, String name, int value, String[] lines, StringTableReader table)
	{
		// An empty text counts as none, except for queuePair, which needs a text (a complete answer
		// always has one).
		if(kind != REGISTER && message != null && message.length() == 0)
			message = null;
		switch(kind)
		{
		case LOGIN:
			// A login answered with status 1 becomes queueMove(1, -40), and status 2 or no answer
			// becomes queueMove(1, -1).
			if(status == 0)
				sink.queueName(kind, name);
			else
				sink.queueMove(kind, status == 1 ? NOT_REGISTERED : -1);
			break;
		case REGISTER:
			if(status == 0)
				sink.queuePair(kind, name, message);
			else
				sink.queueTagged(kind, message, status);
			break;
		case SCORES:
			if(status == 0)
				sink.queueDraw(kind, table, message, value);
			else
				sink.queueRemove(kind);
			break;
		case RANKING:
			// RANKING passes the list number, not kind, to both sink methods.
			if(status == 0)
				sink.queueResize(number, value);
			else
				sink.queueShow(number);
			break;
		case INFO:
			if(status == 0)
				sink.queueList(kind, lines);
			else
				sink.queueHide(kind);
			break;
		case SUBMIT:
			// A refused submission of 500 (status 2) becomes queueMessage(500, -1, text), while no
			// answer at all becomes queueClose(500).
			if(status == -1)
				sink.queueClose(number);
			else
				sink.queueMessage(number, status == 0 ? value : -1, message);
			break;
		}
	}
}
