/*
 * Runs two queue-draining threads, a foreground and a background one, that take TreeNode requests
 * from the static submit methods. Each request is written into one WBXML packet together with a
 * shared metadata table and, when allowed, extra system items; the packet is posted through
 * DgwClient and each response element is routed back to the node that was written at the same
 * sequence index. Nodes flagged 0x400 skip the packet and are run in place through their handler's
 * runTask. Each worker guards its queue, current node and client with its own lock, while
 * isPaused, stopRequested and the metadata table are static and shared. Outcomes are stored on the
 * node by completeRequest, which posts delivery to a listener on the UI thread.
 */
package unnamed;

import com.yahoo.go.app.YGo;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.UTFDataFormatException;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.pki.CertificateException;

/**
 * Worker thread that sends queued requests to the server. There is one
 * foreground and one background instance.
 */
public final class RequestWorker
    extends Thread
{
    /**
     * Set by shutdownWorkers and checked at the top of each loop pass in run, so a worker finishes
     * the item it is dispatching before it exits. DeliveryTask also reads it and reports any late
     * delivery as cancelled.
     */
    public static volatile boolean stopRequested;
    
    /**
     * The two instances of the network pooler.
     */
    private static RequestWorker foregroundWorker;
    /**
     * Background instance, type 1. startWorkers creates it together with the foreground one, and
     * shutdownWorkers clears it to null after join returns.
     */
    private static RequestWorker backgroundWorker;

    /**
     *  Used for general wait/notify operations.
     */    
    private final Object                       lock = new Object();

    /**
     * Static, so pauseAll stops both workers from taking queued work. Items flagged 0x40 still run
     * while paused, because run calls takeUrgent before it checks this flag. resumeAll clears the
     * flag and wakes both workers.
     */
    private static volatile boolean            isPaused;
    /**
     * 0 for the foreground worker and 1 for the background one. It selects FIFO or batching in
     * run, the wait style in idleWait, the flush after each item, the priority boost in enqueue
     * and the argument passed to fetchAds.
     */
    private int        workerType;
    /**
     * Node being dispatched, or null while idle. It is set and cleared under lock so that enqueue,
     * removeFromQueue and cancelCurrent can flag it and cancel its network request.
     */
    private TreeNode                  _curr;
    /**
     * A new DgwClient is created for each dispatched task and is non-null only during that
     * dispatch. The cancel paths call cancelLastRequest on it.
     */
    private DgwClient                            client;
    /**
     * Requests waiting to be processed.
     */  
    private Vector                            pending;
    
    /**
     * Metadata sent with every request, keyed by meta id.
     */
    private static Hashtable                                metadata;    

    /**
     * The constructor is private so nobody but startWorkers can create a
     * network pooler.
     */
    private RequestWorker(int type, String name) {
        super(name);
        this.workerType = type;
        // Initial capacity 10, growing by 5. Every access to this vector except dumpState happens
        // while holding lock.
        this.pending = new Vector(10, 5);
    }

    /**
     * Picks work under the lock and then dispatches outside it, so enqueue and the cancel calls
     * are not blocked during network I/O. The status returned by dispatch is ignored; results live
     * on the nodes.
     */
    public final void run() {
        // Lets the background worker remember that it already did one timed wait with nothing to
        // do. It is reset to false whenever work is taken.
        boolean                            suspended;
        TreeNode task;
        
        // Each worker calls this once before its loop; HttpWorker.interruptAll is called as each
        // worker leaves the loop.
        HttpWorker.init();
        suspended = false;
        
        while (! stopRequested) {
            synchronized (lock) {
                // Nothing urgent, and either paused or nothing queued?
                boolean idle = false;
                // An item flagged 0x40 is taken ahead of FIFO order and even while paused; only
                // when there is none does pause or an empty queue make the worker idle.
                if ((task = this.takeUrgent()) == null) {
                    if (isPaused) {
                        idle = true;
                    } else if (this.pending.isEmpty()) {
                        idle = true;
                    }
                }

                if (idle) {
                    // continue goes back to the stopRequested and queue checks after every wake.
                    // The notify may come from enqueue, resumeAll or shutdownWorkers, and a wait
                    // may also wake spuriously.
                    suspended = this.idleWait(suspended);
                    continue;
                }

                // Right now has some work.
                suspended = false;

                // Grab an item to work on.
                if (task == null) {
                    // The foreground worker takes strictly one node at a time, in arrival order.
                    if (this.workerType == 0) {
                        task = (TreeNode) this.pending.elementAt(0);
                        this.pending.removeElementAt(0);
                    } else {
                        // Batch up to five leading items not flagged 0x400 or 0x800
                        // into one group request.
                        int batchable = 0;
                        TreeNode next;
                        // Counts leading queue entries up to the first one flagged 0x400 or 0x800.
                        // Example: flags [0, 0, 0x800, 0] give batchable 2, so the first two nodes
                        // are grouped. A head flagged 0x400 gives 0, so it is taken alone.
                        for (int i = 0; i < this.pending.size()
                                && ((next = (TreeNode) this.pending.elementAt(i)).flags & 0x400) != 1024
                                && (next.flags & 0x800) != 2048; i++) {
                            batchable++;
                        }
                        int batchSize;
                        // The count is capped at 5: seven batchable entries make a group of five
                        // and leave two queued. A count below 2, including a head that is itself
                        // flagged 0x400 or 0x800, takes the head alone.
                        if ((batchSize = Math.min(batchable, 5)) < 2) {
                            task = (TreeNode) this.pending.elementAt(0);
                            this.pending.removeElementAt(0);
                        } else {
                            (task = TreeNode.createNode(0, 258)).children = new TreeNode[batchSize];
                            // Clearing 0x400 on the synthetic group makes dispatch send it through
                            // sendRequest rather than executeItem.
                            task.flags &= ~0x400;
                            for (int i = 0; i < batchSize; i++) {
                                // Always reads index 0, because each removal shifts the rest
                                // forward; queue order is kept inside the group.
                                task.children[i] = (TreeNode) this.pending.elementAt(0);
                                this.pending.removeElementAt(0);
                            }
                        }
                    }
                }

                // Both fields are published under lock before dispatch, so a cancel running on
                // another thread can reach this node and client.
                this._curr = task;
                this.client = new DgwClient();
            }
            
            try {

                // This item may take a while to execute.
                // Turn on the busy spinner if necessary.
                YGo.setBusy(true);

                // Submit to web
                this.dispatch(task);
            }
            catch (Throwable e) {
            	// Any throwable escaping dispatch marks the current node and all its children with
            	// status 12. Each child is notified through completeRequest.
            	completeRequest(this._curr, 12, null, true);
            }
            finally {
                // Reset priority and current request
                Thread.currentThread().setPriority(2);
                // Cleared under lock so a later cancel never calls cancelLastRequest on a client
                // whose dispatch has finished.
                synchronized (this.lock) {
                    this._curr = null;
                    this.client = null;
                }

                // Flush on background worker only.
                if (this.workerType == 1) {
                    // Commits the config and flushes storage after each background item. Failures
                    // are swallowed inside, so the loop keeps running.
                    _purgeSessionData();
                }

                // Stop busy spinner if needed
                YGo.setBusy(false);
            }
        }
        // Reached only once stopRequested is set.
        HttpWorker.interruptAll();
    }

    /**
     * Removes and returns the first pending item flagged 0x40, or null.
     */   
    private TreeNode takeUrgent() {
        TreeNode node;   
        int count;
        
        count = this.pending.size();
        // Scans from the head, so the oldest urgent node wins. It returns right after the removal,
        // so the index shift caused by removeElementAt does not matter. Callers hold lock.
        for (int i = 0; i < count; i++) {
            if (((node = (TreeNode) this.pending.elementAt(i)).flags & 
                0x40) == 64) {
                this.pending.removeElementAt(i);
                return node;
            }
        }
        return null;
    }

    /**
     * Waits for work. The foreground worker waits until notified; the
     * background worker wakes every 10 seconds to do pending storage work.
     */
    private boolean idleWait(boolean suspended) {
        // Must be called while holding lock, because wait needs that monitor. It lowers priority,
        // saves the byte count and records the idle time before blocking.
        Thread.currentThread().setPriority(2);
        DgwClient.saveByteCount();
        Scheduler.lastIdleTime = System.currentTimeMillis();
        
        // Suspend until next work arrives.
        if (this.workerType == 0) {
            // The foreground worker blocks until enqueue, resumeAll or shutdownWorkers calls
            // notify.
            try {
                this.lock.wait();
            } catch (InterruptedException e) { }
        }

        else {
            try {
                // Runs only on the wake after a timed wait. If no worker has queued or running
                // requests, pending storage work is done here; if storage work remains or requests
                // exist, the worker returns to timed waits. Trace: first idle call, suspended
                // false, waits 10 s and returns true. Next call, with the queue empty and storage
                // done, leaves suspended true, so the wait has no timeout.
                if (suspended) {
                    if (!anyHasPending()) {
                        Storage.doPendingWork();
                        if (Storage.hasPendingWork()) {
                            suspended = false;
                        }
                    } else {
                        suspended = false;
                    }
                }
            } catch (Throwable e) {}
            
            // Storage errors above are swallowed so they cannot end the thread.
            try {
                if (suspended) {
                    lock.wait();
                } else {
                    // suspended becomes true after the timed wait whether it timed out or was
                    // notified; run resets it once work is taken.
                    lock.wait(10000L);
                    suspended = true;
                }
            }
            catch (InterruptedException e) { }
        }
        return suspended;
    }

    /**
     * The config is committed only if an instance already exists, so none is created just to be
     * flushed. Each step has its own try, so a commit failure does not skip Storage.flush.
     */
    private static void _purgeSessionData() {
        try {
            ConfigManager config = null;
            if (ConfigManager.hasInstance()) {
                config = ConfigManager.getInstance();
            }
            if (config != null) {
                config.commit();
            }
        }
        catch (Throwable t) {}

        try {
            Storage.flush();
        } catch (Throwable t) {}
    }
    
    /**
     * Nodes flagged 0x400 are executed in place through executeItem; all others are serialized and
     * posted by sendRequest.
     */
    private int dispatch(TreeNode node) {
        if ((node.flags & 0x400) != 0) {
            return executeItem(node);
        }
        return sendRequest(node);
    }
    
    /**
     * Builds the WBXML request, sends it and processes the response.
     */
    private int sendRequest(TreeNode request) {
        // sent holds, at each sequence index, the node written with that index. Entries are null
        // for the alerts placeholder and for indexes already answered. groups gathers group nodes
        // whose status is derived from their children in the finally block.
        Vector sent = new Vector(10);
        Vector groups  = new Vector(10);
        InputStream istream = null;

        try {
            PayloadReader reader;
            WbxmlWriter pWbxml;
            ByteArrayOutputStream buffer;
            
            boolean retry;
            // Counts passes of the do-while; a second auth failure throws position 1001.
            int attempt = 0;
            // Set after the request's own items are written and before system items are appended.
            // On a retry, that many leading entries of sent are nulled.
            int own = 0;
            
            // In case we want to retry with a fresh Y cookie.
            do {
                // Only checkAuthResponse, on root error code 7, sets retry back to true.
                retry = false;
                ++attempt;
                // the request's own items are sent again: their first copies are not completed
                for (int i = 0; i < own; i++) {
                    sent.setElementAt(null, i);
                }
                
                // make sure Y token is refreshed with latest cookies.
                if (!CommonUtils.isBlank(DgwClient.token) && 
                    CommonUtils.isBlank(DgwClient.yCookie) && 
                    YGo.isFicDone()) {
                    // Logs in again with the saved token when a token exists, the yCookie is blank
                    // and YGo.isFicDone() is true.
                    client.loginWithToken(DgwClient.token, false, false);
                }
                
                // A fresh buffer and writer on every pass, so a retry does not resend the bytes of
                // the first packet.
                buffer = new ByteArrayOutputStream(1024);
                
                pWbxml = new WbxmlWriter();
                pWbxml.start(buffer, "UTF-8");
                
                // write an opening tag and version number
                pWbxml.startTagCode(9);
                pWbxml.attrNamed(14, "0.3");
                
                // The metadata element is written before any item tag.
                writeMetadata(pWbxml);

                // Write the request fragments into the WBXML
                sendItem(request, pWbxml, sent, groups);
                // Indexes written from here on start at own, so each response sequence still maps
                // to the right entry of sent.
                own = sent.size();
                
                // Got anything to send? If not, done.
                if (sent.size() == 0) {
                    // Nothing reached the packet: cancelled, empty-payload and failed items were
                    // already completed by sendItemDepth, so no HTTP call is made.
                    return 0;
                }
                
                // If the request has been cancelled, complete it as cancelled
                if (request.isLocked()) {
                    // The request was cancelled after serialization but before sending: the queued
                    // items are completed with status 2 and the group statuses are recomputed.
                    completeAll(sent, 2, null);
                    completeGroups(groups);
                    return 0;
                }
                
                // Piggy back alerts and other system items.
                if (((request.flags & 0x800) == 0) && !request.hasDeletedChild()) {
                    // System items are not added when the request is flagged 0x800 or
                    // hasDeletedChild() is true. hasDeletedChild() also selects the URL passed to
                    // buildMsUrl below.
                    addSystemItems(pWbxml, sent, groups);
                }
                
                // End the tag
                pWbxml.endTag();
                // Flushes the writer so every byte is in the buffer before toByteArray reads it.
                pWbxml.flushOutput();
                
                // Is https supported?
                if (!AppConfig.SupportHTTPS && request.hasDeletedChild()) {
                    // classifyError maps position 1012 to status 7.
                    throw new SourceParseException(1012,
                                                   "Phone does not support https");
                }
                
                // Send off the HTTP request
                istream = client.openStream
                    (DgwClient.buildMsUrl(request.hasDeletedChild()) ,
                     buffer.toByteArray(), false);

                // Begin parsing the response and interpret it.
                reader = new PayloadReader();
                reader.setInput(istream, "UTF-8");
                
                // Reads until the end token 1, or stops early once the request is locked.
                while (! request.isLocked()) {
                    int t = reader.next();
                    if (t == 1) {
                        break;
                    }

                    // Token 2 is a start tag. Tag 9 is the root, whose attribute 16 carries a
                    // packet-wide error; tag 10 is metadata; tag 11 is one item's response.
                    if (t == 2) {
                        int tagCode = reader.getTagCode();
                        if (tagCode == 9) {
                            if (checkAuthResponse(sent, reader)) {
                                // Refetch only if this is first time trying.
                                retry = true;
                                // attempt above 1 means the retry already happened. Position 1001
                                // makes classifyError return -2, which pauses the workers and asks
                                // for a sign-in.
                                if (attempt > 1) {
                                    throw new SourceParseException(1001,
                                                                   "Retry with fresh cookies failed with AUTH_FAILURE");
                                }
                                // Abandons this response; the do-while then rebuilds and resends
                                // the whole packet.
                                break;
                            }
                        } else if (tagCode == 10) {
                            parseMetadata(reader);
                        } else if (tagCode == 11) {
                            handleResponseItem(sent, reader);
                        }
                    }
                }
            }
            while (retry);

            // Items that got no response element are completed with 0. Answered items were nulled
            // by handleResponseItem, so they are not completed twice.
            completeAll(sent, 0, null);
			return 0;
        }

        catch (Throwable e) {
            // Completes every node left in sent, and the request itself without descending, with
            // the status derived from the exception.
            int result = classifyError(e, request, sent);
            // -2 comes only from position 1001. In that case classifyError completes nothing, both
            // workers pause and a sign-in is requested on the UI thread.
            if (result == -2) {
                pauseAll();
                YGo.postToUi(new Runnable() {
                        public final void run() {
                            YGo.instance.requestLogin();
                        }
                    });
            }
        }
        finally {
            // Also runs on the early returns, so the stream is closed and group statuses are
            // always recomputed.
            if (istream != null) {
                try {
                    istream.close();
                } catch (IOException e) { }   
            }
            completeGroups(groups);
        }
        // The status lives on the nodes; the return value is always 0.
        return 0;
    }
   
    /**
     * Returns true if the request should be retried with fresh cookies.
     */
    private static boolean checkAuthResponse(Vector sent, PayloadReader reader)
    {
        // -1 means the root carries no error. Code 7 clears cookies and asks for a retry. Code 5
        // completes everything with 12, and any other code with 3; both empty sent so that item
        // responses no longer match and the final completeAll has nothing left.
        int errorCode = reader.getIntAttribute(16);
        if (errorCode == 7) {
            DgwClient.clearCookies();
            return true;
        }
        else if (errorCode == 5) {
            completeAll(sent, 12, null);
            sent.removeAllElements();
        }
        else if (errorCode != -1) {
            completeAll(sent, 3, null);
            sent.removeAllElements();
        }
        return false;
    }

    /**
     * Some metadata is piggy backed on the response.
     */
    private  void parseMetadata(PayloadReader reader) throws IOException
    {
        // removed is a private sentinel marking an explicit erase, because a Hashtable cannot hold
        // null values.
        Hashtable received  = new Hashtable();
        Object   value;
        int      token;
        Object   removed           = new Object();
        
        // Reads key/value entries until the closing tag 10 or the end of the document.
        while ((token = reader.next()) != 1) {
            Object mkey = null;
            String text;
            if (token == 2) {
                int keyType = reader.getTagCode();
                if (keyType == 22) {
                    // Attribute 18 holds the key. Values below -1 are resolved through
                    // lookupString, values of 0 or more become Integer keys, and -1 is skipped.
                    keyType = reader.getIntAttribute(18);
                    if (keyType < -1) {
                        mkey = reader.lookupString(keyType);
                    }
                    else if (keyType > -1) {
                        mkey = new Integer (keyType);
                    }
                    if (mkey != null) {
                        text = reader.readText();            
                        // Option to erase current meta value
                        if (text == null) {
                            received.put(mkey, removed);
                        }
                        else {
                            received.put(mkey, text);
                        }
                    }
                }
            }
            else if (token == 3) {
                if (reader.getTagCode() == 10) {
                    break;
                }
            }
        }

        if (received.size() > 0) {
            // Entries are applied only after the whole element has been parsed, so a read error
            // part way through leaves the table unchanged.
            synchronized (this.lock) {
                Enumeration e = received.keys();
                Object key;
                while (e.hasMoreElements()) {
                    key = e.nextElement();
                    if ((value = received.get(key)) == removed) {
                        metadata.remove(key);
                    }
                    else {
                        metadata.put(key, value);
                    }
                }

                // Force core data.
                String text = YGo.getDeviceTypeId();
                if (text != null) {
                    metadata.put(new Integer(18), text);
                }
                text = YGo.getDeployId();
                if (text != null) {
                    metadata.put(new Integer(19), text);
                }
                metadata.put(new Integer(13), DgwClient.getImei());
                metadata.put(new Integer(14), YGo.language);
                metadata.put(new Integer(15), CommonUtils.getLanguageTag());
                metadata.put(new Integer(16), "Go");
                metadata.put(new Integer(17), (YGo.appVersion == null ? "unknown" : YGo.appVersion));

                // Store meta data info in the RecordStore
                Storage.put("w.meta", metadata, 0);
            }
        }
    }
    
    /**
     * Looks up the node by the sequence attribute 9 and uses its style as the handler; when the
     * index is out of range it falls back to handlerFor(opcode). An item's error becomes that
     * node's status, and only an auth loss propagates.
     */
    private void handleResponseItem(Vector sent, PayloadReader reader)
        throws IOException, ErrorCodeException
      {
          TreeNode requestTask = null;
          BaseManager handler = null; 
          
          // Grab the opcode, sequence index and error code
          String opcode = reader.getAttribute(0);
          String sequence = reader.getAttribute(9);
          int errorCode = reader.getIntAttribute(16);
          int requestIndex = -1; 

          // A missing or non-numeric sequence leaves -1, which leads to the opcode lookup.
          try {
              requestIndex = Integer.parseInt(sequence);
          } catch (NumberFormatException re) {} 
          
          // A valid index whose entry is null, such as the alerts placeholder or an index already
          // answered, leaves handler null. That is how "alerts" reaches SequenceTracker.readUpdate
          // below.
          if (requestIndex >= 0 && requestIndex < sent.size()) {
              requestTask = (TreeNode) sent.elementAt(requestIndex);
              if (requestTask != null) {
                  handler = requestTask.style;
              }
          } else {
              handler = handlerFor(opcode);
          }
          
          // Moves onto the payload before readOpaque is called.
          reader.next(); // payload

          try {
              // Ads errors are not raised here.
              boolean isAds = "displayads".equalsIgnoreCase(opcode);
              
              // Errors on "displayads" are ignored, so its body is still parsed.
              if (errorCode != -1 && ! isAds) {
                  // Codes 1 to 8 throw; any other value falls through to normal parsing.
                  throwForCode(errorCode);
              }
              
              if (handler != null) {
                  handler.parseBody(requestTask, reader.readOpaque());
              } else {
                  // Process top level things (i.e. notifications)
                  if ("alerts".equalsIgnoreCase(opcode)) {
                      SequenceTracker.readUpdate(reader.readOpaque());
                  }
              }
          } catch (Throwable t) {
              // reportError returns -2 only for position 1001. That case is rethrown as position
              // 401, which ends this pass in sendRequest's catch, where every remaining node gets
              // status 12.
              if (reportError(t, requestTask) == -2) {
                  throw new SourceParseException(401,
                                                 "Unauthorized response received.");
              }
              // Returns without rethrowing, so one bad item does not stop the parsing of the
              // others.
              return;
          }
          
          finally {
              // The index is nulled even after an error, so a repeated sequence value is not
              // routed to the same node again.
              if (requestIndex >= 0 && requestIndex < sent.size()) {
                  // Flag that this index has been processed, so we aren't confused
                  // when duplicate indexes are returned.
                  sent.setElementAt(null, requestIndex);
              }
          }
      }

    /**
     * Throws the exception matching an item's error code.
     */   
    private static void throwForCode(int errorCode) throws ErrorCodeException, SourceParseException
      {
          // Codes 1 and 5 raise identical exceptions, as do 2 and 6. Code 7 clears cookies and
          // raises position 401. Code 8 raises 1007, which classifyError maps to status 14.
          if (errorCode == 1) {
              throw new ErrorCodeException("", 0, -1, 0);
          }
          
          else if (errorCode == 2) {
              throw new ErrorCodeException("", 1, -1, 0);
          }
          
          else if (errorCode == 3) {
              throw new ErrorCodeException("", 3, -1, 0);
          }
          
          else if (errorCode == 4) {
              throw new ErrorCodeException("", 2, -1, 0);
          }
          
          else if (errorCode == 5) {
              throw new ErrorCodeException("", 0, -1, 0);
          }
          
          else if (errorCode == 6) {
              throw new ErrorCodeException("", 1, -1, 0);
          }
          
          else if (errorCode == 7) {
              DgwClient.clearCookies();
              throw new SourceParseException(401,
                                             "Unauthorized response received.");
          }
          
          else if (errorCode == 8) {
              throw new SourceParseException(1007,
                                             "service disabled");
          }
          
      }
    
    /**
     * @return -2 if authentication failed, 0 otherwise.
     */
    private int reportError(Throwable error, TreeNode pNode) {
        // Maps the exception's errorCode to a status: 0 gives 11, 1 gives 10, 2 gives 10 and
        // resets the handler, 3 gives 13, and anything else gives 10. Example: errorCode 3 with
        // subCode 42 gives status 13 and detail "c3:42", and stores 42 in the node's weight and
        // the text in its hint.
        if (error instanceof ErrorCodeException) {
            ErrorCodeException codeError = (ErrorCodeException) error;
            int hint = codeError.errorCode;
            int errorCode = codeError.subCode;
            String errorText = codeError.errorText;
            String detail = "c" + hint;
            int code;
            
            if (hint == 0) {
                code = 11;
            } else if (hint == 1) {
                code = 10;
            } else if (hint == 2) {
                code = 10;
                if (pNode != null && pNode.style != null) {
                    pNode.style.onReset();
                }
            } else if (hint == 3) {
                code = 13;
                detail = "c" + hint + ":" + errorCode;
                if (pNode != null) {
                    pNode.weight = errorCode;
                    pNode.hint = errorText;
                }
            } else {
                // Generic error
                code = 10;
            }
		    // Completes only this node, not its children; a null node is ignored by
		    // completeRequest.
		    completeRequest(pNode, code, detail, false);
            return 0;
        }       
        else {
            Vector nodes = new Vector();
            if (pNode != null) {
                nodes.addElement(pNode);
            }
            // Any other throwable is classified with the node wrapped in a one-element vector.
            return classifyError(error, null, nodes);
        }
    }
    
    /**
     * Maps the exception type to a status and a detail string. Example: a SourceParseException at
     * position 1006 gives status 8 and "y1006", while an unlisted position keeps status 12.
     */
    private static int classifyError(Throwable error, TreeNode pNode, Vector nodes) {
        int code;
        String detail;

        if (error instanceof SecurityException) {       
            code = 7;
            detail  = "s32";            
        } else if (error instanceof SourceParseException) {
            code = 12;
            int pos = ((SourceParseException) error).position;           
            detail = "y" + pos;
        
            // Returns before completing anything, leaving the nodes to the caller's sign-in path.
            if (pos == 1001) {
                return -2;
            } else if (pos == 1002) {
                code = 11;
            } else if (pos == 1003) {
                code = 2;
            } else if (pos == 1006) {
                code = 8;
            } else if (pos == 1005) {
                code = 10;
            } else if (pos == 1007) {
                code = 14;
            } else if (pos == 1009) {
                code = 16;
            } else if (pos == 1010) {
                code = 17;
            } else if (pos == 1011) {
                code = 18;
            }
            else if (pos == 503) {                
                code = 10;
            } 
            else if (pos == 1012) {
                // https not supported.
                code = 7;
            }
 
        } else if (error instanceof IOException) {
            code = 8;
            // The subclasses are tested before the generic case; a plain IOException gets detail
            // "i32".
            if (error  instanceof ConnectionNotFoundException) {
                detail = "i33";
            } 
            else if (error instanceof EOFException) {
                detail = "i34";
            } 
            else if ( error instanceof InterruptedIOException) {
                detail = "i35";
            } 
            else if (error instanceof CertificateException) {
                detail = "i36";
            } 
            else if (error instanceof UnsupportedEncodingException) {
                detail = "i37";
            } 
            else if (error instanceof UTFDataFormatException) {
                detail = "i38";
            }
            else {
                detail = "i32";
            }
        } 
        
        else if (error instanceof Exception) {      

            if (error instanceof NullPointerException) {
                detail = "e34";
            } 
            else if (error instanceof IndexOutOfBoundsException) {
                detail = "e35";
            } 
            else if (error instanceof ClassCastException) {
                detail = "e36";
            } 
            else if (error instanceof IllegalArgumentException) {
                detail = "e37";
            }
            else {
                detail = "e33";
            }
            code = 12;
        } 
        else {
            code = 12;
            detail  = "e32";
        }

        // The listed nodes are completed first and then pNode, neither of them descending into
        // children.
        if (!CommonUtils.isEmptyVector(nodes)) {
            completeAll(nodes, code, detail);
        }
        if (pNode != null) {
            completeRequest(pNode, code, detail, false);
        }
        return 0;
    }
    
    /**
     * Gets you the handler based upon the opcode
     */
    private static BaseManager handlerFor(String opcode) {
        
        // Only "util" has a handler; any other opcode returns null and is handled, if at all, by
        // the opcode branch in handleResponseItem.
        if ("util".equals(opcode)) {
            return IconLoader.getInstance();                                   
        }
        return null;
    }
     
    private int sendItem(TreeNode pNode, WbxmlWriter pWbxml,
                                Vector sent, Vector groups) throws IOException {
        // Starts at depth 1, so top-level items omit attribute 15. System items pass depth 0 and
        // therefore always write it.
        return sendItemDepth(pNode, pWbxml, sent, groups, 1);
    }
    
    /**
     * Writes a request, or the children of a group request, into the packet.
     * @return 0 on success, -1 if a payload could not be built, -3 if a child
     *         flagged 0x400 was met.
     */
    private int sendItemDepth(TreeNode pNode, WbxmlWriter pWbxml, Vector sent, Vector groups, int depth) throws IOException 
    {
        // Something got cancelled, abort this request.
        if (pNode.isLocked()) { 
            // A locked node and its children are completed as cancelled. The return value is 0, so
            // sibling items still get written.
            completeRequest(pNode, 2, null, true);
            return 0;
        }        

        // A regular item.
        if ((pNode.flags & 0x300) == 0) {
            
            // A regular item is one with neither 0x100 nor 0x200 set; its handler builds the
            // payload.
            BaseManager handler = pNode.style;
            byte[]     payload;
            
            try {
                payload = handler.buildPayload(pNode);
            }
            
            // Request could not be prepared.
            catch (Throwable e) {
                // A failed build completes the node with 12 and returns -1, which stops the parent
                // group's loop.
                completeRequest(pNode, 12, null, false);
                return -1;
            }
            
            // Nothing to send
            if (payload == null) {
            	// A null payload means there is nothing to send: the node succeeds with 0 and does
            	// not enter sent.
            	completeRequest(pNode, 0, null, false);
                return 0;
            }
            
            pWbxml.startTagCode(11);
            // The sequence is the current sent.size(), which is the index where the node is
            // appended below. Example: with two entries already in sent, the attribute is "2" and
            // the node lands at index 2.
            pWbxml.attrNamed(9, Integer.toString(sent.size()));
            pWbxml.attrNamed(0, handler.getName(pNode));
            pWbxml.attrNamed(14, handler.getLabel(pNode));
            
            if (depth != 1) {
                // Children inherit their parent's depth unchanged, so the attribute appears only
                // for depth values other than 1.
                pWbxml.attrNamed(15, Integer.toString(depth));
            }

            pWbxml.opaque(payload);
            pWbxml.endTag();

            // The node is appended only after its tag is complete.
            sent.addElement(pNode);
            return 0;
        }
        
        // A group of requests.
        int nested = 0;
        // 0x100 asks for a wrapper tag 12 around the children. The wrapper is dropped when the
        // writer is already deeper than 1, so wrappers never nest.
        if ((pNode.flags & 0x100) != 0) {
            nested = 1;
        }
        
        if (nested != 0 && pWbxml.depth > 1) {
            // don't nest within an already nested element.
            nested = 0;
        }

        int rc = 0; // 0 = success else fails.
        TreeNode[] subRequests;
        int well = 0;
        // Snapshot of sent, used below to tell whether any child reached the packet.
        int index = sent.size();
            
        subRequests = pNode.children;
        if (subRequests != null && subRequests.length != 0) {
            if (nested != 0) {
                pWbxml.startTagCode(12);
            }
            // Stops after the first non-zero result. A child flagged 0x400 cannot go in a packet
            // and yields -3. The loop increment leaves well one past the failing child.
            for (; rc == 0 && well < subRequests.length; well++) {
                TreeNode child;
                if (((child = subRequests[well]).flags & 0x400) == 0) {
                    rc = sendItemDepth(child, pWbxml, sent, groups,
                                              depth);
                }
                else {
                    rc = -3;
                }
            }
            if (nested != 0) {
                pWbxml.endTag();
            }
        }
        
        // Nothing has been added to the request packet.
        int newIndex;
        // No child was written. The group and every child are completed with 0 if no child failed,
        // else with 12. Example: two children with null payloads each complete with 0, then the
        // group completes with 0.
        if ((newIndex = sent.size()) == index) {
            if (rc == 0) {
                completeRequest(pNode, 0, null, true);
            } else {
                completeRequest(pNode, 12, null, true);
            }

        }
        
        else {
            // The group's status is recomputed from its children by completeGroups once the
            // response is done. After a failure, the unwritten children are completed with 12.
            groups.addElement(pNode);
            
            // If the iteration failed, complete the remaining children
            if (rc != 0) {
                for (; well < subRequests.length; well++) {
                    completeRequest(subRequests[well], 12, null, true);
                }
            }
        }
        // sendRequest ignores this value.
        return rc;
    }

    /**
     * Adds alerts and other system requests to the packet.
     */    
    private void addSystemItems(WbxmlWriter pWbxml, Vector sent, Vector groups) throws IOException 
    {
        // NotifyFlags alerts.
        if (alertsAllowed()) {
            // The alerts item's payload comes from SequenceTracker. A null entry in sent reserves
            // its sequence index, so the reply is routed by opcode to SequenceTracker.readUpdate.
            pWbxml.startTagCode(11);
            pWbxml.attrNamed(9, Integer.toString(sent.size()));
            pWbxml.attrNamed(0, "alerts");
            pWbxml.attrNamed(14, "0.0.1");
            pWbxml.attrNamed(15, Integer.toString(0));
            pWbxml.opaque(SequenceTracker.getSeqBytes());
            pWbxml.endTag();
            
            sent.addElement(null);
        }
        // The remaining system items are added only after content has loaded.
        if (!YGo.contentLoaded) { return;}
        
            AdService              pService;
            TreeNode            systemRequest;
            TreeNode[]          adRequests;
            
            // Each source has its own try, so one failure does not keep the later items out of the
            // packet.
            try {
                if ((systemRequest = AccountManager.getPendingRequest()) != null) {
                    sendItemDepth(systemRequest, pWbxml, sent, groups, 0);
                }
            } 
            catch (Throwable t) { }
            
            try {
                if ((systemRequest = AccountManager.buildRequest((TreeNode) null,false)) != null) {
                    sendItemDepth(systemRequest, pWbxml, sent, groups, 0);
                }
            } 
            catch (Throwable t) { }
            
            // Ads
            try {
                // fetchAds receives true on the foreground worker.
                if ((adRequests = (pService = AdService.getInstance()).fetchAds(this.workerType == 0)) != null) {
                    for (int i = 0; i < adRequests.length; i++) {
                        if (adRequests[i] != null) {
                            sendItemDepth(adRequests[i], pWbxml, sent, groups, 0);
                        }
                    }
                }
            } 
            catch (Throwable t) { }

            // Data tracking
            try {
                // The tracking report is written straight from its payload rather than through a
                // handler. Its node goes into sent, so it is completed after the response.
                if ((systemRequest = TraceLog.buildReport(false)) != null) {
                    pWbxml.startTagCode(11);
                    pWbxml.attrNamed(9, Integer.toString(sent.size()));
                    pWbxml.attrNamed(0, "data_tracking");
                    pWbxml.attrNamed(14, "0.0.2");
                    pWbxml.attrNamed(15, Integer.toString(0));
                    pWbxml.opaque((byte[]) systemRequest.payload);
                    pWbxml.endTag();
                    
                    sent.addElement(systemRequest);
                }
            } catch (Throwable t) { }

            
            try {
                if ((systemRequest = AppConfig2.getPendingRequest()) != null) {
                    sendItemDepth(systemRequest, pWbxml, sent, groups, 0);
                }
            } catch (Throwable t) { }

            // Session creation. 
            try {
                if ((systemRequest = SessionManager.createPendingRequest()) != null) {
                    sendItemDepth(systemRequest, pWbxml, sent, groups, 0);
                }
            }
            catch (Exception e) { }
    }
    
    /**
     * Writes the metadata element, loading the stored metadata on first use.
     */
    private void writeMetadata(WbxmlWriter pWbxml) throws IOException {
        // The table is loaded from "w.meta" once, on first use, and its fixed entries are filled
        // in then. The entries that can change are refreshed on every packet.
        synchronized (this.lock) {
            if (metadata == null) {
                metadata = (Hashtable) Storage.get("w.meta");
                if (metadata == null) { // failed, creating a new state
                    metadata = new Hashtable(10);
                }

                String deployId;
                if ((deployId = YGo.getDeployId()) != null) {
                    metadata.put(new Integer(19), deployId);
                }

                metadata.put(new Integer(13), DgwClient.getImei());
                metadata.put(new Integer(16), "Go");
                metadata.put(new Integer(17), (YGo.appVersion == null? "unknown" : YGo.appVersion));
                metadata.put(new Integer(21), "1.0");
            }
            
            String deviceType;
            if ((deviceType = YGo.getDeviceTypeId()) != null) {
                metadata.put(new Integer(18), deviceType);
            }
            
            // A null language is replaced by "unknown".
            metadata.put(new Integer(14), YGo.language == null ? "unknown" : YGo.language);
            metadata.put(new Integer(15), CommonUtils.getLanguageTag());

            // Session entries 9 to 11 are sent only while alertsAllowed() is true. Otherwise they
            // are removed, so values from the stored table are not sent.
            if (alertsAllowed()) {
                metadata.put(new Integer(9), 
                      CommonUtils.formatString("%1;%2;", new Object[] {DgwClient.yCookie, 
                                                              DgwClient.tCookie}));
                
                metadata.put(new Integer(10), DgwClient.crumb);
                metadata.put
                    (new Integer(11), 
                     (SessionManager.isActive()? "ygodgw" : "ygohid"));
            }
            
            else {
                metadata.remove(new Integer(9));
                metadata.remove(new Integer(10));
                metadata.remove(new Integer(11));
            }
            
            pWbxml.startTagCode(10);
            pWbxml.attrNamed(14, "1.0");
            // One tag 22 per entry, keyed by attribute 18: Integer keys are written as a code
            // pair, String keys by name. Values are cast to String, so only Strings may be stored.
            // Hashtable enumeration order is not insertion order.
            Enumeration e = metadata.keys();
            Object key;
            String value;
            while (e.hasMoreElements()) {
                key = e.nextElement();
                value = (String) metadata.get(key);
                pWbxml.startTagCode(22);
                if (key instanceof Integer) {
                    pWbxml.attrCodePair(18, ((Integer) key).intValue());
                } else if (key instanceof String) {
                    pWbxml.attrNamed(18, (String) key);
                }
                pWbxml.text(value);
                pWbxml.endTag();
            }
            pWbxml.endTag();
        }
    }
    
    /**
     * Runs an item, or the children of a group, through its handler.
     */
    private int executeItem(TreeNode pNode) {
        // Returns 0 on success or the handler's code; -2 means the sign-in was lost.
        int pos = 0;
        // Something got cancelled, abort this item
        if (pNode.isLocked()) {
            // A locked node and its children are completed as cancelled.
            completeRequest(pNode, 2, null, true);
            return 0;
        }
        
        // It's a real item? 
        if ((pNode.flags & 0x300) == 0) {
            // Simply execute it
            pos = pNode.style.runTask(pNode, pNode.mode,
                                           pNode.attributes, client);
            // -2 from runTask pauses both workers, asks for a sign-in and completes the node with
            // status 19.
            if (pos == -2) {
                pauseAll();
                // the session is gone: ask for a sign-in, as sendRequest does
                YGo.postToUi(new Runnable() {
                        public final void run() {
                            YGo.instance.requestLogin();
                        }
                    });
                completeRequest(pNode, 19, null, false);
            }
            return pos;
        }
     
        // It is a group
        TreeNode[] children = pNode.children;
        if (children != null && children.length > 0) {
            // wti starts at -1 and is incremented first, so continue skips locked children without
            // running them. The loop ends at the first non-zero result.
            int wti = -1;
            
            // Loop and try to process each item
            while (pos == 0) {
                wti++;
                if (wti >= children.length) {
                    break;
                }
                
                if (pNode.isLocked() || children[wti].isLocked()) {
                    continue;
                }
                pos = executeItem(children[wti]);
            }
            
            // If authentication failed at this level; mark the items
            // that were left unprocessed.
            if (pos == -2) {
                // Completes with 19 the child that failed and every child after it, then the
                // group. Example: with three children where the second returns -2, children 1 and
                // 2 and the group get 19.
                pauseAll();
                for (; wti < children.length; wti++) {
                    completeRequest(children[wti], 19, null, false);
                }
                completeRequest(pNode, 19, null, false);
            }
        }
        
        Vector vQue = new Vector();
        vQue.addElement(pNode);
        // Recomputes the group's status from the children's slots. A group without children is not
        // completed here.
        completeGroups(vQue);
        
        return pos;
    }

    /**
     * With cancelOthers set, every queued node is completed as cancelled but stays in the queue.
     * The current node is flagged 16 and its network request is cancelled.
     */
    private final void enqueue(TreeNode task, boolean cancelOthers) {
        synchronized (lock) {
            if (cancelOthers) {
                int i = pending.size();
                while (i-- > 0) {
                    // Clear out all other pending items
                    completeRequest((TreeNode) pending.elementAt(i), 2, null, true);
                }
                
                if (_curr != null) {
                    _curr.addFlags(16, true);
                }
                if (client != null) {
                    client.cancelLastRequest(false);
                }
            }
            if (this.workerType == 0) {
                // The foreground worker is raised to top priority while it has work; run and
                // idleWait set priority back to 2.
                setPriority(Thread.MAX_PRIORITY);
            }
            pending.addElement(task);
            // Wakes this worker if it is waiting in idleWait.
            lock.notify();
        }
    }

    /**
     * Returns true when pNode was removed from the queue or from the children of a queued group,
     * scanning from the tail. Otherwise, when doCancel is set and pNode is the current node, its
     * network request is cancelled and false is returned.
     */
    private final boolean removeFromQueue(TreeNode pNode, boolean doCancel) {
        synchronized (this.lock) {
            // Simple case, its in the pending vector - just remove it
            if (pending.removeElement(pNode)) {
                return true;
            }
            
            // Is the target a member of any of the request
            // sets in the pending vector? If so, remove it.
            int i = pending.size();
            
            while (i-- > 0) {
                if (((TreeNode) pending.elementAt(i)).removeChild(pNode)) {
                    return true;
                }
            }          
            // Is it being worked on right now? (and cancellation allowed)
            if (doCancel && pNode == _curr && client != null) {
                client.cancelLastRequest(false);
            }      
            return false;
        }
    }
    
    /**
     * Flags the current node with 16 and cancels its network request; queued nodes are left alone.
     * Used by pauseAll.
     */
    private final void cancelCurrent() {
        synchronized (this.lock) {
            if (_curr != null) {
                if (_curr != null) {
                    _curr.addFlags(16, true);
                }
                    
                if (client != null) {
                    client.cancelLastRequest(false);
                }
            }
        }    
    }
    
    /**
     * @return true if a request is running or queued.
     */
    private final boolean hasPending() {
        // True while dispatching or while the queue is non-empty.
        synchronized (lock) {
            return (_curr != null ||!  CommonUtils.isEmptyVector(pending));
        }
    }
    
    /**
     * True when the yCookie is not blank and YGo.isFicDone() is true. It gates the alerts item,
     * the cookie refresh and the session metadata entries.
     */
    private static boolean alertsAllowed() {
        if (!CommonUtils.isBlank(DgwClient.yCookie) && YGo.isFicDone()) {
            return true;
        }
        return false;
    }
    
    
    // ===================================================================================
    //     Public API to RequestWorkers for client
    // ===================================================================================
    
    public static final void submitForeground(TreeNode task) {
        
        // Make sure we have an instance to work with
        RequestWorker.startWorkers();
        
        // Null nodes and nodes whose isFixed() is true are ignored. Unless the node carries flag
        // 0x80, submitting it cancels every other foreground item, queued or running.
        if (task != null && ! task.isFixed()) {
            task.flags |= 2;
            foregroundWorker.enqueue
                (task, (task.flags & 0x80) == 0);
        }
    }

    public static final void submitBackground(TreeNode task) {
        // Make sure we have an instance to work with
        RequestWorker.startWorkers();
        
        // Background submits never cancel other work.
        if (task != null && ! task.isFixed()) {
            task.flags |= 2;
            backgroundWorker.enqueue(task, false);
        }
    }
    
    public static final boolean anyHasPending() {
        // Each worker is checked under its own lock, so the result is only a snapshot.
        if (foregroundWorker != null && foregroundWorker.hasPending()) {
            return true;
        }
        if (backgroundWorker != null && backgroundWorker.hasPending()) {
            return true;
        }
        return false;
    }

    public final static void startWorkers() {
        Class monitor;
        
        // The Class object is cached in workerClass and used as the monitor, so concurrent callers
        // create each worker only once.
        if (workerClass == null) {
            monitor = loadClass("unnamed.RequestWorker");
            workerClass = monitor;
        }
        
        else {
            monitor = workerClass;
        }
        
        synchronized (monitor) {
            if (foregroundWorker == null) {
                foregroundWorker = new RequestWorker(0, "WORKER_FOREG");
                // Creates only the missing workers, so repeated calls are cheap.
                foregroundWorker.start();
            }
            if (backgroundWorker == null) {
                backgroundWorker = new RequestWorker(1, "WORKER_BACKG");
                backgroundWorker.start();
            }
        }
    }
    
    public final static void shutdownWorkers() {
        // The flag is set first, then each lock is notified so a waiting worker sees it. join
        // waits for any dispatch in flight; if interrupted, the field stays non-null.
        stopRequested = true;
        
        if (foregroundWorker != null) {
            synchronized (foregroundWorker.lock) {
                foregroundWorker.lock.notify();
            }
        }
        
        if (backgroundWorker != null) {
            synchronized (backgroundWorker.lock) {
                backgroundWorker.lock.notify();
            }
        }

        if (foregroundWorker != null) {
            try {
                foregroundWorker.join();
                foregroundWorker = null;
            }
            // Ignored, shutting down
            catch (InterruptedException e) { }
        }

        
        if (backgroundWorker != null) {
            try {
                backgroundWorker.join();
                backgroundWorker = null;
            }
            // Ignored, shutting down
            catch (InterruptedException e) { }
        }
    }
    
    /**
     * Sets the result of a request (and optionally its children) and posts
     * the notification of its listener to the UI thread.
     */
    public final static void completeRequest(TreeNode pNode, int status, String errName, boolean deep) {

        // Null is ignored. Status 2 also sets flag 0x10. slot takes the status and label takes
        // errName.
        if (pNode == null) {
            return;
        } 
        if (status == 2) {
            pNode.flags |= 0x10;
        }
        
        pNode.slot = status;
        pNode.label = errName;
        // Children are completed first, in reverse order, so each child with a listener gets its
        // own delivery.
        if (deep && pNode.children != null) {
        	int wti = pNode.children.length;
            while (wti-- > 0) {
                completeRequest(pNode.children[wti], status, errName, true);
            }
        }
     
        // Use the request's own listener, else the handler's.
        WeakValue listener = pNode.callbackRef;
        // The node's own callbackRef is used first, else the handler field of its style.
        if (listener == null && pNode.style != null) {
            listener = ((BaseManager) pNode.style).handler;
        }
        if (listener!= null) {
            // Posted rather than called, so listeners run on the UI thread.
            YGo.postToUi(new RequestWorker.DeliveryTask(listener, pNode));
        }

    }
       
    /**
     * Walks from the end; null entries are skipped by completeRequest.
     */
    private static final void completeAll(Vector v, int code, String detail) {
    	int c = v.size();
        
        while (c-- > 0) {
            completeRequest((TreeNode) v.elementAt(c), code, detail, false);
        }
    }

    /**
     * Completes each group from the results of its children: 2 if all were
     * cancelled, 20 if any other child failed, 0 otherwise.
     */
    private static final void completeGroups(Vector nodes) {
        // Example: child slots 2, 2, 2 give status 2; slots 0, 2, 0 give 0; slots 0, 13, 2 give
        // 20. The group itself is completed without descending.
        TreeNode                          node;
        TreeNode[]                    children;
        int                                status;
        int                                cancelledCount;
        Enumeration                       e;
        
        e = nodes.elements();
        while (e.hasMoreElements()) {
            if ((children = (node = 
                        (TreeNode) e.nextElement()).children) != null && children.length > 0) {
                status = 0;
                cancelledCount = 0;
                int c = children.length;
                while (c-- > 0) {
                    if (children[c].slot == 2) { 
                        cancelledCount++;
                    } else if (children[c].slot != 0) {
                        status = 20;
                    }
                }

                if (status == 0 && cancelledCount == children.length) {
                    status = 2;
                }
                RequestWorker.completeRequest(node, status, null, false);
           }
        }
    }
    
    
    /**
     * Delivers a completed request to its listener on the UI thread.
     */
    protected final static class DeliveryTask extends UiComponent
        implements Runnable
    {
        /**
         * The node being delivered; its flag 8 marks it as already delivered.
         */
        public TreeNode                    request;
        /**
         * Weak reference to the LoadListener; if it has been collected, the delivery is dropped.
         */
        public WeakValue                            listener;
 
        public DeliveryTask(WeakValue sw, TreeNode pNode) {        
            this.listener = sw;  
            this.request = pNode;
        }

        /**
         * Only the first delivery for a node reaches the listener, since flag 8 stays set
         * afterwards.
         */
        public final void run() {
            // Already delivered.
            if ((this.request.flags & 8) == 8) { 
                return;
            }
            
            try {
                // Status 7, while content is not loaded or the token is null, shows the frame
                // built by makeFrame, or moves the splash screen to state 6 if it is busy. The
                // listener is not called.
                if ((this.request.slot == 7) && (! YGo.contentLoaded || DgwClient.token == null)) {               
                    try {                        
                        if (!SplashScreen.busy) { 
                            BaseScreen.popAllFrames(0); 
                            BaseScreen.pushPage(BaseScreen.makeFrame(
                                         "ygo-yahoo", 
                                         151, 0), -1);
                         
                        } else {
                            SplashScreen.getInstance().startState(6);
                        }
                      
                        return;
                    } 
                    catch (Exception e) {}
                } else {
                    LoadListener wkr = null;
                    if (this.listener!= null) {
                        wkr = (LoadListener) this.listener.get();
                    }
                    if (wkr == null) {
                        return;
                    }
                    // Deliver only if nothing happened in the last 500 ms, else retry later.
                    long timeTaken;
                    // Delivery waits until 500 ms have passed since the last activity. Example:
                    // activity 200 ms ago reschedules this task 301 ms later.
                    if ((timeTaken= (System.currentTimeMillis() -  
                                Scheduler.lastActivityTime)) > 500L) {
                        this.request.flags |= 8;
                        // After shutdown, the node is reported as cancelled with slot 2 and flags
                        // 0x30, whatever its real result.
                        if (RequestWorker.stopRequested) {
                            this.request.flags |= 0x30;
                            this.request.slot = 2;
                        }
                        
                        wkr.onLoaded(this.request, this.request.slot,  this.request.label);
                        return;
                    }
                    Scheduler.schedule(this, 501 - (int) timeTaken, null);
                }
            } 
            catch (Throwable e) { }
        }
        
         
        /**
         * Reposts this task to the UI queue.
         */
        public final void restoreState(Object[] data) {
            YGo.postToUi(this);
        }

        public final boolean onFocusChanged(boolean gotFocus) {
            return false;
        }

        public final void onDeleteKey() {}

        public final void paint(Graphics g) {}

    }

    public static final void pauseAll() {
        // Queued nodes stay in place until resumeAll. Only the running nodes are cancelled, and
        // items flagged 0x40 still run.
        RequestWorker.isPaused = true;

        if (foregroundWorker != null) {
            foregroundWorker.cancelCurrent();
        }

        if (backgroundWorker != null) {
            backgroundWorker.cancelCurrent();
        }
    }
    
    /**
     * Resumes all network activity after pauseAll.
     */
    public final static void resumeAll() {
        
        // Does nothing unless paused; otherwise it wakes both workers so they check their queues
        // again.
        if (RequestWorker.isPaused) {
            RequestWorker.isPaused = false;

            if (RequestWorker.foregroundWorker != null) {
                synchronized (RequestWorker.foregroundWorker.lock) { 
                    RequestWorker.foregroundWorker.lock.notify();
                }                
            }

            if (RequestWorker.backgroundWorker != null) {
                synchronized (RequestWorker.backgroundWorker.lock) { 
                    RequestWorker.backgroundWorker.lock.notify();
                }
            } 
            else {
                return;
            }
      
        }
    }
    
    public final static void cancelRequest(TreeNode pNode) {
        // Null or already locked nodes are ignored. The node is flagged 16, then removed from the
        // foreground or background queue. Only a removed node is completed as cancelled here; a
        // running one has its network request cancelled instead.
        if (pNode == null || pNode.isLocked()) {
            return;
        }
        // Flag anything that's being operated on to be cancelled.
        pNode.addFlags(16, true);
                        
        boolean alreadyCancelled = false;
        if (foregroundWorker != null) {
            alreadyCancelled = foregroundWorker.removeFromQueue
                (pNode, true);
        }

        if (!alreadyCancelled && backgroundWorker != null) {
            alreadyCancelled = backgroundWorker.removeFromQueue
                (pNode, true);
        }
        
        if (alreadyCancelled) {
            completeRequest(pNode, 2, null, true);
        }
    }
    
    /**
     * Removes a queued request and completes it as cancelled. Unlike
     * cancelRequest, a request already being worked on is not interrupted.
     * @param pNode  
     */
    public static void removeRequest(TreeNode pNode) {
        // Flags 16 are set only when the node was found in a queue. Passing doCancel false lets a
        // running request finish.
        if (pNode == null || pNode.isLocked()) {
            return;
        }
        
        boolean hasFound = false;
        
        if (foregroundWorker != null) {
            hasFound = foregroundWorker.removeFromQueue(pNode, false);
        }
        
        if (!hasFound && backgroundWorker != null) {
            hasFound = backgroundWorker.removeFromQueue(pNode, false);
        }
        
        if (hasFound) {
            pNode.addFlags(16, true);
            completeRequest(pNode, 2, null, true);
        }
    }

    /**
     * Describes the state of both workers, one line per element.
     */
    public final static Vector dumpState() {
        // Reads both workers' fields without their locks, so the lines are only a snapshot. Errors
        // are swallowed and the lines gathered so far are returned. A live, idle worker adds no
        // "p" line.
        Vector v;
        v = new Vector();
        
        try {
            
            TreeNode fgC = null, bgC = null;
            Vector fgQ = null, bgQ = null;
            
            if (foregroundWorker != null) {
                fgC = foregroundWorker._curr;
                fgQ = foregroundWorker.pending;
            }
            
            if (backgroundWorker != null) {
                bgC = backgroundWorker._curr;
                bgQ = backgroundWorker.pending;
            }
            
            v.addElement(new StringBuffer().append("w: ").append(HttpWorker.poolStatus()).toString());
            v.addElement
                (new StringBuffer().append("b: ").append((RequestWorker.isPaused ? "yep" : "no")).toString());
            
            if (RequestWorker.foregroundWorker == null) {
                v.addElement("p (foreground): NULL");
            } else if (! RequestWorker.foregroundWorker.isAlive()) {
                v.addElement("p (foreground): DEAD");
            } else if (fgC != null) {
                v.addElement(new StringBuffer().
                        append("p (foreground): ").
                        append(fgC).toString());
            }
            
            if (RequestWorker.backgroundWorker == null) {
                v.addElement("p (background): NULL");
            } else if (! RequestWorker.backgroundWorker.isAlive()) {
                v.addElement("p (background): DEAD");
            } else if (bgC != null) {
                v.addElement(new StringBuffer().
                        append("p (background): ").
                        append(bgC).toString());
            }
            
            v.addElement
                (new StringBuffer().append("q: ").append(fgQ == null ? 0 : fgQ.size()).append(" ").
                        append((bgQ == null ? 0 : bgQ.size())).toString());
            
            if (!CommonUtils.isEmptyVector(fgQ)) {
                for (int i = 0; i < fgQ.size(); i++) {
                    v.addElement(" (foreground): " + fgQ.elementAt(i));
                }
            }
            
            if (!CommonUtils.isEmptyVector(bgQ)) {
                for (int i = 0; i < bgQ.size(); i++) {
                    v.addElement(" (background): " + bgQ.elementAt(i));
                }
            }
            
        }
        catch (Exception e) {}
        return v;
    } 
    
    
    /**
     * Cached result of loadClass, used as the monitor in startWorkers.
     */
    public static Class workerClass;
    
    /**
     * Converts ClassNotFoundException to NoClassDefFoundError, an Error that catch blocks for
     * Exception do not catch.
     */
    private static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } 
        catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
