/*
 * Stand-in for the device API (JSR-179 Location), which MicroEmulator lacks.
 * One fix of the stand-in GPS: coordinates, speed (m/s), course (degrees) and time.
 */
package javax.microedition.location;

public class Location {

    private QualifiedCoordinates coordinates;
    private float speed;
    private float course;
    private long timestamp;

    public Location(QualifiedCoordinates coordinates, float speed, float course, long timestamp) {
        this.coordinates = coordinates;
        this.speed = speed;
        this.course = course;
        this.timestamp = timestamp;
    }

    public boolean isValid() {
        return coordinates != null;
    }

    public QualifiedCoordinates getQualifiedCoordinates() {
        return coordinates;
    }

    public float getSpeed() {
        return speed;
    }

    public float getCourse() {
        return course;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
