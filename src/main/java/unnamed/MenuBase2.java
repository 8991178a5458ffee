/*
 * Static helpers for language setup and text wrapping, plus a check for whether to show the
 * language menu.
 */
package unnamed;

public abstract class MenuBase2 extends AppController {
    public static void selectLanguage(int language) {
        TextData.setLanguage(language);
        // A value of -1 only sets the language. Otherwise the server link starts with the
        // language's suffix, or through its own language lookup when there is no suffix.
        if(language != -1) {
            char[] suffix = TextData.getLanguageSuffix(language);
            if(suffix != null) {
                ServerLink.init(BaseMidlet.instance, new String(suffix));
            }
            else {
                ServerLink.initLanguage(BaseMidlet.instance);
            }
        }
    }

    public static boolean hasLanguageChoice() {
        return TextData.getLanguageCount() > 1;
    }

    /**
     * The menu is offered only when more than one language exists and operatorCommunity is not 2.
     */
    public final boolean offersLanguageMenu() {
        return MenuBase2.hasLanguageChoice() && super.operatorCommunity != 2;
    }

    public static char[][] buildLines(BitmapFont font, char[] text, int maxWidth, char[][] args) {
        return TextData.wrapText(font, TextData.formatArgs(text, args), maxWidth);
    }
}
