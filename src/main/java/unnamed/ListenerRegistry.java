package unnamed;

/**
 * Static access to the LocationTracker instance.
 */
public final class ListenerRegistry {
    public static void removeListener(Navigator listener) {
        LocationTracker.getInstance().removeListener(listener);
    }

    public static boolean containsListener(Navigator listener) {
        return LocationTracker.getInstance().startTracking(listener);
    }

    public static boolean isRunning() {
        return LocationTracker.getInstance().isAvailable();
    }

    public static float getVolume() {
        return LocationTracker.getInstance().getAccuracy();
    }

    public static void reset() {
        LocationTracker.getInstance().stopTracking();
    }

    public static void addListener(Navigator listener) {
        LocationTracker.getInstance().addListener(listener);
    }
}
