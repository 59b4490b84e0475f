/*
 * Sends HTTPS requests whose TLS sockets and XML signatures come from one shared signing crypto
 * core, and gets bearer tokens for REST calls by signing an identity exchange document. Each
 * request method first reads the core's provider under initLock and builds its connection through
 * createHttpRequest. On failure it checks whether the provider has left the JCA registry or the
 * exception's cause chain holds an SSL, provider or key exception; if so it reinitializes the
 * core, runs a test signature and calls itself again, and a stack check stops a second retry.
 * signXmlByType refreshes CRLs and validates the signing certificate under requestLock before it
 * signs and then checks the signature it produced.
 */
package org.evsazo.transport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.ProviderException;
import java.security.Security;
import java.security.cert.CRLException;
import java.security.cert.CertStoreException;
import java.security.cert.CertificateException;
import java.security.cert.X509CRL;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocketFactory;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathExpressionException;

import org.evsazo.Launcher;
import org.evsazo.certs.CertTrustStore;
import org.evsazo.crypto.CryptoCore;
import org.evsazo.crypto.SignCryptoCore;
import org.evsazo.crypto.xml.VerifyXmlSignature;
import org.evsazo.exceptions.RethrowAnException;
import org.evsazo.server.ConsoleServlet;
import org.evsazo.server.LogWrapper;
import org.evsazo.server.XenolitasToken;
import org.evsazo.xml.XmlContentProducer;
import org.evsazo.xml.XmlHelper;
import org.eclipse.jetty.util.ajax.JSON;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

import xades4j.XAdES4jException;

/**
 * Every request method here uses the same recovery pattern: take a provider snapshot, do the work,
 * and on a provider or key failure reinitialize the core and recurse. A change to that pattern has
 * to be made in all six methods.
 */
public class HttpsTransport extends HttpTransport {

	private static Logger log = LoggerFactory.getLogger(HttpsTransport.class);

	/**
	 * Guards reading and replacing the crypto core's provider, so a thread never takes its
	 * snapshot while another thread is halfway through initialize.
	 */
	private final ReentrantLock initLock = new ReentrantLock();
	/**
	 * Held by signXmlByType around CRL retrieval and certificate validation; the public getter
	 * lets other code hold the same lock around trust store work.
	 */
	private final ReentrantLock requestLock = new ReentrantLock();
	public ReentrantLock getRequestLock() {
		return requestLock;
	}
	
	/// Checks if exception is a signing token specific exception
	protected boolean isSigningKeyException(Throwable exc) {
		// Only the exception object itself is tested; isSigningKeyExceptionCause uses this check
		// on each link of the cause chain.
		return exc instanceof SSLException 
				|| exc instanceof ProviderException || exc instanceof InvalidKeyException;
	}
	
	/// Checks if exception or one of its causes is a signing token specific exception
	public boolean isSigningKeyExceptionCause(Throwable exc) {
		// Example: an IOException whose cause is a ProviderException returns true on the second
		// step of the loop below; a plain IOException with no cause returns false.
		Throwable rootCause = exc;
		
		LogWrapper.log(log, Level.INFO, "exception: " + exc.toString());
		
		if(isSigningKeyException(rootCause)) {
			LogWrapper.log(log, Level.INFO, "this is a signing key exception");
			return true;
		}
		
		LogWrapper.log(log, Level.INFO, "Inspecting exception causes:");
		
		// get cause root
		while(null != rootCause.getCause() && rootCause.getCause() != rootCause) {
			// The loop stops on a null cause, or on an exception that names itself as its own
			// cause, so it cannot spin on that self-reference.
			rootCause = rootCause.getCause();
			if(isSigningKeyException(rootCause)) {
				LogWrapper.log(log, Level.INFO, "this is a signing key exception cause");
				return true;
			}
		}
		
		LogWrapper.log(log, Level.INFO, "not a key related exception");
		return false;
	}
	
	///
	/// XENOLITAS 
	///
	
	private XenolitasToken xenolitasRepo = null;
	/**
	 * Shared token holder; the REST methods read and clear its access and refresh tokens between
	 * calls.
	 */
	public XenolitasToken getXenolitasRepo() { return xenolitasRepo; }
	/**
	 * Called from the constructor, so an override runs before any subclass field initializers. The
	 * core argument is not used here, and the repository gets this transport so it can call back
	 * into it.
	 */
	protected XenolitasToken createXenolitasRepo(CryptoCore core) {		
		LogWrapper.log(log, Level.INFO, "Initializing Xenolitas Repository");
		return new XenolitasToken(this);	
	}
		
	/**
	 * Builds the identity request by signing a fixed Xchg skeleton as type "xchg" with the current
	 * local time. The signed UTF-8 text goes to generateToken, which is expected to fill in the
	 * access token that the REST methods then check. Any signing failure, including the signer's
	 * own provider recovery, comes back to the caller.
	 */
	public void loginToXenolitasRepo() throws XPathExpressionException, NoSuchMethodException, IllegalAccessException,
			InvocationTargetException, ClassNotFoundException, InstantiationException, NoSuchFieldException, IOException, SAXException, ParserConfigurationException, MarshalException, XMLSignatureException, TransformerException, XAdES4jException, GeneralSecurityException {
		
		LogWrapper.log(log, Level.INFO, "Getting new identity token");
		
		// Xchg exchange is used for identity request
		String signedRequest = new String(signXmlByType("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n" + 
				"<Xchg>\r\n" + 
				"   <PyldDesc>\r\n" + 
				"      <ApplSpcfcInf>\r\n" + 
				"         <Sgntr/>\r\n" + 
				"      </ApplSpcfcInf>\r\n" + 
				"   </PyldDesc>\r\n" + 
				"   <Pyld>\r\n" +
				"   </Pyld>\r\n" +  
				"</Xchg>", "xchg", LocalDateTime.now()), StandardCharsets.UTF_8);
		
		// Uses the getter rather than the field, so subclasses that override getXenolitasRepo get
		// the request instead.
		getXenolitasRepo().generateToken(signedRequest);
	}
	
	///
	/// REST
	///
	
	protected HttpURLConnection getRestRequest(String url, int timeout) throws XPathExpressionException, IOException, SAXException, ParserConfigurationException, MarshalException, XMLSignatureException, TransformerException, XAdES4jException, GeneralSecurityException, NoSuchMethodException, IllegalAccessException, InvocationTargetException, ClassNotFoundException, InstantiationException, NoSuchFieldException 
	{
		// Snapshot used later to tell whether another thread has already replaced the provider
		// before this thread reinitializes it.
		Provider currentProvider = null;

		HttpURLConnection conn = null;
		try {
			
			try {
				initLock.lock();
				currentProvider = cryptoCore.getProvider();
			} finally {
				initLock.unlock();
			}			
			
			// The SSL factory is read after the lock is released, so it may come from a newer
			// provider than the snapshot if another thread reinitializes in between.
			conn = createHttpRequest("GET", url, timeout, cryptoCore.getSslFactory());
			conn.setRequestProperty("Accept", "application/json");	
			conn.setRequestProperty("Accept-Charset", StandardCharsets.UTF_8.toString());							

			// A null here means a token has to be acquired first; a non-null value is remembered
			// so that a 401 can be told apart from a rejection of a brand-new token.
			String lastAccessToken = getXenolitasRepo().getAccessToken();
			
			if(null == lastAccessToken) 
			{

				// A refresh token is tried before a full signed login, which needs the signing
				// key.
				if(null != getXenolitasRepo().getRefreshToken()) {
					getXenolitasRepo().refreshAccessToken();
				} else {
					loginToXenolitasRepo();
				}
				
				// Neither path returns a status, so success is judged only by whether an access
				// token is now present.
				if(null == getXenolitasRepo().getAccessToken()) {
					throw new IllegalStateException("Unable to acquire identity token");
				}
			}
			
			// apply token
			String authorizationSchema = "Bearer ";		
			conn.setRequestProperty("Authorization", authorizationSchema + getXenolitasRepo().getAccessToken());
						
			LogWrapper.logRequest(log, conn);
			// getResponseCode sends the GET and reads the status line; connection and TLS failures
			// surface here and go to the catch below.
			int responseCode = conn.getResponseCode();
			LogWrapper.log(log, Level.INFO, "RESPONSE CODE <" + conn.getURL().toString() + "> " + responseCode);
			LogWrapper.logRequestResponse(log, conn);			
		
			// Retries at most once per stale token. Example: the cached token gets a 401, it is
			// cleared, and the recursive call starts with lastAccessToken null, obtains a fresh
			// token, and returns that connection even if it also gets a 401.
			if(401 == responseCode && null != lastAccessToken) {
				// drop the stored token and the rejected connection, and try again
				getXenolitasRepo().setAccessToken(null);
				conn.disconnect();
				// The caller gets the retry's connection; the rejected one has already been
				// disconnected.
				return getRestRequest(url, timeout);
			}
			
			return conn;		
		} catch(Exception exc) {
			// Any failure, including a missing token or a signing failure during login, ends up
			// here and is sorted into recoverable or rethrown.
			LogWrapper.logException(log, exc);
			LogWrapper.log(log, Level.INFO, null!=cryptoCore.getProvider() ? "Provider exists" : "no provider present");
			if(null!=cryptoCore.getProvider()) LogWrapper.log(log, Level.INFO, "java.security.Security.getProvider: " + cryptoCore.getProvider().getName() + " - " + (null != Security.getProvider(cryptoCore.getProvider().getName()) ? "succeeded" : "failed"));
			
			// provider lost or signing key failure: reinitialize the provider
			if( (null != cryptoCore.getProvider() && null == Security.getProvider(cryptoCore.getProvider().getName())) ||
					isSigningKeyExceptionCause(exc) ) {				
				// trace[0] is getStackTrace and trace[1] is this method. If the same class and
				// method appear higher up, this call is already a retry or a nested run of itself,
				// so it gives up instead of reinitializing again. A 401 retry also counts as such
				// a frame.
				StackTraceElement trace[] = Thread.currentThread().getStackTrace();
				for (int i=2; i < trace.length-1; i++) {
					if (trace[i].getClassName().equals(trace[1].getClassName())
							&& trace[i].getMethodName().equals(trace[1].getMethodName())) {							
						throw new IllegalStateException("Reinitializing provider failed", exc);
					}
				}							
				// initLock is taken inside the try, so the finally unlocks it even if the
				// reinitialization throws.
				try {
					
					initLock.lock();
					// reinitialize only if no other thread has already replaced the provider
					if(null == cryptoCore.getProvider() || cryptoCore.getProvider().equals(currentProvider)) {
						// The exception text is passed to initialize, while initCore passes null
						// for the first start.
						cryptoCore.initialize(exc.toString());
					}
				} catch(Exception e) { 
					LogWrapper.logException(log, e);
					cryptoCore.cleanupProvider();
					throw new IllegalStateException("Reinitializing provider failed", e);	
				}					
				finally 
				{
					initLock.unlock();
					// Runs after the unlock on both the success path and the failure path; if the
					// test signing throws, its exception replaces any exception already in flight.
					performSigningVerificationTest();			   
				}
				
				// try again
				return getRestRequest(url, timeout);
			}				
			
			// Any other failure is wrapped, with the URL added once a connection exists.
			if(null != conn) {
				throw new RethrowAnException("Unhandled exception on <" + conn.getURL() + ">", exc);
			} else {
				throw new RethrowAnException("Unhandled exception", exc);
			}
		}		
	}
	
	public HttpURLConnection postXmlRestRequest(String url, String requestXml, String correlationId, XmlContentProducer contentProducer, int timeout) throws XPathExpressionException, IOException, SAXException, ParserConfigurationException, MarshalException, XMLSignatureException, TransformerException, XAdES4jException, GeneralSecurityException, NoSuchMethodException, IllegalAccessException, InvocationTargetException, ClassNotFoundException, InstantiationException, NoSuchFieldException {
		
		// Same provider snapshot and recovery scheme as getRestRequest; the XML is produced again
		// on every retry.
		Provider currentProvider = null;
		
		HttpURLConnection conn = null;
		
		try {	
			
			try {
				initLock.lock();
				currentProvider = cryptoCore.getProvider();
			} finally {
				initLock.unlock();
			}
			
			// The producer turns the input XML into the bytes to send and runs before any
			// connection is opened, so its failures carry no URL in the wrapped exception.
			byte[] producedXml = contentProducer.onProduceXml(requestXml);				
			
			conn = createHttpRequest("POST", url, timeout, cryptoCore.getSslFactory());
			// The body is JSON that wraps the XML, not raw XML, so the JSON content type is
			// declared.
			conn.setRequestProperty("Content-Type", "application/json; "+CT_CHARSET_UTF8);
			conn.setRequestProperty("Accept", "application/json");	
			conn.setRequestProperty("Accept-Charset", StandardCharsets.UTF_8.toString());				

			// Token handling matches getRestRequest: acquire when absent, and retry once if a
			// cached token is refused.
			String lastAccessToken = getXenolitasRepo().getAccessToken();
			
			if(null == lastAccessToken) 
			{
				if(null != getXenolitasRepo().getRefreshToken()) {
					getXenolitasRepo().refreshAccessToken();
				} else {
					loginToXenolitasRepo();
				}
				
				if(null == getXenolitasRepo().getAccessToken()) {
					throw new IllegalStateException("Unable to acquire identity token");
				}
			}
	
			// apply token
			String authorizationSchema = "Bearer ";		
			conn.setRequestProperty("Authorization", authorizationSchema + getXenolitasRepo().getAccessToken());
			
						
			LogWrapper.logRequest(log, conn);
			// Must be set before getOutputStream below, otherwise HttpURLConnection refuses to
			// open the output stream.
			conn.setDoOutput(true);				

			LogWrapper.dumpBytes(log, Level.DEBUG, "Produced Xml", producedXml);
			
			// put correlationId into json
			Map<String, Object> requestroot = new HashMap<String, Object>();
			// Body shape is {"data":{"xmlb64":...,"correlationId":...}}. Example: produced bytes
			// "<a/>" give xmlb64 "PGEvPg==".
			Map<String, Object> requestdata = new HashMap<String, Object>();
			
			requestdata.put("xmlb64", Base64.getEncoder().encodeToString(producedXml));
			requestdata.put("correlationId", correlationId);
		
			requestroot.put("data", requestdata);	

			byte[] requestBytes = JSON.toString(requestroot).getBytes(StandardCharsets.UTF_8);
			LogWrapper.dumpBytes(log, Level.DEBUG, "Json Request", requestBytes);		

			// Writing the body and then calling getResponseCode sends the POST; the stream is not
			// closed explicitly before the status is read.
			conn.getOutputStream().write(requestBytes);			
			int responseCode = conn.getResponseCode();
			LogWrapper.log(log, Level.INFO, "RESPONSE CODE <" + conn.getURL().toString() + "> " + responseCode);
			LogWrapper.logRequestResponse(log, conn);
			
			// Only a token that was cached before the call triggers the cleared-token retry; a
			// freshly acquired token that gets a 401 is returned as is.
			if(401 == responseCode && null != lastAccessToken) {
				// drop the stored token and the rejected connection, and try again
				getXenolitasRepo().setAccessToken(null);
				conn.disconnect();
				return postXmlRestRequest(url, requestXml, correlationId, contentProducer, timeout);
			}					
					
			return conn;			
			
		} catch(Exception exc) {
			LogWrapper.logException(log, exc);
			LogWrapper.log(log, Level.INFO, null!=cryptoCore.getProvider() ? "Provider exists" : "no provider present");
			if(null!=cryptoCore.getProvider()) LogWrapper.log(log, Level.INFO, "java.security.Security.getProvider: " + cryptoCore.getProvider().getName() + " - " + (null != Security.getProvider(cryptoCore.getProvider().getName()) ? "succeeded" : "failed"));
			
			// provider lost or signing key failure: reinitialize the provider
			if( (null != cryptoCore.getProvider() && null == Security.getProvider(cryptoCore.getProvider().getName())) ||
					isSigningKeyExceptionCause(exc)  ) {
				
				StackTraceElement trace[] = Thread.currentThread().getStackTrace();
				for (int i=2; i < trace.length-1; i++) {
					if (trace[i].getClassName().equals(trace[1].getClassName())
							&& trace[i].getMethodName().equals(trace[1].getMethodName())) {							
						throw new IllegalStateException("Reinitializing provider failed", exc);
					}
				}							
				try {
					
					initLock.lock();
					// reinitialize only if no other thread has already replaced the provider
					if(null == cryptoCore.getProvider() || cryptoCore.getProvider().equals(currentProvider)) {
						cryptoCore.initialize(exc.toString());
					}
				} catch(Exception e) { 
					LogWrapper.logException(log, e);
					cryptoCore.cleanupProvider();
					throw new IllegalStateException("Reinitializing provider failed", e);	
				}					
				finally 
				{
					initLock.unlock();
					performSigningVerificationTest();			   
				}
				
				// try again
				return postXmlRestRequest(url, requestXml, correlationId, contentProducer, timeout);
			}				
			
			if(null != conn) {
				// The inner null test repeats the outer one, so conn's URL is always the one
				// shown.
				throw new RethrowAnException("Unhandled exception on <" + (null != conn ? conn.getURL().toString() : "") + ">", exc);
			} else {
				throw new RethrowAnException("Unhandled exception", exc);
			}
		}
	}	
	
	///
	/// XENOLITAS API
	///
	
	// Returns the parsed JSON response object
	@SuppressWarnings("unchecked")
	public Map<?, ?> postJsonRestRequest(String uri, String json, int timeout, String authorization) 
			throws IOException, 
			NoSuchFieldException, SecurityException, IllegalArgumentException, IllegalAccessException, 
			XPathExpressionException, NoSuchMethodException, InvocationTargetException, ClassNotFoundException, InstantiationException, ParserConfigurationException, SAXException, XAdES4jException, MarshalException, XMLSignatureException, TransformerException, GeneralSecurityException 
	{
		// Unlike the other REST calls, this one takes its Authorization value from the caller and
		// does no token acquisition, so it can be used to fetch tokens itself.
		Provider currentProvider = null;
		
		HttpURLConnection conn = null;
		
		try 
		{			
			try {
				initLock.lock();
				currentProvider = cryptoCore.getProvider();
			} finally {
				initLock.unlock();
			}			
			
			conn = createHttpRequest("POST", uri, timeout, cryptoCore.getSslFactory());
			conn.setRequestProperty("Content-Type", "application/json; "+CT_CHARSET_UTF8);
			conn.setRequestProperty("Accept", "application/json");	
			conn.setRequestProperty("Accept-Charset", StandardCharsets.UTF_8.toString());
			
			// An empty string sends no Authorization header; a null value throws in isEmpty and is
			// wrapped by the generic catch.
			if(!authorization.isEmpty()) {
				conn.setRequestProperty("Authorization", authorization);
			}
			
			LogWrapper.logRequest(log, conn);				
			
			conn.setDoOutput(true);		

			byte[] requestJsonBytes = json.getBytes(StandardCharsets.UTF_8);
			LogWrapper.dumpBytes(log, Level.DEBUG, "Request Json", requestJsonBytes);
			
			conn.getOutputStream().write(requestJsonBytes);
			
			int responseCode = conn.getResponseCode();
			LogWrapper.log(log, Level.INFO, "RESPONSE CODE <" + conn.getURL().toString() + "> " + responseCode);
			LogWrapper.logRequestResponse(log, conn);

			byte[] responseBytes;
			// The body is read before the status is judged, so a 401 with no readable body is
			// reported as an empty response, not as access denied.
			if(null == (responseBytes = getResponseAsByteArray(conn))) {
				throw new IllegalStateException("Unexpected Empty Xenolitas response");
			}
			
			LogWrapper.dumpBytes(log, Level.DEBUG, "Response of: " + conn.getURL(), responseBytes); 

			if(401 == responseCode) {
				// This SecurityException is caught by the first catch below and rethrown
				// unchanged, so the caller can react to a refused token.
				throw new SecurityException("Access denied for Xenolitas request");
			} else if(null != conn.getHeaderField("Content-Type") && conn.getHeaderField("Content-Type").contains("application/json")) 
			{
				String jsonResponse = new String(responseBytes, StandardCharsets.UTF_8);				
				// Only a Content-Type containing application/json is parsed; the parsed value is
				// cast to a Map, and any other JSON type fails the cast and is wrapped by the
				// generic catch.
				return (Map<Object, Object>) JSON.parse(jsonResponse);	
			}
										
			// A non-JSON reply with a non-401 status ends here and is wrapped as an unhandled
			// exception below.
			throw new IllegalStateException("Unexpected Empty Xenolitas response");
		} catch(SecurityException securityExc) {
			
			// Only the exact access-denied message passes through; any other SecurityException
			// from inside the try is wrapped.
			if(securityExc.getMessage().contentEquals("Access denied for Xenolitas request")) throw securityExc;
			
			throw new RethrowAnException("Unexpected exception", securityExc);						
		} catch(Exception exc) { 
			LogWrapper.logException(log, exc);
			LogWrapper.log(log, Level.INFO, null!=cryptoCore.getProvider() ? "Provider exists" : "no provider present");
			if(null!=cryptoCore.getProvider()) LogWrapper.log(log, Level.INFO, "java.security.Security.getProvider: " + cryptoCore.getProvider().getName() + " - " + (null != Security.getProvider(cryptoCore.getProvider().getName()) ? "succeeded" : "failed"));
			
			// provider lost or signing key failure: reinitialize the provider
			if( (null != cryptoCore.getProvider() && null == Security.getProvider(cryptoCore.getProvider().getName())) ||
					isSigningKeyExceptionCause(exc) ) {
				
				StackTraceElement trace[] = Thread.currentThread().getStackTrace();
				for (int i=2; i < trace.length-1; i++) {
					if (trace[i].getClassName().equals(trace[1].getClassName())
							&& trace[i].getMethodName().equals(trace[1].getMethodName())) {							
						throw new IllegalStateException("Reinitializing provider failed", exc);
					}
				}							
				try {
					
					initLock.lock();
					// reinitialize only if no other thread has already replaced the provider
					if(null == cryptoCore.getProvider() || cryptoCore.getProvider().equals(currentProvider)) {
						cryptoCore.initialize(exc.toString());
					}
				} catch(Exception e) { 
					LogWrapper.logException(log, e);
					cryptoCore.cleanupProvider();
					throw new IllegalStateException("Reinitializing provider failed", e);	
				}					
				finally 
				{
					initLock.unlock();
					performSigningVerificationTest();			   
				}
				
				// try again
				return postJsonRestRequest(uri, json, timeout, authorization);
			}				
			
			if(null != conn) {
				throw new RethrowAnException("Unhandled exception on <" + conn.getURL() + ">", exc);
			} else {
				throw new RethrowAnException("Unhandled exception", exc);
			}
		}
	}
	
	/**
	 * Plain GET with no token and no Accept headers; returns the body as text whatever the status
	 * code, with the same provider recovery as the other calls.
	 */
	public String getRequest(String url, int timeout) throws XPathExpressionException, IOException, SAXException, ParserConfigurationException, MarshalException, XMLSignatureException, TransformerException, XAdES4jException, GeneralSecurityException, NoSuchMethodException, IllegalAccessException, InvocationTargetException, ClassNotFoundException, InstantiationException, NoSuchFieldException 
	{
		Provider currentProvider = null;
		
		HttpURLConnection conn = null;
		try {
			
			try {
				initLock.lock();
				currentProvider = cryptoCore.getProvider();
			} finally {
				initLock.unlock();
			}							
			
			conn = createHttpRequest("GET", url, timeout, cryptoCore.getSslFactory());
			LogWrapper.logRequest(log, conn);
			int responseCode = conn.getResponseCode();
			LogWrapper.log(log, Level.INFO, "RESPONSE CODE <" + conn.getURL().toString() + "> " + responseCode);		
			LogWrapper.logRequestResponse(log, conn);
			// Error bodies are returned as well, since the status code is only logged.
			return getResponseAsString(conn);
		} catch(Exception exc) {
			LogWrapper.logException(log, exc);
			LogWrapper.log(log, Level.INFO, null!=cryptoCore.getProvider() ? "Provider exists" : "no provider present");
			if(null!=cryptoCore.getProvider()) LogWrapper.log(log, Level.INFO, "java.security.Security.getProvider: " + cryptoCore.getProvider().getName() + " - " + (null != Security.getProvider(cryptoCore.getProvider().getName()) ? "succeeded" : "failed"));
			
			// provider lost or signing key failure: reinitialize the provider
			if( (null != cryptoCore.getProvider() && null == Security.getProvider(cryptoCore.getProvider().getName())) ||
					isSigningKeyExceptionCause(exc) ) {
				
				StackTraceElement trace[] = Thread.currentThread().getStackTrace();
				for (int i=2; i < trace.length-1; i++) {
					if (trace[i].getClassName().equals(trace[1].getClassName())
							&& trace[i].getMethodName().equals(trace[1].getMethodName())) {							
						throw new IllegalStateException("Reinitializing provider failed", exc);
					}
				}							
				try {
					
					initLock.lock();
					// reinitialize only if no other thread has already replaced the provider
					if(null == cryptoCore.getProvider() || cryptoCore.getProvider().equals(currentProvider)) {
						cryptoCore.initialize(exc.toString());
					}
				} catch(Exception e) { 
					LogWrapper.logException(log, e);
					cryptoCore.cleanupProvider();
					throw new IllegalStateException("Reinitializing provider failed", e);	
				}					
				finally 
				{
					initLock.unlock();
					performSigningVerificationTest();			   
				}
				
				// try again
				return getRequest(url, timeout);
			}				
			
			if(null != conn) {
				throw new RethrowAnException("Unhandled exception on <" + conn.getURL() + ">", exc);
			} else {
				throw new RethrowAnException("Unhandled exception", exc);
			}
		}	
	}		
	
	///
	/// DPS REST
	///
		
	protected HttpURLConnection postXmlDpsRequest(String url, String requestXml, XmlContentProducer contentProducer, int timeout) 
			throws XPathExpressionException, IOException, SAXException, ParserConfigurationException, 
			MarshalException, XMLSignatureException, TransformerException, XAdES4jException, 
			GeneralSecurityException, NoSuchMethodException, IllegalAccessException, 
			InvocationTargetException, ClassNotFoundException, InstantiationException, NoSuchFieldException 
	{
		// Sends the produced XML as raw text/xml with no bearer token and returns the connection
		// for the caller to read; the status code is only logged.
		Provider currentProvider = null;
		
		HttpURLConnection conn = null;
		try 
		{			
			try {
				initLock.lock();
				currentProvider = cryptoCore.getProvider();
			} finally {
				initLock.unlock();
			}					
					
			byte[] producedXml = contentProducer.onProduceXml(requestXml);				
			
			conn = createHttpRequest("POST", url, timeout, cryptoCore.getSslFactory());
			conn.setRequestProperty("Content-Type", "text/xml; "+CT_CHARSET_UTF8);
						
			LogWrapper.logRequest(log, conn);
			conn.setDoOutput(true);				

			LogWrapper.dumpBytes(log, Level.DEBUG, "Produced Xml", producedXml);
			
			// Writing the body and then reading the status is what sends the request, so TLS or
			// key failures raised here reach the recovery path.
			conn.getOutputStream().write(producedXml);
			
			int responseCode = conn.getResponseCode();
			LogWrapper.log(log, Level.INFO, "RESPONSE CODE <" + conn.getURL().toString() + "> " + responseCode);
			LogWrapper.logRequestResponse(log, conn);
								
			return conn;			
			}
		catch(Exception exc) {
			LogWrapper.logException(log, exc);
			LogWrapper.log(log, Level.INFO, null!=cryptoCore.getProvider() ? "Provider exists" : "no provider present");
			if(null!=cryptoCore.getProvider()) LogWrapper.log(log, Level.INFO, "java.security.Security.getProvider: " + cryptoCore.getProvider().getName() + " - " + (null != Security.getProvider(cryptoCore.getProvider().getName()) ? "succeeded" : "failed"));
			
			// provider lost or signing key failure: reinitialize the provider
			if( (null != cryptoCore.getProvider() && null == Security.getProvider(cryptoCore.getProvider().getName())) ||
					isSigningKeyExceptionCause(exc)) {					

				StackTraceElement trace[] = Thread.currentThread().getStackTrace();
				for (int i=2; i < trace.length-1; i++) {
					if (trace[i].getClassName().equals(trace[1].getClassName())
							&& trace[i].getMethodName().equals(trace[1].getMethodName())) {							
						throw new IllegalStateException("Reinitializing provider failed", exc);
					}
				}				
				try {
					initLock.lock();
					// reinitialize only if no other thread has already replaced the provider
					if(null == cryptoCore.getProvider() || cryptoCore.getProvider().equals(currentProvider)) {
						cryptoCore.initialize(exc.toString());
					}					
				} catch(Exception e) {
					LogWrapper.logException(log, e);
					cryptoCore.cleanupProvider();
					throw new IllegalStateException("Reinitializing provider failed", e); 		
				} finally 
				{
					initLock.unlock();
					performSigningVerificationTest();
				}
				// try again
				return postXmlDpsRequest(url, requestXml, contentProducer, timeout);
			}				
			
			if(null != conn) {
				throw new RethrowAnException("Unhandled exception on <" + conn.getURL() + ">", exc);
			} else {
				throw new RethrowAnException("Unhandled exception", exc);
			}
		}
	}	
	
	/**
	 * Signs request as "edoc" or "xchg" and returns the signed XML bytes, then checks the result
	 * against the signing certificate before returning. Parsing and serializing the document root
	 * normalizes the input text before signing.
	 */
	public byte[] signXmlByType(String request, String type, LocalDateTime localDateTime)
			throws NoSuchFieldException, SecurityException, IllegalArgumentException, IllegalAccessException,
			XPathExpressionException, NoSuchMethodException, InvocationTargetException, ClassNotFoundException,
			InstantiationException, ParserConfigurationException, SAXException, IOException, XAdES4jException,
			MarshalException, XMLSignatureException, TransformerException, GeneralSecurityException {

		Provider currentProvider = null;
		try {

			try {
				initLock.lock();
				currentProvider = cryptoCore.getProvider();
			} finally {
				initLock.unlock();
			}

			// Malformed XML fails here and, not being key related, is wrapped as an unhandled
			// exception.
			Document requestDoc = XmlHelper.loadDocumentFromString(request);
			Element requestRoot = requestDoc.getDocumentElement();
			String requestStr = XmlHelper.nodeToString(requestRoot);

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			
			// Stays null when no CRL of the issuing CA is found; signing then goes on without it,
			// with a warning only when validation is on.
			X509CRL caCrl = null;
			try {
				
				// CRL refresh, validation and CRL lookup use the trust store's shared CRL list, so
				// they run as one step under requestLock.
				getRequestLock().lock();			
				
				retrieveCurrentTrustCrls();
				
				// Validation runs only for certificates from a trusted CA, at the signing time
				// given by the caller; ConsoleServlet.VALIDATE decides whether the CRL list is
				// passed for revocation checks.
				if(getTrustStore().certificateIssuedByTrustedCA(cryptoCore.getSignCertificate())) {
					// validate the signing certificate first
					getTrustStore().validateCertificate(cryptoCore.getSignCertificate(), Date.from(localDateTime.atZone(ZoneId.systemDefault()).toInstant()), ConsoleServlet.VALIDATE ? getTrustStore().getCrlList() : null);
				}

				caCrl = getTrustStore().findCAIssuerCertCRL(cryptoCore.getSignCertificate(), getTrustStore().getCrlList());
				
			} finally {
				getRequestLock().unlock();
			}		
			
			if(ConsoleServlet.VALIDATE && null == caCrl && null != cryptoCore.getSignCertificate()) {
				LogWrapper.log(log, Level.WARN, "Unable to find CA CRL for signing certificate <" + cryptoCore.getSignCertificate().getSubjectX500Principal() + ">");
			}			

			// The type is checked only after the CRL work, so an unsupported type still refreshes
			// CRLs before failing.
			if (type.equals("edoc")) {
				cryptoCore.signXadesBesCurrent(requestStr, dos, localDateTime, caCrl);
			} else if (type.equals("xchg")) {
				// The xchg signing path accepts only documents whose root is Xchg, which is the
				// skeleton loginToXenolitasRepo builds.
				if (!requestRoot.getNodeName().equals("Xchg")) {
					throw new IllegalStateException("Document root is not [Xchg]");
				}
				cryptoCore.signXadesBesT2Current(requestStr, dos, localDateTime, caCrl);
			} else {
				throw new IllegalStateException("Unsupported sign type: " + type);
			}

			// Flushing and closing before toByteArray makes sure all signed output has reached the
			// byte buffer.
			dos.flush();
			dos.close();

			byte[] signedBytes = baos.toByteArray();

			LogWrapper.dumpBytes(log, Level.DEBUG, "Signed Result", signedBytes);

			Document signedDoc = XmlHelper.loadDocumentFromInputStream(new ByteArrayInputStream(signedBytes));

			// validate
			LogWrapper.log(log, Level.DEBUG, "Verifying produced signature");
			boolean fixedVerification = true;
			// A non-null result from verifySignature is treated as a verification failure, so a
			// signature that does not verify is never returned.
			if (null != VerifyXmlSignature.verifySignature(signedDoc, getCryptoCore().getSignCertificate(), false, fixedVerification)) {
				// The dump shows the input request, not the signed output.
				LogWrapper.dumpBytes(log, Level.DEBUG, "Invalid Signed Request", request.getBytes());
				throw new IllegalStateException("Error verifying produced XML");
			}
			LogWrapper.log(log, Level.DEBUG, "Produced XML signature is OK");

			return signedBytes;
		} catch (Exception exc) {
			LogWrapper.log(log, Level.ERROR, "Error while trying to sign XML");
			LogWrapper.logException(log, exc);
			
			LogWrapper.log(log, Level.INFO, null != cryptoCore.getProvider() ? "Provider exists" : "no provider present");
			if (null != cryptoCore.getProvider()) LogWrapper.log(log, Level.INFO, "java.security.Security.getProvider: " + cryptoCore.getProvider().getName() + " - " + (null != Security.getProvider(cryptoCore.getProvider().getName()) ? "succeeded" : "failed"));

			// provider lost or signing key failure: reinitialize the provider
			if ((null != cryptoCore.getProvider() && null == Security.getProvider(cryptoCore.getProvider().getName()))
					|| isSigningKeyExceptionCause(exc)) {

				// When performSigningVerificationTest runs from this method's own recovery block,
				// its nested signXmlByType call finds this method further up the stack and throws
				// here instead of starting a second recovery.
				StackTraceElement trace[] = Thread.currentThread().getStackTrace();
				for (int i = 2; i < trace.length - 1; i++) {
					if (trace[i].getClassName().equals(trace[1].getClassName())
							&& trace[i].getMethodName().equals(trace[1].getMethodName())) {
						throw new IllegalStateException("Reinitializing provider failed", exc);
					}
				}
				try {

					initLock.lock();
					// reinitialize only if no other thread has already replaced the provider
					if (null == cryptoCore.getProvider() || cryptoCore.getProvider().equals(currentProvider)) {
						cryptoCore.initialize(exc.toString());
					}
					
				} catch (Exception e) {
					LogWrapper.logException(log, e);
					cryptoCore.cleanupProvider();
					throw new IllegalStateException("Reinitializing provider failed", e);
				} finally {
					initLock.unlock();
					performSigningVerificationTest();
				}

				// try again
				return signXmlByType(request, type, localDateTime);
			}

			// Covers verification failures, unsupported types and XML errors alike, none of which
			// trigger a provider reset.
			throw new RethrowAnException("Unhandled exception", exc);
		}
	}	
	
	/**
	 * Shared by every request method; its provider is read and replaced under initLock.
	 */
	private SignCryptoCore cryptoCore = null;
	public SignCryptoCore getCryptoCore() { return cryptoCore; }
	/**
	 * Sets up the trust store in the parent first, then the core, then the token repository; the
	 * core is not initialized here, which is what initCore does.
	 */
	public HttpsTransport(SignCryptoCore core, CertTrustStore trustStore) throws CertificateException, CRLException, CertStoreException, KeyStoreException, NoSuchAlgorithmException, IOException 
	{
		super(trustStore);
		
		this.cryptoCore = core;
		xenolitasRepo = createXenolitasRepo(core);
	}
	
	/**
	 * First start of the core; it must run before any request method, which all read the core's
	 * provider and SSL factory.
	 */
	public void initCore() throws IllegalAccessException, IOException, GeneralSecurityException, NoSuchFieldException 
	{
		try {
			initLock.lock();
			cryptoCore.initialize(null);
		}
		finally {
			initLock.unlock();
		}
	}
	
	/**
	 * Checks a reinitialized core by signing a small edoc test message. For a certificate from a
	 * trusted CA it first adds that certificate's CRL URL to the trust store's list; otherwise it
	 * only logs a warning.
	 */
	public void performSigningVerificationTest() throws ParserConfigurationException, SAXException, IOException, XAdES4jException, XPathExpressionException, MarshalException, XMLSignatureException, NoSuchMethodException, IllegalAccessException, InvocationTargetException, ClassNotFoundException, InstantiationException, NoSuchFieldException, TransformerException, GeneralSecurityException {
		
		if(null != getCryptoCore().getSignCertificate()) 
		{			
			// add sign token signer to crl list (if issued from one of trusted ca's)
			
			if(getTrustStore().certificateIssuedByTrustedCA(getCryptoCore().getSignCertificate())) {
				getTrustStore().addCertificateCrlUrlToList(getCryptoCore().getSignCertificate());
			} else {
								
				LogWrapper.log(log, Level.WARN, "Signing certificate <" + getCryptoCore().getSignCertificate().getSubjectX500Principal() + "> is not issued by a trusted CA");
			}
		}
				
		LogWrapper.log(log, Level.INFO, "Test Signing XML with security Token!");
		byte[] signedBytes = signXmlByType("<Msg Id=\"Edoc\">Test</Msg>", "edoc", LocalDateTime.now());
		
		// signXmlByType either returns bytes or throws, so this check is a guard only.
		if(null == signedBytes) {
			throw new IllegalStateException("signing/verification error");
		}
	}
	
	/**
	 * Builds an unsent connection; callers add headers and the body before the first call to
	 * getResponseCode or getOutputStream.
	 */
	@Override
	public HttpURLConnection createHttpRequest(String method, String url, int timeOutMs, SSLSocketFactory sslFactory) throws IOException 
	{
		LogWrapper.log(log, Level.DEBUG, "createHttpRequest: " + url); 
		
		// create request
		HttpURLConnection conn = (HttpURLConnection)new URL(url).openConnection();
		// The same value in milliseconds limits both connect and read; per HttpURLConnection, 0
		// means no limit.
		conn.setConnectTimeout(timeOutMs);
		conn.setReadTimeout(timeOutMs);
		conn.setDoInput(true); // get response would also do this, but keep.
		
		conn.setRequestProperty("User-Agent", Launcher.PROJ_NAME + ", " + Launcher.PROJ_VERSION);
		conn.setRequestProperty("Accept-Language", "lt,en-US");
		
		conn.setRequestMethod(method);
		// The factory is applied only to HTTPS connections; for an http URL it is ignored, and a
		// null factory leaves the JVM default in place.
		if(null != sslFactory && conn instanceof HttpsURLConnection) {
			((HttpsURLConnection)conn).setSSLSocketFactory(sslFactory);
		}
		return conn;
	}

}
