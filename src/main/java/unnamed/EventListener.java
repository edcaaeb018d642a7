/*
 * Callback contract: receives an event as an Object array, plus a dispose hook.
 */
package unnamed;

public interface EventListener {

    void handleEvent(Object[] state);

    void dispose();
}
