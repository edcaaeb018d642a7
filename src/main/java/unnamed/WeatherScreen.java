package unnamed;

/**
 * The "ygo-weather" screen over WeatherProvider: frame 0 lists today's forecast of each
 * saved city, frame 50 (the carousel card items, arg = city id) the days of one city.
 * Plain for now: city search, adding, removing and the unit switch belong to the weather
 * job (issue 13).
 */
public final class WeatherScreen extends BaseScreen implements LoadListener {
    // set by WeatherProvider when the city list came from a signed-in session
    public static boolean loggedIn = false;

    private String city;
    private ScrollContainer container;
    private TreeNode pending;
    private boolean answered;
    private int status;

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
        return TokenTable.tokenTable[360];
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
        if (arg instanceof String) {
            city = (String) arg;
        }
        pending = null;
        answered = false;
        status = 0;
    }

    public UiComponent create(Object[] frame, Object arg) {
        if (arg instanceof String) {
            city = (String) arg;
        }
        if (container == null) {
            container = containerFor(this);
        }
        fill(frameIdOf(frame));
        return container;
    }

    private void fill(int id) {
        WeatherProvider provider = WeatherProvider.getInstance(true);
        Object[] forecasts = null;
        TreeNode node = null;
        if (pending == null && !answered) {
            node = TreeNode.createNodeWithCallback(0, this);
        }
        if (id == 50 && city != null) {
            forecasts = provider.getForecastByCity(node != null ? node : TreeNode.createRootNode(), city);
        } else {
            String[] cities = provider.getCities();
            String[] days = new String[cities.length];
            for (int i = 0; i < days.length; i++) {
                days[i] = "0";
            }
            forecasts = provider.getForecasts(node, cities, days);
        }
        // a manager that sent the node on its way has named itself its handler
        if (node != null && node.style != null) {
            pending = node;
        }
        container.removeAllElements();
        if (status != 0) {
            container.addWarning(TokenTable.tokenTable[80]);
        } else if (forecasts == null || forecasts.length == 0) {
            container.addInfo(TokenTable.tokenTable[pending != null ? 662 : 539]);
        } else {
            for (int i = 0; i < forecasts.length; i++) {
                if (forecasts[i] instanceof Object[]) {
                    addForecast((Object[]) forecasts[i]);
                }
            }
        }
        container.relayout();
    }

    /**
     * Adds one forecast record (17 slots: [0] day, [1] city name, [3] condition,
     * [4]/[5] temperatures, the others details).
     */
    private void addForecast(Object[] forecast) {
        if (forecast.length < 6) {
            return;
        }
        String head = forecast[1] != null ? String.valueOf(forecast[1]) : (String) forecast[0];
        if (head != null) {
            container.addLabel(head);
        }
        StringBuffer line = new StringBuffer();
        for (int i = 0; i < 6; i++) {
            if (i == 1 || i == 2 || forecast[i] == null || (i == 0 && head == forecast[0])) {
                continue;
            }
            if (line.length() > 0) {
                line.append(' ');
            }
            line.append(forecast[i]);
        }
        if (line.length() > 0) {
            container.addInfo(line.toString());
        }
        container.addChild(new SeparatorWidget());
    }

    public void onLoaded(TreeNode node, int statusCode, String url) {
        if (node != pending) {
            return;
        }
        pending = null;
        answered = true;
        status = statusCode;
        if (container != null) {
            fill(frameId);
            container.invalidate();
            GameCanvas.getInstance().requestPaint(container);
        }
    }
}
