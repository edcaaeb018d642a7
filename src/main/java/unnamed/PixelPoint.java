/*
 * Mutable holder for integer x and y pixel coordinates and a zoom value.
 */
package unnamed;

public final class PixelPoint {

    public int x;
    public int y;
    public int zoom;

    public PixelPoint() {
    }

    public PixelPoint (int x, int y, int zoom) {
        this.x = x;
        this.y = y;
        this.zoom = zoom;
    }
}
