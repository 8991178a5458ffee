package unnamed;

public abstract class MenuBase2 extends AppController {
    /**
     * The language is always set. An argument of -1 skips the ServerLink setup, which uses the
     * language suffix when one exists and the default otherwise.
     */
    public static void showMessage(int flags) {
        TextData.setLanguage(flags);
        if(flags != -1) {
            char[] suffix = TextData.getLanguageSuffix(flags);
            if(suffix != null) {
                ServerLink.init(BaseMidlet.instance, new String(suffix));
            }
            else {
                ServerLink.initLanguage(BaseMidlet.instance);
            }
        }
    }

    /**
     * Returns true only when more than one language is available.
     */
    public static boolean isMultiPlayer() {
        boolean multi = TextData.getLanguageCount() > 1;
        return multi;
    }

    public final boolean isActive() {
        boolean active = MenuBase2.isMultiPlayer() && super.operatorCommunity != 2;
        return active;
    }

    public static char[][] buildLines(BitmapFont font, char[] text, int maxWidth, char[][] args) {
        // Arguments are substituted before wrapping, so line breaks are measured on the final
        // text.
        return TextData.wrapText(font, TextData.formatArgs(text, args), maxWidth);
    }
}
