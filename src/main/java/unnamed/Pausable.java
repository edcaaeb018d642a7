package unnamed;

/**
 * Hooks for a component that can be shown or hidden and asked whether it is enabled or busy.
 */
public interface Pausable {
    /**
     * whether component is enabled.
     */
    boolean isEnabled();

    /**
     * respond to onShow event
     */
    void onShow();

    /**
     * respond to onHide event
     */
    void onHide();

    /**
     * whether currently busy.
     */
    boolean isBusy();
}
