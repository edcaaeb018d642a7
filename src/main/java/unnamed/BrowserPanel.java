/*
 * Keeps a shared, reference-counted list of AppNode entries for browser screens, and loads those
 * entries from a server in rounds of WBXML requests. Callers get entries through getOrCreateEntry
 * or getOrCreateEntryFor, which queue any entry that is unknown, hidden or expired. commitPending
 * posts a task through postDirect, and execute runs the request loop. Each round writes headers,
 * queued entries and subscriptions into one payload, sends it, and parses the response: entries
 * are merged into the list, a session key is stored and the state bundle is replaced. Queue calls
 * made while a round runs go to deferred lists that become the next round's work, and listeners
 * are told the results after each round; lock2 guards the list, the queues and the listeners.
 */
package unnamed;

import com.yahoo.go.app.YGo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public final class BrowserPanel extends BaseManager {
   /**
    * Bundle read from setting 35 on the first getInstance call. It is written into every request's
    * headers under tag 2 and replaced by any tag 2 bundle in a response. stateDirty marks a
    * replacement that saveState has not yet written back.
    */
   private Bundle state2 = null;
   private boolean stateDirty = false;
   /**
    * Guards the entry list, the queues, the listener vector and nestDepth. Java monitors are
    * reentrant, so locked methods here may call each other.
    */
   private Object lock2 = new Object();
   /**
    * Above zero only while runRequests is inside a round. queueEntry, queueRemoval and endUpdate
    * check it and send work to the deferred lists instead of the lists the current round reports
    * on.
    */
   private int nestDepth = 0;
   /**
    * Minutes value taken just before a response is parsed; loadEntry stamps every entry from that
    * response with it. It stays -1 until the first response.
    */
   private int startTime = -1;
   /**
    * Set whenever Storage has been changed here; flush clears it after calling Storage.flush.
    */
   private boolean storeDirty = false;
   private Vector listeners = null;
   /**
    * Head of a singly linked list through nextSibling. New entries are pushed at the front, so
    * findEntry returns the newest entry with a given key.
    */
   private AppNode head = null;
   /**
    * Entries that endUpdate flagged as loaded during a round; runRequests notifies the ones still
    * flagged once the round ends.
    */
   private Vector deferredRemovals = null;
   /**
    * Entries to send in the coming round; deferredEntries collects those queued while a round
    * runs. The two subscription vectors follow the same scheme for queueRemoval.
    */
   private Vector pendingEntries = null;
   private Vector deferredEntries = null;
   private Vector pendingSubscriptions = null;
   private Vector deferredSubscriptions = null;
   /**
    * Storage keys written by saveEntry, without duplicates, so that flushKeys can delete them
    * later.
    */
   private Vector storedKeys = null;
   /**
    * Once set, every later request is sent as non-secure, because runRequests forces secure to
    * false after building the payload.
    */
   private boolean paused = false;
   /**
    * Becomes true once any secure request has opened a response stream. After that, failed rounds
    * no longer report secureFailed.
    */
   private boolean secureLoaded = false;
   private DgwClient connector;
   private static final String platform = System.getProperty("microedition.platform");
   /**
    * Session value from the tag 1 section of the last response, sent back as header attribute 39.
    * It is kept across responses that omit it.
    */
   public static String sessionKey = null;
   private static BrowserPanel instance = null;

   public BrowserPanel() {
      super("browserpanel", "1.0.0");
   }

   public final void pause() {
      this.paused = true;
   }

   /**
    * The vector is created on first use. Adding the same screen twice stores it twice, and
    * removeListener then removes one copy per call.
    */
   public final void addListener(BrowserScreen screen) {
      Object lock = this.lock2;
      synchronized(lock) {
         if (this.listeners == null) {
            this.listeners = new Vector(4);
         }

         this.listeners.addElement(screen);
      }
   }

   public final void removeListener(BrowserScreen screen) {
      Object lock = this.lock2;
      synchronized(lock) {
         if (this.listeners != null) {
            this.listeners.removeElement(screen);
            // When the last listener leaves, the list and all four queues are dropped. The keys
            // saved by saveEntry are deleted from Storage and flushed, and a changed state bundle
            // is written back.
            if (this.listeners.size() == 0) {
               this.head = null;
               this.pendingEntries = null;
               this.deferredEntries = null;
               this.pendingSubscriptions = null;
               this.deferredSubscriptions = null;
               this.listeners = null;
               this.flushKeys();
               this.saveState();
            }
         }
      }
   }

   /**
    * Each notifier reads the listener count once and calls every listener in order. They do
    * nothing when no listener is registered.
    */
   private final void notifyLoaded(AppNode entry, AppNode replaced) {
      if (this.listeners != null) {
         int count = this.listeners.size();

         for(int i = 0; i < count; ++i) {
            ((BrowserScreen)this.listeners.elementAt(i)).onItemLoaded(entry, replaced);
         }
      }

   }

   /**
    * Passes on the error details gathered for the current round; title and message may both be
    * null.
    */
   private final void notifyError(AppNode entry, String title, String message, boolean secureFailed, boolean errorFlag) {
      if (this.listeners != null) {
         int count = this.listeners.size();

         for(int i = 0; i < count; ++i) {
            ((BrowserScreen)this.listeners.elementAt(i)).onItemError(entry, title, message, secureFailed, errorFlag);
         }
      }

   }

   private final void notifyChanged(AppNode entry) {
      if (this.listeners != null) {
         int count = this.listeners.size();

         for(int i = 0; i < count; ++i) {
            ((BrowserScreen)this.listeners.elementAt(i)).onItemReady(entry);
         }
      }

   }

   private final void notifyRefresh() {
      if (this.listeners != null) {
         int count = this.listeners.size();

         for(int i = 0; i < count; ++i) {
            ((BrowserScreen)this.listeners.elementAt(i)).requestRedraw();
         }
      }

   }

   /**
    * Returns the entry for key with its reference count (sortOrder) raised by one, so each call
    * needs a matching release. Lookup tries the in-memory list first, then a copy saved in
    * Storage; an entry restored from Storage is returned without being added to the list. A new
    * entry starts hidden, takes args[0] as its title when args is given, and is both queued and
    * pushed onto the list.
    */
   public final AppNode getOrCreateEntry(Object[] args, String key, boolean enabled) {
      Object cached = null;
      Object lock = this.lock2;
      synchronized(lock) {
         AppNode entry;
         if ((entry = this.findEntry(key)) == null) {
            entry = this.restoreEntry(key);
         }

         if (entry == null) {
            entry = new AppNode(key, enabled);
            entry.hiddenFlag = true;
            if (args != null) {
               entry.title = (String)args[0];
            }

            this.queueEntry(entry);
            this.pushEntry(entry);
         } else if (entry.hiddenFlag || entry.isExpired(AppNode.currentMinutes())) {
            this.queueEntry(entry);
         }

         ++entry.sortOrder;
         return entry;
      }
   }

   /**
    * Gets or creates the entry for the tree's root record, then walks from tree.head up through
    * the parent links. For each record whose title names an entry under node's root, that entry is
    * queued as a subscription. The result is null when the tree has no root.
    */
   public final AppNode getOrCreateEntryFor(Object[] args, AppNode node, NodeTree tree) {
      Record root = tree.root;
      Record record = tree.head;
      AppNode result = null;
      Object lock = this.lock2;
      synchronized(lock) {
         if (root != null) {
            result = this.getOrCreateEntry(args, root.title, root.enabled);
         }

         if (record != null) {
            AppNode treeRoot = node.getRoot();

            do {
               AppNode match;
               if ((match = treeRoot.findByKey(record.title)) != null) {
                  this.queueRemoval(match);
               }
            } while((record = record.parent) != null);
         }

         return result;
      }
   }

   /**
    * Merges an entry parsed from a response; entries without a key are dropped. If the list
    * already holds the key, the data is copied into that object, otherwise the parsed object
    * itself joins the list. Either way the entry is un-hidden and stamped with startTime.
    * Listeners are told outside the lock, and only when an object already in the list changed.
    */
   private final void loadEntry(AppNode loaded) {
      String key;
      if ((key = loaded.key) != null && key.length() > 0) {
         AppNode replaced = null;
         AppNode existing = null;
         boolean changed = false;
         Object lock = this.lock2;
         synchronized(lock) {
            loaded.hiddenFlag = false;
            if ((existing = this.findEntry(key)) != null) {
               existing.copyFrom(loaded);
               existing.hiddenFlag = false;
               existing.timestamp = this.startTime;
               changed = true;
            } else {
               loaded.timestamp = this.startTime;
               this.pushEntry(loaded);
            }

            String title;
            AppNode titled;
            // A title that names a listed entry marks that entry as replaced: it is un-hidden and
            // unlinked, the parsed entry's title is cleared, and listeners get (old entry, parsed
            // entry). Example: parsed key "b" with title "a" while "a" is listed gives
            // notifyLoaded(a, b).
            if ((title = loaded.title) != null && title.length() > 0 && (titled = this.findEntry(title)) != null) {
               existing = titled;
               existing.hiddenFlag = false;
               loaded.clearTitle();
               this.removeEntry(existing);
               changed = true;
               replaced = loaded;
            }
         }

         if (changed) {
            this.notifyLoaded(existing, replaced);
         }

      }
   }

   /**
    * Prepends in constant time; both callers hold lock2.
    */
   private final void pushEntry(AppNode entry) {
      entry.nextSibling = this.head;
      this.head = entry;
   }

   /**
    * Unlinks the entry by identity and clears its link; does nothing when the entry is not in the
    * list.
    */
   private final void removeEntry(AppNode entry) {
      AppNode previous = null;

      for(AppNode current = this.head; current != null; current = current.nextSibling) {
         if (current == entry) {
            if (previous == null) {
               this.head = current.nextSibling;
            } else {
               previous.nextSibling = current.nextSibling;
            }

            current.nextSibling = null;
            break;
         }

         previous = current;
      }

   }

   /**
    * Linear scan using AppNode.keyEquals; the first match from the head wins.
    */
   private final AppNode findEntry(String key) {
      for(AppNode current = this.head; current != null; current = current.nextSibling) {
         if (current.keyEquals(key)) {
            return current;
         }
      }

      return null;
   }

   /**
    * Raises the reference count that release lowers; a null entry is ignored.
    */
   public final void retain(AppNode entry) {
      if (entry != null) {
         Object lock = this.lock2;
         synchronized(lock) {
            ++entry.sortOrder;
         }
      }
   }

   /**
    * At a count of 1 or less, the count becomes 0. The entry then leaves the list unless its delay
    * has the 2 bit set, or has the 4 bit set while selectedFlag is false. It is saved first when
    * it is not hidden and has the 1 bit. Examples: count 3 becomes 2; count 1 with delay 5 and no
    * selectedFlag stays listed at 0; count 1 with delay 1 is saved and unlinked.
    */
   public final void release(AppNode entry) {
      if (entry != null) {
         Object lock = this.lock2;
         synchronized(lock) {
            if (entry.sortOrder <= 1) {
               entry.sortOrder = 0;
               int delay;
               if (((delay = entry.getDelay()) & 2) == 0 && ((delay & 4) == 0 || entry.selectedFlag)) {
                  if (!entry.hiddenFlag && (entry.getDelay() & 1) != 0) {
                     this.saveEntry(entry);
                  }

                  this.removeEntry(entry);
               }
            } else {
               --entry.sortOrder;
            }

         }
      }
   }

   /**
    * Adds the key only once; the vector is created on first use.
    */
   private final void recordKey(String key) {
      if (this.storedKeys == null) {
         this.storedKeys = new Vector(8);
         this.storedKeys.addElement(key);
      } else {
         if (!this.storedKeys.contains(key)) {
            this.storedKeys.addElement(key);
         }

      }
   }

   /**
    * Writes a dirty entry to Storage under its key, with flag 1 passed to Storage.put, and records
    * the key. Clean entries are skipped, and any failure is swallowed, leaving the entry unsaved.
    * The streams are closed before toByteArray and then set to null, so the finally block closes
    * them only when the write was cut short.
    */
   private final void saveEntry(AppNode entry) {
      if (entry.dirty) {
         ByteArrayOutputStream buffer = null;
         DataOutputStream output = null;

         try {
            buffer = new ByteArrayOutputStream(1024);
            AppNode.write(output = new DataOutputStream(buffer), entry);
            output.close();
            output = null;
            buffer.close();
            byte[] data = buffer.toByteArray();
            buffer = null;
            String key;
            Storage.put(key = entry.key, data, 1);
            this.storeDirty = true;
            this.recordKey(key);
         } catch (Throwable e) {
         } finally {
            if (output != null) {
               try {
                  output.close();
               } catch (Throwable e) {
               }
            }

            if (buffer != null) {
               try {
                  buffer.close();
               } catch (Throwable e) {
               }
            }

         }

      }
   }

   /**
    * Returns the entry stored under key, or null when nothing is stored or reading fails. A
    * missing record also drops the key from storedKeys, so flushKeys does not try to remove it.
    */
   private final AppNode restoreEntry(String key) {
      ByteArrayInputStream buffer = null;
      DataInputStream input = null;
      AppNode entry = null;

      try {
         byte[] data;
         if ((data = (byte[])Storage.get(key)) != null) {
            buffer = new ByteArrayInputStream(data);
            entry = AppNode.read(input = new DataInputStream(buffer));
         } else if (this.storedKeys != null) {
            this.storedKeys.removeElement(key);
         }
      } catch (Throwable e) {
      } finally {
         if (input != null) {
            try {
               input.close();
            } catch (Throwable e) {
            }
         }

         if (buffer != null) {
            try {
               buffer.close();
            } catch (Throwable e) {
            }
         }

      }

      return entry;
   }

   /**
    * Runs before each request and unlinks entries that nobody holds: not hidden, count 0, and
    * either the 4 delay bit clear or selectedFlag set. Entries with the 1 bit are saved first.
    * Hidden entries that are still waiting for data stay, and unlike in release, the 2 bit does
    * not keep an entry here.
    */
   private final void evictUnused() {
      AppNode previous = null;

      AppNode next;
      for(AppNode current = this.head; current != null; current = next) {
         int delay = current.getDelay();
         if (!current.hiddenFlag && current.sortOrder == 0 && ((delay & 4) == 0 || current.selectedFlag)) {
            // The next node is captured before unlinking, because the current node's nextSibling
            // is cleared below.
            next = current.nextSibling;
            if (!current.hiddenFlag && (delay & 1) != 0) {
               this.saveEntry(current);
            }

            if (previous == null) {
               this.head = next;
            } else {
               previous.nextSibling = next;
            }

            current.nextSibling = null;
         } else {
            previous = current;
            next = current.nextSibling;
         }
      }

   }

   /**
    * Deletes every key that saveEntry stored, ignoring failures on single keys, then forgets the
    * keys and flushes Storage.
    */
   private final void flushKeys() {
      if (this.storedKeys != null) {
         int count = this.storedKeys.size();

         for(int i = 0; i < count; ++i) {
            try {
               String key;
               Storage.remove(key = (String)this.storedKeys.elementAt(i));
               this.storeDirty = true;
            } catch (Throwable e) {
            }
         }

         this.storedKeys = null;
         this.flush();
      }
   }

   /**
    * storeDirty is cleared even when Storage.flush throws, so a failed flush is not retried until
    * something else changes Storage.
    */
   public final void flush() {
      if (this.storeDirty) {
         try {
            Storage.flush();
         } catch (Exception e) {
         }

         this.storeDirty = false;
      }
   }

   /**
    * Loads the bundle stored under setting 35; a missing setting gives a null bundle. A read
    * failure leaves state2 and stateDirty unchanged.
    */
   private final void loadState() {
      ByteArrayInputStream buffer = null;
      DataInputStream input = null;

      try {
         byte[] data;
         if ((data = (byte[])Storage.getSetting(35)) != null) {
            buffer = new ByteArrayInputStream(data);
            input = new DataInputStream(buffer);
            this.state2 = Bundle.readBundleStream(input);
         } else {
            this.state2 = null;
         }

         this.stateDirty = false;
      } catch (Throwable e) {
      } finally {
         if (input != null) {
            try {
               input.close();
            } catch (Throwable e) {
            }
         }

         if (buffer != null) {
            try {
               buffer.close();
            } catch (Throwable e) {
            }
         }

      }

   }

   /**
    * Writes state2 back only after a response has replaced it. A null bundle removes setting 35;
    * otherwise the bundle is serialized and stored. stateDirty stays set if this fails, so a later
    * call tries again.
    */
   private final void saveState() {
      if (this.stateDirty) {
         ByteArrayOutputStream buffer = null;
         DataOutputStream output = null;

         try {
            if (this.state2 == null) {
               Storage.removeSetting(35);
            } else {
               buffer = new ByteArrayOutputStream(1024);
               Bundle.writeBundleStream(output = new DataOutputStream(buffer), this.state2);
               output.close();
               output = null;
               buffer.close();
               byte[] data = buffer.toByteArray();
               buffer = null;
               Storage.setSetting(35, data);
               this.storeDirty = true;
            }

            this.stateDirty = false;
         } catch (Throwable e) {
         } finally {
            if (output != null) {
               try {
                  output.close();
               } catch (Throwable e) {
               }
            }

            if (buffer != null) {
               try {
                  buffer.close();
               } catch (Throwable e) {
               }
            }

         }

      }
   }

   /**
    * Creates the single instance lazily and loads its saved bundle once. The method is
    * synchronized on the class, so concurrent first calls share one instance.
    */
   public static final synchronized BrowserPanel getInstance() {
      if (instance == null) {
         instance = new BrowserPanel();
         instance.loadState();
      }

      return instance;
   }

   /**
    * Clears the loaded flag and adds the entry once, to pendingEntries or, while a round runs, to
    * deferredEntries. This keeps the lists the current round reports on the same as what was sent.
    */
   private final void queueEntry(AppNode entry) {
      entry.loadedFlag = false;
      if (this.nestDepth > 0) {
         if (this.deferredEntries == null) {
            this.deferredEntries = new Vector(8);
            this.deferredEntries.addElement(entry);
         } else if (!this.deferredEntries.contains(entry)) {
            this.deferredEntries.addElement(entry);
         }

      } else {
         if (this.pendingEntries == null) {
            this.pendingEntries = new Vector(8);
            this.pendingEntries.addElement(entry);
         } else {
            if (!this.pendingEntries.contains(entry)) {
               this.pendingEntries.addElement(entry);
            }

         }
      }
   }

   /**
    * Same scheme for subscriptions: pendingSubscriptions outside a round, deferredSubscriptions
    * inside one.
    */
   private final void queueRemoval(AppNode entry) {
      if (this.nestDepth > 0) {
         if (this.deferredSubscriptions == null) {
            this.deferredSubscriptions = new Vector(8);
            this.deferredSubscriptions.addElement(entry);
         } else if (!this.deferredSubscriptions.contains(entry)) {
            this.deferredSubscriptions.addElement(entry);
         }

      } else {
         if (this.pendingSubscriptions == null) {
            this.pendingSubscriptions = new Vector(8);
            this.pendingSubscriptions.addElement(entry);
         } else {
            if (!this.pendingSubscriptions.contains(entry)) {
               this.pendingSubscriptions.addElement(entry);
            }

         }
      }
   }

   /**
    * Posts a request task only when no round is running and something is pending. During a round,
    * the loop in runRequests picks up deferred work by itself.
    */
   public final void commitPending() {
      Object lock = this.lock2;
      synchronized(lock) {
         if (this.nestDepth <= 0 && (this.pendingEntries != null || this.pendingSubscriptions != null)) {
            this.notifyUpdate();
         }

      }
   }

   /**
    * Removes the entry from both entry queues. While a round runs, it also flags the entry as
    * loaded and keeps it in deferredRemovals, so listeners are told after the round. If that
    * empties the pending queue while exactly one round runs, the connector's last request is
    * cancelled. Returns true outside a round, or when no subscriptions are queued.
    */
   public final boolean endUpdate(AppNode entry) {
      boolean idle = false;
      Object lock = this.lock2;
      synchronized(lock) {
         if (this.pendingEntries != null) {
            this.pendingEntries.removeElement(entry);
            if (this.pendingEntries.size() == 0) {
               this.pendingEntries = null;
            }
         }

         if (this.deferredEntries != null) {
            this.deferredEntries.removeElement(entry);
            if (this.deferredEntries.size() == 0) {
               this.deferredEntries = null;
            }
         }

         if (this.nestDepth > 0) {
            if (entry != null) {
               entry.loadedFlag = true;
               if (this.deferredRemovals == null) {
                  this.deferredRemovals = new Vector(4);
                  this.deferredRemovals.addElement(entry);
               } else if (!this.deferredRemovals.contains(entry)) {
                  this.deferredRemovals.addElement(entry);
               }
            }

            if (this.pendingEntries == null && this.nestDepth == 1 && this.connector != null) {
               this.connector.cancelLastRequest(false);
            }
         }

         idle = this.nestDepth <= 0 || this.pendingSubscriptions == null && this.deferredSubscriptions == null;
         return idle;
      }
   }

   /**
    * Writes header tag 1 with one attribute per app or device value, then the state bundle under
    * tag 2; state2 may be null.
    */
   private final void writeHeaders(WbxmlWriter writer) throws IOException {
      writer.startTagCode(1);
      String value;
      value = "Go" + ";" + "YGOJ2FINAL";

      FormItem.writeAttribute(writer, 33, value);
      FormItem.writeAttribute(writer, 34, YGo.appVersion);
      FormItem.writeAttribute(writer, 36, YGo.cobrand);
      value = ";;";
      if (platform != null) {
         value = value + platform;
      }

      FormItem.writeAttribute(writer, 37, value);
      // Example: with two-way navigation and portrait/landscape support but no external video,
      // attribute 45 is "5;5;5;2L;".
      value = "5;5;5;";
      if (AppConfig.TwoWayNavigation) {
         value = value + '2';
      }

      if (AppConfig.SupportsPortraitAndLandscape) {
         value = value + 'L';
      }

      if (AppConfig.INCLUDE_ExternalVideo) {
         value = value + 'V';
      }

      value = value + ';';
      FormItem.writeAttribute(writer, 45, value);
      FormItem.writeAttribute(writer, 38, YGo.language);
      // Attribute 40 joins three parts with ';': the app locale plus "-country" when a country is
      // set, the device's microedition.locale, and the app language. Example: "en", "US", "en-US",
      // "en" gives "en-US;en-US;en". A null app locale starts the value with ";".
      value = YGo.locale;
      if (value != null) {
         if (YGo.country != null && YGo.country.length() > 0) {
            value = value + "-";
            value = value + YGo.country;
         }

         value = value + ';';
      } else {
         value = ";";
      }

      String extra;
      if ((extra = System.getProperty("microedition.locale")) != null) {
         value = value + extra;
      }

      if ((extra = YGo.language) != null) {
         value = value + ';' + extra;
      }

      FormItem.writeAttribute(writer, 40, value);
      FormItem.writeAttribute(writer, 39, sessionKey);
      FormItem.writeAttribute(writer, 41, ResourceConfig.displayWidth);
      FormItem.writeAttribute(writer, 42, ResourceConfig.displayHeight);
      FormItem.writeAttribute(writer, 44, YGo.numColors);
      writer.endTag();
      Bundle.writeBundle(writer, 2, this.state2);
   }

   /**
    * Reads one entry whose start tag 16 the caller has already consumed, which is why depth starts
    * at 1. Valid-kind tags raise depth, and their text is applied as fields under that tag code.
    * Tag 3 holds child entries, tags 28, 29, 2 and 30 hold bundles, and other elements are
    * skipped. At the matching end tag, the entry is added to parent or, at top level, merged
    * through loadEntry.
    */
   private final AppNode readEntry(PayloadReader reader, AppNode parent) throws IOException {
      int depth = 1;
      int code = 16;
      AppNode entry = new AppNode();

      while(true) {
         int token;
         // Token 2 opens an element, whose tag code is then read. Token 3 closes one, token 4
         // carries text, token 64 carries bytes that are read and dropped, and token 1 is the end
         // of input, which throws.
         if ((token = reader.next()) == 2) {
            if ((code = reader.getTagCode()) == 3) {
               this.readEntryBody(reader, entry);
            } else if (code == 28) {
               entry.setDataA(Bundle.readBundle(reader, code));
            } else if (code == 29) {
               entry.dataB = Bundle.readBundle(reader, code);
            } else if (code == 2) {
               entry.setDataC(Bundle.readBundle(reader, code));
            } else if (code == 30) {
               entry.setDataD(Bundle.readBundle(reader, code));
            } else if (AppNode.isValidKind(code)) {
               ++depth;
            } else {
               reader.skipElement();
            }
         } else if (token == 4) {
            entry.applyField(code, reader.text);
         } else if (token == 64) {
            reader.getBytes();
         } else if (token == 3) {
            // Reset so that text after a closing child tag is not applied under that child's code.
            code = -1;
            --depth;
            if (depth == 0) {
               if (parent != null) {
                  parent.addChild(entry);
               } else {
                  this.loadEntry(entry);
               }

               return entry;
            }
         } else if (token == 1) {
            PayloadReader.throwEof();
         }
      }
   }

   /**
    * Reads the children of a tag 3 element: each tag 16 child becomes an entry under parent, which
    * is null at top level, and other children are skipped whole. This makes the first end tag seen
    * here the list's own.
    */
   private final void readEntryBody(PayloadReader reader, AppNode parent) throws IOException {
      int depth = 0;

      while(true) {
         int token;
         if ((token = reader.next()) == 2) {
            if (reader.getTagCode() == 16) {
               this.readEntry(reader, parent);
            } else {
               reader.skipElement();
            }
         } else if (token == 3) {
            return;
         } else if (token == 1) {
            PayloadReader.throwEof();
         }
      }
   }

   /**
    * Reads the tag 1 section. Text under tag 39, possibly arriving in several chunks joined by
    * FormItem.concat, becomes sessionKey; the key is left alone when the section has none.
    */
   private final void readTitle(PayloadReader reader) throws IOException {
      int depth = 1;
      int code = 2;
      String key = null;

      while(true) {
         int token;
         if ((token = reader.next()) == 2) {
            if ((code = reader.getTagCode()) == 39) {
               ++depth;
            } else {
               reader.skipElement();
            }
         } else if (token == 4) {
            String text = reader.text;
            switch(code) {
            case 39:
               key = FormItem.concat(key, text);
            }
         } else if (token == 3) {
            --depth;
            if (depth == 0) {
               Object lock = this.lock2;
               synchronized(lock) {
                  if (key != null) {
                     sessionKey = key;
                  }

               }

               return;
            }
         } else if (token == 1) {
            PayloadReader.throwEof();
         }
      }
   }

   /**
    * Parses a whole response after its header. Tag 0 is the wrapper, and its end finishes parsing.
    * Tag 3 holds top-level entries, tag 1 the session section, and tag 2 a new state bundle that
    * is marked for saving. End of input returns quietly here instead of throwing.
    */
   private void readState(PayloadReader reader, InputStream input) throws IOException {
      int depth = 0;

      FormItem.readHeader(reader, input);

      while(true) {
         int token;
         if ((token = reader.next()) == 2) {
            int code;
            if ((code = reader.getTagCode()) == 3) {
               this.readEntryBody(reader, (AppNode)null);
            } else if (code == 1) {
               this.readTitle(reader);
            } else if (code == 2) {
               this.state2 = Bundle.readBundle(reader, code);
               this.stateDirty = true;
            } else if (code == 0) {
               ++depth;
            } else {
               reader.skipElement();
            }
         } else if (token == 3) {
            --depth;
            if (depth == 0) {
               return;
            }
         } else if (token == 1) {
            return;
         }
      }
   }

   /**
    * Wraps the entries in tag 3 and returns whether any of them is enabled, which makes the
    * request secure. Null or empty input writes nothing and returns false.
    */
   private static boolean writeEntries(WbxmlWriter writer, Vector entries) throws IOException {
      boolean secure = false;
      if (entries != null && entries.size() > 0) {
         writer.startTagCode(3);
         int count = entries.size();

         for(int i = 0; i < count; ++i) {
            AppNode entry;
            if ((entry = (AppNode)entries.elementAt(i)).enabled) {
               secure = true;
            }

            entry.writeTo(writer);
         }

         writer.endTag();
      }

      return secure;
   }

   /**
    * Same as writeEntries, using tag 4 for subscriptions.
    */
   private static boolean writeSubscriptions(WbxmlWriter writer, Vector entries) throws IOException {
      boolean secure = false;
      if (entries != null && entries.size() > 0) {
         writer.startTagCode(4);
         int count = entries.size();

         for(int i = 0; i < count; ++i) {
            AppNode entry;
            if ((entry = (AppNode)entries.elementAt(i)).enabled) {
               secure = true;
            }

            entry.writeTo(writer);
         }

         writer.endTag();
      }

      return secure;
   }

   /**
    * Runs request rounds until no work was queued during the last one. Each round raises nestDepth
    * and, under the lock, evicts unused entries and builds the payload. Sending and parsing happen
    * outside the lock, so other threads can keep queueing into the deferred lists. Afterwards the
    * round's queues are swapped out, deferred work becomes pending, and listeners are told about
    * each entry.
    */
   private final void runRequests() {
      boolean more;
      do {
         boolean errorFlag = false;
         String errorTitle = null;
         String errorMessage = null;
         boolean secure = false;
         boolean secureFailed = false;
         InputStream input = null;
         ByteArrayOutputStream buffer = null;

         try {
            byte[] payload = null;
            synchronized(this.lock2) {
               ++this.nestDepth;
               // With both queues empty, nothing is sent, and the round only does the bookkeeping
               // below.
               if (this.pendingEntries != null && this.pendingEntries.size() > 0 || this.pendingSubscriptions != null && this.pendingSubscriptions.size() > 0) {
                  this.evictUnused();
                  WbxmlWriter writer = new WbxmlWriter();
                  buffer = new ByteArrayOutputStream(2048);
                  FormItem.startDocument(writer, buffer);
                  this.writeHeaders(writer);
                  if (writeEntries(writer, this.pendingEntries)) {
                     secure = true;
                  }

                  if (writeSubscriptions(writer, this.pendingSubscriptions)) {
                     secure = true;
                  }

                  FormItem.endDocument(writer);
                  buffer.close();
                  payload = buffer.toByteArray();
                  buffer = null;
                  if (this.paused) {
                     secure = false;
                  }

                  if (this.connector == null) {
                     this.connector = new DgwClient();
                  }
               }
            }

            if (payload != null) {
               String url = DgwClient.buildBrowserUrl(secure);
               // A secure request needs an https URL. Otherwise the SourceParseException with
               // position -1 falls into the last error branch, which sets secureFailed when no
               // secure request has succeeded yet.
               if (secure && !url.startsWith("https://")) {
                  throw new SourceParseException(-1, TokenTable.tokenTable[573]);
               }

               this.connector.lastUrl = "InlineBrowser";
               if ((input = this.connector.openStreamNoRetry(url, payload)) == null) {
                  throw new SourceParseException(-1, "No Connection");
               }

               if (secure) {
                  this.secureLoaded = true;
               }

               // Set before parsing, so every entry in this response gets the same timestamp.
               this.startTime = AppNode.currentMinutes();
               this.readState(new PayloadReader(), input);
            }
         } catch (SourceParseException e) {
            errorMessage = e.getMessage();
            // Position 1003 keeps only the message, and 1009 sets errorFlag. Positions 1010 and
            // 1011 replace the message with a table title, and 501 adds a title to the message.
            // Any other position keeps the message and sets secureFailed by the same rule as a
            // plain Exception.
            if (e.position != 1003) {
               if (e.position == 1009) {
                  errorFlag = true;
               } else if (e.position == 1010) {
                  errorTitle = TokenTable.tokenTable[82];
                  errorMessage = null;
               } else if (e.position == 1011) {
                  errorTitle = TokenTable.tokenTable[81];
                  errorMessage = null;
               } else if (e.position == 501) {
                  errorTitle = TokenTable.tokenTable[574];
               } else {
                  secureFailed = secure && !this.secureLoaded;
               }
            }
         } catch (OutOfMemoryError e) {
            errorTitle = TokenTable.tokenTable[126];
         } catch (Exception e) {
            secureFailed = secure && !this.secureLoaded;
            errorMessage = e.getMessage();
         } catch (Throwable e) {
            errorTitle = TokenTable.tokenTable[125];
            errorMessage = e.getMessage();
         } finally {
            // buffer is still non-null here only when building the payload failed; input is
            // non-null only when a stream was opened.
            if (buffer != null) {
               try {
                  buffer.close();
               } catch (Exception e) {
               }
            }

            if (input != null) {
               try {
                  input.close();
               } catch (Exception e) {
               }
            }
         }

         Vector removals;
         Vector entries;
         Vector subscriptions;
         synchronized(this.lock2) {
            // The decrement and the swap happen in one locked step, so a concurrent queue call
            // lands in either this round's lists or the next round's.
            --this.nestDepth;
            removals = this.deferredRemovals;
            this.deferredRemovals = null;
            // Entries queued while the request was running are sent in the next round.
            entries = this.pendingEntries;
            this.pendingEntries = this.deferredEntries;
            this.deferredEntries = null;
            subscriptions = this.pendingSubscriptions;
            this.pendingSubscriptions = this.deferredSubscriptions;
            this.deferredSubscriptions = null;
            more = this.pendingEntries != null || this.pendingSubscriptions != null;
         }

         boolean notified = false;
         // Each entry sent this round is reported. Entries flagged by endUpdate are reported as
         // ready. Entries still hidden are reported as errors with this round's details, which are
         // all null or false if the request succeeded but returned no data for them. One redraw
         // follows.
         if (entries != null) {
            int count = entries.size();

            for(int i = 0; i < count; ++i) {
               AppNode entry;
               if ((entry = (AppNode)entries.elementAt(i)).loadedFlag) {
                  this.notifyChanged(entry);
                  entry.loadedFlag = false;
                  notified = true;
               } else if (entry.hiddenFlag) {
                  this.notifyError(entry, errorTitle, errorMessage, secureFailed, errorFlag);
                  notified = true;
               }
            }

            this.notifyRefresh();
         }

         // Entries flagged by endUpdate that were not reported above still get onItemReady. The
         // ones already reported had their flag cleared, so no entry is reported twice.
         if (removals != null) {
            int count = removals.size();

            for(int i = 0; i < count; ++i) {
               AppNode entry;
               if ((entry = (AppNode)removals.elementAt(i)).loadedFlag) {
                  this.notifyChanged(entry);
                  entry.loadedFlag = false;
                  notified = true;
               }
            }
         }

         // Subscriptions are marked selected only when no listener was notified this round. The
         // flag then lets release and evictUnused drop entries that have the 4 bit.
         if (!notified && subscriptions != null) {
            int count = subscriptions.size();

            for(int i = 0; i < count; ++i) {
               AppNode entry = (AppNode)subscriptions.elementAt(i);
               entry.selectedFlag = true;
            }
         }
      } while(more);

   }

   /**
    * Posts a TreeNode.createNode(1) task to this manager through postDirect; execute runs the
    * request loop.
    */
   private void notifyUpdate() {
      this.postDirect(this, TreeNode.createNode(1), 0, (Object[])null);
   }

   public final byte[] buildPayload(TreeNode node) throws IOException {
      return null;
   }

   public final void parseBody(TreeNode node, InputStream input) throws IOException, ErrorCodeException {
   }

   /**
    * Ignores its arguments and runs the request rounds with this manager's own connector and
    * payload.
    */
   public final void execute(TreeNode node, DgwClient client, WbxmlWriter writer, PayloadReader reader, int code, Object[] args) throws Exception {
      this.runRequests();
   }

   /**
    * Finishes the task through failTask with code 0 and no message.
    */
   public final void onTaskDone(TreeNode node, int code) {
      this.failTask(node, 0, (String)null);
   }
}
