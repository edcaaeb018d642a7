package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The "news2" manager behind the news, sports, finance and entertainment widgets:
 * the feeds the server offers (getSections), the carousel sub-items of a feed
 * (buildItems) and the screen of a feed (getScreen). Plain for now: the feeds are
 * kept in Storage ("news2.sections"); its wire format, the headlines and the stories
 * belong to the news job (issue 14), so no news2 request is made yet.
 */
public final class NewsManager extends BaseManager {
    private static final String KEY_SECTIONS = "news2.sections";
    private static final String[] FEEDS = { "news", "sports", "business", "entertainment" };
    private static final String[] WIDGETS = { "ygo-news", "ygo-sports", "ygo-finance", "ygo-entertainment" };
    private static WeakValue instanceRef;

    private NewsManager() {
        super("news2", "1.0.0");
    }

    /**
     * @param create whether to make the manager when there is none
     * @return the news2 manager
     */
    public static final synchronized NewsManager getManager(boolean create) {
        NewsManager result = null;
        if (instanceRef != null) {
            result = (NewsManager) instanceRef.get();
        }
        if (create && result == null) {
            result = new NewsManager();
            instanceRef = new WeakValue(result);
        }
        return result;
    }

    /**
     * @return the feeds on offer ("news", "sports", "business", "entertainment"), each
     *         mapped to the Vector of its sections ({id, title} pairs)
     */
    public static final Hashtable getSections() {
        Hashtable sections = (Hashtable) Storage.get(KEY_SECTIONS);
        if (sections == null) {
            sections = new Hashtable();
            for (int i = 0; i < FEEDS.length; i++) {
                sections.put(FEEDS[i], new Vector());
            }
        }
        return sections;
    }

    /**
     * @param widgetKey "ygo-news", "ygo-sports", "ygo-finance" or "ygo-entertainment"
     * @return the feed of that widget, or null
     */
    private static String feedOf(String widgetKey) {
        for (int i = 0; i < WIDGETS.length; i++) {
            if (WIDGETS[i].equals(widgetKey)) {
                return FEEDS[i];
            }
        }
        return null;
    }

    /**
     * Builds the carousel sub-items of a news widget: the open item, then one item per
     * section (frame 1 of the widget, the section id as data) and one per headline
     * (frame 2, the headline record as data).
     *
     * @param widgetKey the widget key
     * @param sections the sections ({id, title}) or null for the stored ones
     * @param headlines the headlines ({id, title, ...}) or null
     * @return the items, each {label, flags, frame, data}
     */
    public static final Object[] buildItems(String widgetKey, Vector sections, Vector headlines) {
        Vector items = new Vector();
        if (sections == null) {
            sections = (Vector) getSections().get(String.valueOf(feedOf(widgetKey)));
        }
        items.addElement(new Object[] { TokenTable.tokenTable[52], new Integer(10),
                BaseScreen.makeFrame(widgetKey, 0, 0), null });
        if (sections != null) {
            for (Enumeration e = sections.elements(); e.hasMoreElements();) {
                Object[] section = (Object[]) e.nextElement();
                items.addElement(new Object[] { section[1], new Integer(0),
                        BaseScreen.makeFrame(widgetKey, 1, 0), section[0] });
            }
        }
        if (headlines != null) {
            for (Enumeration e = headlines.elements(); e.hasMoreElements();) {
                Object[] headline = (Object[]) e.nextElement();
                items.addElement(new Object[] { headline[1], new Integer(0),
                        BaseScreen.makeFrame(widgetKey, 2, 0), headline });
            }
        }
        Object[] result = new Object[items.size()];
        items.copyInto(result);
        return result;
    }

    /**
     * @param widgetKey the widget key
     * @return the screen of that news widget
     */
    public static final BaseScreen getScreen(String widgetKey) {
        return new Screen(widgetKey);
    }

    /**
     * Called by the widget refresh chain (WidgetManager.refreshWidgets): puts the stored
     * sections on the widget and completes the request.
     */
    public final void onTaskDone(TreeNode request, int result) {
        Hashtable sections = getSections();
        for (int i = 0; i < WIDGETS.length; i++) {
            if (WidgetManager.hasWidget(WIDGETS[i])) {
                WidgetManager.getInstance().setWidgetState(WIDGETS[i],
                        buildItems(WIDGETS[i], (Vector) sections.get(FEEDS[i]), null), true);
            }
        }
        failTask(request, 0, null);
    }

    public final void execute(TreeNode state, DgwClient conn, WbxmlWriter writer, PayloadReader reader,
            int index, Object[] argv) throws Exception {
        // no direct news2 request exists yet (issue 14)
        failTask(state, 0, null);
    }

    public final byte[] buildPayload(TreeNode request) throws IOException {
        // no batched news2 request exists yet (issue 14)
        return null;
    }

    public final void parseBody(TreeNode request, InputStream input) throws IOException, ErrorCodeException {
    }

    /**
     * The screen of a news widget: frame 0 the sections of the feed, frame 1 the
     * headlines of a section, frame 2 a story.
     */
    static final class Screen extends BaseScreen {
        private final String key;
        private Object arg;

        Screen(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }

        public String getPath() {
            return null;
        }

        public String getState() {
            return null;
        }

        public String getHeader() {
            return null;
        }

        public String getTitle() {
            MenuItem item = WidgetManager.getInstance().getWidget(key);
            return item != null ? item.title : key;
        }

        public String getSubtitle() {
            return null;
        }

        public boolean matchesPage(Object[] frame, Object arg, boolean insert) {
            return false;
        }

        public boolean onFocusChanged(boolean gained) {
            return false;
        }

        public void onEnter(Object[] frame) {
        }

        public void enter(Object[] toFrame, Object arg, Object[] fromFrame, int msgCount,
                Object focus, int showHints, int direction) {
            this.arg = arg;
        }

        public UiComponent create(Object[] frame, Object arg) {
            if (arg != null) {
                this.arg = arg;
            }
            ScrollContainer container = containerFor(this);
            int id = frameIdOf(frame);
            if (id == 2 && this.arg instanceof Object[]) {
                // a story: {id, title, text, ...}
                Object[] story = (Object[]) this.arg;
                for (int i = 1; i < story.length; i++) {
                    if (story[i] instanceof String) {
                        if (i == 1) {
                            container.addLabel((String) story[i]);
                        } else {
                            container.addInfo((String) story[i]);
                        }
                    }
                }
            } else if (id == 0) {
                Vector sections = (Vector) getSections().get(String.valueOf(feedOf(key)));
                if (CommonUtils.isEmptyVector(sections)) {
                    container.addInfo(TokenTable.tokenTable[539]);
                } else {
                    for (int i = 0; i < sections.size(); i++) {
                        container.addLink((String) ((Object[]) sections.elementAt(i))[1], TextRenderer.getColor(0));
                    }
                }
            } else {
                container.addInfo(TokenTable.tokenTable[539]);
            }
            return container;
        }
    }
}
