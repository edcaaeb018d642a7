package unnamed;

/**
 * The last location fix, shared by the GPS listener and the map views.
 * status is one of "Available", "Temporarily unavailable", "Out of Service",
 * "Initializing" or "Unknown" (compared by reference by the callers).
 */
public final class GpsData {
    private static GpsData instance;

    public double latitude;
    public double longitude;
    /** Ground speed in m/s, NaN if unknown. */
    public float speed = Float.NaN;
    /** Heading in degrees, NaN if unknown. */
    public float course = Float.NaN;
    /** Time of the fix in ms, 0 before the first one. */
    public long timestamp;
    public String status = "Unknown";

    public static synchronized GpsData getInstance() {
        if (instance == null) {
            instance = new GpsData();
        }
        return instance;
    }
}
