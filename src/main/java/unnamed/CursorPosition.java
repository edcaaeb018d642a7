/*
 * Holds a cursor's x and y together with two offsets, all volatile so that writes made by one
 * thread are seen by others. set stores the vertical offset as 64 minus its fourth argument; for
 * example, 10 is stored as 54.
 */
package unnamed;

public final class CursorPosition {

    public volatile int x;
    public volatile int y;
    public volatile int offsetX;
    public volatile int offsetY;

    public CursorPosition() {
    }

    public CursorPosition(int x, int y, int offsetX, int offsetY) {
        this.x = x;
        this.y = y;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    public final void set(int x, int y, int offsetX, int crosshair) {
        this.x = x;
        this.y = y;
        this.offsetX = offsetX;
        // Unlike the constructor, set does not store the fourth argument as given; passing 10
        // stores 54 in offsetY.
        this.offsetY = 64 - crosshair;
    }

    public final java.lang.String toString() {
        return new StringBuffer().append("x:").append(x).append(",y:").append(y).append(",offsetX:").append(offsetX).append(",offsetY:").append(offsetY).toString();
    }

}
