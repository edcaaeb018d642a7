/*
 * Mutable geographic coordinate with error estimates, a precision value, a timestamp and an
 * optional tile position. The fields are public, and each constructor fills only some of them,
 * leaving the rest at zero or null.
 */
package unnamed;

public final class GeoPoint {

    public double latitude;
    public double longitude;
    public float latitudeError;
    public float longitudeError;
    public int timestamp;
    public int precision;
    public CursorPosition tile;

    /**
     * The radius goes into latitudeError only, so longitudeError stays 0.
     */
    public GeoPoint (double lat, double lon, float radius, int precision) {
        tile = null;
        latitude = lat;
        longitude = lon;
        latitudeError = radius;
        this.precision = precision;
    }

    public GeoPoint (double latitude, double longitude, float latitudeError, float longitudeError) {
        tile = null;
        this.latitude = latitude;
        this.longitude = longitude;
        this.latitudeError = latitudeError;
        this.longitudeError = longitudeError;
    }

    public GeoPoint() {
        tile = null;
    }

    /**
     * The bounds are strict, so a latitude of exactly ±90 or a longitude of exactly ±180 counts as
     * invalid.
     */
    public final boolean isValid() {
        return latitude < 90D && latitude > -90D && longitude < 180D && longitude > -180D;
    }

    /**
     * A null string leaves that coordinate at 0.0, and unparsable text throws
     * NumberFormatException.
     */
    public GeoPoint (String latStr, String lonStr, int precision) {
        tile = null;
        if (latStr != null)
            latitude = Double.parseDouble(latStr);
        if (lonStr != null)
            longitude = Double.parseDouble(lonStr);
        this.precision = precision;
    }

    /**
     * Compares only the position, as exact doubles; errors, precision and timestamp are ignored.
     */
    public final boolean isSameAs (GeoPoint gp) {
        return gp.latitude == latitude && gp.longitude == longitude;
    }

    public final String toString() {
        return new StringBuffer().append("Lat:").append(latitude).append(", Lon:").append(longitude).toString();
    }
}
