/*
 * Sends one HTTP call per instance, to the organization's XML services or to an absolute URL, and
 * hands the outcome to a ResponseCallback. A public entry method records the method, body and
 * parser through start, which builds the URL and launches the task. onPreExecute may show a
 * loading dialog. doInBackground either answers from a process-wide reply cache keyed by URL and
 * session ticket, or calls send, retrying once after a connection error, and parses the body.
 * onPostExecute dismisses the dialog and calls onResponse or onError. The version and result class
 * are read by start, so set them before the entry method.
 */
package epic.mychart.android.library.utilities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;

import com.brivitra.patientengagement.core.webservice.UserAgentProvider;

import epic.mychart.android.library.R;
import epic.mychart.android.library.custominterfaces.StreamWriter;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.customobjects.PagedResult;
import epic.mychart.android.library.customobjects.ServiceError;
import epic.mychart.android.library.customobjects.ServiceResponse;
import epic.mychart.android.library.general.AuthenticateRequest;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.prelogin.AuthenticationService.LoginResult;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * A call to the legacy XML services, run on a background thread.
 * <p>
 * The request is sent to the organization's web-services URL
 * ({@link MyChartManager#getUrlForWebServices()}) plus the version's suffix ("" for 2010,
 * "_2014" for 2014, ...), an optional patient index and the relative endpoint, for example
 * {@code <server>_2017/0/Visits/CheckInAppointment}. An absolute URL is used as it is. A body is
 * POSTed as XML; a call without a body is a GET, with its arguments appended as path segments.
 * The reply is parsed on the background thread and handed to the {@link ResponseCallback} on the
 * main thread.
 *
 * @param <T> The type of the parsed result.
 */
public class ServiceRequest<T> extends AsyncTask<Void, Void, ServiceResponse>
{
    /**
     * The versions of the service contract. Each version has its own XML namespace and URL suffix.
     */
    public enum ServiceVersion {
        MyChart_2010_Service(2010),
        MyChart_2011_Service(2011),
        MyChart_2012_Service(2012),
        MyChart_2013_Service(2013),
        MyChart_2014_Service(2014),
        MyChart_2015_Service(2015),
        MyChart_2016_Service(2016),
        MyChart_2017_Service(2017),
        MyChart_2018_Service(2018),
        MyChart_2019_Service(2019);

        private final int mYear;

        ServiceVersion(int year) {
            mYear = year;
        }

        /**
         * @return The contract's year.
         */
        public int getYear() {
            return mYear;
        }

        /**
         * @return The XML namespace of the version's requests and replies.
         */
        public String getNamespace() {
            // For example, MyChart_2014_Service gives "urn:Epic-com:MyChartMobile.2014.Services".
            return "urn:Epic-com:MyChartMobile." + mYear + ".Services";
        }

        /**
         * @return What follows the server URL for this version: "" for 2010, else "_" and the year.
         */
        public String getUrlSuffix() {
            // For example, MyChart_2017_Service gives "_2017", while 2010 adds nothing to the
            // server URL.
            return this == MyChart_2010_Service ? "" : "_" + mYear;
        }
    }

    /**
     * Turns the body of a successful reply into the result.
     */
    private interface ResultParser<R> {
        R parse(String body) throws Exception;
    }

    /**
     * Milliseconds, applied to both the connect and the read timeout unless get replaces it.
     */
    private static final int DEFAULT_TIMEOUT = 60000;
    /**
     * The SessionStore key under which readLogin saves the session's ticket and from which later
     * requests read it.
     */
    private static final String TICKET_KEY = "keep_sTicket";
    /** The replies of the session whose ticket is sCacheTicket, by URL. */
    private static final Map<String, String> sCache = new HashMap<>();
    /**
     * The ticket that was current when sCache was filled; a successful request under another
     * ticket empties the cache first.
     */
    private static String sCacheTicket;

    /**
     * Kept as Object; it is used only when it is an Activity, to host the loading dialog.
     */
    private final Object mContext;
    private final ResponseCallback<T> mCallback;
    private ServiceVersion mVersion = ServiceVersion.MyChart_2010_Service;
    private boolean mRequiresLogin = true;
    private boolean mRetryEnabled = true;
    private boolean mCancelable;
    private boolean mShowProgress = true;
    private boolean mCacheEnabled = true;
    private boolean mCacheOnly;
    /**
     * Used by execute() as the entry class, and by start as the root-element class when a call has
     * no parser of its own.
     */
    private Class<?> mResultClass;

    private String mHttpMethod;
    private String mUrl;
    private String mBody;
    private StreamWriter mStreamWriter;
    private String mTicket;
    /**
     * True for relative actions only; controls whether the device id and ticket headers are sent.
     */
    private boolean mToServer;
    private int mTimeout = DEFAULT_TIMEOUT;
    /**
     * Set by the login paths; send then empties the cookie store before connecting.
     */
    private boolean mClearCookies;
    /**
     * Null means the raw reply text is the result.
     */
    private ResultParser<?> mParser;
    private ProgressDialog mProgressDialog;

    /**
     * @param callback Receives the result on the main thread; may be null.
     */
    public ServiceRequest(ResponseCallback<T> callback) {
        this(null, callback);
    }

    /**
     * @param context The Activity that shows a loading dialog while the request runs, or null.
     * @param callback Receives the result on the main thread; may be null.
     */
    public ServiceRequest(Object context, ResponseCallback<T> callback) {
        mContext = context;
        mCallback = callback;
    }

    //region Settings

    /**
     * @param version The service version whose URL the request is sent to.
     */
    public void setServiceVersion(ServiceVersion version) {
        mVersion = version;
    }

    /** Same as {@link #setServiceVersion(ServiceVersion)}. */
    public void setVersion(ServiceVersion version) {
        setServiceVersion(version);
    }

    /**
     * @param requiresLogin True (the default) to send the session's ticket and keep the renewed
     *                      one the server returns; false for calls made outside a session.
     */
    public void setRequiresLogin(boolean requiresLogin) {
        mRequiresLogin = requiresLogin;
    }

    /**
     * @param retryEnabled True (the default) to try once more when the connection fails.
     */
    public void setRetryEnabled(boolean retryEnabled) {
        mRetryEnabled = retryEnabled;
    }

    /**
     * @param cancelable True to let the user cancel the request by dismissing its loading dialog.
     */
    public void setCancelable(boolean cancelable) {
        mCancelable = cancelable;
    }

    /**
     * @param showProgress True (the default) to show a loading dialog over the request's Activity.
     */
    public void setShowProgress(boolean showProgress) {
        mShowProgress = showProgress;
    }

    /** Same as {@link #setShowProgress(boolean)}. */
    public void setShowLoading(boolean showLoading) {
        setShowProgress(showLoading);
    }

    /** Same as {@link #setShowProgress(boolean)}. */
    public void setShowsLoadingDialog(boolean showsLoadingDialog) {
        setShowProgress(showsLoadingDialog);
    }

    /**
     * @param cacheEnabled True (the default) to keep the reply in memory for later cache-only
     *                     requests to the same URL.
     */
    public void setCacheEnabled(boolean cacheEnabled) {
        mCacheEnabled = cacheEnabled;
    }

    /**
     * @param cacheOnly True to answer from the memory cache only. A miss fails with an error that
     *                  is marked as cached.
     */
    public void setCacheOnly(boolean cacheOnly) {
        mCacheOnly = cacheOnly;
    }

    /**
     * @param resultClass The class the reply's root element is read into, for requests that are
     *                    given no class of their own.
     */
    public void setResultClass(Class<?> resultClass) {
        mResultClass = resultClass;
    }

    //endregion

    //region Login

    /**
     * Logs in with a username and password, after dropping the cookies of earlier sessions.
     * The result is the login's status; the reply is kept as the session's authenticate response.
     */
    public void login(String username, String password, String organizationId) {
        startLogin(username, password, organizationId, true, false);
    }

    /**
     * Same as {@link #login(String, String, String)}; the caller saves the login settings.
     */
    public void loginAndRemember(String username, String password, String organizationId) {
        startLogin(username, password, organizationId, true, false);
    }

    /**
     * Logs in keeping the cookies the server's login page has already set (for example a SAML
     * conversation).
     */
    public void loginWithCurrentServer(String username, String password, boolean saveSettings, String organizationId) {
        startLogin(username, password, organizationId, false, false);
    }

    /**
     * Logs in with the device token saved for a passcode or fingerprint.
     */
    public void secondaryLogin(String username, String deviceToken, String organizationId) {
        startLogin(username, deviceToken, organizationId, true, true);
    }

    private void startLogin(String username, String password, String organizationId, boolean clearCookies,
                            boolean secondary) {
        // Login must not send an earlier session's ticket, and the reply is not read as a session
        // call.
        mRequiresLogin = false;
        mClearCookies = clearCookies;
        // Saved before the request is sent, so the session knows the organization even if the
        // login fails.
        SessionStore.putValue("keep_orgid", organizationId);
        String body;
        try {
            // The body uses the version set so far, so setServiceVersion must be called before a
            // login method.
            body = new AuthenticateRequest(username, password, secondary).toXml(mVersion);
        } catch (IOException e) {
            // A body that cannot be built is reported at once on the calling thread; the task is
            // never executed.
            failNow(e);
            return;
        }
        start("POST", "authenticate", body, null, -1, new ResultParser<LoginResult>() {
            @Override
            public LoginResult parse(String reply) {
                return readLogin(reply);
            }
        });
    }

    private LoginResult readLogin(String reply) {
        // Runs on the background thread as the login's parser. An unreadable reply or a missing
        // status becomes LoginServerError.
        AuthenticateResponse response = XmlUtils.parse(reply, "AuthenticateResponse", AuthenticateResponse.class);
        if (response == null || response.getServerStatus() == null) {
            return LoginResult.LoginServerError;
        }
        LoginResult result = response.getServerStatus();
        // An expired password still counts as authenticated, so the session keeps the user while
        // the password is renewed.
        response.setAuthenticated(result == LoginResult.Success || result == LoginResult.PasswordExpired);
        if (result == LoginResult.RedirectToHome && !TextUtil.isEmpty(response.getHomeUrl())) {
            MyChartManager.setRedirectToHomeUrl(response.getHomeUrl());
        }
        // A refused login leaves no user in the session.
        SessionStore.setAuthenticateResponse(response.isAuthenticated() ? response : null);
        // The login method decides how renewed tickets are built (see TicketUtil).
        if (response.getTokenType() != null) {
            SessionStore.putValue("keep_selectedmethod", String.valueOf(response.getTokenType().getValue()));
        }
        if (!TextUtil.isEmpty(response.getTicket())) {
            // The ticket is refreshed before it is saved, so the first request after login sends
            // the refreshed one.
            response.refreshTicket();
            SessionStore.put(TICKET_KEY, response.getTicket());
        }
        return result;
    }

    /**
     * Loads the patients the logged-in user may access (self and proxies) into the session.
     * The result is Success, or NoPatientAccess when there is none.
     */
    public void loadPatientAccesses() {
        start("GET", "patientAccesses", null, null, -1, new ResultParser<LoginResult>() {
            @Override
            public LoginResult parse(String reply) {
                PagedResult<PatientAccess> accesses = XmlUtils.parsePagedResult(reply, "PatientAccess", PatientAccess.class);
                // The session's patient list is replaced on the background thread, before the
                // callback runs.
                SessionStore.setPatientAccesses(accesses.getItems());
                return accesses.getItems().isEmpty() ? LoginResult.NoPatientAccess : LoginResult.Success;
            }
        });
    }

    //endregion

    //region Requests

    /**
     * Loads the list of organizations: the custom server XML set in the preferences, else the
     * phone book set in the preferences. The result is a {@link PagedResult} of the entries.
     */
    public void execute() {
        String url = PreferenceStore.getStoredValue(MyChartManager.sPrefKeyCustomServer);
        // A custom server URL takes precedence; the phone book is used only when no custom URL is
        // saved.
        if (TextUtil.isEmpty(url)) {
            url = PreferenceStore.getStoredValue(MyChartManager.sPrefKeyPhoneBook);
        }
        if (TextUtil.isEmpty(url)) {
            failNow(new IOException("No phone book is set"));
            return;
        }
        // The organization list is loaded before any login, so no ticket is sent.
        mRequiresLogin = false;
        final Class<?> entryClass;
        try {
            // Without a result class set, the entry class is looked up by name; if it cannot be
            // found, the error is reported at once.
            entryClass = mResultClass != null ? mResultClass
                    : Class.forName("epic.mychart.android.library.prelogin.WebServer");
        } catch (ClassNotFoundException e) {
            failNow(e);
            return;
        }
        start("GET", url, null, null, -1, new ResultParser<PagedResult<?>>() {
            @Override
            public PagedResult<?> parse(String reply) {
                // Entries are the elements named after the class's simple name, for example
                // "WebServer" for the default class.
                return XmlUtils.parsePagedResult(reply, entryClass.getSimpleName(), entryClass);
            }
        });
    }

    /** POSTs a body; the result is the reply's XML. */
    public void execute(String action, String body) {
        start("POST", action, body, null, -1, null);
    }

    /** POSTs a body for a patient; the result is the reply's XML. */
    public void execute(String action, String body, int patientIndex) {
        start("POST", action, body, null, patientIndex, null);
    }

    /** GETs an action with arguments for a patient; the result is the reply's XML. */
    public void execute(String action, int patientIndex, String[] args) {
        start("GET", action, null, args, patientIndex, null);
    }

    /** GETs an action with arguments; the result is the reply's element rootTag read into the class. */
    public void execute(String action, String[] args, Class<T> resultClass, String rootTag) {
        start("GET", action, null, args, -1, objectParser(resultClass, rootTag));
    }

    /** POSTs a body written by a {@link StreamWriter} for a patient; the result is the reply's XML. */
    public void execute(String action, StreamWriter writer, int patientIndex) {
        // A stream writer replaces the body in send, so the string body is left null.
        mStreamWriter = writer;
        start("POST", action, null, null, patientIndex, null);
    }

    /** Same as {@link #execute(String, String)}. */
    public void executePost(String action, String body) {
        execute(action, body);
    }

    /** GETs an action with arguments for a patient; the result is the reply's element rootTag read into the class. */
    public void executeRequest(String action, String[] args, Class<T> resultClass, String rootTag, int patientIndex) {
        start("GET", action, null, args, patientIndex, objectParser(resultClass, rootTag));
    }

    /** GETs an action for a patient; the result is the reply's XML. */
    public void executeStringRequest(String action, int patientIndex) {
        start("GET", action, null, null, patientIndex, null);
    }

    /** GETs records; the result is the reply's element rootTag read into the class. */
    public void fetchRecords(String action, String[] args, Class<T> resultClass, String rootTag) {
        start("GET", action, null, args, -1, objectParser(resultClass, rootTag));
    }

    /** GETs records; the result is a {@link PagedResult} of every element named itemTag. */
    public <I> void fetchRecordsPaged(String action, String[] args, final Class<I> itemClass, final String itemTag) {
        start("GET", action, null, args, -1, new ResultParser<PagedResult<I>>() {
            @Override
            public PagedResult<I> parse(String reply) {
                return XmlUtils.parsePagedResult(reply, itemTag, itemClass);
            }
        });
    }

    /** Same as {@link #execute(String, String)}. */
    public void sendRequest(String action, String body) {
        execute(action, body);
    }

    /** Same as {@link #execute(String, String, int)}. */
    public void sendRequest(String action, String body, int patientIndex) {
        execute(action, body, patientIndex);
    }

    /** GETs an action with arguments; the result is the reply's XML. */
    public void sendRequest(String action, String[] args) {
        start("GET", action, null, args, -1, null);
    }

    /** GETs an action for a patient; the result is the reply's XML. */
    public void sendRequest(String action, int patientIndex) {
        start("GET", action, null, null, patientIndex, null);
    }

    /**
     * Sends a body (POST) or none (GET) for a patient; the result is the reply's element rootTag
     * read into the class.
     */
    public void sendRequest(String action, String body, Class<T> resultClass, String rootTag, int patientIndex) {
        // A null body makes this a GET, with no arguments appended.
        start(body == null ? "GET" : "POST", action, body, null, patientIndex, objectParser(resultClass, rootTag));
    }

    /** POSTs a body with the given session ticket; the result is the reply's XML. */
    public void sendRequest(String action, String body, String ticket) {
        // This ticket overrides the session's, for both the Authorization header and the cache
        // check, but it is sent only to the organization's server.
        mTicket = ticket;
        start("POST", action, body, null, -1, null);
    }

    /** POSTs a body for a patient; the result is the reply's XML. */
    public void sendUserRequest(String action, String body, int patientIndex) {
        execute(action, body, patientIndex);
    }

    /**
     * POSTs a body with a ticket saved earlier for a user, outside a session (background sync).
     * @param ticket The saved ticket.
     * @param loginId The user the ticket belongs to, for the log.
     */
    public void sendTicketRequest(String ticket, String loginId, String action, String body) {
        Logger.getInstance().log("sendTicketRequest " + action + " for " + loginId);
        mTicket = ticket;
        // The session's own ticket is not used; the saved ticket alone is sent, and readResponse
        // is told this is not a session call.
        mRequiresLogin = false;
        start("POST", action, body, null, -1, null);
    }

    /** POSTs a body to an absolute URL or an action; the result is the reply's XML. */
    public void send(String urlOrAction, String body) {
        execute(urlOrAction, body);
    }

    /** GETs an absolute URL or an action with a timeout in milliseconds; the result is the reply's XML. */
    public void get(String urlOrAction, int timeout) {
        // The timeout applies to both connecting and reading, and no session ticket is sent.
        mTimeout = timeout;
        mRequiresLogin = false;
        start("GET", urlOrAction, null, null, -1, null);
    }

    //endregion

    //region Running

    private ResultParser<?> objectParser(final Class<T> resultClass, final String rootTag) {
        // Reads only the reply's element named rootTag into resultClass, on the background thread.
        return new ResultParser<T>() {
            @Override
            public T parse(String reply) {
                return XmlUtils.parse(reply, rootTag, resultClass);
            }
        };
    }

    /**
     * @return The full URL of an action: absolute URLs are kept, relative ones follow the server
     * URL, the version suffix and the patient index.
     */
    private static boolean isAbsolute(String action) {
        return action.startsWith("http://") || action.startsWith("https://");
    }

    String buildUrl(String action, String[] args, int patientIndex) {
        StringBuilder url = new StringBuilder();
        if (isAbsolute(action)) {
            url.append(action);
        } else {
            String base = MyChartManager.getUrlForWebServices();
            // The trailing slash is dropped so the version suffix joins the last path name rather
            // than starting a new segment.
            if (base.endsWith("/")) {
                base = base.substring(0, base.length() - 1);
            }
            url.append(base).append(mVersion.getUrlSuffix()).append('/');
            // Callers pass -1 for requests that name no patient, which leaves the segment out.
            if (patientIndex >= 0) {
                url.append(patientIndex).append('/');
            }
            url.append(action);
        }
        // Arguments are appended even to absolute URLs. A null argument becomes an empty segment,
        // giving "//".
        if (args != null) {
            for (String arg : args) {
                // Uri.encode escapes slashes and spaces, so each argument stays one path segment.
                url.append('/').append(Uri.encode(arg == null ? "" : arg));
            }
        }
        return url.toString();
    }

    private void start(String httpMethod, String action, String body, String[] args, int patientIndex,
                       ResultParser<?> parser) {
        mHttpMethod = httpMethod;
        mBody = body;
        // The URL is built here, on the calling thread, with the version set at this point.
        mUrl = buildUrl(action, args, patientIndex);
        mToServer = !isAbsolute(action);
        mParser = parser;
        // With no parser from the entry method, a set result class reads the whole reply (root tag
        // null) into that class.
        if (mParser == null && mResultClass != null) {
            final Class<?> resultClass = mResultClass;
            mParser = new ResultParser<Object>() {
                @Override
                public Object parse(String reply) {
                    return XmlUtils.parse(reply, null, resultClass);
                }
            };
        }
        // The thread pool lets requests run in parallel. An AsyncTask runs only once, so each
        // ServiceRequest serves a single call.
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Reports a failure found before the task starts, directly on the calling thread, with no
     * dialog. mUrl is still null then, hence the empty URL.
     */
    private void failNow(Exception e) {
        ServiceError error = new ServiceError(e);
        error.setUrl(mUrl == null ? "" : mUrl);
        deliverError(error);
    }

    @Override
    protected void onPreExecute() {
        // A finishing Activity cannot host a dialog, and a non-Activity context never shows one.
        if (mShowProgress && mContext instanceof Activity && !((Activity) mContext).isFinishing()) {
            Activity activity = (Activity) mContext;
            mProgressDialog = new ProgressDialog(activity);
            mProgressDialog.setMessage(activity.getString(R.string.wp_generic_loading_info_message));
            mProgressDialog.setCancelable(mCancelable);
            mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // cancel(true) interrupts the background thread. AsyncTask then calls
                    // onCancelled instead of onPostExecute, so the callback gets neither a result
                    // nor an error.
                    cancel(true);
                }
            });
            mProgressDialog.show();
        }
    }

    /**
     * Runs off the main thread; the ticket chosen here matches the one send uses when a session
     * ticket is in play.
     */
    @Override
    protected ServiceResponse doInBackground(Void... voids) {
        // A cache-only request may send another body than the request that filled the cache, so
        // replies are kept by URL, and for the ticket the request sends only.
        String ticket = mTicket != null ? mTicket : SessionStore.getValue(TICKET_KEY);
        if (mCacheOnly) {
            String cached;
            synchronized (sCache) {
                // A hit needs the same ticket as the one the cache was filled under, so one
                // session never reads another's replies.
                cached = Objects.equals(ticket, sCacheTicket) ? sCache.get(mUrl) : null;
            }
            // A miss is a bodiless ServiceError, marked as cached so callers can tell it from a
            // network failure.
            ServiceResponse response = cached == null ? new ServiceError() : new ServiceResponse();
            response.setUrl(mUrl);
            response.setMethod(mHttpMethod);
            response.setCached(true);
            if (cached != null) {
                response.setResponseBody(cached, true);
                parseResult(response);
            }
            return response;
        }

        ServiceResponse response = send();
        // Only a failure that carries an exception, such as a connection error, is retried, and
        // only once. An HTTP error status is returned as is.
        if (!response.isSuccessful() && response.hasException() && mRetryEnabled && !isCancelled()) {
            response = send();
        }
        if (response.isSuccessful()) {
            if (mCacheEnabled) {
                synchronized (sCache) {
                    // A new ticket empties the whole cache, so it only ever holds replies for one
                    // session.
                    if (!Objects.equals(ticket, sCacheTicket)) {
                        sCache.clear();
                        sCacheTicket = ticket;
                    }
                    // The raw body is stored, so a cache-only request parses it again with its own
                    // parser.
                    sCache.put(mUrl, response.getBody());
                }
            }
            parseResult(response);
        }
        return response;
    }

    private void parseResult(ServiceResponse response) {
        try {
            // Without a parser the result is the reply text itself. A parser exception is recorded
            // on the response instead of escaping the thread.
            Object result = mParser == null ? response.getBody() : mParser.parse(response.getBody());
            // A result that is itself a service response also carries the reply (body, status).
            if (result instanceof ServiceResponse) {
                ((ServiceResponse) result).copyFrom(response);
            }
            response.setResponseObject(result);
        } catch (Exception e) {
            response.setException(e);
        }
    }

    private ServiceResponse send() {
        ServiceResponse response = new ServiceResponse();
        response.setUrl(mUrl);
        response.setMethod(mHttpMethod);
        HttpURLConnection connection = null;
        try {
            // One CookieManager is installed for the whole process and stays, so cookies set at
            // login go with every later request.
            if (CookieHandler.getDefault() == null) {
                CookieHandler.setDefault(new CookieManager());
            }
            // Only the login paths set mClearCookies, so an earlier session's cookies are dropped
            // before a new login. loginWithCurrentServer keeps them.
            if (mClearCookies && CookieHandler.getDefault() instanceof CookieManager) {
                ((CookieManager) CookieHandler.getDefault()).getCookieStore().removeAll();
            }
            connection = (HttpURLConnection) new URL(mUrl).openConnection();
            connection.setConnectTimeout(mTimeout);
            connection.setReadTimeout(mTimeout);
            connection.setRequestMethod(mHttpMethod);
            connection.setRequestProperty("User-Agent", UserAgentProvider.getInstance().getUserAgentString());
            connection.setRequestProperty("Accept", "text/xml");
            connection.setRequestProperty("X-Epic-Locale", LocaleUtil.getLocaleString());
            // The device id and the session's ticket go only to the organization's server, never
            // to an absolute URL such as a phone book or a report address.
            if (mToServer) {
                connection.setRequestProperty("X-Epic-DeviceID", DeviceCredentialStore.getOrCreateDeviceId());
                // An explicit ticket wins; otherwise the session's ticket is sent only for calls
                // that require login. An empty ticket sends no Authorization header.
                String ticket = mTicket != null ? mTicket : (mRequiresLogin ? SessionStore.getValue(TICKET_KEY) : null);
                if (!TextUtil.isEmpty(ticket)) {
                    connection.setRequestProperty("Authorization", "MyChart " + ticket);
                }
            }
            if ("POST".equals(mHttpMethod)) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
                OutputStream out = connection.getOutputStream();
                try {
                    // A stream writer takes precedence over the string body; with neither, an
                    // empty POST body is sent.
                    if (mStreamWriter != null) {
                        mStreamWriter.write(out);
                    } else if (mBody != null) {
                        Writer writer = new OutputStreamWriter(out, "UTF-8");
                        writer.write(mBody);
                        writer.flush();
                    }
                } finally {
                    // Closed in finally so the stream is released even when writing fails.
                    TextViewUtils.closeQuietly(out);
                }
            }
            // The second argument is true only for a session call to the organization's server.
            response.readResponse(connection, mToServer && mRequiresLogin);
            // A reply with an error status and no exception is returned as a ServiceError holding
            // that reply.
            if (!response.isSuccessful() && !response.hasException()) {
                ServiceError error = new ServiceError(response);
                return error;
            }
        } catch (IOException | RuntimeException e) {
            // Network and runtime failures become a ServiceError with the URL and method, so the
            // retry check in doInBackground sees an exception.
            ServiceError error = new ServiceError(e);
            error.setUrl(mUrl);
            error.setMethod(mHttpMethod);
            return error;
        } finally {
            if (connection != null) {
                // Runs on every path, including the early returns above.
                connection.disconnect();
            }
        }
        return response;
    }

    @Override
    protected void onPostExecute(ServiceResponse response) {
        // Runs on the main thread; the dialog goes away before the callback runs, so the callback
        // can start another request or show its own UI.
        dismissProgress();
        if (response.isSuccessful()) {
            deliverResult(response);
        } else {
            deliverError(response instanceof ServiceError ? (ServiceError) response : new ServiceError(response));
        }
    }

    @SuppressWarnings("unchecked")
    private void deliverResult(ServiceResponse response) {
        if (mCallback == null) {
            return;
        }
        try {
            // The unchecked cast is not checked here. A wrong type or any exception thrown by the
            // handler is caught below and logged, never rethrown.
            mCallback.onResponse((T) response.getResponseObject());
        } catch (Throwable t) {
            Logger.getInstance().logError("Response handler failed for " + mUrl + ": " + t);
        }
    }

    private void deliverError(ServiceError error) {
        if (mCallback == null) {
            return;
        }
        try {
            // The cast selects the onError(ServiceResponse) overload. Without it the more specific
            // onError(ServiceError) would be called, skipping handlers that override
            // onError(ServiceResponse) or onFailure.
            mCallback.onError((ServiceResponse) error);
        } catch (Throwable t) {
            Logger.getInstance().logError("Error handler failed for " + mUrl + ": " + t);
        }
    }

    @Override
    protected void onCancelled(ServiceResponse response) {
        // A cancelled request only removes its dialog; the callback is not told.
        dismissProgress();
    }

    private void dismissProgress() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            try {
                // Dismissing a dialog whose window has gone throws IllegalArgumentException, which
                // is swallowed.
                mProgressDialog.dismiss();
            } catch (IllegalArgumentException e) {
                // The Activity is already gone.
            }
        }
        // Cleared so a second call does nothing.
        mProgressDialog = null;
    }

    //endregion
}
