/*
 * Callbacks for a navigation display: start, stop, location updates and messages.
 */
package unnamed;

public interface Navigator {

    public void onStart();

    public void show(GpsData currentLocation);

    public void onStop();

    public void showMessage(String message);

}
