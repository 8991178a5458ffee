package unnamed;

import javax.microedition.midlet.MIDlet;

/**
 * Turns EventSink callbacks into menu modes. At most one request is pending and one is queued.
 */
public abstract class AppController extends MessageBox
	implements EventSink
{
	char[] text;
	boolean pendingResult;
	ScreenTransition transition;
	private boolean unityDemoMode;
	int pendingId;
	int queuedId;
	EventSink eventSink;
	char[] extraText;
	int registerStatus;
	StringTableReader tableReader;
	String[] listItems;
	int operatorCommunity;
	/**
	 * The last community result, saved with the community name; -1 when there is none.
	 */
	int savedRank;
	/**
	 * Cleared to -1 with savedRank when a new community name arrives, and alone when the server
	 * changes the name.
	 */
	int pendingSubIndex;
	/**
	 * Set when the player skips online registration: results are then kept in savedRank instead
	 * of being submitted.
	 */
	boolean onlineSkipped;

	/**
	 * Indicateur du mode communauté.
	 * 
	 * @return vrai ou faux
	 */
	public final boolean isCommunityMode() {
		// Demo mode disables community mode even when an operator is set.
		return operatorCommunity > 0 && !isUnityDemoMode();
	}

	/**
	 * Indicateur de mode UnityDemo.
	 * 
	 * @return vrai si actif
	 */
	public final boolean isUnityDemoMode() {
		if (unityDemoMode) {
			"bce_isUpgraded".length();
			return true;
		}
		return false;
	}

	/**
	 * Intialiser les booleens de configuration sur le telephone.
	 */
	protected final void initSettings() {
		// Only the presence of the property counts. Its value is not read.
		unityDemoMode =
			((MIDlet)BaseMidlet.instance)
				.getAppProperty("UNITYDEMOMODE")
				!= null;
		eventSink = new EventQueue();
		String strOperatorCommunity =
			((MIDlet)BaseMidlet.instance)
				.getAppProperty("OPERATORCOMMUNITY");
		// A missing or unknown operator gives -1, which disables community mode.
		int community = -1;
		if (strOperatorCommunity != null) {
			if (strOperatorCommunity.equals("IPC")) {
				community = 1;
			} else if (strOperatorCommunity.equals("SPR")) {
				community = 2;
			}
		}
		operatorCommunity = community;
		// The transition is only created in community mode.
		if (isCommunityMode() && transition == null) {
			transition = new ScreenTransition();
		}
		pendingResult = true;
		// -1 means no request is pending or queued.
		pendingId = -1;
		queuedId = -1;
	}

	/**
	 * Reinitialiser la session.
	 */
	protected final void resetSession() {
		transition.reset();
		transition = new ScreenTransition();
	}

	/**
	 * Obtention du texte, tronqué à 12 caractères avec "..." si demandé.
	 */
	public final char[] getCommunityMessage(final boolean isFull) {
		// After this check, text is never null.
		if (text == null) {
			text = new char[0];
		}
		char[] actualText = text;
		// Longer text keeps its first 9 characters plus "...": 15 characters become 12.
		if (isFull && actualText.length > 12) {
			actualText = new char[12];
			System.arraycopy(text, 0, actualText, 0, 12);
			System.arraycopy("...".toCharArray(), 0, actualText, 12
				- "...".length(), "...".length());
		}
		return actualText;
	}

	public final void queueDraw(
		final int id,
		final StringTableReader tableReader,
		final String strText,
		final int n) {
		this.tableReader = tableReader;
		setMode(getRequestKind());
	}

	public final void queueRemove(final int id) {
		setMode(41);
	}

	/**
	 * Lance la requête, ou la met en attente si une autre est en cours.
	 */
	public final void sendResult(final int id) {
		// -1 means no request is pending.
		if (pendingId == -1) {
			pendingId = id;
			transition.start(id, "", null, eventSink);
			return;

		}
		// There is a single queued slot. A later call replaces the queued id.
		queuedId = id;
	}

	public final void queueAlert(final int type, int code, String text) {
		this.pendingId = -1;
	}

	/**
	 * Fin de requête : lance celle en attente s'il y en a une.
	 */
	public final void queueMessage(final int type, int code, String text) {
		// A queued request starts first. The result text and mode 53 apply only when nothing is
		// queued.
		if (queuedId != -1) {
			this.pendingId = queuedId;
			queuedId = -1;
			transition.start(this.pendingId, "", null, eventSink);
			return;
		}
		this.pendingId = -1;
		if (text != null) {
			extraText = text.toCharArray();
		} else {
			extraText = null;
		}
		setMode(53);
	}

	public final void queueClose(final int type) {
		setMode(52);
	}

	public final void queueName(final int type, String text) {
		this.text = text.toCharArray();
		setSavedRank(-1);
		setPendingSubIndex(-1);
		setMode(31);
	}

	public final void queueMove(int x, int y) {
		// A y of -40 selects mode 32. Any other value selects mode 36.
		if (y == -40) {
			setMode(32);
		} else {
			setMode(36);
			pendingResult = true;
		}
	}

	public final void queueResize(int x, int y) {
		setMode(39);
	}

	public final void queueShow(final int id) {
		setMode(40);
	}

	/**
	 * Affichage d'une liste.
	 */
	public final void queueList(final int id, String[] items) {
		// An empty list keeps the previous listItems.
		if (items.length == 0) {
			setMode(44);
		} else {
			listItems = items;
			setMode(45);
		}
	}

	public final void queueHide(final int id) {
		setMode(46);
	}

	public final void queuePair(
		final int id,
		final String strText1,
		final String strText2) {
		text = nameChars;
		setSavedRank(-1);
		setPendingSubIndex(-1);
		extraText = strText2.toCharArray();
		setMode(37);
		pendingResult = false;
	}

	public final void queueTagged(final int id, String message, final int status) {
		registerStatus = status;
		// Null becomes empty text.
		extraText = message == null ? "".toCharArray() : message.toCharArray();
		setMode(35);
	}

	/**
	 * Remplace le texte s'il a changé.
	 */
	public final void queueText(String s) {
		// If the text is unchanged, the cursor is left alone.
		if (s != null && !new String(getCommunityMessage(false)).equals(s)) {
			text = s.toCharArray();
			setPendingSubIndex(-1);
		}
	}

	protected abstract int getRequestKind();

	/**
	 * Sets the saved rank. A new community name passes -1, so a rank kept for the old name is not
	 * reused.
	 */
	protected final void setSavedRank(int rank) {
		savedRank = rank;
	}

	protected final void setPendingSubIndex(int index) {
		pendingSubIndex = index;
	}

	/**
	 * Annulation de l'action en cours.
	 */
	protected final void prepareRequest() {
		// Nothing is sent when no request is pending.
		if (pendingId != -1) {
			transition.start(pendingId, "", eventSink);
		}
	}

	/**
	 * Traite les événements mis en file par EventQueue.
	 */
	public final void processMessages() {
		// Events are only dispatched in community mode with an EventQueue sink.
		if (isCommunityMode() && eventSink instanceof EventQueue) {
			EventQueue safeEventQueue = (EventQueue)eventSink;
			EventSink safeEventSink = this;
			int eventCode = -1;
			Object[] event = null;
			// The first pass with eventCode -1 matches no case, so the loop begins by fetching.
			do {
				switch (eventCode) {
					case 0 :
						safeEventSink.queueMessage(
							((Integer)event[1]).intValue(),
							((Integer)event[2]).intValue(),
							(String)event[3]);
						break;
					case 1 :
						safeEventSink.queueAlert(
							((Integer)event[1]).intValue(),
							((Integer)event[2]).intValue(),
							(String)event[3]);
						break;
					case 2 :
						safeEventSink.queueClose(((Integer)event[1])
							.intValue());
						break;
					case 3 :
						safeEventSink.queueDraw(
							((Integer)event[1]).intValue(),
							(StringTableReader)event[2],
							(String)event[3],
							((Integer)event[4]).intValue());
						break;
					case 4 :
						safeEventSink.queueRemove(((Integer)event[1])
							.intValue());
						break;
					case 5 :
						safeEventSink.queueName(
							((Integer)event[1]).intValue(),
							(String)event[2]);
						break;
					case 6 :
						safeEventSink.queueMove(
							((Integer)event[1]).intValue(),
							((Integer)event[2]).intValue());
						break;
					case 7 :
						safeEventSink.queueResize(
							((Integer)event[1]).intValue(),
							((Integer)event[2]).intValue());
						break;
					case 8 :
						safeEventSink.queueShow(((Integer)event[1]).intValue());
						break;
					case 9 :
						safeEventSink.queueList(
							((Integer)event[1]).intValue(),
							(String[])event[2]);
						break;
					case 10 :
						safeEventSink.queueHide(((Integer)event[1]).intValue());
						break;
					case 11 :
						safeEventSink.queuePair(
							((Integer)event[1]).intValue(),
							(String)event[2],
							(String)event[3]);
						break;
					case 12 :
						safeEventSink.queueTagged(
							((Integer)event[1]).intValue(),
							(String)event[2],
							((Integer)event[3]).intValue());
						break;
					case 13 :
						safeEventSink.queueText((String)event[1]);
						break;
			}
				// The lock is held only while dequeuing, so handlers run outside it. The loop
				// drains the queue until it is empty.
				synchronized (safeEventQueue.items) {
					if (safeEventQueue.items.size() > 0) {
						event = (Object[])safeEventQueue.items.elementAt(0);
						safeEventQueue.items.removeElementAt(0);
						// event[0] holds the event code 0 to 13. The remaining slots hold the
						// handler arguments in order.
						eventCode = ((Integer)event[0]).intValue();
					} else {
						eventCode = -1;
					}
				}
			} while (eventCode != -1);
		}
	}
}
