/*
 * Checks that ResourceUtil.readAll rebuilds the whole stream when each read returns at most 100
 * bytes. It uses 2348 bytes, which span two full 1024-byte pages and part of a third, and also
 * checks an input of exactly 1024 bytes.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;

import java.io.ByteArrayInputStream;
import org.junit.Test;

public class ResourceUtilTest {
    @Test
    public void readAllJoinsPagesFromShortReads() throws Exception {
        byte[] data = new byte[2 * 1024 + 300];
        for (int i = 0; i < data.length; i++) {
            // i * 7, cut to a byte, gives a varying pattern, so chunks that are misplaced or
            // repeated would not compare equal.
            data[i] = (byte) (i * 7);
        }
        // Delivers at most 100 bytes a read, so pages fill over many reads.
        ByteArrayInputStream in = new ByteArrayInputStream(data) {
            public synchronized int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 100));
            }
        };
        assertArrayEquals(data, ResourceUtil.readAll(in));
        assertArrayEquals(new byte[1024], ResourceUtil.readAll(new ByteArrayInputStream(new byte[1024])));
    }
}
