/*
 * Stand-in for the device API (JSR-179 Location), which MicroEmulator lacks.
 * A GPS that reports fixes from a setting: the system property "ygo.gps.file" names a text file
 * of "latitude,longitude[,speed,course]" lines; one line is reported each interval (the last one
 * is repeated at the end). With no setting there is no provider (getInstance returns null), as on
 * a phone without GPS; a file that cannot be read leaves the provider OUT_OF_SERVICE.
 */
package javax.microedition.location;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Vector;

public class LocationProvider implements Runnable {

    public static final int AVAILABLE = 1;
    public static final int TEMPORARILY_UNAVAILABLE = 2;
    public static final int OUT_OF_SERVICE = 3;

    private Vector fixes;
    private int next;
    private int state;
    private LocationListener listener;
    private int interval;
    private Thread thread;
    private boolean aborted;
    private final Object lock = new Object();

    private LocationProvider(Vector fixes) {
        this.fixes = fixes;
        this.state = fixes.size() > 0 ? AVAILABLE : OUT_OF_SERVICE;
    }

    /**
     * Criteria is ignored. A file that cannot be read or parsed still yields a provider, left
     * OUT_OF_SERVICE. JSR-179 throws LocationException here when all providers are out of service.
     */
    public static LocationProvider getInstance(Criteria criteria) throws LocationException {
        String name = System.getProperty("ygo.gps.file");
        if (name == null || name.length() == 0) {
            return null;
        }
        Vector fixes = new Vector();
        try {
            BufferedReader in = new BufferedReader(new FileReader(name));
            try {
                String line;
                while ((line = in.readLine()) != null) {
                    line = line.trim();
                    if (line.length() > 0 && !line.startsWith("#")) {
                        fixes.addElement(parse(line));
                    }
                }
            } finally {
                in.close();
            }
        } catch (IOException e) {
            fixes.removeAllElements();
        } catch (RuntimeException e) {
            fixes.removeAllElements();
        }
        return new LocationProvider(fixes);
    }

    private static double[] parse(String line) {
        String[] parts = line.split(",");
        double[] fix = new double[] {0, 0, Double.NaN, Double.NaN};
        for (int i = 0; i < parts.length && i < 4; i++) {
            fix[i] = Double.parseDouble(parts[i].trim());
        }
        if (parts.length < 2) {
            throw new NumberFormatException(line);
        }
        return fix;
    }

    public int getState() {
        return state;
    }

    /**
     * The timeout is ignored. The call always waits one listener interval, or one second if no
     * interval is set, unlike JSR-179, which waits at most the timeout.
     */
    public Location getLocation(int timeout) throws LocationException, InterruptedException {
        if (state != AVAILABLE) {
            throw new LocationException("Out of Service");
        }
        synchronized (lock) {
            aborted = false;
            lock.wait(1000L * (interval > 0 ? interval : 1));
            if (aborted) {
                throw new InterruptedException();
            }
            return nextFix();
        }
    }

    public void setLocationListener(LocationListener listener, int interval, int timeout, int maxAge) {
        synchronized (lock) {
            this.listener = listener;
            // A negative interval becomes one second here. JSR-179 treats -1 as the provider's
            // default and rejects values below -1. timeout and maxAge are ignored.
            this.interval = interval < 0 ? 1 : interval;
            thread = null;
            if (listener != null) {
                thread = new Thread(this, "StandInGPS");
                thread.start();
            }
        }
    }

    public void reset() {
        synchronized (lock) {
            aborted = true;
            lock.notifyAll();
        }
    }

    private Location nextFix() {
        double[] fix = (double[]) fixes.elementAt(next);
        if (next < fixes.size() - 1) {
            next++;
        }
        return new Location(new QualifiedCoordinates(fix[0], fix[1], Float.NaN, Float.NaN),
                (float) fix[2], (float) fix[3], System.currentTimeMillis());
    }

    public void run() {
        Thread me = Thread.currentThread();
        LocationListener l;
        synchronized (lock) {
            l = listener;
        }
        if (l != null && state != AVAILABLE) {
            l.providerStateChanged(this, state);
            return;
        }
        while (true) {
            Location loc;
            synchronized (lock) {
                if (thread != me || listener == null) {
                    return;
                }
                l = listener;
                loc = interval > 0 ? nextFix() : null;
            }
            if (loc != null) {
                l.locationUpdated(this, loc);
            }
            try {
                Thread.sleep(1000L * (interval > 0 ? interval : 1));
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
