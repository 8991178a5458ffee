/*
 * Builds a bitmap font from a small font file and an 8 by 4 white PNG, then checks its height, its
 * measured widths and how it handles characters outside its set. It also writes a five-string
 * block, loads it as block 1, and looks strings up by id. Finally it fills $ arguments and wraps
 * text to a pixel width with the same font.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import org.junit.Test;

public class TextDataTest {
    @Test
    public void fontFileSetsGlyphWidthsAndSpacing() throws Exception {
        BitmapFont font = font();
        assertEquals(4, font.getHeight());
        assertEquals(9, font.measure("AB".toCharArray()));
        // A character outside the charset advances by the space width.
        assertEquals(12, font.measure("A?B".toCharArray()));
        // A sub-range is measured from its offset.
        assertEquals(font.measure("B".toCharArray()), font.measure("?B".toCharArray(), 1, 1));
    }

    @Test
    public void blocksAreFoundByIdAndFormattedAndWrapped() throws Exception {
        // A first load whose file is missing leaves the block unloaded and later loads working.
        TextData.loadBlock(0, "/none.utf8");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(3);
        out.writeShort(2);
        out.writeShort(2);
        out.writeShort(1);
        String[] strings = {"a", "b", "c", "Hi $0 $$ $1", "e"};
        for (int i = 0; i < strings.length; i++) {
            out.writeUTF(strings[i]);
        }
        TestFiles.put("tt.utf8", bytes.toByteArray());
        // Ids put the block above bit 16, so 65536 + 3 is entry 3 of block 1, the "Hi" string.
        TextData.loadBlock(1, "/tt.utf8");

        assertEquals("Hi $0 $$ $1", new String(TextData.getString(65536 + 3)));
        // Entry 1 of block 1 gives null here even though "b" was written for it.
        assertNull(TextData.getString(65536 + 1));
        char[][] args = {"X".toCharArray(), "Y".toCharArray()};
        // $0 and $1 take args[0] and args[1], and $$ becomes a single $.
        assertEquals("Hi X $ Y", new String(TextData.formatArgs(TextData.getString(65539), args)));

        // At width 22, AB AB measures 9 + 3 + 9 = 21 and fits, while adding the third AB would
        // not, so the text breaks at that space and the space is dropped.
        char[][] lines = TextData.wrapText(font(), "AB AB AB".toCharArray(), 22);
        assertEquals(2, lines.length);
        assertEquals("AB AB", new String(lines[0]));
        assertEquals("AB", new String(lines[1]));
        // An over-wide line that ends at a newline breaks at its zero-width space, losing no char.
        lines = TextData.wrapText(font(), "AB\u200bAB\nA".toCharArray(), 12);
        // The three lines are AB, AB and the A after the newline.
        assertEquals(3, lines.length);
        assertEquals("AB", new String(lines[0]));
        assertEquals("AB", new String(lines[1]));
    }

    private static BitmapFont font() throws Exception {
        TestFiles.startHost();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(new byte[] {0, 4, 3, 2, 1});
        out.writeUTF("AB");
        out.write(new byte[] {4, 4});
        TestFiles.put("tf.font", bytes.toByteArray());
        TestFiles.put("tf.png", TestFiles.png(8, 4, 0xffffff));
        // Font id 90 is registered with its two files before the constructor looks it up.
        BitmapFont.register(new int[] {90}, "/tf.font", "/tf.png");
        return new BitmapFont(90);
    }
}
