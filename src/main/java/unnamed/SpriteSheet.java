/*
 * Holds a sprite sheet decoded into one packed short array plus an image list, and answers queries
 * and draw calls against it. Words 0 to 2 hold the shape, part and anchor counts. They are
 * followed by 7 words per part, 2 per anchor and 5 per shape, then the per-part draw lists (4
 * words per record) and per-anchor item lists (3 words per item), which part and anchor entries
 * point into by offset. loadSheetData builds this layout from a resource stream, and loadImages
 * shares decoded images through a static cache that clearCache creates. Every lookup method and
 * paintFrame finds its data by offsets computed from the header counts.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

/**
 * Decoded sprite sheet.
 *
 * <p>Keeps three slots in the scratch buffer: the packed data table
 * (objects[0]), an int table (objects[1]) and the images the shapes
 * are cut from (objects[2]).</p>
 */
public class SpriteSheet extends ScratchBuffer {

    /**
     * Maps an image name to its decoded SpriteImage and is shared by every sheet loaded.
     */
    private static Hashtable cache;

    SpriteSheet(short[] packedData, int[] intTable, SpriteImage[] images) {
        super(3);
        objects[0] = packedData;
        objects[1] = intTable;
        objects[2] = images;
    }

    /**
     * Skips the three header words and 7 words per part. Example: buf[1] = 2 gives 3 + 14 = 17.
     */
    private static int anchorTableOffset(short[] buf) {
        return 3 + buf[1] * 7;
    }

    /**
     * Also skips 2 words per anchor. Example: buf[1] = 2 and buf[2] = 3 give 17 + 6 = 23.
     */
    private static int shapeTableOffset(short[] buf) {
        return 3 + buf[1] * 7 + (buf[2] << 1);
    }

    /**
     * Scans the part's drawing list, writing the (x,y,w,h) of the first
     * record matching the given shape index. Returns it, or null.
     */
    public final int[] matchFrame(int[] sink, int frame, int shapeIndex) {
        // Searches from the first record; with a non-null sink, the returned array is the sink
        // itself.
        return findElement(sink, frame, shapeIndex, 0) >= 0 ? sink : null;
    }

    /**
     * Scans the part's drawing list starting at {@code from}, looking
     * for records whose shape index equals {@code shapeIndex}. With a
     * non-null sink it copies rect (x,y,w,h) of the first match and
     * returns its original index; otherwise it returns the count of
     * all matches. Returns -1 in the sink case when nothing matched.
     */
    public final int findElement(int[] sink, int frame, int shapeIndex, int from) {
        int hits = 0;
        short[] buf = getData();

        // Part record words 5 and 6 hold the draw list offset and length. Each draw record takes 4
        // words: shape index, x, y and palette slot.
        int partBase = 3 + frame * 7;
        int drawOff = buf[partBase + 5];
        int drawLen = buf[partBase + 6];

        // A from value at or past the list length skips the loop, giving -1 with a sink or 0
        // without one.
        int i = from;
        while (i < drawLen) {
            int recBase = drawOff + (i << 2);
            short idx = buf[recBase];
            if (idx == shapeIndex) {
                if (sink != null) {
                    sink[0] = buf[recBase + 1];
                    sink[1] = buf[recBase + 2];
                    int shapeBase = shapeTableOffset(buf);
                    int shapeRec = shapeBase + idx * 5;
                    // Width and height come from the shape record, words 3 and 4, not from the
                    // draw record; only x and y are per placement.
                    sink[2] = buf[shapeRec + 3];
                    sink[3] = buf[shapeRec + 4];
                    return i;
                }
                hits++;
            }
            i++;
        }
        if (sink != null) {
            return -1;
        }
        return hits;
    }

    /**
     * Takes the {@code nth} shape index of the part's drawing list that is
     * not listed in {@code excluded}, then returns the first slot of the
     * anchor whose part contains that shape (filling {@code sink}), or -1.
     */
    public final int findAnchorSlot(short[] excluded, int frame, int anchor, int[] sink, int unused, int nth) {
        // If the list has fewer than nth + 1 non-excluded entries, shapeIndex stays -1 and the
        // anchor search looks for shape -1.
        short shapeIndex = -1;
        short[] buf = getData();
        int partBase = 3 + frame * 7;
        short drawOff = buf[partBase + 5];
        short drawLen = buf[partBase + 6];
        int found = 0;
        scan:
        for (int i = 0; i < drawLen; i++) {
            short idx = buf[drawOff + (i << 2)];
            for (int j = 0; j < excluded.length; j++) {
                if (idx == excluded[j]) {
                    continue scan;
                }
            }
            if (nth == found) {
                shapeIndex = idx;
                break;
            }
            found++;
        }
        // Anchor entry word 0 is the item list offset and word 1 the item count. Item word 0 is a
        // part index, used here as the frame to search for the chosen shape.
        int anchorEntry = anchorTableOffset(buf) + (anchor << 1);
        short slotCount = buf[anchorEntry + 1];
        short slotStart = buf[anchorEntry];
        for (int k = 0; k < slotCount; k++) {
            if (matchFrame(sink, buf[slotStart + k * 3], shapeIndex) != null) {
                return k % slotCount;
            }
        }
        return -1;
    }

    private short[] getData() {
        return (short[]) objects[0];
    }

    /**
     * Copies the four-word metadata block of a part into {@code sink}.
     */
    public final int[] getFrameInfo(int frame, int[] sink) {
        // An out-of-range frame returns a fresh zero array and leaves sink untouched, so callers
        // must use the return value.
        int[] out = null == sink ? new int[4] : sink;
        short[] buf = getData();
        if (frame >= 0 && frame < buf[1]) {
            int partBase = 3 + frame * 7;
            out[0] = buf[partBase];
            out[1] = buf[partBase + 1];
            out[2] = buf[partBase + 2];
            out[3] = buf[partBase + 3];
        } else {
            out = new int[]{0, 0, 0, 0};
        }
        return out;
    }

    /**
     * Draws a part (and the part it links to) at (x, y). Returns 2 for a
     * negative frame; otherwise bit 1 is set when an image was drawn and
     * bit 2 when an image was missing.
     */
    public final int paintFrame(Graphics graphics, int frame, int baseFrame, int x, int y, int mode) {
        if (frame < 0) {
            return 2;
        }
        short[] buf = getData();
        int result = 0;
        if (baseFrame == -1) {
            baseFrame = frame;
        }
        // Mode 4 draws the part after the given one. Because mode is passed down, a linked part is
        // shifted the same way.
        if (mode == 4) {
            frame++;
        }
        int partBase = 3 + frame * 7;
        short linked = buf[partBase + 4];
        // The linked part is painted first, so it lies under this part's records, and its result
        // bits carry into this result.
        if (linked != -1) {
            result = 0 | paintFrame(graphics, linked, baseFrame, x, y, mode);
        }
        short drawOff = buf[partBase + 5];
        short drawLen = buf[partBase + 6];
        SpriteImage[] images = (SpriteImage[]) objects[2];
        int shapeBase = shapeTableOffset(buf);
        for (int i = 0; i < drawLen; i++) {
            int recBase = drawOff + (i << 2);
            int shapeRec = shapeBase + buf[recBase] * 5;
            short param1 = buf[shapeRec + 1];
            short param2 = buf[shapeRec + 2];
            short width = buf[shapeRec + 3];
            short height = buf[shapeRec + 4];
            short shapeType = buf[shapeRec];
            int drawX = buf[recBase + 1] + x;
            int drawY = buf[recBase + 2] + y;
            // Types 240 and above draw no image. Only 254 (outline) and 253 (filled) draw
            // anything; other values in that range are skipped.
            if (shapeType >= 240) {
                // rectangle shapes keep their color split into low and high halves
                if (shapeType == 254) {
                    // Masking param1 stops its sign extension from overwriting the high half.
                    // Example: a low half of -32768 contributes 0x8000, not 0xFFFF8000.
                    graphics.setColor((param1 & 0xFFFF) | param2 << 16);
                    graphics.drawRect(drawX, drawY, width, height);
                } else if (shapeType == 253) {
                    graphics.setColor((param1 & 0xFFFF) | param2 << 16);
                    graphics.fillRect(drawX, drawY, width, height);
                }
            } else {
                // An out-of-range image index ends drawing early, skipping the remaining records
                // but keeping the bits set so far.
                if (shapeType >= images.length) {
                    return result;
                }
                SpriteImage image = images[shapeType];
                if (image != null) {
                    result |= 1;
                    image.drawClipped(graphics, param1, param2, width, height, drawX, drawY);
                } else {
                    result |= 2;
                }
            }
        }
        return result;
    }

    /**
     * Clears the shared image cache, creating it on first use, and
     * requests a collection pass.
     */
    public static final void clearCache() {
        if (null != cache) {
            cache.clear();
        } else {
            cache = new Hashtable();
        }
        // Only requests a collection pass; the runtime decides whether one happens.
        System.gc();
    }

    /**
     * Loads a sheet from {@code bundle}, taking the images from the
     * comma-separated names in {@code names}.
     */
    public static final StageTable loadSheet(String bundle, String names) {
        // Passes no preloaded data and no reusable buffer, so loadSheetData allocates the buffer
        // itself.
        return loadSheetData(bundle, names, null, null, 0, 0, 0, 0, 0, null, 0);
    }

    /**
     * Returns null when names is empty. Without stored images, each name is taken from the cache
     * or decoded from a copy of the preloaded bytes or from the resource, then cached. An
     * exception on one image leaves that slot null, which paintFrame reports as bit 2.
     */
    private static final SpriteImage[] loadImages(String[] names, SpriteImage[] stored, byte[][] preloaded) {
        int count = names.length;
        SpriteImage[] result = null;
        if (0 != count) {
            result = new SpriteImage[count];
        }

        for (int i = 0; i < names.length; i++) {
            if (null != stored) {
                result[i] = stored[i];
            } else {
                try {
                    String key = names[i];
                    result[i] = (SpriteImage) cache.get(key);
                    if (null == result[i]) {
                        byte[] bytes = null;
                        if (null != preloaded && null != preloaded[i]) {
                            bytes = new byte[preloaded[i].length];
                            System.arraycopy(preloaded[i], 0, bytes, 0, preloaded[i].length);
                        } else {
                            bytes = ResourceUtil.readResource(names[i]);
                        }
                        result[i] = new SpriteImage(bytes);
                        cache.put(key, result[i]);
                    }
                } catch (Exception e) {
                }
            }
        }

        return result;
    }

    private static StageTable loadSheetData(String bundle, String names, byte[][] blobs, SpriteImage[] preloaded, int rectX, int rectY, int rectX2, int rectY2, int rectW, short[] buffer, int flags) {
        int entryCount = 0;
        // Counts one more entry than there are commas (character 44). Example: a,b,c gives 3; a
        // null or empty names gives a zero-length list.
        if (null != names && 0 != names.length()) {
            entryCount = 1;
            int pos = -1;
            while ((pos = names.indexOf(44, pos + 1)) != -1) {
                entryCount++;
            }
        }

        String[] nameList = new String[entryCount];
        int from = 0;

        for (int i = 0; i < entryCount; i++) {
            int end = names.indexOf(44, from);
            if (-1 == end) {
                end = names.length();
            }
            nameList[i] = names.substring(from, end);
            from = end + 1;
        }

        // Images are loaded before the bundle is opened, so a failure reading the bundle still
        // leaves them cached.
        SpriteImage[] images = loadImages(nameList, null, null);
        StageTable sheet = null;

        try {
            DataInputStream stream = ResourceUtil.openResource(bundle);
            try {
                // The first value sizes a new buffer of decodedLen + 3 words when the caller
                // supplies none.
                int decodedLen = DataValueReader.readValue(stream, 1);
                if (null == buffer) {
                    buffer = new short[decodedLen + 3];
                }

                int[] imageFlags = null;
                if (null != images) {
                    imageFlags = images.length != 0 ? new int[images.length] : null;
                }

                // Each 2-bit pair of this value is a code passed to readValue for one field group.
                // Bits 0 to 1 cover shape counts and indices, 2 to 3 image offsets, 4 to 5 shape
                // sizes, 6 to 7 part counts and links, 8 to 9 part x and y, 10 to 11 part sizes,
                // 12 to 13 record counts, and 14 to 15 record coordinates.
                int packed = DataValueReader.readValue(stream, 1);
                int shapeCountBits = packed & 3;
                int shapeCount = DataValueReader.readValue(stream, shapeCountBits);
                buffer[0] = (short) shapeCount;

                int partCountBits = packed >>> 6 & 3;
                int partCount = DataValueReader.readValue(stream, partCountBits);
                buffer[1] = (short) partCount;
                int anchorCount = DataValueReader.readValue(stream, 1);
                buffer[2] = (short) anchorCount;

                int offsetBits = packed >>> 2 & 3;
                int sizeBits = packed >>> 4 & 3;

                // Shapes are written first at the same offset that shapeTableOffset later
                // computes, leaving room before them for part and anchor entries.
                int shapeBase = 3 + partCount * 7 + anchorCount * 2;
                int pos = shapeBase;
                int s;
                for (s = 0; s < shapeCount; s++) {
                    int shapeType = DataValueReader.readValue(stream, 0);
                    buffer[pos++] = (short) shapeType;
                    // Image shapes store the image offsets x and y. Types 240 and above store the
                    // color as low and high 16-bit words, which paintFrame rejoins. Both kinds
                    // then store width and height, 5 words in all.
                    if (shapeType < 240) {
                        if (null != images && shapeType < images.length
                                && null != images[shapeType]) {
                            images[shapeType].getWidth();
                            images[shapeType].getHeight();
                        }
                        short imgX = (short) DataValueReader.readValue(stream, offsetBits);
                        buffer[pos++] = imgX;

                        short imgY = (short) DataValueReader.readValue(stream, offsetBits);
                        buffer[pos++] = imgY;
                    } else {
                        int fillColor = DataValueReader.readValue(stream, 4);
                        buffer[pos++] = (short) fillColor;
                        buffer[pos++] = (short) (fillColor >> 16);
                    }

                    short shapeWidth = (short) DataValueReader.readValue(stream, sizeBits);
                    buffer[pos++] = shapeWidth;
                    short shapeHeight = (short) DataValueReader.readValue(stream, sizeBits);
                    buffer[pos++] = shapeHeight;
                }

                short recordCountBits = (short) (packed >>> 12 & 3);
                int partXYBits = packed >>> 8 & 3;
                short partSizeBits = (short) (packed >>> 10 & 3);
                short recordCoordBits = (short) (packed >>> 14 & 3);

                // Part records and then anchor entries are written from word 3, while pos, already
                // past the shape table, receives the variable-length lists. partPos therefore ends
                // exactly where anchorTableOffset points.
                int partPos = 3;
                int k;
                for (k = 0; k < partCount; k++) {
                    // The part record layout matches its readers: words 0 to 3 for getFrameInfo,
                    // word 4 the linked part, word 5 the current list position, word 6 the record
                    // count.
                    short recordCount = (short) DataValueReader.readValue(stream, recordCountBits);
                    buffer[partPos++] = (short) DataValueReader.readValue(stream, partXYBits);
                    buffer[partPos++] = (short) DataValueReader.readValue(stream, partXYBits);
                    buffer[partPos++] = (short) DataValueReader.readValue(stream, partSizeBits);
                    buffer[partPos++] = (short) DataValueReader.readValue(stream, partSizeBits);
                    buffer[partPos++] = (short) DataValueReader.readValue(stream, partCountBits);
                    buffer[partPos++] = (short) (pos);
                    buffer[partPos++] = recordCount;

                    for (int i = 0; i < recordCount; i++) {
                        short shapeIndex = (short) DataValueReader.readValue(stream, shapeCountBits);
                        buffer[pos++] = shapeIndex;
                        buffer[pos++] = (short) DataValueReader.readValue(stream, recordCoordBits);
                        buffer[pos++] = (short) DataValueReader.readValue(stream, recordCoordBits);
                        short transform = (short) DataValueReader.readValue(stream, 0);

                        short imageIndex = buffer[shapeBase + shapeIndex * 5];
                        if (imageFlags != null
                                && imageIndex < imageFlags.length) {
                            imageFlags[imageIndex] |= transform;
                        }

                        // The transform code is stored as a palette slot; codes that are not a
                        // single listed bit become 0.
                        short paletteSlot = (short) bitToIndex(transform);
                        buffer[pos++] = paletteSlot;
                    }
                }

                for (k = 0; k < anchorCount; k++) {
                    // Each anchor entry records where its items begin and how many there are. Each
                    // item holds a part index, a second value and a palette slot.
                    short groupSize = (short) DataValueReader.readValue(stream, 1);
                    buffer[partPos++] = (short) pos;
                    buffer[partPos++] = groupSize;

                    for (int i = 0; i < groupSize; i++) {
                        buffer[pos++] = (short) DataValueReader.readValue(stream,
                                partCountBits);
                        buffer[pos++] = (short) DataValueReader.readValue(stream, 1);
                        int transform = DataValueReader.readValue(stream, 0);
                        short paletteSlot = (short) bitToIndex(transform);
                        buffer[pos++] = paletteSlot;
                    }
                }

                sheet = new StageTable(buffer, null, images);
            } finally {
                stream.close();
            }
        } catch (Exception e) {
        }

        return sheet;
    }

    /**
     * Converts a single-bit transform code to its palette index:
     * 2→1, 4→2, 8→3, 16→4, 32→5, 64→6, 128→7, anything else→0.
     */
    private static int bitToIndex(int code) {
        // Codes with more than one bit set, such as 6, fall to the default and return 0.
        switch (code) {
            case 2:
                return 1;
            case 4:
                return 2;
            case 8:
                return 3;
            case 16:
                return 4;
            case 32:
                return 5;
            case 64:
                return 6;
            case 128:
                return 7;
            default:
                return 0;
        }
    }

    /**
     * Reads the value at slot {@code itemIndex} of entry
     * {@code itemOrder} within anchor {@code anchorIndex}.
     */
    public final int getAnchorItem(int anchorIndex, int itemOrder, int itemIndex) {
        short[] buf = getData();
        int idx = anchorTableOffset(buf) + (anchorIndex << 1);
        // Each item takes 3 words after the anchor's offset, so itemIndex is expected in 0 to 2.
        // Example: offset 40, itemOrder 2 and itemIndex 1 read buf[47].
        return buf[buf[idx] + itemOrder * 3 + itemIndex];
    }

    /**
     * Reads the number of entries of an anchor.
     */
    public final int getAnchorItemCount(int anchor) {
        short[] buf = getData();
        // This indexes the anchor entries and returns word 1, the item count.
        int idx = anchorTableOffset(buf) + (anchor << 1) + 1;
        return buf[idx];
    }
}
