/*
 * Wraps an LCDUI Image decoded from bytes and draws a frame-sized window of it, as from a sprite
 * sheet.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteImage {

    public Image image;

    public SpriteImage(byte[] data) {
        this.image = Image.createImage(data, 0, data.length);
    }

    public SpriteImage() {
    }

    public int getWidth() {
        return this.image.getWidth();
    }

    public int getHeight() {
        return this.image.getHeight();
    }

    public void drawClipped(Graphics target, int imageX, int imageY, int frameWidth, int frameHeight, int drawX,
                            int drawY) {
        int clipX = target.getClipX();
        int clipY = target.getClipY();
        int clipWidth = target.getClipWidth();
        int clipHeight = target.getClipHeight();
        target.clipRect(drawX, drawY, frameWidth, frameHeight);
        // Anchor 20 is TOP | LEFT. Example: for a frame at (32, 0) drawn at (10, 10), the image
        // goes to (-22, 10) and the narrowed clip shows only the frame; the old clip is restored
        // afterward.
        target.drawImage(this.image, drawX - imageX, drawY - imageY, 20);
        target.setClip(clipX, clipY, clipWidth, clipHeight);
    }
}
