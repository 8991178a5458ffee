/*
 * Writes a small sheet file and a 4 by 4 red PNG as resources, then loads them through
 * SpriteSheet. It checks the frame info of part 1 and of an index past the written parts. It also
 * paints part 1 into a new 8 by 8 image and reads back pixels (1,2) and (2,2).
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Image;
import org.junit.Test;

public class SpriteSheetTest {
    @Test
    public void sheetPartsDrawTheirImageShapes() throws Exception {
        TestFiles.startHost();
        TestFiles.put("ts.png", TestFiles.png(4, 4, 0xff0000));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // One image shape, two parts (part 1 draws the shape at 2,2), one animation.
        out.writeShort(7 * 2 + 2 + 5 + 4 + 3);
        out.writeShort(0x0040);
        out.writeByte(1);
        out.writeShort(2);
        out.writeShort(1);
        out.write(new byte[] {0, 0, 0, 4, 4});
        out.write(new byte[] {0, 0, 0, 1, 1});
        out.writeShort(-1);
        out.write(new byte[] {1, 5, 6, 4, 4});
        out.writeShort(-1);
        out.write(new byte[] {0, 2, 2, 0});
        out.writeShort(1);
        out.writeShort(1);
        out.writeShort(0);
        out.writeByte(0);
        TestFiles.put("ts.uspac", bytes.toByteArray());

        SpriteSheet.clearCache();
        StageTable sheet = SpriteSheet.loadSheet("/ts.uspac", "/ts.png");
        // Part 1 returns the four values written after its index byte; index 2, past the written
        // parts, gives four zeros.
        assertArrayEquals(new int[] {5, 6, 4, 4}, sheet.getFrameInfo(1, null));
        assertArrayEquals(new int[] {0, 0, 0, 0}, sheet.getFrameInfo(2, null));

        Image target = Image.createImage(8, 8);
        assertEquals(1, sheet.paintFrame(target.getGraphics(), 1, -1, 0, 0, 0));
        int[] rgb = new int[2];
        // Reads a 2 by 1 row starting at x 1, y 2 into rgb, so rgb[0] is pixel (1,2) and rgb[1] is
        // pixel (2,2).
        target.getRGB(rgb, 0, 8, 1, 2, 2, 1);
        // A new mutable lcdui image starts white, so this pixel was not drawn, while (2,2), where
        // part 1 places the shape, is red. Only the low 24 bits are compared, so alpha is ignored.
        assertEquals(0xffffff, rgb[0] & 0xffffff);
        assertEquals(0xff0000, rgb[1] & 0xffffff);
    }
}
