/*
 * Adds a WWW mode to the TAKO DPS transport, in which the business system is reached by plain
 * text/xml HTTP calls. Sending runs from doSendWww through sendWww: each round GETs the next
 * message from NextMsgURL and signs it with getDefaultSignType inside the DPS send request,
 * optionally posting the signed copy. It then hands the DPS JSON reply to
 * parseDpsResponseSaveResultWWW, which registers the sent file and forwards any result XML.
 * Receiving in WWW mode posts each signed file to the system's SaveInSignedURL and returns its
 * reply. Every call to the business system ends in checkDisResponseWWW, and URLs and timeouts are
 * read from PasConfiguration on each call.
 */
package org.evsazo.transport;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.text.ParseException;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathExpressionException;

import org.evsazo.exceptions.LimitReachedException;
import org.evsazo.exceptions.RethrowAnException;
import org.evsazo.server.LogWrapper;
import org.evsazo.server.SentFile;
import org.evsazo.xml.DefaultXmlContentProducer;
import org.evsazo.xml.XmlHelper;
import org.eclipse.jetty.util.ajax.JSON;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

import xades4j.XAdES4jException;

/**
 * DPS transport for LITAS. Signs outgoing messages in the EDoc envelope and adds the WWW mode, in
 * which the business system exchanges plain XML (text/xml) with this agent.
 */
public class LitasDpsTransport extends TakoDpsTransport {
	private static Logger log = LoggerFactory.getLogger(LitasDpsTransport.class);

	public LitasDpsTransport(HttpsTransport httpsTransport) throws XPathExpressionException, NoSuchMethodException,
			IllegalAccessException, InvocationTargetException, ClassNotFoundException, InstantiationException,
			IOException, SAXException, ParserConfigurationException, MarshalException, XMLSignatureException,
			XAdES4jException, ParseException, GeneralSecurityException {
		super(httpsTransport);
	}

	/**
	 * The send lambda in sendWww reads the type through getDefaultSignType, so a subclass that
	 * overrides it changes the envelope used for WWW sends too.
	 */
	@Override
	public String getDefaultSignType() {
		return "edoc";
	}

	/**
	 * In WWW mode the message is posted to the system's SaveInSignedURL, and the reply, the
	 * admi.007 answer, is returned, or null when it is empty. Other modes are handled as in TAKO.
	 */
	@Override
	protected byte[] saveReceivedSignedFile(byte[] recvdoc, String correlationId, String msgSystem, String fileName)
			throws IOException, XPathExpressionException, NoSuchMethodException, IllegalAccessException,
			InvocationTargetException, ClassNotFoundException, InstantiationException, NoSuchFieldException,
			SAXException, ParserConfigurationException, MarshalException, XMLSignatureException, TransformerException,
			XAdES4jException, GeneralSecurityException {
		// ReceiveType must be set for msgSystem, because toString is called on it; any value other
		// than exactly "WWW", compared case-sensitively, keeps the inherited behaviour.
		String receiveType = this.getPasConfiguration().getSystemConfigurationValue(msgSystem, "ReceiveType")
				.toString();
		if (!receiveType.equals("WWW")) {
			return super.saveReceivedSignedFile(recvdoc, correlationId, msgSystem, fileName);
		}
		String saveInSignedURL = this.getPasConfiguration().getSystemConfigurationValue(msgSystem, "SaveInSignedURL")
				.toString();
		// With no URL the received file is not forwarded at all, and the caller gets null, the
		// same result as an empty reply.
		if (saveInSignedURL.isEmpty()) {
			LogWrapper.log(log, Level.INFO, "SaveInSignedURL is not provided by " + msgSystem);
			return null;
		}
		// ReceiveDISTimeout is held as a Double in seconds and truncated by intValue before
		// scaling to milliseconds: 2.5 becomes 2, then 2000 ms.
		int sysrecvdistimeout = ((Double) this.getPasConfiguration().getSystemConfigurationValue(msgSystem,
				"ReceiveDISTimeout")).intValue() * 1000;
		byte[] resp = postTextXml(saveInSignedURL, new String(recvdoc, StandardCharsets.UTF_8), sysrecvdistimeout);
		return (null == resp || 0 == resp.length) ? null : resp;
	}

	/**
	 * Gets the next outgoing message from NextMsgURL. An empty body means there is none: null.
	 */
	@Override
	protected Document getNextMsgWWW() throws IOException, SAXException, ParserConfigurationException {
		String nextMsgUrl = this.getPasConfiguration().getSendConfigurationValue("NextMsgURL").toString();
		int sendPasTimeOut = ((Double) this.getPasConfiguration().getSendConfigurationValue("SendPASTimeout"))
				.intValue() * 1000;
		// The GET goes through the crypto core's SSL socket factory, the same one the rest of the
		// transport uses.
		HttpURLConnection conn = this.getHttpsTransport().createHttpRequest("GET", nextMsgUrl, sendPasTimeOut,
				this.getHttpsTransport().getCryptoCore().getSslFactory());
		LogWrapper.logRequest(log, conn);
		byte[] resp = checkDisResponseWWW(conn);
		// A body of only whitespace, such as a single newline, also means no message; any other
		// body must parse as XML or SAXException is thrown.
		if (null == resp || new String(resp, StandardCharsets.UTF_8).trim().isEmpty()) {
			return null;
		}
		return XmlHelper.loadDocumentFromInputStream(new ByteArrayInputStream(resp));
	}

	/**
	 * Sends messages taken from NextMsgURL like doSendRest does. The TAKO signature declares no
	 * checked exception, so these are rethrown as RethrowAnException.
	 */
	@Override
	protected void doSendWww(String filename, String token) {
		// A null filename selects loop mode, which fetches until NextMsgURL is empty, a DPS reply
		// is not Success, or the limit is hit; a non-null filename sends at most one message.
		try {
			sendWww(null == filename, token);
		} catch (RuntimeException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new RethrowAnException("Unhandled exception while sending", ex);
		}
	}

	/**
	 * Each round fetches, signs, sends and checks one message; numProcessed counts only messages
	 * whose DPS reply was Success.
	 */
	private void sendWww(boolean loop, String token) throws Exception {
		int numProcessed = 0;
		int sendPasTimeOut = ((Double) this.getPasConfiguration().getSendConfigurationValue("SendPASTimeout"))
				.intValue() * 1000;
		do {
			Document nextMsg = getNextMsgWWW();
			if (null == nextMsg) {
				if (loop) {
					LogWrapper.log(log, Level.INFO, "No More files");
				}
				return;
			}
			String rdocstr = XmlHelper.nodeToString(nextMsg);
			LogWrapper.dumpBytes(log, Level.DEBUG, "Sending file: ", rdocstr.getBytes(StandardCharsets.UTF_8));
			// The server time is read once per message, before the request is built, and the
			// signing lambda captures it.
			LocalDateTime localDateTime = this.getServerTime();

			// The signed copy is posted to SaveOutSignedURL, when configured, before it is sent
			// to DPS.
			Map<String, Object> respSaveJson = this.sendRestRequestGetJson(this.getDpsEndpSend(), rdocstr, null,
					(requestXML) -> {
						byte[] signedResult = this.getHttpsTransport().signXmlByType(requestXML,
								this.getDefaultSignType(), localDateTime);
						String saveOutSignedURL = this.getPasConfiguration()
								.getSendConfigurationValue("SaveOutSignedURL").toString();
						// If posting the signed copy throws, the exception leaves the lambda
						// before signedResult is returned.
						if (saveOutSignedURL.isEmpty()) {
							LogWrapper.log(log, Level.INFO, "SaveOutSignedURL is not provided");
						} else {
							int sendDisTimeOut = ((Double) this.getPasConfiguration()
									.getSendConfigurationValue("SendDISTimeout")).intValue() * 1000;
							postTextXml(saveOutSignedURL, new String(signedResult, StandardCharsets.UTF_8),
									sendDisTimeOut);
						}
						return signedResult;
					}, sendPasTimeOut);

			if (null == respSaveJson) {
				throw new IllegalStateException("Empty response, instead of expected Format");
			}
			// The parsed JSON map is serialized again because the overridden result parser takes
			// raw bytes.
			if (!this.parseDpsResponseSaveResultWWW(JSON.toString(respSaveJson).getBytes(StandardCharsets.UTF_8),
					token)) {
				LogWrapper.log(log, Level.INFO, "Finish processing due to response error");
				return;
			}
			numProcessed++;
			// In loop mode the tenth successful message throws LimitReachedException instead of
			// ending quietly; in single mode numProcessed is 1 and the while condition ends the
			// loop.
			if (numProcessed >= 10) {
				throw new LimitReachedException("Reached a limit of number of processed files");
			}
		} while (loop && numProcessed < 10);
	}

	/**
	 * docba is the DPS JSON reply. Returns false for any status other than Success. On Success
	 * the sent file is registered and any returned XML is posted to SendResultURL when set.
	 */
	@Override
	protected boolean parseDpsResponseSaveResultWWW(byte[] docba, String token)
			throws IOException, TransformerException, SAXException, ParserConfigurationException {
		@SuppressWarnings("unchecked")
		Map<String, Object> json = (Map<String, Object>) JSON.parse(new String(docba, StandardCharsets.UTF_8));
		// status and data are required even when status is not Success; a missing one throws
		// instead of returning false.
		if (null == json || !json.containsKey("status") || !json.containsKey("data")) {
			throw new IllegalStateException("Missing required fields in response");
		}
		// The comparison is exact, so "success" or a non-string status returns false, which makes
		// sendWww stop.
		if (!"Success".equals(json.get("status"))) {
			return false;
		}
		@SuppressWarnings("unchecked")
		Map<String, Object> data = (Map<String, Object>) json.get("data");
		if (!(json.containsKey("message") && data.containsKey("correlationId"))) {
			throw new IllegalStateException("Missing required fields in response");
		}
		// The file is registered before any result XML is handled, so it stays registered even if
		// the later post to SendResultURL throws.
		SentFile sentFile = new SentFile(token);
		sentFile.put("correlationId", data.get("correlationId"));
		sentFile.put("message", json.get("message"));
		this.getFileRepo().registerSentFile(sentFile);

		HashMap<String, Object> logRes = new HashMap<>();
		logRes.put("file", sentFile);
		byte[] baseDecodedXml = decodeXmlFromRestResponse(json);
		// A null decode result still counts as Success; only the log message differs.
		if (null == baseDecodedXml) {
			logRes.put("message", "No result received for sent file");
			LogWrapper.log(log, Level.DEBUG, JSON.toString(logRes));
			return true;
		}
		logRes.put("message", "Received result to a sent file");
		LogWrapper.dumpBytes(log, Level.DEBUG, JSON.toString(logRes), baseDecodedXml);

		// With an empty SendResultURL the decoded result is only logged, not forwarded.
		String sendResultURL = this.getPasConfiguration().getSendConfigurationValue("SendResultURL").toString();
		if (!sendResultURL.isEmpty()) {
			int sendDisTimeOut = ((Double) this.getPasConfiguration().getSendConfigurationValue("SendDISTimeout"))
					.intValue() * 1000;
			postTextXml(sendResultURL, new String(baseDecodedXml, StandardCharsets.UTF_8), sendDisTimeOut);
		}
		return true;
	}

	/**
	 * Posts the XML as text/xml and returns the reply body. Checked exceptions other than
	 * IOException are rethrown as RethrowAnException.
	 */
	private byte[] postTextXml(String url, String xml, int timeout) throws IOException {
		HttpURLConnection conn;
		try {
			conn = this.getHttpsTransport().postXmlDpsRequest(url, xml, new DefaultXmlContentProducer(), timeout);
		} catch (IOException | RuntimeException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new RethrowAnException("Unhandled exception on <" + url + ">", ex);
		}
		return checkDisResponseWWW(conn);
	}

	/**
	 * Returns the reply body. A status outside 2xx throws.
	 */
	private byte[] checkDisResponseWWW(HttpURLConnection conn) throws IOException {
		// The body is read before the status so an error reply's text can go into the exception; a
		// 404 throws IllegalStateException naming the code, URL and body, while a 204 returns the
		// body as read.
		byte[] resp = this.getHttpsTransport().getResponseAsByteArray(conn);
		int code = conn.getResponseCode();
		if (code < 200 || code > 299) {
			throw new IllegalStateException("Response status " + code + " <" + conn.getURL() + ">: "
					+ (null == resp ? "" : new String(resp, StandardCharsets.UTF_8)));
		}
		return resp;
	}
}
