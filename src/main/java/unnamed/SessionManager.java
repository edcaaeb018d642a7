/*
 * Manages the signed-in session and the gateway requests tied to it: sign-in and sign-out, device
 * association, session info, phone number verification, sharing, widget list fetches, voice
 * recognition and a queue of accepted voice transactions. Callers hand a TreeNode task to post,
 * postDirect, enqueue or RequestWorker with a mode number; execute runs modes 2, 4, 7 to 11 and
 * 101, while buildPayload and parseBody build and read the bodies of modes 12 to 16, 101 and 111.
 * Outcomes return through failTask as a numeric status, 0 meaning success. Flags and promo ids
 * persist through Storage, the voice result cache is guarded by cacheLock and the share queue by
 * pendingLock.
 */
package unnamed;

import com.yahoo.go.app.YGo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * One instance is reached through getInstance, but nearly all state lives in static fields, so it
 * outlasts any single instance.
 */
public final class SessionManager extends BaseManager
        implements LoadListener {
    /**
     * Screen passed to the last counted recordSource call; a repeat call for the same screen is
     * ignored.
     */
    private static BaseScreen lastSource;

    /**
     * True from the moment a login starts provisioning until associateWithRetry ends; isActive
     * treats it like enabled, so code running during sign-in already sees an active session.
     * completeLogin sets it and does not clear it.
     */
    private static boolean signingIn = false;
    /**
     * Set by a successful retryAssociation and cleared at the start of each associateWithRetry;
     * while set, associateDevice posts nothing.
     */
    private static boolean associated = false;
    /**
     * Last parsed voice result, laid out as {transcribe guid, phrases, sub entries, transcribed
     * text}, or null; readers go through getCachedPromo, which applies the two minute and screen
     * checks.
     */
    public static Object[] cachedPromo;
    /**
     * Time in milliseconds when cachedPromo was stored; both the promo cache and amplitudeError
     * expire 120000 ms after it.
     */
    public static long cachedPromoTime;
    /**
     * Session id read from tag 26903 of a voice response and echoed in the next voice request.
     */
    public static String voiceSessionId;
    /**
     * Screen key that was current when cachedPromo was stored.
     */
    private static String cachedSource;
    /**
     * Search type sent with the last voice request; a cached result stays valid only while
     * getSearchType still returns the same value.
     */
    private static String cachedSearchType;
    /**
     * Holds the instance through WeakValue; getInstance treats a null from get as no instance.
     */
    private static WeakValue instanceRef;
    /**
     * Mirrors setting 16; restored in the static block and rewritten by setMsisdnAssocHidden.
     */
    public static boolean msisdnAssocHidden = false;
    /**
     * Mirrors the "YM_recentAct" record, restored by loadRecentActivity.
     */
    public static boolean recentActivity = false;
    /**
     * Mirrors setting 15; a stored true survives restarts, false is stored as an absent setting.
     */
    private static boolean enabled = false;
    /**
     * Promo ids use -1 as unset; they are kept in settings 23 and 24 and reset to 0 and the start
     * count once a verified number is reported.
     */
    public static int promoVersion = -1;
    public static int promoEpoch = -1;
    /**
     * Storage key for the comma separated promo widget ids that applySessionInfo saves and
     * buildFrontRequest sends.
     */
    public static String promoWidgetsKey = "y.go.promow";
    /**
     * Storage key for {guid, Boolean} written by readWidget: TRUE asks to open that widget on the
     * next start, FALSE to focus it.
     */
    public static String promoStartIdKey = "y.go.promostartid";

    static {
        try {
            // Settings are cast to the expected wrapper type; a wrong type or any storage failure
            // throws into the empty catch, leaving the defaults declared above.
            Boolean b = (Boolean) Storage.getSetting(15);
            if (b != null) {
                enabled = b.booleanValue();
            }
            Boolean b2 = (Boolean) Storage.getSetting(16);
            if (b2 != null) {
                msisdnAssocHidden = b2.booleanValue();
            }
            Boolean b3 = (Boolean) Storage.getSetting(18);
            if (b3 != null) {
                b3.booleanValue();
            }
            Integer i = (Integer) Storage.getSetting(23);
            if (i != null) {
                promoVersion = i.intValue();
            }
            Integer i2 = (Integer) Storage.getSetting(24);
            if (i2 != null) {
                promoEpoch = i2.intValue();
            }
            /*
             * Persist the defaults when either promo id is missing
             */
            if (promoVersion == -1 || promoEpoch == -1) {
                // Both ids are set to -1 together and stored so a half-written pair is replaced as
                // a unit; for example version 3 with no stored epoch becomes -1 and -1 in memory
                // and in settings 23 and 24.
                promoVersion = promoEpoch = -1;
                persistPromoIds();
            }

        } catch (Exception e) {
        }

        // The locks are created outside the try so they exist even when reading settings fails;
        // their declarations below carry no initializers, so these assignments are not
        // overwritten.
        pendingLock = new Object();
        cacheLock = new Object();
    }

    /**
     * Fixed ten-slot buffer of String[]{discovery id, item} filled by queueItem; pendingCount
     * counts the filled slots from index 0.
     */
    private static Object[] pendingShares;
    /**
     * Transactions moved out of the pending buffer by buildQueuedRequest; they are kept, and sent
     * again with newer ones, until a mode 111 response reaches clearQueue.
     */
    private static Object[] sentShares;
    private static int pendingCount;
    private static Object pendingLock;
    private static Object cacheLock;
    /**
     * Voice capture problem from the last response: 0 none, 1 SpokeTooSoon, 2 AmplitudeTooLow, 3
     * AmplitudeTooHigh.
     */
    private static int amplitudeError;

    private SessionManager() {
        super("yahoo", "1.0.0");
    }

    /**
     * Returns the current instance if the weak holder still yields one; a new instance and holder
     * are created only when create is true, otherwise null can come back.
     */
    public static SessionManager getInstance(final boolean create) {
        SessionManager instance = null;
        if (instanceRef != null) {
            instance = (SessionManager) instanceRef.get();
        }
        if (create && (instance == null)) {
            instance = new SessionManager();
            instanceRef = new WeakValue(instance);
        }
        return instance;
    }

    /**
     * True when the session is enabled or a sign-in is in progress; false only when both flags are
     * off.
     */
    public static boolean isActive() {
        if (!enabled && !signingIn) {
            return false;
        }
        return true;
    }

    /**
     * Persists true as setting 15 and removes the setting for false, so the static block falls
     * back to the false default on the next start.
     */
    public static void setEnabled(final boolean en) {
        enabled = en;
        if (en) {
            Storage.setSetting(15, Boolean.TRUE);
        } else {
            Storage.removeSetting(15);
        }
    }

    public static boolean isMsisdnAssocHidden() {
        return msisdnAssocHidden;
    }

    /**
     * Updates the field and persists it the same way as setEnabled: true stored as setting 16,
     * false removed.
     */
    private static void setMsisdnAssocHidden(final boolean hide) {
        msisdnAssocHidden = hide;
        if (hide) {
            Storage.setSetting(16, Boolean.TRUE);
        } else {
            Storage.removeSetting(16);
        }
    }

    /**
     * Only persists setting 18; no field tracks it, and the static block reads the setting without
     * keeping the value.
     */
    private static void setVerifiedMsisdn(final boolean verified) {
        if (verified) {
            Storage.setSetting(18, Boolean.TRUE);
        } else {
            Storage.removeSetting(18);
        }
    }

    /**
     * Stores the flag under "YM_recentAct" only when true; clearing removes the record, which
     * loadRecentActivity then leaves as the current field value.
     */
    private static void setRecentActivity(final boolean active) {
        recentActivity = active;
        if (active) {
            Boolean b = new Boolean(recentActivity);
            Storage.put("YM_recentAct", b, 0);
        } else {
            Storage.remove("YM_recentAct");
        }
    }

    /**
     * Writes both promo ids, including -1 values, to settings 23 and 24.
     */
    public static void persistPromoIds() {
        Integer i = new Integer(promoVersion);
        Storage.setSetting(23, i);
        i = new Integer(promoEpoch);
        Storage.setSetting(24, i);
    }

    /**
     * Posts a mode 2 sign-in only when a task exists and username and password are non-blank after
     * trimming; the untrimmed strings are what get sent. cpwd joins the array only when non-blank,
     * and execute tells the two forms apart by array length. Without a task nothing is reported at
     * all.
     */
    public final void signIn(final TreeNode task,
                             final String username,
                             final String pwd,
                             final String cpwd) {
        if (task != null
                && username != null
                && username.trim().length() > 0
                && pwd != null
                && pwd.trim().length() > 0) {
            if (cpwd != null && cpwd.trim().length() > 0) {
                post(this, task, 2, new String[] {
                        username, pwd, cpwd
                });
            } else {
                post(this, task, 2, new String[] {
                        username,
                        pwd
                });
            }
        } else {
            /*
             * Missing username or password
             */
            if (task != null) {
                failTask(task, 12, null);
            }
        }
    }

    /**
     * Mode 4 goes straight to releaseSession through execute.
     */
    public final void signOut(final TreeNode task) {
        postDirect(this, task, 4, null);
    }

    /**
     * Sends a link to phone numbers (mode 8, the share provider): type "app",
     * "news", "onesearch" or "weather"; targets String[]{target, label};
     * invitees String[]{"msisdn", null, number}.
     */
    public final void share(final TreeNode task, final String type,
                            final Vector targets, final Vector invitees) {
        // Slots 3 and 4 are reserved as null because performShare writes the returned priority and
        // invitees into them; a shorter array would fail with an index error there.
        postDirect(this, task, 8, new Object[] {type, targets, invitees, null, null});
    }

    /**
     * Dispatches direct modes to their handlers; each handler reports its own status through
     * failTask, and unknown modes fall through without reporting.
     */
    public final void execute(final TreeNode task,
                              final DgwClient c,
                              final WbxmlWriter writer,
                              final PayloadReader present,
                              final int mode,
                              final Object[] params)
            throws Exception {
        switch (mode) {
            case 2:
                if (params == null) {
                    failTask(task, 12, null);
                    break;
                }
                // Two values are username and password, three add cpwd; any other length is
                // rejected with status 12, the code used for missing credentials.
                if (params.length == 2) {
                    associateWithRetry(task, params[0].toString(),
                            params[1].toString(), null, c);
                    break;
                }
                if (params.length == 3) {
                    associateWithRetry(task, params[0].toString(),
                            params[1].toString(), params[2].toString(), c);
                    break;
                }
                failTask(task, 12, null);
                break;

            case 4:
                releaseSession(task);
                break;
            case 7:
                // Mode 7 fetches session info using YGo.provGo as the provider value.
                applySessionInfo(task, YGo.provGo, c);
                break;
            case 8:
                performShare(task, writer, present, params, c);
                break;

            case 9:
                if ((params == null) || (params.length <= 0)) {
                    // Without parameters association runs with merge true and no ygohid value.
                    retryAssociation(task, YGo.provGo, true, null, true, c);
                    break;
                }
                // params[0] must be a Boolean, as associateDevice supplies; only slots 0 and 1 are
                // read here, so a third value is ignored.
                Boolean merge = (Boolean) params[0];
                String hid = (params.length > 1 && params[1] != null)
                        ? params[1].toString() : null;

                retryAssociation(task, YGo.provGo, merge.booleanValue(), hid,
                        true, c);
                break;
            case 10:
                if ((params == null) || (params.length <= 0)) {
                    /*
                     * The msisdn is mandatory
                     */
                    failTask(task, 12, null);
                    break;
                }
                // params[0] is cast straight to String; a null number reaches checkMsisdn
                // unchanged.
                checkMsisdn(task, (String) params[0], c);
                break;
            case 11:
                checkVerifiedMsisdn(task, c);
                break;
            case 101:
                // Mode 101 starts a voice request through scheduleLoad.
                scheduleLoad(task);
                break;
            default:
                break;
        }
    }

    /**
     * Logs in (unless YGo handles login), provisions, starts push and enables the network,
     * retrying on failure under one condition below. The outcome is reported once, in the finally
     * block: 0 when signed in, 15 for a parse error at position 1008, 1 otherwise.
     */
    private void associateWithRetry(final TreeNode task,
                                    final String uid,
                                    final String pwd,
                                    final String cpwd,
                                    final DgwClient connection) {
        int count = 0;
        int result = -1;

        try {
            // dgwMode stays on for the whole attempt and is switched off after the finally block.
            DgwClient.dgwMode = true;
            associated = false;
            boolean retry;
            do {
                retry = false;
                count++;
                try {
                    // With YGo enabled the login step is skipped but provisioning still runs.
                    if (!DgwClient.isYGoEnabled()) {
                        connection.login(uid,
                                pwd,
                                AppConfig.SupportHTTPS);
                    }
                    // signingIn is set before provisioning so that isActive is already true while
                    // provision runs.
                    signingIn = true;
                    connection.provision(0);
                    /*
                     * Start UDP push when enabled
                     */
                    if (YGo.instance.pushEnabled) {
                        UdpTransport.startUdp();
                    }
                    YGo.setNetworkEnabled(true, false);

                } catch (Exception ex) {
                    // Only position 1008 yields a specific result; other parse positions leave
                    // result at -1 and end in the generic 1.
                    if (ex instanceof SourceParseException) {
                        int i = ((SourceParseException) ex).position;
                        if (i == 1008) {
                            result = 15;
                            retry = false;
                        }
                    } else if (count < 15 && cpwd != null && cpwd.equals(uid)) {
                        /*
                         * Retry up to 15 times, 7.5 seconds apart
                         */
                        retry = true;
                        try {
                            // count is raised before each attempt and checked against 15 after a
                            // failure, so at most 15 attempts and 14 waits of 7.5 s run, about 105
                            // s in total. Retries happen only when cpwd is non-null and equal to
                            // uid.
                            Thread.sleep(7500);
                        } catch (Exception exce) {
                        }
                    }

                    /*
                     * If we fail to log in, logout.
                     */
                    if (!retry) {
                        // Once no retry follows, the network is disabled and the token cleared;
                        // any Throwable from clearing is swallowed so the report still runs.
                        YGo.setNetworkEnabled(false, false);
                        try {
                            DgwClient.clearToken();
                        } catch (Throwable t) {
                        }
                    }
                }
            } while (retry);
            // Success needs YGo.isSignedIn and no earlier specific code; for example a 1008 parse
            // error keeps 15 even if a later check would pass.
            if (YGo.isSignedIn() && result == -1) {
                result = 0;
            } else {
                if (result == -1) {
                    /*
                     * No specific error so far, set a standard error.
                     */
                    result = 1;
                }
            }
        } catch (Exception ex) {
            if (result == -1) {
                result = 1;
            }
        } finally {
            // restoreToken runs on success and failure alike, before the status is reported.
            DgwClient.restoreToken();
            failTask(task, result, null);
        }
        // These resets run after the finally block, so they happen only when nothing escapes it.
        DgwClient.dgwMode = false;
        signingIn = false;
    }

    /**
     * Signs out only when YGo reports a signed-in state, but reports 0 either way; an exception
     * anywhere in the sign-out reports 1 instead.
     */
    private void releaseSession(final TreeNode task) {
        try {
            if (YGo.isSignedIn()) {
                DgwClient.clearToken();
                // signed out for good: no later restoreToken or start brings the token back
                DgwClient.savedToken = null;
                // Removing setting 3 makes loadRecentActivity return true until it is written
                // again.
                Storage.removeSetting(3);
                // the next account must not see this one's mail, nor its unsent draft
                MailStore.getInstance().setReady(true);
                Storage.remove("compma");
                // the next sign-in refreshes the widgets (mail folders and all) as a first start does
                Storage.remove("wm.ini.data");
                try {
                    // A failure to stop UDP push is ignored so the network still gets disabled.
                    UdpTransport.stopUdp();
                } catch (IOException e) {
                }
                YGo.setNetworkEnabled(false, false);
            }
            failTask(task, 0, null);
        } catch (Exception ex) {
            failTask(task, 1, null);
        }
    }

    /**
     * Ends the session without a task: clears the token, stops push and the network when signed
     * in, stops YGo's async work, then returns YGo's clearState result. Any Throwable in the first
     * part is ignored; an exception from clearState returns false.
     */
    public static boolean endSessionAndCheck() {
        try {
            if (YGo.isSignedIn()) {
                DgwClient.clearToken();
                try {
                    UdpTransport.stopUdp();
                } catch (IOException ioe) {
                }
                YGo.setNetworkEnabled(false, false);
            }
            YGo.stopWtAsync(true);

        } catch (Throwable t) {
        }
        try {
            return YGo.instance.clearState();
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Calls fetchAssociation up to three times. Status 301 has already switched the host there, so
     * this waits 1 s and tries again; 200 gives 0, and any other status or a third 301 gives 3.
     * For example 301, 301, 200 yields 0 after about 2 s, while 301 three times yields 3.
     */
    private int retryAssociation(final TreeNode task,
                                 final String brand,
                                 final boolean merge,
                                 final String returnAfterLogin,
                                 final boolean updateTask,
                                 final DgwClient connection) {
        int count = 0;
        int result = 3;

        while (count < 3) {
            int status = fetchAssociation(brand, merge, returnAfterLogin,
                    connection);

            if (status == 301) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ie) {
                }
                count++;
            } else {
                if (status == 200) {
                    result = 0;
                }
                break;
            }
        }
        // associated is set only on success, letting associateDevice skip later requests.
        if (result == 0) {
            associated = true;
        }

        // The shown callers pass true; with false the caller reports the returned code itself.
        if (updateTask) {
            failTask(task, result, null);
        }
        return result;
    }

    /**
     * Requests the association page and returns its status. The body is a status line followed by
     * key=value lines, read until the first line without '='. Network or parse failures map to
     * 500; on 200 the returned credentials are applied, on 301 the host changes.
     */
    private int fetchAssociation(final String brand,
                                 final boolean merge,
                                 final String returnAfterLogin,
                                 final DgwClient connection) {
        InputStream is = null;
        int httpStatus;
        Hashtable responseData = null;
        StringBuffer buffer;

        // lastUrl is set to appName before the stream opens, as the other gateway requests here
        // also do.
        connection.lastUrl = appName;

        buffer = new StringBuffer("http://");
        buffer.append(DgwClient.getHost());
        // The query carries the device IMEI, app name and version ("unknown" when unset), merge
        // flag, and optionally language, provider and ygohid.
        buffer.append("/dgw/fr/assocygo?imei=");
        buffer.append(DgwClient.getImei());
        buffer.append("&app=");
        buffer.append(DgwClient.urlEncode("Go"));
        buffer.append("&appver=");
        buffer.append(DgwClient.urlEncode((YGo.appVersion == null) ?
                "unknown" : YGo.appVersion));

        buffer.append("&merge=");
        if (merge) {
            buffer.append("true");
        } else {
            buffer.append("false");
        }
        if (YGo.language != null) {
            buffer.append("&intl=").append(YGo.language);
        }

        if (brand != null && brand.length() > 0) {
            buffer.append("&prov=").append(brand);
        }
        if (returnAfterLogin != null) {
            buffer.append("&").append("ygohid").append("=");
            buffer.append(returnAfterLogin);
        }

        try {
            is = connection.openStream(buffer.toString(), null);
            String status = CommonUtils.readLine(is);
            if (status != null) {
                // A non-numeric status line throws NumberFormatException, caught below as 500.
                httpStatus = Integer.parseInt(status);
                responseData = new Hashtable();
                for (;;) {
                    String pair = CommonUtils.readLine(is);
                    int epos;

                    // Keys end at the first '=', so a value may itself contain '='; for example
                    // "crumb=a=b" stores "a=b" under "crumb".
                    if (pair == null || ((epos = pair.indexOf('=')) < 0)) {
                        break;
                    }
                    responseData.put(pair.substring(0, epos),
                            pair.substring(epos + 1, pair.length()));
                }
            } else {
                /*
                 * If we have no status, return a status code indicating server
                 * error.
                 */
                httpStatus = 500;
            }
        } catch (Exception ex) {
            httpStatus = 500;
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception ex) {
            }
        }

        // responseData stays null when the status line was missing or reading failed, so no
        // credentials or host change are applied then.
        if (responseData != null) {
            // Credentials are applied only when no session is active. Y and T are prefixed as
            // cookie pairs, so a Y value "abc" becomes "Y=abc"; absent values stay null.
            if (httpStatus == 200 && !isActive()) {
                String y = (String) responseData.get("Y");
                String t = (String) responseData.get("T");
                String token = (String) responseData.get("token");
                String crumb = (String) responseData.get("crumb");

                y = y != null ? "Y=" + y : null;
                t = t != null ? "T=" + t : null;
                DgwClient.applyCredentials(token, y, t, crumb);
            } else if (httpStatus == 301) {
                String host = (String) responseData.get("new_host");
                DgwClient.setHost(host);
            }
        }
        return httpStatus;
    }

    /**
     * Fetches session info and copies it into session state: the login id, the association-hidden,
     * recent activity and verified flags, and promo widget ids. Reports 0 on success and 3 when
     * the info could not be parsed; I/O and parse exceptions propagate to the caller.
     */
    private void applySessionInfo(final TreeNode task,
                                  final String brand,
                                  final DgwClient connection)
            throws SourceParseException, IOException {
        Hashtable ht = requestSessionInfo(brand, connection);

        if (ht != null) {
            String yid;
            yid = (String) ht.get("yid");
            if (yid != null) {
                DgwClient.login = yid;
            } else {
                // A response without "yid" turns the session off, though the old login value is
                // kept.
                setEnabled(false);
            }
            String msisdnHidden;
            msisdnHidden = (String) ht.get("msisdn_assoc_hidden");
            // Flags count as set when the value starts with "1", so "1" and "10" are true while
            // "0" or an absent key are false.
            if ((msisdnHidden != null) && msisdnHidden.startsWith("1")) {
                msisdnAssocHidden = true;
            } else {
                msisdnAssocHidden = false;
            }
            String ra;
            ra = (String) ht.get("recent_activity");
            if ((ra != null) && ra.startsWith("1")) {
                recentActivity = true;
            } else {
                recentActivity = false;
            }
            String isVerifiedMsisdn;
            isVerifiedMsisdn = (String) ht.get("verified_msisdn");
            if ((isVerifiedMsisdn != null)
                    && isVerifiedMsisdn.startsWith("1")) {
                setVerifiedMsisdn(true);
            } else {
                setVerifiedMsisdn(false);
            }
            /*
             * Predefined personalized widgets
             */
            String promos;
            promos = (String) ht.get("promo_widgets");
            if (promos != null) {
                // The raw comma separated list is kept under promoWidgetsKey and sent by
                // buildFrontRequest.
                Storage.put(promoWidgetsKey, promos, 2);
            }
            if (DgwClient.login != null) {
                Storage.put("YM_keyid", DgwClient.login, 0);
            }
            // The fields were assigned directly above; these calls persist the same values to
            // storage.
            setMsisdnAssocHidden(msisdnAssocHidden);
            setRecentActivity(recentActivity);
            failTask(task, 0, null);
        } else {
            DebugLog.addEntry(106,
                    "getSessionInfo retunred null");
            failTask(task, 3, null);
        }
    }

    /**
     * Prefers the in-memory login after DgwClient.initialize and falls back to the stored
     * "YM_keyid" when the login is null or empty.
     */
    public static String getKeyId() {
        DgwClient.initialize();
        if (DgwClient.login != null
                && DgwClient.login.length() > 0) {

            return DgwClient.login;
        } else {
            return (String) Storage.get("YM_keyid");
        }
    }

    /**
     * Clears the stored password and key id and resets both persisted flags to false.
     */
    public static void resetSession() {
        DgwClient.clearPassword();
        clearKeyId();
        setMsisdnAssocHidden(false);
        setRecentActivity(false);
    }

    public static void clearKeyId() {
        Storage.remove("YM_keyid");
    }

    /**
     * Stricter than fetchAssociation: the first line must be exactly "200", and any later line
     * without '=' discards the whole table. Reading stops at end of stream. I/O errors propagate
     * after the stream is closed.
     */
    private Hashtable requestSessionInfo(final String brand,
                                         final DgwClient c)
            throws SourceParseException, IOException {
        InputStream is = null;
        Hashtable ht;
        String response;
        int epos;
        StringBuffer buffer;

        c.lastUrl = appName;

        buffer = new StringBuffer("http://");
        buffer.append(DgwClient.getHost());
        buffer.append("/dgw/fr/getsessioninfo?imei=");
        buffer.append(DgwClient.getImei());
        // apiver=1.1 is sent here and not on the other gateway requests.
        buffer.append("&apiver=1.1");
        buffer.append("&prov=").append(brand);

        buffer.append("&app=");
        buffer.append(DgwClient.urlEncode("Go"));
        buffer.append("&appver=");
        buffer.append(DgwClient.urlEncode((YGo.appVersion == null) ?
                "unknown" : YGo.appVersion));

        try {
            is = c.openStream(buffer.toString(), null);
            response = CommonUtils.readLine(is);
            if (response != null && response.equals("200")) {
                ht = new Hashtable();
                for (;;) {
                    String pair = CommonUtils.readLine(is);

                    if (pair == null) {
                        break;
                    } else if ((epos = pair.indexOf('=')) < 0) {
                        ht = null;
                        break;
                    } else {
                        ht.put(pair.substring(0, epos),
                                pair.substring(epos + 1,
                                        pair.length()));
                    }
                }
            } else {
                DebugLog.addEntry(106,
                        "wrong get session info response: " + response);
                ht = null;
            }
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception ex) {
            }
        }
        return ht;
    }

    /**
     * params: 0 type, 1 targets, 2 invitees, 3 priority (out), 4 returned
     * invitees (out).
     */
    private void performShare(final TreeNode task,
                              final WbxmlWriter writer,
                              final PayloadReader present,
                              final Object[] params,
                              final DgwClient c)
            throws Exception {
        // Builds the share request, fetches the reply and reads a priority into params[3] and
        // returned invitees into params[4]. An IOException marks failure with priority 3;
        // afterwards a still-missing priority becomes 0, and 0 or 1 is reported.
        boolean success = true;
        String type;

        InputStream is = null;
        // appName is switched to "share" while building and fetching and restored in the finally
        // block, so later requests keep the old name even after a failure.
        String previousName = appName;

        try {
            appName = "share";
            ByteArrayOutputStream baos = buildDefaultRequest(writer);

            // writeHeader opens tag 12800 with event 2566 and leaves it open for the elements that
            // follow.
            writeHeader(2566, writer);
            writer.textElement(12811, YGo.language);
            /*
             * Open invitation
             */
            writer.startTagCode(12808);
            type = (String) params[0];
            // Type codes are fixed per type; an unknown type is sent with code 0.
            int code = 0;
            if (type.equals("app")) {
                code = 2567;
            } else if (type.equals("news")) {
                code = 2569;
            } else if (type.equals("onesearch")) {
                code = 2568;
            } else if (type.equals("weather")) {
                code = 2573;
            }
            writer.attrCodePair(2566, code);
            /*
             * targets
             */
            Vector targets = (Vector) params[1];
            if (targets != null) {
                for (final Enumeration e = targets.elements();
                        e.hasMoreElements(); ) {
                    // Each target is a String[] with the target in slot 0 and an optional label
                    // text in slot 1.
                    String target[] = (String[]) e.nextElement();
                    writer.startTagCode(12809);
                    writer.attrNamed(2567, target[0]);
                    if (target[1] != null) {
                        writer.text(target[1]);
                    }
                    writer.endTag();
                }
            }
            writer.endTag();
            /*
             * invitees
             */
            Vector inviteesList = (Vector) params[2];
            if (inviteesList != null) {
                for (final Enumeration e = inviteesList.elements();
                        e.hasMoreElements(); ) {
                    String[] invitee = (String[]) e.nextElement();
                    writer.startTagCode(12810);
                    // Only invitees typed "msisdn" get the attribute pair; the number in slot 2 is
                    // the element text and slot 1 is not written.
                    if (invitee[0] != null
                            && invitee[0].equals("msisdn")) {
                        writer.attrCodePair(2560, 2570);
                    }
                    if (invitee[2] != null) {
                        writer.text(invitee[2]);
                    }
                    writer.endTag();
                }
            }
            writer.endTag();
            writer.endTag();
            writer.flushOutput();

            is = fetch(c, baos);
            present.setInput(is, "UTF-8");
            boolean done = false;

            // Reads until event 1, the end of the document; only start tags 6 and 12810 are acted
            // on.
            while (!done) {
                int t = present.next();

                if (t == 1) {
                    done = true;
                } else if (t == 2) {
                    int name = present.getTagCode();
                    switch (name) {
                        case 6:
                            params[3] = readPriority(present);
                            break;
                        case 12810: {
                            String[] value = readShareEntry(present);
                            if (params[4] == null) {
                                params[4] = new Vector();
                            }
                            ((Vector) params[4]).
                                addElement(value);
                            // When an invitee arrives before any priority tag, priority defaults
                            // to 1.
                            if (params[3] == null) {
                                /*
                                 * Default priority
                                 */
                                params[3] = new Integer(1);
                            }
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        } catch (IOException ioe) {
            // Only IOException is handled; other exceptions still restore appName and close the
            // stream, then propagate without reporting.
            success = false;
            params[3] = new Integer(3);
        } finally {
            this.appName = previousName;
            if (is != null) {
                is.close();
            }
        }
        // With no priority tag and no invitees, for example an empty reply, the priority ends up
        // 0.
        if (params[3] == null) {
            params[3] = new Integer(0);
        }

        if (success) {
            failTask(task, 0, null);
        } else {
            failTask(task, 1, null);
        }
    }

    /**
     * Slot 1 comes from attribute 2560, replaced by attribute 2561 when that is present; slot 2 is
     * the element text, left null when reading it fails. Slot 0 is not set here.
     */
    private static String[] readShareEntry(final PayloadReader present) {
        String[] result = new String[3];
        String tmp = present.getAttribute(2560);
        if (tmp != null) {
            result[1] = tmp;
        }
        tmp = present.getAttribute(2561);
        if (tmp != null) {
            result[1] = tmp;
        }
        try {
            tmp = present.readText();
            if (tmp != null) {
                result[2] = tmp;
            }
        } catch (IOException ioe) {
        }
        return result;
    }

    private static Integer readPriority(final PayloadReader present) {
        int i;

        // Reads attribute 11 of the current tag; performShare stores the normalized value in
        // params[3].
        i = present.getIntAttribute(11);

        /*
         * Normalize: 1 and 3 become 3, 2 becomes 4, anything else is kept.
         */
        switch (i) {
            case 1:
            case 3:
                i = 3;
                break;
            case 2:
                i = 4;
                break;
            default:
                break;
        }
        return new Integer(i);
    }

    /**
     * Posts a mode 9 association only while no association has succeeded; merge is wrapped as a
     * Boolean and hid is passed unchanged.
     */
    public final void associateDevice(final TreeNode task,
                                      final boolean merge,
                                      final Object hid,
                                      final boolean notify) {
        if (!associated) {
            post(this, task, 9, new Object[] {
                    new Boolean(merge),
                    hid,
                    notify ? Boolean.TRUE : null
            });
        }
    }

    /**
     * True only when "YM_si_progress" holds Boolean true; an absent record reads as false.
     */
    public static boolean isSiProgress() {
        boolean result = false;
        Boolean value;
        value = (Boolean) Storage.get("YM_si_progress");
        if ((value != null) && value.booleanValue()) {
            result = true;
        }
        return result;
    }

    /**
     * Restores recentActivity from storage when a record exists, and returns true when setting 3
     * is absent, which releaseSession causes.
     */
    public static boolean loadRecentActivity() {
        boolean result = false;
        Boolean b = (Boolean) Storage.get("YM_recentAct");
        if (b != null) {
            recentActivity = b.booleanValue();
        }
        if (Storage.getSetting(3) == null) {
            result = true;
        }
        return result;
    }

    /**
     * Stores TRUE while in progress and removes the record otherwise, matching isSiProgress.
     */
    public static void setSiProgress(final boolean progress) {
        if (progress) {
            Storage.put("YM_si_progress", Boolean.TRUE, 0);
        } else {
            Storage.remove("YM_si_progress");
        }
    }

    public static boolean isMsisdnHidden() {
        return msisdnAssocHidden;
    }

    /**
     * Counts screen visits in the "lrs" record {visits, Long, Integer 4, source}. An active
     * session removes the record instead, and a fresh verification or the same screen as last time
     * does nothing. A new record starts at 4 visits and each later distinct screen adds one, so
     * the second counted screen gives 5.
     */
    public static void recordSource(final String source,
                                    final BaseScreen s) {
        if (isActive()) {
            Storage.remove("lrs");
            return;
        }

        if (isVerificationFresh()) {
            return;
        }
        if (s == lastSource) {
            return;
        }
        lastSource = s;
        Object[] lrs = (Object[]) Storage.get("lrs");

        if (lrs == null) {
            lrs = new Object[4];
            lrs[0] = new Integer(4);
            lrs[1] = new Long(0);
            lrs[2] = new Integer(4);
            lrs[3] = source;
            Storage.put("lrs", lrs, 0);

            return;
        } else if (lrs.length < 4) {
            /*
             * Older record without the source slot, expand it
             */
            Object[] newLrs = new Object[4];

            newLrs[0] = lrs[0];
            newLrs[1] = lrs[1];
            newLrs[2] = lrs[2];

            lrs = newLrs;
        }
        int visits = ((Integer) lrs[0]).
            intValue();
        visits++;
        lrs[0] = new Integer(visits);
        lrs[3] = source;
        Storage.put("lrs", lrs, 0);
    }

    /**
     * Runs mode 10 through the queue: initialized, one task added, then drained, which routes it
     * to checkMsisdn.
     */
    public final void verifyMsisdn(final TreeNode task,
                                   final String msisdn) {
        initQueue();
        enqueue(task,
                this,
                10,
                new Object[] {
                        msisdn
                });
        dequeueAll();
    }

    /**
     * Asks the gateway to verify a number. Status starts at 3 and becomes 0 only on a "200" first
     * line, which also stamps "YM_V_msisdn" with the current time. The finally block reports the
     * status on every path, including the early returns for a missing line or an exception.
     */
    private void checkMsisdn(final TreeNode task,
                             final String msisdn,
                             final DgwClient c) {
        InputStream is = null;
        String str;
        int httpStatus = 3;
        StringBuffer buffer;

        c.lastUrl = appName;

        buffer = new StringBuffer("http://");
        buffer.append(DgwClient.getHost());
        // The number is URL encoded; the language is appended as is.
        buffer.append("/dgw/fr/verifymsisdn?imei=").append(DgwClient.getImei());
        buffer.append("&msisdn=").append(DgwClient.urlEncode(msisdn));
        buffer.append("&intl=").append(YGo.language);
        buffer.append("&app=").append(DgwClient.urlEncode("Go"));
        buffer.append("&appver=").append(DgwClient.urlEncode(
            (YGo.appVersion == null) ? "unknown" : YGo.appVersion));

        try {
            is = c.openStream(buffer.toString(), null);
            str = CommonUtils.readLine(is);

            if (str == null) {
                return;
            }
            if (str.equals("200")) {
                httpStatus = 0;
                Storage.put("YM_V_msisdn",
                        new Long(System.currentTimeMillis()), 0);
            }

        } catch (final Exception ex) {
            return;

        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception e) {
            }
            failTask(task, httpStatus, null);
        }
    }

    /**
     * Mode 11 goes straight to checkVerifiedMsisdn through execute.
     */
    public final void checkVerified(final TreeNode task) {
        postDirect(this, task, 11, null);
    }

    /**
     * Reports 0 whenever the first line is "200", whether or not the number is verified, and 3
     * otherwise; the report runs in finally on every path. When the second line is
     * "verified_msisdn=1", the association is hidden, the verification and visit records are
     * removed and the promo ids reset.
     */
    private void checkVerifiedMsisdn(final TreeNode task,
                                     final DgwClient c) {
        InputStream is = null;
        String str;
        int httpStatus = 3;
        StringBuffer buffer;

        c.lastUrl = appName;

        buffer = new StringBuffer("http://");
        buffer.append(DgwClient.getHost());
        buffer.append("/dgw/fr/hasVerifiedMSISDN?imei=").append(
            DgwClient.getImei());
        buffer.append("&app=").append(DgwClient.urlEncode("Go"));
        buffer.append("&appver=").append(DgwClient.urlEncode(
            (YGo.appVersion == null) ? "unknown" : YGo.appVersion));

        try {
            is = c.openStream(buffer.toString(), null);
            str = CommonUtils.readLine(is);

            if (str == null) {
                return;
            }
            if (str.equals("200")) {
                httpStatus = 0;
                /*
                 * Check has_verified flag.
                 */
                String resString = CommonUtils.readLine(is);

                String[] pair = CommonUtils.splitString(resString, '=');
                if ((pair != null) && pair.length == 2
                        && (CommonUtils.equalObjects(pair[0],
                                "verified_msisdn"))) {
                    if (CommonUtils.equalObjects("1", pair[1])) {
                        setMsisdnAssocHidden(true);

                        /*
                         * Clear V records
                         */
                        Storage.remove("YM_V_msisdn");
                        Storage.remove("lrs");
                        /*
                         * Reset promo ids
                         */
                        promoVersion = 0;
                        // Promo ids restart at version 0 with the epoch set to YGo's start count,
                        // then are persisted.
                        promoEpoch = YGo.instance.startCount;
                        persistPromoIds();
                    }
                }
            }
        } catch (final Exception ex) {
            return;
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception e) {
            }
            failTask(task, httpStatus, null);
        }
    }

    /**
     * A verification stamp is fresh for 259200000 ms, three days: stamped at time T it holds until
     * T plus that amount. An expired stamp is removed along with "lrs". When the association is
     * hidden the answer is false and storage is left untouched.
     */
    public static boolean isVerificationFresh() {
        long now = System.currentTimeMillis();
        if (!isMsisdnHidden()) {
            Long ver = (Long) Storage.get("YM_V_msisdn");
            if (ver != null) {
                /*
                 * A verification is valid for three days
                 */
                long elapsed = ver.longValue() + 259200000L;

                if (elapsed < now) {
                    Storage.remove("YM_V_msisdn");
                    Storage.remove("lrs");
                    return false;
                } else {
                    return true;
                }
            } else {
                return false;
            }

        }
        return false;
    }

    /**
     * Finishes a login from outside values. Without a token, userId and password are used to log
     * in through a new DgwClient unless YGo is enabled, and a login exception ends here.
     * Credentials are then applied only when a token exists or YGo is enabled; dev goes where
     * fetchAssociation passes the crumb.
     */
    public static void completeLogin(final String userId,
                                     final String password,
                                     String token,
                                     String y,
                                     String t,
                                     String dev) {
        if (token == null || token.length() == 0) {
            if (userId != null && password != null) {
                try {
                    if (!DgwClient.isYGoEnabled()) {
                        DgwClient c = new DgwClient();
                        c.login(userId, password, AppConfig.SupportHTTPS);
                    }
                } catch (Exception ex) {
                    return;
                }
            }
        }
        if (token != null || DgwClient.isYGoEnabled()) {
            DgwClient.dgwMode = true;
            // Y and T get the same "Y=" and "T=" prefixes as in fetchAssociation.
            y = y != null ? "Y=" + y : null;
            t = t != null ? "T=" + t : null;
            if (userId != null) {
                DgwClient.login = userId;
            }
            signingIn = true;
            DgwClient.applyCredentials(token, y, t, dev);
            try {
                /*
                 * Start UDP push when enabled
                 */
                if (YGo.instance.pushEnabled) {
                    UdpTransport.startUdp();
                }
                // Unlike associateWithRetry, this enables the network with true as the second
                // argument; an exception here is swallowed.
                YGo.setNetworkEnabled(true, true);
            } catch (Exception ex) {
                return;
            }
        }
    }

    /**
     * Opens tag 12800 and leaves it open for the caller to close. state++ gives each request a new
     * sequence value, shared with the other request builders here.
     */
    private void writeHeader(final int event,
                             final WbxmlWriter writer)
            throws IOException {
        writer.startTagCode(12800);
        writer.attrNamed(2561, Integer.toString(state++));
        writer.attrNamed(2565, version);
        writer.attrCodePair(2560, event);
    }

    /**
     * Completes the task with 0 whatever statusCode is passed.
     */
    public final void onTaskDone(final TreeNode task,
                                 final int statusCode) {
        failTask(task, 0, null);
    }

    /**
     * Modes 12 to 16 go to "galleryservice", modes 101 and 111 to "speechrecognition"; other modes
     * use the base class name.
     */
    public final String getName(final TreeNode task) {
        switch (task.mode) {
            case 12:
            case 13:
            case 14:
            case 15:
            case 16: {
                return "galleryservice";
            }
            case 101:
            case 111: {
                return "speechrecognition";
            }
        }
        return super.getName(task);
    }

    /**
     * Widget modes 12 to 16 carry label "1.0.0"; others use the base label.
     */
    public final String getLabel(final TreeNode task) {
        switch (task.mode) {
            case 12:
            case 13:
            case 14:
            case 15:
            case 16: {
                return "1.0.0";
            }
        }
        return super.getLabel(task);
    }

    /**
     * Returns null for modes without a builder, and buildSearchRequest or buildVoiceRequest may
     * also return null.
     */
    public final byte[] buildPayload(final TreeNode task)
            throws IOException {
        switch (task.mode) {
            case 12:
                return buildWidgetRequest(task);
            case 13:
                return buildCarouselRequest(task);
            case 14:
                return buildSearchRequest(task);
            case 15:
                return buildFrontRequest(false);
            case 16:
                return buildFrontRequest(true);
            case 101:
                return buildVoiceRequest(task);
            case 111:
                return buildQueuedRequest();
        }
        return null;
    }

    /**
     * A null task is ignored and a null stream fails the task with 3. Mode 111 clears the sent
     * queue without reading the body, so any response counts as delivery.
     */
    public final void parseBody(final TreeNode task,
                                final InputStream stream)
            throws IOException, ErrorCodeException {
        if (task == null) {
            return;
        }
        if (stream == null) {
            failTask(task, 3, null);
            return;
        }

        PayloadReader presenter = new PayloadReader();
        presenter.setInput(stream, "UTF-8");

        switch (task.mode) {
            case 12:
                parseWidgets(task, presenter);
                break;
            case 13:
                parseRemove(task, presenter);
                break;
            case 14:
                parseAdd(task, presenter);
                break;
            case 15:
                parseGetList(task, presenter, false);
                break;
            case 16:
                parseGetList(task, presenter, true);
                break;
            case 101:
                parseVoice(task, presenter);
                break;
            case 111:
                clearQueue();
                break;
        }
    }

    /**
     * Mode 12 body from attributes {url, Boolean}. The Boolean, which queueFetch fills from its
     * background flag, is written as element 23069 "true" only when exactly TRUE. The four
     * builders differ mainly in the inner code pair: 4614 here.
     */
    private byte[] buildWidgetRequest(final TreeNode task)
            throws IOException {
        Object[] params = task.attributes;
        String url = (String) params[0];
        Boolean preview = (Boolean) params[1];
        ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
        WbxmlWriter writer = new WbxmlWriter();

        writer.start(baos, "UTF-8");
        writer.startTagCode(23040);
        writer.attrNamed(4609,
                Integer.toString(state++));
        writer.attrNamed(4613, version);
        writer.attrCodePair(4608, 4608);
        writer.startTagCode(23042);
        writer.startTagCode(23043);
        writer.attrCodePair(4608, 4614);
        writer.startTagCode(23048);
        writer.textElement(23049, url);
        writer.textElement(23051, "widget");
        writer.textElement(23069,
                Boolean.TRUE.equals(preview) ?
                "true" : "false");
        writer.endTag();
        writer.endTag();
        writer.endTag();
        writer.endTag();
        // flushOutput and flush both run before toByteArray so the encoded bytes are in the
        // buffer.
        writer.flushOutput();
        writer.flush();
        return baos.toByteArray();
    }

    /**
     * Mode 13 body, inner code 4615, without the 23069 element; queueRemove places the widget guid
     * in attributes[0], so that guid is written as element 23049.
     */
    private byte[] buildCarouselRequest(final TreeNode task)
            throws IOException {
        Object[] params = task.attributes;
        String url = (String) params[0];
        ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
        WbxmlWriter writer = new WbxmlWriter();

        writer.start(baos, "UTF-8");
        writer.startTagCode(23040);
        writer.attrNamed(4609,
                Integer.toString(state++));
        writer.attrNamed(4613, version);
        writer.attrCodePair(4608, 4608);
        writer.startTagCode(23042);
        writer.startTagCode(23043);
        writer.attrCodePair(4608, 4615);
        writer.startTagCode(23048);
        writer.textElement(23049, url);
        writer.textElement(23051, "widget");
        writer.endTag();
        writer.endTag();
        writer.endTag();
        writer.endTag();
        writer.flushOutput();
        writer.flush();
        return baos.toByteArray();
    }

    /**
     * Mode 14 body, inner code 4618; queueAdd places the guid in slot 0 and updateDirectory in
     * slot 1, written as 23069. A blank guid fails the task with 12 and yields no body.
     */
    private byte[] buildSearchRequest(final TreeNode task) throws IOException {
        Object[] params = task.attributes;
        String url = (String) params[0];
        Boolean preview = (Boolean) params[1];

        if (CommonUtils.isBlank(url)) {
            failTask(task, 12, null);
            return null;
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
        WbxmlWriter writer = new WbxmlWriter();

        writer.start(baos, "UTF-8");
        writer.startTagCode(23040);
        writer.attrNamed(4609,
                Integer.toString(state++));
        writer.attrNamed(4613, version);
        writer.attrCodePair(4608, 4608);
        writer.startTagCode(23042);
        writer.startTagCode(23043);
        writer.attrCodePair(4608, 4618);
        writer.startTagCode(23048);
        writer.textElement(23049, url);
        writer.textElement(23051, "widget");
        writer.textElement(23069,
                Boolean.TRUE.equals(preview) ?
                "true" : "false");
        writer.endTag();
        writer.endTag();
        writer.endTag();
        writer.endTag();
        writer.flushOutput();
        writer.flush();
        return baos.toByteArray();
    }

    /**
     * Modes 15 and 16 share this body; voice sets element 23073 to "true". Promo ids from storage
     * are split at commas and sent one element each, skipping empty pieces, so "a,,b" sends a and
     * b.
     */
    private byte[] buildFrontRequest(final boolean voice) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
        WbxmlWriter writer = new WbxmlWriter();

        writer.start(baos, "UTF-8");
        writer.startTagCode(23040);
        writer.attrNamed(4609, Integer.toString(state++));
        writer.attrNamed(4613, version);
        writer.attrCodePair(4608, 4617);
        writer.textElement(23076, "true");
        if (voice) {
            writer.textElement(23073, "true");
        } else {
            writer.textElement(23073, "false");
        }
        writer.textElement(23051, "widget");
        /*
         * Now send up promo ids
         */
        String ids = (String) Storage.get(promoWidgetsKey);
        if (ids != null) {
            String[] widgets = CommonUtils.splitString(ids, ',');
            for (int i = 0; i < widgets.length; i++) {
                if (widgets[i] != null && (widgets[i].length() > 0)) {
                    writer.textElement(23078, widgets[i]);
                }
            }
        }
        /*
         * Closing tag
         */
        writer.endTag();
        writer.flushOutput();
        writer.flush();
        return baos.toByteArray();
    }

    /**
     * Needs exactly two attributes but uses only slot 0, the speech bytes; otherwise null is
     * returned. Cookies, session id, account token and search type are added only when non-blank.
     */
    private byte[] buildVoiceRequest(final TreeNode task)
            throws IOException {
        Object[] attributes;
        if (((attributes = task.attributes) == null)
                || (attributes.length != 2)) {
            return null;
        }
        byte[] speech = (byte[]) attributes[0];
        String cookies = (String) Storage.get("voice_s_cookies");
        ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
        WbxmlWriter writer = new WbxmlWriter();

        writer.start(baos, "UTF-8");
        writer.startTagCode(26880);
        writer.attrNamed(5377,
                Integer.toString(state++));
        writer.attrNamed(5381, version);
        writer.attrCodePair(5376, 5381);
        if (!CommonUtils.isBlank(cookies)) {
            writer.textElement(26887, cookies);
        }
        if (!CommonUtils.isBlank(voiceSessionId)) {
            writer.textElement(26903, voiceSessionId);
        }
        String token = CommonUtils.getAccountToken();
        if (!CommonUtils.isBlank(token)) {
            writer.textElement(26906, token);
        }
        // The search type is recorded here so getCachedPromo can require the same type later.
        cachedSearchType = getSearchType();
        if (!CommonUtils.isBlank(cachedSearchType)) {
            writer.textElement(26905, cachedSearchType);
        }
        writer.startTagCode(26888);
        writer.opaque(speech);
        writer.endTag();
        writer.endTag();
        writer.flushOutput();
        writer.flush();
        return baos.toByteArray();
    }

    /**
     * Picks a search type from the page context type when the front page is showing, otherwise
     * from YGo's current title key. Matching keys map to a specific type, others to "search"; for
     * example "rss/sports" gives "search_sports" and "weather" gives "search".
     */
    private static String getSearchType() {
        String key;
        String searchType = "search";
        PageTagParser pc = PageTagParser.getInstance(false);
        String pageContextType;
        if (pc != null
                && (CommonUtils.equalObjects("ygo-frontpage",
                        BaseScreen.currentKey()))) {
            pageContextType = pc.getType();
        } else {
            pageContextType = null;
        }

        if (!CommonUtils.isBlank(pageContextType)) {
            key = pageContextType;
        } else {
            key = YGo.instance.getCurrentTitleKey();
        }
        if (!CommonUtils.isBlank(key)) {
            if (CommonUtils.equalObjects(key, "news")
                    || CommonUtils.equalObjects(key, "rss")
                    || CommonUtils.equalObjects(key,
                            "newsmakers_themes")) {
                searchType = "search_news";
            } else if (CommonUtils.equalObjects(key, "news/finance")
                    || CommonUtils.equalObjects(key,
                            "rss/finance")
                    || CommonUtils.equalObjects(key,
                            "stocks_indices")) {
                searchType = "search_finance";
            } else if (CommonUtils.equalObjects(key,
                    "news/entertainment")
                    || CommonUtils.equalObjects(key,
                            "rss/entertainment")
                    || CommonUtils.equalObjects(key,
                            "celebrity/entertainment")) {
                searchType = "search_entertainment";
            } else if (CommonUtils.equalObjects(key,
                    "news/sports")
                    || CommonUtils.equalObjects(key,
                            "rss/sports")
                    || CommonUtils.equalObjects(key,
                            "teams_players/sports")) {
                searchType = "search_sports";
            } else if (CommonUtils.equalObjects(key, "local")
                    || CommonUtils.equalObjects(key,
                            "local/city_today")
                    || CommonUtils.equalObjects(key,
                            "local/neighborhood")
                    || CommonUtils.equalObjects(key,
                            "local/businesses")) {

                searchType = "search_local";
            } else if (CommonUtils.equalObjects(key, "flickr")) {
                searchType = "search_flickr";
            } else if (CommonUtils.equalObjects(key, "mail")) {

                searchType = "search_mail";
            }
        }
        return searchType;
    }

    /**
     * Adds an item only when a fresh voice result exists, pairing it with that result's guid. At
     * ten entries the oldest is dropped: [e0..e9] plus x becomes [e1..e9, x] with pendingCount
     * still 10.
     */
    public static void queueItem(final String item) {
        synchronized (pendingLock) {
            String discoveryID = getCachedTitle();
            if (discoveryID != null) {
                if (pendingShares == null) {
                    pendingShares = new Object[10];
                }
                if (pendingCount >= 10) {
                    /*
                     * Queue is full, drop the oldest entry
                     */
                    Object[] shifted = new Object[10];
                    System.arraycopy(pendingShares, 1, shifted, 0,
                            9);
                    pendingShares = shifted;
                    pendingShares[9] = new String[] {
                            discoveryID,
                            item
                    };
                } else {
                    pendingShares[pendingCount] = new String[] {
                            discoveryID,
                            item
                    };
                    pendingCount++;
                }
            }
        }
    }

    /**
     * Returns null when nothing is pending or awaiting confirmation; otherwise a mode 111 task
     * owned by this manager.
     */
    public static final TreeNode createPendingRequest() {
        TreeNode task = null;
        if ((sentShares != null) || (pendingShares != null)) {
            task = TreeNode.createNode(111, 0, null);
            task.mode = 111;
            task.style = SessionManager.getInstance(true);
        }
        return task;
    }

    /**
     * Moves pending entries into sentShares under the lock, appending to anything not yet
     * confirmed; for example 2 sent plus 3 pending gives 5 to send. Each two-element transaction
     * is written as its own 26880 element marked "ACCEPTED_TEXT", carrying the account token when
     * present.
     */
    private byte[] buildQueuedRequest() throws IOException {
        if ((sentShares == null) && (pendingShares == null)) {
            return null;
        }
        Object[] transactions;
        synchronized (pendingLock) {
            if (sentShares != null) {
                int count = sentShares.length;
                transactions = new Object[count + pendingCount];
                System.arraycopy(sentShares, 0, transactions, 0, count);
                if (pendingShares != null) {
                    System.arraycopy(pendingShares, 0, transactions, count,
                            pendingCount);
                }
                sentShares = transactions;
            } else {
                sentShares = new Object[pendingCount];
                System.arraycopy(pendingShares, 0, sentShares, 0, pendingCount);
            }
            // Emptying the pending buffer here means new queueItem calls start a fresh buffer
            // while this request is in flight.
            pendingShares = null;
            pendingCount = 0;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
        WbxmlWriter writer = new WbxmlWriter();

        writer.start(baos, "UTF-8");

        for (int i = 0; i < sentShares.length; i++) {
            String[] transaction = (String[]) sentShares[i];
            if (transaction != null && transaction.length == 2) {
                writer.startTagCode(26880);
                writer.attrNamed(5377,
                        Integer.toString(state++));
                writer.attrNamed(5381, version);
                writer.attrCodePair(5376, 5382);
                String token = CommonUtils.getAccountToken();
                if (!CommonUtils.isBlank(token)) {
                    writer.textElement(26906, token);
                }
                /*
                 * Open transaction
                 */
                writer.startTagCode(26898);
                writer.attrNamed(5382, transaction[0]);
                writer.startTagCode(26899);
                writer.attrNamed(5386,
                        "ACCEPTED_TEXT");
                writer.attrNamed(5387, transaction[1]);
                writer.endTag();
                writer.endTag();
            }
            writer.endTag();
        }
        writer.flushOutput();
        writer.flush();
        return baos.toByteArray();
    }

    /**
     * Reads until the first 23048 widget or the end. A locked task reports 2 and a missing or
     * invalid widget 12. If IconLoader needs no download, the widget is added at once; otherwise
     * completion waits for onLoaded with payload {task, strings, images, widget}.
     */
    private void parseWidgets(final TreeNode task,
                              final PayloadReader presenter)
            throws IOException, ErrorCodeException {
        boolean done = false;
        Object[] widget = null;

        while (!task.isLocked() && !done && widget == null) {
            int event = processResponse(presenter);
            switch (event) {
                case 1:
                    done = true;
                    break;
                case 2:
                    switch (presenter.getTagCode()) {
                        case 23048:
                            widget = readWidget(presenter, false);
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }

        if (task.isLocked()) {
            failTask(task, 2, null);
            return;
        }
        if (widget != null) {
            Vector strings = new Vector();
            Vector images = new Vector();
            addEntry(widget, strings, images);
            TreeNode t = IconLoader.createTask(67,
                    strings,
                    images);
            if (t == null) {
                WidgetManager wm = WidgetManager.getInstance();
                wm.addWidget(widget);
                // When the task carries an Object[] payload, its slot 0 receives the widget's link
                // url.
                if (task.payload instanceof Object[]) {
                    ((Object[]) task.payload)[0] =
                        widget[2];
                }
                failTask(task, 0, null);
            } else {
                t.setCallback(this);
                t.payload = new Object[] {
                        task,
                        strings,
                        images,
                        widget
                };
                RequestWorker.submitBackground(t);
            }
        } else {
            failTask(task, 12, null);
        }
    }

    /**
     * Drains the response to its end; unless the task was locked meanwhile, the guid from
     * attributes[0] is removed and 0 is reported, otherwise 2.
     */
    private void parseRemove(final TreeNode task,
                             final PayloadReader presenter)
            throws IOException, ErrorCodeException {
        boolean done = false;
        int error = 0;
        Object[] params = task.attributes;
        String guid = (String) params[0];

        while (!task.isLocked() && !done) {
            int event = processResponse(presenter);
            switch (event) {
                case 1:
                    done = true;
                    break;

                default:
                    break;
            }
        }
        if (task.isLocked()) {
            error = 2;
        } else {
            WidgetManager wm = WidgetManager.getInstance();
            wm.removeWidget(guid);
        }
        failTask(task, error, null);
    }

    /**
     * Drains the response, then sets the widget's expanded state from attributes[1] and syncs
     * through AppController; a locked task reports 2 instead.
     */
    private void parseAdd(final TreeNode task,
                          final PayloadReader presenter)
            throws IOException, ErrorCodeException {
        boolean done = false;
        int error = 0;

        while (!task.isLocked() && !done) {
            int event = processResponse(presenter);
            switch (event) {
                case 1:
                    done = true;
                    break;
                default:
                    break;
            }
        }

        if (task.isLocked()) {
            error = 2;
        } else {
            Object[] parameters = task.attributes;
            String guid = (String) parameters[0];
            boolean shouldExpand = ((Boolean) parameters[1]).
                booleanValue();

            WidgetManager.setWidgetExpanded(guid, shouldExpand);
            AppController cmp = AppController.getInstance();
            cmp.sync();
        }
        failTask(task, error, null);
    }

    /**
     * Collects 23048 widgets until the document or list tag 23047 ends. Mode 15 parses relaxed and
     * hands the list to checkWidgetUpdate; mode 16 parses strictly, loads icons and updates the
     * widgets, finishing in onLoaded when downloads are needed.
     */
    private void parseGetList(final TreeNode task,
                              final PayloadReader presenter,
                              final boolean voice)
            throws IOException, ErrorCodeException {
        boolean background = false;
        Vector widgets;
        Object[] attributes = task.attributes;
        if (!CommonUtils.isEmptyArray(attributes)) {
            background = Boolean.TRUE.equals(attributes[0]);
        }
        boolean done = false;
        widgets = new Vector(5, 5);

        while (!task.isLocked() && !done) {
            int event = processResponse(presenter);
            switch (event) {
                case 1:
                    done = true;
                    break;
                case 2:
                    switch (presenter.getTagCode()) {
                        case 23041:
                        case 23047:
                            break;
                        case 23048: {
                            Object[] widget = readWidget(presenter, !voice);
                            if (widget != null) {
                                widgets.addElement(widget);
                            }
                            break;
                        }
                        // Unknown elements are skipped whole so their children are not mistaken
                        // for widget tags.
                        default:
                            /*
                             * don't care about this element
                             */
                            presenter.skipElement();
                            break;
                    }
                    break;
                case 3:
                    if (presenter.getTagCode() == 23047) {
                        done = true;
                    }
                    break;
                default:
                    break;
            }
        }
        int error = 0;
        if (task.isLocked()) {
            error = 2;
        } else if (voice) {
            Vector strings;
            Vector images;
            boolean expanded = false;
            strings = new Vector();
            images = new Vector();
            /*
             * Walk the list from the last element to the first.
             */
            int i = widgets.size();
            // Icons are gathered from the last widget to the first; the expanded check still sees
            // each widget.
            while (i-- > 0) {
                Object[] widget = (Object[]) widgets.elementAt(i);
                if (!expanded) {
                    expanded = CommonUtils.equalObjects(widget[8],
                            Boolean.TRUE);
                }
                addEntry(widget, strings, images);
            }
            /*
             * If none is expanded, expand the first one.
             */
            if (!expanded && !CommonUtils.isEmptyVector(widgets)) {
                // With no widget marked expanded, the one at index 0 is expanded.
                Object[] first = (Object[]) widgets.elementAt(0);
                first[8] = Boolean.TRUE;
            }
            TreeNode t = IconLoader.createTask(67,
                    strings,
                    images);
            if (t != null) {
                t.setCallback(this);
                t.payload = new Object[] {
                        task,
                        strings,
                        images,
                        widgets,
                        background ? Boolean.TRUE : Boolean.FALSE
                };
                RequestWorker.submitBackground(t);
                /*
                 * Don't finish until we have the images.
                 */
                error = -1;
            } else {
                WidgetManager wm = WidgetManager.getInstance();
                wm.updateWidgets(widgets, background);
            }

        } else {
            WidgetManager wm = WidgetManager.getInstance();
            wm.checkWidgetUpdate(widgets);
        }
        if (error != -1) {
            failTask(task, error, null);
        }
    }

    /**
     * Handles only icon tasks with id 67. payload[0] is the waiting task; mode 12 adds the single
     * widget in payload[3], other modes pass the vector in payload[3] and the background flag in
     * payload[4] to updateWidgets.
     */
    public final void onLoaded(final TreeNode task,
                               final int i,
                               final String url) {
        TreeNode waiting;
        Object[] payload;
        switch (TreeNode.getId(task)) {
            case 67: {
                payload = (Object[]) task.payload;
                waiting = (TreeNode) payload[0];
                if (waiting.mode == 12) {
                    Object[] widget = (Object[]) payload[3];
                    WidgetManager wm = WidgetManager.getInstance();
                    wm.addWidget(widget);
                    failTask(waiting, 0, null);
                    return;
                }

                Vector items = (Vector) payload[3];
                boolean background = Boolean.TRUE.equals(payload[4]);
                WidgetManager wm = WidgetManager.getInstance();
                wm.updateWidgets(items, background);
                failTask(waiting, 0, null);
                return;
            }
            default:
                return;
        }
    }

    /**
     * Result fields: 0 guid, 1 type, 2 link url, 3 icon url, 4 icon
     * attribute, 5 actions, 6 items, 7 closed, 8 expanded.
     */
    private Object[] readWidget(final PayloadReader present, final boolean relaxed)
            throws IOException, ErrorCodeException {
        // Reads one widget until its 23048 end tag or the document end. Commands in 23070 are
        // honoured only inside a 23076 tier, where they set autostart bits. A blank guid yields
        // null; strict mode also needs type, link and items.
        String guid;
        String type;
        String linkUrl;
        String iconUrl;
        String iconUrlBak;
        Object[] actions;
        Vector items;
        Object[] itemArray;
        boolean closed;
        boolean expanded;
        String temp;
        boolean done = false;
        int inTier = 0;
        int autostart = 0;

        guid = type = linkUrl = iconUrl = iconUrlBak = null;
        actions = null;
        items = null;
        closed = expanded = false;

        while (!done) {
            int event = processResponse(present);
            switch (event) {
                case 1:
                    done = true;
                    break;
                case 2:
                    switch (present.getTagCode()) {
                        case 23049:
                            guid = present.readText();
                            break;
                        case 23051:
                            type = present.readText();
                            if (!CommonUtils.isBlank(type)) {
                                type = type.toLowerCase();
                            }
                            break;
                        case 23054:
                            linkUrl = present.readText();
                            break;
                        case 23063:
                            iconUrlBak = present.getAttribute(4620);
                            iconUrl = present.readText();
                            break;
                        case 23065:
                            actions = readCarousel(present);
                            break;
                        case 23066:
                            items = readWidgetList(present);
                            break;
                        case 23068:
                            temp = present.readText();
                            closed = "true".equals(temp);
                            break;
                        case 23069:
                            temp = present.readText();
                            expanded = "true".equals(temp);
                            break;
                        case 23070: {
                            String cmd;
                            String[] values;

                            // Inside a tier, "autostart=open" or "autostart=true" sets 0x40 and
                            // "autostart=focus" sets 0x20; other commands are ignored.
                            if (inTier != 0
                                    && (cmd = present.readText()) != null
                                    && ((values = CommonUtils.splitString(cmd, '=')) != null)
                                    && values.length == 2) {
                                if (CommonUtils.equalObjects(values[0],
                                        "autostart")
                                        && (CommonUtils.
                                                equalObjects(values[1],
                                                "open")
                                                || CommonUtils.
                                                equalObjects(values[1],
                                                        "true"))) {
                                    autostart |= 0x40;
                                } else if (CommonUtils.
                                        equalObjects(values[0],
                                                "autostart")
                                        && (CommonUtils.
                                                equalObjects(values[1],
                                                        "focus"))) {
                                    autostart |= 0x20;
                                }
                            }
                            break;
                        }
                        case 23076:
                            inTier = 1;
                            break;
                        default:
                            present.skipElement();
                            break;
                    }
                    break;
                case 3:
                    switch (present.getTagCode()) {
                        case 23048:
                            done = true;
                            break;
                        case 23076:
                            inTier = 0;
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
        if (CommonUtils.isBlank(guid)) {
            return null;
        }
        if (CommonUtils.isBlank(iconUrl)) {
            // A blank icon falls back to the built-in carousel widget icon.
            iconUrl = "yicon://carousel/widget";
        }
        itemArray = null;
        // Relaxed parsing keeps slot 6 null; strict parsing rejects a widget lacking a type, link
        // or items, so its item array is never empty.
        if (!relaxed) {
            if (CommonUtils.isBlank(type) || CommonUtils.isBlank(linkUrl)
                    || CommonUtils.isEmptyVector(items)) {
                return null;
            }
            if (CommonUtils.isEmptyVector(items)) {
                itemArray = new Object[0];
            } else {
                itemArray = new Object[items.size()];
                items.copyInto(itemArray);
            }

        }

        Object[] result = new Object[9];

        result[0] = guid;
        result[1] = type;
        result[2] = linkUrl;
        result[3] = iconUrl;
        result[4] = iconUrlBak;
        result[5] = actions;
        result[6] = itemArray;
        result[7] = closed ? Boolean.TRUE : Boolean.FALSE;
        result[8] = expanded ? Boolean.TRUE : Boolean.FALSE;

        // Focus is checked first, so a widget with both bits (0x60) is stored for focus with
        // FALSE.
        if ((autostart & 0x20) == 32) {
            /*
             * Remember the widget to focus on next start
             */
            Storage.put(promoStartIdKey,
                    new Object[] {
                    guid,
                    Boolean.FALSE
            },
                    0);
        } else if ((autostart & 0x40) == 64) {
            // Open applies only while the context is not accepted: the guid is stored with TRUE
            // and a context built from guid and link is saved with slot 2 FALSE.
            if (!YGo.isContextAccepted()) {
                /*
                 * Remember the widget to open on next start
                 */
                Storage.put(promoStartIdKey,
                        new Object[] {
                        guid,
                        Boolean.TRUE
                },
                        0);
                Object[] accountInfo = YGo.buildContext(guid, linkUrl);
                if (accountInfo != null) {
                    accountInfo[2] = Boolean.FALSE;
                    YGo.saveContext(accountInfo);
                }
            }
        }
        return result;
    }

    /**
     * Reads a carousel up to its 23065 end: icon text with fallback attribute 4620, and conversion
     * flag attribute 4619 "true" giving TRUE. Returns {icon, fallback, flag, link}, or null when
     * icon or link is blank.
     */
    private static Object[] readCarousel(final PayloadReader present)
            throws IOException, ErrorCodeException {
        String linkUrl;
        String iconUrlBak;
        String iconUrl;
        Boolean type;
        boolean done = false;

        iconUrlBak = linkUrl = iconUrl = null;
        type = null;

        while (!done) {
            int event = processResponse(present);
            switch (event) {
                case 1:
                    done = true;
                    break;
                case 2:
                    switch (present.getTagCode()) {
                        case 23063:
                            {
                                String convert = present.getAttribute(4619);
                                iconUrlBak = present.getAttribute(4620);
                                iconUrl = present.readText();
                                if (CommonUtils.equalObjects("true",
                                        convert)) {
                                    type = Boolean.TRUE;
                                }
                            }
                            break;
                        case 23067:
                            linkUrl = present.readText();
                            break;
                        default:
                            present.skipElement();
                            break;
                    }
                    break;
                case 3:
                    switch (present.getTagCode()) {
                        case 23065:
                            done = true;
                            break;
                        default:
                            break;
                    }
                    break;
            }
        }
        if (CommonUtils.isBlank(linkUrl) || CommonUtils.isBlank(iconUrl)) {
            return null;
        }
        Object[] result = new Object[4];

        result[0] = iconUrl;
        result[1] = iconUrlBak;
        result[2] = type;
        result[3] = linkUrl;
        return result;
    }

    /**
     * Collects items up to the 23066 end tag; items without a label or url are dropped.
     */
    private Vector readWidgetList(final PayloadReader present)
            throws IOException, ErrorCodeException {
        boolean done = false;
        Vector items = new Vector(5);

        while (!done) {
            int event = processResponse(present);
            switch (event) {
                case 1:
                    done = true;
                    break;
                case 2:
                    switch (present.getTagCode()) {
                        case 23070:
                            {
                                final Object[] item = readWidgetItem(present);
                                if (item != null) {
                                    items.addElement(item);
                                }
                            }
                            break;
                        default:
                            present.skipElement();
                            break;
                    }
                    break;
                case 3:
                    switch (present.getTagCode()) {
                        case 23066:
                            done = true;
                            break;
                        default:
                            break;
                    }
                    break;
            }
        }
        return items;
    }

    private static Object[] readWidgetItem(final PayloadReader present)
            throws IOException, ErrorCodeException {
        String label;
        String url;
        boolean type;
        boolean done = false;

        url = label = null;
        /*
         * Attribute, part of the node tag.
         */
        String tmp = present.getAttribute(4614);
        // The attribute belongs to the current start tag, so it is read before the parser moves
        // on.
        type = "true".equals(tmp);

        while (!done) {
            int event = processResponse(present);
            switch (event) {
                case 1:
                    done = true;
                    break;
                case 2:
                    switch (present.getTagCode()) {
                        case 23052:
                            label = present.readText();
                            break;
                        case 23067:
                            url = present.readText();
                            break;
                        default:
                            present.skipElement();
                            break;
                    }
                    break;
                case 3:
                    switch (present.getTagCode()) {
                        case 23070:
                            done = true;
                            break;
                        default:
                            break;
                    }
                    break;
            }
        }
        // An item needs both label and url; the result is {url, label, Boolean flag}.
        if (CommonUtils.isBlank(label) || CommonUtils.isBlank(url)) {
            return null;
        }

        Object[] item = new Object[3];

        item[0] = url;
        item[1] = label;
        item[2] = type ? Boolean.TRUE : Boolean.FALSE;
        return item;
    }

    public final void queueFetch(final TreeNode task,
                                 final String url,
                                 final boolean background) {
        if (task != null) {
            // -1025 equals ~1024, so the AND clears flag bit 0x400 and keeps the others.
            task.flags &= -1025;
            // Mode 12 makes buildPayload call buildWidgetRequest and parseBody call parseWidgets.
            task.mode = 12;
            task.attributes = new Object[] {
                    url,
                    background ? Boolean.TRUE : Boolean.FALSE
            };
            task.style = this;
            RequestWorker.submitBackground(task);
        }
    }

    public final void queueRemove(final TreeNode task,
                                  final String guid) {
        if (task != null) {
            // Mode 13 pairs buildCarouselRequest with parseRemove; the guid is the only attribute.
            task.flags &= -1025;
            task.mode = 13;
            task.attributes = new Object[] {
                    guid
            };
            task.style = this;
            RequestWorker.submitBackground(task);
        }
    }

    public final void queueAdd(final TreeNode task,
                               final String guid,
                               final boolean updateDirectory) {
        if (task != null) {
            task.flags &= -1025;
            // Mode 14 pairs buildSearchRequest with parseAdd, which reads the Boolean in slot 1 as
            // the expanded state.
            task.mode = 14;
            task.attributes = new Object[] {
                    guid,
                    updateDirectory ? Boolean.TRUE : Boolean.FALSE
            };
            task.style = this;
            RequestWorker.submitBackground(task);
        }
    }

    private static void addEntry(final Object[] icons,
                                 final Vector picons,
                                 final Vector indexes) {
        // The widget icon goes to picons, as a plain url or a {url, fallback} pair. A carousel
        // icon goes to indexes when its flag is TRUE, otherwise to picons; for example a flagged
        // carousel with fallback adds {icon, fallback} to indexes.
        String key = (String) icons[3];
        String bakUrl = (String) icons[4];
        if (CommonUtils.isBlank(bakUrl)) {
            picons.addElement(key);
        } else {
            picons.addElement(new String[] {
                    key,
                    bakUrl
            });
        }

        Object[] carousel = (Object[]) icons[5];
        if (carousel != null) {
            String actionIcon = (String) carousel[0];
            String actionIconBak = (String) carousel[1];
            if (!CommonUtils.isBlank(actionIcon)) {
                Vector ref;
                if (CommonUtils.equalObjects(Boolean.TRUE, carousel[2])) {
                    ref = indexes;
                } else {
                    ref = picons;
                }
                if (CommonUtils.isBlank(actionIconBak)) {
                    ref.addElement(actionIcon);
                } else {
                    ref.addElement(new String[] {
                            actionIcon,
                            actionIconBak
                    });
                }
            }
        }
    }

    /**
     * Posts the user status refresh (session info, mode 7).
     */
    public final void queueRefresh(final TreeNode task,
                                   final boolean ftu,
                                   final Object source,
                                   final boolean mailCount) {
        if (task != null) {
            // Mode 7 is the case execute routes to applySessionInfo.
            task.mode = 7;
            task.attributes = new Object[] {
                    ftu ? Boolean.TRUE : Boolean.FALSE,
                    source,
                    mailCount ? Boolean.TRUE : Boolean.FALSE
            };
            task.style = this;
            // urgent: it ends a sign-in while requests are held (YGo.onLoaded 28 resumes them)
            task.flags |= 0x40;
            RequestWorker.submitBackground(task);
        }
    }

    /**
     * True when a login token or the Y and T cookies are stored.
     */
    public static boolean hasValidTokens() {
        // DgwClient.initialize runs before its static fields are read, as in getKeyId. A token
        // alone suffices; otherwise both cookies are needed, so a Y cookie without T gives false.
        DgwClient.initialize();
        return !CommonUtils.isBlank(DgwClient.token)
                || (!CommonUtils.isBlank(DgwClient.yCookie)
                        && !CommonUtils.isBlank(DgwClient.tCookie));
    }

    /**
     * True when the start should ask whether the phone number has been
     * verified (not signed in, association not hidden, no fresh check).
     */
    public static boolean autoConnect() {
        // Combines three checks; isVerificationFresh may also remove an expired stamp and the
        // visit record.
        return !isActive() && !isMsisdnAssocHidden()
                && !isVerificationFresh();
    }

    /**
     * Returns the {guid, Boolean} record written by readWidget, or null.
     */
    public static Object[] getPromoStartId() {
        return (Object[]) Storage.get(promoStartIdKey);
    }

    /**
     * Marks the task with bit 0x800, clears 0x400, and submits a copy for the background request.
     * The original is reported at once from whatever cachedPromo holds now, 0 if a result exists
     * and 3 otherwise.
     */
    private void scheduleLoad(final TreeNode task) {
        task.flags |= 0x800;
        task.flags &= -1025;

        TreeNode t = task.copy();
        t.flags &= -1025;
        t.style = this;
        RequestWorker.submitBackground(t);
        if (cachedPromo != null) {
            failTask(task, 0, null);
        } else {
            failTask(task, 3, null);
        }
    }

    private void parseVoice(final TreeNode task,
                            final PayloadReader present)
            throws IOException, ErrorCodeException {
        try {
            boolean done = false;

            // The cache is cleared first so that a failed parse leaves no stale result and reports
            // 3.
            cachedPromo = null;
            amplitudeError = 0;
            String transcribeGuid = null;
            Vector entries = null;
            Vector entryList = new Vector(10);
            Vector subEntries = null;
            Vector subEntryList = new Vector(10);
            Object[] transcribedText = null;
            boolean subGroup = false;
            boolean errorHandler = false;

            while (!done) {
                int event = present.next();
                switch (event) {
                    case 1:
                        done = true;
                        break;
                    case 2:
                        switch (present.getTagCode()) {
                            case 26884:
                            case 26895:
                                // 26884 or 26895 opens an error context; the next 26896 text is
                                // matched case-insensitively to an amplitude code and closes it.
                                errorHandler = true;
                                break;
                            case 26896:
                                if (errorHandler) {
                                    String error = present.readText();
                                    if ("AmplitudeTooHigh".equalsIgnoreCase(
                                            error)) {
                                        amplitudeError = 3;
                                    } else if ("AmplitudeTooLow".
                                            equalsIgnoreCase(error)) {
                                        amplitudeError = 2;
                                    } else if ("SpokeTooSoon".
                                            equalsIgnoreCase(error)) {
                                        amplitudeError = 1;
                                    }
                                    errorHandler = false;
                                }
                                break;
                            case 26887:
                                /*
                                 * cookies for upcoming requests
                                 */
                                Storage.put("voice_s_cookies",
                                        present.readText(), 0);
                                break;
                            // 26894 starts a sub group and 26891 ends it. Outside it, 26892 starts
                            // a phrase and 26893 adds an option; inside, the roles swap, with
                            // 26893 starting a sub entry and 26892 adding an option.
                            case 26891:
                                subGroup = false;
                                break;
                            case 26892:
                                if (subGroup) {
                                    subEntries.addElement(readVoiceOption(present));
                                } else {
                                    entries = new Vector(5);
                                }
                                break;
                            case 26893:
                                if (subGroup) {
                                    subEntries = new Vector(5);
                                } else {
                                    entries.addElement(readVoiceOption(present));
                                }
                                break;
                            case 26894:
                                subGroup = true;
                                break;
                            case 26903:
                                voiceSessionId = present.readText();
                                break;
                            case 26889:
                                transcribeGuid = present.getAttribute(5382);
                                break;
                            default:
                                break;
                        }
                        break;
                    case 3:
                        switch (present.getTagCode()) {
                            case 26892:
                                if (!subGroup) {
                                    if ((entries != null)
                                            && (entries.size() > 0)) {
                                        Object[] phrase = new Object[entries.size()];
                                        entries.copyInto(phrase);
                                        entryList.addElement(phrase);
                                    }
                                }
                                break;
                            case 26893:
                                if (subGroup && (subEntries != null)
                                        && (subEntries.size() > 0)) {
                                    Object[] subEntry = new Object[subEntries.size()];
                                    subEntries.copyInto(subEntry);
                                    subEntryList.addElement(subEntry);
                                    // The first completed sub entry becomes the transcribed text.
                                    if (subEntryList.size() == 1) {
                                        transcribedText = subEntry;
                                    }
                                }
                                break;
                        }

                        break;
                    default:
                        break;
                }
            }
            Object[] result = null;
            // A result needs a transcribe guid and at least one phrase; otherwise null is cached
            // and status 3 follows.
            if ((transcribeGuid != null) && (entryList.size() > 0)) {
                int index = 0;

                result = new Object[4];
                result[0] = transcribeGuid;
                result[1] = new Object[entryList.
                        size()];

                entryList.copyInto((Object[])
                        result[1]);
                if (subEntryList.size() > 0) {
                    result[2] = new Object[subEntryList.
                            size()];

                    subEntryList.copyInto((Object[])
                            result[2]);
                }
                // Without sub entries, the first option of each phrase is used; phrases [[a, b],
                // [c]] give [a, c].
                if (transcribedText == null) {
                    /*
                     * No sub group, use the first option of every entry.
                     */
                    transcribedText =
                            new Object[entryList.size()];

                    Object[] subArray;
                    for (Enumeration e = entryList.elements();
                            e.hasMoreElements(); ) {
                        subArray = (Object[]) e.nextElement();
                        if ((subArray != null) && (subArray.length > 0)) {
                            transcribedText[index++] = subArray[0];
                        }
                    }
                }
                result[3] = transcribedText;
            }
            // Result, screen key and time are stored together under the lock so getCachedPromo
            // sees a consistent set.
            synchronized (cacheLock) {
                cachedPromo = result;
                cachedSource = BaseScreen.currentKey();
                cachedPromoTime = System.currentTimeMillis();
            }
        } catch (final Exception ex) {
            // Any exception, including a bad number in readVoiceOption, drops the whole result.
            cachedPromo = null;
        } finally {
            /*
             * Report it, as a success or an error
             */
            if (cachedPromo != null) {
                failTask(task, 0, null);
            } else {
                failTask(task, 3, null);
            }
        }
    }

    /**
     * Returns {text, TRUE when attribute 5385 is "t" or "true", TRUE from attribute 5383 checked
     * only when the first is unset, Integer from 5384}; a non-numeric 5384 throws
     * NumberFormatException.
     */
    private static Object[] readVoiceOption(final PayloadReader present)
            throws IOException {
        Object[] params = new Object[4];
        String tmp;

        params[0] = present.readText();
        tmp = present.getAttribute(5385);
        if ("t".equals(tmp) || "true".equals(tmp)) {
            params[1] = Boolean.TRUE;
        } else {
            tmp = present.getAttribute(5383);
            if ("t".equals(tmp) || "true".equals(tmp)) {
                params[2] = Boolean.TRUE;
            }
        }
        tmp = present.getAttribute(5384);
        if (tmp != null) {
            params[3] = new Integer(Integer.parseInt(tmp));
        }
        return params;
    }

    private static void clearQueue() throws IOException, ErrorCodeException {
        synchronized (pendingLock) {
            // Confirms delivery by dropping sent transactions; pending ones stay for the next
            // request.
            sentShares = null;
        }
    }

    /**
     * Builds text from the first sub entry of a four-slot voice result; options need four slots
     * and non-null text. Each word is appended; slot 1 TRUE adds no space, slot 2 TRUE adds one
     * unless the previous word ends in a digit, otherwise a space follows. Options "a", "5", then
     * filler "th" give "a 5 th".
     */
    public static String formatTitle(final Object[] data) {
        String title = null;
        if (!((data == null) || data.length != 4 || data[2] == null)) {
            Object[] phrase = null;
            StringBuffer phraseBuffer = new StringBuffer(64);
            Object[] entries = (Object[]) data[2];
            Object[] previous = null;
            Object[] option = null;

            if (entries != null && entries.length > 0) {
                phrase = (Object[]) entries[0];
                for (int j = 0; j < phrase.length; j++) {
                    option = (Object[]) phrase[j];
                    if (!((option == null) || option.length != 4
                            || option[0] == null)) {
                        phraseBuffer.append((String) option[0]);
                        if (option[1] != Boolean.TRUE) {
                            if (option[2] == Boolean.TRUE) {
                                /*
                                 * Filler: add a space only when the previous
                                 * word does not end with a digit.
                                 */
                                String previousText;
                                if (previous != null
                                        && (previousText = (String) previous[0]).length() > 0
                                        && !Character.isDigit(previousText.charAt(
                                                previousText.length() - 1))) {
                                    phraseBuffer.append(' ');
                                }
                            } else {
                                phraseBuffer.append(' ');
                            }
                        }
                        previous = option;
                    }
                }
            }
            title = phraseBuffer.toString();
        }
        return title;
    }

    /**
     * Returns the cached result within 120000 ms of storing, on its own screen or the front page,
     * and with an unchanged search type; otherwise clears it. Cached at T on screen x, a
     * front-page read at T+60000 succeeds, one at T+130000 clears it.
     */
    public static Object[] getCachedPromo() {
        Object[] result = null;
        String source = BaseScreen.currentKey();
        synchronized (cacheLock) {
            /*
             * Valid for two minutes, on the screen that requested it or the
             * front page, and for the same search type
             */
            if ((cachedPromo != null)
                    && (System.currentTimeMillis() < cachedPromoTime +
                    120000L)
                    && (CommonUtils.equalObjects(source, cachedSource)
                            || CommonUtils.
                            equalObjects(source, "ygo-frontpage"))
                    && CommonUtils.equalObjects(cachedSearchType,
                            getSearchType())) {
                result = cachedPromo;
            } else {
                cachedPromo = null;
            }
        }
        return result;
    }

    /**
     * Slot 0 of the cached result is the transcribe guid, used by queueItem as the discovery id.
     */
    private static String getCachedTitle() {
        String discoveryID = null;
        Object[] promo = getCachedPromo();
        if (promo != null) {
            discoveryID = (String) promo[0];
        }

        return discoveryID;
    }

    /**
     * amplitudeError is left as is, but with the time at 0 the next getAmplitudeError call resets
     * it.
     */
    public static void clearCache() {
        synchronized (cacheLock) {
            cachedPromo = null;
            cachedPromoTime = 0;
        }
    }

    /**
     * A nonzero error is reset once 120000 ms pass after the last stored voice result; the value
     * is read after the lock is released.
     */
    public static int getAmplitudeError() {
        synchronized (cacheLock) {
            if ((amplitudeError != 0)
                    && System.currentTimeMillis() > cachedPromoTime
                    + 120000L) {
                amplitudeError = 0;
            }
        }
        return amplitudeError;
    }
}
