/*
 * Does the HTTP side of signature checking: it refreshes certificate revocation lists, downloads
 * signer certificates and CRLs packed in QualifyingProperties XML documents, and finds the
 * certificate that verifies a signed XML document. getVerificationCertificateFromSignature is the
 * main path. It tries the signature's QualifyingPropertiesReference URIs, then KeyInfo, then
 * SigningCertificate, and last a download keyed by the certificate digest. Every download goes
 * through createHttpRequest and getResponseAsByteArray. The two XML loaders share one file cache
 * guarded by a per-instance lock. The constructor installs this instance's cookie manager as the
 * process-wide default, so all HttpURLConnections share its cookies.
 */
package org.evsazo.transport;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.math.BigInteger;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CRLException;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertStoreException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.time.Clock;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import javax.net.ssl.SSLSocketFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.evsazo.Launcher;
import org.evsazo.certs.BolCachedFile;
import org.evsazo.certs.BolFileCacheStore;
import org.evsazo.certs.CertTrustStore;
import org.evsazo.crypto.CryptoCore;
import org.evsazo.crypto.xml.VerifyXmlSignature;
import org.evsazo.server.ConsoleServlet;
import org.evsazo.server.LogWrapper;
import org.evsazo.xml.XmlHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import xades4j.UnsupportedAlgorithmException;
import xades4j.providers.CertificateValidationException;
import xades4j.providers.impl.DefaultMessageDigestProvider;
import xades4j.verification.UnexpectedJCAException;

public class HttpTransport {
    private static Logger log = LoggerFactory.getLogger(HttpTransport.class);
    /**
     * In milliseconds; each internal download uses it for both the connect timeout and the read
     * timeout, so a stalled server can hold a call for up to 30 s per phase.
     */
    public static final int DEFAULT_TIMEOUT = 30000;

    public static final String AUTHORIZATION_HEADER = "Authorization";
    public static final String WWW_AUTHENTICATE = "WWW-Authenticate";
    public static final String SIGN_TYPE_EDOC = "edoc";
    public static final String SIGN_TYPE_XCHG = "xchg";
    public static final String CONTENT_TYPE_HEADER = "Content-Type";
    public static final String ACCEPT_HEADER = "Accept";
    public static final String ACCEPT_CHARSET_HEADER = "Accept-Charset";
    public static final String CT_TEXT_XML = "text/xml";
    public static final String CT_APPLICATION_JSON = "application/json";
    /**
     * Evaluates to "charset=UTF-8", since the standard charset's name is UTF-8.
     */
    public static final String CT_CHARSET_UTF8 = "charset=" + StandardCharsets.UTF_8.toString();
    /**
     * Assigned in the constructor and not replaced afterwards.
     */
    private CookieManager cookieManager = null;
    /**
     * Created by the constructor and shared by both XML loaders; every read and write on it runs
     * while cacheLock is held.
     */
    private BolFileCacheStore bolFileCache = null;
    /**
     * Per-instance lock that serialises cache lookups and the write-then-reread sequence;
     * separately built instances do not exclude each other, even though they use the same cache
     * directory.
     */
    private ReentrantLock cacheLock = new ReentrantLock();

    protected BolFileCacheStore getBolFileCacheStore() {
        return bolFileCache;
    }

    public CookieManager getCookieManager() {
        return cookieManager;
    }

    /**
     * Copies the store's cookies into a new list, so callers can change the result without
     * touching the store; the list is empty when there is no manager.
     */
    public List<HttpCookie> getCookies() {
        List<HttpCookie> cookieList = new ArrayList<>();
        if (null != cookieManager)
            for (HttpCookie cookie : cookieManager.getCookieStore().getCookies()) {
                cookieList.add(cookie);
            }
        return cookieList;
    }

    /**
     * Returns true only when the session cookie with exactly this name is present and has expired;
     * a missing cookie counts as not expired, and cookies with other names are ignored.
     */
    public boolean sessionExpired() {
        List<HttpCookie> cookieList = new ArrayList<>();
        if (null != cookieManager)
            cookieList = cookieManager.getCookieStore().getCookies();
        for (HttpCookie cookie : cookieList) {
            if (cookie.getName().equals("ASP.NET_SessionId") && cookie.hasExpired())
                return true;
        }
        return false;
    }

    /**
     * Decodes the whole body as UTF-8 after dumping its bytes to the debug log. A null body from
     * getResponseAsByteArray (no stream available) becomes the empty string with a warning, so
     * callers cannot tell an empty body from a missing one.
     */
    public String getResponseAsString(HttpURLConnection conn) throws IOException {
        byte[] respba;
        respba = getResponseAsByteArray(conn);
        if (null != respba) {
            LogWrapper.dumpBytes(log, Level.DEBUG, "Response of: " + conn.getURL(), respba);
            return new String(respba, StandardCharsets.UTF_8);
        } else {
            LogWrapper.log(log, Level.WARN, "Empty Response of: " + conn.getURL());
            return "";
        }
    }

    /**
     * Supplies the CRL URL groups, the live CRL list and the key store that
     * retrieveCurrentTrustCrls works on.
     */
    private CertTrustStore trustStore = null;

    public CertTrustStore getTrustStore() {
        return trustStore;
    }

    /**
     * Besides keeping the trust store, installs an accept-all cookie manager as the JVM default
     * CookieHandler; the most recently built instance therefore collects the cookies of every HTTP
     * connection in the process.
     */
    public HttpTransport(CertTrustStore trustStore) throws CertificateException, CRLException, CertStoreException, KeyStoreException, NoSuchAlgorithmException, IOException {
        this.trustStore = trustStore;
        bolFileCache = new BolFileCacheStore();
        cookieManager = new CookieManager();
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
        CookieHandler.setDefault(cookieManager);
    }

    /**
     * Refreshes the trust store's CRLs only when validation is switched on, and only when fewer
     * CRLs are held than there are URL groups or the list reports expiry. Each group lists
     * alternative URLs, and the first URL that yields a CRL ends that group. A CRL is kept only
     * when its issuer equals a key-store certificate's subject and its signature verifies with
     * that certificate's key. Example: three groups and two held CRLs trigger a reload of all
     * three.
     */
    public void retrieveCurrentTrustCrls() throws CertificateException, CRLException, IOException,
            CertificateValidationException, UnexpectedJCAException, NoSuchAlgorithmException,
            NoSuchProviderException, InvalidAlgorithmParameterException, KeyStoreException, CertPathBuilderException,
            CertPathValidatorException, SignatureException, InvalidKeyException, ParseException {
        if (ConsoleServlet.VALIDATE) {
            try {
                Collection<X509CRL> litasCrls = getTrustStore().getCrlList();
                if (litasCrls.size() < getTrustStore().getCrlUrlList().size() || getTrustStore().checkCrlListIsExpired()) {
                    // Clears the collection the trust store returned, so the store sees the reload
                    // in place; if every download fails, the list stays empty.
                    litasCrls.clear();
                    //Fetch valid CA crls
                    for (List<String> crlUrlList : getTrustStore().getCrlUrlList()) {
                        for (String crlUrl : crlUrlList) {
                            X509CRL crl = null;
                            // The download goes to the rewritten address. A failure is only logged
                            // at debug level, so the next URL in the same group is tried.
                            String rewritenUrl = CertTrustStore.rewritePkiUri(crlUrl);
                            try {
                                crl = loadCrlFromUri(rewritenUrl);
                            } catch (Exception ex) {
                                LogWrapper.log(log, Level.DEBUG, "Unable to get crl with URL: [" + rewritenUrl + "] - " + ex.getMessage());
                            }
                            if (null != crl) {
                                // Scans the aliases in order; the first certificate whose subject
                                // matches the CRL issuer adds the CRL and stops the scan, while a
                                // failed verify is logged and the scan goes on.
                                Enumeration<String> aliases = getTrustStore().getKeyStore().aliases();
                                while (aliases.hasMoreElements()) {
                                    String alias = aliases.nextElement();
                                    X509Certificate caCert = (X509Certificate) getTrustStore().getKeyStore().getCertificate(alias);
                                    try {
                                        if (crl.getIssuerX500Principal().equals(caCert.getSubjectX500Principal())) {
                                            crl.verify(caCert.getPublicKey());
                                            litasCrls.add(crl);
                                            break;
                                        }
                                    } catch (Exception e) {
                                        LogWrapper.logException(log, e);
                                    }
                                }
                                // Leaves the group after the first CRL that downloaded, even when
                                // no CA certificate matched it.
                                break;
                            }
                        }
                    }
                    // Runs again after the reload; the store's default certificates are then
                    // validated against the fresh list.
                    getTrustStore().checkCrlListIsExpired();
                    getTrustStore().validateDefaultCertificates();
                }
            } catch (Exception ex) {
                LogWrapper.log(log, Level.ERROR, "Error while retrieving current CRL's");
                LogWrapper.logException(log, ex);
                throw ex;
            }
        }
    }

    /**
     * Global switch read by both XML loaders; caching is also skipped whenever the crypto provider
     * type is TEST.
     */
    static public boolean cache_enabled = true;

    /**
     * Only opens the connection object. The request is sent by the first call that needs the
     * response, such as getResponseCode.
     */
    public HttpURLConnection createHttpRequest(String method, String url, int timeout, SSLSocketFactory sslf) throws IOException {
        LogWrapper.log(log, Level.DEBUG, "createHttpRequest: " + url);
        // The same timeout value limits both connecting and each read.
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(timeout);
        conn.setReadTimeout(timeout);
        conn.setRequestMethod(method);
        conn.setDoInput(true);
        // Identifies the client by the project name and version taken from Launcher.
        conn.setRequestProperty("User-Agent", Launcher.PROJ_NAME + ", " + Launcher.PROJ_VERSION);
        conn.setRequestProperty("Accept-Language", "lt,en-US");
        return conn;
    }

    /**
     * Reads the whole body into memory in 4096-byte chunks. Status codes 200 to 399 read the
     * normal stream and all others the error stream, so a 404 page comes back as bytes just like a
     * success; null is returned only when no stream is available.
     */
    public byte[] getResponseAsByteArray(HttpURLConnection conn) throws IOException {
        byte[] buffer = new byte[4096];
        int bytes = 0;
        InputStream is = null;
        // getResponseCode sends the request if it has not been sent yet.
        if (conn.getResponseCode() >= 200 && conn.getResponseCode() < 400) {
            is = conn.getInputStream();
        } else {
            is = conn.getErrorStream();
        }
        if (null != is) {
            BufferedInputStream bis = new BufferedInputStream(is);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try {
                // A read of zero or fewer bytes ends the loop; the buffered stream is closed even
                // if a read throws.
                while ((bytes = bis.read(buffer, 0, buffer.length)) > 0)
                    baos.write(buffer, 0, bytes);
            } finally {
                bis.close();
            }
            baos.close();
            return baos.toByteArray();
        }
        return null;
    }

    /**
     * Loads a certificate from a QualifyingProperties document addressed by a URI whose text after
     * the last "?" is Base64; that text also names the cache file, so a cached copy skips the
     * network. Returns the last end-entity certificate in CertificateValues, while CA entries are
     * only logged. A fresh download is written to the cache only after it parses. A structure
     * mismatch or a missing body throws IllegalStateException.
     */
    public X509Certificate loadBolCertificateFromUri(String Uri) throws CertificateException, IOException, SAXException, ParserConfigurationException {
        CertificateFactory fact = CertificateFactory.getInstance("X.509");
        X509Certificate foundCert = null;
        if (-1 == Uri.lastIndexOf("?")) {
            throw new IllegalStateException("Unknown URI format of " + Uri);
        }
        // The Base64 decoder throws IllegalArgumentException if the query text is not valid
        // Base64.
        byte[] base64DecodedFileName = Base64.getDecoder().decode(Uri.substring(Uri.lastIndexOf("?") + 1));
        // The decoded bytes, read as an unsigned number in hex, give the cache file name, and
        // leading zero digits drop out: bytes 0x0A, 0xFF give 2815, so the name is "aff".
        String hexFileName = new BigInteger(1, base64DecodedFileName).toString(16);
        byte[] certba = null;
        String cachedFileName = CertTrustStore.DEFAULT_CERT_STORE_PATH + "/cached/" + hexFileName;
        String cachedRequest = null;
        // Looks in the cache only when caching is on and the provider is not TEST; otherwise
        // cachedRequest stays null and the URI is always fetched.
        if (HttpTransport.cache_enabled && CryptoCore.PROVIDER_TYPE != CryptoCore.PROVIDER_TYPES.TEST) {
            try {
                cacheLock.lock();
                cachedRequest = bolFileCache.getFileFromCache(cachedFileName);
            } finally {
                cacheLock.unlock();
            }
        }
        if (null == cachedRequest) {
            HttpURLConnection certConn = createHttpRequest("GET", Uri, DEFAULT_TIMEOUT, null);
            LogWrapper.logRequest(log, certConn);
            //GET BINARY DATA
            int responseCode = certConn.getResponseCode();
            LogWrapper.log(log, Level.INFO, "RESPONSE CODE <" + certConn.getURL().toString() + "> " + responseCode);
            LogWrapper.logRequestResponse(log, certConn);
            certba = getResponseAsByteArray(certConn);
            if (null != certba) {
                LogWrapper.dumpBytes(log, Level.DEBUG, "Response of: " + certConn.getURL(), certba);
            }
        } else {
            // The cache holds the document as text, so it is turned back into UTF-8 bytes and both
            // paths feed the same parser.
            certba = cachedRequest.getBytes(StandardCharsets.UTF_8);
            if (null != certba) {
                LogWrapper.log(log, Level.INFO, Uri + " was Found Cached");
            }
        }
        if (null != certba) {
            Document certdocp = XmlHelper.loadDocumentFromInputStream(new ByteArrayInputStream(certba));
            Element qproot = certdocp.getDocumentElement();
            // Matches the root's qualified name exactly, prefix included.
            if (qproot.getNodeName().equals("QualifyingProperties")) {
                // Reads only the first CertificateValues element, which may sit at any depth below
                // the root.
                Element qpCertValues = ((Element) qproot.getElementsByTagName("CertificateValues").item(0));
                if (null != qpCertValues) {
                    NodeList qpCertList = qpCertValues.getElementsByTagName("EncapsulatedX509Certificate");
                    if (qpCertList.getLength() > 0) {
                        for (int k = 0; k < qpCertList.getLength(); k++) {
                            Element certVal = (Element) qpCertList.item(k);
                            // Strips whitespace first, because the Base64 text may be wrapped
                            // across lines and the decoder rejects whitespace.
                            byte[] certbytes = Base64.getDecoder().decode(XmlHelper.getCharacterDataFromElement(certVal).replaceAll("\\s+", ""));
                            LogWrapper.dumpBytes(log, Level.DEBUG, "Extracted certificate: ", certbytes);
                            ByteArrayInputStream certis = new ByteArrayInputStream(certbytes);
                            X509Certificate cer = (X509Certificate) fact.generateCertificate(certis);
                            // A basic-constraints value of -1 marks a non-CA certificate, which
                            // becomes the signer candidate; when there are several, the last one
                            // wins.
                            if (-1 == cer.getBasicConstraints()) {
                                LogWrapper.log(log, Level.INFO, "Found <" + cer.getSubjectX500Principal() + "> certificate");
                                foundCert = cer;
                            } else {
                                LogWrapper.log(log, Level.INFO, "Found <" + cer.getSubjectX500Principal() + "> trust CA");
                            }
                        }
                        // Caches only fresh downloads (cachedRequest still null), and only after
                        // every certificate has parsed, so a document that fails to parse is not
                        // stored.
                        if (HttpTransport.cache_enabled && null == cachedRequest && CryptoCore.PROVIDER_TYPE != CryptoCore.PROVIDER_TYPES.TEST) {
                            try {
                                cacheLock.lock();
                                BolCachedFile textFile = new BolCachedFile();
                                // Stamps the entry with the current UTC time in epoch
                                // milliseconds.
                                textFile.setLastModified(Clock.systemUTC().instant().toEpochMilli());
                                textFile.setContent(new String(certba, StandardCharsets.UTF_8));
                                // Stores the document as a serialized BolCachedFile. A write error
                                // is logged and turned into IllegalStateException, and the outer
                                // finally still releases the lock.
                                try (FileOutputStream fos = new FileOutputStream(cachedFileName)) {
                                    ObjectOutputStream so = new ObjectOutputStream(fos);
                                    so.writeObject(textFile);
                                    so.flush();
                                } catch (Exception ex) {
                                    LogWrapper.logException(log, ex);
                                    throw new IllegalStateException("Invalid Cache write Operation Result");
                                }
                                // Reads the entry back through the store to confirm it; null here
                                // fails the call even though a certificate was found.
                                cachedRequest = bolFileCache.getFileFromCache(cachedFileName);
                                if (null == cachedRequest) {
                                    throw new IllegalStateException("Invalid Cache read Operation Result");
                                }
                            } finally {
                                cacheLock.unlock();
                            }
                        }
                        // May be null when every entry in the list was a CA certificate.
                        return foundCert;
                    } else {
                        throw new IllegalStateException("No EncapsulatedX509Certificate found");
                    }
                } else {
                    throw new IllegalStateException("No CertificateValues found");
                }
            } else {
                throw new IllegalStateException("Unexpected content of URI: " + Uri);
            }
        } else {
            throw new IllegalStateException("No Output for " + Uri);
        }
    }

    /**
     * Fetches a CRL directly and parses the raw body as an X.509 CRL, so an error-page body fails
     * in generateCRL with CRLException. Returns null only when the response has no stream.
     */
    public X509CRL loadCrlFromUri(String uri) throws CertificateException, CRLException, IOException {
        HttpURLConnection certConn = createHttpRequest("GET", uri, DEFAULT_TIMEOUT, null);
        LogWrapper.logRequest(log, certConn);
        //GET BINARY DATA
        int responseCode = certConn.getResponseCode();
        LogWrapper.log(log, Level.INFO, "RESPONSE CODE <" + certConn.getURL().toString() + "> " + responseCode);
        LogWrapper.logRequestResponse(log, certConn);
        byte[] crlba = getResponseAsByteArray(certConn);
        if (null != crlba) {
            LogWrapper.dumpBytes(log, Level.DEBUG, "Response of: " + certConn.getURL(), crlba);
            LogWrapper.log(log, Level.INFO, "CRL size in bytes: " + crlba.length);
            CertificateFactory fact = CertificateFactory.getInstance("X.509");
            ByteArrayInputStream crlis = new ByteArrayInputStream(crlba);
            return (X509CRL) fact.generateCRL(crlis);
        }
        return null;
    }

    /**
     * Follows the same URI-to-file mapping, cache lookup and write-back as
     * loadBolCertificateFromUri. It reads RevocationValues/CRLValues instead and returns every
     * EncapsulatedCRLValue as an X509CRL. The returned list is not empty, because a missing
     * element at any level throws IllegalStateException.
     */
    public List<X509CRL> loadBolCrlFromUri(String Uri) throws CertificateException, IOException, SAXException, ParserConfigurationException, CRLException {
        List<X509CRL> foundCrls = new ArrayList<>();
        CertificateFactory fact = CertificateFactory.getInstance("X.509");
        if (-1 == Uri.lastIndexOf("?")) {
            throw new IllegalStateException("Unknown URI format of " + Uri);
        }
        // Certificates and CRLs use the same mapping from URI to file name, so both share the
        // cached directory.
        byte[] base64DecodedFileName = Base64.getDecoder().decode(Uri.substring(Uri.lastIndexOf("?") + 1));
        String hexFileName = new BigInteger(1, base64DecodedFileName).toString(16);
        byte[] crlba = null;
        String cachedFileName = CertTrustStore.DEFAULT_CERT_STORE_PATH + "/cached/" + hexFileName;
        String cachedRequest = null;
        if (HttpTransport.cache_enabled && CryptoCore.PROVIDER_TYPE != CryptoCore.PROVIDER_TYPES.TEST) {
            try {
                cacheLock.lock();
                cachedRequest = bolFileCache.getFileFromCache(cachedFileName);
            } finally {
                cacheLock.unlock();
            }
        }
        if (null == cachedRequest) {
            HttpURLConnection certConn = createHttpRequest("GET", Uri, DEFAULT_TIMEOUT, null);
            LogWrapper.logRequest(log, certConn);
            //GET BINARY DATA
            int responseCode = certConn.getResponseCode();
            LogWrapper.log(log, Level.INFO, "RESPONSE CODE <" + certConn.getURL().toString() + "> " + responseCode);
            LogWrapper.logRequestResponse(log, certConn);
            crlba = getResponseAsByteArray(certConn);
            if (null != crlba) {
                LogWrapper.dumpBytes(log, Level.DEBUG, "Response of: " + certConn.getURL(), crlba);
            }
        } else {
            crlba = cachedRequest.getBytes(StandardCharsets.UTF_8);
            if (null != crlba) {
                LogWrapper.log(log, Level.INFO, Uri + " was Found Cached");
            }
        }
        if (null != crlba) {
            Document crldocp = XmlHelper.loadDocumentFromInputStream(new ByteArrayInputStream(crlba));
            Element qproot = crldocp.getDocumentElement();
            if (qproot.getNodeName().equals("QualifyingProperties")) {
                Element qpRevValues = ((Element) qproot.getElementsByTagName("RevocationValues").item(0));
                if (null != qpRevValues) {
                    Element qpCrlValues = ((Element) qpRevValues.getElementsByTagName("CRLValues").item(0));
                    if (null != qpCrlValues) {
                        NodeList qpCrlList = qpCrlValues.getElementsByTagName("EncapsulatedCRLValue");
                        if (qpCrlList.getLength() > 0) {
                            // Walks the entries from last to first, so the returned list holds
                            // them in reverse document order.
                            for (int k = qpCrlList.getLength() - 1; k >= 0; k--) {
                                Element crlVal = (Element) qpCrlList.item(k);
                                byte[] crlbytes = Base64.getDecoder().decode(XmlHelper.getCharacterDataFromElement(crlVal).replaceAll("\\s+", ""));
                                LogWrapper.dumpBytes(log, Level.DEBUG, "Extracted crl: ", crlbytes);
                                LogWrapper.log(log, Level.INFO, "CRL size in bytes: " + crlbytes.length);
                                ByteArrayInputStream crlis = new ByteArrayInputStream(crlbytes);
                                X509CRL crl = (X509CRL) fact.generateCRL(crlis);
                                LogWrapper.log(log, Level.INFO, "Adding <" + crl.getIssuerX500Principal() + "> CRL to check-list");
                                foundCrls.add(crl);
                            }
                            // As with certificates, only a downloaded document whose CRLs all
                            // parsed is written to the cache.
                            if (HttpTransport.cache_enabled && null == cachedRequest && CryptoCore.PROVIDER_TYPE != CryptoCore.PROVIDER_TYPES.TEST) {
                                try {
                                    cacheLock.lock();
                                    BolCachedFile textFile = new BolCachedFile();
                                    textFile.setLastModified(Clock.systemUTC().instant().toEpochMilli());
                                    textFile.setContent(new String(crlba, StandardCharsets.UTF_8));
                                    try (FileOutputStream fos = new FileOutputStream(cachedFileName)) {
                                        ObjectOutputStream so = new ObjectOutputStream(fos);
                                        so.writeObject(textFile);
                                        so.flush();
                                    } catch (Exception ex) {
                                        LogWrapper.logException(log, ex);
                                        throw new IllegalStateException("Invalid Cache write Operation Result");
                                    }
                                    cachedRequest = bolFileCache.getFileFromCache(cachedFileName);
                                    if (null == cachedRequest) {
                                        throw new IllegalStateException("Invalid Cache read Operation Result");
                                    }
                                } finally {
                                    cacheLock.unlock();
                                }
                            }
                            return foundCrls;
                        } else {
                            throw new IllegalStateException("No EncapsulatedCRLValue found");
                        }
                    } else {
                        throw new IllegalStateException("Missing CRLValues in RevocationValues");
                    }
                } else {
                    throw new IllegalStateException("No RevocationValues found");
                }
            } else {
                throw new IllegalStateException("Unexpected content of URI: " + Uri);
            }
        } else {
            throw new IllegalStateException("No Output for " + Uri);
        }
    }

    /**
     * Tries sources in order until one yields the verifying certificate:
     * QualifyingPropertiesReference URIs, KeyInfo X509Data, a SigningCertificate match against
     * signCert or the trust store's verify certificate, and last a download keyed by the
     * SigningCertificate DigestValue. CRLs gathered along the way are appended to usedCrls only
     * when validation is on. Throws IllegalStateException when there is no signature element or no
     * certificate is found.
     */
    public X509Certificate getVerificationCertificateFromSignature(Document signedXml, CertTrustStore ts, X509Certificate signCert,
                                                                   Collection<X509CRL> usedCrls) throws
            SAXException, ParserConfigurationException, IOException, CertificateException, CRLException,
            NoSuchAlgorithmException, UnsupportedAlgorithmException, XPathExpressionException {
        Element sig = VerifyXmlSignature.getSignatureElementFromDocument(signedXml);
        if (null != sig) {
            List<X509CRL> foundCrls = new ArrayList<>();
            X509Certificate foundCert = null;
            //Fetch certificate urls and crl urls (if available) from the signature element
            Element obj = (Element) sig.getElementsByTagNameNS("*", "Object").item(0);
            if (null != obj) {
                NodeList qPropList = obj.getElementsByTagNameNS("*", "QualifyingPropertiesReference");
                if (qPropList.getLength() > 0) {
                    LogWrapper.log(log, Level.INFO, "Found QualifyingPropertiesReferences");
                    for (int i = 0; i < qPropList.getLength(); i++) {
                        Element qPropRef = (Element) qPropList.item(i);
                        // The first certificate URI sets foundCert and later certificate URIs are
                        // skipped, while each CRL URI replaces foundCrls, so the last CRL
                        // reference wins.
                        String Uri = qPropRef.getAttribute("URI");
                        if (null == Uri) {
                            throw new IllegalStateException("QualifyingPropertiesReference is missing URI attribute");
                        } else {
                            LogWrapper.log(log, Level.INFO, "QualifyingPropertiesReference URI: " + Uri);
                            if (null == foundCert && Uri.startsWith("http://www.bank.example/pki/cert/?")) {
                                LogWrapper.log(log, Level.INFO, "Extracting certificate from QualifyingPropertiesReferences");
                                if (null != ts.getVerifyCertificate()) {
                                    // The Base64 form of the SHA-1 digest of the locally held
                                    // verify certificate is what the URI carries when it names
                                    // that certificate; a match avoids the download.
                                    MessageDigest digest = MessageDigest.getInstance("SHA-1");
                                    digest.update(ts.getVerifyCertificate().getEncoded());
                                    byte[] digestBytes = digest.digest();
                                    if (Uri.contains("http://www.bank.example/pki/cert/?" + Base64.getEncoder().encodeToString(digestBytes))) {
                                        foundCert = ts.getVerifyCertificate();
                                    } else {
                                        foundCert = loadBolCertificateFromUri(CertTrustStore.rewritePkiUri(Uri));
                                    }
                                } else {
                                    foundCert = loadBolCertificateFromUri(CertTrustStore.rewritePkiUri(Uri));
                                }
                            } else if (ConsoleServlet.VALIDATE && Uri.contains("http://www.bank.example/pki/crl/?")) {
                                LogWrapper.log(log, Level.INFO, "Extracting crls from QualifyingPropertiesReferences");
                                foundCrls = loadBolCrlFromUri(CertTrustStore.rewritePkiUri(Uri));
                            }
                        }
                    }
                }
            }
            // KeyInfo is read only when the references gave no certificate; its CRLs are then
            // added to whatever the references gave, and if several X509Data hold certificates,
            // the last one wins.
            Element keyInfoEl = (Element) sig.getElementsByTagNameNS("*", "KeyInfo").item(0);
            if (null == foundCert && null != keyInfoEl) {
                LogWrapper.log(log, Level.INFO, "Extracting certificate from KeyInfo");
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                NodeList x509dataList = keyInfoEl.getElementsByTagNameNS("*", "X509Data");
                for (int i = 0; i < x509dataList.getLength(); i++) {
                    Element x509Data = (Element) x509dataList.item(i);
                    if (null != x509Data) {
                        Element x509Certificate = (Element) x509Data.getElementsByTagNameNS("*", "X509Certificate").item(0);
                        if (null != x509Certificate) {
                            String enc64cert = XmlHelper.getCharacterDataFromElement(x509Certificate).replaceAll("\\s+", "");
                            byte[] parsed = Base64.getDecoder().decode(enc64cert);
                            // Replaces any certificate taken from an earlier X509Data.
                            foundCert = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(parsed));
                        }
                        Element x509CRL = (Element) x509Data.getElementsByTagNameNS("*", "X509CRL").item(0);
                        if (null != x509CRL) {
                            String enc64crl = XmlHelper.getCharacterDataFromElement(x509CRL).replaceAll("\\s+", "");
                            byte[] parsed = Base64.getDecoder().decode(enc64crl);
                            foundCrls.add((X509CRL) cf.generateCRL(new ByteArrayInputStream(parsed)));
                        }
                    }
                }
            }
            Element signingCert = (Element) sig.getElementsByTagNameNS("*", "SigningCertificate").item(0);
            // Accepts a known certificate only if both its serial number and its encoded digest,
            // computed with the algorithm named by DigestMethod, match the SigningCertificate
            // values; signCert is tried before the trust store's verify certificate.
            if (null == foundCert && null != signingCert) {
                LogWrapper.log(log, Level.INFO, "Signing Certificate verification");
                Element serNr = (Element) signingCert.getElementsByTagNameNS("*", "X509SerialNumber").item(0);
                if (null != serNr) {
                    Element certDigMethod = (Element) signingCert.getElementsByTagNameNS("*", "DigestMethod").item(0);
                    Element certDigValue = (Element) signingCert.getElementsByTagNameNS("*", "DigestValue").item(0);
                    if (null != certDigValue && null != certDigMethod && null != certDigMethod.getAttribute("Algorithm")) {
                        // Maps the algorithm URI to a digest engine through xades4j; an unknown
                        // URI raises UnsupportedAlgorithmException.
                        MessageDigest mdg = new DefaultMessageDigestProvider().getEngine(certDigMethod.getAttribute("Algorithm"));
                        String snr = XmlHelper.getCharacterDataFromElement(serNr);
                        // Parses the serial as decimal text; non-numeric content throws
                        // NumberFormatException.
                        BigInteger serNrAsBI = new BigInteger(snr);
                        if (null != signCert && serNrAsBI.equals(signCert.getSerialNumber())) {
                            mdg.update(signCert.getEncoded());
                            // Compares the Base64 text as an exact string, without removing
                            // whitespace from DigestValue.
                            if (XmlHelper.getCharacterDataFromElement(certDigValue).equals(Base64.getEncoder().encodeToString(mdg.digest()))) {
                                foundCert = signCert;
                            }
                        } else if (null != ts.getVerifyCertificate() && serNrAsBI.equals(ts.getVerifyCertificate().getSerialNumber())) {
                            mdg.update(ts.getVerifyCertificate().getEncoded());
                            if (XmlHelper.getCharacterDataFromElement(certDigValue).equals(Base64.getEncoder().encodeToString(mdg.digest()))) {
                                foundCert = ts.getVerifyCertificate();
                            }
                        } else {
                            LogWrapper.log(log, Level.INFO, "Searching for certificate with serial number: " + serNrAsBI + ", " + serNrAsBI.toString(16));
                        }
                    }
                }
            }
            // Last resort: appends the DigestValue text to the certificate URI prefix and loads it
            // like a reference, so the digest also serves as the cache key.
            if (null == foundCert && null != signingCert) {
                //fetch certificate by digest value attribute
                Element certDigValue = (Element) signingCert.getElementsByTagNameNS("*", "DigestValue").item(0);
                LogWrapper.log(log, Level.INFO, "Fetching certificate by DigestValue");
                foundCert = loadBolCertificateFromUri(CertTrustStore.rewritePkiUri("http://www.bank.example/pki/cert/?"
                        + XmlHelper.getCharacterDataFromElement(certDigValue)));
            }
            // usedCrls is left untouched when validation is off or no CRLs were found.
            if (null != foundCert) {
                if (ConsoleServlet.VALIDATE) {
                    if (null != foundCrls && !foundCrls.isEmpty()) {
                        usedCrls.addAll(foundCrls);
                    } else {
                        LogWrapper.log(log, Level.INFO, "No Crls found in signature");
                    }
                }
                return foundCert;
            }
        } else {
            // After this log the method still reaches the throw below.
            LogWrapper.log(log, Level.INFO, "XML Root is not [EDoc,Xchg] or Signature missing");
        }
        // Reached when there is no signature element or every source failed to give a certificate.
        throw new IllegalStateException("Error locating certificate");
    }
}
