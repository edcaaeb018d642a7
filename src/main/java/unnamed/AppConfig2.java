package unnamed;

import com.yahoo.go.app.YGo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * The "config" provider (AppCfgMgr): first-run configuration (request 1975, mode 0) and the
 * resource download (request 1982, mode 1).
 *
 * It stores the records that {@link AppConfig} (device configuration) and {@link ResourceConfig}
 * (display metrics and theme) parse, the start-up parameters (splash colours, storage parameters),
 * the server-driven sections (1 account, 2 local, 3 weather, 4 keys), the extension UI strings and
 * the downloaded skin/font resources.
 *
 * The wire format of the config documents is not known from the client; the one used here
 * (tags on page 30 = 7680+n, attributes on page 6 = 1536+n) is this client's own:
 * <pre>
 * request:  &lt;7680 a1537=state a1541=version a1536=#mode&gt;
 *             {7681 width, 7682 height, 7683 locale, 7684 country, 7685 language, 7686 carrier,
 *              7687 install source, 7688 jad unique id, 7689 config id, 7690 app version}
 * reply:    7692 a1542=name  text     data record: config, display, display_l, theme, theme_l, params
 *           7693             text     config id
 *           7694 a1544=1|2 a1545=url  upgrade prompt (1 optional, 2 mandatory)
 *           7695 a1546=n     section n: list of 7696 records
 *           7696             record: fields 7697 string, 7698 boolean ("1"/"true"), 7699 list,
 *                            7700 nested record; a1547 = index of the field in its record
 *           7702             text     "1" when the welcome page must be shown
 *           7703             OPAQUE   extension UI strings (TokenTable.loadExtension)
 *           7701 a1542=name  OPAQUE   resource file (mode 1), e.g. logo.png, 1000.off, YGoFontSmall.csv
 * </pre>
 * Page 0 elements 1 (alert flags) and 6 (error) are handled anywhere, as in every provider.
 */
public final class AppConfig2 extends BaseManager implements LoadListener {
    /** Storage keys of the records AppConfig and ResourceConfig parse. */
    public static final String CONFIG = "AppCfg.config";
    public static final String DISPLAY_DATA_KEY = "AppCfg.display";
    public static final String DISPLAY_DATA_LANDSCAPE_KEY = "AppCfg.display_l";
    public static final String THEME_DATA_KEY = "AppCfg.theme";
    public static final String THEME_DATA_LANDSCAPE_KEY = "AppCfg.theme_l";
    /** Downloaded skin resources: images under prefix+name (no extension), frame tables under prefix+name+recordSuffix. */
    public static final String recordPrefix = "AppCfg.res.";
    public static final String recordSuffix = ".off";
    /** Downloaded fonts: bitmaps under StoragePrefix+name, metrics under StoragePrefix+name+MetricsSuffix. */
    public static final String StoragePrefix = "AppCfg.font.";
    public static final String MetricsSuffix = ".csv";

    private static final String PARAMS_KEY = "AppCfg.params";
    private static final String CONFIG_ID_KEY = "AppCfg.id";
    private static final String PROMPT_KEY = "AppCfg.prompt";
    private static final String WELCOME_KEY = "AppCfg.welcome";
    private static final String STRINGS_KEY = "AppCfg.strings";
    private static final String SECTION_KEY = "AppCfg.section";
    private static final String UPDATED_KEY = "AppCfg.updated";

    /** Names of the start-up parameters (records of the "params" data, or of /DeviceParams.dat). */
    private static final String[] paramKeys = {
        "Version", "Carrier", "SplashBackgroundStart", "SplashBackgroundEnd", "SplashLogo",
        "SplashText", "ProgressBarBack", "ProgressBarBorder", "ProgressBarText", "ProgressEnd",
        "ProgressStart", "ProgressDuration", "ProgressThickness", "ProgressHeight", "ConfigRefresh",
        "RMS_MemRecordCache", "RMS_UseStorageSize", "RMS_UseStorages", "RMS_UseMaxStorages", "UseFIC",
        "RMS_UseMaxFiles", "RMS_ReopenStorageAfterCreation", "RMS_DontUseListRecordStores",
        "RMS_DeleteOldStoragesAfterwards", "RMS_CleanUpOverhead"
    };
    /** Values used when neither the stored nor the bundled parameters name one (storage defaults). */
    private static final String[] paramDefaults = {
        null, null, null, null, null, null, null, null, null, null, null, null, null, null, "86400",
        "20", "128", "2", "8", "0", "64", "0", "0", "0", "0"
    };

    private static final Object lock = new Object();
    private static String[] params;
    private static boolean updateRequested;

    public boolean expired;

    private final String width;
    private final String height;
    private final String locale;
    private final String country;
    private final String language;
    private final String carrier;
    private final String installSource;
    private final String jadUniqueId;

    private int promptMode;
    private String promptUrl;
    private boolean welcome;

    public AppConfig2(int w, int h, String locale, String country, String language, String carrier, String installSrc, String jadUid) {
        super("config", "1.0.0");
        this.width = Integer.toString(w);
        this.height = Integer.toString(h);
        this.locale = locale;
        this.country = country;
        this.language = language;
        this.carrier = carrier;
        this.installSource = installSrc;
        this.jadUniqueId = jadUid;
        initHandler(this);
        YGo.addListener(this);
        restore();
    }

    /**
     * Reads the stored prompt, welcome flag and extension strings.
     */
    private void restore() {
        try {
            Object[] prompt = (Object[]) Storage.get(PROMPT_KEY);
            if (prompt != null && prompt.length == 2) {
                promptMode = ((Integer) prompt[0]).intValue();
                promptUrl = (String) prompt[1];
            }
            welcome = Boolean.TRUE.equals(Storage.get(WELCOME_KEY));
            byte[] strings = (byte[]) Storage.get(STRINGS_KEY);
            if (strings != null && !TokenTable.loaded) {
                TokenTable.loadExtension(new ByteArrayInputStream(strings), true);
            }
        } catch (Throwable t) {
        }
    }

    // ----------------------------------------------------------------- start-up parameters

    /**
     * Loads the start-up parameters stored by the last configuration run.
     *
     * @param force read them again even if loaded
     * @return true if stored parameters are present
     */
    public static boolean load(boolean force) {
        synchronized (lock) {
            if (params != null && !force) {
                return true;
            }
            String data = null;
            try {
                data = (String) Storage.get(PARAMS_KEY);
            } catch (Throwable t) {
            }
            if (data == null) {
                return false;
            }
            params = parseParams(data);
            try {
                Long updated = (Long) Storage.get(UPDATED_KEY);
                if (updated != null && updated.longValue() == 0) {
                    updateRequested = true;
                }
            } catch (Throwable t) {
            }
            return true;
        }
    }

    /**
     * Loads the parameters bundled in the jar (/DeviceParams.dat), or the built-in defaults.
     *
     * @param force replace parameters already loaded
     * @return true if bundled parameters were read
     */
    public static boolean loadDefaults(boolean force) {
        synchronized (lock) {
            if (params != null && !force) {
                return true;
            }
            if (load(force)) {
                return true;
            }
            String data = null;
            InputStream in = AppConfig2.class.getResourceAsStream("/DeviceParams.dat");
            if (in != null) {
                try {
                    data = new String(CommonUtils.readAllBytes(in, 0), "UTF-8");
                } catch (Throwable t) {
                } finally {
                    try {
                        in.close();
                    } catch (IOException e) {
                    }
                }
            }
            params = data != null ? parseParams(data) : new String[paramKeys.length];
            return data != null;
        }
    }

    /**
     * Parses parameter records (key and value split by '\u001F', records end with '\u000B').
     */
    private static String[] parseParams(String data) {
        String[] values = new String[paramKeys.length];
        InputStream is = new ByteArrayInputStream(data.getBytes());
        String[] tokens;
        try {
            while ((tokens = CommonUtils.splitString(CommonUtils.readUntil(is, (char) 11), (char) 31)) != null && tokens.length > 1) {
                String key = tokens[0].substring(1);
                for (int i = 0; i < paramKeys.length; i++) {
                    if (paramKeys[i].equals(key)) {
                        values[i] = tokens[1].trim();
                        break;
                    }
                }
            }
        } catch (Throwable t) {
        }
        return values;
    }

    /**
     * @return the loaded start-up parameter, or null
     */
    public static String getProperty(int index) {
        String[] p = params;
        if (p == null || index < 0 || index >= p.length) {
            return null;
        }
        return p[index];
    }

    /**
     * @return the start-up parameter, else its default (storage parameters 15..24 always have one)
     */
    public static String getValue(int index) {
        if (params == null) {
            loadDefaults(false);
        }
        String value = getProperty(index);
        if (value == null && index >= 0 && index < paramDefaults.length) {
            value = paramDefaults[index];
        }
        if (index == 19 && updateRequested) {
            value = "1";
        }
        return value;
    }

    /**
     * Requests a new configuration run: the next start runs FIC again (parameter 19), and the
     * running session fetches it with the next batch (see {@link #getPendingRequest()}).
     */
    public static void requestUpdate() {
        synchronized (lock) {
            updateRequested = true;
            try {
                Storage.put(UPDATED_KEY, new Long(0), 0);
            } catch (Throwable t) {
            }
        }
    }

    /**
     * @return a configuration request to piggy-back on the next batch, once per requested update
     */
    public static TreeNode getPendingRequest() {
        AppConfig2 config;
        synchronized (lock) {
            if (!updateRequested || !YGo.isFicDone() || (config = YGo.instance.config) == null) {
                return null;
            }
            updateRequested = false;
        }
        TreeNode node = TreeNode.createNode(1975, 0, config);
        node.flags &= ~0x400;
        node.style = config;
        node.mode = 0;
        node.attributes = new Object[] {Boolean.FALSE};
        return node;
    }

    // ----------------------------------------------------------------- configuration state

    /**
     * @return true if the start-up (storage) parameters are known
     */
    public final boolean hasSecurityParams() {
        return loadDefaults(false) || params != null;
    }

    public final boolean isWelcomeRequired() {
        return welcome;
    }

    /**
     * @param mandatory true: the client must be upgraded; false: an upgrade is offered
     */
    public final boolean hasPrompt(boolean mandatory) {
        return mandatory ? promptMode == 2 : promptMode == 1;
    }

    /**
     * @return true if the upgrade prompt forces the left soft key (mandatory upgrade)
     */
    public final boolean getPromptTitle() {
        return promptMode == 2;
    }

    /**
     * @return true if the upgrade prompt offers the upgrade on the left soft key (optional upgrade)
     */
    public final boolean getPromptText() {
        return promptMode == 1;
    }

    public final String getPromptUrl() {
        return promptUrl;
    }

    /**
     * Offers the optional upgrade once: the splash prompt opens the URL and exits (left) or
     * goes on with the start-up (right); without an optional upgrade, requests a configuration update.
     */
    public final void startUpdate() {
        if (promptMode == 1) {
            promptMode = 0;
            try {
                Storage.remove(PROMPT_KEY);
            } catch (Throwable t) {
            }
            YGo.display.setCurrent(SplashScreen.getInstance());
            SplashScreen.getInstance().showPrompt(false, false, true, promptUrl);
        } else {
            requestUpdate();
        }
    }

    /**
     * @param force check regardless of the refresh interval
     * @return true if the configuration is older than its refresh interval (parameter 14)
     */
    public final boolean checkUpdate(boolean force) {
        if (promptMode == 1) {
            return true;
        }
        Long updated = null;
        try {
            updated = (Long) Storage.get(UPDATED_KEY);
        } catch (Throwable t) {
        }
        if (updated == null) {
            return force;
        }
        long interval = 86400L;
        try {
            interval = Long.parseLong(getValue(14));
        } catch (Throwable t) {
        }
        return force || System.currentTimeMillis() - updated.longValue() > interval * 1000L;
    }

    /**
     * @return true if the resource download (1982) has not completed yet
     */
    public final boolean hasPending() {
        return !YGo.instance.hasDeviceParams() && !Boolean.TRUE.equals(Storage.get("FIC_DONE"));
    }

    /**
     * Posts the pending resource download.
     */
    public final void runPending() {
        TreeNode node = TreeNode.createNode(1982, 0, YGo.instance);
        node.flags &= ~0x400;
        BaseManager.post(this, node, 1, null);
    }

    /**
     * Saves the current url as start context when the configuration names none other.
     */
    public final void restoreContext() {
        Object[] context = YGo.getCurrentContext();
        if (context == null) {
            YGo.saveContext(YGo.buildContext("ygo-carousel", (String) null));
        }
    }

    /**
     * Replaces the connection used for the configuration (after a failure on the old one).
     */
    public final void setClient(DgwClient client) {
        this.client = client;
    }

    private DgwClient client;

    /**
     * Fills the vector with the records of a server section (1 account, 2 local, 3 weather, 4 keys).
     */
    public final void loadSection(int section, Vector records) {
        Vector stored = null;
        try {
            stored = (Vector) Storage.get(SECTION_KEY + section);
        } catch (Throwable t) {
        }
        if (stored != null) {
            for (int i = 0; i < stored.size(); i++) {
                records.addElement(stored.elementAt(i));
            }
        }
    }

    /**
     * Commits the configuration: re-reads the configuration records.
     */
    public final void commit() {
        AppConfig.reload();
    }

    // ----------------------------------------------------------------- BaseManager

    public final void execute(TreeNode state, DgwClient conn, WbxmlWriter writer, PayloadReader reader, int index, Object[] argv) throws Exception {
        DgwClient c = client != null ? client : conn;
        ByteArrayOutputStream req = buildRequest(writer, appName);
        writeHeader(writer, index);
        writer.endTag();
        writer.flushOutput();
        InputStream in = fetch(c, req);
        try {
            parseBody(state, in);
        } finally {
            in.close();
        }
    }

    public final byte[] buildPayload(TreeNode request) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream(256);
        WbxmlWriter writer = new WbxmlWriter();
        writer.start(baos, "UTF-8");
        writeHeader(writer, request.mode);
        writer.flushOutput();
        writer.flush();
        return baos.toByteArray();
    }

    private void writeHeader(WbxmlWriter writer, int mode) throws IOException {
        writer.startTagCode(7680);
        writer.attrNamed(1537, Integer.toString(state++));
        writer.attrNamed(1541, version);
        writer.attrCodePair(1536, 1536 + mode);
        writer.textElement(7681, width);
        writer.textElement(7682, height);
        writer.textElement(7683, locale);
        writer.textElement(7684, country);
        writer.textElement(7685, language);
        writer.textElement(7686, carrier);
        writer.textElement(7687, installSource);
        writer.textElement(7688, jadUniqueId);
        String id = (String) Storage.get(CONFIG_ID_KEY);
        if (id != null && mode == 0) {
            writer.textElement(7689, id);
        }
        writer.textElement(7690, YGo.appVersion);
        writer.endTag();
    }

    public final void parseBody(TreeNode request, InputStream input) throws IOException, ErrorCodeException {
        if (input == null) {
            failTask(request, 3, null);
            return;
        }
        PayloadReader reader = new PayloadReader();
        reader.setInput(input, "UTF-8");
        int event;
        boolean configRead = false;
        while ((event = reader.next()) != 1) {
            if (event != 2) {
                continue;
            }
            int tag = reader.getTagCode();
            switch (tag) {
                case 1:
                    showAlert(reader.getAttribute(7));
                    break;
                case 6:
                    throwServerError(reader);
                    break;
                case 7692: {
                    String name = reader.getAttribute(1542);
                    String text = reader.readText();
                    String key = dataKey(name);
                    if (key != null && text != null) {
                        Storage.put(key, text, 0);
                        if (key == PARAMS_KEY) {
                            synchronized (lock) {
                                params = parseParams(text);
                            }
                        }
                        configRead = true;
                    }
                    break;
                }
                case 7693:
                    Storage.put(CONFIG_ID_KEY, reader.readText(), 0);
                    break;
                case 7694:
                    promptMode = reader.getIntAttribute(1544);
                    promptUrl = reader.getAttribute(1545);
                    Storage.put(PROMPT_KEY, new Object[] {new Integer(promptMode), promptUrl}, 0);
                    break;
                case 7695: {
                    int section = reader.getIntAttribute(1546);
                    Vector records = new Vector();
                    readList(reader, records);
                    Storage.put(SECTION_KEY + section, records, 0);
                    break;
                }
                case 7702:
                    welcome = "1".equals(reader.readText());
                    Storage.put(WELCOME_KEY, welcome ? Boolean.TRUE : Boolean.FALSE, 0);
                    break;
                case 7703: {
                    reader.next();
                    byte[] strings = CommonUtils.readAllBytes(reader.readOpaque(), 0);
                    if (TokenTable.loadExtension(new ByteArrayInputStream(strings), true)) {
                        Storage.put(STRINGS_KEY, strings, 0);
                    }
                    break;
                }
                case 7701: {
                    String name = reader.getAttribute(1542);
                    reader.next();
                    byte[] data = CommonUtils.readAllBytes(reader.readOpaque(), 0);
                    String key = resourceKey(name);
                    if (key != null) {
                        Storage.put(key, data, 0);
                    }
                    break;
                }
                default:
                    break;
            }
        }
        if (request != null && request.mode == 0 && configRead) {
            Storage.put(UPDATED_KEY, new Long(System.currentTimeMillis()), 0);
            synchronized (lock) {
                updateRequested = false;
            }
        }
        failTask(request, 0, null);
    }

    /**
     * Reads the children of the current element into the vector, up to its end tag.
     */
    private static void readList(PayloadReader reader, Vector out) throws IOException {
        int event;
        while ((event = reader.next()) != 3 && event != 1) {
            if (event != 2) {
                continue;
            }
            switch (reader.getTagCode()) {
                case 7696:
                case 7700: {
                    out.addElement(readRecord(reader));
                    break;
                }
                case 7697:
                    out.addElement(reader.readText());
                    break;
                case 7698:
                    out.addElement(parseBoolean(reader.readText()));
                    break;
                case 7699: {
                    Vector v = new Vector();
                    readList(reader, v);
                    out.addElement(v);
                    break;
                }
                default:
                    readList(reader, new Vector());
                    break;
            }
        }
    }

    /**
     * Reads a record: each field goes to the index named by a1547.
     */
    private static Object[] readRecord(PayloadReader reader) throws IOException {
        Vector values = new Vector();
        Vector indexes = new Vector();
        int event;
        int size = 0;
        while ((event = reader.next()) != 3 && event != 1) {
            if (event != 2) {
                continue;
            }
            int tag = reader.getTagCode();
            int index = reader.getIntAttribute(1547);
            if (index < 0) {
                index = size;
            }
            Object value;
            switch (tag) {
                case 7697:
                    value = reader.readText();
                    break;
                case 7698:
                    value = parseBoolean(reader.readText());
                    break;
                case 7699: {
                    Vector v = new Vector();
                    readList(reader, v);
                    value = v;
                    break;
                }
                case 7700:
                    value = readRecord(reader);
                    break;
                default:
                    readList(reader, new Vector());
                    continue;
            }
            values.addElement(value);
            indexes.addElement(new Integer(index));
            if (index + 1 > size) {
                size = index + 1;
            }
        }
        Object[] record = new Object[size];
        for (int i = 0; i < values.size(); i++) {
            record[((Integer) indexes.elementAt(i)).intValue()] = values.elementAt(i);
        }
        return record;
    }

    private static Boolean parseBoolean(String text) {
        return ("1".equals(text) || "true".equalsIgnoreCase(text)) ? Boolean.TRUE : Boolean.FALSE;
    }

    private static String dataKey(String name) {
        if ("config".equals(name)) {
            return CONFIG;
        } else if ("display".equals(name)) {
            return DISPLAY_DATA_KEY;
        } else if ("display_l".equals(name)) {
            return DISPLAY_DATA_LANDSCAPE_KEY;
        } else if ("theme".equals(name)) {
            return THEME_DATA_KEY;
        } else if ("theme_l".equals(name)) {
            return THEME_DATA_LANDSCAPE_KEY;
        } else if ("params".equals(name)) {
            return PARAMS_KEY;
        }
        return null;
    }

    /**
     * Maps a resource file name to the key its loader (GameCanvas, TextRenderer) reads.
     */
    private static String resourceKey(String name) {
        if (name == null || name.length() < 5 || name.charAt(name.length() - 4) != '.') {
            return null;
        }
        String base = name.substring(0, name.length() - 4);
        if (name.endsWith(".csv")) {
            return StoragePrefix + base + MetricsSuffix;
        } else if (name.endsWith(".off")) {
            return recordPrefix + base + recordSuffix;
        } else if (name.startsWith("YGoFont")) {
            return StoragePrefix + base;
        }
        return recordPrefix + base;
    }

    public final void onTaskDone(TreeNode request, int result) {
        failTask(request, result, null);
    }

    /**
     * A background configuration refresh has completed: re-read the configuration.
     */
    public final void onLoaded(TreeNode node, int statusCode, String url) {
        if (node == null || node.style != this || TreeNode.getId(node) != 1975 || statusCode != 0) {
            return;
        }
        if (node.attributes != null && Boolean.FALSE.equals(node.attributes[0])) {
            commit();
        }
    }
}
