/*
 * Exposes a local HTTP API that drives a message-exchange scheduler, XML signing, signature
 * verification and file save and send operations, and answers with JSON objects that carry a
 * boolean "success" field. GET and POST requests each pass through an ordered access filter made
 * from feature flags, a loopback-address test and an Authorize header token, and then a switch on
 * the request URI picks the handler. Handlers share two static collaborators, an HttpsTransport
 * and a DpsScheduler, which must be installed through their setters before the routes that use
 * them are called, along with the static API token and configuration flags. Any Throwable raised
 * inside a handler is caught and returned as an error JSON body holding the exception chain and
 * stack trace.
 */
package org.evsazo.server;

import java.awt.EventQueue;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.math.BigInteger;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import javax.servlet.AsyncContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileSystemView;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.io.IOUtils;
import org.evsazo.Launcher;
import org.evsazo.certs.CertTrustStore;
import org.evsazo.crypto.CryptoCore;
import org.evsazo.crypto.xml.VerifyXmlSignature;
import org.evsazo.exceptions.LimitReachedException;
import org.evsazo.transport.DpsScheduler;
import org.evsazo.transport.HttpTransport;
import org.evsazo.transport.HttpsTransport;
import org.evsazo.xml.DefaultXmlContentProducer;
import org.evsazo.xml.XmlHelper;
import org.bouncycastle.asn1.tsp.TSTInfo;
import org.eclipse.jetty.util.ajax.JSON;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

import xades4j.XAdES4jException;

/**
 * All state is static, so every instance the container creates shares the same transport,
 * scheduler, API token and configuration flags; changing any of them affects requests handled by
 * every instance.
 */
public class ConsoleServlet extends HttpServlet {

    /**
     * Keys of the JSON replies; under "error" a handler puts either a plain string or a map that
     * holds "message" and, for some routes, extra detail such as a stack trace or certificate
     * description.
     */
    private static final String RESULT_ERROR_MESSAGE_TAG = "message";
    private static final String RESULT_ERROR_TAG = "error";
    /**
     * Keys read from POST bodies; "signed" and "path" are also used as output keys, by /api/sign
     * and by the file branch of /api/save respectively.
     */
    private static final String LEVEL_PARAM = "level";
    private static final String ENDPOINT_PARAM = "endpoint";
    private static final String REQUEST_PARAM = "request";
    private static final String RESULT_SUCCESS_TAG = "success";
    private static final String RESULT_LIMIT_TAG = "limit";
    private static final String RESULT_SIGNED_TAG = "signed";
    private static final String SIGNED_PARAM = "signed";
    private static final String SIGNED_PATH_PARAM = "path";
    private static final String DATE_PARAM = "date";
    private static final String TOKEN_PARAM = "token";
    
    private static Logger log = LoggerFactory.getLogger(ConsoleServlet.class);

    private static final long serialVersionUID = 1L;

    private static final String CT_TEXT_HTML = "text/html";
    private static final String CT_APPLICATION_JSON = "application/json";

    /**
     * Custom header name compared with the API token for every route outside the public and
     * local-only lists; the standard Authorization header is not consulted.
     */
    private static final String REQUEST_AUTHORIZE_HEADER = "Authorize";
    /**
     * Placed under error.message when a route's required body keys are missing; such replies still
     * carry status 200, so clients must read "success".
     */
    private static final String INSUFFICIENT_REQ_ARGS = "Insufficient request arguments";

    /**
     * In this class the bind address and port are only read to report them through GET
     * /api/config.
     */
    public static String BIND_ADDRESS = "127.0.0.1";
    public static int PORT = 8080;
    /**
     * When false, GET and POST refuse every scheduler-backed route with 403 before the token check
     * is reached.
     */
    public static boolean SCHEDULE = false;
    /**
     * SCHEDULE_START, SECURITY and SERVICE are only read in this class to report them through GET
     * /api/config.
     */
    public static boolean SCHEDULE_START = true;
    public static boolean SECURITY = false;
    public static boolean SERVICE = false;
    /**
     * When false, /api/verify passes no CRLs to timestamp and certificate validation and reports
     * "crl_test": false instead of listing the CRLs.
     */
    public static boolean VALIDATE = true;
    public static boolean SECURE_VALIDATION = true;
    /**
     * Chooses between handling a request on the container thread and handing it to an
     * AsyncContext; it is read on every request, so a change affects only requests that arrive
     * afterwards.
     */
    public static boolean ASYNC = false;
    public static String BASIC_AUTH_USER = "user";
    public static String BASIC_AUTH_PASS = "pass";

    /**
     * Shared transport used for signing, verification, outbound HTTP, cookies and identity tokens;
     * it stays null until setHttpsTransport runs, and initialize() and most routes use it without
     * a null check.
     */
    private static HttpsTransport httpsTransport = null;

    /**
     * Installs the transport for all servlet instances; this must happen before initialize() or
     * any request that signs, verifies, sends or reads cookies.
     */
    public static void setHttpsTransport(HttpsTransport transport) {
        httpsTransport = transport;
    }

    /**
     * Scheduler behind the scheduler routes and file listings; only /api/dps checks it for null
     * and answers 403, while /api/sign falls back to the local clock when it is null.
     */
    private static DpsScheduler dps = null;

    /**
     * Replaces the scheduler seen by every instance; requests read the field when they need it, so
     * a replacement is picked up mid-flight by later reads.
     */
    public static void setDpsScheduler(DpsScheduler newdps) {
        dps = newdps;
    }
    
    /**
     * Value the Authorize header must equal; while it is null every route subject to the token
     * check is refused, because a header value is compared with equals and a present header never
     * equals null.
     */
    private static String apiToken = null;

    /**
     * Constructor of the object.
     */
    public ConsoleServlet() {
        // Only logs creation; the servlet keeps no per-instance state.
        super();
        LogWrapper.log(log, Level.INFO, "Servlet created");
    }

    /**
     * Initialization of the servlet. <br>
     *
     * this method is called when the servlet is first created, no output has
     * been sent to the client.
     *
     * @throws ServletException if an error occurs
     */
    @Override
    public void init() throws ServletException {
        // Logs the dispatch mode ASYNC selects at initialization time; the flag is still read
        // again for every request, so the logged mode can go stale.
        LogWrapper.log(log, Level.INFO, "Servlet initialized, " + (ASYNC ? "async" : "sync") + " operations");
    }

    /**
     * Destruction of the servlet. <br>
     */
    @Override
    public void destroy() {
        LogWrapper.log(log, Level.INFO, "Servlet destroyed");
    }

    /**
     * Collects request headers for debug logging; each header name maps to the single value
     * getHeader returns, so a header sent several times appears once.
     */
    private Map<String, String> getHeadersInfo(HttpServletRequest request) {

        Map<String, String> map = new HashMap<String, String>();

        Enumeration<String> headerNames = request.getHeaderNames();
        while (headerNames.hasMoreElements()) {
            String key = headerNames.nextElement();
            String value = request.getHeader(key);
            map.put(key, value);
        }

        return map;
    }
    
    public static String getApiToken() {
        return apiToken;
    }
    
    /**
     * A new token takes effect on the next access check; callers then have to send the new value
     * in the Authorize header.
     */
    public static void setApiToken(String token) {
        apiToken = token;
    }

    /**
     * Rebuilds the URL the client requested, adding the query string only when one was sent; for a
     * request to /api with query a=1 the result is the request URL followed by "?a=1", and without
     * a query nothing is appended.
     */
    public static String getFullURL(HttpServletRequest request) {
        StringBuilder requestURL = new StringBuilder(request.getRequestURL().toString());
        String queryString = request.getQueryString();

        if (queryString == null) {
            return requestURL.toString();
        } else {
            return requestURL.append('?').append(queryString).toString();
        }
    }

    /**
     * Prepares the shared transport: initCore runs first, then either a signing and verification
     * self-test when signing is enabled or, otherwise, a fetch of the currently trusted CRLs.
     * setHttpsTransport must have been called before. POST /api/initialize can run it again at any
     * time, and every exception reaches the caller unchanged.
     */
    public static void initialize() throws XPathExpressionException, 
                                           NoSuchMethodException, IllegalAccessException, InvocationTargetException, 
                                           ClassNotFoundException, InstantiationException, 
                                           NoSuchFieldException, 
                                           IOException, SAXException, ParserConfigurationException, MarshalException, XMLSignatureException, XAdES4jException, GeneralSecurityException, TransformerException, ParseException {
        LogWrapper.log(log, Level.INFO, "Server Initializing");

        httpsTransport.initCore();

        if (CryptoCore.WITH_SIGNING) {
            httpsTransport.performSigningVerificationTest();
        } else {
            httpsTransport.retrieveCurrentTrustCrls();
        }
    }

    /**
     * The doGet method of the servlet. <br>
     *
     * This method is called when a form has its tag value method equals to get.
     *
     * @param request the request send by the client to the server
     * @param response the response send by the server to the client
     * @throws ServletException if an error occurred
     * @throws IOException if an error occurred
     */
    @Override
    protected void doGet(final HttpServletRequest request, final HttpServletResponse response)
            throws ServletException, IOException {
        // In async mode the request is detached with startAsync and processed on a
        // container-supplied thread, so doGet returns at once; otherwise performGet runs on the
        // calling thread and the container completes the response when doGet returns.
        if (ASYNC) {
            final AsyncContext asyncContext = request.startAsync(request, response);
            asyncContext.start(new Runnable() {
                @Override
                public void run() {
                    doGetAsync(asyncContext);
                }
            });
        } else {
            performGet(request, response);
        }
    }

    /**
     * complete() in finally ends the async cycle whether performGet returns or throws; without it
     * the response would stay open until the container's async timeout.
     */
    protected void doGetAsync(AsyncContext asyncContext) {
        final HttpServletRequest request = (HttpServletRequest) asyncContext.getRequest();
        final HttpServletResponse response = (HttpServletResponse) asyncContext.getResponse();
        try {
            performGet(request, response);
        } finally {
            asyncContext.complete();
        }
    }

    /**
     * Shared GET handler for both dispatch modes. Checks run in a fixed order, each answering 403:
     * signing-only routes, loopback-only routes, scheduler routes, then the token check; only
     * after all four does the URI switch pick a handler. Everything thrown inside is caught at the
     * end and written as an error JSON body.
     */
    protected void performGet(HttpServletRequest request, HttpServletResponse response) {

        String ipAddress = null;

        try {
            Map<String, Object> root = new HashMap<>();
            // The remote address feeds both loopback tests below; the container reports it as
            // plain text, so the comparisons are exact string matches.
            ipAddress = request.getRemoteAddr();
            String url = request.getRequestURL().toString();
            LogWrapper.log(log, Level.INFO, ipAddress + " API GET URL <" + url + ">");

            String uri = request.getRequestURI();
            LogWrapper.log(log, Level.DEBUG, "API GET HTTP <" + uri + "> Headers: " + getHeadersInfo(request));
            // Routes in this list skip the loopback and token check, though they still pass the
            // earlier checks.
            List<String> mPublicList = new ArrayList();
            mPublicList.addAll(Arrays.asList("/", "/api"));
            List<String> signUris = Arrays.asList("/api/identity/token/checked");
            // The token-checked identity route relies on signing support, so it is refused before
            // the loopback test when signing is disabled.
            if (signUris.contains(uri) && !CryptoCore.WITH_SIGNING) {
                response.sendError(HttpServletResponse.SC_FORBIDDEN);
                return;
            }
            List<String> localOnlyUris = Arrays.asList("/api/identity/token", "/api/identity/token/checked");
            if (localOnlyUris.contains(uri)) {
                if (!ipAddress.contentEquals("127.0.0.1")
                        && !ipAddress.contentEquals("[0:0:0:0:0:0:0:1]")
                        && !ipAddress.contentEquals("0:0:0:0:0:0:0:1")) {
                    response.sendError(HttpServletResponse.SC_FORBIDDEN);
                    return;
                }
            }
            List<String> scheduleUris = Arrays.asList("/api/time", "/api/register", "/api/mainpage",
                    "/api/queue", "/api/reserved", "/api/send_config", "/api/receive_config");
            // Scheduler-backed routes are refused for every caller, local or not, while scheduling
            // is switched off.
            if (scheduleUris.contains(uri) && !SCHEDULE) {
                response.sendError(HttpServletResponse.SC_FORBIDDEN);
                return;
            }
            if (!mPublicList.contains(uri)
                    && !localOnlyUris.contains(uri)
                    && ((!ipAddress.contentEquals("127.0.0.1")
                        && !ipAddress.contentEquals("[0:0:0:0:0:0:0:1]")
                        && !ipAddress.contentEquals("0:0:0:0:0:0:0:1"))
                      || null == request.getHeader(REQUEST_AUTHORIZE_HEADER) 
                      || !request.getHeader(REQUEST_AUTHORIZE_HEADER).equals(ConsoleServlet.getApiToken())
                    )
               ) {
                // Logs only whether the token is set and whether a header was sent, so the token
                // value stays out of the log.
                LogWrapper.log(log, Level.INFO, "API GET HTTP <" + 
                                           uri + "> Token mismatch: " + 
                                           (null == ConsoleServlet.getApiToken() ? "Not Set" : "Set") +
                                           " - " +
                                           (null == request.getHeader(REQUEST_AUTHORIZE_HEADER) ? "Not Provided" : "Provided") );
                response.sendError(HttpServletResponse.SC_FORBIDDEN);
                return;
            }

            // The switch compares the full request URI, which includes the context path, so these
            // literals match only when the servlet is deployed at the root context.
            switch (uri) {
                case "/api/time":
                    LogWrapper.log(log, Level.INFO, "-> [Api] Getting server time...");
                    root.put(RESULT_SUCCESS_TAG, true);
                    // Time text as formatted by the scheduler, taken from its notion of server
                    // time rather than the local clock.
                    String serverTime = dps.getFormatedServerTime();
                    root.put("time", serverTime);
                    response.setContentType(CT_APPLICATION_JSON);
                    response.setCharacterEncoding(StandardCharsets.UTF_8.name());
                    response.getWriter().print(JSON.toString(root));
                    response.setStatus(HttpURLConnection.HTTP_OK);
                    break;
                case "/api/mainpage":
                    LogWrapper.log(log, Level.INFO, "-> [Api] DPS Main page");
                    // The reply carries success true whenever doCreateSession returns; a failure
                    // reaches the outer catch instead.
                    dps.doCreateSession();
                    root.put(RESULT_SUCCESS_TAG, true);
                    response.setContentType(CT_APPLICATION_JSON);
                    response.setCharacterEncoding(StandardCharsets.UTF_8.name());
                    response.getWriter().print(JSON.toString(root));
                    response.setStatus(HttpURLConnection.HTTP_OK);
                    break;
                case "/api/logout":
                    LogWrapper.log(log, Level.INFO, "-> [Api] DPS Logout");
                    // After the scheduler logout every cookie in the transport's cookie store is
                    // removed, so the next outgoing request starts without session cookies. This
                    // branch sets no content type on the reply.
                    dps.doLogout();
                    httpsTransport.getCookieManager().getCookieStore().removeAll();
                    root.put(RESULT_SUCCESS_TAG, true);
                    response.setCharacterEncoding(StandardCharsets.UTF_8.name());
                    response.getWriter().print(JSON.toString(root));
                    response.setStatus(HttpURLConnection.HTTP_OK);
                    break;
                case "/api/send_config":
                    LogWrapper.log(log, Level.INFO, "-> [Api] Getting server send config");
                    // A non-null configuration map is serialized as the whole reply, without a
                    // "success" key; a null one yields a JSON error with status 404.
                    Map<?,?> sendConfig = dps.doGetSendConfig();
                    if (null != sendConfig) {
                        response.setContentType(CT_APPLICATION_JSON);
                        response.setCharacterEncoding(StandardCharsets.UTF_8.name());
                        response.getWriter().print(JSON.toString(sendConfig));
                        response.setStatus(HttpURLConnection.HTTP_OK);
                    } else {
                        root.put(RESULT_SUCCESS_TAG, false);
                        root.put(RESULT_ERROR_TAG, "Requested resource is not available");
                        response.setContentType(CT_APPLICATION_JSON);
                        response.setCharacterEncoding(StandardCharsets.UTF_8.name());
                        response.getWriter().print(JSON.toString(root));
                        response.setStatus(HttpURLConnection.HTTP_NOT_FOUND);
                    }
                    break;
                case "/api/receive_config":
                    LogWrapper.log(log, Level.INFO, "-> [Api] Getting server receive config");
                    // Same contract as /api/send_config: the map itself on success, a JSON error
                    // with 404 when the scheduler returns null.
                    Map<?,?> receiveConfig = dps.doGetReceiveConfig();
                    if (null != receiveConfig) {
                        response.setContentType(CT_APPLICATION_JSON);
                        response.setCharacterEncoding(StandardCharsets.UTF_8.name());
                        response.getWriter().print(JSON.toString(receiveConfig));
                        response.setStatus(HttpURLConnection.HTTP_OK);
                    } else {
                        root.put(RESULT_SUCCESS_TAG, false);
                        root.put(RESULT_ERROR_TAG, "Requested resource is not available");
                        response.setContentType(CT_APPLICATION_JSON);
                        response.setCharacterEncoding(StandardCharsets.UTF_8.name());
                        response.getWriter().print(JSON.toString(root));
                        response.setStatus(HttpURLConnection.HTTP_NOT_FOUND);
                    }
                    break;
                case "/api/register":
                    LogWrapper.log(log, Level.INFO, "-> [Api] DPS Registering");
                    // The participant string returned by doRegister is passed back to the caller
                    // unchanged.
                    String participant = dps.doRegister();
                    root.put(RESULT_SUCCESS_TAG, true);
                    root.put("participant", participant);
                    response.setContentType(CT_APPLICATION_JSON);
                    response.setCharacterEncoding(StandardCharsets.UTF_8.name());
                    response.getWriter().print(JSON.toString(root));
                    response.setStatus(HttpURLConnection.HTTP_OK);
                    break;
                case "/api/queue":
                    LogWrapper.log(log, Level.INFO, "-> [Api] DPS Send Queue");
                    List<Map<String, Object>> mFileList = new ArrayList();
                    // Lists waiting files in the directory named by the send configuration value
                    // "OutPath"; each entry holds the name and the size in bytes. An empty queue
                    // still succeeds, with an empty "files" list.
                    List<File> files = dps.getFileRepo().getWaitingFiles(dps.getPasConfiguration().getSendConfigurationValue("OutPath").toString());
                    if (!files.isEmpty()) {
                        LogWrapper.log(log, Level.INFO, "listing files...");
                        for (File file : files) {
                            Map<String, Object> fileMap = new HashMap<>();
                            fileMap.put("name", file.getName());
                            fileMap.put("size", file.length());
                            mFileList.add(fileMap);
                            LogWrapper.log(log, Level.INFO, file.getName());
                        }
                        LogWrapper.log(log, Level.INFO, "listing files done.");
                    } else {
                        LogWrapper.log(log, Level.INFO, "there are no files in queue directory " + dps.getPasConfiguration().getSendConfigurationValue("OutPath").toString());
                    }
                    root.put("files", mFileList);
                    root.put(RESULT_SUCCESS_TAG, true);
                    response.setContentType(CT_APPLICATION_JSON);
                    response.setCharacterEncoding(StandardCharsets.UTF_8.name());
                    response.getWriter().print(JSON.toString(root));
                    response.setStatus(HttpURLConnection.HTTP_OK);
                    break;
                case "/api/reserved":
                    LogWrapper.log(log, Level.INFO, "-> [Api] DPS Reserved files");
                    List<Map<String, Object>> mReservedList = new ArrayList();
                    // Passes null rather than a caller token, unlike /api/dispatch, which filters
                    // reservations by the token in the request body.
                    Collection<ReservedFile> reserved = dps.getFileRepo().getReservedFiles(null);
                    if (!reserved.isEmpty()) {
                        LogWrapper.log(log, Level.INFO, "listing reserved files...");
                        for (ReservedFile file : reserved) {
                            Map<String, Object> fileMap = new HashMap<>();
                            fileMap.put("name", file.getName());
                            // Each reservation reports who holds it, when it was taken as text,
                            // and how long ago in whole seconds.
                            fileMap.put("who", file.getToken());
                            fileMap.put("size", file.length());
                            fileMap.put("when", file.getTakenAt().toString());
                            fileMap.put("secs", file.elapsedSince().getSeconds());
                            mReservedList.add(fileMap);
                            LogWrapper.log(log, Level.INFO, file.getName());
                        }
                        LogWrapper.log(log, Level.INFO, "listing reserved files done.");
                    } else {
                        LogWrapper.log(log, Level.INFO, "there are no reserved files");
                    }
                    root.put("reserved", mReservedList);
                    root.put(RESULT_SUCCESS_TAG, true);
                    response.setContentType(CT_APPLICATION_JSON);
                    response.setCharacterEncoding(StandardCharsets.UTF_8.name());
                    response.getWriter().print(JSON.toString(root));
                    response.setStatus(HttpURLConnection.HTTP_OK);
                    break;
                case "/api/cookies":
                    LogWrapper.log(log, Level.INFO, "-> [Api] DPS Cookies");
                    List<Map<String, String>> mCookieList = new ArrayList();
                    // Cookies held by the transport are reduced to domain, name and value; the
                    // cookie's full text goes to the log at INFO level.
                    List<HttpCookie> cookies = httpsTransport.getCookies();
                    if (!cookies.isEmpty()) {
                        LogWrapper.log(log, Level.INFO, "listing cookies...");

                        for (HttpCookie cookie : cookies) {
                            Map<String, String> cookieMap = new HashMap<>();
                            cookieMap.put("domain", cookie.getDomain());
                            cookieMap.put("name", cookie.getName());
                            cookieMap.put("value", cookie.getValue());
                            mCookieList.add(cookieMap);
                            LogWrapper.log(log, Level.INFO, cookie.toString());
                        }
                        LogWrapper.log(log, Level.INFO, "listing cookies done.");
                    } else {
                        LogWrapper.log(log, Level.INFO, "there are no cookies");
                    }
                    root.put("cookies", mCookieList);
                    root.put(RESULT_SUCCESS_TAG, true);
                    response.setContentType(CT_APPLICATION_JSON);
                    response.setCharacterEncoding(StandardCharsets.UTF_8.name());
                    response.getWriter().print(JSON.toString(root));
                    response.setStatus(HttpURLConnection.HTTP_OK);
                    break;
                case "/":
                    LogWrapper.log(log, Level.INFO, "-> [Web] default page");
                    response.setContentType(CT_TEXT_HTML);
                    response.setCharacterEncoding(StandardCharsets.UTF_8.name());
                    // Writes a single text line with the project name and version, although the
                    // content type is declared as HTML.
                    response.getWriter().println(Launcher.PROJ_NAME + ", " + Launcher.PROJ_VERSION + " Service");
                    response.setStatus(HttpURLConnection.HTTP_OK);
                    break;
                case "/api":
                    LogWrapper.log(log, Level.INFO, "-> [Api] default page");
                    // Environment and system group are placed as their objects here, whereas
                    // /api/config maps them to fixed upper-case names.
                    root.put("service", Launcher.PROJ_NAME);
                    root.put("version", Launcher.PROJ_VERSION);
                    root.put("sysgroup", Launcher.SYSTEM_GROUP);
                    root.put("environment", Launcher.ENVIRONMENT);
                    response.setContentType(CT_APPLICATION_JSON);
                    response.setCharacterEncoding(StandardCharsets.UTF_8.name());
                    response.getWriter().print(JSON.toString(root));
                    response.setStatus(HttpURLConnection.HTTP_OK);
                    break;
                case "/api/identity/token":
                    LogWrapper.log(log, Level.INFO, "-> [Api] Identity token");
                    // A missing identity repository means the identity integration is not set up,
                    // so the route answers 403 instead of an empty token.
                    if (null != httpsTransport.getXenolitasRepo()) {
                        root.put("token", httpsTransport.getXenolitasRepo().getAccessToken());
                        root.put(RESULT_SUCCESS_TAG, true);
                        response.setContentType(CT_APPLICATION_JSON);
                        response.setCharacterEncoding(StandardCharsets.UTF_8.name());
                        response.getWriter().print(JSON.toString(root));
                        response.setStatus(HttpURLConnection.HTTP_OK);
                    } else {
                        response.sendError(HttpServletResponse.SC_FORBIDDEN);
                    }
                    break;
                case "/api/identity/token/checked":
                    LogWrapper.log(log, Level.INFO, "-> [Api] Identity token checked");
                    // The token is obtained in one of three ways, tried in order: an existing
                    // access token is verified, otherwise a stored refresh token is used to
                    // refresh, otherwise a fresh login is made.
                    if (null != httpsTransport.getXenolitasRepo()) {
                        try {
                            if (null != httpsTransport.getXenolitasRepo().getAccessToken()) {
                                //verify
                                httpsTransport.getXenolitasRepo().verifyToken(httpsTransport.getXenolitasRepo().getAccessToken());
                            } else if (null != httpsTransport.getXenolitasRepo().getRefreshToken()) {
                                httpsTransport.getXenolitasRepo().refreshAccessToken();
                            } else {
                                httpsTransport.loginToXenolitasRepo();
                            }
                        } catch (SecurityException verifyEx) {
                            // After a SecurityException, a still-present access token is replaced
                            // by refreshing when a refresh token exists or by logging in
                            // otherwise; a second SecurityException falls back to logging in. If
                            // the access token is already null at this point, nothing is retried
                            // and the check below decides.
                            LogWrapper.log(log, Level.WARN, "Identity token checked, verification failed: " + verifyEx.getMessage());
                            try {
                                if (null != httpsTransport.getXenolitasRepo().getAccessToken()) {
                                    // verification failed, try refreshing or logging in again
                                    if (null != httpsTransport.getXenolitasRepo().getRefreshToken()) {
                                        httpsTransport.getXenolitasRepo().refreshAccessToken();
                                    } else {
                                        httpsTransport.loginToXenolitasRepo();
                                    }
                                }
                            } catch (SecurityException refreshEx) {
                                LogWrapper.log(log, Level.ERROR, "Identity token checked, refresh failed: " + refreshEx.getMessage());
                                httpsTransport.loginToXenolitasRepo();
                            }
                        }
                        
                        // The IllegalStateException is caught by the outer handler, so the caller
                        // receives an error JSON body with status 200 rather than a token.
                        if (null == httpsTransport.getXenolitasRepo().getAccessToken()) {
                            throw new IllegalStateException("Unable to acquire identity token");
                        }
                        root.put("token", httpsTransport.getXenolitasRepo().getAccessToken());
                        root.put(RESULT_SUCCESS_TAG, true);
                        response.setContentType(CT_APPLICATION_JSON);
                        response.setCharacterEncoding(StandardCharsets.UTF_8.name());
                        response.getWriter().print(JSON.toString(root));
                        response.setStatus(HttpURLConnection.HTTP_OK);
                    } else {
                        response.sendError(HttpServletResponse.SC_FORBIDDEN);
                    }
                    break;
                case "/api/config":
                    LogWrapper.log(log, Level.INFO, "-> [Api] Internal config");
                    Map<String, Object> configMap = new HashMap();

                    // Only PKCS#11 providers add their library, token name, credentials, slot,
                    // alias and mechanism details; a slot value of -1 is reported as the text
                    // "Auto", any other value as a number.
                    if (CryptoCore.PROVIDER_TYPE == CryptoCore.PROVIDER_TYPES.PKCS11) {
                        configMap.put("type", "PKCS11");
                        configMap.put("library", CryptoCore.PKCS11_DLL);
                        configMap.put("name", CryptoCore.ETOKEN);
                        configMap.put("pin", CryptoCore.ETOKEN_PASS);
                        configMap.put("slot", (-1L != CryptoCore.PKCS11_SLOT ? Long.valueOf(CryptoCore.PKCS11_SLOT) : "Auto"));
                        configMap.put("alias", CryptoCore.ETOKEN_ALIAS);
                        configMap.put("use_slot_index", CryptoCore.PKCS11_USE_SLOT_INDEX);
                        configMap.put("enabled_mechanisms", CryptoCore.enabledMechanisms);
                    } else if (CryptoCore.PROVIDER_TYPE == CryptoCore.PROVIDER_TYPES.PKCS12) {
                        configMap.put("type", "PKCS12");
                    } else if (CryptoCore.PROVIDER_TYPE == CryptoCore.PROVIDER_TYPES.DEMO) {
                        configMap.put("type", "DEMO");
                    } else if (CryptoCore.PROVIDER_TYPE == CryptoCore.PROVIDER_TYPES.TEST) {
                        configMap.put("type", "TEST");
                    }
                    
                    // Enum values map to fixed names; any value not listed produces an empty
                    // string.
                    switch (Launcher.ENVIRONMENT) {
                        case DEV:
                            configMap.put("environment", "DEV");
                            break;
                        case TEST:
                            configMap.put("environment", "TEST");
                            break;
                        case TEST3:
                            configMap.put("environment", "TEST3");
                            break;
                        case PROD:
                            configMap.put("environment", "PROD");
                            break;
                        default:
                            configMap.put("environment", "");
                            break;
                    }
                    
                    // Same mapping for the system group; an unlisted group yields an empty string.
                    switch (Launcher.SYSTEM_GROUP) {
                        case LITAS:
                            configMap.put("sysgroup", "LITAS");
                            break;
                        case NEOLITAS:
                            configMap.put("sysgroup", "NEOLITAS");
                            break;
                        case TAKO:
                            configMap.put("sysgroup", "TAKO");
                            break;
                        case LBINDIVIDUALS:
                            configMap.put("sysgroup", "LBINDIVIDUALS");
                            break;
                        default:
                            configMap.put("sysgroup", "");
                            break;
                    }

                    // Remaining settings are copied from their static holders at request time, so
                    // the reply reflects current values rather than those at startup.
                    configMap.put("dps_url", DpsScheduler.DPS_BASE_URL);
                    configMap.put("dps_config_url", DpsScheduler.DPS_CONFIG_URL);
                    configMap.put("port", PORT);
                    configMap.put("bind_address", BIND_ADDRESS);
                    configMap.put("schedule", SCHEDULE);
                    configMap.put("schedule_start", SCHEDULE_START);
                    configMap.put("security", SECURITY);
                    configMap.put("service", SERVICE);
                    configMap.put("identity_url", XenolitasToken.IDENTITY_SERVER);
                    configMap.put("secure_validation", SECURE_VALIDATION);
                    configMap.put("validate", VALIDATE);
                    configMap.put("async", ASYNC);
                    configMap.put("signing", CryptoCore.WITH_SIGNING);
                    configMap.put("config_file", CryptoCore.SERVER_CONF);
                    configMap.put("ca_keystore", CertTrustStore.TRUSTED_CA_KEY_STORE_PATH);
                    configMap.put("cert_store", CertTrustStore.DEFAULT_CERT_STORE_PATH);
                    configMap.put("exclude_crl_url_list", CertTrustStore.CRL_EXCLUDE_LIST);
                    configMap.put("signing_cert", CryptoCore.signCertPath);
                    configMap.put("tsa_url", CryptoCore.TSA_URL);
                    configMap.put("pki_url", (null != CertTrustStore.PKI_DOMAIN ? CertTrustStore.PKI_DOMAIN : "http://www.pki-domain.example"));
                    configMap.put("cache_enabled", HttpTransport.cache_enabled);

                    root.put(RESULT_SUCCESS_TAG, true);
                    root.put("config", configMap);
                    response.setContentType(CT_APPLICATION_JSON);
                    response.setCharacterEncoding(StandardCharsets.UTF_8.name());
                    response.getWriter().print(JSON.toString(root));
                    response.setStatus(HttpURLConnection.HTTP_OK);
                    break;
                default:
                    // Unknown GET routes answer with a JSON error and status 404.
                    root.put(RESULT_SUCCESS_TAG, false);
                    root.put(RESULT_ERROR_TAG, "Requested resource is not available");
                    response.setContentType(CT_APPLICATION_JSON);
                    response.setCharacterEncoding(StandardCharsets.UTF_8.name());
                    response.getWriter().print(JSON.toString(root));
                    response.setStatus(HttpURLConnection.HTTP_NOT_FOUND);
                    break;
            }
        } catch (Throwable ex) {
            // Turns any failure into JSON: the message joins each cause's toString with " <-- ",
            // stopping when getCause returns null or the same object; an IOException caused by a
            // SAXException, for example, yields "java.io.IOException: a <--
            // org.xml.sax.SAXException: b". The stack trace is that of the outermost exception
            // only.
            LogWrapper.logException(log, ex);
            Map<String, Object> errorroot = new HashMap();
            errorroot.put(RESULT_SUCCESS_TAG, false);
            Map<String, Object> excMap = new HashMap<>();
            Throwable cause = null;
            StringBuilder bld = new StringBuilder(ex.toString());
            Throwable result = ex;
            while (null != (cause = result.getCause()) && result != cause) {
                bld.append(" <-- " + cause.toString());
                result = cause;
            }
            excMap.put(RESULT_ERROR_MESSAGE_TAG, bld.toString());
            List<String> mStackList = new ArrayList<>();
            for (StackTraceElement selem : ex.getStackTrace()) {
                mStackList.add(selem.toString());
            }
            excMap.put("stacktrace", mStackList);
            errorroot.put(RESULT_ERROR_TAG, excMap);
            response.setContentType(CT_APPLICATION_JSON);
            response.setCharacterEncoding(StandardCharsets.UTF_8.name());
            // A failing writer can only be logged, as there is no other channel left to report to.
            try {
                response.getWriter().print(JSON.toString(errorroot));
            } catch (IOException e) {
                LogWrapper.logException(log, e);
            }
            // The status stays 200 even for failures, so clients tell errors apart by "success":
            // false.
            response.setStatus(HttpURLConnection.HTTP_OK);
        }
    }

    /**
     * The doPost method of the servlet. <br>
     *
     * This method is called when a form has its tag value method equals to
     * post.
     *
     * @param request the request send by the client to the server
     * @param response the response send by the server to the client
     * @throws ServletException if an error occurred
     * @throws IOException if an error occurred
     */
    @Override
    protected void doPost(final HttpServletRequest request, final HttpServletResponse response)
            throws ServletException, IOException {
        // Same dispatch as doGet: detach and process on a container thread in async mode,
        // otherwise handle inline.
        if (ASYNC) {
            final AsyncContext asyncContext = request.startAsync(request, response);
            asyncContext.start(new Runnable() {
                @Override
                public void run() {
                    doPostAsync(asyncContext);
                }
            });
        } else {
            performPost(request, response);
        }
    }

    /**
     * complete() in finally closes the async cycle even when performPost throws, so the client is
     * never left waiting for the async timeout.
     */
    protected void doPostAsync(AsyncContext asyncContext) {
        final HttpServletRequest request = (HttpServletRequest) asyncContext.getRequest();
        final HttpServletResponse response = (HttpServletResponse) asyncContext.getResponse();
        try {
            performPost(request, response);
        } finally {
            asyncContext.complete();
        }
    }

    /**
     * Shared POST handler. The whole body is read first and logged at DEBUG, then the same ordered
     * access checks as GET run with POST route lists, then the URI switch selects a handler. Each
     * handler parses the body with JSON.parse and casts it to Map, so a body that is not a JSON
     * object throws a ClassCastException that the outer catch reports.
     */
    protected void performPost(HttpServletRequest request, HttpServletResponse response) {

        String ipAddress = null;

        try {
            Map<String, Object> root = new HashMap<String, Object>();
            ipAddress = request.getRemoteAddr();
            String url = request.getRequestURL().toString();
            LogWrapper.log(log, Level.INFO, ipAddress + " API POST URL <" + url + ">");

            String uri = request.getRequestURI();
            // The body is read once into a string because the reader can be consumed only once;
            // every handler works from this string.
            String body = IOUtils.toString(request.getReader());
            LogWrapper.log(log, Level.DEBUG, "API POST HTTP <" + uri + "> Headers: " + getHeadersInfo(request));
            // Dumps the body as UTF-8 bytes at DEBUG level, so signed XML and tokens in the body
            // reach the log only at that level.
            LogWrapper.dumpBytes(log, Level.DEBUG, "API POST HTTP <" + uri + ">  Body", body.getBytes(StandardCharsets.UTF_8.name()));

            List<String> mPublicList = new ArrayList();
            // Public routes skip the final loopback and token check; /api/sign also appears in the
            // signing and local-only lists, so it still needs signing enabled and a loopback
            // client.
            mPublicList.addAll(Arrays.asList("/api/verify", "/api/sign"));
            List<String> signUris = Arrays.asList("/api/sign", "/api/dps");
            // Signing routes are refused for every caller while signing is disabled.
            if (signUris.contains(uri) && !CryptoCore.WITH_SIGNING) {
                response.sendError(HttpServletResponse.SC_FORBIDDEN);
                return;
            }
            // Routes in this list need a loopback client but no Authorize token.
            List<String> localOnlyUris = Arrays.asList("/api/sign", "/api/dps", "/api/save", "api/geturl", "/api/exit");
            if (localOnlyUris.contains(uri)) {
                if (!ipAddress.contentEquals("127.0.0.1")
                        && !ipAddress.contentEquals("[0:0:0:0:0:0:0:1]")
                        && !ipAddress.contentEquals("0:0:0:0:0:0:0:1")) {
                    response.sendError(HttpServletResponse.SC_FORBIDDEN);
                    return;
                }
            }
            List<String> schedulerUris = Arrays.asList("/api/receive", "/api/event", "/api/received",
                    "/api/reserve", "/api/saved", "/api/send", "/api/sent", "/api/dispatch", "/api/receive");
            // Scheduler routes are refused for every caller while scheduling is switched off.
            if (schedulerUris.contains(uri) && !SCHEDULE) {
                response.sendError(HttpServletResponse.SC_FORBIDDEN);
                return;
            }
            // Any route not in the public, signing or local-only lists needs a loopback client and
            // an Authorize header equal to the API token. /api/verify therefore accepts inline XML
            // from any host without a token; its file-path variant checks the token itself.
            if (!mPublicList.contains(uri)
                    && !signUris.contains(uri)
                    && !localOnlyUris.contains(uri)
                    && ((!ipAddress.contentEquals("127.0.0.1")
                        && !ipAddress.contentEquals("[0:0:0:0:0:0:0:1]")
                        && !ipAddress.contentEquals("0:0:0:0:0:0:0:1"))
                      || null == request.getHeader(REQUEST_AUTHORIZE_HEADER) 
                      || !request.getHeader(REQUEST_AUTHORIZE_HEADER).equals(ConsoleServlet.getApiToken())
                    )
               ) {
                LogWrapper.log(log, Level.INFO, "API POST HTTP <" + 
                                           uri + "> Token mismatch: " + 
                                           (null == ConsoleServlet.getApiToken() ? "Not Set" : "Set") +
                                           " - " +
                                           (null == request.getHeader(REQUEST_AUTHORIZE_HEADER) ? "Not Provided" : "Provided") );
                response.sendError(HttpServletResponse.SC_FORBIDDEN);
                return;
            }

            switch (uri) {
                case "/api/level":
                    LogWrapper.log(log, Level.INFO, "-> [Api] Get Log Level");

                    // A body such as {"level":"DEBUG"} changes the server log level through
                    // strToLevel; without the key the level is left alone. Either way the reply
                    // reports the current level name.
                    Map<?,?> resp = (Map<?, ?>) JSON.parse(body);
                    if (null != resp
                            && resp.containsKey(LEVEL_PARAM)) {
                        String level = (String) resp.get(LEVEL_PARAM);
                        LogWrapper.setLogLevel(LogWrapper.strToLevel(level));
                        LogWrapper.log(log, Level.INFO, "Server log level set to: " + level);
                    }

                    root.put(RESULT_SUCCESS_TAG, true);
                    root.put("level", LogWrapper.getLogLevel().name());
                    response.setContentType(CT_APPLICATION_JSON);
                    response.setCharacterEncoding(StandardCharsets.UTF_8.name());
                    response.getWriter().print(JSON.toString(root));
                    response.setStatus(HttpURLConnection.HTTP_OK);
                    break;
                case "/api/geturl":
                    LogWrapper.log(log, Level.INFO, "-> [Api] Get Url");

                    // Fetches the given URL through the scheduler's transport with the default
                    // timeout and returns the body text under "response"; a body without "url"
                    // passes null to the fetch.
                    resp = (Map<?, ?>) JSON.parse(body);
                    String geturl = (String) resp.get("url");
                    LogWrapper.log(log, Level.INFO, "url: '" + geturl + "'");

                    root.put(RESULT_SUCCESS_TAG, true);

                    String html = dps.getHttpsTransport().getRequest(geturl, HttpTransport.DEFAULT_TIMEOUT);

                    root.put("response", html);
                    response.setContentType(CT_APPLICATION_JSON);
                    response.setCharacterEncoding(StandardCharsets.UTF_8.name());
                    response.getWriter().print(JSON.toString(root));
                    response.setStatus(HttpURLConnection.HTTP_OK);
                    break;

                case "/api/initialize":
                    LogWrapper.log(log, Level.INFO, "-> [Api] Initialize");

                    resp = (Map<?, ?>) JSON.parse(body);

                    // initialize() can be run again through this route; its exceptions reach the
                    // outer catch.
                    initialize();

                    root.put(RESULT_SUCCESS_TAG, true);
                    response.setContentType(CT_APPLICATION_JSON);
                    response.setCharacterEncoding(StandardCharsets.UTF_8.name());
                    response.getWriter().print(JSON.toString(root));
                    response.setStatus(HttpURLConnection.HTTP_OK);
                    break;
                case "/api/receive":
                    LogWrapper.log(log, Level.INFO, "-> [Api] Do DPS Receiving");

                    // Both "token" and "loop" are required; "loop" counts only when it is the JSON
                    // literal true, so the string "true" yields false.
                    resp = (Map<?, ?>) JSON.parse(body);
                    if (null != resp
                            && resp.containsKey(TOKEN_PARAM)
                            && resp.containsKey("loop")) {
                        String token = (String) resp.get(TOKEN_PARAM);
                        LogWrapper.log(log, Level.DEBUG, "Token: " + token);

                        boolean loop = resp.get("loop").equals(true);
                        LogWrapper.log(log, Level.DEBUG, "Loop: " + loop);

                        try {
                            dps.doReceive(loop, token);
                        } catch (LimitReachedException lex) {
                            root.put(RESULT_LIMIT_TAG, true);
                        }

                        root.put(RESULT_SUCCESS_TAG, true);
                        root.put(TOKEN_PARAM, token);
                        response.setContentType(CT_APPLICATION_JSON);
                        response.setCharacterEncoding(StandardCharsets.UTF_8.name());
                        response.getWriter().print(JSON.toString(root));
                        response.setStatus(HttpURLConnection.HTTP_OK);
                    } else {
                        root.put(RESULT_SUCCESS_TAG, false);

                        Map<String, String> errorMap = new HashMap<>();
                        errorMap.put(RESULT_ERROR_MESSAGE_TAG, INSUFFICIENT_REQ_ARGS);
                        root.put(RESULT_ERROR_TAG, errorMap);
                        response.setContentType(CT_APPLICATION_JSON);
                        response.setCharacterEncoding(StandardCharsets.UTF_8.name());
                        response.getWriter().print(JSON.toString(root));
                        response.setStatus(HttpURLConnection.HTTP_OK);
                    }
                    break;
                case "/api/event":
                    LogWrapper.log(log, Level.INFO, "-> [Api] DPS Event");

                    // Both "type" and "message" are required; a false result from doAddEvent
                    // becomes an error reply with status 200.
                    resp = (Map<?, ?>) JSON.parse(body);
                    if (null != resp
                            && resp.containsKey("message")
                            && resp.containsKey("type")) {
                        String type = (String) resp.get("type");
                        String message = (String) resp.get("message");
                        LogWrapper.log(log, Level.INFO, "Logged DPS Message: " + message);

                        if (dps.doAddEvent(type, message)) {
                            root.put(RESULT_SUCCESS_TAG, true);
                        } else {
                            root.put(RESULT_SUCCESS_TAG, false);
                            
                            Map<String, String> errorMap = new HashMap<>();
                            errorMap.put(RESULT_ERROR_MESSAGE_TAG, "Got Invalid response");
                            root.put(RESULT_ERROR_TAG, errorMap);
                        }

                        response.setContentType(CT_APPLICATION_JSON);
                        response.setCharacterEncoding(StandardCharsets.UTF_8.name());
                        response.getWriter().print(JSON.toString(root));
                        response.setStatus(HttpURLConnection.HTTP_OK);
                    } else {
                        root.put(RESULT_SUCCESS_TAG, false);

                        Map<String, String> errorMap = new HashMap<>();
                        errorMap.put(RESULT_ERROR_MESSAGE_TAG, INSUFFICIENT_REQ_ARGS);
                        root.put(RESULT_ERROR_TAG, errorMap);
                        response.setContentType(CT_APPLICATION_JSON);
                        response.setCharacterEncoding(StandardCharsets.UTF_8.name());
                        response.getWriter().print(JSON.toString(root));
                        response.setStatus(HttpURLConnection.HTTP_OK);
                    }
                    break;
                case "/api/received":
                    LogWrapper.log(log, Level.INFO, "-> [Api] List DPS Received Files");

                    // Lists files the scheduler has received for the given token; an empty result
                    // still succeeds with an empty "received" list.
                    resp = (Map<?, ?>) JSON.parse(body);
                    if (null != resp
                            && resp.containsKey(TOKEN_PARAM)) {
                        String token = (String) resp.get(TOKEN_PARAM);
                        LogWrapper.log(log, Level.DEBUG, "Token: " + token);

                        List<Map<String, Object>> mReceivedList = new ArrayList();
                        Collection<ReceivedFile> received = dps.getFileRepo().getReceivedFiles(token);
                        if (!received.isEmpty()) {
                            LogWrapper.log(log, Level.INFO, "listing received files...");
                            for (ReceivedFile file : received) {
                                mReceivedList.add(file);
                            }
                            LogWrapper.log(log, Level.DEBUG, "listing received files done.");
                        } else {
                            LogWrapper.log(log, Level.DEBUG, "there are no received files");
                        }

                        root.put(RESULT_SUCCESS_TAG, true);
                        root.put("received", mReceivedList);
                        response.setContentType(CT_APPLICATION_JSON);
                        response.setCharacterEncoding(StandardCharsets.UTF_8.name());
                        response.getWriter().print(JSON.toString(root));
                        response.setStatus(HttpURLConnection.HTTP_OK);
                    } else {
                        root.put(RESULT_SUCCESS_TAG, false);

                        Map<String, String> errorMap = new HashMap<>();
                        errorMap.put(RESULT_ERROR_MESSAGE_TAG, INSUFFICIENT_REQ_ARGS);
                        root.put(RESULT_ERROR_TAG, errorMap);
                        response.setContentType(CT_APPLICATION_JSON);
                        response.setCharacterEncoding(StandardCharsets.UTF_8.name());
                        response.getWriter().print(JSON.toString(root));
                        response.setStatus(HttpURLConnection.HTTP_OK);
                    }
                    break;
                case "/api/reserve":
                    LogWrapper.log(log, Level.INFO, "-> [Api] DPS Reserve file..");

                    // "token" is required, while "name" is optional and is passed as null when
                    // absent.
                    resp = (Map<?, ?>) JSON.parse(body);
                    if (null != resp
                            && resp.containsKey(TOKEN_PARAM)) {
                        String token = (String) resp.get(TOKEN_PARAM);
                        String filename = (String) resp.get("name");
                        LogWrapper.log(log, Level.DEBUG, "Token: " + token);

                        // Reserves from the "OutPath" send directory for the token; a null result
                        // is reported as "Unable to reserve requested file" when a name was given,
                        // or as "There are no files to reserve from" when it was not.
                        ReservedFile reservedFile = dps.getFileRepo().reserveFileForSending(dps.getPasConfiguration().getSendConfigurationValue("OutPath").toString(), token, filename);
                        if (null != reservedFile) {
                            root.put("reserved", reservedFile.getName());
                            root.put(TOKEN_PARAM, token);
                            root.put(RESULT_SUCCESS_TAG, true);
                            response.setContentType(CT_APPLICATION_JSON);
                            response.setCharacterEncoding(StandardCharsets.UTF_8.name());
                            response.getWriter().print(JSON.toString(root));
                            response.setStatus(HttpURLConnection.HTTP_OK);
                        } else {
                            root.put(RESULT_SUCCESS_TAG, false);

                            Map<String, String> errorMap = new HashMap<>();
                            if (null != filename) {
                                errorMap.put(RESULT_ERROR_MESSAGE_TAG, "Unable to reserve requested file");
                            } else {
                                errorMap.put(RESULT_ERROR_MESSAGE_TAG, "There are no files to reserve from");
                            }
                            root.put(RESULT_ERROR_TAG, errorMap);
                            response.setContentType(CT_APPLICATION_JSON);
                            response.setCharacterEncoding(StandardCharsets.UTF_8.name());
                            response.getWriter().print(JSON.toString(root));
                            response.setStatus(HttpURLConnection.HTTP_OK);
                        }
                    } else {
                        root.put(RESULT_SUCCESS_TAG, false);

                        Map<String, String> errorMap = new HashMap<>();
                        errorMap.put(RESULT_ERROR_MESSAGE_TAG, INSUFFICIENT_REQ_ARGS);
                        root.put(RESULT_ERROR_TAG, errorMap);
                        response.setContentType(CT_APPLICATION_JSON);
                        response.setCharacterEncoding(StandardCharsets.UTF_8.name());
                        response.getWriter().print(JSON.toString(root));
                        response.setStatus(HttpURLConnection.HTTP_OK);
                    }
                    break;
                case "/api/send":
                    LogWrapper.log(log, Level.INFO, "-> [Api] Do DPS Sending");
                    // Both "token" and "name" are required; reaching the limit sets "limit": true
                    // while "success" stays true.
                    resp = (Map<?, ?>) JSON.parse(body);
                    if (null != resp
                            && resp.containsKey(TOKEN_PARAM)
                            && resp.containsKey("name")) {
                        String token = (String) resp.get(TOKEN_PARAM);
                        LogWrapper.log(log, Level.DEBUG, "Token: " + token);

                        String filename = (String) resp.get("name");

                        try {
                            dps.doSend(filename, token);
                        } catch (LimitReachedException lex) {
                            root.put(RESULT_LIMIT_TAG, true);
                        }
                        root.put(RESULT_SUCCESS_TAG, true);
                        root.put(TOKEN_PARAM, token);
                        response.setContentType(CT_APPLICATION_JSON);
                        response.setCharacterEncoding(StandardCharsets.UTF_8.name());
                        response.getWriter().print(JSON.toString(root));
                        response.setStatus(HttpURLConnection.HTTP_OK);
                    } else {
                        root.put(RESULT_SUCCESS_TAG, false);
                        
                        Map<String, String> errorMap = new HashMap<>();
                        errorMap.put(RESULT_ERROR_MESSAGE_TAG, INSUFFICIENT_REQ_ARGS);
                        root.put(RESULT_ERROR_TAG, errorMap);
                        response.setContentType(CT_APPLICATION_JSON);
                        response.setCharacterEncoding(StandardCharsets.UTF_8.name());
                        response.getWriter().print(JSON.toString(root));
                        response.setStatus(HttpURLConnection.HTTP_OK);
                    }
                    break;
                case "/api/save":
                    LogWrapper.log(log, Level.INFO, "-> [Api] Save file..");
                    // Requires "type", "name" and "xmlb64"; an empty name is refused with 403
                    // before decoding. The base64 text is decoded and parsed as XML to check it,
                    // but the destination receives the original decoded bytes, not a re-serialized
                    // document.
                    resp = (Map<?, ?>) JSON.parse(body);
                    if (null != resp
                            && resp.containsKey("type")
                            && resp.containsKey("name")
                            && resp.containsKey("xmlb64")) {
                        String filenameOrUrl = (String) resp.get("name");
                        if (filenameOrUrl.isEmpty()) {
                            LogWrapper.log(log, Level.ERROR, "Save path or url is empty");
                            response.sendError(HttpServletResponse.SC_FORBIDDEN);
                            return;
                        }
                        String type = (String) resp.get("type");
                        String baseEncodedXml = (String) resp.get("xmlb64");
                        byte[] baseDecodedXml = Base64.getDecoder().decode(baseEncodedXml);
                        Document docp = XmlHelper.loadDocumentFromInputStream(new ByteArrayInputStream(baseDecodedXml));
                        Element docroot = docp.getDocumentElement();
                        if (null == docroot) {
                            LogWrapper.log(log, Level.ERROR, "file " + filenameOrUrl + " is not xml");
                            response.sendError(HttpServletResponse.SC_FORBIDDEN);
                            return;
                        }
                        if (type.equals("FILE")) {
                            // An invisible, always-on-top frame parents the save dialog so it
                            // opens above other windows on the desktop of the machine running the
                            // server; this needs a graphical session there.
                            JFrame frame = new JFrame();
                            frame.setAlwaysOnTop(true);
                            frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
                            frame.setLocationRelativeTo(null);
                            frame.requestFocus();
                            JFileChooser jfc = new JFileChooser(FileSystemView.getFileSystemView().getHomeDirectory());
                            // The filter shows directories and names ending in ".xml" in any
                            // letter case, so users can navigate folders while seeing only XML
                            // files.
                            jfc.setFileFilter(new FileFilter() {
                                @Override
                                public String getDescription() {
                                    return "Xml Files (*.xml)";
                                }

                                @Override
                                public boolean accept(File f) {
                                    if (f.isDirectory()) {
                                        return true;
                                    } else {
                                        String filename = f.getName().toLowerCase();
                                        return filename.endsWith(".xml");
                                    }
                                }
                            });
                            if (resp.containsKey("title")) {
                                jfc.setDialogTitle((String) resp.get("title"));
                            }
                            jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
                            // The requested name preselects the file, so the user can accept it or
                            // choose another path.
                            jfc.setSelectedFile(new File(filenameOrUrl));

                            // Blocks the request thread until the user closes the dialog; the
                            // frame is disposed straight after in either case.
                            int returnValue = jfc.showSaveDialog(frame);
                            frame.dispose();
                            if (returnValue == JFileChooser.APPROVE_OPTION) {
                                File selectedFile = jfc.getSelectedFile();
                                LogWrapper.log(log, Level.DEBUG, selectedFile.getAbsolutePath());
                                // The chosen path is reserved, emptied and written, and release
                                // runs in finally so the reservation is dropped even if the write
                                // fails.
                                ReservedFile targetFile = dps.getFileRepo().reserveFile(selectedFile.getAbsolutePath());
                                targetFile.clean();
                                try (OutputStream out = targetFile.getOutputStream()) {
                                    out.write(baseDecodedXml);
                                    out.flush();
                                } finally {
                                    targetFile.release();
                                }
                                root.put(RESULT_SUCCESS_TAG, true);
                                root.put(SIGNED_PATH_PARAM, selectedFile.getAbsolutePath());
                            } else {
                                root.put(RESULT_SUCCESS_TAG, false);
                                Map<String, String> errorMap = new HashMap<>();
                                errorMap.put(RESULT_ERROR_MESSAGE_TAG, "No File Selected!");
                                root.put(RESULT_ERROR_TAG, errorMap);
                            }
                        } else if (type.equals("WWW")) {
                            int sendDisTimeOut = HttpTransport.DEFAULT_TIMEOUT;
                            if (resp.containsKey("timeout")) {
                                // "timeout" is expected as a string of seconds; "30" becomes 30000
                                // milliseconds, and without the key the transport's default is
                                // used.
                                sendDisTimeOut = Integer.parseInt((String) resp.get("timeout")) * 1000;
                            }
                            // POSTs the decoded bytes as text/xml using the SSL socket factory of
                            // the crypto core, then logs the response code and response.
                            HttpURLConnection conn = httpsTransport.createHttpRequest("POST", filenameOrUrl, sendDisTimeOut, httpsTransport.getCryptoCore().getSslFactory());
                            conn.setRequestProperty("Content-Type", "text/xml; " + HttpsTransport.CT_CHARSET_UTF8);
                            LogWrapper.logRequest(log, conn);
                            conn.setDoOutput(true);
                            conn.getOutputStream().write(baseDecodedXml);

                            final int responseCode = conn.getResponseCode();
                            LogWrapper.log(log, Level.INFO, "RESPONSE CODE <" + conn.getURL().toString() + "> " + responseCode);
                            LogWrapper.logRequestResponse(log, conn);

                            final byte[] respba = httpsTransport.getResponseAsByteArray(conn);
                            // A non-null response body is returned as UTF-8 text under "response";
                            // a null body becomes an error naming the endpoint.
                            if (null != respba) {
                                LogWrapper.dumpBytes(log, Level.DEBUG, "Response of: " + conn.getURL(), respba);
                                root.put("response", new String(respba, StandardCharsets.UTF_8.name()));
                            } else {
                                root.put(RESULT_SUCCESS_TAG, false);
                                Map<String, String> errorMap = new HashMap<>();
                                errorMap.put(RESULT_ERROR_MESSAGE_TAG, "No response from WWW endpoint " + filenameOrUrl);
                                root.put(RESULT_ERROR_TAG, errorMap);
                            }
                        } else if (type.equals("REST")) {
                            int sendDisTimeOut = HttpTransport.DEFAULT_TIMEOUT;
                            if (resp.containsKey("timeout")) {
                                sendDisTimeOut = Integer.parseInt((String) resp.get("timeout")) * 1000;
                            }
                            String correlationId = null;
                            // The REST variant requires "correlationId"; without it an error reply
                            // is produced and no request is sent.
                            if (resp.containsKey("correlationId")) {
                                correlationId = (String) resp.get("correlationId");
                                HttpURLConnection conn = httpsTransport.postXmlRestRequest(filenameOrUrl, new String(baseDecodedXml, StandardCharsets.UTF_8.name()), correlationId, new DefaultXmlContentProducer(), sendDisTimeOut);
                                final byte[] respba = httpsTransport.getResponseAsByteArray(conn);
                                if (null != respba) {
                                    LogWrapper.dumpBytes(log, Level.DEBUG, "Response of: " + conn.getURL(), respba);
                                    root.put("response", new String(respba, StandardCharsets.UTF_8.name()));
                                } else {
                                    root.put(RESULT_SUCCESS_TAG, false);
                                    Map<String, String> errorMap = new HashMap<>();
                                    errorMap.put(RESULT_ERROR_MESSAGE_TAG, "No response from REST endpoint " + filenameOrUrl);
                                    root.put(RESULT_ERROR_TAG, errorMap);
                                }
                            } else {
                                root.put(RESULT_SUCCESS_TAG, false);
                                Map<String, String> errorMap = new HashMap<>();
                                errorMap.put(RESULT_ERROR_MESSAGE_TAG, "No correlationId for " + filenameOrUrl);
                                root.put(RESULT_ERROR_TAG, errorMap);
                            }
                        } else {
                            // Types other than FILE, WWW and REST are refused with 403 and no
                            // reply body.
                            LogWrapper.log(log, Level.ERROR, "type " + type + " is not supported");
                            response.sendError(HttpServletResponse.SC_FORBIDDEN);
                            return;
                        }
                    } else {
                        root.put(RESULT_SUCCESS_TAG, false);
                        
                        Map<String, String> errorMap = new HashMap<>();
                        errorMap.put(RESULT_ERROR_MESSAGE_TAG, INSUFFICIENT_REQ_ARGS);
                        root.put(RESULT_ERROR_TAG, errorMap);
                    }

                    // Every save outcome that did not return early with 403 is written here with
                    // status 200.
                    response.setContentType(CT_APPLICATION_JSON);
                    response.setCharacterEncoding(StandardCharsets.UTF_8.name());
                    response.getWriter().print(JSON.toString(root));
                    response.setStatus(HttpURLConnection.HTTP_OK);
                    break;
                case "/api/dps":
                    LogWrapper.log(log, Level.INFO, "-> [Api] Do DPS Request");
                    // Unlike other scheduler-backed routes, this one checks for a missing
                    // scheduler and answers 403 instead of failing inside the handler.
                    if (null == dps) {
                        LogWrapper.log(log, Level.ERROR, "DPS scheduler is not available");
                        response.sendError(HttpServletResponse.SC_FORBIDDEN);
                        return;
                    }
                    LogWrapper.log(log, Level.INFO, "DPS Request..");

                    resp = (Map<?, ?>) JSON.parse(body);
                    // Requires "endpoint" and a non-null "request"; an explicit null endpoint
                    // falls back to the scheduler's default send endpoint.
                    if (null != resp
                            && resp.containsKey(ENDPOINT_PARAM)
                            && resp.containsKey(REQUEST_PARAM)
                            && (null != resp.get(REQUEST_PARAM))) {

                        String endPoint = (String) resp.get(ENDPOINT_PARAM);
                        if (null == endPoint) {
                            endPoint = dps.getDpsEndpSend();
                        }
                        String requestParam = (String) resp.get(REQUEST_PARAM);
                        
                        // Signing is optional and triggered by the mere presence of "sign"; "type"
                        // overrides the scheduler's default signature type.
                        if (resp.containsKey("sign")) {
                            String signType = dps.getDefaultSignType();
                            if (resp.containsKey("type")) {
                                signType = (String) resp.get("type");
                            }
                            String correlationId = null;
                            if (resp.containsKey("correlationId")) {
                                correlationId = (String) resp.get("correlationId");
                            }
                            // Signs with the scheduler's server time; the signed text then
                            // replaces the request, so handleRequest below receives the signed
                            // document.
                            byte[] signedResult = httpsTransport.signXmlByType(requestParam, signType, dps.getServerTime());
                            requestParam = new String(signedResult, StandardCharsets.UTF_8);
                            
                            // A copy of the signed document is stored according to the "SendType"
                            // send setting: posted to a REST URL, posted raw to a WWW URL, or
                            // written to a file.
                            final String sendType = dps.getPasConfiguration().getSendConfigurationValue("SendType").toString();
                            if (sendType.equals("REST")) {
                                final String saveOutSignedURL = dps.getPasConfiguration().getSendConfigurationValue("SaveOutSignedURL").toString();
                                if (null == saveOutSignedURL || saveOutSignedURL.isEmpty()) {
                                    LogWrapper.log(log, Level.INFO, "SaveOutSignedURL is not provided");
                                } else {
                                    // "SendDISTimeout" must be stored as a Double of seconds; the
                                    // fraction is dropped before conversion, so 2.5 becomes 2 and
                                    // then 2000 milliseconds.
                                    final int sendDisTimeOut = ((Double) dps.getPasConfiguration().getSendConfigurationValue("SendDISTimeout")).intValue() * 1000;
                                    HttpURLConnection conn = dps.getHttpsTransport().postXmlRestRequest(saveOutSignedURL, requestParam, correlationId, new DefaultXmlContentProducer(), sendDisTimeOut);
                                    final byte[] respba = dps.getHttpsTransport().getResponseAsByteArray(conn);
                                    if (null != respba) {
                                        LogWrapper.dumpBytes(log, Level.DEBUG, "Response of: " + conn.getURL(), respba);
                                    }
                                }
                            } else if (sendType.equals("WWW")) {
                                final String saveOutSignedURL = dps.getPasConfiguration().getSendConfigurationValue("SaveOutSignedURL").toString();
                                if (null == saveOutSignedURL || saveOutSignedURL.isEmpty()) {
                                    LogWrapper.log(log, Level.INFO, "SaveSignedOutgoingMessage is not provided");
                                } else {
                                    final int sendDisTimeOut = ((Double) dps.getPasConfiguration().getSendConfigurationValue("SendDISTimeout")).intValue() * 1000;
                                    // Posts the signed bytes as text/xml and logs the response
                                    // code and response; the copy's response is only logged, never
                                    // returned to the caller.
                                    HttpURLConnection conn = dps.getHttpsTransport().createHttpRequest("POST", saveOutSignedURL, sendDisTimeOut, null);
                                    conn.setRequestProperty("Content-Type", "text/xml; " + HttpsTransport.CT_CHARSET_UTF8);
                                    
                                    LogWrapper.logRequest(log, conn);
                                    conn.setDoOutput(true);
                                    conn.getOutputStream().write(signedResult);

                                    final int responseCode = conn.getResponseCode();
                                    LogWrapper.log(log, Level.INFO, "RESPONSE CODE <" + conn.getURL().toString() + "> " + responseCode);
                                    LogWrapper.logRequestResponse(log, conn);

                                    final byte[] respba = dps.getHttpsTransport().getResponseAsByteArray(conn);
                                    if (null != respba) {
                                        LogWrapper.dumpBytes(log, Level.DEBUG, "Response of: " + conn.getURL(), respba);
                                    }
                                }
                            } else if (sendType.equals("FILE")) {
                                // A random UUID names the file, so each signed copy gets its own
                                // file in "OutSignedPath".
                                final String signedName = UUID.randomUUID().toString() + ".xml";
                                LogWrapper.log(log, Level.INFO, "======== Saving signed " + signedName);

                                ReservedFile signedFile = dps.getFileRepo().reserveFile(dps.getPasConfiguration().getSendConfigurationValue("OutSignedPath").toString() + "/" + signedName);
                                // Clean, write and a release in finally follow the same
                                // reservation pattern as the FILE branch of /api/save.
                                signedFile.clean();
                                try (OutputStream out = signedFile.getOutputStream()) {
                                    out.write(signedResult);
                                    out.flush();
                                } finally {
                                    signedFile.release();
                                }
                            } else {
                                // Any other send type aborts before handleRequest runs; the outer
                                // catch turns the exception into an error reply.
                                throw new IllegalStateException("Unsupported send type: " + sendType);
                            }
                            
                        }
                        
                        // The caller's token, when sent, is echoed back in the reply.
                        if (resp.containsKey(TOKEN_PARAM)) {
                            String token = (String) resp.get(TOKEN_PARAM);
                            root.put(TOKEN_PARAM, token);
                        }
                        // handleRequest adds its own results to the reply map before "success" is
                        // set to true.
                        dps.handleRequest(endPoint, requestParam, root);

                        root.put(RESULT_SUCCESS_TAG, true);
                        response.setContentType(CT_APPLICATION_JSON);
                        response.setCharacterEncoding(StandardCharsets.UTF_8.name());
                        response.getWriter().print(JSON.toString(root));
                        response.setStatus(HttpURLConnection.HTTP_OK);
                    } else {
                        root.put(RESULT_SUCCESS_TAG, false);
                        
                        Map<String, String> errorMap = new HashMap<>();
                        errorMap.put(RESULT_ERROR_MESSAGE_TAG, INSUFFICIENT_REQ_ARGS);
                        root.put(RESULT_ERROR_TAG, errorMap);
                        response.setContentType(CT_APPLICATION_JSON);
                        response.setCharacterEncoding(StandardCharsets.UTF_8.name());
                        response.getWriter().print(JSON.toString(root));
                        response.setStatus(HttpURLConnection.HTTP_OK);
                    }
                    break;
                case "/api/sign":
                    LogWrapper.log(log, Level.INFO, "-> [Api] Sign request");

                    resp = (Map<?, ?>) JSON.parse(body);
                    if (null != resp
                            && resp.containsKey(REQUEST_PARAM)
                            && resp.containsKey("type")) {
                        // Both keys must be present and non-null; a null value gets a dedicated
                        // error message instead of the generic one.
                        String requestXml = (String) resp.get(REQUEST_PARAM);
                        String signType = (String) resp.get("type");
                        if (null == requestXml || null == signType) {
                            root.put(RESULT_SUCCESS_TAG, false);
                            Map<String, String> errorMap = new HashMap<>();
                            errorMap.put(RESULT_ERROR_MESSAGE_TAG, "type or request value cannot be null");
                            root.put(RESULT_ERROR_TAG, errorMap);
                            response.setContentType(CT_APPLICATION_JSON);
                            response.setCharacterEncoding(StandardCharsets.UTF_8.name());
                            response.getWriter().print(JSON.toString(root));
                            response.setStatus(HttpURLConnection.HTTP_OK);
                            return;
                        }
                        
                        // Uses the scheduler's server time when a scheduler is installed,
                        // otherwise the local clock.
                        byte[] signedBytes = httpsTransport.signXmlByType(requestXml, signType, (null != dps ? dps.getServerTime() : LocalDateTime.now()));
                        String signedResult = new String(signedBytes, StandardCharsets.UTF_8);
                        
                        root.put(RESULT_SUCCESS_TAG, true);
                        root.put(RESULT_SIGNED_TAG, signedResult);
                        response.setContentType(CT_APPLICATION_JSON);
                        response.setCharacterEncoding(StandardCharsets.UTF_8.name());
                        response.getWriter().print(JSON.toString(root));
                        response.setStatus(HttpURLConnection.HTTP_OK);
                    } else {
                        root.put(RESULT_SUCCESS_TAG, false);
                        
                        Map<String, String> errorMap = new HashMap<>();
                        errorMap.put(RESULT_ERROR_MESSAGE_TAG, INSUFFICIENT_REQ_ARGS);
                        root.put(RESULT_ERROR_TAG, errorMap);
                        response.setContentType(CT_APPLICATION_JSON);
                        response.setCharacterEncoding(StandardCharsets.UTF_8.name());
                        response.getWriter().print(JSON.toString(root));
                        response.setStatus(HttpURLConnection.HTTP_OK);
                    }
                    break;
                case "/api/verify":
                    LogWrapper.log(log, Level.INFO, "-> [Api] Verify signed request");
                    resp = (Map<?, ?>) JSON.parse(body);
                    // Verification needs either inline XML under "signed" or a file path under
                    // "path"; when both are sent, the inline XML is used.
                    if (null != resp && (resp.containsKey(SIGNED_PARAM) || resp.containsKey(SIGNED_PATH_PARAM))) {
                        Document rdocp;
                        if (resp.containsKey(SIGNED_PARAM)) {
                            String signedXml = (String) resp.get(SIGNED_PARAM);
                            rdocp = XmlHelper.loadDocumentFromString(signedXml);
                        } else {
                            // Reading a file from the server's disk additionally requires the
                            // Authorize header to equal the API token.
                            if (!ConsoleServlet.getApiToken().equals(request.getHeader(REQUEST_AUTHORIZE_HEADER))) {
                                response.sendError(HttpServletResponse.SC_FORBIDDEN);
                                return;
                            }
                            String sf;
                            Paths.get((String) resp.get(SIGNED_PATH_PARAM));
                            // The path is made canonical and its separators normalized to the
                            // platform's separator before the file is opened.
                            sf = new File((String) resp.get(SIGNED_PATH_PARAM)).getCanonicalPath()
                                    .replace('\\', File.separatorChar)
                                    .replace('/', File.separatorChar);
                            LogWrapper.log(log, Level.INFO, "Reading '" + sf + "' file");
                            rdocp = XmlHelper.loadDocumentFromInputStream(new FileInputStream(sf));
                        }
                        // Without a Signature element the reply reports that the XML root is not
                        // accepted or the signature is missing.
                        Element sig = VerifyXmlSignature.getSignatureElementFromDocument(rdocp);
                        if (null != sig) {
                            // CRLs gathered while the signing certificate is extracted are
                            // preferred below over the trust store's full CRL list.
                            Collection<X509CRL> usedCrls = new ArrayList<X509CRL>();
                            X509Certificate cert = httpsTransport.getVerificationCertificateFromSignature(rdocp, httpsTransport.getTrustStore(), httpsTransport.getCryptoCore().getSignCertificate(), usedCrls);
                            Date certValidForDate = null;
                            Map<String, Object> errorDesc = null;
                            // Takes the first SignatureTimeStamp element in any namespace; without
                            // one the timestamp check is skipped and tstDesc stays null.
                            Element timeStamp = (Element) sig.getElementsByTagNameNS("*", "SignatureTimeStamp").item(0);
                            Map<String, Object> tstDesc = null;
                            if (null != timeStamp) {
                                try {
                                    // The request lock serializes this CRL refresh and timestamp
                                    // check with other users of the shared transport; unlock runs
                                    // in finally.
                                    httpsTransport.getRequestLock().lock();
                                    httpsTransport.retrieveCurrentTrustCrls();
                                    tstDesc = new HashMap();
                                    // CRL choice: none when VALIDATE is false, else the CRLs
                                    // gathered during certificate extraction if any, else the
                                    // trust store list.
                                    TSTInfo tstinfo = VerifyXmlSignature.verifyTimeStamp(rdocp, httpsTransport.getTrustStore(), 
                                            (VALIDATE ? (!usedCrls.isEmpty() ? usedCrls : httpsTransport.getTrustStore().getCrlList()) : null), tstDesc);
                                    if (null != tstinfo) {
                                        // The timestamp's generation time becomes the date the
                                        // certificate is checked against.
                                        certValidForDate = tstinfo.getGenTime().getDate();
                                    }
                                } catch (Exception ex) {
                                    // A failed timestamp check records its cause chain, skipping
                                    // causes whose text repeats the previous one; any recorded
                                    // error also prevents the signature check further down.
                                    errorDesc = new HashMap();
                                    Throwable cause = null;
                                    StringBuilder bld = new StringBuilder(ex.toString());
                                    Throwable result = ex;
                                    while (null != (cause = result.getCause()) && result != cause) {
                                        if (!result.toString().equals(cause.toString())) {
                                            bld.append(" <-- " + cause.toString());
                                        }
                                        result = cause;
                                    }
                                    errorDesc.put("timestamp_exception", bld.toString());
                                    LogWrapper.logException(log, ex);
                                } finally {
                                    httpsTransport.getRequestLock().unlock();
                                }
                            }

                            // Resp can define a date argument to verify the
                            // certificate
                            if (resp.containsKey(DATE_PARAM)) {
                                // An explicit "date" overrides the timestamp time; a key present
                                // with a null value leaves the timestamp time in place.
                                String dateValue = (String) resp.get(DATE_PARAM);
                                if (null != dateValue) {
                                    // The date must match yyyy-MM-dd'T'HH:mm:ss'Z' and is read as
                                    // UTC; a value in another format throws ParseException, which
                                    // the outer catch reports.
                                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                                    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                                    certValidForDate = sdf.parse(dateValue);
                                }
                            } else {
                                if (null == certValidForDate) {
                                    // If we did not have timestamp, try getting
                                    // signing time
                                    Element signingTimeEl = (Element) sig.getElementsByTagNameNS("*", "SigningTime").item(0);
                                    if (null != signingTimeEl) {
                                        String xmlDate = XmlHelper.getCharacterDataFromElement(signingTimeEl);
                                        OffsetDateTime odt = OffsetDateTime.parse(xmlDate);
                                        certValidForDate = Date.from(odt.toInstant());
                                    }
                                }
                            }

                            // Certificate validation runs only for certificates issued by a
                            // trusted CA; for others no error is recorded here, and the
                            // description shows "trusted_ca": false.
                            if (httpsTransport.getTrustStore().certificateIssuedByTrustedCA(cert)) {
                                try {
                                    httpsTransport.getRequestLock().lock();
                                    httpsTransport.retrieveCurrentTrustCrls();
                                    httpsTransport.getTrustStore().validateCertificate(cert, certValidForDate, 
                                            (VALIDATE ? (!usedCrls.isEmpty() ? usedCrls : httpsTransport.getTrustStore().getCrlList()) : null) );
                                } catch (Exception ex) {
                                    // A certificate failure replaces any map recorded by the
                                    // timestamp check, so only the certificate exception is
                                    // reported when both fail.
                                    errorDesc = new HashMap<>();
                                    Throwable cause = null;
                                    StringBuilder bld = new StringBuilder(ex.toString());
                                    Throwable result = ex;
                                    while (null != (cause = result.getCause()) && result != cause) {
                                        if (!result.toString().equals(cause.toString())) {
                                            bld.append(" <-- " + cause.toString());
                                        }
                                        result = cause;
                                    }
                                    errorDesc.put("cert_exception", bld.toString());
                                    LogWrapper.logException(log, ex);
                                } finally {
                                    httpsTransport.getRequestLock().unlock();
                                }
                            }

                            // The signature itself is checked only when neither the timestamp nor
                            // the certificate check recorded an error.
                            if (null == errorDesc) {
                                boolean fixedVerification = false;
                                if (resp.containsKey("reversed")) {
                                    fixedVerification = true;
                                    // "reversed" fixes the boolean flag passed to verifySignature
                                    // to the given value and is the only path that sets
                                    // fixedVerification to true.
                                    errorDesc = VerifyXmlSignature.verifySignature(rdocp, cert, resp.get("reversed").equals(true), fixedVerification);
                                } else {
                                    // Without "reversed", verification is tried with the flag true
                                    // and, when that returns errors, again with false; a null
                                    // result means the signature verified.
                                    errorDesc = VerifyXmlSignature.verifySignature(rdocp, cert, true, fixedVerification);
                                    if (null != errorDesc) {
                                        errorDesc = VerifyXmlSignature.verifySignature(rdocp, cert, false, fixedVerification);
                                    }
                                }
                            }
                            Map<String, Object> certDesc = null;
                            if (null != cert) {
                                certDesc = new HashMap<String, Object>();
                                // The serial number is given in decimal and in hexadecimal; a
                                // serial of 255 yields "255" and "ff".
                                BigInteger verifyCertSerNr = cert.getSerialNumber();
                                certDesc.put("serNrBInt", verifyCertSerNr.toString());
                                certDesc.put("serNrHex", verifyCertSerNr.toString(16));
                                certDesc.put("subject", cert.getSubjectX500Principal());
                                certDesc.put("issuer", cert.getIssuerX500Principal());
                                certDesc.put("trusted_ca", httpsTransport.getTrustStore().certificateIssuedByTrustedCA(cert));
                                certDesc.put("valid_from", cert.getNotBefore().toInstant());
                                certDesc.put("valid_to", cert.getNotAfter().toInstant());
                                // When no date was found, the description reports the current
                                // instant as the verification date.
                                certDesc.put("verify_date", (null != certValidForDate ? certValidForDate.toInstant() : Instant.now()));
                                // CRL details are listed only when validation is on and the issuer
                                // is trusted; otherwise "crl_test": false is reported.
                                if (VALIDATE && httpsTransport.getTrustStore().certificateIssuedByTrustedCA(cert)) {
                                    List<Map<String, Object>> crlListDesc = new ArrayList<Map<String, Object>>();
                                    
                                    Collection<X509CRL> allCrls = (VALIDATE ? (!usedCrls.isEmpty() ? usedCrls : httpsTransport.getTrustStore().getCrlList()) : new ArrayList<>());
                                    for (X509CRL c : allCrls) {
                                        Map<String, Object> crlDesc = new HashMap<String, Object>();
                                        crlDesc.put("issuer", c.getIssuerX500Principal());
                                        // Each CRL is identified by a base64 SHA-1 digest of its
                                        // DER encoding, so callers can compare CRLs without
                                        // downloading them.
                                        MessageDigest digest = MessageDigest.getInstance("SHA-1");
                                        digest.update(c.getEncoded());
                                        byte[] digestBytes = digest.digest();
                                        crlDesc.put("sha1_hash_b64", Base64.getEncoder().encodeToString(digestBytes));
                                        crlDesc.put("this_update", c.getThisUpdate().toInstant());
                                        crlDesc.put("next_update", c.getNextUpdate().toInstant());
                                        crlListDesc.add(crlDesc);
                                    }
                                    certDesc.put("crl_list", crlListDesc);
                                } else {
                                    certDesc.put("crl_test", false);
                                }
                            }
                            // Success is true exactly when no error map was produced by the
                            // timestamp, certificate or signature checks.
                            root.put(RESULT_SUCCESS_TAG, (null == errorDesc));
                            if (null != errorDesc) {
                                // On failure the certificate and timestamp descriptions are nested
                                // inside the error map; on success they sit at the top level of
                                // the reply.
                                errorDesc.put(RESULT_ERROR_MESSAGE_TAG, "Signature Verification Failed");
                                errorDesc.put("certificate", certDesc);
                                if (null != tstDesc) {
                                    errorDesc.put("timestamp", tstDesc);
                                }
                                root.put(RESULT_ERROR_TAG, errorDesc);
                            } else {
                                root.put("certificate", certDesc);
                                if (null != tstDesc) {
                                    root.put("timestamp", tstDesc);
                                }
                            }
                        } else {
                            root.put(RESULT_SUCCESS_TAG, false);
                            
                            Map<String, String> errorMap = new HashMap<>();
                            errorMap.put(RESULT_ERROR_MESSAGE_TAG, "XML Root is not [EDoc,Xchg] or Signature missing");
                            root.put(RESULT_ERROR_TAG, errorMap);
                        }
                    } else {
                        root.put(RESULT_SUCCESS_TAG, false);
                        
                        Map<String, String> errorMap = new HashMap<>();
                        errorMap.put(RESULT_ERROR_MESSAGE_TAG, INSUFFICIENT_REQ_ARGS);
                        root.put(RESULT_ERROR_TAG, errorMap);
                    }
                    // Every verification outcome that was not refused with 403 is written with
                    // status 200.
                    response.setContentType(CT_APPLICATION_JSON);
                    response.setCharacterEncoding(StandardCharsets.UTF_8.name());
                    response.getWriter().print(JSON.toString(root));
                    response.setStatus(HttpURLConnection.HTTP_OK);
                    break;
                case "/api/exit":
                    LogWrapper.log(log, Level.INFO, "-> [Api] Posting Terminate signal");
                    // Writes a JSON Terminate command as a line on standard error; the servlet
                    // itself keeps running and answers with success.
                    System.err.println("{\"command\":\"Terminate\"}");
                    root.put(RESULT_SUCCESS_TAG, true);
                    response.setCharacterEncoding(StandardCharsets.UTF_8.name());
                    response.getWriter().print(JSON.toString(root));
                    response.setStatus(HttpURLConnection.HTTP_OK);
                    break;
                case "/api/stop":
                    LogWrapper.log(log, Level.INFO, "-> [Api] Got Server stop request");
                    root.put(RESULT_SUCCESS_TAG, true);
                    response.setCharacterEncoding(StandardCharsets.UTF_8.name());
                    response.getWriter().print(JSON.toString(root));
                    response.setStatus(HttpURLConnection.HTTP_OK);
                    // The reply is flushed before shutdown is scheduled so the client receives it
                    // before the server stops.
                    response.flushBuffer();

                    // Launcher.stop is deferred to the AWT event thread, so this request finishes
                    // first; exceptions from stopping are only logged.
                    EventQueue.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Launcher.stop(new String[0]);
                            } catch (Exception exc) {
                                LogWrapper.logException(log, exc);
                            }
                        }
                    });
                    break;
                case "/api/sent":
                    LogWrapper.log(log, Level.INFO, "-> [Api] DPS Sent Files");

                    resp = (Map<?, ?>) JSON.parse(body);
                    if (null != resp
                            && resp.containsKey(TOKEN_PARAM)) {
                        String token = (String) resp.get(TOKEN_PARAM);
                        LogWrapper.log(log, Level.DEBUG, "Token: " + token);

                        List<Map<String, Object>> mSentList = new ArrayList();
                        // Lists files the scheduler has sent for the given token; an empty result
                        // still succeeds with an empty "sent" list.
                        Collection<SentFile> sent = dps.getFileRepo().getSentFiles(token);
                        if (!sent.isEmpty()) {
                            LogWrapper.log(log, Level.INFO, "listing sent files...");
                            for (SentFile file : sent) {
                                mSentList.add(file);
                            }
                            LogWrapper.log(log, Level.DEBUG, "listing sent files done.");
                        } else {
                            LogWrapper.log(log, Level.DEBUG, "there are no sent files");
                        }

                        root.put(RESULT_SUCCESS_TAG, true);
                        root.put("sent", mSentList);
                        response.setContentType(CT_APPLICATION_JSON);
                        response.setCharacterEncoding(StandardCharsets.UTF_8.name());
                        response.getWriter().print(JSON.toString(root));
                        response.setStatus(HttpURLConnection.HTTP_OK);
                    } else {
                        root.put(RESULT_SUCCESS_TAG, false);
                        
                        Map<String, String> errorMap = new HashMap<>();
                        errorMap.put(RESULT_ERROR_MESSAGE_TAG, INSUFFICIENT_REQ_ARGS);
                        root.put(RESULT_ERROR_TAG, errorMap);
                        response.setContentType(CT_APPLICATION_JSON);
                        response.setCharacterEncoding(StandardCharsets.UTF_8.name());
                        response.getWriter().print(JSON.toString(root));
                        response.setStatus(HttpURLConnection.HTTP_OK);
                    }
                    break;
                case "/api/dispatch":
                    LogWrapper.log(log, Level.INFO, "-> [Api] DPS Dispatch reserved file");

                    resp = (Map<?, ?>) JSON.parse(body);
                    if (null != resp
                            && resp.containsKey(TOKEN_PARAM)) {
                        String token = (String) resp.get(TOKEN_PARAM);
                        LogWrapper.log(log, Level.DEBUG, "Token: " + token);

                        // Every file reserved under the token is dispatched in the order the
                        // repository returns them.
                        Collection<ReservedFile> reserved = dps.getFileRepo().getReservedFiles(token);
                        if (!reserved.isEmpty()) {
                            for (ReservedFile reserved_file : reserved) {
                                dps.dispatchReserved(reserved_file);
                            }
                            List<Map<String, Object>> mSentList = new ArrayList();
                            // After dispatching, the reply lists all sent files for the token,
                            // which can include files sent by earlier requests.
                            Collection<SentFile> sent = dps.getFileRepo().getSentFiles(token);
                            if (!sent.isEmpty()) {
                                LogWrapper.log(log, Level.INFO, "listing dispatched files...");
                                for (SentFile file : sent) {
                                    mSentList.add(file);
                                }
                                LogWrapper.log(log, Level.DEBUG, "listing dispatched files done.");
                            } else {
                                LogWrapper.log(log, Level.DEBUG, "there are no dispatched files");
                            }

                            root.put(RESULT_SUCCESS_TAG, true);
                            root.put("dispatched", mSentList);
                            response.setContentType(CT_APPLICATION_JSON);
                            response.setCharacterEncoding(StandardCharsets.UTF_8.name());
                            response.getWriter().print(JSON.toString(root));
                            response.setStatus(HttpURLConnection.HTTP_OK);
                        } else {
                            root.put(RESULT_SUCCESS_TAG, false);
                            // Unlike most error replies, this one puts a plain string under
                            // "error" rather than a map with "message".
                            root.put(RESULT_ERROR_TAG, "Unable to find any files for dispatch by provided token");
                            response.setContentType(CT_APPLICATION_JSON);
                            response.setCharacterEncoding(StandardCharsets.UTF_8.name());
                            response.getWriter().print(JSON.toString(root));
                            response.setStatus(HttpURLConnection.HTTP_OK);
                        }
                    } else {
                        root.put(RESULT_SUCCESS_TAG, false);
                        
                        Map<String, String> errorMap = new HashMap<>();
                        errorMap.put(RESULT_ERROR_MESSAGE_TAG, INSUFFICIENT_REQ_ARGS);
                        root.put(RESULT_ERROR_TAG, errorMap);
                        response.setContentType(CT_APPLICATION_JSON);
                        response.setCharacterEncoding(StandardCharsets.UTF_8.name());
                        response.getWriter().print(JSON.toString(root));
                        response.setStatus(HttpURLConnection.HTTP_OK);
                    }
                    break;
                case "/api/buffer/decode":
                    LogWrapper.log(log, Level.INFO, "-> [Api] Decoding buffer request");
                    resp = (Map<?, ?>) JSON.parse(body);
                    if (null != resp && resp.containsKey("encoded")) {
                        // Decodes a base64 text dump back into bytes: each line must contain the
                        // marker "  |", the characters from index 5 up to the marker are taken,
                        // spaces are removed and the rest is read as hex. For a line "ABCD 41 42
                        // |AB", the slice is "41 42", which becomes the bytes 0x41 and 0x42. The
                        // concatenated bytes are returned base64-encoded.
                        byte[] encodedBytes = Base64.getDecoder().decode((String) resp.get("encoded"));
                        String encodedStr = new String(encodedBytes, StandardCharsets.UTF_8);
                        ByteArrayOutputStream decodedResult = new ByteArrayOutputStream();
                        try (BufferedReader br = new BufferedReader(new StringReader(encodedStr))) {
                            String bufferLine;
                            while ((bufferLine = br.readLine()) != null) {
                                int p = bufferLine.indexOf("  |");
                                if (p < 0) {
                                    throw new IllegalStateException("Invalid buffer line: \"" + bufferLine + "\"");
                                }

                                String hexString = bufferLine.substring(5, p).replace(" ", "");
                                // Hex.decodeHex throws a DecoderException on an odd number of
                                // digits or on non-hex characters, and the outer catch reports it.
                                byte[] decodedByteResult = Hex.decodeHex(hexString.toCharArray());
                                decodedResult.write(decodedByteResult);
                            }
                        }

                        root.put(RESULT_SUCCESS_TAG, true);
                        root.put("decoded", Base64.getEncoder().encodeToString(decodedResult.toByteArray()));
                    } else {
                        root.put(RESULT_SUCCESS_TAG, false);
                        
                        Map<String, String> errorMap = new HashMap<>();
                        errorMap.put(RESULT_ERROR_MESSAGE_TAG, INSUFFICIENT_REQ_ARGS);
                        root.put(RESULT_ERROR_TAG, errorMap);
                    }
                    response.setContentType(CT_APPLICATION_JSON);
                    response.setCharacterEncoding(StandardCharsets.UTF_8.name());
                    response.getWriter().print(JSON.toString(root));
                    response.setStatus(HttpURLConnection.HTTP_OK);
                    break;
                default:
                    // Unknown POST routes answer with a JSON error and status 404.
                    root.put(RESULT_SUCCESS_TAG, false);
                    root.put(RESULT_ERROR_TAG, "Requested resource is not available");
                    response.setContentType(CT_APPLICATION_JSON);
                    response.setCharacterEncoding(StandardCharsets.UTF_8.name());
                    response.getWriter().print(JSON.toString(root));
                    response.setStatus(HttpURLConnection.HTTP_NOT_FOUND);
                    break;
            }
        } catch (Throwable ex) {
            // Same conversion as in performGet: the cause chain is joined with " <-- ", the
            // outermost stack trace is listed, and the status stays 200, so clients must read
            // "success".
            LogWrapper.logException(log, ex);
            Map<String, Object> errorroot = new HashMap<>();
            errorroot.put(RESULT_SUCCESS_TAG, false);
            Map<String, Object> excMap = new HashMap<>();
            Throwable cause = null;
            StringBuilder bld = new StringBuilder(ex.toString());
            Throwable result = ex;
            while (null != (cause = result.getCause()) && result != cause) {
                bld.append(" <-- " + cause.toString());
                result = cause;
            }
            excMap.put(RESULT_ERROR_MESSAGE_TAG, bld.toString());
            List<String> mStackList = new ArrayList<>();
            for (StackTraceElement selem : ex.getStackTrace()) {
                mStackList.add(selem.toString());
            }
            excMap.put("stacktrace", mStackList);
            errorroot.put(RESULT_ERROR_TAG, excMap);
            response.setContentType(CT_APPLICATION_JSON);
            response.setCharacterEncoding(StandardCharsets.UTF_8.name());
            try {
                response.getWriter().print(JSON.toString(errorroot));
            } catch (IOException e) {
                LogWrapper.logException(log, e);
            }
            response.setStatus(HttpURLConnection.HTTP_OK);
        }
    }
}
