// Stand-in for a participant's business system in REST and WWW modes (NextMsgURL, SaveOutSignedURL, SendResultURL, SaveInSignedURL).
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;

/**
 * Serves /bis/&lt;BIC&gt;/next, saveout, result and savein. A GET or a text/xml body is the WWW
 * form, a JSON body the REST form. Outgoing messages are taken from
 * target/exchange/&lt;BIC&gt;/bis/next/ (oldest first, removed when handed out); everything received
 * is kept in target/exchange/&lt;BIC&gt;/bis/saved/. A received message other than an admi.007 is
 * answered with an admi.007 (ACPT) built from cfgFiles/admi.007.empty.xml.
 */
public class BusinessSystem extends HttpServlet {
	private static final long serialVersionUID = 1L;
	private final AtomicLong seq = new AtomicLong();

	@Override
	protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		String[] parts = String.valueOf(req.getPathInfo()).split("/");
		if (parts.length != 3 || !parts[1].matches("[A-Z0-9]{8,11}")
				|| !Arrays.asList("next", "saveout", "result", "savein").contains(parts[2])) {
			Stubs.send(resp, 404, "text/plain", "Unknown business system call".getBytes(StandardCharsets.UTF_8));
			return;
		}
		String bic = parts[1];
		String op = parts[2];
		File home = new File("target/exchange/" + bic + "/bis");
		String ct = String.valueOf(req.getContentType());
		boolean www = "GET".equals(req.getMethod()) || ct.startsWith("text/xml");
		if ("next".equals(op)) {
			byte[] xml = takeNext(new File(home, "next"));
			if (www) {
				Stubs.send(resp, 200, "text/xml; charset=UTF-8", null == xml ? new byte[0] : xml);
			} else {
				Stubs.json(resp, 200, Stubs.map("data", null == xml ? Stubs.map()
						: Stubs.map("correlationId", UUID.randomUUID().toString(), "xmlb64", Base64.getEncoder().encodeToString(xml))));
			}
			return;
		}
		byte[] xml = null;
		if (www) {
			xml = Stubs.body(req);
		} else {
			Map<String, Object> in = Stubs.readJson(req);
			Object data = null == in ? null : in.get("data");
			if (data instanceof Map && ((Map<?, ?>) data).get("xmlb64") instanceof String) {
				xml = Base64.getDecoder().decode((String) ((Map<?, ?>) data).get("xmlb64"));
			}
		}
		if (null == xml || 0 == xml.length) {
			Stubs.send(resp, 400, "text/plain", "No message in the request".getBytes(StandardCharsets.UTF_8));
			return;
		}
		File saved = new File(home, "saved");
		saved.mkdirs();
		Files.write(new File(saved, op + "-" + System.currentTimeMillis() + "-" + seq.incrementAndGet() + ".xml").toPath(), xml);
		if (!"savein".equals(op)) {
			if (www) {
				Stubs.send(resp, 200, "text/xml; charset=UTF-8", "<Ok/>".getBytes(StandardCharsets.UTF_8));
			} else {
				Stubs.json(resp, 200, Stubs.map("success", true));
			}
			return;
		}
		byte[] answer;
		try {
			answer = answer(xml, bic);
		} catch (Exception ex) {
			Stubs.send(resp, 400, "text/plain", ("Cannot answer the message: " + ex).getBytes(StandardCharsets.UTF_8));
			return;
		}
		if (www) {
			Stubs.send(resp, 200, "text/xml; charset=UTF-8", null == answer ? new byte[0] : answer);
		} else {
			Stubs.json(resp, 200, Stubs.map("success", true, "data",
					null == answer ? Stubs.map() : Stubs.map("xmlb64", Base64.getEncoder().encodeToString(answer))));
		}
	}

	/**
	 * Removes and returns the oldest file of dir, or null when there is none.
	 */
	private synchronized byte[] takeNext(File dir) throws IOException {
		File[] files = dir.listFiles(File::isFile);
		if (null == files || 0 == files.length) {
			return null;
		}
		File next = Arrays.stream(files).min(Comparator.comparingLong(File::lastModified).thenComparing(File::getName)).get();
		byte[] xml = Files.readAllBytes(next.toPath());
		Files.delete(next.toPath());
		return xml;
	}

	/**
	 * The admi.007 ACPT answer to a received message, or null when it is itself an admi.007.
	 */
	private static byte[] answer(byte[] received, String bic) throws Exception {
		Element msg = Stubs.parseXml(received).getDocumentElement();
		if ("admi.007_LB".equals(Stubs.text(Stubs.find(msg, "DocTp")))) {
			return null;
		}
		Element hdr = Stubs.find(msg, "AppHdr");
		if (null == hdr) {
			throw new IllegalArgumentException("no AppHdr");
		}
		Element t = Stubs.parseXml(Files.readAllBytes(new File("cfgFiles/admi.007.empty.xml").toPath())).getDocumentElement();
		String id = UUID.randomUUID().toString().replace("-", "");
		String now = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss"));
		Stubs.child(t, "PyldDesc", "ApplSpcfcInf", "SysUsr").setTextContent(bic);
		Stubs.child(t, "PyldDesc", "PyldDtls", "PyldIdr").setTextContent(id);
		Stubs.child(t, "PyldDesc", "PyldDtls", "CreDtAndTm").setTextContent(now);
		Element h = Stubs.child(t, "Pyld", "BizData", "AppHdr");
		Stubs.child(h, "Fr", "FIId", "FinInstnId", "BICFI").setTextContent(Stubs.text(Stubs.child(hdr, "To", "FIId", "FinInstnId", "BICFI")));
		Stubs.child(h, "To", "FIId", "FinInstnId", "BICFI").setTextContent(Stubs.text(Stubs.child(hdr, "Fr", "FIId", "FinInstnId", "BICFI")));
		Stubs.child(h, "BizMsgIdr").setTextContent(id);
		for (String[] copy : new String[][] { { "BizSvc" }, { "MktPrctc", "Regy" }, { "MktPrctc", "Id" }, { "Prty" } }) {
			Stubs.child(h, copy).setTextContent(Stubs.text(Stubs.child(hdr, copy)));
		}
		Stubs.child(h, "CreDt").setTextContent(now);
		Element ack = Stubs.child(t, "Pyld", "BizData", "Document", "RctAck");
		Stubs.child(ack, "MsgId", "CreDtTm").setTextContent(now);
		Stubs.child(ack, "Rpt", "RltdRef", "Ref").setTextContent(Stubs.text(Stubs.child(hdr, "BizMsgIdr")));
		Stubs.child(ack, "Rpt", "ReqHdlg", "StsCd").setTextContent("ACPT");
		Transformer tf = TransformerFactory.newInstance().newTransformer();
		tf.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		tf.transform(new DOMSource(t.getOwnerDocument()), new StreamResult(out));
		return out.toByteArray();
	}
}
