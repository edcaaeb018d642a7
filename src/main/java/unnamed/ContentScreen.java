package unnamed;

import com.yahoo.go.app.YGo;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

/**
 * The screen of search2 content (the PageTagParser manager). Frames:
 * <ul>
 * <li>0, 12: the front page ("ygo-frontpage"), the favourites sections of mode 5 ("sfp");
 * for the "gallery" and server widgets, the content of an item ({.., Vector params} at [5], search mode 3)</li>
 * <li>1: search results, for the query context that YGo.sendInputText passes (YGo's 8
 * slots, [0] the query, [1] the type): each section with its first entries</li>
 * <li>2: one page of a section ({name, filter, Long start}), paged with fetchPage (mode 1)</li>
 * <li>3: the preferences of a key (getpreferences, mode 6), whose actions are sent with
 * submitAction (mode 7, setpreference)</li>
 * <li>4: the page a reference refers to ({Vector params}, search mode 2), titled by its content's first heading</li>
 * <li>5: the details of a result (its link's name/value pairs)</li>
 * </ul>
 * A link of the content follows its action: into the news, sports, finance and
 * entertainment widgets, weather, local search, a new search, the preferences page.
 */
public final class ContentScreen extends InteractiveScreen implements LoadListener {
    // entries of a section shown on the results page before its "more" link
    private static final int PREVIEW = 3;
    /**
     * The widget key: it names the title, the ad and the pages pushed from here.
     */
    private final String key;
    // query context of the results page (YGo's 8 slots, [0] the query)
    private Object[] context;
    // query of the results shown: YGo reuses one context array, so a new query shows only here
    private String shownQuery;
    // argument of frames 2 to 5
    private Object arg;
    private ScrollContainer container;
    /**
     * Node of the outstanding request; while set, fill starts no other request.
     */
    private TreeNode pending;
    // id of the last request: search2 answers a search twice (its first section, then all)
    private int requestId = -1;
    // set once search2 has answered: the page then shows what it holds, without asking again
    private boolean answered;
    /**
     * Status of the last answer; while non-zero, fill sends no request and shows a message instead
     * of content.
     */
    private int status;
    /**
     * The url handed to onLoaded, shown in the generic warning.
     */
    private String message;
    // the first heading of the content shown: the title of a referenced page (frame 4)
    private String heading;

    public ContentScreen(String key) {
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
        if (frameId == 1 && context != null) {
            // A results page is titled by the display name, falling back to the query.
            String name = PageTagParser.getInstance(true).getDisplayName();
            if (name.length() > 0) {
                return name;
            }
            return PageTagParser.getInstance(true).getQuery();
        }
        if (frameId == 2 && arg instanceof Object[]) {
            return PageTagParser.getInstance(true).getQuery();
        }
        if (frameId == 5 && arg instanceof Vector) {
            return PageTagParser.findPair("label", (Vector) arg);
        }
        if (frameId == 4 && heading != null) {
            return heading;
        }
        if ("ygo-frontpage".equals(key)) {
            return TokenTable.tokenTable[1246];
        }
        MenuItem item = WidgetManager.getInstance().getWidget(key);
        return item != null ? item.title : key;
    }

    /**
     * @return the type of search the search box runs from this page: the type of the
     *         results shown, a general search ("") elsewhere
     */
    public String getSubtitle() {
        if (context != null && (frameId == 1 || frameId == 2)) {
            // A null type counts as a general search.
            return context[1] == null ? "" : (String) context[1];
        }
        return "";
    }

    public boolean acceptsInput() {
        return frameId == 1;
    }

    public boolean matchesPage(Object[] frame, Object arg, boolean insert) {
        return false;
    }

    public void onEnter(Object[] frame) {
    }

    public void enter(Object[] toFrame, Object arg, Object[] fromFrame, int msgCount,
            Object focus, int showHints, int direction) {
        // Frame 1 takes only an array as its context and otherwise keeps the old one. Frames above
        // 1 keep their old argument when given null, while frame 0 always takes the new one, even
        // null.
        if (frameIdOf(toFrame) == 1 && arg instanceof Object[]) {
            context = (Object[]) arg;
        } else if (frameIdOf(toFrame) > 1 && arg != null || frameIdOf(toFrame) == 0) {
            this.arg = arg;
        }
        // a new visit: forget the request of the one before
        pending = null;
        requestId = -1;
        answered = false;
        status = 0;
        message = null;
    }

    public UiComponent create(Object[] frame, Object arg) {
        if (frameIdOf(frame) == 1 && arg instanceof Object[]) {
            context = (Object[]) arg;
        } else if (frameIdOf(frame) > 1 && arg != null || frameIdOf(frame) == 0) {
            this.arg = arg;
        }
        container = pageFor(this);
        // Command 43 pops every page (see commandAction).
        container.setCommands(commandsForCodes(new int[] { 43 }));
        fill(frameIdOf(frame));
        return container;
    }

    /**
     * Rebuilds the page from what search2 holds, asking it for what it lacks.
     */
    private void fill(int id) {
        PageTagParser parser = PageTagParser.getInstance(true);
        Vector content = null;
        // A request is made only when none is outstanding and the last answer was not an error.
        if (pending == null && status == 0) {
            // a fixed node is never queued, so an answered page only reads the cache
            TreeNode node = answered ? TreeNode.createRootNode() : TreeNode.createNodeWithCallback(0, this);
            // A non-null result from dequeueAll means the parser queued a request on node;
            // otherwise the content came from what it already held.
            BaseManager.initQueue();
            if (id == 1) {
                if (context != null) {
                    // YGo reuses one context array, so isSameParams can match while the query has
                    // changed; comparing shownQuery catches that.
                    if (!parser.isSameParams(context) || !CommonUtils.equalObjects(shownQuery, context[0])) {
                        parser.replaceParams(context);
                        shownQuery = (String) context[0];
                        // the query joins the word history of the search box
                        if (shownQuery != null) {
                            VoiceTextField.saveWord(shownQuery, 1);
                        }
                    }
                    content = parser.getPendingResults(node);
                }
            } else if (id == 2 && arg instanceof Object[]) {
                Object[] page = (Object[]) arg;
                // The page argument is {name, filter, Long start}, and start must be a non-null
                // Long.
                content = parser.fetchPage(node, (String) page[0], (String) page[1], null, null,
                        ((Long) page[2]).longValue(), false);
            } else if (id == 3 && arg instanceof Vector) {
                content = parser.getRoutes(node, (Vector) arg);
            } else if (id == 4 && arg instanceof Object[]) {
                content = parser.search(node, "", "", (Vector) ((Object[]) arg)[0], null, null, true, false);
            } else if (id == 5) {
                content = (Vector) arg;
            } else if (id == 0 && (arg instanceof Object[] || !"ygo-frontpage".equals(key))) {
                // an item of a server widget: its params ([5]) name the widget (id) and the item (path);
                // the widget opened without one shows the item that the widget list's Open opens
                Vector params = arg instanceof Object[] ? (Vector) ((Object[]) arg)[5] : openParams();
                content = parser.search(node, "", "", params, null, null, true, false);
            } else {
                content = parser.getFavorites(node);
            }
            if (BaseManager.dequeueAll() != null) {
                pending = node;
                requestId = node.packedId;
            }
        }
        // The page is rebuilt from scratch each time; heading is cleared so addElements sets it
        // again from the first heading.
        container.removeAllElements();
        heading = null;
        if (AppConfig.ShowDisplayAds) {
            container.addChild(AdService.getInstance().getAd(getKey()));
        }
        // The checks run in order: no context, then an error status, then the waiting notice, then
        // empty content, then the content itself.
        if (id == 1 && context == null) {
            container.addInfo(TokenTable.tokenTable[539]);
        } else if (status != 0) {
            if (status == 2) {
                container.addInfo(TokenTable.tokenTable[539]);
            } else if (status >= 3 && status <= 11 && status != 6 && status != 7) {
                container.addWarning(TokenTable.tokenTable[80]);
            } else {
                container.addWarning(CommonUtils.formatString(TokenTable.tokenTable[326],
                        new Object[] { message == null ? "" : message }));
            }
        } else if (pending != null && content == null) {
            container.addInfo(TokenTable.tokenTable[662]);
        } else if (CommonUtils.isEmptyVector(content)) {
            container.addInfo(TokenTable.tokenTable[539]);
        } else if (id == 1) {
            for (int i = 0; i < content.size(); i++) {
                addSection((Object[]) content.elementAt(i), 0, PREVIEW);
            }
        } else if (id == 2) {
            Object[] page = (Object[]) arg;
            addSection((Object[]) content.elementAt(0), ((Long) page[2]).longValue(), -1);
        } else if (id == 5) {
            addDetails(content);
        } else {
            addElements(content);
        }
        container.relayout();
    }

    /**
     * @return the params of the sub-item that the widget list's Open opens (CarouselScreen.accepts: the first
     *         whose flags have bit 2 set), or null
     */
    private Vector openParams() {
        MenuItem item = WidgetManager.getInstance().getWidget(key);
        Object[] items = item != null ? item.toArray() : new Object[0];
        for (int i = 0; i < items.length; i++) {
            Object[] data = (Object[]) items[i];
            // Flags are an Integer at [1]; the params sit at [5] of the frame at [3].
            if ((((Integer) data[1]).intValue() & 2) == 2 && data[3] instanceof Object[]) {
                return (Vector) ((Object[]) data[3])[5];
            }
        }
        return null;
    }

    /**
     * Adds a section of results: its title and count, its entries, and the links to the
     * other pages of the section.
     *
     * @param section the section ([0] name, [1] filter, [2] Long count, [5] entries)
     * @param start the number of its first entry (1 on a page of its own), or 0 on the results page
     * @param limit the number of entries shown, or -1 for all it holds
     */
    private void addSection(Object[] section, long start, int limit) {
        String name = (String) section[0];
        // A missing count counts as 0.
        long count = section[2] == null ? 0 : ((Long) section[2]).longValue();
        Object[] entries = (Object[]) section[5];
        int n = entries == null ? 0 : entries.length;
        // A limit of -1 shows every entry held.
        if (limit >= 0 && n > limit) {
            n = limit;
        }
        String title = section[1] != null ? (String) section[1] : name;
        if (start == 0) {
            container.addLabel(title + " (" + count + ")");
        } else {
            // E.g. start 11, 10 entries, count 42 gives "title 11-20 / 42".
            container.addLabel(title + " " + start + "-" + (start + n - 1) + " / " + count);
        }
        for (int i = 0; i < n; i++) {
            addEntry(entries[i]);
        }
        // With chunk 10, start 11 and count 42, the links are "< 1-10" (start 1) and "21-30 >"
        // (start 21). From start 41, 51 > 42, so no next link.
        int chunk = PageTagParser.getInstance(true).getCount(name) == 1 ? 9 : CacheConfig.chunkSize;
        if (start == 0) {
            if (count > n) {
                // The results page links to the section's own page from entry 1 when the section
                // holds more than it shows.
                link(TokenTable.tokenTable[104] + ": " + title).userObject =
                        new Object[] { name, section[1], new Long(1) };
            }
        } else {
            if (start > 1) {
                link("< " + (start - chunk) + "-" + (start - 1)).userObject =
                        new Object[] { name, section[1], new Long(Math.max(1, start - chunk)) };
            }
            if (start + chunk <= count) {
                link((start + chunk) + "-" + Math.min(count, start + 2 * chunk - 1) + " >").userObject =
                        new Object[] { name, section[1], new Long(start + chunk) };
            }
        }
        container.addChild(new SeparatorWidget());
    }

    /**
     * Adds an entry of a section: its title as a link to what the entry links to, and its
     * summary; a plain entry (a string) as text.
     */
    private void addEntry(Object o) {
        if (!(o instanceof Object[])) {
            if (o instanceof String) {
                container.addInfo((String) o);
            }
            return;
        }
        Object[] entry = (Object[]) o;
        Object[] result = entry.length > 4 ? (Object[]) entry[4] : null;
        // The link is the result's [7]; failing that, the first link element (type 4) of the
        // entry's content.
        Object[] link = result != null ? (Object[]) result[7] : null;
        Vector content = entry.length > 5 ? (Vector) entry[5] : null;
        for (int i = 0; link == null && content != null && i < content.size(); i++) {
            Object[] element = (Object[]) content.elementAt(i);
            if (((Integer) element[0]).intValue() == 4) {
                link = element;
            }
        }
        String title = result != null ? (String) result[0] : null;
        if (title == null && link != null) {
            title = PageTagParser.findPair("label", (Vector) link[6]);
        }
        if (title != null) {
            link(title).userObject = link;
        }
        if (result != null && result[4] != null) {
            container.addInfo((String) result[4]);
        }
    }

    /**
     * Adds content elements: texts (1), blocks (3) with the link they follow, links (4),
     * groups (Vectors); headings (texts of category 0x10000000) as labels.
     */
    private void addElements(Vector elements) {
        for (int i = 0; i < elements.size(); i++) {
            Object o = elements.elementAt(i);
            if (o instanceof Vector) {
                addElements((Vector) o);
                continue;
            }
            Object[] element = (Object[]) o;
            int type = ((Integer) element[0]).intValue();
            if (type == 1) {
                // The top four bits mark the category; only the first heading is kept as the page
                // heading.
                if ((((Integer) element[3]).intValue() & 0xf0000000) == 0x10000000) {
                    heading = heading == null ? (String) element[6] : heading;
                    container.addLabel((String) element[6]);
                } else {
                    container.addInfo((String) element[6]);
                }
            } else if (type == 3) {
                Object[] link = (Object[]) element[4];
                String title = textOf((Vector) element[6]);
                if (title == null && link != null) {
                    title = PageTagParser.findPair("label", (Vector) link[6]);
                }
                if (title != null) {
                    link(title).userObject = link;
                }
                String text = textOf((Vector) element[7]);
                if (text != null) {
                    container.addInfo(text);
                }
                // A block's nested elements follow its link and text.
                addElements((Vector) element[5]);
            } else if (type == 4) {
                String label = PageTagParser.findPair("label", (Vector) element[6]);
                if (label != null) {
                    link(label).userObject = element;
                }
            } else if (type == 18) {
                // a place: the directions to it
                link(element[1] + (element[13] != null ? "\n" + element[13] : "")).userObject = element;
            }
        }
    }

    /**
     * @return the texts (type 1) of a group of block items, one per line, or null
     */
    private static String textOf(Vector items) {
        StringBuffer b = new StringBuffer();
        for (int i = 0; items != null && i < items.size(); i++) {
            Object o = items.elementAt(i);
            if (o instanceof Vector) {
                o = textOf((Vector) o);
                if (o != null) {
                    // Nested groups without text are skipped, and an all-empty group gives null.
                    b.append(b.length() > 0 ? "\n" : "").append(o);
                }
            } else if (((Integer) ((Object[]) o)[0]).intValue() == 1) {
                b.append(b.length() > 0 ? "\n" : "").append(((Object[]) o)[6]);
            }
        }
        return b.length() > 0 ? b.toString() : null;
    }

    /**
     * Adds the details of a result: the name/value pairs of its link.
     */
    private void addDetails(Vector pairs) {
        container.addLabel(PageTagParser.findPair("label", pairs));
        for (int i = 0; i < pairs.size(); i++) {
            String[] pair = (String[]) pairs.elementAt(i);
            if (!"label".equals(pair[0]) && pair[1] != null) {
                container.addInfo(pair[1]);
            }
        }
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
        // A CycleItem is left to super. An Integer at [0] marks a content element to follow; any
        // other array is a section page {name, filter, Long start} for frame 2.
        if (c == container && item != null && item.userObject instanceof Object[] && !(item instanceof CycleItem)) {
            Object[] target = (Object[]) item.userObject;
            if (target[0] instanceof Integer) {
                follow(target);
            } else {
                pushPageWith(makeFrame(key, 2, 0), -1, target);
            }
            return true;
        }
        return super.accepts(c, item);
    }

    public void commandAction(Command c, Displayable d) {
        if (matchesCommand(c, 43)) {
            popAll();
        } else {
            super.commandAction(c, d);
        }
    }

    /**
     * Follows a link: its action code ([3]) with its name/value pairs ([6]).
     */
    private void follow(Object[] link) {
        if (((Integer) link[0]).intValue() == 18) {
            // A place opens the directions page of ygo-local (frame 25) with the element and its
            // name.
            pushPageWith(makeFrame("ygo-local", 25, 0), -1, new Object[] { link, link[1], null, null, null });
            return;
        }
        int action = ((Integer) link[3]).intValue();
        Vector pairs = (Vector) link[6];
        String label = PageTagParser.findPair("label", pairs);
        switch (action) {
            case 2116: // view_finance
            case 2122: // view_news
            case 2123: // view_sports
            case 2124: { // view_entertainment
                String feed = PageTagParser.findPair("feed", pairs);
                String id = PageTagParser.findPair("id", pairs);
                String widget = NewsManager.widgetOf(feed);
                // With an id the item opens, with a section that section opens, and otherwise the
                // widget's front page opens.
                if (id != null) {
                    pushPageWith(makeFrame(widget, 2, 0), -1, new Object[] { id, label, null, null, null, feed,
                            PageTagParser.findPair("section", pairs), null });
                } else if (PageTagParser.findPair("section", pairs) != null) {
                    pushPageWith(makeFrame(widget, 1, 0), -1, PageTagParser.findPair("section", pairs));
                } else {
                    pushPage(makeFrame(widget, 0, 0), -1);
                }
                break;
            }
            case 2125: // view_weather
            case 2136: // view_forecast
                pushPage(makeFrame("ygo-weather", 0, 0), -1);
                break;
            case 2118: { // view_local
                String query = PageTagParser.findPair("query", pairs);
                if (query == null) {
                    pushPage(makeFrame("ygo-local", 0, 0), -1);
                } else {
                    // The same 8-slot layout as the search context: [0] query, [1] type, [3]
                    // location when known, [6] label.
                    Object[] ctx = new Object[8];
                    ctx[0] = query;
                    ctx[1] = "local";
                    if (AccountManager.hasLocation()) {
                        ctx[3] = AccountManager.copyLocation();
                    }
                    ctx[6] = label;
                    pushPageWith(makeFrame("ygo-local", 3, 0), -1, ctx);
                }
                break;
            }
            case 2134: { // search_content
                Object[] ctx = new Object[8];
                ctx[0] = PageTagParser.findPair("query", pairs);
                ctx[1] = "";
                pushPageWith(makeFrame(key, 1, 0), -1, ctx);
                break;
            }
            case 2132: // getpreferences
                pushPageWith(makeFrame(key, 3, 0), -1, pairs);
                break;
            case 2141: // widget_subscribe
            case 2142: { // widget_unsubscribe
                Vector params = new Vector();
                for (int i = 0; i < pairs.size(); i++) {
                    String[] pair = (String[]) pairs.elementAt(i);
                    // The label is not sent, and the id goes separately as submitAction's id.
                    if (!"label".equals(pair[0]) && !"id".equals(pair[0])) {
                        params.addElement(pair);
                    }
                }
                TreeNode node = TreeNode.createNodeWithCallback(0, this);
                // Set so onLoaded takes this answer; until it comes, fill shows the waiting notice
                // and asks for nothing else.
                pending = node;
                requestId = node.packedId;
                PageTagParser.getInstance(true).submitAction(node, PageTagParser.findPair("id", pairs), params);
                YGo.updateContent();
                break;
            }
            case 2149: // snippet
                pushPageWith(makeFrame(key, 5, 0), -1, pairs);
                break;
            default:
                break;
        }
    }

    public void onLoaded(TreeNode node, int statusCode, String url) {
        // Answers to any other request, including those of an earlier visit, are ignored.
        if (node.packedId != requestId) {
            return;
        }
        pending = null;
        // A successful action drops the cached routes and clears answered, so the next fill asks
        // again.
        if (node.mode == 7 && statusCode == 0) {
            // an action was taken: the page asks again for what it changed
            PageTagParser.getInstance(true).clearRoutes();
            answered = false;
        } else {
            // Any other answer stops further requests for this visit; a non-zero status replaces
            // the content with a message.
            answered = true;
            status = statusCode;
            message = url;
        }
        // the page is built again from what search2 now holds
        if (isCurrent()) {
            YGo.updateContent();
        }
    }
}
