/*
 * Stand-in for the device API (JSR-179 Location), which MicroEmulator lacks.
 * Holds the wishes passed to LocationProvider.getInstance; the stand-in GPS meets any of them.
 */
package javax.microedition.location;

/**
 * Only setters are given here; the JSR-179 class also has getters for every criterion and the
 * POWER_USAGE constants, which this stub lacks.
 */
public class Criteria {

    public static final int NO_REQUIREMENT = 0;

    private int horizontalAccuracy = NO_REQUIREMENT;
    private int verticalAccuracy = NO_REQUIREMENT;
    private int responseTime = NO_REQUIREMENT;
    private int powerConsumption = NO_REQUIREMENT;
    private boolean costAllowed = true;
    private boolean speedAndCourseRequired;
    private boolean altitudeRequired;
    private boolean addressInfoRequired;

    public Criteria() {
    }

    public void setHorizontalAccuracy(int accuracy) {
        horizontalAccuracy = accuracy;
    }

    public void setVerticalAccuracy(int accuracy) {
        verticalAccuracy = accuracy;
    }

    public void setPreferredResponseTime(int time) {
        responseTime = time;
    }

    public void setPreferredPowerConsumption(int level) {
        powerConsumption = level;
    }

    public void setCostAllowed(boolean costAllowed) {
        this.costAllowed = costAllowed;
    }

    public void setSpeedAndCourseRequired(boolean required) {
        speedAndCourseRequired = required;
    }

    public void setAltitudeRequired(boolean required) {
        altitudeRequired = required;
    }

    public void setAddressInfoRequired(boolean required) {
        addressInfoRequired = required;
    }
}
