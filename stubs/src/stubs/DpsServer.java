// Stand-in for the bank's data provision system (dps_url = /dps-api, dps_config_url): time, message send/receive queues and process configuration.
package stubs;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.OffsetDateTime;
import java.util.ArrayDeque;
import java.util.Base64;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.util.ajax.JSON;
import org.w3c.dom.Element;

/**
 * Every call needs a Bearer token known to the identity stand-in. Send queues a message for the
 * BIC in its AppHdr/To; Receive hands out the caller's queued messages in order. The process
 * configuration comes from process-config.json, keyed by BIC, with ${port} replaced.
 */
public class DpsServer extends HttpServlet {
	private static final long serialVersionUID = 1L;
	private final IdentityServer identity;
	private final Map<String, Object> config;
	/** BIC -> queued {correlationId, xmlb64} */
	private final Map<String, Deque<String[]>> queues = new HashMap<>();

	@SuppressWarnings("unchecked")
	public DpsServer(IdentityServer identity, File configFile, int port) throws IOException {
		this.identity = identity;
		String text = new String(Files.readAllBytes(configFile.toPath()), StandardCharsets.UTF_8);
		config = (Map<String, Object>) JSON.parse(text.replace("${port}", String.valueOf(port)));
	}

	@Override
	protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		String path = req.getRequestURI();
		boolean configCall = path.startsWith("/dps/");
		String participant = identity.participantOf(req);
		if (null == participant) {
			Stubs.json(resp, 401, configCall ? Stubs.map("success", false, "error", "Unauthorized")
					: Stubs.map("status", "Error", "message", "Unauthorized", "data", Stubs.map()));
			return;
		}
		String method = req.getMethod();
		if ("GET".equals(method) && "/dps-api/Time".equals(path)) {
			Stubs.json(resp, 200, OffsetDateTime.now().toString());
		} else if ("POST".equals(method) && "/dps-api/Message/Send".equals(path)) {
			send(req, resp);
		} else if ("POST".equals(method) && "/dps-api/Message/Receive".equals(path)) {
			String[] msg;
			synchronized (queues) {
				msg = queues.containsKey(participant) ? queues.get(participant).poll() : null;
			}
			Stubs.json(resp, 200, null == msg ? Stubs.map("status", "Done", "message", "No more messages", "data", Stubs.map())
					: Stubs.map("status", "Success", "message", "Message delivered", "data", Stubs.map("correlationId", msg[0], "xmlb64", msg[1])));
		} else if ("GET".equals(method) && configCall) {
			Map<?, ?> own = (Map<?, ?>) config.get(participant);
			if (null == own) {
				Stubs.json(resp, 404, Stubs.map("success", false, "error", "No process configuration for participant '" + participant + "'"));
			} else if ("/dps/SendProcessConfig.ashx".equals(path)) {
				Stubs.json(resp, 200, Stubs.map("success", true, "config", own.get("send")));
			} else if ("/dps/ReceiveProcessConfig.ashx".equals(path)) {
				Stubs.json(resp, 200, Stubs.map("success", true, "config", own.get("receive"), "systems", own.get("systems")));
			} else {
				Stubs.json(resp, 404, Stubs.map("success", false, "error", "Unknown call " + path));
			}
		} else {
			Stubs.json(resp, 404, Stubs.map("status", "Error", "message", "Unknown call " + method + " " + path, "data", Stubs.map()));
		}
	}

	private void send(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		Map<String, Object> in = Stubs.readJson(req);
		Object data = null == in ? null : in.get("data");
		String xmlb64 = null;
		String receiver = "";
		try {
			xmlb64 = (String) ((Map<?, ?>) data).get("xmlb64");
			Element appHdr = Stubs.find(Stubs.parseXml(Base64.getDecoder().decode(xmlb64)).getDocumentElement(), "AppHdr");
			receiver = Stubs.text(Stubs.child(appHdr, "To", "FIId", "FinInstnId", "BICFI"));
		} catch (Exception ex) {
			// not a readable message: no receiver
		}
		if (receiver.isEmpty()) {
			Stubs.json(resp, 200, Stubs.map("status", "Error", "message", "No receiver (AppHdr/To/FIId/FinInstnId/BICFI) in the message", "data", Stubs.map()));
			return;
		}
		String correlationId = UUID.randomUUID().toString();
		synchronized (queues) {
			queues.computeIfAbsent(receiver, k -> new ArrayDeque<>()).add(new String[] { correlationId, xmlb64 });
		}
		String result = "<SendResult><CorrelationId>" + correlationId + "</CorrelationId><Status>ACCP</Status></SendResult>";
		Stubs.json(resp, 200, Stubs.map("status", "Success", "message", "Message accepted", "data",
				Stubs.map("correlationId", correlationId, "xmlb64", Base64.getEncoder().encodeToString(result.getBytes(StandardCharsets.UTF_8)))));
	}
}
