/*
 * Base of the DPS transports: subclasses supply the endpoints, the signing type and every protocol
 * step, and this class adds the shared plumbing around them. doSend reads SendType from the
 * scheduler's PasConfiguration and hands the file to the REST, FILE or WWW implementation. The
 * REST helpers join an endpoint onto the static DPS_BASE_URL, go through the HttpsTransport given
 * to the constructor, and turn a reply body into a Map through Jetty's JSON parser, or null when
 * the body is blank. DPS_BASE_URL must be set before any helper builds a URL, because dpsUrl
 * dereferences it without a null check.
 */
package org.evsazo.transport;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.security.GeneralSecurityException;
import java.text.ParseException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Map;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.xpath.XPathExpressionException;

import org.evsazo.server.FileRepository;
import org.evsazo.server.ReservedFile;
import org.evsazo.xml.XmlContentProducer;
import org.eclipse.jetty.util.ajax.JSON;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

import xades4j.XAdES4jException;

/**
 * Base of the DPS transports. Holds the transport, the process configuration and the file
 * repository, and implements the DPS REST calls shared by all system groups.
 */
public abstract class DpsScheduler {
	/**
	 * Base URL of the DPS REST service and of its configuration service. Set by the Launcher.
	 */
	public static String DPS_BASE_URL = null;
	public static String DPS_CONFIG_URL = null;

	private final HttpsTransport httpsTransport;
	/**
	 * Each scheduler owns its own configuration, and doSend reads SendType from it, so the send
	 * configuration must be loaded before the first send.
	 */
	private final PasConfiguration pasConfiguration = new PasConfiguration();
	/**
	 * One repository per scheduler, so reservations and the sent and received records are only
	 * visible through this instance.
	 */
	private final FileRepository fileRepo = new FileRepository();

	public DpsScheduler(HttpsTransport httpsTransport) {
		this.httpsTransport = httpsTransport;
	}

	public HttpsTransport getHttpsTransport() {
		return httpsTransport;
	}

	public PasConfiguration getPasConfiguration() {
		return pasConfiguration;
	}

	public FileRepository getFileRepo() {
		return fileRepo;
	}

	public abstract String getDpsEndpSend();

	public abstract String getDpsEndpReceive();

	public abstract String getDefaultSignType();

	public abstract void doReceive(boolean loop, String token)
			throws XPathExpressionException, IOException, SAXException, ParserConfigurationException, MarshalException,
			XMLSignatureException, TransformerException, XAdES4jException, TransformerFactoryConfigurationError,
			GeneralSecurityException, NoSuchMethodException, IllegalAccessException, InvocationTargetException,
			ClassNotFoundException, InstantiationException, NoSuchFieldException, ParseException;

	/**
	 * The WWW mode of doSend; doSendFile and doSendRest are the FILE and REST modes.
	 */
	protected abstract void doSendWww(String filename, String token);

	protected abstract Document getNextMsgWWW() throws IOException, SAXException, ParserConfigurationException;

	protected abstract void doSendFile(String filename, String token) throws IOException, XPathExpressionException,
			NoSuchMethodException, IllegalAccessException, InvocationTargetException, ClassNotFoundException,
			InstantiationException, NoSuchFieldException, SAXException, ParserConfigurationException, MarshalException,
			XMLSignatureException, TransformerException, XAdES4jException, GeneralSecurityException;

	public abstract boolean parseDpsResponseSaveResultRest(Map<String, Object> json, String token)
			throws SAXException, IOException, ParserConfigurationException, TransformerException,
			XPathExpressionException, NoSuchMethodException, IllegalAccessException, InvocationTargetException,
			ClassNotFoundException, InstantiationException, NoSuchFieldException, MarshalException,
			XMLSignatureException, XAdES4jException, GeneralSecurityException;

	public abstract void handleRequest(String endPoint, String requestParam, Map<String, Object> root)
			throws IOException, XPathExpressionException, NoSuchMethodException, SecurityException,
			IllegalAccessException, IllegalArgumentException, InvocationTargetException, ClassNotFoundException,
			InstantiationException, NoSuchFieldException, SAXException, ParserConfigurationException,
			MarshalException, XMLSignatureException, TransformerException, XAdES4jException, GeneralSecurityException;

	public abstract String doCreateSession();

	public abstract boolean doAddEvent(String type, String message);

	public abstract LocalDateTime getServerTime() throws XPathExpressionException, NoSuchMethodException,
			IllegalAccessException, InvocationTargetException, ClassNotFoundException, InstantiationException,
			NoSuchFieldException, IOException, SAXException, ParserConfigurationException, MarshalException,
			XMLSignatureException, TransformerException, XAdES4jException, GeneralSecurityException;

	protected abstract boolean parseDpsResponseSaveResultWWW(byte[] docba, String token)
			throws IOException, TransformerException, SAXException, ParserConfigurationException;

	public abstract String doRegister() throws XPathExpressionException, NoSuchMethodException, SecurityException,
			IllegalAccessException, IllegalArgumentException, InvocationTargetException, ClassNotFoundException,
			InstantiationException, NoSuchFieldException, IOException, SAXException, ParserConfigurationException,
			MarshalException, XMLSignatureException, TransformerException, XAdES4jException, GeneralSecurityException;

	public abstract String doLogout() throws IOException, XPathExpressionException, NoSuchMethodException,
			IllegalAccessException, InvocationTargetException, ClassNotFoundException, InstantiationException,
			NoSuchFieldException, ParserConfigurationException, SAXException, XAdES4jException, MarshalException,
			XMLSignatureException, TransformerException, GeneralSecurityException;

	public abstract Map<String, Object> doGetSendConfig() throws IOException, XPathExpressionException,
			NoSuchMethodException, IllegalAccessException, InvocationTargetException, ClassNotFoundException,
			InstantiationException, NoSuchFieldException, SAXException, ParserConfigurationException,
			MarshalException, XMLSignatureException, TransformerException, XAdES4jException, GeneralSecurityException;

	public abstract Map<String, Object> doGetReceiveConfig() throws IOException, XPathExpressionException,
			NoSuchMethodException, IllegalAccessException, InvocationTargetException, ClassNotFoundException,
			InstantiationException, NoSuchFieldException, SAXException, ParserConfigurationException,
			MarshalException, XMLSignatureException, TransformerException, XAdES4jException, GeneralSecurityException;

	public abstract void dispatchReserved(ReservedFile reservedFile) throws XPathExpressionException, IOException,
			SAXException, ParserConfigurationException, MarshalException, XMLSignatureException, TransformerException,
			XAdES4jException, GeneralSecurityException, NoSuchMethodException, IllegalAccessException,
			InvocationTargetException, ClassNotFoundException, InstantiationException, NoSuchFieldException;

	protected abstract Map<String, Object> getNextMsgRest() throws XPathExpressionException, NoSuchMethodException,
			SecurityException, IllegalAccessException, IllegalArgumentException, InvocationTargetException,
			ClassNotFoundException, InstantiationException, NoSuchFieldException, IOException, SAXException,
			ParserConfigurationException, MarshalException, XMLSignatureException, TransformerException,
			XAdES4jException, GeneralSecurityException;

	protected abstract void doSendRest(String filename, String token) throws Exception;

	protected abstract Map<String, Object> sendMessageToDpsSaveSignedResultRest(String rdocstr, String correlationId)
			throws XPathExpressionException, IOException, SAXException, ParserConfigurationException,
			MarshalException, XMLSignatureException, TransformerException, XAdES4jException, GeneralSecurityException,
			NoSuchMethodException, IllegalAccessException, InvocationTargetException, ClassNotFoundException,
			InstantiationException, NoSuchFieldException;

	/**
	 * Sends in the mode named by the send configuration's SendType: REST, FILE or WWW.
	 */
	public void doSend(String filename, String token) throws Exception {
		// toString() throws NullPointerException when the configuration has no SendType value, and
		// the comparison below is exact and case-sensitive, so "rest" is not REST.
		String sendType = this.getPasConfiguration().getSendConfigurationValue("SendType").toString();
		if (sendType.equals("REST")) {
			doSendRest(filename, token);
		} else if (sendType.equals("FILE")) {
			doSendFile(filename, token);
		} else if (sendType.equals("WWW")) {
			doSendWww(filename, token);
		} else {
			// Any other value, for example an empty string, stops the send here before any file is
			// touched.
			throw new IllegalStateException("Unsupported send type: " + sendType);
		}
	}

	public String getFormatedServerTime() throws XPathExpressionException, NoSuchMethodException,
			IllegalAccessException, InvocationTargetException, ClassNotFoundException, InstantiationException,
			NoSuchFieldException, IOException, SAXException, ParserConfigurationException, MarshalException,
			XMLSignatureException, TransformerException, XAdES4jException, GeneralSecurityException {
		// Drops fractional seconds and carries no zone or offset, so the text is only meaningful
		// in the server's local time.
		return this.getServerTime().format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss"));
	}

	/**
	 * Posts the XML, as produced by producer, to the DPS endpoint and returns the JSON reply as a
	 * Map, or null for an empty reply.
	 */
	protected Map<String, Object> sendRestRequestGetJson(String endpoint, String xml, String correlationId,
			XmlContentProducer producer, int timeout) throws XPathExpressionException, IOException, SAXException,
			ParserConfigurationException, MarshalException, XMLSignatureException, TransformerException,
			XAdES4jException, GeneralSecurityException, NoSuchMethodException, IllegalAccessException,
			InvocationTargetException, ClassNotFoundException, InstantiationException, NoSuchFieldException {
		// Unlike checkDisResponseRest, the status code is not checked: a 4xx or 5xx reply whose
		// body is a JSON object comes back as a normal Map, and only a blank body gives null.
		HttpURLConnection conn = this.getHttpsTransport().postXmlRestRequest(dpsUrl(endpoint), xml, correlationId,
				producer, timeout);
		return parseJsonMap(conn, this.getHttpsTransport().getResponseAsString(conn));
	}

	/**
	 * GET of a DPS endpoint with the identity token. Returns the body for any status.
	 */
	protected String getDpsRequest(String endpoint, int timeout) throws XPathExpressionException, IOException,
			SAXException, ParserConfigurationException, MarshalException, XMLSignatureException, TransformerException,
			XAdES4jException, GeneralSecurityException, NoSuchMethodException, IllegalAccessException,
			InvocationTargetException, ClassNotFoundException, InstantiationException, NoSuchFieldException {
		// The body is returned whatever the status, so callers must recognise an error reply by
		// its content.
		HttpURLConnection conn = this.getHttpsTransport().getRestRequest(dpsUrl(endpoint), timeout);
		return this.getHttpsTransport().getResponseAsString(conn);
	}

	/**
	 * Returns the business system's JSON reply as a Map, or null for an empty reply. A status
	 * outside 2xx throws.
	 */
	protected Map<String, Object> checkDisResponseRest(HttpURLConnection conn) throws IOException {
		// The body is read before the status is checked so that it can be put into the exception
		// message on failure.
		String body = this.getHttpsTransport().getResponseAsString(conn);
		int code = conn.getResponseCode();
		// Any code from 200 to 299 passes; a 204 with an empty body therefore returns null rather
		// than throwing.
		if (code < 200 || code > 299) {
			throw new IllegalStateException("Response status " + code + " <" + conn.getURL() + ">: " + body);
		}
		return parseJsonMap(conn, body);
	}

	/**
	 * Returns the Base64-decoded data.xmlb64 of the reply, or null when it is missing or empty.
	 */
	protected byte[] decodeXmlFromRestResponse(Map<String, Object> json) {
		// A null reply, a missing "data" key or a "data" value that is not a JSON object all lead
		// to the null return below.
		Object data = null == json ? null : json.get("data");
		Object xmlb64 = data instanceof Map ? ((Map<?, ?>) data).get("xmlb64") : null;
		// The value is taken as text, so a non-string xmlb64 is decoded from its toString() form.
		if (null == xmlb64 || xmlb64.toString().isEmpty()) {
			return null;
		}
		// The basic decoder rejects line breaks and characters outside the Base64 alphabet with
		// IllegalArgumentException, so line-wrapped Base64 fails here.
		return Base64.getDecoder().decode(xmlb64.toString());
	}

	private static String dpsUrl(String endpoint) {
		if (DPS_BASE_URL.endsWith("/") && endpoint.startsWith("/")) {
			return DPS_BASE_URL + endpoint.substring(1);
		} else if (DPS_BASE_URL.endsWith("/") || endpoint.startsWith("/")) {
			return DPS_BASE_URL + endpoint;
		}
		return DPS_BASE_URL + "/" + endpoint;
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> parseJsonMap(HttpURLConnection conn, String body) throws IOException {
		// A body of only whitespace counts as empty and gives null instead of a parse error.
		if (body.trim().isEmpty()) {
			return null;
		}
		Object json = JSON.parse(body);
		// A top-level JSON array, string or number is rejected; the status code is read again only
		// to make the message clearer.
		if (!(json instanceof Map)) {
			throw new IllegalStateException("Invalid json response " + conn.getResponseCode() + ": " + body);
		}
		// Jetty's parser returns JSON objects as maps with String keys, which makes this unchecked
		// cast hold for any object reply.
		return (Map<String, Object>) json;
	}
}
