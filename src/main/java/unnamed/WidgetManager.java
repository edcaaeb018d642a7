package unnamed;

import com.yahoo.go.app.YGo;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * This class is the class for managing the widget.
 */
public final class WidgetManager implements LoadListener {
	private static WidgetManager instance = null;

	public static final void createInstance() {
		// Later calls keep the existing manager.
		if (instance == null)
			instance = new WidgetManager();
	}

	public static final WidgetManager getInstance() {
		return instance;
	}
	
	public static final boolean isInstanceCreated() {
		return (instance != null);
	}
	
	// List of the widgets stored as the menu items
	private Vector widgets = null;
	// Lock object for synchronization
	private static final Object widgetLock = new Object();
	public Image icon = null;
	// Access to this variable should be synchronized with widgetLock
	private static Hashtable widgetData;
	private WeakValue pendingRequest;
	private Hashtable bubbleCache;

	/**
	 * Create the widget manager container.
	 * The initial capacity is 10 and the capacity increment is 2.
	 */
	private WidgetManager() {
		widgets = new Vector(10, 2);
		// Called only for its side effect; the returned screen is not kept.
		CarouselScreen.getInstance();
	}

	/** Retrieves a value indicating whether the specified widget key is for a known widget 
	 *  (that is... is it one we know how to display within the widget carousel?) */
	public static boolean isKnownWidget(String sKey) {
		// gallery and generic widgets are not in this list.
		return sKey.equals("ygo-frontpage") || sKey.equals("ygo-mail") || sKey.equals("ygo-flickr") || sKey.equals("ygo-weather") || sKey.equals("ygo-local") || sKey.equals("ygo-entertainment") || sKey.equals("ygo-finance") || sKey.equals("ygo-news") || sKey.equals("ygo-sports");
	}

	/**
	 * This method is used for setting the widget state
	 * @param key The key for widget
	 * @param subItems The sub items for the widget
	 * @param flush if it is true the data will be saved in the storage
	 */
	public final void setWidgetState(String key, Object[] subItems, boolean flush) {
		// Nothing is updated before the list exists, and only the first item with the key is
		// changed.
		if (null == widgets) return;
		MenuItem wi;
		for (int i = 0; i < widgets.size(); i++) {
			wi = (MenuItem)widgets.elementAt(i);
			if (wi != null && wi.itemKey.equals(key)) {
				wi.subItems = subItems;
				if (flush)
					Storage.put("wm_eps_" + key, subItems, 0);
				// Saves on every match, whether or not flush is set.
				AppController.save();
				widgets.setElementAt(wi, i);
				break;
			}
		}
	}

	/**
	 * This method loads the widget state.
	 * @param widgetName the name of the widget
	 * @return an array with the widget state
	 */
	public static Object[] loadWidgetState(String widgetName) {
		Object[] widgetState = null;
		
		if (widgetName != null) {
			widgetState = (Object[])Storage.get("wm_eps_" + widgetName);
		}
		return widgetState;
	}

	/**
	 * Get the default widget data
	 * @param widgetKey The widget key for which you want the appropriate default data
	 * @return Object[] The array containing the widget data
	 */
	private static Object[] defaultWidgetData(String widgetKey) {
		// Each default entry is {title, indent 0 or 10, frame, extra data or null}. Unknown keys
		// give null, which buildWidget turns into an empty array.
		if (CommonUtils.equalObjects("ygo-news", widgetKey) || CommonUtils.equalObjects("ygo-sports", widgetKey) || CommonUtils.equalObjects("ygo-finance", widgetKey) || CommonUtils.equalObjects("ygo-entertainment", widgetKey)) {
			return NewsManager.buildItems(widgetKey, (Vector)null, (Vector)null);
		}
		else if (CommonUtils.equalObjects("ygo-frontpage", widgetKey)) {
			return new Object[] {
				new Object[] {
					TokenTable.tokenTable[1246], 
					new Integer(0), 
					BaseScreen.makeFrame("ygo-frontpage",0,0), 
					null
				}, 
				new Object[] {
					TokenTable.tokenTable[52], 
					new Integer(10), 
					BaseScreen.makeFrame("ygo-frontpage",0,0), 
					null
				},
				new Object[] {
					TokenTable.tokenTable[843], 
					new Integer(0), 
					BaseScreen.makeFrame("ygo-yahoo",142,0), 
					null
				}};
		}
		else if (CommonUtils.equalObjects("ygo-mail", widgetKey)) {
			return new Object[] {
				new Object[] {
					TokenTable.tokenTable[623], 
					new Integer(0), 
					BaseScreen.makeFrame("ygo-mail",0,0), 
					null
				}, 
				new Object[] {
					TokenTable.tokenTable[52], 
					new Integer(10), 
					BaseScreen.makeFrame("ygo-mail",0,0), 
					null
				},
				new Object[] {
					TokenTable.tokenTable[137], 
					new Integer(0), 
					BaseScreen.makeFrame("ygo-mail",4,0), 
					MailScreen.newDraft()
				}};
		}
		else if (CommonUtils.equalObjects("ygo-flickr", widgetKey)) {
			return new Object[] {
				new Object[] {
					TokenTable.tokenTable[1028], 
					new Integer(0), 
					BaseScreen.makeFrame("ygo-flickr",0,0), 
					null
				}, 
				new Object[] {
					TokenTable.tokenTable[52], 
					new Integer(10), 
					BaseScreen.makeFrame("ygo-flickr",0,0), 
					null
				},
				new Object[] {
					TokenTable.tokenTable[1190], 
					new Integer(0), 
					BaseScreen.makeFrame("ygo-flickr",31,0), 
					null
				}};
		}
		else if (CommonUtils.equalObjects("ygo-weather", widgetKey)) {
			return new Object[] {
				new Object[] {
					TokenTable.tokenTable[52], 
					new Integer(10), 
					BaseScreen.makeFrame("ygo-weather",0,0), 
					null
				}
			};
		}
		else if (CommonUtils.equalObjects("ygo-local", widgetKey)) {
			// The last entry's extra data is a 4-slot array whose slot 0 holds the request
			// arguments.
			String xRef = "local;find_nearby";
			
			Vector vArgs = new Vector(1,1);
			vArgs.addElement(new String[] {"x_reference", xRef});
			Object[] oCombo = new Object[4];
			oCombo[0] = vArgs;

			return new Object[] {
				new Object[] {
				TokenTable.tokenTable[663], 
				new Integer(0), 
				BaseScreen.makeFrame("ygo-local",3,0), 
				null
			}, 
			new Object[] {
					TokenTable.tokenTable[52], 
					new Integer(10),
					BaseScreen.makeFrame("ygo-local",0,0), 
					null
			},
			new Object[] {
					TokenTable.tokenTable[804],
					new Integer(0),
					BaseScreen.makeFrame("ygo-local",1,0),
					null
			},
			new Object[] {
					TokenTable.tokenTable[1319],
					new Integer(0),
					BaseScreen.makeFrame("ygo-frontpage",4,0),
					oCombo
			}};
		}
		else return null;
	}

	/**
	 * This method is used for creating the widget screen
	 * @param widgetKey the key of the widget
	 * @return if the widget screen is created successfully return the screen else return null.
	 */
	public final BaseScreen createWidget(String widgetKey) {
		// ygo-yahoo, ygo-carousel and ygo-oneconnect pass without a table entry; any other key
		// needs hasWidget.
		if ("ygo-yahoo".equals(widgetKey) || "ygo-carousel".equals(widgetKey) || "ygo-oneconnect".equals(widgetKey) || hasWidget(widgetKey)) {
			BaseScreen dc = null;
			if (widgetKey.equals("ygo-yahoo")) {
				dc = new SessionState();
			} else if (widgetKey.equals("ygo-frontpage")) {
				dc = new ContentScreen("ygo-frontpage");
			} else if (widgetKey.equals("ygo-carousel")) {
				dc = CarouselScreen.getInstance();
			} else if (widgetKey.equals("ygo-mail")) {
				dc = MailScreen.getInstance();
			}
			else if (widgetKey.equals("ygo-flickr")) {
				dc = new PhotosScreen();
			}
			else if (widgetKey.equals("ygo-weather")) {
				dc = new WeatherScreen();
			}
			else if (widgetKey.equals("ygo-local")) {
				dc = new InputScreen();
			}
			else if (CommonUtils.equalObjects(widgetKey,"ygo-entertainment") || CommonUtils.equalObjects(widgetKey,"ygo-finance") || CommonUtils.equalObjects(widgetKey,"ygo-news") || CommonUtils.equalObjects(widgetKey,"ygo-sports")) {
				dc = NewsManager.getScreen(widgetKey);
			}
			else {
				// Keys without their own screen class, including generic widgets and gallery, go
				// through createCachedWidget.
				dc = createCachedWidget(widgetKey);
			}
			return dc;
		}
		else {
			return null;
		}
	}
	
	private static BaseScreen createCachedWidget(String key) {
		// gallery gets a screen even without a table entry. Other keys need one, or null is
		// returned.
		if (CommonUtils.equalObjects(key, "gallery")) return new ContentScreen("gallery");
		synchronized (widgetLock) {
			if (widgetData != null && widgetData.containsKey(key)) {
				return new ContentScreen(key);
			}
		}
		return null;
	}

	/**
	 * Add a new widget to the widget manager; starts the UDP transport when
	 * the mail widget is added and push is enabled.
	 * @param entry the widget data which is need to be added.
	 */
	public final void addWidget(Object[] entry) {
		Object[] itemInfo = null;
		String itemKey = null;
		MenuItem item = null;
		boolean inserted = true;
		Hashtable widgetTable = new Hashtable();
		collectWidget(widgetTable, entry);
		// collectWidget may add nothing, for example for mail when hidden, local when signed out,
		// or a news key without its section. In that case the entry is ignored.
		if (widgetTable.size() == 1) {
			Enumeration enKeys = widgetTable.keys();
			itemKey = (String)enKeys.nextElement();
			Enumeration enValues = widgetTable.elements();
			itemInfo = (Object[])enValues.nextElement();
			item = buildWidget(itemInfo, itemKey);

			if (item != null) {
				synchronized(widgetLock) {
					if (widgetData != null) {
						// put returns the previous value, so inserted is false when the key was
						// already present and the menu item is not added twice. With no table
						// loaded, inserted stays true and the item is inserted without being
						// persisted.
						inserted = null == widgetData.put(itemKey, itemInfo);
						Storage.put("wm.widgets", widgetData, 0);
					}
				}
				if (inserted)
					insertWidget(item, true);
				
				if (CommonUtils.equalObjects(itemKey, "ygo-mail") && YGo.instance.pushEnabled) {
					try {
						UdpTransport.startUdp();
					}
					catch (Exception e) {}
				}
			}
		}
	}

	/**
	 * Builds the widget entries for the given data and stores them in the table
	 * @param widgets Hashtable 
	 * @param entry Object[]
	 */
	private void collectWidget(Hashtable widgets, Object[] entry) {
		// Received entry: [0] key, [1] type, [2] title, [3] copied to table slot 3, [5] bubble,
		// [6] sub menu, [8] expanded flag.
		String itemKey = (String)entry[0];
		String itemType = (String)entry[1];

		if (CommonUtils.equalObjects("ygo-entertainment", itemKey)) {
			addNewsWidgets(widgets, entry);
		} else if (CommonUtils.equalObjects("ygo-finance", itemKey)) {
			addNewsWidgets(widgets, entry);
		} else if (CommonUtils.equalObjects("ygo-flickr", itemKey)) {
			addFlickrWidget(widgets, entry);
		} else if (CommonUtils.equalObjects("ygo-local", itemKey)) {
			addLocalWidget(widgets, entry);
		} else if (CommonUtils.equalObjects("ygo-mail", itemKey)) {
			addMailWidget(widgets, entry);
		} else if (CommonUtils.equalObjects("ygo-news", itemKey)) {
			addNewsWidgets(widgets, entry);
		} else if (CommonUtils.equalObjects("ygo-frontpage", itemKey)) {
			addFrontpageWidget(widgets, entry);
		} else if (CommonUtils.equalObjects("ygo-sports", itemKey)) {
			addNewsWidgets(widgets, entry);
		} else if (CommonUtils.equalObjects("ygo-weather", itemKey)) {
			addWeatherWidget(widgets, entry);
		} else if (CommonUtils.equalObjects("gallery", itemKey)) {
			addGalleryWidget(widgets, entry);
		}
		else if (CommonUtils.equalObjects("widget", itemType)) {
			addWidgetEntry(widgets, entry);
		}
	}
	
	/**
	 * This method is used for removeWidget
	 * @param key String
	 */
	public final void removeWidget(String key) {
		// The stored table is read before widgetData changes and is passed to cleanupRemoved as
		// the previous set.
		Hashtable old = (Hashtable)Storage.get("wm.widgets");
		synchronized (widgetLock) {
			if (widgetData != null) {
				widgetData.remove(key);
				Storage.put("wm.widgets", widgetData, 0);
			}
		}
		
		cleanupRemoved(old, widgetData);
	
		if (key == null) {
			return;
		}
	
		removeWidgetEntry(key);
		
		// Remove any children.
		MessageStackScreen.removeByKey(key);

		if (CommonUtils.equalObjects(key, "ygo-mail") && YGo.instance.pushEnabled) {
			try {
				UdpTransport.stopUdp();
			}
			catch (Exception e) {}
		}
	}

	/**
	 * Inserts an item into the widget list, ordered by its item count
	 * @param item The items added to the widget
	 * @param refreshDisplay 'true' if the display should be synchronized afterwards.
	 */
	private void insertWidget(MenuItem item, boolean refreshDisplay) {
		if (item == null)
			return;
		MenuItem current = null;
		boolean appended = false;

		int itemIndex = item.itemCount;
		// Items stay sorted by ascending itemCount. The strict < places a new item after existing
		// items with the same count. For example, with counts 1, 3, 3, 9, a new item with count 3
		// lands at index 3, just before the 9.
		for (int i = 0; !appended && i < widgets.size(); i++) {
			current = (MenuItem) widgets.elementAt(i);
			if (itemIndex < current.itemCount) {
				widgets.insertElementAt(item, i);
				appended = true;
			}
		}
		if (!appended) {
			widgets.addElement(item);
		}
		/*
		 * Try to load persisted data for the widget from the storage
		 */
		Object[] loadWidget = loadWidgetState(item.itemKey);
		if (loadWidget != null)
			setWidgetState(item.itemKey, loadWidget, false);
		if (refreshDisplay)
			AppController.getInstance().sync();
		
	}

	/**
	 * Get how many widgets in the widget manager.
	 * @return the size of widgets
	 */
	public final int getWidgetCount() {
		return widgets.size();
	}

	/**
	 * This method is used for countVisibleWidgets
	 * @return int
	 */
	public final int countVisibleWidgets() {
		MenuItem item = null;
		int total = 0;

		for (int i = 0; i < widgets.size(); i++) {
			item = (MenuItem) widgets.elementAt(i);
			// Same filter as getVisibleWidgets, so this equals the length of its array.
			if (isWidgetExpanded(item.itemKey)) {
				if (item.iconName != null) {
					total++;
				}
			}
		}
		return total;
	}

	/**
	 * This method is used for getWidgets
	 * @return MenuItem[]
	 */
	public final MenuItem[] getWidgets() {
		if(widgets == null)
		    return null;
		// A new array each call; changing it leaves the internal list untouched.
		MenuItem[] wi = new MenuItem[widgets.size()];
		widgets.copyInto(wi);
		return wi;
	}

	/**
	 * This method is used for getVisibleWidgets
	 * @return MenuItem[]
	 */
	public final MenuItem[] getVisibleWidgets() {
		if (widgets == null) return null;
		Vector vItems = new Vector();
		MenuItem item;
		for (int i = 0; i < widgets.size(); i++) {
			item = (MenuItem) widgets.elementAt(i);
			if (isWidgetExpanded(item.itemKey)) {
				if (item.iconName != null) {
					vItems.addElement(item);
				}
			}
		}
		MenuItem[] items = new MenuItem[vItems.size()];
		vItems.copyInto(items);
		return items;
	}

	/**
	 * This method is used for indexOfVisibleWidget
	 * @param key String
	 * @return int
	 */
	public final int indexOfVisibleWidget(String key) {
		MenuItem item = null;
		int total = -1;

		for (int i = 0; i < widgets.size(); i++) {
			item = (MenuItem) widgets.elementAt(i);
			// Counts only widgets that getVisibleWidgets returns, so the result indexes that
			// array. For example, with a visible, b hidden and c visible, key c gives 1.
			if (isWidgetExpanded(item.itemKey) && item.iconName != null) {
				total++;
				if (CommonUtils.equalObjects(item.itemKey, key)) {
					return total;
				}
			}
		}
		return -1;
	}

	/**
	 * Get the widget by the key of the widget 
	 * @param key The key of the widget
	 * @return widget The widget which has the key 
	 */
	public final MenuItem getWidget(String key) {
		int index = indexOfWidget(key);
		if (index == -1)
			return null;
		return (MenuItem)widgets.elementAt(index);
	}

	/**
	 * This method is used for indexOfWidget
	 * @param key String
	 * @return -1 or the index of the widget
	 */
	private int indexOfWidget(String key) {
		MenuItem item;
		int widgetCount = widgets.size();

		for (int i = 0; i < widgetCount; i++) {
			item = (MenuItem) widgets.elementAt(i);
			if (CommonUtils.equalObjects(item.itemKey, key)) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * This function is used to remove one specific widget from the widget 
	 * manager by the key of the widget
	 * @param key The key of the widget
	 */
	private void removeWidgetEntry(String key) {
		int index = indexOfWidget(key);
		
		if (index < 0 || index >= widgets.size())
			return;
			
		widgets.removeElementAt(index);
		
		// A last frame belonging to the removed widget is forgotten, so it is not reopened.
		if (BaseScreen.lastFrame != null) {
			if (CommonUtils.equalObjects(BaseScreen.frameKey(BaseScreen.lastFrame), key)) {
				BaseScreen.lastFrame = null;
			}
		}
			
		AppController.getInstance().sync();
	}

	/**
	 * This method is used for refreshWidgets
	 * @param restoreSession int
	 */
	public final void refreshWidgets(int restoreSession) {
		
		int[] lastRefreshed;

		int startIndex = -1;

		/*
		 * Initialize the lastRefreshed object that keeps track of the last
		 * manager that actually refreshed.
		 */
		Object storedIni = Storage.get("wm.ini.data");
		if (storedIni instanceof int[]) {
			lastRefreshed = (int[]) storedIni;
		} else {
			lastRefreshed = new int[] { -1, -1 };
		}

		/*
		 * If we are restoring a different session, reset the manager to refresh
		 * from the beginning. If not, start after the last manager that was
		 * refreshed.
		 */
		if (lastRefreshed[0] != restoreSession) {
			// A different session discards the old progress, so every manager runs again from
			// index 0.
			Storage.put("wm.ini.data", new int[] { restoreSession, -1 }, 0);
		} else {
			startIndex = lastRefreshed[1];
		}

		BaseManager wt;
		// wm.ini.data holds {session, last finished index}. The loop resumes just after that index
		// and starts at most one manager per call; the next step is driven from onLoaded.
		while (++startIndex < 6) {
			wt = null;
			if (startIndex == 0) {
				if (hasWidget("ygo-mail")) {
					wt = MailStore.getInstance();
				}
			} else if (startIndex == 1) {
				if (AccountManager.isSignedIn() && hasWidget("ygo-local")) {
					wt = AccountManager.getInstance(true);
				}
			} else if (startIndex == 2) {
				if (hasWidget("ygo-weather"))
					wt = WeatherProvider.getInstance(true);
			} else if (startIndex == 3) {
				if (hasWidget("ygo-news"))
					wt = NewsManager.getManager(true);
			} else if (startIndex == 4) {
				if (hasWidget("ygo-flickr"))
					wt = CacheFlusher.get();
			} else if (startIndex == 5) {
				if (AppConfig.ShowDisplayAds) wt = AdService.getInstance();
			}
			// For example, session 2 with manager index 3 packs to 2 * 256 + 3 = 515, and onLoaded
			// splits it back with >> 8 and & 0xff.
			if (wt != null) {
				TreeNode req;
				// session in the upper bits, manager index in the low byte
				int data = (restoreSession << 8) | (0x000000ff & startIndex);
				(req = TreeNode.createNode(data)).setCallback(this);
				pendingRequest = new WeakValue(req);
				wt.onTaskDone(req, restoreSession);
				return;
			}
		}

		// Once no manager is left to start, session 2 stores -1 so its next call walks all
		// managers again. Any other session stores 6, so a later call for the same session skips
		// the loop.
		if (restoreSession == 2) {
			Storage.put("wm.ini.data", new int[] { restoreSession, -1 }, 0);
		} else {
			Storage.put("wm.ini.data", new int[] { restoreSession, 6 }, 0);
		}

	}

	/* ************* LoadListener Interface Methods ************* */

	/**
	 * This function is called when a request has been loaded.
	 * 
	 * @param client
	 *            node requesting to load.
	 * @param rs
	 *            request state.
	 * @param reason
	 *            load reason.
	 */
	public final void onLoaded(TreeNode client, int rs, String reason) {
		// Only the callback for the request most recently started by refreshWidgets continues the
		// chain. The check compares identity, and a replaced or cleared request ends it.
		if (pendingRequest == null || pendingRequest.get() != client) return;
		pendingRequest = null;

		int data = TreeNode.getId(client);

		int sessionState = data >> 8;
		int serviceFlag = (0x000000ff & data);

		/* If this is a different session, no need to continue. */
		Object stored = Storage.get("wm.ini.data");
		int sessionKey = -1;
		if (stored instanceof int[]) {
			sessionKey = ((int[]) stored)[0];
		}
		// A reply from a session other than the last recorded one is dropped without advancing
		// progress.
		if (sessionKey != sessionState) {
			return;
		}

		// This index is recorded as done before recursing, so the next refreshWidgets call resumes
		// after it.
		Storage.put("wm.ini.data", new int[] { sessionState, serviceFlag }, 0);

		refreshWidgets(sessionState);
	}

	// The following functions handle widget preferences.
	/**
	 * This method is used for setting widget preferences
	 * @param widgetKey String
	 * @param targetScreen Object[]
	 * @param preloadData Object
	 * @param b Object[]
	 */
	public final void setWidgetPrefs(String widgetKey, Object[] targetScreen, Object preloadData, Object[] b) {
		if (widgetKey == null)
			return;
		// Slots 0 and 1 hold the entry frame and its parameter. Slots 2 and 3, for the next
		// screen, stay null.
		Object[] prefs = new Object[4];
		prefs[0] = targetScreen;
		prefs[1] = preloadData;
		storeWidget(widgetKey, prefs, b);
	}

	/**
	 * This method is used to save what is currently set for the widget 
	 * preferences for the specific widget
	 * @param widgetKey String the key of the widget whose 
	 * preferences are being changed
	 * @param targetScreen Object[] the screen that contains the popup
	 * @param preloadData Object required to launch the popup
	 * @param b Object[] data for bubble
	 */
	public final void saveWidgetPrefs(String widgetKey, Object[] targetScreen, Object preloadData, Object[] b) {
		if (widgetKey == null)
			return;
		Object[] a;
		String s = CommonUtils.formatString("wm.ps.%1", new Object[] { widgetKey });

		// Stored slots 0 and 1 are kept. Without stored prefs, the widget's default frame becomes
		// the entry screen.
		if ((a = (Object[])Storage.get(s)) == null) {
			a = new Object[4];
			a[0] = BaseScreen.makeFrame(widgetKey,0,0);
		}
		a[2] = targetScreen;
		a[3] = preloadData;
		storeWidget(widgetKey, a, b);
	}

	/**
	 * This method is used for storeWidget
	 * @param widgetKey String
	 * @param data Object[]
	 * @param b Object[]
	 */
	private void storeWidget(String widgetKey, Object[] data, Object[] b) {
		Object[] args = new Object[] { widgetKey };
		String s = CommonUtils.formatString("wm.ps.%1", args);
		String bubble = CommonUtils.formatString("wm.bubble.%1", args);
		
		// Both stored entries are written before the cache changes. If either write throws, both
		// keys are removed so no half-written prefs remain.
		try {
			Storage.put(s, data, 0);

			if (b != null) {
				Storage.put(bubble, b, 0);
			} else {
				// b is null: delete icon if any!
				Storage.remove(bubble);
			}

			if (bubbleCache == null)
				bubbleCache = new Hashtable(5);
			if (b != null)
				bubbleCache.put(widgetKey, b);
			else
				bubbleCache.remove(widgetKey);

		} catch (Exception e) {
			// Remove the preferences if something goes wrong
			Storage.remove(s);
			Storage.remove(bubble);
		}
	}

	/**
	 * This method is used for loadSavedState
	 * @param widgetKey String
	 * @return the specific saved state for a widget
	 * Object[] or null
	 */
	private static Object[] loadSavedState(String widgetKey) {
		String s;
		if (widgetKey != null) {
			Object o = Storage.get(s = CommonUtils.formatString("wm.ps.%1", new Object[] { widgetKey }));
			// Anything stored under the key that is not an Object[] counts as no saved state.
			if (o instanceof Object[]) { return (Object[])o; }
		}
		return null;
	}

	/**
	 * This method is used to clear the widget state for a specific widget
	 * @param widgetKey String the key of the widget whose state 
	 * is being cleared
	 */
	public final void clearWidgetState(String widgetKey) {
		if (widgetKey == null)
			return;
		Object[] args = new Object[] { widgetKey };
		String scan = CommonUtils.formatString("wm.ps.%1", args);
		String b = CommonUtils.formatString("wm.bubble.%1", args);

		Storage.remove(scan);
		Storage.remove(b);
		if (bubbleCache != null)
			bubbleCache.remove(widgetKey);
	}

	/**
	 * Releases the cached bubbles and, if asked, the cached widget screens
	 * (all but the current one)
	 * @param releaseScreens boolean
	 */
	public final void releaseAll(boolean releaseScreens) {
		// getBubbleData refills the cache from storage on demand.
		bubbleCache = null;
		if (releaseScreens) {
			BaseScreen[] screens = BaseScreen.getCachedScreens();
			for (int i = 0; i < screens.length; i++) {
				// The screen shown now is kept.
				if (screens[i] != BaseScreen.current()) {
					screens[i].notifyDestroyed();
					BaseScreen.evictCached(screens[i]);
				}
			}
		}
	}

	/**
	 * Restores the saved screens of a widget
	 * @param widgetKey String the key of the widget
	 * @return true if the saved state was applied
	 */
	public final boolean activateWidget(String widgetKey) {
		// Saved prefs: [0] entry frame, [1] its parameter, [2] optional next frame, [3] its
		// parameter.
		Object[] loadSavedState = loadSavedState(widgetKey);
		if (loadSavedState != null) {
			// the entry screen is entered first, then the saved next screen.
			Object[] oldSlots = BaseScreen.getCurrentFrame();
			boolean activated = false;
			// A stored entry of the wrong shape raises ClassCastException, which is caught below
			// and clears the saved prefs.
			try {
				Object[] data = (Object[])loadSavedState[0];
				Object myParam = loadSavedState[1];
				Object[] nextName = (Object[])loadSavedState[2];
				Object myNextParam = loadSavedState[3];

				BaseScreen entry = null;
				entry = BaseScreen.resolvePage(BaseScreen.makeFrame(widgetKey,0,0));
				if (entry == null)
					return false;
				if (data == null)
					return false;
				// The third argument tells the entry screen whether a next screen follows.
				if (entry.matchesPage(data, myParam, nextName != null)) {
					if (nextName != null) {
						entry = BaseScreen.resolvePage(nextName);
						if (entry != null && entry.matchesPage(nextName, myNextParam, false))
							activated = true;
					} else {
						activated = true;
					}
				}
			} catch (RuntimeException e) {
				// clear out the saved state of the widget
				clearWidgetState(widgetKey);
			} finally {
				// The return in finally decides the result, also after the early returns above.
				// When not activated, the frame in place before the attempt is pushed back if it
				// changed.
				if (activated) {
					GameCanvas.getInstance().setHud(YGo.displayManager);
					GameCanvas.getInstance().setOverlay(YGo.getMainView());
					return true;
				}
				if (!BaseScreen.equalFrames(oldSlots, BaseScreen.getCurrentFrame())) {
					BaseScreen.pushAllMatching(new Object[][] { oldSlots }, null, 0);
				}
			}
			return false;
		} else {
			// no saved screen to start - default handling
			return false;
		}
	}

	/**
	 * This method is used for getting the bubble data
	 * @param widgetKey String
	 * @return data of bubble
	 * Object[]
	 */
	public final Object[] getBubbleData(String widgetKey) {
		if (widgetKey == null)
			return null;

		// Hashtable holds no null values, so only bubbles actually found or built are cached.
		if (bubbleCache != null && bubbleCache.containsKey(widgetKey)) {
			return (Object[]) bubbleCache.get(widgetKey);
		}

		String s = CommonUtils.formatString("wm.bubble.%1", new Object[] { widgetKey });
		Object[] b = (Object[])Storage.get(s);

		/*
		 * Nothing stored: build the bubble from the icon attributes of the
		 * widget data.
		 */
		if (b == null) {
			// Table slot 4 holds the icon attributes: [0] resource, [2] fixed-size flag, [3]
			// bubble text.
			Object[] remoteStored = (Object[])widgetData.get(widgetKey);
			if (remoteStored != null) {
				Object[] iconAttributes = (Object[])remoteStored[4];
				if (iconAttributes != null) {
					String iconResource = (String)iconAttributes[0];
					String bubbleText = (String)iconAttributes[3];
					Boolean iconIsFixedSize = (Boolean)iconAttributes[2];
					if (CommonUtils.equalObjects(iconIsFixedSize, Boolean.TRUE)) {
						// Fixed-size icons fill the display minus margins, with wpImgMarginLtb
						// taken twice from the height. For example, 240x320 with margins 8 (Ltb)
						// and 4 (R) gives 228x304.
						int sizeWidth = 		ResourceConfig.displayWidth - ResourceConfig.wpImgMarginLtb - ResourceConfig.wpImgMarginR;
						int sizeHeight = 		ResourceConfig.displayHeight - ResourceConfig.wpImgMarginLtb - ResourceConfig.wpImgMarginLtb;
						byte[] iconBytes = IconLoader.loadBytes(iconResource, true, null, sizeWidth, sizeHeight, false);
						b = new Object[6];
						b[0] = Boolean.FALSE;
						b[1] = iconBytes;
					} else {
						// A non-fixed icon yields a bubble only when there is bubble text.
						if (!CommonUtils.isBlank(bubbleText)) {
							byte[] iconBytes = IconLoader.loadSizedBytes(iconResource, ResourceConfig.widgetIconSizeSml,
									ResourceConfig.widgetIconSizeSml);
							b = new Object[6];
							b[0] = Boolean.FALSE;
							b[1] = iconBytes;
							b[4] = bubbleText;
						}
					}
				}
			}
		}
		if (b != null) {
			if (bubbleCache == null)
				bubbleCache = new Hashtable(5);
			bubbleCache.put(widgetKey, b);
		}

		return b;
	}
	
	/**
	 * Sets the expanded state of a widget
	 */
	public static void setWidgetExpanded(String widgetKey, boolean bExpanded) {
		synchronized (widgetLock) {
			if (widgetData != null  &&  widgetData.containsKey(widgetKey)) {
				Object[] stored = (Object[])widgetData.get(widgetKey);
				// The stored entry is changed in place and the whole table is saved again.
				stored[5] = bExpanded ? Boolean.TRUE : Boolean.FALSE;
				Storage.put("wm.widgets", widgetData, 0);
			}
		}
	}

	/**
	 * Retrieves whether the specified widget is expanded. Default value is true.
	 */
	public static boolean isWidgetExpanded(String widgetKey) {
		synchronized (widgetLock) {
			if (widgetData != null  &&  widgetData.containsKey(widgetKey)) {
				Object[] stored = (Object[])widgetData.get(widgetKey);
				// Only Boolean.TRUE counts as expanded, so a null slot 5 reads as collapsed. A key
				// missing from the table reads as expanded.
				return Boolean.TRUE.equals(stored[5]);
			} else {
				return true;	// Default: expanded!
			}
		}
	}

	/**
	 * Retrieves whether the specified widget is present
	 */
	public static boolean hasWidget(String widgetKey) {
		boolean bHasWidget = false;
		synchronized (widgetLock) {
			if (widgetData != null  &&  widgetData.containsKey(widgetKey)) {
				bHasWidget = true;
			}
		}
		return bHasWidget;
	}

	/**
	 * Submits a background request when the received widget set needs an update.
	 */
	public final void checkWidgetUpdate(Vector newWidgets) {
		boolean bNeedUpdate = false;
		
		synchronized(widgetLock) {
			// With no table, bNeedUpdate is already true, so both the loop and the size check that
			// reads widgetData are skipped.
			if (widgetData == null) {
				bNeedUpdate = true;
			}
			
			// An update is needed as soon as one received widget is already present locally.
			for (int i = newWidgets.size();  !bNeedUpdate && --i >= 0;) {
				Object[] w = (Object[])newWidgets.elementAt(i);
				String id = (String)w[0];
				// hasWidget takes widgetLock again, which Java allows because monitors are
				// reentrant.
				if (hasWidget(id)) {
					bNeedUpdate = true;
				}
			}
			
			// In addition, the number of stored widgets may not match the size of the new set:
			if (!bNeedUpdate  &&  newWidgets.size() != widgetData.size()) {
				bNeedUpdate = true;
			}
		}
		if (bNeedUpdate) {
			TreeNode req = TreeNode.createNode(16, 0, this);
			req.flags &= ~0x400;
			req.mode = 16;
			req.attributes = new Object[] { Boolean.FALSE };
			req.style = SessionManager.getInstance(true);
			RequestWorker.submitBackground(req);
		}
	}
	
	/**
	 * @param newWidgets - the new widgets vector
	 * @param bSynchronous - whether or not to synchronously reload the widgets.
	 *  		If asynchronous while content is loaded: puts them into a storage token
	 *  		which loadWidgets() installs the next time it is invoked.
	 */
	public final void updateWidgets(Vector newWidgets, boolean bSynchronous) {
		Hashtable widgetTable = new Hashtable();
		int count = newWidgets.size();

		for (int i = 0; i < count; i++) {
			collectWidget(widgetTable, (Object[]) newWidgets.elementAt(i));
		}
		
		synchronized(widgetLock) {
			if (YGo.contentLoaded) {
				if (bSynchronous) {
					// Walks backwards so each removal leaves unvisited indexes in place. Only the
					// My Yahoo item survives; loadWidgets(false) rebuilds the rest.
					for (int i = widgets.size();  --i >= 0;) {
						MenuItem item = (MenuItem)widgets.elementAt(i);
						if (!"ygo-yahoo".equals(item.itemKey)) {
							widgets.removeElementAt(i);
						}
					}
					// cleanupRemoved has to see the old table before it is replaced, so it can
					// drop state and icons of widgets absent from the new set.
					cleanupRemoved(widgetData, widgetTable);
					widgetData = widgetTable;
					Storage.put("wm.widgets", widgetData, 0);
					
					// We may now refresh the screen.
					loadWidgets(false);
					AppController.getInstance().sync();
				} else {
					/* 
					 * Create a temporary storage token: loadWidgets() will install it the next time it's invoked.
					 */
					Storage.put("wm.widgets.update", widgetTable, 0);
				}
			} else {	// New content not loaded? Save immediately
				// Before content is loaded, only the table is replaced and the menu list is left
				// as is.
				cleanupRemoved(widgetData, widgetTable);
				widgetData = widgetTable;
				Storage.put("wm.widgets", widgetData, 0);
			}
		}
	}

	/**
	 * Loads the widgets from the storage, optionally adding the My Yahoo menu item first
	 */
	public final void loadWidgets(boolean addMyYahooWidget) {
		if (addMyYahooWidget) {
			String iconName = TraceLog.startCode(6);
			// An itemCount of -1 sorts this item before gallery (0), the built-ins frontpage (1)
			// to local (9), and generic widgets (31 and up).
			MenuItem item = new MenuItem("YG", iconName, "ygo-yahoo", new Object[0], null, -1, 0);
			
			insertWidget(item, false);
		}
		

		
		synchronized (widgetLock) {
			// A pending update from an asynchronous updateWidgets call is installed only while no
			// table is in memory.
			if (widgetData == null) {
				widgetData = (Hashtable)Storage.get("wm.widgets.update");
				if (widgetData != null) {
					// We appear to have new data to install (coming from asynchronous widget updates)
					cleanupRemoved((Hashtable)Storage.get("wm.widgets"), widgetData);
					Storage.remove("wm.widgets.update");
					Storage.put("wm.widgets", widgetData, 0);
				}
			}
			
			if (widgetData == null) {
				widgetData = (Hashtable)Storage.get("wm.widgets");
			}
			
			// Fewer than two entries counts as no widget list, so the menu is not built and this
			// page is shown instead. isWidgetListEmpty uses the same threshold.
			if (widgetData == null || widgetData.size() < 2) {
				Object[] auth = BaseScreen.makeFrame("ygo-yahoo",143,0);
				BaseScreen.clearKeys();
				BaseScreen.pushPage(auth, -1);
				
				YGo.setCurrentMessage(TokenTable.tokenTable[69]);
				return;
			}
			
			// Load rest of the widgets:
			for (Enumeration keys = widgetData.keys(); keys.hasMoreElements();) {
				String key = (String)keys.nextElement();
				Object[] info = (Object[])widgetData.get(key);
				Integer widget_flag = (Integer)Storage.get("WD.widgetFlags" + key);
				MenuItem item = buildWidget(info, key);
				if (widget_flag != null) item.setFlag(widget_flag);
				insertWidget(item, false);
			}
		}
	}

	/**
	 * info is a 9-slot table entry: [0] key, [1] title, [2] sub items, [3] link, [6] title icon,
	 * [7] sort count (missing means -1), [8] item id (missing means 0).
	 */
	private MenuItem buildWidget(Object[] info, String key) {
		String title = (String) info[1];
		String title_icon = (String) info[6];
		Object[] subItems = (Object[]) info[2];
		String link = (String) info[3];
		int itemCount = -1, itemId = 0;

		if (info[7] != null)
			itemCount = ((Integer) info[7]).intValue();
		if (info[8] != null)
			itemId = ((Integer) info[8]).intValue();

		// restore subItems with persisted/remembered data
		Object[] savedState = loadWidgetState(key);
		if (savedState != null)
			subItems = savedState;
		if (subItems == null)
			subItems = defaultWidgetData((String) info[0]);
		if (subItems == null)
			subItems = new Object[] {};

		String itemKey = key;

		MenuItem item = new MenuItem(title, title_icon, itemKey, subItems, link, itemCount, itemId);

		return item;
	}

	/**
	 * Added only when signed in or when YGo.lastSection is 1; otherwise this entry adds nothing.
	 */
	private static void addLocalWidget(Hashtable widgets, Object[] category) {
		// only add the local widget if the user is signed in
		if (AccountManager.isSignedIn() || YGo.lastSection == 1) {
				Object[] localSearch = new Object[9];
				localSearch[0] = "ygo-local";
				localSearch[6] = TraceLog.startCode(12);
				localSearch[7] = new Integer(9);
				localSearch[1] = category[2];
				localSearch[3] = category[3];
				localSearch[5] = category[8];

				widgets.put("ygo-local", localSearch);
		}
	}

	/**
	 * @param widgets Hashtable
	 * @param category Object[]
	 */
	private static void addWeatherWidget(Hashtable widgets, Object[] category) {
		// this is a regular widget entry
		Object[] weather = new Object[9];
		weather[0] = "ygo-weather";
		weather[6] = TraceLog.startCode(14);
		weather[7] = new Integer(8);
		// Received slots 2, 3 and 8 become table slots 1, 3 and 5. Slot 7 = 8 places weather
		// between entertainment (7) and local (9).
		weather[1] = category[2];
		weather[3] = category[3];
		weather[5] = category[8];

		widgets.put("ygo-weather", weather);
	}

	/**
	 * @param widgets Hashtable
	 * @param category Object[]
	 */
	private static void addNewsWidgets(Hashtable widgets, Object[] category) {
		// Each category is added only when its section exists in NewsManager, and only for its own
		// key.
		Hashtable newsTable = NewsManager.getSections();
		String categoryName = (String)category[0];

		if (newsTable.containsKey("news")) {
			if (CommonUtils.equalObjects("ygo-news", categoryName)) {
				Object[] news = new Object[9];
				news[0] = "ygo-news";
				news[6] = TraceLog.startCode(13);
				news[7] = new Integer(4);
				news[1] = category[2];
				news[3] = category[3];
				news[5] = category[8];
				widgets.put("ygo-news", news);
			}
		}
		if (newsTable.containsKey("sports")) {
			if (CommonUtils.equalObjects("ygo-sports", categoryName)) {
				Object[] sports = new Object[9];
				sports[0] = "ygo-sports";
				sports[6] = TraceLog.startCode(201);
				sports[7] = new Integer(5);
				sports[1] = category[2];
				sports[3] = category[3];
				sports[5] = category[8];
				widgets.put("ygo-sports", sports);
			}
		}
		if (newsTable.containsKey("business")) {
			if (CommonUtils.equalObjects("ygo-finance", categoryName)) {
				Object[] business = new Object[9];
				business[0] = "ygo-finance";
				business[6] = TraceLog.startCode(200);
				business[7] = new Integer(6);
				business[1] = category[2];
				business[3] = category[3];
				business[5] = category[8];
				widgets.put("ygo-finance", business);
			}
		}
		if (newsTable.containsKey("entertainment")) {
			if (CommonUtils.equalObjects("ygo-entertainment", categoryName)) {
				Object[] entertainment = new Object[9];
				entertainment[0] = "ygo-entertainment";
				entertainment[6] = TraceLog.startCode(202);
				entertainment[7] = new Integer(7);
				entertainment[1] = category[2];
				entertainment[3] = category[3];
				entertainment[5] = category[8];
				widgets.put("ygo-entertainment", entertainment);
			}
		}
	}

	/**
	 * @param widgets Hashtable
	 * @param category Object[]
	 */
	private static void addFlickrWidget(Hashtable widgets, Object[] category) {
		// this is a special widget entry
		Object[] flickr = new Object[9];
		flickr[0] = "ygo-flickr";
		flickr[6] = TraceLog.startCode(10);
		flickr[7] = new Integer(3);
		flickr[1] = category[2];
		flickr[3] = category[3];
		flickr[5] = category[8];
		widgets.put("ygo-flickr", flickr);
	}

	/**
	 * @param widgets Hashtable
	 * @param category Object[]
	 */
	private static void addMailWidget(Hashtable widgets, Object[] category) {
		// Mail is left out only when MAIL_ON_STOP_HIDE and showMenuIcons are both set.
		if (!(AppConfig.MAIL_ON_STOP_HIDE && YGo.instance.showMenuIcons)) {
			// this is a special widget entry
			Object[] mail = new Object[9];
			mail[0] = "ygo-mail";
			mail[6] = TraceLog.startCode(9);
			// Only mail sets slot 8. The other built-ins leave it null, which buildWidget reads as
			// item id 0.
			mail[8] = new Integer(1);
			mail[7] = new Integer(2);
			mail[1] = category[2];
			mail[3] = category[3];
			mail[5] = category[8];
			widgets.put("ygo-mail", mail);
		}
	}

	/**
	 * @param widgets Hashtable
	 * @param category Object[]
	 */
	private static void addFrontpageWidget(Hashtable widgets, Object[] category) {
	// this is a special widget entry
		Object[] frontpage = new Object[9];
		frontpage[0] = "ygo-frontpage";
		frontpage[6] = TraceLog.startCode(11);
		frontpage[7] = new Integer(1);
		frontpage[1] = category[2];
		frontpage[3] = category[3];
		frontpage[5] = category[8];
		widgets.put("ygo-frontpage", frontpage);
	}

	/**
	 * Adds the gallery widget.
	 */
	private static void addGalleryWidget(Hashtable widgets, Object[] category) {
		// Each sub item is {title, indent 10 if item[2] is true else 0, gallery frame, link data}.
		// The request arguments sit in slot 5 of the 6-slot link data.
		Object[] items = (Object[])category[6];
		Object[] gallery_items = new Object[items.length];
		for (int i = items.length; --i >= 0;) {
			Object[] item = (Object[])items[i];
			final Vector post_args = new Vector(); 
			post_args.addElement(new String[] {"usecrosspoint", "true"});
			post_args.addElement(new String[] {"id", "gallery"});
			post_args.addElement(new String[] {"path", (String)item[1]});

			final Object[] linkCombo = new Object[6];
			linkCombo[5] = post_args;
			
			gallery_items[i] = new Object[] { 
				item[0], 
				new Integer(((Boolean)item[2]).booleanValue() ? 10 : 0),
				BaseScreen.makeFrame("gallery",0,0),
				linkCombo
			};
		}
		Object[] gallery = new Object[9];
		gallery[0] = "gallery";
		gallery[6] = TraceLog.startCode(300);
		// Order 0 puts the gallery after the My Yahoo item (-1) and before frontpage (1).
		gallery[7] = new Integer(0);
		gallery[1] = category[2];
		gallery[3] = category[3];
		gallery[5] = category[8];
		gallery[2] = gallery_items;
		widgets.put("gallery", gallery);
	}

	/** Adds a 'generic' widget entry ('gallery' is specifically handled elsewhere) */
	private void addWidgetEntry(Hashtable widgets, Object[] category) {
		String id 				= (String)  category[0];
		String type 			= (String)  category[2];
		Object[] submenu 		= (Object[])category[6];
		Object[] bubble 		= (Object[])category[5];
		String iconName 		= (String)  category[3];
		Boolean isExpanded 		= (Boolean) category[8];

		// Generic widgets get an order index of at least 31, above the built-in widgets.
		int maxWidgetId;
		// nextWidgetIndex checks both the table being built and widgetData, so generic entries in
		// one batch get distinct, increasing indexes. With only built-ins (max 9) the result is
		// 10, raised to 31; the next generic entry gets 32.
		synchronized(widgetLock) {
			maxWidgetId = nextWidgetIndex(widgets);
			if (maxWidgetId < 31) {
				maxWidgetId = 31;
			}
		}

		Object[] subItems = new Object[submenu.length];
		for (int i = subItems.length; --i >= 0;) {
			Object[] cachedItem = (Object[])submenu[i];
			final Vector post_args = new Vector(); 
			post_args.addElement(new String[] {"usecrosspoint", "true"});
			post_args.addElement(new String[] {"id", id});
			post_args.addElement(new String[] {"path", (String)cachedItem[1]});

			final Object[] linkCombo = new Object[6];
			linkCombo[5] = post_args;

			// get the indent
			int indent = ((Boolean)cachedItem[2]).booleanValue() ? 10 : 0;

			subItems[i] = new Object[] { 
				cachedItem[0],			// TITLE
				new Integer(indent),	// INDENT
				BaseScreen.makeFrame(id,0,0),
				linkCombo
			};
		}
		
		// Slot 4 keeps the received bubble data, slot 6 reuses the id as title icon, and the null
		// slot 8 is read as item id 0.
		Object[] hash = new Object[9];
		hash[0] = id;
		hash[1] = type;
		hash[2] = subItems;
		hash[3] = iconName;
		hash[4] = bubble;
		hash[5] = isExpanded;
		hash[7] = new Integer(maxWidgetId);
		hash[6] = id;
		hash[8] = null;
		widgets.put(id, hash);
	}
	
	/**
	 * Returns one more than the largest slot-7 value in either table, or 0 when both are empty or
	 * null. Every entry needs slot 7 set for the unboxing to work.
	 */
	private static int nextWidgetIndex(Hashtable widgets) {
		int index = -1;
		synchronized(widgetLock) {
			if (widgets != null) {
				for (Enumeration en = widgets.elements();  en.hasMoreElements();) {
					Object[] item = (Object[])en.nextElement();
					int sortKey = ((Integer)item[7]).intValue();
					if (sortKey > index) {
						index = sortKey;
					}
				}
			}
			if (widgetData != null) {
				for (Enumeration en = widgetData.elements();  en.hasMoreElements();) {
					Object[] item = (Object[])en.nextElement();
					int sortKey = ((Integer)item[7]).intValue();
					if (sortKey > index) {
						index = sortKey;
					}
				}
			}
		}
		return 1 + index;
	}

	/**
	 * Builds the display data of a widget
	 * @param key String The widget key
	 * @return Object[] with widget information
	 */
	public final Object[] getWidgetDisplay(String key) {
		Object[] item;
		MenuItem mi = getWidget(key);
		// frontpage uses an 8-slot layout with a key icon created once and kept in icon. Other
		// known keys use 6 slots with the accessory text in slot 4, and unknown keys give null.
		if (CommonUtils.equalObjects(key, "ygo-frontpage")) {
			item = new Object[8];
			item[0] = Boolean.FALSE;
			if (icon == null)
				icon = GlyphCommand.getKeyIcon(42);
			item[6] = icon;
			item[7] = TokenTable.tokenTable[395];
			item[2] = IconLoader.loadSizedBytes(mi.iconName, ResourceConfig.widgetIconSizeBig, ResourceConfig.widgetIconSizeBig);
			item[3] = TokenTable.tokenTable[535];
		} else {
			item = new Object[6];

			item[0] = Boolean.FALSE;
			item[1] = IconLoader.loadSizedBytes(mi.iconName, ResourceConfig.widgetIconSizeBig, ResourceConfig.widgetIconSizeBig);

			String accessoryString = "";
			if (CommonUtils.equalObjects(key, "ygo-weather")) {
				accessoryString = TokenTable.tokenTable[537];
			}
			else if (CommonUtils.equalObjects(key, "ygo-frontpage")) {
				accessoryString = TokenTable.tokenTable[535];
			}
			else if (CommonUtils.equalObjects(key, "ygo-mail")) {
				accessoryString = TokenTable.tokenTable[454];
			}
			else if (CommonUtils.equalObjects(key, "ygo-flickr")) {
				accessoryString = TokenTable.tokenTable[407];
			}
			else if (CommonUtils.equalObjects(key, "ygo-local")) {
				accessoryString = TokenTable.tokenTable[429];
			}
			else if (CommonUtils.equalObjects(key, "gallery")) {
				accessoryString = TokenTable.tokenTable[540];
			}
			else if (CommonUtils.equalObjects(key, "ygo-news")) {
				accessoryString = TokenTable.tokenTable[523];
			}
			else if (CommonUtils.equalObjects(key, "ygo-sports")) {
				accessoryString = TokenTable.tokenTable[525];
			}
			else if (CommonUtils.equalObjects(key, "ygo-finance")) {
				accessoryString = TokenTable.tokenTable[522];
			}
			else if (CommonUtils.equalObjects(key, "ygo-entertainment")) {
				accessoryString = TokenTable.tokenTable[520];
			}
			else {
				item = null;
				return item;
			}
			item[4] = accessoryString;
		}			
		
		return item;
	}

	/**
	 * Will cleanup the modified/removed widgets from the previous widget data
	 * set.
	 * @param oldWidgets Carousel Widgets hashtable
	 * @param newWidgets
	 *            Carousel Widgets hashtable
	 */
	private void cleanupRemoved(Hashtable oldWidgets, Hashtable newWidgets) {
		if (oldWidgets == null || oldWidgets.isEmpty()) {
			return;
		}
		
		final Vector iconNames 		= new Vector(5, 5);
		final Vector bubbleNames 	= new Vector(5, 5);
		
		for  (Enumeration oldItems =  oldWidgets.keys(); oldItems.hasMoreElements();) { 
			String key = (String)oldItems.nextElement();
			Object[] widgetData = (Object[])oldWidgets.get(key);
			Object[] iconCombo = (Object[])widgetData[4];
			
			// clear the saved state of widgets missing in the new data table
			if (newWidgets == null || !newWidgets.containsKey(key)) {
				clearWidgetState(key);
				Storage.remove("wm_eps_" + key);
			}
			
			Object iconName = widgetData[3];
			// Names are collected once each, so a single removeElement below is enough to keep a
			// name.
			if (!iconNames.contains(iconName)) { iconNames.addElement(iconName); }
			
			if (iconCombo != null) {
				Object bubbleName = iconCombo[0];
				if (!bubbleNames.contains(bubbleName)) { bubbleNames.addElement(bubbleName); }
			}
		}
		
		// Keep the icons that are still used by the new widget set.
		for  (Enumeration newItems =  newWidgets.keys(); newItems.hasMoreElements();) {
			Object[] widgetData = (Object[])newWidgets.get((String)newItems.nextElement());
			Object[] iconCombo = (Object[])widgetData[4];
			
			iconNames.removeElement(widgetData[3]);
			
			if (iconCombo != null) {
				bubbleNames.removeElement(iconCombo[0]);
			}
		}
		
		// Carousel Widget page has its own set of icons
		iconNames.removeElement("yicon://carousel/gallery");
		iconNames.removeElement("yicon://carousel/widget");
		IconLoader.removeIcons(iconNames);
		IconLoader.removeBubbles(bubbleNames);
	}

	/**
	 * Retrieves a value indicating whether the user needs to load the widget list.
	 */
	public static boolean isWidgetListEmpty() {
		// Looks in the same order as loadWidgets: memory, then the pending update, then the stored
		// table. Fewer than two entries counts as empty.
		Hashtable widgetData = WidgetManager.widgetData;
		if (widgetData == null) {
			widgetData = (Hashtable)Storage.get("wm.widgets.update");
		}
		if (widgetData == null) {
			widgetData = (Hashtable)Storage.get("wm.widgets");
		}
		return (widgetData == null || widgetData.size() < 2);
	}
}
