/*
 * Stand-in for the device API (JSR-179 Location), which MicroEmulator lacks.
 * The coordinates of one fix of the stand-in GPS; unknown values are NaN, as on a device.
 */
package javax.microedition.location;

public class QualifiedCoordinates {

    private double latitude;
    private double longitude;
    private float altitude;
    private float horizontalAccuracy;

    public QualifiedCoordinates(double latitude, double longitude, float altitude, float horizontalAccuracy) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
        this.horizontalAccuracy = horizontalAccuracy;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public float getAltitude() {
        return altitude;
    }

    public float getHorizontalAccuracy() {
        return horizontalAccuracy;
    }
}
