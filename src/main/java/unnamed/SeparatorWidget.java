package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Horizontal separator drawn as a two-colored line (style 2), an image
 * (styles 4 and 8) or a filled bar.
 */
public final class SeparatorWidget extends UiComponent {
    private static Image smallImage = null; // style = 4
    private static Image largeImage = null; // style = 8

    /**
     * Starts visible and not focusable; isFocusable returns false whatever this bit holds.
     */
    private int flags = 2; // bit 2: visible, bit 4: focusable
    private int style;
    public int height;
    private int lineHeight = ResourceConfig.wpVisibleSpacerHeight;
    private int lineColor = ResourceConfig.separatorSpacerColor;
    private int offsetY = -1; // -1: centered

    /**
     * -1 selects the default, style 4 and height 1. Style 2 draws two 1-pixel rows, so its height
     * is raised to at least 2. The line images are static, loaded once and shared by all
     * separators.
     */
    private void setup(int style, int height) {
        if (style != -1) {
            this.style = style;
        } else {
            this.style = 4;
        }

        if (height != -1) {
            this.height = height;
        } else {
            // default separator height
            this.height = 1;
        }

        if (this.style == 2) {
            if (this.height < 2) {
                this.height = 2;
            }
        } else if (this.style == 8) {
            // load the image on first use
            if (largeImage == null) {
                largeImage = GameCanvas.loadSkinImage(ResourceConfig.tickerBubbleLine);
            }
        } else if (this.style == 4) {
            // load the image on first use
            if (smallImage == null) {
                smallImage = GameCanvas.loadSkinImage(ResourceConfig.tickerLine);
            }
        }
    }

    /**
     * Default SeparatorWidget with default style and height.
     */
    public SeparatorWidget() {
        setup(-1, -1);
    }

    /**
     * Construct a SeparatorWidget with the specified height. Use the default style.
     * @param height the height in pixels.
     */
    public SeparatorWidget(int height) {
        setup(-1, height);
    }

    /**
     * Construct a SeparatorWidget with the specified style and height.
     * @param style
     * the style.
     * @param height
     * the height in pixels.
     */
    public SeparatorWidget(int style, int height) {
        setup(style, height);
    }

    /**
     * Returns this so that setters can be chained.
     */
    public final SeparatorWidget setVisible(boolean visible) {
        if (visible) {
            flags |= 2;
        } else {
            flags &= ~2;
        }
        return this;
    }

    private boolean isVisible() {
        if ((flags & 2) == 2) {
            return true;
        }
        return false;
    }

    public final SeparatorWidget setFocusable(boolean focusable) {
        if (focusable) {
            flags |= 4;
        } else {
            flags &= ~4;
        }
        return this;
    }

    public final void paint(Graphics g) {
        // Hidden separators, and those with a height of 0 or less, draw nothing.
        if (!isVisible() || height <= 0) {
            return;
        }

        if (style == 2) {
            // two 1-pixel lines in different colors
            int y = offsetY == -1 ? (height - lineHeight) / 2 : offsetY;

            g.setColor(ResourceConfig.spacerControlSeparatorTopColor);
            g.fillRect(0, y, width, 1);
            g.setColor(ResourceConfig.spacerControlSeparatorBottomColor);
            g.fillRect(0, y + 1, width, 1);
        } else {
            Image img = null;

            // select the image for this style
            if (style == 8) {
                img = largeImage;
            } else if (style == 4) {
                img = smallImage;
            }

            if (img != null) {
                // Height 10 with a 4-pixel image gives y 3; an image taller than the separator
                // gives a negative y.
                int y = offsetY == -1 ? (height - img.getHeight()) / 2 : offsetY;
                GameCanvas.tileHorizontally(g, img, 0, y, width);
            } else {
                // no image for this style: fill a bar
                g.setColor(lineColor);
                int y = offsetY == -1 ? (height - lineHeight) / 2 : offsetY;
                g.fillRect(0, y, width, lineHeight);
            }
        }
    }

    public final boolean isFocusable() {
        return false;
    }

    /**
     * Set the height; style 2 needs at least 2 pixels.
     *
     * @param height
     * the height in pixels
     */
    public final SeparatorWidget setHeight(int height) {
        this.height = height;
        if (style == 2 && this.height < 2) {
            this.height = 2;
        }
        return this;
    }

    /**
     * Set the line height.
     *
     * @param lineHeight the line height in pixels.
     */
    public final SeparatorWidget setLineHeight(int lineHeight) {
        this.lineHeight = lineHeight;

        return this;
    }

    public final int getPreferredHeight() {
        return height;
    }

    public final boolean onFocusChanged(boolean on) {
        return false;
    }

    public final void onDeleteKey() {}
}
