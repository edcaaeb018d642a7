package unnamed;

import com.yahoo.go.app.YGo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

/**
 * The "news2" manager behind the news, sports, finance and entertainment widgets:
 * the feeds the server offers and their sections (getSections), the headlines of a
 * section, the text of a story, the carousel sub-items of a feed (buildItems) and the
 * screen of a feed (getScreen). The sections are kept in Storage ("news2.sections"),
 * headlines and stories in memory.
 *
 * The wire format of news2 is not known from the client; the one used here (batched
 * requests, tags on page 45 = 11520+n, attributes on page 9 = 2304+n) is this client's
 * own, in the plain style of search2 and weather:
 * <pre>
 * request:  &lt;11520 a2305=state a2309=version a2304=#(2304+mode)&gt;
 *             {11521 feed}*, [11524 section id], [11531 story id]
 *   mode 0  sections of the feeds named (all feeds when none is named)
 *   mode 1  headlines of a section: 11521 feed, 11524 section
 *   mode 2  a story: 11521 feed, 11531 story
 * reply:    &lt;11520&gt;
 *   11522 a2310=feed        a feed: its 11523 sections
 *   11523 a2311=section id  text: the title of a section
 *   11525 a2311=section id  the headlines of a section: its 11526 stories
 *   11526 a2312=story id    a story: 11527 title, 11528 summary, 11529 source, 11530 date,
 *                           11532 paragraph (mode 2 only, one element per paragraph)
 * </pre>
 * Page 0 elements 1 (alert flags) and 6 (error) are handled anywhere, as in every provider.
 * Records: a section is {id, title}; a story is {id, title, summary, source, date, feed,
 * section, Vector paragraphs or null}.
 */
public final class NewsManager extends BaseManager {
    /**
     * Stored under this key by parseBody; getSections reads it back.
     */
    private static final String KEY_SECTIONS = "news2.sections";
    /**
     * FEEDS and WIDGETS are parallel: index i pairs a feed with its widget, so feedOf, widgetOf
     * and updateWidgets need both arrays in the same order and of the same length.
     */
    private static final String[] FEEDS = { "news", "sports", "business", "entertainment" };
    private static final String[] WIDGETS = { "ygo-news", "ygo-sports", "ygo-finance", "ygo-entertainment" };
    /**
     * getManager treats a null from get() as no manager, so the instance can be rebuilt at any
     * time and keeps no state callers can rely on.
     */
    private static WeakValue instanceRef;

    // headlines by "feed/section", stories by id
    private final Hashtable headlines = new Hashtable();
    private final Hashtable stories = new Hashtable();

    /**
     * Private so that only getManager makes one.
     */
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
        // With nothing stored, every feed maps to a fresh empty Vector; that table is not stored,
        // so an empty Vector here means nothing has arrived yet.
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
     * @param feed a feed
     * @return the widget of that feed ("ygo-news" for an unknown one)
     */
    public static String widgetOf(String feed) {
        for (int i = 0; i < FEEDS.length; i++) {
            if (FEEDS[i].equals(feed)) {
                return WIDGETS[i];
            }
        }
        // An unknown or null feed falls back to the first widget.
        return WIDGETS[0];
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
            // String.valueOf keeps an unknown widget key from reaching Hashtable.get as null.
            sections = (Vector) getSections().get(String.valueOf(feedOf(widgetKey)));
        }
        // The open item is always first, so the sections start at index 1 and the headlines follow
        // them.
        items.addElement(new Object[] { TokenTable.tokenTable[52], new Integer(10),
                BaseScreen.makeFrame(widgetKey, 0, 0), null });
        if (sections != null) {
            for (Enumeration e = sections.elements(); e.hasMoreElements();) {
                Object[] section = (Object[]) e.nextElement();
                // A section item carries its id (a String); a headline item carries its whole
                // record.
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
        // The result array is sized exactly to the items, so its length is the item count.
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
     * Asks for the sections of all feeds (mode 0).
     *
     * @param request the request, completed when the sections are stored
     */
    public final void fetchSections(TreeNode request) {
        // -1025 is ~1024: this clears bit 1024, the direct flag, so the request is batched through
        // buildPayload and parseBody instead of going to execute.
        request.flags &= -1025;
        // Mode 0 takes no arguments; buildPayload always names all four feeds.
        post(this, request, 0, null);
    }

    /**
     * @param request the request that fetches the headlines when they are not held
     * @param feed the feed
     * @param section the section id
     * @return the headlines (story records without text), or null while they are fetched
     */
    public final Vector getHeadlines(TreeNode request, String feed, String section) {
        // The key "feed/section" must match the one parseBody stores under.
        Vector result = (Vector) headlines.get(feed + "/" + section);
        // A null request only looks: nothing is posted, so a page that has had its answer cannot
        // ask again.
        if (result == null && request != null) {
            request.flags &= -1025;
            // buildPayload reads args[0] and args[1], and parseBody takes the feed from args[0].
            post(this, request, 1, new Object[] { feed, section });
        }
        return result;
    }

    /**
     * @param request the request that fetches the story when its text is not held
     * @param story the story record (a headline)
     * @return the story with its paragraphs, or null while it is fetched
     */
    public final Object[] getStory(TreeNode request, Object[] story) {
        // Stories are held by story id, so the reply's id must equal the id of the headline asked
        // about.
        Object[] result = (Object[]) stories.get(story[0]);
        if (result == null && request != null) {
            request.flags &= -1025;
            // The feed comes first here as well, since parseBody reads the feed from attributes[0]
            // in modes 1 and 2.
            post(this, request, 2, new Object[] { story[5], story[0] });
        }
        return result;
    }

    /**
     * Called by the widget refresh chain (WidgetManager.refreshWidgets): forgets the
     * headlines and stories held, and asks for the sections of the feeds; they are put
     * on the widgets when they arrive, and the request completes.
     */
    public final void onTaskDone(TreeNode request, int result) {
        // Cleared before the new sections are asked for, so every page fetches its headlines and
        // stories again on demand.
        headlines.clear();
        stories.clear();
        fetchSections(request);
    }

    /**
     * Puts the stored sections on the news widgets of the carousel.
     */
    private static void updateWidgets() {
        Hashtable sections = getSections();
        for (int i = 0; i < WIDGETS.length; i++) {
            // Only widgets that are on the carousel get items.
            if (WidgetManager.hasWidget(WIDGETS[i])) {
                WidgetManager.getInstance().setWidgetState(WIDGETS[i],
                        buildItems(WIDGETS[i], (Vector) sections.get(FEEDS[i]), null), true);
            }
        }
    }

    public final void execute(TreeNode state, DgwClient conn, WbxmlWriter writer, PayloadReader reader,
            int index, Object[] argv) throws Exception {
        // every news2 request is batched (each clears the direct flag)
        failTask(state, 0, null);
    }

    public final byte[] buildPayload(TreeNode request) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream(128);
        WbxmlWriter writer = new WbxmlWriter();
        writer.start(baos, "UTF-8");
        writer.startTagCode(11520);
        // Every payload gets the next state value.
        writer.attrNamed(2305, Integer.toString(state++));
        writer.attrNamed(2309, version);
        // The mode becomes a code on the attribute's own page: 0 gives 2304, 1 gives 2305, 2 gives
        // 2306.
        writer.attrCodePair(2304, 2304 + request.mode);
        Object[] args = request.attributes;
        // Mode 0 ignores the arguments and always asks for every feed.
        if (request.mode == 0) {
            for (int i = 0; i < FEEDS.length; i++) {
                writer.textElement(11521, FEEDS[i]);
            }
        } else if (request.mode == 1) {
            writer.textElement(11521, (String) args[0]);
            writer.textElement(11524, (String) args[1]);
        } else if (request.mode == 2) {
            writer.textElement(11521, (String) args[0]);
            writer.textElement(11531, (String) args[1]);
        }
        writer.endTag();
        // Both flushes have to come before toByteArray, or bytes still buffered in the writer are
        // lost.
        writer.flushOutput();
        writer.flush();
        return baos.toByteArray();
    }

    public final void parseBody(TreeNode request, InputStream input) throws IOException, ErrorCodeException {
        if (input == null) {
            // No body completes the request with status 3.
            failTask(request, 3, null);
            return;
        }
        PayloadReader reader = new PayloadReader();
        reader.setInput(input, "UTF-8");
        Hashtable sections = null;
        int event;
        // Event 1 ends the reply, 2 starts an element and 3 ends one; every other event is passed
        // over.
        while ((event = reader.next()) != 1) {
            if (event != 2) {
                continue;
            }
            switch (reader.getTagCode()) {
                case 11520:
                    // The root is not skipped, so its children come back through this loop.
                    break;
                case 1:
                    showAlert(reader.getAttribute(7));
                    break;
                case 6:
                    throwServerError(reader);
                    break;
                case 11522: {
                    if (sections == null) {
                        // Sections are fetched only once a feed element arrives, so a reply
                        // without one leaves Storage and the widgets untouched.
                        sections = getSections();
                    }
                    String feed = reader.getAttribute(2310);
                    Vector list = new Vector();
                    // Stops at the end of the feed element or of the reply; any child other than a
                    // section is skipped whole.
                    while ((event = reader.next()) != 3 && event != 1) {
                        if (event == 2 && reader.getTagCode() == 11523) {
                            String id = reader.getAttribute(2311);
                            list.addElement(new Object[] { id, reader.readText() });
                        } else if (event == 2) {
                            reader.skipElement();
                        }
                    }
                    // A feed element without a name is read and then dropped. A named one replaces
                    // its stored sections, even when it holds none; feeds missing from the reply
                    // keep theirs.
                    if (feed != null) {
                        sections.put(feed, list);
                    }
                    break;
                }
                case 11525: {
                    String section = reader.getAttribute(2311);
                    // The feed comes from the request, not from the reply.
                    String feed = (String) request.attributes[0];
                    Vector list = new Vector();
                    while ((event = reader.next()) != 3 && event != 1) {
                        if (event == 2 && reader.getTagCode() == 11526) {
                            list.addElement(readStory(reader, feed, section));
                        } else if (event == 2) {
                            reader.skipElement();
                        }
                    }
                    // An empty list is held too, so the page shows the empty text instead of
                    // asking again.
                    headlines.put(feed + "/" + section, list);
                    break;
                }
                case 11526: {
                    // A story at top level is the mode 2 answer, and its section stays null.
                    Object[] story = readStory(reader, (String) request.attributes[0], null);
                    stories.put(story[0], story);
                    break;
                }
                default:
                    reader.skipElement();
                    break;
            }
        }
        // The sections are stored first, so updateWidgets reads the new ones.
        if (sections != null) {
            Storage.put(KEY_SECTIONS, sections, 0);
            updateWidgets();
        }
        // Completes with status 0 even when the reply lacked what was asked; the page then finds
        // null with answered set and shows the empty text.
        failTask(request, 0, null);
    }

    /**
     * Reads a story element: {id, title, summary, source, date, feed, section, paragraphs}.
     */
    private static Object[] readStory(PayloadReader reader, String feed, String section) throws IOException {
        // Slot 7 stays null without paragraph elements, which is how headlines are held.
        Object[] story = new Object[8];
        story[0] = reader.getAttribute(2312);
        story[5] = feed;
        story[6] = section;
        Vector paragraphs = null;
        int event;
        // Reads until the end of the story element; unknown children are skipped whole.
        while ((event = reader.next()) != 3 && event != 1) {
            if (event != 2) {
                continue;
            }
            switch (reader.getTagCode()) {
                case 11527:
                    story[1] = reader.readText();
                    break;
                case 11528:
                    story[2] = reader.readText();
                    break;
                case 11529:
                    story[3] = reader.readText();
                    break;
                case 11530:
                    story[4] = reader.readText();
                    break;
                case 11532:
                    if (paragraphs == null) {
                        paragraphs = new Vector();
                    }
                    paragraphs.addElement(reader.readText());
                    break;
                default:
                    reader.skipElement();
                    break;
            }
        }
        story[7] = paragraphs;
        return story;
    }

    /**
     * The screen of a news widget: frame 0 the sections of the feed, frame 1 the
     * headlines of a section (the section id as argument), frame 2 a story (its record
     * as argument).
     */
    static final class Screen extends BaseScreen implements LoadListener {
        private final String key;
        private Object arg;
        private ScrollContainer container;
        /**
         * The request this page waits on; onLoaded ignores every other node.
         */
        private TreeNode pending;
        // set once news2 has answered: the page then shows what it holds, without asking again
        private boolean answered;
        /**
         * A non-zero status from the last answer; fill shows a warning while it is set.
         */
        private int status;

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
            // Frame 2 is titled by its story, frame 1 by its section in the stored sections, and
            // anything else by the widget, or by the key when there is no widget.
            if (frameId == 2 && arg instanceof Object[] && ((Object[]) arg)[1] != null) {
                return (String) ((Object[]) arg)[1];
            }
            if (frameId == 1 && arg instanceof String) {
                Object[] section = findSection((String) arg);
                if (section != null) {
                    return (String) section[1];
                }
            }
            MenuItem item = WidgetManager.getInstance().getWidget(key);
            return item != null ? item.title : key;
        }

        /**
         * @return the type of search the search box runs from this page: the news of its feed
         */
        public String getSubtitle() {
            // "ygo-news" gives "news"; other keys drop their first four characters, so
            // "ygo-sports" gives "news/sports".
            return "ygo-news".equals(key) ? "news" : "news/" + key.substring(4);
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
            // A null argument keeps the page's previous one.
            if (arg != null) {
                this.arg = arg;
            }
            // Each entry starts clean, so the page asks news2 once more.
            pending = null;
            answered = false;
            status = 0;
        }

        public UiComponent create(Object[] frame, Object arg) {
            if (arg != null) {
                this.arg = arg;
            }
            container = pageFor(this);
            // Command 43 is the page's only own command.
            container.setCommands(commandsForCodes(new int[] { 43 }));
            fill(frameIdOf(frame));
            return container;
        }

        private Object[] findSection(String id) {
            Vector sections = (Vector) getSections().get(String.valueOf(feedOf(key)));
            if (sections != null) {
                for (int i = 0; i < sections.size(); i++) {
                    Object[] section = (Object[]) sections.elementAt(i);
                    if (CommonUtils.equalObjects(id, section[0])) {
                        return section;
                    }
                }
            }
            return null;
        }

        /**
         * Rebuilds the page from what news2 holds, asking it for what it lacks.
         */
        private void fill(int id) {
            // The manager may be gone, so it is made again if needed.
            NewsManager manager = getManager(true);
            container.removeAllElements();
            if (AppConfig.ShowDisplayAds) {
                container.addChild(AdService.getInstance().getAd(getKey()));
            }
            // A wait in progress comes before an error, and an error before the content of the
            // frame.
            if (pending != null) {
                container.addInfo(TokenTable.tokenTable[662]);
            } else if (status != 0) {
                container.addWarning(TokenTable.tokenTable[80]);
            } else if (id == 2 && arg instanceof Object[]) {
                // Once answered, no request is made, so a story still missing shows the empty text
                // instead of asking again in a loop.
                TreeNode node = answered ? null : TreeNode.createNodeWithCallback(0, this);
                Object[] story = manager.getStory(node, (Object[]) arg);
                if (story == null) {
                    // With node null, pending stays null and nothing is waited on.
                    pending = node;
                    container.addInfo(TokenTable.tokenTable[node == null ? 539 : 662]);
                } else {
                    container.addLabel((String) story[1]);
                    container.addInfo(story[3] + ", " + story[4]);
                    Vector paragraphs = (Vector) story[7];
                    for (int i = 0; paragraphs != null && i < paragraphs.size(); i++) {
                        container.addInfo((String) paragraphs.elementAt(i));
                    }
                }
            } else if (id == 1 && arg instanceof String) {
                // As for stories: after an answer the page only looks.
                TreeNode node = answered ? null : TreeNode.createNodeWithCallback(0, this);
                Vector list = manager.getHeadlines(node, feedOf(key), (String) arg);
                if (list == null) {
                    pending = node;
                    container.addInfo(TokenTable.tokenTable[node == null ? 539 : 662]);
                } else if (list.isEmpty()) {
                    container.addInfo(TokenTable.tokenTable[539]);
                } else {
                    for (int i = 0; i < list.size(); i++) {
                        Object[] story = (Object[]) list.elementAt(i);
                        // A record as userObject makes accepts open the story in frame 2.
                        link((String) story[1]).userObject = story;
                        if (story[2] != null) {
                            container.addInfo((String) story[2]);
                        }
                    }
                }
            } else {
                Vector sections = (Vector) getSections().get(String.valueOf(feedOf(key)));
                // Empty sections after an answer show the empty text; before one, they are asked
                // for.
                if (CommonUtils.isEmptyVector(sections) && answered) {
                    container.addInfo(TokenTable.tokenTable[539]);
                } else if (CommonUtils.isEmptyVector(sections)) {
                    TreeNode node = TreeNode.createNodeWithCallback(0, this);
                    manager.fetchSections(node);
                    pending = node;
                    container.addInfo(TokenTable.tokenTable[662]);
                } else {
                    for (int i = 0; i < sections.size(); i++) {
                        Object[] section = (Object[]) sections.elementAt(i);
                        // A String userObject makes accepts open the section's headlines in frame
                        // 1.
                        link((String) section[1]).userObject = section[0];
                    }
                }
            }
            container.relayout();
        }

        /**
         * Adds an item the fire key selects (handed to accepts with its userObject).
         */
        private RichText link(String text) {
            RichText item = new RichText(text, null, 2, -1, 1);
            container.addChild(item);
            return item;
        }

        public boolean accepts(ScrollContainer c, UiComponent item) {
            // A String opens frame 1 and an Object[] frame 2; a CycleItem with a record goes to
            // super.
            if (c == container && item != null && item.userObject instanceof String) {
                pushPageWith(makeFrame(key, 1, 0), -1, item.userObject);
                return true;
            }
            if (c == container && item != null && item.userObject instanceof Object[]
                    && !(item instanceof CycleItem)) {
                pushPageWith(makeFrame(key, 2, 0), -1, item.userObject);
                return true;
            }
            return super.accepts(c, item);
        }

        public void commandAction(Command c, Displayable d) {
            if (matchesCommand(c, 43)) {
                // Command 43 pops every page.
                popAll();
            } else {
                super.commandAction(c, d);
            }
        }

        public void onLoaded(TreeNode node, int statusCode, String url) {
            // A node from an earlier entry, which enter dropped, is ignored.
            if (node != pending) {
                return;
            }
            pending = null;
            answered = true;
            status = statusCode;
            // the page is built again from what news2 now holds
            if (isCurrent()) {
                YGo.updateContent();
            }
        }
    }
}
