/*
 * Runs the numbered menu screens of a game on top of MenuScreen, and keeps a local high score
 * table. buildScreenMenu turns a mode number into a MenuList by calling setupText, then addEntry
 * for each row, then finishBuild. buildDialog, buildOptionList and buildLabelList build the shared
 * screen shapes. onCommand, onEvent, onMenuTimeout and onMenuIdle react to selections, soft keys
 * and timers, mostly by calling setScreen, which passes the new mode to super.setMode. initLayout
 * must run before the main menu is built, because it sets hasCatalogUrl. The score arrays must be
 * set before screen 15, startScene or insertScore use them.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

public abstract class MainScreen extends MenuScreen
{
    /**
     * Starts true. onMenuIdle flips it on every tick of timers 3 and 5, the timers of splash
     * screens 3 and 5, so other code can blink text with it.
     */
    public boolean blinkTextShown = true;
    /**
     * Scores of the table, highest first. insertScore keeps that order. The array length fixes how
     * many places the table has. setScoreValues replaces the array and getThresholds hands it out.
     */
    int scoreValues[];
    /**
     * Names parallel to scoreValues, index for index. insertScore shifts both arrays together.
     * buildLabelList stops at the first null name.
     */
    char scoreNames[][];
    /**
     * Score of the last finished game. setScoreValues sets it to 0, screen 15 sets it to -1 when
     * the table is left, and onEvent case 24 passes it to startScene.
     */
    int lastScore;
    /**
     * Set by startScene to insertScore's 1-based rank or -1. setScoreValues resets it to 0.
     */
    int lastRank;
    /**
     * Loaded in initLayout and set to null again in release.
     */
    Image licensorImage;
    /**
     * Eight slots filled by loadMenuAssets: 0 for the main menu sheet, 1 to 3 for stage icons, 6
     * for the tutorial. release disposes every slot except 0, 6 and 7.
     */
    protected StageTable menuPanels[];
    /**
     * Counted down by onMenuIdle on timer 1. Once it drops below zero it is pinned at 0. The next
     * tick takes it to -1 again, so after the first firing every later timer-1 tick runs the
     * save-and-advance step again.
     */
    int holdCounter;
    /**
     * Whether the app property UNITYGAMECATALOGURL exists. Only main menu entry 5 depends on it.
     */
    private boolean hasCatalogUrl;

    public MainScreen()
    {
        // Only the slot array is made here. Every slot stays null until loadMenuAssets fills it.
        menuPanels = new StageTable[8];
    }

    protected final void initLayout()
    {
        licensorImage = ResourceUtil.loadImage("/licensor.png");
        String appCatalogUrl = BaseMidlet.instance.getAppProperty("UNITYGAMECATALOGURL");
        // Only the presence of the property is kept. onEvent case 13 reads the property again when
        // it opens the link.
        hasCatalogUrl = appCatalogUrl != null;
        // Number of timer-1 ticks before onMenuIdle moves on by itself.
        holdCounter = 10;
        // margin is read again by screen 10, which wraps rank descriptions to width 176 - margin.
        margin = adjustY(160, 160);
        padding = adjustX(80, 80);
        innerGap = adjustY(48, 48);
        lineGap = adjustX(48, 48);
    }

    /**
     * Loads the sheets and text that one screen needs: 6 loads the main menu, 7 loads the stage
     * icons and 9 loads the tutorial. Every other mode loads nothing. The result is true in every
     * case.
     */
    protected final boolean loadMenuAssets(int mode)
    {
        if (mode == 6)
        {
            // release unloads text block 1 again, so strings read from it are not available after
            // release.
            TextData.loadBlock(1, "/text_.utf8");
            setBackground(ResourceUtil.loadImage("/title.png"));
            // The second argument is a comma-separated list of the images that the sheet uses.
            menuPanels[0] = SpriteSheet.loadSheet("/menu.uspac", "/menu.png,/metalplate.png,/menu0darkmetal.png,/menu0transitionpattern.png");
        }
        if (mode == 7)
        {
            menuPanels[1] = SpriteSheet.loadSheet("/stage01icon.uspac", "/stageselectionframe.png,/stage01icon.png,/stage01icongrey.png");
            menuPanels[2] = SpriteSheet.loadSheet("/stage02icon.uspac", "/stageselectionframe.png,/stage02icon.png,/stage02icongrey.png");
            menuPanels[3] = SpriteSheet.loadSheet("/stage03icon.uspac", "/stageselectionframe.png,/stage03icon.png,/stage03icongrey.png");
        }
        if (mode == 9)
        {
            menuPanels[6] = SpriteSheet.loadSheet("/tutorial.uspac", "/tutorialbuttons.png");
        }
        return true;
    }

    /**
     * Builds the menu for mode. previousMode lets screens that are shown again (7, 14, 15, 25 and
     * the option lists) keep or adjust the current menu instead of starting over. The last
     * setupText argument takes a mode number or a negative code, in the same position where
     * buildDialog and buildOptionList pass previousMode.
     */
    protected final MenuList buildScreenMenu(int mode, int previousMode)
    {
        // Cases that never assign menu return currentMenu as it stands. That covers 4, 11, 21, 28,
        // and 0 with a single language.
        MenuList menu = currentMenu;
        char label[];
        switch (mode)
        {
            case 6:
                setupText(6, 0x8001, null, getYesLabel(), -2, getNoLabel(), 20);
                // getCurrentStep() gives -1 when there is no step to resume. In that case the
                // entry onCommand case 6 handles as item 0 is left out.
                boolean hasEntry = getCurrentStep() != -1;
                if (hasEntry)
                {
                    // This is the only main menu entry with target -1. onCommand case 6 acts on
                    // item 0 only, so the other rows depend on the mode number passed as their
                    // last argument.
                    addEntry(6, 0, TextData.getString(65628), null, -1);
                }
                addEntry(6, 1, TextData.getString(65673), null, 27);
                addEntry(6, 2, TextData.getString(65672), null, 25);
                // The community entry appears only in community mode while online play has not
                // been skipped. Its text depends on whether operatorCommunity is 2.
                if (isCommunityMode() && !onlineSkipped)
                {
                    if (operatorCommunity == 2)
                    {
                        addEntry(6, 43, TextData.getString(65632), null, 43);
                    } else
                    {
                        addEntry(6, 43, TextData.getString(65652), null, 43);
                    }
                }
                addEntry(8, 4, TextData.getString(65686), null, 9);
                addEntry(6, 3, TextData.getString(65627), null, 7);
                if (hasCatalogUrl)
                {
                    addEntry(6, 5, TextData.getString(65629), null, 13);
                }
                // Entry 8, which leads to the high score screen 14, is offered only outside
                // community mode.
                if (!isCommunityMode())
                {
                    addEntry(6, 8, TextData.getString(46), null, 14);
                }
                addEntry(6, 7, TextData.getString(32), null, 16);
                addEntry(6, 9, TextData.getString(33), null, 20);
                menu = finishBuild();
                break;
            case 16:
                // Previous mode 6 is fixed here, so this dialog's right button always leads back
                // to the main menu.
                menu = buildDialog(mode, 6);
                break;

            case 7:
                // Each toggle row shows the current value of its setting. onCommand case 7 flips
                // the setting and calls setScreen(7), which rebuilds this list with the new
                // labels.
                setupText(7, 1, TextData.getString(65627), getYesLabel(), -2, getOkLabel(), 6);
                // Flag 1 is the setting that onCommand item 1 flips while it starts or stops a
                // sound slot.
                if (hasFlag(1))
                {
                    label = TextData.getString(35);
                } else
                {
                    label = TextData.getString(36);
                }
                addEntry(7, 1, label, null, -1);
                if (difficulty == 0)
                {
                    label = TextData.getString(43);
                } else
                if (difficulty == 1)
                {
                    label = TextData.getString(44);
                } else
                if (difficulty == 2)
                {
                    label = TextData.getString(45);
                } else
                {
                    // difficulty is kept in 0..2 by the cycle in onCommand. Any other value leaves
                    // this entry without text.
                    label = null;
                }
                addEntry(7, 4, label, null, -1);
                // isPaused() picks the label, and onCommand item 5 flips the same value through
                // setPaused.
                if (isPaused())
                {
                    label = TextData.getString(41);
                } else
                {
                    label = TextData.getString(42);
                }
                addEntry(7, 5, label, null, -1);
                if (game.tutorialEnabled)
                {
                    label = TextData.getString(65696);
                } else
                {
                    label = TextData.getString(65697);
                }
                addEntry(7, 8, label, null, -1);
                // Entry 0 here is handled in onCommand only with a language choice.
                if (offersLanguageMenu())
                {
                    addEntry(7, 0, TextData.getString(65624), null, -1);
                }
                // Entry 6 leads to screen 12 and is left out in Unity demo mode.
                if (!isUnityDemoMode())
                {
                    addEntry(7, 6, TextData.getString(65684), null, 12);
                }
                MenuList built = finishBuild();
                // Rebuilding the options menu keeps the previous selection
                if (previousMode == 7)
                {
                    // menu still holds currentMenu at this point, so the old list's cursor
                    // position carries over to the list just built.
                    built.setSelectedIndex(menu.getSelectedIndex());
                }
                menu = built;
                break;

            case 19:
                // The about screen: app name, version and vendor, from the abstract getters, go to
                // buildOptionList as three args beside string 65625.
                char optionLabels[][] = new char[3][];
                optionLabels[0] = getAppName().toCharArray();
                optionLabels[1] = getAppVersion().toCharArray();
                optionLabels[2] = getAppVendor().toCharArray();
                menu = buildOptionList(19, 512, 65626, TextData.getString(65625), optionLabels, previousMode);
                break;

            case 12:
                setupText(12, 2, TextData.getString(65684), getHint(), -2, getHelpLabel(), 7);
                addEntry(12, 0, TextData.getString(65685), null, -1);
                menu = finishBuild();
                break;

            default:
                // Modes without a case of their own go to buildCommunityMenu, but only in
                // community mode. Outside it, currentMenu is returned unchanged.
                if (isCommunityMode())
                {
                    menu = buildCommunityMenu(mode, previousMode);
                }
                break;

            case 20:
                setupText(20, 2, TextData.getString(33), getHint(), -1, getHelpLabel(), 6);
                addEntry(20, 0, TextData.getString(65623), null, -1);
                menu = finishBuild();
                break;

            case 13:
                setupText(13, 2, TextData.getString(65629), getHint(), -1, getHelpLabel(), 6);
                addEntry(13, 0, TextData.getString(65619), null, -1);
                menu = finishBuild();
                break;

            case 0:
                // Without a language choice nothing is built and currentMenu comes back as it is.
                if (MenuBase2.hasLanguageChoice())
                {
                    setupText(0, 1, TextData.getString(65624), getYesLabel(), -2, null, -3);
                    // Entry ids are language indices, and onCommand passes them to selectLanguage.
                    for (int li = 0; li < TextData.getLanguageCount(); li++)
                    {
                        addEntry(0, li, TextData.getLanguageName(li), null, -1);
                    }

                    menu = finishBuild();
                }
                break;

            case 15:
                // Redisplaying the high score table changes only the left button, using the alert
                // label once isLastPage() holds.
                if (previousMode == mode)
                {
                    if (isLastPage())
                    {
                        currentMenu.setLeftLabel(getAlertLabel(), -2);
                    } else
                    {
                        currentMenu.setLeftLabel(getExitLabel(), -2);
                    }
                } else
                {
                    // First display of the table: the exit label goes on the left and there is no
                    // right button.
                    menu = buildLabelList(15, getExitLabel(), -2, null, -3);
                }
                break;

            case 4:
            case 11:
            case 21:
            case 28:
                break;

            case 9:
                // Three numbered rows, 1 to 3, all with id 0, each showing string 73 with its
                // number as the single arg.
                setupText(8, 0x2000, TextData.getString(65687), null, -3, getOkLabel(), 6);
                char bindPointLabels[][] = new char[1][];
                for (int idx = 0; idx < 3; idx++)
                {
                    bindPointLabels[0] = Integer.toString(idx + 1).toCharArray();
                    addEntry(9, 0, TextData.getString(73), bindPointLabels, -1);
                }

                menu = finishBuild();
                break;

            case 18:
                menu = buildDialog(mode, previousMode);
                break;

            case 17:
                menu = buildDialog(mode, previousMode);
                break;

            case 27:
                // One row per step from 0 to getMaxStep(), skipping steps that isSolidCode
                // reports. Because every row has id 0, onCommand case 27 works out the step from
                // the selected row index.
                setupText(27, 1, TextData.getString(75), getYesLabel(), -2, getOkLabel(), 6);
                char stepLabels[][] = new char[2][];
                for (int i = 0; i <= getMaxStep(); i++)
                {
                    if (isSolidCode(i))
                    {
                        continue;
                    }
                    // The two args give the group and the place within the group, 1-based.
                    // Example: step 6 shows "2" and "3".
                    stepLabels[0] = Integer.toString(i / 4 + 1).toCharArray();
                    stepLabels[1] = Integer.toString(i % 4 + 1).toCharArray();
                    addEntry(27, 0, TextData.getString(76), stepLabels, -1);
                }

                menu = finishBuild();
                break;

            case 25:
                // One row per group of four steps. Groups beyond getMaxStep()/4 are added with -3
                // in place of -1. Example: getMaxStep() 5 gives 5/4 = 1, so only row 2 gets -3.
                setupText(25, 1024, TextData.getString(72), getYesLabel(), -2, getOkLabel(), 6);
                char menuItemLabels[][] = new char[3][];
                for (int row = 0; row < 3; row++)
                {
                    menuItemLabels[0] = Integer.toString(row + 1).toCharArray();
                    menuItemLabels[1] = "".toCharArray();
                    menuItemLabels[2] = "".toCharArray();
                    if (row > getMaxStep() / 4)
                    {
                        addEntry(25, 1, TextData.getString(73), menuItemLabels, -3);
                        continue;
                    }
                    int progress = getCurrentStep();
                    // Progress inside the current group, spread over its unsolved steps. Example:
                    // step 6 with all four steps of row 1 unsolved gives 100 * 2 / 4 = 50. With
                    // step -1, Java's -1 % 4 is -1, so percent is negative and the plain label is
                    // used.
                    int percentSum = 100 * (progress % 4);
                    int unsolvedCount = 0;
                    for (int j = 0; j <= 11; j++)
                    {
                        if (j / 4 == row && !game.isSolidCode(j))
                        {
                            unsolvedCount++;
                        }
                    }

                    int percent = percentSum / unsolvedCount;
                    // Only the row that holds the current step, and only with a positive percent,
                    // gets string 74 with the percent value and "~1" as args.
                    if (row == getCurrentStep() / 4 && percent > 0)
                    {
                        menuItemLabels[2] = "~1".toCharArray();
                        menuItemLabels[1] = Integer.toString(getCurrentStep() != -1 ? percent : 0).toCharArray();
                        addEntry(25, 0, TextData.getString(74), menuItemLabels, -1);
                    } else
                    {
                        addEntry(25, 0, TextData.getString(73), menuItemLabels, -1);
                    }
                }

                menu = finishBuild();
                if (previousMode != 6)
                {
                    // When this list is reached from anywhere but the main menu, the cursor goes
                    // to the row of stepCount, the step last chosen or played.
                    menu.setSelectedIndex(stepCount / 4);
                }
                // Coming back from modes 51, 52 or 53 starts slot 0 again, the same slot that
                // onMenuTimeout starts when it goes to the main menu.
                if (previousMode == 51 || previousMode == 52 || previousMode == 53)
                {
                    startSlot(0, 0);
                }
                break;

            case 26:
                // Two choices, ids 0 and 1. onCommand case 26 resumes the current step on 0 and
                // moves to screen 23 on 1.
                setupText(26, 1, TextData.getString(72), getYesLabel(), -2, getOkLabel(), 25);
                addEntry(26, 0, TextData.getString(65694), null, -1);
                addEntry(26, 1, TextData.getString(65695), null, -1);
                menu = finishBuild();
                break;

            case 22:
                // Same language list as mode 0 but reached from the options. onCommand case 22
                // then switches the game to state 12, not 13.
                setupText(22, 1, TextData.getString(65624), getYesLabel(), -2, getOkLabel(), 7);
                for (int li = 0; li < TextData.getLanguageCount(); li++)
                {
                    addEntry(22, li, TextData.getLanguageName(li), null, -1);
                }

                menu = finishBuild();
                break;

            case 23:
                // Confirmation screen. onEvent case 23 stores stepCount as the current step on the
                // hint label and goes to the main menu on the help label.
                setupText(23, 2, TextData.getString(65672), getHint(), -1, getHelpLabel(), 25);
                addEntry(23, 0, TextData.getString(65682), null, -1);
                menu = finishBuild();
                break;

            case 10:
                // Five rows for strings 60 to 64. Rows up to rank get id 0 and the rest get id 1.
                // Example: rank 2 gives ids 0, 0, 0, 1, 1.
                setupText(10, 4096, TextData.getString(65688), null, -2, getOkLabel(), 6);
                for (int idx = 0; idx < 5; idx++)
                {
                    int labelIndex = idx + 60;
                    if (idx <= rank)
                    {
                        addEntry(10, 0, TextData.getString(labelIndex), null, -1);
                    } else
                    {
                        addEntry(10, 1, TextData.getString(labelIndex), null, -1);
                    }
                    // rankDescLines only ever grows. It tracks the most lines any description (strings
                    // 67..71) wraps to at width 176 - margin.
                    char lines[][] = MenuBase2.buildLines(getFontHud(), TextData.getString(idx + 67), 176 - margin, null);
                    if (lines.length > rankDescLines)
                    {
                        rankDescLines = lines.length;
                    }
                }

                menu = finishBuild();
                break;

            case 24:
                // When canAddName() holds, the shown name is a copy with one extra character, '*'
                // or ' ' depending on cursorVisible, so nameChars itself is not changed.
                char nameField[] = nameChars;
                if (canAddName())
                {
                    char name[] = nameField;
                    nameField = new char[name.length + 1];
                    System.arraycopy(name, 0, nameField, 0, name.length);
                    nameField[name.length] = cursorVisible ? '*' : ' ';
                }
                // The yes and alert buttons appear only when the name has at least one character.
                // With an empty name both are null with -3.
                setupText(24, 4, TextData.getString(65674), nameChars.length != 0 ? getYesLabel() : null, nameChars.length != 0 ? -1 : -3, nameChars.length != 0 ? getAlertLabel() : null, -1);
                addEntry(24, 0, TextData.getString(65620), null, -3);
                addEntry(24, 1, nameField, null, -3);
                menu = finishBuild();
                // The cursor is put on row 1, the row that shows the name.
                menu.setSelectedIndex(1);
                break;

            case 5:
                // Screens 5 and 3 have no buttons and move on by timer. Through onMenuTimeout, 3
                // leads to 5, and 5 leads to main menu 6.
                setupText(5, 0x10080, null, null, -3, null, -3);
                addEntry(5, 0, TextData.getString(14), null, -1);
                menu = finishBuild();
                // Both splash screens wait 600 before moving on. Screen 5 runs for 10000 and
                // screen 3 for 2000.
                menu.setDelay(600);
                menu.setDuration(10000);
                break;

            case 3:
                setupText(3, 0x90040, null, null, -3, null, -3);
                addEntry(3, 0, TextData.getString(14), null, -1);
                menu = finishBuild();
                menu.setDelay(600);
                menu.setDuration(2000);
                break;

            case 29:
                // Screen 29 is shown when saveSlot or syncSettings fails. onCommand case 29 then
                // continues along the normal start-up path.
                setupText(29, 2, TextData.getString(65691), getAlertLabel(), -2, null, -3);
                addEntry(29, 0, TextData.getString(65622), null, -1);
                menu = finishBuild();
                break;

            case 14:
                if (previousMode == mode)
                {
                    // menu is currentMenu here, so when the table is shown again only its left
                    // button is cleared.
                    menu.setLeftLabel(null, -3);
                } else
                {
                    menu = buildLabelList(14, null, -2, getOkLabel(), 6);
                }
                break;

            case 1:
                setupText(1, 0x4010, TextData.getString(65671), getYesLabel(), -2, null, -3);
                addEntry(1, 0, TextData.getString(23), null, -1);
                addEntry(1, 1, TextData.getString(24), null, -1);
                menu = finishBuild();
                // The cursor starts on the row that matches flag 1: row 0 when it is set, row 1
                // otherwise. onCommand case 1 sets the flag to item == 0.
                menu.setSelectedIndex(hasFlag(1) ? 0 : 1);
                menu.setDelay(1000);
                break;

        }
        return menu;
    }

    /**
     * Command ids 14, 15, 17, 18 and 19 go straight to super.setMode. Ids 35, 36, 37, 42, 52 and
     * 53 go through setScreen, which does the same. Any other id is ignored.
     */
    protected final void dispatchCommand(MenuList menu, int commandId)
    {
        switch (commandId)
        {
            case 18:
            case 17:
            case 19:
            case 14:
            case 15:
                super.setMode(commandId);
                return;

            case 35:
            case 36:
            case 37:
            case 42:
            case 52:
            case 53:
                setScreen(commandId);
                return;
        }
    }

    /**
     * Builds the info dialogs. Modes 16 and 50 get a list whose entries lead to 17, 18 and, for 16
     * only, 19. Modes 18 and 17 get single text screens. Any other mode gives null.
     */
    protected final MenuList buildDialog(int mode, int previousMode)
    {
        MenuList menu = null;
        switch (mode)
        {
            default:
                break;

            case 16:
            case 50:
                setupText(mode, 1, TextData.getString(32), getYesLabel(), -2, getOkLabel(), previousMode);
                addEntry(mode, 0, TextData.getString(48), null, 17);
                addEntry(mode, 1, TextData.getString(47), null, 18);
                if (mode == 16)
                {
                    addEntry(mode, 2, TextData.getString(65626), null, 19);
                }
                menu = finishBuild();
                break;

            case 18:
                // Joins strings 53, 55 and 54, in that order, with line breaks. The community
                // message and "~1" go along as args.
                String infoText = new String(TextData.getString(53)) + "\n" + new String(TextData.getString(55)) + "\n" + new String(TextData.getString(54));
                char infoArgs[][];
                (infoArgs = new char[2][])[0] = getCommunityMessage(false);
                infoArgs[1] = "~1".toCharArray();
                menu = buildOptionList(18, 512, 47, infoText.toCharArray(), infoArgs, previousMode);
                break;

            case 17:
                String controlsText = new String(TextData.getString(49)) + "\n";
                // The controls text is strings 49 and 50 joined by one line break.
                menu = buildOptionList(17, 512, 48, (controlsText + new String(TextData.getString(50))).toCharArray(), null, previousMode);
                break;
        }
        return menu;
    }

    /**
     * Shown again in the same mode, the existing menu is kept and only its left button is cleared.
     * Otherwise a one-entry text screen is built, with OK on the right and previousMode as its
     * target.
     */
    private MenuList buildOptionList(int mode, int flags, int textId, char text[], char args[][], int previousMode)
    {
        MenuList menu;
        if (previousMode == mode)
        {
            menu = currentMenu;
            menu.setLeftLabel(null, -3);
        } else
        {
            setupText(mode, 0x200, TextData.getString(textId), null, -2, getOkLabel(), previousMode);
            addEntry(mode, 0, text, args, -1);
            menu = finishBuild();
        }
        return menu;
    }

    private MenuList buildLabelList(int mode, char leftLabel[], int leftTarget, char rightLabel[], int rightTarget)
    {
        setupText(mode, 0x100, TextData.getString(46), leftLabel, -2, rightLabel, rightTarget);
        int rowCount;
        // The table is treated as ending at its first null label and shows at most 9 rows.
        // scoreNames needs 9 slots or a null before the ninth, and scoreValues needs a score for
        // every shown label.
        for (rowCount = 0; rowCount < 9; rowCount++)
        {
            if (scoreNames[rowCount] == null)
            {
                break;
            }
        }

        for (int i = 0; i < rowCount; i++)
        {
            char label[] = scoreNames[i];
            // Row ids and shown positions start at 1. Each label comes from formatLabel with the
            // matching score.
            addEntry(mode, i + 1, formatLabel(i + 1, label, scoreValues[i]), null, -1);
        }

        return finishBuild();
    }

    /**
     * Frees what the menus loaded: text block 1, both backgrounds, the sprite cache and the
     * licensor image. Panels 0, 6 and 7 are kept, and every other slot is disposed and set to
     * null.
     */
    public final void release()
    {
        TextData.unloadBlock(1);
        setBackground(null);
        clearAll();
        SpriteSheet.clearCache();
        licensorImage = null;
        game.setBackground(null);
        for (int i = 0; i < menuPanels.length; i++)
        {
            if (i != 0 && i != 6 && i != 7)
            {
                StageScene.dispose(menuPanels[i]);
                menuPanels[i] = null;
            }
        }
    }

    /**
     * item is the selected entry's id, not its row. Screens whose rows share one id (25 and 27)
     * read getSelectedIndex() instead.
     */
    public final void onCommand(MenuList menu, int menuMode)
    {
        int item = menu.getSelectedId();
        switch (menuMode)
        {
            case 0:
                if (MenuBase2.hasLanguageChoice())
                {
                    MenuBase2.selectLanguage(item);
                    syncSettings(-1);
                    // After a language is chosen at start-up, settings are saved and the game
                    // moves to state 13.
                    game.replaceState(13);
                    return;
                }
                break;

            case 1:
                // The first-run choice sets flag 1 from the row picked: id 0 sets it and id 1
                // clears it.
                setFlag(1, item == 0);
                if (saveSlot(-1) && syncSettings(-1))
                {
                    // In community mode the game goes to screen 31 and stays there if a community
                    // message exists. Without one it switches to 30 and starts a request of kind
                    // 30. Outside community mode the splash screen 3 follows. A failed save leads
                    // to screen 29.
                    if (isCommunityMode())
                    {
                        setScreen(31);
                        if (getCommunityMessage(false) != null && getCommunityMessage(false).length != 0)
                        {
                            break;
                        }
                        setScreen(30);
                        requestKind = 30;
                        transition.start(eventSink);
                        return;
                    }
                    setScreen(3);
                    return;
                }
                setScreen(29);
                return;

            case 6:
                if (item == 0)
                {
                    // Continue: stepCount and level are taken from the current step and stage
                    // index, then resetTransition switches to state 10.
                    setPhase(1);
                    setStepCount(getCurrentStep());
                    setLevel(getStageIndex());
                    resetTransition();
                    return;
                }
                break;

            case 12:
                // onBack runs before settings and the slot are saved and before the return to the
                // main menu.
                onBack();
                syncSettings(-1);
                saveSlot(-1);
                setScreen(6);
                return;

            case 7:
                if (MenuBase2.hasLanguageChoice() && item == 0)
                {
                    setScreen(22);
                    return;
                }
                if (item == 1)
                {
                    setFlag(1, !hasFlag(1));
                    if (hasFlag(1))
                    {
                        // Slot 0 is started when hasSlot(0) and its path test pass. Otherwise slot
                        // 1 is tried. Switching the setting off stops slot 0.
                        if (soundPaths[0] != "" && hasSlot(0))
                        {
                            startSlot(0, 0);
                        } else
                        if (soundPaths[1] != "")
                        {
                            startSlot(1, 1);
                        }
                    } else
                    {
                        stop(0, true);
                    }
                    syncSettings(-1);
                    setScreen(7);
                    return;
                }
                if (item == 2)
                {
                    setFlag(2, !hasFlag(2));
                    if (hasFlag(2))
                    {
                        // Display.vibrate takes milliseconds, so turning vibration on gives a 200
                        // ms pulse as feedback.
                        Display.getDisplay(BaseMidlet.instance).vibrate(200);
                    }
                    syncSettings(-1);
                    setScreen(7);
                    return;
                }
                if (item == 3)
                {
                    break;
                }
                if (item == 4)
                {
                    // Cycles 0, 1, 2, 0. This keeps difficulty within the three labels of the
                    // options list.
                    difficulty = (difficulty + 1) % 3;
                    syncSettings(-1);
                    setScreen(7);
                    return;
                }
                if (item == 5)
                {
                    setPaused(!isPaused());
                    syncSettings(-1);
                    setScreen(7);
                    return;
                }
                if (item == 8)
                {
                    tutorialEnabled = !tutorialEnabled;
                    syncSettings(-1);
                    setScreen(7);
                    return;
                }
                break;

            case 3:
            case 4:
            case 5:
                onMenuTimeout(menuMode);
                return;

            case 22:
                if (MenuBase2.hasLanguageChoice())
                {
                    MenuBase2.selectLanguage(item);
                    game.replaceState(12);
                    syncSettings(-1);
                    return;
                }
                break;

            case 29:
                if (isCommunityMode())
                {
                    if (getCommunityMessage(false).length != 0)
                    {
                        setScreen(31);
                        return;
                    }
                    // With no community message, a request for screen 31 is queued and the
                    // transition is started, as onMenuIdle does.
                    awaitRequest(31);
                    transition.start(eventSink);
                    return;
                } else
                {
                    setScreen(3);
                    return;
                }

            case 14:
            case 17:
            case 18:
            case 19:
                return;

            case 15:
                // Until isLastPage() holds, the table is redisplayed rather than left.
                if (!isLastPage())
                {
                    nextPage();
                    setScreen(menuMode);
                    return;
                } else
                {
                    // A lastScore of -1 marks the score as used before moving on to the step
                    // list.
                    lastScore = -1;
                    setScreen(25);
                    return;
                }

            case 28:
                return;

            case 27:
                if (item != 1)
                {
                    setPhase(0);
                    // Example: when steps 0 and 1 are solid, row 0 matches step 2 and row 1
                    // matches step 3, the same order in which buildScreenMenu case 27 added them.
                    int row = menu.getSelectedIndex();
                    int unsolvedIndex = 0;
                    int stepIdx;
                    // Map the selected row to the matching step among the unsolved ones
                    for (stepIdx = 0; stepIdx <= 11; stepIdx++)
                    {
                        if (game.isSolidCode(stepIdx))
                        {
                            continue;
                        }
                        if (unsolvedIndex == row)
                        {
                            break;
                        }
                        unsolvedIndex++;
                    }

                    setStepCount(stepIdx);
                    setLevel(0);
                    if (getPhase() == 1 && isCommunityMode() && !onlineSkipped)
                    {
                        setPlayerName(getCommunityMessage(false));
                    }
                    initPlayerSlots();
                    resetTransition();
                    return;
                }
                break;

            case 25:
                setPhase(1);
                // The chosen row index of the step-group list is passed on as is.
                setFrameTicks(menu.getSelectedIndex());
                if (getCurrentStep() == -1)
                {
                    returnToMain();
                    return;
                }
                // Example: stepCount 5 and current step 9 lie in groups 1 and 2, so confirmation
                // 23 follows. The same group with a different step leads to 26, and the same step
                // goes straight into play.
                if (getStepCount() / 4 != getCurrentStep() / 4)
                {
                    setScreen(23);
                    return;
                }
                if (getStepCount() != getCurrentStep())
                {
                    setScreen(26);
                    return;
                }
                returnToMain();
                return;

            case 26:
                if (item == 0)
                {
                    // Resumes the current step. Unlike resetTransition, this path switches to
                    // state 10 without clearing started.
                    setPhase(1);
                    setStepCount(getCurrentStep());
                    setLevel(getStageIndex());
                    initPlayerSlots();
                    game.replaceState(10);
                    return;
                }
                if (item == 1)
                {
                    setScreen(23);
                    return;
                }
                break;

            default:
                // Modes without a case are handed to handleAction in community mode and ignored
                // otherwise.
                if (isCommunityMode())
                {
                    handleAction(menuMode, item);
                }
                break;
        }
    }

    /**
     * Moves on when a menu's duration runs out: splash 3 leads to 5, and 5 leads to the main menu,
     * or in Unity demo mode to a new start through resetTransition. Modes 4 and 21 do nothing.
     * Other modes cancel their pending request in community mode.
     */
    public final void onMenuTimeout(int timerMode)
    {
        switch (timerMode)
        {
            default:
                if (isCommunityMode())
                {
                    abandonRequest(timerMode);
                }
                break;

            case 3:
                setScreen(5);
                return;

            case 21:
                return;

            case 4:
                return;

            case 5:
                if (isUnityDemoMode())
                {
                    resetTransition();
                } else
                {
                    // Before the main menu appears, all playback is stopped and slot 0 is started
                    // fresh when it passes the same test as in the options.
                    if (soundPaths[0] != "" && hasSlot(0))
                    {
                        stopAll();
                        startSlot(0, 0);
                    }
                    setScreen(6);
                }
                break;
        }
    }

    public final void onMenuIdle(int timerId)
    {
        if (timerId == 3 || timerId == 5)
        {
            blinkTextShown = !blinkTextShown;
            return;
        }
        // Timer 1 repeats the save-and-advance step of onCommand case 1 without changing flag 1,
        // once holdCounter runs out.
        if (timerId == 1)
        {
            holdCounter--;
            if (holdCounter < 0)
            {
                holdCounter = 0;
                if (saveSlot(-1) && syncSettings(-1))
                {
                    if (isCommunityMode())
                    {
                        if (getCommunityMessage(false).length != 0)
                        {
                            setScreen(31);
                        } else
                        {
                            awaitRequest(31);
                            transition.start(eventSink);
                        }
                    } else
                    {
                        setScreen(3);
                    }
                } else
                {
                    setScreen(29);
                }
                holdCounter = 0;
            }
            return;
        } else
        {
            return;
        }
    }

    /**
     * label is compared by reference with the shared button labels, so getHint(), getYesLabel()
     * and the others must return the same array each time for these cases to match.
     */
    public final void onEvent(MenuList menu, int mode, Object label)
    {
        switch (mode)
        {
            default:
                if (isCommunityMode())
                {
                    handleCommand(menu, mode, label);
                }
                break;

            case 28:
                return;

            case 11:
                setScreen(7);
                return;

            case 13:
                if (label == getHint())
                {
                    syncSettings(-1);
                    saveSlot(-1);
                    // Settings and the slot are saved before the catalog link opens.
                    openLink(BaseMidlet.instance.getAppProperty("UNITYGAMECATALOGURL"));
                }
                break;

            case 24:
                if (label == getYesLabel())
                {
                    if (nameChars.length > 0)
                    {
                        // The name is stored first. Then startScene records getMessage() with
                        // lastScore, and the high score table 15 follows. An empty name leaves the
                        // screen as it is.
                        setPlayerName(nameChars);
                        char message[] = getMessage();
                        startScene(message, lastScore);
                        setScreen(15);
                        return;
                    }
                    break;
                }
                if (label == getAlertLabel())
                {
                    // The alert button removes a character through deleteName. Its label appears
                    // only while the name is not empty.
                    deleteName();
                    return;
                }
                break;

            case 23:
                if (label == getHint())
                {
                    setCurrentStep(getStepCount());
                    returnToMain();
                    return;
                }
                if (label == getHelpLabel())
                {
                    setScreen(6);
                    return;
                }
                break;

            case 20:
                if (label == getHint())
                {
                    // Screen 20 is the target of main menu entry 9. Its hint label calls
                    // stopThread(false).
                    stopThread(false);
                    return;
                }
                break;
        }
    }

    /**
     * Starts play at stage index 0. In phase 1 with online community play, the community message
     * becomes the player name. The player slots are set up, then resetTransition switches to state
     * 10.
     */
    private void returnToMain()
    {
        setStageIndex(0);
        if (getPhase() == 1 && isCommunityMode() && !onlineSkipped)
        {
            setPlayerName(getCommunityMessage(false));
        }
        initPlayerSlots();
        resetTransition();
    }

    public final void onTextChanged()
    {
        // Rebuilds the screen for the current mode so the new text is shown.
        setScreen(super.mode);
    }

    public final void onLeftSoftKey()
    {
        toggleSubPage();
    }

    public final void onRightSoftKey()
    {
        toggleSubPage();
    }

    /**
     * The UP and DOWN keys of the text entry both swap screens 33 and 34, only while operatorCommunity is 2.
     */
    private void toggleSubPage()
    {
        // Any other mode, or any other operatorCommunity value, leaves the screen unchanged.
        if (operatorCommunity == 2)
        {
            if (super.mode == 33)
            {
                setScreen(34);
                return;
            }
            if (super.mode == 34)
            {
                setScreen(33);
                return;
            }
        }
    }

    public final void setScreen(int mode)
    {
        // Every screen change in this class ends here.
        super.setMode(mode);
    }

    protected final void startScene(char name[], int score)
    {
        // In community mode only the score is kept. The local table and lastRank are left
        // untouched.
        if (isCommunityMode())
        {
            this.lastScore = score;
            return;
        }
        if (name == null || name.length == 0)
        {
            // A null or empty name is stored as "DEFAULT".
            name = "DEFAULT".toCharArray();
        }
        // lastRank keeps the 1-based rank from insertScore, or -1 when the score did not make the
        // table.
        lastRank = insertScore(name, score);
        this.lastScore = score;
        if (lastRank != -1)
        {
            // The slot is saved only when the table changed.
            saveSlot(-1);
        }
    }

    // Inserts into the table kept in descending order; returns the 1-based rank or -1
    public final int insertScore(char name[], int score)
    {
        for (int insertIdx = 0; insertIdx < scoreValues.length; insertIdx++)
        {
            // The test is strict, so a tie goes below the entries already holding that score.
            // Example: scores {500, 300, 100} and score 300 insert at index 2, return 3, and push
            // out 100.
            if (score > scoreValues[insertIdx])
            {
                // The entries from insertIdx on move down one place and the last one falls off.
                // Each array is shifted by its own length, so scoreNames must be at least as long
                // as scoreValues.
                System.arraycopy(scoreNames, insertIdx, scoreNames, insertIdx + 1, (scoreNames.length - insertIdx) - 1);
                System.arraycopy(scoreValues, insertIdx, scoreValues, insertIdx + 1, (scoreValues.length - insertIdx) - 1);
                scoreNames[insertIdx] = name;
                scoreValues[insertIdx] = score;
                return insertIdx + 1;
            }
        }

        // Reached when the score is not above any entry, including every tie with the lowest
        // entry.
        return -1;
    }

    protected final int[] getThresholds()
    {
        // This is the table array itself, so changes made by a caller change the table.
        return scoreValues;
    }

    /**
     * A new score table resets both lastScore and lastRank to 0.
     */
    protected final void setScoreValues(int scores[])
    {
        // Only the scores are replaced. scoreNames stays as it was, so the caller keeps the two
        // arrays in step.
        scoreValues = scores;
        lastScore = 0;
        lastRank = 0;
    }

    protected final int getLastScore()
    {
        return lastScore;
    }

    protected final void submitResult(int score)
    {
        // Only the score is recorded. Insertion and ranking happen in startScene.
        lastScore = score;
    }

    /**
     * Builds a row such as position, string 65676, name, string 65675 and score, separated by
     * spaces. Names longer than 6 are cut to 6 and followed by string 52. Example: 2, "ABCDEFGH",
     * 450 gives "2", string 65676, " ABCDEF", string 52, " ", string 65675, " 450".
     */
    protected final char[] formatLabel(int position, char name[], int score)
    {
        StringBuffer builder = new StringBuffer();
        builder.append(position);
        builder.append(TextData.getString(65676));
        builder.append(" ");
        int maxChars = 6;
        StringBuffer result = new StringBuffer();
        if (name.length > maxChars)
        {
            result.append(name, 0, maxChars);
            result.append(TextData.getString(52));
        } else if (name.length != 0)
        {
            result.append(name, 0, name.length);
        }
        builder.append(result.toString().toCharArray());
        builder.append(" ");
        builder.append(TextData.getString(65675));
        builder.append(" ");
        builder.append(score);
        return builder.toString().toCharArray();
    }

    /**
     * Clears started before switching the game to state 10.
     */
    private void resetTransition()
    {
        started = false;
        game.replaceState(10);
    }

    /**
     * Used with getAppVersion and getAppVendor as the three args of about screen 19.
     */
    protected abstract String getAppName();

    protected abstract String getAppVersion();

    protected abstract String getAppVendor();

    /**
     * Receives nameChars from the name entry, or the community message in returnToMain and
     * onCommand case 27.
     */
    protected abstract void setPlayerName(char text[]);

    /**
     * Called by onCommand case 12 before settings and the slot are saved.
     */
    protected abstract void onBack();

    /**
     * Receives the title image in loadMenuAssets(6) and null in release.
     */
    protected abstract void setBackground(Image image);
}
