package unnamed;

import java.util.Vector;

/**
 * The screen of search2 content (the PageTagParser manager): the front page
 * ("ygo-frontpage" frames 0/12, the favourites sections of mode 5), search results
 * (frame 1, the query context that YGo.sendInputText passes) and the pages of the
 * "gallery" and server widgets. Plain for now: each section shows its title and the
 * labels of its entries; paging, links and forms belong to the search job (issue 9).
 */
public final class ContentScreen extends InteractiveScreen implements LoadListener {
    private final String key;
    // query context of the results page (YGo's 8 slots, [0] the query)
    private Object[] context;
    // query of the results shown: YGo reuses one context array, so a new query shows only here
    private String shownQuery;
    private ScrollContainer container;
    private TreeNode pending;
    // set once search2 has answered: the page then shows what it holds, without asking again
    private boolean answered;
    private int status;
    private String message;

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
            String name = PageTagParser.getInstance(true).getDisplayName();
            if (name.length() > 0) {
                return name;
            }
            return (String) context[0];
        }
        if ("ygo-frontpage".equals(key)) {
            return TokenTable.tokenTable[1246];
        }
        return key;
    }

    public String getSubtitle() {
        return context == null ? null : (String) context[1];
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
        if (frameIdOf(toFrame) == 1 && arg instanceof Object[]) {
            context = (Object[]) arg;
        }
        // a new visit: forget the request of the one before
        pending = null;
        answered = false;
        status = 0;
        message = null;
    }

    public UiComponent create(Object[] frame, Object arg) {
        if (frameIdOf(frame) == 1 && arg instanceof Object[]) {
            context = (Object[]) arg;
        }
        if (container == null) {
            container = containerFor(this);
        }
        fill(frameIdOf(frame));
        return container;
    }

    /**
     * Rebuilds the page from what search2 holds, asking it for what it lacks.
     */
    private void fill(int id) {
        PageTagParser parser = PageTagParser.getInstance(true);
        Vector sections = null;
        if (pending == null && status == 0) {
            // a fixed node is never queued, so an answered page only reads the cache
            TreeNode node = answered ? TreeNode.createRootNode() : TreeNode.createNodeWithCallback(0, this);
            BaseManager.initQueue();
            if (id == 1) {
                if (context != null) {
                    if (!parser.isSameParams(context) || !CommonUtils.equalObjects(shownQuery, context[0])) {
                        parser.replaceParams(context);
                        shownQuery = (String) context[0];
                    }
                    sections = parser.getPendingResults(node);
                }
            } else {
                sections = parser.getFavorites(node);
            }
            if (BaseManager.dequeueAll() != null) {
                pending = node;
            }
        }
        container.removeAllElements();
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
        } else if (pending != null) {
            container.addInfo(TokenTable.tokenTable[662]);
        } else if (CommonUtils.isEmptyVector(sections)) {
            container.addInfo(TokenTable.tokenTable[539]);
        } else {
            for (int i = 0; i < sections.size(); i++) {
                addSection(sections.elementAt(i));
            }
        }
        container.relayout();
    }

    private void addSection(Object o) {
        if (!(o instanceof Object[])) {
            String label = labelOf(o);
            if (label != null) {
                container.addLabel(label);
            }
            return;
        }
        Object[] section = (Object[]) o;
        String title = section.length > 1 && section[1] instanceof String ? (String) section[1] : labelOf(section);
        if (title != null) {
            container.addLabel(title);
        }
        Object items = section.length > 5 ? section[5] : null;
        if (items instanceof Object[]) {
            Object[] entries = (Object[]) items;
            for (int i = 0; i < entries.length; i++) {
                String label = labelOf(entries[i]);
                if (label != null) {
                    container.addLink(label, TextRenderer.getColor(0));
                }
            }
        } else if (items instanceof Vector) {
            Vector entries = (Vector) items;
            for (int i = 0; i < entries.size(); i++) {
                String label = labelOf(entries.elementAt(i));
                if (label != null) {
                    container.addLink(label, TextRenderer.getColor(0));
                }
            }
        }
        container.addChild(new SeparatorWidget());
    }

    /**
     * @return the text of an entry: a string itself, or the first non-empty string of a record
     */
    private static String labelOf(Object o) {
        if (o instanceof String) {
            return ((String) o).length() > 0 ? (String) o : null;
        }
        if (o instanceof Object[]) {
            Object[] record = (Object[]) o;
            for (int i = 0; i < record.length; i++) {
                if (record[i] instanceof String && ((String) record[i]).length() > 0) {
                    return (String) record[i];
                }
            }
        }
        return null;
    }

    public void onLoaded(TreeNode node, int statusCode, String url) {
        if (node != pending) {
            return;
        }
        pending = null;
        answered = true;
        status = statusCode;
        message = url;
        if (container != null) {
            fill(frameId);
            container.invalidate();
            GameCanvas.getInstance().requestPaint(container);
        }
    }
}
