/*
 * Moves signed XML messages between a message exchange service, reached over REST, and local
 * folders or REST endpoints of the business systems. Receiving works like this: doReceive polls
 * the receive endpoint and checks the message's certificate and signature. It then hands the
 * message to saveReceivedSignedFile and sends back an admi.007 acknowledgement, either one it
 * builds from a template or one returned by the business system. Sending takes files reserved from
 * OutPath or messages fetched from NextMsgURL, signs them inside a callback and posts them. The
 * reply is recorded, and may be saved or forwarded. Every signing path first calls getServerTime,
 * which caches a clock check in lastSyncTime, and the same LocalDateTime is then handed to
 * signXmlByType. Send and receive settings come from doGetSendConfig and doGetReceiveConfig.
 */
package org.evsazo.transport;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import javax.xml.XMLConstants;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathExpressionException;

import org.evsazo.crypto.CryptoCore;
import org.evsazo.crypto.xml.VerifyXmlSignature;
import org.evsazo.exceptions.LimitReachedException;
import org.evsazo.server.ConsoleServlet;
import org.evsazo.server.LogWrapper;
import org.evsazo.server.ReceivedFile;
import org.evsazo.server.ReservedFile;
import org.evsazo.server.SentFile;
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
 * Supports only the REST and FILE modes of DpsScheduler; every WWW hook either throws
 * IllegalStateException or returns false.
 */
public class TakoDpsTransport extends DpsScheduler {
	private static final String RESULT_SUCCESS_TAG = "success";
	private static final String RESULT_ERROR_TAG = "error";

	/**
	 * Time of the last clock check that passed in getServerTime; while it is under an hour old,
	 * non-TEST providers skip the remote time request. It is null until the first check.
	 */
	private Instant lastSyncTime = null;

	private static Logger log = LoggerFactory.getLogger(TakoDpsTransport.class);

	/**
	 * Held only around the receive request in doReceive, so concurrent receive polls on one
	 * instance never overlap their requests; parsing and verification run outside it.
	 */
	private final ReentrantLock receiveLock = new ReentrantLock();

	/**
	 * Only delegates to the superclass; this class adds no setup of its own.
	 */
	public TakoDpsTransport(HttpsTransport httpsTransport) throws XPathExpressionException, NoSuchMethodException,
			IllegalAccessException, InvocationTargetException, ClassNotFoundException, InstantiationException,
			IOException, SAXException, ParserConfigurationException, MarshalException, XMLSignatureException,
			XAdES4jException, ParseException, GeneralSecurityException {
		super(httpsTransport);

	}

	/**
	 * Relative endpoint used for every outgoing message: accepted files, admi.007 replies and
	 * messages from NextMsgURL.
	 */
	@Override
	public String getDpsEndpSend() {
		return "/Message/Send";
	}

	/**
	 * Relative endpoint polled by doReceive; each call yields at most one message.
	 */
	@Override
	public String getDpsEndpReceive() {
		return "/Message/Receive";
	}

	/**
	 * Sign type passed to signXmlByType at every signing site in this class.
	 */
	@Override
	public String getDefaultSignType() {
		return "xchg";
	}

	/**
	 * Routes a verified incoming message by the ReceiveType of its business system. REST posts the
	 * XML to SaveInSignedURL and returns the XML decoded from that reply; doReceive sends this
	 * back as the admi.007. FILE writes the bytes to InSignedPath and returns null. WWW or any
	 * other type throws IllegalStateException. An empty URL or path is only logged, and the method
	 * then returns null.
	 */
	protected byte[] saveReceivedSignedFile(byte[] recvdoc, String correlationId, String msgSystem, String fileName)
			throws IOException, XPathExpressionException, NoSuchMethodException, IllegalAccessException,
			InvocationTargetException, ClassNotFoundException, InstantiationException, NoSuchFieldException,
			SAXException, ParserConfigurationException, MarshalException, XMLSignatureException, TransformerException,
			XAdES4jException, GeneralSecurityException {
		String receiveType = this.getPasConfiguration().getSystemConfigurationValue(msgSystem, "ReceiveType")
				.toString();

		if (receiveType.equals("WWW")) {
			throw new IllegalStateException("WWW mode is not supported in TAKO");
		} else if (receiveType.equals("REST")) {

			String saveInSignedURL = this.getPasConfiguration().getSystemConfigurationValue(msgSystem, "SaveInSignedURL")
					.toString();
			if (null == saveInSignedURL || saveInSignedURL.isEmpty()) {
				LogWrapper.log(log, Level.INFO, "SaveInSignedURL is not provided by " + msgSystem);
			} else {
				// Timeouts are configured in seconds and arrive as Double values, so for example
				// 30.0 becomes 30000 milliseconds.
				int sysrecvdistimeout = ((Double) this.getPasConfiguration().getSystemConfigurationValue(msgSystem,
						"ReceiveDISTimeout")).intValue() * 1000;
				HttpURLConnection conn = this.getHttpsTransport().postXmlRestRequest(saveInSignedURL,
						new String(recvdoc, StandardCharsets.UTF_8), correlationId, new DefaultXmlContentProducer(),
						sysrecvdistimeout);
				Map<String, Object> respJson = this.checkDisResponseRest(conn);
				return decodeXmlFromRestResponse(respJson);
			}
		} else if (receiveType.equals("FILE")) {
			String saveInSignedPath = this.getPasConfiguration().getSystemConfigurationValue(msgSystem, "InSignedPath")
					.toString();
			if (null == saveInSignedPath || saveInSignedPath.isEmpty()) {
				LogWrapper.log(log, Level.INFO, "saveInSignedPath is not provided by " + msgSystem);
			} else {
				LogWrapper.log(log, Level.INFO, "======== Saving signed " + fileName);
				// fileName is built from values in the received XML, so it is checked against the
				// folder before any file is reserved.
				checkInsideFolder(saveInSignedPath, fileName);
				ReservedFile outFile = this.getFileRepo().reserveFile(saveInSignedPath + "/" + fileName);
				outFile.clean();
				try (OutputStream outStream = outFile.getOutputStream();) {
					outStream.write(recvdoc);
					outStream.flush();
				} finally {
					// Released in finally, so the reservation is freed even when writing throws.
					outFile.release();
				}
			}
		} else {
			throw new IllegalStateException("Unsupported receive type: " + receiveType);
		}
		return null;
	}

	/**
	 * Rejects names that would leave the folder or name the folder itself. For example, with
	 * folder "in", "../x.xml" normalizes outside the base and throws. "" or "." resolves to the
	 * base and throws. "a/../b.xml" becomes in/b.xml and passes. An absolute name resolves to
	 * itself, so it passes only if it lies under the base.
	 */
	private static void checkInsideFolder(String folder, String name) {
		Path base = Paths.get(folder).toAbsolutePath().normalize();
		Path target = base.resolve(name).normalize();
		if (!target.startsWith(base) || target.equals(base)) {
			throw new IllegalStateException("Invalid file name: " + name);
		}
	}

	/**
	 * Each pass makes one receive request. "Success" verifies and handles the message, "Done"
	 * returns, "Error" is logged and the loop goes on, and any other status throws. With loop
	 * false only one response is handled. Every handled pass counts toward the limit, including
	 * rejected files and Error responses.
	 */
	@Override
	public void doReceive(boolean loop, String token)
			throws XPathExpressionException, IOException, SAXException, ParserConfigurationException, MarshalException,
			XMLSignatureException, TransformerException, XAdES4jException, TransformerFactoryConfigurationError,
			GeneralSecurityException, NoSuchMethodException, IllegalAccessException, InvocationTargetException,
			ClassNotFoundException, InstantiationException, NoSuchFieldException, ParseException {
		Map<String, Object> resp = null;
		int numProcessed = 0;
		// Both timeouts are read up front: the receive timeout for polling, and the send timeout
		// for the admi.007 reply.
		int receivePasTimeOut = ((Double) this.getPasConfiguration().getReceiveConfigurationValue("ReceivePASTimeout"))
				.intValue() * 1000;
		int sendPasTimeOut = ((Double) this.getPasConfiguration().getSendConfigurationValue("SendPASTimeout"))
				.intValue() * 1000;

		do {
			try {
				// lock() sits inside the try, and unlock() runs in finally on every path once the
				// request has been attempted.
				receiveLock.lock();
				resp = this.sendRestRequestGetJson(this.getDpsEndpReceive(), "", null, new DefaultXmlContentProducer(),
						receivePasTimeOut);
			} finally {
				receiveLock.unlock();
			}

			if (null == resp) {
				throw new IllegalStateException("Empty response, instead of expected Xml Document");
			}

			// data may still be null here; it is read further on only behind a null check, for the
			// correlation id.
			if (!resp.containsKey("status")
					|| !resp.containsKey("data")) {
				throw new IllegalStateException("Invalid response json structure");
			}
			@SuppressWarnings("unchecked")
			Map<String, Object> data = (Map<String, Object>) resp.get("data");

			if (resp.get("status").equals("Success")) {
				// A Success response must carry the message XML; if decoding yields null, the loop
				// stops with an exception.
				byte[] baseDecodedXml = decodeXmlFromRestResponse(resp);
				if (null == baseDecodedXml) {
					throw new IllegalStateException("There is no xml in response json");
				}
				LogWrapper.dumpBytes(log, Level.DEBUG, "Received file:", baseDecodedXml);

				Document docp = XmlHelper
						.loadDocumentFromInputStream(new ByteArrayInputStream(baseDecodedXml));
				Element root = docp.getDocumentElement();

				// getElementsByTagName searches all descendants and item(0) takes the first match
				// in document order. Only PyldDesc and ApplSpcfcInf are checked explicitly before
				// use.
				Element elPyldDesc = (Element) root.getElementsByTagName("PyldDesc").item(0);
				Element elApplSpcfcInf = null == elPyldDesc ? null
						: (Element) elPyldDesc.getElementsByTagName("ApplSpcfcInf").item(0);

				if (null == elPyldDesc || null == elApplSpcfcInf) {
					throw new IllegalStateException("Invalid received xml structure in response json");
				}

				Element elPyldDescPyldDtls = (Element) elPyldDesc.getElementsByTagName("PyldDtls").item(0);
				Element elPyldDescPyldDtlsCreDtAndTm = (Element) elPyldDescPyldDtls
						.getElementsByTagName("CreDtAndTm").item(0);
				Element elPyldDescPyldDtlsPyldIdr = (Element) elPyldDescPyldDtls.getElementsByTagName("PyldIdr").item(0);

				Element elPyld = (Element) root.getElementsByTagName("Pyld").item(0);
				Element elBizData = (Element) elPyld.getElementsByTagName("BizData").item(0);
				Element elAppHdr = (Element) elBizData.getElementsByTagName("AppHdr").item(0);
				Element elAppHdrFr = (Element) elAppHdr.getElementsByTagName("Fr").item(0);
				Element elAppHdrFrFIId = (Element) elAppHdrFr.getElementsByTagName("FIId").item(0);
				Element elAppHdrFrFIIdFinInstnId = (Element) elAppHdrFrFIId.getElementsByTagName("FinInstnId").item(0);
				Element elAppHdrFrFIIdFinInstnIdBICFI = (Element) elAppHdrFrFIIdFinInstnId.getElementsByTagName("BICFI")
						.item(0);
				Element elAppHdrPrty = (Element) elAppHdr.getElementsByTagName("Prty").item(0);
				Element elAppHdrTo = (Element) elAppHdr.getElementsByTagName("To").item(0);
				Element elAppHdrToFIId = (Element) elAppHdrTo.getElementsByTagName("FIId").item(0);
				Element elAppHdrToFIIdFinInstnId = (Element) elAppHdrToFIId.getElementsByTagName("FinInstnId").item(0);
				Element elAppHdrToFIIdFinInstnIdBICFI = (Element) elAppHdrToFIIdFinInstnId
						.getElementsByTagName("BICFI").item(0);
				Element elAppHdrBizSvc = (Element) elAppHdr.getElementsByTagName("BizSvc").item(0);

				Element elAppHdrMktPrctc = (Element) elAppHdr.getElementsByTagName("MktPrctc").item(0);
				Element elAppHdrMktPrctcRegy = (Element) elAppHdrMktPrctc.getElementsByTagName("Regy").item(0);
				Element elAppHdrMktPrctcId = (Element) elAppHdrMktPrctc.getElementsByTagName("Id").item(0);

				// The MktPrctc registry and id are read now, so they can be copied unchanged into
				// the admi.007 reply later.
				String strAppHdrMktPrctcRegy = XmlHelper.getCharacterDataFromElement(elAppHdrMktPrctcRegy);
				String strAppHdrMktPrctcId = XmlHelper.getCharacterDataFromElement(elAppHdrMktPrctcId);

				Element elPyldDescMnfstDtls = (Element) elPyldDesc.getElementsByTagName("MnfstDtls").item(0);
				Element elPyldDescMnfstDtlsDocTp = (Element) elPyldDescMnfstDtls.getElementsByTagName("DocTp").item(0);

				String strPyldDescPyldDtlsPyldIdr = XmlHelper.getCharacterDataFromElement(elPyldDescPyldDtlsPyldIdr);
				String strAppHdrFrFIIdFinInstnIdBICFI = XmlHelper
						.getCharacterDataFromElement(elAppHdrFrFIIdFinInstnIdBICFI);
				String strAppHdrToFIIdFinInstnIdBICFI = XmlHelper
						.getCharacterDataFromElement(elAppHdrToFIIdFinInstnIdBICFI);
				String strAppHdrBizSvc = XmlHelper.getCharacterDataFromElement(elAppHdrBizSvc);
				String strAppHdrPrty = XmlHelper.getCharacterDataFromElement(elAppHdrPrty);
				String strPyldDescMnfstDtlsDocTp = XmlHelper.getCharacterDataFromElement(elPyldDescMnfstDtlsDocTp);
				String msgDate = XmlHelper.getCharacterDataFromElement(elPyldDescPyldDtlsCreDtAndTm);

				// ReceivedFile collects the message's metadata under fixed keys; the same object
				// is logged at each step and registered only once the reply has been sent.
				ReceivedFile receivedFile = new ReceivedFile(token);
				receivedFile.put("id", strPyldDescPyldDtlsPyldIdr);

				Element elAppHdrBizMsgIdr = (Element) elAppHdr.getElementsByTagName("BizMsgIdr").item(0);
				String strAppHdrBizMsgIdr = XmlHelper.getCharacterDataFromElement(elAppHdrBizMsgIdr);
				Element elAppHdrRltd = (Element) elAppHdr.getElementsByTagName("Rltd").item(0);
				// Rltd is optional, so relatedid is recorded only when the message refers to an
				// earlier one.
				if (null != elAppHdrRltd) {
					Element elAppHdrRltdBizMsgIdr = (Element) elAppHdrRltd.getElementsByTagName("BizMsgIdr").item(0);
					String strAppHdrRltdBizMsgIdr = XmlHelper.getCharacterDataFromElement(elAppHdrRltdBizMsgIdr);
					receivedFile.put("relatedid", strAppHdrRltdBizMsgIdr);
				}

				// The correlation id comes from the JSON data block, not from the XML. It is
				// passed both to saveReceivedSignedFile and to the admi.007 send.
				String correlationId = null;
				if (null != data && data.containsKey("correlationId")) {
					correlationId = (String) data.get("correlationId");
					receivedFile.put("correlationId", correlationId);
				}
				receivedFile.put("sender", strAppHdrFrFIIdFinInstnIdBICFI);
				receivedFile.put("receiver", strAppHdrToFIIdFinInstnIdBICFI);
				receivedFile.put("priority", strAppHdrPrty);
				receivedFile.put("system", strAppHdrBizSvc);
				receivedFile.put("date", msgDate);
				// For example, payload id "P1", sender "A", receiver "B" and priority "N" give
				// "P1-A-B-N.xml". Any null part appears as the text "null" through string
				// concatenation.
				String filename = strPyldDescPyldDtlsPyldIdr + "-" + strAppHdrFrFIIdFinInstnIdBICFI + "-"
						+ strAppHdrToFIIdFinInstnIdBICFI + "-" + strAppHdrPrty + ".xml";
				receivedFile.put("filename", filename);

				// Checked after the filename is built, so a missing payload id still stops
				// processing before verification or saving.
				if (null == strPyldDescPyldDtlsPyldIdr) {
					throw new IllegalStateException("Invalid received xml structure in response json");
				}

				HashMap<String, Object> logRecFile = new HashMap<>();
				logRecFile.put("message", "Veryfing received file");
				logRecFile.put("file", receivedFile);
				LogWrapper.log(log, Level.INFO, JSON.toString(logRecFile));

				// Verify File signature
				Element sig = VerifyXmlSignature.getSignatureElementFromDocument(docp);

				if (null == sig) {
					throw new IllegalStateException("received xml is not signed!");
				}

				// The same usedCrls collection goes to the certificate lookup and, when
				// ConsoleServlet.VALIDATE is set, to timestamp verification and
				// validateCertificate. All three checks therefore share it.
				Collection<X509CRL> usedCrls = new ArrayList<>();			
				X509Certificate cert = this.getHttpsTransport().getVerificationCertificateFromSignature(docp,
						this.getHttpsTransport().getTrustStore(), this.getHttpsTransport().getCryptoCore().getSignCertificate(), usedCrls);				
			
				// The date the certificate is checked against: the timestamp's generation time
				// first, then SigningTime, otherwise null.
				Date certValidForDate = null;

				// Stays null only while every check passes. Each failing check stores a fresh map
				// with its own key, and that map decides the rejection branch below.
				Map<String, Object> errorDesc = null;

				// Try search timestamp element and use its signing date to validate certificate
				// for most reliable service
				Element timeStamp = (Element) sig.getElementsByTagNameNS("*", "SignatureTimeStamp").item(0);
				Map<String, Object> tstDesc = null;
				if (null != timeStamp) {
					// A timestamp failure does not stop processing, but it leaves errorDesc set.
					// Signature verification is then skipped and the file is rejected, even if the
					// certificate later validates.
					try {
						tstDesc = new HashMap<>();
						TSTInfo tstinfo = VerifyXmlSignature.verifyTimeStamp(docp, this.getHttpsTransport().getTrustStore(), ConsoleServlet.VALIDATE ? usedCrls : null,
								tstDesc);
						if (null != tstinfo) {
							certValidForDate = tstinfo.getGenTime().getDate();
						}
					} catch (Exception ex) {
						errorDesc = new HashMap<>();
						Throwable cause;
						// Builds one line from the cause chain. For example, an exception "E: a"
						// caused by "F: b" gives "E: a <-- F: b". A cause whose text equals its
						// parent's is skipped, and the walk stops at a self-referencing cause.
						StringBuilder bld = new StringBuilder(ex.toString());
						Throwable result = ex;
						while (null != (cause = result.getCause()) && (result != cause)) {
							if (!result.toString().equals(cause.toString())) {
								bld.append(" <-- " + cause.toString());
							}
							result = cause;
						}
						errorDesc.put("timestamp_exception", bld.toString());
						LogWrapper.logException(log, ex);
					}
				}

				// If TimeStampt failed, attempt to use Signing Time instead
				if (null == certValidForDate) {
					Element signingTimeEl = (Element) sig.getElementsByTagNameNS("*", "SigningTime").item(0);
					if (null != signingTimeEl) {
						String xmlDate = XmlHelper.getCharacterDataFromElement(signingTimeEl);
						// OffsetDateTime.parse needs an ISO-8601 value with an offset; text
						// without one throws DateTimeParseException, which leaves doReceive.
						OffsetDateTime odt = OffsetDateTime.parse(xmlDate);
						certValidForDate = Date.from(odt.toInstant());
					}
				}

				// A certificate from an untrusted issuer is rejected here; date validation and the
				// signature check are both skipped.
				if (!(this.getHttpsTransport().getTrustStore().certificateIssuedByTrustedCA(cert))) {
					errorDesc = new HashMap<>();
					errorDesc.put("cert_exception", "Certificate is not issued by Litas CA");
				} else {
					try {
						// The transport's request lock covers both the CRL refresh and the
						// validation, so the CRLs cannot change between them.
						this.getHttpsTransport().getRequestLock().lock();
						// Update current trust crls to use them
						this.getHttpsTransport().retrieveCurrentTrustCrls();
						// certValidForDate may be null when the signature has neither a usable
						// timestamp nor a SigningTime.
						this.getHttpsTransport().getTrustStore().validateCertificate(cert, certValidForDate,
								ConsoleServlet.VALIDATE ? usedCrls : null);
					} catch (Exception ex) {
						errorDesc = new HashMap<>();
						Throwable cause;
						StringBuilder bld = new StringBuilder(ex.toString());
						Throwable result = ex;
						while (null != (cause = result.getCause()) && (result != cause)) {
							if (!result.toString().equals(cause.toString())) {
								bld.append(" <-- " + cause.toString());
							}
							result = cause;
						}
						errorDesc.put("cert_exception", bld.toString());
						LogWrapper.logException(log, ex);
					} finally {
						this.getHttpsTransport().getRequestLock().unlock();
					}

					// The signature is verified with the third argument true first. Only if that
					// returns an error description is it tried with false, and that second result
					// decides the outcome.
					if (null == errorDesc) {
						boolean fixedVerification = false;
					
						errorDesc = VerifyXmlSignature.verifySignature(docp, cert, true, fixedVerification);
						if (null != errorDesc) {
							errorDesc = VerifyXmlSignature.verifySignature(docp, cert, false, fixedVerification);
						}
					}
				}

				if (null == errorDesc) {
					LogWrapper.log(log, Level.INFO, "Receiving System: " + strAppHdrBizSvc);

					HashMap<String, Object> logRecSignedFile = new HashMap<>();
					logRecSignedFile.put("message", "Saving received signed file");
					logRecSignedFile.put("file", receivedFile);
					LogWrapper.log(log, Level.INFO, JSON.toString(logRecSignedFile));
					// Returns the business system's admi.007 in REST mode and null in FILE mode;
					// in FILE mode the reply is built from the template below.
					byte[] admi007respb = saveReceivedSignedFile(baseDecodedXml, correlationId, strAppHdrBizSvc, filename);
					String admi007resp = null;
					if (null != admi007respb) {
						admi007resp = new String(admi007respb, StandardCharsets.UTF_8);
						HashMap<String, Object> logAdmi007Resp = new HashMap<>();
						logAdmi007Resp.put("message", "Got admi007 in response after saving received signed file");
						logAdmi007Resp.put("file", receivedFile);
						LogWrapper.dumpBytes(log, Level.DEBUG, JSON.toString(logAdmi007Resp), admi007respb);
					} else {
						HashMap<String, Object> logAdmi007Resp = new HashMap<>();
						logAdmi007Resp.put("message", "No admi007 in response after saving received signed file");
						logAdmi007Resp.put("file", receivedFile);
						LogWrapper.log(log, Level.INFO, JSON.toString(logAdmi007Resp));
					}

					// Read before the reply is built, so the reply's timestamps and its signing
					// use one server-aligned time.
					LocalDateTime localDateTime = this.getServerTime();

					String receiveType = this.getPasConfiguration()
							.getSystemConfigurationValue(strAppHdrBizSvc, "ReceiveType").toString();

					// Only FILE mode builds a reply; in REST mode admi007resp already holds
					// whatever saveReceivedSignedFile returned.
					if (receiveType.equals("FILE")) {

						String strDocumentRctAckRptReqHdlgStsCd = "";

						// Only for an incoming admi.007_LB is the status code read. For every
						// other document type it stays "", so a reply is always built.
						if (strPyldDescMnfstDtlsDocTp.equals("admi.007_LB")) {
							Element elDocument = (Element) elBizData.getElementsByTagName("Document").item(0);
							Element elDocumentRctAck = (Element) elDocument.getElementsByTagName("RctAck").item(0);
							Element elDocumentRctAckRpt = (Element) elDocumentRctAck.getElementsByTagName("Rpt")
									.item(0);
							Element elDocumentRctAckRptReqHdlg = (Element) elDocumentRctAckRpt
									.getElementsByTagName("ReqHdlg").item(0);
							Element elDocumentRctAckRptReqHdlgStsCd = (Element) elDocumentRctAckRptReqHdlg
									.getElementsByTagName("StsCd").item(0);
							strDocumentRctAckRptReqHdlgStsCd = XmlHelper
									.getCharacterDataFromElement(elDocumentRctAckRptReqHdlgStsCd);
						}
						// An incoming CTRL acknowledgement gets no reply. admi007resp stays null,
						// so the file is logged as not accepted and is not registered.
						if (strDocumentRctAckRptReqHdlgStsCd.contentEquals("CTRL")) {
							LogWrapper.log(log, Level.INFO, "admi.007 CTRL received, no reply in FILE mode");
						} else {
							// A path relative to the working directory; the template must exist
							// before each reply is built.
							String admi007tloc = "cfgFiles/admi.007.empty.xml";
							File admi007tf = new File(admi007tloc);

							if (!admi007tf.exists()) {
								throw new IllegalStateException("Unable to locate admi.007 xml template");
							}

							ReservedFile admi007t = this.getFileRepo().reserveFile(admi007tloc);

							Document admi007d;
							try (InputStream admi007is = admi007t.getInputStream();) {
								admi007d = XmlHelper.loadDocumentFromInputStream(admi007is);
							} finally {
								// The template reservation is released in finally, even if parsing
								// fails.
								admi007t.release();
							}

							Element admi007root = admi007d.getDocumentElement();

							Element admi007PyldDesc = (Element) admi007root.getElementsByTagName("PyldDesc").item(0);

							Element admi007ApplSpcfcInf = (Element) admi007PyldDesc
									.getElementsByTagName("ApplSpcfcInf").item(0);

							if (null == admi007PyldDesc || null == admi007ApplSpcfcInf) {
								throw new IllegalStateException("Invalid admi.007 xml template structure");
							}

							Element admi007ApplSpcfcInfSysUsr = (Element) admi007ApplSpcfcInf
									.getElementsByTagName("SysUsr").item(0);

							// Takes the UID attribute from the signing certificate's subject. For
							// example, "CN=X, UID=123, O=Y" splits on commas into " UID=123",
							// whose trimmed key "UID" gives "123". If UID appears more than once,
							// the last one wins. Without a signing certificate, parts stays empty
							// and the method throws.
							String certUid = null;
							String[] parts = new String[0];
							if (null != this.getHttpsTransport().getCryptoCore().getSignCertificate()) {
								parts = this.getHttpsTransport().getCryptoCore().getSignCertificate()
										.getSubjectDN().toString().split(",");
							}
							for (int i = 0; i < parts.length; i++) {
								int eqPos = parts[i].indexOf('=');
								if (eqPos >= 0) {
									String left = parts[i].substring(0, eqPos);
									String right = parts[i].substring(eqPos + 1);
									if (left.trim().equals("UID")) {
										certUid = right.trim();
									}
								}
							}

							if (null == certUid) {
								throw new IllegalStateException("Unable to get signing certificate UID");
							}

							admi007ApplSpcfcInfSysUsr.setTextContent(certUid);

							// Seconds precision with no zone or fraction. The same string fills
							// CreDtAndTm, CreDtTm and CreDt.
							DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
							String currentTime = localDateTime.format(formatter);

							Element admi007PyldDescPyldDtls = (Element) admi007PyldDesc
									.getElementsByTagName("PyldDtls").item(0);
							Element admi007PyldDescPyldDtlsCreDtAndTm = (Element) admi007PyldDescPyldDtls
									.getElementsByTagName("CreDtAndTm").item(0);
							admi007PyldDescPyldDtlsCreDtAndTm.setTextContent(currentTime);

							Element admi007PyldDescPyldDtlsPyldIdr = (Element) admi007PyldDescPyldDtls
									.getElementsByTagName("PyldIdr").item(0);
							admi007PyldDescPyldDtlsPyldIdr.setTextContent(strPyldDescPyldDtlsPyldIdr);

							Element admi007Pyld = (Element) admi007root.getElementsByTagName("Pyld").item(0);

							Element admi007BizData = (Element) admi007Pyld.getElementsByTagName("BizData").item(0);

							Element admi007BizDataDocument = (Element) admi007BizData.getElementsByTagName("Document")
									.item(0);

							Element admi007AppHdr = (Element) admi007BizData.getElementsByTagName("AppHdr").item(0);

							Element admi007AppHdrFr = (Element) admi007AppHdr.getElementsByTagName("Fr").item(0);
							Element admi007AppHdrFrFIId = (Element) admi007AppHdrFr.getElementsByTagName("FIId")
									.item(0);
							Element admi007AppHdrFrFIIdFinInstnId = (Element) admi007AppHdrFrFIId
									.getElementsByTagName("FinInstnId").item(0);
							Element admi007AppHdrFrFIIdFinInstnIdBICFI = (Element) admi007AppHdrFrFIIdFinInstnId
									.getElementsByTagName("BICFI").item(0);
							// From and To are swapped, so the reply goes from the original
							// receiver back to the original sender.
							admi007AppHdrFrFIIdFinInstnIdBICFI.setTextContent(strAppHdrToFIIdFinInstnIdBICFI);

							Element admi007AppHdrTo = (Element) admi007AppHdr.getElementsByTagName("To").item(0);
							Element admi007AppHdrToFIId = (Element) admi007AppHdrTo.getElementsByTagName("FIId")
									.item(0);
							Element admi007AppHdrToFIIdFinInstnId = (Element) admi007AppHdrToFIId
									.getElementsByTagName("FinInstnId").item(0);
							Element admi007AppHdrToFIIdFinInstnIdBICFI = (Element) admi007AppHdrToFIIdFinInstnId
									.getElementsByTagName("BICFI").item(0);
							admi007AppHdrToFIIdFinInstnIdBICFI.setTextContent(strAppHdrFrFIIdFinInstnIdBICFI);

							Element admi007AppHdrMktPrctc = (Element) admi007AppHdr
									.getElementsByTagName("MktPrctc").item(0);
							Element admi007AppHdrMktPrctcRegy = (Element) admi007AppHdrMktPrctc
									.getElementsByTagName("Regy").item(0);
							Element admi007AppHdrMktPrctcId = (Element) admi007AppHdrMktPrctc
									.getElementsByTagName("Id").item(0);
							Element admi007AppHdrPrty = (Element) admi007AppHdr.getElementsByTagName("Prty").item(0);

							admi007AppHdrMktPrctcRegy.setTextContent(strAppHdrMktPrctcRegy);
							admi007AppHdrMktPrctcId.setTextContent(strAppHdrMktPrctcId);
							admi007AppHdrPrty.setTextContent(strAppHdrPrty);

							Element admi007BizDataDocumentRctAck = (Element) admi007BizDataDocument
									.getElementsByTagName("RctAck").item(0);
							// Rpt is looked up from the Document element, not from RctAck, so the
							// first Rpt anywhere in the document is used.
							Element admi007BizDataDocumentRctAckRpt = (Element) admi007BizDataDocument
									.getElementsByTagName("Rpt").item(0);

							Element admi007BizDataDocumentRctAckMsgId = (Element) admi007BizDataDocumentRctAck
									.getElementsByTagName("MsgId").item(0);
							Element admi007BizDataDocumentRctAckMsgIdCreDtTm = (Element) admi007BizDataDocumentRctAckMsgId
									.getElementsByTagName("CreDtTm").item(0);
							admi007BizDataDocumentRctAckMsgIdCreDtTm.setTextContent(currentTime);

							Element admi007BizDataDocumentRltdRef = (Element) admi007BizDataDocumentRctAckRpt
									.getElementsByTagName("RltdRef").item(0);
							Element admi007BizDataDocumentRltdRefRef = (Element) admi007BizDataDocumentRltdRef
									.getElementsByTagName("Ref").item(0);
							// The reply's related reference is the incoming header's BizMsgIdr,
							// which ties the acknowledgement to the original message.
							admi007BizDataDocumentRltdRefRef.setTextContent(strAppHdrBizMsgIdr);

							Element admi007BizDataDocumentReqHdlg = (Element) admi007BizDataDocumentRctAckRpt
									.getElementsByTagName("ReqHdlg").item(0);
							Element admi007BizDataDocumentReqHdlgStsCd = (Element) admi007BizDataDocumentReqHdlg
									.getElementsByTagName("StsCd").item(0);
							admi007BizDataDocumentReqHdlgStsCd.setTextContent("CTRL");

							Element admi007AppHdrBizSvc = (Element) admi007AppHdr.getElementsByTagName("BizSvc")
									.item(0);
							admi007AppHdrBizSvc.setTextContent(strAppHdrBizSvc);

							Element admi007AppHdrBizMsgIdr = (Element) admi007AppHdr
									.getElementsByTagName("BizMsgIdr").item(0);
							// The reply's BizMsgIdr reuses the incoming payload id, which also
							// became the reply's PyldIdr above.
							admi007AppHdrBizMsgIdr.setTextContent(strPyldDescPyldDtlsPyldIdr);

							Element admi007AppHdrCreDt = (Element) admi007AppHdr.getElementsByTagName("CreDt")
									.item(0);
							admi007AppHdrCreDt.setTextContent(currentTime);

							admi007resp = XmlHelper.nodeToString(admi007root);
						}
					}

					if (null != admi007resp) {
						HashMap<String, Object> logAcc = new HashMap<>();
						logAcc.put("message", "Sending accept for file");
						logAcc.put("file", receivedFile);
						LogWrapper.log(log, Level.INFO, JSON.toString(logAcc));

						// The reply is signed inside the callback with the same localDateTime used
						// for its timestamps, and sent under the incoming correlation id.
						Map<String, Object> ctrlresp = sendRestRequestGetJson(this.getDpsEndpSend(), admi007resp,
								correlationId, (requestXML) -> {
									return this.getHttpsTransport().signXmlByType(requestXML,
											this.getDefaultSignType(), localDateTime);
								}, sendPasTimeOut);
						// A reply that is not accepted throws, so the received file is never
						// registered and the loop stops.
						if (!ctrlresp.containsKey("status")
								|| !ctrlresp.get("status").equals("Success")) {
							HashMap<String, Object> logAccErr = new HashMap<>();
							logAccErr.put("message", "Got Invalid response sending admi.007 CTRL");
							logAccErr.put("response", ctrlresp);
							logAccErr.put("file", receivedFile);
							throw new IllegalStateException(JSON.toString(logAccErr));
						} else {
							HashMap<String, Object> logAccSuccess = new HashMap<>();
							logAccSuccess.put("message", "admi.007 CTRL sent for file");
							logAccSuccess.put("file", receivedFile);
							LogWrapper.log(log, Level.INFO, JSON.toString(logAccSuccess));
						}
						// Registration happens only after the acknowledgement has been sent
						// successfully.
						this.getFileRepo().registerReceivedFile(receivedFile);
					} else {
						HashMap<String, Object> logNoAcc = new HashMap<>();
						logNoAcc.put("message", "Cannot send accept for file");
						logNoAcc.put("file", receivedFile);
						LogWrapper.log(log, Level.INFO, JSON.toString(logNoAcc));
					}

				} else {
					// A rejected file is logged with its error description; it is not saved or
					// registered, and the loop goes on to the next message.
					LogWrapper.log(log, Level.ERROR, JSON.toString(errorDesc));
					HashMap<String, Object> logSigVerErr = new HashMap<>();
					logSigVerErr.put("message", "Signature verification failed for file");
					logSigVerErr.put("file", receivedFile);
					LogWrapper.log(log, Level.ERROR, JSON.toString(logSigVerErr));
				}

			} else {
				if (resp.containsKey("status")
						&& resp.get("status").equals("Done")) {
					if (loop) {
						LogWrapper.log(log, Level.INFO, "No More files");
					}
					return;
				} else if (resp.containsKey("status")
						&& resp.get("status").equals("Error")) {
					HashMap<String, Object> logRespErr = new HashMap<>();
					logRespErr.put("message", "Received Error in response");
					logRespErr.put("response", resp);
					LogWrapper.log(log, Level.INFO, JSON.toString(logRespErr));
				} else if (resp.containsKey("status")) {
					HashMap<String, Object> logInvStatus = new HashMap<>();
					logInvStatus.put("message", "Invalid Receive status");
					logInvStatus.put("response", resp);
					throw new IllegalStateException(JSON.toString(logInvStatus));
				} else {
					throw new IllegalStateException("Unknown error response json structure");
				}
			}
			// Each handled response counts, and reaching 10 throws LimitReachedException rather
			// than returning. For example, ten Success responses in a row end with that exception
			// even if more are waiting.
			numProcessed++;
			if (numProcessed >= 10) {
				throw new LimitReachedException("Reached a limit of number of processed files");
			}

		} while (loop);
	}

	/**
	 * WWW sending is not available for this transport.
	 */
	@Override
	protected void doSendWww(String filename, String token) {
		throw new IllegalStateException("WWW mode is not supported in TAKO");
	}

	/**
	 * WWW message fetching is not available for this transport.
	 */
	@Override
	protected Document getNextMsgWWW() throws IOException, SAXException, ParserConfigurationException {
		throw new IllegalStateException("WWW mode is not supported in TAKO");
	}
	
	/**
	 * Reserves files from OutPath and dispatches them one at a time. With a filename, exactly that
	 * file is sent and the method returns, or it throws if the file cannot be reserved. Without
	 * one, files are sent until no reservation is returned. The tenth dispatched file throws
	 * LimitReachedException.
	 */
	@Override
	protected void doSendFile(String filename, String token) throws IOException, XPathExpressionException,
			NoSuchMethodException, IllegalAccessException, InvocationTargetException, ClassNotFoundException,
			InstantiationException, NoSuchFieldException, SAXException, ParserConfigurationException, MarshalException,
			XMLSignatureException, TransformerException, XAdES4jException, GeneralSecurityException {

		int numProcessed = 0;

		ReservedFile reservedFile = null;
		do {

			reservedFile = this.getFileRepo().reserveFileForSending(this.getPasConfiguration()
					.getSendConfigurationValue("OutPath").toString(), token, filename);

			if (null != reservedFile) {
				dispatchReserved(reservedFile);
				if (null != filename) {
					return;
				}
				numProcessed++;
				if (numProcessed >= 10) {
					throw new LimitReachedException("Reached a limit of number of processed files");
				}
			} else {
				if (null != filename) {
					throw new IllegalStateException("Unable to reserve file for sending: " + filename);
				}
			}

		} while (null != reservedFile && numProcessed < 10);
	}
	


	/**
	 * Handles the reply to a message sent through doSendRest. Success needs both message and
	 * data.correlationId; it registers a SentFile and may forward the returned XML. Any other
	 * status returns false, which makes doSendRest stop. A missing status or data key throws.
	 */
	@Override
	public boolean parseDpsResponseSaveResultRest(Map<String, Object> json, String token) throws SAXException, IOException, ParserConfigurationException, TransformerException, XPathExpressionException,
			NoSuchMethodException, IllegalAccessException, InvocationTargetException, ClassNotFoundException,
			InstantiationException, NoSuchFieldException, MarshalException, XMLSignatureException, XAdES4jException, GeneralSecurityException {
		if (null == json || !json.containsKey("status")
				|| !json.containsKey("data")) {
			throw new IllegalStateException("Missing required fields in response");
		}
		String status = (String) json.get("status");

		@SuppressWarnings("unchecked")
		Map<String, Object> data = (Map<String, Object>) json.get("data");

		if (null != status && status.equals("Success")) {
			if (!(json.containsKey("message") && data.containsKey("correlationId"))) {
				throw new IllegalStateException("Missing required fields in response");
			}
			String correlationId = (String) data.get("correlationId");			

			SentFile sentFile = new SentFile(token);
			sentFile.put("correlationId", correlationId);
			sentFile.put("message", json.get("message"));
			this.getFileRepo().registerSentFile(sentFile);

			// An empty SendResultURL turns forwarding off; so does a reply without XML, since
			// sendResult then stays "".
			String sendResultURL = this.getPasConfiguration().getSendConfigurationValue("SendResultURL").toString();
			int sendDisTimeOut = ((Double) this.getPasConfiguration().getSendConfigurationValue("SendDISTimeout"))
					.intValue() * 1000;

			String sendResult = "";
			byte[] baseDecodedXml = decodeXmlFromRestResponse(json);
			if (null != baseDecodedXml) {
				sendResult = new String(baseDecodedXml, StandardCharsets.UTF_8);

				HashMap<String, Object> logRecRes = new HashMap<>();
				logRecRes.put("message", "Received result to a sent file");
				logRecRes.put("file", sentFile);
				LogWrapper.dumpBytes(log, Level.DEBUG, JSON.toString(logRecRes),baseDecodedXml);

			} else {
				HashMap<String, Object> logNoRes = new HashMap<>();
				logNoRes.put("message", "No result received for sent file");
				logNoRes.put("file", sentFile);
				LogWrapper.log(log, Level.DEBUG, JSON.toString(logNoRes));
			}

			if (!sendResultURL.isEmpty() && !sendResult.isEmpty()) {
				// The forwarded result carries the correlation id of the sent message.
				HttpURLConnection conn = this.getHttpsTransport().postXmlRestRequest(sendResultURL, sendResult, correlationId, new DefaultXmlContentProducer(), sendDisTimeOut);
				checkDisResponseRest(conn);
			}
			
		} else {
			return false;
		}
		return true;
	}

	/**
	 * requestParam "GET" makes a plain GET of endPoint. If the returned page contains both marker
	 * strings, the session is registered again and the GET repeated once. Any other requestParam
	 * is posted as the body and the JSON reply is stored. Either way the result is put into root
	 * under "response".
	 */
	@Override
	public void handleRequest(String endPoint, String requestParam, Map<String, Object> root) throws IOException, XPathExpressionException, NoSuchMethodException,
				SecurityException, IllegalAccessException, IllegalArgumentException, InvocationTargetException,
				ClassNotFoundException, InstantiationException, NoSuchFieldException, SAXException, ParserConfigurationException, MarshalException, XMLSignatureException, TransformerException, XAdES4jException, GeneralSecurityException {		
			if(requestParam.contentEquals("GET")) {
				String resp = this.getDpsRequest(endPoint, HttpTransport.DEFAULT_TIMEOUT);		
				if (resp.contains("<span id=\"lblMessage\">") && resp.contains("sesija nebegalioja")) {
					LogWrapper.log(log,Level.INFO,"Refreshing registration due to expiration");
					doRegister();                    
                    resp = this.getDpsRequest(endPoint, HttpTransport.DEFAULT_TIMEOUT);				
				}
				root.put("response", resp);
			}else {
				Map<String, Object> resp = this.sendRestRequestGetJson(endPoint, requestParam, null, new DefaultXmlContentProducer(), HttpTransport.DEFAULT_TIMEOUT);
				root.put("response", resp);
			}
	}

	/**
	 * This transport uses no session, so null is returned.
	 */
	@Override
	public String doCreateSession() {
		return null;
	}

	/**
	 * Events are accepted and ignored.
	 */
	@Override
	public boolean doAddEvent(String type, String message) {
		return true;
	}

	/**
	 * Returns the time used to stamp and sign messages. DEMO always uses the local clock. Other
	 * non-TEST providers use the local clock while the last check is under an hour old. Otherwise
	 * the "Time" endpoint is read, converted to Europe/Vilnius local time and compared with the
	 * local clock. For example, a 45-second difference passes, while 60 seconds or more throws for
	 * non-TEST providers. TEST always asks the server and never enforces the limit.
	 */
	@Override
	public LocalDateTime getServerTime() throws XPathExpressionException, NoSuchMethodException,
			IllegalAccessException, InvocationTargetException, ClassNotFoundException, InstantiationException,
			NoSuchFieldException, IOException, SAXException, ParserConfigurationException, MarshalException,
			XMLSignatureException, TransformerException, XAdES4jException, GeneralSecurityException {

		if (CryptoCore.PROVIDER_TYPES.DEMO == CryptoCore.PROVIDER_TYPE) {
			return LocalDateTime.now();
		} else if (CryptoCore.PROVIDER_TYPES.TEST != CryptoCore.PROVIDER_TYPE && null != lastSyncTime) {
			if (Duration.between(lastSyncTime, Instant.now()).toHours() < 1) {
				return LocalDateTime.now();
			}
		}
		LogWrapper.log(log,Level.INFO, "Synchronizing time");
		String jsonTime;
		try {
			String jsonResponse = this.getDpsRequest("Time",HttpTransport.DEFAULT_TIMEOUT);
			// The response must be a JSON string. Any other JSON value fails the cast, and like
			// network errors it is rethrown as IllegalStateException with the original message.
			jsonTime = (String) JSON.parse(jsonResponse);
		} catch (Exception ex) {
			throw new IllegalStateException("Error while synchronizing time - " + ex.getMessage());
		}
		OffsetDateTime jsonodt = OffsetDateTime.parse(jsonTime);

		Date tempServerTime = Date.from(jsonodt.toInstant());
		LocalDateTime serverTime = LocalDateTime.ofInstant(tempServerTime.toInstant(), ZoneId.of("Europe/Vilnius"));

		Instant iServerTime = tempServerTime.toInstant();
		Instant iNow = Instant.now();
		// Positive when the local clock is ahead of the server; abs() makes the limit apply in
		// both directions.
		Duration dDiff = Duration.between(iServerTime, iNow);
		LogWrapper.log(log,Level.INFO,
				"Server time [" + iServerTime + "], Local time [" + iNow + "], Diff: " + dDiff.toString());

		if ((CryptoCore.PROVIDER_TYPES.TEST != CryptoCore.PROVIDER_TYPE) && dDiff.abs().getSeconds() >= 60) {
			throw new IllegalStateException("Server Clock difference of more than one minute detected");
		}
		// Set only after the difference check passes, so a failed check forces a new request on
		// the next call.
		lastSyncTime = Instant.now();
		return serverTime;
	}

	/**
	 * WWW result parsing is not used; it always reports failure.
	 */
	@Override
	protected boolean parseDpsResponseSaveResultWWW(byte[] docba, String token) throws IOException, TransformerException, SAXException, ParserConfigurationException {
		return false;
	}

	/**
	 * Logs in through the transport and returns the new access token; handleRequest calls this
	 * when the session has expired.
	 */
	@Override
	public String doRegister() throws XPathExpressionException, NoSuchMethodException, SecurityException, IllegalAccessException,
			IllegalArgumentException, InvocationTargetException, ClassNotFoundException, InstantiationException,
			NoSuchFieldException, IOException, SAXException, ParserConfigurationException, MarshalException,
			XMLSignatureException, TransformerException, XAdES4jException, GeneralSecurityException {
		this.getHttpsTransport().loginToXenolitasRepo();
		return this.getHttpsTransport().getXenolitasRepo().getAccessToken();
	}

	/**
	 * Retracts the current token if there is one. A SecurityException is only logged, and the
	 * method returns whatever token the repository holds afterwards.
	 */
	@Override
	public String doLogout() throws IOException, XPathExpressionException, NoSuchMethodException,
			IllegalAccessException, InvocationTargetException, ClassNotFoundException, InstantiationException,
			NoSuchFieldException, ParserConfigurationException, SAXException, XAdES4jException, MarshalException,
			XMLSignatureException, TransformerException, GeneralSecurityException {
		if (null != this.getHttpsTransport().getXenolitasRepo().getAccessToken()) {
			try {
				this.getHttpsTransport().getXenolitasRepo()
						.retractToken(this.getHttpsTransport().getXenolitasRepo().getAccessToken());
			} catch (SecurityException ex) {
				LogWrapper.logException(log, ex);
			}
		}
		return this.getHttpsTransport().getXenolitasRepo().getAccessToken();
	}

	/**
	 * Fetches the send settings. success false with an error throws that error text. success true
	 * with a config stores the config under string keys. Anything else throws. The full JSON is
	 * returned either way. The checks compare with Boolean values, so a string "true" does not
	 * count as success.
	 */
	@Override
	public Map<String, Object> doGetSendConfig() throws IOException,
			XPathExpressionException, NoSuchMethodException, IllegalAccessException, InvocationTargetException,
			ClassNotFoundException, InstantiationException, NoSuchFieldException, SAXException,
			ParserConfigurationException, MarshalException, XMLSignatureException, TransformerException,
			XAdES4jException, GeneralSecurityException {
		HttpURLConnection conn = this.getHttpsTransport()
				.getRestRequest(this.DPS_CONFIG_URL + "/dps/SendProcessConfig.ashx", HttpTransport.DEFAULT_TIMEOUT);
		String json = this.getHttpsTransport().getResponseAsString(conn);
		@SuppressWarnings("unchecked")
		Map<String, Object> sendJson = (Map<String, Object>) JSON.parse(json);
		if (sendJson.containsKey("success") && sendJson.get("success").equals(false)
				&& sendJson.containsKey("error")) {
			throw new IllegalStateException((String) sendJson.get("error"));
		} else if (sendJson.containsKey("success") && sendJson.get("success").equals(true)
				&& sendJson.containsKey("config")) {
			Map<?, ?> config = (Map<?, ?>) sendJson.get("config");
			Map<String, Object> configRemaped = new HashMap<>();
			for (Map.Entry<?, ?> entry : config.entrySet()) {
				configRemaped.put(entry.getKey().toString(), entry.getValue());
			}
			this.getPasConfiguration().setSendConfiguration(configRemaped);
		} else {
			throw new IllegalStateException("Invalid configuration received");
		}
		return sendJson;
	}

	/**
	 * Fetches the receive settings together with the per-system list. Unlike the send variant, a
	 * reply without success true, config and systems leaves the configuration unchanged and is
	 * returned without an exception; only an explicit error throws.
	 */
	@Override
	public Map<String, Object> doGetReceiveConfig() throws IOException,
			XPathExpressionException, NoSuchMethodException, IllegalAccessException, InvocationTargetException,
			ClassNotFoundException, InstantiationException, NoSuchFieldException, SAXException,
			ParserConfigurationException, MarshalException, XMLSignatureException, TransformerException,
			XAdES4jException, GeneralSecurityException {
		HttpURLConnection conn = this.getHttpsTransport()
				.getRestRequest(this.DPS_CONFIG_URL + "/dps/ReceiveProcessConfig.ashx", HttpTransport.DEFAULT_TIMEOUT);
		String json = this.getHttpsTransport().getResponseAsString(conn);
		@SuppressWarnings("unchecked")
		Map<String, Object> receiveJson = (Map<String, Object>) JSON.parse(json);
		if (receiveJson.containsKey("success") && receiveJson.get("success").equals(false)
				&& receiveJson.containsKey("error")) {
			throw new IllegalStateException((String) receiveJson.get("error"));
		}
		if (receiveJson.containsKey("success") && receiveJson.get("success").equals(true)
				&& receiveJson.containsKey("config") && receiveJson.containsKey("systems")) {
			Map<?, ?> config = (Map<?, ?>) receiveJson.get("config");
			Map<String, Object> configRemaped = new HashMap<>();
			for (Map.Entry<?, ?> entry : config.entrySet()) {
				configRemaped.put(entry.getKey().toString(), entry.getValue());
			}

			Object systemsObj = receiveJson.get("systems");

			// Can cast to Object[], not to Map<?,?>[]
			Object[] systemsList = (Object[]) systemsObj;

			Map<String, Map<String, Object>> systemsListRemaped = new HashMap<>();

			for (Object sysobj : systemsList) {
				Map<?, ?> system = (Map<?, ?>) sysobj;
				Map<String, Object> systemRemaped = new HashMap<>();
				for (Map.Entry<?, ?> entry : system.entrySet()) {
					systemRemaped.put(entry.getKey().toString(), entry.getValue());
				}
				// Each system's settings are keyed by its System value; if two entries share a
				// value, the later one replaces the earlier.
				systemsListRemaped.put(systemRemaped.get("System").toString(), systemRemaped);
			}
			this.getPasConfiguration().setReceiveConfiguration(configRemaped, systemsListRemaped);
		}
		return receiveJson;
	}

	/**
	 * Sends one reserved file. Its XML is read without the declaration and signed inside the
	 * callback with the server time read first. If the file has a name, the signed bytes are also
	 * written to OutSignedPath under that name before they are returned for sending.
	 */
	public Map<String, Object> sendReservedFile(ReservedFile rf, int timeout) throws XPathExpressionException, IOException, SAXException, ParserConfigurationException, MarshalException, XMLSignatureException, TransformerException, XAdES4jException, GeneralSecurityException, NoSuchMethodException, IllegalAccessException, InvocationTargetException, ClassNotFoundException, InstantiationException, NoSuchFieldException {
		LocalDateTime localDateTime = this.getServerTime();
		
		return this.sendRestRequestGetJson(
			this.getDpsEndpSend(),
			XmlHelper.loadXmlFromInputStreamOmmitDeclaration(rf.getInputStream()), 
			null, 
			(requestXML) -> {
				byte[] result = this.getHttpsTransport().signXmlByType(requestXML, this.getDefaultSignType(), localDateTime);						
				// Save signed file to disk if needed
				if (null != rf.getName()) {
					LogWrapper.log(log,Level.INFO, "======== Saving send signed " + rf.getName());
					ReservedFile outFile = this.getFileRepo().reserveFile(
							this.getPasConfiguration().getSendConfigurationValue("OutSignedPath").toString() + "/"
									+ rf.getName());
					outFile.clean();
					try (OutputStream outStream = outFile.getOutputStream();) {
						outStream.write(result);
						outStream.flush();
					} finally {
						outFile.release();
					}
				}
				return result;
			}, timeout);
	}

	/**
	 * Writes a send result as indented UTF-8 XML with a declaration under SendResultPath. The name
	 * is checked against that folder before the file is reserved, and the reservation is released
	 * in finally.
	 */
	protected void saveSendResultFile(Document doc,String fileName) throws TransformerException, IOException {
		LogWrapper.log(log,Level.INFO, "======== Saving received result " + fileName);
		checkInsideFolder(this.getPasConfiguration().getSendConfigurationValue("SendResultPath").toString(), fileName);
		ReservedFile outFile = this.getFileRepo().reserveFile(
				this.getPasConfiguration().getSendConfigurationValue("SendResultPath").toString() + "/"
						+ fileName);
		outFile.clean();
		 try (OutputStream outStream = outFile.getOutputStream();
				OutputStreamWriter writer = new OutputStreamWriter(outStream, StandardCharsets.UTF_8);) {		 
                TransformerFactory tf = TransformerFactory.newInstance();
		        // indent-number is an attribute of the JDK's built-in transformer factory; a
		        // factory that does not know it throws IllegalArgumentException.
		        tf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		        tf.setAttribute("indent-number", 2);
		 
                Transformer transformer = tf.newTransformer();
				transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
				transformer.setOutputProperty(OutputKeys.METHOD, "xml");

				// Set the newlines to indent automatically
				transformer.setOutputProperty(OutputKeys.INDENT, "yes");
				transformer.setOutputProperty(OutputKeys.DOCTYPE_PUBLIC, "yes");

				transformer.setOutputProperty(OutputKeys.ENCODING, StandardCharsets.UTF_8.name());
				transformer.transform(new DOMSource(doc.getDocumentElement()), new StreamResult(writer));
				outStream.flush();
		 } finally {
			outFile.release();
		}
	}

	/**
	 * Sends one reserved file and records the outcome. The reply must contain message and data
	 * with a correlationId, otherwise an exception is thrown and the file is not moved. On success
	 * the decoded result is saved under the correlation id, and the SentFile is registered. The
	 * file is then moved to SentPath and its reservation released.
	 */
	@Override
	public void dispatchReserved(ReservedFile reservedFile) throws XPathExpressionException, IOException,
	SAXException, ParserConfigurationException, MarshalException, XMLSignatureException, TransformerException,
	XAdES4jException, GeneralSecurityException, NoSuchMethodException, IllegalAccessException,
	InvocationTargetException, ClassNotFoundException, InstantiationException, NoSuchFieldException {

		int sendPasTimeOut = ((Double) this.getPasConfiguration().getSendConfigurationValue("SendPASTimeout"))
				.intValue() * 1000;
		
		// Created before sending so it keeps the reservation's token; it is filled in only once
		// the reply has passed the checks.
		SentFile sf = new SentFile(reservedFile.getToken());
		
		Map<String, Object> respJson = sendReservedFile(
				reservedFile, 
				sendPasTimeOut);
		if (null != respJson && respJson.containsKey("message") && respJson.containsKey("data")) {
			@SuppressWarnings("unchecked")
			Map<String, Object> data = (Map<String, Object>) respJson.get("data");
			if (!data.containsKey("correlationId")) {
				throw new IllegalStateException("Missing correlationId field in response");
			}		
			
			sf.put("filename", reservedFile.getName());
			sf.put("correlationId", data.get("correlationId"));
			sf.put("message", respJson.get("message"));	
			
			String sendResult = "";
			byte[] baseDecodedXml = decodeXmlFromRestResponse(respJson);
			if (null != baseDecodedXml) {
				sendResult = new String(baseDecodedXml, StandardCharsets.UTF_8);

				HashMap<String, Object> logRecRes = new HashMap<>();
				logRecRes.put("message", "Received result to a sent file");
				logRecRes.put("file", sf);
				LogWrapper.dumpBytes(log, Level.DEBUG, JSON.toString(logRecRes),baseDecodedXml);

			} else {
				HashMap<String, Object> logNoRes = new HashMap<>();
				logNoRes.put("message", "No result received for sent file");
				logNoRes.put("file", sf);
				LogWrapper.log(log, Level.DEBUG, JSON.toString(logNoRes));
			}
			if (!sendResult.isEmpty()) {
				// The correlation id becomes the result file's name, with no extension added.
				saveSendResultFile(XmlHelper.loadDocumentFromInputStream(new ByteArrayInputStream(baseDecodedXml)), (String)data.get("correlationId"));
			}
			
			this.getFileRepo().registerSentFile(sf);

			this.getFileRepo().remReservedFileAndMove(reservedFile,
					this.getPasConfiguration().getSendConfigurationValue("SentPath").toString());
			
			reservedFile.release();
			
			return;
			
		}else {
			throw new IllegalStateException("Missing data field in response");	
		}		
		
	}

	/**
	 * Posts an empty body to NextMsgURL to fetch the next outgoing message; a null reply throws.
	 */
	@Override
	protected Map<String, Object> getNextMsgRest() throws XPathExpressionException, NoSuchMethodException,
			SecurityException, IllegalAccessException, IllegalArgumentException, InvocationTargetException,
			ClassNotFoundException, InstantiationException, NoSuchFieldException, IOException, SAXException,
			ParserConfigurationException, MarshalException, XMLSignatureException, TransformerException,
			XAdES4jException, GeneralSecurityException {
		String nextMsgUrl = this.getPasConfiguration().getSendConfigurationValue("NextMsgURL").toString();
		int sendPasTimeOut = ((Double) this.getPasConfiguration().getSendConfigurationValue("SendPASTimeout"))
				.intValue() * 1000;
			
		// Send request with empty xml to NextMsgUrl
		HttpURLConnection conn = this.getHttpsTransport().postXmlRestRequest(nextMsgUrl, "", null, new DefaultXmlContentProducer(), sendPasTimeOut);
		Map<String, Object> respJson = this.checkDisResponseRest(conn);
		
		if (null == respJson) {
			throw new IllegalStateException("Missing data field in response");
		}
		
		return respJson;
	}
	
	/**
	 * Fetches messages from NextMsgURL, signs and sends each one, and hands the reply to
	 * parseDpsResponseSaveResultRest. A non-null filename only limits the run to one message. The
	 * run ends on an empty fetch or a rejected reply, and the tenth message throws
	 * LimitReachedException.
	 */
	@Override
	protected void doSendRest(String filename, String token) throws Exception{
		
		boolean loop = null==filename;		
		
		int numProcessed = 0;	
	
		do {			
			Map<String, Object> nextMsgJson = getNextMsgRest();
			byte[] baseDecodedXml = decodeXmlFromRestResponse(nextMsgJson);
			@SuppressWarnings("unchecked")
			Map<String, Object> data = (Map<String, Object>) nextMsgJson.get("data");			
			
			// Finish if received data is empty
			if (null == baseDecodedXml) {
				if (loop) {
					LogWrapper.log(log, Level.INFO, "No More files");
				}
				return;
			}
			if (null == data || !data.containsKey("correlationId")) {
				throw new IllegalStateException("Missing required fields in response");

			}			
			String correlationId = (String) data.get("correlationId");

			LogWrapper.dumpBytes(log, Level.DEBUG, "Sending file: ",baseDecodedXml);
			String rdocstr = new String(baseDecodedXml, StandardCharsets.UTF_8);
			Map<String, Object> respSaveJson = this.sendMessageToDpsSaveSignedResultRest(rdocstr, correlationId);	
			
			if (null == respSaveJson) {
				throw new IllegalStateException("Empty response, instead of expected Format");
			}
			
			// A false result ends the run without an exception.
			if (!this.parseDpsResponseSaveResultRest(respSaveJson, token)) {
				LogWrapper.log(log,Level.INFO, "Finish processing due to response error");
				return;
			}
			numProcessed++;
			if (numProcessed >= 10) {
				throw new LimitReachedException("Reached a limit of number of processed files");
			}
		}while(loop && numProcessed<10);	
	}
	
	/**
	 * Signs and sends one message under its correlation id, with the server time read before
	 * signing. Inside the signing callback, the signed XML is first posted to SaveOutSignedURL
	 * with the send timeout from SendDISTimeout, and only then returned for sending. An empty URL
	 * is only logged.
	 */
	@Override
	protected Map<String, Object> sendMessageToDpsSaveSignedResultRest(String rdocstr, String correlationId) throws XPathExpressionException, IOException, SAXException, ParserConfigurationException, MarshalException, XMLSignatureException, TransformerException, XAdES4jException, GeneralSecurityException, NoSuchMethodException, IllegalAccessException, InvocationTargetException, ClassNotFoundException, InstantiationException, NoSuchFieldException {
		
		LocalDateTime localDateTime = this.getServerTime();
		
		int sendPASTimeout = ((Double) this.getPasConfiguration().getSendConfigurationValue("SendPASTimeout"))
				.intValue() * 1000;
	
		return this.sendRestRequestGetJson(this.getDpsEndpSend(), rdocstr, correlationId,
				(requestXML) -> {	
						
					byte[] signedResult = this.getHttpsTransport().signXmlByType(requestXML, this.getDefaultSignType(), localDateTime);	
					
					String saveOutSignedURL = this.getPasConfiguration().getSendConfigurationValue("SaveOutSignedURL").toString();
					if (null == saveOutSignedURL || saveOutSignedURL.isEmpty()) {
						LogWrapper.log(log,Level.INFO, "SaveOutSignedURL is not provided");
					} else {
						int sendDisTimeOut = ((Double) this.getPasConfiguration().getSendConfigurationValue("SendDISTimeout"))
								.intValue() * 1000;
						HttpURLConnection conn = this.getHttpsTransport().postXmlRestRequest(saveOutSignedURL,
								new String(signedResult, StandardCharsets.UTF_8), correlationId, new DefaultXmlContentProducer(), sendDisTimeOut);
						this.checkDisResponseRest(conn);
					}
					
					return signedResult;
				}, sendPASTimeout);
	}

}
