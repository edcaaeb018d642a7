package unnamed;

import com.yahoo.go.app.YGo;

/**
 * Static access to the LocationTracker instance.
 */
public final class ListenerRegistry {
    public static void removeListener(Navigator listener) {
        LocationTracker.getInstance().removeListener(listener);
    }

    /**
     * This starts tracking for the listener and returns what startTracking reports.
     */
    public static boolean containsListener(Navigator listener) {
        return LocationTracker.getInstance().startTracking(listener);
    }

    public static boolean isRunning() {
        return LocationTracker.getInstance().isAvailable();
    }

    /**
     * A speed of 10 m/s reads as 36.0 km/h or about 22.37 mph.
     */
    public static float getVolume() {
        // the fix holds m/s; the map title shows km/h (metric) or mph
        return GpsData.getInstance().speed * (YGo.instance.tabsEnabled ? 3.6f : 2.2369363f);
    }

    public static void reset() {
        LocationTracker.getInstance().stopTracking();
    }

    public static void addListener(Navigator listener) {
        LocationTracker.getInstance().addListener(listener);
    }
}
