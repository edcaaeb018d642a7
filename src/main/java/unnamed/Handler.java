package unnamed;

/**
 * Callbacks a {@link ScrollContainer} makes to its handler.
 */
public interface Handler {
    /**
     * Every callback receives the calling container, so one handler can serve several containers.
     */
    void onFlagChanged(ScrollContainer container, boolean flag);

    void onUpdate(ScrollContainer container, UiComponent component);

    boolean accepts(ScrollContainer container, UiComponent component);
}
