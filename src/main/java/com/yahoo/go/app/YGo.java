package com.yahoo.go.app;

import java.io.IOException;
import java.io.InputStream;
import java.util.EmptyStackException;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

import unnamed.AccountManager;
import unnamed.AdController;
import unnamed.AlertDialog;
import unnamed.AlertPanel;
import unnamed.AppConfig;
import unnamed.AppConfig2;
import unnamed.AppController;
import unnamed.AsyncTask;
import unnamed.BaseManager;
import unnamed.BaseScreen;
import unnamed.BrowserScreen;
import unnamed.CacheConfig;
import unnamed.CacheFlusher;
import unnamed.CarouselScreen;
import unnamed.ClockBar;
import unnamed.CommonUtils;
import unnamed.DebugLog;
import unnamed.DgwClient;
import unnamed.PhotosScreen;
import unnamed.GameCanvas;
import unnamed.GlyphCommand;
import unnamed.Handler;
import unnamed.InputScreen;
import unnamed.InteractiveScreen;
import unnamed.LoadListener;
import unnamed.MenuItem;
import unnamed.MenuScreen;
import unnamed.MessageStackScreen;
import unnamed.PageTagParser;
import unnamed.RequestWorker;
import unnamed.ResourceConfig;
import unnamed.RichText;
import unnamed.Scheduler;
import unnamed.ScreenListener;
import unnamed.ScrollContainer;
import unnamed.SelectionItem;
import unnamed.SeparatorWidget;
import unnamed.SessionManager;
import unnamed.SessionState;
import unnamed.SplashScreen;
import unnamed.Storage;
import unnamed.TextInputField;
import unnamed.TextRenderer;
import unnamed.TokenTable;
import unnamed.TraceLog;
import unnamed.TreeNode;
import unnamed.UdpTransport;
import unnamed.UiComponent;
import unnamed.VoiceInputController;
import unnamed.VoiceTextField;
import unnamed.WidgetManager;

/**
 * This object is the MIDlet that manages application setup and
 * shutdown, as well as global state.
 */
public class YGo extends MIDlet implements CommandListener, Runnable, Handler, ScreenListener, LoadListener {

	/** The build id. */
	public static int buildId = 598905;

	/** The data lock. */
	public static Object dataLock = new Object();

	/** Whether the web thread is running. */
	public static boolean wtRunning = false;

	/** Index of the application command. */
	public static int startIndex = 0;

	/** The default host. */
	public static String defaultHost = null;

	/** The host selection list. */
	public static String hostSelectionList = null;

	/** The device ID from the application descriptor. */
	public static String deviceId = null;

	/** The file access state: 0 unknown, 1 allowed, 2 denied. */
	private static int fileAccessState = 0;

	public boolean exitRequested = false;

	/** The screen ready. */
	public boolean screenReady = false;

	/** The registered load listeners. */
	public static Vector eventListeners = new Vector(5);

	/** The is emulator. */
	public static boolean isEmulator = false;

	/** The login pending. */
	public static boolean loginPending = false;

	/** The display. */
	public static Display display;

	/** The instance. */
	public static YGo instance = null;

	/** The interval between UDP keep-alive messages. */
	public static int udpInterval = 30000;

	/** The navigation stack. */
	public static MessageStackScreen navigationStack;

	/** The main view. */
	public static AlertPanel mainView;

	/** The display manager. */
	public static MenuScreen displayManager;

	/** The content loaded. */
	public static boolean contentLoaded;

	/** The busy depth. */
	private static int busyDepth = 0;

	/** Set to -666 once the error dialog has been shown. */
	private static int exitState = 0;

	/** The language. */
	public static String language = null;

	/** The app version. */
	public static String appVersion = null;

	/** The full version. */
	public static String fullVersion = null;

	/** The provider detail. */
	public static String providerDetail = null;

	/** The platform info. */
	public static String platformInfo = null;

	/** The platform string. */
	public static String platformString = null;

	/** The device type ID received from the server. */
	private static String deviceTypeValue = null;

	/** The carrier. */
	public static String carrier;

	/** The installation source. */
	public static String installSource;

	/** The jad unique id. */
	public static String jadUniqueId;

	/** The rms tracking. */
	public static boolean rmsTracking;

	/** The has cobrand. */
	public static boolean hasCobrand = false;

	/** The cobrand. */
	public static String cobrand = null;

	/** The deployment id. */
	public static String deployId = null;

	/** The country. */
	public static String country = null;

	/** The locale. */
	public static String locale = null;

	/** The photo folder array. */
	public static String[] photoFolderArray = null;

	/** The photo folders. */
	public static String photoFolders = null;

	/** The width units. */
	public static int widthUnits = 0;

	/** The height units. */
	public static int heightUnits = 0;

	/** The num colors. */
	public static int numColors = 0;

	/** Section number where the previous visit ended. */
	public static int lastSection = -1;

	/** The show menu icons. */
	public boolean showMenuIcons;

	/** Mail turned off by the user in the mail settings. */
	public boolean mailDisabled;

	public boolean setupRequested = false;

	public boolean pollRequested = false;

	public boolean updateRequested = false;

	/** Mail actions ask for confirmation. */
	public boolean confirmActions = false;

	/** The auto sync. */
	public boolean autoSync = false;

	/** The push enabled. */
	public boolean pushEnabled = false;

	/** The sound enabled. */
	public boolean soundEnabled = true;

	/** The tabs enabled. */
	public boolean tabsEnabled = false;

	/** The vibrate enabled. */
	public boolean vibrateEnabled = true;

	/** The refresh interval. */
	public int refreshInterval = 30;

	/** The last config update. */
	public long lastConfigUpdate = System.currentTimeMillis();

	/** The storage key of the device type ID. */
	private static String DEVICE_TYPE_KEY = "YGo_DeviceTypeID";

	/** The current runtime configuration. */
	public AppConfig2 config;

	/** The storage key of the start count. */
	private static String START_COUNT_KEY = "EXT_NO_OF_START";

	/** The start count. */
	public int startCount = 0;

	/** The paused. */
	private boolean paused = false;

	/** The shutdown done. */
	public boolean shutdownDone = false;

	/** Set once the initialization has been processed. */
	private boolean initDone;

	/** The dialog item. */
	private UiComponent dialogItem = null;

	/** The dialog item alt. */
	private UiComponent dialogItemAlt = null;

	/** The pending url. */
	private String pendingUrl = "";

	/** The leave app pending. */
	private boolean leaveAppPending = false;

	/** Whether the web thread has been started. */
	public static boolean wtReady;

	/** The label of the application command. */
	public static String appTitle = "";

	/** The login dialog. */
	private AlertDialog loginDialog;

	/** The popup dialog. */
	private AlertDialog popupDialog;

	/** The input box. */
	private VoiceTextField inputBox;

	/** The id of the pushed input screen, or -1. */
	private int pendingBackTarget = -1;

	/** The current context. */
	public Object[] currentContext;

	/** The ok command. */
	public static Command okCommand;

	/** The back command. */
	public static Command backCommand;

	/** The home command. */
	public static Command homeCommand;

	/** The app command. */
	public static Command appCommand;

	/** Runnables to execute on the UI thread. */
	private static Vector pendingRunnables;

	/** The provider string. */
	public static String provGo;

	/** The exit command. */
	public static GlyphCommand exitCommand;

	/** The feedback command. */
	public static GlyphCommand feedbackCommand;

	/** The refresh command. */
	public static GlyphCommand refreshCommand;

	/** The home tab command. */
	public static GlyphCommand homeTabCommand;

	/** The widget home command. */
	public static GlyphCommand widgetHomeCommand;

	/** The search hotkey command. */
	public static GlyphCommand searchHotkeyCommand;

	/** The search command. */
	public static GlyphCommand searchCommand;

	/** The account command. */
	public static GlyphCommand accountCommand;

	/** The frontpage command. */
	public static GlyphCommand frontpageCommand;

	/** The dismiss command. */
	public static GlyphCommand dismissCommand;

	/** The quit command. */
	public static GlyphCommand quitCommand;

	/** The uid key. */
	public static String uidKey;

	/** The pending screen. */
	private UiComponent pendingScreen;

	/** The pending command target. */
	private BaseScreen pendingCommandTarget;

	/** The server choice. */
	private ChoiceGroup serverChoice = null;

	/** The server form. */
	private Form serverForm = null;

	/** The server entries. */
	private String[][] serverEntries = (String[][]) null;

	/** The device params found. */
	private static boolean deviceParamsFound;

	/** The device params checked. */
	private static boolean deviceParamsChecked;

	/** The current saved context. */
	public static Object[] currentEntry;

	/** The screen capture controller. */
	private static AdController screenCaptureRef;

	/** Whether the call key is held down. */
	public boolean keyHeld;

	/** The time the call key was pressed. */
	private long keyDownTime;

	/** The request router. */
	private PageTagParser requestRouter;

	/** Marker attached to the input form. */
	public static final Object INPUT_FORM_MARKER;

	/** The navigation lock. */
	private static final Object navLock;

	/** The app class. */
	public static Class appClass;

	static {
		new Object();
		pendingRunnables = new Vector();
		provGo = "";
		uidKey = "ygo_uid";
		deviceParamsFound = false;
		deviceParamsChecked = false;
		INPUT_FORM_MARKER = new Object();
		navLock = new Object();
	}

	/**
	 * Sets up the instance reference and reads the MIDlet properties.
	 */
	public YGo() {
		// Set first, because getAppParam reads the properties through instance.
		instance = this;
		jadUniqueId = getAppParam("jadUniqueID");
		deviceId = getAppParam("deviceID");
		rmsTracking = "true".equals(getAppParam("enableRMSTracking"));
		Thread.currentThread();
	}

	/**
	 * @param duration
	 */
	public static void beginScreenCapture(int duration) {
		SplashScreen splash = SplashScreen.getInstance();
		screenCaptureRef = new AdController();
		screenCaptureRef.startAd(duration, splash.getWidth(), splash.getHeight());
		// Shared with the splash screen; endScreenCapture clears both references.
		splash.adController = screenCaptureRef;
	}

	/**
	 * @return the capture result, or null if no capture was started
	 */
	public static String endScreenCapture() {
		// Without a started capture there is nothing to finish.
		if(screenCaptureRef == null)
			return null;
		SplashScreen splash = SplashScreen.getInstance();
		String capture = screenCaptureRef.finishAd();
		splash.adController = screenCaptureRef = null;
		return capture;
	}

	/**
	 * @param locale
	 */
	private static void loadFtuFor(String locale) {
		try {
			if (appClass == null) {
				appClass = loadClass("com.yahoo.go.app.YGo");
			}
			// Fallback order for "de_AT": /de_AT_ftu.wbxml, then /de_ftu.wbxml, then
			// /en_US_ftu.wbxml. A file that exists but fails TokenTable.loadBase counts as
			// missing. A name without '_', such as "en-US", skips the middle step.
			InputStream in = null;
			// try the language-country WBXML file first...
			if ( ((in = appClass.getResourceAsStream("/"+locale+"_ftu.wbxml")) == null)
			||   (!TokenTable.loadBase(in)) ) {
				// ...fall back to using only the language name
				String[] parts = CommonUtils.splitString(locale, '_');
				if (parts.length > 1) {
					in = appClass.getResourceAsStream("/"+parts[0]+"_ftu.wbxml");
				}
				InputStream fallback;
				// ...load en-US as a last resort
				if (((in == null) || (!TokenTable.loadBase(in)))
				    && ((fallback = appClass.getResourceAsStream("/en_US_ftu.wbxml")) != null)) {
					TokenTable.loadBase(fallback);
				}
			}
		} catch (Throwable t) {
			// Any failure ends the loading silently.
			return;
		}
	}

	/**
	 * Applies the stored or preselected language and loads its texts.
	 */
	private static void applyLocaleSettings() {
		// Setting 9 holds language=locale[=country] as written by applyLocale. The descriptor's
		// preselectedINTL is used only when the setting is missing or empty.
		String langLocale = (String)Storage.getSetting(9);
		if ((langLocale != null) && (langLocale.length() != 0)) {
			parseLocaleString(langLocale);
		} else {
			// try application descriptor if no language has been set
			String preselected = getAppParam("preselectedINTL");
			if ((preselected != null) && (preselected.length() != 0)) {
				applyPreselectedLocale(preselected);
			}
		}
		loadFtuFor(CommonUtils.getLocaleName());
		if (appClass == null) {
			appClass = loadClass("com.yahoo.go.app.YGo");
		}
		System.getProperty("microedition.locale");
		if (AppConfig.BBMenuStyle) {
			// Used as the priority of appCommand, built in initCommands.
			startIndex = 99;
		}
		// Read after the texts are loaded, so the title matches the current language.
		appTitle = TokenTable.tokenTable[42];
	}

	/**
	 * Sets up the base commands with the current language data.
	 */
	private static void initCommands() {
		// Precondition: the language texts are loaded, since every label comes from TokenTable.
		createCommands();
		if (displayManager != null) {
			displayManager.initMenuCommand();
		}
		RichText.initCommands();
		BaseScreen.resetCommands();
		AlertDialog.initItems();
		appCommand = new GlyphCommand(appTitle, Command.BACK, startIndex, -1);
		if (AppConfig.BBMenuStyle) {
			((GlyphCommand)appCommand).setAnchor(1);
		}
		okCommand = new Command(TokenTable.tokenTable[51], Command.OK, 0);
		if (AppConfig.BBMenuStyle) {
			backCommand = new Command(TokenTable.tokenTable[52], Command.OK, 0);
		} else {
			backCommand = new Command(TokenTable.tokenTable[CommonUtils.getScreenCode()], Command.OK, 0);
		}
		new Command(TokenTable.tokenTable[52], Command.OK, 0);
		new Command(TokenTable.tokenTable[44], Command.ITEM, 0);
		homeCommand = new Command(TokenTable.tokenTable[43], Command.CANCEL, 0);
		new Command(TokenTable.tokenTable[59], Command.OK, 0);
	}

	/**
	 * Initialize language strings for the given code.
	 *
	 * @param code the code
	 */
	public static void applyPreselectedLocale(String code) {
		// Default entry for an unknown code: the code becomes the language name and English US
		// fills the rest. A known system locale replaces the language and country codes and clears
		// the country name, so applyLocale looks that up.
		String[] locale = new String[]{code, "US (English)", "en", "US"};
		String[] entry = CommonUtils.findLocaleEntry(code, (String[][]) null);
		if (entry != null) {
			locale = entry;
		} else {
			// see if we can derive language from current system locale
			String[] sysLocale = CommonUtils.getSystemLocale();
			if (sysLocale != null) {
				locale[1] = null;
				locale[2] = sysLocale[0];
				if (sysLocale.length > 1) {
					locale[3] = sysLocale[1];
				} else {
					locale[3] = null;
				}
			}
		}
		applyLocale(locale);
	}

	/**
	 * @param locale {[0]: language name, [1]: country name, [2]: language code, [3]: country code}
	 */
	public static void applyLocale(String[] locale) {
		String oldLocale = CommonUtils.getLocaleName();
		language = locale[0];
		YGo.locale = locale[2];
		TextRenderer.getInstance().setLocale(YGo.locale, true);
		// Saved in setting 9 as language=locale or language=locale=country, e.g. "Deutsch", "de"
		// and "DE" give "Deutsch=de=DE". parseLocaleString reads this format back.
		String savedLoc = language + "=" + YGo.locale;
		if (locale[3] != null) {
			country = locale[3];
			savedLoc += "=" + YGo.country;
		} else {
			country = null;
		}
		// A missing country name is looked up by language. If none is found an empty string is
		// stored, so setting 42 never holds null.
		if (locale[1] == null) {
			String[] match = CommonUtils.findLocaleEntry(language, (String[][]) null);
			if ( (match != null)
				 &&
				 (match[1] != null) ) {
				locale[1] = match[1];
			} else {
				locale[1] = "";
			}
		}
		Storage.setSetting(42, locale[1]);
		Storage.setSetting(9, savedLoc);
		// The tab default is set only while no "UNITS.CONF" entry exists. "us" and "e1" default to
		// no tabs, all other languages to tabs.
		if (Storage.get("UNITS.CONF") == null) {
			if (!"us".equalsIgnoreCase(language) && !"e1".equalsIgnoreCase(language)) {
				instance.setTabsEnabled(true, false);
			} else {
				instance.setTabsEnabled(false, false);
			}
		}
		// checks if the locale has been changed
		if (!oldLocale.equals(CommonUtils.getLocaleName())) {
			applyLocaleSettings();
			if (ResourceConfig.isDataReady()) {
				initCommands();
			}
			TextRenderer.getInstance().applyFontMode(TextRenderer.isNativeFontMode(), true);
		}
	}

	/**
	 * @param val string with values separated by <code>=</code>
	 */
	public static void parseLocaleString(String val) {
		// Expects at least language=locale; an optional third part sets the country. A value
		// without '=' fails with an array index error.
		String[] langLocale = CommonUtils.splitString(val, '=');
		language = langLocale[0];
		locale = langLocale[1];
		TextRenderer.getInstance().setLocale(locale, true);
		if (langLocale.length > 2) {
			country = langLocale[2];
			// The pair "ca" with "GB" is kept with country "US" instead.
			if ((CommonUtils.equalObjects("ca", language))
			&& (CommonUtils.equalObjects("GB", country))) {
				country = "US";
			}
		}
	}

	/**
	 * @return <code>true</code> if logged in
	 */
	public static boolean isSignedIn() {
		return SessionManager.isActive();
	}

	/**
	 * Toggles the state where network I/O is allowed.
	 *
	 * @param flag whether network access is allowed
	 * @param force unused
	 */
	public static void setNetworkEnabled(boolean flag, boolean force) {
		SessionManager.setEnabled(flag);

		// While the login screen is active the widgets are not refreshed; onLoaded calls this
		// again once it closes.
		if (flag && !SessionState.loginScreenActive) {
			WidgetManager.getInstance().refreshWidgets(1);
			notifyListeners(TreeNode.createNode(0, 4096));
		}
	}

	/**
	 * Resets the default value of each persistent value supported by <code>YGo</code>.
	 */
	public final void resetDefaults() {
		showMenuIcons = AppConfig.MAIL_STOPPED_INITIALLY;
		autoSync = false;
		tabsEnabled = false;
		vibrateEnabled = true;
		refreshInterval = 30;
	}

	/**
	 * This handles storage cleanup initiated by the user.
	 */
	public final boolean clearState() {
		instance.resetDefaults();
		// Storage errors are ignored, and the defaults are reset either way.
		try {
			Storage.clear(true, false, true);
		} catch (RecordStoreFullException rsfe) {
		} catch (RecordStoreException rse) {
		}
		shutdownDone = true;
		return true;
	}

	/**
	 * Stops the web thread if it has been started and is not running.
	 */
	private static void stopWtIfIdle() {
		if (!wtReady) {
			return;
		}
		// wtRunning is checked again under dataLock, because startWtThread sets it without holding
		// the lock.
		synchronized (dataLock) {
			if (wtRunning) {
				return;
			}
			if (!wtRunning) {
				RequestWorker.stopRequested = true;
				wtReady = false;
				RequestWorker.shutdownWorkers();
				RequestWorker.stopRequested = false;
				// A start request that arrived during the shutdown set wtRunning again; restarting
				// keeps that request from being lost.
				if (wtRunning) {
					startWtThread();
				}
			}
		}
	}

	/**
	 * Stop the WT thread asynchronously.
	 *
	 * @param quick the quick
	 */
	public static void stopWtAsync(final boolean quick) {
		// Cleared before the thread starts, so stopWtIfIdle sees the web thread as idle.
		wtRunning = false;
		Thread thread = new Thread("Stop WT Thread") {
			private final boolean stop = quick;

			public final void run() {
				stopWt(stop);
				Thread.currentThread();
			}
		};
		thread.start();
	}

	/**
	 * Arrange the main screen when the application has been rotated.
	 */
	public final void relayoutMain(boolean reset) {
		// Integer division: a 240 pixel wide display with 48 pixel wide icons gives 5 units, and
		// any rest is dropped.
		widthUnits = ResourceConfig.displayWidth/ResourceConfig.iconWidth;
		heightUnits = ResourceConfig.displayHeight/ResourceConfig.iconHeight;
		// The full relayout runs only on devices supporting both orientations and not on reset.
		// Otherwise only the stack bounds are updated.
		if (AppConfig.SupportsPortraitAndLandscape && !reset) {
			GameCanvas.getInstance().setSkinName(uidKey);
			TextRenderer.getInstance().applyFontMode(TextRenderer.isNativeFontMode(), true);
			AppController.getInstance().relayoutHeader();
			AppController.getInstance().relayoutBody();
			AppController.getInstance().relayoutFooter();
			if (mainView != null) {
				mainView.onExit();
			}
			if (displayManager != null) {
				MenuScreen.computeMenuWidth();
				displayManager.closePopupMenu();
			}
			if (navigationStack != null) {
				// The stack fills the display except the status bar and 20 more pixels: 320 high
				// with a 20 pixel status bar gives 280.
				navigationStack.setBounds(0, 0, ResourceConfig.displayWidth, ResourceConfig.displayHeight - ResourceConfig.statusbarHeight - 20);
				MessageStackScreen.applyLayout(true);
			}
			GameCanvas.getInstance().layoutPanels(true, true, true);
			BaseScreen[] pages = BaseScreen.getCachedScreens();
			for (int i = 0; i < pages.length; i++) {
				pages[i].onClear();
			}
			if (inputBox != null) {
				inputBox.closePopup();
			}
			if (navigationStack != null) {
				navigationStack.relayoutStack();
				return;
			}
		} else if (navigationStack != null) {
			navigationStack.setBounds(0, 0, ResourceConfig.displayWidth, ResourceConfig.displayHeight - ResourceConfig.statusbarHeight - 20);
		}
	}

	/**
	 * Retrieves the preference for enabling application notifications.
	 *
	 * @return true if application notifications are on
	 */
	public static final boolean isNotificationEnabled() {
		// Setting 8 may be a Boolean or an array. An array counts as enabled unless it has at
		// least two elements and starts with Boolean.FALSE. Any other type counts as disabled.
		Object pref = Storage.getSetting(8);
		if (pref != null) {
			if (pref instanceof Boolean) {
				if (((Boolean)pref).booleanValue()) {
					return true;
				}
			} else {
				if (!(pref instanceof Object[])) {
					return false;
				}
				Object[] tmp = (Object[])pref;
				if ((tmp.length <= 1)
				||  !(tmp[0] instanceof Boolean)
				||  ((Boolean)tmp[0]).booleanValue()) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Returns the index of the first invalid character in the given string.
	 *
	 * @param s the string in which to search
	 *
	 * @return the index of the first invalid character in <code>s</code>,
	 * or -1 if the string contains only valid characters.
	 */
	private static int indexOfInvalidChar(String s) {
		int index = -1;
		if (s != null) {
			for (int i = 0; i < s.length(); i++) {
				char c = s.charAt(i);
				// Allowed are 0-9, A-Z, a-z, space and underscore. The bounds are the neighbouring
				// characters, e.g. '/' < c < ':' is exactly 0-9.
				if (
				!((c > '/' && c < ':')  // 0-9
				||(c > '@' && c < '[') // A-Z
				||(c > '`' && c < '{') || // a-z
				c == ' ' ||c == '_' )
				) {
					index = i;
					break;
				}
			}
		}
		return index;
	}

	/**
	 * Extracts the platform name out of the platformInfo String.
	 *
	 * @param platformInfo the platform info
	 *
	 * @return the platform name
	 */
	private String extractPlatformName(String platformInfo) {
		String extractedPlatformName = "";
		// platformInfo has nine ';'-separated parts as built in init: part 0 is
		// microedition.platform and part 4 is device.model.
		String[] list = CommonUtils.splitString(platformInfo, ';');
		if (list != null) {
			// Generic platform names are replaced by the device model. Other names are cut at the
			// first character outside letters, digits, space and underscore, e.g. "AB12/3.0" gives
			// "AB12".
			if (list[0] != null && !list[0].startsWith("j2me") && !list[0].startsWith("SymbianJ2ME")) {
				int index = indexOfInvalidChar(list[0]);
				if (index != -1) {
					extractedPlatformName = list[0].substring(0, index);
				} else {
					extractedPlatformName = list[0];
				}
			} else if (!CommonUtils.equalObjects("null", list[4])) {
				extractedPlatformName = list[4];
			}
		}
		return extractedPlatformName;
	}

	/**
	 * Initialize the application.
	 */
	private synchronized void init() {
		TextRenderer.getInstance().setLocale((locale == null ? "en" : locale), false);
		System.currentTimeMillis();
		getAppParam("MIDlet-Name");
		appVersion = getAppParam("MIDlet-Version");
		fullVersion = new StringBuffer().append("YGo.").append(appVersion).append(getAppParam("Patch-Version")).toString();
		getAppParam("provid");
		providerDetail = getAppParam("provdet");
		if (null == providerDetail) {
			providerDetail = "3,YHOO";
		}
		StringBuffer sb = new StringBuffer();
		String key = System.getProperty("microedition.platform");
		sb.append(key);
		// For the generic "j2me" platform the screen size is appended, e.g. "j2me240x320".
		if (key != null && key.equals("j2me")) {
			sb.append(SplashScreen.instance.getWidth());
			sb.append("x");
			sb.append(SplashScreen.instance.getHeight());
		}
		sb.append(';');
		sb.append(System.getProperty("com.nokia.mid.dateformat"));
		sb.append(';');
		sb.append(System.getProperty("fileconn.dir.photos"));
		sb.append(';');
		sb.append(System.getProperty("com.sonyericsson.java.platform"));
		sb.append(';');
		sb.append(System.getProperty("device.model"));
		sb.append(';');
		sb.append(System.getProperty("device.software.version"));
		sb.append(';');
		sb.append(System.getProperty("device.version"));
		sb.append(';');
		sb.append(System.getProperty("os.name"));
		sb.append(';');
		sb.append(System.getProperty("os.version"));

		platformInfo = sb.toString();
		platformString = extractPlatformName(platformInfo);
		// a custom JAD key overrides the extracted value
		String customPlatname = getAppParam("platformString");
		if (customPlatname != null){
			platformString = customPlatname;
		}
		// Pads the patch version to at least two digits: "5" becomes "05", and a missing one "00".
		// It is appended directly, so "3.0" and "5" give appVersion "3.005".
		String patchVersion = getAppParam("Patch-Version");
		if (patchVersion == null){
			patchVersion="00";
		}else{
			while (patchVersion.length()<2) {
				patchVersion = new StringBuffer().append("0").append(patchVersion).toString();
			}
		}
		appVersion = new StringBuffer().append(appVersion).append(patchVersion).toString();
		carrier = getAppParam("carrier");
		installSource = getAppParam("installSrc");
		String tmpStrng = getAppParam("hiberTime");
		if (tmpStrng != null && tmpStrng.length() > 0) {
			int hibernationInterval = Integer.parseInt(tmpStrng);
			Scheduler.setHibernation(hibernationInterval);
		}
		// photoFolders comes from the descriptor only on emulators. isEmulator is set in
		// continueStartup before init runs.
		if (!isEmulator) {
			photoFolders = AppConfig.PhotoFolders;
		} else {
			photoFolders = getAppParam("photoFolders");
		}
		// get default host url
		tmpStrng = getAppParam("defaultHost");
		// A descriptor host is used only if DgwClient accepts it. Otherwise the host picked from
		// the list on an earlier start (setting 12) is used. Without that, hostSelectionList is
		// read for the selection screen.
		if (tmpStrng != null && DgwClient.isYahooHost(tmpStrng)) {
			defaultHost = tmpStrng.trim();
		}
		if (defaultHost == null) {
			defaultHost = (String)Storage.getSetting(12); // set if the user has selected a host from a list
			if (defaultHost == null) {
				// no host selected so far, the list requires a server selection
				hostSelectionList = getAppParam("hostSelectionList");
			}
		}
		tmpStrng = getAppParam("udpInterval");
		if (tmpStrng != null) {
			udpInterval = Integer.parseInt(tmpStrng);
		}
		deployId = getAppParam("deployid");
		cobrand = getAppParam("cobrand");
		hasCobrand = (cobrand != null && cobrand.trim().length() > 0);
		resetDefaults();
		if (SplashScreen.ready) {
			try {
				Storage.clear(false, false, false);
			} catch (Exception ex) {
			}
		}
		DgwClient.activateUdp();
		// use RMS to get start count and update the value
		Integer temp = (Integer)Storage.get(START_COUNT_KEY);
		if (temp != null) {
			startCount = temp.intValue();
		}
		Storage.put(START_COUNT_KEY, new Integer(startCount + 1), 0);
		TraceLog.init();
		String usefic = AppConfig2.getValue(19);
		Boolean done = (Boolean)Storage.get("FIC_DONE");
		boolean ficDone = (done == null) ? false : done.booleanValue();
		// The configuration path runs when value 19 forces it, when the first run has not
		// finished, or when resource data is missing. It returns without building the main UI;
		// success of request 1975 later leads to completeFirstRun, which builds it.
		if ( (usefic != null && usefic.equals("1")) || (!ficDone) || (!ResourceConfig.isDataReady()) ) {
			SplashScreen.getInstance().setState(2502);
			// start a configuration update for a missing configuration
			if (!ResourceConfig.isDataReady() || (!ficDone)) {
				AppConfig2.requestUpdate();
			}
			// if the user needs to choose a server, show that selection screen instead
			if (!needsServerSelection()) {
				startLoginFlow();
			}
			return;
		}
		try {
			YGo.instance.hasDeviceParams();
			processInitialization();
		} catch (Throwable t) {
			AppConfig2.requestUpdate();
			SplashScreen.getInstance().startState(11);
		}
	}

	/**
	 * Start FIC run.
	 */
	private void startLoginFlow() {
		// Marks the configuration expired, so getConfig below builds a fresh one for the request.
		if (config != null) {
			config.expired = true;
		}
		// Without a host no request can be sent, so a configuration update is requested and splash
		// state 7 is shown.
		if (defaultHost == null) {
			AppConfig2.requestUpdate();
			SplashScreen.getInstance().startState(7);
			return;
		}
		startWtThread();
		TreeNode ficNode = TreeNode.createNode(1975, 0, this);
		ficNode.flags &= ~0x400;
		ficNode.mode = 0;
		ficNode.attributes = new Object[] {Boolean.TRUE};
		ficNode.style = getConfig();
		RequestWorker.submitForeground(ficNode);
	}

	/**
	 * Shows the server selection if no default host is known but a host list is.
	 *
	 * @return true if the server selection is shown
	 */
	private boolean needsServerSelection() {
		boolean needsServerSelection = false;
		if ((defaultHost == null || defaultHost.length() == 0) && hostSelectionList != null && hostSelectionList.length() > 0) {
			needsServerSelection = true;
			showServerSelection();
		}
		return needsServerSelection;
	}

	/**
	 * Sets up UI components for choosing the default server out of a list of possible servers.
	 */
	private void showServerSelection() {
		SplashScreen.getInstance().setShown(true);
		StringItem infoText = new StringItem("", "This is for internal use only. Please select a server out of the list.", Item.BUTTON);
		serverChoice = new ChoiceGroup("Choose Server first: ", Choice.EXCLUSIVE);
		// hostSelectionList has the form name,url;name,url. Entries without exactly one comma are
		// skipped. items and the choice entries advance together, so choice index i matches
		// items[i].
		String infoSplit[] = CommonUtils.splitString(hostSelectionList, ';');
		String[][] items = new String[infoSplit.length][2];
		String[] elements = null;
		int count = 0;
		for (int i = 0; i < infoSplit.length; i++) {
			elements = CommonUtils.splitString(infoSplit[i], ',');
			if (elements.length == 2) {
				items[count][0] = elements[0];
				items[count++][1] = elements[1];
				serverChoice.append(elements[0], null);
			}
		}
		serverEntries = items;
		serverForm = new Form("Server selection", new Item[] {infoText, new Spacer(10, 5), serverChoice});
		serverForm.setCommandListener(this);
		serverForm.addCommand(new Command("Done", Command.OK, 0));
		serverForm.addCommand(new Command("Exit", Command.EXIT, 0));
		synchronized (SplashScreen.getInstance().visibilityLock) {
			display.setCurrent(serverForm);
		}
	}

	/**
	 * Sets the default host based on the selection from the form.
	 *
	 * @param cmd the cmd
	 * @param screen the screen
	 *
	 * @return true if the command belonged to the server form
	 */
	private boolean handleServerSelection(Command cmd, Displayable screen) {
		if ( (screen == null)
			 ||
			 (serverForm != screen) ) {
			return false;
		}
		// Any command on this form other than OK with a usable entry leaves the application,
		// including OK with nothing valid selected. The form and its data are dropped in every
		// case.
		boolean leavePending = true;
		if (cmd.getCommandType() == Command.OK) {
			int index;
			if ( (serverChoice != null)
				 &&
				 (serverEntries != null)
				 &&
				 ((index = serverChoice.getSelectedIndex()) < serverEntries.length)
				 &&
				 (serverEntries[index] != null)
				 &&
				 (serverEntries[index][1] != null) ) {
				leavePending = false;
				DgwClient.setDefaultHost(serverEntries[index][1]);
				startLoginFlow();
			}
			SplashScreen.getInstance().setShown(false);
		}
		if (leavePending) {
			leaveAppAsync();
		}
		serverEntries = null;
		serverChoice = null;
		serverForm = null;
		return true;
	}

	/**
	 * @return true, if file access is allowed
	 */
	public final boolean isFileAccessAllowed() {
		// we just ask for permission once
		if (fileAccessState == 0) {
			// Asked once per run: the answer is kept in fileAccessState, and mode 0 means denied.
			if (getFileAccessMode() != 0) {
				fileAccessState = 1;
			} else {
				fileAccessState = 2;
			}
		}
		if (fileAccessState == 1) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Opens the welcome screen.
	 */
	public static void openWelcome() {
		SessionState.loginScreenActive = true;
		Object[] ctx = BaseScreen.makeFrame("ygo-yahoo", 144, 0);
		BaseScreen.pushPage(ctx, -1);
		startWtThread();
	}

	/**
	 * Opens the login screen.
	 */
	public static void openLoginScreen() {
		loginPending = true;
		SessionState.loginScreenActive = true;
		Object[] ctx = BaseScreen.makeFrame("ygo-yahoo", 112, 0);
		BaseScreen.pushPageFlags(ctx, -1, null, 257);
	}

	/**
	 * Sets up the main UI after resources have been loaded.
	 */
	private void processInitialization() {
		GameCanvas canvas = GameCanvas.getInstance();
		canvas.setSkinName(uidKey);
		initCommands();
		if (!AppConfig.HideStatusBar) {
			mainView = new ClockBar();
		}
		navigationStack = new MessageStackScreen();
		displayManager = new MenuScreen();
		navigationStack.setActivePage((BaseScreen) null, false);
		if (ResourceConfig.isDataReady()) {
			relayoutMain(true);
			if (ResourceConfig.displayLandscape && AppConfig.CarouselAlignmentLandscape == 1) {
				if (mainView != null) {
					mainView.kind = 1;
					mainView.onExit();
				}
				navigationStack.setBounds(0, 0, ResourceConfig.displayWidth, ResourceConfig.displayHeight - ResourceConfig.statusbarHeight - 20);
				MessageStackScreen.applyLayout(true);
			}
			GameCanvas.getInstance().layoutPanels(true, true, true);
		}
		canvas.setFullScreen(true);
		loadMenuStrings();
		showMenuIcons = AppConfig.MAIL_STOPPED_INITIALLY;
		Object showIcons = Storage.getSetting(20);
		if (showIcons != null) {
			showMenuIcons = ((Boolean)showIcons).booleanValue();
		} else {
			showMenuIcons = AppConfig.MAIL_STOPPED_INITIALLY;
		}
		Object valueMailDisabled = Storage.getSetting(43);
		if (valueMailDisabled != null) {
			mailDisabled = ((Boolean)valueMailDisabled).booleanValue();
		}
		Object valueAutoSync = Storage.getSetting(21);
		if (valueAutoSync != null) {
			autoSync = ((Boolean)valueAutoSync).booleanValue();
		}
		Object valuePushEnabled = Storage.getSetting(22);
		if (valuePushEnabled != null) {
			pushEnabled = ((Boolean)valuePushEnabled).booleanValue();
		}
		Object valueSoundEnabled = Storage.getSetting(38);
		if (valueSoundEnabled != null) {
			soundEnabled = ((Boolean)valueSoundEnabled).booleanValue();
		}
		Object valueGeneralConfigUpdate = Storage.get("GENERAL_CONF_UPDATE");
		if (valueGeneralConfigUpdate != null) {
			lastConfigUpdate = ((Long)valueGeneralConfigUpdate).longValue();
			long now = System.currentTimeMillis();
			if (now < lastConfigUpdate) {
				// stored value is in the future
				setLastConfigUpdate(System.currentTimeMillis());
			}
		} else {
			setLastConfigUpdate(System.currentTimeMillis());
		}
		Object tabs = Storage.getSetting(32);
		if (tabs != null) {
			tabsEnabled = ((Boolean)tabs).booleanValue();
		}
		// Setting 39 holds the confirmActions flag and is read only when it is a Boolean.
		Object countryId = Storage.getSetting(39);
		if (countryId != null && countryId instanceof Boolean) {
			confirmActions = ((Boolean)countryId).booleanValue();
		}
		Object lastLastSection = Storage.getSetting(41);
		if (lastLastSection != null && lastLastSection instanceof Integer) {
			lastSection = ((Integer)lastLastSection).intValue();
		} else {
			lastSection = -1;
		}
		Object vibrate = Storage.getSetting(31);
		if (vibrate != null) {
			vibrateEnabled = ((Boolean)vibrate).booleanValue();
		}
		Object interval = Storage.getSetting(30);
		if (interval != null) {
			refreshInterval = ((Integer)interval).intValue();
		}
		// Set to 1 when the front page route is taken. On that route the overlay and HUD are left
		// to openScreen, which sets them when it opens a widget.
		int startWebThread=0;

		WidgetManager.createInstance();
		if (!WidgetManager.isWidgetListEmpty()) {
			WidgetManager.getInstance().loadWidgets(true);
		}
		// Without a language, or with notifications off, the login screen is shown instead.
		if ((YGo.language != null) && isNotificationEnabled()){
			YGo.loginPending = false;
			this.config = null;
			getConfig();
			boolean hasValidTokens = SessionManager.hasValidTokens();
			String token1;
			// restore the current language information
			if((token1 = (String)Storage.getSetting(9)) != null){
				TextRenderer.getInstance().setLocale(CommonUtils.splitString(token1, '=')[1], false);
			}
			if(config.isWelcomeRequired()){
				openWelcome();
			} else if (!SessionManager.isActive() && !hasValidTokens) {
				if (WidgetManager.isWidgetListEmpty()){
					openWelcome();
				} else {
					startFrontPage();
					startWebThread = 1;
					startWtThread();
				}
			} else {
				SessionState.loginScreenActive = true;
				SessionState.sessionExpired = (!hasValidTokens) || (DgwClient.token == null);
				Object[] ctx = BaseScreen.makeFrame("ygo-yahoo", 220, 0);
				BaseScreen.pushPage(ctx, -1);
				startWtThread();
			}
		} else {
			openLoginScreen();
			startWtThread();
		}
		try {
			if (startWebThread == 0) {
				canvas.setOverlay(mainView);
				canvas.setHud(displayManager);
			}
			canvas.setHeader(navigationStack);
			canvas.keyHandler = navigationStack;
			canvas.setFullScreen(true);
			GameCanvas.getInstance().markMenuDirty();
			GameCanvas.getInstance().repaintNow();
		} catch (Exception ex) {
		}
		SplashScreen.stopSplash();
		initDone = true;
		// A login requirement stored before the last exit shows the login dialog now.
		checkLoginRequired();
	}

	/**
	 * Load menu strings.
	 */
	public static void loadMenuStrings() {
		int mode = AppConfig.Inputmode_Key;
		try {
			if (AppConfig.BBPortraitInput) {
				String lcaseString;
				String ucaseString;
				if (AppConfig.HasHardwareKeyboard) {
					lcaseString = TokenTable.tokenTable[1];
					ucaseString = "";
				} else {
					lcaseString = TokenTable.tokenTable[1];
					ucaseString = TokenTable.tokenTable[1];
				}
				TextInputField.setKeyTable(new String[] {TokenTable.tokenTable[1], TokenTable.tokenTable[1], TokenTable.tokenTable[1], TokenTable.tokenTable[1], TokenTable.tokenTable[1], TokenTable.tokenTable[1], TokenTable.tokenTable[1], TokenTable.tokenTable[1], TokenTable.tokenTable[1], TokenTable.tokenTable[1], TokenTable.tokenTable[1], TokenTable.tokenTable[1], TokenTable.tokenTable[1], TokenTable.tokenTable[1], lcaseString, ucaseString}, MenuScreen.keyCodeA, mode);
			} else {
				TextInputField.setKeyTable(new String[] {TokenTable.tokenTable[0], TokenTable.tokenTable[1], TokenTable.tokenTable[2], TokenTable.tokenTable[3], TokenTable.tokenTable[4], TokenTable.tokenTable[5], TokenTable.tokenTable[6], TokenTable.tokenTable[7], TokenTable.tokenTable[8], TokenTable.tokenTable[9], TokenTable.tokenTable[10], TokenTable.tokenTable[11]}, MenuScreen.keyCodeA, mode);
			}
			if (AppConfig.DeviceHasAsciiKeyboard) {
				if (AppConfig.BBLandscapeInput) {
					TextInputField.setAltKeyChars(new String[] {TokenTable.tokenTable[1], TokenTable.tokenTable[1], TokenTable.tokenTable[1], TokenTable.tokenTable[1], TokenTable.tokenTable[1], TokenTable.tokenTable[1], TokenTable.tokenTable[1], TokenTable.tokenTable[1], TokenTable.tokenTable[1], TokenTable.tokenTable[1], TokenTable.tokenTable[1], TokenTable.tokenTable[1], TokenTable.tokenTable[1], TokenTable.tokenTable[1], TokenTable.tokenTable[1], TokenTable.tokenTable[1], TokenTable.tokenTable[1], TokenTable.tokenTable[1], TokenTable.tokenTable[1], TokenTable.tokenTable[1], TokenTable.tokenTable[1], TokenTable.tokenTable[1], TokenTable.tokenTable[1], TokenTable.tokenTable[1], TokenTable.tokenTable[1], TokenTable.tokenTable[1]});
				} else {
					TextInputField.setAltKeyChars(new String[] {TokenTable.tokenTable[1], TokenTable.tokenTable[1], TokenTable.tokenTable[1], TokenTable.tokenTable[1], TokenTable.tokenTable[1], TokenTable.tokenTable[1], TokenTable.tokenTable[1], TokenTable.tokenTable[1], TokenTable.tokenTable[1], TokenTable.tokenTable[1], TokenTable.tokenTable[1], TokenTable.tokenTable[1], TokenTable.tokenTable[1], TokenTable.tokenTable[1]});
				}
			}
			if (AppConfig.BBLandscapeInput) {
				TextInputField.setKeySymbols(new String[] {TokenTable.tokenTable[26], TokenTable.tokenTable[27], TokenTable.tokenTable[28], TokenTable.tokenTable[29]});
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Starts up the web thread.
	 */
	public static void startWtThread() {
		// Set before the starter thread runs, so a concurrent stopWtIfIdle leaves the workers
		// alone.
		wtRunning = true;
		DgwClient.initialize();
		if (DgwClient.isUdpEnabled() && DgwClient.udpAvailable && instance.pushEnabled) {
			try {
				UdpTransport.startUdp();
			} catch (Exception ex) {
			}
		}
		if (!wtReady) {
			Thread thread = new Thread(new Runnable() {
				public final void run() {
					// Only one starter initializes. The wtReady check under dataLock makes any
					// later starter do nothing.
					synchronized (dataLock) {
						wtRunning = true;
						if (!wtReady) {
							try {
								if (instance.getConfig().hasSecurityParams()) {
									// Storage is reconfigured only when the configuration has
									// security parameters. Non-numeric values throw, are printed,
									// and the workers are started anyway.
									Storage.configure(Integer.parseInt(AppConfig2.getValue(16)), Integer.parseInt(AppConfig2.getValue(15)), Integer.parseInt(AppConfig2.getValue(18)), Integer.parseInt(AppConfig2.getValue(17)), Integer.parseInt(AppConfig2.getValue(20)), rmsTracking, (Integer.parseInt(AppConfig2.getValue(21)) == 1), (Integer.parseInt(AppConfig2.getValue(22)) == 1), (Integer.parseInt(AppConfig2.getValue(23)) == 1), (Integer.parseInt(AppConfig2.getValue(24)) == 1));
									Storage.open();
								}
							} catch (RecordStoreFullException rsfe) {
							} catch (RecordStoreException rse) {
							} catch (Exception ex) {
								ex.printStackTrace();
							}
							DgwClient.initialize();
							// A login requirement stored by requestLogin keeps the workers paused
							// from the start, also after a restart.
							Boolean loginNeeded = (Boolean)Storage.get("loginRequired");
							if (loginNeeded != null && loginNeeded.booleanValue()) {
								RequestWorker.pauseAll();
							}
							RequestWorker.stopRequested = false;
							RequestWorker.startWorkers();
							// Set only once the workers are running; stopWtIfIdle does nothing
							// while it is false.
							wtReady = true;
							if (SessionManager.autoConnect()) {
								dispatchWtTask();
							}
						}
					}
					Thread.currentThread();
				}
			}, "WT starter");
			thread.start();
		}
	}

	/**
	 * @return a reference to the current configuration
	 */
	public final AppConfig2 getConfig() {
		return (loadConfig(false));
	}

	/**
	 * Reads a property from the application descriptor, cut at ";;".
	 *
	 * @param key the property key
	 *
	 * @return the value, or null if missing or empty
	 */
	public static String getAppParam(String key) {
		String value;
		// Precondition: instance must be set, which the constructor does before its first call.
		value = instance.getAppProperty(key);
		if (value != null) {
			value = value.trim();
			// Everything from ";;" on is dropped after trimming, so " abc;;x " gives "abc" but
			// "abc ;;x" gives "abc " with the space kept. An empty result is returned as null.
			int pos = value.indexOf(";;");
			if (pos > -1) {
				value = value.substring(0, pos);
			}
		}
		if ((value != null) && (value.length() > 0)) {
			return value;
		} else {
			return null;
		}
	}

	/**
	 * Creates a new configuration if requested or if the current one is missing or expired.
	 *
	 * @param flag force a new configuration
	 *
	 * @return a reference to the current configuration
	 */
	public final AppConfig2 loadConfig(boolean flag) {
		if ((flag)
			||
			(config == null)
			||
			(config.expired) ) {
			if (config != null) {
				removeListener(config);
			}
			config = new AppConfig2(ResourceConfig.displayWidth, ResourceConfig.displayHeight, locale, country, language, carrier, installSource, jadUniqueId);
			config.expired = false;
		}
		return config;
	}

	/**
	 * @return the url of the saved context
	 */
	public static String getCurrentUrl() {
		Object[] context = getCurrentContext();
		if (context != null) {
			String url = (String)context[0];
			// For "luw" the url is the target stored in element 3.
			if (CommonUtils.equalObjects(url, "luw")) {
				url = (String)context[3];
			}
			return url;
		}
		return null;
	}

	/**
	 * @return false if the saved context's namespace is a number
	 */
	public static boolean isContextStorable() {
		// Returns false only when element 0 is an Integer.
		Object[] ctx = getCurrentContext();
		if ( (ctx != null)
			 &&
			 (ctx[0] instanceof Integer)
			 &&
			 !CommonUtils.equalObjects(ctx[0], "luw") ) {
			return false;
		}
		return true;
	}

	/**
	 * @param url
	 */
	public static void setCurrentUrl(String url) {
		Object[] context = getCurrentContext();
		if (context != null) {
			context[3] = url;
			saveContext(context);
		}
	}

	/**
	 * Updates the current saved context with the given objects array.
	 *
	 * @param context the context
	 */
	public static void saveContext(Object[] context) {
		if ((context == null)
			||
			(context.length != 4) ) {
			return;
		}
		currentEntry = context;
		// Stored in setting 46 as url,label,accepted,target, e.g. {"ygo-mail", "Mail", TRUE, null}
		// gives "ygo-mail,Mail,1,". A null label or target is left empty. Only four-element arrays
		// are saved.
		StringBuffer value = new StringBuffer(16);
		value.append(context[0]).append(',');
		if (context[1] != null) {
			value.append(context[1]);
		}
		value.append(',').append((Boolean.TRUE.equals(context[2])) ? "1" : "0")
			 .append(',');
		if (context[3] != null) {
			value.append(context[3]);
		}
		Storage.setSetting(46, value.toString());
	}

	/**
	 * @return true, if is context accepted
	 */
	public static boolean isContextAccepted() {
		Object[] context = getCurrentContext();
		if (context != null) {
			if (Boolean.TRUE == context[2]) {
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * Gets the current context, loading it from storage once.
	 *
	 * @return the current context
	 */
	public static Object[] getCurrentContext() {
		// Loaded from storage only once. Later calls return the cached array, which saveContext
		// replaces.
		if (currentEntry == null) {
			String context = (String)Storage.getSetting(46);
			String[] values = CommonUtils.splitString(context, ',');
			if ((values != null)
				&&
				(values.length > 3) ) {
				currentEntry = new Object[4];
				currentEntry[0] = values[0];
				currentEntry[1] = values[1];
				if ("1".equals(values[2])) {
					currentEntry[2] = Boolean.TRUE;
				} else {
					currentEntry[2] = Boolean.FALSE;
				}
				// An empty target defaults to the carousel.
				if (!CommonUtils.isBlank(values[3])) {
					currentEntry[3] = values[3];
				} else {
					currentEntry[3] = "ygo-carousel";
				}
			} else {
				// Without a stored context of at least four parts, the default points to the
				// carousel and is not accepted.
				currentEntry = new Object[4];
				currentEntry[0] = "luw";
				currentEntry[1] = TokenTable.tokenTable[1305];
				currentEntry[2] = Boolean.FALSE;
				currentEntry[3] = "ygo-carousel";
			}
		}
		return currentEntry;
	}

	/**
	 * Creates a new context object for the given URL and label.
	 *
	 * @param url the url
	 * @param label the label
	 *
	 * @return a freshly allocated context
	 */
	public static Object[] buildContext(String url, String label) {
		Object[] context = new Object[4];
		context[0] = url;
		context[2] = Boolean.TRUE;
		// Compared by reference, so only the literal "luw" matches; an equal string built at run
		// time does not. A null label is taken from the widget title, if that widget exists.
		if (url == "luw"){
			context[1] = TokenTable.tokenTable[1305];
			context[3] = "ygo-carousel";
		} else if (label == null) {
			MenuItem widget;
			if ((widget = WidgetManager.getInstance().getWidget(url)) != null) {
				context[1] = widget.title;
			}
		} else {
			context[1] = label;
		}
		return context;
	}

	/**
	 * Assembles a context entry corresponding to the given context ID.
	 *
	 * @param id the context ID
	 *
	 * @return a freshly allocated context
	 */
	public static Object[] contextForType(int id) {
		String url = "luw";
		String label = TokenTable.tokenTable[1305];
		// The high byte picks the widget, e.g. 0x0400 gives "ygo-weather". For 0x06xx the low byte
		// must be 1 to 4, picking entertainment, finance, news or sports. Any other id keeps the
		// carousel default.
		switch (id & 0xff00) {
		case 0x100:
			url = "ygo-frontpage";
			label = TokenTable.tokenTable[1246];
			break;
		case 0x200:
			// With mail hidden while stopped, the mail id keeps the carousel default.
			if (AppConfig.MAIL_ON_STOP_HIDE && instance.showMenuIcons) {
				break;
			}
			url = "ygo-mail";
			label = WidgetManager.getInstance().getWidget("ygo-mail").title;
			break;
		case 0x300:
			url = "ygo-flickr";
			label = WidgetManager.getInstance().getWidget("ygo-flickr").title;
			break;
		case 0x400:
			url = "ygo-weather";
			label = WidgetManager.getInstance().getWidget("ygo-weather").title;
			break;
		case 0x500:
			url = "ygo-local";
			label = WidgetManager.getInstance().getWidget("ygo-local").title;
			break;
		case 0x600: {
			int id2 = (id & 0xff);
			MenuItem entry = null;
			WidgetManager widgetApp = WidgetManager.getInstance();
			if (id2 == 0x01) {
				entry = widgetApp.getWidget("ygo-entertainment");
			}
			if (id2 == 0x02) {
				entry = widgetApp.getWidget("ygo-finance");
			}
			if (id2 == 0x03) {
				entry = widgetApp.getWidget("ygo-news");
			}
			if (id2 == 0x04) {
				entry = widgetApp.getWidget("ygo-sports");
			}
			label = entry.title;
			url = entry.itemKey;
			break;
		}
		default:
			break;
		}
		Object[] context = new Object[4];
		context[0] = url;
		context[1] = label;
		// Contexts built here are not accepted, unlike those from buildContext.
		context[2] = Boolean.FALSE;
		return context;
	}

	/**
	 * Selects the start widget and requests the widget menu.
	 */
	public final synchronized void startFrontPage() {
		WidgetManager widgetLib = WidgetManager.getInstance();
		if (widgetLib.getWidgetCount() < 1) {
			return;
		}
		cleanupPages();
		int index = -1;
		Object[] ctx;
		// A "media" start request opens "ygo-flickr" directly and skips the saved context.
		String n8MenuStart = System.getProperty("Nokia-Menu-Startup");
		if ((n8MenuStart != null) && n8MenuStart.equals("media")){
			index = widgetLib.indexOfVisibleWidget("ygo-flickr");
		}
		String url = null;
		Boolean reroute = Boolean.TRUE;
		if (index == -1) {
			// A context not yet accepted may be replaced by a promo start id. That id must be a
			// two-element array of url and reroute flag.
			if (!isContextAccepted()) {
				if (((ctx = SessionManager.getPromoStartId()) != null)
					&&
					(ctx.length == 2) ) {
					url = (String)ctx[0];
					reroute = (Boolean)ctx[1];
				} else {
					getConfig().restoreContext();
				}
			}
			if (url == null) {
				url = getCurrentUrl();
			}
			index = widgetLib.indexOfVisibleWidget(url);
		}
		// Without a url the carousel is requested, and openScreen treats the carousel as the root
		// page.
		if (url == null) {
			url = "ygo-carousel";
		}
		if (index > -1) {
			AppController.selectWidget(index);
		} else {
			int idx = (widgetLib.indexOfVisibleWidget("ygo-frontpage"));
			if (idx > -1) {
				AppController.selectWidget(idx);
			}
		}
		// The widget menu request completes through onLoaded with id 1915, which calls openScreen
		// with the url and reroute flag.
		TreeNode meNode = TreeNode.createNodeWithCallback(1915, this);
		meNode.attributes = new Object[] {url, reroute};
		RequestWorker.completeRequest(meNode, 0, null, false);
		updateMainView();
		// For example, 2 thumbnail rows with 5 width units give 10 thumbnails.
		CacheConfig.thumbCount = ResourceConfig.numOfThumbRows * widthUnits;
		AccountManager.refresh(null);
	}

	/**
	 * See <code>startFrontPage</code>.
	 */
	private void openScreen(String url, Boolean reroute) {
		WidgetManager widgetApp = WidgetManager.getInstance();
		// A null reroute counts as true. The carousel and "ygo-yahoo" always return to the root
		// page.
		if ( (!CommonUtils.equalObjects(url, "ygo-carousel"))
			 &&
			 (!CommonUtils.equalObjects(url, "ygo-yahoo"))
			 &&
			 ((reroute == null) || reroute.booleanValue()) ) {
			BaseScreen.popAllFrames(0);
			GameCanvas.getInstance().setHud(displayManager);
			GameCanvas.getInstance().setOverlay(getMainView());
			if (WidgetManager.isKnownWidget(url)) {
				if (!widgetApp.activateWidget(url)) {
					Object[] ctx = BaseScreen.makeFrame(url, 0, 0);
					BaseScreen.pushPage(ctx, -1);
				}
			} else {
				// An unknown widget url resets the saved context to the carousel default.
				saveContext(buildContext("luw", (String) null));
				BaseScreen.popToRoot();
			}
		} else {
			BaseScreen.popToRoot();
		}
		navigationStack.updateContent();
		navigationStack.updateLayout(true);
		screenReady = true;
		contentLoaded = true;
		// start configuration update
		if (YGo.instance.config.hasPrompt(false)) {
			YGo.instance.config.startUpdate();
		}
	}

	/**
	 * Releases the pages and widgets.
	 */
	public static synchronized void cleanupPages() {
		try {
			WidgetManager.getInstance().releaseAll(true);
		} finally {
			// Runs in finally, so the pages are released even when releasing the widgets throws.
			AppController.getInstance().releasePages();
		}
		if (loginPending) {
			WidgetManager.getInstance().refreshWidgets(0);
		}
		notifyListeners(TreeNode.createNode(0, 8192));
		CacheFlusher.flush();
	}

	/**
	 * Notifies all registered listeners about the given transaction.
	 *
	 * @param transaction the transaction
	 */
	public static void notifyListeners(TreeNode transaction) {
		for (int i = 0; i < eventListeners.size(); i++) {
			LoadListener listener = (LoadListener)eventListeners.elementAt(i);
			// A failing listener is skipped, so the remaining listeners are still notified.
			try {
				if (listener != null) {
					listener.onLoaded(transaction, 0, null);
				}
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Checks the stored version against the running one and prepares storage.
	 *
	 * @param direct the direct
	 *
	 * @return false if a storage error was shown
	 */
	public final boolean checkVersionAndStorage(boolean direct) {
		int errorCode = -1;
		boolean clearStdform = false;
		try {
			boolean clearMform             = false;
			boolean assumeAppFirstRun      = false;
			Storage.prepare(false);
			// Setting 17 holds this as MIDlet-Version.Patch-Version, e.g. "3.0" and "12" give
			// "3.0.12". completeFirstRun writes the same format, so the two must stay in step.
			String version                 = new StringBuffer().append(getAppParam("MIDlet-Version")).append(".").append(getAppParam("Patch-Version")).toString();
			String stdVersion              =   (String)Storage.getSetting(17);
			String prevJadUniqueId         =   (String)Storage.getSetting(19);
			if ((null != stdVersion) && !stdVersion.equals(version)) {
				clearMform                 = true;
			}
			// A different jadUniqueId means a new installation over old stores. Everything is
			// cleared as on a first run, and the version number comparison is skipped.
			if ((null != prevJadUniqueId) && !prevJadUniqueId.equals(jadUniqueId)) {
				clearMform                 = true;
				assumeAppFirstRun          = true;
			} else if (null != stdVersion) {
				// the first three version parts, three digits each
				long numericVersion         = 0;
				// Folds the first three dot-separated parts into one number of three decimal
				// digits each. "3.0.12" gives 3*1000000 + 0*1000 + 12 = 3000012. "3.1" gives
				// 3001000, because the missing third part fails to parse and adds 0. A part that
				// fails to parse does not advance lastIndex, so it and every later part count as
				// 0.
				int lastIndex               = 0;
				for (int i = 0; i < 3; i++) {
					numericVersion         *= 1000;
					int index               = stdVersion.indexOf('.', lastIndex);
					try {
						numericVersion     += (long) Integer.parseInt((-1 != index ? stdVersion.substring(lastIndex, index) : stdVersion.substring(lastIndex)));
						lastIndex           = (-1 != index ? index + 1 : stdVersion.length());
					} catch (NumberFormatException nfe) {
					}
				}
				// Stored versions below 3.0.0 wipe the stores and are handled like a first run.
				// Versions from 3.0.0 up to 3.0.11 only drop the saved context (setting 46), once
				// storage is open.
				if (numericVersion < 3000000) {
					clearMform                 = true;
					assumeAppFirstRun          = true;
				} else if (numericVersion < 3000012) {
					clearStdform               = true;
				}
			}
			// Without security parameters, and when not called directly, storage is only reset for
			// a first run. The configure, clear and open steps below are then skipped.
			if (!YGo.instance.getConfig().hasSecurityParams() && !direct) {
				if (assumeAppFirstRun) {
					Storage.prepare(true);
				}
			} else {
				AppConfig2.loadDefaults(false);
				Storage.configure(Integer.parseInt(AppConfig2.getValue(16)), Integer.parseInt(AppConfig2.getValue(15)), Integer.parseInt(AppConfig2.getValue(18)), Integer.parseInt(AppConfig2.getValue(17)), Integer.parseInt(AppConfig2.getValue(20)), rmsTracking, (Integer.parseInt(AppConfig2.getValue(21)) == 1), (Integer.parseInt(AppConfig2.getValue(22)) == 1), (Integer.parseInt(AppConfig2.getValue(23)) == 1), (Integer.parseInt(AppConfig2.getValue(24)) == 1));
				if (clearMform || assumeAppFirstRun) {
					Storage.clear(assumeAppFirstRun, clearMform, false);
					// A plain version change keeps the first-run data but drops setting 1 and asks
					// for a new configuration.
					if (clearMform && !assumeAppFirstRun) {
						Storage.removeSetting(1);
						AppConfig2.requestUpdate();
					}
				}
				Storage.open();
				if (clearStdform) {
					Storage.removeSetting(46);
				}
				AppConfig.reload();
				if (isNotificationEnabled()) {
					TextRenderer.getInstance().lockLocale();
				}
			}
			SplashScreen.getInstance().loadLogo();
			if ((null == stdVersion) || clearMform) {
				Storage.setSetting(17, version);
			}
			if ((null == prevJadUniqueId) || assumeAppFirstRun) {
				Storage.setSetting(19, jadUniqueId);
			}
			String deviceTypeValue = (String)Storage.get(DEVICE_TYPE_KEY);
			if ((null != deviceTypeValue) && !deviceTypeValue.equals(YGo.deviceTypeValue)) {
				YGo.deviceTypeKeySet(deviceTypeValue);
			}
		} catch (RecordStoreFullException rsfe) {
			errorCode = 8;
		} catch (RecordStoreException rse) {
			errorCode = 9;
		} catch (Exception ex) {
			ex.printStackTrace();
			String msg = ex.getMessage();
			// Storage-full errors that arrive wrapped in another exception are recognized by their
			// message. They are reported like a direct RecordStoreFullException (code 8); all
			// other failures give code 9.
			if ( (null != msg)
				 &&
				 (-1 != msg.indexOf("javax.microedition.rms.RecordStoreFullException")) ) {
				errorCode = 8;
			} else {
				errorCode = 9;
			}
		} finally {
			// The error state is shown with English texts because the user's language is not
			// loaded yet. If loading those texts or setting the state throws, the method goes on
			// and returns true.
			if (-1 != errorCode) {
				// load English FTU data for error output
				try {
					loadFtuFor("en_US");
					SplashScreen.getInstance().setState(errorCode);
					return false;
				} catch (Exception ext) {
				}
			}
		}
		// Reached only when no error state was shown; the user's language is loaded now that
		// storage is readable.
		applyLocaleSettings();
		return true;
	}

	/**
	 * Continue startup sequence, or resume after a pause.
	 */
	public final void continueStartup() {
		if (!paused) {
			if (!checkVersionAndStorage(false)) return;
			// isEmulator is set before init, which reads it for the photo folders.
			isEmulator = (getAppParam("emulator") != null);
			getAppParam("logCategories");
			provGo = getAppParam("provgo");
			// Values below 2 are taken as 24-bit color: 16777216 = 2^24.
			numColors = display.numColors();
			if (numColors < 2) {
				numColors = 16777216;
			}
			SplashScreen.getInstance();
			if (SplashScreen.isDisabled()){
				SplashScreen.getInstance().setState(7500);
				return;
			}
			SplashScreen.getInstance().setState(2501);
			init();
			AdController.incrementStartCount();
			return;
		}
		// Resume path: storage is reconfigured and reopened, and errors are ignored.
		paused = false;
		try {
			Storage.configure(Integer.parseInt(AppConfig2.getValue(16)), Integer.parseInt(AppConfig2.getValue(15)), Integer.parseInt(AppConfig2.getValue(18)), Integer.parseInt(AppConfig2.getValue(17)), Integer.parseInt(AppConfig2.getValue(20)), rmsTracking, (Integer.parseInt(AppConfig2.getValue(21)) == 1), (Integer.parseInt(AppConfig2.getValue(22)) == 1), (Integer.parseInt(AppConfig2.getValue(23)) == 1), (Integer.parseInt(AppConfig2.getValue(24)) == 1));
			Storage.open();
		} catch (Exception ex) {
		}
		Scheduler.resume();
		if (display.getCurrent() == GameCanvas.getInstance()) {
			GameCanvas.getInstance().repaintNow();
			return;
		}
		if (display.getCurrent() == SplashScreen.getInstance()) {
			SplashScreen.getInstance().repaint();
		}
	}

	/**
	 * Dispatch WT authentication task.
	 */
	public static void dispatchWtTask() {
		TreeNode loginNode = TreeNode.createNode(30);
		SessionManager.getInstance(true).checkVerified(loginNode);
	}

	/**
	 * Start up the MIDlet.
	 */
	public void startApp() {
		checkDeviceSupport();
		// Only the first start sets up the display and the splash screen; a start after pauseApp
		// goes straight to continueStartup.
		if (!this.paused) {
			YGo.display = Display.getDisplay(this);
			int skin_inactiveTextColor = -1;
			int skin_splashColor0 = -1;
			int skin_splashColor1 = -1;
			try {
				String jadValue = getAppParam("SkinInitialFontColor");
				if (jadValue != null) {
					skin_inactiveTextColor = CommonUtils.parseHexSafe(jadValue);
				}
				jadValue = getAppParam("SkinInitialStartColor");
				if (jadValue != null) {
					skin_splashColor0 = CommonUtils.parseHexSafe(jadValue);
				}
				jadValue = getAppParam("SkinInitialEndColor");
				if (jadValue != null) {
					skin_splashColor1 = CommonUtils.parseHexSafe(jadValue);
				}
			} catch (NumberFormatException nfe) {
			}
			getAppParam("logCategories");
			SplashScreen.getInstance().applyConfig(-1, skin_splashColor0, skin_splashColor1, skin_inactiveTextColor);
			Thread.yield();
			// If no texts are loaded yet, English ones are used until storage gives the user's
			// language.
			if (null == TokenTable.tokenTable) {
				loadFtuFor("en-US");
			}
			// Startup continues on its own thread, so startApp returns right away.
			Thread thread = new Thread("Init") {
				private final YGo app = YGo.this;

				public final void run() {
					app.continueStartup();
					Thread.currentThread();
				}
			};
			thread.start();
			return;
		}
		continueStartup();
	}

	/**
	 * Throws if the "Nokia-Platform:" property lists platforms and none matches.
	 */
	private void checkDeviceSupport() {
		String devicesToMatch = getAppParam("Nokia-Platform:");
		if (devicesToMatch == null) return; //return, if no platforms defined
		boolean supported = false;
		String platform = System.getProperty("microedition.platform");
		int end = 0;
		// The value lists platforms separated by '@', each optionally in quotes, and the first
		// match wins. No match throws, which stops startApp.
		for (; devicesToMatch.length() > 0; devicesToMatch = devicesToMatch.substring(end + 1)) {
			end = devicesToMatch.indexOf("@");
			if (end == -1) {
				supported = matchesPlatform(platform, stripQuotes(devicesToMatch));
				break;
			}
			supported = matchesPlatform(platform, stripQuotes(devicesToMatch.substring(0, end)));
			if (supported) {
				break;
			}
		}
		if (!supported) {
			throw new RuntimeException("Device not supported");
		}
	}

	/**
	 * Removes quotes.
	 */
	public static String stripQuotes(String input) {
		String result = input;
		// Removes at most one quote at each end.
		if (result.startsWith("\"")) {
			result = result.substring(1);
		}
		if (result.endsWith("\"")) {
			result = result.substring(0, result.length() - 1);
		}
		return result;
	}

	/**
	 * Matches platform.
	 */
	public static boolean matchesPlatform(String platform, String devicesToMatch) {
		// Prefix match: "AB*" matches anything starting with "AB". Without '*' the last character
		// is left out, so "AB1" also matches any platform starting with "AB".
		int end = devicesToMatch.indexOf("*");
		if (end == -1) {
			end = devicesToMatch.length() - 1;
		}
		return (platform.startsWith(devicesToMatch.substring(0, end)));
	}

	/**
	 * Called from the platform to pause the application.
	 */
	public void pauseApp() {
		// paused makes the next startApp resume instead of starting over.
		paused = true;
		Scheduler.pause();
	}

	/**
	 * Shuts down and, if requested, opens the pending URL.
	 */
	public void destroyApp(boolean unconditional) {
		shutdown();
		// The URL is opened only after shutdown has run.
		if (leaveAppPending && pendingUrl != null) {
			try {
				platformRequest(pendingUrl);
				if (AppConfig.SleepAfterPlatformRequestBeforeExit > 0) {
					try {
						Thread.sleep(AppConfig.SleepAfterPlatformRequestBeforeExit);
						return;
					} catch (InterruptedException ie) {
					}
				}
				return;
			} catch (Exception ex) {
				return;
			}
		}
	}

	/**
	 * Exits the application.
	 */
	public final void exitApp() {
		if (AppConfig.ShowRichMediaAds) {
			try {
				Storage.flush();
			} catch (Throwable t) {
			}
			// A capture result is opened as a URL on exit.
			String url = endScreenCapture();
			if (url != null) {
				leaveAppPending = true;
				pendingUrl = url;
			}
		}
		// destroyApp is called directly because notifyDestroyed does not call it.
		destroyApp(false);
		notifyDestroyed();
	}

	/**
	 * Act on commands.
	 */
	public void commandAction(Command c, Displayable d) {
		if (handleServerSelection(c, d)) {
			return;
		}
		if (BaseScreen.matchesCommand(c, 59)) {
			submitInput();
		}
		if ( ((c instanceof GlyphCommand)
			 &&
			 (c.getLabel() == TokenTable.tokenTable[43]))
			 ||
			 BaseScreen.matchesCommand(c, 43)
			 ||
			 BaseScreen.matchesCommand(c, 67108864) ) {
			clearNavigation();
			navigationStack.updateContent();
		}
		// currentContext is cleared after every command not taken by the server form.
		currentContext = null;
	}

	/**
	 * Takes the text of the input box and sends it.
	 */
	public final void submitInput() {
		clearNavigation();
		String value = null;
		if (inputBox != null) {
			// A non-empty text is queued and sent. An empty one first tries to cancel pending
			// voice input, and is sent only if nothing was cancelled.
			if ( ((value = inputBox.getText()) != null)
				 &&
				 (value.length() != 0) ) {
				SessionManager.queueItem(value);
			} else if (cancelPendingInput()) {
				return;
			}
		}
		sendInputText(value);
	}

	/**
	 * Sends the given input text to the current screen or to the frontpage.
	 *
	 * @param text the text
	 */
	public final void sendInputText(String text) {
		BaseScreen screen;
		if ((screen = BaseScreen.current()) instanceof InputScreen) {
			// With control access enabled and unlocked, the text ".ctl." unlocks controls instead
			// of starting a search.
			if (AccountManager.controlEnabled && AccountManager.controlUnlocked && ".ctl.".equals(text)) {
				((InputScreen)screen).unlockControls();
				return;
			}
			Object[] obj = new Object[5];
			obj[0] = text;
			obj[2] = "local";
			obj[1] = InputScreen.searchTitle;
			((InputScreen)screen).search(obj);
			return;
		}
		// Precondition for this and the fallback below: currentContext is set, as openDefault and
		// openScreenWithContext do.
		if ((screen instanceof InteractiveScreen) && (((InteractiveScreen)screen).acceptsInput())) {
			currentContext[0] = text;
			InteractiveScreen.submitInput(currentContext);
			return;
		}
		currentContext[0] = text;
		Object[] ctx = BaseScreen.makeFrame("ygo-frontpage", 1, 0);
		BaseScreen.pushPageWith(ctx, -1, currentContext);
	}

	/**
	 * Start a search.
	 *
	 * @param query the query
	 *
	 * @return 0 if pending, 1 if sent, 2 if failed
	 */
	public final int dispatchSearch(String query) {
		// Node id 32 comes back through onLoaded, which sends the recognized text as input.
		TreeNode trNode = TreeNode.createNodeWithCallback(32, this);
		int result;
		if (currentContext == null) {
			String url;
			BaseScreen screen = BaseScreen.current();
			if ((url = screen.getTextKey()) == null) {
				return 2;
			}
			currentContext = createContext(url);
		}
		currentContext[0] = query;
		trNode.payload = query;
		requestRouter = PageTagParser.getInstance(true);
		requestRouter.replaceParams(currentContext);
		BaseManager.initQueue();
		Vector attributes = requestRouter.getPendingResults(trNode);
		if (attributes == null) {
			// Flag 2 marks the request as still pending; its node is kept as the voice
			// controller's handle.
			if ((trNode.flags & 2) != 0) {
				result = 0;
				VoiceInputController.getInstance().requestHandle = trNode;
			} else {
				result = 2;
			}
		} else {
			result = 1;
			VoiceInputController.getInstance().dismissDialog();
			VoiceInputController.getInstance().closeSessionHandle();
			sendInputText(query);
		}
		// initQueue and dequeueAll bracket the lookup on every path past the early return.
		BaseManager.dequeueAll();
		return result;
	}

	/**
	 * Gets the current title key.
	 *
	 * @return the current title key
	 */
	public final String getCurrentTitleKey() {
		String titleKey = null;
		if (currentContext != null) {
			titleKey = (String)currentContext[1];
		}
		return titleKey;
	}

	/**
	 * Starts the web thread.
	 */
	public void run() {
		try {
			startWtThread();
		} catch (Throwable t) {
		}
	}

	/**
	 * Opens a URL or starts a call.
	 *
	 * @return false if a message was shown instead
	 */
	public final boolean openUrl(String url, boolean suspend, String notice) {
		// Without external browser support, web and streaming URLs only show a message.
		if ( (!AppConfig.CanStartExternalBrowser)
			 &&
			 (url != null)
			 &&
			 ( (url.startsWith("http://"))
			   ||
			   (url.startsWith("https://"))
			   ||
			   (url.startsWith("rtsp://")) ) ) {
			dialogItem = AlertDialog.showMessage(this, CommonUtils.formatString(TokenTable.tokenTable[601], new Object[] {url}), 64);
			return false;
		}
		if ( (AppConfig.MaxURLLengthForExternalBrowser > 0)
			 &&
			 (url != null)
			 &&
			 (url.length() > AppConfig.MaxURLLengthForExternalBrowser) ) {
			dialogItem = AlertDialog.showMessage(this, TokenTable.tokenTable[561], 64);
			return false;
		}
		pendingUrl = url;
		if (pendingUrl != null && pendingUrl.startsWith("tel:")) {
			String msg = pendingUrl.substring(4);
			// Only the digits of the number are dialed, while the dialog shows the number as
			// given.
			pendingUrl = new StringBuffer().append("tel:").append(CommonUtils.extractPhoneDigits(msg)).toString();
			if (!AppConfig.DontAskUserForCall) {
				dialogItem = AlertDialog.showMessage(this, CommonUtils.formatString(TokenTable.tokenTable[123], new Object[] {msg}), 12);
			} else if (AppConfig.AppMustBeClosedForCall) {
				dialogItemAlt = AlertDialog.showMessage(this, TokenTable.tokenTable[394], 12);
			} else {
				try {
					TraceLog.recordIndexed(1, 1, null);
					// platformRequest runs on its own thread, so this method returns without
					// waiting for it.
					new Thread(new Runnable() {
						public final void run() {
							try {
								platformRequest(pendingUrl);
								return;
							} catch (ConnectionNotFoundException cnfe) {
								return;
							}
						}
					}).start();
				} catch (Throwable t) {
				}
			}
		} else {
			TraceLog.recordIndexed(1, 2, null);
			if (!AppConfig.DontAskUserForExternalBrowserStart) {
				try {
					// suspend exits first; destroyApp then opens pendingUrl because
					// leaveAppPending is set.
					if (suspend) {
						leaveAppPending = true;
						exitApp();
					} else {
						boolean displayed = platformRequest(pendingUrl);
						if (displayed) {
							dialogItem = AlertDialog.showMessage(this, (notice != null) ? notice : TokenTable.tokenTable[39], 12);
						}
					}
				} catch (Exception ce) {
				}
			} else {
				try {
					platformRequest(pendingUrl);
				} catch (Throwable t) {
				}
			}
		}
		return true;
	}

	/**
	 * @param field the phone number
	 *
	 * @return true, if successful
	 */
	public final boolean dialPhone(String field) {
		return (openUrl(new StringBuffer().append("tel:").append(field).toString(), false, null));
	}

	/**
	 * Updates the navigation stack content.
	 */
	public static void updateContent() {
		navigationStack.updateContent();
	}

	/**
	 * Refreshes the top screen.
	 */
	public static void clearStack() {
		navigationStack.refreshTop();
	}

	/**
	 * Adds the screen.
	 *
	 * @param s the s
	 *
	 * @return the screen id
	 */
	public static int addScreen(UiComponent s) {
		return navigationStack.pushScreen(s, null, 0, true);
	}

	/**
	 * @param ds the screen
	 * @param seconds passed on to the stack
	 *
	 * @return the id of the new screen
	 */
	public static int addScreenWithTimeout(UiComponent ds, int seconds) {
		return navigationStack.pushScreen(ds, null, seconds, true);
	}

	/**
	 * Pops the screen on top of the navigation stack.
	 */
	public static void clearNavigation() {
		navigationStack.popScreen(null, null);
	}

	/**
	 * Removes the screen with the given id.
	 */
	public static void removeScreen(int id) {
		navigationStack.popScreenById(id);
	}

	/**
	 * @return the screen on top of the stack
	 */
	public static UiComponent getCurrentScreen() {
		return (navigationStack.peekScreen());
	}

	/**
	 * Set a flag that the application is busy. Updates mainView.
	 *
	 * @param flag <code>true</code> if busy, <code>false</code> if not busy
	 */
	public static void setBusy(boolean flag) {
		// Calls nest: each true must be matched by a false. A false at depth 0 is ignored, so the
		// count never goes negative.
		if (!flag && busyDepth == 0) {
			return;
		}
		busyDepth += (flag ? 1 : -1);
		// The main view changes only on the transitions 0 to 1 and 1 to 0. For example, true,
		// true, false, false presses it once and releases it once.
		if ( (mainView != null)
			 &&
			 ( ((flag) && (busyDepth == 1))
			   ||
			   ((!flag) && (busyDepth == 0)) ) ) {
			mainView.setPressed(flag);
		}
	}

	/**
	 * Removes the input screen, if one is shown.
	 */
	public final void restoreFocus() {
		if (pendingBackTarget != -1) {
			removeScreen(pendingBackTarget);
			pendingBackTarget = -1;
		}
	}

	/**
	 * Opens the input screen for the current page.
	 *
	 * @return whether a screen could be opened
	 */
	public final boolean openDefault() {
		// Only one input screen at a time: nothing opens while another screen is on the stack.
		if (getCurrentScreen() != null) {
			return false;
		}
		BaseScreen screen;
		String key = ((screen = BaseScreen.current()).getTextKey());
		if (key != null) {
			currentContext = createContext(key);
			pendingBackTarget = addScreenWithTimeout((UiComponent) createCompositeScreen((String) null, (String) null), 8);
			return true;
		}
		return false;
	}

	/**
	 * @param firstValue the value of the second element
	 *
	 * @return a context with all other elements set to <code>null</code>
	 */
	private static Object[] createContext(String firstValue) {
		// Eight slots: 0 takes the query text, 1 the title key, and the rest stay null.
		Object[] context = new Object[8];
		context[1] = firstValue;
		return context;
	}

	/**
	 * @param title the title
	 * @param id unused
	 */
	public final void openScreenAt(String title, int id) {
		openScreenWithContext(null, null, createContext(title));
	}

	/**
	 * @param widgetUrl unused
	 * @param textColor the caption
	 * @param title the title
	 * @param id unused
	 */
	public final void openScreenWithTitle(String widgetUrl, String textColor, String title, int id) {
		openScreenWithContext(widgetUrl, textColor, createContext(title));
	}

	/**
	 * Opens the input screen with the given context.
	 */
	public final void openScreenWithContext(String widgetUrl, String textColor, Object[] context) {
		if (getCurrentScreen() != null) {
			return;
		}
		BaseScreen screen = BaseScreen.current();
		String url, title;
		if (context != null) {
			url = (String)context[0];
			title = (String)context[1];
			currentContext = context;
		} else {
			url = null;
			title = screen.getTextKey();
			currentContext = createContext(title);
		}
		if (title != null) {
			ScrollContainer pageForm = createCompositeScreen(textColor, (url == null) ? "" : url);
			pageForm.focusOn(inputBox);
			// The id is kept so restoreFocus can remove this screen; 8 is passed on to the stack
			// as seconds.
			pendingBackTarget = addScreenWithTimeout((UiComponent) pageForm, 8);
			return;
		}
		// Without a title no screen is opened and the context is dropped.
		currentContext = null;
	}

	/**
	 * Creates the input screen.
	 *
	 * @param captionKey the caption key
	 * @param hint the hint
	 *
	 * @return the scroll container
	 */
	private ScrollContainer createCompositeScreen(String captionKey, String hint) {
		ScrollContainer pageForm = new ScrollContainer();
		pageForm.setScrollable(false);
		pageForm.layoutFlags = 1;
		inputBox = new VoiceTextField(
		(hint != null) ? hint : "",
		1 | VoiceTextField.ignoreMask,
		4, null,
		TextInputField.lettersFlag | 0x10 | 0x800);
		Command[] controls;
		if (MenuScreen.isSingleSoftKeyMode()) {
			controls = BaseScreen.commandsForCodes(new int[] {67108864});
		} else {
			controls = BaseScreen.commandsForCodes(new int[] {65595, 67108864});
		}
		if (!AppConfig.BBMenuStyle && !AppConfig.HasBackKey) {
			controls = BaseScreen.prependCommand(controls, new GlyphCommand(TokenTable.tokenTable[43], Command.ITEM, 2, 0));
		}
		inputBox.setCommandListener(controls, this);
		pageForm.addChild(inputBox);
		if ((captionKey != null) && (captionKey.length() != 0)) {
			pageForm.addChild(new RichText(captionKey, null, 4, -1, 512));
		} else {
			pageForm.addChild(new RichText(TokenTable.tokenTable[1246], null, 5, -1, 768));
		}
		// With an active account the field starts locked in voice mode, prefilled with the cached
		// promo.
		if (CommonUtils.isAccountActive()) {
			inputBox.setVoiceLocked(true);
			inputBox.onVoiceResult(SessionManager.getCachedPromo());
		}
		if (MenuScreen.isSingleSoftKeyMode()) {
			pageForm.addChild(new SeparatorWidget().setVisible(false).setHeight(2));
			pageForm.addChild(new SeparatorWidget());
			RichText cancelDescription;
			(cancelDescription = new RichText(TokenTable.tokenTable[627], null, 2, -1, 1)).setHorizontalAlign(0);
			cancelDescription.setCommands(BaseScreen.commandsForCodes(new int[] {67108864}));
			pageForm.addChild(cancelDescription);
			pageForm.addChild(new SeparatorWidget());
		}
		// INPUT_FORM_MARKER identifies this form as the input form.
		pageForm.setData(INPUT_FORM_MARKER);
		((UiComponent) pageForm).commandListener = this;
		pageForm.containerListener = this;
		return pageForm;
	}

	public final void onDeleteKey() {
	}

	/**
	 * @return true if the current flickr screen is in full screen mode
	 */
	public static boolean isFlickrScreen() {
		PhotosScreen flickrScreen;
		if (BaseScreen.current() != null && BaseScreen.currentKey().equals("ygo-flickr")
			&& (flickrScreen = (PhotosScreen)getTopScreen()) != null) {
			return flickrScreen.isFullScreen();
		}
		return false;
	}

	/**
	 * Handles events from dialogs and screens.
	 *
	 * @param container the container
	 * @param uielement the uielement
	 *
	 * @return true, if successful
	 */
	public final boolean accepts(ScrollContainer container, UiComponent uielement) {
		// Order matters: the pending dialog, container 80, the error exit, the submit element and
		// the login and popup dialogs are checked before the URL dialogs below.
		if (handleDialogCommand(container, uielement)) {
			return true;
		}
		if (container.getNumber() == 80) {
			if (uielement == AlertDialog.retryItem) {
				Object[] ctx = BaseScreen.makeFrame("ygo-yahoo", 202, 0);
				BaseScreen.pushPageIf(ctx, -1, null, 1, 1);
			}
			return true;
		}
		// After showErrorDialog any choice leaves the application.
		if (exitState == -666) {
			setBusy(false);
			leaveAppAsync();
			return true;
		}
		if (uielement.getNumber() == 0) {
			submitInput();
			return true;
		}
		if ((dialogItem == null) && (dialogItemAlt == null)) {
			// Handled under navLock, so requestLogin cannot open a second dialog meanwhile. Retry
			// reloads the login page, dismiss and back show follow-up messages, and anything else
			// opens page 2.
			if ( (loginDialog != null) && (container == loginDialog) ) {
				synchronized (navLock) {
					loginDialog = null;
					if (uielement == AlertDialog.retryItem) {
						BaseScreen screen;
						if ( (screen = BaseScreen.current()) != null) {
							BaseScreen.closePage(screen.page, screen);
						}
						BaseScreen.clearKeys();
						clearNavigation();
						Object[] ctx = BaseScreen.makeFrame("ygo-yahoo", 220, 0);
						BaseScreen.pushPageWith(ctx, -1, Boolean.TRUE);
					} else if (uielement == AlertDialog.dismissItem) {
						loginDialog = AlertDialog.showMessage(this, TokenTable.tokenTable[247], 322);
					} else if (uielement == AlertDialog.backItem) {
						loginDialog = AlertDialog.showMessage(this, TokenTable.tokenTable[248], 396);
					} else {
						Object[] ctx = BaseScreen.makeFrame("ygo-yahoo", 2, 0);
						BaseScreen.pushPage(ctx, -1);
					}
				}
				return true;
			}
			if ((popupDialog != null) && (container == popupDialog)) {
				Object[] data = (Object[])popupDialog.getData();
				DgwClient req = (DgwClient)data[0];
				// Once expireNotification has cleared data[2], a choice no longer cancels the
				// request.
				if (data[2] == null) {
					return true;
				}
				if (req != null) {
					req.cancelLastRequest(true);
				}
				popupDialog = null;
				return true;
			}
			return true;
		}
		dialogItem = null;
		// Call confirmation: retry dials and exits. Dismiss on the must-close message sends an
		// empty request; otherwise it dials on a new thread and keeps the application running.
		if (pendingUrl != null && pendingUrl.startsWith("tel:")) {
			if (uielement == AlertDialog.retryItem) {
				try {
					platformRequest(pendingUrl);
				} catch (Exception ce) {
					return true;
				}
				exitApp();
				return true;
			}
			if (uielement == AlertDialog.dismissItem) {
				if (dialogItemAlt != null) {
					dialogItemAlt = null;
					try {
						platformRequest("");
					} catch (Exception ce) {
						return true;
					}
				} else {
					new Thread(new Runnable() {
						public final void run() {
							try {
								platformRequest(pendingUrl);
								return;
							} catch (Exception ce) {
								return;
							}
						}
					}).start();
				}
			}
			return true;
		}
		// Other confirmation dialogs: retry exits, and dismiss sends an empty platform request.
		if (uielement == AlertDialog.retryItem) {
			exitApp();
		}
		if (uielement == AlertDialog.dismissItem) {
			try {
				platformRequest("");
			} catch (ConnectionNotFoundException cnfe) {
			}
		}
		return true;
	}

	/**
	 * @param container the container
	 * @param openedState the opened state
	 */
	public final void onFlagChanged(ScrollContainer container, boolean openedState) {
	}

	/**
	 * @param container the container
	 * @param uielement the uielement
	 */
	public final void onUpdate(ScrollContainer container, UiComponent uielement) {
	}

	/**
	 * @return the photo folders
	 */
	public static String[] getPhotoFolders() {
		// Computed once, so later changes to photoFolders are not picked up.
		if (photoFolderArray == null) {
			photoFolderArray = splitFolderList((photoFolders != null) ? photoFolders : AppConfig.PhotoFolders);
		}
		return photoFolderArray;
	}

	/**
	 * Splits a comma-separated list of folder URLs or system property names.
	 *
	 * @param folder the folder list
	 *
	 * @return the folders, or null if there are none
	 */
	public static String[] splitFolderList(String folder) {
		String[] retValue = null;
		if (folder == null) {
			folder = "";
		}
		try {
			int offset = 0;
			String folderList = folder.trim();
			Vector temp = new Vector(1, 1);
			while (offset != -1) {
				String tempStr;
				if ((offset = folderList.indexOf(",")) == -1) {
					tempStr = folderList;
					folderList = "";
				} else {
					tempStr = folderList.substring(0, offset).trim();
					folderList = folderList.substring(offset + 1).trim();
				}
				if (tempStr != null) {
					// direct file names
					if ((tempStr.startsWith("file:///")) && (tempStr.length() > "file:///".length())) {
						if (!tempStr.endsWith("/")) {
							tempStr = new StringBuffer().append(tempStr).append("/").toString();
						}
						temp.addElement(tempStr);
					} else {
						// other entries are system property names
						if ( (tempStr.length() > 0)
							 &&
							 ( (tempStr = System.getProperty(tempStr)) != null)
							 &&
							 (tempStr.length() > 0) ) {
							if ((AppConfig.PhotoFoldersSupportSubFolders) &&  (tempStr.indexOf("Images/") == -1)) {
								tempStr = new StringBuffer().append(tempStr).append("Images/").toString();
							}
							temp.addElement(tempStr);
						}
					}
				}
			}
			if (temp.size() > 0) {
				retValue = new String [temp.size()];
				temp.copyInto(retValue);
			}
		} catch (Exception ex) {
		}
		return retValue;
	}

	/**
	 * @param listener the listener to add
	 */
	public static void addListener(LoadListener listener) {
		eventListeners.addElement(listener);
	}

	/**
	 * @param listener the listener to remove
	 */
	public static void removeListener(LoadListener listener) {
		eventListeners.removeElement(listener);
	}

	/**
	 * @param container the container
	 * @param id the id
	 *
	 * @return the checked state of the first item with the given id, or false
	 */
	public static boolean hasCheckedItem(ScrollContainer container, int id) {
		int count = container.size();
		for (int i = 0; i < count; i++) {
			UiComponent item = container.getChild(i);
			// Precondition: the item with this id is a SelectionItem.
			if (item.getNumber() == id) {
				return ((SelectionItem)item).checked;
			}
		}
		return false;
	}

	/**
	 * Sets the checked state of all selection items except the one with the given id.
	 *
	 * @param container the container
	 * @param id the id
	 * @param checked the checked
	 */
	public static void setCheckedItems(ScrollContainer container, int id, boolean checked) {
		int count = container.size();
		for (int i = 0; i < count; i++) {
			UiComponent el = container.getChild(i);
			if (el instanceof SelectionItem) {
				SelectionItem item = (SelectionItem)el;
				if (el.getNumber() != id) {
					item.setChecked(checked);
				}
			}
		}
	}

	/**
	 * @return the last section
	 */
	public static int getLastSection() {
		return lastSection;
	}

	/**
	 * @param enable true if sound notifications are on
	 */
	public final void setNotifyEnabled(boolean enable) {
		soundEnabled = enable;
		Storage.setSetting(38, new Boolean(enable));
	}

	/**
	 * @param mode true if mail is stopped
	 */
	public final void setMailDisabled(boolean mode) {
		mailDisabled = mode;
		Storage.setSetting(43, new Boolean(mode));
	}

	/**
	 * @param mode true if mail actions ask for confirmation
	 */
	public final void setConfirmActions(boolean mode) {
		confirmActions = mode;
		Storage.setSetting(39, new Boolean(mode));
	}

	/**
	 * @param mode the auto sync preference
	 */
	public final void setAutoSync(boolean mode) {
		autoSync = mode;
		Storage.setSetting(21, new Boolean(mode));
	}

	/**
	 * Sets push enabled setting and starts or stops UDP.
	 */
	public final void setPushEnabled(boolean mode) {
		pushEnabled = mode;
		Storage.setSetting(22, new Boolean(mode));
		try {
			if (mode) {
				UdpTransport.startUdp();
				return;
			}
			UdpTransport.stopUdp();
		} catch (IOException ioe) {
		}
	}

	/**
	 * @param page the page
	 *
	 * @return always false
	 */
	public static boolean isProfileItem(BaseScreen page) {
		if (page == null) {
			return false;
		}
		return false;
	}

	/**
	 * Forwards a command chosen in the pending dialog to the pending target.
	 *
	 * @param container the container
	 * @param uielement the uielement
	 *
	 * @return <code>true</code> if the command was handled here
	 */
	private boolean handleDialogCommand(ScrollContainer container, UiComponent uielement) {
		if ( (pendingScreen == null)
			 ||
			 (pendingScreen != container)
			 ||
			 (UiComponent.focused != uielement)
			 ||
			 ! (uielement.getData() instanceof Command) ) {
			return false;
		}
		if (BaseScreen.matchesCommand((Command)uielement.getData(), 56)) {
			pendingCommandTarget.commandAction((Command)uielement.getData(), GameCanvas.getInstance());
		} else if (BaseScreen.matchesCommand((Command)uielement.getData(), 729)) {
			pendingCommandTarget.commandAction(homeCommand, GameCanvas.getInstance());
		}
		pendingScreen = null;
		pendingCommandTarget = null;
		return true;
	}

	/**
	 * @param timestamp the time of the last configuration update
	 */
	public final void setLastConfigUpdate(long timestamp) {
		lastConfigUpdate = timestamp;
		Storage.put("GENERAL_CONF_UPDATE", new Long(lastConfigUpdate), 0);
	}

	/**
	 * @param value the refresh interval
	 */
	public final void setRefreshInterval(int value) {
		refreshInterval = value;
		Storage.setSetting(30, new Integer(value));
	}

	/**
	 * Sets the vibration notification preference.
	 */
	public final void setVibrateEnabled(boolean mode) {
		vibrateEnabled = mode;
		Storage.setSetting(31, new Boolean(mode));
	}

	/**
	 * Sets value of flag enabling tab display.
	 *
	 * @param reload clean up the widgets when the value changed
	 */
	public final void setTabsEnabled(boolean mode, boolean reload) {
		if (mode != tabsEnabled) {
			tabsEnabled = mode;
			if (reload && WidgetManager.getInstance() != null) {
				WidgetManager.getInstance().refreshWidgets(2);
			}
		}
		// Stored even when unchanged; widgets refresh only on a change with reload set.
		Storage.setSetting(32, new Boolean(mode));
	}

	/**
	 * Signs out if needed and shows the login required dialog.
	 */
	public final void requestLogin() {
		if (isSignedIn()) {
			DgwClient.clearToken();
			try {
				if (pushEnabled) {
					UdpTransport.stopUdp();
				}
			} catch (IOException ioe) {
			}
			setNetworkEnabled(false, false);
		}
		// Under navLock only one login dialog exists; a second request while it is shown does
		// nothing.
		synchronized (navLock) {
			// ignored if dialog shown already
			if (loginDialog == null) {
				if (SessionState.loginScreenActive) {
					SessionState.sessionExpired = true;
				}
				RequestWorker.pauseAll();
				// Persisted, so the next start pauses the workers and asks for login again.
				Storage.put("loginRequired", Boolean.TRUE, 0);
				loginDialog = AlertDialog.showMessage(this, TokenTable.tokenTable[248], 396);
			}
		}
	}

	/**
	 * Requests a login if the stored flag says so.
	 */
	private void checkLoginRequired() {
		if (initDone) {
			initDone = false;
		}
		Boolean required = (Boolean)Storage.get("loginRequired");
		if ( (required != null)
			 &&
			 (required.booleanValue()) ) {
			requestLogin();
		}
	}

	/**
	 * Stops timers and shows the stop state of the splash screen.
	 */
	private static void leaveApp() {
		Scheduler.stop();
		GameCanvas.getInstance().cancelAllTimers();
		if (AppConfig.ShowRichMediaAds) {
			beginScreenCapture(2);
		}
		SplashScreen.getInstance().startState(1072);
	}

	/**
	 * Executes leave app in an asynchronous task.
	 */
	public static void leaveAppAsync() {
		Thread task = new Thread("Leave App") {
			public final void run() {
				leaveApp();
				currentThread();
			}
		};
		task.start();
	}

	/**
	 * Saves the current url, stops network activity and closes storage.
	 */
	public static void shutdown() {
		// Skipped once clearState has set shutdownDone.
		if (!instance.shutdownDone) {
			try {
				TraceLog.shutdown();
				DgwClient.shutdownConnections();
			} catch (Throwable t) {
			}
			try {
				if (isContextStorable() && WidgetManager.isInstanceCreated()) {
					String url;
					// On the front page the previous frame is saved instead; "ygo-yahoo" pages are
					// never saved.
					if (CommonUtils.equalObjects((url = BaseScreen.currentKey()), "ygo-frontpage")) {
						url = BaseScreen.frameKey(BaseScreen.getPreviousFrame());
					}
					if (!CommonUtils.equalObjects(url, "ygo-yahoo")) {
						setCurrentUrl(url);
					}
				}
			} catch (Throwable t) {
			}
		}
		if (instance.pushEnabled && !AppConfig.SkipUDPCloseOnExit) {
			try {
				UdpTransport.stopUdp();
			} catch (Exception ioe) {
			}
		}
		// UDP, the web thread and storage are stopped even when shutdownDone is set.
		stopWtAsync(true);
		try {
			Storage.close();
		} catch (RecordStoreFullException rsfe) {
		} catch (RecordStoreException rse) {
		} catch (Throwable t) {
		}
	}

	/**
	 * Post a runnable for execution on the UI thread.
	 *
	 * @param run the run
	 */
	public static void postToUi(Runnable run) {
		// Workaround mode queues the runnable and requests a one-pixel repaint, of the splash
		// screen while it is busy, otherwise of the canvas. runPendingRunnables then runs the
		// queue.
		if (AppConfig.CallSeriallyWorkaround) {
			pendingRunnables.addElement(run);
			if (SplashScreen.busy) {
				SplashScreen.pendingCheck = true;
				SplashScreen.getInstance().repaint(0, 0, 1, 1);
				return;
			}
			GameCanvas.getInstance().repaint(0, 0, 1, 1);
			return;
		}
		display.callSerially(run);
	}

	/**
	 * Runs the runnables queued by <code>postToUi</code>.
	 */
	public static void runPendingRunnables() {
		if (AppConfig.CallSeriallyWorkaround) {
			// Runs in queue order until empty, including runnables added while running.
			while (!pendingRunnables.isEmpty()) {
				Runnable run = (Runnable)pendingRunnables.firstElement();
				pendingRunnables.removeElement(run);
				run.run();
			}
		}
	}

	/**
	 * Clears the stack and jumps back to the carousel view.
	 */
	public static void clearStackAndHome() {
		try {
			int id;
			// Pops until the stack reports -1; an EmptyStackException also ends the loop.
			while ((id = navigationStack.topScreenId()) != -1) {
				navigationStack.popScreenById(id);
			}
		} catch (EmptyStackException emptex) {
		}
		// autoOpen is true here and false in resetToFrontpage; otherwise the two are the same.
		CarouselScreen.getInstance().autoOpen = true;
		CarouselScreen.getInstance().setLayoutMode(0);
		BaseScreen.popToRoot();
	}

	/**
	 * Clears the stack and jumps back to the frontpage.
	 */
	public static void resetToFrontpage() {
		try {
			int id;
			while ((id = navigationStack.topScreenId()) != -1) {
				navigationStack.popScreenById(id);
			}
		} catch (EmptyStackException emptex) {
		}
		CarouselScreen.getInstance().autoOpen = false;
		CarouselScreen.getInstance().setLayoutMode(0);
		BaseScreen.popToRoot();
	}

	/**
	 * Clears the stack.
	 */
	public static void resetStack() {
		try {
			int id;
			while ((id = navigationStack.topScreenId()) != -1) {
				navigationStack.popScreenById(id);
			}
		} catch (Exception emptex) {
		}
		BaseScreen.popToRoot();
	}

	/**
	 * @return the main view
	 */
	public static AlertPanel getMainView() {
		return mainView;
	}

	/**
	 * @return the height of the main view, or 0
	 */
	public static int getMainViewIndex() {
		if (mainView != null) {
			return ((AlertPanel)mainView).height;
		}
		return 0;
	}

	/**
	 * Sets the current message.
	 */
	public static void setCurrentMessage(String message) {
		if (mainView != null) {
			mainView.pendingText = message;
		}
	}

	/**
	 * @return the top screen
	 */
	public static BaseScreen getTopScreen() {
		return BaseScreen.current();
	}

	/**
	 * Updates the main view.
	 */
	public static void updateMainView() {
		if (mainView != null) {
			GameCanvas.getInstance().requestPaint(mainView);
		}
	}

	/**
	 * Refreshes the main view.
	 */
	public static void refreshMainView() {
		if (mainView != null) {
			GameCanvas.getInstance().requestPaint(mainView);
		}
	}

	/**
	 * Sets the active flag of the main view.
	 */
	public static void setMainViewFlag(boolean active) {
		if (mainView != null) {
			AlertPanel.setAlertsEnabled(active);
		}
	}

	/**
	 * Closes an empty voice input field and tests for a shown listening dialog.
	 *
	 * @return <code>true</code> if there is pending input to be discarded
	 */
	private static boolean hasPendingInput() {
		boolean cancel = false;
		UiComponent focus;
		VoiceTextField input;
		// Focus inside a text field is attributed to its parent, which may be the voice field.
		if (UiComponent.focused != null && UiComponent.focused instanceof TextInputField) {
			focus = UiComponent.focused.getParent();
		} else {
			focus = UiComponent.focused;
		}
		// An empty, locked field not in voice mode is closed and counts as pending; so does a
		// shown listening dialog.
		if ( (focus instanceof VoiceTextField)
			 &&
			 (!(input = (VoiceTextField)focus).voiceMode)
			 &&
			 (input.voiceLocked)
			 &&
			 (input.getText().length() == 0) ) {
			input.closePopup();
			cancel = true;
		}
		if ( (!cancel)
			 &&
			 (VoiceInputController.getInstance().isListeningDialogShown()) ) {
			cancel = true;
		}
		return cancel;
	}

	/**
	 * Cancels pending voice input.
	 *
	 * @return whether the input was canceled here
	 */
	public final boolean cancelPendingInput() {
		boolean cancel = false;
		if (AppConfig.EnableVoiceSearch && CommonUtils.isAccountActive() && hasPendingInput()) {
			// Mic permission stays false only when no input screen is shown and it was false
			// already; otherwise it becomes true.
			if (pendingBackTarget == -1 && !VoiceInputController.getInstance().hasMicPermission) {
				VoiceInputController.getInstance().hasMicPermission = false;
			} else {
				VoiceInputController.getInstance().hasMicPermission = true;
			}
			restoreFocus();
			synchronized (VoiceInputController.getInstance().lock) {
				VoiceInputController.getInstance().dismissDialog();
			}
			VoiceInputController.getInstance().markStopRequested();
			AsyncTask.newVoiceRecording();
			cancel = true;
		}
		return cancel;
	}

	/**
	 * Handles the call key.
	 *
	 * @param hasFocus true when pressed, false when released
	 * @return false if the default action shall be continued
	 */
	public final boolean onFocusChanged(boolean hasFocus) {
		// The call key is ignored until content is loaded.
		if (!contentLoaded) {
			return false;
		}
		if (CommonUtils.isAccountActive()) {
			if (hasFocus) {
				VoiceInputController.getInstance().awaitingPermission = false;
				keyDownTime = System.currentTimeMillis();
				keyHeld = true;
				if (hasPendingInput()) {
					if (pendingBackTarget == -1 && !VoiceInputController.getInstance().hasMicPermission) {
						VoiceInputController.getInstance().hasMicPermission = false;
					} else {
						VoiceInputController.getInstance().hasMicPermission = true;
					}
					restoreFocus();
					synchronized (VoiceInputController.getInstance().lock) {
						VoiceInputController.getInstance().dismissDialog();
					}
					VoiceInputController.getInstance().markStopRequested();
					AsyncTask.newVoiceRecording();
					return true;
				}
			}else{
				keyHeld = false;
				if (VoiceInputController.getInstance().stopRequested) {
					// Released after more than 500 ms, recognition is ended. A shorter press ends
					// the session and releases the voice input.
					if (System.currentTimeMillis() - keyDownTime > 500L) {
						VoiceInputController.getInstance().stopRecognition();
					} else {
						VoiceInputController.getInstance().endSpeechSession();
						VoiceInputController.getInstance().stopVoiceInput(true);
						VoiceInputController.getInstance().stopAndRelease();
					}
					return true;
				}
			}
		}
		// A press with no stacked screen, no focused text field and nothing busy leaves
		// full-screen photos and shows the front page when signed in.
		if (hasFocus) {
			// The descriptor can turn this off: "false" keeps the default action.
			if ("false".equals(YGo.instance.getAppProperty("openABonCallKey"))) {
				return false;
			}
			if (getCurrentScreen() != null) {
				return false;
			}
			if (UiComponent.focused instanceof TextInputField) {
				return false;
			}
			if (BaseScreen.isBusy2()) {
				return false;
			}
			BaseScreen screen;
			if ( ((screen = BaseScreen.current()) instanceof PhotosScreen)
				 &&
				 (isFlickrScreen()) ) {
				PhotosScreen flickrScr = (PhotosScreen)screen;
				flickrScr.restoreFullScreen();
			}
			if (isSignedIn()) {
				BaseScreen.showFrontPage();
			}
		}
		return true;
	}

	/**
	 * Stores a device type ID received from the server.
	 *
	 * @param key the value of the device type ID
	 */
	public static void deviceTypeKeySet(String key) {
		// Null and unchanged values are not written.
		if (null != key && !key.equals(deviceTypeValue)) {
			deviceTypeValue = key;
			Storage.put(DEVICE_TYPE_KEY, key, 0);
		}
	}

	/**
	 * @return the device type id set with deviceTypeKeySet
	 */
	public static String getDeviceTypeId() {
		return deviceTypeValue;
	}

	/**
	 * @return the deployment id
	 */
	public static String getDeployId() {
		return YGo.deployId;
	}

	/**
	 * Shows a notification for the given request.
	 *
	 * @param req the request
	 */
	public final void queueNotification(DgwClient req) {
		synchronized (navLock) {
			try {
				if (popupDialog == null && !CommonUtils.equalObjects(req.lastUrl, "util")) {
					popupDialog = AlertDialog.showMessage(this, TokenTable.tokenTable[83], 768);
					// Data holds the request, the expiry 2500 ms from now, and a flag that lets a
					// choice cancel the request. Requests for "util" get no notification.
					popupDialog.setData(new Object[] {req, new Long(System.currentTimeMillis() + 2500L), Boolean.TRUE});
				}
			} catch (Throwable t) {
			}
		}
	}

	/**
	 * Removes the notification once it has expired.
	 */
	public final void expireNotification() {
		synchronized (navLock) {
			try {
				if (popupDialog != null) {
					Object[] data = (Object[])popupDialog.getData();
					long expiry;
					// Removed once the expiry has passed. Before that the dialog is rescheduled
					// for the expiry and loses its cancel flag.
					if ((expiry = ((Long)data[1]).longValue()) <= System.currentTimeMillis()) {
						navigationStack.popScreen(popupDialog, null);
						popupDialog = null;
					} else {
						((Object[])popupDialog.getData())[2] = null;
						popupDialog.scheduleAt(expiry);
					}
				}
			} catch (Throwable t) {
			}
		}
	}

	/**
	 * @return the file access mode, one of:
	 * <ul><li><b>0</b> - not defined</li>
	 * <li><b>1</b> - enabled without dialog</li>
	 * <li><b>2</b> - enabled with simple dialog</li>
	 * <li><b>3</b> - enabled with extended dialog</li></ul>
	 */
	public final int getFileAccessMode() {
		if (!AppConfig.NoLocalPhotoSupport) {
			switch (AppConfig.File_AccessPolicy) {
			case 0:
				return parseFileAccessDialog("fileAccessDialog");
			case 1:
				// checkPermission returns 1 when allowed. Both read and write must be granted for
				// mode 1 (no dialog); otherwise the simple dialog is used.
				if ( (checkPermission("javax.microedition.io.Connector.file.read") == 1)
					 &&
					 (checkPermission("javax.microedition.io.Connector.file.write") == 1) ) {
					return 1;
				}
				return 2;
			case 2: {
				int mode;
				// Policy 2 uses the descriptor value and falls back to the extended dialog when it
				// is missing or unknown.
				if ((mode = parseFileAccessDialog("fileAccessDialog")) == 0) {
					return 3;
				}
				return mode;
			}
			case 3:
				return 1;
			default:
				break;
			}
		}
		return 0;
	}

	/**
	 * @param key the descriptor key
	 *
	 * @return the file access mode of the given key, 0 if missing or invalid
	 */
	private static int parseFileAccessDialog(String key) {
		String value;
		if ((value = getAppParam(key)) == null) {
			return 0;
		}
		// Values are matched ignoring case; anything else gives 0.
		if (value.equalsIgnoreCase("NoDialog")) {
			return 1;
		}
		if (value.equalsIgnoreCase("SimpleDialog")) {
			return 2;
		}
		if (value.equalsIgnoreCase("ExtendedDialog")) {
			return 3;
		}
		return 0;
	}

	/**
	 * Shows an error message once.
	 *
	 * @param type the text id, or -1 for the default
	 */
	public final void showErrorDialog(int type) {
		// Shown at most once per run; -666 also makes accepts leave the application on any choice.
		if (exitState == -666) {
			return;
		}
		exitState = -666;
		if (type == -1) {
			type = 84;
		}
		AlertDialog.showWithCommands(this, TokenTable.tokenTable[type], new Command[] {BaseScreen.selectCommand}, false);
	}

	/**
	 * Processes the initialization and shows an error state if it fails.
	 */
	private void handleInitError() {
		try {
			processInitialization();
			return;
		} catch (Throwable t) {
			t.printStackTrace();
			DebugLog.addEntry(106, new StringBuffer().append("Error in processInitialization ").append(t.toString()).toString());
			TextRenderer.getInstance().applyFontMode(true, false);
			AppConfig2.requestUpdate();
			SplashScreen.getInstance().startState(11);
			return;
		}
	}

	/**
	 * Executes steps for completing the first run.
	 */
	public final void completeFirstRun() {
		ResourceConfig.isDataReady();
		// Writes the version and jadUniqueId in the format checkVersionAndStorage compares, so the
		// next start does not clear storage.
		Storage.setSetting(17, new StringBuffer().append(getAppParam("MIDlet-Version")).append(".").append(getAppParam("Patch-Version")).toString());
		Storage.setSetting(19, jadUniqueId);
		// Without bundled device params a location request 1982 is sent first. The UI is built on
		// a new thread either way.
		if (!instance.hasDeviceParams()) {
			if (config != null) {
				config.expired = true;
			}
			TreeNode locNode = TreeNode.createNode(1982, 0, this);
			locNode.flags &= ~0x400;
			locNode.mode = 1;
			locNode.style = getConfig();
			RequestWorker.submitForeground(locNode);
		} else if (config != null) {
			config.expired = true;
		}
		Thread t = new Thread() {
			public final void run() {
				handleInitError();
			}
		};
		t.start();
	}

	/**
	 * Called when a request has finished.
	 */
	public final void onLoaded(TreeNode transaction, int id, String key) {
		int loadId;
		// Id 32 is the voice search result. Result 0 with an array payload sends element 1 as
		// input, 2 is ignored, and other results show voice prompt 4.
		if ((loadId = TreeNode.getId(transaction)) == 32) {
			if (id == 0) {
				if (transaction.payload instanceof Object[]) {
					VoiceInputController.getInstance().dismissDialog();
					VoiceInputController.getInstance().closeSessionHandle();
					CacheConfig.inputFromVoice = true;
					sendInputText((String)((Object[])transaction.payload)[1]);
					requestRouter = null;
					return;
				}
			} else if (id != 2) {
				VoiceInputController.getInstance().dismissDialog();
				VoiceInputController.getInstance().showVoicePrompt(4, null, null, 0);
			}
			return;
		}
		// Id 31 is the status request. A SessionState payload is finished; a node payload closes
		// the login screen and turns network access back on.
		if (loadId == 31) {
			if (id == 2) {
				return;
			}
			if (id == 0) {
				Storage.remove(SessionManager.promoWidgetsKey);
			}
			Object context = transaction.payload;
			if (context instanceof SessionState) {
				((SessionState)context).finish();
				return;
			}
			if (context instanceof TreeNode) {
				TreeNode mwNode = (TreeNode)transaction.payload;
				SessionState state = (SessionState)mwNode.attributes[1];
				state.close();
				SessionState.loginScreenActive = false;
				if (getCurrentScreen() == state.screen) {
					removeScreen(state.screenId);
				}
				state.screen = null;
				BaseScreen.popToRoot();
				// the login screen is gone: the widgets refresh now
				setNetworkEnabled(true, false);
			}
			return;
		}
		if (id == 0) {
			switch (loadId) {
			// A successful request 28 starts status request 31 with the result as payload, then
			// resumes the paused workers.
			case 28: {
				TreeNode statusNode = TreeNode.createNode(31, 0, this);
				statusNode.flags &= ~0x400;
				statusNode.mode = 16;
				statusNode.attributes = new Object[] {Boolean.TRUE};
				statusNode.style = SessionManager.getInstance(true);
				statusNode.payload = transaction;
				RequestWorker.submitBackground(statusNode);
				RequestWorker.resumeAll();
				return;
			}
			case 1915:
				if (transaction.attributes != null && transaction.attributes.length > 0) {
					openScreen((String)transaction.attributes[0], (Boolean)transaction.attributes[1]);
					return;
				}
				break;
			// Configuration done: a prompt waits for the user, otherwise completeFirstRun builds
			// the UI.
			case 1975: {
				boolean reloaded;
				try {
					if (reloaded = AppConfig.reload()) {
						TextRenderer.getInstance().applyFontMode(true, false);
					}
				} catch (Throwable t) {
					reloaded = false;
				}
				if (getConfig().hasPrompt(true)) {
					SplashScreen.getInstance().showPrompt(getConfig().getPromptTitle(), getConfig().getPromptText(), reloaded, getConfig().getPromptUrl());
					return;
				}
				completeFirstRun();
				return;
			}
			case 1982:
				// Marks the first run done, so init skips the configuration path next time.
				Storage.put("FIC_DONE", Boolean.TRUE, 4);
				return;
			default:
				return;
			}
		} else {
			switch (loadId) {
			case 28: {
				Object[] ctx;
				if ( ((ctx = transaction.attributes) != null)
					 &&
					 (ctx.length > 1)
					 &&
					 (ctx[1] instanceof SessionState) ) {
					((SessionState)ctx[1]).fail();
					return;
				}
				break;
			}
			case 1975:
				// Error 8 with a key starting with "i" and no payload gives the configuration a
				// new client.
				if ( (8 == id) && (null != key) && key.startsWith("i") && (null == transaction.payload) ) {
					try {
						getConfig().setClient(new DgwClient());
					} catch (Throwable t) {
					}
				}
				if (getConfig().hasPrompt(true)) {
					SplashScreen.getInstance().showPrompt(getConfig().getPromptTitle(), getConfig().getPromptText(), false, getConfig().getPromptUrl());
				} else {
					// Error 13 shows splash state 11 and all other errors state 6; a new
					// configuration is requested in both cases.
					SplashScreen.getInstance().startState((13 == id) ? 11 : 6);
				}
				AppConfig2.requestUpdate();
				return;
			case 1982: {
				AppConfig2.requestUpdate();
				setCurrentMessage(TokenTable.tokenTable[69]);
				Object[] ctx = BaseScreen.makeFrame("ygo-yahoo", 143, 0);
				BaseScreen.pushPageIf(ctx, -1, null, 1, 5);
				break;
			}
			default:
				break;
			}
		}
	}

	/**
	 * Checks once whether the device parameter resources are bundled.
	 *
	 * @return true if both resources are present
	 */
	public final boolean hasDeviceParams() {
		// Checked once per run, and both resources must be present.
		if (!deviceParamsChecked){
			String dResourceFile = "/DeviceParams.dat";
			String yResourceFile = ResourceConfig.resDataPath;
			InputStream yStream = getClass().getResourceAsStream(yResourceFile);
			InputStream dStream = getClass().getResourceAsStream(dResourceFile);
			if ((yStream != null) && (dStream != null)) {
				deviceParamsFound = true;
				try {
					yStream.close();
					dStream.close();
				} catch (IOException ioe){
				}
			}
			deviceParamsChecked = true;
		}
		return deviceParamsFound;
	}

	/**
	 * Fires a platform request, waits briefly and exits.
	 *
	 * @param url the URL or intent URI to open
	 */
	public final void openUrlAndExit(String url) {
		try {
			platformRequest(url);
			// Waits 500 ms after the request before exiting.
			Thread.sleep(500L);
		} catch (ConnectionNotFoundException ce) {
		} catch (InterruptedException ie) {
		}
		exitApp();
	}

	/**
	 * Queues a user status request.
	 */
	public static void dispatchStatus(boolean ftu, Object source, boolean mailCount) {
		TreeNode req = TreeNode.createDefaultNode(28);
		req.setCallback(instance);
		SessionManager.getInstance(true).queueRefresh(req, ftu, source, mailCount);
	}

	/**
	 * Adds the application commands to the given commands and sorts them by priority.
	 */
	public static Command[] buildCommandList(Command[] cmd) {
		navigationStack.peekScreen();
		if (cmd == null) {
			cmd = new Command[0];
		}
		if (AppConfig.BBMenuStyle) {
			for (int i = 0; i < cmd.length; i++) {
				if (cmd[i] != null) {
					cmd[i].getCommandType();
				}
			}
		}
		Vector more = new Vector(4);
		Object[] context = BaseScreen.getCurrentFrame();
		String namespace = BaseScreen.frameKey(context);
		int screenId = BaseScreen.frameIdOf(context);
		// Application commands are added only outside the carousel root, when not busy, with no
		// screen on the stack, frame flag 0x100 clear and no focus keys.
		if ((!CommonUtils.equalObjects(namespace, "ygo-carousel") || screenId != 0)
			&& !BaseScreen.isBusy2()
			&& navigationStack.peekScreen() == null
			&& (BaseScreen.getFrameIndex() & 0x100) == 0
			&& !BaseScreen.hasFocusKeys()) {
			GlyphCommand h;
			Object[] entry;
			// The first pending message becomes a command with priority -100, so it sorts first.
			if ((MessageStackScreen.countPending(true) > 0) && ((entry = MessageStackScreen.getMessage(0, true)) != null)) {
				h = new GlyphCommand(entry[MessageStackScreen.SLOT_TEXT].toString(), Command.ITEM, -100, -1).setAnchor(4);
				h.payload = entry;
				more.addElement(h);
			}
			if (!CommonUtils.equalObjects(namespace, "ygo-carousel") && BaseScreen.frameIdOf(context) != 0) {
				h = new GlyphCommand(TokenTable.tokenTable[104], new Command[] {frontpageCommand, homeTabCommand, widgetHomeCommand, feedbackCommand, exitCommand}, Command.ITEM, 95, -1);
				h.anchor = 2;
				more.addElement(h);
			} else {
				h = new GlyphCommand(TokenTable.tokenTable[104], new Command[] {frontpageCommand, homeTabCommand, feedbackCommand, exitCommand}, Command.ITEM, 95, -1);
				h.anchor = 2;
				more.addElement(h);
			}
			if (!CommonUtils.equalObjects(namespace, "ygo-yahoo") && ((BaseScreen.getFrameIndex() & 0x200) == 0)) {
				if ((BaseScreen.getFrameIndex() & 0x400) == 0) {
					more.addElement(searchHotkeyCommand);
				} else {
					more.addElement(searchCommand);
				}
			}
			more.addElement(refreshCommand);
		}
		// Sized for all inputs, but null input commands are skipped, so the array may end with
		// nulls past index.
		int size = more.size() + cmd.length;
		Command[] entries = new Command[size];
		int index = 0;
		for (int i = 0; i < cmd.length; i++) {
			if (cmd[i] != null) {
				entries[index++] = cmd[i];
			}
		}
		for (int i = 0; (i < more.size()) && (index < entries.length); i++) {
			if (more.elementAt(i) != null) {
				entries[index++] = (Command)more.elementAt(i);
			}
		}
		// bubble sort by priority
		boolean sorted = true;
		// Sorted by ascending priority. The loop stops early only if the first pass swaps nothing;
		// otherwise all index-1 passes run.
		for (int k = 0; k < (index - 1); k++) {
			for (int j = 0; j < (index - 1); j++) {
				if (entries[j].getPriority() > entries[j + 1].getPriority()) {
					Command temp = entries[j];
					entries[j] = entries[j + 1];
					entries[j + 1] = temp;
					sorted = false;
				}
			}
			if (sorted) {
				break;
			}
		}
		return entries;
	}

	/**
	 * Vibrates and/or plays the info sound.
	 */
	public static void vibrateAndAlert(boolean vibrate, boolean sound) {
		try {
			if (vibrate) {
				// Vibrates for 1000 ms; failures of either action are ignored.
				display.vibrate(1000);
			}
			if (sound) {
				AlertType.INFO.playSound(display);
			}
		} catch (Throwable t) {
		}
	}

	/**
	 * Creates the application menu commands.
	 */
	public static void createCommands() {
		// Priorities order the menu from 94 for the front page to 100 for exit. Key codes are the
		// MIDP key codes: 35 '#', 48 '0', 53 '5', 42 '*'.
		feedbackCommand = new GlyphCommand(TokenTable.tokenTable[61], Command.ITEM, 99, -1);
		exitCommand = new GlyphCommand(TokenTable.tokenTable[47], AppConfig.BBMenuStyle ? Command.EXIT : Command.ITEM, 100, -1);
		refreshCommand = new GlyphCommand(TokenTable.tokenTable[102], Command.ITEM, 98, -1);
		refreshCommand.setKeyCode(35);
		searchCommand = new GlyphCommand(TokenTable.tokenTable[59], Command.ITEM, 97, -1);
		searchHotkeyCommand = new GlyphCommand(TokenTable.tokenTable[59], Command.ITEM, 97, -1);
		searchHotkeyCommand.setKeyCode(48);
		accountCommand = new GlyphCommand(TokenTable.tokenTable[110], Command.ITEM, 97, -1);
		widgetHomeCommand = new GlyphCommand(TokenTable.tokenTable[103], Command.ITEM, 96, -1);
		widgetHomeCommand.setKeyCode(53);
		homeTabCommand = new GlyphCommand(TokenTable.tokenTable[109], Command.ITEM, 95, -1);
		homeTabCommand.setKeyCode(42);
		frontpageCommand = new GlyphCommand(TokenTable.tokenTable[105], Command.ITEM, 94, -1);
	}

	/**
	 * Handles the application menu commands.
	 *
	 * @param c the c
	 *
	 * @return true, if handled
	 */
	public final boolean handleCommand(Command c) {
		// Order matters: cancel, voice cancel and the current screen's own navigation come before
		// the application commands.
		if ((c == AppController.cancelCommand) || (c == dismissCommand)) {
			AppController.getInstance().reset((String) null);
			return true;
		}
		if (BaseScreen.matchesCommand(c, 59) && cancelPendingInput()) {
			return true;
		}
		if ( (c instanceof GlyphCommand)
			 &&
			 (BaseScreen.current().handleNavCommand((GlyphCommand)c)) ) {
			return true;
		}
		if (c == refreshCommand) {
			clearStackAndHome();
			return true;
		}
		if (c == homeTabCommand) {
			resetToFrontpage();
			return true;
		}
		if (c == widgetHomeCommand) {
			String namespace = BaseScreen.frameKey(BaseScreen.getCurrentFrame());
			BaseScreen.popAllFrames(0);
			Object[] context = BaseScreen.makeFrame(namespace, 0, 0);
			BaseScreen.pushPage(context, -1);
			return true;
		}
		if (c == searchHotkeyCommand || c == searchCommand) {
			return instance.openDefault();
		}
		if (c == accountCommand) {
			BaseScreen.popAllFrames(0);
			Object[] context = BaseScreen.makeFrame("ygo-yahoo", 142, 0);
			BaseScreen.pushPage(context, -1);
			return true;
		}
		if (c == frontpageCommand) {
			BaseScreen.popAllFrames(0);
			Object[] context = BaseScreen.makeFrame("ygo-frontpage", 0, 0);
			BaseScreen.pushPage(context, -1);
			return true;
		}
		if ((c == exitCommand) || (c == quitCommand)) {
			leaveAppAsync();
			return true;
		}
		if (c == feedbackCommand) {
			openFeedback();
			return true;
		}
		GlyphCommand glyph;
		// Message commands from buildCommandList carry anchor bit 4 and their message entry; the
		// frame in its icon slot is opened.
		if ((c instanceof GlyphCommand) && (((glyph = (GlyphCommand)c).anchor & 4) != 0) && (glyph.payload != null)) {
			Object[] os = (Object[])glyph.payload;
			BaseScreen.pushPage((Object[])os[MessageStackScreen.SLOT_ICON], -1);
			return true;
		}
		return false;
	}

	/**
	 * Opens the feedback screen with the current screen context.
	 */
	public static void openFeedback() {
		Object[] ctx = BaseScreen.getCurrentFrame();
		// Query built from the current frame, e.g. "HCTXS=3&HCTXP=..." with each text value URL
		// encoded. It stays empty when there is no frame.
		StringBuffer url = new StringBuffer(127);
		if (ctx != null) {
			String namespace = BaseScreen.frameKey(ctx);
			BaseScreen current = BaseScreen.current();
			int screenId = BaseScreen.frameIdOf(ctx);
			url.append("HCTXS");
			url.append('=');
			url.append(screenId);
			if (namespace != null) {
				url.append('&');
				url.append("HCTXP");
				url.append('=');
				url.append(BrowserScreen.urlEncode(namespace));
			}
			String widget;
			if ((current != null) && (widget = current.getKey()) != null) {
				url.append('&');
				url.append("HCTXW");
				url.append('=');
				url.append(BrowserScreen.urlEncode(widget));
			}
			String subscreen;
			if ((subscreen = TraceLog.getActionName()) != null) {
				url.append('&');
				url.append("HCTXDW");
				url.append('=');
				url.append(BrowserScreen.urlEncode(subscreen));
			}
		}
		Object[] entr = BaseScreen.makeFrame("ygo-yahoo", 208, 0);
		BaseScreen.pushPageWith(entr, -1, url.toString());
	}

	/**
	 * Removes the stored language and reapplies the locale settings.
	 */
	public static void resetCachedState() {
		Storage.removeSetting(42);
		Storage.removeSetting(9);
		applyLocaleSettings();
	}

	/**
	 * @return true if the texts are loaded and the FIC run is done
	 */
	public static boolean isFicDone() {
		if (TokenTable.loaded && CommonUtils.equalObjects(Storage.get("FIC_DONE"), Boolean.TRUE)) {
			return true;
		}
		return false;
	}

	/**
	 * @param className
	 *
	 * @return a Class Object
	 */
	public static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException cnfe) {
			// A missing class is rethrown as an error, so callers need no checked exception.
			throw new NoClassDefFoundError(cnfe.getMessage());
		}
	}

	/**
	 * Stops the web thread if it is idle.
	 */
	public static void stopWt(boolean sharp) {
		stopWtIfIdle();
	}
}
