/*
 * Keeps a base image and an optional overlay image, each given as encoded image bytes, and merges
 * them into one 64x64 picture held in image. The overlay bytes stay in imageData whichever setter
 * runs first, so setting the overlay before or after the base image gives the same composite; both
 * setters lock the holder.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds a named image, with an optional overlay image drawn over it.
 */
public final class ImageHolder {
    public Image image;
    public Image thumbnail;
    public CursorPosition owner;
    public volatile int cachedWidth;
    public volatile int cachedHeight;
    public boolean visible;
    public boolean locked;
    /** Raw overlay image bytes. */
    public byte[] imageData;
    public boolean animated;
    public boolean pending;
    public String name;

    public ImageHolder(CursorPosition owner, String name) {
        this.visible = true;
        this.locked = false;
        this.imageData = null;
        this.name = name;
        this.owner = owner;
    }

    public final synchronized void setImageData(byte[] data) {
        // Decoding throws for null or undecodable bytes before any field is assigned, so the old
        // image and overlay stay as they were.
        image = Image.createImage(data, 0, data.length);
        if (imageData != null) {
            setOverlay(imageData);
        }
    }

    public final synchronized void setOverlay(byte[] image) {
        try {
            imageData = image;
            if (null != this.image) {
                // Once the base image exists, the overlay is drawn over it
                Image targetImage = Image.createImage(64, 64);
                Graphics targetGfx = targetImage.getGraphics();
                Image toAppend = Image.createImage(image, 0, image.length);
                // The base is drawn first and the overlay second at the same top-left corner, so
                // overlay pixels cover the base; anything past 64x64 is cut off.
                targetGfx.drawImage(this.image, 0, 0, Graphics.TOP | Graphics.LEFT);
                targetGfx.drawImage(toAppend, 0, 0, Graphics.TOP | Graphics.LEFT);
                this.image = targetImage;
            }
        } catch (Throwable t) {
            /* overlay failures are ignored */
        }
    }
}
