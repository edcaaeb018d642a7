/*
 * Builds a compact text trace of actions and value events under one shared lock, persists it
 * through Storage under "DT_DATA", and hands it out as a report node for upload. init restores or
 * resets the state and has to run first, because appendEvent drops every event while reportBuffer
 * is null; shutdown writes the state back and nulls reportBuffer again. Events collect in
 * pendingBuffer as one "T;" line headed by the current action, and that line is moved into
 * reportBuffer when the action changes, at shutdown or when a report is built. buildReport moves
 * the text into pendingReport and blocks further reports until onLoaded clears reportPending.
 */
package unnamed;

import java.util.Hashtable;

public final class TraceLog implements LoadListener {
   /**
    * Traffic counters captured after a successful full report, so each full report shows the bytes
    * moved since the previous one.
    */
   private static long baseInBytes = 0L;
   private static long curInBytes = 0L;
   private static long baseOutBytes = 0L;
   private static long curOutBytes = 0L;
   private static Object lock = new Object();
   /**
    * Single listener instance attached to every report node, so upload results arrive in onLoaded.
    */
   private static TraceLog INSTANCE = new TraceLog();
   private static long lastFullReportTime;
   private static long lastEventTime;
   private static String encodedName;
   private static String actionName;
   private static String[] actionParams;
   private static String lastActionName;
   private static String lastEvent;
   private static String lastEventParams;
   /**
    * Set while a built report awaits onLoaded; buildReport returns null during that time.
    */
   private static boolean reportPending = false;
   private static boolean fullReportSent = false;
   /**
    * True once the current line has been flushed; the '*' target shorthand is only used after an
    * event in the same line.
    */
   private static boolean bufferEmpty = true;
   private static int discardCount;
   /**
    * Event count at the start of pendingReport's text, or -1 (all bits set) when no report is
    * waiting.
    */
   private static long pendingStart;
   /**
    * Event count at the start of reportBuffer's text.
    */
   private static long storedEventCount;
   private static long eventCount;
   private static String pendingReport;
   private static String reportBuffer;
   private static StringBuffer pendingBuffer;

   /**
    * Runs only while reportBuffer is null, so a second call without an intervening shutdown has no
    * effect.
    */
   public static final void init() {
      if (reportBuffer == null) {
         synchronized(lock) {
            long time = System.currentTimeMillis();

            try {
               Object[] data;
               // Missing stored data is turned into an exception so the catch block performs the
               // same reset as corrupt data.
               if ((data = (Object[])Storage.get("DT_DATA")) == null) {
                  throw new NullPointerException();
               }

               reportBuffer = (String)data[0];
               storedEventCount = (Long)data[1];
               eventCount = (Long)data[2];
               lastEventTime = (Long)data[3];
               discardCount = ((Long)data[4]).intValue();
               // Clamps a stored event time lying in the future, so the next interval cannot come
               // out negative.
               if (time < lastEventTime) {
                  lastEventTime = time;
               }
            } catch (Exception e) {
               reportBuffer = "";
               pendingStart = 0;
               eventCount = 0;
               lastEventTime = time;
               discardCount = 0;
            }

            pendingStart = 0xFFFFFFFFFFFFFFFFL;
            pendingReport = null;
            lastFullReportTime = System.currentTimeMillis();
            // Each session begins with the I2 action and one event, so a restart is visible in the
            // trace.
            startAction(startCode(2));
            recordInt(endCode(2), 0, null);
         }
      }

   }

   public static final void shutdown() {
      if (reportBuffer != null) {
         synchronized(lock) {
            startAction(startCode(3));
            recordInt(endCode(3), 0, null);
            flushBuffer();
            // An unsent report is placed ahead of the newer text and its start count is kept, so
            // the saved data stays in event order.
            if (pendingReport != null) {
               storedEventCount = pendingStart;
               reportBuffer = (new StringBuffer()).append(pendingReport).append('\n').append(reportBuffer).toString();
               pendingReport = null;
            }

            // The array order must match the indexes that init reads back (text, stored count,
            // event count, last time, discards).
            Storage.put("DT_DATA", new Object[]{reportBuffer, new Long(storedEventCount), new Long(eventCount), new Long(lastEventTime), new Long(discardCount)}, 1);
            reportBuffer = null;
         }
      }

   }

   /**
    * Appends the open event line to reportBuffer as a new line, or makes it the whole buffer when
    * reportBuffer is empty.
    */
   private static final void flushBuffer() {
      if (pendingBuffer != null) {
         if (reportBuffer != null && reportBuffer.length() > 0) {
            pendingBuffer.insert(0, '\n');
            pendingBuffer.insert(0, reportBuffer);
         }

         reportBuffer = pendingBuffer.toString();
         pendingBuffer = null;
         bufferEmpty = true;
      }

   }

   /**
    * Formats a numeric code as 'I' plus its decimal digits, e.g. 2 becomes "I2".
    */
   private static final String toCode(int code) {
      StringBuffer buf = new StringBuffer(4);
      buf.append('I');
      buf.append(code);
      return buf.toString();
   }

   public static final String startCode(int code) {
      return toCode(code);
   }

   public static final String endCode(int code) {
      return toCode(code);
   }

   /**
    * A null action is ignored, and repeating the current action with equal params keeps the open
    * line; otherwise the line is closed and encodedName is cleared to be rebuilt by the next
    * event.
    */
   public static final void setAction(String action, String[] params) {
      if (action != null && (!action.equals(actionName) || !paramsEqual(params, actionParams))) {
         synchronized(lock) {
            flushBuffer();
            actionName = action;
            actionParams = params;
            encodedName = null;
         }
      }

   }

   public static final void startAction(String action) {
      setAction(action, null);
   }

   public static final String getActionName() {
      return actionName;
   }

   public static final String[] getActionParams() {
      return actionParams;
   }

   /**
    * Compares element by element with nulls allowed; two null arrays are equal, one null array is
    * not.
    */
   private static boolean paramsEqual(String[] params1, String[] params2) {
      if (params1 == params2) {
         return true;
      } else if (params1 != null && params2 != null) {
         if (params1.length != params2.length) {
            return false;
         } else {
            int length = params1.length;

            for(int i = 0; i < length; ++i) {
               String val1;
               String val2;
               if ((val1 = params1[i]) != (val2 = params2[i])) {
                  if (val1 == null || val2 == null) {
                     return false;
                  }

                  if (!val1.equals(val2)) {
                     return false;
                  }
               }
            }

            return true;
         }
      } else {
         return false;
      }
   }

   /**
    * Adds one event to the open line in the form type, target, ':' and details, followed by the
    * interval and any params.
    */
   private static final void appendEvent(char eventType, String target, String details, String[] params) {
      synchronized(lock) {
         if (reportBuffer == null) {
            return;
         }

         int currentSize = reportBuffer.length();
         if (pendingReport != null) {
            currentSize += pendingReport.length();
         }

         if (pendingBuffer != null) {
            currentSize += pendingBuffer.length();
         }

         // discard if too big
         if (currentSize > 2048) {
            ++discardCount;
            return;
         } else {
            // The first event of a new line is always written, even when it repeats the previous
            // one.
            boolean changed = pendingBuffer == null;
            String eventParamsStr = null;
            StringBuffer buf = null;
            buf = new StringBuffer(16);
            buf.append(eventType);
            if (target != null) {
               // A target equal to the current action is left out, so only ':' remains; a target
               // repeating the previous one in the same line becomes '*'. With action "A", events
               // on "A", "B", "B" give "P:5", "PB:1", "P*:2".
               if (!target.equals(actionName)) {
                  if (target.equals(lastActionName) && !bufferEmpty) {
                     buf.append('*');
                  } else {
                     buf.append(target);
                  }

                  lastActionName = target;
               }

               buf.append(':');
            }

            buf.append(details);
            details = buf.toString();
            // an event that differs from the previous one is recorded
            if (!changed && !details.equals(lastEvent)) {
               changed = true;
            }
            lastEvent = details;

            // A params change also counts as a change, including going from params to none;
            // identical details and params twice in a row are skipped.
            if (params != null && params.length > 0) {
               eventParamsStr = joinParams(params);
               if (lastEventParams == null) {
                  changed = true;
                  lastEventParams = eventParamsStr;
               } else if (lastEventParams.equals(eventParamsStr)) {
                  lastEventParams = eventParamsStr;
               } else {
                  changed = true;
                  lastEventParams = eventParamsStr;
               }
            } else {
               if (lastEventParams != null) {
                  changed = true;
               }

               lastEventParams = null;
            }

            // return if no change
            if (!changed) {
               return;
            }

            // A new line starts with "T;", the escaped action name, '&' and its params when
            // present, then ';'; later events are separated by ','.
            if (pendingBuffer == null) {
               if (encodedName == null) {
                  encodedName = encodeName(actionName);
                  if (actionParams != null && actionParams.length > 0) {
                     encodedName = (new StringBuffer()).append(encodedName).append('&').toString();
                     encodedName = (new StringBuffer()).append(encodedName).append(joinParams(actionParams)).toString();
                  }
               }

               pendingBuffer = new StringBuffer(120);
               pendingBuffer.append("T;");
               if (actionName != null) {
                  pendingBuffer.append(encodedName);
               }

               pendingBuffer.append(';');
            } else {
               pendingBuffer.append(',');
            }

            ++eventCount;
            long curTime = System.currentTimeMillis();
            // Intervals are stored in units of 10 ms, e.g. 1234 ms since the last event becomes
            // 123.
            long timeInterval = (curTime - lastEventTime) / 10L;
            lastEventTime = curTime;
            pendingBuffer.append(lastEvent);
            pendingBuffer.append('&');
            pendingBuffer.append(timeInterval);
            if (eventParamsStr != null) {
               pendingBuffer.append('&');
               pendingBuffer.append(eventParamsStr);
            }

            bufferEmpty = false;
         }
      }
   }

   public static void recordInt(String recipient, int value, String[] params) {
      recordPut(recipient, String.valueOf(value), params);
   }

   public static void recordPut(String recipient, String newValue, String[] params) {
      appendEvent('P', recipient, newValue, params);
   }

   public static void recordIndexed(int index, int value, String[] params) {
      recordField(toCode(index), String.valueOf(value), params);
   }

   public static void recordField(String name, String value, String[] params) {
      appendEvent('F', name, value, params);
   }

   /**
    * Builds a readable status line, expanding ':' with actionName and '*' with lastActionName,
    * e.g. "P*:2" with previous target "B" shows as "PB:2"; once any event has been dropped it
    * shows only DISCARD.
    */
   public static String getStatus() {
      String status = "DT: ";
      if (discardCount > 0) {
         return (new StringBuffer()).append(status).append("DISCARD").toString();
      } else {
         if (encodedName != null) {
            status = (new StringBuffer()).append(status).append(encodedName).append(" - ").toString();
         } else {
            status = (new StringBuffer()).append(status).append(actionName).append(" - ").toString();
         }

         if (lastEvent != null && lastEvent.length() > 1) {
            char ch;
            if ((ch = lastEvent.charAt(1)) == ':') {
               status = (new StringBuffer()).append(status).append(lastEvent.substring(0, 1)).append(actionName).append(lastEvent.substring(1)).toString();
            } else if (ch == '*') {
               status = (new StringBuffer()).append(status).append(lastEvent.substring(0, 1)).append(lastActionName).append(lastEvent.substring(2)).toString();
            } else {
               status = (new StringBuffer()).append(status).append(lastEvent).toString();
            }
         }

         if (lastEventParams != null) {
            status = (new StringBuffer()).append(status).append(" - ").append(lastEventParams).toString();
         }

         return status;
      }
   }

   /**
    * Expects at least one element; several params are escaped separately and joined with ':'.
    */
   private static String joinParams(String[] params) {
      if (params.length > 1) {
         StringBuffer buf = new StringBuffer(params.length * 16);

         for(int i = 0; i < params.length; ++i) {
            if (i > 0) {
               buf.append(':');
            }

            buf.append(encodeParam(params[i]));
         }

         return buf.toString();
      } else {
         return encodeParam(params[0].toString());
      }
   }

   /**
    * Escapes control characters and the separators & : , ; = as '%' plus a hex byte; the buffer is
    * only created at the first escape, so names that need none are returned unchanged.
    */
   private static String encodeName(String name) {
      StringBuffer buf = null;
      int length = name.length();

      for(int i = 0; i < length; ++i) {
         char c;
         if ((c = name.charAt(i)) >= ' ' && c != '&' && c != ':' && c != ',' && c != ';' && c != '=') {
            if (buf != null) {
               buf.append(c);
            }
         } else {
            if (buf == null) {
               buf = new StringBuffer(length + 16);
               buf.append(name.substring(0, i));
            }

            buf.append('%');
            BrowserScreen.appendHexByte(buf, c);
         }
      }

      if (buf != null) {
         return buf.toString();
      } else {
         return name;
      }
   }

   /**
    * Escapes ASCII characters other than letters, digits and '_', except that the first '=' is
    * kept so "key=value" stays readable; a second '=' is escaped, characters above 127 pass
    * through, and null gives "".
    */
   private static String encodeParam(String param) {
      if (param != null) {
         StringBuffer buf = null;
         boolean head = true;
         int length = param.length();

         for(int i = 0; i < length; ++i) {
            char c;
            if ((c = param.charAt(i)) <= 127) {
               if ((c < 'a' || c > 'z') && (c < 'A' || c > 'Z') && (c < '0' || c > '9') && c != '_') {
                  if (c == '=' && head) {
                     head = false;
                     if (buf != null) {
                        buf.append(c);
                     }
                  } else {
                     if (buf == null) {
                        buf = new StringBuffer(length + 16);
                        buf.append(param.substring(0, i));
                     }

                     buf.append('%');
                     BrowserScreen.appendHexByte(buf, c);
                  }
               } else if (buf != null) {
                  buf.append(c);
               }
            } else if (buf != null) {
               buf.append(c);
            }
         }

         if (buf != null) {
            return buf.toString();
         } else {
            return param;
         }
      } else {
         return "";
      }
   }

   /**
    * Returns null while a report is in flight or when nothing is pending; otherwise it sends any
    * earlier unconfirmed text and the new text together.
    */
   public static TreeNode buildReport(boolean forceFull) {
      synchronized(lock) {
         if (reportPending) {
            return null;
         } else if (pendingReport != null || reportBuffer != null && reportBuffer.length() != 0 || pendingBuffer != null) {
            reportPending = true;
            flushBuffer();
            // With no earlier report the new text becomes the report and its start count is taken;
            // otherwise the new text is appended after the unconfirmed one.
            if (pendingReport == null) {
               pendingReport = reportBuffer;
               pendingStart = storedEventCount;
            } else if (reportBuffer != null && reportBuffer.length() > 0) {
               pendingReport = (new StringBuffer()).append(pendingReport).append('\n').append(reportBuffer).toString();
            }

            reportBuffer = "";
            // New events are now counted from here, so the next report's start count follows on
            // from this one.
            storedEventCount = eventCount;
            long curTime;
            long timeInterval = (curTime = System.currentTimeMillis()) - lastEventTime;

            StringBuffer report;
            (report = new StringBuffer()).append("H;");
            report.append(pendingStart);
            report.append(';');
            report.append(timeInterval / 10L);
            if (discardCount > 0) {
               report.append(';');
               report.append(discardCount);
            }

            report.append('\n');
            report.append(pendingReport);
            // Storage and network statistics are added when forced or when more than 30 minutes
            // (1800000 ms) have passed since the last confirmed full report.
            if (forceFull || curTime - lastFullReportTime > 1800000L) {
               fullReportSent = true;
               report.append("\nS;");
               report.append((int)(Storage.getFillRatio() * 100.0F));
               report.append(';');
               report.append(Storage.getEntryCount());
               report.append(';');
               report.append(Storage.getStorageUsed() / 1024);
               report.append(';');
               report.append(Storage.getStorageCapacity() / 1024);
               report.append(';');
               Runtime rt;
               // Total memory as a percentage of free memory, e.g. 4096 KB total and 1024 KB free
               // gives 400.
               report.append((int)((rt = Runtime.getRuntime()).totalMemory() * 100L / rt.freeMemory()));
               report.append(';');
               report.append(rt.totalMemory() / 1024L);
               report.append(';');
               // Current counters are kept so onLoaded can use them as the new baselines after
               // success.
               curInBytes = DgwClient.downloadBytes;
               report.append((curInBytes - baseInBytes) / 1024L);
               report.append(';');
               curOutBytes = DgwClient.uploadBytes;
               report.append((curOutBytes - baseOutBytes) / 1024L);
               report.append(';');
               report.append(';');
               report.append(DgwClient.requestCount);
               report.append(';');
               report.append(DgwClient.failureCount);
               report.append(';');
            }

            TreeNode node;
            (node = TreeNode.createNode(0, 0, INSTANCE)).payload = CommonUtils.toUtf8Bytes(report.toString());
            return node;
         }
      }

      return null;
   }

   /**
    * Any result lets another report be built; only status 0 drops the pending text, otherwise it
    * is merged into the next report.
    */
   public final void onLoaded(TreeNode node, int status, String message) {
      synchronized(lock) {
         reportPending = false;
         if (status == 0) {
            // After a confirmed full report the counters are reset and baselines moved, so the
            // 30-minute timer and traffic totals restart from here.
            if (fullReportSent) {
               fullReportSent = false;
               lastFullReportTime = System.currentTimeMillis();
               DgwClient.resetCounters();
               Storage.resetStats();
               baseInBytes = curInBytes;
               baseOutBytes = curOutBytes;
            }

            pendingReport = null;
            pendingStart = 0xFFFFFFFFFFFFFFFFL;
         }

      }
   }

   static {
      new Hashtable();
      new Hashtable();
      new Hashtable();
   }
}
