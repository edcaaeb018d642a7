package unnamed;

/**
 * Sizes of the photo thumbnails and of the cached blocks of result lists, and the state that goes with them.
 */
public final class CacheConfig {
    /** thumbnails on one page of the photos grid (rows x columns, set on layout) */
    public static int thumbCount;
    /** items in one cached block of a search2 list */
    public static int chunkSize = 10;
    /** photo thumbnails kept decoded by the flickr manager */
    public static int maxCachedItems = 32;
    /** the current query came from voice input */
    public static boolean inputFromVoice;

    /**
     * Handles a click on an ad that has no landing page.
     *
     * @return true if the click was handled
     */
    public static boolean applyCache(Object[] ad, boolean force) {
        return false;
    }

    /** Ends the voice input state. */
    public static void release() {
        inputFromVoice = false;
    }
}
