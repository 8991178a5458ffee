/*
 * Keeps a static registry of bitmap fonts, each loaded once from a glyph data file and a strip
 * image and found by a list of tag ids. register must run before a BitmapFont is built, because
 * the constructor reads the registry directly and picks the first font that lists its tag. All
 * measuring and drawing methods go through layoutChars. It walks the characters, finds each
 * glyph's span in the image, and either adds up widths or draws each glyph through a clip
 * rectangle.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont extends ScratchBuffer implements FontRenderer {
  private static Vector fonts;
  /**
   * Loading is skipped when a registered font has the same first tag. The new entry keeps the tag
   * array in slot 3 next to the data from loadFont.
   */
  public static void register(int[] tagIds, String dataPath, String imagePath) {
    if (fonts == null) fonts = new Vector();
    for (int k = 0, n = fonts.size(); k < n; k++) {
      Object[] entry = (Object[])fonts.elementAt(k);
      if (((int[])entry[3])[0] == tagIds[0]) {
        return;
      }
    }
    Object[] built;
    (built = loadFont(dataPath, imagePath))[3] = tagIds;
    fonts.addElement(built);
  }
  /**
   * If no registered font lists the tag, objects[0] stays null.
   */
  public BitmapFont(int tagId) {
    super(1);
    int i;
    int count;
    Vector list;
    Object chosenFont = null;
    // the first registered font listing the tag wins
    search:
    for (i = 0, count = (list = fonts).size(); i < count; i++) {
      Object[] currentFont;
      int[] tags = (int[])(currentFont = (Object[])list.elementAt(i))[3];
      for (int k = 0; k < tags.length; k++) {
        if (tags[k] == tagId) {
          chosenFont = currentFont;
          break search;
        }
      }
    }
    objects[0] = chosenFont;
  }
  // Glyph offsets that run past the image width continue on the next image row.
  private static Object[] loadFont(String dataPath, String imagePath) {
    Object[] font = null;
    System.gc();
    Image glyphImage = ResourceUtil.loadImage(imagePath);
    try {
      DataInputStream input = ResourceUtil.openResource(dataPath);
      int lineHeight;
      int capHeight;
      int spaceWidth;
      int columnSpacing;
      String characters;
      short[] glyphOffsets;
      short[] rowGaps;
      try {
        // The first byte is read and ignored.
        input.readUnsignedByte();
        lineHeight = input.readUnsignedByte();
        capHeight = input.readUnsignedByte();
        spaceWidth = input.readUnsignedByte();
        // The column spacing is read signed, so a negative value makes glyphs overlap.
        columnSpacing = input.readByte();
        characters = input.readUTF();
        // glyphOffsets[k] is the start of glyph k and glyphOffsets[k+1] its end, in a strip that wraps
        // at the image width.
        glyphOffsets = new short[characters.length() + 1];
        // Holds one gap per row of glyphs in the image.
        rowGaps = new short[glyphImage.getHeight() / lineHeight];
        int rowEnd = glyphImage.getWidth();
        for (int idx = 1; idx < glyphOffsets.length; idx++) {
          int glyphWidth = input.readUnsignedByte();
          glyphOffsets[idx] = (short)(glyphOffsets[(idx - 1)] + glyphWidth);
          // With a 100-wide image, a previous end of 95 and a width of 10, the end 105 passes the
          // row. The gap of 5 is recorded for row 0, and both offsets move by 5, so the glyph
          // spans 100 to 110 at the start of row 1.
          if (glyphOffsets[idx] > rowEnd) {
            short gap;
            rowGaps[(rowEnd - 1) / glyphImage.getWidth()] = (short)(gap = (short)(rowEnd - glyphOffsets[(idx - 1)]));
            rowEnd += glyphImage.getWidth();
            glyphOffsets[idx] += gap;
            glyphOffsets[(idx - 1)] += gap;
          }
        }
      } finally {
        input.close();
      }
      // Slot 0 holds the metrics, slot 1 the characters, slot 2 the offsets, slot 4 the image and
      // slot 5 the row gaps; slot 3 takes the tags from register, and slot 6 is read as the
      // alternate fonts.
      font = new Object[7];
      font[5] = rowGaps;
      font[0] = new int[] {
        lineHeight, 
        capHeight, 
        columnSpacing, 
        spaceWidth
      };
      font[1] = characters;
      font[2] = glyphOffsets;
      font[4] = glyphImage;
    } catch (Exception error) {
    }
    return font;
  }
  public final int getHeight() {
    return ((int[])((Object[])objects[0])[0])[0];
  }
  public final int measure(char[] lineChars, int offset, int count) {
    return layoutChars(null, lineChars, offset, count, 0, 0, 0);
  }
  public final int measure(char[] segment) {
    return layoutChars(null, segment, 0, segment.length, 0, 0, 0);
  }
  public final void drawString(Graphics painter, String text, int x, int y, int align) {
    char[] chars = text.toCharArray();
    drawChars(painter, chars, 0, chars.length, x, y, align);
  }
  public final int drawChars(Graphics painter, char[] chars, int x, int y, int align) {
    return layoutChars(painter, chars, 0, chars.length, x, y, align);
  }
  public final void drawChars(Graphics painter, char[] chars, int offset, int count, int x, int y, int align) {
    layoutChars(painter, chars, offset, count, x, y, align);
  }
  // Returns the text width; draws it as well when painter is given.
  // '~' followed by a digit switches to an alternate font.
  private int layoutChars(Graphics painter, char[] chars, int offset, int count, int x, int y, int align) {
    // 0x80 underline, 0x100 shadowed underline, 0x200 strike-through
    int underline = (align & 0x80) != 0 ? 1 : 0;
    int shadow = (align & 0x100) != 0 ? 1 : 0;
    int strike = (align & 0x200) != 0 ? 1 : 0;
    // Clears the three decoration bits so that only the anchor bits remain.
    align &= -897;
    int clipX = 0;
    int clipY = 0;
    int clipWidth = 0;
    int clipHeight = 0;
    int lineHeight = 0;
    Object[] fontData = (Object[])objects[0];
    int[] metrics = (int[])fontData[0];
    int spacing = metrics[2];
    int spaceWidth = metrics[3];
    String characters = (String)fontData[1];
    int endX = 0;
    ScratchBuffer font = this;
    short[] glyphOffsets = (short[])fontData[2];
    Image image;
    int imgWidth = (image = (Image)fontData[4]).getWidth();
    if (painter != null) {
      clipX = painter.getClipX();
      clipY = painter.getClipY();
      clipWidth = painter.getClipWidth();
      clipHeight = painter.getClipHeight();
      // The line height comes from this font even after a '~' switch changes the glyphs.
      lineHeight = ((int[])((Object[])objects[0])[0])[0];
      // Vertical anchors use the Graphics bits and move y to the top: VCENTER raises by half the
      // line height, BOTTOM by all of it, BASELINE by the cap height.
      switch (align & 0x72) {
      case 2: 
        y -= lineHeight / 2;
        break;
      case 32: 
        y -= lineHeight;
        break;
      case 64: 
        y -= ((int[])((Object[])objects[0])[0])[1];
      }
      // HCENTER (1) falls through with a multiplier of 1 to shift x by half the width, and RIGHT
      // (8) shifts it by the full width, so a width of 40 moves x by 20 or 40. The measuring call
      // passes no painter, so it does not recurse again.
      int multiplier = 2;
      switch (align & 0xD) {
      case 1: 
        multiplier = 1;
      case 8: 
        x -= multiplier * layoutChars(null, chars, offset, count, x, y, align) / 2;
      }
    }
    for (int i = offset; i < offset + count; i++) {
      if (chars[i] == '~') {
        if (i + 1 < offset + count) {
          // '~1' picks alternate 0; '~0' or any character giving a number outside the alternates
          // array goes back to this font. A '~' as the last character is dropped.
          int fontNum = chars[(i + 1)] - '1';
          BitmapFont[] alternates;
          // selecting the font already in use returns to this font
          font = fontNum >= 0 && (alternates = (BitmapFont[])((Object[])objects[0])[6]) != null
              && fontNum < alternates.length && font != alternates[fontNum] ? alternates[fontNum] : this;
          i++;
          fontData = (Object[])font.objects[0];
          metrics = (int[])fontData[0];
          spacing = metrics[2];
          spaceWidth = metrics[3];
          characters = (String)fontData[1];
          glyphOffsets = (short[])fontData[2];
          imgWidth = (image = (Image)fontData[4]).getWidth();
        }
      }
      else
      {
        int index;
        int glyphWidth;
        if ((index = characters.indexOf(chars[i], 0)) >= 0) {
          int glyphEnd;
          // An end that falls on a multiple of the width belongs to a glyph shifted by a wrap, so
          // the row's gap is taken off to get the true end, as 100 minus a gap of 5 gives 95.
          if ((glyphEnd = glyphOffsets[(index + 1)]) % imgWidth == 0)
            glyphEnd -= ((short[])fontData[5])[((glyphEnd - 1) / imgWidth)];
          glyphWidth = glyphEnd - glyphOffsets[index] & 0xffff;
          if (painter != null) {
            int drawX = x + endX;
            painter.setClip(clipX, clipY, clipWidth, clipHeight);
            painter.clipRect(drawX, 
              y, 
              glyphWidth, 
              lineHeight);
            // Shifts the whole image so that the glyph's row and column land at drawX and y, and
            // the clip shows only that glyph; a start of 110 in a 100-wide image is row 1, column
            // 10.
            painter.drawImage(image, drawX - glyphOffsets[index] % imgWidth, 
              y - glyphOffsets[index] / imgWidth * lineHeight, 
              20);
          }
        } else {
          // A character that is not in the font advances by the space width and draws nothing.
          glyphWidth = spaceWidth;
        }
        endX += glyphWidth + spacing;
      }
    }
    // Removes the spacing after the last glyph, so two 5-wide glyphs with spacing 1 give 11.
    if (count > 0) endX -= spacing;
    if (painter != null) {
      // Restores the caller's clip after the per-glyph clipping.
      painter.setClip(clipX, clipY, clipWidth, clipHeight);
      if (underline != 0) {
        int prevColor = painter.getColor();
        // The shadow line is drawn first, one pixel right and one down, in the inverted colour,
        // and the main underline then covers it.
        if (shadow != 0) {
          painter.setColor(prevColor ^ 0xFFFFFF);
          painter.fillRect(x + 1, 
            y + 
            lineHeight + 
            1, endX, 
            1);
          painter.setColor(prevColor);
        }
        painter.fillRect(x, 
          y + lineHeight, endX, 
          1);
      }
      // The strike-through runs 2 pixels past each end, at half the line height.
      if (strike != 0)
        painter.fillRect(x - 2, 
          y + lineHeight / 2, endX + 4, 
          1);
    }
    return endX;
  }
}
