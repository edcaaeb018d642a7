/*
 * Stand-in for the device API (JSR-179 Location), which MicroEmulator lacks.
 * The listener a LocationProvider reports fixes and state changes to.
 */
package javax.microedition.location;

public interface LocationListener {

    public void locationUpdated(LocationProvider provider, Location location);

    public void providerStateChanged(LocationProvider provider, int newState);
}
