/*
 * Parses a ranked table from a stream. The header is one string and four ints, where the second
 * int is kept in rank and the fourth is the row count. Each row then holds an int, a name, a score
 * and a description string. read returns the count, or -1 on an I/O error, and always closes the
 * stream.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class StringTableReader {
    public int rank;
    public int count;
    public String[] names;
    public int[] scores;
    private int[] positions;
    private String[] descriptions;

    public final int read(DataInputStream in) {
        int newCount;
        try {
            in.readUTF();
            in.readInt();
            this.rank = in.readInt();
            in.readInt();
            // Arrays are replaced only when the new count is larger, so they can be longer than
            // count.
            if((newCount = in.readInt()) > this.count) {
                this.positions = new int[newCount];
                this.names = new String[newCount];
                this.scores = new int[newCount];
                this.descriptions = new String[newCount];
            }

            this.count = newCount;
            for(int i = 0; i < this.count; ++i) {
                this.positions[i] = in.readInt();
                this.names[i] = in.readUTF();
                this.scores[i] = in.readInt();
                this.descriptions[i] = null;
                this.descriptions[i] = in.readUTF();
            }
        }
        catch(IOException e) {
            newCount = -1;
        }
        finally {
            try {
                in.close();
            }
            catch(IOException e) {
            }
        }

        return newCount;
    }
}
