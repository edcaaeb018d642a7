package unnamed;

/**
 * A screen that takes the text of the search box while it is shown: YGo.sendInputText
 * hands the query context to {@link #submitInput(Object[])} instead of opening a new
 * results page when the current screen {@link #acceptsInput() accepts input}.
 */
public abstract class InteractiveScreen extends BaseScreen {

    /**
     * @return true while the screen shows search2 results that a new query replaces
     */
    public abstract boolean acceptsInput();

    /**
     * Runs the query of the given context (YGo's 8-slot query context, [0] the text)
     * on the search2 manager and shows its results in place of the current page.
     *
     * @param context the query context
     */
    public static void submitInput(Object[] context) {
        if (context == null) {
            return;
        }
        PageTagParser.getInstance(true).replaceParams(context);
        String key = currentKey();
        if (key == null) {
            key = "ygo-frontpage";
        }
        forwardToWith(makeFrame(key, 1, 0), -1, context);
    }

    public boolean onFocusChanged(boolean gained) {
        return false;
    }
}
