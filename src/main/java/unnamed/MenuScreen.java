/*
 * Turns a mode number into a MenuList and turns picks on those lists into the next mode or a
 * network request. buildCommunityMenu builds each screen through setupText, addEntry and
 * finishBuild. handleAction and handleCommand react to an entry pick or a command. Ranking, score
 * and info requests call prepareRequest, start the call on transition with eventSink, then call
 * awaitRequest, which moves to the waiting screen 30. requestKind is the state that links a
 * started request to abandonRequest, and rankingIndex carries the list pick from mode 38 into the
 * mode 39 screen.
 */
package unnamed;

/**
 * Builds each menu screen from its mode number and routes entry picks and commands back into mode
 * changes and service requests. Subclasses supply score-line formatting and the score reported by
 * sendResult.
 */
public abstract class MenuScreen
extends StageScene {
    /**
     * Lines built by MenuBase2.buildLines while mode 42 is built: one text for a nonzero
     * tableReader.rank with the rank filled in, another text with no fill when the rank is 0.
     */
    char[][] menuLines;
    /**
     * Set only by handleAction for mode 38 to the picked entry value, and read by mode 39 to
     * choose the single preset text it shows.
     */
    private int rankingIndex;
    /**
     * Set by awaitRequest. abandonRequest reads it to decide where a dropped request leads.
     */
    int requestKind;

    /**
     * Exposes the kind last recorded by awaitRequest; it keeps its old value until the next
     * awaitRequest call.
     */
    protected final int getRequestKind() {
        return this.requestKind;
    }

    /**
     * Records the pending request kind, then shows the waiting screen (mode 30).
     * abandonRequest(30) uses the recorded kind, so call this after starting a request.
     */
    protected final void awaitRequest(int kind) {
        this.requestKind = kind;
        this.setMode(30);
    }

    /**
     * Returns currentMenu untouched for unknown modes. Modes 35, 36, 37, 42, 52 and 53 also return
     * it when savedMode equals mode, after only changing its command.
     */
    protected final MenuList buildCommunityMenu(int mode, int savedMode) {
        // Starting from currentMenu lets the savedMode == mode paths change only the command and
        // return the same list without rebuilding its entries.
        MenuList menu = this.currentMenu;
        switch (mode) {
            case 32: {
                this.setupText(32, 1, TextData.getString(65666), this.getYesLabel(), -1, null, -3);
                // The first entry's text depends on operatorCommunity; value 2 chooses one string,
                // every other value chooses the other.
                int id = this.operatorCommunity == 2 ? 65634 : 65653;
                this.addEntry(32, 0, TextData.getString(id), null, -1);
                this.addEntry(32, 1, TextData.getString(65668), null, -1);
                menu = this.finishBuild();
                break;
            }
            case 31: {
                this.setupText(31, 2, TextData.getString(65667), this.getCancelLabel(), -2, null, -3);
                // The text passed true to getCommunityMessage is shown as the only entry.
                this.addEntry(31, 0, this.getCommunityMessage(true), null, -1);
                menu = this.finishBuild();
                break;
            }
            case 30: {
                this.setupText(30, 2, TextData.getString(65689), null, -3, this.getInfoLabel(), -1);
                this.addEntry(30, 0, TextData.getString(65658), null, -3);
                menu = this.finishBuild();
                // The waiting screen's list gets a timeout of 60000, so this screen does not wait
                // without limit for the request to finish.
                menu.setTimeout(60000);
                break;
            }
            case 33: 
            case 34: {
                boolean hasText;
                // name and number start as the stored arrays and are swapped for longer copies
                // only when a cursor cell is added.
                char[] name = this.nameChars;
                char[] number = this.numberChars;
                if (mode == 33) {
                    // When more name characters may be added, the shown text is a copy one char
                    // longer whose last cell is '*' or ' ' as cursorVisible toggles, so "AB" shows
                    // as "AB*" or "AB ". nameChars itself is left unchanged.
                    if (this.canAddName()) {
                        char[] prompt = new char[name.length + 1];
                        System.arraycopy(name, 0, prompt, 0, name.length);
                        prompt[name.length] = this.cursorVisible ? '*' : ' ';
                        name = prompt;
                    }
                    // hasText is taken from the stored chars and not from the copy with the
                    // cursor, so an empty name stays empty even while '*' is shown.
                    hasText = this.nameChars.length != 0;
                } else {
                    // Same cursor copy as the name case, applied to the number being edited in
                    // mode 34.
                    if (this.canAddNumber()) {
                        char[] prompt = new char[number.length + 1];
                        System.arraycopy(number, 0, prompt, 0, number.length);
                        prompt[number.length] = this.cursorVisible ? '*' : ' ';
                        number = prompt;
                    }
                    hasText = this.numberChars.length != 0;
                }
                // Submitting needs a non-empty name and, only when operatorCommunity is 2, a
                // non-empty number as well. With name "AB", an empty number and community 2,
                // canSubmit is false and no first label is set.
                boolean canSubmit = this.nameChars.length > 0 && (this.operatorCommunity != 2 || this.numberChars.length > 0);
                // handleCommand treats the cancel label here as submit and the alert label as
                // delete. The back label, shown only while the edited field is empty, returns to
                // mode 32. Modes 33 and 34 pass different flags, 4 and 8.
                this.setupText(mode, mode == 33 ? 4 : 8, TextData.getString(65659), canSubmit ? this.getCancelLabel() : null, hasText ? -1 : -3, hasText ? this.getAlertLabel() : this.getBackLabel(), -1);
                this.addEntry(mode, 0, TextData.getString(65660), null, -3);
                this.addEntry(mode, 1, name, null, -3);
                // The number heading and field exist only for operatorCommunity 2, so the name
                // stays at entry 1 and the number sits at entry 3.
                if (this.operatorCommunity == 2) {
                    this.addEntry(mode, 2, TextData.getString(65661), null, -3);
                    this.addEntry(mode, 3, number, null, -3);
                }
                menu = this.finishBuild();
                // The selection is put on the field being edited: position 1 for the name in mode
                // 33, position 3 for the number in mode 34.
                menu.setSelection(mode == 33 ? 1 : 3);
                break;
            }
            case 35: {
                int target = 33;
                char[] message = this.extraText;
                // A registerStatus in the range from -39 to 0 counts as success: target becomes 3
                // and a fixed message is shown. For example, -5 gives target 3, while -40 or 1
                // keeps target 33 with extraText.
                if (this.registerStatus <= 0 && this.registerStatus > -40) {
                    target = 3;
                    message = this.operatorCommunity == 2 ? TextData.getString(65631) : TextData.getString(65654);
                }
                // rebuilding the current screen only updates its command
                if (savedMode == mode) {
                    // On the last page the cancel label leads to target, 3 or 33 from the status
                    // check. On any earlier page the exit label is paired with -2.
                    if (this.isLastPage()) {
                        menu.setCommand(this.getCancelLabel(), target);
                        break;
                    }
                    menu.setCommand(this.getExitLabel(), -2);
                    break;
                }
                this.setupText(35, 2, TextData.getString(65690), null, -3, null, -3);
                this.addEntry(35, 0, message, null, -1);
                menu = this.finishBuild();
                break;
            }
            case 36: {
                if (savedMode == mode) {
                    if (this.isLastPage()) {
                        menu.setCommand(this.getCancelLabel(), 3);
                        break;
                    }
                    menu.setCommand(this.getExitLabel(), -2);
                    break;
                }
                this.setupText(36, 2, TextData.getString(65690), null, -3, null, -3);
                int textId = this.operatorCommunity == 2 ? 65630 : 65655;
                this.addEntry(36, 0, TextData.getString(textId), null, -1);
                menu = this.finishBuild();
                break;
            }
            case 37: {
                if (savedMode == mode) {
                    if (this.isLastPage()) {
                        menu.setCommand(this.getCancelLabel(), 3);
                        break;
                    }
                    menu.setCommand(this.getExitLabel(), -2);
                    break;
                }
                this.setupText(37, 2, TextData.getString(65692), null, -3, null, -3);
                this.addEntry(37, 0, this.extraText, null, -1);
                menu = this.finishBuild();
                break;
            }
            case 38: {
                // The back label here is paired with 43, the screen that leads into this ranking
                // list.
                this.setupText(38, 1, TextData.getString(65657), this.getYesLabel(), -2, this.getBackLabel(), 43);
                // Community 1 gets only entries 5 to 9, so every value it can pick is 5 or more.
                // Other communities get entries 0 to 9.
                if (this.operatorCommunity == 1) {
                    this.addEntry(38, 5, TextData.getString(65677), null, -1);
                    this.addEntry(38, 6, TextData.getString(65678), null, -1);
                    this.addEntry(38, 7, TextData.getString(65679), null, -1);
                    this.addEntry(38, 8, TextData.getString(65680), null, -1);
                    this.addEntry(38, 9, TextData.getString(65681), null, -1);
                } else {
                    this.addEntry(38, 0, TextData.getString(65642), null, -1);
                    this.addEntry(38, 1, TextData.getString(65643), null, -1);
                    this.addEntry(38, 2, TextData.getString(65644), null, -1);
                    this.addEntry(38, 3, TextData.getString(65645), null, -1);
                    this.addEntry(38, 4, TextData.getString(65646), null, -1);
                    this.addEntry(38, 5, TextData.getString(65647), null, -1);
                    this.addEntry(38, 6, TextData.getString(65648), null, -1);
                    this.addEntry(38, 7, TextData.getString(65649), null, -1);
                    this.addEntry(38, 8, TextData.getString(65650), null, -1);
                    this.addEntry(38, 9, TextData.getString(65651), null, -1);
                }
                menu = this.finishBuild();
                break;
            }
            case 39: {
                int index = this.rankingIndex;
                // the short list's entries start at index 5
                char[][] preset = new char[][]{this.operatorCommunity == 2 ? TextData.getString(65642 + index) : TextData.getString(65677 + (index - 5))};
                this.setupText(39, 2, TextData.getString(65657), this.getErrorLabel(), -2, this.getBackLabel(), 38);
                // The preset array is the fill passed with this entry's text, and the entry is
                // paired with 43.
                this.addEntry(39, 0, TextData.getString(65639), preset, 43);
                menu = this.finishBuild();
                break;
            }
            case 40: {
                this.setupText(40, 2, TextData.getString(65690), this.getCancelLabel(), -2, null, -3);
                this.addEntry(40, 0, TextData.getString(65664), null, 43);
                menu = this.finishBuild();
                break;
            }
            case 41: {
                this.setupText(41, 2, TextData.getString(65690), this.getCancelLabel(), -2, null, -3);
                this.addEntry(41, 0, TextData.getString(65663), null, 43);
                menu = this.finishBuild();
                break;
            }
            case 51: {
                this.setupText(51, 2, TextData.getString(65693), this.getNoLabel(), -1, this.getOkLabel(), -1);
                this.addEntry(51, 0, TextData.getString(65656), null, -1);
                menu = this.finishBuild();
                break;
            }
            case 43: {
                int titleId = this.operatorCommunity == 2 ? 65632 : 65652;
                this.setupText(43, 1, TextData.getString(titleId), this.getYesLabel(), -2, this.getBackLabel(), 6);
                this.addEntry(43, 0, TextData.getString(65662), null, -1);
                this.addEntry(43, 1, TextData.getString(65636), null, -1);
                // Entries 3 and 2 are added only for community 2, and in that order, so their
                // display order differs from their values. handleAction for mode 43 matches on
                // these values, not on position.
                if (this.operatorCommunity == 2) {
                    this.addEntry(43, 3, TextData.getString(65635), null, -1);
                    this.addEntry(43, 2, TextData.getString(65633), null, -1);
                }
                menu = this.finishBuild();
                break;
            }
            case 42: {
                // Paging back into the table only clears the command with null and -3, and the
                // entries already built are kept.
                if (savedMode == mode) {
                    menu.setCommand(null, -3);
                    break;
                }
                // The table screen takes its title from string 46 and passes flags 131328 instead
                // of the small values the other screens use.
                this.setupText(42, 131328, TextData.getString(46), null, -3, this.getBackLabel(), 43);
                // An empty table shows one message entry at value 0. Filled rows take values from
                // 1, so no row shares a value with that message.
                if (this.tableReader.count == 0) {
                    this.addEntry(42, 0, TextData.getString(65665), null, -1);
                } else {
                    int count = this.tableReader.count;
                    for (int i = 0; i < count; ++i) {
                        char[] name = this.tableReader.names[i].toCharArray();
                        // Positions passed to formatLabel are 1-based: the first row of
                        // tableReader becomes position 1 with names[0] and scores[0].
                        this.addEntry(42, i + 1, this.formatLabel(i + 1, name, this.tableReader.scores[i]), null, -1);
                    }
                }
                if (this.tableReader.rank != 0) {
                    // The rank is turned to decimal text and given as the one fill for the text,
                    // wrapped to width 176 in the small font.
                    this.menuLines = MenuBase2.buildLines(this.getFontSmall(), TextData.getString(65669), 176, new char[][]{("" + this.tableReader.rank).toCharArray()});
                } else {
                    this.menuLines = MenuBase2.buildLines(this.getFontSmall(), TextData.getString(65670), 176, null);
                }
                menu = this.finishBuild();
                break;
            }
            case 52: {
                if (savedMode == mode) {
                    // Unlike modes 35 to 37, both labels here are paired with -2, whether or not
                    // this is the last page.
                    menu.setCommand(this.isLastPage() ? this.getCancelLabel() : this.getExitLabel(), -2);
                    break;
                }
                this.setupText(52, 2, TextData.getString(65690), null, -3, null, -3);
                this.addEntry(52, 0, TextData.getString(65640), null, -1);
                menu = this.finishBuild();
                break;
            }
            case 53: {
                if (savedMode == mode) {
                    menu.setCommand(this.isLastPage() ? this.getCancelLabel() : this.getExitLabel(), -2);
                    break;
                }
                this.setupText(53, 2, TextData.getString(65692), this.getExitLabel(), -2, null, -3);
                // A null extraText falls back to a fixed string, so the entry always has text.
                if (this.extraText == null) {
                    this.addEntry(53, 0, TextData.getString(65641), null, -1);
                } else {
                    this.addEntry(53, 0, this.extraText, null, -1);
                }
                menu = this.finishBuild();
                break;
            }
            case 44: {
                this.setupText(44, 2, TextData.getString(65635), null, -3, this.getBackLabel(), -2);
                this.addEntry(44, 0, TextData.getString(65683), null, 43);
                menu = this.finishBuild();
                break;
            }
            case 45: {
                this.setupText(45, 2, TextData.getString(65635), null, -3, this.getBackLabel(), -2);
                StringBuffer stringBuffer = new StringBuffer();
                // On an empty buffer insert(0, ...) puts the header first, the same as append
                // would.
                stringBuffer.insert(0, TextData.getString(65637));
                stringBuffer.append("\n\n");
                // The first item gets a leading space and each later one a leading comma, so items
                // {"a", "b"} give the header, two newlines, then " a,b". An empty listItems leaves
                // only the header and the newlines.
                for (int i = 0; i < this.listItems.length; ++i) {
                    String item = this.listItems[i];
                    stringBuffer.append(i == 0 ? ' ' : ',');
                    stringBuffer.append(item);
                }
                char[] text = new char[stringBuffer.length()];
                // getChars copies the whole buffer into an array of the same length, because
                // addEntry takes a char[] here.
                stringBuffer.getChars(0, stringBuffer.length(), text, 0);
                this.addEntry(45, 0, text, null, 43);
                menu = this.finishBuild();
                break;
            }
            case 46: {
                // The cancel label here is paired with 43.
                this.setupText(46, 2, TextData.getString(65690), this.getCancelLabel(), 43, null, -3);
                this.addEntry(46, 0, TextData.getString(65638), null, 43);
                menu = this.finishBuild();
                break;
            }
        }
        return menu;
    }

    /**
     * Called by mode 42 for each table row, with the 1-based position, the row's name chars and
     * its score. It returns the text shown for that row.
     */
    protected abstract char[] formatLabel(int position, char[] name, int score);

    /**
     * Its value is what handleCommand passes to sendResult when mode 51 gets the no label.
     */
    protected abstract int getLastScore();

    protected final void handleAction(int mode, int value) {
        switch (mode) {
            case 35: 
            case 36: 
            case 37: 
            case 42: {
                // Moves to the next page, then asks for the same mode again. buildCommunityMenu,
                // given the same saved mode, then only updates the command for that page.
                this.nextPage();
                this.setMode(mode);
                break;
            }
            case 52: 
            case 53: {
                // Modes 52 and 53 leave to mode 25 from the last page, while 35, 36, 37 and 42
                // always page.
                if (this.isLastPage()) {
                    this.setMode(25);
                    break;
                }
                this.nextPage();
                this.setMode(mode);
                break;
            }
            case 31: {
                this.onlineSkipped = false;
                this.setMode(3);
                break;
            }
            // Value 0 is the first entry added in mode 32 and opens the name entry screen. Any
            // other value marks online as skipped and goes to mode 3.
            case 32: {
                if (value == 0) {
                    this.setMode(33);
                    break;
                }
                this.setMode(3);
                this.onlineSkipped = true;
                break;
            }
            case 43: {
                if (value == 1) {
                    this.setMode(38);
                    break;
                }
                if (value == 0) {
                    this.prepareRequest();
                    this.transition.requestScores("", 0, this.eventSink);
                    // Recorded so that a dropped request sends abandonRequest to mode 41.
                    this.awaitRequest(42);
                    break;
                }
                // Value 3 exists only when community 2 added it. The info request is recorded as
                // kind 45, so a dropped request shows mode 46.
                if (value == 3) {
                    this.prepareRequest();
                    this.transition.requestInfo(this.eventSink);
                    this.awaitRequest(45);
                    break;
                }
                if (value == 2) {
                    StringBuffer stringBuffer = new StringBuffer();
                    // The link is the text of two application properties from the MIDlet
                    // descriptor joined with nothing between them, and it is passed to openLink.
                    stringBuffer.append(BaseMidlet.instance.getAppProperty("PCS-Game-Lobby-URI"));
                    stringBuffer.append(BaseMidlet.instance.getAppProperty("PCS-Game-Main"));
                    this.openLink(stringBuffer.toString());
                    break;
                }
                break;
            }
            case 38: {
                this.rankingIndex = value;
                this.prepareRequest();
                // Entry value v asks for ranking 10 - v: value 0 asks for 10 and value 9 asks for
                // 1. Community 1's entries 5 to 9 ask for 5 down to 1.
                this.transition.requestRanking(10 - value, null, this.eventSink);
                this.awaitRequest(38);
                break;
            }
        }
    }

    protected final void handleCommand(MenuList menu, int mode, Object option) {
        switch (mode) {
            case 51: {
                if (option == this.getNoLabel()) {
                    // Kind 51 is recorded before the score is sent, so a dropped send leads
                    // abandonRequest to mode 52.
                    this.awaitRequest(51);
                    this.sendResult(this.getLastScore());
                    break;
                }
                this.setMode(25);
                break;
            }
            case 33: 
            case 34: {
                if (option == this.getCancelLabel()) {
                    // A number is sent only for community 2. Every other community registers with
                    // a null number.
                    String number = this.operatorCommunity == 2 ? new String(this.numberChars) : null;
                    this.transition.register(new String(this.nameChars), number, this.eventSink);
                    // The kind is the editing mode, 33 or 34, and abandonRequest handles both the
                    // same way, with queueTagged(-1, null, -1).
                    this.awaitRequest(mode);
                    break;
                }
                if (option == this.getAlertLabel()) {
                    if (mode == 34) {
                        this.deleteNumber();
                        break;
                    }
                    this.deleteName();
                    break;
                }
                if (option == this.getBackLabel()) {
                    this.setMode(32);
                }
                break;
            }
            case 32: {
                // Commands other than the yes label do nothing here. The yes label acts on the
                // highlighted position: 0 opens name entry, and any other position skips online.
                if (option != this.getYesLabel()) break;
                if (menu.getSelectedIndex() == 0) {
                    this.setMode(33);
                    break;
                }
                this.onlineSkipped = true;
                this.setMode(3);
                break;
            }
            case 31: {
                this.onlineSkipped = false;
                this.setMode(3);
                break;
            }
            case 38: {
                if (option == this.getYesLabel()) {
                    // Here the ranking comes from the list position, not from an entry value, and
                    // rankingIndex is left unchanged.
                    int index = menu.getSelectedIndex();
                    this.prepareRequest();
                    this.transition.requestRanking(10 - index, null, this.eventSink);
                    this.awaitRequest(38);
                    break;
                }
                // Any command other than the yes label on the ranking list returns to mode 43.
                this.setMode(43);
                break;
            }
            case 30: {
                // Any command on the waiting screen abandons the request the same way
                // abandonRequest(30) does.
                this.abandonRequest(mode);
                break;
            }
        }
    }

    /**
     * Acts only for mode 30. It resets the session, then uses the kind recorded by awaitRequest to
     * choose a failure screen or a failure callback with -1 values.
     */
    protected final void abandonRequest(int mode) {
        switch (mode) {
            case 30: {
                // resetSession runs before the kind is read, for every kind, including kinds with
                // no case of their own.
                this.resetSession();
                switch (this.requestKind) {
                    case 30: {
                        // Kinds 30 and 31, and any kind not listed, end in the same queueMove(-1,
                        // -1) call as the default branch.
                        this.queueMove(-1, -1);
                        break;
                    }
                    case 31: {
                        this.queueMove(-1, -1);
                        break;
                    }
                    case 33: 
                    case 34: {
                        this.queueTagged(-1, null, -1);
                        break;
                    }
                    case 38: {
                        // Each request that awaitRequest records for a screen has its own failure
                        // screen: 38 goes to 40, 45 to 46, 42 to 41 and 51 to 52.
                        this.setMode(40);
                        break;
                    }
                    case 45: {
                        this.setMode(46);
                        break;
                    }
                    case 42: {
                        this.setMode(41);
                        break;
                    }
                    case 51: {
                        this.setMode(52);
                        break;
                    }
                    default: {
                        this.queueMove(-1, -1);
                    }
                }
                break;
            }
        }
    }
}
