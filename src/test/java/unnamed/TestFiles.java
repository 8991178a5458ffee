/*
 * Supplies the files the sprite and text tests load. startHost brings up a headless MicroEmulator
 * once per JVM with an in-memory record store, put writes bytes under target/test-res, and png
 * builds a minimal truecolour PNG. Callers that make lcdui images call startHost first.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/** Test support: resource files on the test class path, PNG bytes, and the MIDP host. */
final class TestFiles {
    private static boolean hostStarted;

    private TestFiles() {}

    /** Starts MicroEmulator without a window, so lcdui images can be made. */
    static synchronized void startHost() {
        // The flag is read and set under the class lock, so concurrent or repeated calls start
        // only one host.
        if (!hostStarted) {
            org.microemu.app.Headless.main(new String[] {"--rms", "memory"});
            hostStarted = true;
        }
    }

    /** Writes data as the resource "/name" (the folder is patched into java.base by the pom). */
    static void put(String name, byte[] data) throws Exception {
        File root = new File("target/test-res");
        root.mkdirs();
        // A file that already has this name is overwritten, so tests can write the same resource
        // again.
        FileOutputStream out = new FileOutputStream(new File(root, name));
        out.write(data);
        out.close();
    }

    /** A w by h PNG of one opaque colour. */
    static byte[] png(int w, int h, int rgb) throws IOException {
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        DeflaterOutputStream z = new DeflaterOutputStream(pixels);
        for (int y = 0; y < h; y++) {
            // Each scanline starts with filter byte 0 and then three bytes per pixel; a 4 by 4
            // image gives 4 * (1 + 12) = 52 bytes before deflating.
            z.write(0);
            for (int x = 0; x < w; x++) {
                // write keeps only the low 8 bits, so the shifts pick out red, green and blue in
                // turn.
                z.write(rgb >> 16);
                z.write(rgb >> 8);
                z.write(rgb);
            }
        }
        z.close();
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(header);
        d.writeInt(w);
        d.writeInt(h);
        // Bit depth 8 and colour type 2 (RGB without alpha), then compression, filter and
        // interlace method 0.
        d.write(new byte[] {8, 2, 0, 0, 0});
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        // The fixed eight-byte PNG signature.
        file.write(new byte[] {(byte) 137, 80, 78, 71, 13, 10, 26, 10});
        chunk(file, "IHDR", header.toByteArray());
        chunk(file, "IDAT", pixels.toByteArray());
        chunk(file, "IEND", new byte[0]);
        return file.toByteArray();
    }

    /**
     * Writes one PNG chunk: length, type, data, and a CRC-32 over the type and data but not the
     * length.
     */
    private static void chunk(ByteArrayOutputStream file, String type, byte[] data) throws IOException {
        // The wrapper is never closed, so the shared file stream stays open for the next chunk.
        DataOutputStream out = new DataOutputStream(file);
        CRC32 crc = new CRC32();
        crc.update(type.getBytes("US-ASCII"));
        crc.update(data);
        out.writeInt(data.length);
        out.writeBytes(type);
        out.write(data);
        out.writeInt((int) crc.getValue());
    }
}
