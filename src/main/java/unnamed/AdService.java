/*
 * Fetches, caches and rotates display ads for a fixed set of channels, and reports their
 * statistics and form submissions, all through one shared instance. fetchAdsInternal builds up to
 * five request payloads, one per slot, and the slot number becomes request.mode. buildPayload
 * later returns that payload, parseBody routes the response stream by the same mode, and onLoaded
 * frees the slot's busy group. Parsed widget data, pre- and post-roll info, statistics and queued
 * submissions live in fields and are mirrored to Storage so the constructor can reload them. getAd
 * reads the widget table and rotates through a channel's ads on a timer, while
 * getInterstitialBinary serves one ad binary from a memory cache, from Storage, or through a mode
 * 5 request.
 */
package unnamed;

import com.yahoo.go.app.YGo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;

public final class AdService extends BaseManager implements LoadListener {
   // Maps each request slot to the group whose busy flag guards it
   private static final int[] SLOT_TASK_CLASS_GROUPS = new int[]{0, 1, 1, 2, 3};
   /**
    * Channel names that buildWidgetRequest asks for when they are missing or expired, and that
    * parseWidgetResponse fills with an empty entry when the response leaves them out.
    */
   private static final String[] CHANNELS = new String[]{"ygo-frontpage", "ygo-mail", "ygo-flickr", "ygo-news", "ygo-sports", "ygo-finance", "ygo-entertainment", "ygo-weather", "ygo-local"};
   /**
    * Source of the per-item request ids written by the request builders; it is read and
    * incremented only inside nextRequestId's lock.
    */
   private int requestCounter = 0;
   /**
    * Maps a channel name to a six-element array: name, ads array, fetch expiry millis, rotation
    * interval millis, current ad index and next rotation time. Each ad is a fifteen-element array
    * whose slots are filled by parseWidgetResponse.
    */
   private Hashtable widgets;
   /**
    * Pre- and post-roll entries as parsed by parsePostRollInfo: position, text, binary URL, MIME
    * type, expiry millis, a Boolean set once the binary is stored, and a frequency.
    */
   private Object[] preRollInfo;
   private Object[] postRollInfo;
   /**
    * Queued submissions, each {ad[8], value, ad id}; they are sent one per request, oldest first.
    */
   private Vector submissions;
   /**
    * Maps a channel name to six byte counters at index type minus 3592, so types 3592 to 3597 land
    * on indexes 0 to 5.
    */
   private Hashtable stats;
   /**
    * One busy flag per group in SLOT_TASK_CLASS_GROUPS; a flag is held from the moment a slot's
    * request is built until onLoaded reports that request.
    */
   private boolean[] slotBusy;
   /**
    * Static memory cache of the most recent interstitial binary and the ad id it belongs to; both
    * are changed together under the instance lock.
    */
   private static long cachedBinaryId = -1L;
   private static WeakValue cachedBinary = null;
   /**
    * Channel key and ad id of the last getAd call, so that one stat is recorded per change of ad
    * rather than per call.
    */
   private String lastKey;
   private Long lastKeyId;
   /**
    * Source of the minimum post-roll frequency; -1 means it has not yet been loaded from Storage.
    */
   private int postRollModulus;
   private static AdService instance;

   /**
    * Lazily creates the single instance; the method is synchronized on the class so concurrent
    * first calls share one object.
    */
   public static synchronized AdService getInstance() {
      if (instance == null) {
         instance = new AdService();
      }

      return instance;
   }

   /**
    * Synchronized so two builders running on different threads never write the same id.
    */
   private synchronized int nextRequestId() {
      return this.requestCounter++;
   }

   // A landing page shared by several ads is kept only on the first of them
   private void clearDuplicateLandingPages() {
      // Compares by reference: a landing page object that parseWidgetResponse set on several ads
      // is kept only on the earliest of them, while separate but equal copies are left alone.
      // fillLandingPages reverses this by matching ad[8].
      Enumeration keys = this.widgets.keys();

      while(keys.hasMoreElements()) {
         String key = (String)keys.nextElement();
         Object[] channel = (Object[])this.widgets.get(key);
         Object[] ads = (Object[])channel[1];
         int count = ads.length;

         for(int i = 0; i < count - 1; ++i) {
            Object[] ad = (Object[])ads[i];
            if (ad[9] != null) {
               for(int j = i + 1; j < count; ++j) {
                  Object[] other = (Object[])ads[j];
                  if (other[9] == ad[9]) {
                     other[9] = null;
                  }
               }
            }
         }
      }
   }

   // Gives ads of the same campaign the landing page of the first one
   private void fillLandingPages() {
      Enumeration keys = this.widgets.keys();

      while(keys.hasMoreElements()) {
         String key = (String)keys.nextElement();
         Object[] channel = (Object[])this.widgets.get(key);
         Object[] ads = (Object[])channel[1];
         int count = ads.length;

         for(int i = 0; i < count - 1; ++i) {
            Object[] ad = (Object[])ads[i];
            if (ad[9] == null) {
               continue;
            }

            // A later ad with no landing page takes the earlier ad's page when their ad[8] values
            // are equal. For example, if ads 0 and 2 share ad[8] and only ad 0 holds a page, both
            // end up sharing it.
            for(int j = i + 1; j < count; ++j) {
               Object[] other = (Object[])ads[j];
               if (other[9] == null && other[8].equals(ad[8])) {
                  other[9] = ad[9];
               }
            }
         }
      }
   }

   /**
    * Persisted state is read only when display ads are enabled; otherwise every table starts
    * empty. Loaded widgets get their landing pages filled back in, because they are stored with
    * duplicates cleared.
    */
   private AdService() {
      super("displayads", "1.0.0");
      this.lastKey = null;
      this.lastKeyId = null;
      this.postRollModulus = -1;
      if (AppConfig.ShowDisplayAds) {
         this.widgets = (Hashtable)Storage.get("ad.widgetInfo");
         this.stats = (Hashtable)Storage.get("ad.stats");
         this.submissions = (Vector)Storage.get("ad.submissions");
         this.preRollInfo = (Object[])Storage.get("ad.preRollInfo");
         this.postRollInfo = (Object[])Storage.get("ad.postRollInfo");
      }

      if (this.widgets == null) {
         this.widgets = new Hashtable();
      } else {
         this.fillLandingPages();
      }

      if (this.stats == null) {
         this.stats = new Hashtable();
      }

      if (this.submissions == null) {
         this.submissions = new Vector();
      }

      // slotBusy needs one flag per distinct group; with groups {0,1,1,2,3} the maximum is 3,
      // which gives four flags.
      int maxGroup = 0;

      for(int i = 0; i < SLOT_TASK_CLASS_GROUPS.length; ++i) {
         if (SLOT_TASK_CLASS_GROUPS[i] > maxGroup) {
            maxGroup = SLOT_TASK_CLASS_GROUPS[i];
         }
      }

      this.slotBusy = new boolean[maxGroup + 1];
   }

   /**
    * Returns a clickable image item for the current ad of channel key. It returns null when the
    * channel is unknown or empty, the ad lacks an image source, link, width or height, group 0 is
    * busy, or anything throws. lastKey is switched first and lastKeyId cleared, so a call that
    * returns null makes the next successful call count as a new showing.
    */
   public final UiComponent getAd(String key) {
      try {
         String previousKey;
         Long previousId;
         synchronized(this) {
            previousKey = this.lastKey;
            previousId = this.lastKeyId;
            this.lastKey = key;
            this.lastKeyId = null;
         }

         // Group 0 is shared with the widget-fetch slot, so while a widget request holds the flag
         // no ad is returned.
         int group = SLOT_TASK_CLASS_GROUPS[0];
         boolean busy;
         synchronized(this) {
            busy = this.slotBusy[group];
            this.slotBusy[group] = true;
         }

         if (busy) {
            return null;
         } else {
            Object[] ad = this.rotateAd(key);
            // The flag is released before the item is built, so only rotateAd runs while it is
            // held.
            synchronized(this) {
               this.slotBusy[group] = false;
            }

            if (ad == null) {
               return null;
            } else {
               Long adId = (Long)ad[0];
               String imageSource = (String)ad[3];
               String link = (String)ad[2];
               Integer width = (Integer)ad[6];
               Integer height = (Integer)ad[7];
               if (imageSource != null && link != null && width != null && height != null) {
                  synchronized(this) {
                     this.lastKey = key;
                     this.lastKeyId = adId;
                  }

                  // Records stat 3592 (counter index 0) only when the key or the ad changed:
                  // repeated calls showing the same ad of the same channel count once.
                  if (!key.equals(previousKey) || !adId.equals(previousId)) {
                     this.recordStatFor(ad, 3592);
                  }

                  GridCell image = IconLoader.load(imageSource, width.intValue(), height.intValue());
                  image.setLink(link);
                  CycleItem item = new CycleItem(image, 32776);
                  // userObject keeps the full ad array, so whoever handles the item can read the
                  // ad's id, landing page and interstitial fields.
                  item.userObject = ad;
                  item.setCommands(new Command[]{BaseScreen.commandForCode(65588)});
                  return item;
               } else {
                  return null;
               }
            }
         }
      } catch (Throwable e) {
         return null;
      }
   }

   /**
    * Advances a channel's ad index once its rotation time has passed. For example, with three ads,
    * current index 2, an interval of 30000 ms and a passed rotation time, the index becomes 0 and
    * the next rotation time becomes now plus 30000; before that time the same ad is returned.
    * Empty placeholder channels return null at the count check, before their null index fields are
    * unboxed.
    */
   private Object[] rotateAd(String key) {
      long now = System.currentTimeMillis();
      Object[] channel = (Object[])this.widgets.get(key);
      if (channel == null) {
         return null;
      } else {
         Object[] ads = (Object[])channel[1];
         int count = ads.length;
         if (count == 0) {
            return null;
         } else {
            int current = (Integer)channel[4];
            long nextRotation = (Long)channel[5];
            if (nextRotation >= now) {
               return (Object[])ads[current];
            } else {
               if (++current >= count) {
                  current = 0;
               }

               nextRotation = ((Integer)channel[3]).intValue() + now;
               channel[4] = new Integer(current);
               channel[5] = new Long(nextRotation);
               return (Object[])ads[current];
            }
         }
      }
   }

   /**
    * Returns the binary for this ad if it is cached in memory or in Storage under the same ad id.
    * Otherwise it turns request into a mode 5 request, enqueues it and returns null; a later call,
    * after handleInterstitialResponse has cached the bytes, returns them.
    */
   public final byte[] getInterstitialBinary(TreeNode request, Object[] ad) {
      long adId = (Long)ad[0];
      byte[] binary = null;
      synchronized(this) {
         if (cachedBinary != null && cachedBinaryId == adId) {
            binary = (byte[])cachedBinary.get();
         }
      }

      Object[] stored;
      if (binary == null && (stored = (Object[])Storage.get("ad.interstitial")) != null) {
         long storedId = (Long)stored[0];
         if (storedId == adId) {
            binary = (byte[])stored[1];
         }
      }

      if (binary != null) {
         return binary;
      } else {
         request.mode = 5;
         // Clears the 1024 bit of flags, the same step fetchAdsInternal applies to its own
         // requests.
         request.flags &= -1025;

         try {
            request.payload = this.buildInterstitialRequest(ad);
         } catch (IOException e) {
            return null;
         }

         // handleInterstitialResponse reads the ad array back from request.attributes to key the
         // cache by the ad's id.
         this.enqueue(request, this, 5, ad);
         return null;
      }
   }

   /**
    * Returns null unless rich media ads are enabled. It prefers the interstitial link in ad[12],
    * then element 2 of the landing page, which parseAdEntry fills from attribute 3595.
    */
   public static String getClickUrl(Object[] ad) {
      if (!AppConfig.ShowRichMediaAds) {
         return null;
      } else {
         String url = (String)ad[12];
         if (url != null) {
            return url;
         } else {
            Object[] landingPage = (Object[])ad[9];
            return landingPage == null ? null : (String)landingPage[2];
         }
      }
   }

   /**
    * Appends {ad[8], value, ad id} and persists the whole queue at once; any exception drops the
    * submission without a trace.
    */
   public final void queueSubmission(String value, Object[] ad) {
      try {
         Object[] submission = new Object[3];
         submission[0] = ad[8];
         submission[1] = value;
         submission[2] = ad[0];
         synchronized(this) {
            this.submissions.addElement(submission);
            Storage.put("ad.submissions", this.submissions, 16);
         }
      } catch (Throwable e) {
      }

   }

   /**
    * Increments the counter for type on channel, creating six zeroed counters on first use, and
    * persists the table each time. type must lie between 3592 and 3597; any other value throws an
    * index exception that the catch swallows, so nothing is counted.
    */
   public final void recordStat(String channel, int type) {
      try {
         synchronized(this) {
            byte[] counts = (byte[])this.stats.get(channel);
            if (counts == null) {
               counts = new byte[6];
               this.stats.put(channel, counts);
            }

            counts[type - 3592] = (byte)(counts[type - 3592] + 1);
            Storage.put("ad.stats", this.stats, 16);
         }
      } catch (Throwable e) {
      }

   }

   public final void recordStatFor(Object[] ad, int type) {
      // Reads the channel from ad[1], the text parsed from tag 17935, not from the channel key
      // held in ad[11].
      String channel = (String)ad[1];
      this.recordStat(channel, type);
   }

   /**
    * Maps the URL scheme to a stat type: tel: gives 3595 (index 3), and http: or https: gives 3594
    * (index 2). The scheme that openLandingPage ignores gets -9999 and any other scheme keeps -1;
    * both fail the type >= 0 check and record nothing.
    */
   public final void recordClick(String channel, String url) {
      int type = -1;
      if (url.startsWith("tel:")) {
         type = 3595;
      } else if (!url.startsWith("http:") && !url.startsWith("https:")) {
         if (url.startsWith("ygo:")) {
            type = -9999;
         }
      } else {
         type = 3594;
      }

      if (type >= 0) {
         this.recordStat(channel, type);
      }

   }

   public static void openLandingPage(String url) {
      // URLs with this scheme are not opened; every other URL is handed to the application's
      // openUrl.
      if (url.startsWith("ygo:")) {
         return;
      }

      YGo.instance.openUrl(url, false, (String)null);
   }

   /**
    * Reads events until the end of the document (returns true) or the start of tag 6 (returns
    * false). Each tag 1 start shows an alert with its attribute 7, and reading then continues.
    */
   private static boolean parseResponseStatus(InputStream stream) throws IOException, ErrorCodeException {
      PayloadReader reader = new PayloadReader();
      reader.setInput(stream, "UTF-8");

      while(true) {
         switch(BaseManager.processResponse(reader)) {
         case 1:
            return true;
         case 2:
            switch(reader.getTagCode()) {
            case 1:
               showAlert(reader.getAttribute(7));
               break;
            case 6:
               return false;
            }
         }
      }
   }

   /**
    * Requires exactly one binary event: none by the end throws the "No binaries" error and a
    * second one throws the "Multiple binaries" error. Other events are ignored.
    */
   private static byte[] readBinary(InputStream stream) throws IOException, ErrorCodeException {
      PayloadReader reader = new PayloadReader();
      reader.setInput(stream, "UTF-8");
      byte[] binary = null;

      while(true) {
         switch(BaseManager.processResponse(reader)) {
         case 1:
            if (binary == null) {
               throw new IOException("No binaries in response");
            }

            return binary;
         case 64:
            if (binary != null) {
               throw new IOException("Multiple binaries in response");
            }

            binary = reader.getBytes();
         }
      }
   }

   /**
    * Builds a seven-element info for each 17934 element and, at the element's end, keeps it as
    * preRollInfo or postRollInfo according to its WPPRE or WPPST position; entries marked by 17940
    * text "#2" are dropped. At the end of the document a missing postRollInfo becomes the
    * placeholder and postRollInfo is persisted, both only when rich media ads are enabled; this
    * method never persists preRollInfo.
    */
   private void parsePostRollInfo(InputStream stream) throws IOException, ErrorCodeException {
      PayloadReader reader = new PayloadReader();
      reader.setInput(stream, "UTF-8");
      Object[] info = null;
      int tag = -1;
      long now = System.currentTimeMillis();
      long expiry = -1L;
      boolean richMedia = false;

      while(true) {
         int event = BaseManager.processResponse(reader);
         if (event == 1) {
            // Placeholder that suppresses post-roll requests for half an hour
            Object[] placeholder = new Object[7];
            placeholder[4] = new Long(now + 1800000L);
            // The placeholder is marked as already fetched and has frequency 0, so
            // buildRollBinaryRequest never requests a post-roll binary for it.
            placeholder[5] = Boolean.TRUE;
            placeholder[6] = new Integer(0);
            if (AppConfig.ShowRichMediaAds) {
               if (this.postRollInfo == null) {
                  this.postRollInfo = placeholder;
               }

               Storage.put("ad.postRollInfo", this.postRollInfo, 0);
            }

            return;
         }

         if (event == 2) {
            tag = reader.getTagCode();
            switch(tag) {
            case 17934:
               info = new Object[7];
               // The expiry is the one parsed from a 17945 element seen before this entry began.
               // With none seen yet it is -1, which buildPreRollRequest treats as expired.
               info[4] = new Long(expiry);
               info[5] = Boolean.FALSE;
               // The frequency is the post-roll modulus raised to at least 3: a stored 1 becomes
               // 3, while a stored 5 stays 5.
               int frequency = this.getPostRollModulus();
               if (frequency < 3) {
                  frequency = 3;
               }

               info[6] = new Integer(frequency);
               richMedia = false;
               break;
            case 17939:
               String mimeType = reader.getAttribute(3601);
               if (mimeType == null) {
                  mimeType = "application/x-actionality";
               }

               info[3] = mimeType;
               break;
            case 17945:
               String lifetime = reader.getAttribute(3594);
               // The lifetime is in seconds: "600" parsed at time now gives an expiry of now +
               // 600000 ms. A non-numeric value throws NumberFormatException, which parseBody
               // turns into a failed task.
               expiry = Long.parseLong(lifetime) * 1000L + now;
            }
         }

         if (event == 4) {
            // Text events are filed under the most recent start tag, so text belongs to whichever
            // element opened last.
            String text = reader.text;
            switch(tag) {
            case 17933:
               info[0] = text;
               break;
            case 17935:
               info[1] = text;
               break;
            case 17939:
               info[2] = text;
               break;
            case 17940:
               if (text.equals("#2")) {
                  richMedia = true;
               }
            }
         }

         if (event == 3) {
            switch(reader.getTagCode()) {
            case 17934:
               String position = (String)info[0];
               if (richMedia) {
                  // continue skips only the assignment; reading goes on with the next event.
                  continue;
               }

               if (position.equalsIgnoreCase("WPPRE")) {
                  this.preRollInfo = info;
                  continue;
               }

               if (position.equalsIgnoreCase("WPPST")) {
                  this.postRollInfo = info;
               }
            }
         }
      }
   }

   /**
    * Stores the single binary from the response, together with its info, under the pre- or
    * post-roll Storage keys chosen by info[0]. info is the same array as the preRollInfo or
    * postRollInfo field that buildRollBinaryRequest picked, so setting info[5] also stops that
    * field from being picked again.
    */
   private void handleRollBinary(TreeNode request, InputStream stream) throws IOException, ErrorCodeException {
      byte[] binary = readBinary(stream);
      Object[] payload = (Object[])request.payload;
      Object[] info = (Object[])payload[1];
      String position = (String)info[0];
      info[5] = Boolean.TRUE;
      if (position.equalsIgnoreCase("WPPRE")) {
         Storage.put("ad.preRollBinary", binary, 0);
         Storage.put("ad.preRollInfo", info, 0);
      } else if (position.equalsIgnoreCase("WPPST")) {
         Storage.put("ad.postRollBinary", binary, 0);
         Storage.put("ad.postRollInfo", info, 0);
      }

   }

   /**
    * Caches the binary in memory and in Storage, each paired with the ad id, and replaces whatever
    * interstitial was held before; only one interstitial is kept at a time.
    */
   private void handleInterstitialResponse(TreeNode request, InputStream stream) throws IOException, ErrorCodeException {
      Object[] ad = request.attributes;
      long adId = (Long)ad[0];
      byte[] binary = readBinary(stream);
      synchronized(this) {
         cachedBinary = new WeakValue(binary);
         cachedBinaryId = adId;
      }

      Object[] stored = new Object[2];
      stored[0] = new Long(adId);
      stored[1] = binary;
      Storage.put("ad.interstitial", stored, 0);
   }

   /**
    * Reads up to the end of the current 17950 element into {id, page entries Vector, attribute
    * 3595 of 17937, text of 17937}. The entries Vector is trimmed after parsing to drop its spare
    * capacity.
    */
   private static Object[] parseAdEntry(PayloadReader reader, Long id) throws IOException, ErrorCodeException {
      Object[] entry = new Object[4];
      int tag = -1;
      entry[0] = id;

      int event;
      while((event = BaseManager.processResponse(reader)) != 3 || reader.getTagCode() != 17950) {
         if (event == 2) {
            tag = reader.getTagCode();
            switch(tag) {
            case 10250:
               PageTagParser parser = PageTagParser.getInstance(true);
               Vector entries = new Vector(10, 10);
               parser.parseEntries(reader, entries);
               entries.trimToSize();
               entry[1] = entries;
               break;
            case 17937:
               entry[2] = reader.getAttribute(3595);
            }
         }

         if (event == 4) {
            switch(tag) {
            case 17937:
               entry[3] = reader.text;
            }
         }
      }

      return entry;
   }

   /**
    * Fills widgets from the response. A 17945 start opens a channel with its ad count, rotation
    * interval and fetch lifetime; each 17934 element becomes one ad slot; and 17950 elements are
    * collected as landing pages keyed by id. Afterwards missing channels get empty entries, ads
    * without a landing page are matched to one by ad[8], and the table is stored with duplicates
    * cleared before fillLandingPages restores them in memory.
    */
   private void parseWidgetResponse(InputStream stream) throws IOException, ErrorCodeException {
      long now = System.currentTimeMillis();
      Object[] channel = null;
      String channelName = null;
      Object[] ad = null;
      int adIndex = 0;
      Hashtable landingPages = new Hashtable();
      String adType = null;
      int tag = -1;
      PayloadReader reader = new PayloadReader();
      reader.setInput(stream, "UTF-8");

      int event;
      while((event = BaseManager.processResponse(reader)) != 1) {
         if (event == 2) {
            tag = reader.getTagCode();
            switch(tag) {
            case 17934:
               ad = new Object[15];
               // Ads must follow their 17945 channel element, because the channel name is read
               // from channel[0] here.
               ad[11] = channel[0];
               break;
            case 17939:
               adType = reader.getAttribute(3602);
               String mimeType = reader.getAttribute(3601);
               String link = reader.getAttribute(3595);
               String widthText = reader.getAttribute(3598);
               String heightText = reader.getAttribute(3597);
               Integer width = Integer.valueOf(widthText);
               Integer height = Integer.valueOf(heightText);
               // A missing or "banner" type fills the banner fields 2 and 4, "interstitial" fills
               // fields 12 and 14, and any other type keeps only the width and height.
               if (adType != null && !adType.equalsIgnoreCase("banner")) {
                  if (adType.equalsIgnoreCase("interstitial")) {
                     ad[12] = link;
                     ad[14] = mimeType;
                  }
               } else {
                  ad[2] = link;
                  ad[4] = mimeType;
               }

               ad[6] = width;
               ad[7] = height;
               break;
            case 17945:
               channelName = reader.getAttribute(3599);
               channel = new Object[6];
               String countText = reader.getAttribute(3591);
               String refreshText = reader.getAttribute(3593);
               String lifetimeText = reader.getAttribute(3594);
               int count = Integer.parseInt(countText);
               // Seconds become milliseconds: a refresh of "30" gives 30000 and a first rotation
               // 30 s from now, and a lifetime of "3600" gives a fetch expiry of now + 3600000.
               int refreshMillis = Integer.parseInt(refreshText) * 1000;
               long nextRotation = now + refreshMillis;
               long fetchExpiry = now + Integer.parseInt(lifetimeText) * 1000L;
               channel[0] = channelName;
               // The ads array has exactly the announced count, and adIndex resets so the ads fill
               // it from index 0.
               channel[1] = new Object[count];
               channel[2] = new Long(fetchExpiry);
               channel[3] = new Integer(refreshMillis);
               channel[4] = new Integer(0);
               channel[5] = new Long(nextRotation);
               adIndex = 0;
               break;
            case 17950:
               String idText = reader.getAttribute(3585);
               Long id = new Long(Long.parseLong(idText));
               // parseAdEntry consumes events through the end tag of this element, so its children
               // never reach the loop below.
               landingPages.put(id, parseAdEntry(reader, id));
            }
         }

         if (event == 4) {
            String text = reader.text;
            switch(tag) {
            case 17935:
               ad[1] = text;
               break;
            case 17937:
               ad[10] = text;
               break;
            case 17939:
               if (adType != null && !adType.equalsIgnoreCase("banner")) {
                  if (adType.equalsIgnoreCase("interstitial")) {
                     ad[13] = text;
                  }
               } else {
                  ad[3] = text;
               }
               break;
            case 17940:
               ad[0] = new Long(Long.parseLong(text));
               break;
            case 17949:
               ad[8] = new Long(Long.parseLong(text));
            }
         }

         if (event == 64) {
            byte[] bytes = reader.getBytes();
            switch(tag) {
            case 17947:
               ad[5] = bytes;
            }
         }

         // End tags commit the work: a finished ad goes into the next slot of its channel's array,
         // and a finished channel replaces any older entry under its name.
         if (event == 3) {
            switch(reader.getTagCode()) {
            case 17934:
               ((Object[])channel[1])[adIndex++] = ad;
               break;
            case 17945:
               this.widgets.put(channelName, channel);
            }
         }
      }

      // Channels missing from the response get an empty entry valid for half an hour
      for(int i = 0; i < CHANNELS.length; ++i) {
         String name = CHANNELS[i];
         Object[] existing = (Object[])this.widgets.get(name);
         if (existing == null) {
            Object[] empty = new Object[6];
            empty[0] = name;
            empty[1] = new Object[0];
            empty[2] = new Long(now + 1800000L);
            empty[3] = null;
            empty[4] = null;
            empty[5] = null;
            this.widgets.put(name, empty);
         }
      }

      Enumeration keys = this.widgets.keys();

      while(keys.hasMoreElements()) {
         String key = (String)keys.nextElement();
         Object[] entry = (Object[])this.widgets.get(key);
         Object[] ads = (Object[])entry[1];
         int adCount = ads.length;

         for(int i = 0; i < adCount; ++i) {
            Object[] item = (Object[])ads[i];
            if (item[9] == null) {
               // Only still-empty slots are filled, so ads kept from earlier responses keep their
               // pages; ids absent from this response leave null.
               item[9] = (Object[])landingPages.get((Long)item[8]);
            }
         }
      }

      // The stored copy keeps each shared landing page only once; fillLandingPages then copies it
      // back onto later ads with an equal ad[8] for in-memory use.
      this.clearDuplicateLandingPages();
      Storage.put("ad.widgetInfo", this.widgets, 16);
      this.fillLandingPages();
   }

   /**
    * Opens the 17920 root with a sequence number from the inherited state counter, the service
    * version and the request type; callers close this tag themselves.
    */
   private void writeRequestHeader(int type, WbxmlWriter writer) throws IOException {
      writer.startTagCode(17920);
      writer.attrNamed(3585, String.valueOf(state++));
      writer.attrNamed(3589, this.version);
      writer.attrCodePair(3584, type);
   }

   /**
    * First drops any pre- or post-roll info whose expiry has passed, together with its stored
    * binary. A payload is built only when rich media is enabled and no post-roll info is held, and
    * it asks for a single WPPST entry for the first channel in CHANNELS.
    */
   private byte[] buildPreRollRequest() throws IOException, SourceParseException {
      long now = System.currentTimeMillis();
      if (this.preRollInfo != null) {
         long expiry = (Long)this.preRollInfo[4];
         if (expiry <= now) {
            this.preRollInfo = null;
            Storage.remove("ad.preRollBinary");
         }
      }

      if (this.postRollInfo != null) {
         long expiry = (Long)this.postRollInfo[4];
         if (expiry <= now) {
            this.postRollInfo = null;
            Storage.remove("ad.postRollBinary");
         }
      }

      if (!AppConfig.ShowRichMediaAds || this.postRollInfo != null) {
         return null;
      } else {
         ByteArrayOutputStream stream = null;
         WbxmlWriter writer = null;

         try {
            stream = new ByteArrayOutputStream(1024);
            writer = new WbxmlWriter();
            writer.start(stream, "UTF-8");
            this.writeRequestHeader(3590, writer);
            int width = ResourceConfig.displayWidth;
            int height = ResourceConfig.displayHeight;
            // Both orientations possible: request the smaller side for both
            if (AppConfig.SupportsPortraitAndLandscape) {
               // For example, a display 320 wide by 240 high is requested as 240 by 240.
               if (width > height) {
                  width = height;
               } else {
                  height = width;
               }
            }

            writer.startTagCode(17927);
            writer.textElement(17928, Integer.toString(width));
            writer.textElement(17929, Integer.toString(height));
            writer.endTag();
            writer.startTagCode(17930);
            if (AppConfig.ShowRichMediaAds && this.postRollInfo == null) {
               writer.startTagCode(17934);
               writer.textElement(17931, Integer.toString(this.nextRequestId()));
               writer.textElement(17948, "ygo-frontpage");
               writer.textElement(17933, "WPPST");
               writer.endTag();
            }

            writer.endTag();
            writer.endTag();
            writer.flushOutput();
            writer.flush();
            return stream.toByteArray();
         } finally {
            try {
               if (stream != null) {
                  stream.close();
               }
            } catch (IOException e) {
            }

         }
      }
   }

   /**
    * Picks pre-roll info whose binary is not yet stored, otherwise such post-roll info, and
    * otherwise returns null. The payload pairs the request bytes with that info array;
    * buildPayload sends element 0 and handleRollBinary updates element 1.
    */
   private Object[] buildRollBinaryRequest() throws IOException, SourceParseException {
      Object[] info;
      if (this.preRollInfo != null && !(Boolean)this.preRollInfo[5]) {
         info = this.preRollInfo;
      } else {
         if (this.postRollInfo == null || (Boolean)this.postRollInfo[5]) {
            return null;
         }

         info = this.postRollInfo;
      }

      String url = (String)info[2];
      ByteArrayOutputStream stream = null;
      WbxmlWriter writer = null;

      try {
         stream = new ByteArrayOutputStream(1024);
         writer = new WbxmlWriter();
         writer.start(stream, "UTF-8");
         writer.startTagCode(3840);
         writer.attrNamed(773, "0");
         // Two state values are consumed, one for the outer element and one for the inner item.
         writer.attrNamed(769, String.valueOf(state++));
         writer.attrCodePair(768, 775);
         writer.startTagCode(3849);
         writer.startTagCode(3850);
         writer.attrNamed(769, String.valueOf(state++));
         writer.attrNamed(780, url);
         writer.endTag();
         writer.endTag();
         writer.endTag();
         writer.flushOutput();
         writer.flush();
         return new Object[]{stream.toByteArray(), info};
      } finally {
         try {
            if (stream != null) {
               stream.close();
            }
         } catch (IOException e) {
         }

      }
   }

   /**
    * Takes the URL from ad[13], falling back to the landing page's text in element 3, and returns
    * null when neither exists. The inner item carries the ad id where the other builders write a
    * sequence number.
    */
   private byte[] buildInterstitialRequest(Object[] ad) throws IOException {
      String url = (String)ad[13];
      if (url == null) {
         Object[] landingPage = (Object[])ad[9];
         if (landingPage == null) {
            return null;
         }

         url = (String)landingPage[3];
      }

      ByteArrayOutputStream stream = null;
      WbxmlWriter writer = null;

      try {
         stream = new ByteArrayOutputStream(1024);
         writer = new WbxmlWriter();
         writer.start(stream, "UTF-8");
         writer.startTagCode(3840);
         writer.attrNamed(773, "0");
         writer.attrNamed(769, String.valueOf(state++));
         writer.attrCodePair(768, 775);
         writer.startTagCode(3849);
         writer.startTagCode(3850);
         writer.attrNamed(769, String.valueOf(ad[0]));
         writer.attrNamed(780, url);
         writer.endTag();
         writer.endTag();
         writer.endTag();
         writer.flushOutput();
         writer.flush();
         return stream.toByteArray();
      } finally {
         try {
            if (stream != null) {
               stream.close();
            }
         } catch (IOException e) {
         }

      }
   }

   /**
    * Drops channels whose fetch expiry has passed and asks for every channel that is then missing,
    * with one 17934 item each; the writer and header are created only for the first such channel.
    * It returns null when all channels are still fresh, so slot 0 then releases its busy flag.
    */
   private byte[] buildWidgetRequest() throws IOException {
      long now = System.currentTimeMillis();
      ByteArrayOutputStream stream = null;
      WbxmlWriter writer = null;

      try {
         for(int i = 0; i < CHANNELS.length; ++i) {
            String name = CHANNELS[i];
            Object[] channel = (Object[])this.widgets.get(name);
            if (channel != null) {
               long fetchExpiry = (Long)channel[2];
               if (fetchExpiry <= now) {
                  this.widgets.remove(name);
                  channel = null;
               }
            }

            if (channel == null) {
               if (stream == null) {
                  stream = new ByteArrayOutputStream(1024);
                  writer = new WbxmlWriter();
                  writer.start(stream, "UTF-8");
                  this.writeRequestHeader(3590, writer);
                  writer.startTagCode(17927);
                  int width = ResourceConfig.displayWidth;
                  int height = ResourceConfig.displayHeight;
                  if (AppConfig.SupportsPortraitAndLandscape) {
                     if (width > height) {
                        width = height;
                     } else {
                        height = width;
                     }
                  }

                  writer.textElement(17928, Integer.toString(width));
                  writer.textElement(17929, Integer.toString(height));
                  writer.textElement(17950, "true");
                  writer.endTag();
                  writer.startTagCode(17930);
               }

               writer.startTagCode(17934);
               writer.textElement(17931, Integer.toString(this.nextRequestId()));
               writer.textElement(17948, name);
               writer.textElement(17933, "WP");
               writer.endTag();
            }
         }

         if (stream == null) {
            return null;
         }

         writer.endTag();
         writer.endTag();
         writer.flushOutput();
         writer.flush();
         return stream.toByteArray();
      } finally {
         try {
            if (stream != null) {
               stream.close();
            }
         } catch (IOException e) {
         }

      }
   }

   /**
    * Swaps in an empty table and deletes the stored copy under the lock, so counts recorded
    * afterwards start fresh and this snapshot is reported once. Each channel always reports
    * counter 0, then counters for types 3593 to 3597 only when they are above zero. For example,
    * counts {4,0,2,0,0,0} give the base entry with 4 and one 17942 entry for type 3594 with 2.
    */
   private byte[] buildStatsRequest() throws IOException {
      Hashtable pending;
      synchronized(this) {
         pending = this.stats;
         if (pending.isEmpty()) {
            return null;
         }

         this.stats = new Hashtable();
         Storage.remove("ad.stats");
      }

      ByteArrayOutputStream stream = null;
      WbxmlWriter writer = null;

      try {
         stream = new ByteArrayOutputStream(1024);
         writer = new WbxmlWriter();
         writer.start(stream, "UTF-8");
         this.writeRequestHeader(3584, writer);
         writer.startTagCode(17922);
         writer.startTagCode(17923);
         writer.attrCodePair(3584, 3591);
         writer.startTagCode(17930);
         Enumeration keys = pending.keys();

         while(keys.hasMoreElements()) {
            String channel = (String)keys.nextElement();
            byte[] counts = (byte[])pending.get(channel);
            writer.startTagCode(17943);
            writer.textElement(17935, channel);
            byte count = counts[0];
            writer.startTagCode(17941);
            writer.attrNamed(3591, String.valueOf(count));
            writer.endTag();

            for(int type = 3593; type <= 3597; ++type) {
               count = counts[type - 3592];
               if (count > 0) {
                  writer.startTagCode(17942);
                  writer.attrCodePair(3584, type);
                  writer.attrNamed(3591, String.valueOf(count));
                  writer.endTag();
               }
            }

            writer.endTag();
         }

         writer.endTag();
         writer.endTag();
         writer.endTag();
         writer.endTag();
         writer.flushOutput();
         writer.flush();
         return stream.toByteArray();
      } finally {
         try {
            if (stream != null) {
               stream.close();
            }
         } catch (IOException e) {
         }

      }
   }

   /**
    * Removes the oldest queued submission and persists the shorter queue before building, so each
    * request carries one submission and a restart does not send it again.
    */
   private byte[] buildSubmissionRequest() throws IOException {
      Object[] submission;
      synchronized(this) {
         if (this.submissions.isEmpty()) {
            return null;
         }

         submission = (Object[])this.submissions.elementAt(0);
         this.submissions.removeElementAt(0);
         Storage.put("ad.submissions", this.submissions, 16);
      }

      String value = (String)submission[1];
      Long campaignId = (Long)submission[0];
      Long adId = (Long)submission[2];
      ByteArrayOutputStream stream = null;
      WbxmlWriter writer = null;

      try {
         stream = new ByteArrayOutputStream(1024);
         writer = new WbxmlWriter();
         writer.start(stream, "UTF-8");
         this.writeRequestHeader(3584, writer);
         writer.startTagCode(17922);
         writer.startTagCode(17923);
         writer.attrCodePair(3584, 3598);
         writer.textElement(17937, value);
         writer.textElement(17949, campaignId.toString());
         writer.textElement(17940, adId.toString());
         writer.endTag();
         writer.endTag();
         writer.endTag();
         writer.flushOutput();
         writer.flush();
         return stream.toByteArray();
      } finally {
         try {
            if (stream != null) {
               stream.close();
            }
         } catch (IOException e) {
         }

      }
   }

   public final void execute(TreeNode request, DgwClient client, WbxmlWriter writer, PayloadReader reader, int type, Object[] args) throws Exception {
   }

   /**
    * Routes the stream by request.mode, which is the slot that built the request or 5 for
    * interstitials, and then reports status 0. Any error reports status 3 with its text; for mode
    * 0 the widget table is also cleared, so the next buildWidgetRequest asks for every channel
    * again. The stream is closed whenever it is non-null.
    */
   public final void parseBody(TreeNode request, InputStream stream) throws IOException, ErrorCodeException {
      if (stream == null) {
         this.failTask(request, 3, "No response input stream");
      } else {
         try {
            switch(request.mode) {
            case 0:
               this.parseWidgetResponse(stream);
               break;
            case 1:
               this.parsePostRollInfo(stream);
               break;
            case 2:
               this.handleRollBinary(request, stream);
               break;
            case 3:
               parseResponseStatus(stream);
               break;
            case 4:
               parseResponseStatus(stream);
               break;
            case 5:
               this.handleInterstitialResponse(request, stream);
            }

            this.failTask(request, 0, (String)null);
         } catch (Throwable e) {
            switch(request.mode) {
            case 0:
               this.widgets.clear();
            }

            this.failTask(request, 3, "Error processing service response: " + e);
         } finally {
            stream.close();
         }
      }
   }

   /**
    * Mode 2 payloads are {bytes, info} pairs, while every other known mode stores the bytes
    * directly; unknown modes give null.
    */
   public final byte[] buildPayload(TreeNode request) throws IOException {
      switch(request.mode) {
      case 0:
      case 1:
      case 3:
      case 4:
      case 5:
         return (byte[])request.payload;
      case 2:
         Object[] payload = (Object[])request.payload;
         return (byte[])payload[0];
      default:
         return null;
      }
   }

   public final String getName(TreeNode request) {
      // Modes 2 and 5 report the name "util"; all other modes use the inherited name.
      return request.mode != 5 && request.mode != 2 ? super.getName(request) : "util";
   }

   public final TreeNode[] fetchAds(boolean enabled) {
      return this.fetchAdsInternal(enabled, false);
   }

   /**
    * Walks slots 0 to 4, claiming each slot's group flag before building its payload and releasing
    * it when there is nothing to send. Slots 1 and 2 share group 1: if slot 1 builds a payload,
    * slot 2 finds the flag set and yields null in that pass, but if slot 1 has nothing, slot 2 may
    * proceed. With firstOnly the method returns right after slot 0, giving a single element that
    * may be null.
    */
   private TreeNode[] fetchAdsInternal(boolean enabled, boolean firstOnly) {
      if (enabled && AppConfig.ShowDisplayAds) {
         TreeNode[] requests = null;

         for(int slot = 0; slot < SLOT_TASK_CLASS_GROUPS.length; ++slot) {
            TreeNode request = null;
            int group = SLOT_TASK_CLASS_GROUPS[slot];
            boolean busy;
            synchronized(this) {
               busy = this.slotBusy[group];
               this.slotBusy[group] = true;
            }

            // A busy group leaves this slot's entry null, and the flag stays with whoever set it.
            if (!busy) {
               Object payload;
               try {
                  switch(slot) {
                  case 0:
                     payload = this.buildWidgetRequest();
                     break;
                  case 1:
                     payload = this.buildPreRollRequest();
                     break;
                  case 2:
                     payload = this.buildRollBinaryRequest();
                     break;
                  case 3:
                     payload = this.buildStatsRequest();
                     break;
                  case 4:
                     payload = this.buildSubmissionRequest();
                     break;
                  default:
                     payload = null;
                  }
               } catch (IOException e) {
                  payload = null;
               }

               if (payload != null) {
                  // The node is tied back to this service as both style and callback, and its mode
                  // is the slot number, which buildPayload, parseBody and onLoaded all switch on.
                  TreeNode created = TreeNode.createNode(0);
                  request = created;
                  created.flags &= -1025;
                  request.style = this;
                  request.mode = slot;
                  request.payload = payload;
                  request.setCallback(this);
               } else {
                  synchronized(this) {
                     this.slotBusy[group] = false;
                  }
               }
            }

            if (firstOnly) {
               return new TreeNode[]{request};
            }

            if (requests == null) {
               requests = new TreeNode[SLOT_TASK_CLASS_GROUPS.length];
            }

            requests[slot] = request;
         }

         return requests;
      } else {
         // When disabled or with display ads off, the result is an empty array, so callers must
         // handle that case as well as null elements.
         return new TreeNode[0];
      }
   }

   /**
    * Frees the group flag taken for a slot request; mode 5 interstitial requests never took a
    * flag, so nothing is freed for them.
    */
   public final void onLoaded(TreeNode request, int status, String message) {
      int mode = request.mode;
      switch(mode) {
      case 0:
      case 1:
      case 2:
      case 3:
      case 4:
         int group = SLOT_TASK_CLASS_GROUPS[mode];
         synchronized(this) {
            this.slotBusy[group] = false;
         }
      default:
      }
   }

   /**
    * After each task, tries to chain a widget request through postDirect. Only slot 0 is
    * considered, and nothing is posted when its group is busy or every channel is fresh; the
    * finished task is then reported with status 0.
    */
   public final void onTaskDone(TreeNode request, int status) {
      TreeNode[] next = this.fetchAdsInternal(true, true);
      if (next.length > 0) {
         TreeNode first = next[0];
         if (first != null) {
            this.postDirect(this, first, first.mode, (Object[])null);
         }
      }

      this.failTask(request, 0, (String)null);
   }

   /**
    * Persists the value so that getPostRollModulus finds it after a restart; parsePostRollInfo
    * still raises it to at least 3.
    */
   public final void setPostRollModulus(int modulus) {
      this.postRollModulus = modulus;
      Storage.put("ad.postRollModulus", new Integer(modulus), 0);
   }

   /**
    * Loads the value lazily on first use, and defaults to 3 when nothing is stored.
    */
   private int getPostRollModulus() {
      if (this.postRollModulus == -1) {
         Integer stored = (Integer)Storage.get("ad.postRollModulus");
         if (stored != null) {
            this.postRollModulus = stored.intValue();
         } else {
            this.postRollModulus = 3;
         }
      }

      return this.postRollModulus;
   }

   /**
    * Submits every request that fetchAds built to the foreground worker, skipping null slots.
    */
   public final void preloadAds() {
      TreeNode[] requests = this.fetchAds(true);
      if (requests != null) {
         for(int i = 0; i < requests.length; ++i) {
            TreeNode request = requests[i];
            if (request != null) {
               RequestWorker.submitForeground(requests[i]);
            }
         }
      }

   }
}
