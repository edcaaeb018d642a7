package unnamed;

/**
 * The inline browser as its host screen sees it: a page that is navigated to and shown in the host.
 */
public interface InlineBrowser {
    String getTitle();

    UiComponent getScreen();

    void navigate(String url, boolean backNav, boolean cached, String title, boolean replace);

    boolean dismissActive();
}
