package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Each registered font is an Object[7]: 0 metrics {line height, cap height, spacing, space width},
 * 1 characters, 2 glyph offsets, 3 tag ids, 4 image, 5 row gaps, 6 alternate fonts.
 */
public final class BitmapFont extends ScratchBuffer implements FontRenderer {
  private static Vector fonts;
  public static void register(int[] tagIds, String titleText, String inputText) {
    if (fonts == null) fonts = new Vector();
    for (int k = 0, n = fonts.size(); k < n; k++) {
      Object[] entry = (Object[])((Object[])fonts.elementAt(k));
      // Only the first tag id is compared, so a later font sharing it is ignored even if its other
      // tags differ.
      if (((int[])((int[])entry[3]))[0] == tagIds[0]) {
        return;
      }
    }
    Object[] built;
    (built = loadFont(titleText, inputText))[3] = tagIds;
    fonts.addElement(built);
  }
  public BitmapFont(int bodyTagId) {
    super(1);
    int i;
    int temp;
    Vector list;
    Object chosenFont = null;
    // the first registered font listing the tag wins
    search:
    for (i = 0, temp = (list = fonts).size(); i < temp; i++) {
      Object[] currentFont;
      int[] tags = (int[])((int[])(currentFont = (Object[])((Object[])list.elementAt(i)))[3]);
      for (int k = 0; k < tags.length; k++) {
        if (tags[k] == bodyTagId) {
          chosenFont = currentFont;
          break search;
        }
      }
    }
    // Stays null when no registered font lists the tag.
    objects[0] = chosenFont;
  }
  // Glyph offsets that run past the image width continue on the next image row.
  private static Object[] loadFont(String titleText, String inputText) {
    Object[] layoutSpecs = null;
    System.gc();
    Image glyphImage = ResourceUtil.loadImage(inputText);
    try {
      DataInputStream classesInput = ResourceUtil.openResource(titleText);
      int lineHeight;
      int capHeight;
      int spaceWidth;
      int columnSpacing;
      String label;
      short[] codePlanes;
      short[] nextPlaneStart;
      try {
        // The first byte of the file is skipped.
        classesInput.readUnsignedByte();
        lineHeight = classesInput.readUnsignedByte();
        capHeight = classesInput.readUnsignedByte();
        spaceWidth = classesInput.readUnsignedByte();
        // Spacing is read signed, so a negative value makes glyphs overlap.
        columnSpacing = classesInput.readByte();
        label = classesInput.readUTF();
        // codePlanes[k] is the start of glyph k and codePlanes[k+1] its end, in a strip that wraps
        // at the image width.
        codePlanes = new short[label.length() + 1];
        // One gap entry per glyph row of the image.
        nextPlaneStart = new short[glyphImage.getHeight() / lineHeight];
        int minLimit = glyphImage.getWidth();
        for (int idx = 1; idx < codePlanes.length; idx++) {
          int planeSize = classesInput.readUnsignedByte();
          codePlanes[idx] = (short)(codePlanes[(idx - 1)] + planeSize);
          // With width 100, a glyph of 10 after offset 95 would straddle the edge, so the gap of 5
          // is recorded for row 0 and both bounds shift by 5, putting the glyph at 100 to 110.
          if (codePlanes[idx] > minLimit) {
            short before;
            nextPlaneStart[(minLimit - 1) / glyphImage.getWidth()] = (short)(before = (short)(minLimit - codePlanes[(idx - 1)]));
            minLimit += glyphImage.getWidth();
            codePlanes[idx] += before;
            codePlanes[(idx - 1)] += before;
          }
        }
      } finally {
        classesInput.close();
      }
      layoutSpecs = new Object[7];
      layoutSpecs[5] = nextPlaneStart;
      layoutSpecs[0] = new int[] {
        lineHeight, 
        capHeight, 
        columnSpacing, 
        spaceWidth
      };
      layoutSpecs[1] = label;
      layoutSpecs[2] = codePlanes;
      layoutSpecs[4] = glyphImage;
    } catch (Exception error) {
    }
    return layoutSpecs;
  }
  public final int getHeight() {
    return ((int[])((int[])((Object[])objects[0])[0]))[0];
  }
  public final int measure(char[] lineChars, int offset, int count) {
    return layoutChars(null, lineChars, offset, count, 0, 0, 0);
  }
  public final int measure(char[] segment) {
    return layoutChars(null, segment, 0, segment.length, 0, 0, 0);
  }
  public final void drawString(Graphics painter, String spriteKey, int nameBandPx, int neutralX, int endX) {
    char[] content = spriteKey.toCharArray();
    drawChars(painter, content, 0, content.length, nameBandPx, neutralX, endX);
  }
  public final int drawChars(Graphics painter, char[] plane, int width, int height, int align) {
    return layoutChars(painter, plane, 0, plane.length, width, height, align);
  }
  public final void drawChars(Graphics painter, char[] plane, int depth, int height, int width, int curX, int align) {
    layoutChars(painter, plane, depth, height, width, curX, align);
  }
  // Returns the text width; draws it as well when painter is given.
  // '~' followed by a digit switches to an alternate font.
  private int layoutChars(Graphics painter, char[] plane, int offset, int count, int x, int WIDTH, int align) {
    // 0x80 underline, 0x100 shadowed underline, 0x200 strike-through
    int time = (align & 0x80) != 0 ? 1 : 0;
    int deltaTime = (align & 0x100) != 0 ? 1 : 0;
    int t = (align & 0x200) != 0 ? 1 : 0;
    // -897 is ~0x380, so this clears the three decoration flags and leaves only anchor bits.
    align &= -897;
    int startX = 0;
    int startY = 0;
    int width = 0;
    int Y = 0;
    int height = 0;
    Object[] fontData = (Object[])objects[0];
    int[] fontByteData = (int[])(int[])fontData[0];
    int innerWidth = fontByteData[2];
    int fallbackWidth = fontByteData[3];
    String theFont = (String)fontData[1];
    int endX = 0;
    ScratchBuffer imageData = this;
    short[] codePlaneBounders = (short[])(short[])fontData[2];
    Image theImage;
    int imgWidth = (theImage = (Image)fontData[4]).getWidth();
    if (painter != null) {
      startX = painter.getClipX();
      startY = painter.getClipY();
      width = painter.getClipWidth();
      Y = painter.getClipHeight();
      height = ((int[])((int[])((Object[])objects[0])[0]))[0];
      // Vertical anchors use the Graphics bits, with WIDTH as the y: VCENTER raises by half the
      // line height, BOTTOM by all of it, BASELINE by the cap height.
      switch (align & 0x72) {
      case 2: 
        WIDTH -= height / 2;
        break;
      case 32: 
        WIDTH -= height;
        break;
      case 64: 
        WIDTH -= ((int[])((int[])((Object[])objects[0])[0]))[1];
      }
      int multiplier = 2;
      // HCENTER falls through into RIGHT; a multiplier of 1 shifts by half the measured width, 2
      // by all of it.
      switch (align & 0xD) {
      case 1: 
        multiplier = 1;
      case 8: 
        x -= multiplier * layoutChars(null, plane, offset, count, x, WIDTH, align) / 2;
      }
    }
    int rootI = offset;
    for (int i = offset; i < rootI + count; i++) {
      // A trailing '~' with no digit is dropped and adds no width.
      if (plane[i] == '~') {
        if (i + 1 < rootI + count) {
          // '~1' selects alternates[0]; '~0' gives -1 and returns to this font.
          int fontNum = plane[(i + 1)] - '1';
          BitmapFont[] alternates;
          // selecting the font already in use returns to this font
          imageData = fontNum >= 0 && (alternates = (BitmapFont[])((Object[])objects[0])[6]) != null
              && fontNum < alternates.length && imageData != alternates[fontNum] ? alternates[fontNum] : this;
          i++;
          fontData = (Object[])imageData.objects[0];
          fontByteData = (int[])(int[])fontData[0];
          innerWidth = fontByteData[2];
          fallbackWidth = fontByteData[3];
          theFont = (String)fontData[1];
          codePlaneBounders = (short[])(short[])fontData[2];
          imgWidth = (theImage = (Image)fontData[4]).getWidth();
        }
      }
      else
      {
        int index;
        int currentW;
        if ((index = theFont.indexOf(plane[i], 0)) >= 0) {
          int nextValue;
          // An end on a multiple of the image width came from a wrap, so that row's gap is taken
          // off to recover the glyph's true right edge.
          if ((nextValue = codePlaneBounders[(index + 1)]) % imgWidth == 0)
            nextValue -= ((short[])(short[])fontData[5])[((nextValue - 1) / imgWidth)];
          currentW = nextValue - codePlaneBounders[index] & 0xffff;
          if (painter != null) {
            int drawX = x + endX;
            // The caller's clip is restored first because clipRect only narrows the current clip.
            painter.setClip(startX, startY, width, Y);
            painter.clipRect(drawX, 
              WIDTH, 
              currentW, 
              height);
            // The whole sheet is drawn shifted so only this glyph's cell shows through the clip;
            // 20 is TOP|LEFT.
            painter.drawImage(theImage, drawX - codePlaneBounders[index] % imgWidth, 
              WIDTH - codePlaneBounders[index] / imgWidth * height, 
              20);
          }
        } else {
          // Characters missing from the font advance by the space width.
          currentW = fallbackWidth;
        }
        endX += currentW + innerWidth;
      }
    }
    // Spacing follows every glyph, so the trailing one is removed.
    if (count > 0) endX -= innerWidth;
    if (painter != null) {
      painter.setClip(startX, startY, width, Y);
      if (time != 0) {
        int prevColor = painter.getColor();
        // The shadow line sits one pixel right and below in the inverted color, drawn before the
        // main line.
        if (deltaTime != 0) {
          painter.setColor(prevColor ^ 0xFFFFFF);
          painter.fillRect(x + 1, 
            WIDTH + 
            height + 
            1, endX, 
            1);
          painter.setColor(prevColor);
        }
        painter.fillRect(x, 
          WIDTH + height, endX, 
          1);
      }
      // The strike-through extends 2 pixels past each end, at half the line height.
      if (t != 0)
        painter.fillRect(x - 2, 
          WIDTH + height / 2, endX + 4, 
          1);
    }
    return endX;
  }
}
