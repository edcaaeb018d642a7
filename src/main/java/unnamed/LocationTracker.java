/*
 * Wraps a JSR-179 location provider as a lazily created singleton that feeds a shared GpsData
 * record and a list of Navigator listeners. startTracking opens the provider and registers this
 * object for updates. locationUpdated then copies each valid fix into GpsData and passes it to the
 * listeners, or tells them to stop when the fix is invalid. providerStateChanged turns provider
 * states into status text and broadcasts it. Starting, stopping and both provider callbacks do
 * nothing unless AppConfig supports GPS and AccountManager has it enabled.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.location.Criteria;
import javax.microedition.location.Location;
import javax.microedition.location.LocationListener;
import javax.microedition.location.LocationProvider;
import javax.microedition.location.QualifiedCoordinates;

public final class LocationTracker implements LocationListener {

    private static LocationTracker instance = null;
    private GpsData         fix;
    private LocationProvider           provider;
    private Vector                     listeners = new Vector();
    /**
     * Guards the listener vector and the GpsData writes made while a fix is handled.
     */
    private Object                     lock      = new Object();
    /**
     * Coordinates of the last valid fix, kept only for getAccuracy.
     */
    private QualifiedCoordinates       lastCoords;
    private boolean                    providerOpen = false;

    private LocationTracker() {
        fix = GpsData.getInstance();
    }

    public static LocationTracker getInstance() {
        if (instance == null) {
            instance = new LocationTracker();
        }
        return instance;
    }

    public boolean isAvailable() {
        // 3 is LocationProvider.OUT_OF_SERVICE, so a provider in any other state counts as
        // available.
        return provider != null && provider.getState() != 3;
    }

    public boolean startTracking(Navigator listener) {
        if (AppConfig.SupportsGPS && AccountManager.isGpsEnabled()) {
            try {
                // An opened provider is reused; a new one is requested only when none is held or
                // it was marked closed.
                if (provider == null || !providerOpen) {
                    Criteria c = new Criteria();
                    // In JSR-179, zero accuracy and power values mean no requirement; a 2000 ms
                    // response time is preferred.
                    c.setHorizontalAccuracy(0);
                    c.setVerticalAccuracy(0);
                    c.setPreferredResponseTime(2000);
                    c.setPreferredPowerConsumption(0);
                    c.setCostAllowed(AppConfig.GPSCostAllowed);
                    c.setSpeedAndCourseRequired(true);
                    c.setAltitudeRequired(true);
                    c.setAddressInfoRequired(false);
                    provider = LocationProvider.getInstance(c);
                    if (provider != null) {
                        // Updates every 1 second; -1 timeout and -1 maximum age ask for the
                        // provider's defaults.
                        provider.setLocationListener(this, 1, -1, -1);
                        providerOpen = true;
                    } else {
                        providerOpen = false;
                        if (listener != null) {
                            listener.showMessage("Out of Service");
                        }
                    }
                }
            } catch (Throwable t) {
                // Any failure while opening drops the provider but still registers the listener
                // below, which then gets "Out of Service" a second time from addListener.
                provider = null;
                if (listener != null) {
                    listener.showMessage("Out of Service");
                }
            }
            if (listener != null) {
                addListener(listener);
            }
        }
        // True only while a provider is held, which may be one opened by an earlier call even when
        // GPS is now off.
        return provider != null;
    }

    public void stopTracking() {
        if (AppConfig.SupportsGPS && AccountManager.isGpsEnabled()) {
            if (provider != null) {
                provider.setLocationListener(null, 1, -1, -1);
                providerOpen = false;
                provider.reset();
            }
            provider  = null;
            // Clearing the singleton makes the next getInstance build a fresh tracker with an
            // empty listener list.
            instance  = null;

            if (fix != null) {
                fix.status = "Out of Service";
            }
        }
    }

    public void addListener(Navigator listener) {
        // Listeners are compared by identity, so one Navigator is stored once. The listener must
        // be non-null, and it is called only after the lock is released.
        boolean alreadyListening = false;
        synchronized (lock) {
            int size = listeners.size();
            for (int i = 0; i < size; i++) {
                if (listener == listeners.elementAt(i)) {
                    alreadyListening = true;
                    break;
                }
            }
            if (!alreadyListening) {
                listeners.addElement(listener);
            }
        }
        if (provider != null) {
            listener.onStart();
        } else {
            listener.showMessage("Out of Service");
        }
    }

    public void removeListener(Navigator listener) {
        synchronized (lock) {
            listeners.removeElement(listener);
            // Removing the last listener releases the provider, so no further fixes arrive until
            // tracking is started again.
            if (listeners.size() == 0) {
                if (provider != null) {
                    provider.setLocationListener(null, 1, -1, -1);
                    provider.reset();
                }
                provider = null;
            }
        }
    }

    private static boolean isValidFix(Location loc) {
        return AppConfig.SupportsGPS && AccountManager.isGpsEnabled()
                && loc != null && loc.isValid();
    }

    public void locationUpdated(LocationProvider provider, Location location) {
        if (AppConfig.SupportsGPS && AccountManager.isGpsEnabled()) {
            synchronized (lock) {
                if (isValidFix(location)) {
                    lastCoords      = location.getQualifiedCoordinates();
                    lastCoords.getAltitude();
                    fix.latitude    = lastCoords.getLatitude();
                    fix.longitude   = lastCoords.getLongitude();
                    fix.speed       = location.getSpeed();
                    fix.course      = location.getCourse();
                    fix.timestamp   = location.getTimestamp();
                    fix.status      = "Available";

                    // Listeners are notified from the last added to the first.
                    int size = listeners.size();
                    while (size-- > 0) {
                        ((Navigator)listeners.elementAt(size)).show(fix);
                    }
                } else {
                    // A missing or invalid fix sends onStop to each listener instead of a
                    // position.
                    int size = listeners.size();
                    while (size-- > 0) {
                        ((Navigator)listeners.elementAt(size)).onStop();
                    }
                }
            }
        }
    }

    public void providerStateChanged(LocationProvider provider, int newState) {
        if (AppConfig.SupportsGPS && AccountManager.isGpsEnabled()) {
            switch (newState) {
                // AVAILABLE leaves the previous status text as it was, yet that text is still
                // broadcast below.
                case 1: // AVAILABLE
                    break;
                case 2: // TEMPORARILY_UNAVAILABLE
                    fix.status = "Temporarily unavailable";
                    break;
                case 3: // OUT_OF_SERVICE
                    fix.status = "Out of Service";
                    // Out of service releases the provider, so isAvailable is false until
                    // startTracking opens a new one.
                    if (this.provider != null) {
                        this.provider.setLocationListener(null, 1, -1, -1);
                        this.provider.reset();
                    }
                    this.provider = null;
                    break;
                default:
                    fix.status = "Unknown";
                    break;
            }
            synchronized (lock) {
                int size = listeners.size();
                for (int i = 0; i < size; i++) {
                    ((Navigator)listeners.elementAt(i)).showMessage(fix.status);
                }
            }
        }
    }

    /**
     * Horizontal accuracy of the last valid fix, in metres under JSR-179; 0 before any fix.
     */
    public float getAccuracy() {
        if (lastCoords != null) {
            return lastCoords.getHorizontalAccuracy();
        }
        return 0;
    }
}
