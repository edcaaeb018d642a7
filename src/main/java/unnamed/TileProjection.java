/*
 * Converts latitude and longitude to global pixel coordinates at one zoom level and back again. It
 * also splits a pixel position into a tile column and row plus the offset inside that tile; toTile
 * chains geoToPixel with that split. Pixel y is 0 at the equator and positive to the north.
 */
package unnamed;

public final class TileProjection {

    public int zoom;
    private double halfSize;
    private double radiansPerPixel;
    private double pixelsPerDegree;
    public int tileWidth;
    public int tileHeight;
    public static final double scaleTable[][] = {
        {
            0.00089285699999999995D, 0.00055555600000000004D
        }, {
            0.001785714D, 0.001111111D
        }, {
            0.0035714289999999998D, 0.002232143D
        }, {
            0.0071428569999999998D, 0.0044642860000000003D
        }, {
            0.014285714D, 0.0088235290000000008D
        }, {
            0.028571429D, 0.017647059D
        }, {
            0.057142857000000002D, 0.035714286000000003D
        }, {
            0.114285714D, 0.071428570999999994D
        }, {
            0.225806452D, 0.14285714299999999D
        }, {
            0.46153846200000002D, 0.28571428599999998D
        }, {
            0.91911764699999997D, 0.56603773599999998D
        }, {
            1.838235294D, 1.136363636D
        }, {
            3.6764705879999999D, 2.2727272730000001D
        }, {
            7.3529411760000001D, 4.5454545449999999D
        }, {
            14.70588235D, 9.0909090910000008D
        }, {
            29.411764709999998D, 18.181818179999999D
        }, {
            58.823529420000001D, 36.363636360000001D
        }, {
            117.64705884D, 72.727272719999999D
        }
    };

    public TileProjection (int zoom, int tileWidth, int tileHeight) {
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;
        // Zoom is clamped to 1..18, and the world is 2^(26 - zoom) pixels wide, so zoom 18 gives
        // 256 and zoom 1 gives 33554432.
        if (zoom < 1) {
            this.zoom = 1;
        }
        else
        if (zoom > 18) {
            this.zoom = 18;
        }
        else {
            this.zoom = zoom;
        }
        int log2Size = 26 - this.zoom;
        int totalPixels = 1 << log2Size;
        // This is close to 1/360, so pixelsPerDegree is the world width over 360 degrees; at zoom
        // 18 it is about 0.711.
        pixelsPerDegree = 0.00277777777777D;
        pixelsPerDegree *= totalPixels;
        halfSize = totalPixels / 2;
        radiansPerPixel = 3.1415926535897931D / halfSize;
    }

    public final PixelPoint geoToPixel (double latitude, double longitude) {
        double absLatitude = Math.abs(latitude);
        double shiftedLon = longitude + 180D;
        PixelPoint result = new PixelPoint();
        // Out-of-range input returns a point at (0, 0).
        if (absLatitude >= 90D || shiftedLon > 360D || shiftedLon < 0.0D)
            return result;
        double latitudeRad = absLatitude * CommonUtils.degToRad;
        // At zoom 18, longitude 0 shifts to 180, and 180 × 0.71111111110912 is just under 128, so
        // it truncates to 127.
        result.x = (int)(shiftedLon * pixelsPerDegree);
        // y is computed for |latitude| and negated for the south, so the two hemispheres mirror
        // each other.
        double argForLn = (1.0D / Math.cos(latitudeRad)) + Math.tan(latitudeRad);
        result.y = (int)((CommonUtils.ln(argForLn) / 3.1415926535897931D) * halfSize);
        if (latitude < 0.0D)
            result.y = -result.y;
        return result;
    }

    public final CursorPosition toTile (GeoPoint point) {
        PixelPoint pixel = geoToPixel(point.latitude, point.longitude);
        return pixelToTile(pixel.x, pixel.y);
    }

    private CursorPosition pixelToTile (int x, int y) {
        CursorPosition result = new CursorPosition();
        int absY = Math.abs(y);
        // With 256-pixel tiles, x 300 gives column 1 and offset 44.
        int tileCol = (int)Math.floor(x / tileWidth);
        int offsetX = x % tileWidth;
        // Rows come from |y| and then take y's sign back, so y -300 gives row -1 and offset -44,
        // mirroring row 1 rather than flooring to -2.
        int tileRow = (int)Math.floor(absY / tileHeight);
        int offsetY = absY % tileHeight;
        if (y < 0) {
            offsetY = -offsetY;
            tileRow = -tileRow;
        }
        result.set(tileCol, tileRow, offsetX, offsetY);
        return result;
    }

    /**
     * Reverses geoToPixel: longitude comes from the x scale, and latitude from CommonUtils.arcTan
     * of CommonUtils.sinh of y in radians. If longitude is out of range, both coordinates stay 0;
     * if only latitude is out of range, longitude is set and latitude stays 0.
     */
    public final GeoPoint pixelToGeo (int pixelX, int pixelY) {
        GeoPoint result = new GeoPoint();
        double lon = pixelX / pixelsPerDegree;
        double arg = pixelY * radiansPerPixel;
        double lat = CommonUtils.arcTan(CommonUtils.sinh(arg)) / CommonUtils.degToRad;
        if (lon < 0.0D || lon > 360D)
            return result;
        result.longitude = lon - 180D;
        if (lat <= -90D || lat >= 90D)
            return result;
        result.latitude = lat;
        return result;
    }

}
