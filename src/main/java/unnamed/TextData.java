package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

/** Loads localized string blocks on demand and formats placeholders/wrapped text. */
public final class TextData {
    /** Current language index; -1 when none has been set. */
    private static int language = -1;

    /** Block offset table used to interpret combined string ids. */
    private static int[] blockOffsets;

    /** Loaded string blocks for the active resource set. */
    private static char[][][] blocks;

    /** Language display names. */
    private static char[][] languageNames;

    /** Per-language suffix table (two chars per language) used to choose localized block files. */
    private static char[] languageSuffixes;

    private TextData() {}

    /** Load one string block, optionally localizing its filename. */
    public static void loadBlock(int blockIndex, String baseName) {
        // Only once loadLanguages has filled the suffix table is the file name localized; with no
        // language set (-1) the first language's suffix is used.
        if (languageSuffixes != null) {
            int languageIndex = (language == -1) ? 0 : language;
            // Insert the suffix before the extension so each language has its own block copy.
            baseName = new StringBuffer(baseName).insert(baseName.lastIndexOf('.'), getLanguageSuffix(languageIndex)).toString();
        }
        // readBlock also replaces blockOffsets with the header of the file it reads, so the array
        // below is sized from the latest file.
        char[][] strings = readBlock(baseName, blockIndex);
        if (blocks == null && blockOffsets != null) {
            // Created on the first load that reads a header, with one slot per block listed in
            // it; later loads reuse it.
            blocks = new char[blockOffsets.length - 1][][];
        }
        // Stores null when the resource could not be read, so the block reads as not loaded.
        if (blocks != null) {
            blocks[blockIndex] = strings;
        }
    }

    /**
     * File layout: an unsigned byte N, then N shorts giving each block's string count, then every
     * string of every block in order. Counts {3, 5} give offsets {0, 3, 8}, and block 1 is strings
     * 3..7. Returns null if the resource fails.
     */
    private static char[][] readBlock(String fileName, int blockIndex) {
        char[][] strings = null;
        try {
            DataInputStream in = ResourceUtil.openResource(fileName);
            try {
                // One extra entry so that blockOffsets[b + 1] - blockOffsets[b] is the size of
                // block b.
                blockOffsets = new int[in.readUnsignedByte() + 1];
                int offset = 0;
                for (int i = 0; i < blockOffsets.length - 1; i++) {
                    offset += in.readShort();
                    blockOffsets[i + 1] = offset;
                }
                int startOffset = blockOffsets[blockIndex];
                int endOffset = blockOffsets[blockIndex + 1];
                strings = new char[endOffset - startOffset][];
                String string;
                int index = 0;
                // Strings before the block are read only to step past them, since the stream is
                // sequential.
                for (int i = 0; i < endOffset && (string = in.readUTF()) != null; i++) {
                    if (i >= startOffset) {
                        strings[index++] = string.toCharArray();
                    }
                }
            } finally {
                // Closed in finally so a read error does not leave the stream open.
                in.close();
            }
        } catch (Exception e) {
            // Unreadable resource: the block stays unloaded.
        }
        return strings;
    }

    public static void unloadBlock(int blockIndex) {
        if (blocks != null && blocks[blockIndex] != null) {
            blocks[blockIndex] = null;
        }
    }

    /**
     * An id packs the block in the high 16 bits and the file-wide string index in the low 16 bits.
     * With offsets {0, 3, 8}, id 0x10005 is block 1, position 2. A negative id or a position
     * outside the block gives null. The block must be loaded.
     */
    public static char[] getString(int id) {
        char[] string = null;
        if (id >= 0) {
            int stringIndex = id & 0xFFFF;
            int blockIndex = id >>> 16;
            int index = stringIndex - blockOffsets[blockIndex];
            char[][] strings = blocks[blockIndex];
            if (index >= 0 && index < strings.length) {
                string = strings[index];
            }
        }
        return string;
    }

    public static int getLanguage() {
        return language;
    }

    public static void setLanguage(int language) {
        TextData.language = language;
    }

    /** Load the language list and per-language suffix table. */
    public static void loadLanguages() {
        try {
            DataInputStream in = ResourceUtil.openResource("/langs.utf8");
            try {
                int numStrings;
                // The count is of strings, two per language (a name, then a suffix), so there are
                // count / 2 languages.
                languageNames = new char[(numStrings = in.readShort()) / 2][];
                languageSuffixes = new char[numStrings]; // size may be > languageNames.length
                for (int i = 0; i < languageNames.length; i++) {
                    languageNames[i] = in.readUTF().toCharArray();
                    char[] suffix = in.readUTF().toCharArray();
                    // Only the first two chars of each suffix are kept; every suffix needs at
                    // least two.
                    System.arraycopy(suffix, 0, languageSuffixes, i << 1, 2);
                }
            } finally {
                in.close();
            }
        } catch (Exception e) {
            // Unreadable resource: language tables stay as they are.
        }
    }

    public static char[] getLanguageName(int languageIndex) {
        return languageNames[languageIndex];
    }

    public static char[] getLanguageSuffix(int languageIndex) {
        // Builds a new two-char array each call; null before loadLanguages.
        return (languageSuffixes == null) ? null : new char[] {languageSuffixes[languageIndex << 1], languageSuffixes[(languageIndex << 1) + 1]};
    }

    public static int getLanguageCount() {
        // Reports one language when no list has been loaded.
        return (languageNames == null) ? 1 : languageNames.length;
    }

    /** Replace {@code $N} placeholders inside text resources with runtime arguments. */
    public static char[] formatArgs(char[] string, char[][] args) {
        // With null or empty args the input is returned unchanged, placeholders included.
        if (args != null && args.length > 0) {
            int len = string.length;
            boolean escapeChar = false;
            int start = 0;
            StringBuffer out = new StringBuffer();
            for (int i = 0; i < len; i++) {
                char ch;
                if ((ch = string[i]) == '$') {
                    if (escapeChar) {
                        int length;
                        if ((length = i - start) != 0) {
                            out.append(string, start, length);
                        }
                        start = i + 1;
                    }
                    escapeChar = !escapeChar;
                } else {
                    if (escapeChar && ch >= '0' && ch <= '9') {
                        int length;
                        if ((length = i - 1 - start) != 0) {
                            out.append(string, start, length);
                        }
                        // The digit must index an existing argument.
                        out.append(args[ch - '0']);
                        start = i + 1;
                    }
                    escapeChar = false;
                }
            }
            // start stays 0 only if nothing was replaced; then the original array is returned, not
            // a copy.
            if (start != 0) {
                int length;
                if ((length = len - start) != 0) {
                    out.append(string, start, length);
                }
                string = new char[out.length()];
                out.getChars(0, out.length(), string, 0);
            }
        }
        return string;
    }

    /** Wrap resource text to the given pixel width using spaces, soft hyphens, and forced line breaks. */
    public static char[][] wrapText(BitmapFont font, char[] string, int maxWidth) {
        final char CHAR_BPH = '\u0082'; // Break Permitted Here
        final char CHAR_ZWSP = '\u200b'; // Zero Width Space
        final char CHAR_SHY = '\u00ad'; // Soft Hyphen
        char ch;
        int breakPos = 0;
        Vector lines;
        if ((string.length == 0)) {
            lines = new Vector();
            lines.addElement(string);
        } else {
            int len = string.length;
            lines = new Vector();
            StringBuffer buffer = new StringBuffer();
            int lineStart = 0;
            int breakLength = 0;
            int i = 0;
            while (i < len) {
                ch = string[i];
                boolean newLine = false;
                if (ch != '\n') { // discarded
                    if (ch != CHAR_BPH) { // discarded
                        if (ch != CHAR_ZWSP) { // discarded
                            if (ch != CHAR_SHY) { // discarded
                                buffer.append(ch);
                            }
                        }
                    }
                }
                // buffer holds the whole line so far; it is measured at each space, at a newline
                // and at the last char.
                if (ch == ' ' || i == len - 1 || ch == '\n') {
                    // A trailing space is not counted toward the width.
                    int wordLength = buffer.length() - ((ch == ' ') ? 1 : 0);
                    char[] chars = new char[wordLength];
                    if (chars.length != 0) {
                        buffer.getChars(0, wordLength, chars, 0);
                    }
                    if (font.measure(chars, 0, wordLength) > maxWidth) {
                        // word has exceeded limit
                        if (breakPos == 0) {
                            // try to minimize word
                            boolean smartSplit = false;
                            int skipped = 0;
                            // Scans back from i toward the line start. Each ordinary char passed
                            // shortens the candidate by one; break chars and a newline are not in
                            // the buffer, so they do not.
                            for (int pos = i; pos >= lineStart;) {
                                char ch1;
                                if ((ch1 = string[pos]) == CHAR_BPH || ch1 == CHAR_ZWSP || ch1 == CHAR_SHY) {
                                    boolean isShy = ch1 == CHAR_SHY;
                                    int width = maxWidth;
                                    if (isShy) {
                                        // will add hyphen char at the end
                                        char[] hyphenString = new char[] {'-'};
                                        // Room for the added hyphen is kept so the hyphenated line
                                        // still fits.
                                        width -= font.measure(hyphenString, 0, hyphenString.length);
                                    }
                                    if (font.measure(chars, 0, buffer.length() - skipped) <= width) {
                                        buffer.setLength(buffer.length() - skipped);
                                        if (isShy) {
                                            buffer.append('-');
                                        }
                                        // Resuming at the break char makes the next line start
                                        // right after it.
                                        i = pos;
                                        smartSplit = true;
                                        break;
                                    }
                                } else if (ch1 != '\n') {
                                    skipped++;
                                }
                                pos--;
                            }
                            if (!smartSplit) {
                                // simple split
                                for (int end = 2; end <= buffer.length(); end++) {
                                    if (font.measure(chars, 0, end) > maxWidth) {
                                        buffer.setLength(end - 1);
                                        i = lineStart + (end - 1) - 1;
                                    }
                                }
                            }
                        } else {
                            // trim back to the last break
                            buffer.setLength(breakLength);
                            // After the i++ below, the next line starts just past the remembered
                            // space.
                            i = breakPos;
                        }
                        newLine = true;
                    } else if (i == len - 1 || ch == '\n') {
                        // word has ended normally
                        newLine = true;
                    } else {
                        // remember break char index & position
                        breakPos = i;
                        // Line length up to but not including that space.
                        breakLength = buffer.length() - 1;
                    }
                }
                if (newLine) {
                    char[] line;
                    if ((line = new char[buffer.length()]).length != 0) {
                        buffer.getChars(0, line.length, line, 0);
                    }
                    buffer = new StringBuffer();
                    lines.addElement(line);
                    // Each new line starts with no break remembered.
                    breakPos = 0;
                    breakLength = 0;
                    lineStart = i + 1;
                }
                i++;
            }
        }
        char[][] wrapped = new char[lines.size()][];
        for (int i = 0; i < wrapped.length; i++) {
            wrapped[i] = (char[]) lines.elementAt(i);
        }
        return wrapped;
    }
}
