/*
 * Builds menus by id. Id 47 is a list of six entries, ids 48 and 49 are one-entry screens set up
 * with OK and cancel labels, and ids 17, 18 and 50 come from the game's buildDialog. Menus built
 * here follow the sequence setupText, one addEntry per row, then finishBuild. resumeGame pops the
 * game's state, and the abstract getters supply the label texts.
 */
package unnamed;

public abstract class OptionMenu extends MenuBase2 {
    /**
     * Builds the menu for menuId. Ids 17, 18 and 50 are passed to the game's buildDialog, with 50
     * always returning to 47. Unknown ids return currentMenu unchanged.
     */
    protected final MenuList buildMenu(int menuId, int previousMode) {
        // Starts from the current menu, so an unknown id leaves it in place and the 47 case can
        // read its selection.
        MenuList menu = this.currentMenu;
        switch(menuId) {
            case 17:
            case 18: {
                menu = this.game.buildDialog(menuId, previousMode);
                break;
            }
            // The label of row 2 reflects flag 1 and that of row 4 the paused state, so the menu
            // is rebuilt to refresh them. Rows 1, 5 and 6 carry 48, 50 and 49, the other ids built
            // here. Index 3 is not used.
            case 47: {
                this.setupText(47, 1, TextData.getString(22), this.getHint(), -2, this.getBackLabel(), -1);
                this.addEntry(47, 0, TextData.getString(21), null, -1);
                this.addEntry(47, 1, TextData.getString(57), null, 48);
                char[] label;
                if(this.hasFlag(1)) {
                    label = TextData.getString(35);
                }
                else {
                    label = TextData.getString(36);
                }

                this.addEntry(47, 2, label, null, -1);
                if(this.game.isPaused()) {
                    label = TextData.getString(41);
                }
                else {
                    label = TextData.getString(42);
                }

                this.addEntry(47, 4, label, null, -1);
                this.addEntry(47, 5, TextData.getString(32), null, 50);
                this.addEntry(47, 6, TextData.getString(20), null, 49);
                MenuList built = this.finishBuild();
                // Rebuilding 47 over itself keeps the same selected index, so the cursor stays on
                // the row it was on.
                if(previousMode == 47) {
                    built.setSelectedIndex(menu.getSelectedIndex());
                }

                menu = built;
                break;
            }
            case 48: {
                this.setupText(48, 2, TextData.getString(57), this.getOkLabel(), -2, this.getCancelLabel(), 47);
                this.addEntry(48, 0, TextData.getString(58), null, -1);
                menu = this.finishBuild();
                break;
            }
            case 49: {
                this.setupText(49, 2, TextData.getString(20), this.getOkLabel(), -2, this.getCancelLabel(), 47);
                this.addEntry(49, 0, TextData.getString(56), null, -1);
                menu = this.finishBuild();
                break;
            }
            case 50: {
                // Whatever previousMode is, 47 is passed on.
                menu = this.game.buildDialog(menuId, 47);
                break;
            }
            default: {
                break;
            }
        }

        return menu;
    }

    public final void resumeGame() {
        this.game.popState();
    }

    protected abstract char[] getBackLabel();

    protected abstract char[] getYesLabel();

    protected abstract char[] getCancelLabel();

    protected abstract char[] getNoLabel();

    protected abstract char[] getHint();

    protected abstract char[] getOkLabel();

    protected abstract char[] getHelpLabel();

    protected abstract char[] getAlertLabel();

    protected abstract char[] getErrorLabel();

    protected abstract char[] getInfoLabel();

    protected abstract char[] getWarnLabel();

    protected abstract char[] getDefaultLabel();

    protected abstract char[] getExitLabel();
}
