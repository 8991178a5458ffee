/*
 * Builds a score-table stream and checks that StringTableReader.read returns the row count and
 * fills rank, names and scores. It also checks that read returns -1 when the body holds fewer rows
 * than the count says.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import org.junit.Test;

public class StringTableReaderTest {
    /**
     * Layout: a UTF title, four ints (the second is expected as rank and the fourth is the row
     * count), then for each row an int, a UTF name, an int score and an empty UTF. When whole is
     * false, only the first row is written.
     */
    private static DataInputStream table(int rows, boolean whole) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeUTF("scores");
        out.writeInt(0);
        out.writeInt(7);
        out.writeInt(0);
        out.writeInt(rows);
        for (int i = 0; i < (whole ? rows : 1); i++) {
            out.writeInt(i);
            out.writeUTF("P" + i);
            // Row i scores 100 - i, so row 1 holds P1 with 99.
            out.writeInt(100 - i);
            out.writeUTF("");
        }
        return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
    }

    @Test
    public void readsRowsAndFailsOnShortBody() throws Exception {
        StringTableReader reader = new StringTableReader();
        assertEquals(2, reader.read(table(2, true)));
        assertEquals(7, reader.rank);
        assertEquals("P1", reader.names[1]);
        assertEquals(99, reader.scores[1]);
        // The count says 3 but only one row follows, so the reader runs out of data.
        assertEquals(-1, reader.read(table(3, false)));
    }
}
