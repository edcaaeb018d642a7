package unnamed;

import com.yahoo.go.app.YGo;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

/**
 * The "ygo-weather" screen over WeatherProvider. Frames: 0 the saved cities, each with its
 * conditions now (the carousel card's "Weather"/"Open" items); 50 one city (the card's city
 * items, arg = city id): now and the coming days; 51 city search, where a city found is added
 * (at most 10). The menu removes the city shown, switches the unit (°F/°C, which is the
 * application's metric setting, YGo.setTabsEnabled) and refreshes.
 */
public final class WeatherScreen extends BaseScreen implements LoadListener {
    // set by WeatherProvider when the city list came from a signed-in session
    public static boolean loggedIn = false;

    /** The most cities WeatherProvider keeps. */
    private static final int MAX_CITIES = 10;

    private String city;
    private String cityName;
    private ScrollContainer container;
    private TreeNode pending;
    private boolean answered;
    private int status;
    /** A line shown above the page (the outcome of an add or remove), and whether it is a warning. */
    private String notice;
    private boolean warning;

    /** City search: the text, the field and button, and the cities found ({id, city, state, country}). */
    private String query;
    private TextInputField searchField;
    private SelectionItem searchItem;
    private Object[] found;
    /** The city being added ({id, city, ...}) or removed (id) while its request runs. */
    private Object[] adding;
    private String removing;

    private Command addCommand;
    private Command removeCommand;
    private Command unitCommand;
    private Command refreshCommand;

    public String getKey() {
        return "ygo-weather";
    }

    public String getPath() {
        return TraceLog.startCode(14);
    }

    public String getState() {
        return TraceLog.endCode(14);
    }

    public String getHeader() {
        return null;
    }

    public String getTitle() {
        if (this.frameId == 50 && cityName != null) {
            return cityName;
        }
        if (this.frameId == 51) {
            return "Add City";
        }
        return TokenTable.tokenTable[360];
    }

    /**
     * @return the type of search the search box runs from this page: a general search ("")
     */
    public String getSubtitle() {
        return "";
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
        if (this.frameId == 250) {
            // leaving the screen
            return;
        }
        if (arg instanceof String && !arg.equals(city)) {
            city = (String) arg;
            cityName = null;
        }
        if (this.frameId != 51) {
            found = null;
            query = null;
        }
        // a request still running keeps its page waiting; else the page asks anew
        if (pending == null) {
            answered = false;
            status = 0;
        }
        if (showHints != 1) {
            // not back from a page of this screen
            notice = null;
        }
        WeatherProvider.getInstance(true).resetRetries();
    }

    public UiComponent create(Object[] frame, Object arg) {
        if (arg instanceof String && frameIdOf(frame) == 50) {
            city = (String) arg;
        }
        container = pageFor(this);
        fill(frameIdOf(frame));
        return container;
    }

    private void fill(int id) {
        container.removeAllElements();
        if (AppConfig.ShowDisplayAds) {
            container.addChild(AdService.getInstance().getAd(getKey()));
        }
        if (notice != null) {
            if (warning) {
                container.addWarning(notice);
            } else {
                container.addInfo(notice);
            }
        }
        if (id == 51) {
            fillSearch();
        } else if (id == 50 && city != null) {
            fillCity();
        } else {
            fillCities();
        }
        container.relayout();
        // the unit command is named after the other unit: the options menu is built again with it
        GameCanvas.getInstance().markMenuDirty();
    }

    /** A node for a new request, or null while one runs or after the answer came. */
    private TreeNode newNode() {
        return pending == null && !answered ? TreeNode.createNodeWithCallback(0, this) : null;
    }

    /** Keeps the node as the request in flight if a manager sent it on its way. */
    private void sent(TreeNode node) {
        if (node != null && node.style != null) {
            pending = node;
        }
    }

    private void fillCities() {
        WeatherProvider provider = WeatherProvider.getInstance(true);
        String[] cities = provider.getCities();
        String[] days = new String[cities.length];
        for (int i = 0; i < days.length; i++) {
            days[i] = "0";
        }
        TreeNode node = newNode();
        // [0] the time of the data, then today's record of each city
        Object[] forecasts = provider.getForecasts(node, cities, days, true);
        sent(node);
        if (!statusLine(forecasts.length > 1)) {
            for (int i = 1; i < forecasts.length; i++) {
                Object[] f = (Object[]) forecasts[i];
                RichText item = new RichText(f[1] + "\n" + join(f[3], f[12]), null, 2, -1, 1);
                container.addChild(item);
                item.userObject = f[10];
            }
            container.addInfo(WeatherProvider.formatTime(forecasts));
        }
        container.setCommands(new Command[] {addCommand(), unitCommand(), refreshCommand(), commandForCode(43)});
    }

    private void fillCity() {
        WeatherProvider provider = WeatherProvider.getInstance(true);
        TreeNode node = newNode();
        Object[] forecasts = provider.getForecastByCity(node != null ? node : TreeNode.createRootNode(), city);
        sent(node);
        if (!statusLine(forecasts != null && forecasts.length > 0)) {
            boolean first = true;
            for (int i = 0; i < forecasts.length; i++) {
                Object[] f = (Object[]) forecasts[i];
                if (f[0] == null) {
                    // now: condition, temperature, feels like
                    container.addLabel(join(f[3], f[12]));
                    if (!isEmpty(f[14])) {
                        container.addInfo("Feels like " + f[14]);
                    }
                    continue;
                }
                cityName = (String) f[1];
                String day = (String) f[0];
                container.addLabel(isEmpty(day) ? "Today" : day);
                container.addInfo(join(f[3], join(f[4], f[5])));
                if (first) {
                    first = false;
                    container.addInfo(join(isEmpty(f[6]) ? null : "Humidity " + f[6], isEmpty(f[7]) ? null : "Pressure " + f[7]));
                    container.addInfo(join(isEmpty(f[8]) ? null : "Sunrise " + f[8], isEmpty(f[9]) ? null : "Sunset " + f[9]));
                }
            }
        }
        container.setCommands(new Command[] {removeCommand(), unitCommand(), refreshCommand(), commandForCode(43)});
    }

    private void fillSearch() {
        container.setCommands(new Command[] {commandForCode(43)});
        searchField = new TextInputField(64, TokenTable.tokenTable[1102], query != null ? query : "", 0);
        container.addChild(searchField);
        searchItem = new SelectionItem(TokenTable.tokenTable[395], 1);
        container.addChild(searchItem);
        if (query == null) {
            return;
        }
        if (found == null && pending == null && !answered) {
            search(query);
        }
        if (pending != null) {
            container.addInfo(TokenTable.tokenTable[1376]);
        } else if (status != 0) {
            container.addWarning(TokenTable.tokenTable[80]);
        } else if (found == null || found.length == 0) {
            container.addInfo(TokenTable.tokenTable[539]);
        } else {
            for (int i = 0; i < found.length; i++) {
                Object[] c = (Object[]) found[i];
                RichText item = new RichText(c[1] + (isEmpty(c[2]) ? "" : ", " + c[2]) + (isEmpty(c[3]) ? "" : ", " + c[3]), null, 2, -1, 1);
                container.addChild(item);
                item.userObject = c;
            }
        }
    }

    /**
     * Adds the loading or error line when there is nothing to show.
     * @return true when the page holds only that line
     */
    private boolean statusLine(boolean hasData) {
        if (pending != null && !hasData) {
            container.addInfo(TokenTable.tokenTable[662]);
            return true;
        }
        if (!hasData) {
            container.addWarning(TokenTable.tokenTable[status != 0 ? 80 : 539]);
            return true;
        }
        return false;
    }

    /** Asks WeatherProvider for the cities matching the text. */
    private void search(String text) {
        query = text;
        found = null;
        status = 0;
        answered = false;
        TreeNode node = TreeNode.createNodeWithCallback(0, this);
        BaseManager.initQueue();
        Object[] cached = WeatherProvider.getInstance(true).getCurrentWeather(node, text);
        BaseManager.dequeueAll();
        if (node.style != null) {
            pending = node;
        } else {
            found = cached;
            answered = true;
        }
    }

    public boolean accepts(ScrollContainer list, UiComponent item) {
        if (item != null && item == searchItem && searchField != null) {
            String text = searchField.getText().trim();
            if (text.length() > 0 && pending == null) {
                notice = null;
                search(text);
                fill(this.frameId);
                refresh();
            }
            return true;
        }
        if (item != null && item.userObject instanceof String && pending == null) {
            pushPageWith(makeFrame("ygo-weather", 50, 0), -1, item.userObject);
            return true;
        }
        if (item != null && item.userObject instanceof Object[] && !(item instanceof CycleItem) && pending == null) {
            add((Object[]) item.userObject);
            return true;
        }
        return super.accepts(list, item);
    }

    /** Adds a city found ({id, city, ...}); the list holds at most 10. */
    private void add(Object[] found) {
        TreeNode node = TreeNode.createNodeWithCallback(0, this);
        byte rc = WeatherProvider.getInstance(true).addCity(node, (String) found[0]);
        if (rc == -2) {
            show(found[1] + " is already in your list.", true);
        } else if (rc == -4) {
            show("You can have up to " + MAX_CITIES + " cities. Remove one to add another.", true);
        } else if (node.style != null) {
            pending = node;
            adding = found;
            container.removeAllElements();
            container.addInfo(TokenTable.tokenTable[662]);
            container.relayout();
            refresh();
        }
    }

    /** Removes the city shown; the last city stays. */
    private void remove() {
        if (city == null) {
            return;
        }
        TreeNode node = TreeNode.createNodeWithCallback(0, this);
        byte rc = WeatherProvider.getInstance(true).removeCity(node, city);
        if (rc == -3) {
            show("You need at least one city.", true);
        } else if (rc == -1) {
            popAll();
        } else if (node.style != null) {
            pending = node;
            removing = city;
        }
    }

    /**
     * Switches °F/°C: the unit is the application's metric setting; the forecasts are then
     * asked again in the other unit.
     */
    private void switchUnit() {
        YGo.instance.setTabsEnabled(!YGo.instance.tabsEnabled, true);
        // the unit is the user's now: the account's stored unit is not to be loaded over it
        WeatherProvider.getInstance(true).loaded = true;
        update();
    }

    /** Asks for the forecasts of the page again. */
    private void update() {
        WeatherProvider provider = WeatherProvider.getInstance(true);
        provider.resetRetries();
        pending = null;
        answered = false;
        status = 0;
        notice = null;
        TreeNode node = TreeNode.createNodeWithCallback(0, this);
        // drops the city page's forecasts too, which may be in the other unit
        provider.reset();
        if (this.frameId == 50) {
            provider.getForecastByCity(node, city);
        } else {
            provider.updateIfNeeded(node);
        }
        sent(node);
        fill(this.frameId);
        refresh();
    }

    public void commandAction(Command c, Displayable d) {
        if (c == addCommand) {
            pushPage(makeFrame("ygo-weather", 51, 0), -1);
        } else if (c == removeCommand) {
            remove();
        } else if (c == unitCommand) {
            switchUnit();
        } else if (c == refreshCommand) {
            update();
        } else if (matchesCommand(c, 43)) {
            popAll();
        } else if (!YGo.instance.handleCommand(c)) {
            super.commandAction(c, d);
        }
    }

    private Command addCommand() {
        if (addCommand == null) {
            addCommand = new GlyphCommand("Add City", Command.SCREEN, 1, -1);
        }
        return addCommand;
    }

    private Command removeCommand() {
        if (removeCommand == null) {
            removeCommand = new GlyphCommand(TokenTable.tokenTable[759], Command.SCREEN, 2, -1);
        }
        return removeCommand;
    }

    /** The command naming the other unit: "°C" while in °F and back. */
    private Command unitCommand() {
        String other = CommonUtils.formatString(TokenTable.tokenTable[1368], new Object[] {"", YGo.instance.tabsEnabled ? "F" : "C"});
        if (unitCommand == null || !other.equals(unitCommand.getLabel())) {
            unitCommand = new GlyphCommand(other, Command.SCREEN, 3, -1);
        }
        return unitCommand;
    }

    private Command refreshCommand() {
        if (refreshCommand == null) {
            refreshCommand = new GlyphCommand("Refresh", Command.SCREEN, 4, -1);
        }
        return refreshCommand;
    }

    private void show(String text, boolean isWarning) {
        notice = text;
        warning = isWarning;
        if (container != null) {
            fill(this.frameId);
            refresh();
        }
    }

    private void refresh() {
        if (container != null) {
            container.invalidate();
            GameCanvas.getInstance().requestPaint(container);
        }
    }

    public void onLoaded(TreeNode node, int statusCode, String url) {
        if (node != pending) {
            return;
        }
        pending = null;
        answered = true;
        status = statusCode;
        if (adding != null) {
            Object[] city = adding;
            adding = null;
            answered = false;
            status = 0;
            if (statusCode == 0) {
                notice = CommonUtils.formatString(TokenTable.tokenTable[510], new Object[] {city[1]});
                warning = false;
                found = null;
                query = null;
                // back to the cities, which now show the one added
                if (this.frameId == 51) {
                    popAll();
                    return;
                }
            } else {
                notice = CommonUtils.formatString(TokenTable.tokenTable[511], new Object[] {city[1]});
                warning = true;
                answered = true;
            }
        } else if (removing != null) {
            String name = cityName != null ? cityName : removing;
            removing = null;
            answered = false;
            status = 0;
            if (statusCode == 0) {
                notice = null;
                if (this.frameId == 50) {
                    popAll();
                    return;
                }
            } else {
                notice = CommonUtils.formatString(TokenTable.tokenTable[513], new Object[] {name});
                warning = true;
            }
        } else if (this.frameId == 51 && statusCode == 0) {
            found = WeatherProvider.getInstance(true).getCurrentWeather(TreeNode.createRootNode(), query);
        }
        if (container != null) {
            fill(this.frameId);
            refresh();
        }
    }

    private static boolean isEmpty(Object o) {
        return o == null || "".equals(o);
    }

    /** The non-empty of two parts, with a space between. */
    private static String join(Object a, Object b) {
        if (isEmpty(a)) {
            return isEmpty(b) ? "" : String.valueOf(b);
        }
        return isEmpty(b) ? String.valueOf(a) : a + " " + b;
    }
}
