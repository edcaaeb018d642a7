/*
 * Sends HTTP requests to a gateway server and keeps the shared session state for them: host,
 * device id, token, cookies, crumb, provisioning flags and byte counters, held in static fields
 * that are loaded once from Storage. Requests pass through layers: openWithRetry retries and may
 * start a failure re-provision, openWithProvisionCheck runs first-time, pending or daily
 * provisioning, and openConnection fetches cookies, sets headers, borrows an HttpWorker and turns
 * status codes into SourceParseException codes. Login gets a token by HTTPS password or HTTP
 * challenge, then trades it for cookies. storeFileWithStatus uploads files in ranged chunks.
 */
package unnamed;

import com.yahoo.go.app.YGo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.HttpConnection;
import javax.microedition.io.file.FileConnection;
import javax.microedition.pki.CertificateException;

/**
 * DGW client
 */
public class DgwClient implements Runnable
{
    /**
     * Session objects waiting for a login prompt. scheduleTask adds to it and run removes one
     * entry per call, both inside its monitor because the two can run on different threads.
     */
    private Vector pendingTasks = new Vector();

    /**
     * Set by initialize so the Storage reads happen only once; the static fields below are shared
     * by every DgwClient instance.
     */
    private static boolean initialized = false;
    /**
     * Current gateway host, persisted as setting 1. Null makes getHost return the default host.
     * provision replaces it only after a successful reply.
     */
    private static String host;
    private static String imei;
    public static String login;
    public static String token;
    /**
     * Holds the token while clearToken has removed it, so restoreToken can put it back.
     */
    public static String savedToken;
    public static String udpServer;
    public static boolean udpAvailable;
    public static String configId;
    /**
     * Time in ms of the last daily provisioning check, persisted as setting 14.
     * openWithProvisionCheck reprovisions once this is more than 24 hours old.
     */
    private static long lastDailyCheck = -1;
    /**
     * Time of the last failure re-provision started by openWithRetry, which allows at most one
     * every ten minutes.
     */
    private static long lastRecoveryTime = -1;
    public static boolean provisioned;

    /**
     * Response stream of the latest request on this instance. openConnection closes it before the
     * next request, and cancelLastRequest may close it.
     */
    private InputStream currentStream;
    /**
     * Incremented by each URL builder and appended through Math.abs as the t parameter, so
     * consecutive URLs differ.
     */
    public static int requestCounter;
    public static long downloadBytes;
    public static long uploadBytes;
    /**
     * Read from setting 33 by loadByteCount and written back by saveByteCount and
     * shutdownConnections.
     */
    public static long totalBytes; // same as downloadBytes + uploadBytes combined, but persisted.
    /**
     * Raised by openConnection for each error status. resetCounters zeroes it together with
     * requestCount.
     */
    public static int failureCount;
    public static int requestCount;
    public static String yCookie;
    public static String tCookie;
    public static String crumb;
    /**
     * Set by cancelLastRequest. It is checked after the worker returns, so even a finished request
     * ends in error 1003. provision, login and requests opened with resetCanceled clear it.
     */
    public boolean canceled;
    /**
     * Keeps the busy argument of the last cancel. When no worker could be acquired, true turns the
     * error into 1009 instead of 1003.
     */
    private boolean busyCancelled;
    /**
     * While false, the logged request info shows url_hidden instead of the URL.
     * fetchTokenByPassword clears it around the request that carries the password.
     */
    private boolean showUrls = true;

    /**
     * Status of the last response. openConnection replaces it with x-ystatus whenever that header
     * is present and not 200.
     */
    private int lastStatus;
    private String lastResponseText;
    /**
     * Worker serving the current request. openConnection sets it and drops it again on failure.
     */
    public HttpWorker worker;
    /**
     * Headers for the next request only: openConnection fills this table and clears it right after
     * the worker has started the request.
     */
    public Hashtable requestHeaders;
    /**
     * Filled by worker.connect and cleared before each request. Keys are looked up in lower case,
     * for example x-ystatus and x-content-length.
     */
    public Hashtable responseHeaders;
    public String lastUrl;
    /**
     * Total ms spent in startRequest. receiveTime adds up the ms spent in connect.
     */
    public long sendTime;
    public long receiveTime;
    public long acquireTime;

    /**
     * Set once, at the first response this instance receives.
     */
    public long firstResponseTime;
    public int attemptCount;
    /**
     * Per-instance Y-App-Agent value. When it is null, a non-empty AppConfig.UserAgentString is
     * sent instead.
     */
    public String appAgent = null;

    /**
     * Absolute time in ms before which provision refuses to run. It comes from the retry-after
     * attribute of a new_host reply; -1 means no delay.
     */
    private static long retryAfter = -1;

    /**
     * Value of provision_data from a redirect reply. It is sent back as the data parameter on the
     * next provision and cleared after success.
     */
    private static String provisionData = null;
    /**
     * Host named by a new_host redirect. While it is set, provision targets it and adds old_host.
     * It is cleared on success, on IO failure and on parse failures other than 1005.
     */
    private static String newHost = null;

    /**
     * Set by a redirect reply or by x-ystatus 404. openWithProvisionCheck then repeats provision
     * with provisionType before the next request.
     */
    public static boolean reprovisionRequired = false;
    /**
     * Type given to the last provision call; a pending reprovision reuses it.
     */
    public static int provisionType = 0;
    /**
     * When true, or while SessionManager is active, login URLs send src=ygodgw instead of ygohid.
     */
    public static boolean dgwMode = false;
    /**
     * Set when a plain HTTP token login got an error code and queued no prompt. A failing HTTPS
     * retry then queues the login prompt.
     */
    private boolean loginRetry;

    /**
     * Queue the session object and post this runnable for execution.
     *
     * @param startup
     *            session object
     */
    private void scheduleTask(YGo startup)
    {
        // A null session is ignored, so nothing is posted.
        if (startup == null)
        {
            return;
        }
        synchronized (pendingTasks)
        {
            pendingTasks.addElement(startup);
        }
        // Each post runs run once, and each run removes one queued entry.
        YGo.postToUi(this);
    }

    /**
     * Run the pending tasks if any.
     */
    public void run()
    {
        YGo startup = null;
        // The entry is taken under the lock, but requestLogin is called after the lock is
        // released.
        synchronized (pendingTasks)
        {
            if (!pendingTasks.isEmpty())
            {
                startup = (YGo) pendingTasks.firstElement();
                pendingTasks.removeElementAt(0);
            }
        }

        if (startup != null)
        {
            startup.requestLogin();
        }
    }

    /**
     * Create DGW Client object.
     */
    public DgwClient()
    {
        // Loads the shared static state first. The header tables belong to this instance.
        initialize();

        requestHeaders = new Hashtable();
        responseHeaders = new Hashtable();
    }

    /**
     * Load information from persistent storage.
     */
    public static void initialize()
    {
        // The class lock makes concurrent constructors read Storage only once.
        synchronized (DgwClient.class)
        {
            if (!initialized)
            {
                // The setting numbers match commit: 1 host, 2 UDP server, 3 token, 4 login, 5
                // device id, 6 provisioned flag, 13 config id, 14 last daily check.
                host = (String) Storage.getSetting(1);
                imei = getImei();
                login = (String) Storage.getSetting(4);
                token = (String) Storage.getSetting(3);
                udpServer = (String) Storage.getSetting(2);
                configId = (String) Storage.getSetting(13);
                Object tempProv = Storage.getSetting(6);
                // A missing flag counts as not provisioned.
                provisioned = tempProv == null ? false : ((Boolean) tempProv)
                        .booleanValue();

                // Cookies and crumb come from the keys that saveCookies writes, so a restart keeps
                // the session.
                yCookie = (String) Storage.get("httpycookie");
                tCookie = (String) Storage.get("httptcookie");
                crumb = (String) Storage.get("httpcrumb");

                // With no stored id, one is derived or generated once and saved as setting 5, so
                // later runs reuse the same value.
                if (imei == null)
                {
                    imei = resolveImei();
                    Storage.setSetting(5, imei);
                }

                Long tObj = (Long) Storage.getSetting(14);
                // On first run the daily check clock starts now, so the first daily provision
                // comes 24 hours later rather than at once.
                if (null == tObj)
                {
                    tObj = new Long(System.currentTimeMillis());
                    Storage.setSetting(14, tObj);
                }
                lastDailyCheck = tObj.longValue();

            }
            initialized = true;
        }

        Object[] state = { token, imei, login, new Boolean(provisioned) };
    }

    /**
     * Return the IMEI
     *
     * @return the IMEI
     */
    public static String getImei()
    {
        // Reads setting 5 lazily and returns null until an id has been stored.
        if (imei == null)
        {
            imei = (String) Storage.getSetting(5);
        }
        return imei;
    }

    /**
     * Perform a provisioning request
     *
     * @param type
     *            0=first time, 1=daily check, 2=error
     *
     * @exception IOException
     *                Thrown if communication with the server fails
     * @exception ApiException
     *                Thrown if response received from the server cannot be
     *                processed
     */
    public final void provision(int type) throws IOException, SourceParseException
    {
        new Integer(type);

        // Clears an earlier cancel so this provisioning is not reported as canceled.
        canceled = false;
        // Kept so that a pending reprovision later repeats the same type.
        provisionType = type;

        // While a redirect's retry-after window is open, provision fails at once with 1005, which
        // openWithRetry never retries.
        if (retryAfter > System.currentTimeMillis())
        {
            throw new SourceParseException(1005,
                    "Error on provision - retry after set to "+retryAfter);
        }

        // Provisioning needs cookies and a crumb. With a token they are fetched first; without one
        // the call fails with 1001.
        if (yCookie == null || tCookie == null || crumb == null)
        {
            if (token == null)
            {
                throw new SourceParseException(1001,
                        "Error on provision - token is null");
            }
            loginWithToken(token, false, false);
        }
        // The target is a pending redirect host, else the default host for failure recovery (type
        // 2), else the current host. For example, type 2 with no redirect and a provisioned host H
        // contacts the default host and sends H as old_host.
        String baseHost = newHost != null ? newHost :
                type == 2 ? getDefaultHost() : getHost();

        InputStream stream = null;
        try
        {
            // Plain HTTP is used. The device id is URL-encoded, the app list is fixed, and mail is
            // added only for a signed-in user.
            StringBuffer url = new StringBuffer("http://");

            url.append(baseHost);

            url.append("/dgw/provision?imei=");

            url.append(urlEncode(imei));

            url.append("&ygw=");
            url.append(YGo.appVersion);
            url.append("&a=");
            url.append("contacts,news,search,weather");

            // Add local to repertoire
            url.append(",local");

            url.append(",flickr");
            
            if (YGo.isSignedIn()) {
            	url.append(",mail");
            }

            // Asks the server to name the UDP server either by IP address or by host name.
            if (AppConfig.UDPUseIP) {
                url.append("&udpserver=ip");
            }
            else {
                url.append("&udpserver=name");
            }


            String t = null;
            // Type 0 sends no type parameter; 1 sends daily and 2 sends failure.
            if (type == 2)
            {
                t = "failure";
            }
            else if (type == 1)
            {
                t = "daily";
            }

            if (null != t)
            {
                url.append("&type=").append(t);
            }

            // old_host reports the host in use whenever the target may differ from it.
            if (newHost != null || type == 1 || type == 2)
            {
                url.append("&old_host=").append(getHost());
            }

            if (configId != null)
            {
                url.append("&config_id=").append(configId);
            }

            if (provisionData != null)
            {
                url.append("&data=").append(provisionData);
            }

            // The intl parameter carries YGo.language and lang carries YGo.country, as written
            // here.
            if (! (null == YGo.language))
            {
                url.append("&intl=");
                url.append(YGo.language);
            }
            if (! (null == YGo.country))
            {
                url.append("&lang=");
                url.append(YGo.country);
            }

            // The call is authenticated, needs cookies, keeps the cancel flag and is internal.
            // Internal means no nested provisioning and no retry in openWithRetry.
            stream = openWithRetry(url.toString(), null, null, true, true,
                    false, true);

            // The whole reply is expected on one line wrapped in config tags. Values are cut out
            // with indexOf, not with an XML parser.
            String s = CommonUtils.readLine(stream);
            if (s == null)
            {
                throw new RuntimeException(
                        "Provision: Empty response for: "+url);
            }

            // validate returned config
            if (!s.startsWith("<config>") || !s.endsWith("</config>"))
            {
                // An invalid reply drops the redirect, so the next attempt uses the normal host.
                newHost = null;
                throw new SourceParseException(1005,
                        "Error on provision: "+s);
            }

            // get the new_host data
            int n = s.indexOf("<new_host");
            if (n != -1)
            {
                // retry-after is given in seconds, and 13 is the length of retry-after=" up to the
                // quote. For example, retry-after="30" sets retryAfter to now plus 30000 ms.
                int m = s.indexOf("retry-after=\"");
                if (m != -1)
                {
                    int mx = s.indexOf("\"", m + 13);
                    int i = Integer
                            .parseInt(s.substring(m + 13, mx));
                    retryAfter = System.currentTimeMillis() + (i * 1000);
                }
                else
                {
                    retryAfter = -1;
                }

                // The new host is the text between the first > after the new_host tag and the next
                // <.
                m = s.indexOf(">", n);
                if (m != -1)
                {
                    int mx = s.indexOf("<", m);
                    // If this reply answered an already redirected request, the host just
                    // contacted becomes the current host before the next redirect is followed.
                    if (newHost != null)
                    {
                        host = baseHost;
                    }
                    newHost = s.substring(m + 1, mx);
                }

                n = s.indexOf("<provision_data>");
                if (n != -1)
                {
                    int mx = s.indexOf("</provision_data>");
                    // 16 is the length of the opening provision_data tag.
                    provisionData = s.substring(n + 16, mx);
                }
                else
                {
                    provisionData = null;
                }
                // Reprovisioning stays marked until a reply without new_host succeeds, so an
                // interruption here makes the next request provision again.
                reprovisionRequired = true;

                // don't update imei, config_id, and udp_server yet.
                try
                {
                    // The stream is closed here because the recursive call below returns straight
                    // away. finally closes it again and ignores any error.
                    if (stream != null)
                    {
                        stream.close();
                    }
                }
                catch (Exception ex)
                {

                }
                // The redirect is followed at once as a first-time provision. Recursion stops at a
                // reply without new_host, or with 1005 when retry-after is in the future.
                provision(DgwClient.HOST_SUCCESS);
                return;
            }

            // get the UDP server
            n = s.indexOf("<udpserver>");
            int mx = s.indexOf("</udpserver>");
            // 11 is the length of the opening udpserver tag.
            String us = s.substring(n + 11, mx);
            // Only a changed server restarts the UDP transport, and only when push is enabled.
            // Errors from the restart are ignored.
            if (!CommonUtils.equalObjects(us, udpServer))
            {
                udpServer = us;
                if (YGo.instance.pushEnabled)
                {
                    try
                    {
                        UdpTransport.stopUdp();
                        UdpTransport.startUdp();
                    }
                    catch (IOException ioe)
                    {
                    }
                }
            }

            // get the config id
            n = s.indexOf("<config_id>");
            if (-1 != n)
            {
                // Skips the 11-character opening config_id tag.
                n += 11;
                mx = s.indexOf("</config_id>");
                configId = s.substring(n, mx);
            }

            // Disabled services are read only on first-time provisioning. Mail is switched off
            // when the disabled list contains mail, and on again when the tag is absent.
            if (HOST_SUCCESS == type)
            {
                // get the list of disabled services
                n = s.indexOf("<disabled>");
                if (-1 != n)
                {
                    // Skips the 10-character opening disabled tag.
                    n += 10;
                    mx = s.indexOf("</disabled>");
                    String disabled = s.substring(n, mx);
                    int pos = disabled.indexOf("mail");
                    if (-1 != pos)
                    {
                        ConfigManager.getInstance().setMailDisabled(true);
                    }
                }
                else
                {
                    ConfigManager.getInstance().setMailDisabled(false);
                }
            }

            // On success the redirect state is cleared, the contacted host is adopted, and host,
            // config id, UDP server and the provisioned flag are persisted.
            reprovisionRequired = false;
            provisionData = null;
            newHost = null;
            host = baseHost;
            provisioned = true;
            Storage.setSetting(1, host);
            Storage.setSetting(13, configId);
            Storage.setSetting(2, udpServer);
            Storage.setSetting(6, new Boolean(provisioned));
	    	
	    	return;
        }
        catch (SourceParseException aex)
        {
            DebugLog.addEntry(105, aex.toString() + " " + aex.position);

            // Errors other than 1005 drop a pending redirect and its delay. A 1005 keeps them, so
            // the retry-after window stays in force.
            if (aex.position != 1005)
            {
                if (newHost != null)
                { // drop the redirect so that the next attempt does not use it again
                    newHost = null;
                    retryAfter = -1;
                }
            }
            throw aex;
        }
        catch (IOException e)
        {
            DebugLog.addEntry(105, e.toString());
	    	
            // Without the redirect, the next attempt recomputes its target.
            newHost = null; //make sure we recalculate that.

            // An IO failure against the default host becomes error 1006. Against any other host it
            // is only logged, and provision returns normally without having provisioned.
            if (baseHost.equals(getDefaultHost()))
            {
                throw new SourceParseException(1006,
                        "Error on provision - seems we have problems even with the default host.");
            }
        }
        finally
        {
            try
            {
                if (stream != null)
                {
                    stream.close();
                }
            }
            catch (Exception ex)
            {
            }
        }
    }

    /**
     * Values of the type argument of provision, also stored in provisionType.
     */
    private static final int HOST_SUCCESS = 0;
    private static final int DAILY_CHECK = 1;
    private static final int HOST_FAIL = 2;

    /**
     * Perform a login request. Obtain a token for the specified username and
     * password
     *
     * @param user
     *            login name of the user
     * @param password
     *            password of the user
     * @param forceHttps
     *            if true, always use secure connection
     * @exception IOException
     *                Thrown if communication with the server fails
     * @exception ApiException
     *                Thrown if response received from the server cannot be
     *                processed
     */
    public final void login(String user, String password, boolean forceHttps)
            throws SourceParseException, IOException
    {
        // Not used further in this method.
        Object[] enterSymbol = {user, new Boolean(forceHttps)};

        canceled = false;

        // make sure we reprovision and reset all the information we associate
        // with a user if the user changes.

        if (login == null || (!login.equals(user)))
        {
            // A new or different user must be provisioned again.
            provisioned = false;
        }

        // The config id belongs to the previous session, so every login drops it.
        if (configId != null)
        {
            configId = null;
            Storage.removeSetting(13);
        }

        login = user;

        // HTTPS password login needs both platform support and the caller's request. Otherwise the
        // challenge login sends an MD5 response instead of the password.
        if (AppConfig.SupportHTTPS && forceHttps) {
        	fetchTokenByPassword(user, password);
        }
        else {
        	loginWithChallenge(user, password);
        }

        // A cancel during token fetch stops here, before cookies are requested.
        if (canceled) {
            throw new SourceParseException(1003, "transfer canceled");
        }

        // The new token is traded for cookies with retry true, so a rejection queues the login
        // prompt. commit then persists the session.
        loginWithToken(token, false, true);
        commit();
    }

    /**
     * Perform a login with the specified token. Obtain cookie information based
     * on that token
     *
     * @param token
     *            token information
     * @param useHttps
     *            if true, use a secure connection
     * @param retry
     *            retry on failure
     * @exception IOException
     *                Thrown if communication with the server fails
     */
    public final void loginWithToken(String token, boolean useHttps, boolean retry)
        throws IOException
    {
    	// Only a plain HTTP call resets loginRetry, so the HTTPS fallback that follows sees what
    	// the HTTP attempt recorded.
    	if (!useHttps) {
    		loginRetry = false;
    	}
    	
        // Only the text after the first = is sent. Without any =, indexOf gives -1 and the whole
        // token is sent. For example, a token k=ABC sends ABC.
        String pwd = token.substring(token.indexOf("=") + 1);
        StringBuffer url = new StringBuffer(128);

        if (AppConfig.SupportHTTPS && useHttps)
        {
            url.append("https://");
        }
        else
        {
            url.append("http://");
        }

        Hashtable outProperties = new Hashtable();
        url.append(getLoginHost());

        url.append("/config/pwtoken_login?src=");

        if (SessionManager.isActive() || dgwMode) {
            url.append("ygodgw");
        } else {
            url.append("ygohid");
        }
        url.append("&token=");
        url.append(pwd);

        InputStream stream = null;

        try
        {
            try
            {
                // Not authenticated and internal: no cookies are attached, nothing is provisioned
                // and nothing is retried.
                stream = openWithRetry(url.toString(), null, "application/octet-stream", false, false, false, true);

                String line = CommonUtils.readLine(stream);
                if (line == null)
                {
                    throw new RuntimeException("Login with token: Empty response for: "+url);
                }

                // The first body line is a status code, 0 on success. The next lines hold the
                // crumb after an =, then the Y cookie, then the T cookie.
                if (line.equals("0") == false)
                {
                    // Codes other than 200 either queue the login prompt (retry set, on the last
                    // transport to try) or, on the plain HTTP attempt, set loginRetry.
                    if (line.equals("200") == false)
                    {
                        if ( retry &&
                             ( AppConfig.SupportHTTPS == false ||
                               useHttps == true ) )
                        {
                            /*
                             * schedule reporting of the response
                             */
                            scheduleTask(YGo.instance);
                        }
                        else if (!useHttps) {
                            loginRetry = true;
                        }
                    }
                    // Every non-zero code, 200 included, ends in 1001. Being an IOException, it
                    // reaches the catch below, which may retry over HTTPS.
                    throw new SourceParseException(1001, "Login failed first body line not \'0\' but: " + line);
                }

                line = CommonUtils.readLine(stream);
                // The crumb is the text after the first = of its line. For example, crumb=abc
                // gives abc.
                int n = line.indexOf('=') + 1;
                crumb = line.substring(n);

                yCookie = CommonUtils.readLine(stream);
                tCookie = CommonUtils.readLine(stream);
            }
            finally
            {
                try
                {
                    if (stream != null)
                    {
                        stream.close();
                    }
                }
                catch (Exception ex)
                {
                }
            }

            // fall back to Set-cookie entries when the body carried no cookies
            if (null == yCookie && null == tCookie)
            {
                Enumeration keys = outProperties.keys();
                while (keys.hasMoreElements())
                {
                    String it = (String) keys.nextElement();
                    if ("Set-cookie".equals(it))
                    {
                        String s = (String) outProperties.get(it);
                        // A cookie is classed by its first character, Y or T.
                        if (s.charAt(0) == 'Y')
                        {
                            yCookie = s;
                        }
                        else if (s.charAt(0) == 'T')
                        {
                            tCookie = s;
                        }
                    }
                }
            }
            // Attributes after the first ; are cut off before the cookies are saved.
            trimCookies();
            saveCookies();
        }
        catch (SecurityException e)
        {
            /*
             * in any case of given HTTPS connection attempt to report
             */
            if (useHttps && loginRetry) {
                scheduleTask(YGo.instance);
            }
            throw e;
        }
        catch (IOException ioe)
        {
            /*
             * in any case of given HTTPS connection attempt to report
             */
            if (useHttps && loginRetry) {
                scheduleTask(YGo.instance);
            }
            
            // A failed plain HTTP login is tried once more over HTTPS when supported. That call
            // cannot recurse again because useHttps is then true.
            if (AppConfig.SupportHTTPS && !useHttps)
            {
                loginWithToken(pwd, true, retry);
                return;
            }
            throw ioe;
        }
    }

    /**
     * Keeps only the text before the first ;, so a cookie like Y=v; path=/ becomes Y=v. It runs
     * only when both cookies exist, and a ; at index 0 leaves a cookie unchanged.
     */
    private static final void trimCookies()
    {
        if (null != yCookie && null != tCookie)
        {
            int n = yCookie.indexOf(';');
            if (n > 0)
            {
                yCookie = yCookie.substring(0, n);
            }

            n = tCookie.indexOf(';');
            if (n > 0)
            {
                tCookie = tCookie.substring(0, n);
            }
        }
    }

    /**
     * Perform a login with user name and password via HTTPS. Receive the new
     * token if login was successfull; on failure fall back to the challenge
     * login.
     *
     * @param user
     *            login of the user
     * @param password
     *            password of the user
     * @exception IOException
     *                Thrown if communication with the server fails
     * @exception ApiException
     *                Thrown if response received from the server cannot be
     *                processed
     */
    private void fetchTokenByPassword(String user, String password)
            throws SourceParseException, IOException
    {
        try
        {
            // User and password go through bytesToLatin1 and then urlEncode before they enter the
            // query.
            String trickedUserName = CommonUtils.bytesToLatin1(user);
            String trickedPassword = CommonUtils.bytesToLatin1(password);

            String eUser = urlEncode(trickedUserName);
            String ePassword = urlEncode(trickedPassword);

            StringBuffer url = new StringBuffer(128);
            url.append("https://");
            url.append(getLoginHost());

            url.append("/config/pwtoken_get?login=");
            url.append(eUser);

            url.append("&passwd=");
            url.append(ePassword);

            url.append("&src=");
            if (SessionManager.isActive() || dgwMode) {
                url.append("ygodgw");
            } else {
                url.append("ygohid");
            }

            // This URL carries the password, so its log entry shows url_hidden.
            showUrls = false;

            String token = requestToken(url.toString());
            // An empty token leaves the stored token unchanged.
            if (token != null && token.length() > 0)
            {
                DgwClient.token = token;
            }
        }
        catch (IOException ioe)
        {
            // Any IOException falls back to the challenge login. That includes a
            // SourceParseException from requestToken, so a rejected password is also tried once by
            // challenge.
            DebugLog.addEntry(102, ioe.getMessage());
            loginWithChallenge(user, password);
        } 
        catch (SecurityException se)
        {
            // A SecurityException from the HTTPS connection also falls back to the challenge
            // login.
            loginWithChallenge(user, password);
            DebugLog.addEntry(102, "SecurityException: " + se.getMessage());
        }
       finally
       {
            // Runs on every path, so URL logging is always switched back on.
            showUrls = true;
       }
    }

    /**
     * With proxied logins the login path sits under /dgw/login on the gateway host, and callers
     * append their own path. Otherwise a fixed login host is used.
     */
    private static String getLoginHost() {

    	if (AppConfig.ProxyLoginRequests) {
            return getHost() + "/dgw/login";
    	}
    	return "mobile.login.yahoo.com";
    }

    /**
     * Perform the login via HTTP with user name and password
     */
    private void loginWithChallenge(String user, String password) throws SourceParseException, IOException {
        InputStream stream = null;
        try
        {
            StringBuffer url = new StringBuffer(128);
            url.append("http://");
            url.append(getLoginHost());
            url.append("/ws/get_challenge");

            // Internal and unauthenticated, like all login requests, so it runs no provisioning
            // and no retry.
            stream = openWithRetry(url.toString(), null, "application/octet-stream", false, false, false, true);

            String line = CommonUtils.readLine(stream);
            if (line == null)
            {
                throw new RuntimeException("Empty response for: " + url);
            }
            // A non-zero status is logged as entry 101 and reported as 1001.
            if (line.equals("0") == false)
            {
                DebugLog.addEntry(101, line);
                throw new SourceParseException(1001, "Get Challenge request failed with error: " + line);
            }

            String challenge = CommonUtils.readLine(stream);

            // The password itself is never sent. saltedMd5Hex combines it with the challenge, and
            // the hex result goes in passwd with md5=1.
            String response = CommonUtils.saltedMd5Hex(password, challenge);
            // url encode the username since it might contain the any one of the following reserved: ;/?:@&=+$, characters
            String eUser = urlEncode(CommonUtils.bytesToLatin1(user));

            // fetch token
            url.setLength(0); // reuse buffer
            // The URL buffer is reused for the token request, which must echo the challenge it
            // answers.
            url.append("http://");
            url.append(getLoginHost());

            url.append("/config/pwtoken_get?login=");
            url.append(eUser);

            url.append("&src=");
            if (SessionManager.isActive() || dgwMode) {
                url.append("ygodgw");
            } else {
                url.append("ygohid");
            }

            url.append("&passwd=");
            url.append(response);

            url.append("&challenge=");
            url.append(challenge);

            url.append("&md5=1");

            // An empty result leaves the stored token unchanged.
            String token = requestToken(url.toString());
            if (token != null && token.length() > 0)
            {
                DgwClient.token = token;
            }
        }
        finally
        {
            if (stream != null) {
                try
                {
                    stream.close();
                }
                catch (IOException ex)
                {
                }
            }
        }
    }

    /**
     * Request a token from an url and read the token from the response
     *
     * @param url
     *            url to fetch the token from
     * @exception ApiException
     *                Thrown if the URL does not return the expected response
     * @exception IOException
     *                Thrown if the communication with the server failed
     */
    private String requestToken(String url) throws SourceParseException, IOException
    {
        InputStream stream = null;
        try
        {
            // All token requests pass through here, so both login paths share the same reply
            // parsing.
            stream = openWithRetry(url, null, "application/octet-stream", false, false, false, true);

            String line = CommonUtils.readLine(stream);
            if (line == null)
            {
                throw new RuntimeException("Empty response for: " + url);
            }

            // Code 1238 clears the login name and becomes error 1008. Other non-zero codes become
            // 1001, and both are logged as entry 100.
            if (line.equals("0") == false)
            {
                if (line.equals("1238")) {
                    DebugLog.addEntry(100, line);
                    login = null;
                    throw new SourceParseException(1008, "User is under 13" + line);
                }
                else {
                    DebugLog.addEntry(100, line);
                    throw new SourceParseException(1001, "Bad login response: " + line);
                }
            }

            line = CommonUtils.readLine(stream);
            // The first five characters of the second line are dropped, and the rest is returned
            // as the token.
            return line.substring(5);
        }
        finally
        {
            // Close errors are ignored. finally then clears the cookies on every outcome, so the
            // next authenticated request fetches new ones with the token.
            if (stream != null)
            {
                try
                {
                    stream.close();
                }
                catch (Exception ex)
                {
                }
            }
            // also clean the cached cookies, they might have become invalid.
            clearCookies();
        }
    }

    /**
     * Check whether the user can use YGO services.
     */
    public static boolean isYGoEnabled() {
        // Only the sign-in state decides.
        return YGo.isSignedIn();
    }

    /**
     * Marks UDP push as usable when the platform has datagram connections.
     */
    public static void activateUdp()
    {
        try
        {
            // Loading the class by name tests for datagram support without linking to it. Any
            // Throwable, for example ClassNotFoundException, marks UDP unavailable.
            Class.forName("javax.microedition.io.DatagramConnection");
            udpAvailable = true;
        }
        catch (Throwable t)
        {
            udpAvailable = false;
        }
    }

    /**
     * Check whether provisioning named a UDP server.
     */
    public static boolean isUdpEnabled()
    {
        // An empty server name counts as no server.
        return (udpServer != null) && (udpServer.length() > 0);
    }

    /**
     * Return the URL for a DGW call.
     */
    public static String buildDgwUrl(String appType)
    {
        // Builds from the current host and increments the shared counter. For example, with the
        // counter at 4 the URL ends with t=5.
        StringBuffer sb = new StringBuffer("http://");
        sb.append(getHost());
        sb.append("/dgw?imei=");
        sb.append(urlEncode(imei));
        sb.append("&apptype=");
        sb.append(appType);
        sb.append("&appver=");
        sb.append(YGo.appVersion);
        sb.append("&t=");
        sb.append(Math.abs(++requestCounter));

        return sb.toString();
    }

    /**
     * Build MS url.
     * @param secure - use HTTPS if true
     * @return url string
     */
    public static String buildMsUrl(boolean secure)
    {
        // Unlike buildBrowserUrl, secure is not checked against AppConfig.SupportHTTPS here.
        StringBuffer sb = new StringBuffer("http");
        if (secure)
        {
            sb.append("s");
        }
        sb.append("://");
        sb.append(getHost());
        sb.append("/dgw/ms?i=");
        sb.append(urlEncode(imei));
        sb.append("&t=");
        sb.append(Math.abs(++requestCounter));

        return sb.toString();
    }

    /**
     * Return the host.
     */
    public static String getHost()
    {
        return (host != null) ? host : getDefaultHost();
    }

    /**
     * Set the host
     *
     * @param newHost
     *            host
     */
    public static void setHost(String newHost)
    {
        if (newHost != null)
        {
            host = newHost;
        }
    }

    private static String getDefaultHost()
    {
        return YGo.defaultHost;
    }

    /**
     * Clear the token from memory so it does not get committed.
     */
    public static void clearToken()
    {
        if (savedToken == null)
        {
            savedToken = token;
        }
        token = null;
        clearCookies();
        commit();
    }

    /**
     * Restore the token for use
     */
    public static void restoreToken()
    {
        if (token == null)
        {
            token = savedToken;
        }
        savedToken = null;
    }

    /**
     * Open a stream, perform retries and reporting.
     */
    public final InputStream openStream(String url, byte[] body)
        throws SourceParseException, IOException
    {
        // Authenticated, needs cookies, resets the cancel flag and is not internal, so it gets the
        // full provisioning and retry path.
        return openWithRetry(url, body, "application/octet-stream", true, true, true, false);
    }

    /**
     * Open a stream, perform retries and reporting.
     */
    public final InputStream openStream(String url, byte[] body, boolean allowCanceled)
        throws SourceParseException, IOException
    {
        // The caller's flag decides whether the request authenticates.
        return openWithRetry(url, body, "application/octet-stream", allowCanceled, true, true, false);
    }

    /**
     * Open a stream without failing when no cookies could be fetched.
     */
    public final InputStream openStreamNoRetry(String url, byte[] body)
            throws SourceParseException, IOException
    {
        // Since cookies are not required, a failed cookie fetch does not raise 1001; the request
        // goes out without X-Cookie.
        return openWithRetry(url, body, "application/octet-stream", true, false, true, false);
    }

    /**
     * Return the URL for browsing within DGW.
     *
     * @param secure
     *            use HTTPS if true
     */
    public static String buildBrowserUrl(boolean secure)
    {
        StringBuffer sb = new StringBuffer(140);
        sb.append("http");
        // HTTPS is used only when supported, but s=1 depends on secure alone.
        if (secure && AppConfig.SupportHTTPS)
        {
            sb.append("s");
        }
        sb.append("://");
        sb.append(getHost());
        sb.append("/dgw/browser?v=1.6&imei=");
        sb.append(urlEncode(imei));
        sb.append("&t=");
        sb.append(Math.abs(++requestCounter));
        if (secure)
        {
            sb.append("&s=1");
        }
        String ret = sb.toString();

        return ret;
    }

    /**
     * Open a Stream for a given mime type.
     *
     * @exception IOException
     *                Thrown if communication with the server fails.
     */
    public final InputStream openStreamWithType(String location,
            String mimetype) throws SourceParseException, IOException
    {
        // An authenticated GET with a chosen type. Provisioning can still run, and the cancel flag
        // is not reset.
        return openWithRetry(location, null, mimetype, true, false, false,
                false);
    }

    /**
     * Store a file onto the server
     *
     * @param contentType
     *            path element under the device's filestore
     * @param file
     *            source file
     * @param type
     *            content type of the upload
     * @param chunkSize
     *            maximum chunk size
     * @param isMovie
     *            if true, ask the server how much was already stored and
     *            resume from there
     * @return the binary id returned by the server
     * @exception ApiException
     *                Thrown if the upload fails
     */
    public final String storeFile(String contentType, FileConnection file,
            String type, long chunkSize, boolean isMovie)
            throws SourceParseException
    {
    	// Same upload, with a status array that is thrown away.
    	return storeFileWithStatus(contentType, file, type, chunkSize, isMovie, null);
    }
    /**
     * Store a file, tells how the upload went back in a uploadDetails parameter
     * if uploadDetails != null.
     *
     * @param uploadDetails
     *            is an array of 5 integers that describe the result:
     *
     *             [0] lastSuccessfulChunk
     *             [1] bytesUploadedInLastsuccessfulChunk
     *             [2] retryCount
     *             [3] status
     *             [4] canceled flag as provided by the caller
     *
     */
    public final String storeFileWithStatus(String contentType, FileConnection file,
            String type, long chunkSize, boolean isMovie, int[] uploadDetails)
    										throws SourceParseException
    {
		// A missing or wrong-sized array is replaced, so the caller gets no details back and
		// cannot cancel through index 4.
		if (null == uploadDetails || uploadDetails.length != 5)
		{
			uploadDetails = new int[5];
		}

        // The device id is part of the upload path, so without one nothing is sent.
        if (imei == null)
        {
            throw new SourceParseException(1002, "exchange url not set");
        }
        String baseUrl = "";
        long currentOffset = 0;
        InputStream fileStream = null;
        InputStream responseStream = null;
        String ret = null;
        StringBuffer url = new StringBuffer("http");
        url.append("://").append(getHost()).append("/dgw/filestore/").append(
                urlEncode(imei)).append("/").append(urlEncode(contentType))
                .append("?resp=xml");
        long fileSize = -1;

        baseUrl = url.toString();
        try
        {
            fileSize = file.fileSize();
            long remainingSize = fileSize;
            // A resumable upload first sends a headers-only PUT. x-content-length gives the bytes
            // already stored and becomes the start offset. For example, a 1000-byte file with 400
            // stored starts at 400 with 600 remaining.
            if (isMovie) {
	            String contentRange = null;
	            InputStream ris = null;
	            try {
	                String putUrl = url + "&put=1&headersonly=1";
	                // Not internal, authenticated and needs cookies. The reply headers land in
	                // responseHeaders.
	                ris = openWithProvisionCheck(putUrl, null, null, 0, -1, -1, true, true, false, false);
	                // if we get a content length in the reply headers, add it to get a new currentOffset
	                if (responseHeaders.containsKey("x-content-length")) {
	                    contentRange = (String) responseHeaders.get("x-content-length");
	                    try {
	                        // An unparsable value keeps offset 0 and the full size.
	                        currentOffset = Long.parseLong(contentRange);
	                        remainingSize = fileSize - currentOffset;
	                    }
	                    catch (Exception ex) {
	                    }
	                }
	            } catch (SourceParseException aex) {
	                // 404 means nothing is stored yet, so the upload starts at 0. Any other error
	                // sets status 1 and aborts.
	                if (aex.position == 404) {
	                    // if the file does not exist on the server, set currentOffset
	                    // to 0 and set remainingSize = filesize
	                    currentOffset = 0;
	                } else {
	                    uploadDetails[3] = 1; // we are failing on failed get_headers
	                    throw aex;
	                }
	            }
	            finally {
	                if (ris != null) {
	                    try {
	                        ris.close();
	                        ris = null;
	                    }
	                    catch (Exception ex) { }
	                }
	            }
            }
            
            fileStream = file.openInputStream();
            if (currentOffset > 0) {
                // Skips the bytes the server already holds.
                fileStream.skip(currentOffset);
		    }
		    
            // Rounds up. For example, 600 remaining bytes with chunkSize 256 gives 3 chunks, sent
            // as 256, 256 and 88 bytes.
            int chunks = (int) Math.ceil((double) remainingSize / chunkSize);
            if (0 == chunks)
            {
            	//this can be the case with a large chunk size, and the purpose is to allow a file upload to complete, anyway
            	chunks = 1; 
            }
		    Object[] chunkInfo = {new Long(remainingSize), new Long(chunkSize), new Integer(chunks)};
		    for (int chunkNumber = 0; chunkNumber < chunks; chunkNumber++)
		    {
		        new Integer(chunkNumber);
		        // Each response is closed before the next chunk, so only the last chunk's reply is
		        // parsed.
		        if (responseStream != null)
		        {
		            responseStream.close();
		        }
		        // if the remaining yet un-uploaded file size is less than chunkSize, then just
		        // set the remaining size as chunkSize to upload
		        if (fileSize < ( (chunkSize + currentOffset)))
		        {
		            // The last chunk shrinks to what is left. For example, at offset 912 of a
		            // 1000-byte file, 256 becomes 88.
		            chunkSize = fileSize - currentOffset;
		        }
		
		        // With mark support, a failed chunk can be resent from its start; the read limit
		        // is the chunk size plus 5.
		        boolean supportReset = fileStream.markSupported();
		
		        if (supportReset)
		        {
		            fileStream.mark((int)chunkSize +5);
		        }
		        // Each chunk gets two attempts at most.
		        for (int attempt = 0; attempt < 2; attempt++)
		        {
				    try
					{
						// Index 4 is the caller's cancel flag, checked before every attempt.
						if (uploadDetails[4] == 1)
						{//canceled ...
							throw new SourceParseException(1003, "transfer canceled");
						}
						uploadDetails[2] = attempt;
				        // openConnection sends Content-Range bytes offset-(offset+len)/fileSize
				        // and Content-Length len for this chunk.
				        responseStream = openWithProvisionCheck(baseUrl, fileStream, type, fileSize, currentOffset, chunkSize, true, true, false, false);
						uploadDetails[0] = chunkNumber;
						// Adds the chunk size, masked with 0xFFFFFFF, to the byte count of the
						// last successful chunk.
						uploadDetails[1] += (int)chunkSize&0xFFFFFFF;
				
				        // we are able to upload the chunk of the file successfully,
				        // hence break out of the loop.
					    break;
					}
					catch (IOException ex) // OutOfMemoryError is an Error - not IOException
					{
						// Status 2 marks a failed chunk attempt.
						uploadDetails[3] = 2;
						// A second failure of the same chunk ends the upload.
						if (attempt == 1)
					    {//this means we failed, even after resetting the mark and re-stream from the beginning of the chunk to upload
					    	throw ex;
					    }
					
					    if (ex instanceof SourceParseException)
					    {
					        // 1003 means canceled, so there is no second attempt.
					        if (((SourceParseException) ex).position == 1003)
					        {
					        	//This has been done by the user or server, try no more.
					            throw ex;
					        }
					    }
					
					    // Rewinds to the start of the chunk. Without mark support, the file is
					    // reopened and skipped to the current offset.
					    if (supportReset)
					    {
					        fileStream.reset();
					    }
					    else
					    {
					        fileStream.close();
					        fileStream = file.openInputStream();
					        if (currentOffset > 0) {
					            fileStream.skip(currentOffset);
					        }
					    }
				        continue;
				    }
				}
		        // Once a chunk succeeds, the retry count in the array is reset for the next one.
		        uploadDetails[2] = 0; //reset to zero retries

		        // Advances by the size just sent.
		        currentOffset += chunkSize;
		    }
		    // The final reply is expected as one UTF-8 line that contains a BinaryID element.
		    ret = CommonUtils.readUtf8Line(responseStream);
		    if( ret == null )
		    {
		        throw new RuntimeException("storeFile: Empty response for: "
		                + url);
		    }
		    int start, index;
		    start = ret.indexOf("<BinaryID>");
		    index = ret.indexOf("</BinaryID>");
		    // A missing or empty-order tag pair sets status 3.
		    if (start < 0 || index <= start)
		    {
		        uploadDetails[3] = 3;
		        throw new SourceParseException(url.toString(), "failed to upload binary - no binary id returned");
		    }
		    // skip the opening tag
		    start = start + 10;
		    // 10 is the length of the opening BinaryID tag.
		    ret = ret.substring(start, index);
        } 
        catch (OutOfMemoryError oom)
        {
            // file too large
            uploadDetails[3] = 4;
            // Status 4 is set for running out of memory.
            throw new SourceParseException(url.toString(), "storeFileOntoServer() Out of memory error");
        }
        catch (IOException ioe)
        {
            // Any IO failure sets status 5, replacing the 2 of a failed chunk. Parse exceptions
            // pass through; other errors are wrapped with the URL.
            uploadDetails[3] = 5;
	        if (ioe instanceof SourceParseException) {
	            throw (SourceParseException)ioe;
	        }
	        throw new SourceParseException(url.toString(), "storeFileOntoServer() exception:" + ioe.toString() + ioe.getMessage());
        }
        finally
        {
            try
            {
                if (responseStream != null)
                {
                    responseStream.close();
                }
            }
            catch (Exception ioex)
            {
            }
            try
            {
                if (fileStream != null)
                {
                    fileStream.close();
                }
            }
            catch (Exception ioex)
            {
            }
        }
		// Status 0 is written only here; every failure path above has thrown.
		uploadDetails[3] = 0; //success
        return ret;
    }

    /**
     * Open stream and perform retries on failures.
     *
     * @return the response stream
     */
    private InputStream openWithRetry(String url, byte[] body, String type,
            boolean authenticate, boolean requireCookies, boolean resetCanceled, boolean internalRequest)
            throws SourceParseException, IOException
    {
        // The ten-second limit below is measured from this first attempt.
        int retries = 0;
        long autoRetryTime = System.currentTimeMillis();

        do
        {
            ByteArrayInputStream bais = null;
            if (body != null)
            {
                // A new stream is built from the array on each attempt, so a retry resends the
                // body from the start.
                bais = new ByteArrayInputStream(body);
            }
            try
            {
                // No range is given (offset and len are -1), so a body is sized with available().
                return openWithProvisionCheck(url, bais, type, 0, -1, -1, authenticate, requireCookies, resetCanceled, internalRequest);
            }
            catch (CertificateException ce)
            { // CertificateException is also an IOException
                // Certificate errors are rethrown before the IOException branch, so they are never
                // retried.
                throw ce;
            }
            catch (IOException ex)
            {
                if (ex instanceof SourceParseException)
                {
            		int errorCode = ((SourceParseException) ex).position;
                    // Cancel (1003), blocked provisioning (1005), disabled service (1007) and
                    // worker failures (1009, 1010) are final.
                    if (errorCode == 1005
                            || errorCode == 1003
                            || errorCode == 1009
                            || errorCode == 1010
                            || errorCode == 1007)
                    {
                        throw ex;
                    }
                    else if (errorCode >= 400 && errorCode < 500
                            && errorCode != 401)
                    {
                        // Client errors from 400 to 499 are final too, except 401. openConnection
                        // has cleared the cookies for a 401, so the retry logs in again.
                        throw ex;
                    }
                }
                // all retries happen withing reasonable time:
                if (System.currentTimeMillis() - autoRetryTime > 10000)
                {
                    // No new attempt starts once more than 10 s have passed since the first.
                    throw ex;
                }

                if (internalRequest)
                {
                    // Internal requests never retry, which keeps provisioning and login from
                    // nesting retries.
                    throw ex;
                }
                // At most two attempts: the first failure raises retries to 1 and loops, the
                // second throws.
                if (2 == ++retries)
                {
                    throw ex;
                }
            }
            finally
            {
                if (bais != null)
                {
                    try
                    {
                        bais.close();
                    }
                    catch (Exception ex)
                    {
                    }
                }

                // trigger re-provision
                if (2 == retries && token != null && !internalRequest)
                {
                    // This finally runs while the second failure is thrown. With a token, a
                    // failure re-provision (type 2) against the default host starts, at most once
                    // every 10 minutes. Its errors are ignored so the original exception
                    // propagates.
                    long curTime = System.currentTimeMillis();
                    if (curTime - lastRecoveryTime > (10 * 60 * 1000))
                    {
                        try
                        {
                            newHost = null;
                            lastRecoveryTime = System.currentTimeMillis();
                            provision(HOST_FAIL);
                        }
                        catch (Exception ex2)
                        {
                        }
                    }
                }
            }
        }
		while (true);
    }

    /**
     * Return the url without its query part, which may carry credentials.
     */
    private static String urlForLog(String url)
    {
        if (url == null)
        {
            return null;
        }
        int query = url.indexOf('?');
        return query < 0 ? url : url.substring(0, query);
    }

    /**
     * Open URL with extra checks after.
     *
     * @return the response stream
     */
    private InputStream openWithProvisionCheck(String url, InputStream stream,
    										   String type, long contentlength, long offset, long len, boolean authenticate, boolean requireCookies, boolean resetCanceled, boolean internalRequest)
    										   throws SourceParseException, IOException
    {
		// Only callers that ask for it clear an earlier cancel.
		if (resetCanceled) {
			canceled = false;
		}
        try
        {
            if (token != null && (!internalRequest) && YGo.isFicDone())
            { // no reprovisioning before typing username/password
                // Provisioning runs only with a token, for non-internal requests, and once
                // YGo.isFicDone is true. provision and the logins are internal, so they never
                // recurse into it.
                if (!provisioned)
                {
                    // first time provisioning
                    provision(HOST_SUCCESS);
                }
                else if (reprovisionRequired)
                {
                    // Within the retry-after window, a pending reprovision blocks the request with
                    // 1005.
                    if (retryAfter >= System.currentTimeMillis())
                    {
                        throw new SourceParseException(1005,
                        "reprovisioning required but delayed.");
                    }
                    else
                    {
                        // reprovisioning required
                        provision(provisionType);
                    }
                }
                else
                {

                    // daily check if provisioned for repertoire changes
                    if ((lastDailyCheck + (24 * 60 * 60 * 1000)) < System
                            .currentTimeMillis())
                    {
                        // The time is persisted before provisioning, so a failing daily check is
                        // not repeated for 24 hours.
                        lastDailyCheck = System.currentTimeMillis();
                        Storage.setSetting(14, new Long(lastDailyCheck));
                        // Clearing cookies makes provision log in with the token before it runs.
                        clearCookies();
                        provision(DAILY_CHECK);
                    }
                }
            }
            // authRetried is always false here, so a 401 always raises the 401 error.
            return openConnection(url, stream, type, contentlength, offset, len, authenticate, requireCookies, false);
        }
        catch (SourceParseException ex)
        {
            // While canceled, any error except 1009 and 1010 is rewritten in place to 1003.
            // Otherwise it is logged without the query part.
            if (canceled && (ex.position != 1009) && (ex.position != 1010))
            {	
                ex.position = 1003;
            }
            else
            {
                DebugLog.addEntry(107, " HTTP " + ex.position
                        + " from " + urlForLog(url));
            }
            throw ex;
        }
        catch (Exception ex)
        {
            // While canceled, any other failure becomes 1003 as well.
            if (canceled)
            {
                throw new SourceParseException(1003, "Transfer was canceled");
            }

            DebugLog.addEntry(107, " Error " + ex.toString()
                    + " from " + urlForLog(url));
            // Security, IO and runtime exceptions pass through unchanged; other checked exceptions
            // become RuntimeException.
            if (ex instanceof SecurityException)
            {
                throw (SecurityException) ex;
            }
            if (ex instanceof IOException)
            {
                throw (IOException) ex;
            }
            else if (ex instanceof RuntimeException)
            {
                throw (RuntimeException) ex;
            }
            else
            {
                throw new RuntimeException(ex.toString());
            }
        }

    }

    /**
     * Open a stream using the worker thread. Adds proper headers like cookies
     * and content-type.
     */
    private InputStream openConnection(String url, InputStream stream,
                                       String type, long contentlength, long offset, long len,
                                       boolean authenticate, boolean requireCookies, boolean authRetried)
    									throws SourceParseException, IOException, Exception
    {
        long permissionTime = 0;
        long startTime = 0;
        attemptCount++;
        boolean success = false;
        String fullCookie;

        // The previous response stream is closed before a new request starts.
        if (currentStream != null)
        {
            currentStream.close();
            currentStream = null;
        }

        try
        {
            // If a token exists but a cookie is missing, a token login runs. If both cookies are
            // still missing afterwards, 1001 is thrown only when the caller requires cookies.
            if (authenticate && token != null
                    && (yCookie == null || tCookie == null))
            {
                loginWithToken(token, false, false);

                if (null == yCookie && null == tCookie)
                {
                    if (requireCookies)
                    {
                        throw new SourceParseException(1001,
                                "Token exists but fetch cookies failed.");
                    }
                }
            }

            if (authenticate && crumb != null)
            {
                // The crumb is appended as parameter c, after ? or &.
                url += (url.indexOf("?") > 0) ? "&" : "?";
                url += "c=" + crumb;
            }
            // A URL of exactly 255 characters gets &dummy=1, which makes it 263 characters long.
            if (255 == url.length())
            {
                url += "&dummy=1";
            }

            long enterTime = System.currentTimeMillis();
            acquireTime += System.currentTimeMillis() - enterTime;

            // The URL length is counted as uploaded bytes.
            addUploadBytes(url.length());

            // Waits for a free HttpWorker. Null means the wait ended through a busy cancel (1009),
            // a user cancel (1003) or a timeout (1010).
            this.worker = HttpWorker.acquireWorkerWait(this, false, null);

            if (worker == null)
            {
                if (busyCancelled)
                { // busy don't check for canceled.
                    throw new SourceParseException(1009,
                            "Aquiring worker was canceled by busy dlg");
                }
                else if (canceled)
                {// user has canceled us, return.
                    throw new SourceParseException(1003,
                            "Aquiring worker failed being canceled");
                }
                else
                {
                    throw new SourceParseException(1010,
                            "Aquiring worker failed due to timeout");
                }
            }

            Object[] requestInfo = { (stream != null) ? " POST" : " GET",
                              (showUrls ? url : "url_hidden"),
                              type,
                              new Boolean(authRetried),
                              new Boolean(authenticate) };

            // The two cookies are sent joined as Y;T; in X-Cookie.
            if (authenticate && yCookie != null && tCookie != null)
            {
                StringBuffer c = new StringBuffer(yCookie.length()
                                                  + tCookie.length() + 1);
                c.append(yCookie);
                c.append(';');
                c.append(tCookie);
                c.append(';');
                fullCookie = c.toString();
                requestHeaders.put("X-Cookie", fullCookie);
            }

            if (appAgent != null)
            {
                requestHeaders.put("Y-App-Agent", appAgent);
            }else if (null != AppConfig.UserAgentString &&
                      0 != AppConfig.UserAgentString.length())
            {
                requestHeaders.put("Y-App-Agent", AppConfig.UserAgentString);
            }

            // Content-Type is sent only with a body.
            if (type != null && stream != null)
            {
                requestHeaders.put("Content-Type", type);
            }

            if (imei != null)
            {
                // The device id goes in X-Client-ID with an IMSI= prefix.
                requestHeaders.put("X-Client-ID", "IMSI=" + imei);
            }

            requestHeaders.put("Cache-Control", "no-cache, no-transform");

            if (null != YGo.getDeviceTypeId())
            {
                requestHeaders.put("X-detectID", YGo.getDeviceTypeId());
            }

            try
            {
                // A chunk with a range sends Content-Range and Content-Length len, for example
                // bytes 400-656/1000 and 256. A length without a range sends only the total. A
                // body without a length is sized by available().
                if(stream != null && contentlength > 0)
                {
                    if(offset < 0 || len < 0)
                    {
                        requestHeaders.put("Content-Length", contentlength + "");
                        String message = "Content-Lenth set to " + contentlength;
                    }
                    else
                    {
                        String contentRange = "bytes " + offset + "-" + (offset + len) + "/" + contentlength;
                        requestHeaders.put("Content-Range", contentRange);
                        requestHeaders.put("Content-Length", len + "");
                    }
                }
                else if(stream != null)
                {
                    requestHeaders.put("Content-Length", stream.available() + "");
                }

                startTime = System.currentTimeMillis();

                // len is -1 unless a chunk is being uploaded.
                this.worker.startRequest(url, stream, len, requestHeaders);

                permissionTime = System.currentTimeMillis();
                sendTime += permissionTime - startTime;

                requestCount++;

                // Cleared once the request has started, so the request headers apply once and
                // responseHeaders holds only this reply.
                this.responseHeaders.clear();
                this.requestHeaders.clear();

                // connect returns the status at index 0, the reason text at 1 and the body stream
                // at 3.
                Object[] retValues = this.worker.connect(responseHeaders);

                lastStatus = ((Integer) retValues[0]).intValue();
                lastResponseText = (String) retValues[1];
                currentStream = (InputStream) retValues[3];

                if (0 == firstResponseTime)
                {
                    firstResponseTime = System.currentTimeMillis();
                }

                long servertime = System.currentTimeMillis();
                receiveTime += servertime - permissionTime;
                permissionTime = servertime;
            }
            catch (IOException ioe)
            {
                throw ioe;
            }
            finally
            {
                // The thread priority is set to 2 whether or not the request succeeded.
                Thread.currentThread().setPriority(2);
            }

            new Integer(lastStatus);

            if (canceled == true)
            {
                // A cancel during the request throws away the response as 1003.
                throw new SourceParseException(1003, "transfer canceled");
            }

            int ystatus = HttpConnection.HTTP_OK;

            // x-ystatus, when present, drives the status checks below.
            String hs = (String) responseHeaders.get("x-ystatus");
            if (hs != null)
            {
                ystatus = Integer.parseInt(hs);
            }

            // A 401 from either source clears the cookies and throws 401, which openWithRetry
            // retries with a fresh login.
            if ((HttpConnection.HTTP_UNAUTHORIZED == lastStatus || HttpConnection.HTTP_UNAUTHORIZED == ystatus)
                    && !authRetried)
            {
                clearCookies();
                failureCount++;

                throw new SourceParseException(401,
                "Unauthorized response received.");
            }

            // x-ystatus 404 marks a reprovision and throws 1005. openWithRetry does not retry it,
            // and the next request provisions first.
            if (HttpConnection.HTTP_NOT_FOUND == ystatus)
            {
                // trigger provisioning again
                reprovisionRequired = true;
                failureCount++;

                throw new SourceParseException(1005,
                "device unknown after retry: " + lastResponseText);
            }

            if (HttpConnection.HTTP_GONE == ystatus)
            {
                failureCount++;

                // x-ystatus 410 keeps the HTTP status as its error code.
                throw new SourceParseException(lastStatus,
                "device needs update: " + lastResponseText);
            }
            if (HttpConnection.HTTP_FORBIDDEN == ystatus)
            {
                failureCount++;

                // x-ystatus 403 becomes 1007, which openWithRetry does not retry.
                throw new SourceParseException(1007,
                "service disabled: " + lastResponseText);
            }

            if (ystatus != HttpConnection.HTTP_OK)
            {
                // Any other non-200 x-ystatus replaces the HTTP status in the range check below.
                lastStatus = ystatus;
            }

            if (lastStatus < HttpConnection.HTTP_OK
                    || lastStatus >= 300)
            {

                // Anything outside 200-299 reads up to 1000 bytes of the body (the buffer size
                // minus 24) into the error, which carries the final status.
                byte buffer[] = new byte[1024];
                int n = worker.readStream(currentStream, buffer, 0, buffer.length - 24,
                                              false);
                String errorBody = null;
                if (n > 0)
                {
                    errorBody = new String(buffer, 0, n);
                }

                failureCount++;

                throw new SourceParseException(url, lastResponseText, lastStatus, errorBody);
            }

        	String contentEncoding = (String) responseHeaders.get("x-content-encoding");

            // Wrapped with this client and the worker, so cancelLastRequest can cut it off. gzip
            // content encoding adds a decompressing layer on top.
            currentStream = new CancelableInputStream(currentStream, this, worker);

            if (contentEncoding != null && contentEncoding.startsWith("gzip"))
            {
                currentStream = new GzipStream(currentStream); // just wrap into a stream here.
            }

            try
            {
            	// Any error from this first available() call is ignored.
            	currentStream.available();
            }
            catch (Throwable t)
            {
            }

            success = true;
            return currentStream;
        }
        finally
        {
            // On failure, a wrapped stream is closed. An unwrapped one is handed back with the
            // worker through releaseWorker.
            if (success == false && this.worker != null)
            {
                if (currentStream instanceof CancelableInputStream
                        || currentStream instanceof GzipStream)
                {
                    // we are still using the worker and don't want to get it
                    // back
                    currentStream.close();
                }
                else
                {
                    HttpWorker.releaseWorker(this.worker, currentStream);
                }
                this.worker = null;
                currentStream = null;
            }
        }
    }

    /**
     * Strip unsafe characters from a string
     *
     * @param str
     *            string to strip unsafe chars from.
     * @return the stripped string.
     */
    private final static String stripUnsafeChars(String str)
    {
        // Drops control characters, DEL, space, % and the listed punctuation. For example, a:b@c
        // becomes abc, and null stays null.
        try
        {
            if (null == str)
            {
                return str;
            }

            StringBuffer buf = new StringBuffer(str.length());
            char c;

            for (int i = 0; i < str.length(); i++)
            {
                c = str.charAt(i);
                if (c <= 0x1F ||
                    0x7f == c ||
                    '$' == c ||
                    '&' == c ||
                    '+' == c ||
                    ',' == c ||
                    '/' == c ||
                    ':' == c ||
                    ';' == c ||
                    '=' == c ||
                    '?' == c ||
                    '@' == c ||
                    ' ' == c ||
                    '<' == c ||
                    '>' == c ||
                    '#' == c ||
                    '{' == c ||
                    '}' == c ||
                    '|' == c ||
                    '\\' == c ||
                    '^' == c ||
                    '~' == c ||
                    '[' == c ||
                    ']' == c ||
                    '`' == c || '%' == c || ' ' == c)
                {
                    // skip the bad char
                    continue;
                }
                buf.append(c);
            }
            return buf.toString();
        }
        catch (Exception ex)
        {
        }
        return null;
    }

    /**
     * URL encode a string
     *
     * @param str
     *            string to url encode.
     * @return url encoded string.
     */
    public final static String urlEncode(String str)
    {
        // Letters and digits pass through and % becomes %25. Listed characters become % plus two
        // hex digits of their low byte; anything else, non-ASCII included, is copied as is. For
        // example, a b&c gives a%20b%26c.
        if (null == str)
        {
            return str;
        }

        int len = str.length();
        StringBuffer buf = new StringBuffer(len + 12);
        char c;

        for (int i = 0; i < len; i++)
        {
            c = str.charAt(i);
            if ((c >= 'a' && c <= 'z')
                || (c >= '0' && c <= '9')
                || (c >= 'A' && c <= 'Z'))
            {
                buf.append(c);
            }
            else if ('%' == c)
            {
                buf.append('%');
                buf.append("25");
            }
            else if (c <= 0x1F ||
                     0x7f == c ||
                     '$' == c ||
                     '&' == c ||
                     '+' == c ||
                     ',' == c ||
                     '/' == c ||
                     ':' == c ||
                     ';' == c ||
                     '=' == c ||
                     '?' == c ||
                     '@' == c ||
                     ' ' == c ||
                     '<' == c ||
                     '>' == c ||
                     '#' == c ||
                     '{' == c ||
                     '}' == c ||
                     '|' == c ||
                     '\\' == c ||
                     '^' == c ||
                     '~' == c ||
                     '[' == c ||
                     ']' == c ||
                     '`' == c ||
                     '%' == c)
            {
                // encode this char
                buf.append('%');
                buf.append(CommonUtils.hexDigits[(c >> 4) & 0x0F]);
                buf.append(CommonUtils.hexDigits[c & 0x0F]);
            }
            else
            {
                buf.append(c);
            }
        }

        return buf.toString();
    }

    private static String getSecondaryImei() {
    	return null;
	}
    
    /**
     * Make sure to have an IMEI. IMEI help us to uniquely identify the user's
     * service.
     *
     * @return International Mobile Equipment Identity
     */
    private static String resolveImei()
    {
        String backup = null;

		// Vendor system properties are tried in a fixed order, and the first non-null one wins.
		backup = System.getProperty("phone.imei");
		
		if (backup == null) {
			backup = System.getProperty("com.nokia.mid.imei");
		}
		if (backup == null) {
			backup = System.getProperty("com.nokia.IMEI");
		}
		if (backup == null) {
			backup = System.getProperty("IMEI");
		}
		if (backup == null) {
			backup = System.getProperty("com.motorola.IMEI");
		}
		if (backup == null) {
			backup = System.getProperty("com.sonyericsson.imei");
			// This one fixed value under that property is discarded.
			if ("IMEI 00460101-501594-5-00".equals(backup)) {
				backup = null;
            }
		}
		if (backup == null) {
			backup = System.getProperty("com.samsung.imei");
		}

		// A platform device id is returned as it is, without hashing or stripping.
		if (null == backup && null != YGo.deviceId)
		{
		    return YGo.deviceId;
		}
        // secondary imei
		if (backup == null)
		{
		    // A backup source asked only when every property is null.
		    backup = DgwClient.getSecondaryImei();
		}

        // generated IMEI
        String idOut;
        // With no id, one is built from Y, the current time and a random long. With an id, its MD5
        // hex is used, so the raw value is never stored.
        if (backup == null)
        {
            idOut = ("Y" + System.currentTimeMillis()+new Random().nextLong());
        }
        else
        {
            idOut = CommonUtils.md5Hex(backup);
        }
        // Listed characters are removed, so the id can be put into URL paths.
        return stripUnsafeChars(idOut);
    }

    /**
     * Commit the object to storage.
     */
    private static void commit()
    {
        // Errors are ignored. The token is written only when present, so after clearToken setting
        // 3 keeps the last stored token.
        try
        {
            Storage.setSetting(1, host);
            Storage.setSetting(5, imei);
            Storage.setSetting(4, login);
            if (token != null)
            {
                Storage.setSetting(3, token);
            }
            Storage.setSetting(2, udpServer);
            Storage.setSetting(13, configId);
            Storage.setSetting(6, new Boolean(provisioned));
        }
        catch (Exception ex)
        {
        }
    }

    public static void loadByteCount()
    {
        // With no stored count, saveByteCount writes the in-memory total, then the total is set to
        // 0.
        Long tObj = (Long) Storage.getSetting(33);
        if (null == tObj)
        {
            saveByteCount();
            totalBytes = 0; // reset when no count is stored yet
        }
        else
        {
            totalBytes = tObj.longValue();
        }
    }

    /**
     * Aborts the HTTP connections in progress and saves the byte count (at exit).
     */
    public static void shutdownConnections()
    {
        // Interrupts every worker first, then persists the byte total.
        HttpWorker.interruptAll();
        saveByteCount();
    }

    public static void saveByteCount()
    {
        Storage.setSetting(33, new Long(totalBytes));
    }

    public static void addDownloadBytes(long numBytes)
    {
        // The session and persistent counters grow together; only totalBytes is saved.
        totalBytes += numBytes;
        downloadBytes += numBytes;
    }

    public static void addUploadBytes(long numBytes)
    {
        totalBytes += numBytes;
        uploadBytes += numBytes;
    }

    /**
     * Apply new credentials to the DGW connection
     *
     * @param newToken
     *            new authentication token.
     * @param newYCookie
     *            Y cookie.
     * @param newTCookie
     *            T cookie.
     * @param newCrumb
     *            crumb.
     */
    public static void applyCredentials(String newToken,
                                        String newYCookie,
                                        String newTCookie,
                                        String newCrumb)
    {
        // A new non-empty token invalidates provisioning and the config id, so the next request
        // provisions again.
        if (newToken != null && newToken.length() > 0)
        {
            token = newToken;
            Storage.setSetting(3, token);
            if (provisioned)
            {
                provisioned = false;
                Storage.setSetting(6, new Boolean(provisioned));
            }
            if (configId != null)
            {
                configId = null;
                Storage.removeSetting(13);
            }
        }
        // Null or empty values keep the current cookie or crumb.
        if (newYCookie != null && newYCookie.length() > 0)
        {
            yCookie = newYCookie;
        }
        if (newTCookie != null && newTCookie.length() > 0)
        {
            tCookie = newTCookie;
        }
        // Attributes are trimmed only when both cookies are present.
        trimCookies();
        if (newCrumb != null && newCrumb.length() > 0)
        {
            crumb = newCrumb;
        }
        // Stored cookie entries are replaced, or removed where a value is null.
        saveCookies();
    }

    /**
     * Cancel the current http request if running
     */
    public final void cancelLastRequest(boolean busy)
    {
        // The field is read once, so a concurrent change of worker does not affect this call.
        final HttpWorker aWorker = this.worker;
        String message = "cancelLastRequest " +
                (null == aWorker ? "<no worker>" : aWorker.getName());

        // The flags are set before waking the waiters, so a thread waiting for a worker returns
        // 1003 or 1009.
        canceled = true;
        busyCancelled = busy;

        HttpWorker.wakeWaiters();

        if (null != aWorker)
        {
            aWorker.cancel();
        }

        // Only a wrapped response stream is closed, and any error is ignored.
        if (AppConfig.CloseConnectionOnCancel) {
			try {
				if ((currentStream != null)
						&& (currentStream instanceof CancelableInputStream)) {
					currentStream.close();
				}
			} catch (Throwable t) {
			}
        }
    }

    /**
     * true, if host represents a yahoo.com host.
     *
     * @param host
     * @return true if matching.
     */
    public static boolean isYahooHost(String host)
    {
        // Accepts a name that ends in the hard-coded domain suffix after trimming and contains no
        // /. A host with a path is rejected.
        if (null != host && host.trim().endsWith(".yahoo.com") && -1 == host.indexOf("/"))
        {
            return true;
        }
        return false;
    }

    public static void resetCounters()
    {
        requestCount = 0;
        failureCount = 0;
    }

    /**
     * Change the default host for defaulting.
     *
     * @param newHost
     */
    public static void setDefaultHost(String newHost)
    {
        // Other hosts are ignored; an accepted one is also persisted as setting 12.
        if (isYahooHost(newHost))
        {
            YGo.defaultHost = newHost;
            Storage.setSetting(12, newHost);
        }
    }

    /**
     * Clear the stored login name.
     */
    public static void clearPassword()
    {
        // Only the login name (setting 4) is cleared; the token and cookies stay.
        login = null;
        Storage.removeSetting(4);
    }

    /**
     * Removed the persisted cached cookies.
     */
    public static void clearCookies()
    {
        // The crumb is cleared too, so the next authenticated request logs in again with the
        // token.
        yCookie = null;
        tCookie = null;
        crumb = null;
        Storage.remove("httpycookie");
        Storage.remove("httptcookie");
        Storage.remove("httpcrumb");
    }

    /**
     * Save the cached cookies.
     */
    public static void saveCookies()
    {
        // A null value removes its stored entry, so Storage matches memory.
        if (yCookie != null) {
            Storage.put("httpycookie", yCookie, 0);
		} else {
			Storage.remove("httpycookie");
		}
        if (tCookie != null) {
            Storage.put("httptcookie", tCookie, 0);
		} else {
			Storage.remove("httptcookie");
		}
        if (crumb != null) {
        	Storage.put("httpcrumb", crumb, 0);
		} else {
			Storage.remove("httpcrumb");
		}
    }
}
