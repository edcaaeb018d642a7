/*
 * Stand-in for the device API (JSR-179 Location), which MicroEmulator lacks.
 * Thrown where the location provider cannot give a fix.
 */
package javax.microedition.location;

public class LocationException extends Exception {

    public LocationException() {
        super();
    }

    public LocationException(String s) {
        super(s);
    }
}
