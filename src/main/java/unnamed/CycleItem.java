/*
 * Draws one GridCell centred in the item's padded area and can cycle that cell through a list of
 * frames on a timer. Flag bits choose behaviour: 8 makes it opaque with the ads background when
 * not highlighted, and 1 makes it unfocusable and drops the image margin from its height.
 * setFrames schedules the item with Scheduler, restoreState shows the next frame, repaints and
 * schedules again, and stopCycle cancels the latest timerId.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

// A list viewItem that cycles between frames.
public final class CycleItem extends UiComponent {

    private int flags;
    // Content viewItem.
    public GridCell item;
    /**
     * Frame list, the delay passed to Scheduler, and the position of the frame currently shown.
     */
    private GridCell[] frames;
    private int startIndex;
    private int frameIndex;
    public int timerId;

    public CycleItem(GridCell content, int extraFlags) {
        this.flags = 0;
        this.frames = null;
        this.startIndex = 0;
        this.frameIndex = 0;
        this.item = content;
        this.flags = extraFlags;
    }

    public final void onShow3() {
        super.onShow3();
    }

    public final void paint(Graphics g) {
        if ((flags & 8) != 0 && !highlighted) {
            g.setColor(ResourceConfig.adsBackgroundColor);
            g.fillRect(0, 0, width, height);
        }
        paintHighlight(g);
        
        int freeHeight = 0;
        int freeWidth = 0;
        // Paint contents.
        if (item == null) {
            return;
        }
        item.getImage();
        freeHeight = height - item.getHeight();
        // Horizontal free space subtracts paddingLeft and paddingTop; with free space 5 the cell
        // sits 3 pixels in, so an odd pixel shifts it right, and vertical placement works the same
        // way.
        freeWidth = width - paddingLeft - paddingTop - item.getWidth();
        // Position for the item icon.
        int cellX = paddingLeft + freeWidth / 2 + freeWidth % 2;
        int cellY = freeHeight / 2 + freeHeight % 2;
        item.draw(g, cellX, cellY, highlighted);
    }

    public final int getPreferredWidth() {
        if (item == null) {
            // With no item only the padding counts.
            return (paddingLeft + paddingTop);
        }
        return item.getWidth() + paddingLeft + paddingTop;
    }

    public final int getPreferredHeight() {
        int contentHeight = ResourceConfig.heightLisq;
        if (item != null) {
            contentHeight = item.getHeight();
            // The image is released right after its height is read.
            item.releaseImage();
        }
        // Focusable items (flag 1 clear) get imageMargin above and below the content.
        if ((flags & 1) == 0) {
            contentHeight += 2 * ResourceConfig.imageMargin;
        }
        return contentHeight + (paddingRight + paddingBottom);
    }

    public final boolean isOpaque() {
        if ((flags & 8) != 0) {
            return true;
        }
        return false;
    }

    public final boolean isAnimating() {
        boolean result = false;
        if (item != null) {
            item.getImage();
            result = item.isAnimating();
            item.releaseImage();
        }
        return result;
    }

    public final void onChildAdded(UiComponent viewItem) {
        releaseFocus();
        GameCanvas.getInstance().requestPaint(this);
    }

    public final boolean isFocusable() {
        if ((flags & 1) == 0) {
            return true;
        }
        return false;
    }

    public final boolean onFocusChanged(boolean gotFocus) {
        return false;
    }

    public final void onDeleteKey() { }

    public final Object[] getExtras() {
        return new Object[] {item};
    }

    /**
     * contentList must hold at least one frame. tick is kept as the delay for every later
     * schedule; frameIndex resets to 0 and only frame 0's image is requested here, so the first
     * restoreState shows frame 1.
     */
    public final void setFrames(GridCell[] contentList, int tick) {
        frames = contentList;
        startIndex = tick;
        frameIndex = 0;
        System.currentTimeMillis();
        frames[0].getImage();
        timerId = Scheduler.schedule(this, startIndex, null);
    }

    public final void restoreState(Object[] state) {
        // Wraps around: with three frames the index runs 1, 2, 0, 1 and so on.
        frameIndex++;
        if (frameIndex >= frames.length) {
            frameIndex = 0;
        }
        item.setFrame(frames[frameIndex], 4);
        GameCanvas.getInstance().repaint();
        // Scheduling again here keeps the cycle running until stopCycle cancels the stored
        // timerId.
        timerId = Scheduler.schedule(this, startIndex, null);
    }

    public final void stopCycle() {
        Scheduler.cancel(timerId);
    }
}
