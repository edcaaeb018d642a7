/*
 * Loads device and behaviour settings from one stored configuration string into public static
 * fields, then loads a token table for the device language. createInstance builds the single
 * instance under a shared lock. The constructor and loadConfig fill the static fields by walking
 * delimited key/value records and mapping each key to its position in ConfigKeys, which a switch
 * turns into a field assignment. After parsing, the language of the device locale picks one of the
 * MT_ strings and hands it to TokenTable. Callers use ensureInitialized, which returns at once
 * when an instance exists, or reload, which drops the instance and parses the stored string again.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class AppConfig {

  /**
   * Position in this array is the case number used in loadConfig: "SupportsGPS" at index 1 is
   * handled by case 1, and "NativeFont_Spacing" at index 88 by case 88. Inserting, removing or
   * reordering a key shifts every later index, so the switch must be renumbered with it. Records
   * stored in this same order take the fast match in loadConfig and skip the linear search.
   */
  public final static String[] ConfigKeys = new String[] {
    "LogDir", "SupportsGPS", "SupportsCellReporting",
    "LogToStdOut", "DoLoggingInAboutBox", "DoFileLogging", "FlushLogs", "DelkeyNotBackspace",
    "Softkey_1", "InvertSoftKeys", "Softkey_2", "Callkey", "Delkey", "KeyCodeBackToCarousel", "TwoWayNavigation", 
    "UseDelKeySpecialFeatures", "HasDedicatedBackspace", "UseCallKeySpecialFeatures", 
    "Softkey_Center", "Inputmode_Key", "DeviceHasAsciiKeyboard", "TrackWheelOrBall",
    "HideInsertSpecInEditControl", "EnableScrollWheelInput",
    "SwitchToNumberDelay", 
    "NativeKeyRepeat",
    "SupportsHoldInNumberMode",
    "TreatPositiveKeyPressesAsLetters",
    "HasBackKey", "BackKeyCode",
    "HasHardwareKeyboard",
    "RMS_MemRecordCache", "RMS_UseStorageSize", "RMS_UseStorages", "RMS_UseMaxStorages", "RMS_UseMaxFiles",
    "RMS_ReopenStorageAfterCreation", "RMS_DontUseListRecordStores",
    "RMS_DeleteOldStoragesAfterwards", 
    "RMS_CategoryMax_MapTiles", "RMS_CategoryMax_FlickrFullImages", "RMS_Category_StoreSatelliteImages",
    "RMS_CleanUpOverhead",
    
    
    "ConvertSMS_TO_GSM03_38", 
    "CloseConnectionOnCancel", "SupportHTTPS", 
    "UDPMultithreaded", "UDPUseIP", "SkipUDPCloseOnExit", 
    "UserAgentString", 
    "AppendDummyHeader", 
    "NoLocalPhotoSupport",
    "PhotoFolders",
    "PhotoFoldersSupportSubFolders",
    "UseSymbianThumbs",
    "CarouselCachingMode",
    "PIM_FullSync", "PIM_EXCLUDE_POSTAL",
    "PIM_ConvertPhones",
    
    "PIM_ContinueInitialImport",
    "PIM_MaxItemCount",
    "PIM_AccessPolicy",
    "ProxyLoginRequests",
    "File_AccessPolicy",
    "MAIL_ON_STOP_HIDE", "MAIL_STOPPED_INITIALLY", 
    "LimitRequestHeader", "HTTPReturnsDataAtOnce", 
    
    
    
    "SatelliteAsPng",
    "NumOfMapThreads",
    "MaxTilesInMemCache",
    "SleepDuringTilesStoring",
    "DoYieldInResponseProcessing",
    "InitFlickrPanelOnConstruction",
    "INCLUDE_ExternalVideo",
    "CallSeriallyWorkaround",
    "FreeNonVisibleImagesOnPage",
    "DimBackgroundForStackedComponents",
    "CarouselIconIntermediateMode",
    "UseNativeFonts",
    "NativeFont_Regular",
    "NativeFont_Header",
    "NativeFont_Emphasis",
    "NativeFont_SoftBold",
    "BB_NativeFont_Regular",
    "BB_NativeFont_Header",
    "BB_NativeFont_Emphasis",
    "BB_NativeFont_SoftBold",
    "NativeFont_Spacing",
    "NativeFont_LineSpacing",
    "ForceYGoFontUsage",
    "HasPointerDevice",
    "FontMethod",
    "GPRSIconOffset",
    "StatusBarIconOffset",
    "SUPPORTS_JSR135",
    "ShowStatusBarClock",
    "MaxExifThumbRatio",
    "InitialScrollStepInMap",
    "CarouselAlignmentLandscape",
    "Carousel_Style",
    "MenuAlignmentLandscape",
    "MenuAlignmentPortrait",
    "HideABCIndicator",
    "SupportsPortraitAndLandscape",
    "HideCMDBarOnWP",
    "LandscapeCMDBar_SK_Mode",
    "HideStatusBar",
    "ShortenCSKString",
    "VitalityBubbleAlphaAnimation",
    "BBMapCenterKeyToFire",
    "AddAllCommandsToMenu",
    "BBBlockAutoJumpToNavBar",
    "DialogButtonsToTI",
    "DontAskUserForExternalBrowserStart",
    "DontAskUserForCall",
    "AppMustBeClosedForCall",
    "Landscape_UseCSKSolution",
    "ShowDisplayAds",
    "ShowRichMediaAds",
    "EXCLUDE_Sms",
    "Moto_Input",
    "BBOwnBackKeyHandling", 
    "BBPortraitInput",
    "BBUseDrawRGBInsteadOfRegion",
    "KeyCodeAddressBook",
    "BBPortrait7130",
    "BBWorkaroundForImageScaling",
    "BBMenuStyle",
    "BBScrollPanelByAlt",
    "BBStartAttachmentSaveInThread",
    "BBLandscapeInput",
    "BB_WLAN",
    "BB_RegisterTBAsynchron",
    "BuildInGPS",
    "EnableGPSAlwaysOnMap",
    "GPSCostAllowed",
    "BB_TelWithPlatformRequest",
    "NoServiceRepaintsCall",
    "TimeCorrection",
    "CanStartExternalBrowser",
    "SleepAfterPlatformRequestBeforeExit",
    "MaxURLLengthForExternalBrowser",
    "OverrideJPGWildcard",
    "SEDrawRGBIgnoresTranslation",
    "LGWAForSeveralGraphicProblems",
    "WeakReferenceWorkaround",
    "DrawRGBUsesDifferentClipping",
    "ShowTOS", "EnableVoiceSearch",
    "MT_de", "MT_en", "MT_es", "MT_it", "MT_fr", "MT_pt", "MT_nl", "MT_tr"    
  };

  /**
   * Runs the whole build while holding lock, so only one thread parses, and an existing instance
   * is returned unchanged. The locale step runs only after loadConfig succeeds, because it reads
   * the MT_ fields that loading fills.
   */
  private static AppConfig createInstance() {
    synchronized(lock) {
      if (null == instance) {
        instance = new AppConfig();
        if (!instance.loadConfig()) {

          // Resetting to null lets a later ensureInitialized or reload try again; loadConfig fails
          // before assigning any field, so no partial values are left behind.
          instance = null;

        } else {
          // pick the MT_ entry matching the locale
          String localeName = null;
          // The microedition.locale system property is preferred, and CommonUtils.getLocaleName is
          // used only when that property is absent.
          if (System.getProperty("microedition.locale") == null) {
            localeName = CommonUtils.getLocaleName();
          } else {
            localeName = System.getProperty("microedition.locale");
          }

          // Only the language part is compared: "de-DE" becomes "de" and "pt_BR" becomes "pt",
          // while a two-letter value such as "fr" is used as it is.
          if (localeName.length() > 2) {
            localeName = localeName.substring(0, 2);
          }
          // Each matching language passes its MT_ string to TokenTable; that string is whatever
          // cases 150 to 157 stored, or null if the configuration had no such key.
          if (localeName.equals("de")) {
            TokenTable.loadTabSeparated(MT_de);

          } else if (localeName.equals("en")) {
            TokenTable.loadTabSeparated(MT_en);

          } else if (localeName.equals("es")) {
            TokenTable.loadTabSeparated(MT_es);

          } else if (localeName.equals("it")) {
            TokenTable.loadTabSeparated(MT_it);

          } else if (localeName.equals("fr")) {
            TokenTable.loadTabSeparated(MT_fr);
            
          } else if (localeName.equals("pt")) {
            TokenTable.loadTabSeparated(MT_pt);
            
          } else if (localeName.equals("nl")) {
            TokenTable.loadTabSeparated(MT_nl);
            
          } else if (localeName.equals("tr")) {
            TokenTable.loadTabSeparated(MT_tr);
            
          } else {
            // Any other language, for example "ja", falls back to the English table.
            TokenTable.loadTabSeparated(MT_en);
          }

        }
      }
    }
    // Returns the instance, or null when loadConfig found no stored configuration.
    return instance;
  }
  /**
   * Set under lock by createInstance and cleared by reload; ensureInitialized treats a non-null
   * value as already loaded.
   */
  private static AppConfig instance = null;
  /**
   * Monitor shared by createInstance, ensureInitialized and reload. Java monitors are reentrant,
   * so reload can hold it while ensureInitialized and createInstance take it again on the same
   * thread.
   */
  private static Object lock = new Object();
   
  /**
   * Fields from here on are written by loadConfig from the key of the same name. Until a key is
   * seen they keep Java defaults (false, 0, null), except CallSeriallyWorkaround, which the
   * constructor sets to true.
   */
  public static boolean SupportsGPS;
  public static boolean SupportsCellReporting;
  /**
   * Integer fields come from parseInt, which gives -1 for a null value and throws
   * NumberFormatException for non-numeric text.
   */
  public static int DelkeyNotBackspace;
  public static int Softkey_1;
  public static boolean InvertSoftKeys;
  public static int Softkey_2;
  public static int Callkey;
  public static int Delkey;
  public static int KeyCodeBackToCarousel;
  
  public static boolean TwoWayNavigation;
  
  public static boolean UseDelKeySpecialFeatures;
  public static boolean HasDedicatedBackspace;
  public static boolean UseCallKeySpecialFeatures;
  public static int Softkey_Center;
  public static int Inputmode_Key;
  public static boolean DeviceHasAsciiKeyboard;
  public static boolean TrackWheelOrBall;
  public static boolean HideInsertSpecInEditControl;
  public static boolean EnableScrollWheelInput;
  public static int SwitchToNumberDelay;
  public static boolean NativeKeyRepeat;
  public static boolean SupportsHoldInNumberMode;
  public static boolean HasBackKey;
  public static int     BackKeyCode;
  public static boolean HasHardwareKeyboard;
  
  
  /**
   * Only these RMS keys keep their value; the other RMS keys in ConfigKeys are parsed in
   * loadConfig and then dropped.
   */
  public static int RMS_UseStorageSize;
  public static int RMS_UseStorages;
  public static int RMS_CategoryMax_MapTiles;
  public static int RMS_CategoryMax_FlickrFullImages;
  public static boolean RMS_Category_StoreSatelliteImages;
  
  public static boolean CloseConnectionOnCancel ;
  public static boolean SupportHTTPS;
  public static boolean UDPMultithreaded;
  public static boolean UDPUseIP;                  
  public static boolean SkipUDPCloseOnExit;
  /**
   * String fields such as this take the value text exactly as stored, with no trimming or parsing.
   */
  public static String UserAgentString;
  
  public static boolean AppendDummyHeader;
  
  public static boolean NoLocalPhotoSupport;
  
  public static String PhotoFolders;
  
  public static boolean PhotoFoldersSupportSubFolders;
  
  public static boolean UseSymbianThumbs;
  public static int CarouselCachingMode;
  
  public static boolean ProxyLoginRequests;
  
  public static int File_AccessPolicy;
  
  public static boolean MAIL_ON_STOP_HIDE;
  public static boolean MAIL_STOPPED_INITIALLY;
   
  public static boolean HTTPReturnsDataAtOnce;

  public static boolean SatelliteAsPng;
  
  public static int NumOfMapThreads;
  public static int MaxTilesInMemCache;
  
  public static boolean SleepDuringTilesStoring;
  public static boolean DoYieldInResponseProcessing;
  
  public static boolean INCLUDE_ExternalVideo;
  
  public static boolean CallSeriallyWorkaround;
  public static boolean FreeNonVisibleImagesOnPage;
  public static boolean DimBackgroundForStackedComponents;
  public static int CarouselIconIntermediateMode;
  
  public static boolean UseNativeFonts;
  /**
   * The four NativeFont_ strings come from keys 80 to 83; the BB_NativeFont_ keys at 84 to 87 have
   * no case and set nothing.
   */
  public static String NativeFont_Regular;
  public static String NativeFont_Header;
  public static String NativeFont_Emphasis;
  public static String NativeFont_SoftBold;
  /**
   * Comes from key 89; the neighbouring NativeFont_Spacing key (88) is parsed but not kept.
   */
  public static int NativeFont_LineSpacing;
  public static boolean ForceYGoFontUsage;
  public static boolean HasPointerDevice;
  public static int FontMethod;
  
  public static int GPRSIconOffset;
  public static int StatusBarIconOffset;
  
  public static int MaxExifThumbRatio;
  public static int InitialScrollStepInMap;
  
  public static int CarouselAlignmentLandscape;
  
  public static boolean ShowStatusBarClock;
  public static boolean HideABCIndicator;
  
  public static boolean SupportsPortraitAndLandscape;
  
  public static boolean HideCMDBarOnWP;
  public static boolean LandscapeCMDBar_SK_Mode;
  public static boolean HideStatusBar;
  public static boolean ShortenCSKString;
  
  public static boolean VitalityBubbleAlphaAnimation;
  
  public static boolean BBMapCenterKeyToFire;
  
  public static boolean AddAllCommandsToMenu;
  
  public static boolean DialogButtonsToTI;
  public static boolean DontAskUserForExternalBrowserStart;
  public static boolean DontAskUserForCall;
  public static boolean AppMustBeClosedForCall;
  public static boolean Landscape_UseCSKSolution;
  
  public static boolean ShowDisplayAds;
  public static boolean ShowRichMediaAds;
  
  
  public static boolean Moto_Input;
  
  // BB specific
  public static boolean BBPortraitInput;
  public static boolean BBUseDrawRGBInsteadOfRegion;
  public static boolean BBPortrait7130;
  public static boolean BBMenuStyle;
  public static boolean BBScrollPanelByAlt;
  public static boolean BBStartAttachmentSaveInThread;
  public static boolean BBLandscapeInput;
  
  public static boolean BB_RegisterTBAsynchron;
  
  public static boolean BuildInGPS; 
  public static boolean EnableGPSAlwaysOnMap; 
  public static boolean GPSCostAllowed;
  
  public static boolean NoServiceRepaintsCall;
  
  public static int TimeCorrection;
  public static boolean CanStartExternalBrowser;
  public static int SleepAfterPlatformRequestBeforeExit;
  public static int MaxURLLengthForExternalBrowser;
  
  /**
   * Raw text from key 143, or null if the configuration did not contain it.
   */
  public static String OverrideJPGWildcard;
  
  public static boolean SEDrawRGBIgnoresTranslation;
  public static boolean LGWAForSeveralGraphicProblems;
  public static boolean WeakReferenceWorkaround;
  
  public static boolean DrawRGBUsesDifferentClipping;
  
  public static boolean ShowTOS;
  
  public static boolean EnableVoiceSearch;

  // map behaviour flags read by MapScreen/TileMapView; no downloaded key sets them
  public static boolean showHints = true;
  public static boolean hasExitCommand;
  public static boolean slowDevice;
  public static boolean hoverScroll;
  public static boolean progressiveLoading;
  public static boolean showExtraCommands;
  public static int deviceFamily;
  /**
   * Tab-separated token table text for each language, from keys 150 to 157; createInstance hands
   * exactly one of them to TokenTable.loadTabSeparated.
   */
  public static String MT_de;
  public static String MT_en;
  public static String MT_es;
  public static String MT_it;
  public static String MT_fr;
  public static String MT_pt;
  public static String MT_nl;
  public static String MT_tr;

  /**
   * Returns true at once when an instance exists, without taking the lock. Otherwise it returns
   * false when nothing is stored under AppConfig2.CONFIG, so a caller can retry after the
   * configuration has been saved. When data is present it builds the instance through
   * createInstance and returns true.
   */
  public static boolean ensureInitialized() {    
    if (null != instance) return true;    
    synchronized(lock) {
      if (Storage.get(AppConfig2.CONFIG) == null) return false;      
      createInstance();
    }
    return true;
  }

  /** Parses the stored configuration again (after a configuration run). */
  public static boolean reload() {
    // Clearing and rebuilding under one hold of lock means another thread that finds instance null
    // in ensureInitialized blocks on lock until the new parse has finished.
    synchronized(lock) {
      // Static fields are not reset, so keys missing from the new configuration keep the values
      // from the previous parse.
      instance = null;
      return ensureInitialized();
    }
  }
  
  /**
   * Sets the one non-zero default before loadConfig runs. CallSeriallyWorkaround therefore stays
   * true unless key 75 is present with a value other than "1".
   */
  public AppConfig() { 
    CallSeriallyWorkaround = true;
  }
  
  /**
   * "42" gives 42 and "-3" gives -3. A null value gives -1, which cannot be told apart from a
   * stored "-1".
   */
  private static int parseInt(String s) {
    if (null != s) {
      return Integer.valueOf(s).intValue();
    } 
    return -1;
  }
  
  /**
   * Only the exact text "1" yields true; "0", "true", "01" and null all yield false.
   */
  private static boolean parseFlag(String flag) {
    if (null != flag) {
      if (CommonUtils.equalObjects("1", flag)) {
        return true;
      }
      return false;
    }
    return false;
  }
  
  /**
   * Linear search that returns the first index whose entry matches needle, or -1 if none does; if
   * a key appears twice, the earlier index wins.
   */
  private static int indexOf(String[] haystack, String needle) {
    int rv = -1;
    for(int i=0;i<haystack.length;i++) {
      if(CommonUtils.equalObjects(haystack[i], needle)) {
        rv = i;
        break;
      }
    }
    return rv;
  }
  
  /**
   * Returns false only when no configuration string is stored; otherwise it parses as many records
   * as it can and returns true.
   */
  private boolean loadConfig() {
    InputStream inputStream = null;    
    String s = (String)Storage.get(AppConfig2.CONFIG);
    if (null != s) {
      // getBytes uses the platform default charset, so the byte form of any non-ASCII text, such
      // as in the MT_ tables, depends on that charset.
      inputStream = new ByteArrayInputStream(s.getBytes());
    }
    if (inputStream == null) return false;
      
    try {
      String[] tokens;      
      int ndx = 0;
      // Each pass reads one record ending at char 11 and splits it at char 31 into key and value.
      // The loop stops when the split yields null or a single token, so a record with no value
      // field ends parsing and no later record is read.
      for(; (tokens = CommonUtils.splitString(CommonUtils.readUntil(inputStream, (char)11), (char)31)) != null && tokens.length > 1;) {
        
        // One leading character is removed from the key before lookup, so the stored key text
        // carries one character ahead of the ConfigKeys name.
        tokens[0] = tokens[0].substring(1);

        // Fast path: the nth record is first compared with ConfigKeys[n]. For example, the third
        // record (ndx 2), "SupportsCellReporting", matches ConfigKeys[2] directly. If the stored
        // data omits index 3, the fourth record, "DoLoggingInAboutBox", misses ConfigKeys[3] and
        // indexOf finds 4. Because ndx is not resynchronised, each later record then falls back to
        // the search. An unknown key gives -1.
        int entryId = ndx<ConfigKeys.length&&CommonUtils.equalObjects(ConfigKeys[ndx], tokens[0])?ndx:indexOf(ConfigKeys,tokens[0]);
        // ndx counts records read, not keys matched, and grows even for unknown keys.
        ndx++;
        
        // Keys with no case, such as index 0 and the unknown-key result -1, are read and skipped.
        // Cases that call parseFlag or parseInt without storing the result still parse the value.
        // For parseInt, non-numeric text throws NumberFormatException, which the IOException
        // handler below does not catch.
        switch(entryId) {
          case 1: 
                SupportsGPS = parseFlag(tokens[1]); break;
          case 2: SupportsCellReporting = parseFlag(tokens[1]); break;
          case 3: parseFlag(tokens[1]); break; // "LogToStdOut",
          case 4: parseFlag(tokens[1]); break; // DoLoggingInAboutBox
          case 5: parseFlag(tokens[1]); break; // "DoFileLogging", 
          case 6: parseInt(tokens[1]); break;  // "FlushLogs",
          case 7: DelkeyNotBackspace = parseInt(tokens[1]);break; // "DelkeyNotBackspace",
          case 8: Softkey_1 = parseInt(tokens[1]); break; // Softkey_1
          case 9: InvertSoftKeys = parseFlag(tokens[1]); break; // "InvertSoftKeys",
          case 10: Softkey_2 = parseInt(tokens[1]); break; //  Softkey_2
          case 11: Callkey  = parseInt(tokens[1]); break; // "Callkey", 
          case 12: Delkey = parseInt(tokens[1]); break; // Delkey
          case 13: KeyCodeBackToCarousel = parseInt(tokens[1]);break; // "KeyCodeBackToCarousel", 
          case 14: TwoWayNavigation = parseFlag(tokens[1]); break; // "TwoWayNavigation",
          case 15: UseDelKeySpecialFeatures = parseFlag(tokens[1]); break; //  "UseDelKeySpecialFeatures", 
          case 16: HasDedicatedBackspace = parseFlag(tokens[1]); break; // "HasDedicatedBackspace", 
          case 17: UseCallKeySpecialFeatures = parseFlag(tokens[1]); break; //"UseCallKeySpecialFeatures", 
          case 18: Softkey_Center = parseInt(tokens[1]); break; // "Softkey_Center", 
          case 19: Inputmode_Key = parseInt(tokens[1]); break; // "Inputmode_Key", 
          case 20: DeviceHasAsciiKeyboard = parseFlag(tokens[1]); break; // "DeviceHasAsciiKeyboard", 
          case 21: TrackWheelOrBall = parseFlag(tokens[1]); break; // "TrackWheelOrBall",
          case 22: HideInsertSpecInEditControl = parseFlag(tokens[1]); break;// "HideInsertSpecInEditControl", 
          case 23: EnableScrollWheelInput = parseFlag(tokens[1]); break; // "EnableScrollWheelInput",
          case 24: SwitchToNumberDelay  = parseInt(tokens[1]); break; // "SwitchToNumberDelay", 
          case 25: NativeKeyRepeat = parseFlag(tokens[1]); break; // "NativeKeyRepeat",
          case 26: SupportsHoldInNumberMode = parseFlag(tokens[1]); break; // "SupportsHoldInNumberMode",
          case 27: parseFlag(tokens[1]); break; // "TreatPositiveKeyPressesAsLetters",
          case 28: HasBackKey = parseFlag(tokens[1]); break; // "HasBackKey",
          case 29: BackKeyCode = parseInt(tokens[1]); break; // "BackKeyCode",
          case 30: HasHardwareKeyboard =  parseFlag(tokens[1]);break; // "HasHardwareKeyboard",
          case 31: parseInt(tokens[1]); break; // "RMS_MemRecordCache",
          case 32: RMS_UseStorageSize = parseInt(tokens[1]); break;// "RMS_UseStorageSize", 
          case 33: RMS_UseStorages = parseInt(tokens[1]);break;// "RMS_UseStorages", 
          case 34: parseInt(tokens[1]); break;// "RMS_UseMaxStorages", 
          case 35: parseInt(tokens[1]); break;// "RMS_UseMaxFiles", 
          case 36: parseFlag(tokens[1]); break;// "RMS_ReopenStorageAfterCreation", 
          case 37: parseFlag(tokens[1]); break;// "RMS_DontUseListRecordStores", 
          case 38: parseFlag(tokens[1]); break;// RMS_DeleteOldStoragesAfterwards
          case 39: RMS_CategoryMax_MapTiles = parseInt(tokens[1]); break; // "RMS_CategoryMax_MapTiles", 
          case 40: RMS_CategoryMax_FlickrFullImages = parseInt(tokens[1]); break; // "RMS_CategoryMax_FlickrFullImages", 
          case 41: RMS_Category_StoreSatelliteImages = parseFlag(tokens[1]); break; // "RMS_Category_StoreSatelliteImages", 
          case 42: parseFlag(tokens[1]); break; // RMS_CleanUpOverhead

          case 43: parseFlag(tokens[1]); break;// "ConvertSMS_TO_GSM03_38", 
          case 44: CloseConnectionOnCancel = parseFlag(tokens[1]); break; // "CloseConnectionOnCancel", 
          case 45: SupportHTTPS = parseFlag(tokens[1]); break; // "SupportHTTPS", 
          case 46: UDPMultithreaded = parseFlag(tokens[1]); break; //  "UDPMultithreaded", 
          case 47: UDPUseIP = parseFlag(tokens[1]); break; // "UDPUseIP", 
          case 48: SkipUDPCloseOnExit = parseFlag(tokens[1]); break; //"SkipUDPCloseOnExit", 
          
          // String keys are assigned directly with no parsing, so any value text is accepted as it
          // stands.
          case 49: UserAgentString = tokens[1]; break; // "UserAgentString", 
          case 50: AppendDummyHeader = parseFlag(tokens[1]); break; // "AppendDummyHeader", 
          
          case 51: NoLocalPhotoSupport = parseFlag(tokens[1]); break; // "NoLocalPhotoSupport",
          case 52: PhotoFolders = tokens[1]; break; // "PhotoFolders",
          case 53: PhotoFoldersSupportSubFolders = parseFlag(tokens[1]); break;// "PhotoFoldersSupportSubFolders",
          case 54: UseSymbianThumbs = parseFlag(tokens[1]); break;// "UseSymbianThumbs",
          case 55: CarouselCachingMode = parseInt(tokens[1]); break; // "CarouselCachingMode",
          case 56: parseFlag(tokens[1]); break;  // "PIM_FullSync",
          case 57: parseFlag(tokens[1]); break; // "PIM_EXCLUDE_POSTAL", 
          case 58: parseFlag(tokens[1]); break; // "PIM_ConvertPhones", 
          case 59: parseFlag(tokens[1]); break; // "PIM_ContinueInitialImport", 
          case 60: parseInt(tokens[1]); break; //  "PIM_MaxItemCount",
          case 61: parseInt(tokens[1]); break; // "PIM_AccessPolicy",
          case 62: ProxyLoginRequests = parseFlag(tokens[1]); break; // "ProxyLoginRequests",
          case 63: File_AccessPolicy = parseInt(tokens[1]); break; 
          case 64: MAIL_ON_STOP_HIDE = parseFlag(tokens[1]); break; // "MAIL_ON_STOP_HIDE",
          case 65: MAIL_STOPPED_INITIALLY = parseFlag(tokens[1]); break; // "MAIL_STOPPED_INITIALLY", 
          case 66: parseInt(tokens[1]); break; // "LimitRequestHeader",
          case 67: HTTPReturnsDataAtOnce = parseFlag(tokens[1]); break; // "HTTPReturnsDataAtOnce",
          case 68: SatelliteAsPng = parseFlag(tokens[1]); break; // "SatelliteAsPng",
          case 69: NumOfMapThreads = parseInt(tokens[1]); break; // "NumOfMapThreads",
          case 70: MaxTilesInMemCache = parseInt(tokens[1]); break; // "MaxTilesInMemCache",
          case 71: SleepDuringTilesStoring = parseFlag(tokens[1]); break; // "SleepDuringTilesStoring",
          case 72: DoYieldInResponseProcessing = parseFlag(tokens[1]); break; // "DoYieldInResponseProcessing",
          case 73: parseFlag(tokens[1]); break; // "InitFlickrPanelOnConstruction",
          case 74: INCLUDE_ExternalVideo = parseFlag(tokens[1]); break; // "INCLUDE_ExternalVideo",
          // Overrides the constructor's default of true; any value other than "1" turns it off.
          case 75: CallSeriallyWorkaround = parseFlag(tokens[1]); break; // "CallSeriallyWorkaround",
          case 76: FreeNonVisibleImagesOnPage = parseFlag(tokens[1]); break; // "FreeNonVisibleImagesOnPage",
          case 77: DimBackgroundForStackedComponents = parseFlag(tokens[1]); break; // "DimBackgroundForStackedComponents",
          case 78: CarouselIconIntermediateMode = parseInt(tokens[1]); break; // "CarouselIconIntermediateMode", 
          case 79: UseNativeFonts = parseFlag(tokens[1]); break; 
          case 80: NativeFont_Regular = tokens[1]; break; 
          case 81: NativeFont_Header = tokens[1]; break;   
          case 82: NativeFont_Emphasis = tokens[1]; break; 
          case 83: NativeFont_SoftBold = tokens[1]; break;
          // Indices 84 to 87 (the BB_NativeFont_ keys) have no case, so those records change
          // nothing.
          case 88: parseInt(tokens[1]); break; //  NativeFont_Spacing",
          case 89: NativeFont_LineSpacing = parseInt(tokens[1]); break;            
          case 90: ForceYGoFontUsage = parseFlag(tokens[1]); break;
          case 91: HasPointerDevice = parseFlag(tokens[1]); break;
          case 92: FontMethod  = parseInt(tokens[1]); break;
          case 93: GPRSIconOffset = parseInt(tokens[1]); break;
          case 94: StatusBarIconOffset = parseInt(tokens[1]); break;
          case 95: parseFlag(tokens[1]); break; // SUPPORTS_JSR135
          case 96: ShowStatusBarClock = parseFlag(tokens[1]); break;
          case 97: MaxExifThumbRatio = parseInt(tokens[1]); break;            
          case 98: InitialScrollStepInMap = parseInt(tokens[1]); break;
          case 99: CarouselAlignmentLandscape  = parseInt(tokens[1]); break;               
          case 100: parseInt(tokens[1]); break; // "Carousel_Style",
          case 101: parseInt(tokens[1]); break; // "MenuAlignmentLandscape",
          case 102: parseInt(tokens[1]); break; // "MenuAlignmentPortrait",          
          case 103: HideABCIndicator = parseFlag(tokens[1]); break; // "HideABCIndicator",
          
          case 104: SupportsPortraitAndLandscape = parseFlag(tokens[1]); break;          
          case 105: HideCMDBarOnWP = parseFlag(tokens[1]); break; // "HideCMDBarOnWP",
          case 106: LandscapeCMDBar_SK_Mode = parseFlag(tokens[1]); break; // "LandscapeCMDBar_SK_Mode",
          case 107: HideStatusBar = parseFlag(tokens[1]); break; // "HideStatusBar",
          case 108: ShortenCSKString = parseFlag(tokens[1]); break; //  ShortenCSKString", 
          case 109: VitalityBubbleAlphaAnimation = parseFlag(tokens[1]); break; // "VitalityBubbleAlphaAnimation",
          case 110: BBMapCenterKeyToFire = parseFlag(tokens[1]); break;
         
          case 111: AddAllCommandsToMenu = parseFlag(tokens[1]); break; // "AddAllCommandsToMenu",
          case 112: parseFlag(tokens[1]); break; // "BBBlockAutoJumpToNavBar",
          case 113: DialogButtonsToTI = parseFlag(tokens[1]); break;
          case 114: DontAskUserForExternalBrowserStart = parseFlag(tokens[1]); break; // "DontAskUserForExternalBrowserStart",
          case 115: DontAskUserForCall = parseFlag(tokens[1]); break; // "DontAskUserForCall",
          case 116: AppMustBeClosedForCall = parseFlag(tokens[1]); break; // "AppMustBeClosedForCall",
          case 117: Landscape_UseCSKSolution = parseFlag(tokens[1]); break; // "Landscape_UseCSKSolution",
          case 118: ShowDisplayAds = parseFlag(tokens[1]); break; // "ShowDisplayAds",
          case 119: ShowRichMediaAds = parseFlag(tokens[1]); break; // "ShowRichMediaAds",
          case 120: parseFlag(tokens[1]); break; // "EXCLUDE_Sms", 
          case 121: Moto_Input = parseFlag(tokens[1]); break;
          case 122: parseFlag(tokens[1]); break; // "BBOwnBackKeyHandling"
          case 123: BBPortraitInput = parseFlag(tokens[1]); break;         
          case 124: BBUseDrawRGBInsteadOfRegion  = parseFlag(tokens[1]); break; //  "BBUseDrawRGBInsteadOfRegion",
          case 125: parseInt(tokens[1]); break; // KeyCodeAddressBook",
          case 126: BBPortrait7130 = parseFlag(tokens[1]); break; // "BBPortrait7130",
          case 127: parseFlag(tokens[1]); break; // "BBWorkaroundForImageScaling"
          case 128: BBMenuStyle = parseFlag(tokens[1]); break; // "BBMenuStyle",
          case 129: BBScrollPanelByAlt = parseFlag(tokens[1]); break;
          case 130: BBStartAttachmentSaveInThread = parseFlag(tokens[1]); break; // "BBStartAttachmentSaveInThread",
          case 131: BBLandscapeInput = parseFlag(tokens[1]); break; // BBLandscapeInput",
          
          case 132: parseFlag(tokens[1]); break; // "BB_WLAN",

          case 133: BB_RegisterTBAsynchron = parseFlag(tokens[1]); break;// "BB_RegisterTBAsynchron",
          case 134: BuildInGPS = parseFlag(tokens[1]); break; // "BuildInGPS"
          case 135: EnableGPSAlwaysOnMap = parseFlag(tokens[1]); break; // "EnableGPSAlwaysOnMap",
          case 136: GPSCostAllowed = parseFlag(tokens[1]); break; // "GPSCostAllowed",
          case 137: parseFlag(tokens[1]); break; // "BB_TelWithPlatformRequest",
          case 138: NoServiceRepaintsCall = parseFlag(tokens[1]); break;
 
          case 139: TimeCorrection = parseInt(tokens[1]); break; // "TimeCorrection",
          case 140: CanStartExternalBrowser = parseFlag(tokens[1]); break; // "CanStartExternalBrowser",
          case 141: SleepAfterPlatformRequestBeforeExit = parseInt(tokens[1]); break; // "SleepAfterPlatformRequestBeforeExit", 
          case 142: MaxURLLengthForExternalBrowser = parseInt(tokens[1]); break; // "MaxURLLengthForExternalBrowser",
          case 143: OverrideJPGWildcard = tokens[1]; break; // "OverrideJPGWildcard",
          case 144: SEDrawRGBIgnoresTranslation = parseFlag(tokens[1]); break; // "SEDrawRGBIgnoresTranslation",
          case 145: LGWAForSeveralGraphicProblems = parseFlag(tokens[1]); break; // "LGWAForSeveralGraphicProblems",
          case 146: WeakReferenceWorkaround = parseFlag(tokens[1]); break; // "WeakReferenceWorkaround",
          case 147: DrawRGBUsesDifferentClipping = parseFlag(tokens[1]); break;              
          case 148: ShowTOS = parseFlag(tokens[1]); break;
          case 149: EnableVoiceSearch = parseFlag(tokens[1]); break;
          // The MT_ values are the only ones createInstance reads after parsing; they are kept as
          // raw text here and handed to TokenTable there.
          case 150: MT_de = tokens[1]; break;

          case 151: MT_en = tokens[1]; break;

          case 152: MT_es = tokens[1]; break;

          case 153: MT_it = tokens[1]; break;  
          case 154: MT_fr = tokens[1]; break;
          case 155: MT_pt = tokens[1]; break;
          case 156: MT_nl = tokens[1]; break;
          case 157: MT_tr = tokens[1]; break;
        }
          
      }
    } catch (IOException e) {
      // ignore
    } finally {                
      try {
        // inputStream cannot be null here, because the method already returned when no string was
        // stored.
        inputStream.close();
      } catch (IOException e1) {
      }
    }
    // Also reached after an IOException ends parsing early: fields set before it keep their new
    // values, and the rest keep their prior values.
    return true;
  }  
}
